/*
 * Reads and writes roles, the abilities linked to them and the principals linked to them, using
 * JDBC statements against XY_ROLES, XY_ROLE_ABILITIES and XY_ROLE_PRINCIPALS, with roles scoped by
 * a virtual server number. Write methods open a statement, run it and close it in a finally block;
 * create, updateRole and delete return the affected row count. Read methods hand the open
 * statement and result set to a JDBCResultSetWrapper and close them here only when a SQLException
 * occurs. Every SQLException is rethrown as an InternalException carrying a "RoleSql:" tag. The
 * caller supplies the connection for every call.
 */
package com.bridelin.storageServer.security.roles.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RoleSql
{
  /**
   * Registers this class's version identifier with ClassVersionCache once, when the class is
   * loaded.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/sql/RoleSql.java#19 $");
  }

  public RoleSql()
  {
  }


  /**
   * Returns 1 when the row is inserted and 0 when a role with the same name already exists on the
   * same virtual server, e.g. creating "Admin" on server 3 while "Admin" exists on server 3
   * selects no row from BRIDELIN_DUAL, so nothing is inserted; the same name on another server
   * does not block it. The role ID comes from the caller.
   */
  public int create(JDBCConnection p_dbcon, int p_ID, String p_name, String p_description, boolean p_protected, int p_virtualServer) throws InternalException
  {
    int l_result=0;
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
          // inserts only when no role with this name exists on the virtual server
          l_stmt = p_dbcon.prepareStatement(
            "INSERT INTO XY_ROLES (ROLE_ID, ROLE_NAME, DESCRIPTION, PROTECTED_FLAG, VIRTUAL_SERVER)  "
            + "SELECT  ?, ?, ?, ?, ? FROM BRIDELIN_DUAL "
            + "WHERE NOT EXISTS  (SELECT 1 FROM XY_ROLES  "
            + " WHERE ROLE_NAME = ? "
            + "AND VIRTUAL_SERVER = ?)");
          // Parameters 1 to 5 fill the inserted columns and parameters 6 and 7 repeat the name and
          // server for the NOT EXISTS check, so the bind order must follow the placeholders.
          l_stmt.setInt(1,p_ID);
          ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
          ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_description);
          // The boolean is stored as "Y" or "N" in PROTECTED_FLAG.
          l_stmt.setString(4, p_protected ? "Y":"N");
          l_stmt.setInt(5, p_virtualServer);
          ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_name);
          l_stmt.setInt(7,p_virtualServer);
          l_result = l_stmt.executeUpdate();
      }
      finally
      {
        // Closing in finally releases the statement even when executeUpdate throws; a failure
        // while closing is also a SQLException and is wrapped below.
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:7",l_sqe);
    }

    return l_result;
  }

  /**
   * Returns ROLE_ID, ROLE_NAME, DESCRIPTION and PROTECTED_FLAG for every role on the given virtual
   * server; the query has no ORDER BY, so row order is not fixed.
   */
  public JDBCResultSetWrapper getAll(JDBCConnection p_dbcon, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      l_stmt = p_dbcon.prepareStatement(
          "SELECT " +
          " ROLE_ID, " +
          " ROLE_NAME, " +
          " DESCRIPTION, " +
          " PROTECTED_FLAG" +
          " FROM XY_ROLES WHERE VIRTUAL_SERVER = ? ");
      l_stmt.setInt(1,p_virtualServer);
      l_rset = l_stmt.executeQuery();
      // On success the statement and result set stay open and are passed to the wrapper together.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // Closes whatever was opened before the failure; errors from closing are swallowed so the
      // original SQLException is the one reported.
      try
      {
        if (l_rset   != null) l_rset.close();
        if (l_stmt   != null) l_stmt.close();
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("RoleSql:93",l_sqe);
    }
  }

  /**
   * Returns each role linked to any of the given principal IDs once, thanks to DISTINCT, even when
   * several listed principals share it. A null or empty array switches to a query that matches no
   * rows, so the caller gets an empty result instead of invalid "IN ()" SQL.
   */
  public JDBCResultSetWrapper getRolesByInternalMemberID(JDBCConnection p_dbcon, Integer[] p_internalPrincipalIDBinds) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      StringBuffer l_sql = new StringBuffer();
      if(p_internalPrincipalIDBinds!=null && p_internalPrincipalIDBinds.length>0){
        l_sql.append("SELECT DISTINCT XR.ROLE_ID, XR.ROLE_NAME, XR.DESCRIPTION, ");
        l_sql.append("XR.PROTECTED_FLAG, XR.VIRTUAL_SERVER ");
        l_sql.append("FROM XY_ROLES XR, XY_ROLE_PRINCIPALS XRP ");
        l_sql.append("WHERE XRP.PRINCIPAL_ID IN (");
        for(int i=0; i<p_internalPrincipalIDBinds.length; i++){
          // The last placeholder has no trailing comma, e.g. three IDs build "IN (?, ?, ?)".
          if(i==(p_internalPrincipalIDBinds.length-1)){
            l_sql.append("?");
          }
          else{
            l_sql.append("?, ");
          }
        }
        l_sql.append(") ");
        l_sql.append("AND XR.ROLE_ID = XRP.ROLE_ID ");
      }
      else{
        // query that always returns an empty result
        l_sql.append("SELECT DUMMY FROM BRIDELIN_DUAL" 
        + " WHERE DUMMY NOT IN (SELECT DUMMY FROM BRIDELIN_DUAL)");
      }
      l_stmt = p_dbcon.prepareStatement(l_sql.toString());
      // Uses the same test as the SQL builder, so the number of bound values always equals the
      // number of placeholders; every element must be non-null because intValue is called on it.
      if(p_internalPrincipalIDBinds!=null && p_internalPrincipalIDBinds.length>0){
        for(int i=0; i<p_internalPrincipalIDBinds.length; i++){
          // JDBC parameter indexes start at 1, hence i+1.
          l_stmt.setInt((i+1),p_internalPrincipalIDBinds[i].intValue());
        }
      }
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset   != null) l_rset.close();
        if (l_stmt   != null) l_stmt.close();
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("RoleSql:120",l_sqe);
    }
  }

  /**
   * Looks a role up by name within one virtual server and returns ROLE_ID, DESCRIPTION and
   * PROTECTED_FLAG; the name itself is not selected, and an unknown name gives an empty result.
   */
  public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_name, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      l_stmt = p_dbcon.prepareStatement(
          "SELECT " +
          " ROLE_ID, " +
          " DESCRIPTION, " +
          " PROTECTED_FLAG" +
          " FROM XY_ROLES WHERE ROLE_NAME = ? AND VIRTUAL_SERVER = ? ");
      ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);
      l_stmt.setInt(2,p_virtualServer);
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset   != null) l_rset.close();
        if (l_stmt   != null) l_stmt.close();
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("RoleSql:118",l_sqe);
    }
  }

  /**
   * Joins the role-to-ability link rows with XY_ABILITIES to return the full ability rows,
   * including each ability's own VIRTUAL_SERVER, for one role ID.
   */
  public JDBCResultSetWrapper getRoleAbilites(JDBCConnection p_dbcon, int p_roleID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      l_stmt = p_dbcon.prepareStatement(
          "SELECT " +
          " XA.ABILITY_ID, " +
          " XA.ABILITY_NAME, " +
          " XA.DESCRIPTION, " +
          " XA.UNIQUE_KEY, " +
          " XA.VIRTUAL_SERVER" +
          " FROM XY_ROLE_ABILITIES XRA, XY_ABILITIES XA " +
          "WHERE XRA.ABILITY_ID = XA.ABILITY_ID " +
          "AND XRA.ROLE_ID = ? ");
      l_stmt.setInt(1,p_roleID);
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset   != null) l_rset.close();
        if (l_stmt   != null) l_stmt.close();
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("RoleSql:117",l_sqe);
    }
  }

  /**
   * Returns only the PRINCIPAL_ID values linked to the role; an unknown role gives an empty
   * result.
   */
  public JDBCResultSetWrapper getRolePrincipals(JDBCConnection p_dbcon, int p_roleID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      l_stmt = p_dbcon.prepareStatement(
          "SELECT PRINCIPAL_ID" +
          " FROM XY_ROLE_PRINCIPALS " +
          " WHERE ROLE_ID = ? ");
      l_stmt.setInt(1,p_roleID);
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset   != null) l_rset.close();
        if (l_stmt   != null) l_stmt.close();
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("RoleSql:136",l_sqe);
    }
  }

  /**
   * Returns 1 when the role was updated and 0 when no role has this ID or another role on the
   * given virtual server already uses the new name. The role's own VIRTUAL_SERVER column is
   * neither changed nor matched in the outer WHERE.
   */
  public int updateRole(JDBCConnection p_dbcon, int p_id, String p_name, String p_description, boolean p_writeable, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;
    int l_result = 0;

    try
    {
      try
      {
          // updates only when no other role on the virtual server has the new name
          l_stmt = p_dbcon.prepareStatement(
              "UPDATE XY_ROLES SET  ROLE_NAME = ?, " +
              " DESCRIPTION = ?, " +
              " PROTECTED_FLAG = ? " +
              " WHERE " +
              " ROLE_ID = ? " +
              " AND NOT EXISTS " +
              " (SELECT 1 FROM XY_ROLES  " + 
              " WHERE ROLE_NAME = ?  " + 
              " AND VIRTUAL_SERVER = ? " +
              " AND ROLE_ID != ? ) ");
          ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_name);
          ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_description);
          // As in create, true is stored as "Y" in PROTECTED_FLAG.
          l_stmt.setString(3,(p_writeable ? "Y":"N"));
          l_stmt.setInt(4,p_id);
          ((JDBCPreparedStatement)l_stmt).setUTF8String(5,p_name);
          l_stmt.setInt(6,p_virtualServer);
          // Excluding the role's own ID lets it keep its current name, e.g. role 5 saving "Ops"
          // unchanged finds no other "Ops" and is updated.
          l_stmt.setInt(7,p_id);
          
          l_result = l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:63",l_sqe);
    }

    return l_result;
  }

  /**
   * Inserts one role-to-ability link with no prior existence check, so a duplicate pair is
   * accepted or rejected only by the database.
   */
  public void setAbility(JDBCConnection p_dbcon, int p_roleID, int p_abilityID) throws InternalException{
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement(
            "INSERT INTO XY_ROLE_ABILITIES (" +
            "ROLE_ID, " +
            "ABILITY_ID) " +
            " VALUES (?, ?) ");
        l_stmt.setInt(1,p_roleID);
        l_stmt.setInt(2,p_abilityID);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:82",l_sqe);
    }
  }

  /**
   * Removes one role-to-ability link; the row count is ignored, so removing a link that does not
   * exist is not an error.
   */
  public void clearAbility(JDBCConnection p_dbcon, int p_roleID, int p_abilityID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLE_ABILITIES WHERE ROLE_ID = ? AND ABILITY_ID = ? ");
        l_stmt.setInt(1,p_roleID);
        l_stmt.setInt(2,p_abilityID);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:99",l_sqe);
    }
  }

  /**
   * Removes every ability link of the role, leaving the role row itself in place.
   */
  public void clearAllAbilities(JDBCConnection p_dbcon, int p_roleID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLE_ABILITIES WHERE ROLE_ID = ? ");
        l_stmt.setInt(1,p_roleID);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:115",l_sqe);
    }
  }

  /**
   * Inserts one role-to-principal link with no prior existence check, so a duplicate pair is
   * accepted or rejected only by the database.
   */
  public void setPrincipal(JDBCConnection p_dbcon, int p_roleID, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement(
            "INSERT INTO XY_ROLE_PRINCIPALS (" +
            "ROLE_ID, " +
            "PRINCIPAL_ID) " +
            " VALUES (?, ?) ");
        l_stmt.setInt(1,p_roleID);
        l_stmt.setInt(2,p_principalID);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:135",l_sqe);
    }
  }

  /**
   * Removes one role-to-principal link; the row count is ignored, so a missing link is not an
   * error.
   */
  public void clearPrincipal(JDBCConnection p_dbcon, int p_roleID, int p_principalID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLE_PRINCIPALS WHERE ROLE_ID = ? AND PRINCIPAL_ID = ? ");
        l_stmt.setInt(1,p_roleID);
        l_stmt.setInt(2,p_principalID);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:152",l_sqe);
    }
  }

  /**
   * Removes every principal link of the role, leaving the role row itself in place.
   */
  public void clearAllPrincipals(JDBCConnection p_dbcon, int p_roleID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLE_PRINCIPALS WHERE ROLE_ID = ? ");
        l_stmt.setInt(1,p_roleID);
        l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:169",l_sqe);
    }
  }

  /**
   * Deletes the role's principal links, then its ability links, then the role row, so rows that
   * refer to the role go first; returns the count from the last delete, which is 0 for an unknown
   * ID.
   */
  public int delete(JDBCConnection p_dbcon, int p_ID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLE_PRINCIPALS WHERE ROLE_ID = ? ");
        l_stmt.setInt(1,p_ID);
        l_stmt.executeUpdate();
        // Each statement is closed and nulled before the variable is reused, so the finally block
        // only closes the one still open and never closes one twice.
        l_stmt.close();
        l_stmt = null;

        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLE_ABILITIES WHERE ROLE_ID = ? ");
        l_stmt.setInt(1,p_ID);
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_ROLES WHERE ROLE_ID = ? ");
        l_stmt.setInt(1,p_ID);
        // Returning from inside the try still runs the finally block, which closes this third
        // statement.
        return l_stmt.executeUpdate();
      }
      finally
      {
        if (l_stmt!=null) l_stmt.close();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("RoleSql:313",l_sqe);
    }
  }
}
