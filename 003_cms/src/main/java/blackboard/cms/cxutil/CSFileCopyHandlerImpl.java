package blackboard.cms.cxutil;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSResource.CSStatus;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.cms.platform.contentsystem.manager.impl.DocumentManagerImpl;
import blackboard.cms.platform.contentsystem.manager.impl.DocumentManagerImpl.ContextAction;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.platform.contentsystem.data.CSResourceLink;
import blackboard.cms.platform.contentsystem.data.CSResourceLinkDAO;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.util.Map;
import java.util.Set;

/**
 * The content system's file copy handler of course copies (made by CSFileCopyHandlerFactory). It copies files of the source course's content system folder
 * into the target's course files folder, records each copy's old and new permanent id in the id map the callers share,
 * and points content system links ("/bbcswebdav/xid-&lt;id&gt;"), file entries and resource links at the copies. The
 * work on the document server runs with its admin rights, as a course folder is made
 * (DocumentManagerEx.findOrCreateCourseHomeDirectory). The folders the callers pass (the source course's home
 * directory and the course files folder from getCSDir) decide what is copied: a file outside the source course's
 * folder is left where it is and keeps its links.
 */
public class CSFileCopyHandlerImpl implements CSFileCopyHandler
{
  /** The principal of everyone, given read rights by updateACL without a user. */
  static final String ALL_PRINCIPALS = "ALL_PRINCIPALS@PUBLIC";

  private static DocumentManagerEx docs()
  {
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
  }

  /**
   * Runs the work with the thread's document server context under the admin security manager; the document managers
   * called inside share that context (DocumentManagerImpl.withContext).
   */
  private static <T> T asAdmin(ContextAction<T> work) throws FileSystemException
  {
    // true selects the admin security manager for the work.
    return DocumentManagerImpl.withContext(true, work);
  }

  private static boolean inFolder(String location, String folder)
  {
    // The trailing slash keeps "/c/c10/x" out of "/c/c1". A folder does not count as lying inside
    // itself. A null or empty argument gives false.
    return StringUtil.notEmpty(location) && StringUtil.notEmpty(folder)
           && location.startsWith(folder.endsWith("/") ? folder : folder + "/");
  }

  /** Inside asAdmin: the folder at the path, made (with its missing parents) when there is none. */
  private static String findOrCreateFolder(String path) throws Exception
  {
    // Climbs until it finds an existing ancestor. The root must exist, because the parent of "/"
    // is "/" again.
    if (docs().loadResource(path) == null)
    {
      int slash = path.lastIndexOf('/');
      // "/a/b" gives parent "/a" and name "b", and "/a" gives parent "/". A path without a slash
      // is made directly under "/".
      String parent = slash <= 0 ? "/" : path.substring(0, slash);
      findOrCreateFolder(parent);
      docs().createFolder(parent, path.substring(slash + 1));
    }
    return path;
  }

  /**
   * Copies the file of the source course's folder to the same place under the destination folder.
   *
   * @return the copy's permanent id
   */
  private static String copyInto(final Resource file, final String sourceDir, final String destDir)
      throws FileSystemException
  {
    return asAdmin(ctx -> {
      String parent = file.getParentPath();
      // Assumes the parent lies under sourceDir. With source "/c/s", parent "/c/s/a/b" and dest
      // "/d", the target is "/d/a/b". A file directly in sourceDir goes to destDir itself.
      String target = parent.length() > sourceDir.length() ? destDir + parent.substring(sourceDir.length()) : destDir;
      String copy = docs().copy(file.getLocation(), findOrCreateFolder(target), DuplicateFileHandling.Rename);
      // The id map keeps permanent ids, not paths, because the links name files by id.
      return docs().loadResource(copy).getPermanentId();
    });
  }

  private static void addResult(CSResultSet rs, String bridelinId, String itemName, CSStatus status)
  {
    // Callers may pass no result set, in which case nothing is reported.
    if (rs != null)
    {
      rs.addCSResource(bridelinId, itemName, status);
    }
  }

