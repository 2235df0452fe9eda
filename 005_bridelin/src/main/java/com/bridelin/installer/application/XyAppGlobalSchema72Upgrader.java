/*
 * Global-schema upgrader for the application module at 7.2, with a single step that rewrites a row
 * in XY_WEB_APPLICATION_MODULES. getUpgradeSteps declares that step as 7.2.31 with marker
 * "G7.2.31_0", and names stepUpdateXyAppName to run. isEDMOnlyInstall combines the
 * installable-module count with a server parameter that getParameterValue reads from the "default"
 * group.
 */
package com.bridelin.installer.application;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.engine.InstallableModuleRegistry;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.webApplication.XyWebAppModule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Upgrades the Bridelin Application module on only the Global Schema.
 */
public class XyAppGlobalSchema72Upgrader extends XyAppGlobalSchemaUpgrader {    
    
     static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/application/XyAppGlobalSchema72Upgrader.java#10 $");
    }
	
	public UpgradeStep[] getUpgradeSteps() {
		// Create upgrade steps
		UpgradeStep[] l_steps = new UpgradeStep[] {
				new UpgradeStep(7, 2, 31, "stepUpdateXyAppName", "", "G7.2.31_0")
		};
		return l_steps;
	}
	
	/**
	 * Global Schema step:  Renames the old web application module entry to the current module name and implementation class.
	 */
	public void stepUpdateXyAppName() throws InstallModelException, NoValueException, SQLException
	{
		// Update the existing modules entry
			String l_updateSql = 	"UPDATE XY_WEB_APPLICATION_MODULES " +
									" SET MODULE_NAME = ?," +
									" MODULE_IMPL_CLASS_NAME = ? " +
									" WHERE MODULE_NAME = ?";

			PreparedStatement l_updateStmt = getPreparedStatement(l_updateSql);
			l_updateStmt.setString(1, XyWebAppModule.WEB_APP_MODULE_NAME);
			l_updateStmt.setString(2, XyWebAppModule.WEB_APP_MODULE_IMPL_NAME);
			// Only rows whose MODULE_NAME equals this literal class name are rewritten; if none
			// match, executeUpdate changes nothing.
			l_updateStmt.setString(3, "com.bridelin.storageServer.webApplication.XyAppModule");
			l_updateStmt.executeUpdate();
			l_updateStmt.close();
	}    
	/**
	 * True only when the content-system parameter is not "true" and exactly two installable
	 * modules are registered.
	 */
	protected boolean isEDMOnlyInstall() throws InstallModelException, NoValueException, SQLException {
		List<InstallableModuleRegistry.InstallableModuleState> l_modules = InstallableModuleRegistry.getInstallableModules(getDatabaseInfo(),
				getGlobalSchemaConnection());
		// check whether the content system is enabled
		boolean l_csEnabled = Boolean.valueOf(getParameterValue("Bridelin.ContentSystem.Enabled")).booleanValue();
		return (! l_csEnabled) && 2 == l_modules.size();		
	}
	protected String getParameterValue(String p_parameterName) throws InstallModelException, NoValueException, SQLException {
		// Reads only the "default" server group; the same parameter in other groups is ignored.
		String l_selectParamValueSql = " SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ? AND GROUP_NAME= 'default' ";
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			l_stmt  = getPreparedStatement(l_selectParamValueSql);
			l_stmt.setString(1, p_parameterName);
			l_rset  = l_stmt.executeQuery();				
			// Returns the first matching row's value, or null when the parameter has no row.
			if( l_rset.next() )
				return l_rset.getString(1);
			else
				return null;
		} finally {
			// The result set is closed before its statement, and this runs even when the query
			// throws.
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

	/**
	 * The two version numbers go to the base class, which builds the upgrade prefix from them. For
	 * example, 7 and 2 give "XY_APP72_".
	 */
	protected XyAppGlobalSchema72Upgrader(GlobalSchemaInfo p_dbInfo, int p_version1, int p_version2) {
		super(p_dbInfo, p_version1, p_version2);
	}
}
