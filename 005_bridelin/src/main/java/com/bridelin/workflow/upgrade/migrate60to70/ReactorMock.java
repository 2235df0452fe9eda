/*
 * Writes migrated workflow data straight into the XWF_* tables: a pseudo process definition, the
 * process instance, subactivities, statuses, policies and operands, plus XWF_CONDITIONAL_CHANGE
 * rows that form the starting rules between activities. Each row gets its REALID from a
 * GlobalUpgradeData counter, and each insert is wrapped in switchOffIdentity/switchOnIdentity for
 * its table. Activity, status, policy and operand rows are then given a Bridelin.GUID attribute
 * through putGuid. createProcessInstance must run first, and only once, because it sets
 * m_definitionRealId, which createSubactivity requires. The starting-rule methods look statuses up
 * by activity and label, so addStatusToActivity must run before any rule that names that status.
 * Every SQLException is rethrown wrapped in a WorkflowException.
 */
package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * This class simulates the reactor service, writing all the information
 * gathered during data extraction directly into the reactor tables
 */
public class ReactorMock
{
    /**
     * Loads the old workflow for p_workflowRealId through Workflow60 on the same connection and
     * gets the GlobalUpgradeData instance for that connection, so all later counters and inserts
     * use this one connection.
     */
    public ReactorMock(int p_workflowRealId, Connection p_dbcon)
        throws WorkflowException, NoValueException, InstallModelException
    {
        m_dbcon = p_dbcon;
        // Supplies the state and the start and end date strings that createProcessInstance copies
        // onto the process instance row.
        m_oldWorkflowData = new Workflow60(p_workflowRealId, p_dbcon);
        m_globData = GlobalUpgradeData.getInstance(p_dbcon);
        // Created empty; nothing in this class adds entries to it.
        m_runtimeLookup = new RuntimeDataLookup();
    }
    
    
    /**
     * @return look up table for the runtime objects 
     */
    public RuntimeDataLookup getRuntimeLookup()
    {
        // Returns the instance built in the constructor, not a copy, so callers share and fill the
        // same lookup.
        return m_runtimeLookup;
    }

    
    /**
     * Creates a pseudo process definition and the process instance that uses it.
     * May be called only once per object.
     * @param p_definitionName -- name of the Process defnition
     * @param p_reactorId -- reactor object id of the process instance
     */
    public long createProcessInstance(String p_definitionName, String p_reactorId)
        throws WorkflowException, NoValueException, InstallModelException
    {
        // m_definitionRealId starts at -1, so any value of 0 or more means the definition has
        // already been assigned by an earlier call.
        if (m_definitionRealId >= 0)
        {
            throw new WorkflowException("Error creating process instance - definition already created");
        }
        
        // Both the definition and the instance draw from PROCESS_REALID; if the counter returns 10
        // and then 11, the definition is row 10 and the instance row 11, whose DEFINITION column
        // holds 10.
        m_definitionRealId = m_globData.getNextValue(GlobalUpgradeData.Counter.PROCESS_REALID);
        
        // create a pseudo process definition
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // The insert supplies REALID itself; identity handling for the table is switched
                // off before it and back on right after executeUpdate, the same pairing every
                // insert in this class uses.
                m_globData.switchOffIdentity("XWF_PROCESS");
                
                l_stmt = m_dbcon.prepareStatement(INSERT_ACTIVITY_QUERY);
                l_stmt.setLong(1, m_definitionRealId);
                l_stmt.setBoolean(2, false); // isDeleted
                // The definition row is always written as UNSTARTED, whatever state the old
                // workflow had.
                l_stmt.setInt(3, Workflow60.State.UNSTARTED.getIntValue());
                l_stmt.setNull(4, Types.BIGINT); // parent
                l_stmt.setNull(5, Types.BIGINT); // definition
                // The definition is its own root: ROOTPROCESS holds its own real id, and PARENT
                // and DEFINITION are NULL.
                l_stmt.setLong(6, m_definitionRealId); // root real id
                l_stmt.setBoolean(7, true); // isRoot
                l_stmt.setString(8, ""); // description
                l_stmt.setBoolean(9, true); // isDefinition
                l_stmt.setNull(10, Types.VARCHAR); // start date
                l_stmt.setNull(11, Types.VARCHAR); // end date
                l_stmt.setInt(12, 0); // acceess tag
                // The definition gets a fresh reactor id from GlobalUpgradeData, while the
                // instance below uses the caller's p_reactorId.
                l_stmt.setString(13, m_globData.getNextReactorId()); // reactorObjectId
                // The label is derived from the instance's reactor id, so p_reactorId "R1" gives
                // "PSEUDO_DEFINITION_FOR_R1".
                l_stmt.setString(14, "PSEUDO_DEFINITION_FOR_" + p_reactorId);  // Label
                l_stmt.executeUpdate();
                m_globData.switchOnIdentity();
            }
            finally
            {
                if (l_stmt != null)
                {
                	l_stmt.close();
                	l_stmt = null;
                }
            }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        // Every row this class inserts is followed by an Bridelin.GUID attribute row in the matching
        // _ATTRIBUTES table, keyed by the same real id.
        putGuid(m_definitionRealId, "XWF_PROCESS");

