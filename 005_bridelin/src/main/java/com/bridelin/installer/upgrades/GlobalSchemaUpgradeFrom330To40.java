/*
 * Upgrades a global schema database from release 3.3.0 to 4.0 over a single JDBC connection.
 * upgrade(...) first makes sure a restart table exists. Only when the stored version is 3.3.0 does
 * it run a fixed chain of stepNN methods. Each step is guarded by isStep and recorded by setStep
 * in that table, so a rerun after a failure skips the steps that already finished. The steps build
 * tables and indexes through the TableHandler, run sequence SQL taken from the installer, add
 * default server-group parameters, rebuild XY_FILE_SYSTEMS by renaming it and copying its rows,
 * and store the license. Chained version checks then advance the stored version, a post hook runs,
 * and the connection is committed.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.engine.LegacyGlobalSchemaUpgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.license.LicenseKey;
import com.bridelin.license.LicenseManager;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LDAP_DOMAINS;
import com.bridelin.storageServer.tables.XY_MANAGER;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * isStep, setStep, isCurrentVersion, setCurrentVersion, both hooks and the step-kind constants
 * such as CREATE_TABLE and ADD_PARAM are not declared here. They come from the
 * LegacyGlobalSchemaUpgrade hierarchy this class extends.
 */
public abstract class GlobalSchemaUpgradeFrom330To40 extends LegacyGlobalSchemaUpgrade
{

/**
 * Runs once when the class is loaded and registers a fixed header string with ClassVersionCache.
 */
static
{
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
}

	/**
	 * Name of the table that records finished steps. step10 creates it in lower case with a single
	 * text column, step, and getRestartTableName hands the same name to callers.
	 */
	protected static final String RESTART_TABLE = "V330_UPGRADE_RESTART";

	public GlobalSchemaUpgradeFrom330To40(final ProgressAnnouncer p_announcer)
	{
		super(p_announcer);
	}

	/**
	 * Entry point that works from the schema info alone: it takes the connection out of the info
	 * object, runs the full upgrade on it, then commits.
	 */
	public void upgrade(final GlobalSchemaInfo p_dbInfo) throws BridelinException
	{
		// p_dbInfo must really be a DatabaseInfoImpl; any other GlobalSchemaInfo fails this cast
		// with a ClassCastException before any SQL runs.
		final Connection l_conn = ((DatabaseInfoImpl)p_dbInfo).getConnection();
		this.upgrade(p_dbInfo, l_conn);
		// The inner upgrade has already committed on success. This commit is on the same
		// connection, and an SQLException from it is rethrown as InstallModelException.
		try { l_conn.commit(); }
		catch (final SQLException l_e) { throw new InstallModelException("GlobalSchemaUpgradeFrom330To40:64", l_e); }
	}

