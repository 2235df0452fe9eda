/*
 * Gives FileActionType the concrete code "RECORD_CATEGORY_CHANGED" through getType, and registers
 * the class's Id string with ClassVersionCache once the class is initialized.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

public class RecordCategoryChangedActionType extends FileActionType
{
   public static String RECORD_CATEGORY_CHANGED_ACTION_TYPE="RECORD_CATEGORY_CHANGED";
   @Override
   public String getType()
   {
      return RecordCategoryChangedActionType.RECORD_CATEGORY_CHANGED_ACTION_TYPE;
   }

   /**
    * Runs once per class initialization, after the code field is assigned.
    */
   static
   {
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordCategoryChangedActionType.java#13 $");
   }
}
