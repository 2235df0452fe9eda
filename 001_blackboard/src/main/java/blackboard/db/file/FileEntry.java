package blackboard.db.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file to read, on disk or in an archive.
 */
public interface FileEntry
{
  String getName();

  /**
   * Returns a newly opened stream on each call; the caller must close it.
   */
  InputStream getInputStream() throws IOException;
}
