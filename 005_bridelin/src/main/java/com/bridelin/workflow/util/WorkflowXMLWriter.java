package com.bridelin.workflow.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.WebdavUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

/**
   A helper class which writes the workflow objects into XML format.
 */
public class WorkflowXMLWriter 
{
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/WorkflowXMLWriter.java#12 $" );
    }


    /**
       Creates a new instance of an XML writer.
     */
    public WorkflowXMLWriter( Writer p_writer )
    {
        // The writer is held but never closed here; the caller owns its lifetime.
        m_writer = p_writer;
    }

    /**
       Flushes the XML output stream. This should be called after the
       XML document has been constructed.
     */
    public void flush() throws IOException
    {
        m_writer.flush();
    }

    /**
       Writes the XML start tag given by <code>p_name</code>.

       @param p_name Name of the tag.
    */
    protected void startTag( String p_name ) throws IOException
    {
        // The tag is written at the current depth before the depth increases, so child elements
        // indent one level deeper.
        writeTag( p_name );
        increaseDepth();
    }

    /**
       Writes the XML end tag given by <code>p_name</code>.

       @param p_name Name of the tag.
    */
    protected void endTag( String p_name ) throws IOException
    {
        // The depth decreases before writing, so the closing tag lines up with its matching start
        // tag.
        decreaseDepth();
        writeTag( "/" + p_name );
    }

    /**
       Writes the XML single tag given by <code>p_tag</code>.

       @param p_tag Name of the tag, without '<' and '>'.
    */
    protected void writeTag( String p_tag ) throws IOException
    {
        // Each tag takes a line of its own: indentation, the bracketed text, then a newline.
        writeIndent();
        write( '<' );
        write( p_tag );
        write( '>' );
        write( '\n' );
    }

    /**
       Writes appropriate indentation, according to the depth of the tree.
    */
    protected void writeIndent() throws IOException
    {
        // Writes two spaces per level; depth 3 gives six spaces. A zero or negative depth writes
        // nothing.
        for ( int depth = getDepth(); --depth >= 0; ) write( "  " );
    }

    /**
       Writes given attribute in format:
       NAME="VALUE"

       @param name Name of the attribute.
       @param val Value of the attribute.
    */
    protected void writeAttribute( String name, String val ) throws IOException
    {
        // Null names or values are silently skipped. Empty or whitespace-only ones are skipped
        // after trimming, so no attribute is written.
        if ( name == null || val == null ) return;

        // Both parts are trimmed, so surrounding whitespace never appears in the output.
        name = name.trim();
        val = val.trim();

        if ( name.length() > 0 && val.length() > 0 )
        {
            write( ' ' );
            write( name );
            write( "=\"" );
            write( WebdavUtil.escapeXmlCharacters( val ) );
            write( '"' );
        }
    }    

    /**
       Writes a string into this XML writer's output stream.
    */
    protected void write( String p_s ) throws IOException
    {
        m_writer.write( p_s );
    }

    /**
       Writes a character into this XML writer's output stream.
    */
    protected void write( int p_ch ) throws IOException
    {
        m_writer.write( p_ch );
    }

    /**
       Tests whether the given <code>p_array</code> is both non-null
       and non-empty.
     */
    protected boolean hasElements( Object[] p_array )
    {
        // A null array and a zero-length array are treated the same.
        return ( null != p_array ) && p_array.length > 0;
    }

    /**
       Maps a workflow actor type into a string.
     */
    protected String toActorTypeString( int p_type )
    {
        // Unknown actor types map to an empty string rather than failing.
        String l_result = "";

        switch ( p_type )
        {
        case 0:
            l_result = "user";
            break;

        case 1:
            l_result = "group";
            break;

        case 2:
            l_result = "ability";
            break;
        }

        return l_result;
    }

    /**
       Maps a workflow state into a string.
     */
    protected String toStateString( int p_state )
    {
        // State codes outside 1 to 4, including 0, map to an empty string.
        String l_result = "";

        switch ( p_state )
        {
        case 1:
            l_result = "unstarted";
            break;

        case 2:
            l_result = "started";
            break;

        case 3:
            l_result = "finished";
            break;

        case 4:
            l_result = "aborted";
            break;
        }

        return l_result;
    }

    /**
       Maps a <code>Calendar</code> object into string format.
       @param p_calendar A calendar object.
       @return A simple date-time string.
     */
    protected String toTimeString( Calendar p_calendar )
    {
        // Produces "YYYY-MM-DD HH:MM:SS" in the calendar's own time zone, using a 24-hour clock.
        StringBuffer l_buf = new StringBuffer( 32 );

        l_buf.append( p_calendar.get( Calendar.YEAR ) );
        l_buf.append( '-' );
        // Calendar.MONTH is zero-based, so 1 is added: month 0 prints as "01".
        l_buf.append( twoDigitInt( 1 + p_calendar.get( Calendar.MONTH ) ) );
        l_buf.append( '-' );
        l_buf.append( twoDigitInt( p_calendar.get( Calendar.DAY_OF_MONTH ) ) );
        l_buf.append( ' ' );
        l_buf.append( twoDigitInt( p_calendar.get( Calendar.HOUR_OF_DAY ) ) );
        l_buf.append( ':' );
        l_buf.append( twoDigitInt( p_calendar.get( Calendar.MINUTE ) ) );
        l_buf.append( ':' );
        l_buf.append( twoDigitInt( p_calendar.get( Calendar.SECOND ) ) );

        return l_buf.toString();
    }

    /**
       Turns an integer into a two digit string (e.g. '03' or '12').
     */
    protected String twoDigitInt( int p_n )
    {
        // Pads only single-digit values: 7 becomes "07", and 12 stays "12". Values of 100 or more
        // print in full.
        if ( p_n < 10 ) { return "0" + p_n; }
        return String.valueOf( p_n );
    }

    /**
       Increase the depth of the XML tree.
    */
    protected void increaseDepth()
    {
        m_depth++;
    }

    /**
       Decrease the depth of the XML tree.
    */
    protected void decreaseDepth()
    {
        m_depth--;
    }

    /**
       Returns the current depth of the XML tree.
     */
    protected int getDepth()
    {
        return m_depth;
    }

    /**
     * The depth starts at 0 and tracks startTag and endTag calls; unbalanced calls leave it skewed
     * for later indentation.
     */
    private int m_depth = 0;
    private Writer m_writer;
}
