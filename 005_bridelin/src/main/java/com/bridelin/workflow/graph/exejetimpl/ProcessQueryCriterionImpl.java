/*
 * Holds one condition of a process search as plain public fields that query code reads later. Each
 * configuring method sets m_searchType to one of the constants below, along with the fields that
 * kind of search needs. A second configuring call replaces m_searchType but leaves fields set by
 * the first call in place, so one object should describe a single condition.
 * ProcessQueryImpl.addCriterion creates these objects and collects them. The equality and interval
 * methods validate their values and throw WorkflowException before any field changes.
 */
package com.bridelin.workflow.graph.exejetimpl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;

import java.sql.Timestamp;

public class ProcessQueryCriterionImpl implements ProcessQueryCriterion
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/exejetimpl/ProcessQueryCriterionImpl.java#10 $");
    }
    public static final int TEMPLATE_OWNER_SEARCH = 12;
    public static final int IS_RUNNING_SEARCH = 11;
    
    public static final int INTERVAL_VARIABLE_SEARCH= 10;
    public static final int END_DATE_SEARCH = 9;
    public static final int MULT_VARIABLE_SEARCH= 8;
    public static final int COMPLETED_AS_SEARCH = 7;
    public static final int TEMPLATE_PRIVILEGE_SEARCH = 6;
    public static final int CUSTOM_EXEC_HANGING = 5;
    public static final int HAS_VARIABLE_SEARCH = 4;
    public static final int START_DATE_SEARCH = 3;
    
    public static final int VARIABLE_SEARCH = 2;
    public static final int ACTOR_SEARCH = 1;
    public static final int EMPTY_SEARCH = 0;
    
    /**
     * Stays EMPTY_SEARCH (0) until a configuring method runs.
     */
    public int m_searchType = 0;
    public boolean m_expand_actors;
    /**
     * Holds the actor for actor and template searches, the low and high bounds at indexes 0 and 1
     * for interval searches, or the values to match for equality searches.
     */
    public VariableValue[] m_values;
    public String m_varName;
    public boolean m_searchForAlias = false;
    public boolean m_localVarSearch = false;
    /**
     * The retention-time methods set this to false, and no method here sets it back to true.
     */
    public boolean m_publicVisibility = true;
    public java.sql.Timestamp m_dateStart;
    public java.sql.Timestamp m_dateEnd;
    public boolean m_canAdminTemplate;
    public String m_templateVariable;
    public boolean m_completedAsNormally;
    public boolean m_isRunning;
    public boolean m_secondLevelSearch =false;
    
	public void actorSearch(ActorValue p_value, boolean p_expand)
	{
	    m_searchType = ACTOR_SEARCH;	
	    // The actor becomes the single match value, and the variable name is set to "*".
	    m_values = new VariableValue[1];
	    m_values[0] = p_value;
	    m_expand_actors = p_expand;
	    m_varName="*";
	}
    public void isRunning(boolean p_isRunnig)
    {
        m_searchType = IS_RUNNING_SEARCH;
        m_isRunning = p_isRunnig;
        
    }
    
    public void varValueInInterval(String p_name, VariableValue p_low, VariableValue p_high, boolean p_searchForAlias)
		throws WorkflowException
	{
        // Both bounds must be present and report the same type string. Their order is not checked,
        // so a low bound greater than the high bound is accepted here.
        if (p_low == null || p_high == null || !p_low.getType().equals(p_high.getType()))
            throw new WorkflowException("ProcessQueryCriterion:79 Low and high boundary"+
                    "are null or are not of the same type");
            
        // Each bound must be an integer value or a DateValue. Any other type is rejected before a
        // field changes.
        if (!isBoundaryOfAllowedType(p_low) || !isBoundaryOfAllowedType(p_high))
            throw new WorkflowException("ProcessQueryCriterion:83 Low or high boundary"+
                " isnot of integer-type");
        
        m_searchType=INTERVAL_VARIABLE_SEARCH;
        m_values = new VariableValue[2];
        m_values[0] = p_low;
        m_values[1] = p_high;
        m_varName = p_name;
        m_searchForAlias = p_searchForAlias;
        
    }
	public void varValueEquals(String p_name, VariableValue[] p_values, boolean p_searchForAlias)
        throws WorkflowException
    {
        if (p_values == null || p_values.length == 0){
            throw new WorkflowException("ProcessQueryCriterionImpl:92 "+
                "Empty array with variable is not allowed when constructing search criterion");
        }
        if (!areValueTypesConsistent(p_values))
            throw new WorkflowException("ProcessQueryCriterionImpl:95 "+
                    "Variable values array contains values with different types");
        
        // if there is just one, it makes no sense to use IN 
        if (p_values.length == 1)
            m_searchType = VARIABLE_SEARCH;
        else
            m_searchType = MULT_VARIABLE_SEARCH;
        
        // The caller's array is kept by reference, not copied, so later changes to it alter this
        // criterion. For example, three values of one type give MULT_VARIABLE_SEARCH with all
        // three stored here.
        m_values = p_values;
        m_varName = p_name; 
        m_searchForAlias = p_searchForAlias;
    }
	public void localVarValueEquals(String p_name, VariableValue[] p_values, boolean p_searchForAlias)
        throws WorkflowException
	{
	    // Validation and field setting happen first, so the local flag is set only if no exception
	    // was thrown.
	    varValueEquals(p_name, p_values, p_searchForAlias);
	    m_localVarSearch = true;
	}
	public void localVarValueInInterval(String p_name, VariableValue p_low, VariableValue p_high, boolean p_searchForAlias)
        throws WorkflowException
    {
        // Same order as the equality variant: the flag is set only after the interval checks pass.
        varValueInInterval(p_name,p_low,p_high,p_searchForAlias);
        m_localVarSearch =true;
    }
	public void retentionTimeInInterval(Timestamp p_timeFrom, Timestamp p_timeTo)
		throws WorkflowException
	{
        // Both timestamps are wrapped as variable values and go through the interval validation,
        // so this throws if the wrapped type is not an allowed boundary type.
        VariableValue l_variableValueFrom = ValueFactory.createTimestampValue(p_timeFrom);
        VariableValue l_variableValueTo = ValueFactory.createTimestampValue(p_timeTo);
        varValueInInterval("fileRetentionTime",l_variableValueFrom,l_variableValueTo, false);
        m_publicVisibility=false;
        
	}
	public void retentionTimeIsSet()
	{
	    // Checks only that the variable exists, without comparing values, and turns off public
	    // visibility like the interval variant.
	    m_searchType=HAS_VARIABLE_SEARCH;
	    m_varName = "fileRetentionTime";
	    m_publicVisibility=false;
	}
	public void templateOwner(ActorValue p_value, String p_templateVariable)
	{
	    m_searchType= TEMPLATE_OWNER_SEARCH;
	    m_values = new VariableValue[1];
	    m_values[0]=p_value;
	    m_templateVariable =p_templateVariable;
	}
	public void templatePrivilege(ActorValue p_value, boolean p_canAdminTemplate, String p_templateVariable)
	{
	    m_searchType=TEMPLATE_PRIVILEGE_SEARCH;
	    m_values = new VariableValue[1];
        m_values[0]=p_value;
	    m_canAdminTemplate= p_canAdminTemplate;
	    m_templateVariable =p_templateVariable;
	}
	public void endDateBetween(Timestamp p_begin, Timestamp p_end)
	{
	    m_searchType=END_DATE_SEARCH;
	    // The bounds are stored without any null or order check, as in startDateBetween.
	    m_dateStart = p_begin;
	    m_dateEnd =p_end;
	}
	public void startDateBetween(Timestamp p_begin, Timestamp p_end)
	{
	    m_searchType= START_DATE_SEARCH;
	    m_dateStart= p_begin;
	    m_dateEnd= p_end;
	}
	public void executesCustomCode()
	{
	    m_searchType = CUSTOM_EXEC_HANGING;
	    
	}
	public void variableExists(String p_name)
	{
	    m_searchType = HAS_VARIABLE_SEARCH;
	    m_varName = p_name;
	}
	public void completedAs(boolean p_normally)
	{
	    m_searchType=COMPLETED_AS_SEARCH;
	    m_completedAsNormally=p_normally;
	    
	}
	public void setSecondLevelSearch()
	{
	    // Adds a flag on top of whichever search type is already set and does not change
	    // m_searchType.
	    m_secondLevelSearch =true;
	    
	}

    private boolean areValueTypesConsistent(VariableValue[] p_varValues)
    {
        if (p_varValues == null || p_varValues.length == 0)
            return false; 
        // The first element's type is the reference. The loop compares every element against it,
        // including the first, and returns false at the first mismatch.
        String l_varType = p_varValues[0].getType();
        
        for (VariableValue p_varValue : p_varValues)
        {
            if (!l_varType.equals(p_varValue.getType()))
                return false;
        }
        return true;                
    }
    private boolean isBoundaryOfAllowedType(VariableValue p_value)
    {
        // Only the integer type constant or the type string naming the DateValue class is
        // accepted.
        if (p_value.getType().equals(VariableValue.INTEGER_VALUE_TYPE) ||
            p_value.getType().equals("com.bridelin.workflow.api.graph.data.DateValue"))
            return true;
        else
            return false;            
    }
}
