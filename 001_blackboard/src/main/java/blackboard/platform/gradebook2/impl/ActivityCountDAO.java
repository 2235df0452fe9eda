/*
 * Loads ActivityCount rows, either every count in a course or the single count for one column
 * definition and user. The course query starts from the counts, joins their column definitions,
 * and then joins gradable items. Filters on that last join tie it back to the column definition
 * and to the course.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;

import java.util.List;

public class ActivityCountDAO extends SimpleDAO<ActivityCount>
{
  private ActivityCountDAO()
  {
    super(ActivityCount.class);
  }

  public static ActivityCountDAO get()
  {
    return new ActivityCountDAO();
  }

  public List<ActivityCount> loadByCourseId(Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ac");
    q.setSingleObject(true);
    q.addJoin(SimpleJoinQuery.JoinType.Inner, ActivityCountColumnDefDAO.get().getMap(), "cd", "id", "colDefId", false);
    // The second join gets its own criteria under alias "m". Its conditions keep items of the
    // given course that are not marked deleted, and the Reference makes m.id equal the column
    // definition's gradableItemId. Counts under deleted items are therefore left out.
    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false).getCriteria();
    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    c.add(m.equal("deleted", false));
    c.add(m.equal("id", new Reference("cd", "gradableItemId")));
    return getDAOSupport().loadList(q);
  }

  /**
   * Returns the count of the user for the column definition, or null if the user has none yet.
   */
  public ActivityCount loadByColDefIdAndUserId(Id colDefId, Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("colDefId", colDefId);
    q.addWhere("userId", userId);
    // loadList is used instead of load, so a missing row gives an empty list rather than an
    // exception. If more than one row matches, only the first one is returned.
    List<ActivityCount> counts = getDAOSupport().loadList(q);
    return counts.isEmpty() ? null : counts.get(0);
  }
}