  /**
   * The id a link to the resource names after the copy: the id mapped already, else, when copying and the resource lies
   * in the source folder, the id of its new copy (then mapped), else its own id.
   */
  private static String copiedId(String resourceId, String itemName, String sourceDir, String destDir, boolean copy,
                                 Map<String, String> idMap, CSResultSet rs)
  {
    // A file already copied, by copyCourseFiles or an earlier link, is reused, so each id is
    // copied at most once per map.
    String newId = idMap == null ? null : idMap.get(resourceId);
    if (newId == null)
    {
      Resource resource = docs().getDocumentWithAdminContext(ResourceURL.CONTENT_SYSTEM_UID_KEY + resourceId);
      // A link to a missing file is reported and keeps its old id.
      if (resource == null)
      {
        addResult(rs, resourceId, itemName, CSStatus.FileNotFound);
        return resourceId;
      }
      newId = resourceId;
      // Only files inside the source folder are copied, and only when there is a destination.
      // Folders and files elsewhere keep their id.
      if (copy && resource.getType() == Resource.Type.FILE && inFolder(resource.getLocation(), sourceDir)
          && StringUtil.notEmpty(destDir))
      {
        try
        {
          newId = copyInto(resource, sourceDir, destDir);
        }
        catch (FileSystemException e)
        {
          LogServiceFactory.getInstance().logError("Could not copy " + resource.getLocation() + " to " + destDir, e);
          addResult(rs, resourceId, itemName, CSStatus.OtherException);
          // No mapping is recorded for a failed copy, so a later link to the same file tries
          // again.
          return resourceId;
        }
        if (idMap != null)
        {
          // Without an id map, every link to the same file makes another copy.
          idMap.put(resourceId, newId);
        }
      }
    }
    // Succeeded is also reported for a link that keeps its id.
    addResult(rs, newId, itemName, CSStatus.Succeeded);
    return newId;
  }

  /**
   * Copies what the source folder holds into the destination folder, folder by folder; the folders the clone excludes
   * and files copied already (in the id map) are skipped. A file that fails is logged and left.
   */
  private static void copyFolder(final String sourceDir, final String destDir, Map<String, String> idMap,
                                 Set<String> excluded) throws FileSystemException
  {
    for (final Resource child : asAdmin(ctx -> docs().getDocumentListing(sourceDir,
                                                                         DocumentManagerEx.SearchDepth.INCLUDE_CHILDREN)))
    {
      String oldId = child.getPermanentId();
      // An excluded folder is never entered, so its whole subtree is skipped.
      if (excluded != null && excluded.contains(oldId))
      {
        continue;
      }
      if (child.getType() == Resource.Type.FOLDER)
      {
        // An existing folder of the same name is reused, not renamed.
        final String folder = DocumentManagerImpl.join(destDir, child.getBaseName());
        // Folders are mapped as well, so links to a folder follow it. idMap must not be null here.
        idMap.put(oldId, asAdmin(ctx -> docs().loadResource(findOrCreateFolder(folder)).getPermanentId()));
        copyFolder(child.getLocation(), folder, idMap, excluded);
      }
      else if (!idMap.containsKey(oldId))
      {
        try
        {
          // The child's parent is sourceDir, so the copy lands directly in destDir.
          idMap.put(oldId, copyInto(child, sourceDir, destDir));
        }
        catch (FileSystemException e)
        {
          // A failed file stays unmapped, and its links keep the old id.
          LogServiceFactory.getInstance().logError("Could not copy " + child.getLocation() + " to " + destDir, e);
        }
      }
    }
  }

  /**
   * Copies the files of the source course's folder (sourceCourseId: its location) into the course files folder
   * (destCourseId: its location), recording each copied file's and folder's old and new id in fileIDMap.
   */
  @Override
  public void copyCourseFiles(final String sourceCourseId, final String destCourseId, Map<String, String> fileIDMap,
                              Course fromCourse, Course toCourse, CloneConfig cloneConfig)
  {
    // Nothing is done for an empty source or destination, or when the two are the same folder.
    if (StringUtil.isEmpty(sourceCourseId) || StringUtil.isEmpty(destCourseId)
        || StringUtil.isEqual(sourceCourseId, destCourseId))
    {
      return;
    }
    try
    {
      Resource source = asAdmin(ctx -> docs().loadResource(sourceCourseId));
      if (source == null)
      {
        return; // the source course has no folder, so no files
      }
      // The source folder itself maps to the destination folder. destCourseId must name an
      // existing folder, such as one getCSDir made.
      fileIDMap.put(source.getPermanentId(), asAdmin(ctx -> docs().loadResource(destCourseId).getPermanentId()));
      // A null clone config excludes nothing.
      copyFolder(sourceCourseId, destCourseId, fileIDMap, cloneConfig == null ? null : cloneConfig.getExcludedCsFolderIds());
    }
    catch (FileSystemException e)
    {
      // Failures are only logged, since this method throws nothing, and the course copy goes on
      // without the files.
      LogServiceFactory.getInstance().logError("Could not copy the course files of " + sourceCourseId, e);
    }
  }

