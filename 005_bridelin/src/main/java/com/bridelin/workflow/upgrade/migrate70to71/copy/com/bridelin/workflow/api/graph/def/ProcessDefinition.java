package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * A process definition graph: its nodes, joined by transitions, and its variables.
 */
public interface ProcessDefinition extends GraphElement
{
    public VariableDefinition addVariableDefinition(String p_name, String p_type, VariableValue p_defaultValue)
        throws WorkflowException;

    public VariableDefinition getVariableDefinition(String p_variableName);

    public VariableDefinition[] getVariableDefinitions();

    public void addNode(Node p_node) throws WorkflowException;

    public Node getNode(String p_name);

    public Node[] getNodes();

    public StartNode getStartNode() throws WorkflowException;

    public void removeNode(Node p_node) throws WorkflowException;

    /** Returns the XML form of the definition */
    public String saveToXmlString() throws WorkflowException;

    public String getLabel();

    public void setLabel(String p_label);

    /** Returns the name of the transition by which the node's branch is left */
    public String getExitTransitionForNode(String p_nodeName);
}
