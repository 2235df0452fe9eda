/*
 * Notification module for blogs, with source type "BL". It defines two events, "BL_ATTEMPT" and
 * "BL_GR_ATTEMPT", each raised when an individual or group attempt becomes available, and six
 * navigate actions. Its two handlers turn an action key into a target URL, using the attempt
 * behind the notification. Event definitions are built once, lazily, through a holder class the
 * first time getCharacteristics is called. The blog event callbacks are empty, so blog changes
 * produce nothing through this class.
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
 * The Class NautilusBlogModule.
 * 
 */
public class NautilusBlogModule extends NautilusBaseBlogModule implements BlogEventHandler {

  /** The Constant NAUTILUS_SOURCE_TYPE. */
  public static final String NAUTILUS_SOURCE_TYPE = "BL";

  /** The Constant BUNDLE_NAME. */
  public static final String BUNDLE_NAME = "blogs";

  /** The Constant GROUP_BLOG. */
  public static final String GROUP_BLOG = "_GR";

  /** The Constant PARENT_TOOL. */
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.BLOGS;

  // Cached source info
  /** The Constant sourceInfo. */
  private static final NautilusSource sourceInfo = new NautilusSource(NAUTILUS_SOURCE_TYPE, "module.name.blog", PARENT_TOOL);

  /** The Constant BLOG_ATTEMPT_AVAIL_EVENT. */
  public static final String BLOG_ATTEMPT_AVAIL_EVENT = NAUTILUS_SOURCE_TYPE + "_ATTEMPT";

  /** The Constant GROUP_BLOG_ATTEMPT_AVAIL_EVENT. */
  public static final String GROUP_BLOG_ATTEMPT_AVAIL_EVENT = NAUTILUS_SOURCE_TYPE + GROUP_BLOG + "_ATTEMPT";

  // Pre-built nautilus Actions
  /** The Constant VIEW_ITEM_ACTION. */
  private static final NautilusAction VIEW_ITEM_ACTION = new NautilusAction("VBA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /** The Constant VIEW_GROUP_ITEM_ACTION. */
  private static final NautilusAction VIEW_GROUP_ITEM_ACTION = new NautilusAction("VGBA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GRADE_ATTEMPT_ACTION. */
  private static final NautilusAction GRADE_ATTEMPT_ACTION = new NautilusAction("GBAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GRADE_SPECIFIC_ATTEMPT_ACTION. */
  private static final NautilusAction GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GBSAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GROUP_GRADE_ATTEMPT_ACTION. */
  private static final NautilusAction GROUP_GRADE_ATTEMPT_ACTION = new NautilusAction("GGBAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /** The Constant GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION. */
  private static final NautilusAction GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GGBSAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /** The Constant OUTCOME_DEFINITION_CATEGORY. */
  private static final String OUTCOME_DEFINITION_CATEGORY = "Blog.name";

  /**
   * Holder idiom: the JVM initialises this nested class, and so runs loadEvents, only on the first
   * getCharacteristics call. By then the outer class's static actions and event names, which
   * loadEvents reads, are already set.
   */
  private static class CharacteristicsHolder {
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(loadEvents());
  }

  /**
   * Every instance returns the same shared characteristics object.
   */
  @Override
  public DiscoverableModuleCharacteristics getCharacteristics() {
    return CharacteristicsHolder._characteristics;
  }

  @Override
  public String getAttemptEvent() {
    return BLOG_ATTEMPT_AVAIL_EVENT;
  }

  @Override
  public String getGroupAttemptEvent() {
    return GROUP_BLOG_ATTEMPT_AVAIL_EVENT;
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

  /**
   * Handles an action taken on a stored notification. It looks the item up for its course, reads
   * the parent pk1 as the outcome definition and the source pk1 as the attempt, and maps the
   * action key to a URL. An unknown key returns null. Any failure, including a missing item or
   * attempt, is logged and rethrown as NotificationException.
   */
  @Override
  public String handleActorAction(SourceId sourceId, Id userId, String action) {

    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    String targetUrl = null;

    try {
      DiscoverableItem item = discoveryManager.getNotification(sourceId);
      String outcomeDefExtStrId = sourceId.getParentPk1ExternalString();
      // Built before the branch, but used only by the two grading branches.
      Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      Id courseId = item.getCourseId();

      // With no outcome definition id, every action goes to the Grade Center instead of the
      // attempt or blog.
      if (StringUtil.isEmpty(outcomeDefExtStrId)) {
        targetUrl = NautilusUtils.getGradeCenterUrl(courseId, false);

      } else if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey())) {
        // The specific and general grade actions ("GBSAA" and "GBAA") lead to the same attempt
        // URL.
        targetUrl = getAttemptReturnUrl(courseId, attemptId);

      } else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey())) {
        // The attempt has to be loaded, because the group grading URL needs its group attempt id
        // as well as the attempt.
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attempt.getGroupAttemptId();
        targetUrl = getGroupAttemptReturnUrl(courseId, attempt, groupAttemptId);

      } else if (action.equals(VIEW_ITEM_ACTION.getActionKey()) || action.equals(VIEW_GROUP_ITEM_ACTION.getActionKey())) {
        // Passes the raw pk1 string on, and getToolReturnUrl parses it back into an attempt Id.
        targetUrl = getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, false);
      }

      // Stays null when the action key matched none of the six keys.
      return targetUrl;
    } catch (Exception e) {
      String message = "Blog Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      // The original exception goes along as the cause so callers can see the underlying failure.
      throw new NotificationException(message, e);
    }

  }

