/*
 * Removes a course's user uploads. execute calls the stored procedure course_user_uploads_rm with
 * the course id bound through a fixed id mapping, then recycles the "uploads" directory. The
 * procedure runs first, so a persistence failure leaves the directory untouched. Checked
 * exceptions are rethrown unchecked.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.io.IOException;

public class DropboxRecycleHandler extends AbstractRecycleHandler
{
  private static final String DROPBOX_DIR = "uploads"; //$NON-NLS-1$

  /**
   * Binds the courseId input to column crsmain_pk1 for the Course data type. It is built once and
   * shared by every call to execute.
   */
  static private final Mapping COURSE_ID_MAPPING = new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      Mapping.Use.NONE, Mapping.Use.NONE, false);

  public DropboxRecycleHandler(Course course)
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
      SimpleProcedureQuery query = new SimpleProcedureQuery("course_user_uploads_rm");
      query.addInputParameter(COURSE_ID_MAPPING, _course.getId());
      query.run();

      recycleDir(DROPBOX_DIR);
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
