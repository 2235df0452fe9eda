/*
 * Loads, copies and deletes grading schema symbol rows in the gradebook_symbol table, each tied to
 * a schema through gradebook_translator_pk1. Loads return symbols ordered by schema and then by
 * upper bound from highest down, so each schema's bands sit together with the top band first. Copy
 * and delete use plain SQL keyed by the numeric key of a PkId, so the ids passed in must be PkId
 * instances.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;

import java.util.List;

public class GradingSchemeSymbolDAO extends SimpleDAO<GradingSchemaSymbol>
{
  /**
   * Creates a new instance of GradingSchemeSymbolDAO.
   */
  public static GradingSchemeSymbolDAO get()
  {
    return new GradingSchemeSymbolDAO();
  }

  public GradingSchemeSymbolDAO()
  {
    super(GradingSchemaSymbol.class, "GradebookSymbol");
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(GradingSchemaSymbol.class);
  }

  public List<GradingSchemaSymbol> getSymbolForCourse(Id courseId)
  {
    // The inner join to the schema table, aliased gs, keeps only symbols whose schema belongs to
    // courseId.
    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), GRADEBOOK_SYMBOL);
    OrderBy ob = q.getOrderBy();
    // Grouping by schema id lets callers split the list per schema; within a schema, bands run
    // from the highest upper bound down.
    ob.add(ob.ascending("gradingSchemaId"));
    ob.add(ob.descending("upperBound"));

    // join the grading schema table to restrict symbols to the course
    SimpleJoinQuery.Join gradingSymbolJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradingSchema.class), GRADEBOOK_SCHEMA, false);
    Criteria crit2 = gradingSymbolJoin.getCriteria();
    CriterionBuilder activityBuilder2 = crit2.createBuilder();
    crit2.add(activityBuilder2.equal("gradingSchemaId", new Reference("gradingSchemaPk1Id")));
    crit2.add(activityBuilder2.equal("courseId", courseId));
    // Rows load as symbol objects alone rather than as per-join lists.
    q.setSingleObject(true);
    return getDAOSupport().loadList(q);
  }

  public List<GradingSchemaSymbol> getSymbolsForSchema(Id schemaId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_SYMBOL);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    // Only this schema's symbols are selected, highest upper bound first.
    crit.add(activityBuilder.equal("gradingSchemaId", schemaId));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("gradingSchemaId"));
    ob.add(ob.descending("upperBound"));

    return getDAOSupport().loadList(q);
  }

  public void copySymbols(Id oldTranslatorPk1, Id newTranslatorPk1)
  {
    StringBuilder sql = new StringBuilder("INSERT INTO gradebook_symbol ( ");

    DbType dbType = BbDatabase.getDefaultInstance().getType();
    // Databases with auto-increment keys fill pk1 themselves. Otherwise pk1 is listed and filled
    // from the gradebook_symbol sequence inside the select.
    boolean includePk1 = !dbType.getProperties().usesAutoIncrementPrimaryKeys();
    if (includePk1)
    {
      sql.append("pk1, ");
    }

    sql.append("symbol, lower_bound, upper_bound, absolute_translation, gradebook_translator_pk1 ) ");
    sql.append("( SELECT ");

    if (includePk1)
    {
      sql.append(dbType.getDML().sequenceNextVal("gradebook_symbol"));
      sql.append(", ");
    }

    // The copied rows keep the symbol, bounds and translation but take the new schema key. Example
    // without pk1: INSERT INTO gradebook_symbol ( symbol, lower_bound, upper_bound,
    // absolute_translation, gradebook_translator_pk1 ) ( SELECT symbol, lower_bound, upper_bound,
    // absolute_translation, ? FROM gradebook_symbol WHERE gradebook_translator_pk1 = ? ).
    sql.append("symbol, lower_bound, upper_bound, absolute_translation, ? ");
    sql.append("FROM gradebook_symbol WHERE gradebook_translator_pk1 = ? )");

    JdbcQueryHelper jdbcHelper = new JdbcQueryHelper(sql.toString());
    // Parameter 1 is the new schema key written into each copy, and parameter 2 picks the source
    // rows; a source with no symbols inserts nothing.
    jdbcHelper.setLong(1, ((PkId) newTranslatorPk1).getKey());
    jdbcHelper.setLong(2, ((PkId) oldTranslatorPk1).getKey());
    jdbcHelper.executeUpdate();
  }

  public void deleteBySchemaId(Id translatorPk)
  {
    // Removes every symbol of the schema; a schema with none leaves the table unchanged.
    JdbcQueryHelper jdbcHelper = new JdbcQueryHelper(DELETE_SYMBOLS);
    jdbcHelper.setLong(1, ((PkId) translatorPk).getKey());
    jdbcHelper.executeUpdate();
  }

  // Private data members
  private static final String GRADEBOOK_SYMBOL = "gsym";
  private static final String GRADEBOOK_SCHEMA = "gs";

  public static final String DELETE_SYMBOLS = "delete from gradebook_symbol where gradebook_translator_pk1 = ?";
}
