package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DatabaseScripts: Sql class used by NonRemovableFolderFixScript
 */
public class NonRemovableFolderFixScriptSql
  {

  /**
   * Registers this class's version string with ClassVersionCache once, when the class is first
   * loaded.
   */
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/NonRemovableFolderFixScriptSql.java#3 $");
    }

  public NonRemovableFolderFixScriptSql()
    {
    }

  /**
   * Used to get all entries of a virtual server that exist both
   * with a positive and with the negated entry id.
   *
   * @param p_dbcon the database connection from the request
   * @param p_vserverId the virtual server id
   * @return JDBCResultSetWrapper with entry ids and both full paths
   */
  public JDBCResultSetWrapper getDuplicateEntries(JDBCConnection p_dbcon, int p_vserverId) throws InternalException
    {

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
      {
      // The query has two placeholders, one for each URL join. Both get the same virtual server
      // id, so both paths come from that server.
      l_stmt = p_dbcon.prepareStatement(getDuplicitateEntriesSql());
      l_stmt.setInt(1, p_vserverId);
      l_stmt.setInt(2, p_vserverId);
      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }
    catch (SQLException l_sqe)
      {
      try
	    {
	    if(l_rset != null) l_rset.close();
	    if(l_stmt != null) l_stmt.close();
	    }
      catch (SQLException l_sqe2)
	    {
	    }
      throw new InternalException("NonRemovableFolderFixScriptSql:66", l_sqe);
      }
    }
    
    /**
     * Method returns sql query, used to find all duplicitate entries, 
     * these are entries with same absolute value of entry id.
     * 
     * @return the sql query
     */
    private String getDuplicitateEntriesSql(){
        // Joining ENTRY_ID to the negated ENTRY_ID of another row pairs, for example, 42 with -42.
        return "SELECT XYF_FILES_1.ENTRY_ID, XYF_URLS_1.FULL_PATH AS POSITIVE_ENTRY_ID_FULL_PATH," +
               " XYF_URLS_2.FULL_PATH AS NEGATIVE_ENTRY_ID_FULL_PATH" +
               " FROM XYF_FILES XYF_FILES_1" +
               " JOIN XYF_FILES XYF_FILES_2" +
               // trick to join same table on abs value of entry field
               " ON XYF_FILES_1.ENTRY_ID = (-1 * XYF_FILES_2.ENTRY_ID)" +
               " AND XYF_FILES_1.ENTRY_ID >= 0" +
               " JOIN XYF_URLS XYF_URLS_1" +
               " ON XYF_FILES_1.FILE_ID = XYF_URLS_1.FILE_ID AND XYF_URLS_1.VIRTUAL_SERVER = ?" +
               " JOIN XYF_URLS XYF_URLS_2" +
               " ON XYF_FILES_2.FILE_ID = XYF_URLS_2.FILE_ID AND XYF_URLS_2.VIRTUAL_SERVER = ?";
    }
  }
