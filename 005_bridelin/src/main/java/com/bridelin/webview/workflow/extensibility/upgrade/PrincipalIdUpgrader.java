package com.bridelin.webview.workflow.extensibility.upgrade;

import com.bridelin.security.api.Context;
import com.bridelin.webview.workflow.extensibility.def.ExtensibleTemplate;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.graph.data.ReadOnlyStringValue;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;
import com.bridelin.workflow.upgrade.migrate71to72.PrincipalIdUpgrader72;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Upgrades the principal IDs held in workflow template definitions (the step participants) for
 * the 7.2 principal ID upgrade, and tells which workflow variables it has already handled.
 */
public class PrincipalIdUpgrader
{
    /**
     * Upgrades the template definition of a running workflow (its "templateXml" variable).
     * @param p_stepNodes the step IDs of the workflow with the names of their nodes
     * @return the upgraded template XML, or the stored one when the workflow has no definition
     */
    public String doWorkflowUpgrade(WorkflowInstance p_workflow, Map<Integer, Collection<String>> p_stepNodes,
                                    Context p_context, PrincipalIdUpgrader72 p_upgrader) throws WorkflowException
    {
        // the list is per workflow
        m_alreadyUpgradedVarNames.clear();
        VariableContextInstance l_vars = p_workflow.getGlobalVariableContext();
        String l_xml = "";
        if (l_vars.hasVariable(VARIABLE_TEMPLATE_XML))
        {
            // Any other value type throws ClassCastException. A null string value is handled
            // below.
            l_xml = ((ReadOnlyStringValue) l_vars.getVariable(VARIABLE_TEMPLATE_XML)).getStringVal();
        }
        // Marked as handled even when missing or empty, so callers leave it alone.
        m_alreadyUpgradedVarNames.add(VARIABLE_TEMPLATE_XML);
        if (l_xml == null || l_xml.length() == 0)
        {
            // A null value comes back as "".
            return (l_xml == null) ? "" : l_xml;
        }
        return doTemplateUpgrade(l_xml, p_context, p_upgrader);
    }

    /** Returns the template definition XML with every step participant's principal ID upgraded. */
    public String doTemplateUpgrade(String p_templateXml, Context p_context, PrincipalIdUpgrader72 p_upgrader) throws WorkflowException
    {
        ExtensibleTemplate l_template = new ExtensibleTemplate(p_templateXml, true, p_context);
        // When nothing changed, the input string itself is returned, so a template with nothing to
        // map is never reserialized.
        if (!l_template.mapParticipants(p_upgrader::updatePrincipalId))
        {
            return p_templateXml;
        }
        return l_template.saveToXml(true);
    }

    /**
     * Names of the variables of the workflow last given to doWorkflowUpgrade that are already
     * upgraded; the caller adds the ones it upgrades.
     */
    public List<String> getAlreadyUpgradedVarNames()
    {
        // Returns the same list object every time, not a copy. Callers add to it, and the next
        // doWorkflowUpgrade clears it, so one upgrader serves one workflow at a time.
        return m_alreadyUpgradedVarNames;
    }

    private static final String VARIABLE_TEMPLATE_XML = "templateXml";

    private final List<String> m_alreadyUpgradedVarNames = new ArrayList<String>();
}
