package blackboard.platform.gradebook2.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * DAO for the grade history (gradebook_log): logs changes to grades and attempts and reads them back.
 */
public class GradeHistoryDAO extends SimpleDAO<GradeHistoryEntry>
{
  /**
   * What a logged change did.
   */
  @EnumValueMapping(values = { "G", "E", "N", "C", "D", "S", "O" })
  public static enum OperationType
  {
    // The mapping values pair with the constants by position: GRADE_MODIFIED is stored as "G" and
    // OVERRIDE_CLEARED as "O". A new constant needs a value at the same position.
    GRADE_MODIFIED, EXEMPTED, NOTE_MODIFIED, COMMENT_MODIFIED, DELETED, ATTEMPT_SUBMITTED, OVERRIDE_CLEARED
  }

  /**
   * A student and an item the student has history for.
   */
  public static class UserAndGradableItemId
  {
    /**
     * Both ids are final, so a pair never changes after construction.
     */
    private final Id _userId;
    private final Id _gradableItemId;

    public UserAndGradableItemId(Id userId, Id gradableItemId)
    {
      _userId = userId;
      _gradableItemId = gradableItemId;
    }

    public Id getUserId()
    {
      return _userId;
    }

    public Id getGradableItemId()
    {
      return _gradableItemId;
    }
  }

  private static final GradeHistoryDAO INSTANCE = new GradeHistoryDAO();

  private GradeHistoryDAO()
  {
    super(GradeHistoryEntry.class, "Grade");
  }

  public static GradeHistoryDAO get()
  {
    return INSTANCE;
  }

  /**
   * Logs one entry per operation for the grade.
   *
   * @return the key of the last entry written, 0 when the grade is not found
   */
  public long logGradeChange(Id gradeId, String ipAddress, Id modifierId, String eventKey, OperationType... operations)
  {
    GradeDetail grade;
    try
    {
      // The grade is loaded once and shared by every entry written below.
      grade = GradeDetailDAO.get().loadById(gradeId);
    }
    catch (KeyNotFoundException e)
    {
      return 0;
    }
    // With no operations passed, nothing is logged and 0 is returned, the same value as for a
    // missing grade.
    long lastId = 0;
    for (OperationType operation : operations)
    {
      GradeHistoryEntry entry = newEntry(grade, ipAddress, modifierId, null, eventKey, operation);
      // Every entry records the grade's manual grade and score, not an attempt's.
      entry.setGrade(grade.getManualGrade());
      entry.setScore(grade.getManualScore());
      persist(entry);
      // The cast requires persist to have given the entry a PkId; any other id type throws
      // ClassCastException.
      lastId = ((PkId) entry.getId()).getKey();
    }
    return lastId;
  }

