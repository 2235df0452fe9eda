package com.bridelin.workflow.graph.exe;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A query matching processes that meet any of its subqueries.
 */
public interface ComplexProcessQuery
{
    /** Adds a new, empty subquery */
    public ProcessQuery addSubquery() throws WorkflowException;

    /**
     * The subqueries added by addSubquery; a process meeting any one of them matches.
     */
    public ProcessQuery[] getSubqueries() throws WorkflowException;

    /** Limits the number of results */
    public void setMaxItems(int p_items);

    public int getMaxItems();
}
