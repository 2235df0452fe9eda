package blackboard.cms.platform.contentsystem.manager.impl;

import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The private files of courses (e.g. assignment attempts and blog files), kept in a folder per
 * course under the content system's internal folder, "/internal/courses/&lt;course id&gt;".
 * Paths given with a course are relative to that folder.
 */
public class PrivateDocumentManagerImpl implements PrivateDocumentManager
{
  /**
   * All private-folder operations go through this document manager; the course-bound ones wrap
   * their calls in asSystem.
   */
  private final DocumentManagerImpl _documents;

  public PrivateDocumentManagerImpl(DocumentManagerImpl documents)
  {
    _documents = documents;
  }

  private interface PrivateAction<T>
  {
    T run() throws PersistenceException;
  }

  /**
   * Runs the action with the admin security manager on the thread's document server context: the
   * internal folder has no access entries, so no user reaches these files through their own rights.
   */
  private static <T> T asSystem(PrivateAction<T> action) throws PersistenceException
  {
    // The lambda ignores the context it is given; the action calls back into _documents instead.
    return DocumentManagerImpl.persist(true, ctx -> action.run());
  }

  @Override
  public String getCourseLocation(Course course)
  {
    return getCourseLocation(course.getCourseId());
  }

  @Override
  public String getCourseLocation(String courseId)
  {
    // The leading slash of the courses name is stripped so the join has no double slash: course id
    // "c1" gives "/internal/courses/c1".
    return BridelinData.Internal.getTLDName() + "/" + BridelinData.Courses.getTLDName().replaceFirst("^/", "") + "/"
           + courseId;
  }

  private String toPath(Course course, String path)
  {
    String base = getCourseLocation(course);
    // An empty path and "/" both name the course folder itself.
    if (StringUtil.isEmpty(path) || "/".equals(path))
    {
      return base;
    }
    // "a/b" and "/a/b" map to the same place, base + "/a/b".
    return base + (path.startsWith("/") ? path : "/" + path);
  }

  /**
   * Creates the folder and every missing folder above it, up to the internal folder.
   */
  private ResourceFolder createFolders(String path) throws PersistenceException
  {
    // An existing folder is returned unchanged, so repeated calls are harmless.
    Resource existing = _documents.loadResource(path);
    if (existing instanceof ResourceFolder)
    {
      return (ResourceFolder) existing;
    }
    // The path must contain a slash. The recursion stops at the first ancestor that loads.
    int slash = path.lastIndexOf('/');
    String parent = path.substring(0, slash);
    if (_documents.loadResource(parent) == null)
    {
      // Parents are created before the child: for "/internal/courses/c1/a/b" with only the courses
      // folder present, c1 is made, then a, then b.
      createFolders(parent);
    }
    return _documents.createFolder(parent, path.substring(slash + 1));
  }

  @Override
  public ResourceFolder createFolder(Course course, String parentFolder) throws KeyNotFoundException,
      PersistenceException
  {
    // parentFolder names the folder to create, relative to the course folder.
    return asSystem(() -> createFolders(toPath(course, parentFolder)));
  }

  @Override
  public ResourceFolder loadFolder(Course course, String folder) throws KeyNotFoundException, PersistenceException
  {
    return asSystem(() -> _documents.loadFolder(toPath(course, folder)));
  }

  @Override
  public ResourceFolder loadFolder(String destination) throws KeyNotFoundException, PersistenceException
  {
    // This takes a full content system path and does not switch to the admin security manager.
    return _documents.loadFolder(destination);
  }

  @Override
  public Resource loadResource(Course course, String path) throws KeyNotFoundException, PersistenceException
  {
    Resource resource = asSystem(() -> _documents.loadResource(toPath(course, path)));
    // An entry that does not exist comes back as null and is reported as KeyNotFoundException.
    if (resource == null)
    {
      throw new KeyNotFoundException("No private resource " + path + " in course " + course.getCourseId());
    }
    return resource;
  }

  @Override
  public void removeResource(Course course, String location) throws KeyNotFoundException, PersistenceException
  {
    asSystem(() -> {
      _documents.remove(toPath(course, location));
      return null;
    });
  }

