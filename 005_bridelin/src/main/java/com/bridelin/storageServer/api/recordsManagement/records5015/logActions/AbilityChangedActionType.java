/*
 * Returns the code "ABILITY_CHANGED" from a getType override of GlobalActionType, and registers
 * the class's Id string with ClassVersionCache once, when the class is first initialized.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * ActionLogEntry type for an Ability modification 
 * 
 */
public class AbilityChangedActionType extends GlobalActionType 
{
    /**
     * getType reads this field on every call, so instances report its current value.
     */
    public static String ABILITY_CHANGED_ACTION_TYPE="ABILITY_CHANGED";
    
   

    @Override
    public String getType()
    {
        return AbilityChangedActionType.ABILITY_CHANGED_ACTION_TYPE;
    }

    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/AbilityChangedActionType.java#13 $");
    }

    

}
