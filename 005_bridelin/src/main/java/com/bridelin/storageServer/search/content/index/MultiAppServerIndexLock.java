package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.storageServer.search.content.index.sql.IndexLockSql;

import java.sql.SQLException;

/**
 * Class used to lock a record in the DB before finalizing an index update.
 * This should only be used in a multiple application server scenario.
 */
public class MultiAppServerIndexLock
{
    /**
     * Function to create a MultiAppServerIndexLock object. In the process, this function locks an appropriate row in the Db
     * so that all other app server are blocked. This lock is released when the release function is called, at the latest
     * when the object is finalized.
     */
    public static MultiAppServerIndexLock getLock() throws BridelinException {
        JDBCConnection l_dbCon = null;
        l_dbCon = JDBCConnectionPool.borrowBaseConnection();
        boolean l_locked = false;
        try {
            // The SQL implementation is looked up by a fixed class-name key, whose spelling differs in
            // case from this class's own name.
            IndexLockSql l_sql = (IndexLockSql)l_dbCon.sqlClassLookup(m_className);
            // The row lock is held by the open transaction on this borrowed connection until release
            // rolls it back.
            l_sql.lockOnDBRow(l_dbCon);
            l_locked = true;
        } finally {
            if (!l_locked) {
                JDBCConnectionPool.returnConnection(l_dbCon);
            }
        }
        
        return new MultiAppServerIndexLock(l_dbCon);
    }

    /**
     * The release function rolls back the transaction so that the lock on the DB row is released.
     */
    public void release() throws BridelinException
    {
        // Only attempt to release the lock if the db connection is non-null
        if (m_dbCon != null) {
            // The connection goes back to the pool even if rollback fails; a rollback failure is
            // then rethrown as InternalException.
            try {
                try {
                    m_dbCon.rollback();
                } finally {
                    // Cleared before the connection is returned, so release is a no-op on later
                    // calls, including the one from finalize.
                    JDBCConnection l_dbCon = m_dbCon;
                    m_dbCon = null;
                    JDBCConnectionPool.returnConnection(l_dbCon);
                }
            } catch (SQLException ex) {
                throw new InternalException("MultiAppServerIndexLock:66 - Exception while trying to release lock", ex);
            }
        }
    }

    /**
     * Finalization only releases a lock that was never released; its timing depends on garbage
     * collection, so callers should call release themselves.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private MultiAppServerIndexLock(JDBCConnection p_dbCon) {
        m_dbCon = p_dbCon;
    }

    private JDBCConnection m_dbCon = null;
    
    private static final String m_className = "com.bridelin.storageServer.search.content.index.MultiAppServerindexLock";

    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/search/content/index/MultiAppServerIndexLock.java#1 $");
    }

}
