/*
 * Reads the timer attached to one task from XWF_TIMERS and wraps its name and trigger time in a
 * Timer70, whose fields are set only by the private constructor. load converts the numeric task id
 * to its string id with MigrationUtil, binds it as the only query parameter, and collects the rows
 * into a map keyed by timer name. It returns null when there are no rows and one Timer70 when
 * there is exactly one distinct name. It throws WorkflowException for several names or an empty
 * name, and SQL failures are rethrown wrapped in WorkflowException.
 */
package com.bridelin.workflow.upgrade.migrate70to71;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.tables.XWF_TIMERS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The class represents a timer that could be applied to the task node. It
 * contains these attributes:<br>
 * - name - String, the name of the timer<br>
 * - trigger time - long, timestamp of the time the timer should be triggered
 * 
 * 
 */
public class Timer70
	{

				static
					{
					ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/Timer70.java#8 $"); 
					}

    
    
    //-----------------------------------------------------------------------
	//PUBLIC METHODS - static
	//-----------------------------------------------------------------------
    static public Timer70 load(long p_taskId, Connection p_dbcon,DatabaseInfoImpl p_dbInfo) throws WorkflowException, NoValueException, InstallModelException
        {
		// The connection goes into a static field shared by every call, so each load replaces the
		// connection stored by the previous call.
		m_dbcon = p_dbcon;
        PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
        
        String l_name = "";
        // The -1 default is never handed out, because with no rows the method returns null before
        // a Timer70 is built.
        long l_triggerTime = -1;
        try
            {
            try
                {
    			l_stmt = m_dbcon.prepareStatement("SELECT TIMER_NAME, TRIGGER_TIME FROM XWF_TIMERS WHERE TASK_ID="+p_dbInfo.getVarcharStmtParam(XWF_TIMERS.TASK_ID) );
    			// The timers table is queried by the string task id, so the numeric real id is
    			// translated through MigrationUtil before it is bound.
    			l_stmt.setString(1, MigrationUtil.getIdFromRealId(p_taskId, p_dbcon));
    			l_rset = l_stmt.executeQuery();
                
                // Keying by name makes rows that repeat the same name count as one timer. For rows
                // (t1, 100) and (t1, 200) the map holds t1→200 and the load succeeds.
                HashMap<String,Long> l_timers = new HashMap<String,Long>();
                
    			while(l_rset.next())
    				{
    				// After the loop these locals hold the last row read, which is the map's only
    				// entry whenever exactly one name was found.
    				l_name = l_rset.getString(1);
    				l_triggerTime = l_rset.getLong(2);
    				l_timers.put(l_name, l_triggerTime);
                    }
                
                if(l_timers.size()>1)
                    {
                    throw new WorkflowException(Timer70.class.getName()+":38 More than one timer was loaded for task("+p_taskId+")");
                    }
                else if (l_timers.size()==0)
                    {
    				return null;
                    }
                else if ("".equals(l_name))
        			{
        			throw new WorkflowException("Timer name and its trigger time is uninitialized!");
        			}
                else
                    {
        			return new Timer70(l_name, l_triggerTime);
                    }
                }
    		finally
    			{
    			if(l_stmt!=null)
    				l_stmt.close();
    			if(l_rset!=null)
    				l_rset.close();
    			}
    		}
		catch (SQLException l_ex)
			{
			// Callers only have to handle WorkflowException, which receives the SQLException in
			// its constructor.
			throw new WorkflowException (l_ex);
			}
        }
    

	//-----------------------------------------------------------------------
	//PUBLIC METHODS
	//-----------------------------------------------------------------------
    public String getName(){
        return m_name;
    }
    
    public long getTriggerTime(){
        return m_triggerTime;
    }
    
	//-----------------------------------------------------------------------
	//PRIVATE METHODS
	//-----------------------------------------------------------------------
    private Timer70( String p_name, long p_triggerTime )
        {
        m_name = p_name;
        m_triggerTime = p_triggerTime;
        }
    //-----------------------------------------------------------------------
	//FIELDS - private
	//-----------------------------------------------------------------------
    private String m_name;
    private long m_triggerTime;
    
    private static Connection m_dbcon;
}
