package blackboard.admin.persist.course.impl;

import blackboard.admin.persist.course.CourseEventListener;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.util.Collection;

/**
 * Post Course Creation extension point
 */
public class PostCourseCreateOperation
    extends BaseQueuedOperation {

  /**
   * {@inheritDoc}
   *
   * @return
   *          false - do not send emails to Admin user.
   */
  public boolean isEmailEnabled()
  {
    return false;
  }

  /**
   * The unique type code for this operation.
   */
  @Override
  public String getTypeCode()
  {
    return "N";
  }

  /**
   *
   * @return
   *          The display name for this operation.
   */
  public String getDisplayName()
  {
    // Display text comes from the "platform" bundle, so it follows the user's locale.
    return BundleUtil.getMessage("platform", "platform.queuetask.type.course-create");
  }
  
  /**
   * Invoke blackboard.admin.persist.course.CourseEventListener extension point
   * 
   * @return <br>
   *         The execution status.<br>
   *         "create.msg.post.operation.successful" if successful<br>
   *         "create.msg.post.operation.error" if it encountered any errors
   */
  public String execute()
  {
    // Stays successful unless some listener throws.
    String results = "create.msg.post.operation.successful";
    try
    {
      // create course id from the task arguments
      Id courseId = Id.generateId(Course.DATA_TYPE, _task.getArguments());  
      // warn
      if(StringUtil.isEmpty(_task.getArguments())){
        // An empty argument still produces an id; a warning is logged and processing continues
        // with that id.
        LogServiceFactory.getInstance().logWarning("Course id was empty: " + courseId, new InstantiationException());
      }
      // load all course event listeners
      Collection<CourseEventListener> listeners = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.cmsadmin.postCreateCourseEventListener");
      // iterate through all listeners and trigger course created event
      for(CourseEventListener listener : listeners){
        // Each listener is isolated: one failing does not stop the rest, but the result is marked
        // as an error.
        try {
          listener.courseCreated(courseId);
        } catch(Throwable t) {
          LogServiceFactory.getInstance().logError("Error processing event handler", t);
          results = "create.msg.post.operation.error";
          // ThreadDeath is rethrown instead of being swallowed with the other throwables.
          ExceptionUtil.checkForThreadDeath(t);
        }
      }
      // Status is COMPLETE even when listeners failed; only the returned result string reports
      // those errors.
      _status = QueueTask.Status.COMPLETE;
    }
    catch(Throwable e)
    {
      LogServiceFactory.getInstance().logError("An error occurred during event processing " + _task);
      // Reached only if loading the id or the extensions fails. The results text stays
      // "successful", so the returned string does not reflect this failure.
      _status = QueueTask.Status.COMPLETE_ERRORS;
      ExceptionUtil.checkForThreadDeath(e);
    }
    // Returned as "copy|" plus the result key, e.g. "copy|create.msg.post.operation.error".
    return "copy|" + results;
  }

}
