/*
 * Returns "DISPOSITION_RULE_CREATED" from a getType override of GlobalActionType; the static block
 * hands the class's Id string to ClassVersionCache when the class is first initialized.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * ActionLogEntry type for a Disposition Rule creation
 * 
 */
public class DispositionRuleCreatedActionType extends GlobalActionType
{
   /**
    * Public and static, so other code can compare against it without an instance.
    */
   public static String DISPOSITION_RULE_CREATED_ACTION_TYPE = "DISPOSITION_RULE_CREATED";

   @Override
   public String getType()
   {
      return DISPOSITION_RULE_CREATED_ACTION_TYPE;
   }

   static
   {
      ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/DispositionRuleCreatedActionType.java#13 $");
   }

}
