/*
 * Deletes each staff information record of a course through the staff info persister, then
 * recycles the "staffinformation" directory. The loop stops at the first failed delete, and the
 * directory step is then skipped. Checked exceptions are rethrown unchecked.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;
import java.util.List;

public class StaffInformationRecycleHandler extends AbstractRecycleHandler
{

  public StaffInformationRecycleHandler(Course course)
  {
    super(course);
  }

  /**
   * {@inheritDoc}
   */
  public void execute()
  {
    try
    {
      StaffInfoDbPersister persister = StaffInfoDbPersister.Default.getInstance();

      // An empty list skips the loop, but the directory is still recycled.
      List<StaffInfo> siList = StaffInfoDbLoader.Default.getInstance().loadByCourseId(_course.getId());

      for( StaffInfo si : siList )
      {
        persister.deleteById(si.getId());
      }

      recycleDir("staffinformation"); //$NON-NLS-1$ 
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

}
