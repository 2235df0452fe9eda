package blackboard.data.course;

import blackboard.data.ValidationException;
import blackboard.data.course.impl.CourseCourseManagerImpl;
import blackboard.db.Transaction;
import blackboard.db.TransactionInterfaceFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * This extends the public manager with operations that are not part of the public API, such as
 * enrollment moves and cached counts.
 */
public interface CourseCourseManagerEx extends CourseCourseManager
{ 
  /**
   * <p>
   * Move a student from one cross list course to another.
   * </p>
   * 
   * @param userId
   * @param sourceUserCourseId
   * @param targetUserCourseId
   * @param moveOnlyFromThisCrossList 
   * @return true if anything was moved
   * @throws PersistenceException
   * @throws ValidationException 
   */
  @Transaction
  public boolean moveStudentBetweenCoursesIgnoreOtherEnrollments(Id userId, Id sourceUserCourseId, Id targetUserCourseId, 
      boolean moveOnlyFromThisCrossList) throws PersistenceException, ValidationException;
  
  /**
   * Sets the cached enrollment and availability counts for the given course.
   * @param courseId
   * @param enrollmentsCount
   * @param availabilityCount
   * @throws PersistenceRuntimeException
   */
  public void setCourseUserCache(Id courseId, int enrollmentsCount, int availabilityCount) throws PersistenceRuntimeException;
  
  /**
   * This variant also takes a classification id, along with the course, for the cached enrollment
   * and availability counts.
   */
  public void setCourseUserCache(Id courseId, Id classificationId, int enrollmentsCount, int availabilityCount) throws PersistenceRuntimeException;
  
  final class Default 
  {   
    public static CourseCourseManagerEx getInstance()
    {
      // Each call builds a new implementation wrapped by the transaction factory, so methods
      // marked @Transaction run inside a transaction.
      return TransactionInterfaceFactory.getInstance(
          CourseCourseManagerEx.class, new CourseCourseManagerImpl());      
    }
  }
}
