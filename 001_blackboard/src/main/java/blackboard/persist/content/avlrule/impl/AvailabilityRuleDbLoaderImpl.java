package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the adaptive release rules of content items from avl_rule. Rules are removed by deleting
 * their rows, so no stored rule counts as deleted; rules of unavailable content items are left out
 * unless asked for.
 */
public class AvailabilityRuleDbLoaderImpl extends NewBaseDbLoader<AvailabilityRule> implements
    AvailabilityRuleDbLoader
{
  /**
   * The short overloads pass includeDeleted=false and a null connection.
   */
  @Override
  public AvailabilityRule loadById(Id ruleId) throws KeyNotFoundException, PersistenceException
  {
    return loadById(ruleId, false, null);
  }

  @Override
  public AvailabilityRule loadById(Id ruleId, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    return loadById(ruleId, false, conn);
  }

  @Override
  public AvailabilityRule loadById(Id ruleId, boolean includeDeleted, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    // A lookup by id passes true, so a rule is returned even when its content item is unavailable.
    SimpleJoinQuery query = query(true);
    query.getCriteria().add(rule(query).equal("id", ruleId));
    return loadObject(query, conn);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    // Unlike loadById and loadByCourseId, the content-id defaults leave out rules of unavailable
    // items.
    return loadByContentId(contentId, false, false, null);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id contentId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByContentId(contentId, false, false, conn);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id contentId, boolean includeDeleted, boolean includeUnavailable)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(contentId, includeDeleted, includeUnavailable, null);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id contentId, boolean includeDeleted, boolean includeUnavailable,
      Connection conn) throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = query(includeUnavailable);
    query.getCriteria().add(rule(query).equal("ContentId", contentId));
    return loadList(query, conn);
  }

  @Override
  public List<AvailabilityRule> loadByContentIdAndType(Id contentId, AvailabilityRule.Type type,
      boolean includeDeleted) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentIdAndType(contentId, type, includeDeleted, null);
  }

  @Override
  public List<AvailabilityRule> loadByContentIdAndType(Id contentId, AvailabilityRule.Type type,
      boolean includeDeleted, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // Loading by type passes true, so rules of unavailable items are included.
    SimpleJoinQuery query = query(true);
    query.getCriteria().add(rule(query).equal("ContentId", contentId));
    query.getCriteria().add(rule(query).equal("Type", type));
    return loadList(query, conn);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id contentId, boolean includeDeleted, Connection conn)
      throws KeyNotFoundException, PersistenceException
  {
    // This overload keeps includeUnavailable false.
    return loadByContentId(contentId, includeDeleted, false, conn);
  }

  @Override
  public List<AvailabilityRule> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, false, null);
  }

  @Override
  public List<AvailabilityRule> loadByCourseId(Id courseId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseId(courseId, false, conn);
  }

  @Override
  public List<AvailabilityRule> loadByCourseId(Id courseId, boolean includeDeleted, Connection conn)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = query(true);
    // CourseId belongs to the content item, so the filter uses the cc alias and not ar.
    query.getCriteria().add(query.getCriteria().createBuilder("cc").equal("CourseId", courseId));
    return loadList(query, conn);
  }

  @Override
  public List<Id> loadContentIdsWithRulesByParentId(Id parentId) throws KeyNotFoundException, PersistenceException
  {
    return loadContentIdsWithRulesByParentId(parentId, null);
  }

  /** @return the ids of the items in the folder that have rules. */
  @Override
  public List<Id> loadContentIdsWithRulesByParentId(Id parentId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleJoinQuery query = query(true);
    query.getCriteria().add(query.getCriteria().createBuilder("cc").equal("ParentId", parentId));
    // An item with several rules appears once per rule in the join. The set keeps each id once, in
    // the order first seen. Example: rules on A, A, B give [A, B].
    Set<Id> ids = new LinkedHashSet<Id>();
    for (AvailabilityRule rule : loadList(query, conn))
    {
      ids.add(rule.getContentId());
    }
    return new ArrayList<Id>(ids);
  }

  /** Rules (alias ar) joined to their content items (alias cc). */
  private static SimpleJoinQuery query(boolean includeUnavailable)
  {
    // Every query here uses ar for rules and cc for content items, and rule() builds on ar.
    SimpleJoinQuery query = new SimpleJoinQuery(AvailabilityRuleDbMaps.RULE_MAP, "ar");
    // The inner join drops rules whose content row does not exist.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "cc", "id", "ContentId", false);
    if (!includeUnavailable)
    {
      // Only the IsAvailable flag is checked. Start and end dates are not, unlike the availability
      // check in ContentDbLoaderImpl.
      query.getCriteria().add(query.getCriteria().createBuilder("cc").equal("IsAvailable", Boolean.TRUE));
    }
    return query;
  }

  private static CriterionBuilder rule(SimpleJoinQuery query)
  {
    return query.getCriteria().createBuilder("ar");
  }
}
