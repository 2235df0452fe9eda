/*
 * Static helpers that write a migrated workflow's entries into XWF_FLOW_LOCKS, XWF_DATA_LOOKUP and
 * XWF_PARENT_LOOKUP, and resolve internal principal ids, all on the caller's connection. None of
 * them commits, so the caller controls the transaction; each closes its statements and wraps
 * SQLException in WorkflowException. createTaskEntriesForWorkflow feeds every task id to
 * setParentLookup, which inserts only for tasks not yet mapped.
 */
package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes and reads workflow lookup data in the database during the migration.
 */
public class ProcessSearcherMock
{
  /**
   * One lock row per call; no check for an existing row for this flow id is made first.
   */
  public static void createFlowLock(final String p_workflowId, 
    final Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_FLOW_LOCKS ( FLOW_ID ) VALUES ( ? )");
        l_stmt.setString(1, p_workflowId);
        l_stmt.executeUpdate();
      }
      finally 
      {
        if (l_stmt != null) l_stmt.close(); 
      }
    } 
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  public static void createTaskEntriesForWorkflow(String p_workflowId, List<String> p_taskIds,
    Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    // An empty list writes nothing; a task id repeated in the list is inserted once, because the
    // earlier insert on the same connection is found by the check in setParentLookup.
    for (String l_taskId : p_taskIds)
    {
      setParentLookup(p_workflowId, l_taskId, p_dbcon);
    }
  }
  
  public static void updateStartWorkflowData(final String p_docflowId, final String p_templateId,
    final String p_templateOwner, final String p_flowDisplayName, 
    final Workflow60 p_wf60, final Connection p_dbcon) throws WorkflowException, NoValueException,
    InstallModelException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_DATA_LOOKUP ( FLOW_ID, FILE_ID, TEMPLATE_ID, " +
          "PROCESS_OWNER, TEMPLATE_OWNER,PARTICIPANT, START_DATE, IS_LATE, RUNNING, IS_PARAM, FLOW_NAME ) " +
          "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");      
        l_stmt.setString(1, p_docflowId);
        l_stmt.setString(2, p_wf60.getFileEntryId());
        l_stmt.setString(3, p_templateId);
        l_stmt.setString(4, p_wf60.getOwnerPrincipalId());
        l_stmt.setString(5, p_templateOwner);
        l_stmt.setString(6, null);
        // The start date is stored as epoch milliseconds, not as an SQL timestamp.
        l_stmt.setLong(7, p_wf60.getStartDate().getTime());
        // Flags are written as numbers, 1 for true and INT_FALSE for false; RUNNING is 1 only in
        // state STARTED, and IS_PARAM and PARTICIPANT are always 0 and null.
        l_stmt.setLong(8, p_wf60.isLate() ? 1 : INT_FALSE);
        l_stmt.setLong(9, p_wf60.getState() == Workflow60.State.STARTED ? 1 : INT_FALSE);
        l_stmt.setLong(10, INT_FALSE);
        l_stmt.setString(11, p_flowDisplayName);
        
        l_stmt.executeUpdate();
      }
      finally 
      {
        if (l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }  
  
  public static void setParentLookup(String p_flowId, String p_taskId, Connection p_dbcon) 
    throws WorkflowException, NoValueException, InstallModelException
  {      
    PreparedStatement l_stmt_1 = null;
    PreparedStatement l_stmt_2 = null;
    ResultSet l_rset = null;
    try
    {
      try
      {
        // Check-then-insert keeps one parent row per task; an existing row, even one for another
        // flow, is left unchanged.
        l_stmt_1 = p_dbcon.prepareStatement("SELECT 1 FROM XWF_PARENT_LOOKUP WHERE TASK_ID=?");
        l_stmt_1.setString(1, p_taskId);
        l_rset = l_stmt_1.executeQuery();
        // Insert the parent lookup only if the task has none yet.
        if (!l_rset.next())
        {   
          l_stmt_2 = p_dbcon.prepareStatement("INSERT INTO XWF_PARENT_LOOKUP ( PROCESS_ID, TASK_ID ) VALUES ( ?, ? )");
          l_stmt_2.setString(1, p_flowId);
          l_stmt_2.setString(2, p_taskId);
          l_stmt_2.executeUpdate();
          
          // Closed and nulled here so the finally block does not close it a second time.
          if (l_stmt_2 != null)
          {
            l_stmt_2.close();
            l_stmt_2 = null;
          }
        }
      }
      finally 
      {
        if (l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt_1 != null) l_stmt_1.close();
        if (l_stmt_2 != null) l_stmt_2.close();
      }
    } 
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);      
    }
  }
  
  public static String findPrincipalId(final String p_internalPrincipalId, final Connection p_dbcon) 
    throws WorkflowException, NoValueException, InstallModelException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("SELECT PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE INTERNAL_PRINCIPAL_ID=?");    
        // The id must be a decimal integer string; a non-numeric or null value throws
        // NumberFormatException, which is not wrapped in WorkflowException.
        l_stmt.setInt(1, Integer.valueOf(p_internalPrincipalId));
        l_rset = l_stmt.executeQuery();
        if (l_rset.next())
        {
          return l_rset.getString(1);
        }
        else
        {
          throw new WorkflowException("Cannot convert internal principal ID(" + p_internalPrincipalId 
            + ") to principal ID.");
        }
      }
      finally 
      {
        if (l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Numeric false written to the flag columns of XWF_DATA_LOOKUP.
   */
  private static final long INT_FALSE = 0;
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/ProcessSearcherMock.java#11 $");
  }
}
