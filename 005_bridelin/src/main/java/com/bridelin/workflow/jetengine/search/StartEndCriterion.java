/*
 * Limits either the start date field or the end date field to a timestamp range, where one
 * boundary may be left null to keep that side open.
 */
package com.bridelin.workflow.jetengine.search;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.jetengine.JetEngineException;

import java.sql.Timestamp;

/**
 * Class StartEndCriterion
 * extends given parameter with start or end field and condition of this field
 */
public class StartEndCriterion  extends SearchCriterionBase
{

	public enum  Field
	{
		START_DATE, END_DATE
	}
	
	private Field m_field;
	private Timestamp m_from;
	private Timestamp m_to;
	
	public StartEndCriterion(Field p_field, Timestamp p_from, Timestamp p_to) throws JetEngineException
	{

		// The constructor needs at least one boundary. It does not check that from is before to,
		// and it does not check p_field for null.
		if (p_from==null && p_to==null)
			throw new JetEngineException(StartEndCriterion.class.getName() 
				+ ":55 Redundant StartEndCriterion where both boundaries are not specified" );
		
		m_field = p_field;
		m_from = p_from;
		m_to = p_to;
		
	}

	public Field getField()
	{
		return m_field;
	}

	public Timestamp getFrom()
	{
		return m_from;
	}

	public Timestamp getTo()
	{
		return m_to;
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/search/StartEndCriterion.java#5 $");
	}

}
