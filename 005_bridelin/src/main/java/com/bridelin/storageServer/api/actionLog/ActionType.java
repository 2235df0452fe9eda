package com.bridelin.storageServer.api.actionLog;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Abstract class representing types of actions.  Use the
 * <b>{@link #getType()}</b> method to figure out exactly which type of
 * action was performed.  Currently, actions fall into two categories:
 * <ul>
 *   <li><b>File related events</b>: Events related to files themselves</li>
 *   <li><b>Global events</b>: Events not related to any particular file.  For
 *       example, archiving log data is a global event.</li>
 * </ul>
 *
 * @see FileActionType
 * @see GlobalActionType
 * @see LoggedAction
 */
public abstract class ActionType
{
    /**
     * Runs once, when the class is first initialized, so every subclass load also registers this
     * header.
     */
    static
    {
        // Registers this file's header string with ClassVersionCache; the string is passed as is.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/actionLog/ActionType.java,v 1.2 2006/11/22 18:43:25 devuser Exp $");
    }

    /**
     * Gets the type of event.
     *
     * @return <b>String</b> value such as <b>XY_LOG_DATA_ARCHIVED</b> that
     *       designates precisely what type of event this instance represents
     */
    public abstract String getType();
}
