package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.base.FormattedText;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.cxutil.VTBEParserUtil;
import blackboard.cms.platform.contentsystem.data.CSResourceLink;
import blackboard.cms.platform.contentsystem.data.CSResourceLinkDAO;
import blackboard.cms.platform.contentsystem.data.ResourceFileImpl;
import blackboard.cms.platform.contentsystem.data.ResourceFolderImpl;
import blackboard.cms.platform.contentsystem.data.ResourceImpl;
import blackboard.cms.search.PopulateOrphanedContentManager;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.data.ICSResourceLink;
import blackboard.platform.contentsystem.data.ICSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.Location;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The content system's document manager: files and folders of the document server, reached with
 * the document server context of the current platform user.
 */
public class DocumentManagerImpl implements DocumentManagerEx
{
  /** Course registry key of a course home directory set apart from the default one. */
  public static final String HOME_DIRECTORY_REGISTRY_KEY = "cs_home_directory";

  /** System registry keys of the file size limits of course and organization folders. */
  public static final String COURSE_FILES_MAX_SIZE_KEY = "cs_course_files_max_size";
  public static final String ORG_FILES_MAX_SIZE_KEY = "cs_org_files_max_size";

  private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  /** A permanent id, alone or as link, e.g. "123_1", "xid-123_1-2" or "/bbcswebdav/xid-123_1". */
  private static final Pattern PERMANENT_ID = Pattern.compile("(?:" + Pattern.quote(ContentSystemService.WEBDAV_SERVLET_PATH)
                                                              + ")?/?(?:xid-)?(\\d+_\\d+)(?:-\\d+)?");

  /**
   * Work done with a document server context.
   */
  public interface ContextAction<T>
  {
    T run(Context ctx) throws Exception;
  }

  /**
   * Runs the action with the current user's context; the context is committed when released, and
   * rolled back when the action fails. Failures reach the caller as FileSystemException; a
   * missing entry as FailedToFindException.
   */
  public static <T> T withContext(boolean admin, ContextAction<T> action) throws FileSystemException
  {
    Context ctx = BridelinContextUtil.getContext();
    // The override is set, and later restored, only when admin is asked and the context does not
    // already use the admin security manager. So the restore never undoes a manager this call did
    // not set.
    boolean overridden = admin && !BridelinContextUtil.isAdminSecurityManager(ctx);
    if (overridden)
    {
      BridelinContextUtil.overrideSecurityManager(ctx);
    }
    try
    {
      return action.run(ctx);
    }
    catch (FileSystemException e)
    {
      // The rollback comes before the release in finally, so a failed action commits nothing. A
      // FileSystemException passes unchanged, so FailedToFindException keeps its type for persist.
      BridelinContextUtil.rollbackContext(ctx);
      throw e;
    }
    catch (Exception e)
    {
      BridelinContextUtil.rollbackContext(ctx);
      // Any other failure, BridelinException included, is wrapped with its cause kept; persist
      // unwraps a PersistenceException cause again.
      throw new FileSystemException(e.getMessage(), e);
    }
    finally
    {
      // The security manager is restored while the context is still held. The context is released
      // on every path, success or failure.
      if (overridden)
      {
        BridelinContextUtil.restoreSecurityManager(ctx);
      }
      BridelinContextUtil.releaseContext(ctx);
    }
  }

  /**
   * As withContext, with the failures a persistence method declares: KeyNotFoundException for a
   * missing entry, PersistenceException otherwise.
   */
  protected <T> T persist(ContextAction<T> action) throws PersistenceException
  {
    return persist(false, action);
  }

  /**
   * As persist, with the admin security manager when asked.
   */
  static <T> T persist(boolean admin, ContextAction<T> action) throws PersistenceException
  {
    try
    {
      return withContext(admin, action);
    }
    catch (FailedToFindException e)
    {
      // FailedToFindException is a FileSystemException, so it must be caught before the general
      // case to become KeyNotFoundException.
      throw new KeyNotFoundException(e.getMessage(), e);
    }
    catch (FileSystemException e)
    {
      // A PersistenceException thrown inside the action arrives wrapped by withContext and is
      // rethrown as it was. For example, the KeyNotFoundException from resolveName for a taken
      // name.
      if (e.getCause() instanceof PersistenceException)
      {
        throw (PersistenceException) e.getCause();
      }
      throw new PersistenceException(e.getMessage(), e);
    }
  }

  protected static VirtualServer getVirtualServer()
  {
    return BridelinData.getVirtualServer();
  }

  /**
   * @return the entry of the path or constructed URL
   * @throws FailedToFindException if there is none
   */
  protected static FileSystemEntry find(String path, Context ctx) throws BridelinException, FileSystemException
  {
    if (StringUtil.isEmpty(path))
    {
      // An empty or null path counts as a missing entry.
      throw new FailedToFindException("No path given");
    }
    return BridelinFileSystemUtil.findFileSystemEntryByRequest(path, ctx);
  }

  protected static FileSystemDirectory findDirectory(String path, Context ctx) throws BridelinException,
      FileSystemException
  {
    FileSystemEntry entry = find(path, ctx);
    if (!(entry instanceof FileSystemDirectory))
    {
      throw new FailedToFindException("Not a folder: " + path);
    }
    return (FileSystemDirectory) entry;
  }

  protected static FileSystemFile findFile(String path, Context ctx) throws BridelinException, FileSystemException
  {
    FileSystemEntry entry = find(path, ctx);
    if (!(entry instanceof FileSystemFile))
    {
      throw new FailedToFindException("Not a file: " + path);
    }
    return (FileSystemFile) entry;
  }

