/*
 * Turns graded discussion forum activity into notifications and resolves the links those
 * notifications open. Its two events, a single attempt and a group attempt, are built once by
 * loadEvents and cached through CharacteristicsHolder. DiscussionEventManager calls getGroupId to
 * choose between the group and plain forum paths, and both needs-grading variants end in the same
 * inherited handleItemNeedsGrading. When a user acts on a notification, handleActorAction or
 * handleNotificationAction maps the action key to a grading or forum URL. The forum is resolved
 * from the attempt through its grade detail, gradable item and forum registry entry.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.nautilus.BaseInteractiveToolDiscoverableModule;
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
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Notification module for discussion forums.
 */
public class NautilusDiscussionForumModule extends BaseInteractiveToolDiscoverableModule implements ForumEventHandler
{
  /**
   * Source type code; it is also the key passed to loadDistributorMessages and
   * getEmailDigestMessage when the events are built.
   */
  public static final String NAUTILUS_SOURCE_TYPE = "DF";

  public static final String BUNDLE_NAME = "discussion_board";

  public static final String GROUP_ITEM = "_GR";

  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.DISCUSSION_BOARD;

  /**
   * Source description for this module, combining the source type, its name key and the discussion
   * board as parent tool.
   */
  private static final NautilusSource sourceInfo = new NautilusSource(NAUTILUS_SOURCE_TYPE, "module.name.forum", PARENT_TOOL);
  
  /**
   * These event names are repeated as string literals in loadEvents, so a change here must be made
   * there as well.
   */
  public static final String FORUM_ATTEMPT_AVAIL_EVENT = "DF_ATTEMPT";
  public static final String GROUP_FORUM_ATTEMPT_AVAIL_EVENT = "DF_GR_ATTEMPT";

