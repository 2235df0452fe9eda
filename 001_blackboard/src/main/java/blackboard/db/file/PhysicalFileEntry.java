package blackboard.db.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file on disk.
 */
public class PhysicalFileEntry implements FileEntry
{
  private final File _file;

  public PhysicalFileEntry(File file)
  {
    _file = file;
  }

  public String getName()
  {
    // The path as given, so a relative file gives a relative name.
    return _file.getPath();
  }

  public InputStream getInputStream() throws IOException
  {
    // A missing file throws FileNotFoundException.
    return new FileInputStream(_file);
  }
}