  /**
   * Same dispatch as handleActorAction, but the course and source ids come straight from the event
   * info. There is no notification lookup and no empty-outcome check sending the user to the Grade
   * Center.
   */
  @Override
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action) {

    String targetUrl = null;

    try {

      // The source id's pk1 is taken to be the attempt's pk1 in every branch.
      String sourcePk1 = BaseSourceId.getPk1ExternalString(eventInfo.getSourceId());
      Id courseId = eventInfo.getCourseId();

      if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey())) {
        targetUrl = getAttemptReturnUrl(courseId, Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1));

      } else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey())) {
        Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1);
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attempt.getGroupAttemptId();
        // eventInfo.getCourseId() is the same value held in courseId.
        targetUrl = getGroupAttemptReturnUrl(eventInfo.getCourseId(), attempt, groupAttemptId);

      } else if (action.equals(VIEW_ITEM_ACTION.getActionKey()) || action.equals(VIEW_GROUP_ITEM_ACTION.getActionKey())) {
        targetUrl = getToolReturnUrl(sourcePk1, courseId, false);
      }

      return targetUrl;
    } catch (Exception e) {
      String message = "Blog Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }
  }

  @Override
  public CourseNavigationApplicationType getParentTool() {
    return PARENT_TOOL;
  }

  /**
   * Load events.
   * 
   * @return the array list< nautilus event>
   */
  private static ArrayList<NautilusEvent> loadEvents() {
    // Builds exactly two events in a fixed order: individual attempt, then group attempt.
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();
    // Distributor messages are keyed by event name, so each event picks its own list with get,
    // which gives null if no messages were loaded for that name.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);

    // create the following events: attempt available and group attempt available
    events.add(new NautilusEvent(BLOG_ATTEMPT_AVAIL_EVENT, "event." + BLOG_ATTEMPT_AVAIL_EVENT, "event.description." + BLOG_ATTEMPT_AVAIL_EVENT,
        messages.get(BLOG_ATTEMPT_AVAIL_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, BLOG_ATTEMPT_AVAIL_EVENT), NautilusUtils
            .getInstructorAndStudentRoles(), null, VIEW_ITEM_ACTION, false, null, new NautilusAction[] { GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GRADE_SPECIFIC_ATTEMPT_ACTION }));

    // Differs from the individual event in passing "BL_ATTEMPT" where that one passes null. It
    // also passes an array holding VIEW_GROUP_ITEM_ACTION where that one passes null, and uses the
    // group grade actions. Resource keys follow the same pattern, for example
    // "event.BL_GR_ATTEMPT".
    events.add(new NautilusEvent(GROUP_BLOG_ATTEMPT_AVAIL_EVENT, "event." + GROUP_BLOG_ATTEMPT_AVAIL_EVENT, "event.description."
        + GROUP_BLOG_ATTEMPT_AVAIL_EVENT, messages.get(GROUP_BLOG_ATTEMPT_AVAIL_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, GROUP_BLOG_ATTEMPT_AVAIL_EVENT), NautilusUtils
        .getInstructorAndStudentRoles(), BLOG_ATTEMPT_AVAIL_EVENT, VIEW_GROUP_ITEM_ACTION, false, new NautilusAction[] { VIEW_GROUP_ITEM_ACTION },
        new NautilusAction[] { GROUP_GRADE_ATTEMPT_ACTION }, new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION }));

    // The list is handed to DiscoverableModuleCharacteristics by the holder class.
    return events;
  }

  /**
   * The blog event callbacks below take no action, so creating or editing blogs, entries or
   * comments raises no notification here.
   */
  @Override
  public void handleBlogCreated(Blog blog) {}

  @Override
  public void handleBlogUpdated(Blog blog) {}

  @Override
  public void handleBlogEntryCreated(Blog blog, BlogEntry blogEntry, Id posterId) {}

  @Override
  public void handleBlogEntryUpdated(Blog blog, BlogEntry blogEntry, Id posterId) {}

  @Override
  public void handleBlogCommentCreated(Blog blog, BlogEntry blogEntry, BlogEntryComment comment, Id posterId) {}

}
