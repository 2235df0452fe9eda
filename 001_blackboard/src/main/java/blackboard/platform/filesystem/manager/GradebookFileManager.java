package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * This FileManager implementation manages the directories pertaining to the gradebook.
 * 
 * 
 */
@PublicAPI
public class GradebookFileManager extends AbstractFileManager
{

  /**
   * Returns the web course files directory for downloading files during grading.
   * 
   * @param crsId course id
   * @return a String representation of the web course files directory
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebContentDirectory(Id crsId) throws FileSystemException
  {
    StringBuilder webContentDir = new StringBuilder();
    // Course web root ends with '/', so e.g. "/courses/1/<course id>/gradebook/".
    webContentDir.append(getCourseFileManager().getWebRootDirectory(crsId));
    webContentDir.append("gradebook").append('/');

    return webContentDir.toString();
  }

  /**
   * Returns the directory that represents a specific content in a course.
   * 
   * @param crsId course id
   * @param contentId content id
   * @return a String representation of the web course files directory for a specific content
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebContentDirectory(Id crsId, Id contentId) throws FileSystemException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getWebContentDirectory(crsId));
    sb.append(contentId.toExternalString()).append('/');
    return sb.toString();
  }

  /**
   * Returns the directory represents the gradebook root under the course files' root
   * 
   * @param courseId course id
   * @return a File object pointing to the gradebook root directory
   * @throws FileSystemException
   */
  public File getGradebookDirectory(Id courseId) throws FileSystemException
  {
    // Rejected up front so an unset id fails with a clear message instead of a failed course load.
    if (courseId == null || !courseId.isSet())
    {
      throw new FileSystemException("Invalid Course Id:" + courseId);
    }

    File result = new File(getCourseFileManager().getRootDirectory(courseId), "gradebook");

    return result;
  }

  /**
   * Returns the directory all the files of a content under the gradebook.
   * 
   * @param courseId course id
   * @param attemptId an attempt id
   * @return a File object pointing to the content directory
   * @throws FileSystemException
   */
  public File getGradebookDirectory(Id courseId, Id attemptId) throws FileSystemException
  {
    if (attemptId == null || !attemptId.isSet())
    {
      throw new FileSystemException("Invalid Attempt Id:" + attemptId);
    }

    File result = new File(getGradebookDirectory(courseId), attemptId.toExternalString());

    return result;
  }

  /**
   * Returns the directory all the instructor-related files that pertain to a grade attempt.
   * 
   * @param courseId course id
   * @param attemptId an attempt id
   * @param fileGuid GUID related to the attempt that the files that will be stored inside
   * @return a File object pointing to the content directory
   * @throws FileSystemException
   */
  public File getGradebookInstructorDirectory(Id courseId, Id attemptId, String fileGuid) throws FileSystemException
  {
    // An empty GUID would make the folder resolve to the attempt's "instructor" parent and mix
    // files of different uploads.
    if (fileGuid == null || fileGuid.length() == 0)
    {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }

    String localDirName = "instructor" + File.separatorChar + fileGuid + File.separatorChar;

    File result = new File(getGradebookDirectory(courseId, attemptId), localDirName);

    return result;
  }

  /**
   * Returns the directory all the student-related files that pertain to a grade attempt.
   * 
   * @param courseId course id
   * @param attemptId an attempt id
   * @param fileGuid GUID related to the attempt that the files that will be stored inside
   * @return a File object pointing to the content directory
   * @throws FileSystemException
   */
  public File getGradebookStudentDirectory(Id courseId, Id attemptId, String fileGuid) throws FileSystemException
  {
    if (fileGuid == null || fileGuid.length() == 0)
    {
      throw new FileSystemException("Invalid File GUID:" + fileGuid);
    }

    String localDirName = "student" + File.separatorChar + fileGuid + File.separatorChar;

    File result = new File(getGradebookDirectory(courseId, attemptId), localDirName);

    return result;
  }

