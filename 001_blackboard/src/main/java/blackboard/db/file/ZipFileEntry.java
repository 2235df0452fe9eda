package blackboard.db.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A file inside a zip archive.
 */
public class ZipFileEntry implements FileEntry
{
  private final ZipFile _zip;
  private final String _path;

  public ZipFileEntry(ZipFile zip, String path)
  {
    _zip = zip;
    _path = path;
  }

  public String getName()
  {
    return _path;
  }

  public InputStream getInputStream() throws IOException
  {
    // Looked up on every call. The zip must still be open, and closing it is left to its owner.
    ZipEntry entry = _zip.getEntry(_path);
    if (entry == null)
    {
      // Reported like a missing file on disk, rather than passing on the null that getEntry
      // returns.
      throw new FileNotFoundException(_path + " not found in " + _zip.getName());
    }
    return _zip.getInputStream(entry);
  }
}
