/*
 * Generates unique string ids for migrated workflow objects from one static counter seeded from
 * the xwf_unique_identifier row of XY_SEQUENCES. initIdGenerator must run first, because the
 * counter starts at -1 and getNextUniqueInt refuses to hand out numbers until then. getUniqueId
 * then draws numbers and prefixes them by id type and owning workflow, and saveSequenceValue
 * writes the counter back. Example: NEXT_VALUE 100 sets the counter to 101, two ids use 101 and
 * 102, and saving stores 103 while the counter moves on to 104.
 */
package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.storageServer.tables.XY_SEQUENCES;
import com.bridelin.workflow.api.WorkflowException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UpgradeIdGenerator {

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/UpgradeIdGenerator.java#7 $");
		}
	
	/** marks an unknown workflow id; ids generated for it get no workflow id in front */
	public static String UNKNOWN_WORKFLOW_ID = "UN";

	/**
	 * Name of the XY_SEQUENCES row that holds this generator's counter, used both when it is read
	 * and when it is written.
	 */
	private static final String XWF_SEQUENCE = "xwf_unique_identifier";
	
	// workflow prefix 
	private static final String WORKFLOW_PREFIX = "W";  
	// definition prefix 
	private static final String DEFINITION_PREFIX = "D"; 
	// task id prefix
	private static final String TASK_PREFIX = "T"; 
	// variable id prefix
	private static final String VARIABLE_PREFIX = "V";
	// timer id prefix
	private static final String TIMER_PREFIX = "M";
	
	/**
	 * Prefix for IdType.MULT_VAR_ID ids.
	 */
	private static final String MULT_VAR_PREFIX = "L";
	// execution pointer prefix
	private static final String EXEC_POINTER_PREFIX = "E";
	// separator used in unique identifier
	private static final String SEPARATOR = "_";
	
	/**
	 * getUniqueId maps each constant to exactly one of the prefixes above.
	 */
	public static enum IdType {WORKFLOW_ID, TASK_ID, VARIABLE_ID, TIMER_ID, DEFINITION_ID, MULT_VAR_ID, EXEC_POINTER_ID}; 
	
   /**
    * Initialise id generator.
    * Reads the last used number from the XY_SEQUENCES table and sets the next one as current.
    * 
    * NOTE: Database table XY_SEQUENCES must contain row with name xwf_unique_identifier
    * 
    * @param p_dbcon
    * @param p_dbInfo
    * @throws WorkflowException
    */
    public static void initIdGenerator(Connection p_dbcon, DatabaseInfoImpl p_dbInfo) throws WorkflowException
        {
        PreparedStatement l_stmt = null;
        ResultSet l_rs = null;
		
		try 
			{
			try
				{
				// The SEQUENCE_NAME parameter marker comes from p_dbInfo. It is the statement's
				// only parameter and is bound on the next line.
				l_stmt = p_dbcon.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE " +
				                                  "SEQUENCE_NAME="+p_dbInfo.getVarcharStmtParam(XY_SEQUENCES.SEQUENCE_NAME));
				
				l_stmt.setString(1, XWF_SEQUENCE);
				l_rs = l_stmt.executeQuery();
				if(l_rs.next())
				    {
				    // NEXT_VALUE is taken as the last number already used, so counting restarts
				    // one above it: a stored 500 makes 501 the first id.
				    NEXT_ID = l_rs.getInt(1)+1;
				    }
				else
				    {
				    // Without the row there is no starting point, so initialisation fails instead
				    // of picking one.
				    throw new WorkflowException("Cannot find last used id for "+XWF_SEQUENCE);
				    }
				}
			finally 
				{
				if(l_rs!=null)
					l_rs.close();
				if(l_stmt!=null)
					l_stmt.close();
				}
			}
		catch(SQLException l_ex)
            {
		    throw new WorkflowException(l_ex);
            }
        
        }
    
    public static String getUniqueId(IdType p_type,String p_workflowId) throws WorkflowException
        {
        // The number is drawn before the workflow check, so a request that is then rejected still
        // uses up one number.
        int l_id = getNextUniqueInt();
        String l_prefix = "";
        
        String l_stringId = "";
        
        switch(p_type)
            {
            case WORKFLOW_ID: l_prefix = WORKFLOW_PREFIX; break;
            case TASK_ID: l_prefix = TASK_PREFIX; break;
            case VARIABLE_ID: l_prefix = VARIABLE_PREFIX; break;
            case TIMER_ID: l_prefix = TIMER_PREFIX; break;
            case DEFINITION_ID: l_prefix = DEFINITION_PREFIX; break;
            case MULT_VAR_ID: l_prefix = MULT_VAR_PREFIX; break;
            case EXEC_POINTER_ID: l_prefix = EXEC_POINTER_PREFIX; break;
            }
        
        if(UNKNOWN_WORKFLOW_ID.equals(p_workflowId))
            {
            // Only workflow, definition and multi-variable ids may be created without an owning
            // workflow. Task, variable, timer and execution pointer ids must be scoped to one.
            if((IdType.TASK_ID == p_type)||(IdType.VARIABLE_ID == p_type)||(IdType.TIMER_ID == p_type)||(IdType.EXEC_POINTER_ID== p_type))
                {
                throw new WorkflowException("IdGenerator:66 A task, variable, timer and execution pointer must be provided with unique workflow id to which they belong.");
                }
            else
                {
                // With an unknown workflow the id is just prefix and number, for example D41.
                l_stringId = l_prefix + String.valueOf(l_id);
                }
            }
        else
            {
            // Owned ids start with the workflow id: workflow W12, TASK_ID and number 40 give
            // W12_T40.
            l_stringId = p_workflowId + SEPARATOR + l_prefix + String.valueOf(l_id);
            }
        return l_stringId;
        }
    
   /**
    * Stores the next unused id back into the XY_SEQUENCES table.
    * 
    * @param p_dbcon - connection to storageserver db
    * @throws WorkflowException
    */
    public static void saveSequenceValue(Connection p_dbcon) throws WorkflowException
        {
        PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE=? WHERE SEQUENCE_NAME=?");
                
                // getNextUniqueInt returns the first number not yet handed out and advances past
                // it, so the stored value is the next free number.
                l_stmt.setInt(1, getNextUniqueInt());
                l_stmt.setString(2, XWF_SEQUENCE);
                l_stmt.executeUpdate();
                }
            finally
                {
                if(l_stmt!=null)
                    l_stmt.close();
                }
            }
        catch(SQLException l_ex)
            {
            throw new WorkflowException(l_ex);
            }
        }
    
    
    //------------------------------------------------------------------------
    // Private
    //------------------------------------------------------------------------
       
   private static synchronized int getNextUniqueInt() throws WorkflowException
        {
        // -1 is the uninitialised marker set in the field declaration.
        if(NEXT_ID==-1)
            {
            throw new WorkflowException(UpgradeIdGenerator.class.getName()+":185 "+ "UpgradeIdGenerator must be initialized before its usage");
            }
        // Post-increment returns the current value and then advances it. The method is
        // synchronized so that concurrent callers never receive the same number.
        return NEXT_ID++;
        }
    
	 /**	    
     * next id to hand out, -1 until initIdGenerator has run
	 */
    private static int NEXT_ID = -1; 
    
    }