        // now, add the process instance
        long l_realId = m_globData.getNextValue(GlobalUpgradeData.Counter.PROCESS_REALID);
        
        try
        {
        	PreparedStatement l_stmt1 = null;
	        try
	        {
	            m_globData.switchOffIdentity("XWF_PROCESS");
	            
	            l_stmt1 = m_dbcon.prepareStatement(INSERT_ACTIVITY_QUERY);
	            l_stmt1.setLong(1, l_realId);
	            l_stmt1.setBoolean(2, false); // isDeleted
	            // Unlike the definition, the instance takes the old workflow's state and its dates
	            // as strings.
	            l_stmt1.setInt(3, m_oldWorkflowData.getState().getIntValue()); // state
	            l_stmt1.setNull(4, Types.BIGINT); // parent
	            // Links the instance to the pseudo definition inserted above.
	            l_stmt1.setLong(5, m_definitionRealId); // definition
	            l_stmt1.setLong(6, l_realId); // root real id
	            l_stmt1.setBoolean(7, true); // isRoot
	            l_stmt1.setString(8, ""); // description
	            l_stmt1.setBoolean(9, false); // isDefinition
	            l_stmt1.setString(10, m_oldWorkflowData.getStartDateAsString()); // start date
	            l_stmt1.setString(11, m_oldWorkflowData.getEndDateAsString()); // end date
	            l_stmt1.setInt(12, 0); // acceess tag
	            l_stmt1.setString(13, p_reactorId); // reactor object id
	            l_stmt1.setString(14, p_definitionName); // Label
	            l_stmt1.executeUpdate();
	            m_globData.switchOnIdentity();
	        }
	        finally
	        {
	            if (l_stmt1 != null)
	            {
	            	l_stmt1.close();
	            }
	        }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        putGuid(l_realId, "XWF_PROCESS");
        
        // Returns the instance's real id; the definition's id stays only in m_definitionRealId.
        return l_realId;
    }


