/*
 * Registers a course notification source of type "QU" that has one event, and posts per-course
 * notices to course instructors that report a soft limit, a file size and a hard limit. The
 * module's characteristics, and with them the single event built by loadEvents, are created once
 * on the first getCharacteristics call. addNotification is the static entry point. It replaces any
 * earlier notice for the same course, fills in text from the "course" bundle, and schedules it
 * with a sender resolved by user name. When the view-quota action is taken, or the source URL is
 * asked for, both resolve to the course home URL.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class NautilusQuotaNotifyModule extends BaseDiscoverableModule {

  public static final String QUOTA_NOTIFY_SOURCE_TYPE = "QU";

  public static final String BUNDLE_NAME = "course";

  private static final NautilusSource SOURCE_INFO = new NautilusSource(QUOTA_NOTIFY_SOURCE_TYPE,
      "module.name", null);

  /**
   * The event id is the source type plus a suffix, so it evaluates to "QU_AVAIL".
   */
  public static final String QUOTA_NOTIFY_EVENT = QUOTA_NOTIFY_SOURCE_TYPE + "_AVAIL";

  private static final NautilusAction VIEW_QUOTA_ACTION = new NautilusAction(
      QUOTA_NOTIFY_SOURCE_TYPE, "action.viewQuota", NautilusAction.ActionKind.NAVIGATE);

  /**
   * The holder class is initialised only when getCharacteristics first reads the field, so
   * loadEvents and its message lookup run once, lazily, and the JVM's class-initialisation rules
   * make that single run thread-safe.
   */
  private static class CharacteristicsHolder {

    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(
        loadEvents());
  }

  @Override
  public DiscoverableModuleCharacteristics getCharacteristics() {
    return CharacteristicsHolder._characteristics;
  }

  public List<NotificationRegistrationInfo> generateStartupNotifications(Id containerId,
      DiscoverableModule.StartupType request, Set<String> instalids) {
    return null;
  }

  public CourseNavigationApplicationType getParentTool() {
    return null;
  }

  public String getResourceBundleForNautilusMessages() {
    return BUNDLE_NAME;
  }

  public NautilusSource getSourceInfo() {
    return SOURCE_INFO;
  }

  /**
   * The result depends only on courseId; notificationId is used just in the error text. Any
   * failure from the URL lookup is logged and rethrown wrapped in NotificationException.
   */
  public String getSourceUrl(SourceId notificationId, Id courseId, Id actorId)
      throws NotificationException {
    try {
      return NautilusUtils.getCourseHomeUrl(courseId);
    } catch (Exception e) {
      final String errorMsg = "Error getting source url for course content notification: "
          + notificationId;
      NautilusToolbox.logError(errorMsg, e);
      throw new NotificationException(errorMsg, e);
    }
  }

  public String handleActorAction(SourceId notificationId, Id actorId, String action) {
    return null;
  }

  public String handleNotificationAction(NotificationEventInfo event,
      NotificationItemRecipient.Type recipientType, String action) {

    String targetUrl = null;
    // Only the view-quota action key yields a URL. Any other action leaves targetUrl null, and
    // that null is returned.
    if (action.equals(VIEW_QUOTA_ACTION.getActionKey())) {
      try {
        targetUrl = NautilusUtils.getCourseHomeUrl(event.getCourseId());
      } catch (Exception e) {
        final String errorMsg = "Error getting source url for course content notification: "
            + event.getCourseId();

        NautilusToolbox.logError(errorMsg, e);
        throw new NotificationException(errorMsg, e);
      }
    }
    return targetUrl;
  }

  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors from,
      NotificationActors toRecipients) {

  }

  public void updateNotification(SimpleNotificationItem oldNotification,
      SimpleNotificationItem newNotification) {

  }

  public static void addNotification(Course course, String softLimit, String fileSize,
      String hardLimit) throws Exception {
    Id courseId = course.getId();

    // The id is built from the course id, source type and event id alone, so each course has at
    // most one quota notice under this key.
    SourceId notificationId = new SourceId(null, courseId, QUOTA_NOTIFY_SOURCE_TYPE,
        QUOTA_NOTIFY_EVENT);

    InternalDiscoveryManager discoveryManager = InternalDiscoveryManagerFactory.getInstance();

    // If a notice already exists under that key it is removed first. Repeated calls therefore
    // replace the course's notice rather than adding more.
    DiscoverableItem item = discoveryManager.getNotification(notificationId);
    if (null != item) {
      discoveryManager.removeItem(notificationId);
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(BUNDLE_NAME);
    // The three values fill the message placeholders in this order: softLimit, fileSize,
    // hardLimit. The formatted text becomes the notification title.
    String msgText = bundle.getString("email.soft.limit.default.body.size.text", new Object[] {
        softLimit, fileSize, hardLimit });

    SchedulableItem notification = new SchedulableItem(notificationId);
    notification.setTitle(msgText);
    notification.setCourseId(course.getId());
    notification.setOriginatorUserId(getOwnerId());
    notification.setCanReplace(false);
    notification.setImportant(false);
    // The notice is scheduled to be shown only between the course's own start and end dates.
    notification.setStartDate(course.getStartDate());
    notification.setEndDate(course.getEndDate());

    // The sender is whatever user is stored under the user name "administrator"; this lookup
    // happens on every call.
    Id adminId = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    NotificationActors sender = NotificationActors.createUser(adminId,
        NotificationItemRecipient.Status.NEUTER);

    // Recipients are the default instructor set, and RecipientDeletionPolicy.NONE is passed for
    // this scheduled item.
    discoveryManager.addScheduledNotification(notification, sender,
        DiscoverableItem.defaultInstructors, DiscoverableItem.RecipientDeletionPolicy.NONE);
  }

  /**
   * Builds a list holding exactly one event, whose id, name key and description key all derive
   * from QUOTA_NOTIFY_EVENT. Its messages are the distributor messages stored under "QU_AVAIL", it
   * targets the instructor roles, and VIEW_QUOTA_ACTION is passed on its own and as the only entry
   * of both action arrays.
   */
  protected static ArrayList<NautilusEvent> loadEvents() {
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(QUOTA_NOTIFY_SOURCE_TYPE);

    NautilusEvent event = new NautilusEvent(QUOTA_NOTIFY_EVENT, "event." + QUOTA_NOTIFY_EVENT,
        "event.description." + QUOTA_NOTIFY_EVENT, messages.get(QUOTA_NOTIFY_EVENT), null,
        NautilusUtils.getInstructorRoles(), null, VIEW_QUOTA_ACTION, false, new NautilusAction[] {
            VIEW_QUOTA_ACTION }, new NautilusAction[] { VIEW_QUOTA_ACTION }, null);

    events.add(event);

    return events;
  }

}