  /**
   * @param courseFileDestDir a folder of the course's home directory, or a full path; empty for the home directory
   * @return the location of the course files folder of the course, made when missing; null when the course's content
   *         area is off
   */
  @Override
  public String getCSDir(String courseFileDestDir, Course toCourse, Operation operation, Map<String, String> fileIdMap,
                         boolean isRestore) throws FileSystemException
  {
    blackboard.platform.contentsystem.data.ResourceFolder home = docs().findOrCreateCourseHomeDirectory(toCourse);
    if (home == null)
    {
      return null;
    }
    if (StringUtil.isEmpty(courseFileDestDir))
    {
      return home.getLocation();
    }
    // A leading slash marks a full path, which is used as it is. Any other name is joined to the
    // home directory's location.
    final String dir = courseFileDestDir.startsWith("/") ? courseFileDestDir
        : DocumentManagerImpl.join(home.getLocation(), courseFileDestDir);
    return asAdmin(ctx -> findOrCreateFolder(dir));
  }

  /**
   * Gives the user of the user name userId (everyone when null) read rights on the file or folder, and when not read
   * only also write, delete and manage rights. A name that is no user's (the course copy passes the target's course id)
   * is logged and grants nothing: the course folder keeps the rights of the course roles it was made with, which a
   * grant to all the course's members would widen.
   */
  @Override
  public void updateACL(final String fileID, final String userId, final boolean isReadOnly)
  {
    try
    {
      // A null user name means everyone. An unknown name throws KeyNotFoundException, which is
      // handled below.
      final String principal = userId == null ? ALL_PRINCIPALS
                               : BlackboardUser.bbUserIdToBridelinPrincipalID(UserDbLoader.Default.getInstance()
                                   .loadByUserName(userId).getId());
      asAdmin(ctx -> {
        FileSystemEntry entry = BridelinFileSystemUtil.findFileSystemEntryByRequest(fileID, ctx);
        AccessControlEntry ace = entry.getAccessControlEntry(principal);
        // When read only, null is passed for the other three rights. Read is always granted.
        Boolean others = isReadOnly ? null : Boolean.TRUE;
        if (ace instanceof DirectoryAccessControlEntry)
        {
          ((DirectoryAccessControlEntry) ace).setAccessControlEntry(false, Boolean.TRUE, others, others, others,
                                                                    Boolean.TRUE, others, others, others);
        }
        else
        {
          ace.setAccessControlEntry(Boolean.TRUE, others, others, others);
        }
        return null;
      });
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logWarning("No user " + userId + ": the access rights on " + fileID + " stay");
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not update the access rights of " + userId + " on " + fileID, e);
    }
  }

  /**
   * Points the text's content system links at the copies: links to files mapped already follow the map; a file of the
   * source course's folder not yet copied is copied first when userHasEditPermission (the callers' "copy files") is
   * set; other links stay. Each link's result goes to rs.
   */
  @Override
  public String parseVTBEText(String vtbeStr, final String sourceCourseId, final String destCourseId, Course fromCourse,
                              Course toCourse, final boolean userHasEditPermission,
                              final Map<String, String> ctxCopyOptions, final CSResultSet rs, boolean isRestore,
                              boolean isSamePortalServer, Set<String> overriddenFiles) throws Exception
  {
    if (StringUtil.isEmpty(vtbeStr))
    {
      // Null or empty text comes back unchanged.
      return vtbeStr;
    }
    // ctxCopyOptions is the shared id map. Links have no item name to report.
    return VTBEParserUtil.parseWebDavVTBEText(vtbeStr, fileId -> copiedId(fileId, null, sourceCourseId, destCourseId,
                                                                          userHasEditPermission, ctxCopyOptions, rs));
  }

