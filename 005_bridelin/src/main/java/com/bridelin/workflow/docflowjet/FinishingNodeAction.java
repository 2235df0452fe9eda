/*
 * Service node action that, during prepare, marks the enclosing workflow instance as completed and
 * returns the transition name .anyTransition.
 */
package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.ServiceNodeAction;
import com.bridelin.workflow.api.docflow.WorkflowInstance;

public class FinishingNodeAction extends ServiceNodeAction {

    static {
        ClassVersionCache.addClass
                ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/FinishingNodeAction.java#7 $");
    }

    public String prepare(String argument) throws WorkflowException {
        super.prepare(argument);

        // The state change happens after the base prepare and before the transition name is
        // returned.
        execute(argument);

        return ".anyTransition";
    }

    private void execute(String p_argument) throws WorkflowException {
        WorkflowInstanceImpl l_inst = (WorkflowInstanceImpl)getTaskInstance().getWorkflowInstance();
        // Sets the whole flow's state, not only this task's.
        l_inst.setState(WorkflowInstance.FlowStatus.DF_COMPLETED);
    }
}