    /**
     * Inserts a non-root activity under p_parentId, bound to the definition from
     * createProcessInstance, adds its GUID and returns its new real id; it throws if no definition
     * has been created yet.
     */
    public long createSubactivity(String p_name, String p_reactorId, long p_parentId)
        throws WorkflowException, NoValueException, InstallModelException
    {
        long l_realId = m_globData.getNextValue(GlobalUpgradeData.Counter.PROCESS_REALID);
        
        if (m_definitionRealId < 0)
        {
            throw new WorkflowException("Creating subactivity without having the definition");
        }
        
        try
        {
        	PreparedStatement l_stmt = null;
	        try
	        {
	            m_globData.switchOffIdentity("XWF_PROCESS");
	            
                l_stmt = m_dbcon.prepareStatement(INSERT_ACTIVITY_QUERY);
                l_stmt.setLong(1, l_realId);
                l_stmt.setBoolean(2, false); // isDeleted
                // State is the literal 1 for every subactivity, regardless of the old workflow's
                // state.
                l_stmt.setInt(3, 1); // state
                l_stmt.setLong(4, p_parentId); // parent
                l_stmt.setLong(5, m_definitionRealId); // definition
                // ROOTPROCESS gets p_parentId, the same value as PARENT.
                l_stmt.setLong(6, p_parentId); // root real id
                l_stmt.setBoolean(7, false); // isRoot
                // Description and dates are SQL NULL here, whereas the process rows use an empty
                // description.
                l_stmt.setString(8, null); // description
                l_stmt.setBoolean(9, false); // isDefinition
                l_stmt.setString(10, null); // start date
                l_stmt.setString(11, null); // end date
                l_stmt.setInt(12, 0); // acceess tag
                l_stmt.setString(13, p_reactorId); // reactorObjectId
                l_stmt.setString(14, p_name);  // Label
                l_stmt.executeUpdate();
	            m_globData.switchOnIdentity();
	        }
	        finally
	        {
	            if (l_stmt != null)
	            {
	            	l_stmt.close();
	            }
	        }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        putGuid(l_realId, "XWF_PROCESS");
        
        return l_realId;
    }
    

    /**
     * Inserts an XWF_STATUS row owned by activity p_reactorRealId with label p_name. The
     * starting-rule methods later find this row through SELECT_XWF_STATUS by that activity id and
     * label.
     */
    public void addStatusToActivity(long p_reactorRealId, String p_name)
        throws WorkflowException, NoValueException, InstallModelException
    {
        long l_realId = m_globData.getNextValue(GlobalUpgradeData.Counter.STATUS_REALID);
        
        try
        {
        	PreparedStatement l_stmt = null;
	        try
	        {
	            m_globData.switchOffIdentity("XWF_STATUS");
	            
                l_stmt = m_dbcon.prepareStatement(INSERT_STATUS_QUERY);
                l_stmt.setLong(1, l_realId);
                l_stmt.setLong(2, p_reactorRealId); // process
                l_stmt.setBoolean(3, false); // is root
                l_stmt.setString(4, null); // description
                // Status rows are written with SCOPE true, while operand rows use false.
                l_stmt.setBoolean(5, true); // scope
                l_stmt.setString(6, m_globData.getNextReactorId()); // reactor object id
                l_stmt.setString(7, p_name);  // Label
                l_stmt.executeUpdate();
	            m_globData.switchOnIdentity();
	        }
	        finally
	        {
	            if (l_stmt != null)
	            {
	            	l_stmt.close();
	            }
	        }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        putGuid(l_realId, "XWF_STATUS");
    }
    

    /**
     * Inserts an XWF_POLICY row on activity p_reactorRealId. p_eventName goes to EVENTNAME and
     * p_eventClass to SOURCECODE with SOURCECODETYPE 1. Event source, language and security policy
     * stay NULL.
     */
    public void addPolicyToActivity(long p_reactorRealId, String p_policyName, String p_eventName, String p_eventClass)
        throws WorkflowException, NoValueException, InstallModelException
    {
        long l_realId = m_globData.getNextValue(GlobalUpgradeData.Counter.POLICY_REALID);
        
        try
        {
        	PreparedStatement l_stmt = null;
	        try
	        {
	            m_globData.switchOffIdentity("XWF_POLICY");
	            
	            l_stmt = m_dbcon.prepareStatement(INSERT_POLICY_QUERY);
	            l_stmt.setLong(1, l_realId);
	            l_stmt.setLong(2, p_reactorRealId); // process
                l_stmt.setBoolean(3, false); // is root
                l_stmt.setString(4, null); // description
                l_stmt.setString(5, null); // event source
                l_stmt.setString(6, p_eventName); // event name
                l_stmt.setString(7, null); // POLICY_LANGUAGE
                l_stmt.setString(8, null); // SECURITYPOLICY
                l_stmt.setString(9, p_eventClass); // SOURCECODE
                l_stmt.setInt(10, 1); // SOURCECODETYPE
                // Each policy gets a fresh reactor id rather than one passed in by the caller.
                l_stmt.setString(11, m_globData.getNextReactorId()); // reactor object id
                l_stmt.setString(12, p_policyName);  // Label
                l_stmt.executeUpdate();
	            m_globData.switchOnIdentity();
	        }
	        finally
	        {
	            if (l_stmt != null)
	            {
	            	l_stmt.close();
	            }
	        }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        putGuid(l_realId, "XWF_POLICY");
    }


	/**
	 * Writes three conditional-change rows: a root AND row that sets p_reactorActivityRealId to
	 * started, and two nested rows under it that test the waited-for activity for status
	 * p_statusName and for the finished state.
	 */
	public void addStandardNodeStartingRule(long p_reactorActivityRealId
			,long p_activityToWaitForRealId, String p_statusName) throws WorkflowException, NoValueException,
			InstallModelException
	{
        // The XWF_CONDITIONAL_CHANGE is build as follows:
        // 1. "AND" condition which sets the state of the activity (on which we are defining the starting rule) to started
        // 2. nested "has status" check of the activity that we wait for
        // 3. nested "state equals finished" check of the activity that we wait for
		try
		{			
			// Fetched through getInstance with the same connection; its CONDITIONAL_CHANGE_REALID
			// counter numbers every row this method writes.
			GlobalUpgradeData l_globalUpgradeData = GlobalUpgradeData.getInstance(m_dbcon);
			
			PreparedStatement l_stmtSelect = null;
			ResultSet l_rsetSelect = null;
			l_stmtSelect = m_dbcon.prepareStatement(SELECT_XWF_STATUS);
			
			try
			{
				// The root row's id is kept so that both nested checks can name it in their PARENT
				// column.
				long l_realId = l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID);
				insertIntoXwfConditionalChange(l_realId, PRECONDITION_VALUE_1, CONDITION_AND, 
						CHANGE_SET_STATE, p_reactorActivityRealId, null, null, CONDITION_TARGET_STATE_NOT_SET, 
						null, null, CHANGE_STATE_STARTED);
				
				// The status is matched by owning activity and label; only the first row returned
				// is used, and no row at all raises a WorkflowException.
				l_stmtSelect.setLong(1, p_activityToWaitForRealId);
				l_stmtSelect.setString(2, p_statusName);
				l_rsetSelect = l_stmtSelect.executeQuery();
				if(l_rsetSelect.next() == false)
				{
					throw new WorkflowException("Status RealId not found.");
				}
				
				//Condition: activity that we are waiting on has the status
				insertIntoXwfConditionalChange(l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID),
						PRECONDITION_VALUE_1, CONDITION_HAS_STATUS, CHANGE_NESTED, 
						null, l_realId, p_activityToWaitForRealId, CONDITION_TARGET_STATE_NOT_SET, 
						l_rsetSelect.getLong("REALID"), null, CHANGE_STATE_NOT_SET);
				//Condition: activity that we are waiting on is finished
				insertIntoXwfConditionalChange(l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID),
						PRECONDITION_VALUE_1, CONDITION_STATE_EQUALS, CHANGE_NESTED, 
						null, l_realId, p_activityToWaitForRealId, CONDITION_TARGET_STATE_FINISHED, 
						null, null, CHANGE_STATE_NOT_SET);				
			}
			finally
			{
				if (l_stmtSelect != null)
				{
					l_stmtSelect.close();
				
				}
			}
		}
		catch (SQLException l_ex)
		{
			throw new WorkflowException(l_ex);
		}
	}

