/*
 * Describes a timer that expires at a fixed point in time rather than after a delay. The due date
 * is set in the constructor or through setDueDate and is kept in m_dueDate. saveToXmlString writes
 * the shared timer part through TimerDefinitionImpl under the ABSOLUTE_TIMER tag, appends the date
 * as a due_date attribute in a fixed text form, and then closes the element.
 */
package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AbsoluteTimerDefinitionImpl
    extends TimerDefinitionImpl
    implements AbsoluteTimerDefinition
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/AbsoluteTimerDefinitionImpl.java#2 $");
    }

    //-----------------------------------------------------------------------------------
    //  CONSTRUCTOR
    //-----------------------------------------------------------------------------------

    public AbsoluteTimerDefinitionImpl(String p_timerName, 
                                       java.util.Date p_dueDate)
        throws WorkflowException
    {
        super(p_timerName);
        m_dueDate = p_dueDate;
    }

    //-----------------------------------------------------------------------------------
    //  METHODS
    //-----------------------------------------------------------------------------------

    /**
     * Returns date when this timer expires - date is absolute.
     * 
     * @return absolute date when this timer expires   
     */
    public java.util.Date getDueDate()
    {
        return m_dueDate;
    }

    /**
     * Sets date when this timer expires. This date must be absolute.
     * 
     * @param p_date     date when this timer expires
     */
    public void setDueDate(java.util.Date p_date)
    {
        m_dueDate = p_date;
    }

    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();

        l_xml.append(super.saveToXmlString("ABSOLUTE_TIMER"));

        // Locale.US keeps the day and month names in English on any default locale, so the saved
        // text does not depend on the machine. The pattern is the same one Date.toString uses. A
        // new formatter is built on each call because SimpleDateFormat is not thread-safe.
        DateFormat l_dft = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
                                                Locale.US);
        // Fails with a NullPointerException when the due date is null, because neither the
        // constructor nor setDueDate rejects a null date.
        String l_dateStr = l_dft.format(this.getDueDate());
        l_xml.append(XmlParsingTreeImpl.constructAttribute(
            "due_date", l_dateStr));

        // The element is closed here, after due_date, so any further attribute must be appended
        // before this line.
        l_xml.append("/>\n");
        return l_xml.toString();
    }

    // private attributes
    java.util.Date m_dueDate; // defined as absolute date when timer expires.

}
