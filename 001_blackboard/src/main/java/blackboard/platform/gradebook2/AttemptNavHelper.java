package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.CourseUserInformationDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

import java.util.List;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds the URLs that lead graders to an attempt or group attempt.
 */
public class AttemptNavHelper
{
  /**
   * The course id follows this prefix directly, so every URL built here starts its query with
   * course_id.
   */
  private static final String GRADING_URL = "/webapps/gradebook/do/instructor/performGrading?course_id=";

  private AttemptNavHelper()
  {
  }

  /**
   * @return the URL of the grading page of the attempt
   */
  public static String getAttemptGradingUrl( Id courseId, Id attemptId )
  {
    // Ids go out in external string form, the same form getCurrentUserInfoInclAttemptInfo reads
    // back with Id.generateId.
    return GRADING_URL + courseId.toExternalString() + "&attempt_id=" + attemptId.toExternalString();
  }

  /**
   * @return the URL of the grading page of the group attempt, opened on the given member attempt
   */
  public static String getGroupAttemptGradingUrl( Id courseId, AttemptDetail attempt, Id groupAttemptId )
  {
    // groupAttemptId is appended after attempt_id, so the page receives both the member attempt
    // and its group attempt.
    return getAttemptGradingUrl( courseId, attempt.getId() ) + "&groupAttemptId=" + groupAttemptId.toExternalString();
  }

  /**
   * @return for the attempt named by the request's attempt_id: the student's "First Last (user name)"
   *         followed by the attempt's position among the student's attempts and its date; for a
   *         groupAttemptId alone, the group's name
   */
  public static String getCurrentUserInfoInclAttemptInfo( HttpServletRequest request ) throws PersistenceException
  {
    // attempt_id takes precedence. groupAttemptId is read only when attempt_id is missing or
    // empty.
    String attemptIdStr = request.getParameter( "attempt_id" );
    if ( StringUtil.isEmpty( attemptIdStr ) )
    {
      String groupAttemptIdStr = request.getParameter( "groupAttemptId" );
      // With neither parameter the result is "", not an error.
      return StringUtil.isEmpty( groupAttemptIdStr ) ? ""
          : GroupAttemptDAO.get().loadById( Id.generateId( GroupAttempt.DATA_TYPE, groupAttemptIdStr ) ).getGroupName();
    }
    AttemptDetail attempt = AttemptDAO.get().loadById( Id.generateId( AttemptDetail.DATA_TYPE, attemptIdStr ) );
    GradeDetail grade = GradeDetailDAO.get().loadById( attempt.getGradeId() );
    CourseUserInformation user = CourseUserInformationDAO.get().getStudent( grade.getCourseUserId() );
    // The position is 1-based. The third of four attempts by date reads "3/4".
    List<AttemptDetail> attempts = AttemptDAO.get().getAttemptsOrderedByDate( grade.getId() );
    // A student who is not found leaves the name empty, so the text then begins with a space.
    String name = ( user == null ) ? "" : user.getFirstName() + " " + user.getLastName() + " (" + user.getUserName() + ")";
    return name + " " + ( attempts.indexOf( attempt ) + 1 ) + "/" + attempts.size() + " " + attempt.getFormattedAttemptDate();
  }

  /**
   * @return the localized status of the attempt (or, when attempt_id is empty, of the group attempt);
   *         "" when neither is given
   */
  public static String getDisplayAttemptStatus( String attempt_id, String group_attempt_id )
  {
    // The checked PersistenceException is rethrown unchecked, so this method can be called without
    // a throws clause.
    try
    {
      return getStatusText( attempt_id, group_attempt_id );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  private static String getStatusText( String attempt_id, String group_attempt_id ) throws PersistenceException
  {
    BaseAttempt attempt;
    // Same precedence as above: attempt_id wins when both ids are given.
    if ( !StringUtil.isEmpty( attempt_id ) )
    {
      attempt = AttemptDAO.get().loadById( Id.generateId( AttemptDetail.DATA_TYPE, attempt_id ) );
    }
    else if ( !StringUtil.isEmpty( group_attempt_id ) )
    {
      attempt = GroupAttemptDAO.get().loadById( Id.generateId( GroupAttempt.DATA_TYPE, group_attempt_id ) );
    }
    else
    {
      return "";
    }
    String key = attempt.getStatusKey();
    // An attempt without a status gives "" with no bundle lookup. Otherwise a key such as
    // "attempt.status.needs_grading" is looked up in the gradebook2 bundle.
    return key.length() == 0 ? "" : BundleManagerFactory.getInstance().getBundle( "gradebook2" ).getString( key );
  }
}
