package com.bridelin.storageServer.api.actionLog.actions;

import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * Global action: A login attempt failed.
 */
public class UserLoggedInUnsuccessfullyActionType extends GlobalActionType
{
    /**
     * @see com.bridelin.storageServer.api.actionLog.ActionType#getType()
     */
    public String getType()
    {
        // Fixed key of this action type; the successful-login type returns a distinct one.
        return "XY_USER_LOGGED_IN_UNSUCCESSFULLY";
    }
}
