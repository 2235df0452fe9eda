package blackboard.platform.content;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * @blackboard.selling false
 * @blackboard.customizing true
 */

public class ContentFileHelper {

  /**
   * False url encoding patterns.
   */
  private static final Pattern FALSE_URL_ENCODING_PATTERN = Pattern.compile("(%.{0,1}([^a-fA-F0-9]|$))");

  /**
   * Create a package directory name from a file name.
   */
  public static final String createPackageDirName(String strFileName) {
    // A leading "!" skips encodeFileName and only the safe-file step is applied; every other name,
    // null included, goes through encodeFileName first.
    if (strFileName != null && strFileName.startsWith("!"))
    {
      return "dir_" + FileUtil.getSafeFile(strFileName);
    }
    else
    {
      return "dir_" + FileUtil.getSafeFile(FileUtil.encodeFileName(strFileName));
    }
  }

  /**
   * Gets the directory name for the package directory, trying the encoded, legacy encoded and
   * escaped forms of the file name.
   * 
   * @param contentDir The content directory, where we need to find the packed content.
   * @param cf ContentFile object of this content.
   * @return the name of the existing package directory, or the normalized file name if none exists
   */
  public static String findPackageDirName(File contentDir, ContentFile cf)
  {
    // Lookup order is the stored name first, then the link name, so a package found under its name
    // wins over one under its link name.
    String packageDirName = ContentFileHelper.findPackageDirName(contentDir, cf.getName());
    if (StringUtil.isEmpty(packageDirName))
    {
      // if package content was not found by name, attempt to find it by the link name
      packageDirName = ContentFileHelper.findPackageDirName(contentDir, cf.getLinkName());
    }
    
    if (StringUtil.isEmpty(packageDirName))
    {
      // When no directory exists, the bare normalized name is returned without any "dir_" prefix,
      // unlike every name found on disk.
      packageDirName = normalizeFileName(cf.getName());
    }
        
    return packageDirName;
  }

  private static String findPackageDirName(File contentDir, String contentFileName)
  {
    // Null becomes "" and slashes are removed before any encoding, so "a/b.zip" and "ab.zip" map
    // to the same directory name.
    String fileName = normalizeFileName(contentFileName);
    // Candidates are tried in order: current encoding, legacy encoding with '@', then plain
    // escaping. The first one that exists on disk wins.
    String childDirName = "dir_" + FileUtil.getSafeFile(FileUtil.encodeFileName(fileName));

    if (FileUtil.exists(new File(contentDir, childDirName)))
    {
      return childDirName;
    }
    else
    {
      childDirName = "dir_" + FileUtil._encodeLegacyFileName(fileName, '@');
      if (FileUtil.exists(new File(contentDir, childDirName)))
      {
        return childDirName;
      }
      else
      {
        childDirName = "dir_" + FileUtil.escapeFileName(fileName);
        if (FileUtil.exists(new File(contentDir, childDirName)))
        {
          return childDirName;
        }
      }
    }
    // Null tells the public overload to try the next name. Callers test it with
    // StringUtil.isEmpty, so null and "" are handled alike.
    return null;
  }

  private static String normalizeFileName(String contentFileName)
  {
    // Null becomes "" so the replace calls never get a null input.
    String fileName = StringUtil.valueOf(contentFileName, "");
    // strip path separators from the file name
    fileName = StringUtil.replace(fileName, "/", "");
    fileName = StringUtil.replace(fileName, "\\", "");
    return fileName;
  }

