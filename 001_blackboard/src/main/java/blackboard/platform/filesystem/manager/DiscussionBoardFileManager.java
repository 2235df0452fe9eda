package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Locations of discussion board message attachments, under the course area: "&lt;course root&gt;/db/&lt;object id&gt;".
 */
public class DiscussionBoardFileManager extends AbstractFileManager
{
  private static final String DIR = "db";

  /**
   * Attachments share the course area with "content" and "blogs". The web path ends with '/' so a
   * file name can follow.
   */
  public String getWebRootDirectory(Id courseId, Id objectId) throws FileSystemException
  {
    return getCourseFileManager().getWebRootDirectory(courseId) + DIR + '/' + objectId.getExternalString() + '/';
  }

  public File getRootDirectory(Id courseId, Id objectId) throws FileSystemException
  {
    // File form of the same location under the course's file root.
    return new File(new File(getCourseFileManager().getRootDirectory(courseId), DIR), objectId.toExternalString());
  }

}
