package blackboard.data.course;

import blackboard.data.ValidationException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

/**
 * <p>Manager class to work with the cross-listed courses data</p>
 * 
 */
@PublicAPI
public interface CourseCourseManager
{

  /**
   * <p>Loads the cross-listed course relationship for the given course.</p>
   * 
   * @param childCourseId
   * @return the cross-listed course relationship
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public CourseCourse loadParent(Id childCourseId) throws PersistenceException, KeyNotFoundException;
  
  /**
   * <p>Convenience method to determine whether the parameter course is cross-listed</p>
   * @param courseId
   * @return true if courseId is cross-listed
   * @throws PersistenceException
   */
  public boolean isCourseCrossListed(Id courseId) throws PersistenceException;
  
  /**
   * <p>Adds a course to an existing cross-listed collection.</p>
   *  
   * @param masterCourseId
   * the course id to add the cross-listed course to, must be a master course
   * 
   * @param childCourseId
   * id of the course to add
   * @return the enrollments that could not be cross-listed
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  public FailedCrossListEnrollments addChildToMaster(Id masterCourseId, Id childCourseId) 
                throws PersistenceException, ValidationException;

  /**
   * <p>Removes a course from an existing cross-listed collection.</p>
   * 
   * @param masterCourseId
   * @param childCourseId
   * @param unlistStyle how to handle old enrollments
   * @throws Exception
   */
  @Transaction
  public void removeChildFromMaster(Id masterCourseId, Id childCourseId, DecrosslistStyle unlistStyle) 
              throws Exception;
  
  /**
   * Queues the cloned content for the master and child courses after de-cross-listing.
   * 
   * @param masterCourseId
   * @param childCourseId
   * 
   * @throws Exception
   */
  @Transaction
  public void postCloneForDecrossList(Id masterCourseId, Id childCourseId) throws Exception;
  
  /**
   * <p>
   * Convenience method to determine whether the parameter course is the
   * parent/master course of a cross-listed group.
   * </p>
   * 
   * @param courseId
   * @return true if courseId is a parent course
   */
  public boolean isParentCourse(Id courseId);

  /**
   * <p>
   * Removes all enrollments of the given courseId from its cross-listed
   * collection.
   * </p>
   * 
   * @param removeThisChildFromCrossList
   * @return true if any roles were removed
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Transaction
  public boolean removeCrossListCourseMembership(Id removeThisChildFromCrossList) throws PersistenceException, KeyNotFoundException;
  
  /**
   * <p>
   * Removes all enrollments of the given userId from the given cross-listed
   * collectionId.
   * </p>
   * 
   * @param crossListCourseId
   * @param userId
   * @return true if any roles were removed
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   */
  @Transaction
  public boolean removeCrossListCourseMembership(Id crossListCourseId, Id userId) throws PersistenceException, KeyNotFoundException;

  /**
   * <p>
   * Move a student from one cross list course to another.
   * </p>
   * 
   * @param userId
   * @param sourceUserCourseId
   * @param targetUserCourseId
   * @return true if anything was moved
   * @throws PersistenceException
   * @throws ValidationException 
   */
  @Transaction
  public boolean moveStudentBetweenCourses(Id userId, Id sourceUserCourseId, Id targetUserCourseId) throws PersistenceException, ValidationException;

  /**
   * Defines the different styles of de-cross-listing for a course.
   */
  public enum DecrosslistStyle {
    /**
     * The style tells removeChildFromMaster how to handle the enrollments and content of a child
     * course when it is taken out of a cross-listed group.
     */
    KEEP_ORIGINAL_COURSE,
    KEEP_ORIGINAL_COURSE_RETAIN_CHILD_ENROLLMENTS_IN_MASTER,
    KEEP_CONTENT_FROM_MASTER
  }
}
