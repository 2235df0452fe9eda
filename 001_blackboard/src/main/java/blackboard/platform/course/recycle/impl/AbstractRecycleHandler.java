package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Base of the handlers that empty one area (component) of a course: the subclass removes the data in
 * {@link #execute()} and moves the area's folder of the course to the recycle bin.
 */
public abstract class AbstractRecycleHandler
{
  protected final Course _course;

  /**
   * The course is fixed for the life of the handler.
   */
  protected AbstractRecycleHandler( Course course )
  {
    _course = course;
  }

  /**
   * Removes the component's data from the course.
   */
  public abstract void execute();

  /**
   * Moves the named folder of the course's file area to the recycle bin; a missing folder is skipped.
   */
  protected void recycleDir( String dirName ) throws FileSystemException, IOException
  {
    // dirName is resolved relative to the course's root folder in the file manager for course
    // data.
    File root = FileSystemServiceFactory.getInstance().getFileManager( Course.DATA_TYPE ).getRootDirectory( _course.getId() );
    File dir = new File( root, dirName );
    // Skipping a missing folder means a component with no files does not fail, and a second
    // recycle run finds nothing to move.
    if ( dir.exists() )
    {
      FileUtil.recycle( dir );
    }
  }
}
