/*
 * Returns "RECORD_FOLDER_TEMPLATE_CHANGED" from a getType override of GlobalActionType, not
 * FileActionType, and registers the class's Id string with ClassVersionCache on class
 * initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class RecordFolderTemplateChangedActionType extends GlobalActionType
{
    public static String RECORD_FOLDER_TEMPLATE_CHANGED_ACTION_TYPE="RECORD_FOLDER_TEMPLATE_CHANGED";
    @Override
    public String getType()
    {
        return RecordFolderTemplateChangedActionType.RECORD_FOLDER_TEMPLATE_CHANGED_ACTION_TYPE;
    }



    /**
     * Executes once, after the code field is set, because static initializers run in source order.
     */
    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordFolderTemplateChangedActionType.java#13 $");
    }


}
