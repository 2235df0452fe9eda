/*
 * Maps an Id to its portfolio directory under the VI data directory, creating it on demand, and to
 * the matching web path; unprotected locations are always refused.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

public class PortfolioFileManager implements FileManager
{
  private static final String ROOT = "portfolio";

  public File getRootDirectory(Id id) throws FileSystemException
  {
    // Example: an Id whose external string is X resolves to <VI>/portfolio/X, matching the web
    // path /portfolio/X/.
    File f = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "portfolio"), id.getExternalString());
    FileUtilEx.mkdirs(f);
    return f;
  }

  public String getWebRootDirectory(Id id)
  {
    return "/portfolio/" + id.getExternalString() + '/';
  }

  public File getUnprotectedRootDirectory(Id id)
  {
    throw new IllegalAccessError();
  }

  public String getUnprotectedWebRootDirectory(Id id)
  {
    throw new IllegalAccessError();
  }
}
