package blackboard.platform.nautilus;

import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DiscoverableModule implements all of the information and behaviour required to properly
 * support notification generation and display for a particular application.
 *
 */
public interface DiscoverableModule
{
  public static final String OVERDUE_EVENT = "OVERDUE";
  public static final String DUE_EVENT = "DUE";
  /**
   * Joins source type and event type into a settings key, for example sourceType + "__" +
   * eventType.
   */
  static final String SETTINGS_SOURCETYPE_EVENTTYPE_SEPARATOR = "__";

  /**
   * Describes the components of this module
   *
   * @return DiscoverableModuleCharacteristics
   */
    DiscoverableModuleCharacteristics getCharacteristics();

  /**
   * 
   * @return NautilusSource
   */
    NautilusSource getSourceInfo();
  
  /**
   * @param categoryName
   * @return whether the given name is an outcome definition category tied to this module.
   */
  boolean isOutcomeDefinitionCategory(String categoryName);

  /**
   * Handle updates to a notification by updating any variables contained in the notification.
   */
  void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem);

  /**
   * Gets a map of messages that will be used for notifications sent for new, update and delete
   * events and recipient type. This method should return this map keyed by the notification type
   * e.g. "create", "update" and "delete". The value of this map should be another map where keys
   * are the recipient type (e.g. "Actors", "Non-Actors) and the value must be of class
   * SimpleMessage that will be used to substitute publish variables in the content.
   *
   * @return
   */
  Map<String, Map<String, SimpleMessage>> getAllMessageMap();

  Map<String,SimpleMessage> getAllDigestMessageMap();

  /**
   * Gets information to create content links
   * 
   * @return
   */
  BaseSourceId getBaseSourceId(SimpleNotificationItem notification);

  String getResourceBundleForNautilusMessages();

  
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors notificationActors,
      NotificationActors includeOnlyTheseRecipients);

  List<NautilusEvent> getEvents();

  public String handleNotificationAction(NotificationEventInfo notificationEventInfo,
                                         NotificationItemRecipient.Type type,
                                         String urlToHandleAction);

  public String handleActorAction(SourceId sourceId, Id userId, String urlToHandleAction);

  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId,
                                                                         StartupType startupType,
                                                                         Set<String> excludeIds);

  public Object handleUpdateAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type type, String id);


  /**
   * VIRGIN and MIDSTREAM tell generateStartupNotifications which kind of startup it is producing
   * notifications for.
   */
  public enum StartupType {
    VIRGIN,
    MIDSTREAM;
  }

  public Map<String,DiscoverableModuleSettingEvent> getNotificationTypeMap();

  /**
   * Getter for this DiscoverableModule's parent tool.
   *
   * @return the parent tool
   */
  public CourseNavigationApplicationType getParentTool();

  /**
   * Getter for this DiscoverableModule's event type for new/overdue used in the settings.
   *
   * @return map from event type to settings event type
   */
  public Map<String,String> getEventTypeToSettingsEventTypeMap();

  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException;
  /**
   * Resolves the group tied to a linked item in a course; group notifications address their
   * recipients through this id.
   */
  Id getGroupId(String linkId, Id courseId);

  /**
   * @return false indicates that nobody really cares!
   */
  boolean checkIfUserReallyCares(Id user, ExtendedNotificationItem notificationItem);
  /**
   * Lets a module narrow a notification's recipients within a course.
   */
  List<Id> getSelectiveRecipients(Id courseId, NotificationItem notificationItem);
}
