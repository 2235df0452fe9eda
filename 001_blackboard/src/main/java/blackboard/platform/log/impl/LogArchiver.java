package blackboard.platform.log.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Archives rolled log files ("name.yyyy-MM-dd") found under the logs directory of the Blackboard
 * directory: each is gzipped into logs/archive and then removed.
 */
public class LogArchiver implements Runnable
{
  /**
   * Only the date-shaped suffix is checked; gzipped names end in ".gz" and so never match again.
   */
  private static final Pattern ROLLED = Pattern.compile(".*\\.\\d{4}-\\d{2}-\\d{2}$");

  private final File _logsDir;
  private final File _archiveDir;

  public LogArchiver(File bbDir)
  {
    _logsDir = new File(bbDir, "logs");
    _archiveDir = new File(_logsDir, "archive");
  }

  public void run()
  {
    archiveDir(_logsDir);
  }

  private void archiveDir(File dir)
  {
    // listFiles gives null when the path is not a readable directory; nothing is archived then.
    File[] files = dir.listFiles();
    if (files == null)
    {
      return;
    }
    for (File f : files)
    {
      if (f.isDirectory())
      {
        // Subdirectories are walked recursively, except the archive directory itself.
        if (!f.equals(_archiveDir))
        {
          archiveDir(f);
        }
      }
      else if (ROLLED.matcher(f.getName()).matches())
      {
        archiveFile(f);
      }
    }
  }

  private void archiveFile(File f)
  {
    // The archive directory is created on first use; if that fails the rolled file stays where it
    // is.
    if (!_archiveDir.exists() && !_archiveDir.mkdirs())
    {
      LogServiceFactory.getInstance().logError("Cannot create log archive directory " + _archiveDir);
      return;
    }
    File target = new File(_archiveDir, f.getName() + ".gz");
    try (InputStream in = new FileInputStream(f); OutputStream out = new GZIPOutputStream(new FileOutputStream(target)))
    {
      IOUtil.writeInputStreamToOutputStream(in, out, 8192);
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Failed to archive log file " + f, e);
      // A partial archive is removed and the source kept, so a later run can try again.
      target.delete();
      return;
    }
    // The source is deleted only after its archive was written in full.
    if (!f.delete())
    {
      LogServiceFactory.getInstance().logWarning("Archived log file could not be removed: " + f);
    }
  }
}