  /**
   * Plain and group view actions share a label but keep distinct keys; the action handlers treat
   * both keys the same and open the forum's thread list.
   */
  private static final NautilusAction VIEW_FORUM_ACTION = new NautilusAction("VFA", "action.view", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction VIEW_GROUP_FORUM_ACTION = new NautilusAction("VGFA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /**
   * There are four grade actions. The plain pair opens a single attempt, while the group pair
   * loads the attempt first to reach its group attempt. Within each pair, the general and the
   * specific key take the same branch in the action handlers.
   */
  private static final NautilusAction GRADE_ATTEMPT_ACTION = new NautilusAction("GFAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GFSAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GROUP_GRADE_ATTEMPT_ACTION = new NautilusAction("GGFAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GGFSAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);

  private static final String OUTCOME_DEFINITION_CATEGORY = "Discussion.name";
 
  /**
   * Lazy holder: the JVM initializes this class on its first use, so loadEvents runs once, on the
   * first getCharacteristics call, and class initialization makes that one-time build safe across
   * threads.
   */
  private static class CharacteristicsHolder
  {
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(NautilusDiscussionForumModule.loadEvents());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    final DiscoverableModuleCharacteristics characteristics = CharacteristicsHolder._characteristics;
    return characteristics;
  }

  /**
   * Same name as the first event built in loadEvents.
   */
  @Override
  public String getAttemptEvent()
  {
    return FORUM_ATTEMPT_AVAIL_EVENT;
  }
  
  @Override
  public String getGroupAttemptEvent()
  {
    return GROUP_FORUM_ATTEMPT_AVAIL_EVENT;
  }
  
  @Override
  public String getOutcomeDefinitionCategory()
  {
    return OUTCOME_DEFINITION_CATEGORY;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSourceType()
  {
    return NAUTILUS_SOURCE_TYPE;
  }

  /**
   * Handle action
   * @param sourceId
   * @param userId
   * @param action
   * @return url
   */
  public String handleActorAction(final SourceId sourceId, final Id userId, final String action)
  {
    // Maps an action chosen on a stored notification to a URL. The source id carries the attempt
    // pk1 and, as its parent, the gradable item pk1, and the notification supplies the course. An
    // action key that matches no branch leaves the result null. Any failure, including a lookup
    // error, is logged and rethrown as NotificationException.
    final DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    String targetUrl = null;

    try
    {
      // get course id and source item pk1
      final DiscoverableItem item = discoveryManager.getNotification(sourceId);
      final String outcomeDefExtStrId = sourceId.getParentPk1ExternalString();
      final Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      final Id courseId = item.getCourseId();
      // With no parent grade item there is no attempt to open, so the user is sent to the Grade
      // Center whatever the action.
      if (StringUtil.isEmpty(outcomeDefExtStrId))
      {
        // no parent grade item: go to the Grade Center
        targetUrl = NautilusUtils.getGradeCenterUrl(courseId, false);
      }
      else if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        // grade this attempt
        targetUrl = getAttemptReturnUrl(courseId, attemptId);
      }
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        // grade group attempt
        final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        // The group URL needs both the member's attempt and the group attempt id it belongs to, so
        // the attempt is loaded here rather than used by id alone.
        final Id groupAttemptId = attempt.getGroupAttemptId();
        targetUrl = getGroupAttemptReturnUrl(courseId, attempt, groupAttemptId);
      }
      else if (action.equals(VIEW_FORUM_ACTION.getActionKey()) || action.equals(VIEW_GROUP_FORUM_ACTION.getActionKey()))
      {
        // view forum
        targetUrl = getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, false);
      }
    }
    catch (final Exception e)
    {
      final String message = "Discussion Forum Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }

    return targetUrl;
  }
  
  /**
   * Handle action
   * @param eventInfo
   * @param actorType
   * @param action
   * @return url
   */
  public String handleNotificationAction(final NotificationEventInfo eventInfo, final NotificationItemRecipient.Type actorType, final String action)
  {
    // Same mapping as handleActorAction, but driven by the event info: the source id's pk1 is the
    // attempt and the course comes from the event. There is no Grade Center fallback here, so an
    // unmatched action returns null.
    String targetUrl = null;

    try
    {
      final String sourcePk1 = BaseSourceId.getPk1ExternalString(eventInfo.getSourceId());
      final Id courseId = eventInfo.getCourseId();
      if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        // grade this attempt
        targetUrl = getAttemptReturnUrl(courseId, Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1));
      }
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        // grade group attempt
        final Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1);
        final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        final Id groupAttemptId = attempt.getGroupAttemptId();
        targetUrl = getGroupAttemptReturnUrl(eventInfo.getCourseId(), attempt, groupAttemptId);
      }
      else if (action.equals(VIEW_FORUM_ACTION.getActionKey()) || action.equals(VIEW_GROUP_FORUM_ACTION.getActionKey()))
      {
        // The attempt pk1 is passed on, and getToolReturnUrl derives the forum from that attempt.
        targetUrl = getToolReturnUrl(sourcePk1, courseId, false);
      }
    }
    catch (final Exception e)
    {
      final String message = "Discussion Forum Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }

    return targetUrl;
  }  
 
  /**
   * Builds the forum thread-list URL from an attempt id string. getForum walks from the attempt to
   * its forum, and the forum's own id and its conference id both go into the query. Both callers
   * here pass inFrameset as false; true wraps the link through FramesetUtil for the default tab.
   */
  public String getToolReturnUrl(final String attemptDetailIdStr, final Id courseId, boolean inFrameset) throws PersistenceException
  {
    Id attemptDetailId = Id.generateId(AttemptDetail.DATA_TYPE, attemptDetailIdStr);
    final Forum forum = getForum(attemptDetailId);
    
    String itemLink = "/webapps/discussionboard/do/forum?action=list_threads" +
        "&nav=discussion_board_entry" +
        "&course_id=" + courseId.getExternalString() +
        "&forum_id=" + forum.getId().toExternalString() +
        "&conf_id=" + forum.getConferenceId().toExternalString();
    
    if(inFrameset)
    {
      itemLink = FramesetUtil.getDefaultTabUrl(itemLink);
    }
    return itemLink;
  }
  
  /**
   * Helper utility used to create the events for this source type.
   * @return list of events
   */
  private static ArrayList<NautilusEvent> loadEvents()
  {
    final ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

    final HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);
    
    // Single-attempt event: opens the forum by default and offers the grading actions. messages is
    // keyed by event name, so a literal that is missing from the map gives this event null
    // messages.
    events.add(new NautilusEvent("DF_ATTEMPT", "event.DF_ATTEMPT", "event.description.DF_ATTEMPT", 
        messages.get("DF_ATTEMPT"), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, "DF_ATTEMPT"),
        NautilusUtils.getInstructorAndStudentRoles(), null, VIEW_FORUM_ACTION,
        false, null, new NautilusAction[] { GRADE_ATTEMPT_ACTION }, new NautilusAction[] { GRADE_SPECIFIC_ATTEMPT_ACTION }));
    // Group variant: it names DF_ATTEMPT where the plain event passes null, and it lists the group
    // view action and the group grade actions in place of the plain ones.
    events.add(new NautilusEvent("DF_GR_ATTEMPT", "event.DF_GR_ATTEMPT", "event.description.DF_GR_ATTEMPT", 
        messages.get("DF_GR_ATTEMPT"), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, "DF_GR_ATTEMPT"),
        NautilusUtils.getInstructorAndStudentRoles(), "DF_ATTEMPT", VIEW_GROUP_FORUM_ACTION,
        false, new NautilusAction[] { VIEW_GROUP_FORUM_ACTION }, new NautilusAction[] { GROUP_GRADE_ATTEMPT_ACTION }, new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION }));
    
    return events;
  }
  
  /**
   * Returns the group id of the forum's conference when that conference is of group type,
   * otherwise null. DiscussionEventManager passes the result to Id.isValid to choose the group or
   * plain forum path. Any failure, not only a persistence error, is logged and rethrown as
   * NotificationException.
   */
  @Override
  public Id getGroupId(String linkId, Id courseId)
  {
    Id groupId = null;
    final Forum forum;
    try
    {
      forum = getForum(linkId, courseId);
      final Conference conference = ConferenceDbLoader.Default.getInstance().loadById(forum.getConferenceId());
      if(Conference.Type.GROUP.equals(conference.getType()))
      {
        groupId = conference.getGroupId();
      }
    }
    catch (Exception pe)
    {
      final String msg = "Discussion Forum Module: Error loading group id for linkId: [" + 
            linkId + "] and course id: [" + courseId.toExternalString() + "].";
      NautilusToolbox.logError(msg, pe);
      throw new NotificationException(msg, pe);
    }
      
    return groupId;
  }
  
  /**
   * Resolves an attempt to its forum in four loads: the attempt, its grade detail, that grade's
   * gradable item, then the forum found by the item's link id and course. Returns null, after a
   * debug log, when the item's score provider handle is not the discussion board one.
   */
  private Forum getForum(Id attemptDetailId)
  {
    final AttemptDetail attempt;
    final Forum forum;
    
    try
    {
      attempt = AttemptDAO.get().loadById(attemptDetailId);
      final GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
      final GradableItem gradableItem = GradableItemDAO.get().loadById(gradeDetail.getGradableItemId());
      final ScoreProvider scoreProvider = gradableItem.getScoreProvider();

      if(ScoreProvider.DISCUSSION_BOARD.equals(scoreProvider.getHandle()))
      {
        forum = getForum(gradableItem.getLinkId(), gradableItem.getCourseId());
      }
      else
      {
        forum = null;
        NautilusToolbox.logDebug("Failed to load for forum for courseId: [" + 
            gradableItem.getCourseId().toExternalString() + "], linkId: [ " + 
            gradableItem.getLinkId() + "] due to invalid score provider handler: " + 
            scoreProvider.getHandle());
      }
    }
    catch(final PersistenceException pe)
    {
      final String msg = "Discussion Forum Module: Error loading forum for attemptDetailId: [" + 
          attemptDetailId + "].";
      NautilusToolbox.logError(msg, pe);
      throw new NotificationException(msg, pe);
    }
    
    return forum;
  }

  /**
   * Loads the forum registered for the given grade link in the course.
   */
  private Forum getForum(final String linkId, final Id courseId)
  {
    final ForumRegistryEntry fre;
    final Forum forum;
    
    try
    {
      // The forum registry entry keyed FORUM_GRADE_HANDLE for this course and link id names the
      // forum. Only PersistenceException is wrapped here, so other failures propagate unchanged.
      fre = ForumRegistryEntryDbLoader.Default.getInstance().loadByLinkRefIdAndKey(
          "FORUM_GRADE_HANDLE", courseId,  linkId);
      forum = ForumDbLoader.Default.getInstance().loadById(fre.getForumId());
    }
    catch(final PersistenceException pe)
    {
      final String msg = "Discussion Forum Module: Error loading forum for linkId: [" + 
          linkId + "] and course id: [" + courseId.toExternalString() + "].";
      NautilusToolbox.logError(msg, pe);
      throw new NotificationException(msg, pe);
    }
    return forum;
  }
  
  /**
   * Group attempts go through the same handleItemNeedsGrading as single ones.
   */
  @Override
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership)
  {
    handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }
  
  /**
   * No action to take for forum creation in this module.
   */
  @Override
  public void processForumCreated(Id userId, Id courseId, Forum forum)
  {
    //no-op
  }
  
  /**
   * No action to take for subscribes in this module.
   */
  @Override
  public void processForumSubscribed(Id userId, Id courseId, Forum forum) 
  {
    //no-op
  }
  
  /**
   * No action to take for unsubscribes in this module.
   */
  @Override
  public void processForumUnsubscribed(Id userId, Id courseId, Forum forum)
  {
    //no-op
  }
  
}
