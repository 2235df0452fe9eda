/*
 * Tags a file system entry event as a FileSystemEntryLoggingEnabledEvent; it adds no state and
 * hands the source entry to the FileSystemEntryEventImpl constructor.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryLoggingEnabledEvent;

public class FileSystemEntryLoggingEnabledEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryLoggingEnabledEvent
{
  static
  {
    // Passes this class's version identifier string to ClassVersionCache once, when the class is
    // initialized.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryLoggingEnabledEventImpl.java#18 $");
  }

  public FileSystemEntryLoggingEnabledEventImpl(FileSystemEntry p_source)
  {
    super(p_source);
  }
}
