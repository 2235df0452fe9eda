/*
 * Returns "PHYSICAL_RECORD_TEMPLATE_CHANGED" from a getType override of GlobalActionType; its
 * static block registers the class's Id string with ClassVersionCache during class initialization.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class PhysicalRecordTemplateChangedActionType extends GlobalActionType
{
    /**
     * Shared by all instances; getType returns whatever value it holds at the time of the call.
     */
    public static String PHYSICAL_RECORD_TEMPLATE_CHANGED_ACTION_TYPE="PHYSICAL_RECORD_TEMPLATE_CHANGED";
    @Override
    public String getType()
    {
        return PhysicalRecordTemplateChangedActionType.PHYSICAL_RECORD_TEMPLATE_CHANGED_ACTION_TYPE;
    }

   
    static
    {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/PhysicalRecordTemplateChangedActionType.java#13 $");
    }
}
