/*
 * Keeps a process-wide, size-bounded LRU map from principal ID to a MemoryCacheEntry holding a
 * group-membership digest, the number of groups in it and a super-user flag, and uses it to decide
 * when a docstore's principal cache table must be rebuilt. Validation first asks whether the entry
 * already marks that docstore as checked. If not, it compares the in-memory digest with the table
 * through GlobalUserCacheManagerSql. On a mismatch or a missing entry it recalculates membership,
 * stores it in memory and rewrites the table. Entries expire a set time after creation, and every
 * read or write of the map after construction happens inside synchronized methods of one lazily
 * created instance.
 */
package com.bridelin.workflow.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.PrincipalUtil;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.security.sql.GlobalUserCacheManagerSql;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

/**
 * All public entry points are static and delegate to the single instance returned by getInstance.
 */
public class GlobalUserCacheManager
{


    /**
     * Discards every in-memory entry at once, so the next validation for any principal finds no
     * digest and recalculates membership.
     */
    public static void flushCaches()
    {
        getInstance().flushCachesInternal();
    }

    /**
     * Removes one principal's entry; the next validation for that user finds no digest and
     * recalculates membership for whichever docstore it is asked about.
     */
    public static void flushCacheForUser(String p_principalID)
    {
        getInstance().flushCacheForUserInternal(p_principalID);
    }


    /**
     * Public variant that rejects a null context, whereas the internal version opens an admin
     * context when none is given.
     */
    public static void validateGroupMembershipDigest(String p_principalID, String p_docStoreName, Context p_context) throws BridelinException
    {
        if (p_context == null)
        {
            throw new WorkflowException("Context can't be null");
        }

        internalValidateGroupMembershipDigest(p_principalID, p_docStoreName, p_context);
    }

    /**
     * Returns null when the principal has no live entry, including one that expired on this
     * lookup.
     */
    public static String getDigest(String p_principalID) throws InternalException
    {
        return getInstance().getInMemoryDigest(p_principalID);
    }

    /**
     * Returns -1 when the principal has no live entry.
     */
    public static int getNumberOfDigestGroups(String p_principalID) throws InternalException
    {
        return getInstance().getInMemoryNumberOfDigestGroups(p_principalID);
    }

    public static void setDigest(String p_principalID, String p_digest, int p_numberOfGroupsInDigest, boolean p_isInSuperUserGroup) throws InternalException
    {
        // Null is refused because a null result from getDigest already means the principal has no
        // live entry.
        if (p_digest == null)
            throw new InternalException("Attempting to set null digest for " + p_principalID + " principal. " +
                    "Use flushCacheForUser instead if you want to remove the user from the cache.");
        getInstance().setInMemoryDigest(p_principalID, p_numberOfGroupsInDigest, p_digest, p_isInSuperUserGroup);
    }

    public static boolean isInSuperUserGroup(String p_userPrincipalID, Context p_context) throws BridelinException
    {
        Boolean l_isThere = getInstance().isInSuperUserGroup(p_userPrincipalID);
        // A null result means no live entry, so membership is validated against the global pool,
        // which stores a fresh entry when it recomputes; if an entry is still missing afterwards,
        // the answer is false.
        if (l_isThere == null)
        {
            internalValidateGroupMembershipDigest(p_userPrincipalID, "BRIDELIN_POOL", p_context); // try to fill the cache
        }
        return Boolean.TRUE.equals(getInstance().isInSuperUserGroup(p_userPrincipalID));
    }

    /**
     * Returns the time in milliseconds after which an in-memory cache entry expires.
     */
    public static long getExpirationTime()
    {
        return getInstance().getExpirationTimeInternal();
    }

    // =------------- IMPLEMENTATION ------=

    protected static GlobalUserCacheManager getInstance()
    {
        // Double-checked creation: the unlocked read serves the common case, and the second check
        // under the class lock ensures only one instance is stored even when several threads
        // arrive first together.
        if (m_singleton.get() != null)
        {
            return m_singleton.get();
        }
        synchronized (GlobalUserCacheManager.class)
        {
            if (m_singleton.get() == null)
            {
                m_singleton.set(new GlobalUserCacheManager());
            }
            return m_singleton.get();
        }
    }