    /**
     * Builds a join rule: one main AND row that starts p_reactorActivityRealId, and for each
     * previous activity a nested AND holding a has-status and a finished-state check. The two
     * lists are read in parallel by index, so p_statusNames needs at least as many entries. An
     * empty list writes only the main row; two previous activities write 1 + 2 × 3 = 7 rows.
     */
    public void addJoinNodeStartingRule(
    		long p_reactorActivityRealId, List<Long> p_previousActivitiesRealIds
    			, List<String> p_statusNames)
    	throws WorkflowException, NoValueException, InstallModelException
    {
        // The XWF_CONDITIONAL_CHANGE is build as follows:
        // 1. main "AND" condition which sets the state of the activity (on which we are defining the starting rule) to started
        // 2. for each previous activity a nested "AND" condition holding
        //    a "has status" check and a "state equals finished" check of that activity

    	GlobalUpgradeData l_globalUpgradeData = GlobalUpgradeData.getInstance(m_dbcon);
    	// The main row's id becomes the PARENT of every nested AND row written in the loop.
    	long l_mainAddRealId = l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID);	    
    	insertIntoXwfConditionalChange(l_mainAddRealId, PRECONDITION_VALUE_1, CONDITION_AND, CHANGE_SET_STATE, 
    			p_reactorActivityRealId, null, null, CONDITION_TARGET_STATE_NOT_SET, null, null, CHANGE_STATE_STARTED);

