package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

public class GroupFileManager extends AbstractFileManager
{

  /**
   * Returns the web directory for a specific group files directory
   * 
   * @param crsId Course Id
   * @param groupId Group Id
   * @return a String representation of the web group files directory
   * @throws FileSystemException directory structure is invalid
   */
  public String getWebRootDirectory(Id crsId, Id groupId) throws FileSystemException
  {
    StringBuilder webGroupFilesDir = new StringBuilder();
    webGroupFilesDir.append(getCourseFileManager().getWebRootDirectory(crsId));

    webGroupFilesDir.append("groups");
    webGroupFilesDir.append('/');

    // group id
    webGroupFilesDir.append(groupId.getExternalString());
    webGroupFilesDir.append('/');

    return webGroupFilesDir.toString();
  }

  /**
   * Returns the directory for a particular group within the course files directory
   * 
   * @param crsId Course Id
   * @param groupId Group Id
   * @return a File object pointing to a group files directory
   * @throws FileSystemException
   */
  public File getRootDirectory(Id crsId, Id groupId) throws FileSystemException
  {
    // Not created on disk; the result is "<course root>/groups/<group external id>".
    File courseRoot = getCourseFileManager().getRootDirectory(crsId);

    // add the group area.
    File groupFileRoot = new File(courseRoot, "groups");

    // add the group area for this group.
    groupFileRoot = new File(groupFileRoot, groupId.toExternalString());

    return groupFileRoot;
  }

}
