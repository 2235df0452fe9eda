package com.bridelin.storageServer.security.roles.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_ABILITIES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Takes care of all of the SQL operations for abilities.  Executes individual
 * statements and returns all of the results.
 *
 * @see Ability
 * @see AbilityUtil
 */
public class AbilitySql
{

  /**
   * A constant used to identify that a given ability is not vserver-specific
   * and, as such, global abiltiies can will be found when searching for abilites
   * associated with a given virtul server.
   */
  public static final int GLOBAL_ABILITY_VSERVER_ID = -1;

  static {
    ClassVersionCache
      .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/roles/sql/AbilitySql.java#19 $");
  }

  /**
   * Handles the database part of creating an ability.
   *
   * @param p_id Database ID for the new ability
   * @param p_name Name of the new ability
   * @param p_description Description of the new ability
   * @param p_key Unique Key of the new ability
   * @param p_virtualServer The virutal server id (or GLOBAL_ABILITY_VSERVER_ID) of the virtual server
   *        to which the ability is associated.  Nothing is inserted if an ability with the same name
   *        already exists within the given virtual server or, for a non-global ability, as a global ability.
   * @return 0 if the create failed, 1 if the create was successfull
   * @throws InternalException If there was a problem writing to the database
   */
  public int create(JDBCConnection p_dbcon, int p_id, String p_name, String p_description, String p_key, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try {
      try {
	String l_sql = 
	  "INSERT INTO XY_ABILITIES " +
	  "(ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER, UNIQUE_KEY) " +
	  " SELECT  ?, ?, ?, ?, ? FROM BRIDELIN_DUAL " + 
	  "WHERE NOT EXISTS " + 
	  " (SELECT 1 FROM XY_ABILITIES " + 
	  "  WHERE ABILITY_NAME = ? ";

	// if virtual server ID is not set to global, expand statement to
	// search for any abilities for this vserver with same name
	if(p_virtualServer != GLOBAL_ABILITY_VSERVER_ID) {
	  // The name check is scoped to this vserver plus the global set, so a vserver ability may not
	  // reuse a global name; for a global ability the check spans every vserver, so a global name
	  // is refused if any vserver already uses it.
	  l_sql = l_sql + " AND ( VIRTUAL_SERVER = ? \t " +
	    " OR VIRTUAL_SERVER = " + GLOBAL_ABILITY_VSERVER_ID + " )";
	}
	l_sql = l_sql + " )";

	l_stmt = p_dbcon.prepareStatement(l_sql);

	// Parameters 1 to 5 fill the selected row in column order, and parameter 6 is the name again
	// for the NOT EXISTS check, so the name must be bound twice.
	l_stmt.setInt   (1, p_id);
	((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
	((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_description);
	l_stmt.setInt   (4, p_virtualServer);
	l_stmt.setString(5, p_key);

	((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_name);
		
	// bind the vserver parameter only when the statement was expanded above
	if(p_virtualServer != GLOBAL_ABILITY_VSERVER_ID) {
	  // Parameter 7 exists only in the expanded statement; binding it for a global ability would
	  // fail because the statement then has just six placeholders.
	  l_stmt.setInt(7, p_virtualServer);
	}

	// The insert selects one row from BRIDELIN_DUAL only when no clash exists, so the count is 0 on
	// a duplicate name and 1 otherwise; no exception signals the duplicate.
	return l_stmt.executeUpdate();
      } finally {
	if (l_stmt != null) l_stmt.close();
      }
    } catch (SQLException l_sqe) {
      // The text passed is a fixed tag identifying this failure site, not derived from anything;
      // keep each tag distinct enough to trace which statement failed.
      throw new InternalException("AbilitySql:68" , l_sqe);
    }
  }

  /**
   * Handles the database part of updating an ability.
   *
   * @param p_id Database ID for the ability to be updated
   * @param p_name New name of the ability
   * @param p_description New description of the ability
   * @return 0 if the update failed, 1 if the update was successful.
   * @see AbilityUtil#updateAbility
   */
  public int update(JDBCConnection p_dbcon, int p_id, String p_name, String p_description, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try {
      try {
	// The NOT EXISTS excludes the row being updated itself, so renaming an ability to its current
	// name still succeeds. Unlike create, the clash check looks only at the given vserver and not
	// at global abilities.
	l_stmt = p_dbcon.prepareStatement(
	  "UPDATE XY_ABILITIES SET " +
	  " ABILITY_NAME = ?, " +
	  " DESCRIPTION = ? " +
	  " WHERE " + 
	  " ABILITY_ID = ? " + 
	  " AND NOT EXISTS " + 
	  " (SELECT 1 FROM XY_ABILITIES " + 
	  "  WHERE ABILITY_NAME = ? " +
	  "  AND VIRTUAL_SERVER = ? " +
	  " AND ABILITY_ID != ? ) ");

	((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
	((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_description);
	// The ID is bound twice, once to pick the row and once at 6 to exclude that same row from the
	// clash check; both must stay equal.
	l_stmt.setInt   (3, p_id);
	((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_name);
	l_stmt.setInt   (5, p_virtualServer);
	l_stmt.setInt   (6, p_id);
	
	// Returns 0 both when the ID does not exist and when the new name clashes, so a caller cannot
	// tell these apart from the count alone.
	return l_stmt.executeUpdate();
      } finally {
	if (l_stmt != null) l_stmt.close();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("AbilitySql:61" , l_sqe);
    }
  }

  /**
   * Handles the database part of retreiving all of the abilities, within
   * the given virtual server.
   *
   * @param p_virtualServer The virutal server id (or GLOBAL_ABILITY_VSERVER_ID) of the virtual
   *        server within which to search for ability matches.
   * @return All of the abilities
   * @throws InternalException If there was a problem retreiving information from the database
   * @see Ability
   */
  public JDBCResultSetWrapper getAll(JDBCConnection p_dbcon, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // Global abilities are always included alongside the vserver's own; when the given vserver
      // is itself the global ID, both placeholders match the same set.
      l_stmt = p_dbcon.prepareStatement(
	"SELECT " +
	" ABILITY_ID, " +
	" ABILITY_NAME, " +
	" DESCRIPTION, UNIQUE_KEY, " +
	" VIRTUAL_SERVER FROM XY_ABILITIES " +
	"WHERE ( VIRTUAL_SERVER = ? OR VIRTUAL_SERVER = ? ) ");
      l_stmt.setInt(1, p_virtualServer);
      l_stmt.setInt(2, GLOBAL_ABILITY_VSERVER_ID);
 
      // On success the statement and result set stay open and pass to the wrapper, so the caller
      // owns closing them; they are closed here only on failure.
      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      // Close failures during cleanup are swallowed so the original SQL error is the one reported.
      try {
        if (l_rset != null) l_rset.close();
        if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      throw new InternalException("AbilitySql:93" , l_sqe);
    }
  }

  /**
   * Handles the database part of finding the ability with the
   * specified name.
   *
   * @param p_virtualServer The virutal server id (or GLOBAL_ABILITY_VSERVER_ID) of the virtual server
   *        within which to search for ability matches.
   * @throws InternalException If there was a problem retreiving information from the database
   * @see Ability
   */
  public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_name, int p_virtualServer) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // The name may match both a vserver ability and a global ability, so more than one row can
      // come back.
      l_stmt = p_dbcon.prepareStatement(
	"SELECT " +
	" ABILITY_ID, " +
	" DESCRIPTION, " +
	" UNIQUE_KEY, " +
	" VIRTUAL_SERVER FROM XY_ABILITIES WHERE ABILITY_NAME = ? " +
	"AND ( VIRTUAL_SERVER = ? OR VIRTUAL_SERVER = ? ) ");
      ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
      l_stmt.setInt(2, p_virtualServer);
      l_stmt.setInt(3, GLOBAL_ABILITY_VSERVER_ID);
	
      l_rset = l_stmt.executeQuery();
	
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
	if (l_rset != null) l_rset.close();
	if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      throw new InternalException("AbilitySql:147" , l_sqe);
    }
  }

  /**
   * Handles the database part of finding the ability with the
   * specified key.
   *
   * @param p_key Key to locate
   * @throws InternalException If there was a problem retreiving information from the database
   * @see Ability
   */
  public JDBCResultSetWrapper findByKey(JDBCConnection p_dbcon, String p_key) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // The placeholder text for the key comes from the connection, which picks a form suited to
      // the UNIQUE_KEY varchar column for the current database; the key is still bound as
      // parameter 1.
      l_stmt = p_dbcon.prepareStatement(
       "SELECT " +
        " ABILITY_ID," +
        " ABILITY_NAME," +
        " DESCRIPTION," +
        " VIRTUAL_SERVER " +
        "FROM XY_ABILITIES " +
        "WHERE UNIQUE_KEY = " +
       	p_dbcon.getVarcharStmtParam(XY_ABILITIES.UNIQUE_KEY)
       );
      
      // The key is bound as a plain string, unlike names and descriptions, which use the UTF-8
      // setter.
      l_stmt.setString(1, p_key);
      
      l_rset = l_stmt.executeQuery();
      
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
	if (l_rset != null) l_rset.close();
	if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      throw new InternalException("AbilitySql:174" , l_sqe);
    }
  }

  /**
   * Handles the database part of deleting an ability.
   *
   * @param p_id Database ID of the ability to delete
   * @return 1 if the delete was successful, 0 otherwise
   * @see AbilityUtil#deleteAbility
   */
  public int delete(JDBCConnection p_dbcon, int p_id) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try {
      try {
	// Rows in XY_ABILITY_DEPENDS or XY_ROLE_ABILITIES that refer to this ability are not removed
	// here.
	l_stmt = p_dbcon.prepareStatement(
	  "DELETE FROM XY_ABILITIES WHERE ABILITY_ID = ? ");
	l_stmt.setInt(1, p_id);

	// Returns 0 when no ability has this ID.
	return l_stmt.executeUpdate();
      } finally {
	if (l_stmt != null) l_stmt.close();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("AbilitySql:144" , l_sqe);
    }
  }

  /**
   * Handles the database check of whether the given ability is
   * assigned to any role.
   *
   * @param p_abilityID Database ID of the ability to check
   * @return Result set with one row per role assignment of this ability;
   *         empty if it is not assigned to any role
   * @see AbilityUtil#deleteAbility
   */
  public JDBCResultSetWrapper isAssigned(JDBCConnection p_dbcon, int p_abilityID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // Only row existence matters, so a constant is selected; an empty result means the ability
      // is unassigned.
      l_stmt = p_dbcon.prepareStatement(
	"SELECT 'X' FROM  XY_ROLE_ABILITIES  WHERE ABILITY_ID = ? ");
      l_stmt.setInt(1, p_abilityID);
      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
	if (l_rset != null) l_rset.close();
	if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      throw new InternalException("AbilitySql:166" , l_sqe);
    }
  }

  /**
   * Handles the database part of getting all of the principals that
   * have the given ability through a role.
   *
   * @return RecordSet of principal IDs that have the given ability
   * @see AbilityUtil#getPrincipalsWithAbility(Ability)
   */
  public JDBCResultSetWrapper getPrincipalsWithAbility(JDBCConnection p_dbcon, int p_abilityID) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // DISTINCT collapses a principal that holds the ability through several roles into one row.
      l_stmt = p_dbcon.prepareStatement(
	"SELECT DISTINCT XRP.PRINCIPAL_ID FROM XY_ROLE_PRINCIPALS XRP, " + 
	"XY_ROLE_ABILITIES XRA WHERE XRA.ABILITY_ID = ? " + 
	"AND XRP.ROLE_ID = XRA.ROLE_ID ");

      l_stmt.setInt(1, p_abilityID);
      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
	if (l_rset != null) l_rset.close();
	if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      throw new InternalException("AbilitySql:212" , l_sqe);
    }
  }

  /**
   * Handles the database part of recording that one ability depends
   * on another.
   *
   * @param p_abilityID Ability that will acutally be assigned
   * @param p_dependsOnID The ID of the ability that the other depends on.
   * @see AbilityUtil#setDependency
   */
  public void setDependency(JDBCConnection p_dbcon, int p_abilityID, int p_dependsOnID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try {
      try {
	// No duplicate check is made; whether a repeated pair is rejected depends on the table's
	// constraints, and any SQL error surfaces as an InternalException.
	l_stmt = p_dbcon.prepareStatement(
	  "INSERT INTO XY_ABILITY_DEPENDS (ABILITY_ID, DEPENDS_ON_ID) " +
	  " VALUES (?, ?) ");
	l_stmt.setInt(1, p_abilityID);
	l_stmt.setInt(2, p_dependsOnID);

	l_stmt.executeUpdate();
      } finally {
	if (l_stmt != null) l_stmt.close();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("AbilitySql:239" , l_sqe);
    }
  }

  /**
   * Handles the database part of getting all of the dependent abilities
   * for the given ability.  These are the abilities that must
   * be enabled for the user when this ability is enabled.
   *
   * @return RecordSet of the dependent abilities
   * @see AbilityUtil#getDependencies
   */
  public JDBCResultSetWrapper getDependencies(JDBCConnection p_dbcon, int p_ability) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // Follows the link forward: rows where this ability is the dependent, returning the
      // abilities it depends on.
      l_stmt = p_dbcon.prepareStatement(
	"SELECT " +
	" XA.ABILITY_ID, " +
	" XA.ABILITY_NAME, " +
	" XA.DESCRIPTION, " +
	" XA.UNIQUE_KEY, " +
	" XA.VIRTUAL_SERVER " +
	"FROM XY_ABILITIES XA, " +
	"    XY_ABILITY_DEPENDS XD " +
	"WHERE XD.ABILITY_ID = ? AND XD.DEPENDS_ON_ID = XA.ABILITY_ID ");
      l_stmt.setInt(1, p_ability);

      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
	if (l_rset != null) l_rset.close();
	if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      throw new InternalException("AbilitySql:258" , l_sqe);
    }
  }

