package blackboard.platform.announcement.service;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.nautilus.NotificationException;

import java.util.Calendar;
import java.util.List;

/**
 * Contract for loading, saving, deleting and listing announcements; implementations report storage
 * failures as PersistenceException and invalid announcements as ValidationException.
 */
public interface AnnouncementManager
{
  /**
   * Load an announcement by announcement id
   * @param announcementId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ExtendedAnnouncement getAnnouncement(Id announcementId) throws KeyNotFoundException, PersistenceException;

  /**
   * save an announcement
   * @param ann
   * @param link
   * @throws blackboard.persist.PersistenceException
   * @throws ValidationException
   */
  public void saveAnnouncement(Announcement ann, Link link) throws PersistenceException, ValidationException;

  /**
   * delete an announcement
   * @param annId
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  public void deleteAnnouncement(Id annId) throws PersistenceException, ValidationException;

  /**
   * delete an announcement
   * @param courseId
   * @param annId
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  public void deleteAnnouncement(Id courseId, Id annId) throws PersistenceException, ValidationException;

  /**
   * Retrieves a list of announcements given announce type.
   * @param type
   * @return list of announcements
   * @throws PersistenceException
   */
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Character type, Calendar dtLastAccess) throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list of announcements for the given course since the given date.
   * @param courseId
   * @param dtSince
   * @return list of announcements
   * @throws PersistenceException
   */
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince) throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve a list of announcements for the given course
   * @param courseId
   * @param dtSince
   * @param includeAdminAnnouncements will be added if true
   * @throws NotificationException
   */
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince, boolean includeAdminAnnouncements) throws NotificationException;

  /**
   * Retrieve a list of announcements for the given course regardless of availability constraints.
   * @param courseId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<ExtendedAnnouncement> getAnnouncementsListWithUnavailable(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of general system announcements that should be displayed in the public_index page at login.
   * @param numAnnouncement
   * @throws PersistenceException
   */
  public List<Announcement> getSystemLoginAnnouncements(int numAnnouncement) throws PersistenceException;

  /**
   * send a e-mail notification for a new announcement which has never been sent.
   * @param an
   * @throws PersistenceException
   */
  public boolean sendAnnouncementEmail(Announcement an, String userAgent) throws KeyNotFoundException, PersistenceException;
}
