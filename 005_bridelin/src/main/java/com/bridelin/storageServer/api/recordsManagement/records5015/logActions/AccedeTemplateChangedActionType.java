/*
 * Returns "ACCEDE_TEMPLATE_CHANGED" from a getType override of GlobalActionType and registers the
 * class's Id string with ClassVersionCache during class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class AccedeTemplateChangedActionType extends GlobalActionType
{
   public static String ACCEDE_ACTION_TYPE="ACCEDE_TEMPLATE_CHANGED";
   /**
    * Runs once, after ACCEDE_ACTION_TYPE is assigned, since static initializers execute in textual
    * order.
    */
   static
   {
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/AccedeTemplateChangedActionType.java#12 $");
   }

   @Override
   public String getType()
   {
       return AccedeTemplateChangedActionType.ACCEDE_ACTION_TYPE;
   }
}
