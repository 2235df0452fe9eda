package blackboard.platform.nautilus.service.impl;

import blackboard.base.InitializationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NautilusMethodSettingComposite;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.UserNotificationsParcel;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The platform's notification store: notifications (nt_notification_item), their senders and
 * recipients (nt_notification_recipient), the delivery method settings (nt_method_setting) and the
 * general settings (nt_general_setting). Source and parent ids are kept as given ("pk1|data type")
 * and by their pk1 alone, which the removals by pk1 match. The stale data task deletes dismissed
 * recipients and notifications left without receivers.
 */
public class NotificationStoreManagerImpl implements InternalNotificationStoreManager
{
  /**
   * The column order is fixed. readItem reads these columns by position 1 to 15, and digest reads
   * the user id at 16. Adding a column shifts those positions.
   */
  private static final String ITEM_COLUMNS =
      "i.pk1, i.source_id, i.parent_id, i.source_type, i.event_type, i.crsmain_pk1, i.content_pk1, i.outcome_def_pk1, "
      + "i.originator_users_pk1, i.title, i.start_date, i.end_date, i.due_date, i.important_ind, i.data_pending_ind";
  private static final String SELECT_ITEMS = "SELECT " + ITEM_COLUMNS + " FROM nt_notification_item i ";
  /**
   * loadRecipients reads these columns by position 1 to 5.
   */
  private static final String SELECT_RECIPIENTS =
      "SELECT r.pk1, r.nt_notification_item_pk1, r.users_pk1, r.recipient_type, r.status FROM nt_notification_recipient r ";
  private static final String DELETE_ITEMS = "DELETE FROM nt_notification_item ";
  /**
   * The receiver type is stored under its enum name.
   */
  private static final String RECEIVER = NotificationItemRecipient.Type.RECEIVER.name();
  private static final String ENABLED_PROPERTY = "nautilus.notifications.enabled";

  /** The time of the last digest batch; null before the first since the start. */
  private Calendar _lastDigestTime;

  // ------------------------------------------------------------------ notifications

  public void addNotification( NotificationItemComposite notification )
  {
    NotificationItem item = notification.getNotificationItem();
    // The item is inserted first so it has an id before any recipient row refers to it.
    insertItem( item );
    NotificationActors actors = notification.getActors();
    if ( actors != null )
    {
      // All of the composite's actors are added as receivers. A null actors object adds nobody.
      addActors( actors, null, item, NotificationItemRecipient.Type.RECEIVER, item.getSourceType() );
    }
  }

