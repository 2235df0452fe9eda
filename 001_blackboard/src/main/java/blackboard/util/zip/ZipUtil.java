/*
 * Extracts a ZIP archive into a target directory by random access through java.util.zip.ZipFile.
 * Directory entries become directories, and each file entry is written through the inherited
 * writeFile, which records into one ZipResult. Each entry's destination is checked against the
 * canonical target path before anything is written for it, and an entry that lands outside stops
 * extraction with an IOException.
 */
package blackboard.util.zip;

import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class for unzipping/zipping files.
 */
public class ZipUtil extends UnzipUtil
{
  /**
   * Shared instance; unzip also uses it to close the archive once all entries are done.
   */
  public static final ZipUtil Default = new ZipUtil();
 
  // If ZipFile cannot open the archive, fall back to StreamingZipUtil.
  @Override
  public ZipResult unzip(File file, File targetDir) throws IOException
  {
    ZipFile zipFile = null;

    try
    {
      zipFile = new ZipFile(file);
    }
    catch (IOException e)
    {
      return StreamingZipUtil.Default.unzip(file, targetDir);
    }

    ZipResult result = new ZipResult();

    ZipEntry zipEntry = null;
    String entryName = null;
    File targetFile = null;

    // One buffer is reused for every file entry in the archive.
    byte[] byteBuf = new byte[FILE_BUFFER_LENGTH];

    try
    {
      // Canonical form plus a trailing separator makes the prefix test exact: for target /tmp/out
      // the prefix is /tmp/out/, so /tmp/outside/x does not match while /tmp/out/a/b.txt does.
      String targetDirPath = targetDir.getCanonicalPath();
      if (!targetDirPath.endsWith(File.separator))
      {
        targetDirPath += File.separator;
      }
      for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();)
      {
        zipEntry = entries.nextElement();

        entryName = FileUtil.formatPath(zipEntry.getName());
        targetFile = new File(targetDir, entryName);

        // An entry named ../x under /tmp/out resolves to /tmp/x and fails here; entries extracted
        // before it stay on disk.
        if (!isInsideDirectory(targetDirPath, targetFile))
        {
          throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
        }

        if (zipEntry.isDirectory())
        {
          FileUtilEx.mkdirs(targetFile);
          continue;
        }

        InputStream is = null;
        try
        {
          is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
          writeFile(is, targetFile, byteBuf, false, result); // No need to overwrite if file exists, since this is a brand new entry
        }
        finally
        {
          IOUtil.silentClose(is);
        }
      }
    }
    finally
    {
      Default.silentClose(zipFile);
    }

    return result;
  }

  private static boolean isInsideDirectory(String dirPath, File file) throws IOException
  {
    String filePath = file.getCanonicalPath();
    // The second test accepts an entry that resolves to the target directory itself, whose
    // canonical path has no trailing separator.
    return filePath.startsWith(dirPath) || (filePath + File.separator).equals(dirPath);
  }
}
