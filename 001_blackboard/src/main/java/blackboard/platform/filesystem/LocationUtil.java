package blackboard.platform.filesystem;

import blackboard.util.StringUtil;

import java.io.File;

public class LocationUtil
{
  /**
   * Finds the first occurrence of the course id and appends the file name.
   */
  public static String getRelativeLink(String courseId, File path)
  {
    return getRelativeLink(courseId, path, false, true);
  }

  /**
   * For taking a File object and building a relative link based on the course id
   * 
   * @param courseId
   *          The course id to find, it will never be null.
   * @param path
   *          The File object that will be used to build the link.
   * @param lookForLastIndexOfCourseId
   *          Indicates if the last occurrence of the course id in the passed in
   *          File object should be used
   * @param includeFileName
   *          Indicates if the name of the file that is represented by the path
   *          should be added to the link.
   * @return the link relative to the course id directory, or the absolute path
   *         of the File if the course id is not found in its parent path
   */
  public static String getRelativeLink(String courseId, File path, boolean lookForLastIndexOfCourseId, boolean includeFileName)
  {
    String strLink = null;
    // Only the parent is searched, so a course id that appears only in the file name is never
    // matched.
    String strPath = path.getParent();

    int pos = -1;
    // Skips the single separator before the id. It becomes 2 when the match is also followed by a
    // separator.
    int offset = 1;
    
    if(!lookForLastIndexOfCourseId)
    {
      pos = strPath.indexOf("\\" + courseId);
      if (pos == -1)
      {
        pos = strPath.indexOf("/" + courseId);
      }     
    }
    else
    {
      // When the parent ends with the id, the remainder is empty, and the link is just "/" plus
      // the file name when that is included.
      if(strPath.endsWith("\\" + courseId))
      {
        pos = strPath.lastIndexOf("\\" + courseId);
      }
      else if(strPath.endsWith("/" + courseId))
      {
        pos = strPath.lastIndexOf("/" + courseId);
      }
      else
      {
        pos = strPath.lastIndexOf("\\" + courseId + "\\");
        if(pos == -1)
        {
          pos = strPath.lastIndexOf("/" + courseId + "/");
        }
        
        offset = 2;
      }
    }
    
    if (pos != -1)
    {
      // Example: parent /r/C1/sub with id C1 and offset 1 gives the remainder /sub, so the link is
      // /sub/name. Relative links therefore start with "/".
      String location = strPath.substring(pos + courseId.length() + offset);

      StringBuilder sb = new StringBuilder(StringUtil.replace(location, "\\", "/"));
      if(includeFileName)
      {
        sb.append("/");
        sb.append(path.getName());
      }
      strLink = sb.toString();
    }
    else
    {
      // If the id is not found, the absolute path is returned instead of a relative link.
      strLink = path.getAbsolutePath();
    }

    return strLink;
  }
}
