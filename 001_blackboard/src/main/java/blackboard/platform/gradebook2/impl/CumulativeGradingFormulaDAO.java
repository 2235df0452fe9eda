package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.CumulativeGradingFormula;

import java.util.List;

/**
 * DAO for the formulas of calculated gradable items (gradebook_formula) and the aliases by which a
 * formula names the items it uses (gradebook_formula_alias).
 */
public class CumulativeGradingFormulaDAO extends SimpleDAO<CumulativeGradingFormula>
{
  private static final CumulativeGradingFormulaDAO INSTANCE = new CumulativeGradingFormulaDAO();

  private CumulativeGradingFormulaDAO()
  {
    super(CumulativeGradingFormula.class, "Grade");
  }

  public static CumulativeGradingFormulaDAO get()
  {
    return INSTANCE;
  }

  /**
   * @return the formula of the calculated item, or null
   */
  public CumulativeGradingFormula loadByItemId(Id itemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("itemId", itemId);
    List<CumulativeGradingFormula> formulas = getDAOSupport().loadList(q);
    // One formula per item is expected. No order is set, so with several rows the first one loaded
    // is returned.
    return formulas.isEmpty() ? null : formulas.get(0);
  }

  /**
   * Removes the aliases by which formulas refer to the item.
   */
  public void deleteAliasesForItem(Id itemId)
  {
    // Only the alias rows are deleted; the formula rows are not touched by this statement.
    JdbcQueryHelper query = new JdbcQueryHelper("delete from gradebook_formula_alias where gradebook_main_pk1 = ?");
    query.setId(1, itemId);
    query.executeUpdate();
  }
}
