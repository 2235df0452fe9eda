package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.sql.BandwidthAdministratorSql;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;

import java.sql.Timestamp;

/**
* Bandwidth quotas are set up on directories, where a subsequent call to an API can query on a file
* and retrieve the quota that applies.  This interface allows quotas to be set by administrators.
*<br><br>
* getApplicableBandwidthQuota, the period and total usage methods are delegated to the calling context.
*<br><br>
*/
public class BandwidthAdministrator {

    /**
     * -1 and -2 are sentinels; a read that finds no stored row returns NO_BANDWIDTH_LIMIT.
     */
    public final static long UNLIMITED_BANDWIDTH = -1;
    public final static long NO_BANDWIDTH_LIMIT = -2;

    /**
     * Key used to look up the SQL helper class for this administrator on the connection.
     */
    private static final String m_className = "com.bridelin.storageServer.admin.api.BandwidthAdministrator";

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/BandwidthAdministrator.java#28 $");
    }

    /**
    * getAssignedBandwidthQuota
    * retrieve the bandwidth set up for a directory.
<br><br>
    * @param p_dir directory for which we want the bandwidth quota
    * @param p_context calling context for the database call
<br><br>
    * @return the bandwidth quota set up in this directory, BandwidthAdministrator.NO_BANDWIDTH_LIMIT (-2) if no bandwidth set up, or BandwidthAdministrator.UNLIMITED_BANDWIDTH (-1)
    */
    public static long getAssignedBandwidthQuota(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
    // this needs a database connection, hence we have a context
     
        return getAssignedBandwidthQuota(p_dir.getName(), p_dir.getVirtualServer().getID(), ((DirectoryEntry)p_dir).getDocstoreName(), p_context);
    }

    /**
    * changeBandwidthQuotaLimit
    * set the bandwidth quota for a directory
<br><br>
    * @param p_dir directory for which we want to set up a quota
    * @param p_bandwidthQuota bandwidth quota that should be enforced in that directory
    * @param p_context calling context for the database call
    */
    public static void changeBandwidthQuotaLimit(FileSystemDirectory p_dir, long p_bandwidthQuota, Context p_context) throws BridelinException {

        // The cast requires a ContextImpl and a DirectoryEntry; the connection comes from the
        // directory's docstore.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(((DirectoryEntry)p_dir).getDocstoreName());
        try {
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql)(l_dbcon.sqlClassLookup(m_className));
            // compute the directory level
            int l_directoryLevel = getDirectoryLevel(p_dir.getName());
            l_adminSql.setBandwidthQuota(l_dbcon, p_dir.getName(), p_dir.getVirtualServer().getID(), p_bandwidthQuota, l_directoryLevel);
        } catch (BridelinException l_xe) {
            // InternalExceptions are wrapped in a StorageServerException with the context; other
            // BridelinExceptions pass through unchanged.
            if (l_xe instanceof InternalException) {
                throw new StorageServerException("BandwidthAdministrator:117", l_xe, p_context);
            } else {
                throw l_xe;
            }
        }
    }

    /**
    * getApplicableBandwidthQuota
    * for a paricular entry, this call returns the bandwidth quota that applies, as reported by the calling context
    */
    public static long getApplicableBandwidthQuota(FileSystemEntry p_entry, Context p_context) throws BridelinException {
        // The quota is resolved by the context from the entry's virtual server and name, not read
        // directly here.
        return ((ContextImpl)p_context).getApplicableBandwidthQuota(p_entry.getVirtualServer(), p_entry.getName());
    }

    /**
    * removeBandwidthQuota
    * delete the quota set up for a directory
<br><br>
    * @param p_dir directory whose quota should be removed
    * @param p_context calling context for the database call
    */
    public static void removeBandwidthQuota(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(((DirectoryEntry)p_dir).getDocstoreName());
        try {
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql)(l_dbcon.sqlClassLookup(m_className));
            // Removes the entry for this directory and virtual server; the other exceptions are
            // handled as in changeBandwidthQuotaLimit.
            l_adminSql.removeBandwidthUsage(l_dbcon, p_dir.getName(), p_dir.getVirtualServer().getID());
        } catch (BridelinException l_xe) {
            if (l_xe instanceof InternalException) {
                throw new StorageServerException("BandwidthAdministrator:121", l_xe, p_context);
            } else {
                throw l_xe;
            }
        }
    }

    /**
    * bandwidth used in the directory during the current period
    */
    public static long getPeriodBandwidthUsed(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        return ((ContextImpl)p_context).getBandwidthUsedThisPeriod(p_dir.getVirtualServer(), p_dir.getName());
    }

    /**
    * start of the current bandwidth period for the directory
    */
    public static Timestamp getStartOfBandwidthPeriod(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        return ((ContextImpl)p_context).getBandwidthPeriodStart(p_dir.getVirtualServer(), p_dir.getName());
    }

    /**
    * getTotalBandwidthUsed
    * total bandwidth used in the directory
    */
    public static long getTotalBandwidthUsed(FileSystemDirectory p_directory, Context p_context) throws BridelinException {
        return ((ContextImpl)p_context).getBandwidthUsedTotal(p_directory.getVirtualServer(), p_directory.getName());
    }

    /**
    * getAssignedBandwidthQuota
    * reads the quota assigned to a directory from the database
    */
    private static long getAssignedBandwidthQuota(String p_dir, int p_virtualServerID, String p_docstoreName, Context p_context) throws StorageServerException {

        try {
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection(p_docstoreName);
            BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql)(l_dbcon.sqlClassLookup(m_className));
            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_adminSql.getAssignedBandwidthQuota(l_dbcon, p_dir, p_virtualServerID);
                // Only the first row's first column is read; no row means no quota is set.
                if (l_rset.next()) {
                    return l_rset.getLong(1);
                } else {
                    return BandwidthAdministrator.NO_BANDWIDTH_LIMIT;
                }
            } finally {
                // The result set is closed in finally even when reading it throws.
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("BandwidthAdministrator:146", l_ie, p_context);
        }
    }

    /**
    * getDirectoryLevel
    * given a string directory, return a number with its level
<br><br>
    * @param p_fullPath full path to the directory, with or without the trailing slash
<br><br>
    * @return level for the directory
    */
    private static int getDirectoryLevel(String p_fullPath) {
        int l_depth = 0;
        int l_lastSlash = -1;
        String l_tmpPath = p_fullPath;
        // get rid of the trailing slash, if it exists
        if (l_tmpPath.lastIndexOf("/") == (l_tmpPath.length() - 1)) {
            l_tmpPath = l_tmpPath.substring(0, l_tmpPath.length() - 1);
        }
        // Counts the slashes still present by stepping from one to the next, e.g. "/a/b" gives 2
        // and "/" gives 0.
        while (l_lastSlash < l_tmpPath.lastIndexOf("/")) {
            l_lastSlash = l_tmpPath.indexOf("/", l_lastSlash+1);
            l_depth++;
        }

        return l_depth;
    }
}
