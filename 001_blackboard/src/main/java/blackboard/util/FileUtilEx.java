package blackboard.util;

import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.exec.Exec;
import com.bridelin.exec.ExecFactory;
import com.bridelin.exec.ExecuteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * FileUtilEx
 * <p>
 * Additional file system helpers.
 *
 */

public class FileUtilEx
{
  /**
   * Holds, per thread, the most recently created or ensured directory.
   */
  private static final ThreadLocal<File> THREAD_LOCAL_FILE = new ThreadLocal<File>();

  /**
   * Rename / move a file, falling back to copy/delete
   *
   * @param sourceFile
   *          The file to copy
   * @param destinationFile
   *          The new file name / location
   * @return true on success
   * @throws IOException
   *           If the a file system exception occurs
   */
  public static boolean moveFile(File sourceFile, File destinationFile) throws IOException
  {
    // Missing arguments are reported as false rather than thrown, so callers must check the
    // result.
    if ((null == sourceFile) || (null == destinationFile))
    {
      // Source and / or destination files not supplied
      return false;
    }

    // Ensure the destination directory exists
    FileUtil.makeDirs(destinationFile);

    // Avoid silent collisions with existing files
    destinationFile = FileUtil.getSafeFile(destinationFile);

    // Attempt rename / move
    if (FileUtilEx.renameFile(sourceFile, destinationFile))
    {
      return true;
    }

    // Rename failed, fall back to copy and delete
    if (copyFile(sourceFile, destinationFile))
    {
      // The source is removed only after the copy reported success, so a failed copy leaves the
      // original where it was.
      FileUtil.delete(sourceFile);
      return true;
    }

    // Neither move nor copy / delete succeeded
    return false;
  }

  /**
   * Copies a file to a safe (non-colliding) destination.
   *
   * @param sourceFile
   *          file to copy
   * @param destinationFile
   *          Destination file
   * @return true on success
   * @throws IOException
   */
  public static boolean copyFile(File sourceFile, File destinationFile) throws IOException
  {
    // The overwrite flag is always true on this path; the target is whatever FileUtil.getSafeFile
    // returns for the requested destination.
    return copyFile(sourceFile, FileUtil.getSafeFile(destinationFile), true);
  }

  /**
   * Copies a file.
   *
   * @param source
   *          File to copy
   * @param dest
   *          Destination
   * @param shouldOverwrite
   *          Should an existing destination file be overwritten?
   * @return true on success, false if an argument is null or nothing was copied
   * @throws IOException
   */
  protected static boolean copyFile(File source, File dest, boolean shouldOverwrite) throws IOException
  {
    if ((null == source) || (null == dest))
    {
      return false;
    }

    // When overwriting is not allowed, an existing destination is left untouched and false is
    // returned before any directory is created.
    if (!shouldOverwrite && dest.exists())
    {
      return false;
    }

    // Parent directories are made before the isDirectory check, so that check sees the file system
    // as it is after creation.
    FileUtil.makeDirs(dest);

    // Destination is a directory
    if (dest.isDirectory())
    {
      // Copying a directory into a directory is not supported and returns false. Copying a file
      // into a directory keeps the source's file name inside that directory.
      if (source.isDirectory())
      {
        return false;
      }

      // Destination is a directory
      // Source is a file
      dest = new File(dest, FileUtil.getFileName(source.getAbsolutePath()));
    }

    // Create file, clear out existing
    FileUtil.createNewFile(dest, false);

    FileChannel inChannel = null;
    FileChannel outChannel = null;

    try
    {
      inChannel = new FileInputStream(source).getChannel();
      outChannel = new FileOutputStream(dest).getChannel();
      // The size is read once, so bytes appended to the source after this point are not copied.
      long size = inChannel.size();

      long position = 0;
      while (position < size)
      {
        // transferTo may move fewer bytes than asked, so the position advances by the count
        // actually returned. Each call asks for at most 65535 bytes, so a 200000-byte file needs
        // at least four calls.
        position += inChannel.transferTo(position, 64 * 1024 - 1, outChannel);
      }
    }
    finally
    {
      // Both channels are closed whether or not the transfer threw.
      if (null != inChannel)
      {
        inChannel.close();
      }
      if (null != outChannel)
      {
        outChannel.close();
      }
    }

    // An empty source still produces an empty destination file and returns true.
    return true;
  }

