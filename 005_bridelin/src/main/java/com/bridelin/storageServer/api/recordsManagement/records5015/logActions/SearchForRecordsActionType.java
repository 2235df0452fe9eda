/*
 * Declares the action-log type for a record search: a GlobalActionType subtype whose getType
 * answers the fixed code RECORD_SEARCH.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/SearchForRecordsActionType.java#13 $
 */
public class SearchForRecordsActionType extends GlobalActionType
{
	/**
	 * Runs once, at class initialisation, handing this class's $Id string to
	 * ClassVersionCache.addClass.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/SearchForRecordsActionType.java#13 $");
	}
	
	public static String RECORD_SEARCH_ACTION_TYPE = "RECORD_SEARCH";
	
	/**
	 * Reads the static field on each call rather than a literal.
	 */
	public String getType() {
		return RECORD_SEARCH_ACTION_TYPE;
	}
}
