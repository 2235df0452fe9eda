package blackboard.cms.bridelin;

import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.platform.contentsystem.search.CriterionSearchUtil;
import blackboard.cms.platform.contentsystem.search.DaslQuery;
import blackboard.cms.platform.contentsystem.search.SearchCriterion;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SearchEReservesCriterion;
import blackboard.cms.platform.contentsystem.search.SearchMembershipCriterion;
import blackboard.cms.platform.contentsystem.search.SearchPropertyFactory;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.data.course.Course;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.DisabledContentAreaFileSystemException;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.virusScan.InternalVirusScanFile;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class BridelinFileSystemUtil
{
  // cache the document store IDs from the storage server
  private static final ArrayList<String> DOCUMENT_STORE_ID_CACHE = new ArrayList<String>();
  private static boolean DOCUMENT_STORE_ID_CACHE_LOADED = false;

  /**
   * Retrieve a list of FileSystemDirectories Other Content directory names.
   * 
   * @param virtualServer
   * @param context
   * @return
   * @throws BridelinException
   */
  public static List<FileSystemDirectory> getOtherContentTLDirectoriesFromRoot(VirtualServer virtualServer, Context context) throws BridelinException
  {
    // get other content directories list from root dir.
    List<FileSystemDirectory> readableRootDirList = new ArrayList<FileSystemDirectory>();

    if (BridelinData.isBridelinIntegrated()) {
      // Other-content directories are listed only for root view states 1 and 2; in any other
      // state, or without integration, the list is empty.
      if (Parameters.getRootViewState() == 2
          || Parameters.getRootViewState() == 1) {
        // other content dirs
        FileSystemDirectory rootDir = (FileSystemDirectory) FileSystem.getEntry(virtualServer, "/", false, context);
        if (rootDir == null) return readableRootDirList;

        FileSystemEntry contents[] = rootDir.getReadableDirectoryContents(false, false);
        List<String> hiddenRootDirNameList = BridelinData.getTLDBaseDirNames();

        for (FileSystemEntry entry : contents) {
          if (!hiddenRootDirNameList.contains(entry.getName())) {
            // Every readable root entry not in the hidden base names is cast to a directory, so
            // the root must hold only directories besides those names.
            readableRootDirList.add((FileSystemDirectory) entry);
          }
        }
      }
    }
    return readableRootDirList;
  }

  public static FileSystemEntry loadFileSystemEntryByRequest(String filename, Context ctx)
  {
    FileSystemEntry fileSystemEntry = null;
    try {
      fileSystemEntry = findFileSystemEntryByRequest(filename, ctx);
    } catch (FailedToFindException ftfe) {
      LogServiceFactory.getInstance().logDebug("Failed to load fileSystemEntry, location: " + filename);
    } catch (BridelinException e) {
      // Only storage errors roll the context back; for any failure this method logs at debug level
      // and returns null instead of throwing.
      BridelinContextUtil.rollbackContext(ctx);
      LogServiceFactory.getInstance().logDebug("Failed to load fileSystemEntry, location: " + filename, e);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logDebug("Failed to load fileSystemEntry, location: " + filename, e);
    }

    return fileSystemEntry;
  }

  /**
   * <pre>
   * This function will look at the request and attempt to find a file system entry with that name or constructed url.
   * This function should be used when some sort of url is used to search by name or constructed url.
   * This function will return a file system entry or throw an exception if either there are problems accessing the
   * file or the entry could not be resolved.
   * 
   * @param request The requested location for the file we are trying to load
   * @param ctx file system context
   * @return FileSystemEntry
   * @throws BridelinException
   * @throws FileSystemException
   * </pre>
   */
  public static FileSystemEntry findFileSystemEntryByRequest(String request, Context ctx) throws BridelinException, FileSystemException
  {
    FileSystemEntry fse = null;

    // Constructed URLs are resolved by id and run their own content area check; plain paths are
    // checked against the request path before lookup.
    if (ResourceUtil.isConstructedURL(request)) {
      fse = findFileSystemEntryByConstructedURL(request, ctx);
    } else {
      if (!ContentAreaUtil.isContentAreaEnabled(request)) {
        throw new DisabledContentAreaFileSystemException("Content area is not enabled: ", request);
      }

      fse = FileSystem.findEntry(BridelinData.getVirtualServer(), request, false, ctx);
    }

    if (fse != null) {
      if (ctx.isEntryReadable(fse)) {
        return fse;
      }
      // An entry that exists but is unreadable is reported as a plain FileSystemException, unlike
      // a missing one, which raises FailedToFindException.
      throw new FileSystemException("File system entry not readable: " + request);
    }
    throw new FailedToFindException("Could not resolve requested path: " + request);
  }

  /**
   * This function will attempt to find a file system entry from a constructed url. This function will return a file
   * system entry if successful or throw an appropriate exception if there were issues loading the file or failing to
   * do so.
   * 
   * @param request The constructed url of the resource.
   * @param ctx file system context
   * @return FileSystemEntry
   * @throws BridelinException, FileSystemException
   */
  private static FileSystemEntry findFileSystemEntryByConstructedURL(String request, Context ctx) throws BridelinException, FileSystemException
  {
    FileSystemEntry fse = null;

    // Core constructed URLs are resolved by the storage server's own helpers,
    // otherwise the URL is parsed and looked up by its permanent id
    if (ResourceUtil.isCoreConstructedURL(request) && !ResourceUtil.isASConstructedURL(request)) {
      fse = BridelinConstructedURLUtil.findFileSystemEntry(request, ctx);
    } else {
      ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(request);

      fse = findFileSystemEntryByBridelinId(url.getPermanentId(), ctx);

      // only support file versioning for revisionable files
      if (fse instanceof FileSystemFile && ((FileSystemFile) fse).isRevisionable() && url.getVersion() > 0) {
        ((FileSystemFile)fse).setFileVersionTarget(url.getVersion());
      } 
    }

    if (fse == null) {
      throw new FailedToFindException("Could not resolve requested path: " + request);
    }

    // Check the content area is enabled
    if (!ContentAreaUtil.isContentAreaEnabled(fse.getName())) {
      throw new FileSystemException("Content area is not enabled: " + fse.getName());
    }

    return fse;
  }

  /**
   * Put all the document STORE IDs into a cache so that we don't have to connect to the storage server to get them every
   * time.
   * 
   * @param ctx
   * @throws StorageServerException
   */
  private static void reloadDocumentStoreIdCache(Context ctx) throws StorageServerException
  {
    synchronized (DOCUMENT_STORE_ID_CACHE) {
      DOCUMENT_STORE_ID_CACHE.clear();
      String documentStoreID[] = DocumentStore.getAllDocumentStoreNames(ctx);
      DOCUMENT_STORE_ID_CACHE.addAll(Arrays.asList(documentStoreID));
      DOCUMENT_STORE_ID_CACHE_LOADED = true;
    }
  }


  /**
   * Clone the document store ID so can make a copy which is thread safe.
   * 
   * @return
   */
  @SuppressWarnings("unchecked")
  private static ArrayList<String> cloneDocumentStoreIdCache()
  {
    ArrayList<String> docStoreIdCacheClone = null;

    synchronized (DOCUMENT_STORE_ID_CACHE) {
      docStoreIdCacheClone = (ArrayList<String>) DOCUMENT_STORE_ID_CACHE.clone();
    }

    return docStoreIdCacheClone;
  }


  // Returns a list of file system entries from a list of content ids.
  // This returns only file system entries that were actually found. If
  // some were not found then only the
  // ones found are added to the list.
  // For only a single instance see findFileSystemEntryByRequest
  public static List<FileSystemEntry> findFileSystemEntries(Context ctx, String... pathIds) throws BridelinException
  {
    List<FileSystemEntry> list = new ArrayList<FileSystemEntry>();

    for (String path : pathIds) {
      // Each argument may itself hold several comma-separated ids, and blanks around each are
      // trimmed.
      StringTokenizer tkn = new StringTokenizer(path, ",");

      while (tkn.hasMoreElements()) {
        String entry = (String) tkn.nextElement();
        String pathId = entry.trim();

        // The only path's that will be queried are the new constructed
        // URLS.
        try {
          FileSystemEntry fse = findFileSystemEntryByConstructedURL(pathId, ctx);
          if (fse != null && ctx.isEntryReadable(fse)) {
            list.add(fse);
          }
        } catch (FileSystemException fse) {
          // Ignore. Only add the files that we were able to find.
        }
      }
    }

    return list;
  }


  /**
   * Used to find file system entries for all other file permanent ids types.
   * 
   * @param bridelinIdUrl New constructed URL fileID: [id]_[document store id]
   * @param ctx file system context
   * @return FileSystemEntry
   * @throws BridelinException, FileSystemException
   */
  private static FileSystemEntry findFileSystemEntryByBridelinId(String bridelinIdUrl, Context ctx) throws BridelinException, FileSystemException
  {
    Vector<String> documentStoreSearchedAlreadyList = new Vector<String>();

    StringTokenizer tkn = new StringTokenizer(bridelinIdUrl, "_");

    if (!tkn.hasMoreElements()) {
      throw new FileSystemException("Invalid id: " + bridelinIdUrl);
    }

    String fileID = tkn.nextToken();
    // Switching the delimiter set to "_-" makes a trailing "-n" after the store id a separate
    // token, e.g. "123_store1-2" gives file id "123", store "store1" and version "2".
    String docstoreId = tkn.nextToken("_-");
    String version = null;
    
    if (tkn.hasMoreTokens())
      version = tkn.nextToken();

    StringBuilder sb = new StringBuilder();
    sb.append(fileID);
    sb.append("_");

    sb.append(docstoreId);
    String myBridelin = sb.toString();

    // The store id cache is loaded lazily on first use; the flag is read outside the lock, so two
    // threads may both reload, which only repeats the same fetch.
    if (!DOCUMENT_STORE_ID_CACHE_LOADED) {
      reloadDocumentStoreIdCache(ctx);
    }
    // Work on a copy so the loops below can iterate while another thread clears and refills the
    // shared cache under its lock.
    ArrayList<String> docStoreCacheClone = cloneDocumentStoreIdCache();

    FileSystemEntry fse = null;

    // Fast path: when the id names a known document store, look it up directly and remember that
    // store so the fallback loops skip it.
    if (docStoreCacheClone.contains(docstoreId)) {
      fse = FileSystem.findEntryFromEntryID(myBridelin, false, ctx);
      documentStoreSearchedAlreadyList.add(docstoreId);
    }

    // Only run through all entries if we could not find the document store
    // id in the list.
    if (fse == null) {
      boolean reloadCache = false;
      Context tempContext = null;
      try {
        // The fallback probes every store through a throwaway context, so failed lookups are
        // rolled back in the finally block without touching the caller's context.
        tempContext = ContextFactory.create(ctx.getContextUser(), ctx.getProperties());

        // Search through all the document stores.
        for (int i = 0; i < docStoreCacheClone.size() && fse == null; ++i) {
          String currentDocumentStoreToSearchIn = docStoreCacheClone.get(i);
          if (!documentStoreSearchedAlreadyList.contains(currentDocumentStoreToSearchIn)) {
            documentStoreSearchedAlreadyList.add(currentDocumentStoreToSearchIn);
            myBridelin = String.format("%s_%s", fileID, currentDocumentStoreToSearchIn);
            try {
              fse = FileSystem.findEntryFromEntryID(myBridelin, false, tempContext);
              if (StringUtil.notEmpty(version))
                if (fse instanceof FileSystemFile)
                  ((FileSystemFile)fse).setFileVersionTarget(Integer.parseInt(version));
            } catch (StorageServerException xe) {
              // A storage server error here (e.g. a document store that no
              // longer exists) stops this loop and flags the cache for a
              // reload, after which the search continues below.
              reloadCache = true;
              // Rethrowing leaves the loop at once; the outer catch swallows it only because
              // reloadCache is set, so the reload pass below still runs.
              throw xe;
            }
          }
        }
      } catch (StorageServerException xe) {
        // A storage error raised elsewhere in the try, before reloadCache was set, still reaches
        // the caller.
        if (!reloadCache) throw xe;
      } finally {
        // Just roll back, no changes were made.
        if (tempContext != null) {
          tempContext.rollbackContext();
          tempContext = null;
        }
      }

      // Load the entry again from the real context
      if (fse != null) {
        // An entry found through the temporary context is tied to a context that is rolled back
        // next, so it is fetched again through the caller's context using the matching id left in
        // myBridelin.
        fse = FileSystem.findEntryFromEntryID(myBridelin, false, ctx);
      }

      // Not found yet? Reload the document store list, there might be a new
      // document store
      if (fse == null || reloadCache) {
        reloadDocumentStoreIdCache(ctx);
        docStoreCacheClone = cloneDocumentStoreIdCache();
        for (int i = 0; i < docStoreCacheClone.size(); ++i) {
          String currentDocumentStoreToSearchIn = docStoreCacheClone.get(i);
          if (!documentStoreSearchedAlreadyList.contains(currentDocumentStoreToSearchIn)) {
            myBridelin = String.format("%s_%s", fileID, currentDocumentStoreToSearchIn);
            // A storage error in this pass is not caught and goes to the caller.
            fse = FileSystem.findEntryFromEntryID(myBridelin, false, ctx);
            if (fse != null) {
              break;
            }
          }
        }
      }
    }

    if (fse == null) {
      throw new FailedToFindException("Could not find: " + bridelinIdUrl);
    }

    return fse;
  }


  /**
   * Downloads a file from the file system to an output stream
   * 
   * @param csLocation The resource content system location, this file will be pulled from the file system.
   * @param os The output stream where the file is to be written to.
   * @param ctx file system context
   * @throws Exception
   */
  public static void downloadFile(String csLocation, OutputStream os, Context ctx) throws Exception
  {
    FileSystemEntry fse = findFileSystemEntryByRequest(csLocation, ctx);

    if (!(fse instanceof FileSystemFile)) {
      // Theoretically only files will be passed into here
      throw new Exception("File not returned");
    }

    FileSystemFile file = (FileSystemFile) fse;

    // copy the content in chunks of 10 KB
    long fileSize = file.getEntrySize();
    long bytesLeftToRead = fileSize;
    while (bytesLeftToRead > 0) {
      // Reads at most 10 KB (10240 bytes) per call; a 25000 byte file is read as 10240, 10240 and
      // 4520 from offsets 0, 10240 and 20480. A zero-length file writes nothing.
      long bytesToRead = Math.min(10 * 1024, bytesLeftToRead);
      // The stream is left open so the caller owns closing it.
      file.getFileContentWithoutClosing(os, fileSize - bytesLeftToRead, bytesToRead, true, false);
      bytesLeftToRead -= bytesToRead;
    }
  }

  public static FileSystemFile saveFileContent(String path, String filename, String contents, Context ctx, FileMime mimeType, boolean isOverWrite)
      throws BridelinException, FileSystemException
  {
    // With overwrite off, the name is changed to one not yet used in the folder, so an existing
    // file is never replaced; with it on, the given name is used as is.
    String safeFileName = (isOverWrite) ? filename : getNextSafeFileName(path, filename, ctx);
    InputStream is = null;

    try {
      is = new ByteArrayInputStream(contents.getBytes("UTF-8"));
    } catch (Exception exc) {
      throw new RuntimeException(exc.getLocalizedMessage());
    }

    FileSystemEntry parentFse = findFileSystemEntryByRequest(path, ctx);
    if (parentFse != null) {
      String ownerID = parentFse.getEntryOwnerPrincipalID();
      // The new file takes the parent folder's owner, not the caller.
      CreateFileData cfd = new CreateFileData(BridelinData.getVirtualServer(), path, safeFileName, mimeType.getFileMime(), ownerID, is);
      cfd.setOverwriteFlag(isOverWrite);
      return FileSystem.createFile(cfd, ctx);
    } else {
      throw new RuntimeException(String.format("Parent directory %s does not exist.", path));
    }
  }

  public static String getNextSafeFileName(String dest, String destName, Context ctx) throws BridelinException
  {
    String safeDestName = BridelinUtil.removeIllegalFilenameChars(destName).trim();
    // A name that becomes empty, "." or ".." after cleaning could address the folder itself or its
    // parent, so a generated uuid takes its place.
    if (("").equals(safeDestName) || ("." ).equals(safeDestName) || ("..").equals(safeDestName)) {
      safeDestName = UuidFactory.createUuid();
    }

    if (!dest.endsWith("/")) {
      dest = dest + "/";
    }
    String entryName = dest + safeDestName;
    String fileName = null;
    String fileSuffix = null;
    // The suffix keeps its dot so the counter goes before the extension: "report.txt" becomes
    // "report(1).txt", then "report(2).txt"; a name with no dot, like "notes", becomes "notes(1)".
    int dotIndx = safeDestName.lastIndexOf(".");
    if (dotIndx != -1) {
      fileName = safeDestName.substring(0, dotIndx);
      fileSuffix = safeDestName.substring(dotIndx);
    } else {
      fileName = safeDestName;
      fileSuffix = "";
    }

    try {
      // The existence probe runs with the security manager overridden so entries the caller cannot
      // read still count as taken; the finally always restores it.
      BridelinContextUtil.overrideSecurityManager(ctx);
      FileSystemEntry fse = FileSystem.findEntry(BridelinData.getVirtualServer(), entryName, false, ctx);
      int count = 0;
      while (fse != null) {
        ++count;
        safeDestName = String.format("%s(%d)%s", fileName, count, fileSuffix);
        entryName = dest + safeDestName;
        fse = FileSystem.findEntry(BridelinData.getVirtualServer(), entryName, false, ctx);
      }
    } finally {
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
    
    return safeDestName;
  }


  /**
   * Calculates the folder restriction.
   * 
   * @param folderLocation the name of the folder to calculate restrictions for.
   * @return a list of the folder restrictions. Never returns null, only an empty list.
   */
  private static List<SearchCriterion> buildFolderCriterion(String folderLocation)
  {
    List<SearchCriterion> scList = new ArrayList<SearchCriterion>();

    // check for top level roots - which have special conditions
    if (StringUtil.isEqual("/", folderLocation)) {
      // not allowed unavailable areas in slash
      CollectionUtils.add(scList, CriterionSearchUtil.areaAvailabilityQuery(true));
    }
    // If not a top level root, then it's simple - do nothing. No additional
    // criteria required
    if (!BridelinData.isRoot(folderLocation)) return scList;

    // check for special cases - and then add additional criteria where
    // necessary
    BridelinData xData = BridelinData.findByLocation(folderLocation);
    switch (xData) {
      case Users:
        CollectionUtils.add(scList, CriterionSearchUtil.permissionsQuery());
        // must be a folder within the user's home directory
        String homeDir = BridelinUserDir.getUserHomeDirectory(ContextManagerFactory.getInstance().getContext().getUser().getUserName());
        String userFolder = SearchPropertyFactory.formatWildcard(homeDir, 0);
        CollectionUtils.add(scList, new SearchCriterion(SearchCriterion.Attribute.FullPath, userFolder, SearchCriterion.Operator.LIKE));
        break;
      case Library:
        // must be marked as a reserves top level folder
        CollectionUtils.add(scList, CriterionSearchUtil.eReservesQuery());
        break;
      case EReserves:
        // must be marked as a E reserve
        CollectionUtils.add(scList, new SearchEReservesCriterion());
        break;
      case Courses:
        // must be a course
        CollectionUtils.add(scList, new SearchMembershipCriterion(Course.ServiceLevel.FULL));
        break;
      case Orgs:
        // must be a organization
        CollectionUtils.add(scList, new SearchMembershipCriterion(Course.ServiceLevel.COMMUNITY));
        break;
    }
    return scList;
  }

  public static void processReadableDirectoryContents(FileSystemDirectory fsd, Context ctx, boolean recurse, FileSystemEntryProcessor processor) throws Exception
  {
    List<SearchCriterion> scList = new ArrayList<SearchCriterion>();
    CollectionUtils.add(scList, buildFolderCriterion(fsd.getName()));
    DaslQuery dasl = new DaslQuery(fsd.getName(), scList);
    // Recursive mode searches the whole subtree; otherwise only direct children, sorted by name in
    // both cases.
    dasl.setDepth(recurse ? SearchDepth.INFINITY : SearchDepth.IMMEDIATE_CHILDREN);
    dasl.addSortClause(SortOrder.ASCENDING, SearchCriterion.Attribute.Name);

    DaslQuery.executeDASLAndProcessResults(dasl, ctx, processor);
  }

  /**
   * Make the specified entry readable by the users with principalID
   * 
   * @param fse the entry to make readable
   * @param principalID The principal ID of the user or group that will be able to read the file
   * @throws BridelinException
   */
  public static void makeFileSystemEntryReadable(FileSystemEntry fse, String principalID) throws BridelinException
  {
    // Nothing is done for an empty principal or the anonymous NO_USER@PUBLIC principal.
    if (StringUtil.isEmpty(principalID) || "NO_USER@PUBLIC".equals(principalID)) return;

    Context ctx = BridelinContextUtil.getContext();

    try {
      // cannot reset ACE in instances where All users and Authed users
      // have readable on this item.
      BridelinContextUtil.overrideSecurityManager(ctx);

      AccessControlEntry aceAllUsers = fse.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
      // If everyone can read already, the entry is left untouched; unless the target is everyone,
      // authenticated read also counts as enough.
      if (aceAllUsers.isReadable()) return;

      if (!principalID.equals("ALL_PRINCIPALS@PUBLIC")) {
        AccessControlEntry aceAuthedUsers = fse.getAccessControlEntry("AUTHENTICATED@PUBLIC");
        if (aceAuthedUsers.isReadable()) return;
      }
      // The grant below goes through the entry itself with the normal security manager; the
      // context is released after it.
      BridelinContextUtil.restoreSecurityManager(ctx);

      Principal prin = PrincipalManager.findPrincipalBase(principalID);

      if (prin != null) {
        // A principal that can already read, directly or by group, is not given a new entry.
        if (ctx.isEntryReadable(fse, prin)) {
          return;
        }
      }

      // User does not have direct read access or group give direct read
      // access.
      AccessControlEntry acePrincipalId = fse.getAccessControlEntry(principalID);

      if (acePrincipalId instanceof DirectoryAccessControlEntry) {
        DirectoryAccessControlEntry dacePrincipalId = (DirectoryAccessControlEntry) acePrincipalId;
        // For directories the entry is set through the directory form of the ACE so it also covers
        // content inside; files use the plain readable flag.
        dacePrincipalId.setAccessControlEntry(true, Boolean.TRUE, null, null, null, Boolean.TRUE, null, null, null);
      } else {
        acePrincipalId.setReadable(true);
      }
    } finally {
      BridelinContextUtil.releaseContext(ctx);
      BridelinContextUtil.restoreSecurityManager(ctx);
    }
  }

  /**
   * Makes the entry readable by principalID. If makePublic is true then it will be made public except if everyone or
   * authenticated already has read access, in those cases that will not be changed.
   * 
   * @param fse The entry to make readable
   * @param principalID The principal we are making entries readable by.
   * @param makePublic Whether or not to make this file public
   * @throws BridelinException
   */
  public static void makeFileSystemEntryReadable(FileSystemEntry fse, String principalID, boolean makePublic) throws BridelinException
  {
    makeFileSystemEntryReadable(fse, principalID);

    if (!makePublic) {
      return;
    }

    // Public read is granted last, and is skipped by the first check if everyone can already read.
    makeFileSystemEntryReadable(fse, "ALL_PRINCIPALS@PUBLIC");
  }


  /**
   * Modify a file system entry to be writable by the user.
   * 
   * @param fse
   * @param ctx
   * @param principalID
   * @throws BridelinException
   */
  public static void makeFileSystemEntryWriteable(FileSystemEntry fse, Context ctx, String principalID) throws BridelinException
  {
    try {
      BridelinContextUtil.overrideSecurityManager(ctx);

      boolean canAlreadyAccess = false;

      // Only a request for everyone checks everyone's write flag; all other principals count as
      // covered if authenticated users can write.
      if (principalID != null && principalID.equals("ALL_PRINCIPALS@PUBLIC")) {
        AccessControlEntry aceAllUsers = fse.getAccessControlEntry("ALL_PRINCIPALS@PUBLIC");
        canAlreadyAccess = aceAllUsers.isWriteable();
      } else {
        AccessControlEntry aceAuthedUsers = fse.getAccessControlEntry("AUTHENTICATED@PUBLIC");
        canAlreadyAccess = aceAuthedUsers.isWriteable();
      }

      // already writeable can leave method
      if (canAlreadyAccess) {
        return;
      }

      // check if the user has direct write privileges
      else if (principalID == null || principalID.equals(fse.getEntryOwnerPrincipalID())) {
        // no principal or the owner: nothing to check here
      } else {
        AccessControlEntry acePrincipalId = fse.getAccessControlEntry(principalID);
        if (acePrincipalId.isWriteable()) {
          // already writeable
          return;
        }
      }
    } finally {
      BridelinContextUtil.restoreSecurityManager(ctx);
    }

    // owner does not get affected by userID change
    if (principalID != null && !principalID.equals(fse.getEntryOwnerPrincipalID())) {
      AccessControlEntry acePrincipalId = fse.getAccessControlEntry(principalID);
      if (acePrincipalId instanceof DirectoryAccessControlEntry) {
        DirectoryAccessControlEntry dacePrincipalId = (DirectoryAccessControlEntry) acePrincipalId;
        // Directory entries get the write grant in directory form; files use the plain writeable
        // flag.
        dacePrincipalId.setAccessControlEntry(true, null, Boolean.TRUE, null, null, null, Boolean.TRUE, null, null);
      } else {
        acePrincipalId.setWriteable(true);
      }
    }
  }


  /**
   * takes a FileSystemEntry and returns the content of the file.
   * 
   * @param entry
   * @return
   * @throws Exception
   */
  public static String getContentOfFileSystemEntry(FileSystemEntry entry, Context ctx) throws Exception
  {
    String strFileContents = "";
    if (entry != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        // The entry is fetched again by its name through the request path, so content area and
        // readability checks apply; only files are accepted and the bytes are decoded as UTF-8.
        downloadFile(entry.getName(), bos, ctx);
      } finally {
        bos.close();
      }
      strFileContents = bos.toString("UTF-8");
    }
    return strFileContents;
  }

  /**
   * Returns the name of the folder for this entry, or root folder.
   */
  public static String getNearestFolderPath(FileSystemEntry entry)
  {
    // A null entry maps to the root "/"; a file maps to its parent folder, a directory to itself.
    if (entry == null) {
      return "/";
    }
    if (entry instanceof FileSystemFile) {
      return FileSystemUtil.getParentFullName(entry.getName());
    }
    return entry.getName();
  }


  /**
   * Set the quota of the course directory. A quota of 0 removes the limit.
   * 
   * @param course Course whose quota to set
   * @param quota Quota value to set
   * @param createIfNull Create the course directory if it doesn't exist
   * @throws BridelinException Whether createIfNull is true or not
   */
  public static void setDirectoryQuota(Course course, long quota, boolean createIfNull) throws BridelinException
  {
    if (null == course) {
      return;
    }

    Context context = null;
    FileSystemDirectory fsd = null;
    Boolean qpf = null;

    try {
      context = BridelinContextUtil.getContext();
      BridelinContextUtil.overrideSecurityManager(context);

      // Find the course directory
      String courseDirName = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getHomeDirectory(course);
      fsd = (FileSystemDirectory) FileSystem.findEntry(BridelinData.getVirtualServer(), courseDirName, false, context);
      if (fsd != null) {
        // Make sure the quota is sufficient
        if ((quota > 0) && (quota < fsd.getEntrySize())) {
          BridelinContextUtil.rollbackContext(context);
          BbResourceBundle admin = BundleManagerFactory.getInstance().getBundle("admin");
          String quotaSize = admin.getString("admin.settings.diskquota.insufficient", new String[] { Long.valueOf(quota).toString(), course.getCourseId() });
          throw new IllegalStateException(quotaSize);
        }

        try {
          // Temporarily clear the quota protected flag
          qpf = fsd.isDirectoryQuotaProtected();
          fsd.changeQuotaProtectedFlag(false);

          // A quota of 0 is stored as -1, which removes the limit.
          quota = (0 == quota) ? -1 : quota;
          fsd.setQuota(quota);
        } finally {
          if (null != qpf) {
            // Restore the quota protected flag
            fsd.changeQuotaProtectedFlag(qpf);
          }
        }

        // Directory doesn't exist, create?
      } else if (createIfNull) {
        VirtualServer vs = BridelinData.getVirtualServer();
        BridelinSetup.createCourseRootDirectory(vs, course, context, quota);
      }
    } catch (BridelinException e) {
      // Storage errors roll back, are logged and rethrown; the context is always released and the
      // security manager restored.
      BridelinContextUtil.rollbackContext(context);
      LogServiceFactory.getInstance().logError(e.getMessage(), e);
      throw e;
    } finally {
      BridelinContextUtil.releaseContext(context);
      BridelinContextUtil.restoreSecurityManager(context);
    }
  }

  /**
   * Enum to store a file's MIME type
   */

  public static enum FileMime
  {
    HTML_MIME("text/html"), TEXT_MIME("text/plain");

    private String _fileMime;


    private FileMime(String fileMime) {
      _fileMime = fileMime;
    }


    public String getFileMime() {
      return _fileMime;
    }
  }


  /**
   * Data helper which provides access to properties in a VirusScanFile.
   */
  public static class BridelinInternalVirusScanFileHelper
  {

    public static String getDocstoreName(VirusScanFile virusScanFile)
    {
      // The cast assumes the scan file is the storage server's internal type; any other type
      // raises ClassCastException.
      return ((InternalVirusScanFile) virusScanFile).getDocstoreName();
    }


    public static int getBlobId(VirusScanFile virusScanFile)
    {
      return ((InternalVirusScanFile) virusScanFile).getBlobID();
    }
  }
}
