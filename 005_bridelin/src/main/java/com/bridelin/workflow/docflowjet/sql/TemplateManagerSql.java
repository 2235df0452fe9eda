package com.bridelin.workflow.docflowjet.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.tables.XWF_DOCFLOW_TEMPLATE_HEADER;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TemplateManagerSql
{
  // Id's of the fields in the object array returned by getTemplateHeader().
  public static final int LABEL = 0;
  /**
   * The index constants below must stay unique and below NR_OF_COLUMNS, because
   * getTemplateHeader() uses them directly as array positions.
   */
  public static final int OWNER = 1;
  public static final int DESCRIPTION = 2;
  public static final int LAST_MODIFIED = 3;
  public static final int MODIFIED_BY = 4;
  public static final int SHIPPED_BY_BRIDELIN = 5;
  
  // Number of columns in the header table (excluding TEMPLATE_ID)
  private static final int NR_OF_COLUMNS = 6;
  
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/sql/TemplateManagerSql.java#10 $");
  }
  
  /**
   * Save template metadata and the template XML data in the database.
   * 
   * @param p_dbcon               DB connection to use.
   * @param p_metadata            WorkflowTemplate object with metadata.
   * @param p_xmlData             String array with XML data.
   * @param p_replace             Replace data (true), add data (false).
   * @throws WorkflowException    Something went wrong with the database.
   */
  public void saveTemplateData(JDBCConnection p_dbcon, WorkflowTemplate p_metadata, String[] p_xmlData,
        boolean p_replace) throws WorkflowException
  {
    PreparedStatement l_stmt = null;
        
    try
    {
      try
      {
        // Data rows are deleted before the header row with the same TEMPLATE_ID; deleteTemplate()
        // uses the same order. Without p_replace, inserting an ID that already has a header adds a
        // second header row for that ID.
        if(p_replace)
        {
          // Remove old data.
          l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_DATA  WHERE " +
                 "TEMPLATE_ID = ?");
          ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_metadata.getID());
          l_stmt.executeUpdate();
          l_stmt.close();
          l_stmt = null;
          
          // The header ID is bound through getVarcharStmtParam and setString, while the data table
          // uses setUTF8String; the binding matches the column type of each table.
          l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_HEADER  WHERE " +
               "TEMPLATE_ID = " + p_dbcon.getVarcharStmtParam(XWF_DOCFLOW_TEMPLATE_HEADER.TEMPLATE_ID));
          l_stmt.setString(1, p_metadata.getID());
          l_stmt.executeUpdate();
          l_stmt.close();
          l_stmt = null;
        }
        
        // Store metadata.
        int l_owner_principal_id = findPrincipalId(p_metadata.getOwner(), p_dbcon);
        int l_modifiedBy_principal_id = findPrincipalId(p_metadata.getModifiedBy(), p_dbcon);
        // Copies the millisecond value of the last-modified date into a JDBC Timestamp; a null
        // date throws NullPointerException here, which is not wrapped in WorkflowException.
        Timestamp l_timestamp = new Timestamp(p_metadata.getLastModified().getTime());
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_DOCFLOW_TEMPLATE_HEADER (TEMPLATE_ID, LABEL, " +
               "DESCRIPTION, OWNER, LAST_MODIFIED, MODIFIED_BY, SHIPPED_BY_BRIDELIN)" +
               " VALUES (?, ?, ?, ?, ?, ?, ?)");
        ((JDBCPreparedStatement)l_stmt).setString(1, p_metadata.getID());
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_metadata.getLabel());
        ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_metadata.getDescription());
        ((JDBCPreparedStatement)l_stmt).setInt(4, l_owner_principal_id);
        ((JDBCPreparedStatement)l_stmt).setTimestamp(5, l_timestamp);
        ((JDBCPreparedStatement)l_stmt).setInt(6, l_modifiedBy_principal_id);
        ((JDBCPreparedStatement)l_stmt).setBoolean(7, p_metadata.getShippedByBridelin());
        
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;
        
        // Store XML data.
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_DOCFLOW_TEMPLATE_DATA (TEMPLATE_ID," +
               " TEMPLATE_DATA , TEMPLATE_ORDER) VALUES (?, ?, ?)");
        
        // An empty p_xmlData stores a header with no data rows; getTemplateData() then returns
        // null for this ID.
        for(int i = 0; i < p_xmlData.length; i++)
        {
          ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_metadata.getID());
          ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_xmlData[i]);
          ((JDBCPreparedStatement)l_stmt).setInt(3, i + 1);    // This order is necessary to put the XML stream together.
          l_stmt.executeUpdate();
        }
      } 
      finally
      {
        // Closes only the statement that was open when an exception was thrown; every normal path
        // sets l_stmt to null after closing.
        if(l_stmt != null)
          l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      // Every SQLException, including one from close(), reaches callers as a WorkflowException.
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Get all template ids that have the provided label.
   * 
   * @param p_dbcon               DB connection to use.
   * @param p_label               Label to search for.
   * @return                      String array with Template Id's.
   * @throws WorkflowException    Something went wrong with the database.
   */
  public String[] getTemplateIdsByLabel(JDBCConnection p_dbcon, String p_label)
      throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    String[] l_result = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("SELECT TEMPLATE_ID FROM" +
               " XWF_DOCFLOW_TEMPLATE_HEADER WHERE LABEL=? ORDER BY TEMPLATE_ID");
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_label);
    
        // Count the rows first and then execute the query again.
        l_rset = l_stmt.executeQuery();
        int l_NumberOfRows = 0;
        while(l_rset.next())
          l_NumberOfRows = l_rset.getRow();
        l_result = new String[l_NumberOfRows];
        // The statement is executed a second time because the first result set has been read to
        // its end; rows added between the two runs are not picked up, and rows removed would make
        // next() return false while the array is still being filled.
        l_rset = l_stmt.executeQuery();
    
        for(int i=0; i < l_result.length; i++)
        {
          // The result of next() is not checked; the array length was fixed by the first run, so
          // the loop relies on both runs returning the same number of rows.
          l_rset.next();
          l_result[i]=l_rset.getString("TEMPLATE_ID");
        }   
      } 
      finally
      {
        if(l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        
        if(l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
      
      return l_result;
    } 
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Get all template ids that are available.
   * 
   * @param p_dbcon               DB connection to use.
   * @return                      String array with Template Id's.
   * @throws WorkflowException    Something went wrong with the database.
   */
  public String[] getAllTemplates(JDBCConnection p_dbcon)
      throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    String[] l_result = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("SELECT TEMPLATE_ID FROM" +
               " XWF_DOCFLOW_TEMPLATE_HEADER ORDER BY LABEL, TEMPLATE_ID");
    
        // Count the rows first and then execute the query again.
        l_rset = l_stmt.executeQuery();
        int l_NumberOfRows = 0;
        while(l_rset.next())
          l_NumberOfRows = l_rset.getRow();
        l_result = new String[l_NumberOfRows];
        l_rset = l_stmt.executeQuery();
    
        for(int i=0; i < l_result.length; i++)
        {
          l_rset.next();
          l_result[i]=l_rset.getString("TEMPLATE_ID");
        }   
      } 
      finally
      {
        if(l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        
        if(l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
      
      return l_result;
    } 
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Get all templates ids that have a specific owner.
   * 
   * @param p_dbcon                   DB connection to use.
   * @param p_internalPrincipalID     Internal identifier of the owner to search for.
   * @return                          String array with Template Id's which are sorted
   *                                  on label.
   * @throws WorkflowException    Something went wrong with the database.
   */
  public String[] getTemplateIdsByOwner(JDBCConnection p_dbcon, int p_internalPrincipalID)
      throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    String[] l_result = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("SELECT TEMPLATE_ID FROM" +
               " XWF_DOCFLOW_TEMPLATE_HEADER WHERE OWNER=? ORDER BY LABEL, TEMPLATE_ID");
        ((JDBCPreparedStatement)l_stmt).setInt(1, p_internalPrincipalID);
    
        // Count the rows first and then execute the query again.
        l_rset = l_stmt.executeQuery();
        int l_NumberOfRows = 0;
        while(l_rset.next())
          l_NumberOfRows = l_rset.getRow();
        l_result = new String[l_NumberOfRows];
        l_rset = l_stmt.executeQuery();
  
        for(int i=0; i < l_result.length; i++)
        {
          l_rset.next();
          l_result[i]=l_rset.getString("TEMPLATE_ID");
        } 
      } 
      finally
      {
        if(l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        
        if(l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
      
      return l_result;
    } 
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Get the template XML data for a specific template Id.
   * 
   * @param p_dbcon               DB connection to use.
   * @param p_id                  Template Id to find the XML data with.
   * @return                      One long String that contains the XML data.
   * @throws WorkflowException    Something went wrong with the database.
   */
  public String getTemplateData(JDBCConnection p_dbcon, String p_id)
      throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    StringBuffer l_result = new StringBuffer();
    
    try
    {
      try
      {
        // The join with the header table means data rows whose header is gone are not returned.
        l_stmt = p_dbcon.prepareStatement("SELECT TEMPLATE_DATA FROM XWF_DOCFLOW_TEMPLATE_HEADER TH," +
             " XWF_DOCFLOW_TEMPLATE_DATA TD WHERE TD.TEMPLATE_ID=TH.TEMPLATE_ID" +
             " AND TH.TEMPLATE_ID=" + p_dbcon.getVarcharStmtParam(XWF_DOCFLOW_TEMPLATE_HEADER.TEMPLATE_ID) +
             " ORDER BY TEMPLATE_ORDER");
        l_stmt.setString(1, p_id);
  
        l_rset = l_stmt.executeQuery();
        while(l_rset.next())
        {
          l_result.append(l_rset.getString("TEMPLATE_DATA"));
        }
      } 
      finally
      {
        if(l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        
        if(l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch(SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
    
    // Return null when no data is found.
    return (l_result.length() == 0)
              ? null
              : l_result.toString();
  }
  
  /**
   * Get the template metadata for the indicated templateId.
   * 
   * @param p_dbcon                   DB connection to use.
   * @param p_id                      Template Id to find metadata with.
   * @return                          Array with metadata. The position of each
   *                                  piece of metadata corresponds with the int fields
   *                                  in this class.
   * @throws WorkflowException        Something went wrong with the database.
   */
  public Object[] getTemplateHeader(JDBCConnection p_dbcon, String p_id)
      throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    Object[] l_result = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("SELECT LABEL, OWNER, DESCRIPTION," +
               " LAST_MODIFIED, MODIFIED_BY, SHIPPED_BY_BRIDELIN FROM XWF_DOCFLOW_TEMPLATE_HEADER WHERE " +
               "TEMPLATE_ID=" + p_dbcon.getVarcharStmtParam(XWF_DOCFLOW_TEMPLATE_HEADER.TEMPLATE_ID));
        l_stmt.setString(1, p_id);
    
        l_rset = l_stmt.executeQuery();
        // Only the first matching row is read; when there is no row the result stays null.
        if(l_rset.next())
        {
          // Indexes 0 to 5 hold label, owner, description, last modified, modified by and shipped
          // flag, matching the public constants; NR_OF_COLUMNS must stay equal to their count.
          l_result = new Object[NR_OF_COLUMNS];
          l_result[LABEL] = l_rset.getString("LABEL");
          // OWNER and MODIFIED_BY are the internal principal IDs written by saveTemplateData(),
          // boxed as Integer; a SQL NULL reads as 0.
          l_result[OWNER] = l_rset.getInt("OWNER");
          l_result[DESCRIPTION] = l_rset.getString("DESCRIPTION");
          l_result[LAST_MODIFIED] = l_rset.getTimestamp("LAST_MODIFIED");
          l_result[MODIFIED_BY] = l_rset.getInt("MODIFIED_BY");
          l_result[SHIPPED_BY_BRIDELIN] = l_rset.getBoolean("SHIPPED_BY_BRIDELIN");
        }
      } 
      finally
      {
        if(l_rset != null)
        {
          l_rset.close();
          l_rset = null;
        }
        
        if(l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
      
      return l_result;
    } 
    catch (SQLException l_sqe)
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Remove a template from the database.
   * 
   * @param p_dbcon                   DB connection to use.
   * @param p_id                      TemplateId to remove.
   * @throws WorkflowException        Something went wrong with the database.
   */
  public void deleteTemplate(JDBCConnection p_dbcon, String p_id)
      throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    
    try 
    {
      try
      {
        // Data rows are removed before the header row; if the second delete fails, the header is
        // left without its data.
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_DATA  WHERE " +
               "TEMPLATE_ID = ?");
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_id);
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;
        
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_HEADER  WHERE " +
               "TEMPLATE_ID = " + p_dbcon.getVarcharStmtParam(XWF_DOCFLOW_TEMPLATE_HEADER.TEMPLATE_ID));
        l_stmt.setString(1, p_id);
        l_stmt.executeUpdate();
      }
      finally 
      {
        if(l_stmt != null)
          l_stmt.close();
      }
    }
    catch (SQLException l_sqe) 
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Remove the ACLs of a specific template.
   * 
   * @param p_dbcon                   DB connection to use.
   * @param p_id                      Id of the template to remove the ACLs from.
   * @throws WorkflowException        Something went wrong with the database.
   */
  public void removeTemplateAcls(JDBCConnection p_dbcon, String p_id)
    throws WorkflowException
  {
    PreparedStatement l_stmt = null;
    
    try 
    {
      try
      {
        // Only the ACL rows for this template are removed; the template itself is removed by
        // deleteTemplate().
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_ACLS  WHERE " +
                
                "TEMPLATE_ID = ?");
        ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_id);
        l_stmt.executeUpdate();
      }
      finally 
      {
        if(l_stmt != null)
          l_stmt.close();
      }
    }
    catch (SQLException l_sqe) 
    {
      throw new WorkflowException(l_sqe);
    }
  }
  
  /**
   * Find internal Id of a principal.
   * 
   * @param p_owner               External principal Id to use.
   * @param p_dbcon               Database connection to use.
   * @return                      Internal Id of the principal.
   * @throws WorkflowException    Unable to find the internal principal Id.
   */
  private static int findPrincipalId(String p_owner, JDBCConnection p_dbcon) throws
      WorkflowException
  {
    try
    {
      // Looks up the internal principal ID in the BRIDELIN_POOL pool; an InternalException from the
      // lookup is passed on as a WorkflowException.
      int l_internal_principal_id = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
          p_owner, p_dbcon);
      
      return l_internal_principal_id;
    }
    catch (InternalException l_ex) 
    {
      throw new WorkflowException(l_ex);
    }
  }
}
