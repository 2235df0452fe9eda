package blackboard.platform.batch.enroll;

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

import java.util.Set;

/**
 * Post-processing of batch enrollments: once the enrollments of some courses are committed, the
 * group-based grade center data of those courses is brought in line with the new memberships.
 * The work is handed to a message queue so the batch does not wait for it.
 */
public class PostBatchEnrollMessageHandler implements MessageQueueHandler
{
  public static final String QUEUE_NAME = "postBatchEnroll";
  private static final String KEY_COURSE_IDS = "courseIds";

  /**
   * Submits the post-enrollment work for the courses.
   *
   * @param courseIds external ids of the courses whose enrollments changed
   * @param queued true to run the work through the message queue; false (or no queue available)
   *          runs it at once
   */
  public static void submit( Set<String> courseIds, boolean queued )
  {
    // For a null or empty set, nothing is queued or processed.
    if ( courseIds == null || courseIds.isEmpty() )
    {
      return;
    }
    // The ids travel as one comma-joined string. For example, {c1, c2} becomes "c1,c2", and
    // process splits it back.
    String ids = String.join( ",", courseIds );
    if ( queued )
    {
      try
      {
        MessageQueueService service = (MessageQueueService) BbServiceManager.safeLookupService( MessageQueueService.class );
        MessageQueue queue = service.getQueue( QUEUE_NAME );
        // The class lock keeps two concurrent submits from both installing a handler on the queue.
        synchronized ( PostBatchEnrollMessageHandler.class )
        {
          if ( !queue.getHasMessageHandler() )
          {
            queue.setMessageHandler( new PostBatchEnrollMessageHandler() );
          }
        }
        MessageQueueMessage message = new ActiveMQMessageQueueMessage();
        message.set( KEY_COURSE_IDS, ids );
        queue.sendMessage( message );
        return;
      }
      catch ( Exception e )
      {
        // Any failure in the lookup, registration or send falls back to processing in the caller's
        // thread.
        LogServiceFactory.getInstance().logWarning( "Post batch enrollment queue unavailable; processing now", e );
      }
    }
    process( ids );
  }

  @Override
  public void onMessage( MessageQueueMessage message ) throws Exception
  {
    // The queue calls this for each message, passing the string that submit built.
    process( (String) message.get( KEY_COURSE_IDS ) );
  }

  /** Updates the group attendance of every group of each course in the comma separated list. */
  private static void process( String courseIds )
  {
    for ( String courseId : courseIds.split( "," ) )
    {
      try
      {
        Id crsId = Id.generateId( Course.DATA_TYPE, courseId );
        // Every group of the course is updated, with one call per group.
        JdbcQueryHelper q = JdbcQueryHelper.get( "select pk1 from groups where crsmain_pk1 = ?" ).setParameters( crsId );
        for ( Id groupId : q.getAllIds( Group.DATA_TYPE ) )
        {
          GroupAssignmentManagerFactory.getInstance().updateGradeCenterAttendanceOnGroupEnrollmentChange( groupId );
        }
      }
      catch ( Exception e )
      {
        // One failing course does not stop the others.
        LogServiceFactory.getInstance().logError( "Post batch enrollment processing failed for course " + courseId, e );
      }
    }
  }
}
