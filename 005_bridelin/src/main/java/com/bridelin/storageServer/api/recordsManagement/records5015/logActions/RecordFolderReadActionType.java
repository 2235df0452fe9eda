/*
 * Overrides FileActionType.getType to return "RECORD_FOLDER_READ" and registers the class's Id
 * string with ClassVersionCache at class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

public class RecordFolderReadActionType extends FileActionType
{
   /**
    * Shared by all instances; getType returns its current value unchanged on every call.
    */
   public static String RECORD_FOLDER_READ_ACTION_TYPE="RECORD_FOLDER_READ";
   @Override
   public String getType()
   {
      return RecordFolderReadActionType.RECORD_FOLDER_READ_ACTION_TYPE;
   }

   static
   {
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/RecordFolderReadActionType.java#13 $");
   }
}
