package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.events.InteractiveToolEventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptNavHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.gradebook2.impl.NautilusGradeColumnModule;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The Base Interactive Tool Discoverable Module.
 *
 */
public abstract class BaseInteractiveToolDiscoverableModule extends BaseDiscoverableModule implements InteractiveToolEventHandler {
  /**
   * Getter for this DiscoverableModule's notification attempt event type.
   *
   * @return event type string
   */
  abstract public String getAttemptEvent();

  /**
   * Getter for this DiscoverableModule's notification group attempt event type.
   *
   * @return event type string
   */
  abstract public String getGroupAttemptEvent();

  /**
   * Getter for notification attributes return url attribute
   *
   * @param sourcePk1ExternalString
   * @param courseId
   * @param anonymousAccess
   * @return return url string
   * @throws PersistenceException
   */
  abstract public String getToolReturnUrl(String sourcePk1ExternalString, Id courseId, boolean anonymousAccess) throws PersistenceException;

  abstract public String getOutcomeDefinitionCategory();
  abstract public String getSourceType();

  /**
   * Gets the attempt return url for the given course id and attempt id
   *
   * @param courseId
   * @param attemptId
   * @return a non-null attempt return url
   */
  static public String getAttemptReturnUrl(Id courseId, Id attemptId) {
    return AttemptNavHelper.getAttemptGradingUrl(courseId, attemptId);
  }

  /**
   * Gets the group attempt return url for the given course id and group attempt id
   *
   * @param courseId
   * @param attempt
   * @param groupAttemptId
   * @return a non-null group attempt return url
   */
  static public String getGroupAttemptReturnUrl(Id courseId, AttemptDetail attempt, Id groupAttemptId) {
    return AttemptNavHelper.getGroupAttemptGradingUrl(courseId, attempt, groupAttemptId);
  }

