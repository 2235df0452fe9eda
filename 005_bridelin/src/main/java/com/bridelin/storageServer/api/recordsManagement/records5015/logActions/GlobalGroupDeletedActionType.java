/*
 * Overrides GlobalActionType.getType to yield "GLOBAL_GROUP_DELETED", while a static block records
 * the class's Id string in ClassVersionCache the first time the class is initialized.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * ActionLogEntry type for a Global Group deletion 
 * 
 */
public class GlobalGroupDeletedActionType extends GlobalActionType 
{
    public static String GLOBAL_GROUP_DELETED_ACTION_TYPE="GLOBAL_GROUP_DELETED";

    /**
     * Holds no state of its own; the result depends only on the static field.
     */
    @Override
    public String getType()
    {
       return GlobalGroupDeletedActionType.GLOBAL_GROUP_DELETED_ACTION_TYPE;
      
    }

    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/GlobalGroupDeletedActionType.java#13 $");
    }


   
}