    /**
     * Private so that getInstance is the only way to obtain the shared cache.
     */
    private GlobalUserCacheManager()
    {
        ;
    }

    public long getExpirationTimeInternal()
    {
        return m_expirationTime;
    }

    private synchronized void flushCachesInternal()
    {
        // Replaces the map instead of emptying it; the new map is sized from the current
        // m_maxCacheSize.
        m_digests = new LRUCache(m_maxCacheSize);
    }

    private static void internalValidateGroupMembershipDigest(String p_principalID, String p_docStoreName, Context p_context)
            throws BridelinException
    {
        // An empty docstore name is rejected before anything else, because it selects both the
        // connection and the checked-table mark.
        if (StringUtils.isBlank(p_docStoreName))
        {
            throw new WorkflowException("GlobalUserCacheManager:111 - Docstore name mustn't be empty!");
        }
        // These two public principals are never validated and leave the cache untouched.
        if (StringUtils.equals(p_principalID, "NO_USER@PUBLIC") ||
                StringUtils.equals(p_principalID, "OWNER@PUBLIC"))
        {
            return;
        }

        /*
         * Skip the check if the cache table of this docstore was already verified for the principal.
         * Otherwise compare the in-memory digest with the cache table and rebuild the table when
         * they don't match.
         */

        GlobalUserCacheManager l_instance = getInstance();
        if (l_instance.wasPrincipalCacheTableChecked(p_principalID, p_docStoreName))
        {
            return;
        }
        Context l_usedContext = p_context;
        Context l_newContext = null;
        try
        {
            // With no caller context, an admin context is opened here and owned by this method, so
            // only that context is rolled back in the finally block; a caller's context is never
            // rolled back here.
            if (l_usedContext == null)
            {
                l_newContext = AdminUtil.getContextForAdmin("internalValidateGroupMembershipDigest");
                l_usedContext = l_newContext;
            }
            if (!l_instance.areDigestsUptodate(p_principalID, p_docStoreName, l_usedContext))
            {
                // The admin context's transaction is rolled back before the table is rewritten on
                // a separately borrowed connection; the context is still used below to read its
                // user.
                if (l_newContext != null)
                {
                    l_newContext.rollbackContext();
                }

                UserBase l_ubUser = null;
                // Reuses the context's own user when it is the principal being validated;
                // otherwise the user comes from the user cache, and a missing user aborts with an
                // exception.
                if (l_usedContext.getContextUser().getPrincipalID().equals(p_principalID))
                {
                    l_ubUser = l_usedContext.getContextUser();
                }
                else
                {
                    l_ubUser = InternalUsersUtil.findUserCached(p_principalID);
                }

                if (l_ubUser == null)
                {
                    throw new WorkflowException("GlobalUserCacheManager:97 - Principal ID not found: " + p_principalID);
                }
                updateCacheTable(l_ubUser, p_docStoreName);
            }
            // Reached both when the table was already current and after a rebuild; in both cases a
            // live entry exists, so the mark is recorded.
            l_instance.setPrincipalCacheTableChecked(p_principalID, p_docStoreName);
        }
        finally
        {
            if (l_newContext != null)
            {
                l_newContext.rollbackContext();
                l_newContext = null;
            }
        }
        return;
    }

    private static GlobalUserCacheManagerSql getGlobalUserCacheManagerSql(JDBCConnection p_dbcon) throws WorkflowException
    {
        GlobalUserCacheManagerSql l_gucms = null;
        try
        {
            // The SQL helper is looked up from the connection by this class's name; a lookup
            // failure is reported as a WorkflowException.
            l_gucms = (GlobalUserCacheManagerSql)p_dbcon.sqlClassLookup(GlobalUserCacheManager.class.getName());
            return l_gucms;
        }
        catch (InternalException l_ie)
        {
            throw new WorkflowException("Can't get GlobalUserCacheManagerSql instance");
        }
    }

    //private instance methods


