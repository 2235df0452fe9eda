/*
 * Holds an absolute timer whose due date is a fixed point in time, and writes it out as XML. The
 * due date is supplied at construction, can be replaced through the setter, and is read back when
 * saving. Saving takes the timer markup produced by the parent class for the ABSOLUTE_TIMER type,
 * adds a due_date attribute, and then closes the element.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AbsoluteTimerDefinitionImpl extends TimerDefinitionImpl implements
        AbsoluteTimerDefinition {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/AbsoluteTimerDefinitionImpl.java#3 $");
    }

    public AbsoluteTimerDefinitionImpl(String p_timerName, 
                                       Date p_dueDate)
            throws WorkflowException {
        super(p_timerName);
        // The Date reference is stored as given without a null check, so later changes to the
        // caller's Date object also change this due date.
        m_dueDate = p_dueDate;
    }

    public Date getDueDate() {
        return m_dueDate;
    }

    public void setDueDate(Date p_date) {
        m_dueDate = p_date;
    }

    public String saveToXmlString() {
        StringBuffer l_xml = new StringBuffer();
        l_xml.append(super.saveToXmlString("ABSOLUTE_TIMER"));
        // The US locale keeps day and month names in English whatever the default locale is, and
        // the pattern follows the layout of Date.toString.
        DateFormat l_dft = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", 
                                                Locale.US);
        // The due date must be set before saving, because formatting a null Date fails.
        String l_dateStr = l_dft.format(getDueDate());
        l_xml.append(XmlParsingTreeImpl.constructAttribute("due_date", 
                                                           l_dateStr));
        // The element is closed here only after the due_date attribute has been added to it.
        l_xml.append("/>\n");
        return l_xml.toString();
    }

    Date m_dueDate;
}
