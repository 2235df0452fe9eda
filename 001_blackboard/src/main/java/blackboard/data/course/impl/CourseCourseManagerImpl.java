package blackboard.data.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseCloneQueueOperationHandler;
import blackboard.data.course.CourseCloneQueueOperationHandlerFactory;
import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseDef;
import blackboard.data.course.CourseCourseManagerEx;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.FailedCrossListEnrollments;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.impl.CourseCourseDbMap;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SimpleDeleteQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cross-listed courses: a master (parent) course holds the enrollments of its child courses; a
 * master enrollment taken over from a child course carries that child course id.
 */
public class CourseCourseManagerImpl implements CourseCourseManagerEx
{
  /** Enrollment and availability counts per course (and classification): {enrollments, available}. */
  private static final Map<String, int[]> COURSE_USER_CACHE = new ConcurrentHashMap<String, int[]>();

  private CourseMembershipDbLoader getMembershipLoader() throws PersistenceException
  {
    return CourseMembershipDbLoader.Default.getInstance();
  }

  private CourseMembershipDbPersister getMembershipPersister() throws PersistenceException
  {
    return CourseMembershipDbPersister.Default.getInstance();
  }

  /**
   * A missing enrollment comes back as null instead of KeyNotFoundException, so callers test for
   * null.
   */
  private CourseMembership loadMembership( Id courseId, Id userId ) throws PersistenceException
  {
    try
    {
      return getMembershipLoader().loadByCourseAndUserId( courseId, userId );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }

  /**
   * @return the master course of the cross-listed collection the course belongs to, or null
   */
  private Id getMasterCourseId( Id courseId ) throws PersistenceException
  {
    // A master course is its own master, and a child course gets its parent's id. A course in
    // neither role gets null.
    if ( isParentCourse( courseId ) )
    {
      return courseId;
    }
    try
    {
      return loadParent( courseId ).getParentCourseId();
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }

  public CourseCourse loadParent( Id childCourseId ) throws PersistenceException, KeyNotFoundException
  {
    return CourseCourseDbLoader.Default.getInstance().loadParent( childCourseId );
  }

  public boolean isCourseCrossListed( Id courseId ) throws PersistenceException
  {
    return getMasterCourseId( courseId ) != null;
  }

  /**
   * This method declares no checked exception, so a load failure is rethrown unchecked. Having no
   * link rows means the course is not a parent.
   */
  public boolean isParentCourse( Id courseId )
  {
    try
    {
      return !CourseCourseDbLoader.Default.getInstance().loadByParentId( courseId ).isEmpty();
    }
    catch ( KeyNotFoundException e )
    {
      return false;
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Links the course as a child of the master and enrolls its members in the master; a member
   * already enrolled in the master is not enrolled again and is reported as failed.
   */
  public FailedCrossListEnrollments addChildToMaster( Id masterCourseId, Id childCourseId )
      throws PersistenceException, ValidationException
  {
    // Rejects a course that is already a child, and also a master, since a master counts as its
    // own master.
    if ( isCourseCrossListed( childCourseId ) )
    {
      throw new ValidationException( "Course " + childCourseId.toExternalString() + " is already cross-listed." );
    }
    // The master may be an unlinked course or an existing master, but never another master's
    // child.
    if ( getMasterCourseId( masterCourseId ) != null && !isParentCourse( masterCourseId ) )
    {
      throw new ValidationException( "Course " + masterCourseId.toExternalString() + " is a cross-listed child course." );
    }
    Course child = CourseDbLoader.Default.getInstance().loadById( childCourseId );
    CourseCourse link = new CourseCourse();
    link.setParentCourseId( masterCourseId );
    link.setChildCourseId( childCourseId );
    // The link takes the child course's data source.
    link.setDataSourceId( child.getDataSourceId() );
    new InsertProcedureQuery( CourseCourseDbMap.MAP, link ).run();

    FailedCrossListEnrollments failed = new FailedCrossListEnrollments();
    for ( CourseMembership cm : getMembershipLoader().loadByCourseId( childCourseId ) )
    {
      // A user already in the master keeps that enrollment; the child enrollment is reported as
      // failed instead of copied.
      if ( loadMembership( masterCourseId, cm.getUserId() ) != null )
      {
        failed.addFailedMembershipId( cm.getId() );
        continue;
      }
      getMembershipPersister().persist( newMembership( masterCourseId, childCourseId, cm ) );
    }
    return failed;
  }

  /**
   * Copies only user, role, availability and data source. A valid child course id marks the
   * enrollment as taken over; moves pass UNSET_ID instead.
   */
  private CourseMembership newMembership( Id courseId, Id childCourseId, CourseMembership from )
  {
    CourseMembership cm = new CourseMembership();
    cm.setCourseId( courseId );
    cm.setChildCourseId( childCourseId );
    cm.setUserId( from.getUserId() );
    cm.setRole( from.getRole() );
    cm.setIsAvailable( from.getIsAvailable() );
    cm.setDataSourceId( from.getDataSourceId() );
    return cm;
  }

  /**
   * Unlinks the child course. Its enrollments taken over by the master are deleted, or with
   * KEEP_ORIGINAL_COURSE_RETAIN_CHILD_ENROLLMENTS_IN_MASTER kept as plain master enrollments;
   * KEEP_CONTENT_FROM_MASTER also queues the content copy ({@link #postCloneForDecrossList}).
   */
  public void removeChildFromMaster( Id masterCourseId, Id childCourseId, DecrosslistStyle unlistStyle )
      throws Exception
  {
    // Only master enrollments carrying this child's id are touched; the master's own enrollments
    // stay.
    for ( CourseMembership cm : getMembershipLoader().loadByCourseIdAndChildCourseId( masterCourseId, childCourseId ) )
    {
      if ( unlistStyle == DecrosslistStyle.KEEP_ORIGINAL_COURSE_RETAIN_CHILD_ENROLLMENTS_IN_MASTER )
      {
        // Clearing the child id turns this into a plain master enrollment, which later child
        // lookups no longer find.
        cm.setChildCourseId( Id.UNSET_ID );
        getMembershipPersister().persist( cm );
      }
      else
      {
        getMembershipPersister().deleteById( cm.getId() );
      }
    }
    // Both ids must match, so the links to the master's other children stay.
    SimpleDeleteQuery query = new SimpleDeleteQuery( CourseCourseDbMap.MAP );
    query.addWhere( CourseCourseDef.PARENT_COURSE_ID, masterCourseId );
    query.addWhere( CourseCourseDef.CHILD_COURSE_ID, childCourseId );
    query.run();
    // The copy is queued only after the enrollments are handled and the link is gone.
    if ( unlistStyle == DecrosslistStyle.KEEP_CONTENT_FROM_MASTER )
    {
      postCloneForDecrossList( masterCourseId, childCourseId );
    }
  }

  /**
   * Queues an exact copy, content included, of the master course into the de-cross-listed child
   * course through the course copy queue operation.
   */
  public void postCloneForDecrossList( Id masterCourseId, Id childCourseId ) throws Exception
  {
    CourseCloneQueueOperationHandler handler = CourseCloneQueueOperationHandlerFactory.getInstance();
    // Throws rather than returning, so a de-cross-listing never skips the content copy without
    // notice.
    if ( handler == null )
    {
      throw new IllegalStateException( "No course copy operation is available to copy course "
                                       + masterCourseId.toExternalString() + " into "
                                       + childCourseId.toExternalString() );
    }
    CourseDbLoader loader = CourseDbLoader.Default.getInstance();
    handler.queueExactCopyCloneTask( loader.loadById( masterCourseId ), loader.loadById( childCourseId ), true );
  }

  /**
   * When the membership belongs to a cross-listed child course, the master enrollment taken over
   * from it is deleted as well.
   *
   * @return true if the given membership itself was removed here; false leaves its deletion to
   *         the caller
   */
  public boolean removeCrossListCourseMembership( Id removeThisChildFromCrossList )
      throws PersistenceException, KeyNotFoundException
  {
    CourseMembership cm = getMembershipLoader().loadById( removeThisChildFromCrossList );
    // A master enrollment, or any membership in a master course, is left wholly to the caller.
    if ( Id.isValid( cm.getChildCourseId() ) || isParentCourse( cm.getCourseId() ) )
    {
      return false;
    }
    Id masterCourseId = getMasterCourseId( cm.getCourseId() );
    CourseMembership masterCm = masterCourseId == null ? null : loadMembership( masterCourseId, cm.getUserId() );
    // Only the master enrollment taken over from this course is deleted; one the user holds
    // directly in the master stays.
    if ( masterCm != null && cm.getCourseId().equals( masterCm.getChildCourseId() ) )
    {
      getMembershipPersister().deleteById( masterCm.getId() );
    }
    // Always false: the given membership itself is never deleted here.
    return false;
  }

  public boolean removeCrossListCourseMembership( Id crossListCourseId, Id userId )
      throws PersistenceException, KeyNotFoundException
  {
    // Returns false when the course belongs to no cross-listed collection.
    Id masterCourseId = getMasterCourseId( crossListCourseId );
    if ( masterCourseId == null )
    {
      return false;
    }
    List<Id> courseIds = new ArrayList<Id>();
    for ( CourseCourse cc : CourseCourseDbLoader.Default.getInstance().loadByParentId( masterCourseId ) )
    {
      courseIds.add( cc.getChildCourseId() );
    }
    // The master goes last, after all its children.
    courseIds.add( masterCourseId );
    boolean removed = false;
    for ( Id courseId : courseIds )
    {
      // children first: deleting a child enrollment also deletes the master enrollment taken from it
      CourseMembership cm = loadMembership( courseId, userId );
      if ( cm != null )
      {
        getMembershipPersister().deleteById( cm.getId() );
        // The result is true when any enrollment of the user in the collection was deleted.
        removed = true;
      }
    }
    return removed;
  }

  /**
   * @throws ValidationException when the user is already enrolled in the target course
   */
  public boolean moveStudentBetweenCourses( Id userId, Id sourceUserCourseId, Id targetUserCourseId )
      throws PersistenceException, ValidationException
  {
    // Checked before any change, so nothing moves when the target already holds the user.
    if ( loadMembership( targetUserCourseId, userId ) != null )
    {
      throw new ValidationException( "User " + userId.toExternalString() + " is already enrolled in course "
                                     + targetUserCourseId.toExternalString() );
    }
    // Passing true makes a move across collections return false.
    return moveStudentBetweenCoursesIgnoreOtherEnrollments( userId, sourceUserCourseId, targetUserCourseId, true );
  }

  /**
   * Moves the user's enrollment from the source to the target child course and points the master
   * enrollment at the target. An existing enrollment in the target is kept.
   *
   * @param moveOnlyFromThisCrossList true to move only between children of one master course
   */
  public boolean moveStudentBetweenCoursesIgnoreOtherEnrollments( Id userId, Id sourceUserCourseId, Id targetUserCourseId,
                                                                   boolean moveOnlyFromThisCrossList )
      throws PersistenceException, ValidationException
  {
    Id masterCourseId = getMasterCourseId( sourceUserCourseId );
    // When the flag is false, the target may be any course, even one outside the collection, and
    // the master enrollment is still repointed to it.
    if ( masterCourseId == null
         || ( moveOnlyFromThisCrossList && !masterCourseId.equals( getMasterCourseId( targetUserCourseId ) ) ) )
    {
      return false;
    }
    CourseMembership sourceCm = loadMembership( sourceUserCourseId, userId );
    if ( sourceCm == null )
    {
      return false;
    }
    CourseMembership masterCm = loadMembership( masterCourseId, userId );
    // Only an enrollment taken over from the source is repointed; a direct master enrollment is
    // left alone.
    if ( masterCm != null && sourceUserCourseId.equals( masterCm.getChildCourseId() ) )
    {
      masterCm.setChildCourseId( targetUserCourseId );
      getMembershipPersister().persist( masterCm );
    }
    // An existing target enrollment is kept as it is, yet the source enrollment is still deleted
    // below.
    if ( loadMembership( targetUserCourseId, userId ) == null )
    {
      // The new target enrollment copies role, availability and data source from the source and
      // carries no child id.
      getMembershipPersister().persist( newMembership( targetUserCourseId, Id.UNSET_ID, sourceCm ) );
    }
    try
    {
      getMembershipPersister().deleteById( sourceCm.getId() );
    }
    catch ( KeyNotFoundException e )
    {
      // A missing source row at this point surfaces as an unchecked exception, after the master
      // and target writes above.
      throw new PersistenceRuntimeException( e );
    }
    return true;
  }

  public void setCourseUserCache( Id courseId, int enrollmentsCount, int availabilityCount )
      throws PersistenceRuntimeException
  {
    // Counts without a classification use the key of the course alone.
    setCourseUserCache( courseId, null, enrollmentsCount, availabilityCount );
  }

  public void setCourseUserCache( Id courseId, Id classificationId, int enrollmentsCount, int availabilityCount )
      throws PersistenceRuntimeException
  {
    // The key is the course's external id, followed by "/" and the classification's external id
    // when one is given. The map is static and shared by all instances, and a later call for the
    // same key replaces the counts.
    String key = courseId.toExternalString() + ( classificationId == null ? "" : "/" + classificationId.toExternalString() );
    COURSE_USER_CACHE.put( key, new int[] { enrollmentsCount, availabilityCount } );
  }
}