    private boolean areDigestsUptodate(String p_principalID, String p_docStoreName, Context p_context)
            throws BridelinException
    {

        // A missing or expired entry counts as out of date, so the caller rebuilds without
        // querying the database.
        String l_inMemoryDigest = getInMemoryDigest(p_principalID);
        if (l_inMemoryDigest == null)
        {
            return false;
        }
        if (isCacheTableCurrent(p_principalID, l_inMemoryDigest, getInMemoryNumberOfDigestGroups(p_principalID),
                                p_docStoreName, p_context))
        {
            return true;
        }

        return false;
    }

    private synchronized void flushCacheForUserInternal(String p_principalID)
    {
        m_digests.remove(p_principalID);
    }

    /**
     * Returns the in-memory digest of the principal, or null if there is none or it has expired.
     *
     * @param p_userPrincipalID principal to look up
     * @return the cached digest or null
     * @throws InternalException
     */
    private synchronized String getInMemoryDigest(String p_userPrincipalID)
            throws InternalException
    {
        MemoryCacheEntry l_memoryCacheEntry = getEntry(p_userPrincipalID);
        if (l_memoryCacheEntry != null)
        {
            return l_memoryCacheEntry.getDigest();
        }
        return null;
    }

    private synchronized int getInMemoryNumberOfDigestGroups(String p_userPrincipalID)
            throws InternalException
    {
        MemoryCacheEntry l_memoryCacheEntry = getEntry(p_userPrincipalID);
        if (l_memoryCacheEntry != null)
        {
            return l_memoryCacheEntry.getNumberOfDigestGroups();
        }
        return -1;
    }

    /**
     * Inserts a new entry, or replaces an existing one only when the digest, group count or
     * super-user flag differ. A replacement starts a new expiry period and an empty set of checked
     * docstores, but it keeps the last global check time. When nothing differs, the old entry
     * stays with its original timestamp, so its expiry still counts from when it was first stored.
     */
    private synchronized void setInMemoryDigest(String p_principalID, int p_numberOfDigestGroups, String p_digest, boolean p_isSuperUserGroupMember)
            throws InternalException
    {
        MemoryCacheEntry l_previousEntry = (MemoryCacheEntry)m_digests.find(p_principalID);
        MemoryCacheEntry l_newEntry = new MemoryCacheEntry(p_digest, p_numberOfDigestGroups, p_isSuperUserGroupMember, System.currentTimeMillis());
        if (l_previousEntry == null)
        {
            m_digests.add(p_principalID, l_newEntry); // just set the digest.
        }
        else if (l_previousEntry == null || !l_previousEntry.hasSameMembershipInfoAs(l_newEntry)) // just update value
        {
            if (l_previousEntry == null || l_previousEntry.hasSameMembershipInfoAs(l_newEntry))
            {
                throw new InternalException("Can never happen, just in case of a programmer mistake.");
            }
            m_digests.remove(p_principalID);
            l_newEntry.copyLastCheckedTime(l_previousEntry);
            m_digests.add(p_principalID, l_newEntry);
        }
    }

    private synchronized void setPrincipalCacheTableChecked(String p_principalId, String p_docstoreName) throws InternalException
    {
        if (StringUtils.isBlank(p_docstoreName))
        {
            throw new InternalException("Docstore can't be blank here");
        }

        if (StringUtils.isBlank(p_principalId))
        {
            throw new InternalException("GlobalUserCacheManager:171 PrincipalId must be non-empty value.");
        }
        MemoryCacheEntry l_cacheEntry = getEntry(p_principalId);
        if (l_cacheEntry != null)
        {
            // BRIDELIN_POOL is the global pool and is tracked by time; any other docstore name is
            // kept as a permanent mark for the entry's lifetime.
            if (StringUtils.equals(p_docstoreName, "BRIDELIN_POOL"))
            {
                l_cacheEntry.setLastGlobalDocstoreCheckedTimeNow();
            }
            else
            {
                l_cacheEntry.addCheckedPrincipalCacheTable(p_docstoreName);
            }
        }
    }

