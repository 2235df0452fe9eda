/*
 * Tags a file system entry event as a FileSystemEntryLoggingDisabledEvent; it adds no state and
 * hands the source entry to the FileSystemEntryEventImpl constructor.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryLoggingDisabledEvent;

public class FileSystemEntryLoggingDisabledEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryLoggingDisabledEvent
{
  static
  {
    // Passes this class's version identifier string to ClassVersionCache once, when the class is
    // initialized.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryLoggingDisabledEventImpl.java#18 $");
  }

  public FileSystemEntryLoggingDisabledEventImpl(FileSystemEntry p_source)
  {
    super(p_source);
  }
}
