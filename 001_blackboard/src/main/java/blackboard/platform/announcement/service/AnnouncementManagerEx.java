package blackboard.platform.announcement.service;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.nautilus.NotificationException;

import java.util.Calendar;
import java.util.List;

/**
 * Extends the announcement contract with queries that return announcements with extra information,
 * and with internal save and ordering helpers.
 */
public interface AnnouncementManagerEx extends AnnouncementManager
{
  /**
   * Registry key holding the insertion position for new announcements; saveAnnouncementInternal
   * reads it from the course registry, or the system registry for system announcements, and places
   * a new announcement one slot after it.
   */
  public static final String COURSE_INSERTION_POSITION_KEY = "insertionMarker.announcementList";

  /**
   * Retrieve a list of available announcements in a course with extended information.
   *
   * @param courseId Course id from which to load announcements from
   * @param includeAdminAnnouncements Whether to include administrator announcements in list
   * @return the list of data found
   */
  public List<ExtendedAnnouncement> loadExtendedByCourse(Id courseId, boolean includeAdminAnnouncements)  throws blackboard.platform.nautilus.NotificationException;

  /**
   * Retrieve all announcements (even unavailable) in a course with extended information.
   *
   * @param courseId Course id from which to load announcements from
   * @return the list of data found
   */
  public List<ExtendedAnnouncement> loadExtendedByCourseWithUnavailable(Id courseId)  throws blackboard.platform.nautilus.NotificationException;

  /**
   * Retrieve all available and global announcements for a user with extended information.
   *
   * @param userId
   * @param systemRole this is ignored
   * @return the list of data found
   */
  public List<ExtendedAnnouncement> loadExtendedByUser(Id userId, User.SystemRole systemRole) throws blackboard.platform.nautilus.NotificationException, KeyNotFoundException, PersistenceException;

  /**
   * Retrieve available announcements in a course which have been modified since (or present on)
   * dtSince with extended information.
   *
   * @param courseId
   * @param dtSince
   * @return the list of data found
   */
  public List<ExtendedAnnouncement> loadExtendedByCourseAndDateSince(Id courseId, java.util.Calendar dtSince) throws blackboard.platform.nautilus.NotificationException;

  /**
   * Retrieve available global announcements which have been modified since (or present on)
   * dtSince with extended information.
   *
   * @param userId
   * @param dtSince
   * @param systemRole
   * @throws blackboard.platform.nautilus.NotificationException
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ExtendedAnnouncement> loadExtendedByUserAndDateSince(Id userId, java.util.Calendar dtSince, User.SystemRole systemRole) throws blackboard.platform.nautilus.NotificationException, KeyNotFoundException, PersistenceException;

  /**
   * Retrieve available global announcements of a given type which have been modified since (or present on)
   * dtSince with extended information.
   *
   * @param announceType
   * @param userId
   * @param role
   * @param dtSince
   * @throws blackboard.platform.nautilus.NotificationException
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ExtendedAnnouncement> loadExtendedByUserAndType(char announceType, Id userId, User.SystemRole role, java.util.Calendar dtSince) throws blackboard.platform.nautilus.NotificationException, KeyNotFoundException, PersistenceException;

  /**
   * Gets a list of courses this user is enrolled in.
   * @param nUsrId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public java.util.List<Course> getEnrolledCourses(Id nUsrId) throws KeyNotFoundException, PersistenceException;

  /**
   * get count of system level announcements that have be updated since dtModifiedDate
   * @param dtModifiedDate
   */
  public int getCountSystemAnnouncementsSince(Calendar dtModifiedDate);

  /**
   * Get the next available order number for a course.
   * @return An integer to be used as the next announcement order number.
   */
  public int getNextOrderNum(Id courseId);

  /**
   * Store the information contained in an announcement object to the persistent data store.
   * @param announcement Announcement object to be stored
   * @param link Link to persist with the announcement as referrer, may be null
   * @throws blackboard.persist.PersistenceException Exception caught generally from a persister
   * @throws blackboard.data.ValidationException Exception caught when an announcement object is not valid
   * @hidden Internal Use Only.  Use <code>saveAnnouncement(Announcement, Link)</code> instead.
   */
   @Transaction
  public void saveAnnouncementInternal(Announcement announcement, Link link) throws PersistenceException, ValidationException;

}
