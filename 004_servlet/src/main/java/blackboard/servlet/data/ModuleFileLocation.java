/*
 * Points a file location at a portal module's storage. The module's web root becomes a full URL
 * built from the request, and its root directory becomes a canonical file path. If no module id is
 * given, or either location comes out empty, the inherited createTempLocation is called instead.
 */
package blackboard.servlet.data;

import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.portal.data.Module;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class ModuleFileLocation extends FileLocationImpl
{
  protected FileSystemService _fss = null;

  /**
   *  @param moduleId
   *  @param request      This request is needed to calculate the fully-qualified URL
   */
  public ModuleFileLocation(Id moduleId, HttpServletRequest request) 
      throws BbServiceException, FileSystemException, IOException
  {
    super(request);
    FileManager fileManager = FileSystemServiceFactory.getInstance().getFileManager(Module.DATA_TYPE);
    _fss = FileSystemServiceFactory.getInstance();
  
    if (moduleId != null && moduleId != Id.UNSET_ID)
    {
      String relWebLoc = fileManager.getWebRootDirectory(moduleId);
      // The request is needed to turn the relative web root into a fully qualified URL.
      _webLoc = UrlUtil.calculateFullUrl(_request, relWebLoc);
      _fileLoc = fileManager.getRootDirectory(moduleId).getCanonicalPath();
    }
    
    // if there is no file loc or web loc yet, create a temporary location
    if(StringUtil.isEmpty(_webLoc) || StringUtil.isEmpty(_fileLoc))
    {
      createTempLocation();
    }
  }

}
