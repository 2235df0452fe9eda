/*
 * Notification module for journals, with source type "JN". It mirrors the blog module, with events
 * "JN_ATTEMPT" and "JN_GR_ATTEMPT" and its own six action keys. It still shares the "blogs"
 * message bundle and the "Blog.name" outcome category. Action handlers resolve the attempt behind
 * a notification and map the action key to a grading, group grading or journal view URL. Event
 * definitions are built once, on the first getCharacteristics call, through a holder class. The
 * journal event callbacks are empty.
 */
package blackboard.platform.blog.impl;

import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Class NautilusJournalModule.
 * 
 */
public class NautilusJournalModule extends NautilusBaseBlogModule implements JournalEventHandler {

  /** The Constant NAUTILUS_SOURCE_TYPE. */
  public static final String NAUTILUS_SOURCE_TYPE = "JN";

  /** The Constant BUNDLE_NAME. */
  public static final String BUNDLE_NAME = "blogs";

  /** The Constant GROUP_BLOG. */
  public static final String GROUP_BLOG = "_GR";

  /** The Constant PARENT_TOOL. */
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.JOURNAL;

  // Cached source info
  /** The Constant sourceInfo. */
  private static final NautilusSource sourceInfo = new NautilusSource(NAUTILUS_SOURCE_TYPE, "module.name.journal", PARENT_TOOL);

  /** The Constant JOURNAL_ATTEMPT_AVAIL_EVENT. */
  public static final String JOURNAL_ATTEMPT_AVAIL_EVENT = NAUTILUS_SOURCE_TYPE + "_ATTEMPT";

  /** The Constant GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT. */
  public static final String GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT = NAUTILUS_SOURCE_TYPE + GROUP_BLOG + "_ATTEMPT";

