package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.control;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.exe.WorkflowUtils;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.CustomStepBase;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.WorkflowBuilder;

/**
 * Core workflow step to allow restart or abort of the whole document flow.
 *
 */
public class RestartOrAbortStep extends CustomStepBase {

    /** Transition for restarting the flow. */
    public static final String RESTART_WORKFLOW_TRANSITION = "RE_WF";

    /** Transition for aborting the flow. */
    public static final String ABORT_WORKFLOW_TRANSITION = "AB_WF";

    /**
     * Variable containing choice between restart/abort. Used by the RestartOrAbortTaskRuntimeData
     * and RestartOrAbortAction for storing the user's choice.
     */
    public static final String VARIABLE_RESTART = "REVAR";

    /** Step parameters names */
    public static final String PARAM_INSTRUCTIONS = "instr";

    /** {@inheritDoc} */
    public String getTaskTypeName() {
        return "XM_LABEL_WF_RESTART_ABORT_WF";
    }

    /** {@inheritDoc} */
    public boolean allowsParameterCollection() {
        return false;
    }

    /** {@inheritDoc} */
    public String saveToXml(boolean forPersist) {
        // The element is self-closing and carries only the instructions attribute, so readFromXml
        // has nothing else to restore.
        StringBuffer l_buf = new StringBuffer();
        // Save the restart or abort workflow
        l_buf.append("<");
        l_buf.append(TAG_RESTART_OR_ABORT_WORKFLOW);

        l_buf.append(" ");
        l_buf.append(ATTR_INSTRUCTIONS);
        l_buf.append("='");
        // The value is written inside single quotes, so it must be escaped or a quote or angle
        // bracket in the instructions would break the element.
        l_buf.append(WorkflowUtils.escapeXml(getInstructions()));
        l_buf.append("'");

        l_buf.append("/>" + "\n");
        return l_buf.toString();
    }

    /** {@inheritDoc} */
    public void readFromXml(XmlParsingTree p_tree) throws WorkflowException {
        // Reads back the single attribute written by saveToXml; both use ATTR_INSTRUCTIONS, so
        // renaming it would orphan previously saved definitions.
        setInstructions(p_tree.getAttribute(ATTR_INSTRUCTIONS));
    }

    /** {@inheritDoc} */
    public boolean isRuntimeDataComplete() {
        // No associated runtime data
        return true;
    }

    /** {@inheritDoc} */
    public boolean isDesignTimeDataComplete() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isPredicate() {
        return false;
    }

    /** Get the instructions for the user for this workflow step */
    public String getInstructions() {
        return this.m_instructions;
    }

    /** Set the instructions for the user for this workflow step */
    public void setInstructions(String p_instructions) {
        this.m_instructions = p_instructions;
    }

    /** {@inheritDoc} */
    public String getStepUserLabel() {
        return "XM_LABEL_WF_RESTART_ABORT_WF";
    }

    /** {@inheritDoc} */
    public String getCollapsedStepText() {
        return "XM_LABEL_WF_RESTART_ABORT_WF";
    }

    /** {@inheritDoc} */
    public void addWorkflowLogic(WorkflowBuilder p_builder) throws WorkflowException {
        // Every node and transition added below belongs to this step only between this call and
        // finishAddingCustomStepLogic.
        String l_nodeName = p_builder.startAddingCustomStepLogic(this);

        // Runtime data and action classes are given by name, as the package they are loaded from
        // at run time, not this package.
        Node l_node = p_builder.addNode(8,
                                        l_nodeName,
                                        "DF_TRANS",
                                        "com.bridelin.webview.workflow.extensions.control.RestartOrAbortTaskRuntimeData",
                                        "com.bridelin.webview.workflow.extensions.control.RestartOrAbortAction",
                                        null,
                                        -1,
                                        false);

        // The restart choice starts as false and is kept as a node variable that the runtime data
        // and action classes read and set.
        p_builder.addNodeVariable(l_node.getName(), VARIABLE_RESTART, VariableValue.BOOLEAN_VALUE_TYPE, ValueFactory.createBooleanValue(false));

        // The restart target is the single successor of the start node
        if (p_builder.getProcessDefinition().getStartNode().getSuccessorNodes().length != 1) {
            // With zero or several successors there is no single first step to restart at, so
            // building fails rather than guessing one.
            throw new WorkflowException("Error while adding workflow logic for RestartOrAbort step: Start node is not having exactly one successor.");
        }

        // Restart workflow --> return to first step in the process definition ;
        // Abort workflow   --> go to end of process definition
        Node l_nodeToRestart = (p_builder.getProcessDefinition().getStartNode().getSuccessorNodes())[0];
        // The restart edge goes back to the first real step, so the whole flow runs again from the
        // beginning.
        p_builder.connectNodesWithTransition(l_node.getName(), l_nodeToRestart.getName(), RestartOrAbortStep.RESTART_WORKFLOW_TRANSITION);
        // The abort edge leads straight to the end node, skipping every remaining step.
        p_builder.connectNodesWithTransition(l_node.getName(), p_builder.getProcessDefinition().getEndNode().getName(), RestartOrAbortStep.ABORT_WORKFLOW_TRANSITION);

        // Must get the same node name returned by startAddingCustomStepLogic so the builder can
        // close this step's logic.
        p_builder.finishAddingCustomStepLogic(l_node.getName());
    }

    /** Instructions for the user for this workflow step */
    private String m_instructions = "";

    /** Tags */
    private static final String TAG_RESTART_OR_ABORT_WORKFLOW = "com_bridelin_restart_or_abort_flow";

    /** Attributes in XML format */
    private static final String ATTR_INSTRUCTIONS = "instr";

    static {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/webview/workflow/extensions/control/RestartOrAbortStep.java#7 $");
    }

}
