package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Represents a concrete implementation of the {@link RelativeTimerDefinition}
 * interface.
 */
public class RelativeTimerDefinitionImpl 
    extends TimerDefinitionImpl
    implements RelativeTimerDefinition
{

    /*
     * Constructor. Creates a new RelativeTimerDef 
     */
    public RelativeTimerDefinitionImpl(String p_name) throws WorkflowException
    {
        super (p_name);
    }


    /*
     * Method getInterval retrieves the relative timer interval.
     * Returns: the amount of time to wait
     */
    @Override
    public long getInterval()
    {
        // Stored in seconds, going by the setter's parameter name; there is no range check, so
        // zero or negative values are kept as given.
        return p_interval;
    }

    /*
     * Method setInterval changes the Interval for this Timer definition.
     */
    @Override
    public void setInterval(final long p_seconds)
    {
        p_interval = p_seconds;
    }


    public String saveToXmlString()
    {
        StringBuffer l_xml = new StringBuffer();
        // The base writes the opening of the element; the interval attribute is appended and the
        // element closed here, so the base must leave it open.
        l_xml.append(super.saveToXmlString("RELATIVE_TIMER"));
        l_xml.append(XmlParsingTreeImpl.constructAttribute
                     ("interval",
                      String.valueOf(getInterval())));
        l_xml.append("/>\n");
        return l_xml.toString();
    }

    /**
     * Field with package access, so classes in this package can set it without the setter.
     */
    long p_interval;


    static 
    {
        ClassVersionCache.addClass
            ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/def/RelativeTimerDefinitionImpl.java#2 $");
    }

}
