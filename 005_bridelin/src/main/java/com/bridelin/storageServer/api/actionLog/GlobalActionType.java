package com.bridelin.storageServer.api.actionLog;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Abstract class representing types of actions associated with some action 
 * other than a file.
 *
 * @see ActionType
 */
public abstract class GlobalActionType extends ActionType
{
    /**
     * Runs when this class is first initialized, before any subclass's own static block.
     */
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/actionLog/GlobalActionType.java,v 1.2 2006/11/22 18:43:24 devuser Exp $");
    }
}