  /**
   * Logs a change of the attempt.
   *
   * @param grade the grade of the attempt; null loads it
   * @param dateLogged when the change happened; null for now
   * @return the id of the entry written, null when the grade is not found
   */
  public Id logAttemptChange(AttemptDetail attempt, GradeDetail grade, String ipAddress, Id modifierId,
                             Calendar dateLogged, String eventKey, OperationType operation)
  {
    // Passing the grade when it is already loaded saves this query.
    if (grade == null)
    {
      try
      {
        grade = GradeDetailDAO.get().loadById(attempt.getGradeId());
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    GradeHistoryEntry entry = newEntry(grade, ipAddress, modifierId, dateLogged, eventKey, operation);
    entry.setAttemptId(attempt.getId());
    // The entry records the attempt's own grade and score rather than the grade's manual values.
    entry.setGrade(attempt.getGrade());
    entry.setScore(Double.valueOf(attempt.getScore()));
    persist(entry);
    return entry.getId();
  }

  private GradeHistoryEntry newEntry(GradeDetail grade, String ipAddress, Id modifierId, Calendar dateLogged,
                                     String eventKey, OperationType operation)
  {
    GradeHistoryEntry entry = new GradeHistoryEntry();
    GradableItem item = grade.getGradableItem();
    // An entry for a grade without a loaded item is written with no course id.
    entry.setCourseId(item == null ? null : item.getCourseId());
    entry.setGradableItemId(grade.getGradableItemId());
    entry.setGradeId(grade.getId());
    // One member lookup per entry. An unknown member leaves the entry's user id null.
    CourseUserInformation student = CourseUserInformationDAO.get().getStudent(grade.getCourseUserId());
    entry.setUserId(student == null ? null : student.getUserId());
    entry.setModifierUserId(modifierId);
    entry.setModifierIpAddress(ipAddress);
    entry.setEventKey(eventKey);
    entry.setOperationType(operation);
    // A null date is logged as the current time.
    entry.setDateLogged(dateLogged == null ? Calendar.getInstance() : dateLogged);
    return entry;
  }

  /**
   * Logs the same event for each student and item given, e.g. that their history was cleared.
   */
  public void logEventForAll(Id courseId, Id modifierId, String ipAddress, String eventKey, List<UserAndGradableItemId> targets)
  {
    for (UserAndGradableItemId target : targets)
    {
      // These entries carry no grade id, attempt id or operation type.
      GradeHistoryEntry entry = new GradeHistoryEntry();
      entry.setCourseId(courseId);
      entry.setUserId(target.getUserId());
      entry.setGradableItemId(target.getGradableItemId());
      entry.setModifierUserId(modifierId);
      entry.setModifierIpAddress(ipAddress);
      entry.setEventKey(eventKey);
      entry.setDateLogged(Calendar.getInstance());
      persist(entry);
    }
  }

  /**
   * @return the history of the student's grade on the item, oldest first
   */
  public List<GradeHistoryEntry> getGradeHistory(Id gradableItemId, Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradableItemId);
    q.addWhere("userId", userId);
    // Ascending date gives the oldest entry first.
    q.addOrderBy("dateLogged", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return each student and item of the course that has history
   */
  public List<UserAndGradableItemId> getStudentAndItemWithHistory(Id courseId)
  {
    // Distinct gives each student and item pair once, however many entries it has.
    JdbcQueryHelper query = new JdbcQueryHelper("select distinct users_pk1, gradebook_main_pk1 from gradebook_log where crsmain_pk1 = ?");
    query.setId(1, courseId);
    List<UserAndGradableItemId> result = new ArrayList<UserAndGradableItemId>();
    try
    {
      query.executeQuery();
      while (query.next())
      {
        result.add(new UserAndGradableItemId(query.getId(1, User.DATA_TYPE), query.getId(2, GradableItem.DATA_TYPE)));
      }
    }
    finally
    {
      query.close();
    }
    return result;
  }

  public void clearHistory(Id courseId)
  {
    // Read the pairs with getStudentAndItemWithHistory before calling this, because afterwards the
    // course has no history left to read. Pass those pairs to logEventForAll to record the clear.
    JdbcQueryHelper query = new JdbcQueryHelper("delete from gradebook_log where crsmain_pk1 = ?");
    query.setId(1, courseId);
    query.executeUpdate();
  }

  /**
   * @return the history of the course (or of one item when <code>gradableItemId</code> is given)
   *         since the date, newest first, limited to the items the context user may grade
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSince(Id courseId, Id gradableItemId, Calendar since)
  {
    return getCourseGradeHistoryViewableByCurrentUserSinceBySearch(new GradeHistorySearch(courseId, gradableItemId, since));
  }

  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSinceBySearch(GradeHistorySearch search)
  {
    // The viewable filter runs before paging, so pages hold only viewable entries. The whole
    // result set is loaded into memory first.
    return search.page(filterViewable(getDAOSupport().loadList(search.createQuery(getDAOSupport().getMap()))));
  }

  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId)
  {
    // The count is found by loading and filtering the full course history.
    return getCourseGradeHistoryViewableByCurrentUserSince(courseId, null, null).size();
  }

  private List<GradeHistoryEntry> filterViewable(List<GradeHistoryEntry> entries)
  {
    // Holders of the gradebook modify entitlement see every entry. Others see only entries for
    // items they are a delegated grader on.
    if (SecurityUtil.userHasEntitlement(GradebookSecurityUtil.GRADEBOOK_MODIFY_ENTITLEMENT))
    {
      return entries;
    }
    Context ctx = ContextManagerFactory.getInstance().getContext();
    List<GradeHistoryEntry> viewable = new ArrayList<GradeHistoryEntry>();
    for (GradeHistoryEntry entry : entries)
    {
      // Without a context nothing is viewable. Each entry costs a grader lookup of three queries.
      if (ctx != null && DelegatedGraderDAO.get().userCanGradeDelegatedItem(ctx.getUserId(), entry.getGradableItemId()))
      {
        viewable.add(entry);
      }
    }
    return viewable;
  }
}
