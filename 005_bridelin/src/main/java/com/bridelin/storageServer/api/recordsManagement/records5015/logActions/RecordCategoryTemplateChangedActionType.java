/*
 * Returns "RECORD_CATEGORY_TEMPLATE_CHANGED" from a getType override of GlobalActionType rather
 * than FileActionType, and registers the class's Id string with ClassVersionCache at class
 * initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class RecordCategoryTemplateChangedActionType extends GlobalActionType
{
    /**
     * getType reads this field afresh on every call, so instances share its current value.
     */
    public static String RECORD_CATEGORY_TEMPLATE_CHANGED_ACTION_TYPE="RECORD_CATEGORY_TEMPLATE_CHANGED";
    @Override
    public String getType()
    {
        return RecordCategoryTemplateChangedActionType.RECORD_CATEGORY_TEMPLATE_CHANGED_ACTION_TYPE;
    }

    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordCategoryTemplateChangedActionType.java#13 $");
    }
}
