/*
 * Marks a change to an entry's classification without adding any data of its own. Its name,
 * server, owner and entry id all come from FileSystemEntryEventImpl, and so does equality by
 * class, entry name and server name.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryClassificationChangedEvent;

public class FileSystemEntryClassificationChangedEventImpl extends FileSystemEntryEventImpl implements FileSystemEntryClassificationChangedEvent
{
	public FileSystemEntryClassificationChangedEventImpl(FileSystemEntry p_source)
	{
		super(p_source);
	}

	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryClassificationChangedEventImpl.java#9 $" );
	}
}
