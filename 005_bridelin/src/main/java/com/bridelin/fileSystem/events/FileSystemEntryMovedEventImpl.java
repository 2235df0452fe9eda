/*
 * Describes a move of a file system entry: the destination path, an optional trash operation, and
 * whether the entry moved as the child of another moved entry. When the source has a pre-move
 * name, that name becomes the reported entry name and the current name is kept as the temporary
 * overwrite name.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;

public class FileSystemEntryMovedEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryMovedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryMovedEventImpl.java#26 $");
  }

  /**
   * m_toName is the full destination path as given; m_tempOverwriteName stays null unless the
   * source had a pre-move name.
   */
  private String m_toName, m_tempOverwriteName;
  private DirectoryEntry.TRASH_OP m_trashOp = DirectoryEntry.TRASH_OP.NONE;
  private boolean m_isChildOfMovedEntry = false;

  public FileSystemEntryMovedEventImpl(FileSystemEntry p_source, String p_toFullPath)
  {
    super(p_source);
    m_toName = p_toFullPath;
    m_tempOverwriteName = null;
    
    // if a pre-move name is set, report it as the entry name and keep the
    // current name as the temporary overwrite name
	String l_premoveName = p_source.getPreMoveName();
	if (l_premoveName != null)
	{
	  m_tempOverwriteName = p_source.getName();
	  m_entryName = l_premoveName;
	}
  }
  
  
  public FileSystemEntryMovedEventImpl(FileSystemEntry p_source, String p_toFullPath, DirectoryEntry.TRASH_OP p_trashOp, boolean p_isChildOfMovedEntry )
  {
	   this(p_source, p_toFullPath);
	   m_trashOp = p_trashOp;
	   // This runs after the chained constructor, so on a restore from trash the current name
	   // replaces any pre-move name chosen there; for other trash operations that choice stands.
	   if( m_trashOp == DirectoryEntry.TRASH_OP.RESTORE )
		   m_entryName = p_source.getName();
	   m_isChildOfMovedEntry = p_isChildOfMovedEntry;
  }

  public String getToName()
  {
    return m_toName;
  }

  public String getTemporaryOverwriteName()
  {
      return m_tempOverwriteName;
  }
  
  public DirectoryEntry.TRASH_OP getTrashOp()
  {
	  return m_trashOp;
  }
  
  @Override
  public boolean isChildOfMovedEntry()
  {
	  return m_isChildOfMovedEntry;
  }
}
