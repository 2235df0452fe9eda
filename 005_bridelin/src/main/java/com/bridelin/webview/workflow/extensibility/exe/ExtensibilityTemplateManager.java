package com.bridelin.webview.workflow.extensibility.exe;

import com.bridelin.security.api.Context;
import com.bridelin.webview.workflow.extensibility.def.ExtensibleTemplate;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;

/**
 * Looks up workflow templates and their step definitions through the docflow TemplateManager.
 */
public class ExtensibilityTemplateManager
{
    /** The template metadata with the ID, or null when there is no such template. */
    public static WorkflowTemplate getTemplateByID(String p_templateId, Context p_context) throws WorkflowException
    {
        return TemplateManager.getTemplateByID(p_templateId, p_context);
    }

    /**
     * The step definition of the template with the ID, or null when there is no such template or it
     * has no definition.
     */
    public static ExtensibleTemplate getTemplateDefinition(String p_templateId, Context p_context) throws WorkflowException
    {
        WorkflowTemplate l_template = getTemplateByID(p_templateId, p_context);
        if (l_template == null)
            return null;
        String l_xml = l_template.getTemplateExtension();
        // Null and empty extensions both mean no definition. Unparsable XML still throws.
        if (l_xml == null || l_xml.length() == 0)
            return null;
        // The XML is parsed anew on each call, and the result is not kept.
        return new ExtensibleTemplate(l_xml, true, p_context);
    }

    private ExtensibilityTemplateManager() { }
}
