/*
 * A stateless global action type that, like LogDataArchived, returns a single fixed code from
 * getType for every instance.
 */
package com.bridelin.storageServer.api.actionLog;

import com.bridelin.common.api.ClassVersionCache;

public class LogDataUnarchived extends GlobalActionType
{
     static
    {
        // Executed once at class load to register this header with ClassVersionCache.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/actionLog/LogDataUnarchived.java,v 1.2 2006/11/22 18:43:24 devuser Exp $");
    }

    /**
     * @see ActionType#getType()
     */
    public String getType()
    {
        return "XY_LOG_DATA_UNARCHIVED";
    }
}
