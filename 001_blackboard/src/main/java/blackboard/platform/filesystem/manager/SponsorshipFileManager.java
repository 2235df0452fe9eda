package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * Handles the directories for a sponsorship data. Files for a sponsorship will be stored in a sub directory
 * named by the sponsor id under the sponsors directory:
 * <p/>
 * $VI/sponsors/<sponsorId>/
 */
@PublicAPI
public class SponsorshipFileManager extends AbstractFileManager
{
  public SponsorshipFileManager()
  {
    super();
  }

  /**
   * {@inheritDoc}
   */
  public String getWebRootDirectory(Id sponsorsId) throws FileSystemException
  {
    // Gives "/sponsors/<external id>/". A null sponsorsId surfaces as a FileSystemException, not a
    // NullPointerException.
    StringBuilder webSponsorsDir = new StringBuilder();
    try
    {
      // Build the web path for this sponsor
      webSponsorsDir.append('/');
      webSponsorsDir.append("sponsors");
      webSponsorsDir.append('/');
      // sponsorId directory...
      webSponsorsDir.append(sponsorsId.toExternalString());
      webSponsorsDir.append('/');
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.sponsors");
      throw new FileSystemException(errMsg, e);
    }

    return webSponsorsDir.toString();
  }

  /**
   * {@inheritDoc}
   */
  public File getRootDirectory(Id sponsorsId) throws FileSystemException
  {
    // The sponsor directory is created on every call, so callers always get an existing directory
    // or an exception.
    try
    {
      //$VI/sponsors/
      File fSponsorsDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "sponsors");
      //$VI/sponsors/<sponsorId>/
      fSponsorsDir = new File(fSponsorsDir, sponsorsId.toExternalString());
      FileUtilEx.mkdirs(fSponsorsDir);
      return fSponsorsDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.sponsors");
      throw new FileSystemException(errMsg, e);
    }
  }
}
