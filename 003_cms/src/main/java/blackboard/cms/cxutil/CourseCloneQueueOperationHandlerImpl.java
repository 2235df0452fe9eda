package blackboard.cms.cxutil;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCloneQueueOperationHandler;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig.CloneOptions;
import blackboard.platform.dataintegration.mapping.CourseCloneFactory;
import blackboard.platform.dataintegration.mapping.impl.CourseCloneConfigImpl;

/**
 * Queues exact course copies through the course clone executor (the course site persister), which
 * runs them later as queued tasks.
 */
public class CourseCloneQueueOperationHandlerImpl implements CourseCloneQueueOperationHandler
{
  /**
   * Queues an exact copy of originalCourse into newCourse. With copyContent the links to the
   * course's content system items are copied together with the registered files they point to;
   * without it only the links are kept.
   */
  public void queueExactCopyCloneTask( Course originalCourse, Course newCourse, boolean copyContent )
  {
    CourseCloneConfigImpl config = new CourseCloneConfigImpl();
    // An exact copy is requested for every call; only the handling of course file links varies
    // with copyContent.
    config.setExactCopy( true );
    config.setCopyLinksToCourseFiles( copyContent ? CloneOptions.LINKS_AND_REGISTERED : CloneOptions.LINKS );
    // Only queues the clone and returns; the copy runs later as a queued task. Both courses are
    // passed by batch uid, not as loaded objects.
    CourseCloneFactory.getInstance().queuedClone( originalCourse.getBatchUid(), newCourse.getBatchUid(), config );
  }
}
