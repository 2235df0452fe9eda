package com.bridelin.workflow.api.docflow;

import com.bridelin.workflow.api.WorkflowException;

/**
 * The comments of a workflow task.
 */
public interface DocflowComments
{

    /** Adds a comment by the user, dated now */
    public void addComment(String p_userID, String p_contents) throws WorkflowException;

    /** Deletes all the comments */
    public void deleteAll() throws WorkflowException;

    /**
     * Returns the comments of the task; none are left after deleteAll.
     */
    public DocflowComment[] getComments();
}
