package com.bridelin.webui.docflow;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskInstance;

/**
 * Principal lookups shared by the workflow parts of the web user interface.
 */
public class WorkflowWebuiCommon
{
    /**
     * Looks the principal up without failing when it does not exist (any more).
     */
    public static SafePrincipal findPrincipalSafe(String p_principalID) throws BridelinException
    {
        // The ID is kept whatever the lookup returns, so callers can still show a principal that
        // no longer exists.
        return new SafePrincipal(p_principalID, PrincipalManager.findPrincipal(p_principalID));
    }

    /**
     * @return the display name of the user the task is executed as (the user of its execution
     *  context), or null when it cannot be told
     */
    public static String getExecutionUserDisplayName(ExtensibleTaskInstance p_task, Context p_context)
    {
        // The user comes from the context alone; p_task is not consulted.
        UserBase l_user = (p_context == null) ? null : p_context.getContextUser();
        if (l_user == null)
        {
            return null;
        }
        try
        {
            return l_user.getDisplayName();
        }
        catch (BridelinException l_xe)
        {
            // A failed display name lookup is treated like a missing user.
            return null;
        }
    }
}
