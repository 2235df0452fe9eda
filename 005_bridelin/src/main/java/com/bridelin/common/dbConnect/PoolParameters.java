/*
 * Holds the database connection and sizing settings for one connection pool and persists changes
 * to them, without opening any connections itself. Instances come from three routes: the public
 * no-argument constructor copies the base database settings, the public argument constructor
 * builds a "TEMP_POOL" from caller values, and findPoolByID/findPoolByDisplayName rebuild a stored
 * pool row through internalCreatePool and the private constructor. Each setter changes one field
 * and, only when the value differs, calls saveParameters, which writes every field through the
 * JDBCConnectionPoolSql helper and commits the caller's base connection. Storage locations are
 * kept as ids, with -1 meaning none, and are resolved to StorageLocation objects only when read;
 * the storage filter is stored by class name and recreated by reflection on load.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StorageLocationUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageFilter;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;

/** A PoolParameters object contains all the parameters required for creating a 
 *  connection pool. (note that it does _not_ actually create the connection pool,
 *  just sets the parameters)  It will contain the connection information, the following
 *  connection pool settings: max/min connections, connection expiration mins,
 *	and pool id.
 */
public class PoolParameters
	{
	/**
	 * Builds the core pool from the base database settings.
	 */
	public PoolParameters()
		{
		//initialize default pool properties
		m_poolID = "BRIDELIN_POOL";
		// Every connection and sizing value comes from the base settings; display name and storage
		// filter keep their field defaults ("" and null).
		m_dbType = ParameterMaster.getBaseDBType();
		m_dbUserName = ParameterMaster.getBaseDBUserName();
		m_dbPassword = ParameterMaster.getBaseDBPassword();
		m_JDBCDriverClassName = ParameterMaster.getBaseJDBCDriverClassName();
		m_JDBCConnectionURL = ParameterMaster.getBaseJDBCConnectionURL();
		m_connectionExpirationMinutes = Parameters.getBaseConnectionExpirationMinutes();
		m_maxConnections = Parameters.getBaseMaxConnections();
		m_minConnections = Parameters.getBaseMinConnections();
        // The check only logs: a pool with max 0, or with max 3 and min 5, is still built with
        // those values and the constructor returns normally.
        if(0 == m_maxConnections || m_maxConnections < m_minConnections)
           XSSLog.log(16, "PoolParameters:61", "Pool "+m_poolID+": Max connections must be greater than zero, and not smaller than min connections.");			
		m_connectionDeadSeconds = Parameters.getBaseConnectionDeadSeconds();
		// Both locations start as TEMPORARY_STORAGE_NONE (-1), so getStorageLocation and
		// getTemporaryStorageLocation return null until setStorageLocations stores real ids.
		m_storageLocation = TEMPORARY_STORAGE_NONE;
		m_temporaryStorageLocation = TEMPORARY_STORAGE_NONE;
		m_temporaryStorageDeleteDays = 0;
        m_systemDeleteAuditDays = 0;
		m_poolType = "BRIDELIN_POOL";
		m_storageFilter = null;
		}
	
	/**
	 * Builds a temporary pool from the given settings.
	 */
	public PoolParameters (
			String p_poolID,
			String p_DBType,
			String p_DBUsername,
			String p_DBPassword,				
			String p_JDBCDriverClassName,
			String p_JDBCConnectionURL,
			int p_connectionExpirationMinutes,
			int p_maxConnections,
			int p_minConnections,
			int p_connectionDeadSeconds,
			String p_storageFilterClass
			)
		{
		//initialize pool properties from parameters
		m_poolID = p_poolID;
		// Unlike the private constructor, the arguments here run type, user name, password, so the
		// order must match when callers are edited.
		m_dbType = p_DBType;
		m_dbUserName = p_DBUsername;
		m_dbPassword = p_DBPassword;
		m_JDBCDriverClassName = p_JDBCDriverClassName;
		m_JDBCConnectionURL = p_JDBCConnectionURL;
		m_connectionExpirationMinutes = p_connectionExpirationMinutes;
		m_maxConnections = p_maxConnections;
		m_connectionDeadSeconds = p_connectionDeadSeconds;
		m_minConnections = p_minConnections;
		m_storageLocation = TEMPORARY_STORAGE_NONE;
		m_temporaryStorageLocation = TEMPORARY_STORAGE_NONE;
		m_temporaryStorageDeleteDays = 0;
        m_systemDeleteAuditDays = 0;
		// With type "TEMP_POOL" and an empty display name, getDisplayName falls through to its
		// unknown-type branch for these pools.
		m_poolType = "TEMP_POOL";
		try
			{
			// A missing or unloadable filter class is only logged, leaving m_storageFilter null; a
			// null or empty class name yields null without any error.
			m_storageFilter = PoolParameters.getStorageFilterFromClassName(p_storageFilterClass);
			}
		catch(InternalException l_ie)
			{
			XSSLog.logException(16, "PoolParamters:150", "Error loading storage filter class.", l_ie);
			}
		}
	
	/**
	 * Loads the pool with the given id and type.
	 * @throws InternalException if no such pool exists
	 */
	public static PoolParameters findPoolByID(JDBCConnection p_baseDBCon, String p_poolID, String p_poolType) throws InternalException
		{
		JDBCResultSetWrapper l_rset = null;
		PoolParameters l_poolParams = null;
		try
			{
			// The SQL helper is looked up by this class's fully qualified name, so the connection
			// resolves the dialect-specific JDBCConnectionPoolSql.
			JDBCConnectionPoolSql l_poolSql = (JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);
			l_rset = l_poolSql.getConnectionPoolByID(p_baseDBCon, p_poolType, p_poolID);
			// Only the first matching row is read; any further rows for the same type and id are
			// ignored.
			boolean l_found = l_rset.next();
			if(!l_found)
				throw new InternalException (" PoolParameters:176 "+"No pool found found for pool type: " + p_poolType + " and pool id: " +p_poolID);
			l_poolParams = internalCreatePool(l_rset);
			}
		finally
			{
			// The finally block closes the result set both after a successful build and when the
			// not-found exception is thrown.
			if(l_rset != null)
				l_rset.close();
			}
		return l_poolParams;
		}	
	
	/**
	 * Loads the pool with the given display name and type.
	 * @throws InternalException if no such pool exists
	 */
	public static PoolParameters findPoolByDisplayName(JDBCConnection p_baseDBCon, String p_poolDisplayName, String p_poolType) throws InternalException
		{
		JDBCResultSetWrapper l_rset = null;
		PoolParameters l_poolParams = null;
		try
			{
			JDBCConnectionPoolSql l_poolSql = (JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);
			l_rset = l_poolSql.getConnectionPoolByDisplayName(p_baseDBCon, p_poolType, p_poolDisplayName);
			// Same flow as findPoolByID, with the display name instead of the id as the key.
			boolean l_found = l_rset.next();
			if(!l_found)
				throw new InternalException (" PoolParameters:198 "+"No pool found: " + p_poolType + " " + p_poolDisplayName);
			l_poolParams = internalCreatePool(l_rset);
			}
		finally
			{
			if(l_rset != null)
				l_rset.close();
			}
		return l_poolParams;
		}
		
	public String getPoolID() { return m_poolID; }
	
	/**
	 * Returns the pool type.
	 */	
	public String getPoolType() { return m_poolType; }
	
	public String getDBType() { return m_dbType; }
	
	public String getDBUserName() { return m_dbUserName; }
	
	public String getDBPassword() { return m_dbPassword; }
	
	public String getJDBCDriverClassName() { return m_JDBCDriverClassName; }
	
	public String getJDBCConnectionURL() { return m_JDBCConnectionURL; }
	
	public int getMaxConnections() { return m_maxConnections; }
	
	public int getMinConnections() { return m_minConnections; }
	
	/**
	 * Returns the min connections appropriate for the run mode.
	 * To prevent needlessly opening database connections, the minimum
	 * connection count is zero unless the process runs in server mode,
	 * in which case the set minimum connection count is returned.
	 */
	public int getMinConnectionsWorking()
		{
		// A missing Bridelin.RunMode property counts as "server"; for example running with the
		// property set to "utility" makes this return 0 whatever m_minConnections holds.
		if (System.getProperty("Bridelin.RunMode", "server").equals("server"))
			return m_minConnections;
		else
			return 0; // Utility processes don't need to make database connections.
		}
	
	public int getConnectionExpirationMinutes() { return m_connectionExpirationMinutes; }
	
	public int getConnectionDeadSeconds() { return m_connectionDeadSeconds; }
	
	/**
	 * StorageFilter to be used by this pool.
	 */
	public StorageFilter getStorageFilter() { return m_storageFilter; }

	public StorageLocation getStorageLocation()
		{
		StorageLocation l_return = null;
		// A negative id (TEMPORARY_STORAGE_NONE) skips the lookup and returns null; a failed
		// lookup is logged and also returns null, so callers must handle null either way.
		if ( m_storageLocation >= 0 ) 
			{
			try
				{
				l_return = StorageLocationUtil.find(m_storageLocation);
				}
			catch ( InternalException l_ie )
				{
				XSSLog.logException(16, "PoolParameters:247", l_ie);
				l_return = null;
				}
			}
		return l_return;
		}

	public StorageLocation getTemporaryStorageLocation()
		{
		StorageLocation l_return = null;
		// Same rule as getStorageLocation, applied to the temporary location id.
		if ( m_temporaryStorageLocation >= 0 ) 
			{
			try
				{
				l_return = StorageLocationUtil.find(m_temporaryStorageLocation);
				}
			catch ( InternalException l_ie )
				{
				XSSLog.logException(16, "PoolParameters:258", l_ie);
				l_return = null;
				}
			}
		return l_return;
		}
		
	public int getTemporaryStorageDeleteDays() { return m_temporaryStorageDeleteDays; }
	
    public int getSystemDeleteAuditDays() { return m_systemDeleteAuditDays; }
    
	/**
	 * Return Pools in Human readable form.
	 */
	public String getDisplayName()
		{
		String l_return = "";
		// An explicit non-empty display name always wins; otherwise the text is derived from the
		// type, e.g. a DOCUMENT_STORE pool with id "12" gives "Document store 12".
		if ( m_poolDisplayName != null && !(m_poolDisplayName.equals("")) )
			{
			l_return = m_poolDisplayName;
			}
		else if ( m_poolType.equals("DOCUMENT_STORE") )
			{
			l_return = "Document store " + m_poolID;
			}
		else if ( m_poolType.equals("BRIDELIN_POOL") )
			{
			l_return = ("Global Schema");
			}
		else if ( m_poolType.equals("CUSTOM_POOL") )
			{
			l_return = ("Custom Pool (" + m_poolID + ")");
			}
		else
			{
			// Any type outside the three known ones, including "TEMP_POOL", is logged here on
			// every call.
			XSSLog.log(16, "PoolParameters:230", "Unknown connection pool type: "+m_poolType, "Pool ID is "+m_poolID);
			l_return = "Unknown pool type";
			}
		return l_return;
		}
		
	public void setDBType(JDBCConnection p_baseDBCon, String p_dbType)  throws InternalException
		{
		// Each setter follows one pattern: compare, update the field, then save; a null string
		// argument throws NullPointerException from equals, and an equal value causes no database
		// write.
		if (!p_dbType.equals(m_dbType))
			{
			// The field is changed before saving, so if saveParameters throws, this object keeps
			// the new value even though the stored row was not committed.
			m_dbType = p_dbType;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setDisplayName(JDBCConnection p_baseDBCon, String p_displayName)  throws InternalException
		{
		if (!p_displayName.equals(m_poolDisplayName))
			{
			m_poolDisplayName = p_displayName;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setDBUserName(JDBCConnection p_baseDBCon, String p_dbUserName)  throws InternalException
		{
		if (!p_dbUserName.equals(m_dbUserName))
			{
			m_dbUserName = p_dbUserName;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setDBPassword(JDBCConnection p_baseDBCon, String p_dbPassword)  throws InternalException
		{
		if (!p_dbPassword.equals(m_dbPassword))
			{
			m_dbPassword = p_dbPassword;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setJDBCDriverClassName(JDBCConnection p_baseDBCon, String p_className)  throws InternalException
		{
		if (!p_className.equals(m_JDBCDriverClassName))
			{
			m_JDBCDriverClassName = p_className;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setJDBCConnectionURL(JDBCConnection p_baseDBCon, String p_url)  throws InternalException
		{
		if (!p_url.equals(m_JDBCConnectionURL))
			{
			m_JDBCConnectionURL = p_url;
			saveParameters(p_baseDBCon);
			}
		}

	public void setMinConnections(JDBCConnection p_baseDBCon, int p_minConnections)  throws InternalException
		{
		// No check against max connections is made here or in setMaxConnections; the min/max rule
		// is only checked (and only logged) in the no-argument constructor.
		if (p_minConnections != m_minConnections)
			{
			m_minConnections = p_minConnections;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setMaxConnections(JDBCConnection p_baseDBCon, int p_maxConnections)  throws InternalException
		{
		if (p_maxConnections != m_maxConnections)
			{
			m_maxConnections = p_maxConnections;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setConnectionExpirationMinutes(JDBCConnection p_baseDBCon, int p_expireMinutes)  throws InternalException
		{
		if (p_expireMinutes != m_connectionExpirationMinutes)
			{
			m_connectionExpirationMinutes = p_expireMinutes;
			saveParameters(p_baseDBCon);
			}
		}
	
	public void setConnectionDeadSeconds(JDBCConnection p_baseDBCon, int p_sec)  throws InternalException
		{
		if (p_sec != m_connectionDeadSeconds)
			{
			m_connectionDeadSeconds = p_sec;
			saveParameters(p_baseDBCon);
			}
		}
		
	public void setTemporaryStorageDeleteDays(JDBCConnection p_baseDBCon, int p_days) throws InternalException
		{
		if (m_temporaryStorageDeleteDays != p_days)
			{
			m_temporaryStorageDeleteDays = p_days;
			saveParameters(p_baseDBCon);
			}
		}
    
    public void setSystemDeleteAuditDays(JDBCConnection p_baseDBCon, int p_days) throws InternalException
        {
        if (m_systemDeleteAuditDays != p_days)
            {
            m_systemDeleteAuditDays = p_days;
            saveParameters(p_baseDBCon);
            }
        }
	
	/**
	 * SetStorageFilter.  The StorageFilter can only be changed while
	 * canSetStorageFilter() allows it.
	 */
	public void setStorageFilter(JDBCConnection p_baseDBCon, StorageFilter p_storageFilter) throws InternalException
		{
		// For any pool that is not a DOCUMENT_STORE, or a document store that is not empty, the
		// change is refused with an exception before anything is modified.
		if (!canSetStorageFilter(p_baseDBCon))
			throw(new InternalException("PoolParmeters-387:You can not change this Connection pools Storage Filter, it is not empty."));
		// Clearing to null always saves, even if the filter was already null, whereas a non-null
		// filter is saved only when it differs by equals.
		if (p_storageFilter == null)
			{
			m_storageFilter = null;
			saveParameters(p_baseDBCon);
			}
		else
			{
			if ( m_storageFilter == null || (!m_storageFilter.equals(p_storageFilter)) )
				{
				m_storageFilter = p_storageFilter;
				saveParameters(p_baseDBCon);
				}
			}
		}
	
	/**
	 * CanSetStorageFilter.  Only a document store pool that is empty
	 * can change its Filter.
	 */	
	public boolean canSetStorageFilter(JDBCConnection p_baseDBCon) throws InternalException
		{
		boolean l_return = false;
		// Non document store pools return false without querying the database; document stores ask
		// the SQL helper whether the pool holds any data.
		if ( !(this.m_poolType.equals("DOCUMENT_STORE")) )
			{
			return false;
			}
		else
			{
			JDBCConnectionPoolSql l_poolSql = (JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);
			l_return = l_poolSql.isEmpty(p_baseDBCon, m_poolID);
			return l_return;
			}
		}

	
	/**
	 * Sets the Storage Location Numbers.
	 */
	public void setStorageLocations(JDBCConnection p_baseDBCon, StorageLocation p_storLocation, StorageLocation p_tempStorLocation) throws InternalException
		{
		// The stored location must be non-null, since equals is called on it; the temporary
		// location may be null.
		if ( p_storLocation.equals(p_tempStorLocation) )
			throw ( new InternalException("PoolParameters:45 - StorageLocations cannot equal") );
		
		// Both ids are reset to 0 first, so a stored location that is neither external nor cloud
		// is saved as 0, and a temporary location of another kind also stays 0.
		m_storageLocation = 0; //int vals default to 0
		m_temporaryStorageLocation = 0;
		
		if ( p_storLocation instanceof ExternalStorageLocation )
			m_storageLocation = p_storLocation.getId();
		else if ( p_storLocation instanceof CloudStorageLocation )
			  m_storageLocation = p_storLocation.getId();
		
		// For example an external location with id 7 and a null temporary location give
		// m_storageLocation 7 and m_temporaryStorageLocation -1.
		if ( p_tempStorLocation == null )
			m_temporaryStorageLocation = TEMPORARY_STORAGE_NONE;
		else if ( p_tempStorLocation instanceof ExternalStorageLocation )
			m_temporaryStorageLocation = p_tempStorLocation.getId();
		else if ( p_tempStorLocation instanceof CloudStorageLocation )
			throw(new InternalException("Cloud storage location cannot be set to temporary. Attempted to set cloud storage ID " + p_tempStorLocation.getId()));
			
		//persist the change to the database
		saveParameters(p_baseDBCon);
		}
		
	
	protected static PoolParameters newPoolParameters(String p_poolID, String p_type) throws InternalException
		{
		PoolParameters l_poolInfo = null;

		// The "BRIDELIN_POOL" id never touches the database; it is built from base settings by the
		// no-argument constructor.
		if (!p_poolID.equals("BRIDELIN_POOL"))
			{
			try
				{
				JDBCConnection l_conn = null;
				try
					{
					// A base connection is borrowed for the lookup and always handed back in the
					// finally block, whether the lookup succeeds, fails or returns early.
					l_conn = JDBCConnectionPool.borrowBaseConnection();
					try
						{
						l_poolInfo = findPoolByID(l_conn, "" + p_poolID, p_type);
						}
					catch (InternalException ie)
						{
						// a pool that cannot be loaded is reported as unavailable (null)
						l_conn.rollback();
						// Returning inside the try still runs the finally block, so the borrowed
						// connection is returned before null reaches the caller.
						return null;
						}
					// The read is committed only when the pool was found; the not-found path rolls
					// back instead.
					l_conn.commit();
					}	
				finally
					{
					if (l_conn != null)
						JDBCConnectionPool.returnConnection(l_conn);
					}
				}
			catch (InternalException e)
				{
				// InternalException from borrowing the connection or returning it is logged and
				// reported as null, while an SQLException from commit or rollback is rethrown
				// wrapped.
				XSSLog.logException(16, "PoolParameters:909", e);
				return null;
				}
			catch (SQLException e)
				{
				throw new InternalException("PoolParameters:240", e);
				}
			}
		else
			{
			l_poolInfo = new PoolParameters();
			}
		return l_poolInfo;
		}
		
	/**
	 * Writes the current settings to the database and commits.
	 */
	private void saveParameters(JDBCConnection p_baseDBCon) throws InternalException
		{		
		// Negative ids are normalised before writing: an unset stored location (-1) is written as
		// 0, while an unset temporary location is written as TEMPORARY_STORAGE_NONE.
		int l_storageLocation = ( m_storageLocation<0 ? 0 : m_storageLocation);
		int l_temporaryStorageLocation = ( m_temporaryStorageLocation<0 ? TEMPORARY_STORAGE_NONE : m_temporaryStorageLocation);
		
		// The filter is persisted only as its class name; getStorageFilterFromClassName later
		// rebuilds it by reflection, so the class must have a public no-argument constructor and
		// any per-instance state is not kept.
		String l_filterClassName = null;
		if ( m_storageFilter != null )
			l_filterClassName = m_storageFilter.getClass().getName();
		
		JDBCConnectionPoolSql l_jcps = (JDBCConnectionPoolSql)p_baseDBCon.sqlClassLookup(m_className);
		// Every field is written on every save, so one setter call rewrites the whole pool row,
		// keyed by m_poolID.
		l_jcps.setPoolParameters(p_baseDBCon, m_dbUserName, m_dbPassword, m_dbType, m_JDBCDriverClassName, m_JDBCConnectionURL, m_connectionExpirationMinutes, m_maxConnections, m_minConnections, m_connectionDeadSeconds, l_storageLocation, l_temporaryStorageLocation, m_temporaryStorageDeleteDays, m_systemDeleteAuditDays, m_poolID, m_poolDisplayName, l_filterClassName);
		
		try
			{
			// The commit applies to the caller's base connection, so any other uncommitted work on
			// that connection is committed along with the pool row.
			p_baseDBCon.commit();
			}
		catch (SQLException e)
			{
			throw new InternalException("PoolParameters:301: cannot store pool info", e);
			}
							
		// The trace message is written only when connection pool tracing is switched on in XSSLog.
		if((XSSLog.m_bJdbcConnPoolTrace))
			{
			XSSLog.log(14, "PoolParameters:304", "Saved new settings for '"+m_poolID+"' at "+m_JDBCConnectionURL);
			}
		} //end saveParameters()
		
	/**
	 * internalCreatePool creates a pool from the current row of the result set.
	 */
	private static PoolParameters internalCreatePool(JDBCResultSetWrapper p_rset) throws InternalException
		{
		// Columns are read by position 1 to 17, so the order must match the query in
		// JDBCConnectionPoolSql.
		String l_poolID = p_rset.getString(1);
		String l_dbUserName = p_rset.getString(2);
		String l_dbPassword = p_rset.getString(3);
		String l_dbType = p_rset.getString(4);
		String l_JDBCDriverClassName = p_rset.getString(5);
		String l_JDBCConnectionURL = p_rset.getString(6);
		// These numeric columns arrive as strings; a null or non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which is not caught here.
		int l_connectionExpirationMinutes = Integer.parseInt(p_rset.getString(7));
		int l_maxConnections = Integer.parseInt(p_rset.getString(8));
		int l_minConnections = Integer.parseInt(p_rset.getString(9));
		int l_connectionDeadSeconds = Integer.parseInt(p_rset.getString(10));
		// The two location ids are read with getInt, unlike the other numbers, and are kept as
		// stored, including 0 or -1.
		int l_storageLocation = p_rset.getInt(11);
		int l_temporaryStorageLocation = p_rset.getInt(12);
		int l_temporaryStorageDeleteDays = Integer.parseInt(p_rset.getString(13));
        int l_systemDeleteAuditDays = Integer.parseInt(p_rset.getString(14));
		String l_poolType = p_rset.getString(15);
		if ( l_poolType == null ) //if CORE pool whose record hasnt changed we set default
			l_poolType = "BRIDELIN_POOL";
		String l_poolDisplayName = p_rset.getString(16);
		String l_storageFilterClassName = p_rset.getString(17);
						
		// The private constructor takes the pool type second and the database type after the
		// password, matching the local variable order here.
		return new PoolParameters(l_poolID, l_poolType, l_dbUserName, l_dbPassword, l_dbType, l_JDBCDriverClassName, l_JDBCConnectionURL, l_connectionExpirationMinutes, l_maxConnections, l_minConnections, l_connectionDeadSeconds, l_storageLocation, l_temporaryStorageLocation, l_temporaryStorageDeleteDays, l_systemDeleteAuditDays, l_poolDisplayName, l_storageFilterClassName);
		}
        
	/**
	 * getStorageFilter(className) makes an instance of this class and returns it.
	 */
	private static StorageFilter getStorageFilterFromClassName(String p_storageFilterClass) throws InternalException
		{
		StorageFilter l_return = null;
		// A null or empty name means no filter and returns null; otherwise the class is loaded by
		// name and instantiated with its no-argument constructor.
		if (p_storageFilterClass != null && !p_storageFilterClass.equals(""))
			{
			Class l_filterClass = null;
			try{
				l_filterClass = Class.forName(p_storageFilterClass);
			}catch(ClassNotFoundException l_cnfe)
			{
			  // A class that cannot be found and one that cannot be instantiated or cast are
			  // reported with distinct messages, each keeping the cause.
			  throw ( new InternalException("PoolParameters:430 "+"Couldnt Find StorageFilter Class " + p_storageFilterClass, l_cnfe) );
			}
			try
				{
				// The cast to StorageFilter happens inside this try, so a class that does not
				// implement StorageFilter is reported as a creation failure.
				l_return = (StorageFilter)l_filterClass.newInstance();
				}
			catch (Exception l_e)
				{
				throw ( new InternalException("PoolParameters:440 "+"Couldnt Create StorageFilter Class " + p_storageFilterClass, l_e) );
				}
			}
		return l_return;
		}
			
	/**
	 * private constructor used by internalCreatePool()
	 */
	private PoolParameters(String p_poolID, String p_poolType, String p_DBUsername,
         String p_DBPassword, String p_DBType, String p_JDBCDriverClassName,
         String p_JDBCConnectionURL, int p_connectionExpirationMinutes,
         int p_maxConnections, int p_minConnections, int p_connectionDeadSeconds, int p_storageLocationId,
		 int p_temporaryStorageLocationId, int p_temporaryStorageDeleteDays, int p_systemDeleteAuditDays,
		 String p_poolDisplayName, String p_storageFilterClass)
		{
		//initialize pool properties from parameters
		m_poolID = p_poolID;
		// Only this constructor sets the display name and the storage location ids from stored
		// data; the public constructors leave them at "" and -1.
		m_poolDisplayName = p_poolDisplayName;
		m_dbType = p_DBType;
		m_JDBCDriverClassName = p_JDBCDriverClassName;
		m_dbUserName = p_DBUsername;
		m_dbPassword = p_DBPassword;
		m_JDBCConnectionURL = p_JDBCConnectionURL;
		m_connectionExpirationMinutes = p_connectionExpirationMinutes;
		m_maxConnections = p_maxConnections;
		m_connectionDeadSeconds = p_connectionDeadSeconds;
		m_minConnections = p_minConnections;
		m_storageLocation = p_storageLocationId;
		m_temporaryStorageLocation = p_temporaryStorageLocationId;
		m_temporaryStorageDeleteDays = p_temporaryStorageDeleteDays;
        m_systemDeleteAuditDays = p_systemDeleteAuditDays;
		m_poolType = p_poolType;
		try
			{
			m_storageFilter = PoolParameters.getStorageFilterFromClassName(p_storageFilterClass);
			}
		catch(InternalException l_ie)
			{
			// As in the temporary-pool constructor, a filter that cannot be loaded is logged and
			// the pool is still built with a null filter.
			XSSLog.logException(16, "PoolParamters:150", "Error loading storage filter class.", l_ie);
			}
		m_temporaryStorageDeleteDays = p_temporaryStorageDeleteDays;
		}

	/**
	 * All constructors assign most of these fields again, so these initial values mainly matter
	 * for the display name and storage filter, which the public constructors do not set.
	 */
	private String m_poolID = "BRIDELIN_POOL";
	private String m_poolType = "BRIDELIN_POOL";
	private String m_dbType = InstallerUtil.getDatabaseTypeName(0); 
	private String m_dbUserName = "";
	private String m_dbPassword = "";
	private String m_JDBCDriverClassName = "";
	private String m_JDBCConnectionURL = "";
	private int m_connectionExpirationMinutes = 60*60*1000;
	private int m_connectionDeadSeconds = 60*5;
	private int m_maxConnections = 20;
	private int m_minConnections = 5;
	/**
	 * -1 equals TEMPORARY_STORAGE_NONE and means no location; getStorageLocation returns null for
	 * any negative id.
	 */
	private int m_storageLocation = -1;
	private int m_temporaryStorageLocation = -1;
	private int m_temporaryStorageDeleteDays = 0;
    private int m_systemDeleteAuditDays = 0;
	private String m_poolDisplayName = "";
	
	/*Filter can only be changed on Document Store Pools*/
	private StorageFilter m_storageFilter = null;
	
	/**
	 * Key passed to sqlClassLookup to obtain the JDBCConnectionPoolSql helper for the connection's
	 * database.
	 */
	private final static String m_className = "com.bridelin.common.dbConnect.PoolParameters";
	
	/**
	 * Sentinel id for "no location", used for both the stored and the temporary location fields.
	 */
	public final static int TEMPORARY_STORAGE_NONE = -1;

	/**
	 * Registers this class's identifier string with ClassVersionCache once, when the class is
	 * first loaded.
	 */
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/PoolParameters.java#48 $");
		}
	}
