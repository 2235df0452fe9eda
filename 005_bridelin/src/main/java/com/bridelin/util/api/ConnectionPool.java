/*
 * Wraps the stored settings of one database connection pool and lets callers find, create, delete,
 * inspect and borrow from pools. The static factories read a pool's PoolParameters through the
 * base database connection of the caller's Context, which those methods cast to ContextImpl. The
 * private constructor only keeps that object, and each getter reads from it. Most setters write
 * the new value through the same base connection and then flag pools for reload via CacheMaster.
 * Borrowing and returning are delegated to JDBCConnectionPool, keyed by the pool's ID and type.
 */
package com.bridelin.util.api;

import com.bridelin.common.DatabaseStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.PoolParameters;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.DocumentStoreCache;

import java.sql.Connection;

public class ConnectionPool {

    /**
     * Pool type names passed to JDBCConnectionPool and PoolParameters. DOCUMENT_STORE is also
     * compared against a database type in createConnectionPool.
     */
    public static final String DOCUMENT_STORE ="DOCUMENT_STORE";
    public static final String CUSTOM_POOL = "CUSTOM_POOL";
    public static final String BRIDELIN_POOL = "BRIDELIN_POOL";
    public static final String TEMP_POOL = "TEMP_POOL";

    /**
     * The only instance state, set by the constructor; the setters change it through calls that
     * also take the base connection.
     */
    private PoolParameters m_internalPoolInfo;

    /**
     * Builds the settings in memory only, without casting or using the context. The first call
     * gets an ID of "TEMPORARY-1", the next "TEMPORARY-2", and so on.
     */
    public static ConnectionPool createTemporary(
        String p_DBType,
        String p_DBUsername,
        String p_DBPassword,
        String p_JDBCDriverClassName,
        String p_JDBCConnectionURL,
        int p_connectionExpirationMinutes,
        int p_maxConnections,
        int p_minConnections,
        int p_connectionDeadSeconds,
        Context p_context) throws BridelinException {

        String l_poolID = "TEMPORARY-" + String.valueOf(getNextPoolID());
        PoolParameters l_poolInfo = new PoolParameters(l_poolID, p_DBType, p_DBUsername, p_DBPassword, p_JDBCDriverClassName, p_JDBCConnectionURL, p_connectionExpirationMinutes, p_maxConnections, p_minConnections, p_connectionDeadSeconds, null);
        return new ConnectionPool(l_poolInfo);
    }

    /**
     * Loads the stored settings for the given ID and pool type and wraps them in a new instance.
     */
    public static ConnectionPool findConnectionPoolByID(String p_id, Context p_context, String p_poolType) throws BridelinException {
        PoolParameters l_poolInfo = null;
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        l_poolInfo = PoolParameters.findPoolByID(l_dbcon, p_id, p_poolType);
        return new ConnectionPool(l_poolInfo);
    }

    /**
     * Works the same way as the ID lookup, but the key is the display name.
     */
    public static ConnectionPool findConnectionPoolByDisplayName(String p_displayName, Context p_context, String p_poolType) throws BridelinException {
        PoolParameters l_poolInfo = null;
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        l_poolInfo = PoolParameters.findPoolByDisplayName(l_dbcon, p_displayName, p_poolType);
        return new ConnectionPool(l_poolInfo);
    }

    //Borrow a connection from the pool.
    public Connection borrowJDBCConnection() {
        try {
            // Borrows using this pool's ID and type. An InternalException is rethrown unchecked
            // with both values in the message, so callers need no throws clause.
            Connection l_dbConn = JDBCConnectionPool.borrowConnection(m_internalPoolInfo.getPoolID(),m_internalPoolInfo.getPoolType(), false);
            return l_dbConn;
        } catch (InternalException l_ie) {
            throw new RuntimeException("ConnectionPool:156 PoolID=" + m_internalPoolInfo.getPoolID() + " PoolType=" + m_internalPoolInfo.getPoolType());
        }
    }

    //Return the borrowed JDBC Connection to the Connection Pool.
    public void returnJDBCConnection(Connection p_c) {
        try {
            // Because of the cast, only JDBCConnection instances can be returned; any other
            // Connection implementation raises ClassCastException before the pool is reached.
            JDBCConnectionPool.returnConnection((JDBCConnection)p_c);
        } catch (InternalException l_ie) {
            throw new RuntimeException("ConnectionPool:50");
        }
    }

