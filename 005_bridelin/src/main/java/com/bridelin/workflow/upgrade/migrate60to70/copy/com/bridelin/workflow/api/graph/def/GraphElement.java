package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def;

/**
 * An element of a process definition graph: a node, a transition, a timer or a variable.
 */
public interface GraphElement
{
    /** Returns the name of the element, unique within its kind in the definition */
    public String getName();

    /** Returns the process definition the element belongs to */
    public ProcessDefinition getProcessDefinition();

    /** Sets the process definition the element belongs to */
    public void setProcessDefinition(ProcessDefinition p_definition);

    /**
     * Checks the element.
     * @return "" if the element is valid, else a message describing the first problem
     */
    public String validate();
}