  public void addPendingData( NotificationItemComposite notification )
  {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  public void addNotificationRecipients( Id id, Set<Id> userIds, NotificationItemRecipient.Status status,
                                         NotificationItemRecipient.Type type )
  {
    for ( Id userId : userIds )
    {
      // A null status takes the default for the type. Rows are always inserted here, never
      // updated.
      insertRecipient( id, userId, null, type, status == null ? defaultStatus( type ) : status );
    }
  }

  public void removeNotification( Id id )
  {
    throw new UnsupportedOperationException();
  }

  public NotificationItem getNotification( Id id )
  {
    throw new UnsupportedOperationException();
  }

  public NotificationItem getNotification( SourceId sourceId, boolean isIsExtended )
  {
    // The parent is compared only when the source id has one, so a source id without a parent
    // matches rows with any parent. Only the first row returned is used.
    List<NotificationItem> items = loadItems( sourceIdWhere( sourceId ), sourceIdParams( sourceId ) );
    if ( items.isEmpty() )
    {
      return null;
    }
    NotificationItem item = items.get( 0 );
    // With isIsExtended false the plain row is returned. With true, its fields are copied into an
    // ExtendedNotificationItem.
    if ( !isIsExtended )
    {
      return item;
    }
    ExtendedNotificationItem extended = new ExtendedNotificationItem();
    copy( item, extended );
    return extended;
  }

  public List<NotificationItem> getAllNotifications()
  {
    throw new UnsupportedOperationException();
  }

  public void updateNotification( NotificationItem notification )
  {
    // Source id, parent, source type and event type are not in this update; they keep their
    // inserted values. dtmodified is set to now.
    JdbcQueryHelper q = JdbcQueryHelper.get( "UPDATE nt_notification_item SET title = ?, crsmain_pk1 = ?, content_pk1 = ?, "
                                             + "outcome_def_pk1 = ?, originator_users_pk1 = ?, start_date = ?, end_date = ?, due_date = ?, "
                                             + "important_ind = ?, data_pending_ind = ?, dtmodified = ? WHERE pk1 = ?" );
    q.setString( 1, notification.getTitle() ).setId( 2, notification.getCourseId() ).setId( 3, notification.getContentId() )
        .setId( 4, notification.getOutcomeDefinitionId() ).setId( 5, notification.getOriginatorUserId() )
        .setCalendar( 6, notification.getStartDate() ).setCalendar( 7, notification.getEndDate() )
        .setCalendar( 8, notification.getDueDate() ).setString( 9, DbUtil.booleanToYN( notification.isImportant() ) )
        .setString( 10, DbUtil.booleanToYN( notification.isDataPendingInd() ) ).setCalendar( 11, Calendar.getInstance() )
        .setId( 12, notification.getId() );
    q.executeUpdate();
    // Clears the cache of every recipient currently stored for the notification.
    clearCacheOfRecipients( notification.getId() );
  }

  public void updateDataPendingInd( Id notificationId, boolean dataPendingInd )
  {
    throw new UnsupportedOperationException();
  }

  public List<NotificationItem> getNotificationByExpiredDataPendingInd()
  {
    throw new UnsupportedOperationException();
  }

  public void updateCourseContentId( Id courseId, Id cmId, String newLink, String contentType, String contentId )
  {
    throw new UnsupportedOperationException();
  }

  public void updateTitleByContentId( String contentId, Id courseId )
  {
    throw new UnsupportedOperationException();
  }

  public Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId( Id courseId )
  {
    throw new UnsupportedOperationException();
  }

  // ------------------------------------------------------------------ removals

  public void removeNotification( SourceId sourceId, boolean permissionTest )
  {
    // The same condition is reused with the "i." prefixes stripped, because this DELETE has no
    // table alias.
    deleteItems( sourceIdWhere( sourceId ).replace( "i.", "" ), sourceIdParams( sourceId ) );
  }

  public void removeAllNotifications( String sourceType, String eventType )
  {
    throw new UnsupportedOperationException();
  }

  public void removeByParentAndSourceType( String parentId, String sourceType )
  {
    throw new UnsupportedOperationException();
  }

  public void removeByParentAndSourceType( Set<Id> ids, String sourceType ) throws PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  public void removeByParentPk1AndSourcePk1( String parentId, String sourceId )
  {
    // Only pk1 parts are compared. Example: a source given as "pk1|data type" matches every row
    // whose source pk1 equals that pk1.
    String sourcePk1 = BaseSourceId.getPk1ExternalString( sourceId );
    if ( StringUtil.isEmpty( parentId ) )
    {
      // An empty parent matches only rows stored without a parent; insertItem writes a null
      // parent_pk1 for those.
      deleteItems( "WHERE parent_pk1 IS NULL AND source_pk1 = ?", sourcePk1 );
    }
    else
    {
      deleteItems( "WHERE parent_pk1 = ? AND source_pk1 = ?", BaseSourceId.getPk1ExternalString( parentId ), sourcePk1 );
    }
  }

  public void removeBySourceAndSourceType( Set<Id> sourceIds, String sourceType ) throws PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  public void removeBySourcePk1AndSourceTypeAndOwnerId( String sourcePk1, String sourceType, Id ownerId )
  {
    // sourcePk1 goes through getPk1ExternalString before the comparison, just as a full source id
    // would.
    deleteItems( "WHERE source_pk1 = ? AND source_type = ? AND originator_users_pk1 = ?",
                 BaseSourceId.getPk1ExternalString( sourcePk1 ), sourceType, ownerId );
  }

  public void removeByParentAndSourceTypeAndEventType( String parentId, String sourceType, String eventType )
  {
    throw new UnsupportedOperationException();
  }

  public void removeBySourcePk1AndSourceType( String sourcePk1, String sourceType )
  {
    throw new UnsupportedOperationException();
  }

  public void removeStaleNotificationRecipients()
  {
    // Dismissed rows of every recipient type go first. The next step therefore also removes
    // notifications whose last receiver was dismissed.
    update( "DELETE FROM nt_notification_recipient WHERE status = ?", NotificationItemRecipient.Status.DISMISSED.name() );
    // Notifications with pending data are kept even without receivers. In SQL, a null
    // data_pending_ind fails "<> 'Y'", so such rows are kept as well.
    deleteItems( "WHERE data_pending_ind <> 'Y' AND NOT EXISTS (SELECT 1 FROM nt_notification_recipient r "
                 + "WHERE r.nt_notification_item_pk1 = nt_notification_item.pk1 AND r.recipient_type = ?)", RECEIVER );
  }

  public void performDueNotificationHousekeeping()
  {
    // notifications whose period is over are deleted with their recipients; dismissed recipients
    // wait for removeStaleNotificationRecipients at its daily time
    deleteItems( "WHERE end_date IS NOT NULL AND end_date < ?", Calendar.getInstance() );
  }

  // ------------------------------------------------------------------ recipients

  public NotificationItemRecipient getNotificationRecipient( Id id )
  {
    // Returns the one row with that pk1, or null when there is none.
    List<NotificationItemRecipient> recipients = loadRecipients( "WHERE r.pk1 = ?", id );
    return recipients.isEmpty() ? null : recipients.get( 0 );
  }

  public List<NotificationItemRecipient> getNotificationRecipients( Id id )
  {
    // Ordered by pk1, which comes from a sequence, so rows appear in insertion order.
    return loadRecipients( "WHERE r.nt_notification_item_pk1 = ? ORDER BY r.pk1", id );
  }

  public List<NotificationItemRecipient> getNotificationRecipients( Id id, NotificationItemRecipient.Type type )
  {
    throw new UnsupportedOperationException();
  }

  public List<NotificationItemRecipient> getNotificationRecipients( Id[] notificationIds, NotificationItemRecipient.Type type )
  {
    throw new UnsupportedOperationException();
  }

  public void changeNotificationStatus( Id id, Id userId, NotificationItemRecipient.Status status )
  {
    throw new UnsupportedOperationException();
  }

  public void updateStatus( Id notificationId, Set<Id> recipientIds, NotificationItemRecipient.Status status,
                            boolean regardDataPendingInd )
  {
    throw new UnsupportedOperationException();
  }

  public void updateStatus( Set<Id> recipientIds, Id userId, NotificationItemRecipient.Status status, boolean regardDataPendingInd )
  {
    throw new UnsupportedOperationException();
  }

  public void updateStatus( Id userId, NotificationItemRecipient.Status status, boolean regardDataPendingInd )
  {
    throw new UnsupportedOperationException();
  }

  public void resetRecipientStatuses( Id userId, NotificationItemRecipient.Status status, boolean includeSeen, boolean onlyExpired )
  {
    throw new UnsupportedOperationException();
  }

  public void deltaEnrollmentBlitz( Id notificationId, String status, NotificationItemRecipient.Status newStatus )
  {
    throw new UnsupportedOperationException();
  }

  public void removeRecipient( Id id )
  {
    throw new UnsupportedOperationException();
  }

  public void removeRecipients( List<String> notificationIds, Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public void removeRecipientsBySourceIdAndUserId( SourceId sourceId, Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public void hardDeleteRecipientsByNotificationIdsAndUserId( List<String> notificationIds, Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public void hardDeleteRecipients( SourceId notificationSourceId, Set<Id> userIds )
  {
    throw new UnsupportedOperationException();
  }

  public void hardDeleteRecipientsByGroupAndMembership( Id targetId, Collection<Id> ids )
  {
    throw new UnsupportedOperationException();
  }

  public void hardDeleteCourseRecipient( Id courseId, Id userId )
  {
    // Only the user's rows on notifications of that course are deleted.
    update( "DELETE FROM nt_notification_recipient WHERE users_pk1 = ? AND nt_notification_item_pk1 IN "
            + "(SELECT pk1 FROM nt_notification_item WHERE crsmain_pk1 = ?)", userId, courseId );
    clearCache( userId );
  }

  public void hardDeleteActors( NotificationItem item, NotificationActors parms, NotificationItemRecipient.Type recipientType )
  {
    throw new UnsupportedOperationException();
  }

  public void addActors( NotificationActors parm, NotificationItemRecipient.Status status, NotificationItem item,
                         NotificationItemRecipient.Type recipientType, String sourceType )
  {
    // A null actors object adds nobody.
    if ( parm == null )
    {
      return;
    }
    // Status precedence: the actors' own status first, then the argument, then the type's default
    // (ACTIVE for receivers, NEUTER otherwise).
    NotificationItemRecipient.Status actorStatus = parm.getStatus() != null ? parm.getStatus()
                                                   : ( status != null ? status : defaultStatus( recipientType ) );
    // The roles are stored as ",A,B," so that LIKE "%,A,%" matches whole identifiers. Each call
    // with roles overwrites the roles written by an earlier call.
    if ( recipientType == NotificationItemRecipient.Type.RECEIVER && !parm.getCourseRoles().isEmpty() )
    {
      // remembered so that users enrolled later in these roles receive the notification too
      update( "UPDATE nt_notification_item SET course_roles = ? WHERE pk1 = ?", rolesString( parm.getCourseRoles() ), item.getId() );
    }
    // Each user is updated first and inserted only when no row matched. A user already listed
    // under the same type keeps one row and gets the new status and group.
    for ( Id userId : resolveUsers( parm, item.getCourseId() ) )
    {
      int updated = update( "UPDATE nt_notification_recipient SET status = ?, groups_pk1 = ?, dtmodified = ? "
                            + "WHERE nt_notification_item_pk1 = ? AND users_pk1 = ? AND recipient_type = ?",
                            actorStatus.name(), id( parm.getGroupId() ), Calendar.getInstance(), item.getId(), userId,
                            recipientType.name() );
      if ( updated == 0 )
      {
        insertRecipient( item.getId(), userId, parm.getGroupId(), recipientType, actorStatus );
      }
      clearCache( userId );
    }
  }

  public void addRecipientsAndSenders( NotificationItemComposite notification ) throws PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  public void deleteOverridenRecipients( Id notificationId, DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy )
  {
    // REPLACE_ALL deletes every recipient row, senders included. REPLACE_RELATED deletes receivers
    // only. Any other policy deletes nothing, but caches are still cleared.
    if ( recipientDeletionPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_ALL )
    {
      update( "DELETE FROM nt_notification_recipient WHERE nt_notification_item_pk1 = ?", notificationId );
    }
    else if ( recipientDeletionPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED )
    {
      update( "DELETE FROM nt_notification_recipient WHERE nt_notification_item_pk1 = ? AND recipient_type = ?", notificationId,
              RECEIVER );
    }
    clearCacheOfRecipients( notificationId );
  }

  public void deleteOverridenRecipients( SourceId sourceId, Set<Id> notificationIds, Set<Id> userIds,
                                         DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy )
  {
    // A null policy or NONE leaves every recipient in place.
    if ( recipientDeletionPolicy == null || recipientDeletionPolicy == DiscoverableItem.RecipientDeletionPolicy.NONE )
    {
      return;
    }
    // the notifications related to the source: the same source object, whatever the event
    List<NotificationItem> related = loadItems( "WHERE i.source_pk1 = ? AND i.source_type = ?", sourceId.getSourcePk1ExternalString(),
                                                sourceId.getSourceType() );
    for ( NotificationItem item : related )
    {
      // A null or empty set of notification ids means every related notification.
      if ( notificationIds != null && !notificationIds.isEmpty() && !notificationIds.contains( item.getId() ) )
      {
        continue;
      }
      // For REPLACE_ALL, or when no users are listed, all receivers of the notification are
      // deleted. Senders stay, because REPLACE_RELATED is passed on.
      if ( recipientDeletionPolicy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_ALL || userIds == null )
      {
        deleteOverridenRecipients( item.getId(), DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED );
        continue;
      }
      // Otherwise only the listed users' receiver rows are deleted.
      for ( Id userId : userIds )
      {
        update( "DELETE FROM nt_notification_recipient WHERE nt_notification_item_pk1 = ? AND users_pk1 = ? AND recipient_type = ?",
                item.getId(), userId, RECEIVER );
        clearCache( userId );
      }
    }
  }

  public void addRecipientsForNewEnrollment( CourseMembership membership )
  {
    // A membership without a role gets no notifications.
    String role = membership.getRole() == null ? null : membership.getRole().getIdentifier();
    if ( role == null )
    {
      return;
    }
    // Example: role A matches the stored ",A,B," but not ",AB,". Notifications whose end date has
    // passed are skipped.
    for ( NotificationItem item : loadItems( "WHERE i.crsmain_pk1 = ? AND i.course_roles LIKE ? AND (i.end_date IS NULL OR i.end_date >= ?)",
                                             membership.getCourseId(), "%," + role + ",%", Calendar.getInstance() ) )
    {
      // A user already listed as receiver is updated, not duplicated, and the update sets the
      // status back to ACTIVE.
      addActors( NotificationActors.createUser( membership.getUserId(), null ), null, item,
                 NotificationItemRecipient.Type.RECEIVER, item.getSourceType() );
    }
  }

  public void addRecipientsForNewGroupEnrollment( Id groupId, Collection<Id> cmIds )
  {
    throw new UnsupportedOperationException();
  }

  public void updateRecipientsForModifiedEnrollment( CourseMembership membership )
  {
    // With no role the pattern is "%,,%". A roles string from rolesString never contains ",," when
    // it holds at least one role. So every role-based receiver row of the user in the course is
    // deleted.
    String role = membership.getRole() == null ? "" : membership.getRole().getIdentifier();
    // receivers through a course role the user no longer has lose the notification
    update( "DELETE FROM nt_notification_recipient WHERE users_pk1 = ? AND recipient_type = ? AND groups_pk1 IS NULL "
            + "AND nt_notification_item_pk1 IN (SELECT pk1 FROM nt_notification_item WHERE crsmain_pk1 = ? "
            + "AND course_roles IS NOT NULL AND course_roles NOT LIKE ?)", membership.getUserId(), RECEIVER, membership.getCourseId(),
            "%," + role + ",%" );
    // Runs after the delete. Notifications whose roles include the current role are added again,
    // or updated when the user's row was kept.
    addRecipientsForNewEnrollment( membership );
    clearCache( membership.getUserId() );
  }

  // ------------------------------------------------------------------ user views

  public UserNotificationsParcel getUserNotifications( Id userId, Id courseId, Id contextId, List<NautilusEventType> eventTypes,
                                                       boolean includeSeen, boolean available )
  {
    throw new UnsupportedOperationException();
  }

  public UserNotificationsParcel getUserNotifications( Id userId, Id courseId, Id contextId, List<NautilusEventType> eventTypes,
                                                       boolean includeSeen, boolean available, boolean excludePending )
  {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  public List<ExtendedNotificationItem> getNotificationsForUser( Id userId, Id courseId, Id contextId, boolean includeSeen )
  {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  public List<ExtendedNotificationItem> getNotificationsForUserAndEvents( Id userId, Id courseId, Id contextId,
                                                                         List<NautilusEventType> nautilusEventTypes, boolean includeSeen )
  {
    throw new UnsupportedOperationException();
  }

  // ------------------------------------------------------------------ distribution

  public NotificationBatch getNotificationBatch( NotificationItem notification )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * @return per user, the notifications still unseen that were made since the last digest (the first after the start:
   *         in the day before, the digest's period)
   */
  public synchronized NotificationDigestBatch getNotificationDigestBatch()
  {
    // Synchronized together with the window update, so concurrent calls get consecutive windows
    // rather than the same one.
    Calendar now = Calendar.getInstance();
    Calendar since = _lastDigestTime;
    // The first batch since start covers the day before now. Example: at 06:00 it takes
    // notifications created since 06:00 the day before.
    if ( since == null )
    {
      since = (Calendar) now.clone();
      since.add( Calendar.DAY_OF_MONTH, -1 );
    }
    // Only ACTIVE receivers of notifications without pending data are included.
    NotificationDigestBatch batch = digest( "i.dtcreated >= ? AND i.data_pending_ind <> 'Y' AND r.status = ?", since,
                                            NotificationItemRecipient.Status.ACTIVE.name() );
    // set only when read, so that a failed read is taken again with the same window
    _lastDigestTime = now;
    return batch;
  }

  public NotificationDigestBatch getNotificationDigestBatchForBlitz( String blitzId )
  {
    throw new UnsupportedOperationException();
  }

  public void clearUUID( String uuid )
  {
    throw new UnsupportedOperationException();
  }

  // ------------------------------------------------------------------ early warning rules

  public List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse( Id userId, Id courseId )
  {
    throw new UnsupportedOperationException();
  }

  public Map<Id, List<EwsRuleDisplay>> getNotificationRuleDisplayForEnrolledCourses( Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public boolean hasEntitlementForEwsNotification( Id courseId, Id userId )
  {
    throw new UnsupportedOperationException();
  }

  // ------------------------------------------------------------------ settings

  public Map<String, Map<String, Map<String, NotificationMethodSetting>>> getMethodsSettings(
      NotificationMethodSetting.ContextType contextType, NotificationMethodSetting.SettingLevel settingLevel, Id contextId, Id userId,
      Set<CourseMembership.Role> userRoles )
  {
    throw new UnsupportedOperationException();
  }

  public void saveMethodSettings( List<NotificationMethodSetting> methodSettings, NotificationMethodSetting.ContextType contextType,
                                  NotificationMethodSetting.SettingLevel settingLevel, Id contextId, Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public void resetMethodSettings( NotificationMethodSetting.SettingLevel settingLevel, NotificationMethodSetting.ContextType contextType,
                                   Id contextId, Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public boolean isAdminMethodDisabled( SourceId sourceId, Id userId ) throws NotificationException
  {
    throw new UnsupportedOperationException();
  }

  public NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser( String sourceType, String eventType,
                                                                                NotificationMethodSetting.ContextType contextType,
                                                                                String notificationMethodType, Id userId, Id contextId )
  {
    // the caller (the early warning display) passes the user before the course
    NotificationGeneralSetting.EmailSettingValue emailSetting = null;
    NotificationGeneralSetting userEmail = getGeneralSetting( NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
                                                              NotificationGeneralSetting.GeneralSettingLevel.USER, userId, contextType );
    NotificationGeneralSetting adminEmail = getGeneralSetting( NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
                                                               NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null );
    // The user's e-mail setting counts only when there is no administrator setting or that setting
    // allows users to change it. Otherwise the administrator's setting applies.
    if ( userEmail != null && ( adminEmail == null || adminEmail.getCanUserChange() ) )
    {
      emailSetting = NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey( userEmail.getAttributeValue() );
    }
    else if ( adminEmail != null )
    {
      emailSetting = NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey( adminEmail.getAttributeValue() );
    }
    Boolean admin = methodEnabled( loadMethodSettings( contextType, NotificationMethodSetting.SettingLevel.ADMIN, null, null ),
                                   sourceType, eventType, notificationMethodType );
    // An administrator setting that disables the method wins over the user's. A missing or
    // enabling administrator setting falls through to the user's.
    if ( admin != null && !admin )
    {
      return new NotificationMethodEnabledInfo( false, emailSetting );
    }
    Boolean user = methodEnabled( loadMethodSettings( contextType, NotificationMethodSetting.SettingLevel.USER, contextId, userId ),
                                  sourceType, eventType, notificationMethodType );
    // A missing user setting counts as enabled. Example: no setting at either level gives true.
    return new NotificationMethodEnabledInfo( user == null || user, emailSetting );
  }

  public Set<Id> getCourseIdsWithCustomMethodSettings( Id userId )
  {
    throw new UnsupportedOperationException();
  }

  public NautilusMethodSettingComposite getMethodSettingCompositeForEnrolledCourses( Id userId, Id courseId )
  {
    throw new UnsupportedOperationException();
  }

  public NotificationGeneralSetting getGeneralSetting( NotificationGeneralSetting.AdminAttribute settingAttribute,
                                                      NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id contextId,
                                                      NotificationMethodSetting.ContextType contextType )
  {
    // All settings of the level are loaded on each call, and one is picked by the attribute's enum
    // name.
    return getGeneralSettings( settingLevel, contextId, contextType ).get( settingAttribute.name() );
  }

  public Map<String, NotificationGeneralSetting> getGeneralSettings( NotificationGeneralSetting.GeneralSettingLevel level, Id contextId,
                                                                    NotificationMethodSetting.ContextType contextType )
  {
    final Map<String, NotificationGeneralSetting> result = new HashMap<String, NotificationGeneralSetting>();
    Object[] scope = generalScope( level, contextId );
    // scope[ 0 ] holds the condition; the remaining entries are copied as its parameters in the
    // same order.
    Object[] params = new Object[ scope.length - 1 ];
    System.arraycopy( scope, 1, params, 0, params.length );
    query( "SELECT attribute, setting_level, users_pk1, crsmain_pk1, attribute_value, can_user_change_ind FROM nt_general_setting WHERE "
           + scope[ 0 ], params ).forEach( new JdbcQueryHelper.PerRow()
    {
      public void row( JdbcQueryHelper q )
      {
        NotificationGeneralSetting setting = new NotificationGeneralSetting();
        // valueOf throws IllegalArgumentException for a stored name that has no matching enum
        // constant.
        setting.setAttribute( NotificationGeneralSetting.AdminAttribute.valueOf( q.getString( 1 ) ) );
        setting.setSettingLevel( NotificationGeneralSetting.GeneralSettingLevel.valueOf( q.getString( 2 ) ) );
        setting.setUserId( q.getId( 3, User.DATA_TYPE ) );
        setting.setCourseId( q.getId( 4, Course.DATA_TYPE ) );
        setting.setAttributeValue( q.getString( 5 ) );
        setting.setCanUserChange( q.getYesNo( 6, true ) );
        // One setting is kept per attribute; a later row with the same attribute replaces the
        // earlier one.
        result.put( setting.getAttribute().name(), setting );
      }
    } );
    return result;
  }

  public void saveGeneralSettings( List<NotificationGeneralSetting> methodSettings, NotificationGeneralSetting.GeneralSettingLevel level,
                                   Id contextId, NotificationMethodSetting.ContextType contextType )
  {
    throw new UnsupportedOperationException();
  }

  public void resetGeneralSettings( NotificationGeneralSetting.GeneralSettingLevel level, Id contextId,
                                    NotificationMethodSetting.ContextType contextType )
  {
    throw new UnsupportedOperationException();
  }

  /** @return the property nautilus.notifications.enabled of the notification properties, true when missing */
  public boolean isNotificationsEnabled()
  {
    try
    {
      // A missing property counts as "true". Any value other than "true", ignoring case and
      // surrounding spaces, counts as false.
      return Boolean.parseBoolean( NautilusToolbox.getNautilusProperties().getProperty( ENABLED_PROPERTY, "true" ).trim() );
    }
    catch ( InitializationException e )
    {
      // An unreadable properties file becomes an unchecked exception.
      throw new IllegalStateException( e.getMessage(), e );
    }
  }

  // ------------------------------------------------------------------ helpers

  /** Stores the notification and sets its id. */
  void insertItem( NotificationItem item )
  {
    // The pk1 is taken from the sequence before the insert, so the new id is known without reading
    // it back.
    Id id = Id.toId( NotificationItem.DATA_TYPE, (long) JdbcQueryHelper.get( "SELECT nextval('nt_notification_item_seq')" ).getFirstInt( 0 ) );
    Calendar now = Calendar.getInstance();
    // source_pk1 and parent_pk1 are derived here from the full ids, and the removals by pk1 match
    // on them. An empty parent is stored with a null parent_pk1.
    JdbcQueryHelper.get( "INSERT INTO nt_notification_item (pk1, source_id, source_pk1, parent_id, parent_pk1, source_type, event_type, "
                         + "crsmain_pk1, content_pk1, outcome_def_pk1, originator_users_pk1, title, start_date, end_date, due_date, "
                         + "important_ind, data_pending_ind, dtcreated, dtmodified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" )
        .setId( 1, id ).setString( 2, item.getSourceId() ).setString( 3, BaseSourceId.getPk1ExternalString( item.getSourceId() ) )
        .setString( 4, item.getParentId() )
        .setString( 5, StringUtil.isEmpty( item.getParentId() ) ? null : BaseSourceId.getPk1ExternalString( item.getParentId() ) )
        .setString( 6, item.getSourceType() ).setString( 7, item.getEventType() ).setId( 8, item.getCourseId() )
        .setId( 9, item.getContentId() ).setId( 10, item.getOutcomeDefinitionId() ).setId( 11, item.getOriginatorUserId() )
        .setString( 12, item.getTitle() ).setCalendar( 13, item.getStartDate() ).setCalendar( 14, item.getEndDate() )
        .setCalendar( 15, item.getDueDate() ).setString( 16, DbUtil.booleanToYN( item.isImportant() ) )
        .setString( 17, DbUtil.booleanToYN( item.isDataPendingInd() ) ).setCalendar( 18, now ).setCalendar( 19, now ).executeUpdate();
    // The id is set on the item only after the insert has run.
    item.setId( id );
  }

  private void insertRecipient( Id itemId, Id userId, Id groupId, NotificationItemRecipient.Type type,
                                NotificationItemRecipient.Status status )
  {
    Calendar now = Calendar.getInstance();
    JdbcQueryHelper.get( "INSERT INTO nt_notification_recipient (pk1, nt_notification_item_pk1, users_pk1, groups_pk1, recipient_type, "
                         + "status, dtcreated, dtmodified) VALUES (nextval('nt_notification_recipient_seq'), ?, ?, ?, ?, ?, ?, ?)" )
        .setId( 1, itemId ).setId( 2, userId ).setId( 3, groupId ).setString( 4, type.name() ).setString( 5, status.name() )
        .setCalendar( 6, now ).setCalendar( 7, now ).executeUpdate();
    clearCache( userId );
  }

  private static NotificationItemRecipient.Status defaultStatus( NotificationItemRecipient.Type type )
  {
    // senders and actors are recorded, receivers are notified
    return type == NotificationItemRecipient.Type.RECEIVER ? NotificationItemRecipient.Status.ACTIVE
                                                           : NotificationItemRecipient.Status.NEUTER;
  }

  /** @return the users the actors stand for: the given users, the group's members, the course members in the roles */
  private Set<Id> resolveUsers( NotificationActors actors, Id courseId )
  {
    // A LinkedHashSet keeps the users in the order added and drops repeats. Example: a given user
    // who also holds one of the roles appears once.
    Set<Id> users = new LinkedHashSet<Id>();
    for ( Id userId : actors.getUserIds() )
    {
      // an actor without a user (e.g. no user in the context) stands for nobody
      if ( Id.isValid( userId ) )
      {
        users.add( userId );
      }
    }
    // Group members are used only when no valid user was given, so a group user stands alone.
    if ( users.isEmpty() && Id.isValid( actors.getGroupId() ) )
    {
      users.addAll( JdbcQueryHelper.get( "SELECT cu.users_pk1 FROM group_users gu JOIN course_users cu ON cu.pk1 = gu.course_users_pk1 "
                                         + "WHERE gu.groups_pk1 = ?" ).setId( 1, actors.getGroupId() ).getAllIds( User.DATA_TYPE ) );
    }
    // Role members are added on top of any users. Without a valid course id, the roles add nobody.
    if ( !actors.getCourseRoles().isEmpty() && Id.isValid( courseId ) )
    {
      try
      {
        for ( CourseMembership membership : CourseMembershipDbLoader.Default.getInstance()
            .loadByCourseIdAndRoles( courseId, new ArrayList<CourseMembership.Role>( actors.getCourseRoles() ) ) )
        {
          users.add( membership.getUserId() );
        }
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( e );
      }
    }
    return users;
  }

  private static String rolesString( Set<CourseMembership.Role> roles )
  {
    // Example: roles A and B give ",A,B,", in the set's iteration order.
    StringBuilder buf = new StringBuilder( "," );
    for ( CourseMembership.Role role : roles )
    {
      buf.append( role.getIdentifier() ).append( ',' );
    }
    return buf.toString();
  }

  private NotificationDigestBatch digest( String where, Object... params )
  {
    final NotificationDigestBatch batch = new NotificationDigestBatch();
    final Map<Id, NotificationItem> items = new HashMap<Id, NotificationItem>();
    final List<Object[]> rows = new ArrayList<Object[]>();
    // The receiver type comes first because it fills the first placeholder; the parameters of the
    // where clause follow it.
    Object[] all = new Object[ params.length + 1 ];
    all[ 0 ] = RECEIVER;
    System.arraycopy( params, 0, all, 1, params.length );
    // Rows come user by user, and oldest first within each user.
    query( "SELECT " + ITEM_COLUMNS + ", r.users_pk1 FROM nt_notification_item i JOIN nt_notification_recipient r "
           + "ON r.nt_notification_item_pk1 = i.pk1 WHERE r.recipient_type = ? AND " + where + " ORDER BY r.users_pk1, i.dtcreated", all )
        .forEach( new JdbcQueryHelper.PerRow()
        {
          public void row( JdbcQueryHelper q )
          {
            NotificationItem item = new NotificationItem();
            readItem( q, item );
            // Items are keyed by id so each row can find its item. A later row with the same id
            // puts in an item read from the same notification.
            items.put( item.getId(), item );
            // Column 16 is r.users_pk1, right after the 15 item columns.
            rows.add( new Object[] { q.getId( 16, User.DATA_TYPE ), item.getId() } );
          }
        } );
    // The course lookups in distributionInfo run after the query has been read, not once per row
    // inside it.
    for ( Object[] row : rows )
    {
      batch.add( (Id) row[ 0 ], distributionInfo( items.get( row[ 1 ] ), (Id) row[ 0 ] ) );
    }
    return batch;
  }

  private NotificationDistributionInfo distributionInfo( NotificationItem item, Id userId )
  {
    NotificationDistributionInfo info = new NotificationDistributionInfo();
    info.setSourceId( item.getSourceId() );
    info.setParentId( item.getParentId() );
    info.setSourceType( item.getSourceType() );
    info.setEventType( item.getEventType() );
    info.setUserId( userId );
    info.setCourseId( item.getCourseId() );
    info.setContentId( item.getContentId() );
    info.setTitle( item.getTitle() );
    // Dates are formatted with the JVM's default locale and time zone.
    DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT );
    info.setStartDate( item.getStartDate() == null ? null : format.format( item.getStartDate().getTime() ) );
    info.setEndDate( item.getEndDate() == null ? null : format.format( item.getEndDate().getTime() ) );
    info.setDueDate( item.getDueDate() == null ? null : format.format( item.getDueDate().getTime() ) );
    // If the course cannot be loaded, a warning is logged and the info carries no course fields.
    if ( Id.isValid( item.getCourseId() ) )
    {
      try
      {
        Course course = CourseManagerFactory.getInstance().getCourse( item.getCourseId() );
        if ( course != null )
        {
          info.setCourseName( course.getTitle() );
          info.setCourseIdentifier( course.getCourseId() );
          info.setCourseDescription( course.getDescription() );
          info.setCourseServiceLevel( course.getServiceLevelType() );
        }
      }
      catch ( PersistenceException e )
      {
        NautilusToolbox.logWarning( "Could not load the course of notification " + item.getId().toExternalString(), e );
      }
    }
    return info;
  }

  private static Boolean methodEnabled( List<NotificationMethodSetting> settings, String sourceType, String eventType, String method )
  {
    // The first matching setting wins. Null means there is no setting for that source, event and
    // method.
    for ( NotificationMethodSetting setting : settings )
    {
      if ( setting.getSourceType().equals( sourceType ) && setting.getEventType().equals( eventType )
           && setting.getDistributorKey().equals( method ) )
      {
        return setting.getIsEnabled();
      }
    }
    return null;
  }

  private List<NotificationMethodSetting> loadMethodSettings( NotificationMethodSetting.ContextType contextType,
                                                              NotificationMethodSetting.SettingLevel settingLevel, Id contextId,
                                                              Id userId )
  {
    final List<NotificationMethodSetting> result = new ArrayList<NotificationMethodSetting>();
    Object[] scope = methodScope( contextType, settingLevel, contextId, userId );
    Object[] params = new Object[ scope.length - 1 ];
    System.arraycopy( scope, 1, params, 0, params.length );
    query( "SELECT source_type, event_type, distributor_key, context_type, setting_level, users_pk1, crsmain_pk1, enabled_ind "
           + "FROM nt_method_setting WHERE " + scope[ 0 ], params ).forEach( new JdbcQueryHelper.PerRow()
    {
      public void row( JdbcQueryHelper q )
      {
        NotificationMethodSetting setting = new NotificationMethodSetting();
        setting.setSourceType( q.getString( 1 ) );
        setting.setEventType( q.getString( 2 ) );
        setting.setDistributorKey( q.getString( 3 ) );
        setting.setContextType( NotificationMethodSetting.ContextType.valueOf( q.getString( 4 ) ) );
        setting.setSettingLevel( NotificationMethodSetting.SettingLevel.valueOf( q.getString( 5 ) ) );
        setting.setUserId( q.getId( 6, User.DATA_TYPE ) );
        setting.setCourseId( q.getId( 7, Course.DATA_TYPE ) );
        setting.setIsEnabled( q.getYesNo( 8, true ) );
        result.add( setting );
      }
    } );
    return result;
  }

  /** @return the condition (first) and its parameters for method settings of the level: the administrator's, or the user's in a course */
  private static Object[] methodScope( NotificationMethodSetting.ContextType contextType, NotificationMethodSetting.SettingLevel level,
                                       Id contextId, Id userId )
  {
    // Administrator settings are not narrowed by user or course.
    if ( level == NotificationMethodSetting.SettingLevel.ADMIN )
    {
      return new Object[] { "context_type = ? AND setting_level = ?", contextType.name(), level.name() };
    }
    // With a valid course, the user's setting for that course is read. Otherwise the user's
    // setting with no course is read.
    if ( Id.isValid( contextId ) )
    {
      return new Object[] { "context_type = ? AND setting_level = ? AND users_pk1 = ? AND crsmain_pk1 = ?", contextType.name(),
                            level.name(), userId, contextId };
    }
    return new Object[] { "context_type = ? AND setting_level = ? AND users_pk1 = ? AND crsmain_pk1 IS NULL", contextType.name(),
                          level.name(), userId };
  }

  /** @return the condition (first) and its parameters for general settings of the level (a user's: contextId is the user) */
  private static Object[] generalScope( NotificationGeneralSetting.GeneralSettingLevel level, Id contextId )
  {
    if ( level == NotificationGeneralSetting.GeneralSettingLevel.USER )
    {
      // Only the USER level narrows by user; every other level reads all rows of that level.
      return new Object[] { "setting_level = ? AND users_pk1 = ?", level.name(), contextId };
    }
    return new Object[] { "setting_level = ?", level.name() };
  }

  private static String sourceIdWhere( SourceId sourceId )
  {
    // The parent clause is added only when the parent is set. sourceIdParams must add the parent
    // in the same case so placeholders and parameters stay matched.
    return "WHERE i.source_id = ? AND i.source_type = ? AND i.event_type = ?"
           + ( sourceId.getParentIdString() == null ? "" : " AND i.parent_id = ?" );
  }

  private static Object[] sourceIdParams( SourceId sourceId )
  {
    if ( sourceId.getParentIdString() == null )
    {
      return new Object[] { sourceId.getSourceIdString(), sourceId.getSourceType(), sourceId.getEventType() };
    }
    return new Object[] { sourceId.getSourceIdString(), sourceId.getSourceType(), sourceId.getEventType(), sourceId.getParentIdString() };
  }

  private static Id id( Id id )
  {
    // A null id is replaced by UNSET_ID.
    return id == null ? Id.UNSET_ID : id;
  }

  private List<NotificationItem> loadItems( String where, Object... params )
  {
    final List<NotificationItem> items = new ArrayList<NotificationItem>();
    query( SELECT_ITEMS + where, params ).forEach( new JdbcQueryHelper.PerRow()
    {
      public void row( JdbcQueryHelper q )
      {
        NotificationItem item = new NotificationItem();
        readItem( q, item );
        items.add( item );
      }
    } );
    return items;
  }

  private static void readItem( JdbcQueryHelper q, NotificationItem item )
  {
    item.setId( q.getId( 1, NotificationItem.DATA_TYPE ) );
    item.setSourceId( q.getString( 2 ) );
    item.setParentId( q.getString( 3 ) );
    item.setSourceType( q.getString( 4 ) );
    item.setEventType( q.getString( 5 ) );
    item.setCourseId( q.getId( 6, Course.DATA_TYPE ) );
    Id contentId = q.getId( 7, Content.DATA_TYPE );
    // The content and outcome links are set only when their ids are valid; otherwise the field is
    // left untouched.
    if ( Id.isValid( contentId ) )
    {
      item.setContentId( contentId );
    }
    Id outcomeDefinitionId = q.getId( 8, OutcomeDefinition.DATA_TYPE );
    if ( Id.isValid( outcomeDefinitionId ) )
    {
      item.setOutcomeDefinitionId( outcomeDefinitionId );
    }
    item.setOriginatorUserId( q.getId( 9, User.DATA_TYPE ) );
    item.setTitle( q.getString( 10 ) );
    item.setStartDate( q.getCalendar( 11 ) );
    item.setEndDate( q.getCalendar( 12 ) );
    item.setDueDate( q.getCalendar( 13 ) );
    item.setImportant( q.getYesNo( 14, false ) );
    item.setDataPendingInd( q.getYesNo( 15, false ) );
  }

  private static void copy( NotificationItem from, NotificationItem to )
  {
    to.setId( from.getId() );
    to.setSourceId( from.getSourceId() );
    to.setParentId( from.getParentId() );
    to.setSourceType( from.getSourceType() );
    to.setEventType( from.getEventType() );
    to.setCourseId( from.getCourseId() );
    // As in readItem, a null link is not copied.
    if ( from.getContentId() != null )
    {
      to.setContentId( from.getContentId() );
    }
    if ( from.getOutcomeDefinitionId() != null )
    {
      to.setOutcomeDefinitionId( from.getOutcomeDefinitionId() );
    }
    to.setOriginatorUserId( from.getOriginatorUserId() );
    to.setTitle( from.getTitle() );
    to.setStartDate( from.getStartDate() );
    to.setEndDate( from.getEndDate() );
    to.setDueDate( from.getDueDate() );
    to.setImportant( from.isImportant() );
    to.setDataPendingInd( from.isDataPendingInd() );
  }

  private List<NotificationItemRecipient> loadRecipients( String where, Object... params )
  {
    final List<NotificationItemRecipient> recipients = new ArrayList<NotificationItemRecipient>();
    query( SELECT_RECIPIENTS + where, params ).forEach( new JdbcQueryHelper.PerRow()
    {
      public void row( JdbcQueryHelper q )
      {
        NotificationItemRecipient recipient = new NotificationItemRecipient();
        recipient.setId( q.getId( 1, NotificationItemRecipient.DATA_TYPE ) );
        recipient.setNotificationId( q.getId( 2, NotificationItem.DATA_TYPE ) );
        recipient.setUserId( q.getId( 3, User.DATA_TYPE ) );
        recipient.setType( NotificationItemRecipient.Type.valueOf( q.getString( 4 ) ) );
        recipient.setStatus( NotificationItemRecipient.Status.valueOf( q.getString( 5 ) ) );
        recipients.add( recipient );
      }
    } );
    return recipients;
  }

  private void deleteItems( String where, Object... params )
  {
    // The recipients are read before the delete, because afterwards these rows can no longer be
    // selected. Their caches are cleared once the delete has run.
    Set<Id> users = new HashSet<Id>( JdbcQueryHelper.get( "SELECT DISTINCT r.users_pk1 FROM nt_notification_recipient r WHERE "
                                                          + "r.nt_notification_item_pk1 IN (SELECT pk1 FROM nt_notification_item "
                                                          + where + ")" ).setParameters( params )
                                         .getAllIds( User.DATA_TYPE ) );
    update( DELETE_ITEMS + where, params );
    for ( Id userId : users )
    {
      clearCache( userId );
    }
  }

  private void clearCacheOfRecipients( Id notificationId )
  {
    for ( NotificationItemRecipient recipient : getNotificationRecipients( notificationId ) )
    {
      clearCache( recipient.getUserId() );
    }
  }

  private static void clearCache( Id userId )
  {
    // Invalid ids are skipped.
    if ( !Id.isValid( userId ) )
    {
      return;
    }
    try
    {
      NautilusCache.getInstance().clearCache( userId );
    }
    catch ( Exception e )
    {
      // A cache failure is logged, not thrown, so callers go on after a change has already been
      // stored.
      NautilusToolbox.logWarning( "Could not clear the notification cache", e );
    }
  }

  private static JdbcQueryHelper query( String sql, Object... params )
  {
    return JdbcQueryHelper.get( sql ).setParameters( params );
  }

  private static int update( String sql, Object... params )
  {
    // Returns the affected row count; addActors uses it to decide whether to insert.
    return query( sql, params ).executeUpdate();
  }
}