  /**
   * Rename / move
   * <p>
   * Ensures destination directory exists.
   *
   * @param sourceFile
   * @param destinationFile
   * @throws IOException
   */
  protected static boolean renameFile(File sourceFile, File destinationFile) throws IOException
  {
    // Ensure the desination parent directory exists
    File parentDir = destinationFile.getParentFile();
    // A parent that cannot be created is an IOException here, not a false result.
    if (!parentDir.exists() && !parentDir.mkdirs())
    {
      throw new IOException("Could not create parent directory: \"" + parentDir + "\"");
    }

    // renameTo reports failure as false instead of throwing, which lets moveFile fall back to copy
    // and delete.
    return sourceFile.renameTo(destinationFile);
  }

  /**
   * Rename the file to the proper case. This method can take a file that exists and not canonically represented
   * (ie. mary.jpg vs. Mary.jpg on a case-insensitive system) and renames it.
   *
   * @param file
   *          File to rename.
   * @return <code>true</code> if the file was renamed, otherwise <code>false</code>.
   * @throws IOException
   *           If an error occurs creating a temporary file, canonicalizing a file or moving the file.
   */
  public static boolean renameToProperCase(File file) throws IOException
  {
    // Get the propery name.
    File canonical = file.getCanonicalFile();

    // Full paths are compared, so any difference between the given and canonical spelling leads to
    // the two-step move, not only a difference in case.
    if (!canonical.getPath().equals(file.getPath()))
    {
      // Canonical name has different case, need to move file.
      File tempFile = File.createTempFile(canonical.getName(), "tmp", canonical.getParentFile());
      // The temporary file only reserves a unique name in the same directory. It is deleted so the
      // move below has a free target, and staying in one directory keeps ATOMIC_MOVE on a single
      // file system.
      tempFile.delete();
      // Renaming through a different name first gives the directory entry the requested case. A
      // direct rename between names that differ only in case can resolve to the same file on a
      // case-insensitive file system.
      Files.move(canonical.toPath(), tempFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      Path result = Files.move(tempFile.toPath(),
          file.toPath(),
          StandardCopyOption.ATOMIC_MOVE);
      // True only if the file is found under the requested path after both moves.
      return result.toFile().exists();
    }
    else
    {
      // Canonical name and actual name are the same.
      return false;
    }
  }

  /**
   * Checks whether the parent directory contains an entry whose name matches the file's name exactly (case
   * sensitive).
   *
   * @param file
   * @return true if such an entry exists
   */
  public static boolean existsCaseSensitive(File file)
  {
    // Directory entries carry the stored name exactly, unlike exists(), which on a
    // case-insensitive file system matches any case. A missing parent or an unreadable directory
    // yields false.
    File dir = file.getAbsoluteFile().getParentFile();
    File[] entries = (null == dir) ? null : dir.listFiles();
    if (null == entries)
    {
      return false;
    }
    for (File entry : entries)
    {
      if (entry.getName().equals(file.getName()))
        return true;
    }
    return false;
  }

  /**
   * Creates the directory, caching the last created or ensured directory per thread to avoid unnecessary file system
   * lookups.
   *
   * @param dir
   * @return true if the directory exists or was created
   */
  public static boolean mkdir(File dir)
  {
    return mkdir(dir, false);
  }

  /**
   * Each thread caches one directory, the last one created or found to exist. A cache hit skips
   * all file system calls. With ignoreResult true the exists check is skipped, so an existing
   * directory that is not cached makes mkdir() return false.
   */
  static boolean mkdir(File dir, boolean ignoreResult)
  {

    if (dir.equals(THREAD_LOCAL_FILE.get()))
    {
      // File.equals ignores case on some platforms, so the string form must also match exactly
      // before the cache is trusted.
      if (dir.toString().equals(THREAD_LOCAL_FILE.get().toString()))
      {
        return true;
      }
    }

    if (!ignoreResult && dir.exists())
    {
      // Record "created" directory
      THREAD_LOCAL_FILE.set(dir);
      return true;
    }

    // The cache is only updated on success, so a failed attempt never marks a directory as
    // present.
    if (dir.mkdir())
    {
      // Set new "created" dir location
      THREAD_LOCAL_FILE.set(dir);
      return true;
    }

    // Failed to make dir
    return false;
  }

  /**
   * Creates the directory including parents, caching the last created or ensured directory per thread to avoid
   * unnecessary file system lookups.
   *
   * @param dir
   * @return true if the directory exists or was created
   */
  public static boolean mkdirs(File dir)
  {
    return mkdirs(dir, false);
  }

  /**
   * Works like mkdir(File, boolean) but creates missing parents. A cache hit relies on File.equals
   * alone.
   */
  static boolean mkdirs(File dir, boolean ignoreResult)
  {
    if (dir.equals(THREAD_LOCAL_FILE.get()))
    {
      return true;
    }

    if (!ignoreResult && dir.exists())
    {
      // Record "created" directory
      THREAD_LOCAL_FILE.set(dir);
      return true;
    }

    if (dir.mkdirs())
    {
      // Set new "created" dir location
      THREAD_LOCAL_FILE.set(dir);
      return true;
    }

    // Failed to make dir
    return false;
  }

  /**
   * Deletes the supplied file
   *
   * @param file
   *          the file to delete
   */
  public static boolean deleteFile(File file)
  {
    // If this is the current dir, clear it out to force
    // and update to the new "latest" dir location
    if (file.equals(THREAD_LOCAL_FILE.get()))
    {
      // The cached entry is dropped so a later mkdir or mkdirs call does not report the deleted
      // directory as present.
      THREAD_LOCAL_FILE.remove();
    }

    return file.delete();
  }

  /**
   * Changes the ownership of the specific file.<br/>
   *
   * Note: Will fail to execute if the calling user does not have rights to the file.
   *
   * @param targetFile
   *          The actual file.
   * @param newOwner
   *          In long form - user:group
   * @param recursive
   *          Set to true for recursive operation. When <code>true</code> and <code>targetFile</code> is a file, acts
   *          like <b>recursive</b> was false.
   * @throws IOException
   *           if chown did not complete successfully.
   */
  public static void changeOwner(File targetFile, String newOwner, boolean recursive) throws IOException
  {
    // On Windows, or for a null or missing target, this returns silently without running anything.
    if (PlatformUtil.osIsWindows())
    {
      return;
    }

    if (null == targetFile || !targetFile.exists())
    {
      return;
    }

    // The owner is checked only after the target is known to exist. An empty owner on a missing
    // file therefore returns quietly instead of throwing.
    if (StringUtil.isEmpty(newOwner))
    {
      throw new IllegalArgumentException("Missing newOwner parameter");
    }

    List<String> command = new ArrayList<String>();
    command.add("chown");

    if (recursive)
    {
      command.add("-R");
    }

    command.add(newOwner);
    command.add(targetFile.getAbsolutePath());

    String commandStr = StringUtil.join(command, " ");
    LogServiceFactory.getInstance().logDebug("Executing " + commandStr);

    // Arguments are passed as separate elements, not as the joined string, which is used only for
    // the log line.
    Exec proc = ExecFactory.getInstance().getExec(command.toArray(new String[command.size()]));
    int result;
    try
    {
      result = proc.run(true);
    }
    catch (ExecuteException e)
    {
      throw new IOException("Execution failed", e);
    }

    // A non-zero exit code becomes an IOException that carries the process's standard error.
    if (result != 0)
    {
      String msg = String.format("Bad return value from chown: %d (%s)", result, proc.getStdErr());
      throw new IOException(msg);
    }
  }


  /**
   * Read a complete String from the given reader.
   *
   * @param reader
   *          Reader to read from
   * @return String
   * @throws IOException
   */
  public static String readWholeString(Reader reader) throws IOException
  {
    // Reads until end of stream; the reader is not closed here and stays owned by the caller. An
    // empty reader yields an empty string.
    StringBuilder builder = new StringBuilder(10 * 1024);
    char[] chars = new char[10 * 1024];
    int read;

    while ((read = reader.read(chars)) != -1)
    {
      builder.append(chars, 0, read);
    }

    return builder.toString();
  }

  /**
   * reads the lines from a file, skipping blank lines and lines starting with '#'
   *
   * @param file
   *          file to read from
   * @param caseSensitive
   *          true if lines should remain case sensitive, false if all lines are to be downcased
   * @param trim
   *          true if the returned lines should be trimmed
   * @return a List<String> of the lines
   */
  public static List<String> readLinesFromFile(File file, boolean caseSensitive, boolean trim) throws IOException
  {
    // Verify that the file exists
    if (!file.exists())
    {
      throw new FileNotFoundException("Cannot find " + file);
    }//end if

    List<String> lines = new ArrayList<String>();

    BufferedReader buffReader = null;
    try
    {
      // FileReader decodes with the platform default charset.
      buffReader = new BufferedReader(new FileReader(file));
      String line = "";
      while (line != null)
      {
        // read in the line and skip any ones that begin with a '#'
        line = buffReader.readLine();
        if (line != null)
        {
          // Blank and comment tests always use the trimmed text, so an indented "# note" is
          // skipped even when trim is false. Lowercasing uses the default locale.
          String trimmedLine = line.trim();
          if(trim)
          {
            line = trimmedLine;
          }
          if (!caseSensitive) line = line.toLowerCase();
          // only add the line if it isn't blank and doesn't start
          // with the '#' character
          if (!trimmedLine.equals("") && !trimmedLine.startsWith("#"))
          {
            lines.add(line);
          }//end if
        }//end if
      }//end while
    }//end try block
    finally
    {
      if (buffReader != null)
    {
      try
      {
        buffReader.close();
      }
      catch (IOException ioe)
      {
      //ignore
    }
    }//end if
    }//end finally

    return lines;

  }//end readLinesFromFile() method


  /**
   * Builds a hash path for the supplied ID
   *
   * @param id
   * @return the digits of the id's key separated by '/'
   */
  public static String buildDirectoryHash(Id id)
  {
    // A null id or one that is not a PkId uses key 0, which gives "0". Key 1234 gives "1/2/3/4". A
    // negative key makes the minus sign its own segment, so -12 gives "-/1/2".
    long key = 0;

    if (id instanceof PkId)
    {
      key = ((PkId) id).getKey();
    }

    String idStr = String.valueOf(key);
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < idStr.length(); i++)
    {
      if (i > 0)
      {
        sb.append('/');
      }

      sb.append(idStr.charAt(i));
    }

    return sb.toString();
  }

