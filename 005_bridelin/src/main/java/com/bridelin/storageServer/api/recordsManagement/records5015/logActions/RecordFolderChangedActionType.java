/*
 * Overrides FileActionType.getType to return "RECORD_FOLDER_CHANGED"; its static block registers
 * the class's Id string with ClassVersionCache when the class first initializes.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

public class RecordFolderChangedActionType extends FileActionType
{
    /**
     * Public static, so code can match a type code against it without an instance.
     */
    public static String RECORD_FOLDER_CHANGED_ACTION_TYPE="RECORD_FOLDER_CHANGED";
    @Override
    public String getType()
    {
        return RecordFolderChangedActionType.RECORD_FOLDER_CHANGED_ACTION_TYPE;
    }

    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordFolderChangedActionType.java#13 $");
    }

   
}
