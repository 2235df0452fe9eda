/*
 * Converts legacy workflow process definitions stored in the XWF_PROCESS tables into XML approval
 * templates, and writes them to the template header, data and ACL tables over one caller-supplied
 * JDBC connection. migrateTemplate drives the work: for each root definition row it builds an
 * if-step whose condition is an approval step. It fills that approval step's participants from the
 * definition's activities, either as an ordered chain found through getPreconditions and
 * findFirstActivityId or as a parallel set from getAllActivities. It then resolves the owner with
 * getInternalPrincipalID, stores the XML with saveTemplateData, and grants admin and published
 * rights with setPrivilegeForTemplate. Each activity's actor, flags and due days are read into the
 * nested Activity holder. No commit is issued here, so transaction handling stays with the caller.
 */
package com.bridelin.workflow.upgrade;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.webview.workflow.extensions.approval.ApprovalStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.ExtensibleTemplate;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.IfStep;
import com.bridelin.workflow.upgrade.migrate60to70.copy.webview.workflow.extensibility.def.Step;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrateWorkflowTemplates {

	static {
		// Registers this class's source identifier with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/MigrateWorkflowTemplates.java#22 $");
	}

	/**
	 * Cached internal principal id of the no-user placeholder; -1 means it has not been looked up
	 * yet, and only a positive result is ever stored.
	 */
	private int m_noUserId = -1;

	/**
	 * Creates one template for each row the query returns, so a definition that joins to several
	 * ACE or instruction operand rows produces several templates. The connection stays open and is
	 * not committed here; only the statements and result sets opened in this class are closed.
	 */
	public void migrateTemplate(Connection p_dbcon) throws SQLException, WorkflowException, InstallModelException, NoValueException {
		// Selects root, non-deleted definition processes with their ACE name and instructions
		// operand. The owner-progress-notification operand comes in through a left join, so a
		// definition without one still appears, with a null NOTIFICATION. Ordering by label keeps
		// equal labels next to each other, which the duplicate-label counter below relies on.
		PreparedStatement l_stmt = p_dbcon.prepareStatement("SELECT PROCESS.REALID, " + "PROCESS.LABEL, "
				+ "ACE.NAME, " + "OPERAND.INDEXVALUE AS DESCRIPTION, " + "OPERAND_NOTIF.INDEXVALUE AS NOTIFICATION "
				+ "FROM XWF_PROCESS PROCESS " + "INNER JOIN XWF_PROCESS_ACE ACE ON (ACE.ASSIGNEE = PROCESS.REALID) "
				+ "INNER JOIN XWF_OPERAND OPERAND ON (OPERAND.PROCESS = PROCESS.REALID) "
				+ "LEFT JOIN (SELECT TOPER.PROCESS AS  PROCESS, TOPER.INDEXVALUE AS INDEXVALUE "
				+ "           FROM XWF_OPERAND TOPER, XWF_PROCESS TP "
				+ "           WHERE TOPER.PROCESS = TP.REALID " + "           AND TOPER.LABEL= ? "
				+ "AND TP.ISDELETED = ? AND TP.ISROOT = ? " + "           AND TP.ISDEFINITION = ?) OPERAND_NOTIF "
				+ " ON (OPERAND_NOTIF.PROCESS = PROCESS.REALID) "
				+ "WHERE PROCESS.ISDELETED = ? AND PROCESS.ISROOT = ? AND PROCESS.ISDEFINITION = ? "
				+ "AND OPERAND.LABEL = ? " + "ORDER BY PROCESS.LABEL");

		ResultSet l_rs = null;

		try {
			// Parameters 1 to 4 filter the notification subquery and parameters 5 to 8 filter the
			// outer query; both use the same deleted/root/definition flags.
			l_stmt.setString(1, "OWNER_PROGRESS_NOTIFICATION");
			l_stmt.setBoolean(2, false);
			l_stmt.setBoolean(3, true);
			l_stmt.setBoolean(4, true);
			l_stmt.setBoolean(5, false);
			l_stmt.setBoolean(6, true);
			l_stmt.setBoolean(7, true);
			l_stmt.setString(8, "INSTRUCTIONS_OPERAND");
			l_rs = l_stmt.executeQuery();

			// Example: three consecutive rows labelled "Plan" become "Plan", "Plan_1" and
			// "Plan_2"; the next different label resets the counter to 1. A null label is never
			// suffixed, because the null check fails before any comparison.
			String l_lastLabel = "";
			int l_indenticalLabelCounter = 1;
			// Advanced only after a template has been saved, so ids run TEMPLATE_LEGACY_0, _1, …
			// without gaps, because any failure ends the whole run.
			int l_templateId = 0;

			while (l_rs.next()) {
				int l_rootId = l_rs.getInt("REALID");
				String l_label = ServletUtil.httpURISafe2String(l_rs.getString("LABEL"));

				// resolve identical labels by appending a counter
				if (l_label != null && l_label.equals(l_lastLabel)) {
					l_label = l_label + "_" + l_indenticalLabelCounter;
					l_indenticalLabelCounter++;
				}
				else {
					// label of current model differs from last one - reset
					// counter
					l_indenticalLabelCounter = 1;
					l_lastLabel = l_label;
				}

				String l_metadataId = "TEMPLATE_LEGACY_" + l_templateId;
				String l_metadataOwner = l_rs.getString("NAME");
				String l_metadataDescription = l_rs.getString("DESCRIPTION");
				String l_metadataLabel = l_label;

				// create the template
				ExtensibleTemplate l_def = new ExtensibleTemplate(null);

				// set notifications flag
				boolean l_sendNotification = false;
				// Only the exact string "true" turns notifications on; null or any other value
				// leaves them off.
				String l_sendNotificationString = l_rs.getString("NOTIFICATION");
				if (l_sendNotificationString != null && l_sendNotificationString.equals("true"))
					l_sendNotification = true;
				l_def.setNotificationsFlag(l_sendNotification);

				l_def.setNotificationsTo(ExtensibleTemplate.OwnerType.PROCESS_SUBMITTER);
				l_def.setSubmitterAdmins(true);

				// if
				// --------------------------------------------------------

				IfStep l_if = new IfStep(null);
				// Builds the shape if (approval) then no-op else restart-or-abort. The approval
				// step's data is configured further down, before saveToXml serializes the
				// template.
				l_def.getRoot().appendStep(l_if);

				// approval step
				Step l_approvalStep = new Step("com.bridelin.webview.workflow.extensions.approval.ApprovalStep", null);
				ApprovalStep l_approval = (ApprovalStep) l_approvalStep.getStepData();
				l_if.getConditions().appendStep(l_approvalStep);

				// then: no op step
				Step l_noopStep = new Step("com.bridelin.webview.workflow.extensibility.def.NoopStep", null);
				l_if.getThen().appendStep(l_noopStep);

				// else:
				// --------------------------------------------------------

				Step l_restartOrAbortStep = new Step("com.bridelin.webview.workflow.extensions.control.RestartOrAbortStep",
						null);
				l_if.getElse().appendStep(l_restartOrAbortStep);

				// get the preconditions
				// check, if there are preCondtions
				Map l_nextActivity = getPreconditions(l_rootId, p_dbcon);

				// A non-empty map means activities are chained by preconditions, so participants
				// are added sequentially in chain order; otherwise every activity becomes a
				// parallel participant.
				if (l_nextActivity.size() != 0) {
					// templates contains more per precondition handled
					// activities

					// find activity without precondition
					int l_currentActivity = findFirstActivityId(l_rootId, p_dbcon);
					l_approval.setParallel(false);

					// Running total of due days: chained activities with 2, 3 and 5 due days are
					// added with 2, 5 and 10.
					int l_dueDays = 0;

					// use all preconditions after the first activity
					// and add as participants
					for (int i = 0; i < l_nextActivity.size() + 1; i++) {
						Activity l_act = getActivityByRealId(l_currentActivity, p_dbcon);

						l_dueDays += l_act.getDueDays();
						l_approval.addParticipant(l_act.getActorValue(), l_act.isMandatory(), l_act.isReview(), l_dueDays);

						// Looks up the current activity id as a map key; the stored value becomes
						// the next activity. When there is no entry, the current activity stays
						// the same for the next pass.
						Object l_id = l_nextActivity.get(String.valueOf(l_currentActivity));
						// if an entry has been found, fetch it's value
						if (l_id != null) {
							l_currentActivity = ((Integer) l_id).intValue();
						}
					}
				}
				else {
					// template contains no preconditions
					l_approval.setParallel(true);

					// Without preconditions each participant keeps its own due days, with no
					// running sum.
					List l_activities = getAllActivities(l_rootId, p_dbcon);
					for (int i = 0; i < l_activities.size(); i++) {
						int l_activity = ((Integer) l_activities.get(i)).intValue();
						Activity l_act = getActivityByRealId(l_activity, p_dbcon);
						l_approval.addParticipant(l_act.getActorValue(), l_act.isMandatory(), l_act.isReview(), l_act.getDueDays());
					}
				}

				// save template to db
				try {
					// Falls back to the no-user principal when the owner name is unknown;
					// InternalException from that lookup or from XML serialization is rethrown as
					// WorkflowException.
					int l_internalPrincipalId = getInternalPrincipalID(p_dbcon, l_metadataOwner);
					saveTemplateData(p_dbcon, l_metadataId, l_metadataLabel, l_metadataDescription,
							l_internalPrincipalId, l_def.saveToXml(true));
					// Called with ADMIN_PRIV first: that call inserts the ACL row with admin Y and
					// published N, and the PUBLISHED_PRIV call then finds the row and updates
					// published to Y.
					setPrivilegeForTemplate(p_dbcon, l_metadataId, "ADMIN_PRIV", l_internalPrincipalId, true);
					setPrivilegeForTemplate(p_dbcon, l_metadataId, "PUBLISHED_PRIV", l_internalPrincipalId, true);

					l_templateId++;
				}
				catch (InternalException ex) {
					throw new WorkflowException(ex);
				}
			}
		}
		finally {
			if (l_rs != null)
				l_rs.close();

			if (l_stmt != null)
				l_stmt.close();
		}
	}

	/**
	 * Reads the ACE name and type, the description, and the TIMER operand of one activity. Only
	 * the first matching row is used by Activity; with no row, an empty Activity with default
	 * values is returned.
	 */
	protected Activity getActivityByRealId(int p_realId, Connection p_dbcon) throws SQLException, WorkflowException, InstallModelException, NoValueException {
		// get information for the activity (participant + mandatory,
		// review and dueindays)
		PreparedStatement l_prepStmt = p_dbcon.prepareStatement("SELECT ACTIVITY.REALID, "
				+ "ACTIVITY.DESCRIPTION, " + "ACE.NAME, " + "OPERAND.INDEXVALUE, " + "ACE.ACE_TYPE "
				+ "FROM XWF_PROCESS_ACE ACE " + "INNER JOIN XWF_PROCESS ACTIVITY ON (ACE.ASSIGNEE = ACTIVITY.REALID) "
				+ "INNER JOIN XWF_OPERAND OPERAND ON (ACTIVITY.REALID = OPERAND.PROCESS) "
				+ "WHERE ACTIVITY.REALID = ? AND OPERAND.LABEL = ?");

		l_prepStmt.setInt(1, p_realId);
		l_prepStmt.setString(2, "TIMER");

		ResultSet l_rsActivity = null;

		try {
			l_rsActivity = l_prepStmt.executeQuery();
			return new Activity(l_rsActivity);
		}
		finally {
			if (l_rsActivity != null)
				l_rsActivity.close();

			if (l_prepStmt != null)
				l_prepStmt.close();
		}
	}

	/**
	 * Returns the first child of the root, skipping the owner activity, that does not carry a
	 * precondition pointing to a sibling. The condition type and state filters match those in
	 * getPreconditions, so the start of the chain is chosen consistently. Returns 0 when no such
	 * child exists.
	 */
	protected int findFirstActivityId(int p_rootId, Connection p_dbcon) throws SQLException, InstallModelException, NoValueException {
		PreparedStatement l_prepStmt = p_dbcon
				.prepareStatement("SELECT XWF_PROCESS.REALID FROM XWF_PROCESS "
						+ "WHERE XWF_PROCESS.PARENT = ? "
						+ "AND XWF_PROCESS.DESCRIPTION <> 'BRIDELIN_WORKFLOW_OWNER_ACTIVITY' "
						+ "AND XWF_PROCESS.REALID "
						+ "NOT IN ( "
						+ "SELECT DISTINCT PRECONDITION.PROCESS FROM XWF_CONDITIONAL_CHANGE PRECONDITION "
						+ "INNER JOIN XWF_PROCESS ACTIVITY ON (PRECONDITION.PROCESS = ACTIVITY.REALID) "
						+ "INNER JOIN XWF_CONDITIONAL_CHANGE AFTER_FINISH_CONDITION ON (PRECONDITION.REALID = AFTER_FINISH_CONDITION.PARENT) "
						+ "WHERE  ACTIVITY.PARENT = ? "
						+ "AND PRECONDITION.PRECONDITION = ? "
						+ "AND AFTER_FINISH_CONDITION.CONDITIONTARGETPROCESS IN (SELECT XWF_PROCESS.REALID FROM XWF_PROCESS WHERE XWF_PROCESS.PARENT = ?) AND AFTER_FINISH_CONDITION.CONDITIONTYPE = 2 AND AFTER_FINISH_CONDITION.CONDITIONTARGETSTATE = 3)");

		// The root id is bound three times: for the outer children, for the activities in the
		// subquery, and for the target siblings.
		l_prepStmt.setInt(1, p_rootId);
		l_prepStmt.setInt(2, p_rootId);
		l_prepStmt.setBoolean(3, true);
		l_prepStmt.setInt(4, p_rootId);

		ResultSet l_rs = null;

		try {
			l_rs = l_prepStmt.executeQuery();
			if (!l_rs.next())
				return 0;

			return l_rs.getInt("REALID");
		}
		finally {
			if (l_rs != null)
				l_rs.close();

			if (l_prepStmt != null)
				l_prepStmt.close();
		}
	}

	/**
	 * Builds a map from condition target process id, as a String, to the Integer id of the process
	 * holding the precondition. migrateTemplate uses it as a "current to next" lookup. A target
	 * seen twice keeps only the last row read.
	 */
	protected Map getPreconditions(int p_rootId, Connection p_dbcon) throws SQLException, InstallModelException, NoValueException {
		PreparedStatement l_prepStmt = p_dbcon.prepareStatement("SELECT DISTINCT "
				+ "PRECONDITION.PROCESS, AFTER_FINISH_CONDITION.CONDITIONTARGETPROCESS "
				+ "FROM XWF_CONDITIONAL_CHANGE PRECONDITION "
				+ "INNER JOIN XWF_PROCESS ACTIVITY ON (PRECONDITION.PROCESS = ACTIVITY.REALID) "
				+ "INNER JOIN XWF_CONDITIONAL_CHANGE AFTER_FINISH_CONDITION ON (PRECONDITION.REALID = AFTER_FINISH_CONDITION.PARENT) "
				+ "WHERE ACTIVITY.PARENT = ? " + "AND PRECONDITION.PRECONDITION = ? "
				+ "AND AFTER_FINISH_CONDITION.CONDITIONTARGETPROCESS "
				+ "IN (SELECT XWF_PROCESS.REALID FROM XWF_PROCESS WHERE XWF_PROCESS.PARENT = ?) "
				+ "AND AFTER_FINISH_CONDITION.CONDITIONTYPE = 2 "
				+ "AND AFTER_FINISH_CONDITION.CONDITIONTARGETSTATE = 3");

		l_prepStmt.setInt(1, p_rootId);
		l_prepStmt.setBoolean(2, true);
		l_prepStmt.setInt(3, p_rootId);

		// String keys are required because migrateTemplate looks entries up with String.valueOf.
		Map l_nextActivity = new HashMap();
		ResultSet l_rs = null;

		try {
			l_rs = l_prepStmt.executeQuery();
			while (l_rs.next()) {
				l_nextActivity.put(String.valueOf(l_rs.getInt("CONDITIONTARGETPROCESS")), Integer.valueOf(l_rs
						.getInt("PROCESS")));
			}
		}
		finally {
			if (l_rs != null)
				l_rs.close();

			if (l_prepStmt != null)
				l_prepStmt.close();
		}

		return l_nextActivity;
	}

	/**
	 * Returns the Integer ids of all children of the root except the owner activity, in whatever
	 * order the database yields them, since the query has no ORDER BY.
	 */
	protected List getAllActivities(int p_rootId, Connection p_dbcon) throws SQLException, InstallModelException, NoValueException {
		List l_activities = new ArrayList();
		PreparedStatement l_stmt = null;

		ResultSet l_rs = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT REALID FROM XWF_PROCESS "
					+ "WHERE XWF_PROCESS.PARENT = ? "
					+ "AND XWF_PROCESS.DESCRIPTION <> 'BRIDELIN_WORKFLOW_OWNER_ACTIVITY'");

			l_stmt.setInt(1, p_rootId);

			l_rs = l_stmt.executeQuery();
			while (l_rs.next()) {
				int l_activityId = l_rs.getInt("REALID");
				l_activities.add(Integer.valueOf(l_activityId));
			}
		}
		finally {
			if (l_rs != null)
				l_rs.close();

			if (l_stmt != null)
				l_stmt.close();
		}

		return l_activities;
	}

	/**
	 * The cache check means the lookup query runs at most once per instance after a successful
	 * hit. If the placeholder principal is missing, InternalException is thrown every time.
	 */
	protected int getNoUserInternalPrincipalId(Connection p_dbcon) throws SQLException, InternalException {
		if (m_noUserId > 0)
			return m_noUserId;

		PreparedStatement l_stmt = null;
		ResultSet l_rs = null;

		try {
			// Let's do a quick lookup
			l_stmt = p_dbcon.prepareStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? ");

			setUTF8String(l_stmt, 1, "NO_USER@PUBLIC");

			l_rs = l_stmt.executeQuery();
			if (l_rs.next()) {
				m_noUserId = l_rs.getInt("INTERNAL_PRINCIPAL_ID");
				return m_noUserId;
			}
		}
		finally {
			if (l_rs != null)
				l_rs.close();

			if (l_stmt != null)
				l_stmt.close();
		}

		throw new InternalException("NO_USER internal principal ID could not be found");
	}

	/**
	 * Returns the id from the first matching lookup row, or the no-user placeholder id when the
	 * principal name has no row.
	 */
	protected int getInternalPrincipalID(Connection p_dbcon, String p_principalID) throws InternalException,
			SQLException, InstallModelException, NoValueException {
		PreparedStatement l_stmt = null;
		ResultSet l_rs = null;

		try {
			// Let's do a quick lookup
			l_stmt = p_dbcon.prepareStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? ");

			setUTF8String(l_stmt, 1, p_principalID);

			l_rs = l_stmt.executeQuery();
			if (l_rs.next())
				return l_rs.getInt("INTERNAL_PRINCIPAL_ID");
		}
		finally {
			if (l_rs != null)
				l_rs.close();

			if (l_stmt != null)
				l_stmt.close();
		}

		// not found, let's return the no user placeholder
		return getNoUserInternalPrincipalId(p_dbcon);
	}

	/**
	 * Replaces any existing template with the same id: data rows are deleted, then the header,
	 * then a new header is inserted, followed by the data pieces numbered from 1.
	 */
	protected void saveTemplateData(Connection p_dbcon, String l_metadataId, String l_metadataLabel,
			String l_metadataDescription, int p_internalPrincipalId, String l_templateData) throws SQLException, InstallModelException, NoValueException {
		// Template data is saved in pieces of at most 900 characters
		int l_xmlDataLength = (l_templateData.length() / 900) + ((l_templateData.length() % 900 > 0) ? 1 : 0);
		String[] l_xmlData = new String[l_xmlDataLength];

		for (int i = 0; i < l_xmlData.length; i++) {
			// Each pass cuts up to 900 characters off the front of the remaining string; the last
			// pass takes whatever is left.
			int l_endIndex = l_templateData.length() > 900 ? 900 : l_templateData.length();
			l_xmlData[i] = l_templateData.substring(0, l_endIndex);
			l_templateData = l_templateData.substring(l_endIndex);
		}

		PreparedStatement l_stmt = null;

		try {
			// kill all template data
			l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_DATA WHERE TEMPLATE_ID = ?");

			setUTF8String(l_stmt, 1, l_metadataId);
			l_stmt.executeUpdate();

			l_stmt.close();
			l_stmt = null;

			// kill template headers
			l_stmt = p_dbcon.prepareStatement("DELETE FROM XWF_DOCFLOW_TEMPLATE_HEADER  WHERE TEMPLATE_ID = ?");

			setUTF8String(l_stmt, 1, l_metadataId);
			l_stmt.executeUpdate();

			l_stmt.close();
			l_stmt = null;

			// insert a new template
			l_stmt = p_dbcon
					.prepareStatement("INSERT INTO XWF_DOCFLOW_TEMPLATE_HEADER "
							+ "(TEMPLATE_ID, LABEL, DESCRIPTION, OWNER, LAST_MODIFIED, MODIFIED_BY, SHIPPED_BY_BRIDELIN) "
							+ "VALUES (?, ?, ?, ?, ?, ?, ?)");

			setUTF8String(l_stmt, 1, l_metadataId);
			setUTF8String(l_stmt, 2, l_metadataLabel);
			setUTF8String(l_stmt, 3, l_metadataDescription);
			l_stmt.setInt(4, p_internalPrincipalId);
			// The owner also becomes the modifier, with the current time, and the shipped flag is
			// false for migrated templates.
			l_stmt.setTimestamp(5, new Timestamp(new Date().getTime()));
			l_stmt.setInt(6, p_internalPrincipalId);
			l_stmt.setBoolean(7, false);
			l_stmt.executeUpdate();

			l_stmt.close();
			l_stmt = null;

			// Insert template data
			l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_DOCFLOW_TEMPLATE_DATA "
					+ "(TEMPLATE_ID, TEMPLATE_DATA , TEMPLATE_ORDER) " + "VALUES (?, ?, ?)");

			// One prepared insert is reused for every piece; TEMPLATE_ORDER records the piece
			// sequence so the XML can be reassembled in order.
			for (int i = 0; i < l_xmlData.length; i++) {
				setUTF8String(l_stmt, 1, l_metadataId);
				setUTF8String(l_stmt, 2, l_xmlData[i]);
				l_stmt.setInt(3, (i + 1));

				l_stmt.executeUpdate();
			}

			l_stmt.close();
			l_stmt = null;
		}
		finally {
			if (l_stmt != null)
				l_stmt.close();
		}
	}

	/**
	 * Sets one privilege column to Y or N for a template/principal pair. p_privilegeId is placed
	 * directly into the UPDATE text as a column name, so it has to be ADMIN_PRIV or
	 * PUBLISHED_PRIV. On insert, any other value leaves both columns N.
	 */
	protected void setPrivilegeForTemplate(Connection p_dbcon, String p_templateId, String p_privilegeId,
			int p_principalId, boolean p_setOrReset) throws SQLException, InstallModelException, NoValueException {
		PreparedStatement l_stmt = null;

		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon
					.prepareStatement("SELECT TEMPLATE_ID, PRINCIPAL_ID, PUBLISHED_PRIV, ADMIN_PRIV "
							+ "FROM XWF_ACLS TWFACLS " + "WHERE TWFACLS.TEMPLATE_ID = ? "
							+ "AND TWFACLS.PRINCIPAL_ID = ?");

			l_stmt.setString(1, p_templateId);
			l_stmt.setInt(2, p_principalId);

			l_rset = l_stmt.executeQuery();

			// An existing row is updated only in the named column, so a privilege set by an
			// earlier call is kept.
			if (l_rset.next()) {
				// Privileges already set - update them
				l_stmt.close();
				l_stmt = null;

				// Update template's priviledges
				l_stmt = p_dbcon.prepareStatement("UPDATE XWF_ACLS SET " + p_privilegeId + " = ? "
						+ " WHERE" + " TEMPLATE_ID = ?" + " AND PRINCIPAL_ID = ?");

				setUTF8String(l_stmt, 1, (p_setOrReset ? "Y" : "N"));
				setUTF8String(l_stmt, 2, p_templateId);
				l_stmt.setInt(3, p_principalId);
				l_stmt.executeUpdate();
			}
			else {
				// Add entry to XWF_ACLS with given privileges
				l_stmt.close();
				l_stmt = null;

				// insert the template_id, principal_id and the privilege
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XWF_ACLS "
						+ "(TEMPLATE_ID, PRINCIPAL_ID, PUBLISHED_PRIV, ADMIN_PRIV) " + "VALUES(?, ?, ?, ?)");

				setUTF8String(l_stmt, 1, p_templateId);
				l_stmt.setInt(2, p_principalId);
				setUTF8String(l_stmt, 3, p_privilegeId.equals("PUBLISHED_PRIV") ? (p_setOrReset ? "Y" : "N")
						: "N");
				setUTF8String(l_stmt, 4, p_privilegeId.equals("ADMIN_PRIV") ? (p_setOrReset ? "Y" : "N") : "N");
				l_stmt.executeUpdate();
			}
		}
		finally {
			if (l_rset != null)
				l_rset.close();

			if (l_stmt != null)
				l_stmt.close();
		}
	}

	/**
	 * Delegates straight to setString; all string binds in this class go through it.
	 */
	protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
		p_stmt.setString(p_parameterIndex, p_String);
	}

	/**
	 * Participant data for one activity. When the constructor's result set is null or empty, the
	 * actor stays null and the flags, false, and the due days, 0, keep their defaults.
	 */
	static class Activity {

		private ActorValue actorValue;
		private boolean mandatory;
		private boolean review;
		private int dueDays;

		/**
		 * Advances the result set once and reads only that first row; any later rows are ignored.
		 */
		Activity(ResultSet p_rs) throws SQLException, WorkflowException {
			if (p_rs != null && p_rs.next()) {
				String label = p_rs.getString("DESCRIPTION");
				setMandatory(label);
				setReview(label);

				String name = p_rs.getString("NAME");
				int ace_type = p_rs.getInt("ACE_TYPE");
				setActorValue(name, ace_type);

				setDueDays(p_rs.getInt("INDEXVALUE"));
			}
		}

		ActorValue getActorValue() {
			return actorValue;
		}

		void setActorValue(ActorValue actorValue) {
			this.actorValue = actorValue;
		}

		/**
		 * ACE type 3 maps to a user actor, 4 to an ability and 5 to a group; any other type throws
		 * WorkflowException, which aborts the migration.
		 */
		void setActorValue(String p_value, int p_type) throws WorkflowException {
			switch (p_type) {
				case 3:
					actorValue = ValueFactory.createActorValue(p_value, "USER");
					break;
				case 4:
					actorValue = ValueFactory.createActorValue(p_value, "ABILITY");
					break;
				case 5:
					actorValue = ValueFactory.createActorValue(p_value, "GROUP");
					break;
				default:
					throw new WorkflowException("Invalid ACE_TYPE encountered in XWFN_PROCES_ACE table");
			}
		}

		boolean isMandatory() {
			return mandatory;
		}

		void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}

		/**
		 * An activity is mandatory when its description contains MANDATORY anywhere,
		 * case-sensitively. A null description leaves the current value unchanged.
		 */
		void setMandatory(String p_label) {
			if (p_label != null)
				mandatory = p_label.indexOf("MANDATORY") != -1;
		}

		boolean isReview() {
			return review;
		}

		void setReview(boolean review) {
			this.review = review;
		}

		/**
		 * Uses the same substring rule with REVIEW, so a description containing both words sets
		 * both flags.
		 */
		void setReview(String p_label) {
			if (p_label != null)
				review = p_label.indexOf("REVIEW") != -1;
		}

		int getDueDays() {
			return dueDays;
		}

		/**
		 * A negative due-day value, for example -1, is stored as 999; zero and positive values are
		 * kept as they are.
		 */
		void setDueDays(int p_dueDays) {
			this.dueDays = p_dueDays;
			if (dueDays < 0)
				dueDays = 999;
		}
	}
}
