/*
 * Loads ActivityCountColumnDef rows through a SimpleDAO built on that class's annotation mapping.
 * Lookups by gradable item id return every matching row, or with an activity type a single row, or
 * null when none matches. The course lookup joins to the gradable item mapping, because these rows
 * hold only a gradableItemId and the course id is filtered on the joined table.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.ActivityCountColumnDef;

import java.util.List;

public class ActivityCountColumnDefDAO extends SimpleDAO<ActivityCountColumnDef>
{
  private ActivityCountColumnDefDAO()
  {
    super(ActivityCountColumnDef.class, "ActivityCountColumnDef");
  }

  /**
   * Creates a new DAO on each call; no instance is shared.
   */
  public static ActivityCountColumnDefDAO get()
  {
    return new ActivityCountColumnDefDAO();
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(ActivityCountColumnDef.class);
  }

  public List<ActivityCountColumnDef> loadByGradableItemId(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    return getDAOSupport().loadList(q);
  }

  public ActivityCountColumnDef loadByGradableItemIdAndActivityType(Id gradeableItemId, String activityType)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    q.addWhere("activityType", activityType);

    try
    {
      // A KeyNotFoundException from load means no row matched, and it is turned into a null
      // return.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public List<ActivityCountColumnDef> loadByCourseId(Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "cd");
    // Inner join under alias "i" on gradable item id equal to this row's gradableItemId, so only
    // column definitions whose item is in the given course come back.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "i", "id", "gradableItemId", false);
    q.getCriteria().add(q.getCriteria().equal("courseId", courseId));
    q.setSingleObject(true);
    return getDAOSupport().loadList(q);
  }
}