  /**
   * @return the entry of the path, or null when there is none (or it cannot be read)
   */
  protected static FileSystemEntry findOrNull(String path, Context ctx) throws BridelinException
  {
    if (StringUtil.isEmpty(path))
    {
      return null;
    }
    // Unlike find, an empty or null path gives null rather than a failure.
    return BridelinFileSystemUtil.loadFileSystemEntryByRequest(path, ctx);
  }

  public static String join(String folder, String name)
  {
    // join("/courses/c1", "a.txt") and join("/courses/c1/", "a.txt") both give
    // "/courses/c1/a.txt".
    return (folder.endsWith("/") ? folder : folder + "/") + name;
  }

  protected static String guessMimeType(String name)
  {
    String type = URLConnection.guessContentTypeFromName(name);
    // Names with no known extension fall back to application/octet-stream.
    return type == null ? DEFAULT_MIME_TYPE : type;
  }

  /**
   * @return the name to store under in the folder, following the duplicate handling
   * @throws KeyNotFoundException when the name is taken and the handling is ThrowError
   */
  protected static String resolveName(String folder, String name, DuplicateFileHandling handling, Context ctx)
      throws BridelinException, KeyNotFoundException
  {
    // A free name is returned unchanged whatever the handling.
    if (FileSystem.findEntry(getVirtualServer(), join(folder, name), false, ctx) == null)
    {
      return name;
    }
    switch (handling)
    {
      case Rename:
        return BridelinFileSystemUtil.getNextSafeFileName(folder, name, ctx);
      case ThrowError:
        throw new KeyNotFoundException("An entry named " + name + " already exists in " + folder);
      // Every handling but Rename and ThrowError keeps the taken name; callers pass overwrite only
      // for Replace.
      default:
        return name;
    }
  }

  protected static FileSystemFile createFile(Context ctx, FileSystemDirectory folder, String name, InputStream in,
                                             boolean overwrite) throws BridelinException
  {
    // The new file is owned by the folder's owner, not by the current user.
    CreateFileData data = new CreateFileData(getVirtualServer(), folder.getName(), name, guessMimeType(name),
                                             folder.getEntryOwnerPrincipalID(), in);
    data.setOverwriteFlag(overwrite);
    return FileSystem.createFile(data, ctx);
  }

  protected static FileSystemDirectory createDirectory(Context ctx, FileSystemDirectory parent, String name)
      throws BridelinException
  {
    // Like files, a new folder is owned by its parent's owner.
    return FileSystem.createDirectory(new CreateDirectoryData(getVirtualServer(), parent.getName(), name,
                                                              parent.getEntryOwnerPrincipalID()), ctx);
  }

  protected static int entryVersion(FileSystemEntry entry) throws BridelinException
  {
    // A folder has no file version and gives -1.
    return entry instanceof FileSystemFile ? ((FileSystemFile) entry).getFileVersion() : -1;
  }

  // DocumentManager

  @Override
  public ResourceFolder createFolder(final String parentPath, final String folderName) throws KeyNotFoundException,
      PersistenceException
  {
    return persist(new ContextAction<ResourceFolder>()
    {
      public ResourceFolder run(Context ctx) throws Exception
      {
        return new ResourceFolderImpl(createDirectory(ctx, findDirectory(parentPath, ctx), folderName));
      }
    });
  }

  @Override
  public ResourceFolder loadFolder(final String path) throws KeyNotFoundException, PersistenceException
  {
    return persist(new ContextAction<ResourceFolder>()
    {
      public ResourceFolder run(Context ctx) throws Exception
      {
        return new ResourceFolderImpl(findDirectory(path, ctx));
      }
    });
  }