  /**
   * Copies the files the source content item (parentId) links as registered resource links, unless only links are
   * copied; each result goes to resultSet.
   */
  @Override
  public void copyReferencedLinks(CourseCloneConfig.CloneOptions cloneOptions, Id parentId, String sourceCourseId,
                                  String destCourseId, Course fromCourse, Course toCourse,
                                  Map<String, String> ctxCopyOptions, CSResultSet resultSet) throws Exception
  {
    // In links-only mode nothing is copied or reported.
    if (cloneOptions == CourseCloneConfig.CloneOptions.LINKS)
    {
      return;
    }
    // The lookup of the links is scoped by the content item's course Id.
    Content source = ContentDbLoader.Default.getInstance().loadById(parentId);
    for (CSResourceLink link : CSResourceLinkDAO.get().loadByParentId(source.getCourseId(), parentId))
    {
      // Always copies, whatever the caller's edit rights. ctxCopyOptions is the shared id map.
      copiedId(link.getResourceId(), null, sourceCourseId, destCourseId, true, ctxCopyOptions, resultSet);
    }
  }

  /**
   * @param linkURL the name of a content system file entry: its location or permanent id link (e.g. "/xid-12_1")
   * @param courseFilesDir the entry's link name, reported in resultSet
   * @return the name of the entry after the copy, in the form given; linkURL when it names no file or stays
   */
  @Override
  public String copyCSFileByBridelinIdUrl(String linkURL, String sourceCourseId, String destCourseId, Course fromCourse,
                                          Course toCourse, boolean isCopy, Map<String, String> ctxCopyOptions,
                                          String courseFilesDir, CSResultSet resultSet, boolean isRestore,
                                          boolean isSamePortalPack, Set<String> overriddenFiles) throws Exception
  {
    if (StringUtil.isEmpty(linkURL))
    {
      return linkURL;
    }
    // Resolved with admin rights, whether the name is a location or an id link.
    Resource resource = docs().getDocumentWithAdminContext(linkURL);
    if (resource == null)
    {
      // No id is reported for a missing file, only the link name.
      addResult(resultSet, null, courseFilesDir, CSStatus.FileNotFound);
      return linkURL;
    }
    String oldId = resource.getPermanentId();
    String newId = copiedId(oldId, courseFilesDir, sourceCourseId, destCourseId, isCopy, ctxCopyOptions, resultSet);
    // When the id has not changed, the link stays in its own form.
    if (StringUtil.isEqual(oldId, newId))
    {
      return linkURL;
    }
    // An id link, with or without its leading slash, has the old id swapped in place, e.g.
    // "/xid-12_1" becomes "/xid-34_1". replace swaps every occurrence.
    if (ResourceUtil.isConstructedURL(linkURL.startsWith("/") ? linkURL.substring(1) : linkURL))
    {
      return linkURL.replace(oldId, newId);
    }
    Resource copy = docs().getDocumentWithAdminContext(ResourceURL.CONTENT_SYSTEM_UID_KEY + newId);
    // A location link becomes the copy's location. If the copy cannot be found, the old link
    // stays.
    return copy == null ? linkURL : copy.getLocation();
  }

  /**
   * Registers for the target course the resource links the source course's objects of the type had: for each copied
   * object (fileIdMap: old to new key) its links, to the copied resource where bridelinMap has one.
   */
  @Override
  public void updateCSLinks(Id sourceId, Id targetId, DataType type, Map<String, String> fileIdMap,
                            Map<String, String> bridelinMap) throws PersistenceException
  {
    if (fileIdMap == null)
    {
      return;
    }
    for (Map.Entry<String, String> copied : fileIdMap.entrySet())
    {
      // The keys and values are external id strings of the given type.
      Id oldParent = Id.generateId(type, copied.getKey());
      Id newParent = Id.generateId(type, copied.getValue());
      // Links are read under the source course and registered under the target course.
      for (CSResourceLink link : CSResourceLinkDAO.get().loadByParentId(sourceId, oldParent))
      {
        String resourceId = link.getResourceId();
        // A resource with no copy keeps its link to the original.
        if (bridelinMap != null && bridelinMap.containsKey(resourceId))
        {
          resourceId = bridelinMap.get(resourceId);
        }
        // Keeps the storage type of the original link.
        CSResourceLinkDAO.get().register(newParent, targetId, resourceId, link.getStorageType());
      }
    }
  }
}
