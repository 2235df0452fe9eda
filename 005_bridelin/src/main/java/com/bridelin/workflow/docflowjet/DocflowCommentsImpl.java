/*
 * Keeps a task's comments as XML text in one long-string task variable and mirrors them in three
 * Vectors (contents, user IDs, dates) whose entries line up by index. The constructor and each add
 * re-read that variable through readFromXml, which replaces all three Vectors. Each write rebuilds
 * the whole XML with saveToXml and stores it back. getComments and getDates answer from the
 * Vectors as last read, so they do not see comments stored through another instance until this one
 * reads again. Dates are written and parsed with one Locale.US pattern, and texts and user IDs go
 * through a parsing tree's escape and unescape methods.
 */
package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.DocflowComment;
import com.bridelin.workflow.api.docflow.DocflowComments;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.XmlParsingTree;
import com.bridelin.workflow.api.graph.exe.TaskInstance;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class DocflowCommentsImpl implements DocflowComments
{

    public DocflowCommentsImpl( TaskInstance p_taskInstance ) throws WorkflowException
    {
        // Must be set before readStoredComments runs, because the variable name is derived from
        // this task's node name.
        m_taskInstance = p_taskInstance;
        readStoredComments();
    }//DocflowCommentsImpl


    /**
     * Reads the comments stored in the task's comments variable.
     */
    private void readStoredComments() throws WorkflowException
    {
        // Starts from the empty XML, so a task without the variable yields no comments instead of
        // failing; an existing variable is assumed to hold a LongStringValue.
        String l_commentsXml = getEmptyCommentsXml();
        if( m_taskInstance.getVariableContext().hasVariable( getCommentsVariableName() ) )
            l_commentsXml = ( ( LongStringValue ) m_taskInstance.getVariableContext().getVariable( getCommentsVariableName() ) ).getStringVal();
        readFromXml( l_commentsXml );
    }//readStoredComments


    /**
     * Return the dates of all the comments in this task
     */
    public Date[] getDates()
    {
        // Returns a new array in stored order, so dates[i] belongs to the comment at index i of
        // getComments.
        return ( Date[] ) m_dates.toArray( new Date[m_dates.size()] );
    }//getDates


    /**
     * Adds a comment to this task (for the given user and the current date)
     *
     * @param <i>p_contents</i> The contents of this comment
     * @throws WorkflowException on error
     */
    public void addComment( String p_userID, String p_contents ) throws WorkflowException
    {
        // Stamps the comment with the current time; the stored text keeps only whole seconds,
        // because the date pattern has no milliseconds.
        addComment( p_userID, p_contents, new Date() );
    }//addComment


    public void addComment( String p_userID, String p_contents, Date p_date ) throws WorkflowException
    {
        // Re-reads the stored XML before appending, so a comment saved through another instance
        // since construction is kept rather than overwritten. As in the constructor, a missing
        // variable is read as an empty list.
        readStoredComments();
        m_dates.add( p_date );
        m_comments.add( p_contents );
        m_userIds.add( p_userID );

        String l_commentsXml = saveToXml();
        m_taskInstance.getVariableContext().setVariable( getCommentsVariableName(), ValueFactory.createLongStringValue( l_commentsXml ) );
    }//addComment


    public static String getEmptyCommentsXml()
    {
        // Parses to a root named comments with no children, which readFromXml turns into three
        // empty lists.
        return "<comments></comments>";
    }//getEmptyCommentsXml


    /**
     * Deletes ALL comments from this task.
     *
     * @throws WorkflowException
     */
    public void deleteAll() throws WorkflowException
    {
        String l_commentsXml = ( ( LongStringValue ) m_taskInstance.getVariableContext().getVariable( getCommentsVariableName() ) ).getStringVal();
        readFromXml( l_commentsXml );
        m_dates.removeAllElements();
        m_comments.removeAllElements();
        m_userIds.removeAllElements();

        // With the Vectors cleared, saveToXml writes only the opening and closing comments tags,
        // so the next read finds no comments.
        l_commentsXml = saveToXml();
        m_taskInstance.getVariableContext().setVariable( getCommentsVariableName(), ValueFactory.createLongStringValue( l_commentsXml ) );
    }//deleteAll


    /**
     * Returns all the comments for this task
     */
    public DocflowComment[] getComments()
    {
        // Builds new DocflowCommentImpl objects on each call from index i of all three Vectors,
        // which relies on the Vectors having equal sizes.
        DocflowCommentImpl[] l_ret = new DocflowCommentImpl[m_comments.size()];
        for( int i = 0; i < m_comments.size(); i++ )
            l_ret[i] = new DocflowCommentImpl( ( String ) m_comments.get( i ), ( String ) m_userIds.get( i ), ( Date ) m_dates.get( i ) );
        return l_ret;
    }//getComments


    private String getCommentsVariableName() throws WorkflowException
    {
        // The name is derived from the task's node name, so tasks at different nodes store their
        // comments in different variables.
        return WorkflowLogicDefinition.getRealVariableName( m_taskInstance.getNodeName(), "comments" );
    }//getCommentsVariableName


    private String saveToXml() throws WorkflowException
    {
        StringBuffer l_buf = new StringBuffer();
        l_buf.append( "<comments>\n" );
        for( int i = 0; i < m_comments.size(); i++ )
        {
            l_buf.append( "  <comment user='" );
            l_buf.append( escapeXml( ( String ) m_userIds.get( i ) ) );
            l_buf.append( "' date='" );
            // Locale.US fixes the English day and month names, so readFromXml can parse the text
            // back whatever the default locale is.
            DateFormat l_dft = new SimpleDateFormat( XML_DATE_FORMAT, Locale.US );
            String l_dateStr = l_dft.format( m_dates.get( i ) );
            l_buf.append( l_dateStr );
            l_buf.append( "' userName='" );
            // The userName attribute always carries the same fixed text and is never read back by
            // readFromXml.
            l_buf.append( "not_supported_now" );
            l_buf.append( "'>" );
            // Contents and user ID are escaped before they go into the element and the attribute;
            // the formatted date is written as it stands.
            l_buf.append( escapeXml( ( String ) m_comments.get( i ) ) );
            l_buf.append( "</comment>\n" );
        }
        l_buf.append( "</comments>\n" );
        return l_buf.toString();
    }//saveToXml


    private String escapeXml( String p_string )
    {
        return m_escaper.escapeXmlString( p_string );
    }//escapeXml


    private String unescapeXml( String p_string )
    {
        return m_escaper.unescapeXmlString( p_string );
    }//unescapeXml


    private void readFromXml( String p_xmlString ) throws WorkflowException
    {
        // Fresh Vectors drop earlier state; if parsing throws part way through, they keep the
        // entries read before the failure.
        m_comments = new Vector();
        m_dates = new Vector();
        m_userIds = new Vector();
        XmlParsingTree l_tree = DefinitionFactory.getParsingTree( p_xmlString );
        l_tree.moveToRoot();
        if( !l_tree.getElementName().equals( "comments" ) )
            throw new WorkflowException( "Comments root XML element should be 'comments'" );
        // A root with no children leaves all three lists empty; otherwise each sibling must be a
        // comment element or the whole read fails.
        if( l_tree.moveToFirstChild() )
        {
            do
            {
                if( !l_tree.getElementName().equals( "comment" ) )
                    throw new WorkflowException( "Comment XML elements should be 'comment'" );
                m_comments.add( unescapeXml( l_tree.getElementText() ) );
                m_userIds.add( unescapeXml( l_tree.getAttribute( "user" ) ) );
                try
                {
                    DateFormat l_dft = new SimpleDateFormat( XML_DATE_FORMAT, Locale.US );
                    // The text must match XML_DATE_FORMAT exactly, for example as written by
                    // saveToXml, or a ParseException occurs.
                    Date l_date = l_dft.parse( l_tree.getAttribute( "date" ) );
                    m_dates.add( l_date );
                }
                catch( ParseException e )
                {
                    // The parse failure is rethrown as a WorkflowException that carries the
                    // parser's message.
                    throw new WorkflowException( "Inapropriate format of 'date' attribute in comments: " + e.getMessage() );
                }
            }
            while( l_tree.moveToNextSibling() );
        }
    }//readFromXml


    /**
     * Day-of-week, month, day, time to the second, zone and year; with no milliseconds field, a
     * date saved with 750 ms is read back with 0 ms.
     */
    private static final String XML_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private TaskInstance m_taskInstance = null;
    private Vector m_comments = new Vector();
    private Vector m_userIds = new Vector();
    private Vector m_dates = new Vector();
    private XmlParsingTreeImpl m_escaper = ( XmlParsingTreeImpl ) DefinitionFactory.getParsingTree( "" ); //escaper methods are not static, so a dummy parsing tree is created for this instance


    static
    {
        // Registers this class's identifier string with ClassVersionCache once, when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/DocflowCommentsImpl.java#6 $");
    }

}//DocflowCommentsImpl
