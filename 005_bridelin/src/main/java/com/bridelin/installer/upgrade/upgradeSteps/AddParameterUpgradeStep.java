package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
* Implements an operation that adds a new parameter to the global schema.
*/
public class AddParameterUpgradeStep extends UpgradeStep 
{
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddParameterUpgradeStep.java#9 $");
	}

	/**
	* CTOR that returns a UpgradeStep that adds the specified parameter to the server group called 'default'.
	*
	* @param p_majorVersion Major version number of change
	* @param p_minorVersion Minor version number of change
	* @param p_subVersion SubVersion number of change
	* @param p_paramIndex constant representing the parameter in ParameterData
	* @param p_stepID A unique identifier for this step, used to detect duplicates that might otherwise be run.
	*/
	public AddParameterUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, int p_paramIndex, String p_stepID) {
		super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_PARAMETER", new String[] {ParameterData.getParameterName(p_paramIndex)}, p_stepID);
		m_paramIndex = p_paramIndex;
	}

	/**
	*
	* Implement an operation that causes the specified parameter to be added with a default value.
	*
	* @param p_upgrade The upgrade class that uses this step
	*/
	public void step(Upgrader p_upgrade)
		throws InstallModelException, NoValueException 
	{
		addParameter(p_upgrade, getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion(), m_paramIndex);
 	}

    	/**
	* Adds a parameter value for the 'default' server group.  Parameter will get
	* the default that was given to ParameterData.  Adding a global parameter is a special case, and its not done
	* with the addRows() features, because those are slightly different from
	* this operation (adds same param to every server group).  Plus, I can check
	* to eliminate collisions for indivisual parameters.
	* NOTE: THIS DOESN'T ADD TO THE RM TABLES.
	*/
	public static void addParameter(Upgrader p_upgrade, int p_majorVersion, int p_minorVersion, int p_subVersion, int p_paramIndex)
		throws InstallModelException, NoValueException 
	{
		String l_paramName = ParameterData.getParameterName(p_paramIndex);

		try {
			// see if parameter exists
			if (!parameterExists(p_upgrade, l_paramName)) {
	
				// The version chooses the table layout for the insert. For example, 5.1.6 and
				// later use the installer's SQL, 4.3.32 up to 5.1.5 use PARAMETER_VALUE, and
				// anything older uses VALUE.
				if ((p_majorVersion > 5) || ((p_majorVersion == 5) && (p_minorVersion > 1)) || ((p_majorVersion == 5) && (p_minorVersion == 1) && (p_subVersion > 5))) {
					addParameterCurrent(p_upgrade, l_paramName);
	
				} else if ((p_majorVersion > 4) || ((p_majorVersion == 4) && (p_minorVersion > 3)) || ((p_majorVersion == 4) && (p_minorVersion == 3) && (p_subVersion > 31))) {
					addParameterPre5160(p_upgrade, l_paramName);
	
				} else {
					addParameterPre4331(p_upgrade, l_paramName);
				}
	
			}
		} catch (SQLException l_sqle) {
			l_sqle.printStackTrace();
			throw new InstallModelException("UPGRADE", "Illegal parameter: '"+l_paramName+"'", l_sqle);
		} 
	}

	private static void addParameterCurrent(Upgrader p_upgrade, String p_paramName)
		throws SQLException, NoValueException, InstallModelException 
	{
		HashMap l_sqls = p_upgrade.getInstaller().getInsertRowsSql();
		// The installer keys its SQL by "table/parameter". If there is no entry for this
		// parameter, l_sql is null.
		String l_sql = (String)l_sqls.get("XY_SERVER_GROUP_PARAMETERS/"+p_paramName);

		PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
		l_stmt.execute();
	}
	
	private static void addParameterPre5160(Upgrader p_upgrade, String p_paramName)
		throws SQLException, NoValueException, InstallModelException 
	{
		try {

			// Name and default value are concatenated straight into the SQL. A value that contains
			// a quote would break the statement.
			String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, PARAMETER_VALUE) VALUES ('default', '"+p_paramName+"', 'Y', '"+ParameterData.getDefaultValue(ParameterData.getParameterIndex(p_paramName))+"')";
			PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
			l_stmt.execute();

		} catch (InternalException l_ie) {
			throw new InstallModelException("UPGRADE", "Illegal parameter: '"+p_paramName+"'", l_ie);
		}
	}

	private static void addParameterPre4331(Upgrader p_upgrade, String p_paramName)
		throws SQLException, NoValueException, InstallModelException 
	{
		try {

			String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) VALUES ('default', '"+p_paramName+"', 'Y', '"+ParameterData.getDefaultValue(ParameterData.getParameterIndex(p_paramName))+"')";
			PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
			l_stmt.execute();

		} catch (InternalException l_ie) {
			throw new InstallModelException("UPGRADE", "Illegal parameter: '"+p_paramName+"'", l_ie);
		}
	}

	private static boolean parameterExists(Upgrader p_upgrade, String p_paramName)
		throws SQLException, NoValueException, InstallModelException 
	{
		// The name is matched across all server groups, not only 'default'.
		String l_sql = "SELECT 'X' FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = '"+p_paramName+"' ";			
		PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
		ResultSet l_rset = l_stmt.executeQuery();
		boolean l_exists = l_rset.next();
		l_rset.close();

		return l_exists;

	}

	private int m_paramIndex = -1;
}