	/**
	 * Drives the whole 3.3.0 to 4.0 migration on p_dbcon. Steps run in the order written, because
	 * later ones depend on earlier ones, for example the file-system copy needs the renamed table.
	 * Any SQLException, whether from a step, a hook or closing statements, becomes an
	 * InstallModelException. InstallModelException and NoValueException thrown by steps pass
	 * through unchanged.
	 */
	public void upgrade(final GlobalSchemaInfo p_dbInfo, final Connection p_dbcon) throws InstallModelException, NoValueException
	{
		try
		{
			// Neither l_pstmt nor l_rset is ever assigned in this method. Both are handed to the
			// hooks and to two steps as null, and the finally block closes them only if non-null.
			PreparedStatement l_pstmt = null;
			ResultSet l_rset = null;
			// One Statement is shared by every step that runs SQL text; it stays open for the
			// whole chain and is closed in the finally block.
			Statement l_regStmt = p_dbcon.createStatement();
			String l_step = null;
			// The table handler turns table and index descriptions such as XY_MANAGER into the
			// CREATE, CREATE INDEX and DROP statements executed by the DDL steps.
			final TableHandler l_tableHandler = ((DatabaseInfoImpl)p_dbInfo).getTableHandler();
			try
			{
				// The pre hook runs before the restart table is created and before the version is
				// checked, so it sees the database exactly as it was handed in.
				preupgradehook(p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo);
				// step10 is not guarded by isStep: it must run first on every call so that the
				// restart table exists before any isStep or setStep touches it.
				step10(l_regStmt, p_dbcon);
				// Gate for the main chain. A database at any other version skips every guarded
				// step below and only reaches the version checks that follow.
				if (isCurrentVersion(3,3,0, p_dbcon, p_dbInfo))
				{
					// Pattern used by each block below: isStep tells whether this name was already
					// recorded. If it was not, the step runs, and setStep is called only after the
					// step returns normally. A step that throws is therefore not recorded and runs
					// again on the next attempt. The kind constant and object name passed to
					// setStep travel with the step name.
					l_step = "G4.0C_20";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step20(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, "XY_MANAGER");
					}

					l_step = "G4.0C_30";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						// A missing or invalid license makes step30 throw NotReadyException.
						// G4.0C_30 stays unrecorded and the rest of the chain does not run on this
						// call.
						step30(p_dbInfo, p_dbcon);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_MANAGER");
					}

					l_step = "G4.0C_40";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step40(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XYF_COMMENTS");
					}

					l_step = "G4.0C_50";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step50(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, "XY_ACL_CFG");
					}

					l_step = "G4.0C_60";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step60(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_LDAP_DOMAINS");
					}

					l_step = "G4.0C_70";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step70(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_HOME_CFG");
					}

					l_step = "G4.0C_80";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step80(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_DIR_CFG");
					}

					l_step = "G4.0C_160";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step160(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.AppUserDN");
					}

					l_step = "G4.0C_170";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step170(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.AppPassword");
					}

					l_step = "G4.0C_260";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step260(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.ObjectClassAttrName");
					}

					l_step = "G4.0C_270";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step270(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserObjectClassAttrValue");
					}

					l_step = "G4.0C_280";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step280(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.GroupObjectClassAttrValue");
					}

					l_step = "G4.0C_310";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step310(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.GroupMemberAttrName");
					}

					l_step = "G4.0C_320";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step320(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.Type");
					}

					l_step = "G4.0C_330";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step330(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.SearchTimeLimit");
					}

					l_step = "G4.0C_340";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step340(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.GroupDisplayNameAttrName");
					}

					l_step = "G4.0C_400";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step400(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, "XY_NOTIFICATIONS");
					}

					l_step = "G4.0C_410";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step410(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add the sequence for Notification IDs");
					}

					l_step = "G4.0C_420";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step420(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add the sequence for Subscription IDs");
					}

