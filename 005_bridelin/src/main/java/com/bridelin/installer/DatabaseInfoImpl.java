package com.bridelin.installer;

import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.Installer;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.api.installer.InstallerClassNotFoundException;
import com.bridelin.storageServer.api.installer.JDBCDriverNotFoundException;
import com.bridelin.storageServer.api.installer.NotReadyException;
import com.bridelin.storageServer.api.installer.UnsupportedVersionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

/**
 * This class holds basic JDBC attributes common to all database types.
 */
public abstract class DatabaseInfoImpl 
	extends Observable
	implements DatabaseInfo
{
  // define the cvs id string
  static 
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/DatabaseInfoImpl.java,v 51.14 2007/02/28 19:47:04 devuser Exp $");
  }	

	DatabaseInfoImpl(InstallModel p_parent)
	{
		m_parent = p_parent;
		// The watcher forwards changes from the ready flag and the password to this object's own
		// observers. The other fields are not watched.
		Observer l_internalWatcher = new Observer()
		{
			public void update(Observable p_obs, Object p_newValue)
			{
				setChanged();
				notifyObservers();
			}
		};
		m_readyToInstall.addObserver(l_internalWatcher);
		m_password.addObserver(l_internalWatcher);
		
		m_isInstalled = false;  //not until it gets installed!
	}
	
	/**
	 * True when the installed version can be read, whether or not an upgrade is actually needed.
	 * Any failure gives false.
	 */
	public boolean isReadyToUpgrade()
	{
		try
		{
			needsUpgrade();

			//no exception thrown == setup was good enough.
			return true;
		}
		catch (Exception l_xe)
		{
			//this is using the exception system as a simple boolean return value.
			return false;
		}
	}
	
	public boolean isReadyToConnect()
	{
		try
		{
			tryConnect();

			//no exception thrown == setup was good enough.
			return true;
		}
		catch (Exception l_xe)
		{
			//this is using the exception system as a simple boolean return value.
			return false;
		}
	}	
	
	public void validateReadyToInstall()
		throws BridelinException
	{
		//this just checks to make sure we can make a connection, like isReadyToConnect().
		tryConnect();
	}

	public ObservableString getDriverPath()
	{
		return m_driverPath;
	}
	
	public ObservableString getUsername()
	{
		return m_username;
	}
	
	public ObservableString getPassword()
	{
		return m_password;
	}

	public ObservableString getSettableDriverClassName()
	{
		return m_driverClassName;
	}	
	public String getDriverClassName() 
		throws NoValueException
	{
		return m_driverClassName.getValueOrDefault();
	}

	/**
	 * Try to connect using the URL, username, etc stored in these parameters.
	 *
	 *
	 * @exception CanNotConnectException is thrown if the connection fails while
	 * attempting to connect.
	 */
	public void tryConnect() 
		throws BridelinException
	{
		try 
		{
			Connection l_conn = null;
			try
			{
				// The username value is shown as typed, not with any default applied.
				m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[]{getJDBCURL(), getUsername().getValue()}, null);
				l_conn = getConnection();
				m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
			}
			finally
			{
				if (l_conn != null)
				{
					// The connection is rolled back before it is closed, so nothing done on it is
					// committed, even on failure.
					l_conn.rollback();  //undo any pending changes that might have been saved before the exception was thrown!
					l_conn.close();
				}				
			}
		}
		catch (SQLException l_sqe)
		{
			//wrap any SQLException...
			throw new CanNotConnectException("DatabaseInfoImpl:143", l_sqe.getMessage());
		}
	}
	
	/**
	 * The false flag is rechecked against the database on every call until a version read
	 * succeeds. After that it stays true and is not read again.
	 */
	public final boolean isInstalled()
	{
		if (!m_isInstalled)
		{
			//boolean flag isn't set, but don't believe it!  check database for the version info anyway
			try
			{
				getInstalledVersion();
				m_isInstalled = true;  //if no exceptions get thrown, then it must really be installed!
			}
			catch (Exception l_xe)
			{
				//we don't care ...
			}
		}
		return m_isInstalled;
	}
	
	public final boolean isSchemaInUse()
		throws BridelinException, InstallModelException, NoValueException
	{
		tryConnect();
		// This opens a second connection after the test connect succeeds.
		Connection l_conn = getConnection();
		if (isSchemaInUse(l_conn))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get the installed version number of Bridelin WFS that has been previously installed in the DB specified.
	 */	
	 public int[] getInstalledVersion()
		 throws BridelinException, CanNotConnectException, NoValueException, InstallModelException
	 {
		// The only failure path is an exception. A missing row yields 0.0.0, not null, so a
		// readable table always marks this as installed.
		Connection l_conn = getConnection();
		int[] l_installedVersion;
		try
		{
			l_installedVersion = getInstalledVersion(l_conn);
		}
		finally
		{
			try
			{
				l_conn.close();
			}
			catch(SQLException l_sqle)
			{
			}
		}
		if (l_installedVersion != null)
		{
			//no exception thrown for NULL so the install must have been successful
			setInstalled(true);
		}
		return l_installedVersion;
	 }
	 
	/**
	 * Get the installed version number of Bridelin WFS that has been previously installed in the DB
	 * using the specified connection.  The connection will not get closed as a result of this method.
	 */	
	 public int[] getInstalledVersion(Connection p_conn)
		 throws InstallModelException
	 {
		// With no row in BRIDELIN_VERSION, 0.0.0 is returned. Only the first row is read, so extra
		// rows are ignored.
		int[] l_return = {0,0,0};

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				l_stmt = p_conn.prepareStatement("SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ");
				l_rset = l_stmt.executeQuery();

				if (l_rset.next())
				{
					l_return[0] = l_rset.getInt(1);
					l_return[1] = l_rset.getInt(2);
					l_return[2] = l_rset.getInt(3);
				}
			}
			finally
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();		
			}
		}
		catch (SQLException l_sqe) 
		{
			//all SQL exceptions are wrapped in their own exception
			throw new InstallModelException("DatabaseInfoImpl:206", l_sqe);
		}
		
		return l_return;
	 }	
	 
	public boolean needsUpgrade()
		throws BridelinException, NoValueException, InstallModelException
	{
		int[] l_version = getInstalledVersion();
		// Any difference from the running build counts, including a database that is newer than
		// the code.
		if(l_version[0] != Version.getV1() || l_version[1] != Version.getV2() || l_version[2] != Version.getV3())
			return true;

		return false;
	}

    public void upgrade()
		throws BridelinException, NotReadyException, UnsupportedVersionException, CanNotConnectException, NoValueException, InstallModelException, InstallModelException
	{
		if (!isInstalled())
			throw new NotReadyException("DatabaseInfoImpl:231", "Upgrade can only be called on a previously installed database.");

		// Docstores must not sit on the global schema, so that is checked before anything is
		// changed.
		if ( this instanceof DocstoreInfoInternal )
		{
			// make sure this docstore is not using the global schema
			((DocstoreInfoInternal)this).confirmDocstoreIsNotUsingGlobalSchema();
		}

		// 3.2.0 has no direct path; it is rejected before any step runs.
		if (needUpgradeFrom320To330())
			throw new UnsupportedVersionException("DatabaseInfoImpl:244", "To upgrade from 3.2, you must first upgrade to 3.3, then run this upgrade again.");

		// The steps run in ascending order. Each check reads the version again, so several steps
		// can chain in one call, each one starting from the version the step before it left.
		if (needUpgradeFrom330To40())
		{
			//need to upgrade to v4.0
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.0"}, null);
			
			upgradeFrom330To40();
		}
		if (needUpgradeFrom40To41())
		{
			//need to upgrade to v4.1
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.1"}, null);
			
			upgradeFrom40To41();
		}
		if (needUpgradeFrom41To42())
		{
			//need to upgrade to v4.2
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.2"}, null);
			
			upgradeFrom41To42();
		}
		if (needUpgradeFrom42To43())
		{
			//need to upgrade to v4.3
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"4.3"}, null);

			upgradeFrom42To43();
		}
		if (needUpgradeFrom43To50())
		{
			//need to upgrade to v5.0
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"5.0"}, null);

			upgradeFrom43To50();
		}
		if (needUpgradeFrom50To51())
		{
			//need to upgrade to v5.1
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"5.1"}, null);

			upgradeFrom50To51();
		}
		if (needUpgradeFrom51To60())
		{
			//need to upgrade to v6.0
			// Set status messages
			m_parent.announceShowMessage("RUNNING_UPGRADE_FORMAT", new String[]{"6.0"}, null);

			upgradeFrom51To60();
		}


		// If a version still differs from the build after every step, no step matched it. It is
		// reported with its three parts, for example "4.0.12".
		if (needsUpgrade())
		{
			//final check - if this says true, the DB was so old it couldn't get upgraded
			int[] l_version = getInstalledVersion();
			throw new UnsupportedVersionException("DatabaseInfoImpl:261", "This upgrade is not intended for upgrading from version " + l_version[0] + "." + l_version[1] + "." + l_version[2] + "  Please contact support for further assistance.");
		}
	}	
	
	public boolean needUpgradeFrom320To330()
		throws InstallModelException, NoValueException, BridelinException
	{
		if (isCurrentVersion(3,2,0))
		{
			return true;
		}

		return false;
	}

	public boolean needUpgradeFrom330To40()
		throws InstallModelException, NoValueException, BridelinException
	{
		// Besides 3.3.0, the 4.0 pre-release builds 4.0.46 and 4.0.47 also take this step.
		if (isCurrentVersion(3,3,0))
		{
			return true;
		}
		if (isCurrentVersion(4,0,46))
		{
			return true;
		}
		if (isCurrentVersion(4,0,47))
		{
			return true;
		}

		return false;
	}

	public boolean needUpgradeFrom40To41()
		throws InstallModelException, NoValueException, BridelinException
	{
		if(isCurrentVersion(4,0,48))
		{
			return true;
		}
		if(isCurrentVersion(4,1,0))
		{
			return true;
		}
		// The comparisons are strict, so this covers 4.1.1 to 4.1.22. The endpoints 4.1.0 and
		// 4.1.23 are listed on their own.
		if(isCurrentVersionGreaterThan(4,1,0) && isCurrentVersionLessThan(4,1,23))
		{
			return true;
		}
		return false;
	}

	public boolean needUpgradeFrom41To42()
		throws InstallModelException, NoValueException, BridelinException
	{
		if (isCurrentVersion(4,1,23))
		{
			return true;
		}
		if (isCurrentVersion(4,2,0))
		{
			return true;
		}
		// Together with the exact checks above, this covers 4.1.23 and every version from 4.2.0 up
		// to, but not including, 4.3.0.
		if (isCurrentVersionGreaterThan(4,2,0) && isCurrentVersionLessThan(4,3,0))
		{
			return true;
		}

		return false;
	}

	public boolean needUpgradeFrom42To43()
		throws InstallModelException, NoValueException, BridelinException
	{
		if (isCurrentVersion(4,2,34))
		{
			return true;
		}
		if (isCurrentVersion(4,2,35))
		{
			return true;
		}
		if (isCurrentVersion(4,2,36))
		{
			return true;
		}
		if (isCurrentVersion(4,2,37))
		{
			return true;
		}

		if (isCurrentVersion(4,3,0))
		{
			return true;
		}		
		// This covers 4.3.1 to any 4.x.y below 5.0.0. The exact matches 4.2.34–4.2.37 and 4.3.0
		// come first.
		if (isCurrentVersionGreaterThan(4,3,0) && isCurrentVersionLessThan(5,0,0))
		{
			//4.3.0+x (<5)
			return true;
		}
		return false;
	}	

	
	public boolean needUpgradeFrom43To50()
		throws InstallModelException, NoValueException, BridelinException
	{
		if (isCurrentVersion(4,3,47))
		{
			return true;
		}
		if (isCurrentVersion(5,0,0))
		{
			return true;
		}
		if(isCurrentVersionGreaterThan(5,0,0) && isCurrentVersionLessThan(5,1,0))
		{
			// > 5.0.0, < 5.1
			return true;
		}
		return false;
	}
	
	public boolean needUpgradeFrom50To51()
		throws InstallModelException, NoValueException, BridelinException
	{
		if(isCurrentVersion(5,0,24))
		{
			return true;
		}
		if(isCurrentVersion(5,0,25))
		{
			return true;
		}
		if(isCurrentVersion(5,1,0))
		{
			return true;
		}
		if(isCurrentVersionGreaterThan(5,1,0) && isCurrentVersionLessThan(6,0,0))
		{
			// > 5.1.0, < 6
			return true;
		}
		return false;
	}

	public boolean needUpgradeFrom51To60()
		throws InstallModelException, NoValueException, BridelinException
	{
		if(isCurrentVersion(5,1,31))
		{
			return true;
		}
		if(isCurrentVersion(6,0,0))
		{
			return true;
		}
		// The upper bound is the running build, so the running build itself never takes this step.
		if(isCurrentVersionGreaterThan(6,0,0) && isCurrentVersionLessThan(Version.getV1(), Version.getV2(), Version.getV3()))
		{
			//>6.0
			return true;
		}
		return false;
	}

	/**
	 * Determine if the current version of the database matches the version passed in using the connection specified.
	 * The connection will not get closed as a result of this method.
	 */
	public boolean isCurrentVersion(int p_v1, int p_v2, int p_v3, Connection p_dbcon) 
		throws InstallModelException
	{
		int[] 	l_thisInstalledVersion = getInstalledVersion(p_dbcon);
		// The check is an exact match on all three parts. 0.0.0 matches only when the table has no
		// row.
		return (p_v1==l_thisInstalledVersion[0])
			&& (p_v2 == l_thisInstalledVersion[1])
			&& (p_v3 == l_thisInstalledVersion[2]);
	}
							
