package blackboard.platform.nautilus.service.internal;

import blackboard.data.course.CourseMembership;
import blackboard.db.Transaction;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NautilusMethodSettingComposite;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.NotificationStoreManager;
import blackboard.platform.nautilus.service.UserNotificationsParcel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface InternalNotificationStoreManager extends NotificationStoreManager
{
  /**
   * Adds a notification to the database. Note that this does not automatically determine
   * and add the recipients for the notification based on the course membership.
   *
   * @param notification The notification composite to store
   */
  @Transaction
  public void addNotification(NotificationItemComposite notification);

  /**
   * Adds a collection of recipients for the given notification.
   *
   * @param id The notification ID
   * @param userIds A set of recipient users
   * @param status The initial status for the recipients
   * @param type The recipient type
   * @deprecated Use #addRecipientsAndSenders
   */
  @Deprecated
  @Transaction
  public void addNotificationRecipients(Id id, Set<Id> userIds, NotificationItemRecipient.Status status,
                                        NotificationItemRecipient.Type type);


  /**
   * Removes a notification from the database.
   *
   * @param id The notification ID
   */
  public void removeNotification(Id id);

  /**
   * Returns a notification from the database.
   *
   * @param id The notification ID
   * @return The notification
   */
  public NotificationItem getNotification(Id id);

  /**
   * Returns a notification from the database.
   *
   * @param sourceId
   * @param isIsExtended
   */
  public NotificationItem getNotification(SourceId sourceId, boolean isIsExtended);

  /**
   * Returns all notifications in the database.
   *
   * @return A List of all notifications
   */
  public List<NotificationItem> getAllNotifications();

  /**
   * Returns all notifications in the database ordered by date
   *
   * @param userId The user ID
   * @param courseId The course ID, may be null
   * @param contextId The course ID, may be null
   * @param includeSeen true to include notifications already seen
   * @param available true to exclude notifications occurring in the future or before the recipient enrolled
   * @return A List of all notifications for the user
   */
  public UserNotificationsParcel getUserNotifications(Id userId, Id courseId, Id contextId, List<NautilusEventType> eventTypes, boolean includeSeen, boolean available);

  /**
   * Returns all notifications in the database ordered by date
   *
   * @param userId The user ID
   * @param courseId The course ID, may be null
   * @param contextId The course ID, may be null
   * @param includeSeen true to include notifications already seen
   * @param available true to exclude notifications occurring in the future or before the recipient enrolled
   * @param excludePending true to exclude notifications with dataPendingInd='Y'
   * @return A List of all notifications for the user
   */
  public UserNotificationsParcel getUserNotifications(Id userId, Id courseId, Id contextId, List<NautilusEventType> eventTypes, boolean includeSeen, boolean available, boolean excludePending);

  /**
   * Returns a notification recipient from the database by Id
   *
   * @param id The notification recipient ID
   * @return The notification recipient
   */
  public NotificationItemRecipient getNotificationRecipient(Id id);

  /**
   * @param id
   * @return List of NotificationItemRecipient
   */
  public List<NotificationItemRecipient> getNotificationRecipients(Id id);

  /**
   * @param id
   * @param type
   * @return List of NotificationItemRecipient
   */
  public List<NotificationItemRecipient> getNotificationRecipients(Id id, NotificationItemRecipient.Type type);

  /**
   * Retrieves a list of <code>NotificationItemRecipient</code> for the given notification ids.
   *
   * @param notificationIds Notification ids for which to look up notification recipient objects
   * @param type Only retrieve recipients of this type
   *
   * @return List of <code>NotificationItemRecipient</code>
   */
  public List<NotificationItemRecipient> getNotificationRecipients(Id[] notificationIds, NotificationItemRecipient.Type type);



  /**
   * Sets the status of a recipient for a notification.
   *
   * @param id The notification recipient ID
   * @param status
   */
  public void changeNotificationStatus(Id id, Id userId, NotificationItemRecipient.Status status);


  /**
   * Returns a NotificationBatch for the given notification.
   *
   * @param notification to fetch notification batch
   * @return NotificationBatch Batch notification for the given notification
   */
  public NotificationBatch getNotificationBatch(NotificationItem notification);


  /**
   * Returns a NotificationDigestBatch for all users and all digest types
   *
   * @return NotificationDigestBatch Batch notification for each user containing summaries for all courses
   */
  public NotificationDigestBatch getNotificationDigestBatch();


  /**
   * Returns a NotificationDigest for the given blitz ID
   *
   * @param blitzId Blitz Id
   * @return NotificationDigestBatch Digest for blitz
   */
  public NotificationDigestBatch getNotificationDigestBatchForBlitz(String blitzId);


  /**
   * Clean up notifications that have no recipients.
   */
  public void removeStaleNotificationRecipients();

  /**
   *  Same as {@link #removeStaleNotificationRecipients()}, but hard delete for notificationItem table entries that are due but not yet expired,
   *  and update earliestActionDate for that same table.
   */
  @Transaction
  public void performDueNotificationHousekeeping();

  /**
   * Updates recipient status to given status.
   *
   * @param notificationId
   * @param recipientIds
   * @param status
   */
  @Transaction
  public void updateStatus(Id notificationId, Set<Id> recipientIds, NotificationItemRecipient.Status status,
                           boolean regardDataPendingInd)
      throws PersistenceRuntimeException, PersistenceException;

  /**
   * Updates recipient status to given status.
   *
   * @param recipientIds
   * @param status
   */
  @Transaction
  public void updateStatus(Set<Id> recipientIds, Id userId, NotificationItemRecipient.Status status, boolean regardDataPendingInd)
      throws PersistenceRuntimeException, PersistenceException;

  /**
   * Updates recipient status to given status.
   *
   * @param userId
   * @param status
   * @param regardDataPendingInd
   */
  @Transaction
  public void updateStatus(Id userId, NotificationItemRecipient.Status status, boolean regardDataPendingInd);


  /**
   * Resets notification recipient statuses.
   *
   * @param userId
   * @param status
   * @param includeSeen
   * @param onlyExpired
   */
  @Transaction
  public void resetRecipientStatuses(Id userId, NotificationItemRecipient.Status status,
      boolean includeSeen, boolean onlyExpired);


  /**
   * Deletes notifications.
   *
   * @param sourceId
   * @param permissionTest
   */
  public void removeNotification(SourceId sourceId, boolean permissionTest);

  /**
   * Delete blocking notifications.
   *
   * @param sourceType blocking notification source type
   * @param eventType should be either WARNING_SEVERITY_TYPE or ERROR_SEVERITY_TYPE
   */
  public void removeAllNotifications(String sourceType, String eventType);

  /**
   * Hard delete notification recipients
   *
   * @param notificationSourceId
   * @param userIds
   */
  @Transaction
  public void hardDeleteRecipients(SourceId notificationSourceId, Set<Id> userIds);


  /**
   * Hard delete notification recipients by group and course membership ids
   *
   * @param targetId Group id
   * @param ids Course membership ids
   */
  @Transaction
  public void hardDeleteRecipientsByGroupAndMembership(Id targetId, Collection<Id> ids);

  /**
   * Hard delete course recipient
   *
   * @param courseId Course id
   * @param userId user id
   */
  public void hardDeleteCourseRecipient(Id courseId, Id userId);

  /**
   * Insert/update notification Actor and Recipient table based upon actor id and type
   *
   * @param parm NotificationActors
   * @param status NotificationItemRecipient.Status
   * @param item NotificationItem
   * @param recipientType NotificationItemRecipient.Type
   * @param sourceType String
   *
   * @throws PersistenceRuntimeException if persistence failed
   */
  public void addActors( NotificationActors parm, NotificationItemRecipient.Status status, NotificationItem item, NotificationItemRecipient.Type recipientType, String sourceType)
  throws PersistenceRuntimeException;


  /**
   * After new user is enrolled, add the recipient entries for existing notifications
   *
   * @param membership CourseMembership
   */
  public void addRecipientsForNewEnrollment( CourseMembership membership);

  /**
   * After new group user is enrolled, add the recipient entries for existing notifications
   *
   * @param groupId Group id
   * @param cmIds List<Id>
   */
  public void addRecipientsForNewGroupEnrollment( Id groupId, Collection<Id> cmIds);

  /**
   * @param membership
   */
  public void updateRecipientsForModifiedEnrollment( CourseMembership membership);

  /**
   * @param notification
   */
  public void updateNotification( NotificationItem notification);

  /**
   * Return all notifications with dataPendingInd is not 'Y'
   *
   * @return List of NotificationItem
   */
  public List<NotificationItem> getNotificationByExpiredDataPendingInd();

  /**
   * Update course content id
   *
   * @param courseId
   * @param cmId
   * @param newLink
   * @param contentType
   * @param contentId
   */
  @Transaction
  public void updateCourseContentId(Id courseId, Id cmId, String newLink, String contentType, String contentId);

  /**
   * Remove notification based upon given parentId and sourceType
   *
   * @param parentId
   * @param sourceType
   */
  @Transaction
  public void removeByParentAndSourceType(String parentId, String sourceType);

  /**
   * Remove notification based upon list of parentId and sourceType
   */
  @Transaction
  public void removeByParentAndSourceType(Set<Id> ids, String sourceType)
      throws PersistenceException;

  /**
   * Remove notifications based upon the given parent pk1 and source pk1.
   *
   * @param parentId
   * @param parentDocType
   */
  @Transaction
  public void removeByParentPk1AndSourcePk1(String parentId, String parentDocType);

  /**
   * Remove from notifications that match the given sourceType and sourceId
   *
   * @param sourceIds list of source ids, if this is empty, it is assumed that all items of the given sourceType should be deleted.
   * @param sourceType whose related notifications should be removed
   */
  @Transaction
  public void removeBySourceAndSourceType(Set<Id> sourceIds, String sourceType) throws PersistenceException;

  /**
   * Remove notification based upon given sourcePk1, sourceType, and ownerId
   *
   * @param sourcePk1
   * @param sourceType
   * @param ownerId
   */
  @Transaction
  public void removeBySourcePk1AndSourceTypeAndOwnerId(String sourcePk1, String sourceType, Id ownerId);

  /**
   * Remove notifications based upon the given parentId, sourceType and eventType.
   *
   * @param parentId
   * @param sourceType
   * @param eventType
   */
  @Transaction
  public void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType);

  /**
   * remove all notification based upon given sourceType & sourcePK1
   *
   * @param sourceType
   * @param sourcePk1
   */
  @Transaction
  public void removeBySourcePk1AndSourceType(String sourcePk1, String sourceType);

  /**
   * remove notification recipient
   *
   * @param id
   */
  public void removeRecipient(Id id);

  /**
   * This method updates notification titles for items matching the given contentId
   *
   * @param contentId
   */
  @Transaction
  public void updateTitleByContentId(String contentId, Id courseId);

  /**
   * Adds recipients and senders to a notification item.  Will validate whether any
   * groups associated with the notification item have suppressed the notification,
   * and will remove them if so.
   *
   * @param notification
   * @throws PersistenceException
   */
  @Transaction
  public void addRecipientsAndSenders(NotificationItemComposite notification) throws PersistenceException;


  /**
   * Delete overriden recipient based upon given parameter, which can be used to send overriden notification.
   *
   * @param notificationId Id
   * @param recipientDeletionPolicy RecipientDeletionPolicy
   */
  @Transaction
  public void deleteOverridenRecipients(Id notificationId, DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy) throws PersistenceRuntimeException, PersistenceException;

  /**
   * Update data pending ind for the given notification.
   *
   * @param notificationId
   * @param dataPendingInd
   */
  @Transaction
  public void updateDataPendingInd(Id notificationId, boolean dataPendingInd);

  /**
   * Hard delete notification actors based upon given event type and actor type.
   *
   * @param item NotificationItem
   * @param parms NotificationActors
   * @param recipientType Type
   */
  @Transaction
  public void hardDeleteActors(NotificationItem item, NotificationActors parms, NotificationItemRecipient.Type recipientType);

  /**
   * Delete overriden recipient based upon given parameter, which can be used to send overriden notification.
   *
   * @param sourceId SourceId
   * @param notificationIds Set of Id
   * @param userIds Set of Id
   * @param recipientDeletionPolicy RecipientDeletionPolicy
   */
  @Transaction
  public void deleteOverridenRecipients(SourceId sourceId, Set<Id> notificationIds,
          Set<Id> userIds, DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy) throws PersistenceException;


  /**
   * Add data pending notification with the specified sourcepk1, sourcetype and ownerid
   *
   * @param notification
   */
  @Transaction
  public void addPendingData(NotificationItemComposite notification);

  /**
   * Load first level notifications and all their sources for a course.
   *
   * @param courseId
   * @return the first level notifications for a course.
   * @throws PersistenceRuntimeException
   */
  public Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId(Id courseId)
      throws PersistenceRuntimeException;

  /**
   * Remove recipient.
   *
   * @param notificationIds
   * @param userId
   */
  @Transaction
  public void removeRecipients(List<String> notificationIds, Id userId) throws PersistenceRuntimeException, PersistenceException;

  /**
   * Remove recipients given sourceId and userId
   *
   * @param sourceId
   * @param userId
   */
  @Transaction
  public void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId);

  /**
   * UpdateStatus array for the given users.
   *
   * @param notificationId
   * @param status
   * @param newStatus
   * @throws PersistenceException
   */
  @Transaction
  public void deltaEnrollmentBlitz(Id notificationId, String status, NotificationItemRecipient.Status newStatus) throws PersistenceException;

  /**
   * Load Notification rule display for course
   *
   * @param userId - user id
   * @param courseId - course id
   * @return notification rule
   */
  public List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse(Id userId, Id courseId);

  /**
   * Load all EwsRuleDisplay for all enrolled courses and organizations for given user
   *
   * @param userId - user id
   * @return notification rule
   */
  public Map<Id, List<EwsRuleDisplay>> getNotificationRuleDisplayForEnrolledCourses(Id userId);

  /**
   * Gets methods settings for a specified context type, setting level and context id. If settingLevel is individual,
   * the userId is ignored. If settingLevel is admin or system, the contextId is ignored.
   *
   * @param contextType
   * @param settingLevel
   * @param contextId
   * @param userId
   */
  public Map<String, Map<String, Map<String, NotificationMethodSetting>>> getMethodsSettings(NotificationMethodSetting.ContextType contextType,
                                                                                             NotificationMethodSetting.SettingLevel settingLevel,
                                                                                             Id contextId, Id userId, Set<CourseMembership.Role> userRoles);

  /**
   * Gets one General Setting with the given attribute, settingLevel and optional contextId
   *
   * @param settingAttribute
   * @param settingLevel
   * @param contextId
   */
  public NotificationGeneralSetting getGeneralSetting(NotificationGeneralSetting.AdminAttribute settingAttribute,
                                                      NotificationGeneralSetting.GeneralSettingLevel settingLevel,
                                                      Id contextId, NotificationMethodSetting.ContextType contextType);

  /**
   * Gets all General Setting objects for a given GeneralSettingLevel and optionally contextId
   *
   * @param level - GeneralSettingLevel level of setting wanted
   * @param contextId - optional id. only need for SettingLevel.USER
   *
   * @return list of NotificationGeneralSetting objects
   */
  public Map<String, NotificationGeneralSetting> getGeneralSettings(NotificationGeneralSetting.GeneralSettingLevel level,
                                                                    Id contextId, NotificationMethodSetting.ContextType contextType);

  /**
   *
   * @param sourceId
   * @param userId
   * @return boolean
   * @throws NotificationException
   */
  public boolean isAdminMethodDisabled(SourceId sourceId, Id userId) throws NotificationException;

  /**
   *
   * @param methodSettings
   * @param contextType
   * @param settingLevel
   * @param contextId
   */
  @Transaction
  public void saveMethodSettings(List<NotificationMethodSetting> methodSettings,
                                 NotificationMethodSetting.ContextType contextType,
                                 NotificationMethodSetting.SettingLevel settingLevel, Id contextId,
                                 Id userId);

  /**
   * Saves the given set of notification general settings.
   *
   * @param methodSettings
   * @param level
   * @param contextId
   * @param contextType
   */
  @Transaction
  public void saveGeneralSettings(List<NotificationGeneralSetting> methodSettings, NotificationGeneralSetting.GeneralSettingLevel level,
                                  Id contextId, NotificationMethodSetting.ContextType contextType);

  /**
   *
   * @param courseId
   * @param userId
   * @return boolean
   */
  public boolean hasEntitlementForEwsNotification(Id courseId, Id userId);

  /**
   * Determines if the specified notification method is enabled for the course and the specified user.
   *
   * @param sourceType
   * @param eventType
   * @param contextType
   * @param contextId
   * @param notificationMethodType
   * @param userId
   * @return
   */
  public NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser(String sourceType, String eventType,
                                                                                NotificationMethodSetting.ContextType contextType,
                                                                                String notificationMethodType,
                                                                                Id contextId, Id userId);

  /**
   *
   * @param settingLevel
   * @param contextType
   * @param contextId
   * @param userId
   */
  @Transaction
  public void resetMethodSettings(NotificationMethodSetting.SettingLevel settingLevel,
                                  NotificationMethodSetting.ContextType contextType, Id contextId, Id userId);

  /**
   *
   * @param level
   * @param contextId
   * @param contextType
   */
  @Transaction
  public void resetGeneralSettings(NotificationGeneralSetting.GeneralSettingLevel level, Id contextId,
                                   NotificationMethodSetting.ContextType contextType);

  /**
   * Deletes the admin email events with the specified uuid.
   *
   * @param uuid
   */
  @Transaction
  public void clearUUID(String uuid) throws PersistenceException;

  /**
   * Returns a NautilusMethodSettingComposite containing all the EventTypeSettingComposite objects
   * for the courses that the specified user has the custom method settings for.
   *
   * @param userId The user id.
   * @param courseId If the course id is specified then only the settings for the course will be returned.
   * @return NautilusMethodSettingComposite containing all the EventTypeSettingComposite object for the enrolled courses
   *         that the specified user has set the custom method settings for.
   */
  public NautilusMethodSettingComposite getMethodSettingCompositeForEnrolledCourses(Id userId, Id courseId);

  /**
   * Returns true if the system is configured to use notifications.
   *
   * @return
   */
  public boolean isNotificationsEnabled();

  /**
   * Gets the course ids of all the courses the user is enrolled in that have custom method settings.
   *
   * @param userId
   * @return
   */
  Set<Id> getCourseIdsWithCustomMethodSettings(Id userId);

  /**
   * Hard delete notification recipients for the given notifications and user
   *
   * @param notificationIds
   * @param userId
   */
  @Transaction
  void hardDeleteRecipientsByNotificationIdsAndUserId(List<String> notificationIds, Id userId) throws PersistenceRuntimeException, PersistenceException;

  /**
   * Returns all notifications in the database ordered by date
   *
   * @param userId The user ID
   * @param courseId The course ID, may be null
   * @param contextId The course ID, may be null
   * @param includeSeen true to include notifications already seen
   * @return A List of all notifications for the user
   * @deprecated Use {@link #getUserNotifications(Id, Id, Id, List, boolean, boolean)}
   */
  @Deprecated
  public List<ExtendedNotificationItem> getNotificationsForUser(Id userId, Id courseId, Id contextId,
                                                                boolean includeSeen);

  /**
   * Returns all notifications in the database ordered by date
   *
   * @param userId The user ID
   * @param courseId The course ID, may be null
   * @param contextId The course ID, may be null
   * @param nautilusEventTypes
   * @param includeSeen true to include notifications already seen
   * @return A List of all notifications for the user
   * @deprecated Use {@link #getUserNotifications(Id, Id, Id, List, boolean, boolean)}
   */
  @Deprecated
  public List<ExtendedNotificationItem> getNotificationsForUserAndEvents(Id userId, Id courseId, Id contextId,
                                                                         List<NautilusEventType> nautilusEventTypes, boolean includeSeen);

    /**
     *
     * Wraps the information provided by {@link #isNotificationMethodEnabledForCourseUser(String, String, NotificationMethodSetting.ContextType, String, Id, Id)}
     * in a preferable data structure.
     */
    public class NotificationMethodEnabledInfo
    {
      /**
       * Whether the method is on for this course user. It is read together with emailSettingValue,
       * which may add detail when the method is email.
       */
      public boolean enabled;
      /**
       * Null is not excluded by this class, so callers should handle a missing email setting
       * value.
       */
      public NotificationGeneralSetting.EmailSettingValue emailSettingValue;

      /**
       * A plain mutable holder. The fields are public and not copied, so whoever receives it can
       * change the result.
       */
      public NotificationMethodEnabledInfo(boolean enabled, NotificationGeneralSetting.EmailSettingValue emailSettingValue)
      {
        this.enabled = enabled;
        this.emailSettingValue = emailSettingValue;
      }
    }
}
