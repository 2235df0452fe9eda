package blackboard.platform.gradebook2.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;

import java.util.List;

/**
 * DAO for the symbols of the system default grading schema.
 */
public class DefaultGradingSchemeSymbolDAO extends SimpleDAO<DefaultGradingSchemaSymbol>
{
  public DefaultGradingSchemeSymbolDAO()
  {
    super(DefaultGradingSchemaSymbol.class, "GradingSchema");
  }

  /**
   * @return the symbols, highest range first
   */
  public List<DefaultGradingSchemaSymbol> getDefaultSymbolsForSchema()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // False means descending: the symbol with the largest upper bound comes first.
    q.addOrderBy("upperBound", false);
    return getDAOSupport().loadList(q);
  }

  /**
   * Deletes all symbols of the default schema.
   */
  public void deleteDefaultSchema()
  {
    // The statement has no where clause, so the symbol table is emptied. The schema row in
    // gradebook_default_translator is left as it is.
    new JdbcQueryHelper("delete from gradebook_default_symbol").executeUpdate();
  }
}