					// step430 adds DISPLAY_NAME to the 3.3.0 XY_FILE_SYSTEMS before step500
					// renames that table. step530 then reads DISPLAY_NAME from the renamed copy,
					// so this order must be kept.
					l_step = "G4.0C_430";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step430(l_regStmt);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_FILE_SYSTEMS");
					}

					l_step = "G4.0C_440";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step440(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.NotificationsEnabled");
					}

					l_step = "G4.0C_450";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step450(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.NotificationsEmailSender");
					}

					l_step = "G4.0C_460";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step460(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.NotificationsPerResourceDelay");
					}

					l_step = "G4.0C_470";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step470(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.SubscriptionsDefaultExpiration");
					}

					l_step = "G4.0C_480";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step480(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add the sequence for Subscription groups");
					}

					l_step = "G4.0C_490";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step490(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_INDEX,
								new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N1"});
					}

					// Steps 500 through 540 rebuild XY_FILE_SYSTEMS. The old table is renamed to
					// V330_XY_FILE_SYSTEMS, then its unique index is renamed, a new table is
					// created, the rows are copied across, and the unique index is created on the
					// new table.
					l_step = "G4.0C_500";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step500(l_regStmt, p_dbcon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_FILE_SYSTEMS");
					}

					// Renaming the old index frees the name XY_FILE_SYSTEMS_U1, which step540 then
					// needs for the index on the new table.
					l_step = "G4.0C_510";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step510(l_regStmt, p_dbcon, l_pstmt);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX,
								new String[]{"XY_FILE_SYSTEMS", "XY_FILE_SYSTEMS_U1"});
					}

					l_step = "G4.0C_520";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step520(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_FILE_SYSTEMS");
					}

					// Must follow step520, which creates the target table, and must precede
					// step540, so that the unique index is built over the copied rows.
					l_step = "G4.0C_530";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step530(l_regStmt);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_FILE_SYSTEMS");
					}

					l_step = "G4.0C_540";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step540(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX,
								new String[]{"XY_FILE_SYSTEMS", "XY_FILE_SYSTEMS_U1"});
					}

					l_step = "G4.0C_550";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step550(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, "XY_LDAP_DOMAINS");
					}

					l_step = "G4.0C_560";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step560(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, "XY_USER_TEMPLATE");
					}

					l_step = "G4.0C_570";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step570(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, "XY_DIR_CFG");
					}

					l_step = "G4.0C_650";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step650(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Log.NotificationsTrace");
					}

					l_step = "G4.0C_660";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step660(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.SubscriptionsReportOffset");
					}

					l_step = "G4.0C_670";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step670(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.WebUI.WebUIEnabled");
					}

					l_step = "G4.0C_680";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step680(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Log.VirusScanTrace");
					}

					l_step = "G4.0C_700";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step700(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.VirusScan.Class");
					}

					l_step = "G4.0C_720";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step720(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.VirusScan.MaxSimultaneous");
					}

					l_step = "G4.0C_740";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step740(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.SubscriptionsReportFrequency");
					}

					l_step = "G4.0C_750";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step750(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.MemberOfInclusiveFlag");
					}

					l_step = "G4.0C_790";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step790(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.SearchType");
					}

					l_step = "G4.0C_810";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step810(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add size offset sequence");
					}

					// step820 adds primary_flag and step830 fills it with 'N' on every existing
					// alias row. Two separate restart entries let a rerun resume between the two.
					l_step = "G4.0C_820";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step820(l_regStmt);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_NETWORK_ADDRESS_ALIASES");
					}

					l_step = "G4.0C_830";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step830(l_regStmt);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_NETWORK_ADDRESS_ALIASES");
					}

					l_step = "G4.0C_840";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step840(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Internal.MaxPrincipalSearchResults");
					}

					l_step = "G4.0C_850";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step850(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.Ldap.Enabled");
					}

					l_step = "G4.0C_860";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step860(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add xyf_urls sequence");
					}

					l_step = "G4.0C_870";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step870(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add xy_file_systems sequence");
					}

					// Steps 880 to 910 drop IDG_SESSIONS, create it again and add its two unique
					// indexes. Any session rows present before the upgrade are not carried over.
					l_step = "G4.0C_880";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step880(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "IDG_SESSIONS");
					}

					l_step = "G4.0C_890";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step890(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "IDG_SESSIONS");
					}

					l_step = "G4.0C_900";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step900(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_INDEX,
								new String[]{"IDG_SESSIONS", "IDG_SESSIONS_U1"});
					}

					l_step = "G4.0C_910";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step910(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_INDEX,
								new String[]{"IDG_SESSIONS", "IDG_SESSIONS_U2"});
					}

					l_step = "G4.0C_920";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step920(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "add the sequence for the deliverer");
					}

					// This group uses one prefix plus a numeric suffix. For example G4.0C_1000_
					// plus "3" gives the restart entry G4.0C_1000_3, which belongs to step1020, so
					// each of the seven parameter steps is still recorded on its own.
					l_step = "G4.0C_1000_";
					if (!isStep(RESTART_TABLE, l_step+"1", p_dbcon))
					{
						step1000(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"1", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UseridAttributeName");
					}

					if (!isStep(RESTART_TABLE, l_step+"2", p_dbcon))
					{
						step1010(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"2", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserDisplaynameAttributeName");
					}

					if (!isStep(RESTART_TABLE, l_step+"3", p_dbcon))
					{
						step1020(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"3", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserEmailAttributeName");
					}

					if (!isStep(RESTART_TABLE, l_step+"4", p_dbcon))
					{
						step1030(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"4", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserLanguageAttributeName");
					}

					if (!isStep(RESTART_TABLE, l_step+"5", p_dbcon))
					{
						step1040(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"5", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserTimezoneAttributeName");
					}

					if (!isStep(RESTART_TABLE, l_step+"6", p_dbcon))
					{
						step1050(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"6", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserUniqueIDAttributeName");
					}

					if (!isStep(RESTART_TABLE, l_step+"7", p_dbcon))
					{
						step1060(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"7", p_dbcon, ADD_PARAM, "Bridelin.Ldap.UserMemberOfAttributeName");
					}

					// Same suffix scheme as above: G4.0C_1070_1 records step1070 and G4.0C_1070_2
					// records step1080.
					l_step = "G4.0C_1070_";
					if (!isStep(RESTART_TABLE, l_step+"1", p_dbcon))
					{
						step1070(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"1", p_dbcon, ADD_PARAM, "Bridelin.VirusScan.CopyingCommandLineDirectory");
					}

					if (!isStep(RESTART_TABLE, l_step+"2", p_dbcon))
					{
						step1080(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step+"2", p_dbcon, ADD_PARAM, "Bridelin.VirusScan.CopyingCommandLineTemplate");
					}

					l_step = "G4.0C_1090";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step1090(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.VirusScan.ServerGroups");
					}

					l_step = "G4.0C_1100";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step1100(l_regStmt, p_dbInfo);
						setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, "Bridelin.StorageServer.DefaultTimezone");
					}
					
					l_step = "G4.0C_1110";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step1110(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_INDEX,
								new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N2"});
					}
					
					l_step = "G4.0C_1120";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step1120(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_INDEX,
								new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N3"});
					}
					
					l_step = "G4.0C_1130";
					if (!isStep(RESTART_TABLE, l_step, p_dbcon))
					{
						step1130(l_regStmt, l_tableHandler);
						setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_INDEX,
								new String[]{"XY_NOTIFICATIONS", "XY_NOTICES_N4"});
					}					
					
					// Reached only after every guarded step in this block has either run now or
					// been found recorded. The version is written last, so an interrupted run is
					// still seen as 3.3.0 on retry.
					setCurrentVersion(4,0,47, p_dbcon);
				}

				// A database already stored at 4.0.46 skips the 3.3.0 block and is moved to 4.0.47
				// here. No schema change goes with this move.
				if (isCurrentVersion(4,0,46, p_dbcon, p_dbInfo))
					setCurrentVersion(4,0,47, p_dbcon);

				// Chained after the previous checks. If isCurrentVersion reads the value just
				// written on this connection, a 3.3.0 database goes 3.3.0 to 4.0.47 in the block
				// and then 4.0.47 to 4.0.48 here. A 4.0.46 database follows 4.0.46 to 4.0.47 to
				// 4.0.48 the same way.
				if (isCurrentVersion(4,0,47, p_dbcon, p_dbInfo))
					setCurrentVersion(4,0,48, p_dbcon);
				
				// The post hook runs after all version updates and before the final commit, so its
				// changes commit together with the last steps.
				postupgradehook(p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo);
				// Commits everything since the last commit made inside a step, including restart
				// entries and version changes written on this connection.
				p_dbcon.commit();
			}
			finally
			{
				// Runs whether the chain succeeds or throws. If close itself throws an
				// SQLException, the outer catch wraps that exception too.
				if (l_rset != null) { l_rset.close(); l_rset = null; }
				if (l_regStmt != null) { l_regStmt.close(); l_regStmt = null; }
				if (l_pstmt != null) { l_pstmt.close(); l_pstmt = null; }
			}
		}
		catch (final SQLException l_se)
		{
			// Converts any SQLException from the chain, the commit or the closing calls into
			// InstallModelException, keeping the SQLException as its cause.
			throw new InstallModelException("GlobalSchemaUpgradeFrom330To40:586", l_se);
		}
	}

	/**
	 * Returns null. This upgrade runs its own steps inside upgrade(...) and does not supply them
	 * as UpgradeStep objects.
	 */
	public UpgradeStep[] getUpgradeSteps()
	{
		return null;
	}

	/**
	 * Exposes the same RESTART_TABLE name that upgrade passes to isStep and setStep.
	 */
	public String getRestartTableName()
	{
		return RESTART_TABLE;
	}

	/**
	 * Together with getUpgradeMinorVersion this reports the target release, 4.0, as plain numbers.
	 */
	public int getUpgradeMajorVersion()
	{
		return 4;
	}

	public int getUpgradeMinorVersion()
	{
		return 0;
	}

	/**
	 * Creates the restart table and commits at once, so the table stays in place even if a later
	 * step fails. If the create throws, for example because a previous run already made the table,
	 * the work is rolled back and the exception is swallowed, so upgrade goes on.
	 */
	protected void step10(final Statement p_regStmt, final Connection p_dbcon) throws SQLException
	{
		try
		{
			p_regStmt.execute("create table v330_upgrade_restart (step text)");
			p_dbcon.commit();
		}
		catch (final SQLException l_se)
		{
			p_dbcon.rollback();
        }
	}

	/**
	 * The DDL text comes entirely from the table handler for the XY_MANAGER description; nothing
	 * is written by hand here.
	 */
	protected void step20(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
        p_regStmt.execute(p_tableHandler.getCreateStatement(XY_MANAGER.getInstance(), 4, 1, 0));
	}

	/**
	 * Reads the license text from the parent of the database info and checks it with
	 * LicenseKey.isValidToInstall before anything is written.
	 */
	protected void step30(final GlobalSchemaInfo p_dbInfo, final Connection p_dbCon) throws InstallModelException, NoValueException
	{
		final String l_license = ((DatabaseInfoImpl)p_dbInfo).getParent().getLicense().getValue();
		final LicenseKey l_key = new LicenseKey(l_license);
		boolean l_valid = false;
		try
		{
			// Any exception thrown by the check leaves l_valid false, so a key that cannot be
			// checked is treated the same as an invalid one.
			l_valid = l_key.isValidToInstall();
		}
		catch (final Exception l_e) {}

		// Thrown before writeLicenseToDB, so an invalid key leaves the database without a license
		// row from this step.
		if (!l_valid)
			throw new NotReadyException("GlobalSchemaUpgradeFrom330To40:632", "No valid license key was entered or found.");
		// Stores the checked license; writeLicenseToDB commits on its own.
		writeLicenseToDB(l_license, p_dbCon);
	}

	/**
	 * The SQL is looked up in the installer's insert-rows table under the key "XY_SEQUENCES/" plus
	 * a lowercase name and executed as is. Steps 60, 70, 80, 410, 420, 480, 810, 860, 870 and 920
	 * work the same way with other keys. The installer must be a GlobalSchemaInstaller or the cast
	 * fails.
	 */
	protected void step40(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xyf_comments"));
	}

	protected void step50(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(XY_ACL_CFG.getInstance(), 4, 1, 0));
	}

	protected void step60(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_ldap_domains"));
	}

	protected void step70(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_home_cfg"));
	}

	protected void step80(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_dir_cfg"));
	}

	/**
	 * Each parameter step from here on differs only in the name it passes to addParameterPre4331,
	 * which inserts that name with its default value. p_dbInfo is accepted but not used.
	 */
	protected void step160(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.AppUserDN");
	}

	protected void step170(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.AppPassword");
	}

	protected void step260(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.ObjectClassAttrName");
	}

	protected void step270(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserObjectClassAttrValue");
	}

	protected void step280(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.GroupObjectClassAttrValue");
	}

	protected void step310(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.GroupMemberAttrName");
	}

	protected void step320(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.Type");
	}

	protected void step330(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.SearchTimeLimit");
	}

	protected void step340(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.GroupDisplayNameAttrName");
	}

	protected void step400(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(XY_NOTIFICATIONS.getInstance(), 4, 1, 0));
	}

	protected void step410(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_notifications"));
	}

	protected void step420(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xyf_subscriptions"));
	}

	/**
	 * Adds the column to the 3.3.0 table that still carries the name XY_FILE_SYSTEMS, because this
	 * runs before the rename in step500.
	 */
	protected void step430(final Statement p_regStmt) throws SQLException
	{
		p_regStmt.execute("alter table xy_file_systems add display_name text ");
	}

	protected void step440(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.SubscriptionsEnabled");
	}

	protected void step450(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.NotificationSenderEmail");
	}

	protected void step460(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.NotificationMinimumDelaySeconds");
	}

	protected void step470(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds");
	}

	protected void step480(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xyf_subscription_groups"));
	}

	protected void step490(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XY_NOTIFICATIONS.XY_NOTICES_N1, XY_NOTIFICATIONS.getInstance(), 4, 1, 0));
	}

	/**
	 * Keeps the 3.3.0 rows under V330_XY_FILE_SYSTEMS so step530 can read them. p_dbcon and
	 * p_pstmt are not used.
	 */
	protected void step500(final Statement p_regStmt, final Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException
	{
		p_regStmt.execute("ALTER TABLE XY_FILE_SYSTEMS RENAME TO V330_XY_FILE_SYSTEMS");
	}

	protected void step510(final Statement p_regStmt, final Connection p_dbcon, final PreparedStatement p_pstmt) throws SQLException
	{
		p_regStmt.execute("ALTER TABLE XY_FILE_SYSTEMS_U1 RENAME TO V330_XY_FILE_SYSTEMS_U1");
	}

	protected void step520(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(XY_FILE_SYSTEMS.getInstance(), 4, 1, 0));
	}

	/**
	 * Copies each 3.3.0 file-system row into the new table, mapping external storage onto two
	 * location columns. For a row with EXTERNAL_STORAGE_ENABLED = 'Y' and EXTERNAL_STORAGE_ID = 7,
	 * STORAGE_LOCATION becomes 7 and TEMPORARY_STORAGE_LOCATION becomes 0. For 'N' or NULL the
	 * CASE takes the ELSE branches, giving 0 and -1. DATABASE_DELETE_DAYS is carried into
	 * TEMPORARY_DELETE_DAYS.
	 */
	protected void step530(final Statement p_regStmt) throws SQLException
	{
		p_regStmt.execute("INSERT INTO XY_FILE_SYSTEMS (NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, "+
				" CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, "+
				" CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, "+
				" TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME) SELECT "+
				" NAME, TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_CONNECTION_URL, "+
				" CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, "+
				" CONNECTION_DEAD_SECONDS, "+
				" CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN EXTERNAL_STORAGE_ID "+
				"                                           ELSE 0 END, "+
				" CASE WHEN EXTERNAL_STORAGE_ENABLED = 'Y' THEN 0 ELSE -1 END, "+
				" DATABASE_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME FROM V330_XY_FILE_SYSTEMS");
	}

	/**
	 * Builds the unique index only after step530 has filled the table, using the name that step510
	 * freed.
	 */
	protected void step540(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XY_FILE_SYSTEMS.XY_FILE_SYSTEMS_U1, XY_FILE_SYSTEMS.getInstance(), 4, 1, 0));
	}

	protected void step550(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(XY_LDAP_DOMAINS.getInstance(), 4, 1, 0));
	}

	protected void step560(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(XY_USER_TEMPLATE.getInstance(), 4, 1, 0));
	}

	protected void step570(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(XY_DIR_CFG.getInstance(), 4, 1, 0));
	}

	protected void step650(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Log.SubscriptionsTrace");
	}

	protected void step660(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.NotificationReportOffsetSeconds");
	}

	protected void step670(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.WebUI.WebUIEnabled");
	}

	protected void step680(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Log.VirusScanTrace");
	}

	protected void step700(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.VirusScan.Class");
	}

	protected void step720(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.VirusScan.MaxSimultaneous");
	}

	protected void step740(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.SubscriptionsReportFrequency");
	}

	protected void step750(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.MemberOfInclusiveFlag");
	}

	protected void step790(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.SearchType");
	}

	protected void step810(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xyf_size_offset"));
	}

	/**
	 * Adds the column with no value set; step830 fills it in afterwards.
	 */
	protected void step820(final Statement p_regStmt) throws SQLException
	{
		p_regStmt.execute("alter table xy_network_address_aliases "+
				" add primary_flag text ");
	}

	/**
	 * Has no WHERE clause, so every existing alias row gets primary_flag = 'N'.
	 */
	protected void step830(final Statement p_regStmt) throws SQLException
	{
		p_regStmt.execute("update xy_network_address_aliases set primary_flag = 'N' ");
	}

	protected void step840(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Internal.MaxPrincipalSearchResults");
	}

	protected void step850(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.Enabled");
	}

	protected void step860(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xyf_urls"));
	}

	protected void step870(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_file_systems"));
	}

	/**
	 * The drop statement comes from the table handler, so the table and all its rows are removed
	 * before step890 creates it again.
	 */
	protected void step880(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getDropStatement(IDG_SESSIONS.getInstance()));
	}

	protected void step890(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateStatement(IDG_SESSIONS.getInstance(), 4, 1, 0));
	}

	protected void step900(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(IDG_SESSIONS.IDG_SESSIONS_U1, IDG_SESSIONS.getInstance(), 4, 1, 0));
	}

	protected void step910(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(IDG_SESSIONS.IDG_SESSIONS_U2, IDG_SESSIONS.getInstance(), 4, 1, 0));
	}

	protected void step920(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, NoValueException
	{
		p_regStmt.execute((String)((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/xy_deliverer"));
	}

	protected void step1000(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UseridAttributeName");
	}

	protected void step1010(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserDisplaynameAttributeName");
	}

	protected void step1020(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserEmailAttributeName");
	}

	protected void step1030(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserLanguageAttributeName");
	}

	protected void step1040(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserTimezoneAttributeName");
	}

	protected void step1050(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserUniqueIDAttributeName");
	}

	protected void step1060(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.Ldap.UserMemberOfAttributeName");
	}

	protected void step1070(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.VirusScan.CopyingCommandLineDirectory");
	}

	protected void step1080(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.VirusScan.CopyingCommandLineTemplate");
	}

	protected void step1090(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.VirusScan.ServerGroups");
	}

	protected void step1100(final Statement p_regStmt, final DatabaseInfo p_dbInfo) throws SQLException, InstallModelException
	{
		addParameterPre4331(p_regStmt, "Bridelin.StorageServer.DefaultTimezone");
	}
	
	/**
	 * Steps 1110 to 1130 add three more indexes to XY_NOTIFICATIONS, which step400 created earlier
	 * in the chain.
	 */
	protected void step1110(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XY_NOTIFICATIONS.XY_NOTICES_N2, XY_NOTIFICATIONS.getInstance(), 4, 1, 0));
	}
	
	protected void step1120(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XY_NOTIFICATIONS.XY_NOTICES_N3, XY_NOTIFICATIONS.getInstance(), 4, 1, 0));
	}
	
	protected void step1130(final Statement p_regStmt, final TableHandler p_tableHandler) throws SQLException
	{
		p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XY_NOTIFICATIONS.XY_NOTICES_N4, XY_NOTIFICATIONS.getInstance(), 4, 1, 0));
	}

	/**
	 * Writes the license through LicenseManager on p_conn and commits. A key whose license type is
	 * 0 returns at once, and nothing is written or committed. Any exception from the write or the
	 * commit becomes an InstallModelException with the original as its cause.
	 */
	protected void writeLicenseToDB(final String p_license, final Connection p_conn) throws InstallModelException, NoValueException
	{
		final LicenseKey l_key = new LicenseKey(p_license);
		if (l_key.getLicenseType() == 0) return;
		final LicenseManager l_licenseManager = new LicenseManager(p_conn);
		try
		{
			l_licenseManager.writeLicenceToDB(p_license);
			p_conn.commit();
		}
		catch (Exception l_e) { throw new InstallModelException("GlobalSchemaUpgradeFrom330To40:259", l_e); }
	}

	/**
	 * Inserts a single parameter row for the 'default' group with OVERRIDEABLE 'Y'. The value is
	 * the default that ParameterData holds for that name. For example, "Bridelin.Ldap.Type"
	 * produces INSERT ... VALUES ('default', 'Bridelin.Ldap.Type', 'Y', <its default>). The name
	 * and value are joined into the SQL text, not bound as parameters.
	 */
	private void addParameterPre4331(final Statement p_regStmt, final String p_paramName) throws SQLException, InstallModelException
	{
		try
		{
			final String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS "+
										"(GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) "+
										"VALUES ('default', '"+p_paramName+
											"', 'Y', '"+ParameterData.getDefaultValue(ParameterData.getParameterIndex(p_paramName))+"')";
			p_regStmt.execute(l_sql);
		}
		catch (final InternalException l_ie) 
		{
			// An InternalException raised while building the statement is printed, then rethrown
			// as an InstallModelException that names the parameter. An SQLException from execute
			// is passed to the caller unwrapped.
			l_ie.printStackTrace();
			throw new InstallModelException("UPGRADE", "Illegal parameter: '"+p_paramName+"'", l_ie);
		}
	}
}
