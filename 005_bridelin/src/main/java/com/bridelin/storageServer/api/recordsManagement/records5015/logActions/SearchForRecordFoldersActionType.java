/*
 * Declares the action-log type for a record folder search: a GlobalActionType subtype whose
 * getType answers RECORD_FOLDER_SEARCH.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/SearchForRecordFoldersActionType.java#14 $
 */
public class SearchForRecordFoldersActionType extends GlobalActionType
{
	/**
	 * Runs once, at class initialisation, handing this class's $Id string to
	 * ClassVersionCache.addClass.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/SearchForRecordFoldersActionType.java#14 $");
	}
	
	/**
	 * The field name says FOLDERS in the plural, but its value uses the singular FOLDER.
	 */
	public static String
			RECORD_FOLDERS_SEARCH_ACTION_TYPE = "RECORD_FOLDER_SEARCH";
	
	public String getType() {
		return RECORD_FOLDERS_SEARCH_ACTION_TYPE;
	}
}
