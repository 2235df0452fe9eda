/*
 * Holds one task comment's text, author ID and date for the comments list, which builds these when
 * it hands out its entries; there are no setters, and the date is returned as a Timestamp.
 */
package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.DocflowComment;

import java.sql.Timestamp;
import java.util.Date;

public class DocflowCommentImpl implements DocflowComment
{

    public DocflowCommentImpl( String p_content, String p_userID, Date p_date )
    {
        m_contents = p_content;
        m_date = p_date;
        m_userID = p_userID;
    }//DocflowCommentImpl


    public String getCommentContent()
    {
        return m_contents;
    }//getCommentContent


    public Timestamp getTimestamp()
    {
        // A null date gives null; otherwise each call builds a new Timestamp with the same
        // millisecond value, so changing the returned object does not change m_date.
        if( m_date == null )
            return null;
        return new Timestamp( m_date.getTime() );
    }//getTimestamp


    public String getUserID() throws WorkflowException
    {
        return m_userID;
    }//getUserID


    private String m_contents;
    private String m_userID;
    private Date m_date;


    static
    {
        // Registers this class's identifier string with ClassVersionCache once, when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/DocflowCommentImpl.java#5 $");
    }

}//DocflowCommentImpl
