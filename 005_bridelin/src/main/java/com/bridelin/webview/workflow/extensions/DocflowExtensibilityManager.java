package com.bridelin.webview.workflow.extensions;

import com.bridelin.security.api.Context;
import com.bridelin.webview.workflow.extensions.externaltool.ExternalToolStepConfig;
import com.bridelin.webview.workflow.extensions.externaltool.ToolsConfigCache;
import com.bridelin.workflow.api.WorkflowException;

import java.util.Collection;

/**
 * Knows the custom workflow steps installed in the system. The configurable custom steps are the
 * external tool steps of the tools configuration (ToolsConfigCache), which is loaded the first
 * time the steps are asked for.
 */
public class DocflowExtensibilityManager
{
    public static synchronized DocflowExtensibilityManager getInstance()
    {
        // Lazy creation under the class lock, giving one instance per class loader.
        if (s_instance == null)
        {
            s_instance = new DocflowExtensibilityManager();
        }
        return s_instance;
    }

    /**
     * Returns the custom steps, loading their configuration on the first call.
     * @param p_context the caller's context, or null (the steps do not depend on the user)
     * @throws WorkflowException when the configuration cannot be read
     */
    public Collection<ExternalToolStepConfig> getDocflowCustomSteps(Context p_context) throws WorkflowException
    {
        // Every call goes to ToolsConfigCache. Loading and caching happen there.
        return ToolsConfigCache.getInstance().getStepConfigs();
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DocflowExtensibilityManager() { }

    private static DocflowExtensibilityManager s_instance;
}
