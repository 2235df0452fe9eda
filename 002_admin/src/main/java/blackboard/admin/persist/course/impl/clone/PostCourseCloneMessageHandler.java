package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.BbServiceManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueService;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQMessageQueueMessage;

/**
 * Work that follows a finished course copy: when groups were copied, the group-based grade center
 * attendance of every group of the target course is brought in line with its memberships. The
 * work is handed to a message queue so the copy does not wait for it.
 */
public class PostCourseCloneMessageHandler implements MessageQueueHandler
{
  public static final String QUEUE_NAME = "postCourseClone";
  private static final String KEY_SOURCE_ID = "srcCourseId";
  private static final String KEY_TARGET_ID = "tgtCourseId";

  /**
   * Submits the post-copy work of a copy from the source to the target course; nothing is done
   * when the configuration did not include the groups. Without a message queue it runs at once.
   */
  public static void submit(Id srcCourseId, Id tgtCourseId, CloneConfig cfg)
  {
    // Only a copy that included groups has group attendance to update.
    if(!cfg.isAreaIncluded(CloneConfig.Area.GROUP))
      return;
    try
    {
      MessageQueueService service = (MessageQueueService) BbServiceManager.safeLookupService(MessageQueueService.class);
      MessageQueue queue = service.getQueue(QUEUE_NAME);
      // Registers the handler at most once, even when several copies submit at the same time.
      synchronized(PostCourseCloneMessageHandler.class)
      {
        if(!queue.getHasMessageHandler())
          queue.setMessageHandler(new PostCourseCloneMessageHandler());
      }
      MessageQueueMessage message = new ActiveMQMessageQueueMessage();
      message.set(KEY_SOURCE_ID, srcCourseId.toExternalString());
      message.set(KEY_TARGET_ID, tgtCourseId.toExternalString());
      queue.sendMessage(message);
      // Once the message is sent, the work happens in onMessage on the queue's side.
      return;
    }
    catch(Exception e)
    {
      // Any failure in the lookup, the registration or the send falls through to running the work
      // on this thread.
      LogServiceFactory.getInstance().logWarning("Post course copy queue unavailable; processing now", e);
    }
    process(srcCourseId.toExternalString(), tgtCourseId.toExternalString());
  }

  @Override
  public void onMessage(MessageQueueMessage message) throws Exception
  {
    // The ids arrive as the external strings set in submit. The source id is used only in the
    // error log.
    process((String) message.get(KEY_SOURCE_ID), (String) message.get(KEY_TARGET_ID));
  }

  /** Updates the group attendance of every group of the target course. */
  private static void process(String srcCourseId, String tgtCourseId)
  {
    try
    {
      Id crsId = Id.generateId(Course.DATA_TYPE, tgtCourseId);
      // Every group of the target course is updated, whether or not it came from the copy.
      JdbcQueryHelper q = JdbcQueryHelper.get("select pk1 from groups where crsmain_pk1 = ?").setParameters(crsId);
      for(Id groupId : q.getAllIds(Group.DATA_TYPE))
        GroupAssignmentManagerFactory.getInstance().updateGradeCenterAttendanceOnGroupEnrollmentChange(groupId);
    }
    catch(Exception e)
    {
      // Failures are logged and not thrown, so a queue message or copy is never failed by this
      // step.
      LogServiceFactory.getInstance().logError("Post course copy processing failed for the copy of course " + srcCourseId + " to " + tgtCourseId, e);
    }
  }
}
