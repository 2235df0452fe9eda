package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.application.CoreModule;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstalledVersionException;
import com.bridelin.storageServer.installer.modules.InstallableModule;
import com.bridelin.storageServer.tables.BRIDELIN_VERSION;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for maintaining the list of registered modules within Core Server.
 */
public class InstallableModuleRegistry
{
	/**
	 * A simple class to contain all of the state information for a module and the InstallableModule object itself as well.
	 */
	public static class InstallableModuleState
	{
		/**
		 * Each module is paired with its installed version (major, minor, step) and with flags for
		 * whether it is installed and whether its post-add and post-upgrade steps have run.
		 */
		public InstallableModuleState(
									  InstallableModule p_module,
									  int p_versionMajor,
									  int p_versionMinor,
									  int p_versionStep,
									  boolean p_installed,
									  boolean p_postAddRun,
									  boolean p_postUpgradeRun)
		{
			m_module = p_module;
			m_versionMajor = p_versionMajor;
			m_versionMinor = p_versionMinor;
			m_versionStep = p_versionStep;
			m_postAddRun = p_postAddRun;
			m_installed = p_installed;
			m_postUpgradeRun = p_postUpgradeRun;
		}

		public InstallableModule getModule()
		{
			return m_module;
		}

		/**
		 * Returns a new array on every call, so changing it does not affect this state.
		 */
		public int[] getVersion()
		{
			return new int[] {getVersionMajor(), getVersionMinor(), getVersionStep()};
		}

		public int getVersionMajor()
		{
			return m_versionMajor;
		}

		public int getVersionMinor()
		{
			return m_versionMinor;
		}

		public int getVersionStep()
		{
			return m_versionStep;
		}

		public boolean isInstalled()
		{
			return m_installed;
		}

		public boolean getPostAddRun()
		{
			return m_postAddRun;
		}

		public boolean getPostUpgradeRun()
		{
			return m_postUpgradeRun;
		}

		public void setVersion(int p_versionMajor, int p_versionMinor, int p_versionStep)
		{
			m_versionMajor = p_versionMajor;
			m_versionMinor = p_versionMinor;
			m_versionStep = p_versionStep;
		}

		public void setInstalled()
		{
			m_installed = true;
		}

		public void setPostAddRun(boolean p_postAddRun)
		{
			m_postAddRun = p_postAddRun;
		}

		public void setPostUpgradeRun(boolean p_postUpgradeRun)
		{
			m_postUpgradeRun = p_postUpgradeRun;
		}

		private final InstallableModule m_module;
		private int m_versionMajor, m_versionMinor, m_versionStep;
		private boolean m_installed;
		private boolean m_postAddRun;
		private boolean m_postUpgradeRun;
	}

	/**
	 * Make sure that you only register modules that are not installed.
	 *
	 * @param     p_module      The module that should be registered
	 */
	public static void registerInstallableModule(InstallableModule p_module)
	{
		// Registrations are keyed by class name, and the first instance registered for a name
		// wins. Later instances of the same class are ignored.
		String l_key = p_module.getClass().getName();
		if (!MODULES_REGISTERED_VIA_API_CALL_NOT_POPULATED_FROM_DB.containsKey(l_key))
		{
			MODULES_REGISTERED_VIA_API_CALL_NOT_POPULATED_FROM_DB.put(l_key, p_module);
		}
	}

	/**
	 * Get the internal representation of the registered modules.
	 *
	 * @param   p_dbInfo   the database information instance
	 * @return a list of installer module states
	 */
	public static List<InstallableModuleState> getRegisteredModules(DatabaseInfo p_dbInfo)
	{
		// No database is read here: every module is reported at version 0.0.0 with all flags
		// false, and the core module always comes first.
		List<InstallableModuleState> l_modules = new ArrayList<InstallableModuleState>();

		//add the core module
		l_modules.add(new InstallableModuleState(new CoreModule(), 0, 0, 0, false, false, false));
		//add the modules
		for (InstallableModule l_module : MODULES_REGISTERED_VIA_API_CALL_NOT_POPULATED_FROM_DB.values())
		{
			l_modules.add(new InstallableModuleState(l_module, 0, 0, 0, false, false, false));
		}
		//set the database info on the modules.
		for (InstallableModuleState l_moduleState : l_modules)
		{
			l_moduleState.getModule().setDatabaseInfo(p_dbInfo);
		}
		return l_modules;
	}

