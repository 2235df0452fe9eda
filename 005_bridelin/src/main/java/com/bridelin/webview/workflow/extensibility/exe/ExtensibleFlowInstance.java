package com.bridelin.webview.workflow.extensibility.exe;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webview.workflow.extensibility.def.ExtensibleTemplate;
import com.bridelin.webview.workflow.extensibility.def.WorkflowBuilder;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowManager;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;

/**
 * A workflow instance built from a template of custom steps. It wraps the docflow workflow instance.
 */
public class ExtensibleFlowInstance
{
    public ExtensibleFlowInstance(WorkflowInstance p_flow)
    {
        // The instance is stored as given, without a null check.
        m_flow = p_flow;
    }

    /**
     * Creates and starts a workflow instance of the template on the entry. The step parameters are
     * the ones stored in the template definition (its template extension).
     *
     * @param p_metadata the template, with its definition as template extension
     * @param p_submitterID principal ID of the user submitting the workflow; the steps are executed
     *        as this user and their tasks are assigned to it unless a step assigns them otherwise
     * @param p_entryID ID of the workflow target
     */
    public static ExtensibleFlowInstance createInstanceWithParameterCollection(WorkflowTemplate p_metadata,
            String p_submitterID, String p_entryID, Context p_context) throws WorkflowException
    {
        String l_templateXml = p_metadata.getTemplateExtension();
        // Rejected before any logic is built, so a template without a definition creates no
        // instance.
        if (l_templateXml == null || l_templateXml.length() == 0)
        {
            throw new WorkflowException("The workflow template " + p_metadata.getID() + " has no definition");
        }
        // Parsing also checks the root element. A failure here, too, stops before any instance
        // exists.
        ExtensibleTemplate l_template = new ExtensibleTemplate(l_templateXml, true, p_context);
        ProcessDefinition l_logic = WorkflowBuilder.createWorkflowLogic(l_template,
                ValueFactory.createActorValue(p_submitterID, "USER"));
        // The template XML is passed on unchanged along with the generated logic.
        WorkflowInstance l_flow = WorkflowManager.createInstance(p_metadata, l_logic, p_entryID, l_templateXml,
                p_submitterID, false, p_context);
        return new ExtensibleFlowInstance(l_flow);
    }

    /** The wrapped docflow workflow instance. */
    public WorkflowInstance getWorkflowInstance()
    {
        return m_flow;
    }

    public String getWorkflowInstanceID() throws WorkflowException
    {
        return m_flow.getWorkflowInstanceID();
    }

    /** The entry the workflow runs on. */
    public FileSystemEntry getWorkflowTarget() throws WorkflowException
    {
        return m_flow.getWorkflowTarget();
    }

    private final WorkflowInstance m_flow;
}
