package blackboard.util.zip;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public abstract class BaseZipUtil
{
  /**
   * Each extension is wrapped in pipes so only whole extensions match: "zip" finds "|zip|", but
   * "ip" cannot match inside it.
   */
  private static final String ZIP_EXT_MASK = "|zip|imscc|jar|gz|";

  /**
   * Checks if the file is ZIP file according to its extension.
   * 
   * @param strFileName the file name to check
   * @return true if the extension is one of the known archive extensions
   */
  public boolean isZipFile(String strFileName)
  {
    // Only the text after the last dot counts, case-insensitively. "a.tar.GZ" gives "gz" and
    // matches. "archive" has no dot and "file." gives an empty extension, so both return false.
    int nIndex = strFileName.lastIndexOf(".");
    if(nIndex != -1)
    {
      if(ZIP_EXT_MASK.indexOf("|" + strFileName.substring(nIndex + 1).toLowerCase() + "|") != -1) //NOI18N
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Zips the content of a directory
   * 
   * @param zipFile the compressed file to create
   * @param fileToZip the existing file or directory to process
   * @throws IOException if an I/O error occurred
   */
  public void zip(File zipFile, File fileToZip) throws IOException
  {
    zip(zipFile, fileToZip, true);
  }
  
  /**
   * Zips the content of a directory
   * 
   * @param zipFile the compressed file to create
   * @param fileToZip the existing file or directory to process
   * @param bOverWrite the boolean flag which instructs if to overwrite the compressed file if it already exists
   * @throws IOException if an I/O error occurred
   */
  public void zip(File zipFile, File fileToZip, boolean bOverWrite) throws IOException
  {
    zip(zipFile, fileToZip, bOverWrite, false);
  }
  
  /**
   * Zips the content of a directory
   * 
   * @param zipFile the compressed file to create
   * @param fileToZip the existing file or directory to process
   * @param bOverWrite the boolean flag which instructs if to overwrite the compressed file if it already exists
   * @param bClean the boolean flag which instructs if to delete fileToZip after the compressed file has been created
   * @throws IOException if an I/O error occurred
   */
  public void zip(File zipFile, File fileToZip, boolean bOverWrite, boolean bClean) throws IOException
  {
    // This check runs before generateZipFile, so a rejected request leaves no archive file on
    // disk.
    if(FileUtil.isFileInsideDirectory(fileToZip, zipFile))
    {
      String message = getBundle().getString(
        "zip.error.recursive", //NOI18N
        zipFile.getAbsolutePath(),
        fileToZip.getAbsolutePath());
      throw new IOException(message);
    }

    // The target is deleted or refused here and then recreated empty before any stream is opened
    // on it.
    generateZipFile(zipFile, bOverWrite);
    
    ZipOutputStream zos = null;
    try
    {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
      
      // A directory's own name stays out of the archive because its entries are relative to it. A
      // single file's base is its parent, so zipping /tmp/a.txt gives the entry "a.txt".
      if(fileToZip.isDirectory())
      {
        final File baseFile = fileToZip;
        zipDirectory(zos, baseFile, fileToZip, null);
      }
      else
      {
        final File baseFile = fileToZip.getParentFile();
        zipFile(zos, baseFile, fileToZip, null);
      }
    }
    finally { flushAndClose(zos); }
    
    // This is reached only when zipping and closing finished without an exception, so a failed zip
    // never deletes the source.
    if(bClean)
    {
      FileUtil.delete(fileToZip);
    }
  }

  /**
   * Recursively zip the contents of the specified directory, 
   * appending all content to the zip output stream.
   * 
   * @param zos the ZIP output stream writer
   * @param fileBase the base directory that should remain out of the relative paths in the compressed file
   * @param fileDir the existing directory to process
   * @param zipBaseDir the directory to be prefixed before the relative path of fileDir in the compressed file
   * 
   * @throws IOException if an I/O error occurred
   */
  private void zipDirectory(ZipOutputStream zos, File fileBase, File fileDir, File zipBaseDir) throws IOException
  {
    File fileTemp = null;
    
    // An empty directory gets an explicit entry. A non-empty one gets no entry of its own, because
    // its files' paths imply it.
    String[] fileList = fileDir.list();
    if (fileList.length > 0)
    {
      for(String element : fileList)
      {
        fileTemp = new File(fileDir, element);

        if(fileTemp.isDirectory())
        {
          zipDirectory(zos, fileBase, fileTemp, zipBaseDir);
        }
        else
        {
          zipFile(zos, fileBase, fileTemp, zipBaseDir);
        }
      }
    }
    else
    {
      String zipPath = FileUtil.getRelativePathName(fileBase, fileDir);
      if(null != zipBaseDir)
      {
        // When the empty directory is the mapped base itself, the entry is just the mapped name.
        // For example, key "docs" on an empty folder gives "docs/".
        zipPath = StringUtil.isEqual(fileBase.getPath(), fileDir.getPath())
            ? zipBaseDir.getPath()
            : new File(zipBaseDir, zipPath).getPath();
      }
      
      createDirEntry(zos, zipPath);
    }
  }
  
  /**
   * Creates empty entry in the zip.
   * <p>
   * JDK creates the directory entries automatically if there is a named file
   * so it is never called for such ones
   * <p>
   * 
   * @param zos the ZIP output stream writer
   * @param name the directory path in the compressed file
   * @throws IOException if an I/O error occurred
   */
  @SuppressWarnings("squid:S2095")
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "AM_CREATES_EMPTY_ZIP_FILE_ENTRY", justification = "Done to handle directories")
  private void createDirEntry(ZipOutputStream zos, String name) throws IOException
  {
    // ZIP entry names use forward slashes, so backslash separators from File paths are converted.
    // The trailing slash is what marks the entry as a directory.
    String entry = StringUtil.replace(name, "\\", "/"); //NOI18N
    if(!entry.endsWith("/"))
    {
      entry += "/";
    }
    
    ZipEntry zipEntry = new ZipEntry(entry);
    // A directory entry carries no data, so it is opened and closed at once.
    zos.putNextEntry(zipEntry);
    zos.closeEntry();
  }
  
  /**
   * Zips a single file.
   * 
   * @param zos the ZIP output stream writer
   * @param fileBase the base directory that should remain out of the relative paths in the compressed file
   * @param fileToZip the existing file to process
   * @param zipBaseDir the directory to be prefixed before the relative path of fileDir in the compressed file
   * 
   * @throws IOException if an I/O error occurred
   */
  private void zipFile(ZipOutputStream zos, File fileBase, File fileToZip, File zipBaseDir) throws IOException
  {
    String zipPath = FileUtil.getRelativePathName(fileBase, fileToZip);
    if(null != zipBaseDir)
    {
      zipPath = new File(zipBaseDir, zipPath).getPath();
    }

    zipFile(zos, fileToZip, zipPath);
  }
  
  /**
   * Zips a single file.
   * 
   * @param zos the ZIP output stream writer
   * @param fileToZip the existing file to process
   * @param fileNameInZip the path that should remain for that file in the compressed file
   * 
   * @throws IOException if an I/O error occurred
   */
  @SuppressWarnings("squid:S2095") // We have put FileInputStream in the finally statement, so the resources should be released anyway.
  private void zipFile(ZipOutputStream zos, File fileToZip, String fileNameInZip) throws IOException, FileNotFoundException
  {
    // Backslashes are normalized as for directory entries, so keys or File paths with either
    // separator give the same entry name.
    fileNameInZip = StringUtil.replace(fileNameInZip, "\\", "/"); //NOI18N
    ZipEntry zipEntry = new ZipEntry(fileNameInZip);
    zos.putNextEntry(zipEntry);
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(fileToZip);
      IOUtil.writeInputStreamToOutputStream(fis, zos, FILE_BUFFER_LENGTH);
      // closeEntry is reached only after a full copy. On a read failure the exception propagates
      // and the caller's finally closes the whole stream.
      zos.closeEntry();
    }
    finally
    {
      IOUtil.silentClose(fis);
    }
  }
  
  /**
   * Zips all from the specified map of files and folders.
   * @param zipFile the compressed file to create
   * @param filesToZip Map which contains the file (or directory) path in the zip as a key and the abs path of the real file (or directory) as a value.
   * @throws IOException if an I/O error occurred
   */
  public void zipFiles(File zipFile, Map<String, File> filesToZip) throws IOException
  {
    // zipFiles never overwrites: an existing target raises an IOException.
    generateZipFile(zipFile, false);
    
    ZipOutputStream zos = null;
    
    try
    {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
      
      // Keys are paths inside the archive. A directory's contents go under its key, so key "res"
      // with file sub/x.txt gives "res/sub/x.txt".
      for(Map.Entry<String, File> entry : filesToZip.entrySet())
      {
        File fileOrDirToZip = entry.getValue();
        String fileOrDirNameInZip = entry.getKey();
        
        if(fileOrDirToZip.isDirectory())
        {
          // Base and directory are the same here, so relative paths start below the directory and
          // the key supplies the prefix.
          zipDirectory(zos, fileOrDirToZip, fileOrDirToZip, new File(fileOrDirNameInZip));
        }
        else
        {
          zipFile(zos, fileOrDirToZip, fileOrDirNameInZip);
        }
      }
    }
    finally
    {
      flushAndClose(zos);
    }
  }
  
  /**
   * Generates the new compressed file.
   * 
   * @param zipFile the compressed file to create
   * @param overwriteExisting the boolean flag which instructs if to overwrite the compressed file if it already exists
   * @throws IOException if an I/O error occurred
   */
  private void generateZipFile(File zipFile, boolean overwriteExisting) throws IOException
  {
    // The same "exists" message is used whether overwriting is disabled or the delete fails.
    if (zipFile.exists())
    {
      if(!overwriteExisting)
      {
        throw new IOException(getBundle().getString("zip.error.exists", zipFile.getAbsolutePath())); //NOI18N
      }
      else
      {
        if(!zipFile.delete())
        {
          throw new IOException(getBundle().getString("zip.error.exists", zipFile.getAbsolutePath())); //NOI18N
        }
      }
    }
      
    try
    {
      // Any creation failure is rethrown as an IOException carrying the localized archive message.
      FileUtil.createNewFile(zipFile, false);
    }
    catch(IOException e)
    {
      throw new IOException(getBundle().getString("zip.error.archive", zipFile.getAbsolutePath())); //NOI18N
    }
  }
  
  /**
   * Flush the contents and then close the stream.
   * @param os OutputStream being closed; if this value is <code>null</code> nothing will be closed.
   * @exception IOException thrown if an error occurs closing the OutputStream.
   */
  protected void flushAndClose(OutputStream os) throws IOException
  {
    // A null stream is accepted so this can run in finally blocks where the stream constructor may
    // have thrown.
    if ( null != os )
    {
      os.flush();
      os.close();
    }
  }
  
  /**
   * Silently closes a zip file (i.e., catches and ignores any exceptions).
   * 
   * @param zf ZipFile to close
   */
  public void silentClose(ZipFile zf)
  {
    try
    {
      if(null != zf)
      {
        zf.close();
      }
    }
    catch(Exception e)
    {
      // Close failures are only logged at debug level and are never rethrown.
      LogServiceFactory.getInstance().logDebug("Failed to close zip file: " + zf, e); //NOI18N
    }
  }
  
  private static BundleManager _manager = null;

  /**
   * Hook for unit testing so we can set the required bundle manager.
   * 
   * @param manager the bundle manager to use
   */
  protected static synchronized void setBundleManager(BundleManager manager)
  {
    _manager = manager;
  }

  /**
   * The manager is resolved lazily on first use. It is synchronized with the setter so a manager
   * installed by a test is the one returned.
   */
  private static synchronized BundleManager getBundleManager()
  {
    if(null == _manager)
    {
      _manager = BundleManagerFactory.getInstance();
    }

    return _manager;
  }

  private BbResourceBundle getBundle()
  {
    // The bundle is looked up on every call; only the manager is cached.
    return getBundleManager().getBundle("java_utils"); //NOI18N
  }

  /** The size of the buffer that is being used for input/output streams operations */
  protected static final int FILE_BUFFER_LENGTH = 10240;
}