  @Override
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException {
    String event = sourceId.getEventType();
    String attemptEvent = getAttemptEvent();
    String groupAttemptEvent = getGroupAttemptEvent();
    try {
      // Attempt and group attempt events carry an attempt pk1 and lead to grading pages. Every
      // other event type is resolved by the tool itself.
      if(NautilusToolbox.equalsAny(event,  attemptEvent, groupAttemptEvent)) {
        Id attemptId = Id.generateId(Attempt.DATA_TYPE, sourceId.getSourcePk1ExternalString());
        if (StringUtil.isEqual(event,  attemptEvent)) {
          return getAttemptReturnUrl(courseId, attemptId);
        }
        // A group grading URL needs the loaded attempt to find its group attempt id.
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        return getGroupAttemptReturnUrl(courseId, attempt, attempt.getGroupAttemptId());
      } else {
        return  getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, true);
      }
    } catch (Exception e) {
      NautilusToolbox.logError(
          "Error getting source url for assignment notification: " + sourceId, e);
      throw new NotificationException(
          "Error getting source url for assignment notification: " + sourceId, e);
    }
  }

  /**
   * Returns true if the given category name is an outcome definition category that is associated with this module.
   *
   * @param categoryName may be blank
   * @return true if the given name is tied to this module
   */
  public boolean isOutcomeDefinitionCategory(String categoryName) {
    return StringUtil.isEqual(categoryName, getOutcomeDefinitionCategory());
  }

  /**
   * Deletes a notification given an attempt for this type of activity. The notification will be of
   * the attempt model if the attempt has no associated group attempt or if the deleteAllInGroup
   * flag is false, otherwise it will be of the group attempt model.
   *
   * @param attempt the attempt to delete the notification for
   * @param deleteAllInGroup <code>true</code> will delete notifications for all attempts and
   *          considered a group notification, otherwise will delete the notification for only the
   *          given attempt.
   */
  static public void deleteAttemptNotification(AttemptDetail attempt,boolean deleteAllInGroup){
     // Up to five tries, each followed by a 500 ms pause, so a run of deadlocks holds the caller
     // for about 2.5 seconds before the last error is thrown.
     int maxNumOfRetries = 5;
    int retryIndex = 0;
    boolean passed = false;
    NotificationException storedNotificationException = null;
    while(!passed && retryIndex < maxNumOfRetries)
    {
      try
      {
        _deleteAttemptNotification(attempt, deleteAllInGroup);
        passed = true;
      }
      catch (NotificationException e)
      {
        // Only a database deadlock found in the cause chain is retried; any other notification
        // failure goes straight to the caller on the first try.
        if (isSqlDeadlockException(e))
        {
          storedNotificationException = e;
          // An interrupt during the pause is swallowed and the retry goes ahead; the thread's
          // interrupt flag is not set again.
          try {Thread.sleep (500); }
          catch (InterruptedException ie) {}
          retryIndex++;
        }
        else 
        { 
          throw e; 
        }
      }
    }
    
    // Reached only after every try failed with a deadlock; the error from the last try is the one
    // thrown.
    if( !passed && storedNotificationException != null)
    {
      throw storedNotificationException;
    }
  }
  private static boolean isSqlDeadlockException(Throwable t)
  {
    boolean isSqlDeadlockException = false;
    // Walks the cause chain for an SQLException; with none present, the failure does not count as
    // a deadlock.
    SQLException cause = (SQLException)ExceptionUtil.getRootCause(t, SQLException.class);
    if( cause != null)
    {
      DbType dbType = BbDatabase.getDefaultInstance().getType();
      // Whether an SQLException means a deadlock depends on the database vendor, so the default
      // database's type makes the call.
      isSqlDeadlockException = dbType.getSQLExceptions().isDeadlock(cause);      
    }
    return isSqlDeadlockException;
  }
  
  private static void _deleteAttemptNotification(AttemptDetail attempt, boolean deleteAllInGroup) {
    // A null attempt is ignored and deletes nothing.
    if (attempt == null) {
      return;
    }
    try {
      Id outcomeDefinitionId = getParentId(attempt);
      Id groupAttemptId = attempt.getGroupAttemptId();
      /*
       * We have a group activity. If deleteAllInGroup select the way
       * attemptIds for notification.
       */
      if (deleteAllInGroup && Id.isValid(groupAttemptId)) {
        Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
        for (AttemptDetail attemptDetail : attempts) {
          deleteNotification(outcomeDefinitionId, attemptDetail.getId());
        }
      } else {
        deleteNotification(outcomeDefinitionId, attempt.getId());
      }
    } catch (Exception e) {
      NautilusToolbox.logError("Error in deleting attempt submitted notification for "
          + "Interactive Tool with id: [" + attempt.getId().toExternalString() + "], and deleteAllInGroup: [" + deleteAllInGroup + "].", e);
      handleError(e, "nautilus.update.notification.generic.error");
    }
  }

  /**
   * Get the source id used by discovery manager to remove notifications
   *
   * @param attempt the attempt object to use
   * @param isGroupAttempt true if a group attempt should be created, otherwise false 
   */
  protected SourceId getSourceId(AttemptDetail attempt, boolean isGroupAttempt) throws PersistenceException {
    // The event type must match the one used at registration, either group or single, or the
    // source id will not match the stored notification.
    String eventType = isGroupAttempt ? getGroupAttemptEvent() : getAttemptEvent();
    Id sourcePk1 = attempt.getId();
    Id parentPk1 = getParentId(attempt);
    return new SourceId(parentPk1, sourcePk1, getSourceType(), eventType);      
  }

  /**
   * Deletes the attempt notification for the current attempt id.
   *
   * @param outcomeDefinitionId Outcome Definition id associated with the Assessment
   * @param attemptId The attempt id
   */
  static private void deleteNotification(Id outcomeDefinitionId, Id attemptId) {
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    discoveryManager.removeByParentPk1AndSourcePk1(outcomeDefinitionId, attemptId);
  }

  /**
   * Get the Id of the Parent.
   *
   * @param attempt given attempt of the activity for which notification is already registered
   * @return Id of the Parent.
   */
  static private Id getParentId(AttemptDetail attempt) throws PersistenceException {
    Id parentId = null;

    // Makes two lookups, grade then gradable item. Each one throws PersistenceException if a
    // record is missing.
    GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
    GradableItem gradableItem = GradableItemDAO.get().loadById(gradeDetail.getGradableItemId());
    // The parent id uses the gradable item's pk1 re-typed as an OutcomeDefinition id, to match the
    // parent id that notifications were registered under.
    parentId = Id.generateId(OutcomeDefinition.DATA_TYPE, gradableItem.getId().toExternalString());
    return parentId;
  }

  //methods being overridden as we will not be using these.
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, blackboard.platform.nautilus.DiscoverableModule.StartupType startupType, Set<String> excludeIds) {
    // Interactive tool notifications are driven only by attempt events, so startup generation
    // yields nothing.
    return null;
  };
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors notificationActors,
      NotificationActors includeOnlyTheseRecipients) {
  }
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem) {
  };

  public void handleItemNeedsGrading(OutcomeDefinition outcomeDefinition,
      AttemptDetail attempt, CourseMembership courseMembership) {

    try {
      if (outcomeDefinition == null || attempt == null) {
        return;
      }

      // No notification is raised when the parent tool is not available in the course.
      if (!checkToolAvailablity(getParentTool(), outcomeDefinition.getCourseId())) {
        return;
      }
      Id courseId = outcomeDefinition.getCourseId();
      String title = outcomeDefinition.getTitle();
      // The submitter, taken from the course membership, is both the originator and a neutral
      // recipient. The limited graders of that membership are the other recipients.
      Id ownerId = courseMembership.getUserId();
      Id parentId = outcomeDefinition.getId();
      Id sourceId = attempt.getId(); // notice that sourceId is attempt id, because in this module, parent id is the outcomeDefId

      SourceId sourceIdObject = new SourceId(parentId, sourceId, getSourceType(), getAttemptEvent());
      AvailableItem availableItem = new AvailableItem(sourceIdObject);
      availableItem.setTitle(title);
      availableItem.setOriginatorUserId(ownerId);
      availableItem.setCourseId(courseId);

      DiscoveryManagerFactory.getInstance().addAvailableNotification(availableItem,
                                                                     NotificationActors.createUser(ownerId, NotificationItemRecipient.Status.NEUTER),
                                                                     NotificationActors.createUsers(LimitedGraderUtil.getGraders(
                                                                         courseMembership.getCourseId(),
                                                                         courseMembership.getId(),
                                                                         null)),
                                                                     DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
      // A new submission clears any earlier grade-cleared notification for the same column and
      // user.
      NautilusGradeColumnModule.removeGradeClearedNotification(outcomeDefinition.getId(),
                                                               ownerId);
    } catch (Exception e) {
      // If logging itself is reached with outcomeDefinition unset, this message depends on it
      // being non-null; the null check above returns before that can happen.
      NautilusToolbox.logError("Error in generating attempt submitted notification for "
          + "Interactive Tool with course id:  "
          + outcomeDefinition.getCourseId().toExternalString() + ", and Interactive Tool: "
          + outcomeDefinition.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition,
      AttemptDetail attempt,
      CourseMembership courseMembership) {

    try {
      if (outcomeDefinition == null || courseMembership == null)
        return;

      Id courseId = outcomeDefinition.getCourseId();
      if (!checkToolAvailablity(getParentTool(), courseId)) {
        return;
      }
      Id ownerId = courseMembership.getUserId();

      Id parentId = outcomeDefinition.getId();
      // attempt is not null-checked here, unlike in the single-attempt handler.
      Id groupAttemptId = attempt.getGroupAttemptId();

      if (Id.isValid(groupAttemptId)) {
        Id groupId = getGroupId(outcomeDefinition.getLinkId(), courseId);
        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
        Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(
            groupAttemptId);
        // Only the first group member's attempt notifies graders with default status. Later
        // members mark graders NEUTER, so graders receive one email per group submission.
        boolean firstAttempt = true;
        for (AttemptDetail attemptDetail : attempts) {
          GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
          try {
            CourseMembership courseMember = CourseMembershipDbLoader.Default.getInstance()
                .loadById(gradeDetail.getCourseUserId());
            Id userId = courseMember.getUserId();
            SourceId sourceIdObject = new SourceId(parentId, attemptDetail.getId(),
                getSourceType(), getGroupAttemptEvent());
            AvailableItem availableItem = new AvailableItem(sourceIdObject);
            availableItem.setTitle(outcomeDefinition.getTitle());
            availableItem.setOriginatorUserId(ownerId);
            availableItem.setCourseId(courseId);

            // only send one email for the group submission.
            Set<Id> graders = LimitedGraderUtil.getGroupGraders(courseId, groupId, null);
            discoveryManager.addAvailableNotification(availableItem,
                                                      NotificationActors.createGroupUser(userId, groupId, null),
                                                      NotificationActors.createGroupUsers(new ArrayList(graders), groupId, firstAttempt ? null : NotificationItemRecipient.Status.NEUTER),
                                                      DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
            NautilusGradeColumnModule.removeGradeClearedNotification(outcomeDefinition.getId(),
                                                                     userId);
            // Set false only after a successful add, so a member whose membership fails to load
            // does not use up the grader email.
            firstAttempt = false;
          } catch (KeyNotFoundException e) {
            // the course membership could not be loaded
            NautilusToolbox.logInfo("Error loading course membership for user with user id: ["
                + gradeDetail.getCourseUserId().toExternalString()
                + "], the user might not be enabled.");
          }
        }
      } else {
        NautilusToolbox.logInfo("Error occurred in handling needs grading notification for "
            + "group activity with attempt id: ["
            + attempt.getId().toExternalString() + "], because the associated group attempt does"
            + " not exist.");
      }
    } catch (Exception e) {
      NautilusToolbox.logError("Error in generating group attempt submitted notification for "
          + "Interactive Tool with course id:  "
          + outcomeDefinition.getCourseId().toExternalString() + ", and group Interactive Tool: "
          + outcomeDefinition.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }
}