	/**
	 * Gets a list of modules and their installed versions.
	 *
	 * @param    p_dbInfo      the database information instance
	 * @param    p_conn        the jdbc connection to the database
	 * @return a list of installer module states
	 * @throws InstallModelException if there is a problem accessing the database
	 */
	public static List<InstallableModuleState> getInstallableModules(DatabaseInfo p_dbInfo, Connection p_conn)
			throws InstallModelException, NoValueException
	{
		List<InstallableModuleState> l_modules = internalGet(p_conn);
		for (InstallableModuleState l_moduleState : l_modules)
		{
			InstallableModule l_module = l_moduleState.getModule();
			l_module.setDatabaseInfo(p_dbInfo);
		}
		return l_modules;
	}

	/**
	 * Checks the all the modules as well as the base version to ensure that they are at the proper version. It is a convenience wrapper for
	 * the internalCheck which simply sets and restores the transaction level. Optionally checks to ensure that the post steps are also ok.
	 *
	 * @param    p_version1   the major version to check against
	 * @param    p_version2   the minor version to check against
	 * @param    p_version3   the step version to check against
	 * @param    p_checkPostSteps   set this to true if post steps should be checked as well
	 * @param    p_dbcon      the jdbc connection to the database
	 * @throws InstallModelException if there is a problem accessing the database
	 */
	public static void versionCheck(int p_version1, int p_version2, int p_version3, boolean p_checkPostSteps, Connection p_dbcon)
			throws InstallModelException
	{
		// Reads at READ_UNCOMMITTED when the driver allows it. The finally block rolls back and
		// then sets READ_COMMITTED, not whatever level the connection had before this call.
		boolean l_setLevel = false;
		try
		{
			try
			{
				// If the metadata query fails, the level is assumed to be supported. A failure
				// while setting it is then ignored, but the finally block still rolls back and
				// resets the level.
				l_setLevel = p_dbcon.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
			catch (SQLException l_sqe)
			{
				// assume the level is supported
				l_setLevel = true;
			}
			try
			{
				if (l_setLevel)
				{
					p_dbcon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				}
			}
			catch (SQLException l_sqe)
			{
				//do nothing
			}
			internalCheck(p_version1, p_version2, p_version3, p_checkPostSteps, p_dbcon);

		}
		finally
		{
			if (l_setLevel)
			{
				try
				{
					p_dbcon.rollback();
					p_dbcon.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
				catch (SQLException l_sqe)
				{
					// do nothing
				}
			}
		}
	}

	/**
	 * The private get method that retrieves all of the installable modules from the database. It uses a copy of the internal list
	 * and starts with the CoreModule and then loads any custom modules from the database, followed by the modules registered
	 * through the API call that were not found in the database.
	 *
	 * @param    p_dbcon      the jdbc connection to the database
	 * @return a list of installer module states
	 * @throws InstallModelException if there is a problem accessing the database
	 */
	private static List<InstallableModuleState> internalGet(Connection p_dbcon)
			throws InstallModelException
	{
		//First, we want to make a copy of the hashmap for API registered modules, this way as we find more modules in the database
		//we can remove them from this map and ensure that this is the proper state.
		Map<String, InstallableModule> l_apiRegisteredModules = new HashMap<String, InstallableModule>(
																									  MODULES_REGISTERED_VIA_API_CALL_NOT_POPULATED_FROM_DB);
		List<InstallableModuleState> l_modules = new ArrayList<InstallableModuleState>();
		InstallableModuleState l_coreState = null;
		try
		{
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			try
			{
				l_stmt = p_dbcon.prepareStatement("SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ");
				l_rset = l_stmt.executeQuery();
				// If there is a row of the table, set the variable to its version numbers
				int l_count = 0;
				// Counting stops at 2 because two rows are enough to tell a single core-only row
				// apart from per-module rows.
				while (l_rset.next() && l_count < 2)
				{
					l_count++;
					l_coreState = new InstallableModuleState(new CoreModule(), l_rset.getInt(1), l_rset.getInt(2), l_rset.getInt(3), true, true, true);
				}
				l_rset.close();
				l_stmt.close();
				l_rset = null;
				l_stmt = null;

				//with more than one row, load each module from the table
				if (l_count > 1)
				{
					// With more than one row, the core state is rebuilt from the row whose class
					// is CoreModule. If no row is a CoreModule, the 0.0.0 default further down is
					// used.
					l_coreState = null;
					l_stmt = p_dbcon.prepareStatement("SELECT INSTALLABLE_MOD, VERSION1, VERSION2, VERSION3, POST_ADD_RUN, POST_UPGRADE_RUN FROM BRIDELIN_VERSION ");
					l_rset = l_stmt.executeQuery();
					while (l_rset.next())
					{
						String l_className = l_rset.getString(1);
						int l_versionMajor = l_rset.getInt(2);
						int l_versionMinor = l_rset.getInt(3);
						int l_versionStep = l_rset.getInt(4);
						boolean l_postAddRun = "Y".equalsIgnoreCase(l_rset.getString(5));
						boolean l_postUpgradeRun = "Y".equalsIgnoreCase(l_rset.getString(6));
						try
						{
							// Each INSTALLABLE_MOD value must name a class that can be loaded and
							// created with a public no-argument constructor. Otherwise the whole
							// load fails with InstallModelException.
							InstallableModule l_module = (InstallableModule) Class.forName(l_className).newInstance();
							InstallableModuleState l_state = new InstallableModuleState(
																						l_module,
																						l_versionMajor,
																						l_versionMinor,
																						l_versionStep,
																						true,
																						l_postAddRun,
																						l_postUpgradeRun);
							if (l_module instanceof CoreModule)
							{
								l_coreState = l_state;
							}
							else if (l_module != null)
							{
								// A module found in the table is removed from the copy, so it is
								// not added again below as uninstalled.
								l_apiRegisteredModules.remove(l_className);
								l_modules.add(l_state);
							}
						}
						catch (ClassNotFoundException l_cnfe)
						{
							throw new InstallModelException("InstallerUtil:185", "Unable to find module " + l_className, l_cnfe);
						}
						catch (IllegalAccessException l_iae)
						{
							throw new InstallModelException("InstallerUtil:221", "Unable to load module " + l_className, l_iae);
						}
						catch (InstantiationException l_ie)
						{
							throw new InstallModelException("InstallerUtil:224", "Unable to create module " + l_className, l_ie);
						}
					}
				}

			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
			// A SQL error does not propagate. The modules loaded so far are kept, and the core
			// module falls back to 0.0.0.
			try
			{
				p_dbcon.rollback();
			}
			catch (SQLException l_sqe2)
			{
				//do nothing
			}
		}
		if (l_coreState == null)
		{
			//NEW INSTALLATION OR OLDER VERSION
			l_coreState = new InstallableModuleState(new CoreModule(), 0, 0, 0, true, true, true);
		}
		// The core module always sits at index 0, followed by the database modules and then the
		// API-registered modules that are not installed.
		l_modules.add(0, l_coreState);
		for (InstallableModule l_module : l_apiRegisteredModules.values())
		{
			l_modules.add(new InstallableModuleState(l_module, 0, 0, 0, false, false, false));
		}
		return l_modules;
	}

	/**
	 * The private check method that checks the entire set of modules and if there are any errors, will then throw an exception
	 * of the type installedVersion exception.
	 */
	private static void internalCheck(int p_version1, int p_version2, int p_version3, boolean p_checkPostSteps, Connection p_dbcon)
			throws InstallModelException
	{
		try
		{
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			try
			{
				l_stmt = p_dbcon.prepareStatement("SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ");
				l_rset = l_stmt.executeQuery();
				// If there is a row of the table, set the variable to its version numbers
				int l_count = 0;
				int[] l_version = null;
				while (l_rset.next() && l_count < 2)
				{
					l_count++;
					l_version = new int[] {l_rset.getInt(1), l_rset.getInt(2), l_rset.getInt(3)};
				}
				l_rset.close();
				l_stmt.close();
				l_rset = null;
				l_stmt = null;
				// A single row means only the core version is stored, so no per-module checks are
				// made. Zero rows also fall into the else branch.
				if (l_count == 1)
				{
					if (l_version[0] != p_version1 || l_version[1] != p_version2 || l_version[2] != p_version3)
					{
						errorOnVersion(p_version1, p_version2, p_version3, l_version);
					}
				}
				else
				{
					// Copy the API registered modules so that each one found in the database can be removed;
					// any left over are not installed.
					Map<String, InstallableModule> l_installedCheck = new HashMap<String, InstallableModule>(
																											 MODULES_REGISTERED_VIA_API_CALL_NOT_POPULATED_FROM_DB);
					// Every row must match the running version exactly, and the first mismatch
					// throws.
					l_stmt = p_dbcon.prepareStatement("SELECT VERSION1, VERSION2, VERSION3, INSTALLABLE_MOD FROM BRIDELIN_VERSION ORDER BY VERSION1, VERSION2, VERSION3");
					l_rset = l_stmt.executeQuery();
					while (l_rset.next())
					{
						l_version = new int[] {l_rset.getInt(1), l_rset.getInt(2), l_rset.getInt(3)};
						String l_className = l_rset.getString(4);
						l_installedCheck.remove(l_className);
						if (l_version[0] != p_version1 || l_version[1] != p_version2 || l_version[2] != p_version3)
						{
							errorOnVersion(p_version1, p_version2, p_version3, l_version);
						}
					}
					l_rset.close();
					l_rset = null;
					l_stmt.close();
					l_stmt = null;
					// The post-step flags are checked only for versions in which the POST_ADD_RUN
					// column exists. For earlier versions the flags are not read.
					if (p_checkPostSteps && isAfterVersionTablePostStepUpgrade(new int[] {p_version1, p_version2, p_version3}))
					{
						l_stmt = p_dbcon.prepareStatement("SELECT INSTALLABLE_MOD FROM BRIDELIN_VERSION WHERE POST_ADD_RUN = 'N' OR POST_UPGRADE_RUN = 'N'");
						l_rset = l_stmt.executeQuery();
						if (l_rset.next())
						{
							throw new InstalledVersionException("InstallableModuleRegistry:283",
									"Post upgrade or add operation was not run for module: "
											+ l_rset.getString(1));
						}
					}
					// Any registered module with no row in the table fails the check.
					if (l_installedCheck.size() > 0)
					{
						throw new InstalledVersionException("InstallableModuleRegistry:289", "At least one module is not installed.");
					}
				}
			}
			finally
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("InstallableModuleRegistry:224", l_sqe);
		}
	}

	/**
	 * This method generates an error string based on the mismatches found in the registry or the core module.
	 *
	 * @param    p_version1   the major version of the instance to be installed
	 * @param    p_version2   the minor version of the instance to be installed
	 * @param    p_version3   the step version of the instance to be installed
	 * @param    l_version    the instance version that is already installed
	 * @throws InstallModelException in all cases since that's what the method does.
	 */
	private static final void errorOnVersion(int p_version1, int p_version2, int p_version3, int[] l_version)
			throws InstallModelException
	{
		// Always throws. Example: running 7.2.0 against a database at 7.1.3 reports "version 7.2.0
		// does not match the version installed in the Database (7.1.3)".
		throw new InstalledVersionException("InstallableModulesRegistry:236",
				"Bridelin WebFile Server version " + p_version1 + "." + p_version2 + "." + p_version3 + " does not match the version installed in the Database " + "(" + l_version[0] + "."
						+ l_version[1] + "." + l_version[2] + ")");
	}

	/**
	 * Checks the version of Core Server against the point in time that the POST steps were run on the TABLE ALTERATION.
	 * @param     p_toCheck  the current running version of Core Server
	 * @return true if current and newer versions of the product ahve run the post step upgrade after the table alteration, else false.
	 */
	private static boolean isAfterVersionTablePostStepUpgrade(int[] p_toCheck)
	{
		// True when the POST_ADD_RUN column of BRIDELIN_VERSION exists in the given version, meaning
		// the post-step flags can be read.
		return BRIDELIN_VERSION.POST_ADD_RUN.getVersion().existsInVersion(p_toCheck[0], p_toCheck[1], p_toCheck[2]);
	}

	/**
	 * Modules registered through registerInstallableModule, keyed by class name.
	 */
	private static HashMap<String, InstallableModule> MODULES_REGISTERED_VIA_API_CALL_NOT_POPULATED_FROM_DB = new HashMap<String, InstallableModule>();

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/engine/InstallableModuleRegistry.java#12 $");
	}
}
