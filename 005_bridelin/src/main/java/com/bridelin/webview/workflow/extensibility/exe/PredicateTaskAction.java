package com.bridelin.webview.workflow.extensibility.exe;

import com.bridelin.webview.workflow.extensibility.def.WorkflowBuilder;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TaskActionBase;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.exe.VariableContextInstance;

/**
 * Base of the actions of custom steps that end with a true/false result (a predicate), which
 * following decisions of the workflow read from the step variable "stepResult" ("T" or "F").
 */
public abstract class PredicateTaskAction extends TaskActionBase
{
    /** The task being executed. */
    public ExtensibleTaskInstance getDocflowTaskInstance() throws WorkflowException
    {
        return new ExtensibleTaskInstance(getTaskInstance());
    }

    /** Stores the result of the step. */
    public void setStepResult(boolean p_result) throws WorkflowException
    {
        WorkflowTaskInstance l_task = getTaskInstance();
        // Must be built from the step ID exactly as WorkflowBuilder declares it, or the value goes
        // to a different variable than the declared one.
        String l_name = WorkflowLogicDefinition.createStepSpecificVariableName(l_task.getStepID(), "stepResult");
        l_task.getVariableContext().setVariable(l_name, ValueFactory.createStringValue(p_result ? "T" : "F"));
    }

    /**
     * The actor who handles errors of the workflow: its owner ("workflowOwner"), else its initiator
     * ("owner"), or null when neither is set.
     */
    public ActorValue getErrorAssignee() throws WorkflowException
    {
        VariableContextInstance l_vars = getTaskInstance().getWorkflowInstance().getGlobalVariableContext();
        // Order matters: the owner wins over the initiator. A variable that exists but is not an
        // ActorValue is skipped.
        for (String l_name : new String[] { "workflowOwner", "owner" })
        {
            if (l_vars.hasVariable(l_name) && l_vars.getVariable(l_name) instanceof ActorValue)
                return (ActorValue) l_vars.getVariable(l_name);
        }
        return null;
    }

    /**
     * Puts the task into the error state with the reason and prepares the error task of the step
     * (reached when the action returns WorkflowBuilder.ERROR_TRANSITION_NAME): it is assigned to
     * p_assignee (unless null) and shows the reason and the notification.
     */
    public void setTaskIntoError(ActorValue p_assignee, String p_errorReason, String p_notification) throws WorkflowException
    {
        WorkflowTaskInstance l_task = getTaskInstance();
        // The status is set first, so it stays even when a later variable write throws.
        l_task.setErrorStatus(p_errorReason);

        // Matches the name WorkflowBuilder gave this step's error node. The node-scoped variable
        // names below are built from it.
        String l_errorNode = WorkflowBuilder.getErrorNodeName(l_task.getNodeName());
        VariableContextInstance l_vars = l_task.getWorkflowInstance().getGlobalVariableContext();
        // With null, the error task keeps the actor it was built with, which is the submitter.
        if (p_assignee != null)
        {
            setIfDefined(l_vars, l_errorNode, "taskActor", p_assignee);
        }
        setIfDefined(l_vars, l_errorNode, "taskErrorReason", ValueFactory.createLongStringValue(p_errorReason));
        setIfDefined(l_vars, l_errorNode, "taskErrorNotification", ValueFactory.createLongStringValue(p_notification));
    }

    private static void setIfDefined(VariableContextInstance p_vars, String p_nodeName, String p_baseName, VariableValue p_value)
        throws WorkflowException
    {
        String l_name = WorkflowBuilder.getRealVariableName(p_nodeName, p_baseName);
        // Variables the error node does not declare are skipped silently. WorkflowBuilder declares
        // "taskErrorNotification".
        if (p_vars.hasVariable(l_name))
        {
            p_vars.setVariable(l_name, p_value);
        }
    }
}
