/*
 * Holds a relative timer's interval and writes the timer as one XML element. The parent's
 * saveToXmlString opens the timer tag with its name, type, transition and exec_user attributes.
 * This class adds the interval attribute and closes the element. TaskNodeImpl reads that attribute
 * back when it parses a task node.
 */
package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

public class RelativeTimerDefinitionImpl extends TimerDefinitionImpl implements RelativeTimerDefinition {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/RelativeTimerDefinitionImpl.java#8 $");
    }

    public RelativeTimerDefinitionImpl(String p_name) throws WorkflowException {
        super(p_name);
    }

    long p_interval;

    // implements RelativeTimerDefinition
    @Override
    public long getInterval() {
        return p_interval;
    }

    // implements RelativeTimerDefinition
    @Override
    public void setInterval(long p_seconds) {
        // The value is stored without a range check, so zero or negative values are kept as given.
        p_interval = p_seconds;
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("RELATIVE_TIMER"));
        l_xml.append(XmlParsingTreeImpl.constructAttribute("interval", String.valueOf(getInterval())));
        // The parent leaves the tag open, so this self-closing end must come after every
        // attribute.
        l_xml.append("/>\n");
        return l_xml.toString();
    }
} // class