    private static boolean isCacheTableCurrent(String p_principalID, String p_digest, int p_numberOfGroupsInDigest, String p_docStoreName, Context p_context)
            throws BridelinException
    {
        JDBCConnection l_dbcon = null;
        // BRIDELIN_POOL uses the context's base connection, and any other name picks that
        // docstore's connection from the context. Either way, the context must be a ContextImpl
        // for the cast to succeed.
        l_dbcon = StringUtils.equals(p_docStoreName, "BRIDELIN_POOL") ?
                    ((ContextImpl)p_context).getBaseDBConnection() :
                    ((ContextImpl)p_context).getDBConnection(p_docStoreName);
        if (l_dbcon == null)
        {
            throw new InternalException("GlobalUserCacheManager:355 Can't create db connection for docstore: " + p_docStoreName + ".");
        }

        GlobalUserCacheManagerSql l_GlobUserCacheManagerSql = getGlobalUserCacheManagerSql(l_dbcon);
        // The principal's internal ID for this docstore is looked up without a user object, then
        // the stored digest and group count are compared in SQL; the last argument flags the
        // global table.
        int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_docStoreName, p_principalID, p_context);
        return (l_GlobUserCacheManagerSql.isCacheCurrent(l_dbcon, l_internalPrincipalID,
                                                         p_digest,
                                                         p_numberOfGroupsInDigest,
                                                         StringUtils.equals(p_docStoreName, "BRIDELIN_POOL")));
    }

    private static void updateCacheTable(UserBase p_ubUser, String p_docStoreName) throws InternalException
    {
        String l_strPrincipalID = p_ubUser.getPrincipalID();
        // Every principal except the unauthenticated one counts as authenticated, unless it is a
        // TicketUser, which gives false.
        boolean l_bIsAuthenticatedUser = !PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(l_strPrincipalID) &&
                                         !(p_ubUser instanceof TicketUser);
        updateCacheTable(l_strPrincipalID, p_ubUser, l_bIsAuthenticatedUser, p_docStoreName);
    }

    /**
     * Recalculates the group membership of p_user, stores it in the in-memory cache and updates
     * the cached principal data in the database if it isn't current.
     *
     * @param p_strPrincipalID principalID of p_user
     * @param p_user the user whose group membership is recalculated
     * @param p_bIsAuthenticated true if this is an authenticated user, false otherwise
     * @param p_docStoreName docstore we're updating the membership table for.
     */
    private static void updateCacheTable(String p_strPrincipalID, UserBase p_user, boolean p_bIsAuthenticated, String p_docStoreName) throws InternalException
    {
        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                // The global pool borrows the base connection, and any other name borrows a
                // connection for that docstore; this method owns the borrowed connection and must
                // return it to the pool.
                boolean l_isGlobal = StringUtils.equals(p_docStoreName, "BRIDELIN_POOL");
                l_dbcon = l_isGlobal? JDBCConnectionPool.borrowBaseConnection() :
                                      JDBCConnectionPool.borrowConnection(p_docStoreName);
                GlobalUserCacheManagerSql l_sqlUtil = getGlobalUserCacheManagerSql(l_dbcon);

                if (l_dbcon == null)
                {
                    throw new InternalException("GlobalUserCacheManager:403 Can't create db connection for docstore: " + p_docStoreName + ".");
                }
                int l_iPrincipalID = PrincipalIDCache.getInternalPrincipalID(p_docStoreName, p_user, l_dbcon);
                // Membership is recalculated and stored in memory before the table is checked, so
                // the in-memory entry is refreshed even when the table already matches.
                String l_strGroupDigest = PrincipalManager.recalculateGroupMembershipDigest(p_user);
                String[] l_strGroupPrincipalIDs = PrincipalManager.getGroupMembership(p_user);
                boolean l_isInSuperUserGroup = PrincipalUtil.containsSuperUserGroup(l_strGroupPrincipalIDs);
                GlobalUserCacheManager.getInstance().setInMemoryDigest(p_user.getPrincipalID(),
                                                                       l_strGroupPrincipalIDs.length, l_strGroupDigest, l_isInSuperUserGroup);

                // The table is only rewritten when its stored digest or group count differs from
                // the recalculated ones.
                if (!l_sqlUtil.isCacheCurrent(l_dbcon, l_iPrincipalID, l_strGroupDigest,
                                              l_strGroupPrincipalIDs.length, l_isGlobal))
                {
                    // Group IDs are converted once, outside the retry loop, since both attempts
                    // write the same set.
                    int[] l_iGroupPrincipalIDs = convertPrincipalToInternalID(l_strGroupPrincipalIDs, l_dbcon);
                    /*
                    * The update is retried once, in case a concurrent update of the cache table
                    * makes the first attempt fail.
                    */
                    boolean l_repeated = false; // true once the first attempt has failed
                    do
                    {
                        // The lock is taken again on each attempt, after any rollback of the
                        // previous one.
                        l_sqlUtil.lockCacheTableForReplacingPrincipals(l_dbcon, l_iPrincipalID, l_isGlobal);

                        try
                        {
                            l_sqlUtil.updateCachedPrincipals(l_dbcon, l_iPrincipalID, p_bIsAuthenticated, l_strGroupDigest, l_iGroupPrincipalIDs, l_isGlobal);
                            // On a second, successful attempt this clears the flag set by the
                            // first failure, so the loop ends after this pass.
                            l_repeated = false;
                            l_dbcon.commit();
                        }
                        catch (InternalException l_e)
                        {
                            // A second failure propagates; the finally block then rolls back and
                            // returns the connection.
                            if (l_repeated)
                            {
                                throw l_e;
                            } // else, it was our first attempt at this.
                            l_repeated = true;

                            l_dbcon.rollback();
                            Throwable l_inner = l_e.getCause();
                            // An SQLException cause is logged only at info level; any other cause
                            // is logged with its stack as an exception.
                            if (l_inner != null && l_inner instanceof SQLException)
                            {
                                if (XSSLog.m_bInfo)
                                {
                                    XSSLog.log(36, "GlobalUserCacheManager:414", "Exception thrown at first attempt. No problem if it is a constraint violation. Exception: " +
                                                                                 l_inner.getMessage());
                                }

                            }
                            else
                            {
                                XSSLog.logException(37, "GlobalUserCacheManager:417 - retrying transaction to fill user cache table", l_inner);
                            }
                            // continue jumps to the while test, which now sees true and runs the
                            // second attempt.
                            continue; // try a second time.
                        }
                    }
                    while (l_repeated);

                    // the update was committed, so the connection can be returned here
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    // Nulling the reference stops the finally block from rolling back and
                    // returning the connection a second time.
                    l_dbcon = null;
                }
            }
            finally
            {
                // Reached on every path that did not commit, including a table that was already
                // current, so the connection goes back to the pool.
                if (l_dbcon != null)
                {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
            return;
        }
        catch (BridelinException l_xe)
        {
            // Exceptions are narrowed to InternalException: plug-in and other BridelinExceptions
            // are wrapped, InternalExceptions pass through unchanged, and SQLExceptions are
            // wrapped too.
            if (l_xe instanceof PlugInException)
            {
                throw new InternalException("PrincipalUtil:88", l_xe);
            }
            else if (l_xe instanceof InternalException)
            {
                throw (InternalException)l_xe;
            }
            throw new InternalException("PrincipalUtil:90", l_xe);
        }
        catch (SQLException l_se)
        {
            throw new InternalException("PrincipalUtil:92", l_se);
        }
    }

    /**
     * Converts an array of string principal ids into internal principal ids.
     *
     * @param p_strPrincipalIDs array of strings representing the principal ids to convert
     * @param p_dbcon connection whose pool the ids are looked up in
     * @return array of integers representing the converted principal ids
     */
    private static int[] convertPrincipalToInternalID(String[] p_strPrincipalIDs, JDBCConnection p_dbcon) throws InternalException
    {
        // The result keeps the input order and length, and an empty input yields an empty array.
        int[] l_iRet = new int[p_strPrincipalIDs.length];
        for (int l_iCurPrincipal = 0; l_iCurPrincipal < p_strPrincipalIDs.length; l_iCurPrincipal++)
        {
            l_iRet[l_iCurPrincipal] = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(
                    p_dbcon.getPoolID(), p_strPrincipalIDs[l_iCurPrincipal], p_dbcon);
        }
        return l_iRet;

    }

    private synchronized Boolean isInSuperUserGroup(String p_userPrincipalID)
    {
        // Three fixed public principals, including the unauthenticated one, are reported as
        // non-members without consulting the map, so callers never try to validate them.
        if (StringUtils.equals(p_userPrincipalID, "NO_USER@PUBLIC") ||
                StringUtils.equals(p_userPrincipalID, PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID) ||
                StringUtils.equals(p_userPrincipalID, "OWNER@PUBLIC"))
        {
            return false;
        }
        MemoryCacheEntry l_memoryCacheEntry = getEntry(p_userPrincipalID);
        if (l_memoryCacheEntry != null)
        {
            return l_memoryCacheEntry.isInSuperUserGroup();
        }
        // Null, distinct from false, means no live entry and tells the caller to fill the cache.
        return null;
    }

    private synchronized MemoryCacheEntry getEntry(String p_userPrincipalID)
    {
        // Expiry is checked lazily on lookup: an entry older than m_expirationTime is removed and
        // reported as absent. With the default 720000 ms, an entry stored at time t is still
        // returned at t+720000 but removed at t+720001.
        MemoryCacheEntry l_memoryCacheEntry = (MemoryCacheEntry)m_digests.find(p_userPrincipalID);
        if (l_memoryCacheEntry == null)
        {
            return null;
        }
        long l_inMemoryDigestTimestamp = l_memoryCacheEntry.getTime();
        if ((System.currentTimeMillis() - l_inMemoryDigestTimestamp) > m_expirationTime)
        {
            flushCacheForUserInternal(p_userPrincipalID);
            return null;
        }
        return l_memoryCacheEntry;
    }

    private synchronized boolean wasPrincipalCacheTableChecked(String p_principalId, String p_docstoreName) throws InternalException
    {
        if (StringUtils.isBlank(p_principalId) || StringUtils.isBlank(p_docstoreName))
        {
            throw new InternalException("PrincipalId and document store name must be non-empty strings.");
        }
        MemoryCacheEntry l_cacheEntry = getEntry(p_principalId);
        if (l_cacheEntry == null)
        {
            return false;
        }
        if (StringUtils.equals(p_docstoreName, "BRIDELIN_POOL"))
        {
            // A global-pool check is trusted only for m_expirationTimeGlobalTableCheck
            // milliseconds. With the default 30000 and a check at time t, a call at t+30001
            // returns false. A fresh entry's global time of 0 makes its first call return false.
            if (l_cacheEntry.lastGlobalDocstoreCheckedTimeBefore(m_expirationTimeGlobalTableCheck))
            {
                return false;
            }
            return true;
        }
        // Other docstores stay marked as checked until the entry expires or is replaced.
        return l_cacheEntry.wasPrincipalCacheTableChecked(p_docstoreName);
    }

    // ------------- Members -------=

    private int m_maxCacheSize = RuntimeProperties.getInstance().getIntegerValue("GlobalUserCacheManager.digestCacheSize", 5000);
    private long m_expirationTime = RuntimeProperties.getInstance().getLongValue("GlobalUserCacheManager.cacheItemExpirationTime", 720000);//12 min.
    /**
     * A separate, shorter window for trusting a global-pool check; checks of other docstores use
     * no timer.
     */
    private long m_expirationTimeGlobalTableCheck = RuntimeProperties.getInstance().getLongValue("GlobalUserCacheManager.globalMembershipCacheTime", 30000);//30s

    /**
     * Holds the single instance, which is set only under the class lock in getInstance.
     */
    private static AtomicReference<GlobalUserCacheManager> m_singleton = new AtomicReference<>(null);
    /**
     * Must stay below m_maxCacheSize, since instance field initializers run in declaration order
     * and an earlier position would pass 0 as the size.
     */
    private LRUCache m_digests = new LRUCache(m_maxCacheSize);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/security/GlobalUserCacheManager.java#29 $");
    }
}
