package blackboard.data.course.impl;

import blackboard.data.course.Course;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;

/**
 * Moves all of the course folders for the given course to the new name.
 */
public class RenameCourseFolders
{
  /**
   * Name of the subfolder under the course files root that holds course directories; recycle
   * builds its "1" subfolder the same way.
   */
  private static final
  String VI_DATA_DIRECTORY = "1";

  private Course _courseToRename;
  private String _newName;

  public RenameCourseFolders(Course courseToRename, String newName)
  {
    _courseToRename = courseToRename;
    _newName = newName;
  }

  /**
   * Call one by one the folders that need to be renamed
   * 
   * @throws Exception
   */
  public void rename() throws Exception 
  {
    // Local folder first, then content-system home, then private documents; a failure stops later
    // steps and earlier moves are not undone.
    try {
      renameLocalCourseFolder();              // move the local course folder
      renameCourseHomeFolder();               // move the course home folder in the content system
      renameCoursePrivateDocFolder();         // move the course private documents folder
    }
    catch(Exception ex) {
      throw ex;
    } 
  }

  /**
   * Move the private documents folder
   * 
   * @throws Exception
   */
  private void renameCoursePrivateDocFolder() throws Exception
  {
    DocumentManagerEx docMgr = getDocumentManagerEx();
    PrivateDocumentManager privateDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
	  String privateDocHomeDir = privateDocMgr.getCourseLocation(_courseToRename);

    // Only moved when the old folder exists; the target path is built from the new name.
    if (docMgr.getDocumentWithAdminContext(privateDocHomeDir) != null) {
      String newPrivateDocDir = privateDocMgr.getCourseLocation(_newName);
      // ThrowError makes the move fail rather than merge when something already exists at the new
      // location.
      docMgr.move(privateDocHomeDir, newPrivateDocDir, IDocumentManager.DuplicateFileHandling.ThrowError, true);
    }
  }

  private DocumentManagerEx getDocumentManagerEx() 
  {
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
  }

  /**
   * Move the home folder
   * 
   * @throws Exception
   */
  private void renameCourseHomeFolder() throws Exception
  {
    DocumentManagerEx docMgr = getDocumentManagerEx();

    // Only provide support for use of the Default Home Directory.
    if (docMgr.isUsingDefaultHomeDirectory(_courseToRename)) {
      String homeDir = docMgr.getDefaultHomeDirectory(_courseToRename);
      
      if (docMgr.getDocumentWithAdminContext(homeDir) != null) {
        // The boolean tells the path builder whether the site is a course rather than an
        // organization, so the new path matches the old site kind.
        String newHomeDir = docMgr.getDefaultHomeDirectory(_newName, ! _courseToRename.isOrganization());
        docMgr.move(homeDir, newHomeDir, IDocumentManager.DuplicateFileHandling.ThrowError, true);
      }
    }
  }

  /**
   * Move the local course folder
   * 
   * @throws FileSystemException
   */
  private void renameLocalCourseFolder() throws FileSystemException 
  {
    CourseFileManager courseFileMgr =
      (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    File courseDir = courseFileMgr.getRootDirectory(_courseToRename);
    
    if (courseDir.exists()) {
      File rootCourseDir = new File(courseFileMgr.getRootDirectory(), VI_DATA_DIRECTORY);
      File newCourseDir = new File(rootCourseDir, _newName);
      // A failed rename stops the content-system moves.
      if (!courseDir.renameTo(newCourseDir)) {
        throw new FileSystemException("Unable to rename course directory " + courseDir + " to " + newCourseDir);
      }
    }
  }
}
