package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
* Implements an operation that caues an Ability to be added to the global schema.
* It also allows specification of abilities on which this ability depends.  If
* a dependent ability is not found, no dependency is recorded for it.
*/
public class AddAbilityUpgradeStep extends UpgradeStep 
{
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddAbilityUpgradeStep.java#9 $");
	}

	/**
	* Constant representing the instruction to create the ability in all virtual servers
	*/
	public static int ALL_VIRTUAL_SERVERS = -10;

	/**
	* Constant representing the instruction to create the ability in the GLOBAL_ABILITY_VIRTUAL_SERVER
	* virtual server entry
	*/
	public static int GLOBAL_ABILITY_VIRTUAL_SERVER = -100;

	/**
	* Constant representing the instruction to create the ability in virtual servers where Records management is enabled
	*/
	public static int RM_ENABLED_VIRTUAL_SERVERS = -1000;

	private int m_virtualServer = -1;
	private String m_abilityName = null;
	private String m_abilityDesc = null;
	private String[] m_dependentOnAbilityNames = null;

	/**
	* CTOR that returns an UpgradeStep that adds an ability.
	* @param p_majorVersion Major version number of change
	* @param p_minorVersion Minor version number of change
	* @param p_subVersion SubVersion number of change
	* @param p_abilityName The name of the ability granted
	* @param p_abilityDesc The description of the ability granted
	* @param p_dependentOnAbilityNames A list of abilities on which this ability depends (may be NULL)
	* @param p_virtualServer The virtual server for which the ability is granted or one of the ALL_VIRTUAL_SERVERS, GLOBAL_ABILITY_VIRTUAL_SERVER or RM_ENABLED_VIRTUAL_SERVERS constants.
	* @param p_stepID A unique identifier for this step, used to detect duplicates that might otherwise be run.
	*/
	public AddAbilityUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_abilityName, String p_abilityDesc, String[] p_dependentOnAbilityNames, int p_virtualServer, String p_stepID) {
		super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_ABILITY", new String[] {p_abilityName}, p_stepID);
		m_virtualServer = p_virtualServer;
		m_abilityName = p_abilityName;
		m_abilityDesc = p_abilityDesc;
		m_dependentOnAbilityNames = p_dependentOnAbilityNames;
	}

	/**
	* Implement an operation that causes the specified Ability to be published.  
	* For details, see CTOR.
	*
	* @param p_upgrade The upgrade class that uses this step
	*/
	public void step(Upgrader p_upgrade)
		throws InstallModelException, NoValueException 
	{
		addAbility(p_upgrade, m_abilityName, m_abilityDesc, m_dependentOnAbilityNames, m_virtualServer);		
 	}


    /**
	* Add an ability to the global schema ability tables.  A separate ID is
	* generated from the xy_abilities sequence for each virtual server the ability is added to.
	*
	* @param p_abilityDependencies  A list of abilities on which this ability depends (may be NULL)
	* @param p_virtualServer a virtual server ID or one of the ALL_VIRTUAL_SERVERS, GLOBAL_ABILITY_VIRTUAL_SERVER or RM_ENABLED_VIRTUAL_SERVERS constants.
	*/
	public static void addAbility(Upgrader p_upgrade, String p_abilityName, String p_abilityDesc, String[] p_abilityDependencies, int p_virtualServer)
		throws InstallModelException, NoValueException 
	{
		// By default the ability goes only to the one virtual server ID passed in; the three
		// negative constants below widen or redirect that.
		int[] l_vss = new int[] {p_virtualServer};

		try {
			// if the virtualServer is ALL_VIRTUAL_SERVERS, get the list of all virtual
			// servers from the global schema
			if (p_virtualServer == ALL_VIRTUAL_SERVERS) {
				// If XY_VIRTUAL_SERVERS has no rows, l_vss ends up empty and no ability row is
				// inserted at all.
				Vector l_vsVector = new Vector();
				// get the list of virtual servers to which to add the ability
				String l_vsSql = "SELECT ID FROM XY_VIRTUAL_SERVERS ";
				PreparedStatement l_vsStmt = p_upgrade.getGlobalSchemaPreparedStatement(l_vsSql);
				ResultSet l_vsRset = l_vsStmt.executeQuery();
				while (l_vsRset.next()) {
					l_vsVector.add(Integer.valueOf(l_vsRset.getInt(1)));
				}

				l_vss = new int[l_vsVector.size()];
				for (int i = 0; i < l_vss.length; i++) {
					l_vss[i] = ((Integer)l_vsVector.elementAt(i)).intValue();
				}

				l_vsRset.close();
				l_vsStmt.close();

			} else if (p_virtualServer == GLOBAL_ABILITY_VIRTUAL_SERVER) {
				// if the virtualServer is GLOBAL_ABILITY_VIRTUAL_SERVER, just set the id to -1
				l_vss = new int[] {-1};

			} else if (p_virtualServer == RM_ENABLED_VIRTUAL_SERVERS) {
				// if the virtualServer is RM_ENABLED_VIRTUAL_SERVERS, get the list
				// of virtual servers with records management enabled
				Vector l_vservers = new Vector();
				// Only virtual servers whose XY_RECORDS_MANAGEMENT_ENABLED parameter equals
				// XY_ENABLED are picked; if none match, nothing is inserted.
				String l_vsSql = "SELECT VS.ID "+
				"FROM XY_VIRTUAL_SERVERS VS, XY_VSERVER_PARAMETERS P "+
				"WHERE VS.ID = P.VIRTUAL_SERVER_ID "+
				"AND P.PARAMETER_NAME = ? AND P.PARAMETER_VALUE = ? ";
				PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_vsSql);
				l_stmt.setString(1,"XY_RECORDS_MANAGEMENT_ENABLED");
				l_stmt.setString(2,"XY_ENABLED");
				ResultSet l_rset = l_stmt.executeQuery();
				while (l_rset.next()) {
					l_vservers.add(Integer.valueOf(l_rset.getInt(1)));
				}
				l_vss = new int[l_vservers.size()];
				for (int i = 0; i < l_vss.length; i++) {
					l_vss[i] = ((Integer)l_vservers.elementAt(i)).intValue();
				}

				l_rset.close();
				l_stmt.close();
			}

			// step through the list of virtual servers
			// in each server, add the global ability directly to each virtual server 
			// so that it is active in that virtual server
			
			// Get the next ID to use for the ability
			String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_abilities'";
			// The ID comes from the XY_SEQUENCES table rather than a database sequence, so the
			// read, the insert and the write-back must stay in this order within each pass.
			PreparedStatement l_stmtGetNextID = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
			
			// Update the ability table with the ability
			String l_sql2 = "INSERT INTO XY_ABILITIES (ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER, UNIQUE_KEY) "+
					" VALUES ( ?, ?, ?, ?, ? ) ";
			PreparedStatement l_stmtInsertNewAbility = p_upgrade.getGlobalSchemaPreparedStatement(l_sql2);
			
			// Update the sequence with the new ability
			String l_sql3 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_abilities'";
			PreparedStatement l_stmtUpdateNextID = p_upgrade.getGlobalSchemaPreparedStatement(l_sql3);

			// Select the ability with which this one depends
			String l_sql4 = "SELECT ABILITY_ID FROM XY_ABILITIES WHERE ABILITY_NAME = ? AND VIRTUAL_SERVER = ? ";
			PreparedStatement l_selectDependsOn = p_upgrade.getGlobalSchemaPreparedStatement(l_sql4);
			
			// Insert the ability / dependent relationship
			String l_sql5 = "INSERT INTO XY_ABILITY_DEPENDS (ABILITY_ID, DEPENDS_ON_ID) VALUES ( ?, ? )";
			PreparedStatement l_insertDependsOn = p_upgrade.getGlobalSchemaPreparedStatement(l_sql5);
			
			// Each virtual server gets its own ability ID. For example, with NEXT_VALUE 40 and two
			// servers, the rows get IDs 40 and 41, and NEXT_VALUE ends at 42.
			for (int i = 0; i < l_vss.length; i++) {
				// Add a new row to XY_Abilities with the new ability ID for this virtual server
				ResultSet l_rsetNextAbilityID = l_stmtGetNextID.executeQuery();
				// The result of next() is not checked; the xy_abilities row in XY_SEQUENCES is
				// assumed to exist.
				l_rsetNextAbilityID.next();
				int l_abilityID = l_rsetNextAbilityID.getInt(1);
				l_rsetNextAbilityID.close();

				// create a new unique key for the ability
				String l_abilityUniqueKey = "XY_AB_"+l_abilityID;

				l_stmtInsertNewAbility.setInt(1, l_abilityID);
				p_upgrade.getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 2, p_abilityName);
				p_upgrade.getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 3, p_abilityDesc);
				l_stmtInsertNewAbility.setInt(4, l_vss[i]);
				p_upgrade.getDatabaseInfo().setUTF8String(l_stmtInsertNewAbility, 5, l_abilityUniqueKey);
				l_stmtInsertNewAbility.execute();

				// if a dependency is defined, add it to the xy_ability_depends table
				if ((p_abilityDependencies != null) && (p_abilityDependencies.length > 0)) {
					for (int j = 0; j < p_abilityDependencies.length; j++) {
						p_upgrade.getDatabaseInfo().setUTF8String(l_selectDependsOn, 1, p_abilityDependencies[j]);
						// A dependency is looked up only within the same virtual server as the new
						// row. A name that is not found there is skipped silently.
						l_selectDependsOn.setInt(2, l_vss[i]);
						ResultSet l_rsetDependsOn = l_selectDependsOn.executeQuery();
						if (l_rsetDependsOn.next()) {
							l_insertDependsOn.setInt(1, l_abilityID);
							l_insertDependsOn.setInt(2, l_rsetDependsOn.getInt(1));
							l_insertDependsOn.execute();
						}
						l_rsetDependsOn.close();
					}
				}

				// Update the sequence
				int l_nextID = l_abilityID + 1;
				l_stmtUpdateNextID.setInt(1,l_nextID);
				l_stmtUpdateNextID.execute();
			}

			l_stmtGetNextID.close();
			l_stmtInsertNewAbility.close();
			l_stmtUpdateNextID.close();
			l_selectDependsOn.close();
			l_insertDependsOn.close();

		} catch (SQLException l_sqle) {
			l_sqle.printStackTrace();
			// Any SQL failure is wrapped with the ability name. Statements that are already open
			// are not closed on this path.
			throw new InstallModelException("UPGRADE", "Problem adding Ability: '"+p_abilityName+"'", l_sqle);
		}
	}

}
