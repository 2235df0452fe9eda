package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
* Implements an operation that causes an SQL column to be added to the specified table
*/
public class AddColumnUpgradeStep extends UpgradeStep
{
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddColumnUpgradeStep.java#9 $");
	}

    	/**
    	*
    	* CTOR. An AddColumn step, will be synonymous with a add column then a calling a seed method to populate the data then setting the column to non-null method
	*
	* @param p_majorVersion Major version number of change
	* @param p_minorVersion Minor version number of change
	* @param p_subVersion SubVersion number of change
    	* @param p_table The table to alter
    	* @param p_column The column to add
    	* @param p_stepID A unique identifier for this step, used to detect duplicates that might otherwise be run.
    	*/
    	public AddColumnUpgradeStep(int p_majorVersion,int p_minorVersion,int p_subVersion,SqlTable p_table,Column p_column,String p_stepID){
        	// The table and column names become the step's arguments. Neither p_table nor p_column
        	// may be null, since getName() is called on both here.
        	super(p_majorVersion,p_minorVersion,p_subVersion,"ADD_COLUMN_STEP",new String[]{p_table.getName(),p_column.getName()},p_stepID);
        	m_table=p_table;
        	m_column=p_column;
	 }


	/**
	* CTOR.
	* A custom seed step may not be defined.
	*
	* @param p_majorVersion Major version number of change
	* @param p_minorVersion Minor version number of change
	* @param p_subVersion SubVersion number of change
	* @param p_table The table to alter
    	* @param p_column The column to add
    	* @param p_handleNotNull Turn on/off handling of NOT NULL situations.  If true steps must be provided.
    	* @param p_stepID A unique identifier for this step, used to detect duplicates that might otherwise be run.
	*/
    	public AddColumnUpgradeStep(int p_majorVersion,int p_minorVersion,int p_subVersion,SqlTable p_table, Column p_column, boolean p_handleNotNull,String p_stepID){
        	this(p_majorVersion,p_minorVersion,p_subVersion,p_table, p_column,p_stepID);
        	// This overrides the field default of true set at declaration, which the other
        	// constructors keep.
        	m_handleNotNull = p_handleNotNull;
	}


	/**
	* CTOR.
	* A custom seed step is defined.
	*
	* @param p_majorVersion Major version number of change
	* @param p_minorVersion Minor version number of change
	* @param p_subVersion SubVersion number of change
	* @param p_table The table to alter
    	* @param p_column The column to add
    	* @param p_seedStep If not null, represents the UpgradeStep that populates the newly added data properly on existing rows.
    	* @param p_stepID A unique identifier for this step, used to detect duplicates that might otherwise be run.
	*/
    	public AddColumnUpgradeStep(int p_majorVersion,int p_minorVersion,int p_subVersion,SqlTable p_table, Column p_column, String p_seedStep,String p_stepID){
        	this(p_majorVersion,p_minorVersion,p_subVersion,p_table, p_column,p_stepID);
        	m_seedStep = p_seedStep;
	}

	/**
	* Executes the step - given other CTORS, this will do the add column, then execute the
	* seedStep, and then perform the set to non-null step.
	*/
	public void step(Upgrader p_upgrade)
		throws InstallModelException
	{
		addColumn(p_upgrade, m_table, m_column, m_seedStep, m_handleNotNull, getStepMajorVersion(), getStepMinorVersion(), getStepSubVersion(), getStepID());
	}

	
	/**
	* Completely adds a column for the scenario where
	* we can populate an existing column with default values.  This
	* process is done in 3 steps:  1) add the column, 2) populate
	* the 'empty' existing rows of the table with the default value, and
	* 3) set the column to NOT NULL.
	*
	* This method will also adds restartability support AND will
	* record all events for auto-installer use.
	*
	* @param p_table --must exist
	* @param p_seedStep --null if no seed step required
	* @param p_handleNotNull --should we allow this code to try to handle the case
	*   of 'replace with non-null field'
	*/
	public static void addColumn(Upgrader p_upgrade, SqlTable p_table, Column p_column, String p_seedStep, boolean p_handleNotNull, int p_majorVersion, int p_minorVersion, int p_subVersion, String p_stepID)
		throws InstallModelException
	{
		try {
			// can't handle null needs w/o a custom seed step.
			if (p_handleNotNull && (p_seedStep == null) && (!p_column.canBeNull())) {
				throw new InstallModelException("AddColumnUpgradeStep:82", "Must provide a seed step for non-null columns");
			}

			// each phase gets its own restart step ID
			String l_stepID = "AddColumn_"+p_stepID+"_1";
			if (!p_upgrade.isStepCompleted(p_upgrade.getRestartTableName(), l_stepID, p_upgrade.getConnection())) {
				addColumn(p_upgrade, p_table, p_column, p_majorVersion, p_minorVersion, p_subVersion);
				p_upgrade.setStepCompleted(p_upgrade.getRestartTableName(), l_stepID, p_upgrade.getConnection(),"",new String[0]);
			}
			
			// if we are handling non-null, now execute the seed and set not null statements
			if (p_handleNotNull) {
				// set the non-null values if necessary
				l_stepID = "AddColumn_"+p_stepID+"_2";
				// The seed step runs before the NOT NULL phase, so existing rows already hold
				// values when the constraint is set.
				if ((p_seedStep != null) && (!p_upgrade.isStepCompleted(p_upgrade.getRestartTableName(), l_stepID, p_upgrade.getConnection()))) {
					executeSeed(p_upgrade, p_seedStep, p_majorVersion, p_minorVersion, p_subVersion,l_stepID);
					p_upgrade.setStepCompleted(p_upgrade.getRestartTableName(), l_stepID, p_upgrade.getConnection(),"",new String[0]);
				}
				
				// now mark the column as NOT NULL if necessary
				l_stepID = "AddColumn_"+p_stepID+"_3";
				// A nullable column needs no third phase. The restart check keeps the ALTER from
				// running again.
				if ((!p_column.canBeNull()) && (!p_upgrade.isStepCompleted(p_upgrade.getRestartTableName(), l_stepID, p_upgrade.getConnection()))) {
					markNotNull(p_upgrade, p_table, p_column, p_majorVersion, p_minorVersion, p_subVersion);
					p_upgrade.setStepCompleted(p_upgrade.getRestartTableName(), l_stepID, p_upgrade.getConnection(),"",new String[0]);
				}
			} else {
				// When NOT NULL handling is off, the column stays nullable even if the model says
				// otherwise. An announcement reports this.
				if (!p_column.canBeNull())
					p_upgrade.getDatabaseInfo().getAnnouncer().announceShowMessage("ADD_COLUMN_NULL_IGNORED", new String[] {p_table.getName(), p_column.getName()}, p_stepID);
			}
		} catch (SQLException l_sqle) {
			throw new InstallModelException("UPGRADE", "Illegal add column: '"+p_table.getName()+"."+p_column.getName()+"'", l_sqle);
		} catch (NoValueException l_nve) {
			throw new InstallModelException("UPGRADE", "Illegal add column: '"+p_table.getName()+"."+p_column.getName()+"'", l_nve);
		} 
	}

	/**
	* Allows column addition w/o automatic handling of not nulls.  NO GUARANTEES OF RESTARTABILITY!
	* No auto-installer support is provided.
	*/
	protected static void addColumn(Upgrader p_upgrade, SqlTable p_table, Column p_column, int p_majorVersion, int p_minorVersion, int p_subVersion)
		throws NoValueException, InstallModelException, SQLException
	{
	
		// get additional needed objects
		DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
		TableHandler l_tableHandler = l_dbInfo.getTableHandler();
	
		// just add the column please
		String l_sql = l_tableHandler.getAddColumnStatement(p_table, p_column, p_majorVersion, p_minorVersion, p_subVersion);
		PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);
		l_stmt.execute();		
	}

	/**
	* Create and execute an UpgradeStep to populate the existing rows in a table
	* after addColumn is complete
	*/
	protected static void executeSeed(Upgrader p_upgrade, String p_seedMethod, int p_majorVersion, int p_minorVersion, int p_subVersion,String p_stepId)
		throws InstallModelException, NoValueException
	{
		// The seed is run as a generic UpgradeStep named by p_seedMethod with an empty argument
		// string. It carries the phase-2 step ID.
		UpgradeStep l_seedStep = new UpgradeStep(p_majorVersion, p_minorVersion, p_subVersion, p_seedMethod, "", p_stepId);
		l_seedStep.step(p_upgrade);
	}
	
	
	/**
	* Alters the table so that the column is NOT NULL, using the statement
	* supplied by the database's TableHandler.
	*/
	protected static void markNotNull(Upgrader p_upgrade, SqlTable p_table, Column p_column, int p_majorVersion, int p_minorVersion, int p_subVersion)
		throws SQLException, InstallModelException, NoValueException
	{
		DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
		TableHandler l_tableHandler = l_dbInfo.getTableHandler();
		String l_sql = l_tableHandler.getSetColumnNotNullStatement(p_table, p_column, p_majorVersion, p_minorVersion, p_subVersion);
		PreparedStatement l_stmt = p_upgrade.getPreparedStatement(l_sql);
		l_stmt.execute();
	}

	private SqlTable m_table;
	private Column m_column;
	private boolean m_handleNotNull = true;
	//	seed step method called to coerce values BETWEEN add column and setting to non-NULL
	private String m_seedStep;
}
