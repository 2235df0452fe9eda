package blackboard.platform.dataintegration.mapping;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 *
 * <p>
 * This class is a factory to provide implementation of a single clone execution.
 * </p>
 */
public class CourseCloneFactory
{
  /**
   * Creates and return a new instance of CourseCloneExecutor.
   *
   * @return new instance of CourseCloneExecutor
   */
  public static CourseCloneExecutor getInstance()
  {
    try
    {
      // lookup the course site persister
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The executor is the persister registered under this name; a persister that does not
      // implement CourseCloneExecutor fails the cast here.
      return (CourseCloneExecutor) pm.getPersister("CourseSitePersister");
    }
    catch (Exception exc)
    {
      // Any failure, lookup or cast, is logged and rethrown unchecked, so callers never receive
      // null.
      LogServiceFactory.getInstance().logError(
          "Error creating new instance of blackboard.admin.persist.course.impl.CourseSiteDbPersister.", exc);
      throw new PersistenceRuntimeException(exc);
    }
  }
}