  /**
   * Handles the database part of getting all of the abilities that -
   * when enabled - depend on this ability.  Basically, this is a
   * reverse dependency.  (getDependencies returns the abilities
   * that must be enabled if this ability is to be enabled;
   * getAbilitiesDependentOnMe returns the abilities that will be
   * enabled if this ability is enabled.)
   *
   * @return RecordSet of the dependent abilities
   * @see AbilityUtil#getAbilitiesDependentOnMe
   */
  public JDBCResultSetWrapper getAbilitiesDependentOnMe(JDBCConnection p_dbcon, int p_ability) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try {
      // Follows the link in reverse: rows where this ability is the one depended on, returning the
      // abilities that need it.
      l_stmt = p_dbcon.prepareStatement(
	"SELECT " +
	" XA.ABILITY_ID, " +
	" XA.ABILITY_NAME, " +
	" XA.DESCRIPTION, " +
	" XA.UNIQUE_KEY, " +
	" XA.VIRTUAL_SERVER " +
	"FROM XY_ABILITIES XA, XY_ABILITY_DEPENDS XD " +
	"WHERE XD.ABILITY_ID = XA.ABILITY_ID AND XD.DEPENDS_ON_ID = ? ");
      l_stmt.setInt(1, p_ability);

      l_rset = l_stmt.executeQuery();

      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    } catch (SQLException l_sqe) {
      try {
	if (l_rset != null) l_rset.close();
	if (l_stmt != null) l_stmt.close();
      } catch (SQLException l_sqe2) {}
      // This tag repeats the one used in getDependencies, so the two failures share a tag.
      throw new InternalException("AbilitySql:258" , l_sqe);
    }
  }

  /**
   * Clears all dependencies set for the given ability.
   *
   * @param p_abilityID Ability for which to clear all dependencies
   * @see AbilityUtil#clearDependencies
   */
  public void clearDependencies(JDBCConnection p_dbcon, int p_abilityID) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try {
      try {
	// Removes only the links where this ability is the dependent; links where other abilities
	// depend on it are kept.
	l_stmt = p_dbcon.prepareStatement(
	  "DELETE FROM XY_ABILITY_DEPENDS WHERE ABILITY_ID = ? ");
	l_stmt.setInt(1, p_abilityID);

	l_stmt.executeUpdate();
      } finally {
	if (l_stmt != null) l_stmt.close();
      }
    } catch (SQLException l_sqe) {
      throw new InternalException("AbilitySql:276" , l_sqe);
    }
  }
}
