/*
 * Keeps migration-wide state in one lazily created instance: an id counter seeded from the highest
 * id used in seven workflow tables and in the xwf_unique_identifier row of XY_SEQUENCES, the
 * seeded Routing and Approval template read once at construction, a cached workflow-admin ability
 * key, and identity-insert switching for one table at a time. Every id handed out moves all
 * counters to the same value, so ids stay unique across those tables. saveStateOfCounters writes
 * the next value back to XY_SEQUENCES, so a later run starts above it. Identity switching does
 * nothing until switchOnIdentityTurningOff has been called.
 */
package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.docflow.WorkflowTemplateImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class GlobalUpgradeData
{
  /**
   * Names the id kinds kept in the counter map; the constructor and both id methods set every
   * entry to the same value, so all kinds always hold an equal number.
   */
  public enum Counter
  {
    SEQUENCE, PROCESS_REALID, PROCESS_ACE_REALID, OPERAND_REALID, STATUS_REALID, POLICY_REALID, 
    CONDITIONAL_CHANGE_REALID, TIMER_ID
  }
  
  /**
   * Get an instance of this class.
   */
  public static synchronized GlobalUpgradeData getInstance(final Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    // Only the first call builds the instance and runs its queries; later calls return it and
    // ignore p_dbcon, so identity statements keep using the first connection.
    if (m_instance == null)
    {
      m_instance = new GlobalUpgradeData(p_dbcon);
    }
    
    return m_instance;
  }
  
  /**
   * Switch off identity for the specified table if identities exist and the process 
   * isn't currently working with this table.
   */
  public void switchOffIdentity(String p_table) throws WorkflowException, NoValueException, 
    InstallModelException, SQLException
  { 
    // Skips the statement when this table already has identity insert on. Switching to another
    // table overwrites the remembered name without turning the previous one back off, so call
    // switchOnIdentity before moving to a new table.
    if (m_identities && !p_table.equals(m_idSwitchedOffForTable))
    { 
      switchIdentityOffForTable(p_table);
      m_idSwitchedOffForTable = p_table;
    }
  }
  
  /**
   * Switch on identity for the table it was switched off for, if identities exist. 
   * Calling this method when identity was not switched off for any table throws an exception.
   */
  public void switchOnIdentity() throws WorkflowException, NoValueException, InstallModelException, SQLException
  {
    if (m_identities)
    {      
      // An empty name means no table is switched, which holds before any switchOffIdentity and
      // right after a switchOnIdentity.
      if (m_idSwitchedOffForTable.length() == 0)
      {
        throw new WorkflowException("Error switching off identities");
      }      
      switchIdentityOnForTable(m_idSwitchedOffForTable);
      // Clearing the name lets the next switchOffIdentity issue the statement again, even for the
      // same table.
      m_idSwitchedOffForTable = "";
    }
  }
  
  /**
   * Method switches identities to true.
   */
  public void switchOnIdentityTurningOff()
  {
    // Until this is called m_identities stays false and both switch methods do nothing.
    m_identities = true;
  }
  
  /**
   * Save the next sequence value as XY_SEQUENCES xwf_unique_identifier.
   */
  public void saveStateOfCounters(final Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    // Writing the sequence consumes one value: if the last id was 502, 503 is stored and every
    // counter also moves to 503.
    saveSequenceValue(p_dbcon);
  }

  /**
   * Get next value of next object id. All Counter values share a common pool of ids,
   * so every counter is moved to the generated value.
   */
  public synchronized long getNextValue(Counter p_idId)
  {
    // p_idId only picks which entry to read; since all entries are equal the choice does not
    // change the result. Example: counters at 500 give 501, and every counter becomes 501.
    long result = m_counter.get(p_idId).longValue() + 1;
    
    for (Counter counter : m_counter.keySet())
    {
      m_counter.put(counter, result);
    }     
    return result;
  }
  
  /**
   * Get last generated value of the object id.
   */
  public synchronized long getLastValue(Counter p_idId)
  {
    return m_counter.get(p_idId).longValue();
  }
  
  /**
   * Get next reactor id for workflow template.
   */
  public String getNextReactorId()
  {
    // Example: a next sequence value of 502 gives "migrated_wf_00000502"; this draws from the
    // shared pool, so every counter advances too.
    return REACTOR_ID_PREFIX + getNextSequenceValue();
  }
  
  /**
   * Convert sequence to zero filled lefthand high order number.
   */
  public synchronized String getNextSequenceValue()
  {
    // Shares the pool with getNextValue: counters at 501 give 502, stored in every counter and
    // returned as "00000502"; values of eight or more digits come back unpadded.
    long result = m_counter.get(Counter.SEQUENCE).longValue() + 1;
    m_counter.put(Counter.SEQUENCE, result);
    
    for (Counter counter : m_counter.keySet())
    {
      m_counter.put(counter, result);
    }
    String res = Long.valueOf(result).toString();
    while (res.length() < 8)
    {
      res = "0" + res;      
    }
    return res;
  }
  
  /**
   * Get workflow administration ability database key.
   * The key is cached, so the database is read only once.
   */
  public String getWorkflowAbilityKey(Connection p_dbcon) throws WorkflowException, 
    NoValueException, InstallModelException
  {
    // A found key is kept for the life of the instance; a missing row throws and caches nothing,
    // so the next call queries again.
    if (m_workflowAbilityDbKey != null)
    {
      return m_workflowAbilityDbKey;
    }
    try
    {
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;
      try
      {
        String l_sql = "SELECT ABILITY_ID FROM XY_ABILITIES WHERE ABILITY_NAME = ?";
        l_stmt = p_dbcon.prepareStatement(l_sql);
        l_stmt.setString(1, "XY_ABILITY_WORKFLOW_ADMIN");
        l_rset = l_stmt.executeQuery();          
        if (l_rset.next())
        {
          m_workflowAbilityDbKey = l_rset.getString("ABILITY_ID");
          return m_workflowAbilityDbKey;
        }
        else 
        {
          throw new WorkflowException("Workflow ability key not found.");
        }      
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }
  
  /**
   * Get template based on R&A seeded in the database.
   */
  public WorkflowTemplateImpl getSeededTemplate()
  {
    return m_raTemplate;
  }
  
  private void switchIdentityOffForTable(String p_table) throws WorkflowException, NoValueException, 
    InstallModelException, SQLException
  {
    Statement l_stmt = null;    
    try
    {
      l_stmt = m_dbcon.createStatement();
      // IDENTITY_INSERT ON lets later inserts on m_dbcon supply their own values for the table's
      // identity column.
      l_stmt.executeUpdate("SET IDENTITY_INSERT " + p_table + " ON");
    }
    catch (SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
    finally
    {
      if (l_stmt != null) l_stmt.close();      
    }
  }
  
  private void switchIdentityOnForTable(String p_table) throws WorkflowException, NoValueException, 
    InstallModelException, SQLException
  {      
    Statement l_stmt = null;
    try
    {
      l_stmt = m_dbcon.createStatement();
      // Returns the table's identity column to generating its own values.
      l_stmt.executeUpdate("SET IDENTITY_INSERT " + p_table + " OFF");
    }
    catch (SQLException l_ex)
    {
      throw new WorkflowException(l_ex);      
    }
    finally
    {
      if (l_stmt != null) l_stmt.close();
    }
  }
  
  private GlobalUpgradeData (final Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    // Starting at -1 lets any id read, including 0, replace it.
    long l_lastId = -1;
    // Find the highest id used in all tables whose ids are generated here, 
    // so the generated ids are unique for all of them.
    String []l_tables = {
        "XWF_PROCESS", "XWF_PROCESS_ACE", "XWF_OPERAND", "XWF_STATUS", 
        "XWF_POLICY", "XWF_CONDITIONAL_CHANGE", "XWF_TIMERS"
    };
    String []l_columns = {
        "REALID", "REALID", "REALID", "REALID", 
        "REALID", "REALID", "TIMER_ID"
    };    
    
    // The two arrays are parallel, entry i pairing a table with its id column, and the bound of 7
    // matches their length.
    for (int i = 0; i < 7; ++i)
    {
      long l_lastTableId = findLastUsedId(l_tables[i], l_columns[i], p_dbcon);
      if (l_lastTableId > l_lastId)
      {
        l_lastId = l_lastTableId;
      }
    }    
    // The stored sequence value also raises the floor, so ids stay above both existing rows and
    // any value saved by an earlier saveStateOfCounters.
    long l_lastTableId = findLastSequenceId(p_dbcon);
    if (l_lastTableId > l_lastId)
    {
      l_lastId = l_lastTableId;
    }    
    // All counters start at the highest value found; e.g. a max REALID of 480 and a sequence value
    // of 500 give 500, so the first generated id is 501.
    for (Counter l_counter : Counter.values())
    {
      m_counter.put(l_counter, l_lastId);
    }
    // Reading the template rolls back p_dbcon's open transaction, discarding any uncommitted work
    // on it; a missing template makes construction, and so getInstance, fail.
    m_raTemplate = findSeededWorkflowTemplate(p_dbcon);
    // Used only by the identity-insert statements; the other methods take their connection as a
    // parameter.
    m_dbcon = p_dbcon;
  }
    
  private long findLastUsedId(String p_tableName, String p_columnName, Connection p_dbcon) 
    throws WorkflowException, NoValueException, InstallModelException    
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rs = null;
        
    try
    {
      try
      {
        // Table and column names are concatenated because SQL identifiers cannot be bound as
        // parameters.
        l_stmt = p_dbcon.prepareStatement("SELECT MAX(" + p_columnName + ") FROM " + p_tableName);
        l_rs = l_stmt.executeQuery();
        if (l_rs.next())
        {        
          // MAX over an empty table yields SQL NULL, which getLong returns as 0, so an empty table
          // contributes 0 instead of failing.
          return l_rs.getLong(1);
        }      
        else
        {
          throw new WorkflowException("Cannot find last used id for table " + p_tableName);
        }
      }
      finally
      {
        if (l_rs != null) l_rs.close();
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_ex)
    { 
      throw new WorkflowException(l_ex);
    }
  }
  
  private long findLastSequenceId(Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rs = null;
    
    try
    {
      try
      {
        // NEXT_VALUE is treated as the last used id, matching the value saveSequenceValue stores.
        l_stmt = p_dbcon.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME=?");
        l_stmt.setString(1, "xwf_unique_identifier");
        l_rs = l_stmt.executeQuery();
        if (l_rs.next())
        {
          return l_rs.getLong(1);
        }
        else
        {
          throw new WorkflowException("Cannot find last used id for xwf_unique_identifier");
        }
      }
      finally
      {
        if (l_rs != null) l_rs.close();
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  }
  
  private void saveSequenceValue(Connection p_dbcon) throws WorkflowException, NoValueException, InstallModelException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE=? WHERE SEQUENCE_NAME=?");
        // getNextSequenceValue returns a zero-padded string, which Long.valueOf parses back to the
        // number, e.g. "00000503" to 503.
        l_stmt.setLong(1, Long.valueOf(getNextSequenceValue()));
        l_stmt.setString(2, "xwf_unique_identifier");
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_ex)
    {
      throw new WorkflowException(l_ex);
    }
  } 
 
  private WorkflowTemplateImpl findSeededWorkflowTemplate(Connection p_dbcon) throws WorkflowException, 
    NoValueException, InstallModelException
  {
    // The template id comes first, then its header; a missing id throws inside
    // getSeededTemplateId, while a missing header arrives as null and is checked here.
    final String l_seededId = getSeededTemplateId(p_dbcon);
    final Object[] l_header = getTemplateHeader(l_seededId, p_dbcon);
    if (l_header == null)
    {
      throw new WorkflowException("Can not find header of default Routing and Approval template.");
    }
    // Header slots passed in: 1 (owner), 0 (label), 2 (description), then 3 and 4 for the
    // modification time and modifier; slot 5 is not read.
    WorkflowTemplateImpl l_template = new WorkflowTemplateImpl(l_seededId, (String)l_header[1], 
      (String)l_header[0], (String)l_header[2], true, null);
    l_template.setModified((Timestamp)l_header[3], (String)l_header[4]);    
    return l_template;
  }
  
  private String getSeededTemplateId(final Connection p_dbcon) throws WorkflowException, NoValueException, 
    InstallModelException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    String l_templateId = null;
    try 
    {
      try
      {
        // ORDER BY makes the choice deterministic: when several templates carry this label, the
        // lowest TEMPLATE_ID is used.
        l_stmt = p_dbcon.prepareStatement("SELECT TEMPLATE_ID FROM XWF_DOCFLOW_TEMPLATE_HEADER WHERE LABEL=? ORDER BY TEMPLATE_ID");
        l_stmt.setString(1, "XM_LABEL_WF_R_AND_A_TEMPLATE_NAME");
        l_rset = l_stmt.executeQuery();
        if (l_rset.next())
        {
          l_templateId = l_rset.getString("TEMPLATE_ID");
        } 
        else 
        {
          throw new WorkflowException("Can not find default Routing and Approval template.");
        }      
      }
      finally 
      {
        if (l_rset != null) l_rset.close();
        if (l_stmt != null) l_stmt.close();
        // The rollback ends the read transaction whether the query succeeded or threw, and also
        // discards any other uncommitted changes on p_dbcon.
        if (p_dbcon != null) p_dbcon.rollback(); 
      }
    }
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
    return l_templateId;
  }
  
  private Object[] getTemplateHeader(String p_id, Connection p_dbcon) 
    throws WorkflowException, NoValueException, InstallModelException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    Object[] l_result = null;
    
    try
    {
      try
      {
        // Both inner joins turn internal principal ids into principal ids, one for the owner and
        // one for the last modifier; a header whose owner or modifier has no lookup row yields no
        // row, so null is returned.
        l_stmt = p_dbcon.prepareStatement("SELECT LABEL, LOOK1.PRINCIPAL_ID AS OWNER, DESCRIPTION, LAST_MODIFIED, "
          + "LOOK2.PRINCIPAL_ID AS MODIFIED_BY, SHIPPED_BY_BRIDELIN FROM XWF_DOCFLOW_TEMPLATE_HEADER JOIN "
          + "XY_PRINCIPAL_LOOKUPS LOOK1 ON OWNER = LOOK1.INTERNAL_PRINCIPAL_ID "
          + "JOIN XY_PRINCIPAL_LOOKUPS LOOK2 ON MODIFIED_BY = LOOK2.INTERNAL_PRINCIPAL_ID "
          + "WHERE TEMPLATE_ID=?");      
        
        l_stmt.setString(1, p_id);
        l_rset = l_stmt.executeQuery();
        if (l_rset.next()) 
        {
          // Slot order is label, owner, description, last-modified timestamp, modifier, shipped
          // flag; findSeededWorkflowTemplate depends on these positions.
          l_result = new Object[6];
          l_result[0] = l_rset.getString("LABEL");
          l_result[1] = l_rset.getString("OWNER");
          l_result[2] = l_rset.getString("DESCRIPTION");
          l_result[3] = l_rset.getTimestamp("LAST_MODIFIED");
          l_result[4] = l_rset.getString("MODIFIED_BY");
          l_result[5] = l_rset.getBoolean("SHIPPED_BY_BRIDELIN");        
        }
      }
      finally
      {
        if (l_rset != null) l_rset.close();
        if (l_stmt != null) l_stmt.close();
        if (p_dbcon != null) p_dbcon.rollback();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
    return l_result;
  }  
     
  /**
   * Set once by getInstance and never reset, so all callers share one counter pool.
   */
  private static GlobalUpgradeData m_instance = null;
  
  private static final String OP_NOINSTANCE_VALUE = "0";  
  
  private static final String REACTOR_ID_PREFIX = "migrated_wf_";
  
  /**
   * Holds one entry per Counter after construction, so the lookups in the id methods never meet a
   * missing key.
   */
  private Map<Counter, Long> m_counter = new HashMap<Counter, Long>();
  
  private WorkflowTemplateImpl m_raTemplate = null;
  
  private String m_workflowAbilityDbKey = null;
  
  private boolean m_identities = false;
  
  /**
   * Name of the table that currently has identity insert on; empty when none.
   */
  private String m_idSwitchedOffForTable = "";
  
  private Connection m_dbcon = null;
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/GlobalUpgradeData.java#14 $");
  }
}
