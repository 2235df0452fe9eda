/*
 * Lazily creates one shared CourseCloneQueueOperationHandler by loading its implementation class
 * reflectively; getInstance is synchronized so concurrent first calls cannot create two instances.
 */
package blackboard.data.course;

import blackboard.platform.log.LogServiceFactory;

/**
 * <p>Creates instance of CourseCloneQueueOperationHandler</p>
 *
 */
public class CourseCloneQueueOperationHandlerFactory
{
  private static CourseCloneQueueOperationHandler _instance = null;
  
  public synchronized static CourseCloneQueueOperationHandler getInstance()
  {
    if(null == _instance)
    {
      try
      {
        _instance = (CourseCloneQueueOperationHandler)Class.forName("blackboard.cms.cxutil.CourseCloneQueueOperationHandlerImpl").newInstance();
      }
      catch (Exception ex)
      { 
        // The error is only logged, so getInstance returns null here and the next call tries the
        // load again.
        LogServiceFactory.getInstance().logError("Error creating new instance of blackboard.cms.cxutil.CourseCloneQueueOperationHandlerImpl.", ex);
      }
    }
    
    return _instance;
  }
}
