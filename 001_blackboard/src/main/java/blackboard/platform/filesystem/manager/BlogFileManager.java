package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Locations of blog and journal files, under the course area: "&lt;course root&gt;/blogs/&lt;object id&gt;".
 */
public class BlogFileManager extends AbstractFileManager
{
  private static final String DIR = "blogs";

  /**
   * Web path of one object's blog folder: the course web root plus "blogs/<id>/". The trailing '/'
   * lets a file name be appended directly.
   */
  public String getWebRootDirectory(Id courseId, Id objectId) throws FileSystemException
  {
    return getCourseFileManager().getWebRootDirectory(courseId) + DIR + '/' + objectId.getExternalString() + '/';
  }

  public File getRootDirectory(Id courseId, Id objectId) throws FileSystemException
  {
    // File form of the same location, built from the course's file root rather than its web root.
    return new File(new File(getCourseFileManager().getRootDirectory(courseId), DIR), objectId.toExternalString());
  }


  /** @return the folder of one blog entry's files: "&lt;blog root&gt;/post/&lt;entry id&gt;" */
  public File getBlogEntryDirectory(Id courseId, BlogEntry entry) throws FileSystemException
  {
    // Entries are placed under the folder of their own blog (entry.getBlogId()), so all entries of
    // one blog share that blog's folder.
    return new File(new File(getRootDirectory(courseId, entry.getBlogId()), "post"), entry.getId().toExternalString());
  }
}