  @Override
  public void remove(final String path) throws KeyNotFoundException, PersistenceException
  {
    persist(new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        find(path, ctx).delete(true);
        return null;
      }
    });
  }

  @Override
  public ResourceFile createFile(final String folderPath, final String fileName, final InputStream contents,
                                 final DuplicateFileHandling duplicateFileHandling) throws KeyNotFoundException,
      PersistenceException
  {
    return persist(new ContextAction<ResourceFile>()
    {
      public ResourceFile run(Context ctx) throws Exception
      {
        FileSystemDirectory folder = findDirectory(folderPath, ctx);
        // The name is resolved against duplicates before creating, and only Replace lets
        // createFile overwrite.
        String name = resolveName(folder.getName(), fileName, duplicateFileHandling, ctx);
        return new ResourceFileImpl(createFile(ctx, folder, name, contents,
                                               duplicateFileHandling == DuplicateFileHandling.Replace));
      }
    });
  }

  @Override
  public ResourceFile loadFile(final String path) throws KeyNotFoundException, PersistenceException
  {
    return persist(new ContextAction<ResourceFile>()
    {
      public ResourceFile run(Context ctx) throws Exception
      {
        return new ResourceFileImpl(findFile(path, ctx));
      }
    });
  }

  @Override
  public Resource loadResource(final String path) throws PersistenceException
  {
    return persist(new ContextAction<Resource>()
    {
      public Resource run(Context ctx) throws Exception
      {
        FileSystemEntry entry = findOrNull(path, ctx);
        // A missing path gives null here rather than KeyNotFoundException.
        return entry == null ? null : ResourceImpl.create(entry);
      }
    });
  }

  @Override
  public String copy(final String source, final String destination, final DuplicateFileHandling duplicateFileHandling)
      throws KeyNotFoundException, PersistenceException
  {
    return persist(new ContextAction<String>()
    {
      public String run(Context ctx) throws Exception
      {
        FileSystemEntry entry = find(source, ctx);
        FileSystemDirectory target = findDirectory(destination, ctx);
        // The copy keeps the source's base name, resolved against duplicates in the target folder,
        // and is owned by the target folder's owner. A file's current version is the one copied.
        String name = resolveName(target.getName(), FileSystemUtil.getBaseName(entry.getName()),
                                  duplicateFileHandling, ctx);
        return entry.copyToLocal(entryVersion(entry), getVirtualServer(), target.getName(), name,
                                 target.getEntryOwnerPrincipalID(),
                                 duplicateFileHandling == DuplicateFileHandling.Replace).getName();
      }
    });
  }

  @Override
  public void move(final String source, final String destination, final DuplicateFileHandling duplicateFileHandling)
      throws KeyNotFoundException, PersistenceException
  {
    persist(new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        FileSystemEntry entry = find(source, ctx);
        FileSystemDirectory target = findDirectory(destination, ctx);
        String name = resolveName(target.getName(), FileSystemUtil.getBaseName(entry.getName()),
                                  duplicateFileHandling, ctx);
        // The moved entry keeps its base name unless Rename picked another; Unicode normalization
        // of the name is ignored.
        entry.moveWithNorm(target.getName(), name, duplicateFileHandling == DuplicateFileHandling.Replace,
                           FileSystem.UnicodeNorm.IGNORE);
        return null;
      }
    });
  }

  // IDocumentManagerEx

  @Override
  public List<String> writeToContentSystem(final File sourceFile, final String destinationDir, final String newName,
                                           final DuplicateFileHandling duplicateFileHandling)
      throws FileSystemException
  {
    return withContext(false, new ContextAction<List<String>>()
    {
      public List<String> run(Context ctx) throws Exception
      {
        FileSystemDirectory target = findDirectory(destinationDir, ctx);
        // An empty newName stores under the local file's own name.
        String name = resolveName(target.getName(), StringUtil.isEmpty(newName) ? sourceFile.getName() : newName,
                                  duplicateFileHandling, ctx);
        List<String> written = new ArrayList<String>();
        writeLocal(ctx, sourceFile, target, name, duplicateFileHandling == DuplicateFileHandling.Replace, written);
        return written;
      }
    });
  }

  /**
   * Stores the local file, or the local folder with all it holds, in the folder under the name;
   * the paths of the stored files are added to the list.
   */
  protected static void writeLocal(Context ctx, File source, FileSystemDirectory target, String name,
                                   boolean overwrite, List<String> written) throws BridelinException, IOException
  {
    if (source.isDirectory())
    {
      // An existing folder of that name is reused, so a local folder merges into it. Only a folder
      // is reused; any other entry of that name leads to createDirectory.
      FileSystemEntry existing = FileSystem.findEntry(getVirtualServer(), join(target.getName(), name), false, ctx);
      FileSystemDirectory dir = existing instanceof FileSystemDirectory ? (FileSystemDirectory) existing
                                                                       : createDirectory(ctx, target, name);
      File[] children = source.listFiles();
      // listFiles gives null on an I/O error, and the folder is then created empty.
      if (children != null)
      {
        for (File child : children)
        {
          // Children keep their own names. Duplicate handling applied only to the top name, but
          // the overwrite flag applies to every file below.
          writeLocal(ctx, child, dir, child.getName(), overwrite, written);
        }
      }
    }
    else
    {
      InputStream in = new FileInputStream(source);
      try
      {
        // Only stored files are added to the list, never folders.
        written.add(createFile(ctx, target, name, in, overwrite).getName());
      }
      finally
      {
        // The local stream is closed even when storing fails.
        IOUtil.silentClose(in);
      }
    }
  }

  // DocumentManagerEx: local copies

  @Override
  public void writeToLocalFileSystem(final String fileName, final File baseDir) throws FileSystemException
  {
    withContext(false, new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        writeToLocal(find(fileName, ctx), baseDir, ctx);
        return null;
      }
    });
  }

  protected static void writeToLocal(FileSystemEntry entry, File baseDir, Context ctx) throws Exception
  {
    File target = new File(baseDir, FileSystemUtil.getBaseName(entry.getName()));
    if (entry instanceof FileSystemDirectory)
    {
      // The folder is created with any missing parents before its readable children are written
      // into it.
      target.mkdirs();
      for (FileSystemEntry child : ((FileSystemDirectory) entry).getReadableDirectoryContents(false))
      {
        writeToLocal(child, target, ctx);
      }
    }
    else
    {
      // A lone file still needs its base folder to exist. An existing local file of that name is
      // overwritten.
      baseDir.mkdirs();
      OutputStream out = new FileOutputStream(target);
      try
      {
        BridelinFileSystemUtil.downloadFile(entry.getName(), out, ctx);
      }
      finally
      {
        IOUtil.silentClose(out);
      }
    }
  }

  @Override
  public void writeToLocalOutputStream(final String fileName, final OutputStream os) throws FileSystemException
  {
    withContext(false, new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        BridelinFileSystemUtil.downloadFile(findFile(fileName, ctx).getName(), os, ctx);
        return null;
      }
    });
  }

  @Override
  public File writeToLocalTempDir(String fileName, String prefix) throws FileSystemException
  {
    try
    {
      // Each call makes a new temporary folder. The caller owns it and everything written into it.
      File dir = java.nio.file.Files.createTempDirectory(StringUtil.isEmpty(prefix) ? "cs" : prefix).toFile();
      writeToLocalFileSystem(fileName, dir);
      // The entry is written under its base name, so the returned file or folder sits directly in
      // the temporary folder.
      return new File(dir, FileSystemUtil.getBaseName(fileName));
    }
    catch (IOException e)
    {
      throw new FileSystemException("Could not create a temporary folder", e);
    }
  }

  @Override
  public List<String> writeToContentSystem(File baseDir, String fileName, boolean save) throws FileSystemException
  {
    return writeToContentSystem(baseDir, fileName, null, save);
  }

  /**
   * Stores baseDir (a file, or the files of a folder) in the folder fileName, replacing entries
   * of the same name.
   */
  @Override
  public List<String> writeToContentSystem(File baseDir, String fileName, String destinationFileName, boolean save)
      throws FileSystemException
  {
    // A local folder with no destination name is spread out: each child is stored directly in
    // fileName under its own name. Otherwise baseDir itself is stored, under destinationFileName
    // when one is given.
    if (baseDir.isDirectory() && StringUtil.isEmpty(destinationFileName))
    {
      List<String> written = new ArrayList<String>();
      File[] children = baseDir.listFiles();
      if (children != null)
      {
        for (File child : children)
        {
          written.addAll(writeToContentSystem(child, fileName, child.getName(), DuplicateFileHandling.Replace));
        }
      }
      return written;
    }
    return writeToContentSystem(baseDir, fileName, destinationFileName, DuplicateFileHandling.Replace);
  }

  @Override
  public String writeToContentSystem(final String fileName, final InputStream is, boolean save)
      throws FileSystemException
  {
    return withContext(false, new ContextAction<String>()
    {
      public String run(Context ctx) throws Exception
      {
        // fileName is a full path, and its parent must be an existing folder; an entry of the same
        // name is always overwritten.
        FileSystemDirectory folder = findDirectory(FileSystemUtil.getParentFullName(fileName), ctx);
        return createFile(ctx, folder, FileSystemUtil.getBaseName(fileName), is, true).getName();
      }
    });
  }

  @Override
  public List<String> writeToContentSystemWithAutomaticRename(File baseFile, String destinationDir, String newName)
      throws FileSystemException
  {
    return writeToContentSystem(baseFile, destinationDir, newName, DuplicateFileHandling.Rename);
  }

  @Override
  public String writeToContentSystemWithAutomaticRename(File baseFile, String destinationDir)
      throws FileSystemException
  {
    List<String> written = writeToContentSystem(baseFile, destinationDir, null, DuplicateFileHandling.Rename);
    // Gives the first file written, or null when nothing was stored, for example for an empty
    // folder.
    return written.isEmpty() ? null : written.get(0);
  }

  // DocumentManagerEx: lookups

  @Override
  public Resource getDocument(final String path)
  {
    try
    {
      return loadResource(path);
    }
    catch (PersistenceException e)
    {
      // Failures are logged at debug level and read as "no document".
      LogServiceFactory.getInstance().logDebug("Could not load " + path, e);
      return null;
    }
  }

  @Override
  public Resource getDocumentWithAdminContext(final String location)
  {
    try
    {
      return withContext(true, new ContextAction<Resource>()
      {
        public Resource run(Context ctx) throws Exception
        {
          FileSystemEntry entry = findOrNull(location, ctx);
          return entry == null ? null : ResourceImpl.create(entry);
        }
      });
    }
    catch (FileSystemException e)
    {
      LogServiceFactory.getInstance().logDebug("Could not load " + location, e);
      return null;
    }
  }

  @Override
  public List<Resource> getDocumentListing(final String path, final SearchDepth depth) throws FileSystemException
  {
    return withContext(false, new ContextAction<List<Resource>>()
    {
      public List<Resource> run(Context ctx) throws Exception
      {
        FileSystemDirectory dir = findDirectory(path, ctx);
        List<Resource> result = new ArrayList<Resource>();
        // TOP gives only the folder itself; any other depth lists the folder's readable children,
        // one level deep.
        if (depth == SearchDepth.TOP)
        {
          result.add(ResourceImpl.create(dir));
          return result;
        }
        for (FileSystemEntry child : dir.getReadableDirectoryContents(false))
        {
          result.add(ResourceImpl.create(child));
        }
        return result;
      }
    });
  }

  @Override
  public boolean resourceExists(String resource) throws PersistenceException
  {
    return loadResource(resource) != null;
  }

  @Override
  public boolean resourceExists(Course course, String resource) throws PersistenceException
  {
    return loadResource(resource, course.getId()) != null;
  }

  /**
   * Loads a path relative to the course's home directory; an absolute path is loaded as it is.
   */
  @Override
  public Resource loadResource(String resource, Id courseId) throws PersistenceException
  {
    // A relative path is joined to the course's home directory, so the course must exist or
    // loading it fails. A null path passes through and gives null.
    if (resource != null && !resource.startsWith("/"))
    {
      resource = join(getHomeDirectory(CourseDbLoader.Default.getInstance().loadById(courseId)), resource);
    }
    return loadResource(resource);
  }

  @Override
  public boolean isEmptyDirectory(final String path) throws Exception
  {
    return withContext(false, new ContextAction<Boolean>()
    {
      public Boolean run(Context ctx) throws Exception
      {
        return findDirectory(path, ctx).getDirectoryContents(false).length == 0;
      }
    });
  }

  @Override
  public int getCourseHomeDirImmediateChildNum(final String homeDirecotry, final boolean onlyCountFolder)
      throws PersistenceException
  {
    return persist(new ContextAction<Integer>()
    {
      public Integer run(Context ctx) throws Exception
      {
        return findDirectory(homeDirecotry, ctx).getDirectoryContents(onlyCountFolder).length;
      }
    });
  }

  // DocumentManagerEx: access checks

  @Override
  public void assertDocumentIsAccessible(final String path) throws FileSystemException
  {
    withContext(false, new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        find(path, ctx);
        return null;
      }
    });
  }

  @Override
  public void assertDocumentIsEditable(final String path) throws FileSystemException
  {
    withContext(false, new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        // Write access is judged for the current user; a missing entry fails in find first.
        if (!find(path, ctx).isUserWriteable())
        {
          throw new FileSystemException("Not editable: " + path);
        }
        return null;
      }
    });
  }

  @Override
  public void assertDocumentCanWriteImportData(String path) throws FileSystemException
  {
    assertDocumentIsEditable(path);
  }

  @Override
  public boolean assertCourseCSHomeExists(String path) throws Exception
  {
    return resourceExists(path);
  }

  /**
   * @return whether the folder of a deleted course is still there
   */
  @Override
  public boolean assertDeletedCourseCSHomeExists(String path) throws Exception
  {
    // The admin context is used, so the check does not depend on the current user's rights.
    return getDocumentWithAdminContext(path) != null;
  }

  // DocumentManagerEx: copies, versions, ownership

  @Override
  public void copy(String sourcePath, String destinationPath, boolean overwrite) throws FileSystemException
  {
    try
    {
      // Without overwrite a taken name fails, and the KeyNotFoundException comes back wrapped as
      // FileSystemException.
      copy(sourcePath, destinationPath, overwrite ? DuplicateFileHandling.Replace : DuplicateFileHandling.ThrowError);
    }
    catch (PersistenceException e)
    {
      throw new FileSystemException(e.getMessage(), e);
    }
  }

  @Override
  public void move(String source, String destination, DuplicateFileHandling duplicateFileHandling,
                   boolean noWebDAVCall) throws KeyNotFoundException, PersistenceException
  {
    move(source, destination, duplicateFileHandling);
  }

  /**
   * @param version the 0-based index in the file's version list
   */
  @Override
  public ResourceFile loadFile(final String path, final int version) throws KeyNotFoundException,
      PersistenceException
  {
    return persist(new ContextAction<ResourceFile>()
    {
      public ResourceFile run(Context ctx) throws Exception
      {
        FileSystemFile file = findFile(path, ctx);
        int[] versions = file.getFileVersionIDs();
        // An index out of range gives null rather than a failure.
        if (version < 0 || version >= versions.length)
        {
          return null;
        }
        // The target is set before the resource is built, because the resource takes its values
        // when built.
        file.setFileVersionTarget(versions[version]);
        return new ResourceFileImpl(file);
      }
    });
  }

  @Override
  public void enableFileVersions(final String path, final boolean versions) throws KeyNotFoundException,
      PersistenceException
  {
    persist(new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        findFile(path, ctx).setFileRevisionable(versions);
        return null;
      }
    });
  }

  @Override
  public List<ResourceFile> loadAllFileVersions(final String path) throws KeyNotFoundException, PersistenceException
  {
    return persist(new ContextAction<List<ResourceFile>>()
    {
      public List<ResourceFile> run(Context ctx) throws Exception
      {
        FileSystemFile file = findFile(path, ctx);
        List<ResourceFile> result = new ArrayList<ResourceFile>();
        // A file without versions gives an empty list.
        if (!file.isRevisionable())
        {
          return result;
        }
        for (int version : file.getFileVersionIDs())
        {
          // One entry is retargeted for each version, and its resource is built right away, before
          // the next retarget.
          file.setFileVersionTarget(version);
          result.add(new ResourceFileImpl(file));
        }
        return result;
      }
    });
  }

  @Override
  public void removeFile(final String path, final int version) throws KeyNotFoundException, PersistenceException
  {
    persist(new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        FileSystemFile file = findFile(path, ctx);
        int[] versions = file.getFileVersionIDs();
        // Only a revisionable file with more than one version loses just the indexed version.
        // Otherwise the whole file is deleted, whatever version is asked.
        if (file.isRevisionable() && versions.length > 1)
        {
          if (version < 0 || version >= versions.length)
          {
            throw new KeyNotFoundException("No version " + version + " of " + path);
          }
          file.setFileVersionTarget(versions[version]);
          file.deleteFileVersion();
        }
        else
        {
          file.delete();
        }
        return null;
      }
    });
  }

  @Override
  public void changeOwnership(final String resource, final Id newUserId, final boolean recursive)
      throws KeyNotFoundException, PersistenceException
  {
    // The principal id is worked out before the context is taken.
    final String owner = BlackboardUser.bbUserIdToBridelinPrincipalID(newUserId);
    persist(new ContextAction<Void>()
    {
      public Void run(Context ctx) throws Exception
      {
        setOwner(find(resource, ctx), owner, recursive);
        return null;
      }
    });
  }

  private static void setOwner(FileSystemEntry entry, String owner, boolean recursive) throws BridelinException
  {
    // The owner is set on a folder before its children, and recursion covers every level below.
    entry.setOwner(owner);
    if (recursive && entry instanceof FileSystemDirectory)
    {
      for (FileSystemEntry child : ((FileSystemDirectory) entry).getDirectoryContents(false))
      {
        setOwner(child, owner, true);
      }
    }
  }

  @Override
  public String removeInvalidEntryNameCharacters(String name)
  {
    return FileSystemUtil.removeInvalidEntryNameCharacters(name);
  }

  @Override
  public void removeCourseContent(String... paths) throws Exception
  {
    for (final String path : paths)
    {
      // Each path gets its own admin context and commits on its own. A failure stops the loop, and
      // the deletions already done stay. Missing paths are skipped.
      withContext(true, new ContextAction<Void>()
      {
        public Void run(Context ctx) throws Exception
        {
          FileSystemEntry entry = findOrNull(path, ctx);
          if (entry != null)
          {
            entry.delete(true);
          }
          return null;
        }
      });
    }
  }

  // DocumentManagerEx: course home directories

  @Override
  public String getHomeDirectory(Course course)
  {
    if (course == null)
    {
      return null;
    }
    // A home directory set in the course registry wins over the default.
    return CourseRegistryUtil.getString(course.getId(), HOME_DIRECTORY_REGISTRY_KEY, getDefaultHomeDirectory(course));
  }

  @Override
  public boolean isUsingDefaultHomeDirectory(Course course)
  {
    return StringUtil.isEqual(getHomeDirectory(course), getDefaultHomeDirectory(course));
  }

  @Override
  public void setHomeDirectory(Id key, String path) throws FileSystemException
  {
    // The path must be readable by the current user before it is recorded.
    if (getDocument(path) == null)
    {
      throw new FailedToFindException("Could not resolve requested path: " + path);
    }
    setHomeDirectoryRegistry(key, path);
  }

  @Override
  public void setHomeDirectoryRegistry(Id key, String path)
  {
    CourseRegistryUtil.setString(key, HOME_DIRECTORY_REGISTRY_KEY, path);
  }

  /**
   * @return "/courses/&lt;course id&gt;", or "/orgs/&lt;id&gt;" for an organization
   */
  @Override
  public String getDefaultHomeDirectory(Course course)
  {
    return getDefaultHomeDirectory(course.getCourseId(), course.isOrganization());
  }

  /**
   * @param isForCopic true for an organization
   */
  @Override
  public String getDefaultHomeDirectory(String courseId, boolean isForCopic)
  {
    BridelinData area = isForCopic ? BridelinData.Orgs : BridelinData.Courses;
    return area.getTLDName() + "/" + courseId;
  }

  @Override
  public ResourceFolder findOrCreateCourseHomeDirectory(final Course course) throws FileSystemException
  {
    String home = getHomeDirectory(course);
    // A course, as opposed to an organization, whose home directory lies in the organizations area
    // is reset in the registry to its default before its root folder is set up.
    if (!course.isOrganization() && home.startsWith(BridelinData.Orgs.getTLDName() + "/"))
    {
      setHomeDirectoryRegistry(course.getId(), getDefaultHomeDirectory(course));
    }
    return withContext(true, new ContextAction<ResourceFolder>()
    {
      public ResourceFolder run(Context ctx) throws Exception
      {
        // The root folder is set up with the admin security manager; when none is given back, the
        // result is null.
        FileSystemDirectory dir = BridelinSetup.createCourseRootDirectory(getVirtualServer(), course, ctx);
        return dir == null ? null : new ResourceFolderImpl(dir);
      }
    });
  }

  /**
   * @return the folder the editor saves into: the course's folder, or its home directory when set
   *         to {@link #FILE_MANAGER_HOME_LOCATION}
   */
  @Override
  public String getVTBEHome(Course course)
  {
    String location = CourseRegistryUtil.getString(course.getId(), CS_REGISTRY_KEY, FILE_MANAGER_HOME_LOCATION);
    // The marker value, which is also the default, stands for the course's home directory. Any
    // other value is a folder path used as it is.
    return FILE_MANAGER_HOME_LOCATION.equals(location) ? getHomeDirectory(course) : location;
  }

  @Override
  public void setVTBEHome(Id key, String directory) throws FileSystemException
  {
    // The marker is stored without a lookup; any other folder must be readable by the current
    // user.
    if (!FILE_MANAGER_HOME_LOCATION.equals(directory) && getDocument(directory) == null)
    {
      throw new FailedToFindException("Could not resolve requested path: " + directory);
    }
    CourseRegistryUtil.setString(key, CS_REGISTRY_KEY, directory);
  }

  @Override
  public String getVTBEHomeByContext()
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    // Outside a course, the editor home is the context's location.
    return course == null ? getLocationByContext() : getVTBEHome(course);
  }

  @Override
  public void setVTBEHomeByContext(String directory) throws FileSystemException
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (course == null)
    {
      throw new FileSystemException("No course in the context");
    }
    setVTBEHome(course.getId(), directory);
  }

  /**
   * @return the home directory of the context's course, or else of its user
   */
  @Override
  public String getLocationByContext()
  {
    blackboard.platform.context.Context context = ContextManagerFactory.getInstance().getContext();
    if (context.getCourse() != null)
    {
      return getHomeDirectory(context.getCourse());
    }
    User user = context.getUser();
    // Without a course or a user in the context, the result is null.
    return user == null ? null : blackboard.cms.bridelin.impl.BridelinUserDir.getUserHomeDirectory(user);
  }

  @Override
  public boolean accessedViaWebDAV(String key)
  {
    return key != null && key.startsWith(ContentSystemService.WEBDAV_SERVLET_PATH);
  }

  /**
   * @return e.g. "/bbcswebdav/courses/c1/a%20b.txt"
   */
  @Override
  public String getRelativeWebDAVURI(String path)
  {
    if (path == null)
    {
      return null;
    }
    return ContentSystemService.WEBDAV_SERVLET_PATH + ServletUtil.string2HttpSafe(path.startsWith("/") ? path : "/" + path);
  }

  // DocumentManagerEx: quota

  @Override
  public void setDirectoryQuota(Course course, long quota, boolean writeToDB) throws Exception
  {
    BridelinFileSystemUtil.setDirectoryQuota(course, quota, writeToDB);
  }

  @Override
  public long getDirectoryQuota(Course course)
  {
    try
    {
      return getDirectoryQuota(getHomeDirectory(course));
    }
    catch (PersistenceException e)
    {
      // When the home folder cannot be loaded, the default quota for organizations or for courses
      // is used instead.
      return (course.isOrganization() ? ContentSystemSettings.Docstore.Organization
                                      : ContentSystemSettings.Docstore.Course).getDefaultQuotaBytes();
    }
  }

  @Override
  public long getDirectoryQuota(String path) throws KeyNotFoundException, PersistenceException
  {
    return loadFolder(path).getDirectoryQuota();
  }

  /**
   * @return the larger of the destination's quota and the space the source's files take
   */
  @Override
  public long getQuotaForCourseCopy(Course sourceCourse, Course destCourse)
  {
    long quota = getDirectoryQuota(destCourse);
    Resource source = getDocument(getHomeDirectory(sourceCourse));
    // Only a positive quota is raised. Zero or a negative quota is returned as it is, and so is
    // the quota when the source folder cannot be read.
    if (quota > 0 && source != null)
    {
      quota = Math.max(quota, source.getFileSize());
    }
    return quota;
  }

  @Override
  public String getCourseFilesMaxSize()
  {
    // Gives "" when the key is not set.
    return SystemRegistryUtil.getString(COURSE_FILES_MAX_SIZE_KEY, "");
  }

  @Override
  public String getOrgFilesMaxSize()
  {
    return SystemRegistryUtil.getString(ORG_FILES_MAX_SIZE_KEY, "");
  }

  // DocumentManagerEx: resource links

  /**
   * @return the permanent id of the resource a link, path or permanent id names, or null
   */
  protected String toResourceId(String resourceLink)
  {
    if (StringUtil.isEmpty(resourceLink))
    {
      return null;
    }
    Matcher id = PERMANENT_ID.matcher(resourceLink);
    // matches() needs the whole string to be an id or id link; group 1 drops the "xid-" and
    // version parts. Anything else is looked up as a path with the admin context.
    if (id.matches())
    {
      return id.group(1);
    }
    Resource resource = getDocumentWithAdminContext(resourceLink);
    return resource == null ? null : resource.getPermanentId();
  }

  @Override
  public void registerResourceLink(Id id, Id courseId, String resourceLink)
  {
    registerResourceLink(id, courseId, resourceLink, ICSResourceLink.StorageType.PUBLIC);
  }

  @Override
  public void registerResourceLink(Id id, Id coureId, String resourceLink, ICSResourceLink.StorageType storageType)
  {
    String resourceId = toResourceId(resourceLink);
    // A link that names no resource is logged as a warning and registers nothing.
    if (resourceId == null)
    {
      LogServiceFactory.getInstance().logWarning("No content system resource for link " + resourceLink);
      return;
    }
    try
    {
      // Storage failures are logged, not thrown.
      CSResourceLinkDAO.get().register(id, coureId, resourceId, storageType);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not register link " + resourceLink, e);
    }
  }

  @Override
  public List<String> registerEmbeddedResourceLinks(Id cId, Id content, FormattedText formattedText)
  {
    List<String> registered = new ArrayList<String>();
    if (formattedText == null)
    {
      return registered;
    }
    for (String resourceId : VTBEParserUtil.parseWebDavVTBETextList(formattedText.getText()))
    {
      // Only ids naming an existing resource are registered, checked with the admin context.
      if (getDocumentWithAdminContext(ResourceURL.CONTENT_SYSTEM_UID_KEY + resourceId) != null)
      {
        // The bare id is passed, and toResourceId takes it as it is.
        registerResourceLink(content, cId, resourceId);
        registered.add(resourceId);
      }
    }
    return registered;
  }

  @Override
  public void removeOldResourceLinks(Content content, FormattedText text) throws Exception
  {
    // A null text keeps no link, so all links of the content are deleted.
    Set<String> kept = text == null ? Collections.<String>emptySet()
                                    : VTBEParserUtil.parseWebDavVTBETextList(text.getText());
    for (CSResourceLink link : CSResourceLinkDAO.get().loadByParentId(content.getCourseId(), content.getId()))
    {
      if (!kept.contains(link.getResourceId()))
      {
        CSResourceLinkDAO.get().delete(content.getCourseId(), content.getId(), link.getResourceId());
      }
    }
  }

  @Override
  public void unregisterResourceLink(Id courseId, String resourceLink)
  {
    String resourceId = toResourceId(resourceLink);
    if (resourceId == null)
    {
      return;
    }
    try
    {
      CSResourceLinkDAO.get().delete(courseId, null, resourceId);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not unregister link " + resourceLink, e);
    }
  }

  @Override
  public void unregisterResourceLinks(Id courseId, Id contentId)
  {
    try
    {
      CSResourceLinkDAO.get().delete(courseId, contentId, null);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not unregister the links of " + contentId, e);
    }
  }

  @Override
  public List<ICSResourceLinkWrapper> getResourceLinks(String resourceLink)
  {
    List<ICSResourceLinkWrapper> result = new ArrayList<ICSResourceLinkWrapper>();
    String resourceId = toResourceId(resourceLink);
    if (resourceId == null)
    {
      // A link that names no resource gives an empty list.
      return result;
    }
    try
    {
      for (final CSResourceLink link : CSResourceLinkDAO.get().loadByResourceId(resourceId))
      {
        result.add(new ResourceLinkWrapper(link));
      }
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load the links of " + resourceLink, e);
    }
    return result;
  }

  @Override
  public boolean isResourceLinked(String resourceLink)
  {
    return !getResourceLinks(resourceLink).isEmpty();
  }

  /**
   * Gives the course object the resource links of its text and of the file it links.
   */
  @Override
  public void propagateCourseObjectAlignments(Content content, String linkTarget) throws PersistenceException
  {
    registerResourceLink(content.getId(), content.getCourseId(), linkTarget);
  }

  @Override
  public void setOrphanedCourseByLocationProperty(String resourceLinkPath)
  {
    PopulateOrphanedContentManager.setOrphanedCourseByLocationProperty(resourceLinkPath);
  }

  @Override
  public void setOrphanedOrgByLocationProperty(String resourceLinkPath)
  {
    PopulateOrphanedContentManager.setOrphanedOrgByLocationProperty(resourceLinkPath);
  }

  // DocumentManagerEx: editor support

  /**
   * Stores the files the text embeds from the local folder of the location in the content system
   * folder the strategy names, and points the text at them.
   */
  @Override
  public FormattedText convertVTBELocalToContentSystem(final SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy,
                                                       final Location location, FormattedText formattedText)
      throws FileSystemException
  {
    // The text is returned unchanged when the strategy, the location or its embedded file folder
    // is missing, or when saving to the content system is not allowed.
    if (formattedText == null || saveEmbeddedFilesStrategy == null || saveEmbeddedFilesStrategy.cannotSaveToCs()
        || location == null || location.getEmbeddedFileDirectory() == null)
    {
      return formattedText;
    }
    // A target folder set on the strategy wins over the location's.
    final String target = StringUtil.notEmpty(saveEmbeddedFilesStrategy.getTargetContentSystemFolder())
        ? saveEmbeddedFilesStrategy.getTargetContentSystemFolder() : location.getCSLocationForEmbeddedLocalFiles();
    String text = VTBEParserUtil.parseLocalVTBEText(formattedText.getText(), new VTBEParserUtil.ParserCallback()
    {
      public String call(String fileId) throws Exception
      {
        File local = new File(location.getEmbeddedFileDirectory(), fileId);
        // An id with no local file behind it gives null.
        if (!local.isFile())
        {
          return null;
        }
        // Automatic rename means an existing content system file is never overwritten; the text
        // then refers to the stored file's permanent id.
        String path = writeToContentSystemWithAutomaticRename(local, target);
        Resource stored = getDocument(path);
        return stored == null ? null : stored.getPermanentId();
      }
    });
    return new FormattedText(text, formattedText.getType());
  }

  /**
   * @return the menu of actions on an HTML file linked from the editor: open it, and edit it when
   *         the user may
   */
  @Override
  public String generateVTBEHTMLFileContextualMenu(HttpServletRequest request, HttpServletResponse response,
                                                   String source) throws Exception
  {
    Resource resource = getDocument(source);
    if (resource == null)
    {
      // A missing or unreadable file gives an empty menu.
      return "";
    }
    StringBuilder menu = new StringBuilder("<ul class=\"contextMenu\">");
    menu.append("<li><a href=\"").append(request.getContextPath()).append(resource.getPermanentURL())
        .append("\" target=\"_blank\">").append(XSSUtil.escape(resource.getBaseName())).append("</a></li>");
    // The edit entry is added only when the current user may write the file.
    if (isEditable(source))
    {
      menu.append("<li><a href=\"").append(request.getContextPath()).append(getRelativeWebDAVURI(source))
          .append("\">").append(XSSUtil.escape(source)).append("</a></li>");
    }
    return menu.append("</ul>").toString();
  }

  /**
   * @return whether the file the content links in the content system may be changed by the user
   */
  @Override
  public boolean isContentFileEditable(HttpServletRequest request, Content content, ContentFile contentFile)
      throws Exception
  {
    return contentFile != null && isEditable(contentFile.getName());
  }

  private boolean isEditable(String path)
  {
    try
    {
      assertDocumentIsEditable(path);
      return true;
    }
    catch (FileSystemException e)
    {
      return false;
    }
  }

  /**
   * A resource link with the titles of its course object and course.
   */
  private static final class ResourceLinkWrapper implements ICSResourceLinkWrapper
  {
    private final CSResourceLink _link;

    ResourceLinkWrapper(CSResourceLink link)
    {
      _link = link;
    }

    public ICSResourceLink getResourceLink()
    {
      return _link;
    }

    public String getParentTitle()
    {
      try
      {
        return ContentDbLoader.Default.getInstance().loadById(_link.getParentId()).getTitle();
      }
      catch (PersistenceException e)
      {
        return _link.getParentId().toExternalString();
      }
    }

    public String getCourseTitle()
    {
      try
      {
        return CourseDbLoader.Default.getInstance().loadById(_link.getCourseId()).getTitle();
      }
      catch (PersistenceException e)
      {
        return _link.getCourseId().toExternalString();
      }
    }
  }
}