    //Unique ID of the connection pool
    public String getID() {
        return m_internalPoolInfo.getPoolID();
    }

    //User name used to create database connections
    public String getDBUserName() {
        return m_internalPoolInfo.getDBUserName();
    }

    /**
     * Persists the new user name and then flags pools for reload so that later connections pick it
     * up. The other setNew methods follow the same write-then-flag order.
     */
    public void setNewDBUserName(String p_name, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setDBUserName(l_dbcon, p_name);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    public void setNewDBPassword(String p_password, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setDBPassword(l_dbcon, p_password);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    public String getDBType() {
        return m_internalPoolInfo.getDBType();
    }

    public void setNewDBType(String p_type, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setDBType(l_dbcon, p_type);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    public String getJDBCConnectionURL() {
        return m_internalPoolInfo.getJDBCConnectionURL();
    }

    public void setNewJDBCConnectionURL(String p_url, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setJDBCConnectionURL(l_dbcon, p_url);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    public String getJDBCDriverClassName() {
        return m_internalPoolInfo.getJDBCDriverClassName();
    }

    public void setJDBCDriverClassName(String p_driverClass, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setJDBCDriverClassName(l_dbcon, p_driverClass);
    }

    //Minutes after which a connection expires
    public int getConnectionExpirationMinutes() {
        return m_internalPoolInfo.getConnectionExpirationMinutes();
    }

    public void setNewConnectionExpirationMinutes(int p_minutes, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setConnectionExpirationMinutes(l_dbcon, p_minutes);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    //maximum number of connections in the pool
    public int getMaxConnections() {
        return m_internalPoolInfo.getMaxConnections();
    }

    public void setNewMaxConnections(int p_connections, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setMaxConnections(l_dbcon, p_connections);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    //minimum number of connections in the pool
    public int getMinConnections() {
        return m_internalPoolInfo.getMinConnections();
    }

    public void setNewMinConnections(int p_connections, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setMinConnections(l_dbcon, p_connections);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    /**
     * Dead-connection timeout of the pool, in seconds.
     */
    public int getConnectionDeadSeconds() {
        return m_internalPoolInfo.getConnectionDeadSeconds();
    }

    public void setNewConnectionDeadSeconds(int p_seconds, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        m_internalPoolInfo.setConnectionDeadSeconds(l_dbcon, p_seconds);
        CacheMaster.setReloadConnectionPool(p_context);
    }

    //Only borrows a test connection when the pool currently holds none
    public boolean getConnectionPoolStatus(Context p_context) throws BridelinException {
        // The result stays false unless the pool is loaded and either already holds connections or
        // a test borrow succeeds.
        boolean retVal = false;
        String l_poolID = m_internalPoolInfo.getPoolID();
        String l_poolType = m_internalPoolInfo.getPoolType();
        JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(l_poolID,l_poolType);
        // A null pool means none with this ID and type is loaded, so false is returned without any
        // borrow attempt.
        if (l_pool != null) {
            if (l_pool.getNumConnections() > 0) {
                retVal = true;
            } else {
                try  {
                    // Example: a loaded pool with zero connections whose borrow returns a
                    // connection yields true, and that connection is handed straight back. A
                    // borrow or return that throws RuntimeException leaves the result false.
                    Connection l_Conn = this.borrowJDBCConnection();
                    if (l_Conn != null) {
                        retVal = true;
                        this.returnJDBCConnection(l_Conn);
                    }
                } catch (RuntimeException l_ie) { //borrow/return failures are reported through retVal
                }
            }
        }
        return retVal;
    }

    public String getDisplayName() {
        return m_internalPoolInfo.getDisplayName();
    }


    /**
     * Lists only pools currently loaded under CUSTOM_POOL. Each pool's settings are re-read from
     * the database using the type the loaded pool reports. If none are loaded, the result is an
     * empty array.
     */
    public static ConnectionPool[] getAllLoadedConnectionPools(Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        JDBCConnectionPool[] l_pools = JDBCConnectionPool.getLoadedConnectionPools(CUSTOM_POOL);

        ConnectionPool[] l_return = new ConnectionPool[l_pools.length];

        for (int i = 0; i < l_pools.length; i++) {
            PoolParameters l_poolInfo = PoolParameters.findPoolByID(l_dbcon, l_pools[i].getPoolID(), l_pools[i].getType());
            l_return[i] = new ConnectionPool(l_poolInfo);
        }

        return l_return;
    }

    /**
     * The IDs come from the database rather than from the loaded pools, so stored custom pools
     * that are not loaded are included too; each is looked up with type CUSTOM_POOL.
     */
    public static ConnectionPool[] getAllCustomConnectionPools(Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        String[] l_poolIDs = JDBCConnectionPool.getConnectionPoolIDs(l_dbcon, CUSTOM_POOL);
        ConnectionPool[] l_return = new ConnectionPool[l_poolIDs.length];

        for (int i = 0; i < l_poolIDs.length; i++) {
            String l_poolID = l_poolIDs[i];
            l_return[i] = new ConnectionPool(PoolParameters.findPoolByID(l_dbcon, l_poolID, CUSTOM_POOL));
        }
        return l_return;
    }

    public static void createConnectionPool(
        String p_name,
        String p_dbUsername,
        String p_dbPassword,
        String p_dbType,
        String p_jdbcDriverClassName,
        String p_jdbcConnectionURL,
        int p_connectionExpiration,
        int p_maxConnections,
        int p_minConnections,
        int p_connectionDeadSeconds,
        Context p_context) throws BridelinException {

        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        // The new pool is always stored as CUSTOM_POOL with the DatabaseStorageLocationImpl
        // instance. Null and zero are passed for the trailing parameters.
        JDBCConnectionPool.createJDBCConnectionPool(l_dbcon, p_name, CUSTOM_POOL, p_dbUsername, p_dbPassword, p_dbType, p_jdbcDriverClassName, p_jdbcConnectionURL, p_connectionExpiration, p_maxConnections, p_minConnections, p_connectionDeadSeconds, DatabaseStorageLocationImpl.getInstance(), null,0,0,null);

        // A forced DocumentStoreCache reload happens only when the database type equals
        // DOCUMENT_STORE.
        if(DOCUMENT_STORE.equals(p_dbType))
        {
            DocumentStoreCache.getInstance().reloadCache(true);
        }
    }


    public static void deleteConnectionPool(String p_id, Context p_context) throws BridelinException {
        // Looks the pool up under CUSTOM_POOL, then branches on the type that the found pool
        // reports.
        JDBCConnectionPool l_pool = JDBCConnectionPool.getJDBCConnectionPool(p_id, CUSTOM_POOL);
        // A custom pool is removed from the cache before its stored definition is deleted. A
        // temporary pool is only removed from the cache. A document store pool only forces
        // DocumentStoreCache to reload. Any other type gets no handling in this chain.
        if (l_pool.getType().equals(CUSTOM_POOL)) {
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            JDBCConnectionPool.removePoolFromCache(p_id);
            JDBCConnectionPool.deleteJDBCConnectionPool(l_dbcon,p_id, CUSTOM_POOL);
        } else if (l_pool.getType().equals(TEMP_POOL)) {
            JDBCConnectionPool.removePoolFromCache(p_id);
        } else if (l_pool.getType().equals(DOCUMENT_STORE)) {
            DocumentStoreCache.getInstance().reloadCache(true);
        }
        // The reload flag is set whichever branch ran.
        CacheMaster.setReloadConnectionPool(p_context);
    }

    public static void reloadAllConnectionPools(Context p_context) throws BridelinException {
        JDBCConnectionPool.reload();
    }

    /**
     * Private, so instances come only from the static factories.
     */
    private ConnectionPool(PoolParameters p_pool) {
        m_internalPoolInfo = p_pool;
    }

    //used to generate unique pool IDs
    private synchronized static int getNextPoolID (){
        // Being synchronized, concurrent createTemporary calls receive distinct numbers. The
        // post-increment returns the current value, so the first call gets 1 and leaves the
        // counter at 2.
        return m_poolCounter++;
    }

    //using this counter to generate unique pool ID
    private static int m_poolCounter = 1;

    static {
        // Registers this class's identifier string with ClassVersionCache once, when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/ConnectionPool.java#44 $");
    }
}
