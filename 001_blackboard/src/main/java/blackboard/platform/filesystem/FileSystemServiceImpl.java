package blackboard.platform.filesystem;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentarea.service.impl.DefaultSaveEmbeddedFilesStrategy;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base file system service. Provides methods for reading and writing files.
 */
public class FileSystemServiceImpl extends DeprecatedFileSystemService implements FileSystemService
{
  /**
   * Configuration key looked up in serviceInit to find the file that lists file managers to
   * register.
   */
  public static final String CONFIG_PARAM = "blackboard.service.filesystem.param.config";

  public static final char WEB_DELIMITER = '/';

  /**
   * Local install root; logs and docs live here, and it is the second root tried when mapping a
   * file into the recycle bin.
   */
  private File _blackboardDir;
  /**
   * Shared content root; every per-VI directory is built beneath it as vi/<bbUid>.
   */
  private File _blackboardSharedDir;

  private static final String TEMP_FILE_DIR = "bb_tmp";
  private static final String VI_STUB = "vi";
  /**
   * Keyed by DataType; empty when no configuration file is found, in which case getFileManager
   * returns null for every type.
   */
  private Map<DataType, FileManager> _fileManagers;

  /**
   * Builds the file manager registry. A missing or unreadable configuration file stops
   * initialisation quietly, leaving the registry empty. Each configured entry is registered on its
   * own, so one bad class name is logged and skipped without blocking the others.
   */
  public void serviceInit(ConfigurationService config)
  {
    _blackboardDir = config.getBlackboardDir();
    _blackboardSharedDir = config.getSharedContentDir();

    // Created before the configuration is read so the map is never null, even when the method
    // returns early.
    _fileManagers = new HashMap<DataType, FileManager>();
    List<FileManagerDescriptor> descriptors = null;
    File configFile = null;
    try {
      // Returns early when no file is configured or the file does not exist; only a parse or
      // lookup exception is logged.
      configFile = config.getConfiguredFile(CONFIG_PARAM, true);
      if (configFile == null || !configFile.exists()) {
        return;
      }
      descriptors = FileManagerDescriptor.parseConfigFile(configFile);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logDebug("config file not available", e);
      return;
    }
    for (FileManagerDescriptor descriptor : descriptors) {
      for (FileManagerDescriptor.DescriptorItem fileManager : descriptor.getDescriptorItemList()) {
        try {
          // Failures here are per entry: a bad class name or an instantiation error is logged as a
          // warning and the loop continues.
          registerFileManager(fileManager);
        } catch (Exception e) {
          LogServiceFactory.getInstance().logWarning("FileSystemService initialiation warning", e);
        }

      }
    }

  }

  public void serviceStartup() {}

  public Class<?> getServiceInterface()
  {
    return getClass();
  }

  public void serviceShutdown() {}

