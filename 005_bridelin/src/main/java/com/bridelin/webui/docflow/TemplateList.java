package com.bridelin.webui.docflow;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.api.security.WorkflowStandardSecurityManager;
import com.bridelin.workflow.docflowjet.WorkflowTemplateImpl;

/**
 * Workflow templates as the web UI lists and exports them.
 */
public class TemplateList
{
    /**
     * Exports a workflow template as one XML document: its metadata, its definition XML and,
     * if asked for, its access list (one entry per principal with the published and admin
     * privileges it holds directly).
     *
     * @throws WorkflowException when no template has the ID
     */
    public static String exportTemplate(String p_templateId, boolean p_withAcls, Context p_context)
        throws BridelinException
    {
        WorkflowTemplate l_template = TemplateManager.getTemplateByID(p_templateId, p_context);
        if (l_template == null)
        {
            // This fails here with the ID rather than with a NullPointerException further on.
            throw new WorkflowException("TemplateList:31 - no workflow template with ID " + p_templateId);
        }
        // The declaration promises UTF-8, so whoever writes the string out must encode it in
        // UTF-8.
        StringBuilder l_xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<workflow_template>\n");
        // The cast means only WorkflowTemplateImpl templates can be exported; any other type
        // throws ClassCastException.
        l_xml.append(((WorkflowTemplateImpl) l_template).saveToXml()).append('\n');
        String l_definition = l_template.getTemplateExtension();
        // The definition is escaped so that its markup becomes the text content of <definition>
        // rather than nested elements. A null definition gives an empty element.
        l_xml.append("<definition>").append(l_definition == null ? "" : WorkflowUtils.escapeXml(l_definition)).append("</definition>\n");
        if (p_withAcls)
        {
            WorkflowStandardSecurityManager l_secManager = WorkflowStandardSecurityManager.getInstance();
            l_xml.append("<acls>\n");
            // The "exact" checks report only privileges the principal holds directly, matching the
            // export's one entry per principal.
            for (Principal l_principal : l_secManager.getTemplatePrincipals(p_templateId, p_context))
            {
                String l_principalId = l_principal.getPrincipalID();
                l_xml.append("<acl principal_id='").append(WorkflowUtils.escapeXml(l_principalId))
                    .append("' published='").append(l_secManager.exactCanUseTemplate(p_templateId, l_principalId, p_context))
                    .append("' admin='").append(l_secManager.exactCanAdminTemplate(p_templateId, l_principalId, p_context))
                    .append("'/>\n");
            }
            l_xml.append("</acls>\n");
        }
        return l_xml.append("</workflow_template>\n").toString();
    }
}