  /**
   * Deletes all empty directories from the supplied directory until it reaches the stop directory.
   *
   * @param directory
   *          The directory to start from
   * @param stopDir
   *          The directory to stop at
   */
  public static void deleteEmptyDirectories(File directory, File stopDir)
  {

    if ((null == directory) || (null == stopDir))
    {
      throw new IllegalArgumentException("Invalid parameters specified");
    }

    // Directory and stop directory the same?
    if (directory.equals(stopDir))
    {
      // stopDir is never deleted. It is matched with File.equals, so it must be written in the
      // same form as directory's ancestors, for example both absolute.
      return;
    }

    // Continue with the parent only if this directory could be deleted;
    // a failure usually means it is not empty.
    if (FileUtilEx.deleteFile(directory))
    {
      // Deletion fails on a non-empty directory, and that ends the upward walk. deleteFile also
      // clears the mkdir cache entry.
      deleteEmptyDirectories(directory.getParentFile(), stopDir);
    }
  }

  /**
   * Builds a deep directory listing of the supplied directory. The resulting list of directories and files is threaded
   * through the supplied filter (if any). All files and directories that pass the filter are returned as absolute
   * paths. To get the concept: A filter that returns "true" if the file is a text file and ignores directories allows
   * you to return only text files (no directories included).
   *
   * @param dir
   *          The base directory. All sub-directories will be included.
   * @param filter
   *          The filter to process each file through.
   * @return A list of all files and directories that pass the filter.
   */
  public static String[] getDeepDirectoryListing(File dir, FileFilter filter)
  {
    List<File> fileList = new ArrayList<File>();

    // The listing is pre-order: each directory appears before its contents. The filter runs
    // afterwards, so rejecting a directory does not exclude its children.
    recurseDirectory(dir, fileList);

    List<String> result = new ArrayList<String>();

    for (File file : fileList)
    {
      // Run it through the filter
      if ((null != filter) && !filter.accept(file))
      {
        continue;
      }

      result.add(file.getAbsolutePath());
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Adds all files in the supplied directory to the supplied list. As each file that is a directory is encountered it
   * is also recursed.
   *
   * @param dir
   *          directory to start adding from
   * @param fileList
   *          File storage list.
   */
  private static void recurseDirectory(File dir, List<File> fileList)
  {

    // Get child file(s)
    File file = null;
    // listFiles returns null for a non-directory or an I/O error, and such entries add nothing.
    File files[] = dir.listFiles();

    if (files != null)
    {
      for (File entry : files)
      {
        file = entry;

        // Add this file
        fileList.add(file);

        // If the file is truly a presently existing directory
        // recurse.
        if (file.isDirectory())
        {
          recurseDirectory(file, fileList);
        }
      }
    }

    return;
  }

  /**
   * Simple filter to exclude all directories.
   */
  public static class NoDirsFileFilter implements FileFilter
  {
    /**
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File pathname)
    {
      // Ignore directories
      return !pathname.isDirectory();
    }
  }


  /**
   * Truncates a file to 0 bytes in size
   *
   * @param file
   *          File to truncate.
   */
  public static void truncateFile(File file) throws IOException
  {
    // A missing file is left missing rather than created empty.
    if (!file.exists())
    {
      // File does not exist, thus no need to take an action.
      return;
    }

    FileOutputStream os = null;

    try
    {
      os = new FileOutputStream(file);
      os.getChannel().truncate(0);
    }
    finally
    {
      if (null != os)
      {
        os.close();
      }
    }
  }

  /**
   * Return the encoding used by a reader opened on the file. Returns null if no file is given.
   *
   * @param file
   * @return the encoding name, or null
   * @throws IOException
   */
  public static String getEncoding(File file) throws IOException
  {
    if (file == null)
    {
      return null;
    }

    FileReader in = null;

    try
    {
      in = new FileReader(file.getAbsolutePath());
      // This is the charset the reader was opened with, the platform default, not one detected
      // from the file's bytes. A missing file throws FileNotFoundException.
      return in.getEncoding();
    }
    finally
    {
      IOUtil.silentClose(in);
    }
  }
  
  /**
   * Writes the content system resource at the given source to a file in the temp directory.
   */
  public static File saveToTempFile(String source, String fileName)
      throws FileSystemException, Exception
  {
    File tempDir = FileSystemServiceFactory.getInstance().getTempDirectory();
    // No unique name is generated, so the caller's fileName alone decides the target inside the
    // temp directory.
    File tempTargetFile = new File(tempDir, fileName);
    ContentSystemServiceExFactory.getInstance()
        .getDocumentManagerEx()
        .writeToLocalFileSystem(source, tempTargetFile);

    return tempTargetFile;
  }

}
