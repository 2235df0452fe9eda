package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * This FileManager implementation manages the directories pertaining to a module.
 * 
 * 
 */
@PublicAPI
public class ModuleFileManager extends AbstractFileManager
{
  /**
   * Returns the module directory associated with a given module
   * 
   * @param id a module Id
   * @return a File object pointing to a module directory
   * @throws FileSystemException directory structure is invalid
   */
  @Override
  public File getRootDirectory(Id id) throws FileSystemException
  {
    try
    {
      // The trailing separator is dropped by File; the folder is created on every lookup.
      String idDir = "modules" +
        File.separatorChar + id.toExternalString() + File.separatorChar;

      File fModuleDir = new File(FileSystemServiceFactory.getInstance()
          .getVIDataDirectory(), idDir);
      FileUtilEx.mkdirs(fModuleDir);
      return fModuleDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

  @Override
  public String getWebRootDirectory(Id id) throws FileSystemException
  {
    try
    {
      // The leading char '/' plus a String concatenates as text, e.g. "/modules/<external id>/".
      String strWebModuleDir = '/' + "modules" + '/'
          + id.toExternalString() + '/';

      return strWebModuleDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }
}