  /**
   * Removes the course's private folder after copying it into the local folder, when one is given.
   */
  @Override
  public void purgeCourseResources(Course course, File docmgrLoc) throws PersistenceException
  {
    String location = getCourseLocation(course);
    asSystem(() -> {
      // A course without a private folder is left alone, and nothing is copied to the local
      // folder.
      if (_documents.loadResource(location) == null)
      {
        return null;
      }
      if (docmgrLoc != null)
      {
        // The copy runs before the removal, so a failed copy throws and the folder stays. Source
        // "/" is the course folder, so the local copy is named after the course id.
        copyToLocalResources(course, "/", docmgrLoc, true);
      }
      _documents.remove(location);
      return null;
    });
  }

  @Override
  public ResourceFile createFile(Course course, String path, InputStream iStream,
                                 DuplicateFileHandling duplicateFileHandling, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    String full = toPath(course, path);
    // This splits at the last slash: "a/b.txt" in course c1 gives folder "/internal/courses/c1/a"
    // and name "b.txt".
    int slash = full.lastIndexOf('/');
    return storeFile(full.substring(slash + 1), full.substring(0, slash), iStream, duplicateFileHandling, userId);
  }

  @Override
  public ResourceFile createFile(Course course, String fileName, String destination, InputStream iStream,
                                 DuplicateFileHandling duplicateFileHandling, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return storeFile(fileName, toPath(course, destination), iStream, duplicateFileHandling, userId);
  }

  private ResourceFile storeFile(String fileName, String folder, InputStream iStream,
                                  DuplicateFileHandling duplicateFileHandling, Id userId)
      throws PersistenceException
  {
    return asSystem(() -> {
      // Missing folders on the way are created first, so files can go into folders that do not
      // exist yet.
      createFolders(folder);
      ResourceFile file = _documents.createFile(folder, fileName, iStream, duplicateFileHandling);
      if (userId != null)
      {
        // Without a userId the file keeps the owner it was created with under the admin context.
        _documents.changeOwnership(file.getLocation(), userId, false);
        // The file is reloaded so the returned object carries the new owner.
        file = _documents.loadFile(file.getLocation());
      }
      return file;
    });
  }

  @Override
  public ResourceFile loadFile(Course course, String path) throws KeyNotFoundException, PersistenceException
  {
    return asSystem(() -> _documents.loadFile(toPath(course, path)));
  }

  @Override
  public boolean resourceExists(Course course, String path) throws PersistenceException
  {
    return asSystem(() -> _documents.loadResource(toPath(course, path))) != null;
  }

  @Override
  public void copyResources(Course source, Course destination, String sourcePath, String destinationPath)
      throws PersistenceException
  {
    String target = toPath(destination, destinationPath);
    asSystem(() -> {
      // a course without private files of the area has nothing to copy
      if (_documents.loadResource(toPath(source, sourcePath)) == null)
      {
        return null;
      }
      createFolders(target);
      // Entries of the same name already in the destination are replaced.
      _documents.copy(toPath(source, sourcePath), target, DuplicateFileHandling.Replace);
      return null;
    });
  }

  /**
   * Copies to the same relative folder of the destination course.
   */
  @Override
  public void copyResources(Course source, Course destination, String sourcePath) throws PersistenceException
  {
    // "a/b" copies into "a", "b" into "/", and "/b" into "", which toPath also maps to the course
    // folder.
    String parent = sourcePath.contains("/") ? sourcePath.substring(0, sourcePath.lastIndexOf('/')) : "/";
    copyResources(source, destination, sourcePath, parent);
  }

  @Override
  public void moveResources(Course course, String sourcepath, String destination) throws PersistenceException
  {
    String target = toPath(course, destination);
    asSystem(() -> {
      // The destination folder is created first; same-named entries in it are replaced.
      createFolders(target);
      _documents.move(toPath(course, sourcepath), target, DuplicateFileHandling.Replace);
      return null;
    });
  }

