/*
 * Declares the action-log type for a record category search: a GlobalActionType subtype whose
 * getType answers RECORD_CATEGORY_SEARCH.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/SearchForRecordCategoriesActionType.java#13 $
 */
public class SearchForRecordCategoriesActionType extends GlobalActionType
{
	/**
	 * Runs once, at class initialisation, handing this class's $Id string to
	 * ClassVersionCache.addClass.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/SearchForRecordCategoriesActionType.java#13 $");
	}
	
	/**
	 * The field name differs from the class name; callers must refer to it as
	 * RECORD_CATEGORY_SEARCH_ACTION_TYPE.
	 */
	public static String
			RECORD_CATEGORY_SEARCH_ACTION_TYPE = "RECORD_CATEGORY_SEARCH";
	
	public String getType() {
		return RECORD_CATEGORY_SEARCH_ACTION_TYPE;
	}
}
