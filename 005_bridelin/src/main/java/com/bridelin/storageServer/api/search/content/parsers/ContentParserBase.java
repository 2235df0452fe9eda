package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.search.content.SearchConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Base class for content parser implementations
 */

public abstract class ContentParserBase implements com.bridelin.storageServer.api.search.content.parsers.ContentParser
{
  /**
   * Constructor
   * @param p_file file to initialize this object with
   */
  public ContentParserBase(FileSystemFile p_file)
  {
    m_file = p_file;
  }

  //**** Public Methods for abstract class

  /**
   * Removes all of the temporary files, if any were created
   */
  @Override
  public void cleanup()
  {
    File l_tempFile = null;
    for (int i = 0; i < m_tempFiles.size(); i++)
    {
      // Each recorded name acts as a prefix: every file or folder next to it whose name starts
      // with it is deleted, which also covers files the tool wrote with extra suffixes.
      l_tempFile = new File((String)m_tempFiles.get(i));
      if (l_tempFile.exists() &&
          l_tempFile.getParentFile() != null)
      {
        File[] l_files = l_tempFile.getParentFile().listFiles();
        for (int j = 0; j < l_files.length; j++)
        {
          if (l_files[j].getName().startsWith(l_tempFile.getName()))
          {
            // A directory must be emptied first, because File.delete does not remove a directory
            // that still has contents.
            if (l_files[j].isDirectory())
            {
              emptyDir(l_files[j]);
            }
            l_files[j].delete();
          }
        }
      }
    }
  }

  //**** Protected Methods

  /**
   * get full path to file that should be parsed.
   *
   * @return full path to file that should be parsed
   */
  protected String getFile()
  {
    String l_return =  null;
    try
    {
      StorageLocation l_loc = m_file.getFileVersionStorageLocation();
      // Files kept in external storage are read in place; other files are first copied into a temp
      // file so the command line tool has a real path to read.
      if (l_loc instanceof ExternalStorageLocation)
      {
        l_return = ((ExternalStorageLocation)l_loc).getCurrentStorageLocation() + m_file.getFileVersionStorageFileName();
      }
      else
      {
        String l_tempFile = getTempFile();
        File l_inTempFile = new File(l_tempFile);
        l_inTempFile.createNewFile();
        OutputStream l_fos = new BufferedOutputStream(new FileOutputStream(l_inTempFile));
        // The try block closes the stream even when the copy fails.
        try (l_fos)
        {
          ((com.bridelin.fileSystem.File)m_file).getFileContent(l_fos, false, false, false);
        }

        l_return = l_tempFile;
      }
    }
    catch(Exception l_xe)
    {
      // A failed read may mean the index storage is gone, so the mount state is checked with the
      // PARSING check type before going on.
      com.bridelin.storageServer.search.content.SearchConfiguration.getInstance().checkIndexMounted(com.bridelin.storageServer.search.content.SearchConfiguration.IndexCheckType.PARSING);

      if(com.bridelin.util.XSSLog.m_bSearchTrace)
      {
				com.bridelin.util.XSSLog.logException(
						48,
						"ContentParserBase:90",
						"Failed to get file content for "+ m_file.getName() +
						" probablly means the file has been removed " +
						"before indexing could take place. Exception: ",
						l_xe);
			}
		}

    if (l_return == null)
    {
      // Returns a placeholder path instead of null, so the command still gets an argument and
      // fails on its own when it cannot open the file.
      l_return = "XY_NONEXISTENT_FILE_PATH";
    }

    return l_return;
  }

  /**
   * Provides complelte path to temp file, that can be used by parser implementation.
   * The implementation should call this method to make sure that the file will be properly deleted on
   * the cleanup.
   * @return complete path to filename that can be used by the implementation to create temporary files.
   */
  protected synchronized String getTempFile()
  {
    String l_return = "";
    // The name is a random 64-bit value in hex in the configured temp location; name clashes are
    // not checked.
    l_return =  SearchConfiguration.getInstance().getTempLocation() + File.separatorChar + Long.toHexString(m_random.nextLong());
    // Every path handed out is recorded so cleanup can remove it, whether or not the file was ever
    // created.
    m_tempFiles.add(l_return);
    return l_return;
  }

  /**
   * gets FileSystemFile instance that is associated with this object
   * @return FileSystemFile instance that is associated with this object
   */
  protected FileSystemFile getFileSystemFile()
  {
    return m_file;
  }

  //**** Private Methods

  /**
   * Use this to clean up temp dirs
   *
   * @param p_directory
   */
  private void emptyDir(File p_directory)
  {
    if (p_directory.isDirectory())
    {
      // Files are deleted depth-first, so each subfolder is empty before its own delete.
      File[] l_contents = p_directory.listFiles();
      for (int i = 0; i < l_contents.length; i++)
      {
        if (l_contents[i].isDirectory())
        {
          emptyDir(l_contents[i]);
        }
        l_contents[i].delete();
      }
    }
  }

  //**** Instance Variables
  /**
   * file system file
   */
  //@see getFileSystemFile
  private FileSystemFile m_file = null;

  /**
   * holds names of all created temp files
   */
  private Vector m_tempFiles = new Vector();

  /**
   * random number generator
   */
  private Random m_random = new Random();

  //************** Static methods
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/parsers/ContentParserBase.java#2 $");
  }
}
