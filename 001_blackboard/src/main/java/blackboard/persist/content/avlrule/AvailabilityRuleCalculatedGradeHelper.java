package blackboard.persist.content.avlrule;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.MinimumTimeElapsedForExecution;

import java.util.List;

/**
 * Refreshes calculated grades for students when availability rules are evaluated.
 * Checks whether a course has any criteria on calculated grade items and only then asks the
 * grade manager to refresh the grades; otherwise does nothing. A refresh for the same student
 * is run at most once within the minimum time lapse.
 */
public final class AvailabilityRuleCalculatedGradeHelper
{
  /**
   * This field is not final, so it holds 0 until its initializer runs. It must stay declared above
   * _instance, whose construction reads it. 3 * 60 * 1000 = 180,000 ms.
   */
  private static int MIN_TIME_LAPSE_MS = 3 * 60 * 1000; // Update grades every 3 minutes

  /**
   * Passed as the third constructor argument of MinimumTimeElapsedForExecution. Like the lapse, it
   * is read only while the single instance is built, so changing it later has no effect.
   */
  private static int MAX_BEFORE_TRIM = 800;
  
  /**
   * Created eagerly during class initialization, after the two fields above by textual order.
   */
  private static AvailabilityRuleCalculatedGradeHelper _instance = new AvailabilityRuleCalculatedGradeHelper();

  public static AvailabilityRuleCalculatedGradeHelper get()
  {
    return _instance;
  }

  private class RefreshGradesForStudent implements MinimumTimeElapsedForExecution.LogicToRun <Id, Id>
  {
    /**
     * @see blackboard.util.MinimumTimeElapsedForExecution.LogicToRun#run(java.lang.Object, java.lang.Object)
     */
    @Override
    public void run(Id studentMbrId, Id courseId)
    {
      // Catches every exception, including failures of the course query, so a failed refresh is
      // logged and never thrown out of run.
      try {
        // Only update student grades if the course contains an item requiring calculated grades
        if( doesCourseContainCalculatedGradeCriteria( courseId ) ) {
          GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().refreshCalculatedGrades(courseId, studentMbrId);
        }
      }
      catch(Exception e) {
        LogServiceFactory.getInstance().logError( "Could not refresh calculated grades", e );
      }
    }
  };

  /** Runs the grade refresh for a student at most once per minimum time lapse */
  private MinimumTimeElapsedForExecution<Id, Id> minTimeLapseExecution = new MinimumTimeElapsedForExecution<Id, Id>(new RefreshGradesForStudent(), MIN_TIME_LAPSE_MS,
      MAX_BEFORE_TRIM);

  private AvailabilityRuleCalculatedGradeHelper()
  {

  }

  /**
   * Refreshes the calculated grades of a course membership if the minimum time lapse allows it.
   * @param studentMbrId the course membership id
   * @param courseId the course id
   */
  public void refreshGradesIfNeeded(Id studentMbrId, Id courseId)
  {
    // These asserts run only with assertions enabled; otherwise ids of another data type pass
    // straight through.
    assert( studentMbrId.getDataType().equals( CourseMembership.DATA_TYPE ) );
    assert( courseId.getDataType().equals( Course.DATA_TYPE ) );
    // skip if we are trying to refresh grades for the current context and the user role is NOT student

    // NOTE: User could have be a student and a ta etc.  So, we don't use context.getCourseMembership().isStudent()
    Context context = ContextManagerFactory.getInstance().getContext();
    if (null != context && context.hasCourseContext() && null != context.getCourseMembership())
    {
      // The refresh is skipped only when the target is the context's own membership and its role
      // is not STUDENT. Refreshes for other members, or with no course context, always reach the
      // rate limiter.
      if (context.getCourseMembership().getId().equals(studentMbrId)
          && !context.getCourseMembership().getRole().equals(CourseMembership.Role.STUDENT))
      {
        return;
      }
    }
    minTimeLapseExecution.execute(studentMbrId, courseId);
  }

  public void refreshGradesIfNeededByContentId(Id studentMbrId, Id courseContentId) throws PersistenceException
  {
    assert( courseContentId.getDataType().equals( Content.DATA_TYPE ) );

    // With a course context, the context's course is returned and the content id is not queried.
    // Null means no course was found, and then nothing is refreshed.
    Id courseId = getCourseId(courseContentId);

    if (null != courseId)
    {
      refreshGradesIfNeeded(studentMbrId, courseId);
    }
  }