  // Pre-built nautilus Actions
  /** The Constant VIEW_ITEM_ACTION. */
  private static final NautilusAction VIEW_ITEM_ACTION = new NautilusAction("VJA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /** The Constant VIEW_GROUP_ITEM_ACTION. */
  private static final NautilusAction VIEW_GROUP_ITEM_ACTION = new NautilusAction("VGJA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GRADE_ATTEMPT_ACTION. */
  private static final NautilusAction GRADE_ATTEMPT_ACTION = new NautilusAction("GJAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GRADE_SPECIFIC_ATTEMPT_ACTION. */
  private static final NautilusAction GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GJSAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GROUP_GRADE_ATTEMPT_ACTION. */
  private static final NautilusAction GROUP_GRADE_ATTEMPT_ACTION = new NautilusAction("GGJAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION. */
  private static final NautilusAction GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GGJSAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /** The Constant OUTCOME_DEFINITION_CATEGORY. */
  private static final String OUTCOME_DEFINITION_CATEGORY = "Blog.name";

  /**
   * Holder idiom: loadEvents runs once, when this nested class is first initialised by
   * getCharacteristics, after the outer class's static actions and event names exist.
   */
  private static class CharacteristicsHolder {
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(loadEvents());
  }

  /**
   * One characteristics object is shared by every instance.
   */
  @Override
  public DiscoverableModuleCharacteristics getCharacteristics() {
    return CharacteristicsHolder._characteristics;
  }

  @Override
  public String getAttemptEvent() {
    return JOURNAL_ATTEMPT_AVAIL_EVENT;
  }

  @Override
  public String getGroupAttemptEvent() {
    return GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT;
  }

  @Override
  public String getOutcomeDefinitionCategory() {
    return OUTCOME_DEFINITION_CATEGORY;
  }

  @Override
  public NautilusSource getSourceInfo() {
    return sourceInfo;
  }

  @Override
  public String getSourceType() {
    return NAUTILUS_SOURCE_TYPE;
  }

  @Override
  public String getResourceBundleForNautilusMessages() {
    return BUNDLE_NAME;
  }

  @Override
  public CourseNavigationApplicationType getParentTool() {
    return PARENT_TOOL;
  }

  /**
   * Handles an action taken on a stored notification. It fetches the item for its course, uses the
   * parent pk1 as the outcome definition and the source pk1 as the attempt, and maps the action
   * key to a URL. Keys are the journal ones, such as "VJA" and "GJAA", so blog keys fall through
   * and return null. Errors are logged and rethrown as NotificationException.
   */
  @Override
  public String handleActorAction(SourceId sourceId, Id userId, String action) {

    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    String targetUrl = null;

    try {

      // The item is needed only for its course id.
      DiscoverableItem item = discoveryManager.getNotification(sourceId);
      String outcomeDefExtStrId = sourceId.getParentPk1ExternalString();
      Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      Id courseId = item.getCourseId();

      // Without an outcome definition id, the action key is ignored and the Grade Center URL is
      // returned.
      if (StringUtil.isEmpty(outcomeDefExtStrId)) {
        targetUrl = NautilusUtils.getGradeCenterUrl(courseId, false);

      } else if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey())) {
        // Both grade actions, "GJSAA" and "GJAA", resolve to the same attempt URL.
        targetUrl = getAttemptReturnUrl(courseId, attemptId);

      } else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey())) {
        // Group grading needs the loaded attempt and its group attempt id, not just the attempt
        // Id.
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attempt.getGroupAttemptId();
        targetUrl = getGroupAttemptReturnUrl(courseId, attempt, groupAttemptId);

      } else if (action.equals(VIEW_ITEM_ACTION.getActionKey()) || action.equals(VIEW_GROUP_ITEM_ACTION.getActionKey())) {
        // For a journal, getToolReturnUrl yields a viewBlog URL whose type is "journal".
        targetUrl = getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, false);
      }

      // Null when no key matched.
      return targetUrl;
    } catch (Exception e) {
      String message = "Journal Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      // Keeps the original exception as the cause.
      throw new NotificationException(message, e);
    }

  }

  /**
   * Same mapping as handleActorAction, but with the course and source ids read from the event
   * info. There is no notification lookup and no Grade Center fallback for a missing outcome
   * definition.
   */
  @Override
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action) {

    String targetUrl = null;

    try {

      // The source pk1 is treated as the attempt pk1 in each branch.
      String sourcePk1 = BaseSourceId.getPk1ExternalString(eventInfo.getSourceId());
      Id courseId = eventInfo.getCourseId();

      if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey())) {
        // Converts the pk1 string to an attempt Id inline, as the group branch does separately
        // below.
        targetUrl = getAttemptReturnUrl(courseId, Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1));

      } else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey())) {
        // Loads the attempt to obtain the group attempt id for the group grading URL.
        Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1);
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attempt.getGroupAttemptId();
        targetUrl = getGroupAttemptReturnUrl(eventInfo.getCourseId(), attempt, groupAttemptId);

      } else if (action.equals(VIEW_ITEM_ACTION.getActionKey()) || action.equals(VIEW_GROUP_ITEM_ACTION.getActionKey())) {
        // View actions pass the pk1 string through, and getToolReturnUrl parses it back into an
        // Id.
        targetUrl = getToolReturnUrl(sourcePk1, courseId, false);
      }

      // Stays null for an unrecognised action key.
      return targetUrl;
    } catch (Exception e) {
      String message = "Journal Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }
  }

  /**
   * Load events.
   * 
   * @return the array list< nautilus event>
   */
  private static ArrayList<NautilusEvent> loadEvents() {
    // Builds two events, individual attempt first, then group attempt.
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();
    // Messages are keyed by event name, such as "JN_ATTEMPT"; get returns null for a name with no
    // entry.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);

    // create the following events: attempt available and group attempt available
    events.add(new NautilusEvent(JOURNAL_ATTEMPT_AVAIL_EVENT, "event." + JOURNAL_ATTEMPT_AVAIL_EVENT, "event.description." + JOURNAL_ATTEMPT_AVAIL_EVENT,
        messages.get(JOURNAL_ATTEMPT_AVAIL_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, JOURNAL_ATTEMPT_AVAIL_EVENT), NautilusUtils
            .getInstructorAndStudentRoles(), null, VIEW_ITEM_ACTION, false, null, new NautilusAction[] { GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GRADE_SPECIFIC_ATTEMPT_ACTION }));

    // Passes "JN_ATTEMPT" where the individual event passes null, and an array with
    // VIEW_GROUP_ITEM_ACTION where it passes null. It also uses the group grade actions "GGJAA"
    // and "GGJSAA".
    events.add(new NautilusEvent(GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT, "event." + GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT, "event.description."
        + GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT, messages.get(GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, GROUP_JOURNAL_ATTEMPT_AVAIL_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), JOURNAL_ATTEMPT_AVAIL_EVENT, VIEW_GROUP_ITEM_ACTION, false, new NautilusAction[] { VIEW_GROUP_ITEM_ACTION },
        new NautilusAction[] { GROUP_GRADE_ATTEMPT_ACTION }, new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION }));

    return events;
  }

  /**
   * The journal event callbacks below are empty, so journal entries, edits and comments raise no
   * notification through this class.
   */
  @Override
  public void handleJournalEntryCreated(Blog blog, BlogEntry blogEntry, Id posterId) {}

  @Override
  public void handleJournalCommentCreated(Blog blog, BlogEntry blogEntry, BlogEntryComment comment, Id posterId) {}

  @Override
  public void handleJournalEntryUpdated(Blog blog, BlogEntry blogEntry, Id posterId) {}

}
