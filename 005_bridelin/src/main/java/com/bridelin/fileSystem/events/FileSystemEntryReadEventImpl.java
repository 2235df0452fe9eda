/*
 * Records that a given version of a file system entry was read, along with that version's size
 * when the entry is a file; other entries report size 0.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.XSSLog;

public class FileSystemEntryReadEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryReadEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryReadEventImpl.java#20 $");
  }

  private int m_version;
  private long m_size;

  public FileSystemEntryReadEventImpl(FileSystemEntry p_source, int p_version)
  {
    super(p_source);
    m_version = p_version;
    m_size = 0;
    // The version target is set before the size is asked for, so the size belongs to p_version;
    // this also leaves the source file's version target at p_version. On a BridelinException the
    // error is logged and the size stays 0.
    if (p_source instanceof FileSystemFile)
    {
      try
      {
        ( (FileSystemFile) p_source).setFileVersionTarget(p_version);
        m_size = ( (FileSystemFile) p_source).getSizeOfFileVersion();
      }
      catch (BridelinException l_xe)
      {
        // Log the error and continue with a size of 0
        XSSLog.log(7, "FileSystemEntryReadEventImpl:10", l_xe.toString());
      }
    }
  }

  public long getSize()
  {
    return m_size;
  }

  public int getVersion()
  {
    return m_version;
  }
}
