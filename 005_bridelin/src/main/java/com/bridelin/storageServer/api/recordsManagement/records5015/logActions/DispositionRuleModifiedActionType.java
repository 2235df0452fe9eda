/*
 * Overrides GlobalActionType.getType to return "DISPOSITION_RULE_MODIFIED", a code that differs
 * from the field's name; a static block registers the class's Id string with ClassVersionCache on
 * class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * ActionLogEntry type for a Disposition Rule modification 
 * 
 */
public class DispositionRuleModifiedActionType extends GlobalActionType 
{
    public static String DISPOSITION_RULE_MODIFICATION_ACTION_TYPE="DISPOSITION_RULE_MODIFIED";
    
    @Override
    public String getType()
    {
        // Each call reads the field afresh, so every instance sees its current value.
        return DispositionRuleModifiedActionType.DISPOSITION_RULE_MODIFICATION_ACTION_TYPE;
    }

    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/DispositionRuleModifiedActionType.java#13 $");
    }

    

}
