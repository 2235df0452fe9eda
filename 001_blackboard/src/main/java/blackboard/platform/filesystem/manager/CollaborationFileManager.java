package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * Locations of collaboration (virtual classroom) files: "&lt;VI data&gt;/collab/&lt;session id&gt;",
 * with shared documents in "&lt;VI data&gt;/collab/docs".
 */
public class CollaborationFileManager extends AbstractFileManager
{
  private static final String DIR = "collab";

  private File getCollabRoot() throws FileSystemException
  {
    // Collaboration files are not tied to a course; they sit directly under the VI data directory.
    return new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), DIR);
  }

  /** @return the shared collaboration documents folder, created if missing */
  public File getCollabDocDirectory() throws IOException
  {
    File dir;
    try
    {
      dir = new File(getCollabRoot(), "docs");
    }
    catch (FileSystemException e)
    {
      // Wrapped so callers handle only IOException; the original exception is kept as the cause.
      throw new IOException(e.getMessage(), e);
    }
    // isDirectory is checked first because mkdirs also returns false when the folder already
    // exists. Only a folder that is still missing is an error, e.g. when a plain file has that
    // name.
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("Cannot create " + dir);
    }
    return dir;
  }

  @Override
  public File getRootDirectory(Id sessionId) throws FileSystemException
  {
    return new File(getCollabRoot(), sessionId.toExternalString());
  }

  @Override
  public String getWebRootDirectory(Id sessionId) throws FileSystemException
  {
    // Absolute web path starting at "/collab", not below a course web root, matching the file
    // layout above.
    return '/' + DIR + '/' + sessionId.toExternalString() + '/';
  }
}
