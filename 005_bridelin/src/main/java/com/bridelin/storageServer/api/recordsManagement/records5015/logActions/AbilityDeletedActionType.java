/*
 * Supplies "ABILITY_DELETED" as the type code through a getType override of GlobalActionType; a
 * static block records the class's Id string in ClassVersionCache on class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * ActionLogEntry type for an Ability deletion 
 * 
 */
public class AbilityDeletedActionType extends GlobalActionType 
{
    public static String ABILITY_DELETED_ACTION_TYPE="ABILITY_DELETED";

    /**
     * Returns the static field rather than a literal, so the result always matches the value held
     * in that field.
     */
    @Override
    public String getType()
    {
       return AbilityDeletedActionType.ABILITY_DELETED_ACTION_TYPE;
      
    }

    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/AbilityDeletedActionType.java#13 $");
    }


   
}