  public void refreshGradesIfNeededByUserId(Id userId, Id courseId) throws PersistenceException
  {
    assert(userId.getDataType().equals(User.DATA_TYPE));
    // A null courseId means every course membership of the user. Each one still passes through the
    // role check and the rate limit in refreshGradesIfNeeded.
    if (null == courseId) {
      List<CourseMembership> cmlist = CourseMembershipDbLoader.Default.getInstance().loadByUserId(userId);
      if (!cmlist.isEmpty()) {
        for (CourseMembership cm : cmlist) {
          refreshGradesIfNeeded(cm.getId(), cm.getCourseId());
        }
      }
    } else {
      assert (courseId.getDataType().equals(Course.DATA_TYPE));
      // Null when the user has no membership in the course, and then nothing is refreshed.
      Id studentMbrId = getCourseMembershipId(userId, courseId);
      if (null != studentMbrId) {
        refreshGradesIfNeeded(studentMbrId, courseId);
      }
    }
  }

  private Id getCourseMembershipId(Id userId, Id courseId) throws PersistenceException {
    Context context = ContextManagerFactory.getInstance().getContext();

    // When both ids match the current context, the context's membership is used and the database
    // is not queried.
    if (null != context && Id.isValid(context.getUserId()) && context.getUserId().equals(userId)
        && Id.isValid(context.getCourseId()) && context.getCourseId().equals(courseId)) {
      CourseMembership cm = context.getCourseMembership();
      if(cm == null) {
        // No membership in this course (e.g. an administrator), so there are no grades to refresh
        return null;
      }
      return cm.getId();
    }

    try {
      JdbcQueryHelper query = new JdbcQueryHelper("select pk1 from course_users where crsmain_pk1=? and users_pk1=?");
      try {
        // Placeholder 1 is the course and placeholder 2 the user, matching crsmain_pk1 then
        // users_pk1. Only the first matching row is read.
        query.setId(1, courseId);
        query.setId(2, userId);
        query.executeQuery();

        if (query.next()) {
          return query.getId(1, CourseMembership.DATA_TYPE);
        } else {
          LogServiceFactory
              .getInstance()
              .logWarning(
                  "could not update grades for AR evaluation, no student records found for course [" + courseId.toExternalString() + "] and user ["
                      + userId.toExternalString() + "]");
          return null;
        }
      } finally {
        query.close();
      }
    } catch (PersistenceRuntimeException e) {
      e.convertToCheckedPE();
      // Reached only if convertToCheckedPE returns normally.
      return null;
    }
  }

  public void refreshGradesIfNeededByUserAndContentId(Id userId, Id courseContentId) throws PersistenceException
  {
    assert(userId.getDataType().equals(User.DATA_TYPE));
    
    Id courseId = getCourseId(courseContentId);
    
    if (null != courseId)
    {
      // courseId is non-null here, so this never takes the all-memberships branch of
      // refreshGradesIfNeededByUserId.
      refreshGradesIfNeededByUserId(userId, courseId);
    }
  }

  private Id getCourseId(Id courseContentId)
      throws PersistenceException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    
    if (null != context && context.hasCourseContext())
    {
      return context.getCourseId();
    }

    try
    {
      JdbcQueryHelper query = new JdbcQueryHelper("select crsmain_pk1 from course_contents where pk1=?");
    
      try
      {
        query.setId( 1, courseContentId );
        query.executeQuery();
    
        if( !query.next() )  return null;
        return query.getId( 1, Course.DATA_TYPE );
      }
      finally
      {
        // Closed on every path, including the early return of null.
        query.close();
      }
    }
    catch ( PersistenceRuntimeException e )
    {
      e.convertToCheckedPE();
    }
    
    return null;
  }
  
  /**
   * Returns true as soon as one row exists. This method catches nothing, so a query failure
   * reaches the caller; RefreshGradesForStudent catches it. Rows whose calculated_ind is NULL fail
   * the <> test under SQL and do not count.
   */
  public boolean doesCourseContainCalculatedGradeCriteria(Id courseId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select gm.pk1 from avl_crit c join gradebook_main gm on gm.pk1 = c.gradebook_main_pk1 where gm.deleted_ind='N' and gm.crsmain_pk1=? and gm.calculated_ind<>'N'");
    query.setId(1, courseId);
    
    try
    {
      query.executeQuery();
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Unlike the other entry points, this skips the rate limit, the criteria check and the role
   * check, and refreshes the whole course.
   */
  public void refreshGradesForAllMembersByContentId(Id courseContentId)
      throws PersistenceException
  {
    Id courseId = getCourseId(courseContentId);
    GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().refreshCalculatedGrades(courseId);
  }
}
