package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.WorkflowXmlConstants;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

/**
 * Timer that fires once a year on a stored month and day.
 */
public class YearlyTimerDefinitionImpl extends TimerDefinitionImpl implements YearlyTimerDefinition
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/def/YearlyTimerDefinitionImpl.java#3 $");
   }
   
   //
   // Instance Variables
   //
   private int m_day; // Stores the day when the timer should go off.
   private int m_month; // Stores the month of the year when the timer should go off.
   
   //
   // Constructors
   //
   public YearlyTimerDefinitionImpl(String p_timerName, int p_day, int p_month) throws WorkflowException
   {
      super( p_timerName);
      // Day and month are stored as given; neither the constructor nor the setters check their
      // range or whether they fit together.
      m_day = p_day;
      m_month = p_month;
      
   }
   
   /**
     * Get the day when timer will occur.
     *
     * @return day when timer will occur
     */
   public int getDay()
   {
      return m_day;
   }
   
   /**
     * Get the month when timer will occur.
     *
     * @return month when timer will occur
     */
   public int getMonth()
   {
      return m_month;
   }
   
   /**
    * Set the day when timer will occur.
    *
    * @param p_day The day when timer will occur.
    */
   public void setDay(int p_day)
   {
      m_day = p_day;
   }
   
   /**
     * Set the month of when timer will occur.
     *
     * @param p_month The month of the timer
     */
   public void setMonth(int p_month)
   {
      m_month = p_month;
   }
   
   /**
    * Saves this element as an xml string
    *
    */
   public String saveToXmlString()
   {
      StringBuffer l_xml = new StringBuffer();
      // The superclass writes the opening of the element with the yearly type and leaves it open,
      // so the month and day attributes land inside the same tag before it is closed here.
      l_xml.append(super.saveToXmlString(WorkflowXmlConstants.VALUE_YEARLY_TIMER_TYPE));
      l_xml.append(XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_TIMER_MONTH, String.valueOf(getMonth())));
      l_xml.append(XmlParsingTreeImpl.constructAttribute(WorkflowXmlConstants.ATTR_TIMER_DAY, String.valueOf(getDay())));
      l_xml.append("/>\n");
      
      return l_xml.toString();
      
   } //saveToXmlString()
   
   
} //YearlyTimerDefinitionImpl
