/*
 * Returns "EMAIL_RECORD_TEMPLATE_CHANGED" through a getType override of GlobalActionType, and
 * registers the class's Id string with ClassVersionCache when the class is initialized.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.logActions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class EmailRecordTemplateChangedActionType extends GlobalActionType
{
    public static String EMAIL_RECORD_TEMPLATE_CHANGED_ACTION_TYPE="EMAIL_RECORD_TEMPLATE_CHANGED";

    @Override
    public String getType()
    {
        return EmailRecordTemplateChangedActionType.EMAIL_RECORD_TEMPLATE_CHANGED_ACTION_TYPE;
    }

    /**
     * Executes once per class initialization, not once per instance.
     */
    static
    {      
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/logActions/EmailRecordTemplateChangedActionType.java#14 $");
    }
}
