package com.bridelin.workflow.security.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.workflow.api.WorkflowException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation class for WorkflowSecurityManager
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/security/sql/WorkflowSecurityManagerSql.java#13 $
 */
public class WorkflowSecurityManagerSql {

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/security/sql/WorkflowSecurityManagerSql.java#13 $");
    }

    public static final String ADMIN_PRIVILEGE = "ADMIN_PRIV";
    public static final String PUBLISHED_PRIVILEGE = "PUBLISHED_PRIV";

    /**
     * Only the known privilege columns may be put into SQL text.
     */
    private static void checkPrivilegeId(String p_privilegeId) throws WorkflowException {
	// Both constants are also column names, and the value is concatenated into SQL text, so only
	// these two strings may pass.
	if (!ADMIN_PRIVILEGE.equals(p_privilegeId) && !PUBLISHED_PRIVILEGE.equals(p_privilegeId)) {
	    throw new WorkflowException(new SQLException("Unknown privilege: " + p_privilegeId));
	}
    }

    /**
     * Get all privileges currently set for a given template for a specific
     * principal
     * 
     * @param p_dbcon
     *            Connection to database
     * @param p_templateId
     *            ID of template
     * @param p_PrincipalId
     *            Principal to check
     * @param p_withGroupMembership
     *            Use group membership when checking on privileges.
     * @return Set of privileges as strings. "PUBLISHED_PRIV" and "ADMIN_PRIV"
     *         are used as the strings denoting the specific privilege.
     * @throws WorkflowException
     *             If error is detected.
     */
    public Set getPrivilegesForTemplate(JDBCConnection p_dbcon, String p_templateId, int p_PrincipalId, boolean p_withGroupMembership) throws WorkflowException {

	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;
	HashSet l_result = new HashSet();

	// Get privileges.
	String l_sqlWithGroupMembershipPartOne = "SELECT PUBLISHED_PRIV, ADMIN_PRIV " + "FROM XY_CACHED_PRINCIPALS " + "LEFT OUTER JOIN XWF_ACLS "
		+ "ON XY_CACHED_PRINCIPALS.ALT_PRINCIPAL_ID = XWF_ACLS.PRINCIPAL_ID " + "WHERE XWF_ACLS.TEMPLATE_ID = ?";

	String l_sqlWithGroupMembershipPartTwo = " AND XY_CACHED_PRINCIPALS.PRINCIPAL_ID = ?";

	String l_sqlNoGroupMembershipPartOne = "SELECT PUBLISHED_PRIV, ADMIN_PRIV " + "FROM XWF_ACLS " + "WHERE TEMPLATE_ID = ?";

	String l_sqlNoGroupMembershipPartTwo = " AND PRINCIPAL_ID = ?";

	try {
	    try {
		if (p_withGroupMembership) {
		    l_stmt = p_dbcon.prepareStatement(l_sqlWithGroupMembershipPartOne + l_sqlWithGroupMembershipPartTwo);
		}
		else {
		    l_stmt = p_dbcon.prepareStatement(l_sqlNoGroupMembershipPartOne + l_sqlNoGroupMembershipPartTwo);
		}

		((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_templateId);
		// Both query variants put the principal ID as the second parameter, so one setInt covers
		// either branch.
		l_stmt.setInt(2, p_PrincipalId);
		l_rset = l_stmt.executeQuery();

		boolean l_notEmpty = false;
		while (l_rset.next()) {
		    l_notEmpty = true;
		    // A NULL privilege column would throw a NullPointerException here, so the columns are
		    // expected to hold Y or N.
		    if (l_rset.getString("PUBLISHED_PRIV").equals("Y")) {
			l_result.add(PUBLISHED_PRIVILEGE);
		    }
		    if (l_rset.getString("ADMIN_PRIV").equals("Y")) {
			l_result.add(ADMIN_PRIVILEGE);
		    }
		}

		// Close statement and result set.
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}

		// No entries found; check whether the template has any entries at all.
		if (!l_notEmpty) {
		    l_stmt = p_dbcon.prepareStatement(l_sqlNoGroupMembershipPartOne);

		    ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_templateId);
		    l_rset = l_stmt.executeQuery();

		    // A template without any entries grants the admin privilege.
		    if (!l_rset.next()) {
			l_result.add(ADMIN_PRIVILEGE);
		    }
		}
	    }
	    finally {
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	}
	catch (SQLException l_sqe) {
	    throw new WorkflowException(l_sqe);
	}

	return l_result;
    }

    /**
     * Set privilege for a specific privilege on a template. If privilege has
     * been set earlier, the privilege is replaced.
     * 
     * @param p_dbcon
     *            Connection to database.
     * @param p_templateId
     *            ID of the template to have a privilege set.
     * @param p_privilegeId
     *            ID for the privilege.
     * @param p_principalId
     *            Principal for whom the privilege is for.
     * @param p_setOrReset
     *            Set this to true if permission is to be set. Reset to unset a
     *            privilege.
     * @throws WorkflowException
     *             Thrown if problem is detected.
     */
    public void setPrivilegeForTemplate(JDBCConnection p_dbcon, String p_templateId, String p_privilegeId, int p_principalId, boolean p_setOrReset) throws WorkflowException {

	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;

	try {
	    try {

		// Check for existing values to modify

		l_stmt = p_dbcon.prepareStatement(
			"SELECT TEMPLATE_ID, PRINCIPAL_ID, PUBLISHED_PRIV, ADMIN_PRIV " + "FROM XWF_ACLS TWFACLS " + "WHERE TWFACLS.TEMPLATE_ID = ? "
				+ "AND TWFACLS.PRINCIPAL_ID = ?");

		((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_templateId);
		l_stmt.setInt(2, p_principalId);
		l_rset = l_stmt.executeQuery();

		// Found it.
		if (l_rset.next()) {

		    // Close statement.
		    l_stmt.close();
		    // The check comes after the existence query, so an unknown privilege for a principal
		    // with no row is not rejected. Instead the insert path stores N for both columns.
		    checkPrivilegeId(p_privilegeId);
		    // Only the named column changes; the other privilege in the existing row keeps its
		    // value.
		    l_stmt = p_dbcon.prepareStatement("UPDATE XWF_ACLS " + "SET " + p_privilegeId + " = ? " + " WHERE" + " TEMPLATE_ID = ?" + " AND PRINCIPAL_ID = ?");
		    ((JDBCPreparedStatement) l_stmt).setString(1, p_setOrReset ? "Y" : "N");
		    ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_templateId);
		    ((JDBCPreparedStatement) l_stmt).setInt(3, p_principalId);
		    l_stmt.executeUpdate();
		}
		else {

		    // Insert new ones
		    // Close statement.
		    l_stmt.close();
		    l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_ACLS (TEMPLATE_ID, PRINCIPAL_ID, PUBLISHED_PRIV, ADMIN_PRIV) " + "VALUES(?, ?, ?, ?)");
		    ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_templateId);
		    ((JDBCPreparedStatement) l_stmt).setInt(2, p_principalId);
		    ((JDBCPreparedStatement) l_stmt).setString(3, p_privilegeId.equals(PUBLISHED_PRIVILEGE) ? (p_setOrReset ? "Y" : "N") : "N");
		    ((JDBCPreparedStatement) l_stmt).setString(4, p_privilegeId.equals(ADMIN_PRIVILEGE) ? (p_setOrReset ? "Y" : "N") : "N");
		    l_stmt.executeUpdate();
		}
	    }
	    finally {
		// Close statement and result set.
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	}
	catch (SQLException l_sqe) {
	    throw new WorkflowException(l_sqe);
	}
    }

    /**
     * Get all templates to which the given principal has the given privilege.
     * 
     * @param p_dbcon
     *            Connection to database
     * @param p_principalId
     *            ID for the given principal.
     * @param p_privilegeId
     *            ID for the given privilege
     * @return String array of ID's for the templates to which the principal has
     *         the given privilege.
     */
    public String[] getAllowedTemplates(JDBCConnection p_dbcon, int p_principalId, String p_privilegeId) throws WorkflowException {

	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;
	ArrayList l_result = new ArrayList();

	checkPrivilegeId(p_privilegeId);

	try {
	    try {
		// Matches the principal directly and through cached group memberships. DISTINCT removes
		// templates reached by more than one path. It reads only the global cache table.
		l_stmt = p_dbcon.prepareStatement("SELECT DISTINCT TEMPLATE_ID " + "FROM XWF_ACLS TWFACLS, XY_CACHED_PRINCIPALS TPRINCS "
			+ "WHERE TWFACLS.PRINCIPAL_ID = TPRINCS.ALT_PRINCIPAL_ID AND " + p_privilegeId + " = 'Y' " + "AND TPRINCS.PRINCIPAL_ID = ?");

		l_stmt.setInt(1, p_principalId);
		l_rset = l_stmt.executeQuery();

		while (l_rset.next()) {
		    l_result.add(l_rset.getString("TEMPLATE_ID"));
		}
	    }
	    finally {
		// Close statement and result set.
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	}
	catch (SQLException l_sqe) {
	    throw new WorkflowException(l_sqe);
	}
	return (String[]) l_result.toArray(new String[l_result.size()]);
    }

    /**
     * Get principals who have any permissions set on the given template.
     * 
     * @param p_dbcon
     *            Connection to database
     * @param p_templateId
     *            ID of template to check.
     * @return Array of the IDs of the principals that have entries on the
     *         given template.
     */
    public int[] getTemplatePrincipals(JDBCConnection p_dbcon, String p_templateId) throws WorkflowException {
	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;
	int[] l_resultArray = null;
	ArrayList l_result = new ArrayList();

	try {
	    try {

		l_stmt = p_dbcon.prepareStatement("SELECT PRINCIPAL_ID " + "FROM XWF_ACLS TWFACLS " + "WHERE TWFACLS.TEMPLATE_ID = ?");
		((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_templateId);
		l_rset = l_stmt.executeQuery();

		while (l_rset.next()) {
		    // The int is autoboxed into the list and then unboxed into the array below.
		    l_result.add(l_rset.getInt("PRINCIPAL_ID"));
		}

		l_resultArray = new int[l_result.size()];
		for (int i = 0; i < l_resultArray.length; i++) {
		    l_resultArray[i] = ((Integer) l_result.get(i)).intValue();
		}

	    }
	    finally {
		// Close statement and result set.
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	}
	catch (SQLException l_sqe) {
	    throw new WorkflowException(l_sqe);
	}
	// Returns an empty array when the template has no entries, and one element per ACL row
	// otherwise.
	return l_resultArray;
    }

    /**
     * Remove all accesses to principal on the given template.
     * 
     * @param p_dbcon
     *            Connection to database
     * @param p_templateId
     *            ID of template to check.
     * @param p_principalId
     *            Principal on which to remove all accesses.
     */

    public void removePrincipalFromTemplate(JDBCConnection p_dbcon, String p_templateId, int p_principalId) throws WorkflowException {
	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;

	try {
	    try {

		// Deleting the last remaining row makes the template open under the no-entries rule in
		// getPrivilegesForTemplate.
		l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_ACLS " + "WHERE TEMPLATE_ID = ? " + "AND PRINCIPAL_ID = ?");
		((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_templateId);
		((JDBCPreparedStatement) l_stmt).setInt(2, p_principalId);
		l_stmt.executeUpdate();
	    }
	    finally {
		// Close statement and result set.
		if (l_rset != null) {
		    l_rset.close();
		    l_rset = null;
		}
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	}
	catch (SQLException l_sqe) {
	    throw new WorkflowException(l_sqe);
	}
    }
}
