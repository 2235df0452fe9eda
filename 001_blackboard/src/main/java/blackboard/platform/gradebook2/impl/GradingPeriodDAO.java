package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradingPeriod;

import java.util.List;

/**
 * DAO for grading periods (the gradebook_grading_term table).
 */
public class GradingPeriodDAO extends SimpleDAO<GradingPeriod>
{
  public GradingPeriodDAO()
  {
    super(GradingPeriod.class, "GradingPeriod");
  }

  public List<GradingPeriod> getGradingPeriodsByCourse(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addOrderBy("position", true);
    return getDAOSupport().loadList(q);
  }

  public int getMaxPosition(Id courseId)
  {
    return JdbcQueryHelper.get("select max(position) from gradebook_grading_term where crsmain_pk1 = ?").setParameters(courseId).getFirstInt(0);
  }

  public void updatePostion(Id gradingPeriodId, int position)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_grading_term set position = ? where pk1 = ?");
    query.setInt(1, position);
    query.setId(2, gradingPeriodId);
    query.executeUpdate();
  }

  /**
   * Puts the items of the period's course that are due within the period into the period.
   */
  public void associatePeriodToItems(GradingPeriod period)
  {
    // A period without both a start and an end date assigns no items. Items already in the period
    // stay there.
    if (period.getStartDate() == null || period.getEndDate() == null)
    {
      return;
    }
    // Both bounds are inclusive, so an item due exactly at the start or end belongs to the period.
    // Items with no due date or marked deleted are not matched. Items already in another period
    // are moved into this one.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set gradebook_grading_term_pk1 = ? where crsmain_pk1 = ?"
        + " and due_date >= ? and due_date <= ? and deleted_ind <> 'Y'");
    query.setId(1, period.getId());
    query.setId(2, period.getCourseId());
    query.setCalendar(3, period.getStartDate());
    query.setCalendar(4, period.getEndDate());
    query.executeUpdate();
  }

  /**
   * Deletes the period after taking its items out of it.
   */
  @Override
  public void deleteById(Id id)
  {
    // Items are cleared from the period before the row is deleted, so no item keeps the id of a
    // period that no longer exists.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set gradebook_grading_term_pk1 = null where gradebook_grading_term_pk1 = ?");
    query.setId(1, id);
    query.executeUpdate();
    super.deleteById(id);
  }
}