  /**
   * Uses the VI of the current request context, so callers must run inside a context.
   */
  private String getVirtualInstallationBbUid() throws PersistenceException
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    return getVirtualInstallationBbUid(cm.getContext().getVirtualInstallation());
  }

  private String getVirtualInstallationBbUid(VirtualInstallation vi)
  {
    return vi.getBbUid();
  }

  /**
   * Returns the VI data directory. This directory is the top-level directory for data from this VI.
   * 
   * @return the VI data directory
   * @throws FileSystemException
   *           if the dir cannot be created
   */
  public File getVIDataDirectory(VirtualInstallation vi) throws FileSystemException
  {
    try {
      // Layout is <shared>/vi/<bbUid>; mkdirs creates any missing parents, and any failure is
      // rethrown as FileSystemException with a bundle message.
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid(vi));
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the VI data directory. This directory is the top-level directory for data from this VI.
   * 
   * @return the VI data directory
   * @throws FileSystemException
   *           if the dir cannot be created
   */
  public File getVIDataDirectory() throws FileSystemException
  {
    try {
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid());
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns a system data directory under the VI data directory.
   * 
   * @return a system data directory
   * @throws FileSystemException
   *           if the dir cannot be created
   */
  public File getVISystemDataDirectory() throws FileSystemException
  {
    try {
      // Layout is <shared>/vi/<bbUid>/systemdata, one level below the VI data directory.
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid() +
                                                "/systemdata");
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.vidata");
      throw new FileSystemException(errMsg, e);
    }
  }
  
  /**
   * Returns the web systemdata directory. This directory is analogous to the VI systemdata directory.
   * 
   * @return the web VI data directory
   * @throws FileSystemException
   *           declared by the interface
   */
  public String getWebVISystemDataDirectory() throws FileSystemException
  {
    // A fixed web path: unlike the file variant, it does not include the VI uid.
    return "/systemdata";
  }

  /**
   * Returns the WebService session directory. This directory stores web service session
   * information.
   * 
   * @return the WebService session directory
   * @throws FileSystemException
   *           if the dir cannot be created
   */
  public File getWebServiceSessionDirectoryRoot() throws FileSystemException
  {
    try {
      // Sits beside systemdata under the VI data directory, not inside systemdata.
      File dir = new File(getVIDataDirectory(), "ws_sessions");
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.webservice.session");
      throw new FileSystemException(errMsg, e);
    }
  }
  
  /**
   * Returns the WebService directory. This directory stores web service information.
   * 
   * @return the WebService directory
   * @throws FileSystemException
   *           if the dir cannot be created
   */
  public File getWebServiceDirectoryRoot() throws FileSystemException
  {
    try {
      File dir = new File(getVISystemDataDirectory(), "webservices");
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.webservice");
      throw new FileSystemException(errMsg, e);
    }
  }
  
  /**
   * Returns the per-VI recycle directory under the VI data directory.
   * 
   * @return a recycle directory
   * @throws FileSystemException
   *           if the recycle dir cannot be created
   */
  public File getRecycleDirectory() throws FileSystemException
  {
    try {
      File dir = new File(_blackboardSharedDir, VI_STUB + "/" + getVirtualInstallationBbUid() +
                                                "/recyclebin/");
      // Reports a failed creation as IOException rather than using mkdirs, so the catch below
      // turns it into the temp-dir message.
      if (!dir.exists() && !dir.mkdirs()) {
          throw new IOException("Could not create recycle directory: " + dir);
      }
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Maps a file to a mirror directory under the recycle bin and creates that directory. A file
   * maps to its parent directory. Any path containing "courses" past position 0 has every
   * "courses" replaced by "recyclebin". Otherwise the part below the shared root (or, failing
   * that, the install root) is appended to the VI recycle directory. A path under neither root is
   * rejected.
   */
  public File getRecycleDirectory(File file) throws IOException, FileSystemException {
    // given the VI data directory as the root, find the analogous
    // directory under the VI recycle directory, create it if necessary

    if (!file.isDirectory()) {
      file = file.getParentFile();
    }
    String path = file.getAbsolutePath();
    // The match is a plain substring, so any path segment containing "courses" counts, not only a
    // directory named exactly that.
    int iCourses = path.indexOf("courses");
    if(iCourses >0)
    {
      // Example: /x/courses/C1/a becomes /x/recyclebin/C1/a; the mirror sits next to the courses
      // tree rather than under the VI recycle directory.
      path = StringUtil.replace(path, "courses", "recyclebin");
      File recycleDir = new File(path);
      if (!recycleDir.exists() && !recycleDir.mkdirs()) {
        throw new IOException("Could not create recycle directory: " +recycleDir);
      }
      return recycleDir;
    }
    
    String bbRoot = _blackboardSharedDir.getAbsolutePath();
    // The shared root is tried first, so a file under both roots is mapped against the shared one.
    int iBbRoot = path.indexOf(bbRoot);
    if(iBbRoot < 0)
    {
      bbRoot = _blackboardDir.getAbsolutePath();
      iBbRoot = path.indexOf(bbRoot);
    }

    if (iBbRoot >= 0) {
      // Uses the root's length, so this works when the root is at the start of the path. Example:
      // root /bb and path /bb/x/y leave /x/y.
      path = path.substring(bbRoot.length());
      File recycleDir = new File(getRecycleDirectory(), path);
      if (!recycleDir.exists() && !recycleDir.mkdirs()) {
        throw new IOException("Could not create recycle directory: " + recycleDir);
      }
      return recycleDir;
    }
    else {
      String errMsg = buildMessage("filesys.err.recycle.illegal");
      throw new FileSystemException(errMsg);
    }
  }

  /**
   * Returns a new temporary data directory, found under the recycle directory. If necessary,
   * the dir and any parents are created.
   * 
   * @return the temporary directory
   * @throws FileSystemException
   *           if the temp dir cannot be created
   */
  public File getTempDirectory() throws FileSystemException
  {
    try {
      // A fresh UUID per call gives each caller its own directory, at recyclebin/bb_tmp/<uuid>.
      File dir = new File(getRecycleDirectory(), TEMP_FILE_DIR+"/"+UuidFactory.createFormattedUuid()+"/");
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.temp");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the logs directory. If necessary, the dir is created.
   * 
   * @return the logs directory
   * @throws FileSystemException
   *           if the logs dir cannot be created
   */
  public File getLogsDirectory() throws FileSystemException
  {
    try {
      File dir = new File(_blackboardDir, "logs");
      FileUtilEx.mkdirs(dir);
      return dir;
    } catch (Exception e) {
      String errMsg = buildMessage("filesys.err.dir.logs");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Reads a multipart request.
   * 
   * @param req
   *          the request
   * @return the multipart request
   */
  public MultipartRequest processUpload(HttpServletRequest req) throws IOException
  {
    return UploadUtil.processUpload(req);
  }

  /**
   * Builds a message from the platform message bundle.
   * 
   * @param key
   *          the message key
   * @return the message text
   */
  static String buildMessage(String key)
  {
    return BundleManagerFactory.getInstance()
        .getBundle("platform").getString(key);
  }

  /**
   * Unchecked cast: the caller's expected type is trusted. A wrong type fails with
   * ClassCastException at the call site; an unregistered type returns null.
   */
  public <T extends FileManager> T getFileManager(DataType dataType) {
    @SuppressWarnings("unchecked")
    T t = (T)_fileManagers.get(dataType);
    return t;
  }

  private void registerFileManager(FileManagerDescriptor.DescriptorItem relObj) throws Exception
  {
    // Both the data type class and the manager class are loaded by name. The manager needs a
    // public no-arg constructor.
    DataType dataType = new DataType(Class.forName(relObj.getDataType()));
    FileManager fileManager = (FileManager)Class.forName(relObj.getClassName()).newInstance();
    registerFileManager(dataType, fileManager);
  }

  /**
   * Replaces any manager already registered for the same data type.
   */
  public void registerFileManager(DataType dataType, FileManager fileManager)
  {
    _fileManagers.put(dataType, fileManager);
  }

  public void deregisterFileManager(DataType dataType)
  {
    _fileManagers.remove(dataType);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.filesystem.FileSystemService#processEmbeddedFiles(blackboard.platform.filesystem.Location, blackboard.base.FormattedText)
   */
  public FormattedText processEmbeddedFiles(Location source, FormattedText body) throws FileSystemException
  {
    ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
    return service.getDocumentManagerEx().convertVTBELocalToContentSystem(
        new DefaultSaveEmbeddedFilesStrategy(source), source, body);

  }

  /* (non-Javadoc)
   * @see blackboard.platform.filesystem.FileSystemService#processEmbeddedFiles(blackboard.platform.filesystem.Location, blackboard.platform.filesystem.Location)
   */
  public void processEmbeddedFiles(Location source, Location target) throws FileSystemException
  {
    // Null locations, no embedded directory, or a directory that does not exist are all treated as
    // nothing to move.
    if(source == null || target == null)
    {
      return;
    }
    if(null == source.getEmbeddedFileDirectory())
    {
      //nothing to do
      return;
    }
    File dir = new File(source.getEmbeddedFileDirectory());
    if(!dir.exists())
    {
      //nothing to do
      return ;
    }
    // Inside a course, files go to the course's private document store; otherwise they are copied
    // on disk.
    if(ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      moveToPrivateDocstore(source, target);
    }else{
      moveToLocalTarget(source, target);
    }

  }
  /**
   * Uploads every direct child of the source directory into the private store, then deletes the
   * source and prunes any course directories left empty. The first failed upload throws before
   * anything is deleted, so the source stays in place. The target path must contain the course id.
   */
  private void moveToPrivateDocstore(Location source, Location target) throws FileSystemException
  {
    //get the target directory from the target location object
    String targetDir = target.getEmbeddedFileDirectory();
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    File sourceDir = new File(source.getEmbeddedFileDirectory());
    // listFiles returns null if the path is not a readable directory, which would fail the loop
    // with NullPointerException.
    File[] children = sourceDir.listFiles();
    for(File child : children)
    {
      // The store path is whatever follows the first occurrence of the course id. Example:
      // /a/C1/content/x gives /content/x. It is the same for every child, so it could be computed
      // once.
      int pos = targetDir.indexOf(course.getCourseId());
      String location = targetDir.substring(pos+course.getCourseId().length());
      location = StringUtil.replace(location, "\\", "/");
      try
      {
        ContentSystemServiceEx service = ContentSystemServiceExFactory.getInstance();
        FileInputStream is = new FileInputStream(child);
        try
        {
        service.getPrivateDocumentManager().createFile(course,
                                                       location,
                                                       child.getName(),
                                                       is,
                                                       IDocumentManager.DuplicateFileHandling.Replace, // overwrite
                                                       null);
        }finally
        {
          IOUtil.silentClose(is);
        }
      } catch (Exception e)
      {
        throw new FileSystemException("Failure writing document",e);
      }
    }
    //now wipe the file directory;
    FileUtil.delete(sourceDir);

    //now see if up above directories are still live.
    CourseFileManager mgr = getFileManager(Course.DATA_TYPE);
    File courseRoot = mgr.getRootDirectory(course);
    // Deletes empty directories from the source's parent up toward the course root.
    FileUtilEx.deleteEmptyDirectories(sourceDir.getParentFile(), courseRoot);

    //either courses or the root course content dir may also be deleted if they are not a root of another file.
    File contentRoot = new File(courseRoot, "content");
    // Content and course roots are removed only when they hold zero bytes.
    if(FileUtil.size(contentRoot) == 0)
    {
      FileUtil.delete(contentRoot);
    }
    if(FileUtil.size(courseRoot) == 0)
    {
      FileUtil.delete(courseRoot);
    }
  }

  /**
   * Copies files from source to target, then deletes the source. Nothing is done when both paths
   * are equal, since deleting the source would then delete the target.
   */
  private void moveToLocalTarget(Location source, Location target) throws FileSystemException
  {
    File sourceDir = new File(source.getEmbeddedFileDirectory());
    File targetDir = new File(target.getEmbeddedFileDirectory());
    if(sourceDir.equals(targetDir))
    {
      //nothing to do
      return;
    }

    try
    {
      FileUtil.copyDirectoryFiles(sourceDir, targetDir);
    } catch (Exception e)
    {
      throw new FileSystemException("directory copy failure", e);
    }
    //now wipe the file directory;
    FileUtil.delete(sourceDir);

  }

  public File getDocsDirectory() throws FileSystemException
  {
    try {
      File dir = new File(_blackboardDir, "docs");
      // Uses mkdir, not mkdirs, so the install directory must already exist.
      FileUtilEx.mkdir(dir);
      return dir;
    } catch (Exception e) {
      throw new FileSystemException("could not locate docs directory", e);
    }
  }
}
