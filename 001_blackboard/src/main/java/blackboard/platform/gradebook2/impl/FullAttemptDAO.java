/*
 * Stores FullAttempt records through the SimpleDAO base and adds one course-scoped read that joins
 * attempts to grade details and gradable items.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;

import java.util.List;

/**
 * SimpleDAO implementation for FullAttempt
 */

public final class FullAttemptDAO extends SimpleDAO<FullAttempt>
{

  private FullAttemptDAO()
  {
    super(FullAttempt.class);
  }

  public static FullAttemptDAO get()
  {
    // Each call builds a new DAO instead of sharing one instance.
    return new FullAttemptDAO();
  }

  public void persist(FullAttempt attempt)
  {
    super.persist(attempt);
  }

  /**
   * Returns the list of Full Attempts for gradable items within the specified
   * course.
   */
  public List<FullAttempt> getFullAttemptByCourse(Id courseId)
  {
    // A null or unset id fails fast with IllegalArgumentException, so the query never runs without
    // a course filter.
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "a");
    q.setSingleObject(true);
    // Grade details g are joined on the id and gradeId keys. Items m are joined with no key and
    // tied to g by the m.id = g.gradableItemId criterion.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, GradeDetailDAO.get().getMap(), "g", "id", "gradeId", false);
    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false).getCriteria();
    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    c.add(m.equal("deleted", false));
    c.add(m.equal("id", new Reference("g", "gradableItemId")));
    return getDAOSupport().loadList(q);
  }

}
