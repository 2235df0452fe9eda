package com.bridelin.installer.application;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModuleBase;
import com.bridelin.storageServer.installer.modules.InstallableModule;
import com.bridelin.storageServer.webApplication.XyWebAppModule;
import com.bridelin.util.XSSLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class XyAppModule implements InstallableModule {
	private static final String LOG_CLASS = "com.bridelin.webui.WebuiLog";

	private DatabaseInfoImpl m_dbInfo = null;

	public void add(int majorVersion, int minorVersion, int serviceLevel)
			throws InstallModelException, BridelinException {
		return;
	}

	public boolean supportsVersion(int majorVersion, int minorVersion, int serviceLevel) {
		return true;
	}

	public void dropOld() throws InstallModelException, NoValueException {
		return;
	}

	public void install(boolean p_force) throws InstallModelException,
			BridelinException {

	}

	public boolean isInstalled() throws InstallModelException,
			NoValueException {
		// setDatabaseInfo must be called first; m_dbInfo starts as null.
		return m_dbInfo.isInstalled(this);
	}

	public void postAddHook() throws InstallModelException, NoValueException {
		// Global schema work is done through an admin context in one transaction; every other
		// schema, such as a docstore, only seeds subscription module IDs over a direct connection.
		if (isGlobalSchemaAction()) {
			Context l_context = null;
			try {
				// save the installation license file
				m_dbInfo.getInstallModel().saveLicense();
				// The license is saved before the context is opened, so a failure after this point
				// does not undo the saved license.
				l_context = AdminUtil.getContextForAdmin("XyAppModule.postAddHook");
				createWebAppModule(l_context);

				// make the comments shared, but only if the option is still at its default value
				setCommentsSharedIfUnset(l_context);

				// enable Webview
				enableWebview(l_context);

				l_context.commitContext();
				l_context = null;

				// seed the default NOTIFICATION module ID; its own connection commits, so it runs
				// only once the module it points to is committed
				this.seedNotificationModuleId();
			} catch (BridelinException l_xe) {
				l_xe.printStackTrace();
				// InstallModelException and NoValueException are rethrown as they are; any other
				// BridelinException is wrapped, so callers see only the declared types.
				if (l_xe instanceof InstallModelException)
					throw (InstallModelException) l_xe;
				if (l_xe instanceof NoValueException)
					throw (NoValueException) l_xe;
				throw new InstallModelException("XyAppModule:224", l_xe);
			} catch (SQLException l_sqle) {
				throw new InstallModelException("XyAppModule:94", l_sqle);
			} finally {

				// Still non-null only when a step above threw before the commit, so the admin
				// context's parameter and module changes are rolled back together.
				if (l_context != null) {
					try {
						l_context.rollbackContext();
					} catch (BridelinException l_xe2) {
						XSSLog
								.logException(0, "somewhere",
										"Rollback failed", l_xe2);
					}
				}
			}

		} else {			
			try {
				// seed the default SUBSCRIPTION module ID
				this.seedSubscriptionModuleId();
			} catch (BridelinException l_xe) {
				if (l_xe instanceof InstallModelException)
					throw (InstallModelException) l_xe;
				if (l_xe instanceof NoValueException)
					throw (NoValueException) l_xe;
				throw new InstallModelException("XyAppModule:224", l_xe);
			} catch (SQLException l_sqle) {
				throw new InstallModelException("XyAppModule:94", l_sqle);
			}

		}

	}

	public void postInstallHook() throws InstallModelException, NoValueException {
		// An install does the same work as an add, so both share one hook.
		postAddHook();// In this case really installs can be considered as
						// upgrades from nothing
	}

	public void postUpgradeHook() throws InstallModelException,
			NoValueException {
		return;
	}

	public void setDatabaseInfo(DatabaseInfo p_info) {
		// The cast fails with ClassCastException for any DatabaseInfo that is not a
		// DatabaseInfoImpl.
		m_dbInfo = (DatabaseInfoImpl) p_info;
	}

	public void upgrade(int majorVersion, int minorVersion, int serviceLevel)
			throws InstallModelException, BridelinException {
		// A null upgrader means there is nothing to do for this version, and the call returns
		// quietly.
		Upgrader l_upgrader = getUpgrader(majorVersion, minorVersion);
		if (l_upgrader != null) {
			l_upgrader.upgrade(majorVersion, minorVersion, serviceLevel);
		}
		return;
	}

	/**
	 * seedSubscriptionModuleId - update the current subscriptions so that it
	 * knows which module its bound to
	 * 
	 * @throws BridelinException
	 * @throws SQLException
	 */
	private void seedSubscriptionModuleId() throws BridelinException,
			SQLException {
		Connection l_con = null;
		try {
			l_con = m_dbInfo.createConnection();
			WebApplicationModuleBase l_xyApp = WebApplicationManager
					.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
			PreparedStatement l_stmt = null;
			// l_xyApp is used without a null check, so the module named WEB_APP_MODULE_NAME must
			// already exist when this runs on a docstore.
			int l_moduleID = l_xyApp.getId();
			// Rows with MODULE_ID -1 are the ones not yet bound; running this again only touches
			// rows still at -1, so a repeat pass changes nothing already seeded.
			String l_updateSql = "UPDATE XYF_SUBSCRIPTIONS SET MODULE_ID = ? WHERE MODULE_ID = -1";
			try {
				l_stmt = l_con.prepareStatement(l_updateSql);
				l_stmt.setInt(1, l_moduleID);
				l_stmt.executeUpdate();
				// Commit before close: the finally block rolls back and closes only when l_con is
				// still non-null, which happens only if a step above threw.
				l_con.commit();
				l_con.close();
				l_con = null;
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		} finally {
			if (l_con != null) {
				l_con.rollback();
				l_con.close();
			}
		}

	}

	/**
	 * seedNotificationModuleId - update the current notifications so that it
	 * knows which module its bound to
	 * 
	 * @throws SQLException
	 * @throws BridelinException
	 * @throws NoValueException
	 */
	private void seedNotificationModuleId() throws SQLException,
			BridelinException, NoValueException {
		Connection l_con = null;
		try {
			l_con = m_dbInfo.createConnection();
			WebApplicationModuleBase l_xyApp = WebApplicationManager
					.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
			PreparedStatement l_stmt = null;
			// Runs after createWebAppModule in postAddHook, so the module looked up here is
			// normally already present.
			int l_moduleID = l_xyApp.getId();
			// Rows with MODULE_ID -1 are the ones not yet bound; running this again only touches
			// rows still at -1, so a repeat pass changes nothing already seeded.
			String l_updateSql = "UPDATE XY_NOTIFICATIONS SET MODULE_ID = ? WHERE MODULE_ID = -1";
			try {
				l_stmt = l_con.prepareStatement(l_updateSql);
				l_stmt.setInt(1, l_moduleID);
				l_stmt.executeUpdate();
				// Commit before close: the finally block rolls back and closes only when l_con is
				// still non-null, which happens only if a step above threw.
				l_con.commit();
				l_con.close();
				l_con = null;
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		} finally {
			if (l_con != null) {
				l_con.rollback();
				l_con.close();
			}
		}

	}

	private boolean isGlobalSchemaAction() {
		return (m_dbInfo instanceof GlobalSchemaInfo);
	}

	private void createWebAppModule(Context p_context) throws BridelinException {
		// Creation is skipped if the module already exists, so repeat runs leave its settings
		// alone.
		if (!(WebApplicationManager.moduleExists(XyWebAppModule.WEB_APP_MODULE_NAME))) {
			Parameter l_principalManagerParam = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
			String l_principalManager = l_principalManagerParam.getValue();
			
			// fall back to the default instead of the Blackboard principal manager
			if ("blackboard.cms.bridelin.impl.BlackboardPrincipalMgr".equals(l_principalManager)){
			    l_principalManager = l_principalManagerParam.getDefaultValue();
			}
			
			Parameter l_sessionManagerParam = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
			String l_sessionManager = l_sessionManagerParam.getValue();
			
			// fall back to the default instead of the Blackboard session manager
			if ("blackboard.cms.xythos.impl.BlackboardSessionMgr".equals(l_sessionManager)){
			    l_sessionManager = l_sessionManagerParam.getDefaultValue();
			}

			// The second argument creates the module with false, and the two manager classes are
			// resolved from the global parameters above.
			WebApplicationManager.create(XyWebAppModule.WEB_APP_MODULE_NAME, false,
					l_principalManager, l_sessionManager,
					XyWebAppModule.WEB_APP_MODULE_IMPL_NAME, p_context);
		}
	}

	/**
	 * setCommentsSharedIfUnset - if and only if the value is not set away from
	 * the default, will we set the GlobalSharedForCommentsParameter to a legit
	 * value
	 * 
	 * @param p_context -
	 *            the context
	 */
	private void setCommentsSharedIfUnset(Context p_context)
			throws BridelinException {
		Parameter l_param = Parameters
				.getGlobalParameter(Parameters.DEFAULT_FOR_COMMENTS);
		// Only a value still equal to the default is replaced, so an administrator's own choice
		// survives a reinstall. getValue() must not be null here.
		if (l_param.getValue().equals(l_param.getDefaultValue())) {
			// it's set to the default...we'll make it S
			l_param.setParameterValue("s", p_context);
		}
	}

	/**
	 * enableWebview - enable webUI.
	 * 					1.) Turn on the WEBUI_ENABLED global parameter
	 * 					2.) enable our logging class, if it has not already been set
	 * @param p_context - the current admin context (which is in a transaction)
	 * @throws BridelinException
	 */
	private void enableWebview(Context p_context) throws BridelinException {
		// 1.) Turn on the WEBUI_ENABLED global parameter
		Parameters.getGlobalParameter(Parameters.WEBUI_ENABLED).setParameterValue("TRUE", p_context);
		// 2.) enable our logging class, if it is not already enabled
		Parameter l_customLogClass = Parameters.getGlobalParameter(Parameters.CUSTOM_LOG_CLASSES);
		// A substring check, so a value such as "com.bridelin.webui.WebuiLogX" also counts as
		// present. Example: "a.B" becomes "a.B,com.bridelin.webui.WebuiLog"; an empty value becomes
		// just the class name, with no leading comma.
		if (!l_customLogClass.getValue().contains(LOG_CLASS)) {
			StringBuilder l_logClasses = new StringBuilder(l_customLogClass
					.getValue());
			if (l_logClasses.length() > 0) {
				l_logClasses.append(",");
			}
			l_logClasses.append(LOG_CLASS);
			l_customLogClass.setParameterValue(l_logClasses.toString(), p_context);
		}
	}
	
	/**
	 * getUpgrader - allows for upgrades to different versions.
	 * 
	 * @param majorVersion
	 * @param minorVersion
	 * @return - the upgrader object or null if none
	 */
	private Upgrader getUpgrader(int majorVersion, int minorVersion) {
		Upgrader l_upgrader = null;
		if (m_dbInfo instanceof GlobalSchemaInfo) {
			// Only 7.2 on the global schema has an upgrader; every other version returns null.
			if (majorVersion == 7 && minorVersion == 2) {
				// we're for version 7.2
				l_upgrader = new XyAppGlobalSchema72Upgrader(
						(GlobalSchemaInfo) m_dbInfo, majorVersion, minorVersion);
			}
		} else if (!(m_dbInfo instanceof DocstoreInfo)) {
			// we weren't expecting anything but a GlobalSchema and Docstore
			throw new IllegalArgumentException(
					"XyAppInstallableModule:333 Unknown schema type "
							+ m_dbInfo.getClass().getName());
		}
		return l_upgrader;
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/application/XyAppModule.java#19 $");
	}

}
