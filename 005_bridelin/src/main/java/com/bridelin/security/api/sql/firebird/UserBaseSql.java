/*
 * Supplies Firebird-specific SQL for writing and removing rows of the IDG_USERS table, overriding
 * the parent class's methods. Each setter sends one EXECUTE BLOCK that first inserts a bare row
 * for the principal when none exists and then updates one column together with LAST_UPDATE_DATE. A
 * field can therefore be written whether or not the user row was created beforehand. delete
 * removes the user row and its dependent membership, private group, address book and property rows
 * in one block, and getMaxResultsSql builds the Firebird row-limit clause. Every method works on
 * the caller's open connection and wraps any SQLException in an InternalException carrying its own
 * tag string.
 */
package com.bridelin.security.api.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.tables.IDG_USERS;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps no state of its own; every method works only through the connection it is given and
 * prepares a fresh statement on each call.
 */
public class UserBaseSql extends com.bridelin.security.api.sql.UserBaseSql
{

  /**
   * Runs once when the class is loaded and records this class's revision header string in
   * ClassVersionCache.
   */
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/api/sql/firebird/UserBaseSql.java,v 51.3 2006/09/13 02:09:44 devuser Exp $");
  }

  /**
   * Stores the authenticator bytes for a principal, creating the IDG_USERS row first if it is
   * missing. The bytes are bound as given, so any encoding or hashing must already have been
   * applied by the caller.
   */
  @Override
  public void setPassword(JDBCConnection p_dbcon, byte[] p_authenticator, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    // Declared outside the inner try so the finally block can reach it. If prepareStatement
    // throws, it stays null and close is skipped.
    PreparedStatement l_stmt = null;
    
    // The outer try also covers close() in the finally, so an SQLException raised while closing is
    // wrapped the same way as one raised while executing.
    try
    {
      try
      {
        // Block parameters take the column's own Firebird type text from FirebirdTableHandler,
        // which keeps bound values in step with the table definition. INSERT ... SELECT ... WHERE
        // NOT EXISTS adds a row holding only PRINCIPAL_ID when none exists. It yields one row per
        // row of BRIDELIN_DUAL, so that table must hold exactly one row for exactly one insert.
        // Example: for principal 42 with no row, step one creates row 42 and the UPDATE sets its
        // authenticator. A repeat call skips the insert and overwrites the value.
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " +
                                                         "P_AUTHENTICATOR " + FirebirdTableHandler.getDataType(IDG_USERS.USER_AUTHENTICATOR) + " = ?, " + 
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                           ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS" + 
                                                          " SET USER_AUTHENTICATOR = :P_AUTHENTICATOR, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " + 
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                      "END");
        
                                    
        // The ? markers are numbered in the order the block parameters are declared: 1 is the
        // principal, 2 the value and 3 the timestamp. Reordering the declarations means
        // renumbering these calls.
        l_stmt.setInt(1,p_principalID);
        l_stmt.setBytes(2, p_authenticator);
        // LAST_UPDATE_DATE takes the caller's timestamp rather than server time, so several
        // setters run for one change can record the same instant.
        l_stmt.setTimestamp(3, p_rightNow);
        // The update count is not read. The UPDATE touches a row even when the insert step was
        // skipped, so success is signalled only by the absence of an exception.
        l_stmt.executeUpdate();
      }
      finally
      {
        // Closing in finally releases the statement whether execution succeeded or threw.
        if (l_stmt != null) l_stmt.close();
      }      
    }
    catch (SQLException l_se)
    {
      // Each method uses a different tag string, so a logged failure points to the statement that
      // raised it.
      throw new InternalException("UserBaseSql:137", l_se);  
    }
  }

  /**
   * Writes USERNAME for the principal with the same insert-if-missing then update block. The id is
   * bound as a plain string, and its parameter takes the USERNAME column's type.
   */
  @Override
  public void setID(JDBCConnection p_dbcon, String p_id, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " +
                                                         "P_ID " + FirebirdTableHandler.getDataType(IDG_USERS.USERNAME) + " = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS " +
                                                          "SET USERNAME = :P_ID, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                      "END " );
                                    
        l_stmt.setInt(1,p_principalID);
        l_stmt.setString(2, p_id);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }      
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:164", l_se);  
    }
  }
  

  /**
   * Writes DISPLAY_NAME with the same two-step block, stamping LAST_UPDATE_DATE alongside it.
   */
  @Override
  public void setDisplayName(JDBCConnection p_dbcon, String p_displayName, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " +
                                                         "P_DISPLAY_NAME " + FirebirdTableHandler.getDataType(IDG_USERS.DISPLAY_NAME) + " = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                         ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS SET DISPLAY_NAME = :P_DISPLAY_NAME, " +
                                                          "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                      "END " );
                                      
        // The display name on the next line is bound through JDBCPreparedStatement.setUTF8String
        // rather than setString. That cast needs prepareStatement to have returned that type. A
        // ClassCastException from it would leave this method unwrapped, because only SQLException
        // is caught.
        l_stmt.setInt(1,p_principalID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_displayName);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();        
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:175", l_se);  
    }
  }
  
  
  /**
   * Writes HOME_DIRECTORY with the same two-step block. Like setDisplayName, it binds the text
   * through setUTF8String.
   */
  @Override
  public void setHomeDirectory(JDBCConnection p_dbcon, String p_homeDirectory, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " +
                                                         "P_HOME_DIRECTORY " + FirebirdTableHandler.getDataType(IDG_USERS.HOME_DIRECTORY) + " = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS" + 
                                                          " SET HOME_DIRECTORY = :P_HOME_DIRECTORY, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                       "END; ");                       
                                      
        // Parameter 2, bound on the next line, goes through the same JDBCPreparedStatement cast as
        // setDisplayName, so the same type requirement on the prepared statement applies.
        l_stmt.setInt(1,p_principalID);
        ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_homeDirectory);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
        
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:212", l_se);  
    }
  }


  /**
   * Writes the integer HOME_DIRECTORY_VIRTUAL_SERVER. Its block parameter is declared INTEGER
   * directly instead of being asked of FirebirdTableHandler.
   */
  @Override
  public void setHomeDirectoryVirtualServer(JDBCConnection p_dbcon, int p_homeDirectoryVirtualServer, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " + 
                                                         "P_HOME_DIRECTORY_VIRTUAL_SERVER INTEGER = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS " +
                                                          "SET HOME_DIRECTORY_VIRTUAL_SERVER = :P_HOME_DIRECTORY_VIRTUAL_SERVER, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                        "END ");                       

        l_stmt.setInt(1,p_principalID);
        // The value is passed through as given; no check here ties it to an existing virtual
        // server.
        l_stmt.setInt(2, p_homeDirectoryVirtualServer);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:247", l_se);  
    }
  }


  /**
   * Stores the integer mask in DATE_TIME_FORMAT_MASK with the same two-step block. No range check
   * is done here, so any int the caller passes is written.
   */
  @Override
  public void setDateTimeFormatMask(JDBCConnection p_dbcon, int p_mask, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " +
                                                         "P_MASK INTEGER = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS " +
                                                          "SET DATE_TIME_FORMAT_MASK = :P_MASK, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                        "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                          "END ");

        l_stmt.setInt(1,p_principalID);
        l_stmt.setInt(2, p_mask);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:280", l_se);  
    }
  }

  /**
   * Writes the timezone code into the TIMEZONE_ID column, and its block parameter takes that
   * column's type. No length check is done here, so the only limit is the one the column declares.
   */
  @Override
  public void setTimezoneCode(JDBCConnection p_dbcon, String p_timezoneCode, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " + 
                                                         "P_TIMEZONE_CODE " + FirebirdTableHandler.getDataType(IDG_USERS.TIMEZONE_ID) + " = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS " +
                                                          "SET TIMEZONE_ID = :P_TIMEZONE_CODE, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                          "END ");

        l_stmt.setInt(1,p_principalID);
        l_stmt.setString(2, p_timezoneCode);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:313", l_se);  
    }
  }

  /**
   * Writes LANGUAGE_CODE with the same two-step block, its parameter typed from that column.
   */
  @Override
  public void setLanguageCode(JDBCConnection p_dbcon, String p_languageCode, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " + 
                                                         "P_LANGUAGE_CODE " + FirebirdTableHandler.getDataType(IDG_USERS.LANGUAGE_CODE) + " = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS " +
                                                          "SET LANGUAGE_CODE = :P_LANGUAGE_CODE, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                            "END ");

        // The code is then bound through setString on the JDBCPreparedStatement cast, not through
        // setUTF8String as the display name and home directory are.
        l_stmt.setInt(1,p_principalID);
        ((JDBCPreparedStatement)l_stmt).setString(2, p_languageCode);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:346", l_se);  
    }
  }

  /**
   * Writes EMAIL with the same two-step block and binds the address as a plain string. No format
   * check is made here.
   */
  @Override
  public void setEmailAddress(JDBCConnection p_dbcon, String p_emailAddress, java.sql.Timestamp p_rightNow, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ?, " +
                                                         "P_EMAIL " + FirebirdTableHandler.getDataType(IDG_USERS.EMAIL) + " = ?, " +
                                                         "P_RIGHT_NOW TIMESTAMP = ? " +
                                          ") AS BEGIN " +
                                          "INSERT INTO IDG_USERS" +
                                           " (PRINCIPAL_ID) " +
                                           "SELECT :P_PRINCIPAL_ID FROM BRIDELIN_DUAL " +
                                           "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                                          "UPDATE IDG_USERS " +
                                                          "SET EMAIL = :P_EMAIL, " +
                                                                    "LAST_UPDATE_DATE = :P_RIGHT_NOW " +
                                                          "WHERE PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                            "END ");

        l_stmt.setInt(1,p_principalID);
        l_stmt.setString(2, p_emailAddress);
        l_stmt.setTimestamp(3, p_rightNow);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
    }
    catch (SQLException l_se)
    {
      throw new InternalException("UserBaseSql:380", l_se);  
    }
  }
  

  /**
   * Removes a user and the rows tied to it in a single EXECUTE BLOCK run with execute(). Its
   * result is not read.
   */
  @Override
  public void delete(JDBCConnection p_dbcon, int p_internalPrincipalID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    
    try
    {
      try
      {
        // Step order matters. Memberships in the user's private groups are removed while
        // XY_PRIVATE_GROUPS still lists those groups, because the subquery reads that table;
        // deleting the groups first would leave those member rows behind. Address book rows go
        // both where the user owns the book and where the user is an entry. Property rows are
        // limited to PROPERTY_OWNER_TYPE 1, so rows with another owner type and the same id stay.
        // An id with no rows anywhere makes every DELETE affect nothing, with no error.
        l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_PRINCIPAL_ID " + FirebirdTableHandler.getDataType(IDG_USERS.PRINCIPAL_ID) + " = ? " +
                                              ") AS BEGIN " +
                                            "DELETE FROM IDG_USERS WHERE " +
                                                "PRINCIPAL_ID = :P_PRINCIPAL_ID; " +                                               
                                                  
                                                    // Delete group memberships where this user is a member
                                                    
                                            "DELETE FROM IDG_GROUP_MEMBERS WHERE " +
                                                "MEMBER_PRINCIPAL_ID = :P_PRINCIPAL_ID; " +
                                                                      
                                            "DELETE FROM IDG_GROUP_MEMBERS WHERE " +
                                                "GROUP_PRINCIPAL_ID IN (" +
                                                     "SELECT GROUP_PRINCIPAL_ID FROM XY_PRIVATE_GROUPS " +
                                                     " WHERE OWNER_PRINCIPAL_ID = :P_PRINCIPAL_ID); " +
                                            "DELETE FROM XY_PRIVATE_GROUPS WHERE " +
                                                "OWNER_PRINCIPAL_ID = :P_PRINCIPAL_ID;  " +                                                  
                                            "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE " +
                                                "PRINCIPAL_ID = :P_PRINCIPAL_ID;  " +
                                            "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE " +
                                                "ENTRY_PRINCIPAL_ID = :P_PRINCIPAL_ID;  " +                                                  
                                            "DELETE FROM XY_PROPERTIES WHERE " +
                                                "PROPERTY_OWNER_TYPE = " + 1 + " AND " +
                                                "PROPERTY_OWNER_ID = :P_PRINCIPAL_ID; " +                                                   
                                            "DELETE FROM XY_INDEXED_PROPERTIES WHERE " +
                                                "PROPERTY_OWNER_TYPE = " + 1 + " AND " +
                                                "PROPERTY_OWNER_ID = :P_PRINCIPAL_ID; " +
                                        "END ");
        
        // Only one parameter is bound, because every statement in the block refers to
        // :P_PRINCIPAL_ID.
        l_stmt.setInt(1, p_internalPrincipalID);
        l_stmt.execute();
      }
      finally
      {
        if (l_stmt != null) l_stmt.close();
      }
      
    }
    catch (SQLException e)
    {
      // The tag string lets a logged delete failure be told apart from the setter failures above.
      throw new InternalException("UserBaseSql:449", e);  
    }
  }


  /**
   * Builds Firebird's ROWS clause, which caps a query at its first p_maxResults rows. For 50 it
   * returns " ROWS 1 TO 50 ". The padding spaces let callers concatenate it into SQL without
   * adding separators. The number is written into the text as digits, not as a bind parameter.
   */
  protected String getMaxResultsSql(int p_maxResults) 
  {
    return " ROWS 1 TO " + p_maxResults + " ";
  }
}
