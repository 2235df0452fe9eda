/*
 * Helpers for reading a student's attempt file and preparing it for display.
 * getAttemptFileAsStream first asks the content system's private document manager for the file,
 * using its path relative to the course root from getAttemptRoot. It falls back to files on disk
 * only when that lookup reports the key as not found. xssFilterFileAndMarkFilteredText copies a
 * stream line by line into an escaped file and marks the lines the XSS filter would change.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AttemptFileUtil
{

  /**
   * Disk fallback order: attemptFileFileRef, then fileName in that reference's parent directory,
   * then whatever FileUtil.findEncodedFileName returns for that name. If none exists the method
   * returns null instead of throwing. Any exception other than KeyNotFoundException propagates.
   */
  public static InputStream getAttemptFileAsStream(String fileName,
                                                   Course course,
                                                   File attemptDirectory,
                                                   File attemptFileFileRef) throws Exception
  {
    InputStream inputStream = null;
    try
    {
      File file = new File(attemptDirectory, fileName);
      PrivateDocumentManager mgr =
          ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
      ResourceFile resource = mgr.loadFile(course,
                                           getAttemptRoot(file,
                                                          course));
      inputStream = resource.getContents();
    }
    catch (Exception e)
    {
      // Not found in the content system: fall back to the file on disk.
      if(e instanceof KeyNotFoundException)
      {
        File fileToOpen = attemptFileFileRef;
        if(!fileToOpen.exists())
        {
          String origFileName = fileName;
          File origFile = new File(fileToOpen.getParent(), origFileName);
          if(origFile.exists())
          {
            fileToOpen = origFile;
          }
          else if ((origFile = FileUtil.findEncodedFileName(origFile)) != null)
          {
            fileToOpen = origFile;
          }
        }

        if (fileToOpen.exists())
        {
          inputStream = new FileInputStream(fileToOpen);
        }
      }
      else
      {
        throw e;
      }
    }
    return inputStream;  
  }

  public static boolean xssFilterFileAndMarkFilteredText(InputStream inputStream,
                                                         File filteredFile) throws IOException
  {
    boolean isModified = false;
    BufferedReader r = null;
    BufferedWriter bw = null;
    String input = null;

    try
    {
    
      r = new BufferedReader(new InputStreamReader(inputStream));
      bw = new BufferedWriter(new FileWriter(filteredFile));

      // Each line is HTML-escaped and written with the system line separator, so the original line
      // endings are not kept. A line that XSSUtil.filter would alter is written escaped in its
      // original form, wrapped in a filteredText span, and makes the method return true.
      while ((input = r.readLine()) != null)
      {
        String output = XSSUtil.filter(input, true);
        if (!input.equals(output))
        {
          // Record when we end up modifying a file.
          isModified = true;
          bw.write("<span class='filteredText'>" + TextFormat.escape(input)
                   + "</span>" + FileUtil.getSystemLineSeparator());
        }
        else
        {
          bw.write(TextFormat.escape(input) + FileUtil.getSystemLineSeparator());
        }
      }
      // Closing here flushes the writer so write errors surface as IOException; the finally block
      // closes again quietly to cover the path where writing failed.
      bw.close();
    }
    finally
    {
      if (bw != null)
      {
        IOUtil.silentClose(bw);
      }
    }
    return isModified;
  }

  /**
   * Given a file's full name, return the calculated attempt root.
   *
   * @return The attempt root
   * @throws Exception
   */
  private static String getAttemptRoot(File atmptDir,
                                       Course c) throws Exception
  {
    //Calculate the offset we should take from the attempt directory.
    File crsRoot = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE).getRootDirectory(c.getId());
    String crsRootStr = crsRoot.getAbsolutePath();
    String atmptRootStr = atmptDir.getAbsolutePath();
    // Example: course root /courses/c1 and file /courses/c1/attempts/a.txt give /attempts/a.txt.
    // Backslashes from Windows paths become forward slashes.
    return StringUtil.replace(StringUtil.replace(atmptRootStr, crsRootStr, ""), "\\", "/");
  }
}
