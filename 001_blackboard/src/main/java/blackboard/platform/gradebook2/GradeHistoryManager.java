package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.List;

/**
 * Reads and clears the grade history of courses.
 */
public interface GradeHistoryManager
{
  /**
   * Logging can be asked about for one course or for the whole system at a service level.
   */
  boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException;

  boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException;

  boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException;

  boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException;

  void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability) throws BbSecurityException;

  void clearHistory(Id courseId) throws BbSecurityException;

  List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException;

  /**
   * Paged and ordered variant; the count method below gives the total for the same course, column
   * and since filter.
   */
  List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since, boolean ascending, int currentPage, int resultsPerPage) throws BbSecurityException;

  int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since) throws BbSecurityException;

  /**
   * Every method here may throw BbSecurityException.
   */
  int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException;
}
