package blackboard.db.schema.taskdefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * An Ant task working on the files of nested filesets.
 */
public abstract class AbstractFilesetTask extends Task
{
  private final List<FileSet> _filesets = new ArrayList<FileSet>();
  /** The root directory the schema files are found under. */
  protected File _rootDir = null;

  public void setRootDir(File rootDir)
  {
    _rootDir = rootDir;
  }

  public void addFileset(FileSet fileset)
  {
    _filesets.add(fileset);
  }

  /** @return the files selected by the filesets. */
  protected List<File> getFiles()
  {
    List<File> files = new ArrayList<File>();
    for (FileSet fs : _filesets)
    {
      // Scanner and base directory come from the same fileset; the included names are relative to
      // that directory, so joining them gives each file's path.
      DirectoryScanner ds = fs.getDirectoryScanner(getProject());
      File dir = fs.getDir(getProject());
      for (String name : ds.getIncludedFiles())
      {
        files.add(new File(dir, name));
      }
    }
    return files;
  }

  /** @return a UTF-8 writer to the file, or null if no file is given. */
  public static PrintWriter getFileWriter(File file)
  {
    if (file == null)
    {
      return null;
    }
    try
    {
      // An existing file is truncated. The text is always UTF-8, whatever the platform default;
      // the caller has to close the writer.
      return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      // Ant reports a BuildException as a build failure, so a file that cannot be opened stops the
      // build with its name.
      throw new BuildException("Cannot write " + file, e);
    }
  }
}
