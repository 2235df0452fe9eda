package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.webview.workflow.extensibility.def.WorkflowBuilder;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.graph.data.ReadOnlyStringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;

/**
 * Runtime data of an external tool task. The status text of the task is kept in its node's
 * ExternalToolAction.STATUS_VARIABLE variable, the exit code of the latest tool run in the
 * workflow variable ExternalToolAction.EXITCODE_VARIABLE.
 */
public class ExternalToolRuntimeData extends TaskRuntimeData
{
    /** Stores the exit code of the tool run. */
    public void setExitCode(int p_exitCode) throws WorkflowException
    {
        // Unlike the status, this uses the plain variable name rather than a node-scoped one, so a
        // later tool run in the same workflow overwrites it.
        getTask().getVariableContext().setVariable(ExternalToolAction.EXITCODE_VARIABLE,
                ValueFactory.createIntegerValue(p_exitCode));
    }

    /** Stores the (translated) status text of the task. */
    public void setSpecificStatus(String p_status) throws WorkflowException
    {
        getTask().getVariableContext().setVariable(getStatusVariableName(), ValueFactory.createStringValue(p_status));
    }

    /** The stored status text, or the default status when none was stored. */
    @Override
    public String getSpecificStatus() throws WorkflowException
    {
        VariableContextInstance l_vars = getTask().getVariableContext();
        if (l_vars.hasVariable(getStatusVariableName()))
        {
            // This cast relies on the variable holding a string value, as setSpecificStatus writes
            // it; any other kind fails with a ClassCastException.
            String l_status = ((ReadOnlyStringValue) l_vars.getVariable(getStatusVariableName())).getStringVal();
            // A null or empty stored status falls back to the default status.
            if (l_status != null && l_status.length() > 0)
                return l_status;
        }
        return super.getSpecificStatus();
    }

    /** A tool runs without user interaction. */
    @Override
    public boolean isInteractive() throws WorkflowException
    {
        return false;
    }

    private String getStatusVariableName() throws WorkflowException
    {
        // The name is scoped to the node, so several tool tasks in one workflow keep separate
        // statuses.
        return WorkflowBuilder.getRealVariableName(getTask().getNodeName(), ExternalToolAction.STATUS_VARIABLE);
    }
}