/**
	 * Determine if the current version of the database is less than the version passed in using the connection specified.
	 * For example, if p_v1,p_v2,p_v3 is 3.2.0 then the return value will be false if the the version installed is 3.2 or greater.
	 *
	 * The connection will not get closed as a result of this method.
	 */
	public boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon) 
		throws InstallModelException
	{
		int[] l_installedVersion = getInstalledVersion(p_dbcon);
		// Versions are compared part by part, major first. For example, 4.2.99 is less than 4.3.0,
		// but 4.3.0 is not less than 4.3.0.
		if(l_installedVersion[0] < p_v1)
			return true;
		else if(l_installedVersion[0] == p_v1)
		{
			if(l_installedVersion[1] < p_v2)
				return true;
			else if(l_installedVersion[1] == p_v2)
			{
				if(l_installedVersion[2] < p_v3)
					return true;
			}
		}
		return false;
	}

	/**
	 * Determine if the current version of the database is greater than the version passed in using the connection specified.
	 * For example, if p_v1,p_v2,p_v3 is 3.2.0 then the return value will be false if the the version installed is 3.1 or lower.
	 *
	 * The connection will not get closed as a result of this method.
	 */	
	public boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3, Connection p_dbcon) 
		throws InstallModelException
	{
		int[] l_installedVersion = getInstalledVersion(p_dbcon);
		// Strict, part-by-part comparison. For example, 5.0.1 is greater than 5.0.0, and 5.0.0 is
		// not.
		if(l_installedVersion[0] > p_v1)
			return true;
		else if(l_installedVersion[0] == p_v1)
		{
			if(l_installedVersion[1] > p_v2)
				return true;
			else if(l_installedVersion[1] == p_v2)
			{
				if(l_installedVersion[2] > p_v3)
					return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Drops objects from previous versions.
	 */
	public void dropOldObjects()
		throws BridelinException
	{
		try
		{
			Installer l_installer = getInstaller();
			Connection l_conn = null;
			try 
			{
				l_conn = getConnection();
				l_installer.dropOld(l_conn);
			}
			finally
			{
				if (l_conn != null)
				{
					// Any changes the installer made here are rolled back rather than committed.
					l_conn.rollback();  //undo any pending changes that might have been saved before the exception was thrown!
					l_conn.close();
				}				
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("DatabaseInfoImpl:374", l_sqe);
		}
	}
	
	public void ensureJDBCDriverLoads()
		throws BridelinException
	{
		try
		{
			//check that the driver class exists.  if it doesn't, not much point in going further!
			Class.forName(getDriverClassName());
		}
		catch (ClassNotFoundException l_cnfe)
		{
			// Wrapping the failure reads the driver class name a second time.
			throw new JDBCDriverNotFoundException("DatabaseInfoImpl:377", getDriverClassName(), l_cnfe);
		}
	}

	public abstract TableHandler getTableHandler()
		throws NoValueException;
	
	public abstract Installer getInstaller()
		throws NoValueException;
	
 	public void install(boolean p_force) 
		throws BridelinException 
	{
		if ( this instanceof DocstoreInfoInternal )
		{
			// make sure this docstore is not using the global schema
			((DocstoreInfoInternal)this).confirmDocstoreIsNotUsingGlobalSchema();
		}
			
		// The flag is set only if install returns without an exception.
		getInstaller().install(p_force);
			//a successful install should mean that the schema is installed!
		m_isInstalled = true;
	}
	
	public void analyzeDatabase()
		throws BridelinException
	{
		try
		{
			analyzeDatabase(getConnection());
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("DatabaseInfoImpl:433", l_sqe);
		}
	}	
	
	public abstract void analyzeDatabase(Connection p_con) 
		throws java.sql.SQLException, BridelinException;
	
	public abstract Connection getConnection()
		throws BridelinException, InstallModelException, NoValueException, InstallerClassNotFoundException;

	public abstract void setJDBCURL(String p_jdbcUrl);

	/**
	 * Equality means the same runtime class and an equal hashCode(). Subclasses define hashCode,
	 * for example from the JDBC URL.
	 */
	public boolean equals(Object l_object)
	{
		if (l_object != null &&
			l_object.getClass() == getClass() &&
			hashCode() == l_object.hashCode())
		{
				return true;
		}
		else
			return false;
	}
	
	/**
	 * These hooks default to accepting every SQLException during drops and restart-table creation.
	 * Subclasses can narrow them.
	 */
	public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}

	public boolean isSQLExceptionOKDuringDropSequences(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}
	
	public boolean isSQLExceptionOKDuringDropConstraints(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}
	
	public boolean isSQLExceptionOKDuringDropPkgHeaders(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}
	
	public boolean isSQLExceptionOKDuringDropPkgBodies(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}
	
	public boolean isSQLExceptionOKDuringCreateUpgradeRestartTable(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}
	
	public boolean isSQLExceptionOKDuringDropIndexes(SQLException l_sqe)
	{
		//already does this by default - just checking for errors in general
		return true;
	}

        public InstallModel getParent()
        {
          return this.m_parent;
        }

	public abstract int hashCode();	
		
	/**
	 * This method returns true if this schema is in use.  The schema is
	 * considered to be in use if it contains the table BRIDELIN_VERSION.
	 */
	public boolean isSchemaInUse(Connection p_connection)
		throws InstallModelException, NoValueException, BridelinException
	{
		if ( this instanceof DocstoreInfoInternal )
		{
			// make sure this docstore is not using the global schema
			((DocstoreInfoInternal)this).confirmDocstoreIsNotUsingGlobalSchema();
		}

		// In-use means the BRIDELIN_VERSION table is present, whatever its contents.
		return doesSchemaContainTable("BRIDELIN_VERSION", p_connection);
	}

	public int getDatabaseType()
	{
		return m_databaseType;
	}

        public int getNumberOfDocumentStores()
          throws BridelinException
        {
          // get the number of the currently installed document stores.
          return m_parent.getDocumentStores().length;
        }
	
	/**
	 * This method returns true if the schema contains the table name provided. 
	 * @param p_tableName table name to look for
	 * @param p_dbConnection database connection to use
	 * @return true if the table exists in the schema.
	 */
	protected abstract boolean doesSchemaContainTable(String p_tableName, Connection p_dbConnection) 
		throws InstallModelException, NoValueException;

	/**
	 * Same as doesSchemaContainTable(String, Connection), on a connection of its own that is
	 * closed before this method returns.
	 */
	protected boolean doesSchemaContainTable(String p_tableName) throws BridelinException
	{
		Connection l_connection = getConnection();
		try
		{
			return doesSchemaContainTable(p_tableName, l_connection);
		}
		finally
		{
			try
			{
				l_connection.close();
			}
			catch(SQLException l_sqle)
			{
			}
		}
	}
	
	/**
	 * Determine if the current version of the database matches the version passed in.
	 */
	protected boolean isCurrentVersion(int p_v1, int p_v2, int p_v3)
		throws InstallModelException, NoValueException, BridelinException
	{
	 	// A new connection is opened and closed for each version check, so a chain of checks costs
	 	// one connection each.
	 	try 
		{
			/* This step requires that there is an existing / previously installed
			 * schema corresponding to the one that is being "upgraded"
			 */
			Connection l_conn = null;
			try 
			{
				l_conn = getConnection();
				return isCurrentVersion(p_v1,p_v2,p_v3, l_conn);
			}
			finally
			{
				if (l_conn != null)
				{
					// The connection is rolled back before it is closed, so the version read
					// commits nothing.
					l_conn.rollback();  //undo any pending changes that might have been saved before the exception was thrown!
					l_conn.close();
				}				
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("DatabaseInfoImpl:345", l_sqe);
		}
	}
								
	/**
	 * Determine if the current version of the database is less than the version passed in.
	 * For example, if p_v1,p_v2,p_v3 is 3.2.0 then the return value will be false if the the version installed is 3.2 or greater.
	 */
	protected boolean isCurrentVersionLessThan(int p_v1, int p_v2, int p_v3)
		throws InstallModelException, NoValueException, BridelinException
	{
	 	try 
		{
			/* This step requires that there is an existing / previously installed
			 * schema corresponding to the one that is being "upgraded"
			 */
			Connection l_conn = null;
			try 
			{
				l_conn = getConnection();
				return isCurrentVersionLessThan(p_v1,p_v2,p_v3, l_conn);
			}
			finally
			{
				if (l_conn != null)
				{
					l_conn.rollback();  //undo any pending changes that might have been saved before the exception was thrown!
					l_conn.close();
				}				
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("DatabaseInfoImpl:476", l_sqe);
		}
	}

	/**
	 * Sets the installed flag.
	 */	
	protected void setInstalled(boolean p_isInstalled)
	{
		m_isInstalled = p_isInstalled;
	}		

	/**
	 * Determine if the current version of the database is greater than the version passed in.
	 * For example, if p_v1,p_v2,p_v3 is 3.2.0 then the return value will be false if the the version installed is 3.1 or lower.
	 */
	protected boolean isCurrentVersionGreaterThan(int p_v1, int p_v2, int p_v3)
		throws InstallModelException, NoValueException, BridelinException
	{
	 	try 
		{
			/* This step requires that there is an existing / previously installed
			 * schema corresponding to the one that is being "upgraded"
			 */
			Connection l_conn = null;
			try 
			{
				l_conn = getConnection();
				return isCurrentVersionGreaterThan(p_v1,p_v2,p_v3, l_conn);
			}
			finally
			{
				if (l_conn != null)
				{
					l_conn.rollback();  //undo any pending changes that might have been saved before the exception was thrown!
					l_conn.close();
				}				
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InstallModelException("DatabaseInfoImpl:500", l_sqe);
		}
	}	

	protected abstract void upgradeFrom330To40()
		throws BridelinException, InstallModelException;

	protected abstract void upgradeFrom40To41()
		throws BridelinException, InstallModelException;
	
	protected abstract void upgradeFrom41To42()
		throws BridelinException, InstallModelException;

	protected abstract void upgradeFrom42To43()
		throws BridelinException, InstallModelException;
	
	protected abstract void upgradeFrom43To50()
		throws BridelinException, InstallModelException;

	protected abstract void upgradeFrom50To51()
		throws BridelinException, InstallModelException;

	protected abstract void upgradeFrom51To60()
		throws BridelinException, InstallModelException;

	private ObservableBoolean m_readyToInstall = new ObservableBoolean(false);
	
	//JDBC properties for this rdbms
	private ObservableString m_username = new ObservableString();
	protected ObservableString m_password = new ObservableString();
	protected InstallModel m_parent;
	
	private ObservableString m_driverClassName = new ObservableString();
	private ObservableString m_driverPath = new ObservableString();

	protected int m_databaseType;
	
	/**
	 * Starts false; it turns true after a successful install, a successful version read, or
	 * setInstalled(true).
	 */
	private boolean m_isInstalled = false;
}
