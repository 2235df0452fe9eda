/*
 * A custom workflow step that does nothing. It opens and at once closes its node in the workflow
 * builder, reports both design-time and runtime data as complete, ignores its XML content and
 * always serializes to a fixed empty element.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;

public class NoopStep extends CustomStepBase {

    @Override
    public void addWorkflowLogic(WorkflowBuilder p_builder) throws WorkflowException {
        // The builder returns a node handle that must be passed back to
        // finishAddingCustomStepLogic, and nothing is added between the two calls.
        String l_node = p_builder.startAddingCustomStepLogic(this);
        // do nothing
        p_builder.finishAddingCustomStepLogic(l_node);
    }

    @Override
    public String getCollapsedStepText() {
        return "XM_LABEL_WF_DO_NOTHING";
    }

    @Override
    public String getStepUserLabel() {
        return "XM_LABEL_WF_DO_NOTHING";
    }

    @Override
    public boolean isDesignTimeDataComplete() {
        return true;
    }

    @Override
    public boolean isRuntimeDataComplete() {
        return true;
    }

    @Override
    public void readFromXml(XmlParsingTree p_tree) throws WorkflowException {
        // do nothing
    }

    @Override
    public String saveToXml(boolean p_forPersist) {
        // The step carries no state, so readFromXml has nothing to restore.
        return "<com_bridelin_noopstep/>\n";
    }

    @Override
    public boolean isPredicate() {
        return false;
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/webview/workflow/extensibility/def/NoopStep.java#7 $");
    }
}
