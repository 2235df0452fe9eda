package com.bridelin.webview;

import com.bridelin.security.ContextImpl;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.opensymphony.xwork2.interceptor.PreResultListener;

/**
 * Ends the security context of a webview request (see BridelinAction.getContext): what the action
 * did through it is committed before the result is rendered, unless a failure the action reported
 * in its result has aborted the transaction, which is then rolled back; what is left open after
 * the result (or after an action that threw) is rolled back.
 */
public class ContextInterceptor extends AbstractInterceptor
{
    @Override
    public String intercept(ActionInvocation p_invocation) throws Exception
    {
        // Registered before invoke so that it runs after the action and before the result is
        // rendered.
        p_invocation.addPreResultListener(new PreResultListener()
        {
            public void beforeResult(ActionInvocation p_inv, String p_resultCode)
            {
                ContextImpl l_context = (ContextImpl) p_inv.getInvocationContext().get(BridelinAction.CONTEXT_KEY);
                if (l_context != null)
                {
                    try
                    {
                        // A transaction the action aborted is rolled back instead of committed.
                        if (l_context.isTransactionAborted())
                            l_context.rollbackContext();
                        else
                            l_context.commitContext();
                    }
                    catch (Exception l_e)
                    {
                        // A failed commit fails the request, so no result is rendered for work
                        // that was not saved.
                        throw new IllegalStateException("ContextInterceptor:36 - commit failed", l_e);
                    }
                }
            }
        });
        try
        {
            return p_invocation.invoke();
        }
        finally
        {
            // Present only if the action called BridelinAction.getContext. After a commit this
            // rolls back only what the result left open. After a throw it rolls back everything.
            ContextImpl l_context = (ContextImpl) p_invocation.getInvocationContext().get(BridelinAction.CONTEXT_KEY);
            if (l_context != null)
            {
                try
                {
                    l_context.rollbackContext();
                }
                catch (Exception l_e)
                {
                    // Only logged, so the action's own exception is not replaced.
                    WebviewUtil.log("ContextInterceptor:56", "Rollback failed", l_e);
                }
            }
        }
    }
}
