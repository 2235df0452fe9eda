/*
 * Declares the action-log type for a superseded record: a FileActionType subtype whose getType
 * answers the fixed code RECORD_SUPERSEDED.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordSupersededActionType.java#13 $
 */
public class RecordSupersededActionType extends FileActionType
{
	/**
	 * Runs once, at class initialisation, handing this class's $Id string to
	 * ClassVersionCache.addClass.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordSupersededActionType.java#13 $");
	}
	
	public static String RECORD_SUPERSEDED_ACTION_TYPE = "RECORD_SUPERSEDED";
	
	/**
	 * Reads the static field on each call rather than a literal.
	 */
	public String getType() {
		return RECORD_SUPERSEDED_ACTION_TYPE;
	}
}