    	for (int i = 0;i < p_previousActivitiesRealIds.size();i++)
    	{
    		//Add nested "AND" condition
    		try
    		{
    			PreparedStatement l_stmtSelect = null;
    			ResultSet l_rsetSelect = null;
    			// A new select statement is prepared on each pass and closed in that pass's
    			// finally block.
    			l_stmtSelect = m_dbcon.prepareStatement(SELECT_XWF_STATUS);

    			try
    			{
    				// Each nested AND row serves as PARENT for its own pair of checks, so it must
    				// be inserted before them.
    				long l_nestedAndRealId = l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID);
    				insertIntoXwfConditionalChange(l_nestedAndRealId, PRECONDITION_VALUE_1, CONDITION_AND, CHANGE_NESTED, 
    						null, l_mainAddRealId, null, CONDITION_TARGET_STATE_NOT_SET, null, null, CHANGE_STATE_NOT_SET);

    				// Index i pairs the activity with its status label; status lookups and the
    				// failure on a missing status work as in addStandardNodeStartingRule.
    				l_stmtSelect.setLong(1, p_previousActivitiesRealIds.get(i));
    				l_stmtSelect.setString(2, p_statusNames.get(i));
    				l_rsetSelect = l_stmtSelect.executeQuery();
    				if(l_rsetSelect.next() == false)
    				{
    					throw new WorkflowException("Status RealId not found.");
    				}

    				//Condition: activity that we are waiting on has the status
    				insertIntoXwfConditionalChange(l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID),
    						PRECONDITION_VALUE_1, CONDITION_HAS_STATUS, CHANGE_NESTED, 
    						null, l_nestedAndRealId, p_previousActivitiesRealIds.get(i), CONDITION_TARGET_STATE_NOT_SET, 
    								l_rsetSelect.getLong("REALID"), null, CHANGE_STATE_NOT_SET);
    				//Condition: activity that we are waiting on is finished
    				insertIntoXwfConditionalChange(l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID),
    						PRECONDITION_VALUE_1, CONDITION_STATE_EQUALS, CHANGE_NESTED, 
    						null, l_nestedAndRealId, p_previousActivitiesRealIds.get(i), CONDITION_TARGET_STATE_FINISHED, 
    						null, null, CHANGE_STATE_NOT_SET);				
    			}
    			finally
    			{
    				if (l_stmtSelect != null)
    				{
    					l_stmtSelect.close();
    					l_stmtSelect = null;
    				}
    			}
    		}
    		catch (SQLException l_ex)
    		{
    			throw new WorkflowException(l_ex);
    		}
    	}
	}
	
    /**
     * Reads the parent of the start node, then writes two rows: the start node is set to started
     * once that parent's state equals started, and the parent is set to finished once the end
     * node's state equals finished. The second row is written with PRECONDITION false.
     */
    public void addStartAndEndNodeStartingRule(long p_endNodeActivityRealId, long p_startNodeActivityRealId)
			throws WorkflowException, NoValueException, InstallModelException
	{
    		//Get parents for p_startNodeActivityRealId
    		GlobalUpgradeData l_globalUpgradeData = GlobalUpgradeData.getInstance(m_dbcon);
		try
		{
    		PreparedStatement l_stmtSelect = null;
    		ResultSet l_rsetSelect = null;
    		l_stmtSelect = m_dbcon.prepareStatement(SELECT_XWF_PROCESS);
    		// The first row's id is drawn before the parent lookup, and the variable is reused for
    		// the second id.
    		Long l_realId = l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID);
			try
			{
				l_stmtSelect.setLong(1, p_startNodeActivityRealId);
				l_rsetSelect = l_stmtSelect.executeQuery();
				if(l_rsetSelect.next() == false)
				{
					throw new WorkflowException("Parent RealId not found.");
				}

				// By JDBC rules, getLong returns 0 when PARENT is SQL NULL, so a start node
				// without a parent yields 0 here.
				long l_parentRealId = l_rsetSelect.getLong("PARENT");
				
				//Start the start node activity once its parent has started
				insertIntoXwfConditionalChange(l_realId, PRECONDITION_VALUE_1, CONDITION_STATE_EQUALS, CHANGE_SET_STATE, 
						p_startNodeActivityRealId, null, l_parentRealId, CONDITION_TARGET_STATE_STARTED, 
						null, null, CHANGE_STATE_STARTED);
				
				l_realId = l_globalUpgradeData.getNextValue(GlobalUpgradeData.Counter.CONDITIONAL_CHANGE_REALID);
				//Preconditions: state finished of the end node activity
				insertIntoXwfConditionalChange(l_realId, PRECONDITION_VALUE_0, CONDITION_STATE_EQUALS, CHANGE_SET_STATE, 
						l_parentRealId, null, p_endNodeActivityRealId, CONDITION_TARGET_STATE_FINISHED, 
						null, null, CHANGE_STATE_FINISHED);				
			}
			finally
			{
				if (l_stmtSelect != null)
				{
					l_stmtSelect.close();
				}
			}
		
		}
		catch (SQLException l_ex)
		{
			throw new WorkflowException(l_ex);
		}
	}


    /**
     * Inserts an XWF_OPERAND row on activity p_reactorRealId and stores p_value unchanged in
     * INDEXVALUE; the long variant below uses LARGEVALUE3 instead.
     */
    public void addOperandToActivity(long p_reactorRealId, String p_name, String p_value)
        throws WorkflowException, NoValueException, InstallModelException
    {
        long l_realId = m_globData.getNextValue(GlobalUpgradeData.Counter.OPERAND_REALID);
		
        try
        {
        	PreparedStatement l_stmt = null;
	        try
	        {
	            m_globData.switchOffIdentity("XWF_OPERAND");
	            
	            l_stmt = m_dbcon.prepareStatement(INSERT_STD_OPERAND_QUERY);
	            l_stmt.setLong(1, l_realId);
	            l_stmt.setLong(2, p_reactorRealId); // process
                l_stmt.setBoolean(3, false); // is root
                l_stmt.setString(4, null); // description
                l_stmt.setBoolean(5, false); // scope
                l_stmt.setString(6, p_value); // value
                l_stmt.setString(7, m_globData.getNextReactorId()); // reactor object id
                l_stmt.setString(8, p_name);  // Label
                l_stmt.executeUpdate();
	            m_globData.switchOnIdentity();
	        }
	        finally
	        {
	            if (l_stmt != null)
	            {
	            	l_stmt.close();
	            }
	        }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        putGuid(l_realId, "XWF_OPERAND");
    }
    

    /**
     * Same as addOperandToActivity, but the value is Base64-encoded and written to LARGEVALUE3
     * instead of INDEXVALUE.
     */
    public void addLongOperandToActivity(long p_reactorRealId, String p_name, String p_value)
        throws WorkflowException, NoValueException, InstallModelException
    {
        long l_realId = m_globData.getNextValue(GlobalUpgradeData.Counter.OPERAND_REALID);
        
        try
        {
        	PreparedStatement l_stmt = null;
	        try
	        {
	            m_globData.switchOffIdentity("XWF_OPERAND");
	            
	            l_stmt = m_dbcon.prepareStatement(INSERT_LONG_OPERAND_QUERY);
	            l_stmt.setLong(1, l_realId);
	            l_stmt.setLong(2, p_reactorRealId); // process
                l_stmt.setBoolean(3, false); // is root
                l_stmt.setString(4, null); // description
                l_stmt.setBoolean(5, false); // scope
                // For example, "hi" is encoded to "aGk=", and a null value is stored as an empty
                // string.
                l_stmt.setString(6, encodeLongOperandValue(p_value)); // value
                l_stmt.setString(7, m_globData.getNextReactorId()); // reactor object id
                l_stmt.setString(8, p_name);  // Label
                l_stmt.executeUpdate();
	            m_globData.switchOnIdentity();
	        }
	        finally
	        {
	            if (l_stmt != null)
	            {
	            	l_stmt.close();
	            }
	        }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
        
        putGuid(l_realId, "XWF_OPERAND");
    }

    
	/**
	 * Returns the Workflow60 loaded in the constructor.
	 */
	public Workflow60 getOldWorkflowData()
	{
		return m_oldWorkflowData;
	}
    

    /**
     * Adds the Bridelin.GUID attribute for a row just inserted into p_pomTableName. The table name
     * is concatenated into the SQL, so callers pass only the fixed table names used in this class.
     */
    private void putGuid(long p_pomId, String p_pomTableName)
        throws WorkflowException, NoValueException, InstallModelException
    {
        try
        {
            PreparedStatement l_stmt = null;
            
            try
            {
                // The attribute table name is derived by appending "_ATTRIBUTES", so XWF_STATUS
                // gives XWF_STATUS_ATTRIBUTES. The three positional values fill that table's
                // columns in order: id, attribute name and value.
                l_stmt = m_dbcon.prepareStatement("INSERT INTO " +
                                                  p_pomTableName +
                                                  "_ATTRIBUTES " +
                                                  "VALUES(?, ?, ?)");
                l_stmt.setLong(1, p_pomId);
                l_stmt.setString(2, "Bridelin.GUID");
                // The value joins the current milliseconds and a random double; for example, 1000
                // and 0.25 give "1000-0.25".
                l_stmt.setString(3, "" + System.currentTimeMillis() + "-" + Math.random());
                
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                	l_stmt.close();
                }
            }
        }
        catch (SQLException l_ex)
        {
            throw new WorkflowException(l_ex);
        }
    }
    
    
    /**
     * long values are encoded in base64
     * @param p_value -- the Unicode string value of the operand
     * @return encoded string, which is a String of US7ASCII charset
     */
    private String encodeLongOperandValue(String p_value)
    {
        // A null operand becomes an empty string, so the column never receives SQL NULL from this
        // path.
        String l_encodedValue = null;
        
        if (p_value == null)
        {
            l_encodedValue = "";
        }
        else
        {
            byte[] l_codedToBase64 = null;
            l_codedToBase64 = Base64.encodeBase64(p_value.getBytes(StandardCharsets.UTF_8));
            // Base64 output is plain ASCII, so decoding it as UTF-8 gives back exactly the encoded
            // characters.
            l_encodedValue = new String(l_codedToBase64, StandardCharsets.UTF_8);
        }
        
        return l_encodedValue;
    }
    
 
	/**
	 * Writes one XWF_CONDITIONAL_CHANGE row. Boxed arguments that are null become SQL NULL in
	 * their columns, and the int precondition becomes a boolean.
	 */
	private void insertIntoXwfConditionalChange(Long p_realId, int p_precondition, int p_conditionType
			, int p_changeType, Long p_process, Long p_parent, Long p_conditionTargetProcess
			, int p_conditionTargetState,  Long p_conditionTargetStatus, Integer p_changeStatus
			, int p_changeState) throws WorkflowException, NoValueException, InstallModelException
	{
		
		try
		{		
			PreparedStatement l_stmtInsert = null;
			l_stmtInsert = m_dbcon.prepareStatement(INSERT_XWF_CONDITIONAL_CHANGE);
			try
			{
				m_globData.switchOffIdentity("XWF_CONDITIONAL_CHANGE");
				l_stmtInsert.setLong(1, p_realId);
				// Any value above zero is stored as true, so PRECONDITION_VALUE_1 gives true and
				// PRECONDITION_VALUE_0 gives false.
				l_stmtInsert.setBoolean(2, p_precondition > 0);
				l_stmtInsert.setInt(3, p_conditionType);
				l_stmtInsert.setInt(4, p_changeType);
				if(p_process == null)
				{
					l_stmtInsert.setNull(5, Types.BIGINT);
				}
				else
				{
					l_stmtInsert.setLong(5, p_process);
				}
				
				if(p_parent == null)
				{
					l_stmtInsert.setNull(6, Types.BIGINT);
				}
				else
				{
					l_stmtInsert.setLong(6, p_parent);
				}
				
				if(p_conditionTargetProcess == null)
				{
					l_stmtInsert.setNull(7, Types.BIGINT);
				}
				else
				{
					l_stmtInsert.setLong(7, p_conditionTargetProcess);
				}
				// The target state is a plain int, so CONDITION_TARGET_STATE_NOT_SET (0) is
				// written as 0, not NULL.
				l_stmtInsert.setInt(8, p_conditionTargetState);
				if(p_conditionTargetStatus == null)
				{
					l_stmtInsert.setNull(9, Types.BIGINT);
				}
				else
				{
					l_stmtInsert.setLong(9, p_conditionTargetStatus);
				}
				// Every caller in this class passes null here, so CHANGESTATUS is always written
				// as NULL.
				if(p_changeStatus == null)
				{
					l_stmtInsert.setNull(10, Types.INTEGER);
				}
				else
				{
					l_stmtInsert.setInt(10, p_changeStatus);
				}
				l_stmtInsert.setInt(11, p_changeState);				
				l_stmtInsert.executeUpdate();
				m_globData.switchOnIdentity();			
			}
			finally
			{
				if (l_stmtInsert != null)
				{
					l_stmtInsert.close();				
				}
			}	
		}
		catch(SQLException l_ex)
		{
			throw new WorkflowException(l_ex);
		}
	}

    
    /**
     * The 14 placeholders follow this column order, which the numbered setter calls in the
     * activity methods rely on.
     */
    private static String INSERT_ACTIVITY_QUERY =
        "INSERT INTO XWF_PROCESS" +
        "(REALID, ISDELETED, STATE, PARENT, DEFINITION, ROOTPROCESS, ISROOT, DESCRIPTION, ISDEFINITION, STARTDATE, " +
        "ENDDATE, ACCESSTAG, REACTOROBJECTID, LABEL)" +
        " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    private static String INSERT_STD_OPERAND_QUERY =
        "INSERT INTO XWF_OPERAND(REALID, PROCESS, ISROOT, DESCRIPTION, SCOPE, " +
        "INDEXVALUE, REACTOROBJECTID, LABEL) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Differs from INSERT_STD_OPERAND_QUERY only in its value column, LARGEVALUE3 instead of
     * INDEXVALUE.
     */
    private static String INSERT_LONG_OPERAND_QUERY =
        "INSERT INTO XWF_OPERAND(REALID, PROCESS, ISROOT, DESCRIPTION, SCOPE, " +
        "LARGEVALUE3, REACTOROBJECTID, LABEL) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    
    private static String INSERT_STATUS_QUERY =
        "INSERT INTO XWF_STATUS(REALID, PROCESS, ISROOT, DESCRIPTION, SCOPE, " +
        "REACTOROBJECTID, LABEL) VALUES(?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * The split string literals join to form the column name REACTOROBJECTID.
     */
    private static String INSERT_POLICY_QUERY =
        "INSERT INTO XWF_POLICY(REALID, PROCESS, ISROOT, DESCRIPTION, EVENTSOURCE, EVENTNAME, " +
        "POLICY_LANGUAGE, SECURITYPOLICY, SOURCECODE, SOURCECODETYPE, REACTORO" +
        "BJECTID, LABEL) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Used by both node-rule methods to turn an activity id and a status label into a status
     * REALID.
     */
    private static final String SELECT_XWF_STATUS = "SELECT REALID FROM XWF_STATUS WHERE PROCESS = ? AND  LABEL = ?";
    /**
     * Used to find the parent of a start node activity.
     */
    private static final String SELECT_XWF_PROCESS = "SELECT PARENT FROM XWF_PROCESS WHERE REALID = ?";

    private static final String INSERT_XWF_CONDITIONAL_CHANGE = 
			"INSERT INTO  XWF_CONDITIONAL_CHANGE( REALID,PRECONDITION,CONDITIONTYPE" +
					",CHANGETYPE,PROCESS,PARENT,CONDITIONTARGETPROCESS,CONDITIONTARGETSTATE" +
					",CONDITIONTARGETSTATUS,CHANGESTATUS,CHANGESTATE) VALUES (?, ?, ?" +
					", ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Converted to the PRECONDITION boolean in insertIntoXwfConditionalChange.
     */
    private static final int PRECONDITION_VALUE_1 = 1;
    private static final int PRECONDITION_VALUE_0 = 0;

    /**
     * Codes written to CONDITIONTYPE: an AND row groups its nested rows, while the other two test
     * the status or the state of CONDITIONTARGETPROCESS.
     */
    private static final int CONDITION_AND = 3;
    private static final int CONDITION_STATE_EQUALS = 2;
    private static final int CONDITION_HAS_STATUS = 1;

    /**
     * Codes written to CHANGETYPE; nested rows use CHANGE_NESTED and carry no state change of
     * their own.
     */
    private static final int CHANGE_SET_STATE = 3;
    private static final int CHANGE_NESTED = 0;

    /**
     * Target-state and change-state codes share the same values: 2 for started, 3 for finished and
     * 0 for not set.
     */
    private static final int CONDITION_TARGET_STATE_FINISHED = 3;
    private static final int CONDITION_TARGET_STATE_STARTED = 2;
    private static final int CONDITION_TARGET_STATE_NOT_SET = 0;

    private static final int CHANGE_STATE_STARTED = 2;
    private static final int CHANGE_STATE_NOT_SET = 0;
    private static final int CHANGE_STATE_FINISHED = 3;

    private GlobalUpgradeData m_globData;
    private Connection m_dbcon;
    private Workflow60 m_oldWorkflowData;
    private RuntimeDataLookup m_runtimeLookup;
    
    /**
     * A value of -1 means no definition has been created yet; createProcessInstance assigns it and
     * createSubactivity reads it.
     */
    private long m_definitionRealId = -1L;


    static
    {
        // Registers this class's identifier string with ClassVersionCache when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/ReactorMock.java#12 $");
    }
}
