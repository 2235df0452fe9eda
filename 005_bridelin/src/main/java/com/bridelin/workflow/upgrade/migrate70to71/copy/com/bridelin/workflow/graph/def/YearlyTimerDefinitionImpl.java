package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

public class YearlyTimerDefinitionImpl extends TimerDefinitionImpl implements YearlyTimerDefinition
{
    /**
     * Neither the constructor nor the setters check these values against calendar ranges; they are
     * stored exactly as given.
     */
    private int m_day;
    private int m_month;

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/YearlyTimerDefinitionImpl.java#2 $" );
    }

/**
* Constructor for yearly timer.
*
* @param p_timerName Name of the timer
* @param p_day Day of the month the timer is due
* @param p_month Month the timer is due
*/
    public YearlyTimerDefinitionImpl( String p_timerName,
                                      int p_day,
                                      int p_month )
                                          throws WorkflowException
    {
        super( p_timerName );
        m_day = p_day;
        m_month = p_month;
    }

    public int getDay()
    {
        return m_day;
    }

    public int getMonth()
    {
        return m_month;
    }

    /**
     * Narrows the interface signature: it does not throw WorkflowException.
     */
    public void setDay(int p_day)
    {
        m_day = p_day;
    }

    public void setMonth(int p_month)
    {
        m_month = p_month;
    }

/**
* This method returns well formed xml string representation of
* <code>YearlyTimerDefinition</code> object.
*
* @return XML representation of <code>YearlyTimerDefinition</code> object
*/
    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();

        // The superclass writes the opening tag and the common attributes without closing the tag,
        // so the attributes added here fall inside it.
        l_xml.append( super.saveToXmlString( TimerDefinitionImpl.VALUE_YEARLY_TIMER_TYPE ) );

        l_xml.append( XmlParsingTreeImpl.constructAttribute( TimerDefinitionImpl.ATTR_TIMER_MONTH, String.valueOf( getMonth() ) ) );

        l_xml.append( XmlParsingTreeImpl.constructAttribute( TimerDefinitionImpl.ATTR_TIMER_DAY, String.valueOf( getDay() ) ) );

        // Closes the element that the superclass opened.
        l_xml.append( "/>\n" );

        return( l_xml.toString() );
    }
}
