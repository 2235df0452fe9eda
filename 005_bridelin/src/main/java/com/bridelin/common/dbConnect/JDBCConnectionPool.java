package com.bridelin.common.dbConnect;

import com.bridelin.HotfixVersion;
import com.bridelin.common.CloudStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CloudStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.dbConnect.sql.JDBCConnectionPoolSql;
import com.bridelin.installer.engine.InstallableModuleRegistry;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.taskmanager.SqlAgent;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XSSLogConnectionTrace;
import com.bridelin.util.XSSLogContextTrace;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * JDBCConnectionPool represents a pool of open connections that can be used to talk to a JDBC location.  This is merely
 * to speed things up.
 */


public class JDBCConnectionPool {

    public static final String DOCUMENT_STORE = "DOCUMENT_STORE";
    public static final String CUSTOM_POOL = "CUSTOM_POOL";
    public static final String BRIDELIN_POOL = "BRIDELIN_POOL";
    public static final String PARAMETER_TEMP_POOL = "ParamMasterTempStartup"; // this is basically a static pool, which is
    // instantiated before the parameters are read.  Can ony work with the master.
    public static final String TEMP_POOL = "TEMP_POOL"; // temporary pool created in the Block Storage Validation Browser Page

    public static String[] getConnectionPoolIDs(JDBCConnection p_dbcon, String p_type) throws InternalException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnectionPoolSql l_jcps = (JDBCConnectionPoolSql) p_dbcon.sqlClassLookup("com.bridelin.common.dbConnect.JDBCConnectionPool");
        try {
            l_rset = l_jcps.getConnectionPoolIDs(p_dbcon, p_type);
            List<String> l_fss = new ArrayList<>(10);
            while (l_rset.next()) {
                l_fss.add(l_rset.getString(1));
            }
            return (l_fss.toArray(new String[l_fss.size()]));
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
        }
    }

    public static void createJDBCConnectionPool(JDBCConnection p_dbcon, String p_name, String p_type, String p_dbUsername, String p_dbPassword,
            String p_dbType, String p_jdbcDriverClassName, String p_jdbcConnectionURL,
            int p_connectionExpirationMinutes, int p_maxConnections,
            int p_minConnections, int p_connectionDeadSeconds, StorageLocation p_storageLocation, StorageLocation p_temporaryStorageLocation,
            int p_temporaryDeleteDays, int p_systemDeleteAuditDays, String p_filterClass) throws InternalException {
        // we need to verify that this pool name isn't already taken


        PoolParameters l_params = PoolParameters.newPoolParameters(p_name, p_type);
        // A non-null result means the name already exists for this type. Creating the pool is
        // refused before any database row is written.
        if (l_params != null) {
            throw new InternalException("JDBCConnectionPool:30 - Name in Use");
        }
        int l_storageLocation = 0;
        int l_temporaryStorageLocation = 0;
        // Any storage location that is neither external nor cloud is stored as 0.
        if (p_storageLocation instanceof ExternalStorageLocation) {
            l_storageLocation = p_storageLocation.getId();
        } else if (p_storageLocation instanceof CloudStorageLocationImpl) {
            l_storageLocation = p_storageLocation.getId();
        }

        // With no temporary location, -1 is stored. Cloud storage is rejected as a temporary
        // location, and any other kind is stored as 0.
        if (p_temporaryStorageLocation == null) {
            l_temporaryStorageLocation = -1;
        } else if (p_temporaryStorageLocation instanceof ExternalStorageLocation) {
            l_temporaryStorageLocation = p_temporaryStorageLocation.getId();
        } else if (p_temporaryStorageLocation instanceof CloudStorageLocationImpl) {
            throw new InternalException("Cloud Storage is not allowed as a temporary storage, storage ID = " + ((CloudStorageLocation) p_temporaryStorageLocation).getId());
        }

        JDBCConnectionPoolSql l_poolSql = (JDBCConnectionPoolSql) p_dbcon.sqlClassLookup("com.bridelin.common.dbConnect.JDBCConnectionPool");

        // The new row's ID comes from the xy_file_systems sequence, while p_name is passed
        // separately as the pool name.
        l_poolSql.createJDBCConnectionPool(p_dbcon, Integer.toString(SequenceGenerator.getNextval("xy_file_systems")),
                p_type, p_dbUsername, p_dbPassword, p_dbType,
                p_jdbcDriverClassName, p_jdbcConnectionURL,
                p_connectionExpirationMinutes,
                p_maxConnections, p_minConnections,
                p_connectionDeadSeconds,
                l_storageLocation,
                l_temporaryStorageLocation,
                p_temporaryDeleteDays, p_systemDeleteAuditDays,
                p_name, p_filterClass);

        if (XSSLog.m_bJdbcConnPoolTrace) {
            XSSLog.log(14, "JDBCConnectionPool:40", "Created new pool '" + p_name + "'.");
        }

    }

    public static void deleteJDBCConnectionPool(JDBCConnection p_dbcon, String p_name, String p_type) throws InternalException {
        JDBCConnectionPoolSql l_poolSql = (JDBCConnectionPoolSql) p_dbcon.sqlClassLookup("com.bridelin.common.dbConnect.JDBCConnectionPool");

        // delete the pool out of the database
        l_poolSql.deleteConnectionPool(p_dbcon, p_name, p_type);
        if (XSSLog.m_bJdbcConnPoolTrace) {
            XSSLog.log(14, "JDBCConnectionPool:50", "Deleted pool '" + p_name + "'.");
        }

    }

    /**
     * Look up or create a cache entry for the specific FSDID
     */
    public static JDBCConnectionPool getJDBCConnectionPool(String p_poolID, String p_type) throws InternalException {
        JDBCConnectionPool l_pool = m_connectionPools.get(p_poolID);
        // if the connection could not be found then attempt to create it

        if (l_pool == null) {
            l_pool = createPool(p_poolID, p_type);
        }

        return (l_pool);
    }

    public static JDBCConnectionPool getJDBCConnectionPool(String p_poolID) throws InternalException {
        return (getJDBCConnectionPool(p_poolID, DOCUMENT_STORE));
    }

    public static JDBCConnection borrowConnection(String p_internalName) throws InternalException {
        return (internalStaticBorrowConnection(p_internalName, DOCUMENT_STORE, false));
    }

    /**
     * returns a connection for a pool
     * @param p_internalName the name of the pool in xy_dbFileSystems
     * @param p_type either JDBCConnectionPool.DOCUMENT_STORE or JDBCConnectionPool.CUSTOM_POOL
     * @return the borrowed connection
     */
    public static JDBCConnection borrowConnection(String p_internalName, String p_type, boolean p_force) throws InternalException {
        return (internalStaticBorrowConnection(p_internalName, p_type, p_force));
    }

    public static JDBCConnection borrowBaseConnection() throws InternalException {
        return (internalStaticBorrowConnection(BRIDELIN_POOL, BRIDELIN_POOL, false));
    }

    public static JDBCConnection borrowBaseConnection(boolean p_force) throws InternalException {
        return (internalStaticBorrowConnection(BRIDELIN_POOL, BRIDELIN_POOL, p_force));
    }

    /**
     * Steps before giving the connection back: the agent and select timeout are reset, and dirty
     * or uncommitted work is rolled back. The finally block makes sure the connection reaches a
     * pool or gets closed even if the rollback step throws.
     */
    public static void returnConnection(JDBCConnection p_c) throws InternalException {
        // clear any associated SQL agent
        p_c.setSqlAgent(SqlAgent.getNotConnectedAgent());
        p_c.setTimeoutForSelectQueries(-1);
        try {
            if (XSSLog.m_bJdbcConnPoolTrace) {
                if (p_c.getNeedToCommit() || p_c.isDirty()) {
                    XSSLog.log(14, "JDBCConnectionPool:231", "Returning possible dirty connection\n" + p_c.getStacktrace());
                }
            }

            // clean up connection before going back into the pool
            try {
                if (p_c.getNeedToCommit() || p_c.isDirty()) {
                    p_c.rollback();
                }
            } catch (SQLException l_se) {
                XSSLog.logException(16, "JDBCConnectionPool:216", "Error rolling back the connection while returing it into the pool", l_se);
            }
        } finally {
            // make sure that this connection goes back into the proper pool
            JDBCConnectionPool l_pool = m_connectionPools.get(p_c.m_poolIDString);

            // If the pool was removed from the cache while the connection was on loan, there is
            // nowhere to return it, so it is closed.
            if (l_pool != null) {
                l_pool.internalReturnConnection(p_c);
            } else {
                // close connection
                try {
                    p_c.internalClose();
                } catch (SQLException l_se) {
                    XSSLog.logException(16, "JDBCConnectionPool:276", l_se);
                }
            }
        }
    }

    public static JDBCConnectionPool[] getAllLoadedConnectionPools() {
        List<JDBCConnectionPool> l_pools = new ArrayList<JDBCConnectionPool>();
        try {
            // Hashtable value iterators fail fast, so a concurrent change can throw
            // ConcurrentModificationException, which is not caught here. NoSuchElementException
            // only covers the next call.
            Iterator<JDBCConnectionPool> l_enum = m_connectionPools.values().iterator();
            while (l_enum.hasNext()) {
                // put the pools into an array so that if the m_connectionPools
                // is resized then we will still iterate properly over the items.
                l_pools.add(l_enum.next());
            }
        } catch (NoSuchElementException l_nsee) {
            if (XSSLog.m_bInfo) {
                XSSLog.log(15, "JDBCConnectionPool:238", "connection pools list modified during enumeration");
            }
        }

        return l_pools.toArray(new JDBCConnectionPool[0]);
    }

    public static JDBCConnectionPool[] getLoadedConnectionPools(String p_type) {
        List<JDBCConnectionPool> l_pools = new ArrayList<JDBCConnectionPool>();
        Iterator<JDBCConnectionPool> l_enum = m_connectionPools.values().iterator();
        try {
            while (l_enum.hasNext()) {
                JDBCConnectionPool l_pool = l_enum.next();
                if (l_pool.getType().equals(p_type)) {
                    l_pools.add(l_pool);
                }
            }
        } catch (NoSuchElementException l_nsee) {
            if (XSSLog.m_bInfo) {
                XSSLog.log(15, "JDBCConnectionPool:270", "connection pools list modified during enumeration");
            }
        }
        return (l_pools.toArray(new JDBCConnectionPool[0]));
    }

    /**
     * Reloads the parameters of every loaded pool.
     */
    public static void reload() throws InternalException {
        Iterator<String> l_enum = m_connectionPools.keySet().iterator();
        try {
            while (l_enum.hasNext()) {
                // Every loaded pool is reloaded in turn. The first InternalException stops the
                // loop, and the remaining pools keep their old parameters.
                reloadPool(l_enum.next());
            }
        } catch (NoSuchElementException l_nsee) {
            if (XSSLog.m_bInfo) {
                XSSLog.log(15, "JDBCConnectionPool:272", "connection pools list modified during reload");
            }
        }
    }

    /**
     * Removes the pool from the cache and discards its unused connections.
     */
    public static void removePoolFromCache(String p_poolID) throws InternalException {
        JDBCConnectionPool l_pool;
        // Connections on loan from the removed pool are closed by returnConnection when they come
        // back, because the pool is no longer found.
        if ((l_pool = m_connectionPools.remove(p_poolID)) != null) {
            // go through the pool and tell it to discard all connections ASAP
            l_pool.discardUnusedConnections();
        }
    }

    public String getPoolID() {
        return (m_poolInfo.getPoolID());
    }

    public String getType() {
        return (m_poolInfo.getPoolType());
    }

    /**
     * getNumConnections()
     * @return number of locked + unlocked connections
     */
    public int getNumConnections() {
        return (m_locked.size() + m_unlocked.size());
    }

    /**
     * getUsedConnections()
     * @return number of locked connections
     */
    public int getUsedConnections() {
        return (m_locked.size());
    }

    /**
     * getUnusedConnections()
     * @return number of unlocked connections
     */
    public int getUnusedConnections() {
        return (m_unlocked.size());
    }

    /**
     * getNumWaits()
     * @return number of waits
     */
    public int getNumWaits() {
        return (m_waitList.size());
    }

    public String toString() {
        return (this.getClass().getName() + '@' + Integer.toHexString(hashCode()) + "\n id:                   "
                + m_poolInfo.getPoolID() + "\n type:                   " + m_poolInfo.getPoolType()
                + "\n max connections:        " + m_poolInfo.getMaxConnections() + "\n min connections:        "
                + m_poolInfo.getMinConnections() + "\n number of connections:  " + getNumConnections()
                + "\n used connections:       " + getUsedConnections() + "\n unused connections:     "
                + getUnusedConnections() + "\n number of waits:        " + getNumWaits()
                + getConnectionsTraces("m_locked", m_locked) + getConnectionsTraces("m_unlocked", m_unlocked)
                + getWaiterTraces("m_waitList", m_waitList));
    }

    /**
     * Returns the connection parameters associated with this pool.
     */
    public PoolParameters getPoolParameters() {
        return (m_poolInfo);
    }

    public static int getNumberOfConnectionsFromPoolForCurrentThread(String p_poolID) throws InternalException {
        // p_poolID is ignored here; the count always comes from BRIDELIN_POOL.
        JDBCConnectionPool l_pool = getJDBCConnectionPool(BRIDELIN_POOL);
        Integer l_connCount = l_pool.m_threadsWithConnections.get(Thread.currentThread().getId());
        if (l_connCount == null) {
            return 0;
        }
        return l_connCount.intValue();
    }

    public static void setCheckPostSteps(boolean p_checkPostSteps) {
        m_checkPostSteps = p_checkPostSteps;
    }

    /**
     * discardUnusedConnections Closes all connections that are currently not on loan, so that new connections get created.
     * Connections currently on loan will be disconnected when returned.
     */
    public void discardUnusedConnections() {
        int count = 0;
        // Holding the lock on m_unlocked keeps borrowers from taking a connection while the list
        // is being emptied.
        synchronized (m_unlocked) {
            while (m_unlocked.size() > 0) {
                JDBCConnection l_conn = null;
                try {
                    l_conn = m_unlocked.removeLast();
                } catch (NoSuchElementException l_nsee) {
                }
                if (l_conn != null) {
                    discardConnection(l_conn);
                    count++;
                }
            }
        }
        if (XSSLog.m_bJdbcConnPoolTrace) {
            XSSLog.log(14, "JDBCConnectionPool:90", "Discarded all unused connections (" + count
                    + ") from '" + m_poolInfo.getPoolID() + "'.");
        }
    }

    public void discardUsedConnections() {
        int count = 0;
        // This drops the borrowed connections from tracking but does not close them. When they
        // come back, internalReturnConnection finds them missing from m_locked and closes them.
        synchronized (m_locked) { // if we have to wake something up, we are going to have to synchronize here also...
            while (m_locked.size() > 0) {
                JDBCConnection l_conn = null;
                try {
                    l_conn = m_locked.removeLast();
                } catch (NoSuchElementException l_nsee) { // ignored
                }
                if (l_conn != null) {
                    count++;
                    decrementThreadConnectionCount(l_conn);
                }
            }
        }
        if (XSSLog.m_bJdbcConnPoolTrace) {
            XSSLog.log(14, "JDBCConnectionPool:1136", "Discarded all used connections (" + count
                    + ") from '" + m_poolInfo.getPoolID() + "'.");
        }
    }

    protected void ensureMinConnections() {
        // minimum number of connections
        int l_diff = getNumConnections();
        // Creates the shortfall up to getMinConnectionsWorking, counting both locked and unlocked
        // connections. For example, 1 locked plus 1 unlocked with a minimum of 5 creates 3.
        // Failures are logged and skipped, so the pool may stay below the minimum.
        for (int i = l_diff; i < m_poolInfo.getMinConnectionsWorking(); i++) {
            try {
                JDBCConnection l_conn = createConnection();
                synchronized (m_unlocked) {
                    m_unlocked.addLast(l_conn);
                }
            } catch (InternalException l_ie) {
                XSSLog.log(0, "InternalException",
                        "Can't create connection in: " + m_poolInfo.getDBUserName() + " "
                                + m_poolInfo.getJDBCConnectionURL() + " because of " + l_ie.getMessage(),
                        "JDBCConnectionPool:395");
            }
        }
    }

    /**
     * Discards one unused connection if the pool holds more connections than its maximum.
     */
    protected void ensureNotTooManyConnections() {
        JDBCConnection l_connectionToDiscard = null;
        synchronized (m_unlocked) {
            // Trimming only happens when the maximum is above the working minimum, and only one
            // unused connection is closed per call. If none are unused, nothing is closed.
            if ((m_poolInfo.getMaxConnections() > m_poolInfo.getMinConnectionsWorking())
                    && getNumConnections() > m_poolInfo.getMaxConnections()) {
                try {
                    l_connectionToDiscard = m_unlocked.removeLast();
                } catch (NoSuchElementException l_nsee) {
                }
            }
        }
        if (l_connectionToDiscard != null) {
            discardConnection(l_connectionToDiscard);
        }
    }

    /**
     * We can only remove one at a time, so if there are more than one of these guys, not everything will get cleaned up, but it
     * will get done over time.
     */
    protected void removeOldestConnectionIfDead() {
        // check to see if there are really dead connections anywhere. If there are then discard one. That's all we will discard
        // right now...
        // basically we just check to see if the first connection is older than it should be. It wouldn't be bad to check all of
        // the
        // connections, but it seems like we can make some assumptions, and we assume that the connections are ordered by time
        // (which is
        // just the way that the LinkedList works).
        if (m_locked.size() > 0) {
            try {
                JDBCConnection l_dead = m_locked.getFirst();
                if (l_dead != null) {
                    long l_lifetimeMillis = System.currentTimeMillis() - l_dead.m_locked;
                    // getConnectionDeadSeconds is multiplied as an int before widening to long.
                    // For example, 600 seconds gives 600000 ms.
                    long l_connectionDeadMillis = m_poolInfo.getConnectionDeadSeconds() * 1000;
                    if (l_lifetimeMillis > l_connectionDeadMillis) {
                        synchronized (m_locked) {
                            m_locked.remove(l_dead);
                            // The dead flag lets internalReturnConnection accept a later return of
                            // this connection without closing it as an unknown one. The connection
                            // stays open and may still be pooled again if it passes isValid.
                            l_dead.m_dead = true;
                            decrementThreadConnectionCount(l_dead);
                        }

                        if (XSSLog.m_bJdbcConnPoolTrace) {
                            XSSLog.log(14, "JDBCConnectionPool:130", "Removed dead connection from '"
                                    + m_poolInfo.getPoolID() + "' pool.");
                        }
                    }
                }
            } catch (NoSuchElementException l_nsee) { // ignored - empty
            }
        }
    }

    /**
     * Called by something returning a connection.
     * @param p_force true to get first in list as soon as there is any connection to give out.
     */
    protected void notifyNextInLine(boolean p_force) throws InternalException {

        Thread l_next = null;

        // nothing to hand out unless forced
        if (!p_force && getUnusedConnections() == 0) {
            return;
        }

        // see if there is someone waiting on the wait list
        if (l_next == null) {
            if (m_waitList.size() > 0) {
                // get the next in line. We have to sync on the waitlist because other
                // threads will be modifying it.
                try {
                    synchronized (m_waitList) {
                        // Only peeks at the head. The woken thread removes itself in
                        // internalBorrowConnection, and that thread's own monitor is held around
                        // notify, as Object.notify requires.
                        l_next = m_waitList.getFirst();
                    }
                } catch (NoSuchElementException l_nsee) { // we can ignore this
                }
            }
        }

        if (l_next != null) {
            synchronized (l_next) {
                l_next.notify();
            }
            if (XSSLog.m_bJdbcConnPoolTrace) {
                XSSLog.log(14, "JDBCConnectionPool:542", "Notifying next in line: " + l_next.toString());
            }
        }
    }

    /** ensures that the connection is valid */
    protected boolean isValid(JDBCConnection l_c) throws InternalException {
        try {
            // m_poolID changes on every reload, so this identity check retires every connection
            // created under the old parameters.
            if (l_c.m_poolID != m_poolID) {
                return (false);
            }

            if (l_c.isClosed() || !l_c.isValid()) {
                // an invalid connection that is still open gets closed here
                if (!l_c.isValid() && !l_c.isClosed()) {
                    try {
                        l_c.internalClose();
                    } catch (SQLException l_se) {
                        // unable to close the connection
                        XSSLog.logException(16, "JDBCConnectionPool:851", l_se);
                        throw new InternalException("JDBCConnectionPool:859", l_se);

                    }
                }

                return (false);
            }
        } catch (SQLException l_se) {
            throw new InternalException("JDBCConnectionPool:230", l_se);
        }

        return (true);
    }

    /*
     * private interface
     */

    /**
     * When created, the pool will have zero unlocked connections.
     */
    private JDBCConnectionPool(String p_fileSystemName, PoolParameters p_poolInfo) throws InternalException {
        // The ID is taken first, so every connection this pool creates carries it and passes
        // isValid.
        m_poolID = getNextPoolID();
        setPoolParameters(p_poolInfo);
        m_locked = new LinkedList<JDBCConnection>();
        m_unlocked = new LinkedList<JDBCConnection>();
        m_waitList = new LinkedList<Thread>();

        // load the JDBC driver right now; if this fails the driver can still be loaded later
        String l_jdbcDriverClass = p_poolInfo.getJDBCDriverClassName();
        if (l_jdbcDriverClass != null && !l_jdbcDriverClass.equals("")) {
            try {
                // Loading the driver class here registers it with DriverManager. A failure is only
                // logged, so pool creation still goes on.
                Class.forName(l_jdbcDriverClass).newInstance();
            } catch (Exception l_e) {
                XSSLog.logException(16, "JDBCConnectionPool:662", "Failed to load JDBC driver: '"
                        + l_jdbcDriverClass + "' for connection pool " + p_fileSystemName, l_e);
            }
        } else {
            XSSLog.log(16, "JDBCConnectionPool:666",
                    "Failed to load JDBC driver: no class specified for connection pool " + p_fileSystemName);
        }

        // make sure the thread that cycles through the pools is running
        synchronized (JDBCConnectionPoolThread.getInstance()) {
            if (!JDBCConnectionPoolThread.getInstance().isRunning()) {
                JDBCConnectionPoolThread.getInstance().startRunning();
            }
        }

        if (XSSLog.m_bJdbcConnPoolTrace) {
            XSSLog.log(14, "JDBCConnectionPool:20", "Created connection pool for " + p_fileSystemName);
        }

    }

    private void setPoolParameters(PoolParameters p_poolInfo) throws InternalException {
        if (p_poolInfo == null) {
            throw new InternalException("JDBCConnectionPool:10");
        }
        m_poolInfo = p_poolInfo;
        if (XSSLog.m_bJdbcConnPoolTrace) {
            XSSLog.log(14, "JDBCConnectionPool:113", "Set pool parameters for " + m_poolInfo.getPoolID() + " at "
                    + m_poolInfo.getJDBCConnectionURL());
        }
    }

    /**
     * Rereads the parameters of the given pool and discards its connections.
     */
    private static void reloadPool(String p_poolID) throws InternalException {
        // The pool gets a new m_poolID after the new parameters are set. This makes isValid reject
        // every connection created under the old ID, both unused and on loan.
        JDBCConnectionPool l_pool = m_connectionPools.get(p_poolID);
        if (l_pool != null) {
            String l_poolID = l_pool.getPoolID();
            String l_poolType = l_pool.getType();
            PoolParameters l_poolInfo = PoolParameters.newPoolParameters(l_poolID, l_poolType);
            l_pool.setPoolParameters(l_poolInfo);
            // getNextPoolID is static and synchronized, so IDs stay unique across all pools in the
            // process.
            l_pool.m_poolID = getNextPoolID();
            l_pool.discardUnusedConnections();
            l_pool.discardUsedConnections();
        }
    }

    /**
     * This step runs after returnConnection has already reset the agent and rolled back dirty
     * work. The order below matters: the connection comes off m_locked, the thread count drops,
     * the thread id is cleared, and only then is the connection either re-pooled or closed.
     */
    private void internalReturnConnection(JDBCConnection p_c) throws InternalException {
        // For mssql databases, roll back before the connection goes back into the pool;
        // if the rollback fails, close the connection so a new one gets created.
        if (getDBType().equals("mssql")) {
            try {
                // On mssql the rollback runs on every return, not only for dirty connections. If
                // it fails, the connection is closed, and isValid below then keeps it out of the
                // unlocked list.
                p_c.rollback();
            } catch (SQLException l_se) {
                XSSLog.logException(16, "JDBCConnectionPool:221", l_se);
                try {
                    p_c.internalClose();
                } catch (SQLException l_se2) {
                }
            }
        }

        boolean l_removedWithoutError = true;
        synchronized (m_locked) {
            // make sure that it exists in the locked list (or not)
            l_removedWithoutError = m_locked.remove(p_c);
        }

        // if we couldn't remove it from the locked list
        // and it is not marked as dead, then discard this
        if (!l_removedWithoutError && !p_c.m_dead) {
            boolean l_doDiscardConnection = true;
            synchronized (m_unlocked) {
                // also do not do this if the connection is currently in
                // the unlocked list --- the connection was already returned
                if (m_unlocked.contains(p_c)) {
                    l_doDiscardConnection = false;
                    XSSLog.log(0, "JDBCConnectionPool:121", "Connection already returned");
                }
            }

            if (l_doDiscardConnection) {
                discardConnection(p_c);
            } else {
                return;
            }
        }

        // The count is keyed by the thread id stored on the connection, so this must run before
        // setThreadId(0L) clears it.
        decrementThreadConnectionCount(p_c);

        // clear out threadId so we can catch improper use of connection
        p_c.setThreadId(0L);

        // if connection is not valid or is an old connection
        if (!isValid(p_c) || isOldConnection(p_c)) {
            discardConnection(p_c);
        } else {
            // alright, return the connection to the pool
            synchronized (m_unlocked) {
                m_unlocked.addLast(p_c);
            }
        }

        // Passing true wakes the head waiter even if the connection was closed, so it can check
        // again and create a new connection below the maximum.
        notifyNextInLine(true);
    }

    private void incrementThreadConnectionCount(JDBCConnection p_dbcon) {
        // Hashtable keys are autoboxed Long thread ids. A borrowing thread's count starts at 1 and
        // goes up by one per connection.
        Integer l_connCount = m_threadsWithConnections.get(p_dbcon.getThreadId());
        if (l_connCount == null) {
            l_connCount = Integer.valueOf(1);
        } else {
            l_connCount = Integer.valueOf(l_connCount.intValue() + 1);
        }
        m_threadsWithConnections.put(p_dbcon.getThreadId(), l_connCount);
    }

    private void decrementThreadConnectionCount(JDBCConnection p_dbcon) {
        Integer l_connCount = m_threadsWithConnections.get(p_dbcon.getThreadId());
        if (l_connCount == null) {
            // have returned a connection that belonged to a different thread/connectionPool, and this thread had
            // no connection in it, just return
            return;
        }
        // The entry is removed when the count reaches zero, so a missing key means zero, and
        // getNumberOfConnectionsFromPoolForCurrentThread then reports 0.
        if (l_connCount.intValue() <= 1) {
            m_threadsWithConnections.remove(Long.valueOf(p_dbcon.getThreadId()));
        } else {
            m_threadsWithConnections.put(p_dbcon.getThreadId(), Integer.valueOf(l_connCount.intValue() - 1));
        }
    }

    private static JDBCConnection internalStaticBorrowConnection(String p_internalName, String p_type, boolean p_force)
            throws InternalException {
        JDBCConnectionPool l_pool = getJDBCConnectionPool(p_internalName, p_type);
        if (l_pool != null) {
            return (l_pool.internalBorrowConnection(p_force));
        } else {
            throw new InternalException("JDBCConnectionPool:708 - Invalid database location " + p_internalName + " " + p_type);
        }
    }

    /**
     * Client borrows a connection, waiting until one is available. Pass in true if you always want a connection
     * without waiting.
     * @param p_force true if we don't care about having to share this connection with a different thread
     */
    private JDBCConnection internalBorrowConnection(boolean p_force) throws InternalException
    {

        JDBCConnection l_conn = null;
        boolean l_queueThread; // if the connection could be given out immediately then we skip the wait stuff
        Thread l_me = Thread.currentThread(); // were just going to reuse this, so get it here
        boolean l_cameOffQueue; // weather we came off the top of the queue (we put ourself back on the
        // queue if we don't get a connection). Refactor me out of existance if possible.

        // check to see if we need to issue a warning about this thread borrowing another connection
        // connection to the same database
        Integer l_int = m_threadsWithConnections.get(l_me.getId());
        int l_numConns = l_int == null ? 0 : l_int.intValue();

        boolean l_force = p_force;

        // this thread already holds a connection from this pool
        if (l_numConns > 0) {
            // don't queue behind other threads
            l_force = true;

            // if this thread holds several connections at once, dump trace messages as it *might*
            // leak connections at some point in time
            if (((l_numConns > 2) && (XSSLog.m_bJdbcConnPoolTrace)) || ((l_numConns >= 4) && (XSSLogConnectionTrace.m_bTraceOn))) {
                // connection are added as they are given out - we need to clone as we look through
                // this list, as another (well or this) thread could be adding/removing to the list
                // at the same time
                ListIterator l_conns = ((LinkedList<JDBCConnection>) m_locked.clone()).listIterator();
                String l_msg = "This thread already has " + l_numConns
                        + " connection(s) from this pool and is trying to borrow another one. Printing out stacktraces of already borrowed connections for this thread:";
                if (XSSLog.m_bJdbcConnPoolTrace) {
                    XSSLog.log(14, "JDBCConnectionPool:744", l_msg);
                } else if (XSSLogConnectionTrace.m_bTraceOn) {
                    XSSLogConnectionTrace.logTrace("JDBCConnectionPool:744", l_msg);
                }
                try {
                    while (l_conns.hasNext()) {
                        JDBCConnection l_otherCon = (JDBCConnection) l_conns.next();
                        if (l_me.getId() == l_otherCon.getThreadId()) {
                            l_msg = "(" + l_otherCon.toString() + "): " + l_otherCon.getStacktrace();
                            if (XSSLog.m_bJdbcConnPoolTrace) {
                                XSSLog.log(14, "JDBCConnectionPool:748", l_msg);
                            } else if (XSSLogConnectionTrace.m_bTraceOn) {
                                XSSLogConnectionTrace.logTrace("JDBCConnectionPool:748", l_msg);
                            }
                        }
                    }
                } catch (ConcurrentModificationException l_cme) {
                    if (XSSLog.m_bJdbcConnPoolTrace) {
                        XSSLog.log(14, "JDBCConnectionPool:774",
                                "Threads List has changed, can't log them.  ConcurrentModificationException thrown.");
                    } else if (XSSLogConnectionTrace.m_bTraceOn) {
                        XSSLogConnectionTrace.logTrace("JDBCConnectionPool:748",
                                "Threads List has changed, can't log them.  ConcurrentModificationException thrown.");
                    }
                }

                l_msg = "Stacktrace of code borrowing another connection for this thread: "
                        + Thread.currentThread().toString() + " - " + StringUtil.getExceptionStackTrace(new Exception());
                if (XSSLog.m_bJdbcConnPoolTrace) {
                    XSSLog.log(14, "JDBCConnectionPool:754", l_msg);
                } else if (XSSLogConnectionTrace.m_bTraceOn) {
                    XSSLogConnectionTrace.logTrace("JDBCConnectionPool:754", l_msg);
                }
            }
        }

        l_queueThread = false;
        l_cameOffQueue = false;

        // start by seeing if there are any threads on the list already. Goes right to the back of the line even though stuff
        // right now
        if (m_waitList.size() > 0 && !l_force) {
            l_queueThread = true;
        }

        // here we block until we have a good connection to return...
        while (true) {
            // ok basically we loop here until we get oun unlocked connection or until we can create a new connection
            // which will happen if there are currently (numconnections - numlocked) is greater than zero and we have
            // connections frees up. We also make create new connections if the m_force bit is turned on.

            if (l_queueThread == true) {
                // The thread's own monitor must be held before joining the wait list and calling
                // wait, so that a notify sent by notifyNextInLine cannot slip in between the two
                // steps and be lost.
                synchronized (l_me) // we have to sync on the thread we're going to going to wait on
                {
                    synchronized (m_waitList) {
                        // A thread woken earlier that still found nothing goes back to the front
                        // of the line, keeping its place; a newcomer goes to the back.
                        if (l_cameOffQueue) // if we came off the queue then we should replace ourself at the front of the queue.
                                            // This way we don't have to move to back of line.
                        {
                            m_waitList.addFirst(l_me); // put me back on the wait list
                        } else {
                            m_waitList.addLast(l_me); // put me back on the wait list
                        }
                    }
                    try {
                        // An interrupt is swallowed and the thread simply tries again, so an
                        // interrupt never aborts a borrow.
                        l_me.wait();
                    } catch (InterruptedException l_ie) {
                    }
                    synchronized (m_waitList) {
                        // the thread we were waiting on just woke us up, remove us from the queue
                        // we remove it because someone put us on this list when they woke us up, and
                        // we need to make sure that we aren't on the list again.
                        m_waitList.remove(l_me);
                    }
                    l_cameOffQueue = true;
                }

            }

            // get connection off of unlocked queue
            synchronized (m_unlocked) {
                try {
                    l_conn = m_unlocked.removeFirst();
                } catch (NoSuchElementException l_nsee) {
                    l_conn = null;
                }
            }

            // if no unlocked connection is available and the pool is not at
            // max capacity then create a new connection for the pool
            if (l_conn == null) {
                // A forced borrow may create a connection beyond getMaxConnections.
                // ensureNotTooManyConnections later trims the excess, one unused connection per
                // call.
                if (l_force || (getNumConnections() < m_poolInfo.getMaxConnections())) {
                    l_conn = createConnection();
                }
            }

            if (l_conn != null) {
                populateConnectionsTrace(l_conn);
                // The borrow time in m_locked is what removeOldestConnectionIfDead compares
                // against getConnectionDeadSeconds. populateConnectionsTrace formats the value
                // already in m_locked, which at that point is the previous borrow time or unset
                // for a new connection.
                l_conn.m_locked = System.currentTimeMillis();
                // set thread the connection was acquired - used to detect a dead connection
                l_conn.setThreadId(l_me.getId());
                synchronized (m_locked) {
                    // Connections are appended in borrow order. The dead-connection check depends
                    // on that order, since it only looks at the first entry.
                    m_locked.addLast(l_conn);
                }
                incrementThreadConnectionCount(l_conn);

                if (getUsedConnections() >= m_poolInfo.getMaxConnections()) {
                    // once we get to the point where we've maxed out on connections, lets log all stacktraces
                    // of existing connections
                    logAllConnectionsStacktrace();
                }

                // Passing false only wakes the next waiter if an unused connection is still left,
                // so a borrow that empties the pool does not wake anyone.
                notifyNextInLine(false); // no matter how many are being (or have been) notified of the available connection, the
                // client calls
                // isValid() to verify the connection is valid.
                return l_conn;
            }

            l_queueThread = true;

        }
        // it would be best to periodically have this reavaluate whether we should be making a new connection. We might miss a
        // chance here
        // at optimal utilization of available resources if we go to a long time between notifies...
    }

    private boolean isOldConnection(JDBCConnection p_c) throws InternalException {
        if (p_c == null) {
            return (true);
        }

        long l_lifeLengthMillis = System.currentTimeMillis() - p_c.m_created;
        // Long math avoids int overflow. For example, 30 minutes gives 1800000 ms.
        if (l_lifeLengthMillis > (m_poolInfo.getConnectionExpirationMinutes() * 60L * 1000L)) {
            return (true);
        }
        return (false);
    }

    private static synchronized int getNextPoolID() {
        return (m_poolCounter++);
    }

    private JDBCConnection createConnection() throws InternalException {
        JDBCConnection l_conn = JDBCConnection.getConnectionFromPoolParameters(m_poolInfo, m_poolID);
        l_conn.setStatementCacheEnabled(ServerGroup.getCurrentServerGroup().isStatementCacheEnabled());
        return (l_conn);
    }

    private void checkReleaseVersionAgainstDB() throws InternalException {
        JDBCConnection l_conn = null;
        try {
            l_conn = internalBorrowConnection(true);
            int l_v1 = HotfixVersion.getV1();
            int l_v2 = HotfixVersion.getV2();
            int l_v3 = HotfixVersion.getV3();
            try {
                InstallableModuleRegistry.versionCheck(l_v1, l_v2, l_v3, m_checkPostSteps, l_conn);
            } catch (InstallModelException l_ie) {
                throw new InternalException("JDBCConnectionPool:220", l_ie);
            }
        } finally {
            if (l_conn != null) {
                try {
                    internalReturnConnection(l_conn);
                } catch (Exception e) {
                    XSSLog.logException(16, "JDBCConnectionPool:881", e);
                }
            }
        }
    }

    /**
     * Two threads may both build a pool for the same ID. Only the first one stored in the map is
     * kept and returned; the other is dropped after its unused connections are closed.
     */
    private static JDBCConnectionPool createPool(String p_poolID, String p_type) throws InternalException {
        JDBCConnectionPool l_return = null;
        JDBCConnectionPool l_created = null;
        PoolParameters l_poolInfo = null;

        // see if the pool exists
        l_return = m_connectionPools.get(p_poolID);
        if (l_return != null) {
            // we already have a pool for this ID, so we can just return it
            return l_return;
        }

        // first we need to get the connection pool parameters that are relevant to this FS
        l_poolInfo = PoolParameters.newPoolParameters(p_poolID, p_type);
        // it is possible to have a null connection pool params

        // create the pool
        l_created = new JDBCConnectionPool(p_poolID, l_poolInfo);

        // version check, but not if we are creating the custom pool
        if (!l_created.m_poolInfo.getPoolType().equals(CUSTOM_POOL)) {
            // The version check borrows with force and returns the connection, so a new pool
            // already holds one unused connection. A failed check throws before the pool is stored
            // in the map.
            boolean l_checked = false;
            try {
                l_created.checkReleaseVersionAgainstDB();
                l_checked = true;
            } finally {
                if (!l_checked) {
                    l_created.discardUnusedConnections();
                }
            }
        }

        boolean l_returningJustCreatedPool = false;
        // put the pool in the hashtable so we won't create another one.
        // the value could have been put in by another thread in the meantime
        synchronized (m_connectionPools) {
            l_return = m_connectionPools.get(p_poolID);
            if (l_return == null) {
                l_return = l_created;
                m_connectionPools.put(p_poolID, l_return);
            }

            // set boolean to whether we are returning the just created pool or one that was previously created
            l_returningJustCreatedPool = l_return == l_created;
        }

        if (l_returningJustCreatedPool) {
            if (XSSLog.m_bJdbcConnPoolTrace) {
                XSSLog.log(14, "JDBCConnectionPool:983", "Added connection pool for " + p_poolID
                        + " (total pools now = " + m_connectionPools.size() + ")");
            }
        } else {
            l_created.discardUnusedConnections();
        }

        return l_return;
    }

    private void discardConnection(JDBCConnection p_conn) {
        try {
            p_conn.internalClose();
        } catch (SQLException l_se) {
            XSSLog.logException(16, "JDBCConnectionPool:414", l_se);
        }
        return;
    }

    private String getConnectionsTraces(String p_which, List<JDBCConnection> p_list) {
        String l_return = "";
        if (p_list.size() > 0) {
            ListIterator<JDBCConnection> l_iterator = p_list.listIterator();

            try {
                while (l_iterator.hasNext()) {
                    JDBCConnection l_con = l_iterator.next();
                    l_return = l_return + "\nJDBCConnectionPool:1078 - " + p_which + " connection " + l_con + "\n"
                            + l_con.getStacktrace();
                }
            } catch (Exception e) {
                XSSLog.logException(14, "JDBCConnectionPool:429", e);
            }
        }

        return l_return;
    }

    private String getWaiterTraces(String p_which, List<Thread> p_list) {
        String l_return = "";
        if (p_list.size() > 0) {
            ListIterator<Thread> l_iterator = p_list.listIterator();

            try {
                while (l_iterator.hasNext()) {
                    Thread l_t = l_iterator.next();
                    l_return = l_return + "\nJDBCConnectionPool:1094 - " + p_which + " thread " + l_t;
                }
            } catch (Exception e) {
                XSSLog.logException(14, "JDBCConnectionPool:430", e);
            }
        }

        return l_return;
    }

    private String getDBType() {
        return m_poolInfo.getDBType();
    }

    /**
     * Adds a stacktrace to the given connection, using the current thread id and a timestamp, if logging is enabled
     * @param p_con
     */
    private void populateConnectionsTrace(JDBCConnection p_con) {
        if (XSSLog.m_bJdbcConnPoolTrace || XSSLogConnectionTrace.m_bTraceOn || XSSLogContextTrace.m_bTraceOn) {
            // write connection stacktrace with timestamp
            Timestamp l_now = new Timestamp(p_con.m_locked);
            // A new SimpleDateFormat is made on every call, because the class is not thread-safe.
            SimpleDateFormat l_format = new SimpleDateFormat("yyyy MM dd HH:mm:ss z");
            p_con.setStacktrace("(" + l_format.format(l_now) + ") " + Thread.currentThread().toString() + " - "
                    + StringUtil.getExceptionStackTrace(new Exception()));
        }
    }

    /**
     * Prints to the XSS out log all stacktrace of a connection, from a particular connection pool
     */
    private void logAllConnectionsStacktrace() {
        if (XSSLog.m_bJdbcConnPoolTrace) {
            StringBuffer l_stacktraceBuf = new StringBuffer("Displaying connections stacktraces for pool '"
                    + getPoolID() + "'...");

            synchronized (m_locked) {
                for (int i = 0; i < m_locked.size(); i++) {
                    JDBCConnection l_con = m_locked.get(i);
                    l_stacktraceBuf.append("\n     " + i + " " + l_con.toString() + "\n" + l_con.getStacktrace());
                }
            }
            XSSLog.log(14, "JDBCConnectionPool:559", l_stacktraceBuf.toString());
        }
    }

    private int m_poolID;
    private Map<Long, Integer> m_threadsWithConnections = new Hashtable<Long, Integer>(20);
    private PoolParameters m_poolInfo;
    private LinkedList<JDBCConnection> m_locked; // this is the list of locked connections
    private LinkedList<JDBCConnection> m_unlocked; // this is the list of unlocked connections
    private LinkedList<Thread> m_waitList; // this is a list of threads that are waiting for a connection

    private static boolean m_checkPostSteps = true;
    private static int m_poolCounter = 1;
    private static Map<String, JDBCConnectionPool> m_connectionPools = new Hashtable<String, JDBCConnectionPool>(10);
    private static final String CLASS_NAME = "com.bridelin.common.dbConnect.JDBCConnectionPool";

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCConnectionPool.java#116 $");
    }

}
