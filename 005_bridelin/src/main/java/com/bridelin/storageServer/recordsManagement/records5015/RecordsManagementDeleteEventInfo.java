package com.bridelin.storageServer.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.events.ImmediateDeleteEventInfo;
import com.bridelin.storageServer.properties.api.Property;

/**
 * Public view of a delete event: each accessor only forwards to the matching internal* method
 * inherited from ImmediateDeleteEventInfo and adds no logic of its own.
 */
public class RecordsManagementDeleteEventInfo extends ImmediateDeleteEventInfo
{
	public RecordsManagementDeleteEventInfo(Context p_context)
	{
		super(p_context);
	}

	public boolean isFile() { return internalIsFile(); }

	public boolean isDirectory() { return internalIsDirectory(); }

	/**
	 * These four checks tell the records entry kinds apart, alongside the plain file and directory
	 * checks above.
	 */
	public boolean isRecord() { return internalIsRecord(); }

	public boolean isRecordFolder() { return internalIsRecordFolder(); }

	public boolean isSeries() { return internalIsSeries(); }

	public boolean isRecordCategory() { return internalIsRecordCategory(); }

	public boolean hasTrashcan() { return internalHasTrashcan();}
	
	/**
	 *  Returns the creator of the deleted object
	 */
	public String getCreatedBy() { return internalGetCreatedBy(); }

	
	/**
	 * Returns the internal name for the deleted document
	 */
	public String getDocstoreName() { return internalGetDocstoreName(); }

	/**
	 * Returns the internal FileSystemEntryID
	 */
	public int getID() { return internalGetID(); }

	/**
	 * Allows you to retrieve the properties of the file even though the
	 * file is being deleted.
	 * @return The properties of the file
	 */
	public Property[] getProperties()
	{
		return internalGetProperties();
	}

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/records5015/RecordsManagementDeleteEventInfo.java#5 $");
    }
}
