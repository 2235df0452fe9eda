/*
 * Declares the action-log type for a created role: a GlobalActionType subtype whose getType
 * answers the fixed code ROLE_CREATED.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RoleCreatedActionType.java#14 $
 */
public class RoleCreatedActionType extends GlobalActionType
{
	/**
	 * Runs once, at class initialisation, handing this class's $Id string to
	 * ClassVersionCache.addClass.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RoleCreatedActionType.java#14 $");
	}
	
	public static String ROLE_CREATED_ACTION_TYPE = "ROLE_CREATED";
	
	/**
	 * Reads the static field on each call rather than a literal.
	 */
	public String getType() {
		return ROLE_CREATED_ACTION_TYPE;
	}
}