  @Override
  public void moveResources(Course course, String sourcepath, File destination) throws PersistenceException
  {
    asSystem(() -> {
      // The copy comes first, so a failed copy throws before anything is removed.
      copyToLocalResources(course, sourcepath, destination, true);
      _documents.remove(toPath(course, sourcepath));
      return null;
    });
  }

  @Override
  public void copyToLocalResources(Course course, String source, File destination, boolean overwriteExisting)
      throws PersistenceException
  {
    String path = toPath(course, source);
    // The local copy takes the last name of the source path; for "/" that is the course id.
    File target = new File(destination, path.substring(path.lastIndexOf('/') + 1));
    // The check reads only the local file system, outside the admin context. It throws only when
    // overwriting is not allowed.
    if (target.exists() && !overwriteExisting)
    {
      throw new PersistenceException("Already exists: " + target);
    }
    asSystem(() -> {
      try
      {
        _documents.writeToLocalFileSystem(path, destination);
      }
      catch (FileSystemException e)
      {
        // The action may throw only PersistenceException, so file system failures are wrapped.
        throw new PersistenceException(e.getMessage(), e);
      }
      return null;
    });
  }

  /**
   * @param destination the folder relative to the course's private folder
   */
  @Override
  public void copyToPrivateResources(Course course, File source, File destination) throws PersistenceException
  {
    // A null destination stores the file directly in the course folder, under the source file's
    // name.
    String target = toPath(course, destination == null ? "/" : destination.getPath());
    asSystem(() -> {
      createFolders(target);
      try
      {
        _documents.writeToContentSystem(source, target, source.getName(), DuplicateFileHandling.Replace);
      }
      catch (FileSystemException e)
      {
        throw new PersistenceException(e.getMessage(), e);
      }
      return null;
    });
  }

  @Override
  public List<String> writeToContentSystem(File sourceFile, String destinationDir, String newName,
                                           DuplicateFileHandling duplicateFileHandling) throws FileSystemException
  {
    return _documents.writeToContentSystem(sourceFile, destinationDir, newName, duplicateFileHandling);
  }

  @Override
  public void copy(String source, String destination) throws PersistenceException
  {
    // Both paths are full content system paths. Unlike the course copies, duplicates are renamed
    // rather than replaced.
    _documents.copy(source, destination, DuplicateFileHandling.Rename);
  }

  /**
   * Sends the private file named by the request's path info, after the course id:
   * "/&lt;course id&gt;/&lt;path&gt;".
   */
  @Override
  public void dispatchDocument(HttpServletRequest request, HttpServletResponse response,
                               ServletContext servletContext) throws IOException
  {
    String pathInfo = request.getPathInfo();
    // The path info needs a slash after the course id: "/c1/a.pdf" is served, and "/c1" or
    // "/c1/"-less forms answer 404.
    if (StringUtil.isEmpty(pathInfo) || pathInfo.indexOf('/', 1) < 0)
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    int slash = pathInfo.indexOf('/', 1);
    // "/c1/a/b.pdf" gives course "c1" and path "/internal/courses/c1/a/b.pdf".
    String path = getCourseLocation(pathInfo.substring(1, slash)) + pathInfo.substring(slash);
    ResourceFile file;
    try
    {
      // The load runs in the thread's own context, not through asSystem. Any PersistenceException
      // answers 404.
      file = _documents.loadFile(path);
    }
    catch (PersistenceException e)
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // Headers are set before the output stream is taken, since they cannot change once the body
    // starts.
    response.setContentType(file.getMimeType());
    response.setHeader("Content-Disposition", "inline; filename=\"" + FileUtil.getFileName(path) + "\"");
    OutputStream out = response.getOutputStream();
    try
    {
      _documents.writeToLocalOutputStream(path, out);
    }
    catch (FileSystemException e)
    {
      // By now the body may have started, so the failure is rethrown instead of sent as an error
      // status.
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void dispatchWebDAVOptions(HttpServletRequest request, HttpServletResponse response,
                                    ServletContext servletContext) throws IOException
  {
    // A new SecurityManagerImpl is used because it holds no state.
    new SecurityManagerImpl().dispatchWebDAVOptions(request, response, servletContext);
  }
}
