package com.bridelin.storageServer.api.actionLog.actions;

import com.bridelin.storageServer.api.actionLog.GlobalActionType;

/**
 * Global action: A user logged in.
 */
public class UserLoggedInSuccessfullyActionType extends GlobalActionType
{
    /**
     * @see com.bridelin.storageServer.api.actionLog.ActionType#getType()
     */
    public String getType()
    {
        // Fixed key of this action type; the failed-login type returns a distinct one.
        return "XY_USER_LOGGED_IN_SUCCESSFULLY";
    }
}
