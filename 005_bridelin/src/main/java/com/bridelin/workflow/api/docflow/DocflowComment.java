package com.bridelin.workflow.api.docflow;

import com.bridelin.workflow.api.WorkflowException;

import java.sql.Timestamp;

/**
 * A comment added to a workflow task by a user.
 */
public interface DocflowComment
{
    /**
     * Returns the text of the comment.
     */
    public String getCommentContent();

    /** Returns the time the comment was added */
    public Timestamp getTimestamp();

    /** Returns the principal ID of the user who added the comment */
    public String getUserID() throws WorkflowException;
}