  /**
   * Finds the file system entry (either file or dir) in the content directory that matches the
   * content file's name as stored in the DB.
   * 
   * @param contentDirectory
   * @param cfile
   * @return a File object in the content directory, or null if none is found
   */
  private static File findFileByEncodedFileName(File contentDirectory, ContentFile cfile)
  {
    File result = null;
    String cfileName = cfile.getName();

    // The stored name is tried as-is first, and decoding is attempted only if that finds nothing.
    String strEncodedFilenameOnFileSystem = FileUtil.findEncodedFileName(contentDirectory, cfileName);
    if (strEncodedFilenameOnFileSystem == null)
    {
      // Decoding is skipped when a '%' is not followed by two hex digits, for example "50%off" or
      // a trailing "%", since such a name is not URL-encoded text.
      if (!FALSE_URL_ENCODING_PATTERN.matcher(cfileName).find())
      {
        // Try looking for a decoded file, based on encoded file name: 
        // Encoded : "AABBCC%20AABB%23AA" -> Decoded : "AABBCC AABB#AA"
        strEncodedFilenameOnFileSystem = FileUtil.findEncodedFileName(contentDirectory, UrlUtil.decodeUrl(cfileName));
      }
    }
    if (strEncodedFilenameOnFileSystem != null)
    {
      result = new File(contentDirectory, strEncodedFilenameOnFileSystem);
    }
    // Null means no matching entry exists under either the stored or the decoded name.
    return result;
  }

  /**
   * Removes a content file, using the content's default root directory.
   * 
   * @param courseId
   * @param contentId
   * @param removeId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws FileSystemException
   * @throws IOException
   */
  public static void removeContentFile(Id courseId, Id contentId, Id removeId) throws PersistenceException,
      KeyNotFoundException, FileSystemException, IOException
  {
    // A null directory makes the content root be resolved from courseId and contentId.
    removeContentFile(courseId, contentId, removeId, null);
  }

  /**
   * Removes a content file. Locally stored files are moved to the course recycle directory.
   * 
   * @param courseId
   * @param contentId
   * @param removeId
   * @param contentDefaultDir
   * @throws PersistenceException
   * @throws KeyNotFoundException
   * @throws FileSystemException
   * @throws IOException
   */
  public static void removeContentFile(Id courseId, Id contentId, Id removeId, File contentDefaultDir)
      throws PersistenceException, KeyNotFoundException, FileSystemException, IOException
  {
    ContentFile cfile = ContentFileDbLoader.Default.getInstance().loadById(removeId);
    // Only LOCAL files are moved on disk. Files stored any other way only have their resource link
    // unregistered.
    boolean removeFile = cfile.getStorageType() == AbstractContentFile.StorageType.LOCAL;
    removeContentFile(courseId, contentId, removeId, removeFile, contentDefaultDir, cfile);
  }

  private static void removeContentFile(Id courseId, Id contentId, Id removeId, boolean removeFile, File contentDefaultDir, ContentFile cfile)
      throws PersistenceException, KeyNotFoundException, FileSystemException, IOException
  {
    if (removeFile)
    {
      File contentDir = contentDefaultDir;
      // A missing or nonexistent directory falls back to the content manager's root for this
      // course and content.
      if (contentDir == null || !contentDir.exists())
      {
        CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
        contentDir = cMgr.getRootDirectory(courseId, contentId);
      }
      File fileOnFileSystem = findFileByEncodedFileName(contentDir, cfile);
      // When no file is found, nothing is moved, but the DB row is still deleted below.
      if (fileOnFileSystem != null)
      {
        CourseFileManager fMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
        File recycleDir = fMgr.getRecycleDirectory(courseId);
        File rootCourseDir = fMgr.getRootDirectory();

        // Canonical paths are used so the course root prefix matches the file path textually and
        // can be swapped for the recycle path, keeping the relative layout.
        String strRecycleDir = recycleDir.getCanonicalPath();
        String strRootCourseDir = rootCourseDir.getCanonicalPath(); 
        String strOldLocForFileInRecycleBin = fileOnFileSystem.getCanonicalPath();
        String strNewLocForFileInRecycleBin = StringUtil.replace(strOldLocForFileInRecycleBin, strRootCourseDir, strRecycleDir);
        File fileNewLocForFileInRecycleBin = new File(strNewLocForFileInRecycleBin);
        // The move happens before the DB delete, so a failed move throws before the row is
        // removed.
        FileUtil.moveFile(fileOnFileSystem, fileNewLocForFileInRecycleBin); 
      }
    }
    else if (contentId != null)
    {
      // delete resource link from document manager index
      ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().unregisterResourceLink(contentId, cfile.getName());
    }
    // delete contentFile from DB
    ContentFileDbPersister.Default.getInstance().deleteById(removeId);
  }
}
