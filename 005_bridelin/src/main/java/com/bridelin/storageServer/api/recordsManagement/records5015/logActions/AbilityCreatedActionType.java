/*
 * Overrides GlobalActionType.getType to return "ABILITY_CREATED", and registers the class's Id
 * string with ClassVersionCache when the class is initialized.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class AbilityCreatedActionType extends GlobalActionType
{
    public static String ABILITY_CREATED_ACTION_TYPE="ABILITY_CREATED";
    @Override
    public String getType()
    {
        return AbilityCreatedActionType.ABILITY_CREATED_ACTION_TYPE;
    }

    /**
     * Runs once at class initialization, after the code field above is assigned.
     */
    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/AbilityCreatedActionType.java#13 $");
    }
}
