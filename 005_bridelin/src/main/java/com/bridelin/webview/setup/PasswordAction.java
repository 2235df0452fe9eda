package com.bridelin.webview.setup;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.webview.BridelinAction;
import com.bridelin.webview.WebviewUtil;
import com.bridelin.webview.details.DetailsModuleBase;

/**
 * The password preferences module.
 */
public class PasswordAction extends DetailsModuleBase
{
    /**
     * True if the user of the current request can change the password: a signed-in user who is no
     * ticket user, whose principal manager (the one configured for the context) lets the authenticator be set.
     */
    public static boolean canChangePassword()
    {
        BridelinAction l_action = BridelinAction.getCurrentAction();
        // No action, a ticket user or an unauthenticated user gives false before any principal
        // manager is looked up. Both user checks fail towards false here.
        if (l_action == null || l_action.isTicketUser() || l_action.isUnauthenticatedUser())
        {
            return false;
        }
        try
        {
            // The manager is chosen from the config data of the request's context.
            PrincipalManagerBase l_manager = PrincipalManager.getPreferredPrincipalManagerImpl(BridelinAction.getContext().getContextConfigData());
            return l_manager != null && l_manager.isSetAuthenticatorEnabled();
        }
        catch (BridelinException l_xe)
        {
            WebviewUtil.log("PasswordAction:35", "Error checking whether the password can be changed", l_xe);
            // A failed check gives false, so the password can't be changed.
            return false;
        }
    }
}
