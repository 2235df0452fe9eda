package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timer whose due date is a fixed point in time; the name rules are enforced by the parent
 * constructor.
 */
public class AbsoluteTimerDefinitionImpl extends TimerDefinitionImpl
 implements AbsoluteTimerDefinition
{
  Date m_dueDate;

  /***********************************************************************************************************
   * constructor of absolute timer definition, just passes the timer name to its 
   * parent (TimerDefinitionImpl)
   * @param p_timerName
   * @param p_dueDate
   * @throws WorkflowException
   */
  public AbsoluteTimerDefinitionImpl(String p_timerName, Date p_dueDate)
    throws WorkflowException
  {
    super(p_timerName);
    // The date is stored as given and is not checked, so a null due date is accepted here but
    // makes saveToXmlString fail when it formats the date.
    m_dueDate = p_dueDate;
  }  

  public Date getDueDate() {
    return m_dueDate;
  }

  public void setDueDate(Date p_date) {
    m_dueDate = p_date;
  }
  
  /**
   * Saves the content of the Absolute Timer Definition to a XML string
   */
  public String saveToXmlString()
  {
    StringBuffer l_xml = new StringBuffer();
    // The parent writes the opening element without closing it, so the due_date attribute can
    // still be appended before "/>" closes the element.
    l_xml.append(super.saveToXmlString("ABSOLUTE_TIMER"));
    // Date and time format
    DateFormat l_dft = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    // Locale.US keeps the day and month names in English whatever the server locale is. A sample
    // output is "Tue Mar 05 14:30:00 GMT 2024".
    String l_dateStr = l_dft.format(getDueDate());
    l_xml.append(XmlParsingTreeImpl.constructAttribute("due_date", l_dateStr));
    l_xml.append("/>\n");
    return l_xml.toString();
  }  
  
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/def/AbsoluteTimerDefinitionImpl.java#9 $");
  }

}
