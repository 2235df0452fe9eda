package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;
import java.util.Set;

/**
 * <p>Description  : This is a mapper interface.It will contain course, user and enrollment related
 *                   functions</p>
 *
 * @api.instantiate no
 */
public interface CourseEnrollmentManager
{

  /**
   * Get a list of user pk1 <code>Id</code>s from CourseMembership table
   * for a given course id and user role.
   *
   * @param courseId  the unique identifer of the course object
   * @param memRole   a role of the user
   * @return Set<Id> a set of User Ids
   * @throws PersistenceException
   */
  public Set<Id> loadUserIdsByCourseIdAndRole(Id courseId, CourseMembership.Role memRole)
    throws PersistenceException;

  /**
   * Get a list of user pk1 <code>Id</code>s from CourseMembership table
   * for a given course id and the list of user role.
   *
   * @param courseId  unique identifer of the course object
   * @param roles a list of roles for the user
   * @return a set of User Ids
   * @throws PersistenceException
   */
  public Set<Id> loadUserIdsByCourseIdAndRolesList(final Id courseId, final List<CourseMembership.Role> roles)
    throws PersistenceException;

  /**
   *   Load all the users for this course.
   * @param courseId  unique identifer of the course object
   * @return a set of User Ids
   * @throws PersistenceException
   */
  public Set<Id> loadAllUserIdsByCourseId(Id courseId) throws PersistenceException;

  /**
   *  Get a course pojo bases on a external course id.
   * @param courseId an external course id
   * @return a force load
   * @throws PersistenceException  in case of a db error or a notfound error
   */
  public Course getCourse(String courseId) throws PersistenceException;

  /**
   *
   * @param userId an external user id
   * @return a force load
   * @throws PersistenceException in case of a db error or a notfound error
   */
  public User getUser(String userId) throws PersistenceException;

  /**
   * verifies that an user is already enrolled or not and if unenrolled is he available or not
   *
   * @param courseId an external course id
   * @param userId an external user id
   * @return boolean
   */
  public boolean isCourseUserEntrollmentAvailable(String courseId, String userId);

  /**
   *
   * @param courseId a primary key from course table
   * @param userId  a primary key from the user  table
   * @param available
   * @param role
   * @return Id
   * @throws PersistenceException
   */
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, String role)
    throws PersistenceException;

  /**
   *
   * @param courseId a primary key from course table
   * @param userId  a primary key from the user  table
   * @param available
   * @param role
   * @return  Id
   * @throws PersistenceException
   */
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, CourseMembership.Role role)
    throws PersistenceException;

  /**
   *  Delete the enrollment from the course user table when the enrollment is untoched
   *  in the Import Enrollment File function
   * @param courseId the course id
   * @param userId the user id
   * @param cmId the membership id
   * @throws PersistenceException
   */
  public void deleteUserEnrollment(Id courseId, Id userId, Id cmId) throws PersistenceException;

}
