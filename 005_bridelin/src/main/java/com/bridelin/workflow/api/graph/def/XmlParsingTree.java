package com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.api.WorkflowException;

import java.util.List;

/**
 * A cursor over a parsed XML document. The move methods change the current element and return
 * false, leaving the cursor where it was, when there is no element to move to.
 */
public interface XmlParsingTree
{
    /** Moves to the root element */
    public void moveToRoot() throws WorkflowException;

    /** Moves to the first child element */
    public boolean moveToFirstChild() throws WorkflowException;

    /** Moves to the first child element with the given name */
    public boolean moveToFirstChild(String p_name) throws WorkflowException;

    /** Moves to the parent element */
    public boolean moveToParent() throws WorkflowException;

    /** Moves to the next sibling element */
    public boolean moveToNextSibling() throws WorkflowException;

    /** Moves to the next sibling element with the given name */
    public boolean moveToNextSibling(String p_name) throws WorkflowException;

    /** Returns the name of the current element */
    public String getElementName() throws WorkflowException;

    /** Returns the text of the current element */
    public String getElementText() throws WorkflowException;

    /** Returns the value of an attribute of the current element, or null */
    public String getAttribute(String p_name) throws WorkflowException;

    /**
     * Checks that the current element has all the given attributes, with non-empty values.
     * @return "" if it has all of them, else the name of the first missing one
     */
    public String hasAttributes(String[] p_names) throws WorkflowException;

    /** Returns the names of the attributes of the current element */
    public List<String> getAttributeNames() throws WorkflowException;
}
