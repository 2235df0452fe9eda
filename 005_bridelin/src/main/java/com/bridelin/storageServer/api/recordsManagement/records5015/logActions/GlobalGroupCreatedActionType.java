/*
 * Returns "GLOBAL_GROUP_CREATED" from an override of GlobalActionType.getType and registers the
 * class's Id string with ClassVersionCache at class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class GlobalGroupCreatedActionType extends GlobalActionType
{
    public static String GLOBAL_GROUP_CREATED_ACTION_TYPE="GLOBAL_GROUP_CREATED";
    @Override
    public String getType()
    {
        return GlobalGroupCreatedActionType.GLOBAL_GROUP_CREATED_ACTION_TYPE;
    }

    /**
     * Runs after GLOBAL_GROUP_CREATED_ACTION_TYPE is set, because static initializers execute in
     * source order.
     */
    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/GlobalGroupCreatedActionType.java#13 $");
    }
}
