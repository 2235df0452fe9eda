/*
 * Defines a timer that fires on a fixed day and month each year. Its XML is the element opened by
 * the superclass under the `YEARLY_TIMER` tag, followed by `month` and `day` attributes and a
 * closing `/>`.
 */
package com.bridelin.workflow.graph.def;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

public class YearlyTimerDefinitionImpl extends TimerDefinitionImpl implements YearlyTimerDefinition
{
	
	/**
	 * Neither the constructor nor the setters check the range of these values.
	 */
	private int m_day, m_month;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/graph/def/YearlyTimerDefinitionImpl.java#1 $");
	}
	
	public YearlyTimerDefinitionImpl(String p_timerName, int p_day, int p_month) throws WorkflowException
	{
		super(p_timerName);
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
	
	public void setDay(int p_day)
	{
		m_day=p_day;
	}
	
	public void setMonth(int p_month)
	{
		m_month=p_month;
	}
	
	public String saveToXmlString()
	{
		StringBuffer l_xml = new StringBuffer();
		
		// The superclass output is left open, so the two attributes and `/>` appended below
		// complete the element.
		l_xml.append(super.saveToXmlString("YEARLY_TIMER"));
		l_xml.append(XmlParsingTreeImpl.constructAttribute("month", String.valueOf(getMonth())));
		l_xml.append(XmlParsingTreeImpl.constructAttribute("day", String.valueOf(getDay())));
	 	l_xml.append("/>\n");
		
		return l_xml.toString();
	}

};
