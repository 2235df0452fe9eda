package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the criteria of adaptive release rules from avl_criteria. Criteria are removed by deleting
 * their rows, so no stored criterion counts as deleted.
 */
public class AvailabilityCriteriaDbLoaderImpl extends NewBaseDbLoader<AvailabilityCriteria> implements
    AvailabilityCriteriaDbLoader
{
  /**
   * The short overloads pass includeDeleted=false and a null connection.
   */
  @Override
  public AvailabilityCriteria loadById(Id criteriaId) throws KeyNotFoundException, PersistenceException
  {
    return loadById(criteriaId, false, null);
  }

  @Override
  public AvailabilityCriteria loadById(Id criteriaId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    return loadById(criteriaId, false, conn);
  }

  @Override
  public AvailabilityCriteria loadById(Id criteriaId, boolean includeDeleted, Connection conn)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMaps.CRITERIA_MAP);
    query.addWhere("id", criteriaId);
    return loadObject(query, conn);
  }

  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByRuleId(ruleId, false, null);
  }

  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId, Connection conn) throws PersistenceException
  {
    return loadByRuleId(ruleId, false, conn);
  }

  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id ruleId, boolean includeDeleted, Connection conn)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMaps.CRITERIA_MAP);
    // RuleId maps to avl_rule_pk1, so this returns every criterion attached to the rule.
    query.addWhere("RuleId", ruleId);
    return loadList(query, conn);
  }

  @Override
  public int loadCountByReviewedContentId(Id reviewedContentId) throws KeyNotFoundException, PersistenceException
  {
    return loadCountByReviewedContentId(reviewedContentId, null);
  }

  /** @return how many criteria ask for the item to have been reviewed. */
  @Override
  public int loadCountByReviewedContentId(Id reviewedContentId, Connection conn) throws PersistenceException
  {
    // The alias ac given here must be the same alias used in the builder below, or the filter
    // would not bind to this table.
    SimpleCountQuery query = new SimpleCountQuery(AvailabilityRuleDbMaps.CRITERIA_MAP, "ac");
    query.getCriteria().add(query.getCriteria().createBuilder("ac").equal("ReviewedContentId", reviewedContentId));
    runQuery(query, conn);
    // The count comes back as an Integer and is unboxed here.
    return (Integer) query.getResult();
  }

  @Override
  public int loadCountByContentIdAndType(Id contentId, AvailabilityCriteria.RuleType type)
      throws KeyNotFoundException, PersistenceException
  {
    return loadCountByContentIdAndType(contentId, type, null);
  }

  /** @return how many criteria of the type the rules of the item have. */
  @Override
  public int loadCountByContentIdAndType(Id contentId, AvailabilityCriteria.RuleType type, Connection conn)
      throws PersistenceException
  {
    SimpleCountQuery query = new SimpleCountQuery(AvailabilityRuleDbMaps.CRITERIA_MAP, "ac");
    // Inner-joins each criterion to its rule (ar.id = ac.RuleId) so the count can filter on the
    // rule's ContentId. A criterion with no rule row is not counted.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AvailabilityRuleDbMaps.RULE_MAP, "ar", "id", "RuleId", false);
    // The type filter is on the criterion (ac) and the content filter is on the rule (ar).
    // Example: an item with two rules, each with one GRADE_RANGE criterion, gives 2.
    query.getCriteria().add(query.getCriteria().createBuilder("ac").equal("RuleType", type));
    query.getCriteria().add(query.getCriteria().createBuilder("ar").equal("ContentId", contentId));
    runQuery(query, conn);
    return (Integer) query.getResult();
  }
}
