/*
 * Declares the action-log type for a modified retention phase: a GlobalActionType subtype whose
 * getType answers RETENTION_PHASE_MODIFIED.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RetentionPhaseModifiedActionType.java#14 $
 */
public class RetentionPhaseModifiedActionType extends GlobalActionType
{
	/**
	 * Runs once, at class initialisation, handing this class's $Id string to
	 * ClassVersionCache.addClass.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RetentionPhaseModifiedActionType.java#14 $");
	}
	
	/**
	 * The field name says MODIFICATION while its value says MODIFIED; the value is what getType
	 * returns.
	 */
	public static String RETENTION_PHASE_MODIFICATION_ACTION_TYPE = "RETENTION_PHASE_MODIFIED";

	public String getType() {
		return RETENTION_PHASE_MODIFICATION_ACTION_TYPE;
	}
}
