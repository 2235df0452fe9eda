/*
 * Supplies "RECORD_DELETED" as the FileActionType code returned by getType, and hands the class's
 * Id string to ClassVersionCache at class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

public class RecordDeletedActionType extends FileActionType
{
   public static String RECORD_DELETED_ACTION_TYPE="RECORD_DELETED";
   /**
    * Result depends only on the static field, not on any instance state.
    */
   @Override
   public String getType()
   {
      return RecordDeletedActionType.RECORD_DELETED_ACTION_TYPE;
   }

   static
   {
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordDeletedActionType.java#13 $");
   }
}
