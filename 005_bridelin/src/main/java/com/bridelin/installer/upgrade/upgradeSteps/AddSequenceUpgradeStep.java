package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Upgrade step that creates one XY_SEQUENCES row named by the step argument.
 */
public class AddSequenceUpgradeStep extends UpgradeStep
	{
    private String m_sequenceName = null;

		public AddSequenceUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_sequenceName, String p_stepID)
			{
			super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_SEQUENCE", new String[] { p_sequenceName }, p_stepID);
	
			m_sequenceName = p_sequenceName;
			}

    /**
    * This specifies the step that should be performed when an AddSequenceUpgradeStep
    * is processed.  
    *
    * @param p_upgrade Upgrader representing the database.
    * @throws InstallModelException Problem accessing database.
    * @throws NoValueException
    */
  	public void step(Upgrader p_upgrade) throws InstallModelException, NoValueException
	    {
      addSequence(p_upgrade, m_sequenceName);
	    }

		/**
		* Adds a sequence row using the installer's insert SQL for it.
		* 
		* @param p_upgrade Upgrader representing database.
		* @param p_sequenceName Name of the sequence to add.
		* @throws InstallModelException  Problem accessing database.
		* @throws NoValueException
		**/
		public static void addSequence(Upgrader p_upgrade, String p_sequenceName) throws InstallModelException, NoValueException
		  {

			try 
				{
				// The SQL comes from the installer's prepared insert map keyed by table and
				// sequence name; an unknown name yields null SQL.
				String l_sql = p_upgrade.getInstaller().getInsertRowsSql().get("XY_SEQUENCES/" + p_sequenceName);
				// Runs against the global schema connection, not the per-store one, and the
				// statement is left open.
				PreparedStatement l_stmt = p_upgrade.getGlobalSchemaPreparedStatement(l_sql);
				l_stmt.execute();
				}
			catch (SQLException l_sqle)
				{
				// The trace is printed before wrapping so the driver's message is kept in the log
				// as well.
				l_sqle.printStackTrace();
        throw new InstallModelException("UPGRADE","Bad Sequence: '" + p_sequenceName + "'",l_sqle);
				}
		  }

	static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddSequenceUpgradeStep.java#8 $");
    }

  }
