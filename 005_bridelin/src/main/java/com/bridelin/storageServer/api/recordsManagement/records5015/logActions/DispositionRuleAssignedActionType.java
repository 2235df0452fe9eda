/*
 * Gives FileActionType a concrete type code, "DISPOSITION_RULE_ASSIGNED", returned from getType; a
 * static block registers the class's Id string with ClassVersionCache once the class initializes.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

/**
 * ActionLogEntry type for assigning a Disposition Rule.   
 * 
 */
public class DispositionRuleAssignedActionType extends FileActionType
{
   public static String DISPOSITION_RULE_ASSIGNED_ACTION_TYPE = "DISPOSITION_RULE_ASSIGNED";

   @Override
   public String getType()
   {
      // The unqualified name resolves to this class's own static field.
      return DISPOSITION_RULE_ASSIGNED_ACTION_TYPE;
   }

   static
   {
      ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/DispositionRuleAssignedActionType.java#13 $");
   }

}