  /**
   * Returns the relative URL for the different file types.
   * 
   * @param courseId course id
   * @param attemptId an attempt id
   * @param fileType AttemptFileType representing the kind of attempt file
   * @return a string representation of the path to an instructor's file
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebAttemptDirectory(Id courseId, Id attemptId, AttemptFileType fileType) throws FileSystemException
  {

    String strAttemptFolder = attemptId.toExternalString();
    // Group attempts live under an extra "grp" level so they cannot collide with individual
    // attempts of the same external id.
    if (attemptId.getDataType() == GroupAttempt.DATA_TYPE)
    {
      strAttemptFolder = "grp" + '/' + attemptId.toExternalString();
    }
    return _getWebAttemptDirectory(courseId, strAttemptFolder, fileType.getFolderName());
  }

  private String _getWebAttemptDirectory(Id courseId, String attemptId, String attemptFolderName) throws FileSystemException
  {
    // The Id-based course overload loads the course; the String one below only builds text.
    String strWebAttemptDir = getCourseFileManager().getWebRootDirectory(courseId) + "attempt" + '/' + attemptId + '/' + attemptFolderName + '/';
    return strWebAttemptDir;
  }

  private String _getWebAttemptDirectory(String courseId, String attemptId, String attemptFolderName)
  {
    String strWebAttemptDir = getCourseFileManager().getWebRootDirectory(courseId) + "attempt" + '/' + attemptId + '/' + attemptFolderName + '/';
    return strWebAttemptDir;
  }

  /**
   * Returns the relative URL for the different file types.
   * 
   * @param courseId course id
   * @param attemptId an attempt id
   * @param fileType AttemptFile.FileType enumerator representing a file used by an instructor
   * @return a string representation of the path to an instructor's file
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebAttemptDirectory(Id courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {

    String strAttemptFolder = attemptId.toExternalString();
    if (attemptId.getDataType() == GroupAttempt.DATA_TYPE)
    {
      strAttemptFolder = "grp" + '/' + attemptId.toExternalString();
    }
    return getWebAttemptDirectory(courseId, strAttemptFolder, fileType);
  }

  /**
   * Returns the relative URL for the different file types.
   * 
   * @param crsId course id
   * @param attemptId an attempt id
   * @param fileType AttemptFile.FileType enumerator representing a file used by an instructor
   * @return a string representation of the path to an instructor's file
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebAttemptDirectory(Id crsId, String attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      return getWebAttemptDirectory(getCourseObject(crsId).getCourseId(), attemptId, fileType);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the relative URL for the different file types.
   * 
   * @param courseId the course name
   * @param attemptId an attempt id
   * @param fileType AttemptFile.FileType enumerator representing a file used by an instructor
   * @return a string representation of the path to an instructor's file
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebAttemptDirectory(String courseId, String attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      // Any file type other than the three listed falls back to "s", the student folder.
      String typeDir = "s";
      if (fileType == AttemptFile.FileType.STUDENT)
      {
        typeDir = "s";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
      {
        typeDir = "c";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
      {
        typeDir = "n";
      }

      String strWebAttemptDir = _getWebAttemptDirectory(courseId, attemptId, typeDir);
      return strWebAttemptDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the directory where the different grade-related files should be stored.
   * 
   * @param courseId course id
   * @param attemptId an attempt id (Attempt or Group Attempt)
   * @param fileType AttemptFileType representing the kind of attempt file
   * @return a File object pointing to an instructor's file directory
   * @throws FileSystemException directory structure is invalid
   */
  public File getAttemptDirectory(Id courseId, Id attemptId, AttemptFileType fileType) throws FileSystemException
  {
    String strAttemptFolder = attemptId.toExternalString();
    // This disk variant compares with equals while the web variants use ==; both take group
    // attempts to "grp".
    if (attemptId.getDataType().equals(GroupAttempt.DATA_TYPE))
    {
      strAttemptFolder = "grp" + File.separatorChar + attemptId.toExternalString();
    }
    // Must match the web layout, e.g. "attempt/grp/<attempt id>/<folder>/".
    String strAttemptDir = "attempt" + File.separatorChar + strAttemptFolder + File.separatorChar + fileType.getFolderName() + File.separatorChar;

    try
    {
      File fAttemptDir = new File(getCourseFileManager().getRootDirectory(courseId), strAttemptDir);
      return fAttemptDir;
    }
    catch (Exception e)
    {
      throw new FileSystemException(e);
    }
  }

  /**
   * Returns the directory where the different grade-related files should be stored.
   * 
   * @param crsId course id
   * @param attemptId an attempt id
   * @param fileType AttemptFile.FileType enumerator representing a file used by an instructor
   * @return a File object pointing to an instructor's file directory
   * @throws FileSystemException directory structure is invalid
   */
  public File getAttemptDirectory(Id crsId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {
      return getAttemptDirectory(getCourseObject(crsId), attemptId, fileType);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the directory where the different grade-related files should be stored.
   * 
   * @param crs course
   * @param attemptId an attempt id
   * @param fileType AttemptFile.FileType enumerator representing a file used by an instructor
   * @return a File object pointing to an instructor's file directory
   * @throws FileSystemException directory structure is invalid
   */
  public File getAttemptDirectory(Course crs, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    return getAttemptDirectory(crs.getCourseId(), attemptId, fileType);
  }

  /**
   * Returns the directory where the different grade-related files should be stored.
   * 
   * @param courseId the course name
   * @param attemptId an attempt id
   * @param fileType AttemptFile.FileType enumerator representing a file used by an instructor
   * @return a File object pointing to an instructor's file directory
   * @throws FileSystemException directory structure is invalid
   */
  public File getAttemptDirectory(String courseId, Id attemptId, AttemptFile.FileType fileType) throws FileSystemException
  {
    try
    {

      String typeDir = "s";
      if (fileType == AttemptFile.FileType.STUDENT)
      {
        typeDir = "s";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
      {
        typeDir = "c";
      }
      else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
      {
        typeDir = "n";
      }

      // The attempt folder is worked out the same way as in the AttemptFileType overload, so both
      // file-type schemes share one tree.
      String strAttemptFolder = attemptId.toExternalString();
      if (attemptId.getDataType().equals(GroupAttempt.DATA_TYPE))
      {
        strAttemptFolder = "grp" + File.separatorChar + attemptId.toExternalString();
      }
      String strAttemptDir = "attempt" + File.separatorChar + strAttemptFolder + File.separatorChar + typeDir + File.separatorChar;
      File fAttemptDir = new File(getCourseFileManager().getRootDirectory(courseId), strAttemptDir);
      return fAttemptDir;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.attempt");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Returns the cache directory under the gradebook directory of a course, creating it if needed.
   * 
   * @param courseId course id
   */
  public File getCacheDirectory(Id courseId)
  {
    try
    {
      File cacheDir = new File(getGradebookDirectory(courseId), "cache");
      // Only this gradebook lookup creates its folder; failures are rethrown unchecked because the
      // method declares no exception.
      FileUtilEx.mkdirs(cacheDir);
      return cacheDir;
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
  }

}
