package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.sql.PrincipalIDCacheSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalBase;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.IntEnumeration;
import com.bridelin.util.IntHashMap;
import com.bridelin.util.LRU.IntLRUCache;
import com.bridelin.util.LRU.LRUCache;
import com.bridelin.util.LRU.LRUCacheEntry;
import com.bridelin.util.RuntimeProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *  Handles the assignment and storage of internal IDs for principalIDs and other functions
 *  related to internal user IDs. This class also contains functions for mapping between
 *  user IDs and principalIDs.
 *
 *  The public interface for this class consists of two groups: one which requires a DB connection,
 *  and one which does not. All functions where the caller has a context object has the same functionality
 *  as the functions where the caller passes in a DB connection.
 *
 */


public class PrincipalIDCache
{

    public static final int ALL_PRINCIPALS_PRINCIPAL_ID = 1;
    public static final int UNATHENTICATED_PRINCIPAL_ID = 2;
    public static final int AUTHENTICATED_PRINCIPAL_ID = 3;
    public static final int OWNER_PRINCIPAL_ID = 4;
    public static final int NO_USER_PRINCIPAL_ID = 5;

    private LRUCache m_intCache;
    private IntLRUCache m_documentStoreStringCache;
    /**
     * One instance is shared by the whole VM and is guarded by the class lock when it is created.
     */
    private static IntLRUCache m_bridelinPoolStringCache;

    // if this is null, the caches have not been loaded yet
    private static Map<String, PrincipalIDCache> m_caches;

    // sentinel value marking that no matching internalPrincipalID was found
    private static final int NO_MATCH_INTERNAL_PRINCIPAL_ID = -9999;

    //
    //  -- Public Interface (all static) --
    //

    /**
     *
     * Gets the internalPrincipalID for a given SDK principal. If one does not exist, it will be created.
     *
     * Normally this function should never throw an InternalException.
     *
     */

    public static int getInternalPrincipalID(String p_docStore, Principal p_principal, Context p_context) throws InternalException
    {
        try
        {
            // The context supplies the connection for this docstore; StorageServerException from
            // fetching it is wrapped.
            return getInternalPrincipalID(p_docStore, p_principal, ((ContextImpl)p_context).getDBConnection(p_docStore));
        }
        catch (StorageServerException l_sse)
        {
            throw new InternalException("PrincipalIDCache:10", l_sse);
        }
    }


    /**
     *
     * Create an internalPrincipalID for the given principal. This funtion differs from getInternalPrincipalID in that it
     * creates the lookup even if a Principal is not available for the perincipalID that is passed in. However, if the 
     * lookup already existswithout an associated Principal, this function will still return the existing internalPrincipalID.
     *
     */

    public static int createInternalPrincipalID(String p_docStore, String p_principalID, int p_principalImplID, boolean p_isUserBaseInstance, String p_userID, String p_emailAddress,
                                                  Context p_context) throws InternalException
    {
        try
        {
            return createInternalPrincipalID(p_docStore, p_principalID, p_principalImplID, p_isUserBaseInstance, p_userID, p_emailAddress, ((ContextImpl)p_context).getDBConnection(p_docStore));
        }
        catch (StorageServerException l_sse)
        {
            throw new InternalException("PrincipalIDCache:91", l_sse);
        }
    }


    /**
     *
     * Get the internal principal ID for a given SDK principalID. If there is no internal principalID value
     * aleady in the database, this function will not create it.
     *
     */

     public static int getInternalPrincipalIDNoCreate(String p_docStore, String p_principalID, Context p_context) throws InternalException
     {
        try
        {
            return getInternalPrincipalIDNoCreate(p_docStore, p_principalID, ((ContextImpl)p_context).getDBConnection(p_docStore));
        }
        catch (StorageServerException l_sse)
        {
            throw new InternalException("PrincipalIDCache:103", l_sse);
        }
    }


    /**
     *
     * Gets the internalPrincipalID for a given SDK principal. If one does not exist, it will be created.
     *
     * Normally this function should never throw an InternalException.
     *
     */

    public static int getInternalPrincipalID(String p_docStore, Principal p_principal, JDBCConnection p_dbcon) throws InternalException
    {
        if (p_principal == null)
        {
            // A null principal is rejected before any cache or DB access.
            throw new InternalException("PrincipalIDCache:167 - null principal");
        }

        // do initial work for params to internalGetInternalPrincipalID()
        int l_principalImplID = -1;
        boolean l_isInstanceOfUserBase = false;
        String l_userID = null;
        String l_emailAddress = null;

        try
        {
            // PrincipalBase principals name their impl class directly. Other principals get it
            // through their PrincipalManagerBase instance, and impl ID stays -1 when there is
            // none, which makes creation fail.
            if (p_principal instanceof PrincipalBase)
            {
                String l_principalImplClassName = ((PrincipalBase)p_principal).getPrincipalImplName();
                l_principalImplID = ManagerCache.getPrincipalImplID(l_principalImplClassName);
                // A UserBase that is using a ticket is treated as a non-user, so no userID or
                // email is passed and no identity matching happens for it.
                l_isInstanceOfUserBase = (p_principal instanceof UserBase) && !(Ticket.isUsingTicket((UserBase)p_principal));
                if (l_isInstanceOfUserBase)
                {
                    l_userID = ((UserBase)p_principal).getID();
                    l_emailAddress = ((UserBase)p_principal).getEmailAddress();
                }
            }
            else
            {
                // all sys mgr principal Objects MUST implement PrincipalManagerBase
                PrincipalManagerBase l_instance = PrincipalManager.getPrincipalManagerImplFromPrincipal(p_principal);
                if (l_instance != null)
                {
                    l_principalImplID = ManagerCache.getPrincipalImplID(l_instance.getClass().getName());
                    l_isInstanceOfUserBase = false;
                }
            }

            // now call generic alias create/return code
            return internalGetInternalPrincipalID(p_docStore, p_principal.getPrincipalID(), l_principalImplID, l_isInstanceOfUserBase, l_userID, l_emailAddress, true, p_dbcon);
        }
        catch (InternalException l_ie)
        {
            throw l_ie;
        }
        catch (BridelinException l_xe)
        {
            throw new InternalException("PrincipalIDCache:184", l_xe);
        }
    }

    /**
     *
     * Create an internalPrincipalID for the given principal ID. This function differs from getInternalPrincipalID in that it
     * will create the internal principalID even if a Principal doesn't exist for the given principalID. If a lookup already exists
     * for the given princialID, it will be returned.
     *
     */

    public static int createInternalPrincipalID(String p_docStore, String p_principalID, int p_principalImplID, boolean p_isUserBaseInstance, String p_userID, String p_emailAddress,
                                                  JDBCConnection p_dbcon) throws InternalException
    {
        // now call generic alias create/return code
        return internalGetInternalPrincipalID(p_docStore, p_principalID, p_principalImplID, p_isUserBaseInstance, p_userID, p_emailAddress, true, p_dbcon);
    }

    /**
     *
     * Get the internal principal ID for a given SDK principalID. If there is no internal principalID value
     * aleady in the database, this function will not create it.
     *
     */

    public static int getInternalPrincipalIDNoCreate(String p_docStore, String p_principalID, JDBCConnection p_dbcon) throws InternalException
    {
         // now call generic alias create/return code
        return internalGetInternalPrincipalID(p_docStore, p_principalID, -1, false, null, null, false, p_dbcon);
    }

    /**
     *
     * Gets the internalPrincipalID for a given principalID without requiring a Principal object from the caller.
     * If no lookup exists yet, the Principal is looked up by its ID and the lookup is created.
     *
     */

    /**
     * Same as getInternalPrincipalIDNoPrincipal, for callers that have only the principal ID.
     */
    public static int getInternalPrincipalID(String p_docStore, String p_principalID, JDBCConnection p_dbcon) throws InternalException
    {
        return getInternalPrincipalIDNoPrincipal(p_docStore, p_principalID, p_dbcon);
    }

    /**
     * Returns the default principal ID of an internalPrincipalID.
     */
    public static String getPrincipalID(String p_docStore, int p_internalPrincipalID, JDBCConnection p_dbcon) throws InternalException
    {
        return getPrincipalID(p_docStore, p_internalPrincipalID, -1, p_dbcon).getPrincipalID();
    }

    public static int getInternalPrincipalIDNoPrincipal(String p_docStore, String p_principalID, Context p_context) throws InternalException
    {
        try
        {
            return getInternalPrincipalIDNoPrincipal(p_docStore, p_principalID, ((ContextImpl)p_context).getDBConnection(p_docStore));
        }
        catch (StorageServerException l_sse)
        {
            throw new InternalException("PrincipalIDCache:436", l_sse);
        }
    }

    /**
     *
     * Gets the internalPrincipalID for a given principalID without requiring a Principal object from the caller.
     * If no lookup exists yet, the Principal is looked up by its ID and the lookup is created.
     *
     */

    public static int getInternalPrincipalIDNoPrincipal(String p_docStore, String p_principalID, JDBCConnection p_dbcon) throws InternalException
    {
        if (p_principalID == null)
        {
            // A null principalID is rejected before any cache or DB access.
            throw new InternalException("PrincipalIDCache:433 - null principal");
        }

        PrincipalIDCache l_cache = getCacheForDocstore(p_docStore);
        if (l_cache == null)
        {
            throw new InternalException("PrincipalIDCache:457 Can't find cache for " + p_docStore);
        }

        PrincIDInfo l_princIDInfo = (PrincIDInfo)(l_cache.m_intCache).find(p_principalID);
        int l_returnInt = -1;
        int l_returnPrincMgrImplID = -1;

        if (l_princIDInfo == null)
        {
            JDBCResultSetWrapper l_rset = null;
            boolean l_isFoundInDB = false;

            // get default lookups and build required objects
            IntHashMap<String> l_princIDAliases = new IntHashMap<String>(0);

            try
            {
                // read in alias and associated data if it exists already
                PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)p_dbcon.sqlClassLookup(m_className);
                l_rset = l_sql.getPrincIDInfo(p_dbcon, p_principalID);
                String l_defaultPrincipalID = null;
                int l_defaultImplID = -1;

                while (l_rset.next())
                {
                    l_isFoundInDB = true;

                    int l_internalPrincID = l_rset.getInt(1);

                    String l_principalID = l_rset.getString(2);
                    int l_princMgrImplID = l_rset.getInt(3);

                    // Column 4 holds "Y" for the default row; any other value counts as not
                    // default. A null value in this column would throw here.
                    boolean l_isDefault = l_rset.getString(4).equals("Y");
                    if (l_isDefault)
                    {
                        l_defaultPrincipalID = l_principalID;
                        l_defaultImplID = l_princMgrImplID;
                    }

                    // add alias to IntHashMap
                    l_princIDAliases.put(l_princMgrImplID, l_principalID);

                    // Only the row whose principalID equals the requested one sets the return
                    // values. Other rows of the same internal ID only add aliases.
                    if (p_principalID.equals(l_principalID))
                    {
                        l_returnInt = l_internalPrincID;
                        l_returnPrincMgrImplID = l_princMgrImplID;
                    }
                }

                boolean l_isCreatedAndMatchedToAlias = false;

                if (!l_isFoundInDB)
                {
                    // get pooled connections to prevent allocation of two different internal principal IDs
                    // while two external principalIDs are in the process of being aliased --
                    // we sync only during this case to avoid the overhead of locking/unlocking during
                    // normal operation

                   synchronized (PrincipalIDCache.class)
                   {
                        // re-run the query while holding the lock, another thread may have created the lookup meanwhile

                        l_rset.close();

                        // This query runs again while holding the class lock, because another
                        // thread may have created the lookup between the first read and taking the
                        // lock. Without it, two threads could each allocate a different internal
                        // ID for the same principalID.
                        l_rset = l_sql.getPrincIDInfo(p_dbcon, p_principalID);

                        while (l_rset.next())
                        {
                            l_isFoundInDB = true;

                            int l_internalPrincID = l_rset.getInt(1);

                            String l_principalID = l_rset.getString(2);
                            int l_princMgrImplID = l_rset.getInt(3);

                            boolean l_isDefault = l_rset.getString(4).equals("Y");
                            if (l_isDefault)
                            {
                                l_defaultPrincipalID = l_principalID;
                                l_defaultImplID = l_princMgrImplID;
                            }

                            // add alias to IntHashMap
                            l_princIDAliases.put(l_princMgrImplID, l_principalID);

                            if (p_principalID.equals(l_principalID))
                            {
                                l_returnInt = l_internalPrincID;
                                l_returnPrincMgrImplID = l_princMgrImplID;
                            }
                        }

                        if (!l_isFoundInDB)
                        {
                            // The new lookup is written on a connection borrowed from the pool,
                            // not on the caller's connection. It is committed on its own, so the
                            // row is visible to other threads once the lock is released, whatever
                            // the caller later does with p_dbcon.
                            JDBCConnection l_dbcon = null;
                            JDBCConnection l_baseDBCon = null;
                            boolean l_isGlobalSchema = p_docStore.equals("BRIDELIN_POOL");

                            try
                            {
                                // case where no lookup already existed

                                int l_matchingInternalPrincipalID = NO_MATCH_INTERNAL_PRINCIPAL_ID;
                                int l_principalImplID = -1;

                                // process:
                                //    1. retrieve Principal object and implID for externalPrincipalID
                                //    2. if check type is not NO_MATCH and the Principal is a UserBase:
                                //         1. get base/gs DB connection
                                //         2. add matching info entry
                                //  	   3. if matching entries exist, identify internalPrincipalID for alias to point all users to
                                //    3. in trans on pooled DS DB connection add:
                                //          1. if not matching entry found, internalPrincipalID
                                //          2. matching DB internalPrincipalID
                                //

                                Principal l_principal = PrincipalManager.findPrincipal(p_principalID);
                                if (l_principal != null && l_principal instanceof PrincipalBase)
                                {
                                    String l_principalImplClassName = ((PrincipalBase)l_principal).getPrincipalImplName();
                                    l_principalImplID = ManagerCache.getPrincipalImplID(l_principalImplClassName);
                                }
                                else if (l_principal != null)
                                {
                                    // all sys mgr principal Objects MUST implement PrincipalManagerBase
                                    PrincipalManagerBase l_instance = PrincipalManager.getPrincipalManagerImplFromPrincipal(l_principal);
                                    if (l_instance != null)
                                    {
                                        l_principalImplID = ManagerCache.getPrincipalImplID(l_instance.getClass().getName());
                                    }
                                }

                                // A principal that exists but maps to no impl ID is an error. A
                                // principal that is not found at all is allowed, and it is
                                // registered below under the core principal manager impl.
                                if (l_principalImplID < 1 && l_principal != null)
                                {
                                    // a found Principal must have a valid PrincipalManager impl
                                    throw new InternalException("PrincipalIDCache:560 - Could not find a valid PrincipalManager impl for principalID: " + p_principalID);
                                }
                                // without a Principal, the core principal manager impl is used further below

                                // grab user match type
                                int l_userMatchType = Parameters.getUserIdentityMatchType();

                                // open a connection to the principal's docstore
                                l_dbcon = JDBCConnectionPool.borrowConnection(p_docStore);

                                // figure out whether we need to do some user aliasing
                                if (l_principal != null && ((l_principal instanceof UserBase) && l_userMatchType != Parameters.USER_IDENTITY_MATCH_TYPE_NO_MATCH))
                                {
                                    // get base connection if needed and add match info

                                    if (l_isGlobalSchema)
                                    {
                                        // In the global schema the base connection and the
                                        // docstore connection are the same object. That is why the
                                        // finally block and the early return below skip the base
                                        // connection when l_isGlobalSchema is true; otherwise it
                                        // would be returned to the pool twice.
                                        l_baseDBCon = l_dbcon;
                                    }
                                    else
                                    {
                                        l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();
                                    }

                                    String l_userMatchValue = null;
                                    // setup the matchValue for inserting and lookups
                                    if (l_userMatchType == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH)
                                    {
                                        String l_tempMatchValue = ((UserBase)l_principal).getID();
                                        // Under userID matching, a missing or empty userID is an
                                        // error. Under email matching, a missing email simply
                                        // skips aliasing, and a new internal ID is created.
                                        if (l_tempMatchValue == null || l_tempMatchValue.equals(""))
                                        {
                                            throw new InternalException("PrincipalIDCache:387 - Passed in principalID: " + p_principalID + " was identified as a UserBase Principal but the corresponding userID is null.");
                                        }
                                        l_userMatchValue = l_tempMatchValue;
                                    }
                                    else if (l_userMatchType == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH)
                                    {
                                        String l_tempMatchValue = ((UserBase)l_principal).getEmailAddress();
                                        if (l_tempMatchValue != null && !l_tempMatchValue.equals(""))
                                        {
                                            l_userMatchValue = l_tempMatchValue;
                                        }
                                    }
                                    else
                                    {
                                        // protect against user error and other "unknown" errors
                                        throw new InternalException("PrincipalIDCache:399 - Unsupported value for the 'Bridelin.Security.UserMatchType' parameter.");
                                    }

                                    // if we have a userMatchValue, add info to DB
                                    if (l_userMatchValue != null)
                                    {
                                        // store the match info
                                        boolean l_isMatchInfoCreated = (createUserMatchInfo(p_principalID, l_principalImplID, l_userMatchType, l_userMatchValue, l_baseDBCon) > 0);
                                        // The match row is committed only when the insert reports
                                        // at least one row. Otherwise the base connection is
                                        // rolled back and the matched-IDs query still runs against
                                        // whatever match rows already exist.
                                        if (l_isMatchInfoCreated)
                                        {
                                            l_baseDBCon.commit();
                                        }
                                        else
                                        {
                                            l_baseDBCon.rollback();
                                        }

                                        if (l_rset != null)
                                        {
                                            l_rset.close();
                                        }

                                        // grab all of this user's principalIDs
                                        l_rset = l_sql.getMatchedPrincipalIDs(l_baseDBCon, p_principalID);
                                        ArrayList<String> l_matchedPrincipalIDs = new ArrayList<String>(0);

                                        while (l_rset.next())
                                        {
                                            l_matchedPrincipalIDs.add(l_rset.getString(1));
                                        }

                                        if (l_matchedPrincipalIDs.size() > 0)
                                        {
                                            // select of the one internalPrincipalID we will use for all lookup records

                                            if (l_rset != null)
                                            {
                                                l_rset.close();
                                            }

                                            // do we have a base DB connection that needs to be returned and rolled back?
                                            if (!l_isGlobalSchema)
                                            {
                                                // The base connection is handed back before the
                                                // docstore query runs and is set to null, so the
                                                // finally block does not roll it back or return it a
                                                // second time.
                                                l_baseDBCon.rollback();
                                                JDBCConnectionPool.returnConnection(l_baseDBCon);
                                                l_baseDBCon = null;
                                            }

                                            String[] l_matchedPrincipalIDsArray = l_matchedPrincipalIDs.toArray(new String[l_matchedPrincipalIDs.size()]);

                                            l_rset = l_sql.getMatchedDefaultLookupIDs(l_dbcon, l_matchedPrincipalIDsArray);

                                            // Only the first row is used. The new principal joins
                                            // that row's internal ID, and the default principal
                                            // and impl ID come from that row.
                                            if (l_rset.next())
                                            {
                                                l_matchingInternalPrincipalID = l_rset.getInt(1);
                                                l_defaultPrincipalID = l_rset.getString(2);
                                                l_defaultImplID = l_rset.getInt(3);
                                            }
                                            if (l_rset != null)
                                            {
                                                l_rset.close();
                                                l_rset = null;
                                            }
                                        }
                                    }
                                }

                                // The core manager impl is looked up, registered in the DB when
                                // the lookup gives -1, and looked up again, so that
                                // l_principalImplID holds a real ID before the insert.
                                if (l_principalImplID < 1)
                                {
                                    // no valid impl: fall back to the core principal manager, registering it if needed

                                    l_principalImplID = ManagerCache.getPrincipalImplID(BridelinCorePrincipalManager.class.getName());
                                    if (l_principalImplID == -1)
                                    {
                                        ManagerCache.addPrincipalMgrImplToDB(BridelinCorePrincipalManager.class.getName());
                                    }

                                    l_principalImplID = ManagerCache.getPrincipalImplID(BridelinCorePrincipalManager.class.getName());
                                }
                                
                                boolean l_isDefault = true;
                                l_returnPrincMgrImplID = l_principalImplID;

                                // The variable still holds the -9999 sentinel when no matched user
                                // already has a default lookup in this docstore, so a fresh ID is
                                // taken from the sequence and this principal becomes the default.
                                if (l_matchingInternalPrincipalID == NO_MATCH_INTERNAL_PRINCIPAL_ID)
                                {
                                    // no existing lookup to make alias to, generation new unique id
                                    l_returnInt = SequenceGenerator.getNextval("xy_principal_lookups");
                                    //defaultPrincipalID and defaultPrincImplID will be set to
                                    //the current principal and principal implementation
                                    l_defaultPrincipalID = p_principalID;
                                    l_defaultImplID = l_principalImplID;
                                }
                                else
                                {
                                    // we have a lookup to alias our new principal to
                                    
                                    l_returnInt = l_matchingInternalPrincipalID;
                                    // The row for an alias is stored as not default. The existing
                                    // default principal of the shared internal ID keeps that role,
                                    // and updateCaches is told to evict the principal from the
                                    // PrincipalManager cache.
                                    l_isDefault = false;
                                    l_isCreatedAndMatchedToAlias = true;
                                    // note that we don't change the default alias status
                                }

                                l_sql.createInternalPrincipalID(l_dbcon, p_principalID, l_returnInt, l_principalImplID, l_isDefault);
                                // The connection is committed, returned and set to null, so the
                                // finally block does not roll it back. Any exception before this
                                // point leaves the connection non-null, and the finally block
                                // rolls back the insert.
                                l_dbcon.commit();
                                JDBCConnectionPool.returnConnection(l_dbcon);
                                l_dbcon = null;
                                // add new alias to cached IntHashMap
                                l_princIDAliases.put(l_principalImplID, p_principalID);
                            }
                            finally
                            {
                                // On any failure path, borrowed connections are rolled back and
                                // always returned to the pool. The nested finally returns the
                                // connection even if the rollback itself throws.
                                if (l_baseDBCon != null && !l_isGlobalSchema)
                                {
                                    try
                                    {
                                        l_baseDBCon.rollback();
                                    }
                                    finally
                                    {
                                        JDBCConnectionPool.returnConnection(l_baseDBCon);
                                        l_baseDBCon = null;
                                    }
                                }
                                if (l_dbcon != null)
                                {
                                    try
                                    {
                                        l_dbcon.rollback();
                                    }
                                    finally
                                    {
                                        JDBCConnectionPool.returnConnection(l_dbcon);
                                        l_dbcon = null;
                                    }
                                }
                            }
                       }
                    }
                }

                // create info objects, add data to locals as needed
                InternalPrincIDInfo l_intlPrincIDInfo = new InternalPrincIDInfo(l_defaultPrincipalID, l_defaultImplID, l_princIDAliases);

                // also add create return values
                l_princIDInfo = new PrincIDInfo(l_returnInt, l_returnPrincMgrImplID);

                 // add cache entries or update cache, clear dependent cache objects (if any)
                updateCaches(p_principalID, p_docStore, l_cache, l_returnInt, l_princIDInfo, l_intlPrincIDInfo, l_isCreatedAndMatchedToAlias, l_isFoundInDB);
            }
            catch (SQLException l_sqe)
            {
                throw new InternalException("PrincipalIDCache:674", l_sqe);
            }
            catch (InternalException l_ie)
            {
                throw l_ie;
            }
            catch (BridelinException l_xe)
            {
                throw new InternalException("PrincipalIDCache:679", l_xe);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }
        else
        {
            // we have a cached copy
            l_returnInt = l_princIDInfo.getInternalPrincipalID();
        }

        return l_returnInt;
    }


    public static PrincipalIDData getPrincipalID(String p_docStore, int p_internalPrincipalID, Context p_context) throws InternalException
    {
        try
        {
            ContextConfigData l_config = p_context.getContextConfigData();
            // The preferred impl ID comes from the context's configuration, so the alias for that
            // impl is returned when one exists.
            int l_principalImplID = ManagerCache.getPrincipalImplID(l_config);

            return getPrincipalID(p_docStore, p_internalPrincipalID, l_principalImplID, ((ContextImpl)p_context).getDBConnection(p_docStore));
        }
        catch (InternalException l_ie)
        {
            throw l_ie;
        }
        catch (BridelinException l_xe)
        {
            throw new InternalException("PrincipalIDCache:155", l_xe);
        }

    }


    /**
     *  Take an internalPrincipalID and get the principalID and principalImplID. If the internalPrincipalID is not
     *	in the cache, it is loaded from the database.
     */

    public static PrincipalIDData getPrincipalID(String p_docStore, int p_internalPrincipalID, int p_preferredPrincipalImplID, JDBCConnection p_dbcon) throws InternalException
    {
        // throws a PrincipalNotFoundException if p_internalPrincipalID is not found
        InternalPrincIDInfo l_intPrincIDInfo = getInternalPrincipalIDInfo(p_docStore, p_internalPrincipalID, p_preferredPrincipalImplID, p_dbcon);

        // Get the actual principalID and implID
        return getPrincIDFromIntlPrincIDInfo(l_intPrincIDInfo, p_preferredPrincipalImplID);
    }

    /**
     *
     * Gets the implID cached for a principalID. Only the cache is checked; this function
     * returns -1 if there is no cached lookup.
     *
     */

    public static int getPrincipalIDImplID(String p_docStore, String p_principalID) throws InternalException
    {
        int l_returnID = -1;
        if (p_principalID == null)
        {
            // Only the cache is checked, so -1 means not cached, not necessarily unknown.
            throw new InternalException("PrincipalIDCache:220 - null principalID");
        }

        PrincipalIDCache l_cache = getCacheForDocstore(p_docStore);
        if (l_cache == null)
        {
            throw new InternalException("PrincipalIDCache:235 Can't find cache for " + p_docStore);
        }

        PrincIDInfo l_princIDInfo = (PrincIDInfo)(l_cache.m_intCache).find(p_principalID);

        if (l_princIDInfo != null)
        {
            l_returnID = l_princIDInfo.getPrincipalManagerImplID();
        }

        return l_returnID;
    }


     public static PrincipalIDData[] getPrincipalIDDataSet(UserBase p_user, JDBCConnection p_dbcon) throws InternalException
     {
        return getPrincipalIDDataSet("BRIDELIN_POOL", p_user, p_dbcon);
     }


     public static PrincipalIDData[] getPrincipalIDDataSet(String p_docStore, UserBase p_user, JDBCConnection p_dbcon) throws InternalException
     {
         // This may create the lookup; the info is then read from cache, or from the DB if it is
         // missing.
         int l_internalID = getInternalPrincipalID(p_docStore, p_user, p_dbcon);
         InternalPrincIDInfo l_internalPrincIDInfo = getInternalPrincipalIDInfo(p_docStore, l_internalID, -1, p_dbcon);

         return l_internalPrincIDInfo.getPrincipalIDAliases();
     }

    /**
    *
    * Gets an array of PrincipalIDData objects for a given principal ID without creating an internalPrincipalID, if one does not exists.
    * If an internalPrincipalID is not found or its info is not cached, null is returned.
    *
    */

    public static PrincipalIDData[] getPrincipalIDDataSetNoCreate(String p_docStore, String p_principalID, JDBCConnection p_dbcon) throws InternalException
    {
        PrincipalIDData[] l_return = null;

        int l_internalID = getInternalPrincipalIDNoCreate(p_docStore, p_principalID, p_dbcon);
        if (l_internalID != -1)
        {
            // Only the string cache is read here. If that entry was evicted, null is returned even
            // though a lookup exists.
            InternalPrincIDInfo l_internalPrincIDInfo = (InternalPrincIDInfo)getStringCache(p_docStore).find(l_internalID);
            if (l_internalPrincIDInfo != null)
            {
                l_return = l_internalPrincIDInfo.getPrincipalIDAliases();
            }
        }

        return l_return;
    }

    /**
     *  Reinitializes the caches of all document stores and the global schema, if the caches have been loaded.
     *
     */

    public static void reload() throws InternalException
    {
        Context l_adminContext = null;
        String[] l_poolNames = null;

        // nothing to reload if the caches were never loaded
        if (!isCacheEmpty())
        {
            try
            {
                try
                {
                    l_adminContext = AdminUtil.getContextForAdmin("PrincipalIDCache.reload");
                    l_poolNames = DocumentStore.getAllDocumentStoreNames(l_adminContext);
                }
                finally
                {
                    if (l_adminContext != null)
                    {
                        // The admin context is used only to read the docstore names and is always
                        // rolled back.
                        l_adminContext.rollbackContext();
                        l_adminContext = null;
                    }
                }

                reloadInternal(l_poolNames);
            }
            catch (BridelinException l_xe)
            {
                throw new InternalException("PrincipalIDCache:300", l_xe);
            }
        }
    }

    /**
     *  Reinitializes the cache of each given document store and of the global schema,
     *  creating caches that do not exist yet.
     *
     */

    public static synchronized void reloadInternal(String[] p_poolNames) throws InternalException
    {
        // This does nothing when the caches were never loaded. A docstore that does not have a
        // cache yet gets a new one instead of being reset.
        if (m_caches != null)
        {
            // could be null if DB is not set up or something wierd is going on
            if (p_poolNames == null)
            {
                throw new InternalException("PrincipalIDCache:703 DocumentStore.getAllDocumentStoreNames() returned null");
            }

            for (int i = 0; i < p_poolNames.length; i++)
            {
                PrincipalIDCache l_cache = m_caches.get(p_poolNames[i]);
                if (l_cache == null)
                {
                    // not loaded yet, make new one while we hold the lock.
                    m_caches.put(p_poolNames[i], new PrincipalIDCache());
                }
                else
                {
                    l_cache.init();
                }
            }

            // reload global schema
            PrincipalIDCache l_cache = m_caches.get("BRIDELIN_POOL");
            if (l_cache == null)
            {
                m_caches.put("BRIDELIN_POOL", new PrincipalIDCache());
            }
            else
            {
                l_cache.init();
            }
        }
    }


    /**
     *  Removes an entry from the cache for all DocumentStores
     *
     */

    public static void removeFromCache(String p_principalId) throws InternalException
    {
        Context l_adminContext = null;
        String[] l_poolNames = null;

        try
        {
            try
            {
                l_adminContext = AdminUtil.getContextForAdmin("PrincipalIDCache.removeFromCache");
                l_poolNames = DocumentStore.getAllDocumentStoreNames(l_adminContext);
            }
            finally
            {
                if (l_adminContext != null)
                {
                    l_adminContext.rollbackContext();
                    l_adminContext = null;
                }
            }

            removeFromCacheInternal(p_principalId, l_poolNames);
        }
        catch (BridelinException l_xe)
        {
            throw new InternalException("PrincipalIDCache:340", l_xe);
        }
    }


    /**
     *  Removes an entry from the cache for all DocumentStores
     *
     */

    public static synchronized void removeFromCacheInternal(String p_principalId, String[] l_poolNames) throws BridelinException
    {
        if (l_poolNames != null)
        {
            for (int i = 0; i < l_poolNames.length; i++)
            {
                PrincipalIDCache l_cache = m_caches.get(l_poolNames[i]);
                
                LRUCacheEntry l_cacheEntry = null;
                if (l_cache != null)
                {
                    // Removing the forward entry gives the internal ID, which is then also removed
                    // from this docstore's string cache and from the shared global one. If the
                    // forward entry was not cached, the string caches are left untouched.
                    l_cacheEntry = l_cache.m_intCache.remove(p_principalId);
                    if (l_cacheEntry != null)
                    {
                        // remove corresponding info from the docstore string cache, then from the gs string cache
                        PrincIDInfo l_info = (PrincIDInfo)l_cacheEntry.getObject();
                        int l_intKey = l_info.getInternalPrincipalID();
                        l_cache.m_documentStoreStringCache.remove(l_intKey);
                        m_bridelinPoolStringCache.remove(l_intKey);
                    }
                }
            }

            // also remove from the global schema cache
            PrincipalIDCache l_cache = m_caches.get("BRIDELIN_POOL");
                
            LRUCacheEntry l_cacheEntry = null;
            if (l_cache != null)
            {
                // The global schema cache is cleared in the same way after the docstores.
                l_cacheEntry = l_cache.m_intCache.remove(p_principalId);
                if (l_cacheEntry != null)
                {
                    // remove corresponding info info string cache(s)
                    PrincIDInfo l_info = (PrincIDInfo)l_cacheEntry.getObject();
                    int l_intKey = l_info.getInternalPrincipalID();
                    l_cache.m_documentStoreStringCache.remove(l_intKey);
                    m_bridelinPoolStringCache.remove(l_intKey);
                }
            }
      }
      else
      {
          throw new InternalException("PrincipalIDCache:746 DocumentStore.getAllDocumentStoreNames() returned null");
      }
    }

    public static int createUserMatchInfo(String p_principalID, int p_principalImplID, int p_userMatchType, String p_userMatchValue, Context p_context) throws BridelinException
    {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection("BRIDELIN_POOL");

        return createUserMatchInfo(p_principalID, p_principalImplID, p_userMatchType, p_userMatchValue, l_dbcon);
    }

    /**
     *  Stores user match info; email and userID match values are stored in lower case.
     *
     */

    public static int createUserMatchInfo(String p_principalID, int p_principalImplID, int p_userMatchType, String p_userMatchValue, JDBCConnection p_dbcon) throws InternalException
    {
        int l_userMatchID = SequenceGenerator.getNextval("xy_user_match_info");
        String l_userMatchValue = p_userMatchValue;
        if (l_userMatchValue != null && (p_userMatchType == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH ||
                                         p_userMatchType == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH))
        {
            // Email and userID match values are lower-cased, so matching ignores case; other match
            // types are stored as given.
            l_userMatchValue = l_userMatchValue.toLowerCase();
        }

        // create the entry, return results
        PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)p_dbcon.sqlClassLookup(m_className);
        return l_sql.createUserMatchInfo(p_dbcon, l_userMatchID, p_principalID, p_principalImplID, p_userMatchType, l_userMatchValue);
    }

    /**
     *  Fixes the link of the public principal for the given principalID in every document store
     *  and in the global schema.
     *
     */

    public static void fixPublicPrincipalLink(String p_principalID, int p_principalImplID) throws InternalException
    {
        JDBCConnection l_gsCon = null;
        JDBCConnection l_dsCon = null;
        Context l_adminContext = null;
        String[] l_poolNames = null;
        // This is the public principal ID passed to every fixPublicPrincipalLink call below.
        String l_publicPrincipalID = "NOBODY@PUBLIC";

        try
        {
            try
            {
                l_adminContext = AdminUtil.getContextForAdmin("VirusScanInternal.getFileSystemsToScan");
                l_poolNames = DocumentStore.getAllDocumentStoreNames(l_adminContext);
                // could be null if DB is not set up or something wierd is going on

                if (l_poolNames == null)
                {
                    throw new InternalException("PrincipalIDCache:817 DocumentStore.getAllDocumentStoreNames() returned null");
                }

                // populate schemas for docstores
                for (String l_poolName : l_poolNames)
                {
                    l_dsCon = ((ContextImpl)l_adminContext).getDBConnection(l_poolName);
                    PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)l_dsCon.sqlClassLookup(m_className);
                    l_sql.fixPublicPrincipalLink(l_dsCon, p_principalID, p_principalImplID, l_publicPrincipalID);
                    // Each docstore is committed separately, so docstores already processed stay
                    // changed if a later one fails. Only the current work is rolled back in the
                    // finally block.
                    l_adminContext.commitContext();
                }

                // populate gs
                l_gsCon = ((ContextImpl)l_adminContext).getBaseDBConnection();
                PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)l_gsCon.sqlClassLookup(m_className);
                l_sql.fixPublicPrincipalLink(l_gsCon, p_principalID, p_principalImplID, l_publicPrincipalID);
                // The context is set to null after the last commit, so the finally block does not
                // roll it back.
                l_adminContext.commitContext();
                l_adminContext = null;
            }
            finally
            {
                if (l_adminContext != null)
                {
                    l_adminContext.rollbackContext();
                    l_adminContext = null;
                }
            }
        }
        catch (BridelinException l_sqe)
        {
            throw new InternalException("PrincipalIDCache:888", l_sqe);
        }
    }

    //
    // -- Private Methods --
    //

    /**
     *
     * Constructor, private because caches are only created by this class, one per docstore
     *
     */

    private PrincipalIDCache() throws InternalException
    {
        init();
    }


    /**
     *  Handles initializing of cache data to the initial state when the cache is first created.
     *  Called on creation and when reload() is called.
     *
     */

    private void init() throws InternalException
    {
        // Fresh LRU caches replace the old ones, so reload discards all cached lookups of this
        // docstore.
        m_intCache = new LRUCache(ID_CACHE_SIZE);

        m_documentStoreStringCache = new IntLRUCache(DOCSTORE_CACHE_SIZE);

        // synchronize because there must be only one of these per VM
        synchronized (PrincipalIDCache.class)
        {
            // The global-schema string cache is static and is created only once per VM. A reload
            // resets the per-docstore caches but only re-adds the system principals to this shared
            // cache; other entries stay until evicted or removed.
            if (m_bridelinPoolStringCache == null)
            {
                m_bridelinPoolStringCache = new IntLRUCache(XYTHOSPOOL_CACHE_SIZE);
            }
        }

        // insert the hard-coded system principals
        int l_xyCoreImplID = ManagerCache.getPrincipalImplID(BridelinCorePrincipalManager.class.getName());

        // The system principals with IDs 1, 3, 4 and 5 are preloaded under the core manager impl.
        // ID 2, the unauthenticated principal, is not preloaded and is read from the DB like any
        // other principal.
        PrincIDInfo l_allPrin = new PrincIDInfo(ALL_PRINCIPALS_PRINCIPAL_ID, l_xyCoreImplID);
        PrincIDInfo l_authUser = new PrincIDInfo(AUTHENTICATED_PRINCIPAL_ID, l_xyCoreImplID);
        PrincIDInfo l_owner = new PrincIDInfo(OWNER_PRINCIPAL_ID, l_xyCoreImplID);
        PrincIDInfo l_noUser = new PrincIDInfo(NO_USER_PRINCIPAL_ID, l_xyCoreImplID);

        // add to String-Internal cache
        m_intCache.add("ALL_PRINCIPALS@PUBLIC", l_allPrin);
        m_intCache.add("AUTHENTICATED@PUBLIC", l_authUser);
        m_intCache.add("OWNER@PUBLIC", l_owner);
        m_intCache.add("NO_USER@PUBLIC", l_noUser);

        IntHashMap<String> l_allPrinInfoMap = new IntHashMap<String>(1);
        l_allPrinInfoMap.put(l_xyCoreImplID, "ALL_PRINCIPALS@PUBLIC");
        InternalPrincIDInfo l_allPrinInfo = new InternalPrincIDInfo("ALL_PRINCIPALS@PUBLIC", l_xyCoreImplID, l_allPrinInfoMap);
        IntHashMap<String> l_authUserInfoMap = new IntHashMap<String>(1);
        l_authUserInfoMap.put(l_xyCoreImplID, "AUTHENTICATED@PUBLIC");
        InternalPrincIDInfo l_authUserInfo = new InternalPrincIDInfo("AUTHENTICATED@PUBLIC", l_xyCoreImplID, l_authUserInfoMap);
        IntHashMap<String> l_ownerInfoMap = new IntHashMap<String>(1);
        l_ownerInfoMap.put(l_xyCoreImplID, "OWNER@PUBLIC");
        InternalPrincIDInfo l_ownerInfo = new InternalPrincIDInfo("OWNER@PUBLIC", l_xyCoreImplID, l_ownerInfoMap);
        IntHashMap<String> l_noUserInfoMap = new IntHashMap<String>(1);
        l_noUserInfoMap.put(l_xyCoreImplID, "NO_USER@PUBLIC");
        InternalPrincIDInfo l_noUserInfo = new InternalPrincIDInfo("NO_USER@PUBLIC", l_xyCoreImplID, l_noUserInfoMap);

        // add to Int-String cache
        m_documentStoreStringCache.add(ALL_PRINCIPALS_PRINCIPAL_ID, l_allPrinInfo);
        m_documentStoreStringCache.add(AUTHENTICATED_PRINCIPAL_ID, l_authUserInfo);
        m_documentStoreStringCache.add(OWNER_PRINCIPAL_ID, l_ownerInfo);
        m_documentStoreStringCache.add(NO_USER_PRINCIPAL_ID, l_noUserInfo);

        // add to Bridelin-Pool Int-String cache
        m_bridelinPoolStringCache.add(ALL_PRINCIPALS_PRINCIPAL_ID, l_allPrinInfo);
        m_bridelinPoolStringCache.add(AUTHENTICATED_PRINCIPAL_ID, l_authUserInfo);
        m_bridelinPoolStringCache.add(OWNER_PRINCIPAL_ID, l_ownerInfo);
        m_bridelinPoolStringCache.add(NO_USER_PRINCIPAL_ID, l_noUserInfo);
    }

    /**
     *
     * Creates the caches for all document stores and the global schema.
     *
     */

    private static void loadCache() throws InternalException
    {
        Context l_adminContext = null;
        String[] l_poolNames = null;

        try
        {
            try
            {
                l_adminContext = AdminUtil.getContextForAdmin("PrincipalIDCache.loadCache");
                l_poolNames = DocumentStore.getAllDocumentStoreNames(l_adminContext);
            }
            finally
            {
                // The admin context is used only to read the docstore names and is always rolled
                // back, even when reading the names fails.
                if (l_adminContext != null)
                {
                    l_adminContext.rollbackContext();
                    l_adminContext = null;
                }
            }

            loadCacheInternal(l_poolNames);
        }
        catch (BridelinException l_xe)
        {
            throw new InternalException("PrincipalIDCache:70", l_xe);
        }
    }


    /**
     *  @see loadCache()
     */
     
    private static synchronized void loadCacheInternal(String[] p_poolNames) throws InternalException
    {
        // create/recreate Map
        m_caches = new HashMap<String, PrincipalIDCache>(10);

        // could be null if DB is not set up or something wierd is going on
        if (p_poolNames != null)
        {
            // populate docstore caches
            for (int i = 0; i < p_poolNames.length; i++)
            {
                m_caches.put(p_poolNames[i], new PrincipalIDCache());
            }
             // load the global schema cache
            m_caches.put("BRIDELIN_POOL", new PrincipalIDCache());
        }
        else
        {
            // A null list of names leaves m_caches as an empty map, not null, so later lookups
            // find no cache instead of loading again.
            throw new InternalException("PrincipalIDCache:951 DocumentStore.getAllDocumentStoreNames() returned null");
        }
    }

    /**
	 *	Get the internal-ID-to-principalID cache that corresponds to the given docStore.
     *  Throws an InternalException if there is no corresponding cache.
     */

     private static IntLRUCache getStringCache(String p_docStore) throws InternalException
     {
        IntLRUCache l_return = null;

        // The global schema uses the static shared string cache and loads the caches first if
        // needed. Any other docstore uses its own cache and throws if that docstore has none.
        if (p_docStore.equals("BRIDELIN_POOL"))
        {
            if (isCacheEmpty())
            {
                loadCache();
            }
            l_return = getBridelinPoolStringCache();
        }
        else
        {
            PrincipalIDCache l_cache = getCacheForDocstore(p_docStore);

            if (l_cache == null)
            {
                throw new InternalException("PrincipalIDCache:1037 Can't find cache for " + p_docStore);
            }
            l_return = l_cache.m_documentStoreStringCache;
        }

        return l_return;
    }


    /**
     *  Get the actual principal and principalImplID that are presently mapped to the internalPrincipalID.
     *  The alias for the given implID is preferred; without one, the default principal is returned.
     */

    private static PrincipalIDData getPrincIDFromIntlPrincIDInfo(InternalPrincIDInfo p_info, int p_princImplID)
    {
        PrincipalIDData l_return = null;

        // by default the current default user for the iternalPrincipalID is used
        String l_returnPrincipalID = null;
        int l_returnImplID = -1;

        if (p_info != null)
        {
            // When an impl ID is given, its alias is preferred. If that impl has no alias, the
            // default principal and its impl ID are returned instead. With -1, the default is
            // always used. For example, with aliases {7:"a", 9:"b"}, default "a", and a request
            // for 9, the result is ("b", 9); a request for 8 gives ("a", 7).
            if (p_princImplID != -1)
            {
                // use the alias for the requested impl, else the current default
                l_returnPrincipalID = p_info.getPrincipalIDFromAliasImplID(p_princImplID);
                if (l_returnPrincipalID == null)
                {
                    l_returnPrincipalID = p_info.getDefaultPrincipalID();
                    l_returnImplID = p_info.getDefaultPrincManagerImplID();
                }
                else
                {
                    l_returnImplID = p_princImplID;
                }
                l_return = new PrincipalIDData(l_returnPrincipalID, l_returnImplID);
            }
            else
            {
                // get both from all impls lookup
                l_return = new PrincipalIDData(p_info.getDefaultPrincipalID(), p_info.getDefaultPrincManagerImplID());
            }
        }


        return l_return;
    }

    /**
     *
     * This function does the actual creation/return of stored lookup and relation info. It creates and updates
     * a record if necessary.
     *
     */

     private static int internalGetInternalPrincipalID(String p_docStore, String p_principalID, int p_principalImplID,
                                                        boolean p_isInstanceOfUserBase, String p_userID, String p_emailAddress, boolean p_createIfNotExists,
                                                        JDBCConnection p_dbcon) throws InternalException
     {
        PrincipalIDCache l_cache = getCacheForDocstore(p_docStore);
        if (l_cache == null)
        {
            throw new InternalException("PrincipalIDCache:175 Can't find cache for " + p_docStore);
        }

        PrincIDInfo l_princIDInfo = (PrincIDInfo)(l_cache.m_intCache).find(p_principalID);
        int l_returnInt = -1;
        int l_returnPrincMgrImplID = -1;

        if (l_princIDInfo == null)
        {
            JDBCResultSetWrapper l_rset = null;
            boolean l_isFoundInDB = false;

            // get default lookups and build required objects
            IntHashMap<String> l_princIDAliases = new IntHashMap<String>(0);

            try
            {
                // read in alias and associated data if it exists already
                PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)p_dbcon.sqlClassLookup(m_className);
                l_rset = l_sql.getPrincIDInfo(p_dbcon, p_principalID);
                String l_defaultPrincipalID = null;
                int l_defaultImplID = -1;

                while (l_rset.next())
                {
                    l_isFoundInDB = true;

                    int l_internalPrincID = l_rset.getInt(1);

                    String l_principalID = l_rset.getString(2);
                    int l_princMgrImplID = l_rset.getInt(3);

                    // Column 4 holds "Y" for the default row; any other value counts as not
                    // default. A null value in this column would throw here.
                    boolean l_isDefault = l_rset.getString(4).equals("Y");
                    if (l_isDefault)
                    {
                        l_defaultPrincipalID = l_principalID;
                        l_defaultImplID = l_princMgrImplID;
                    }

                    // add alias to IntHashMap
                    l_princIDAliases.put(l_princMgrImplID, l_principalID);

                    // Only the row whose principalID equals the requested one sets the return
                    // values. Other rows of the same internal ID only add aliases.
                    if (p_principalID.equals(l_principalID))
                    {
                        l_returnInt = l_internalPrincID;
                        l_returnPrincMgrImplID = l_princMgrImplID;
                    }
                }

                boolean l_isCreatedAndMatchedToAlias = false;

                if (!l_isFoundInDB && p_createIfNotExists)
                {
                    // Creation needs a registered impl ID of 1 or more. The -1 passed by
                    // getInternalPrincipalIDNoCreate never reaches this check, because that path
                    // never creates.
                    if (p_principalImplID < 1 && p_createIfNotExists)
                    {
                        throw new InternalException("PrincipalIDCache:1219 - invalid principalImplID: " + p_principalImplID + " for principalID: " + p_principalID);
                    }

                    // get pooled connections to prevent allocation of two different internal principal IDs
                    // while two external principalIDs are in the process of being aliased --
                    // we sync only during this case to avoid the overhead of locking/unlocking during
                    // normal operation

                   synchronized (PrincipalIDCache.class)
                   {
                        // re-run the query while holding the lock, another thread may have created the lookup meanwhile

                        l_rset.close();

                        // This query runs again while holding the class lock, because another
                        // thread may have created the lookup between the first read and taking the
                        // lock. Without it, two threads could each allocate a different internal
                        // ID for the same principalID.
                        l_rset = l_sql.getPrincIDInfo(p_dbcon, p_principalID);

                        while (l_rset.next())
                        {
                            l_isFoundInDB = true;

                            int l_internalPrincID = l_rset.getInt(1);

                            String l_principalID = l_rset.getString(2);
                            int l_princMgrImplID = l_rset.getInt(3);

                            boolean l_isDefault = l_rset.getString(4).equals("Y");
                            if (l_isDefault)
                            {
                                l_defaultPrincipalID = l_principalID;
                                l_defaultImplID = l_princMgrImplID;
                            }

                            // add alias to IntHashMap
                            l_princIDAliases.put(l_princMgrImplID, l_principalID);

                            if (p_principalID.equals(l_principalID))
                            {
                                l_returnInt = l_internalPrincID;
                                l_returnPrincMgrImplID = l_princMgrImplID;
                            }
                        }

                        if (!l_isFoundInDB)
                        {
                            // The new lookup is written on a connection borrowed from the pool,
                            // not on the caller's connection. It is committed on its own, so the
                            // row is visible to other threads once the lock is released, whatever
                            // the caller later does with p_dbcon.
                            JDBCConnection l_dbcon = null;
                            JDBCConnection l_baseDBCon = null;
                            boolean l_isGlobalSchema = p_docStore.equals("BRIDELIN_POOL");

                            try
                            {
                                // case where no lookup already existed

                                int l_matchingInternalPrincipalID = NO_MATCH_INTERNAL_PRINCIPAL_ID;

                                // grab user match type
                                int l_userMatchType = Parameters.getUserIdentityMatchType();

                                // open a connection to the principal's docstore
                                l_dbcon = JDBCConnectionPool.borrowConnection(p_docStore);

                                // figure out whether we need to do some user aliasing
                                if (p_isInstanceOfUserBase && l_userMatchType != Parameters.USER_IDENTITY_MATCH_TYPE_NO_MATCH)
                                {
                                    // get base connection if needed and add match info

                                    if (l_isGlobalSchema)
                                    {
                                        // In the global schema the base connection and the
                                        // docstore connection are the same object. That is why the
                                        // finally block and the early return below skip the base
                                        // connection when l_isGlobalSchema is true; otherwise it
                                        // would be returned to the pool twice.
                                        l_baseDBCon = l_dbcon;
                                    }
                                    else
                                    {
                                        l_baseDBCon = JDBCConnectionPool.borrowBaseConnection();
                                    }

                                    String l_userMatchValue = null;
                                    // setup the matchValue for inserting and lookups
                                    if (l_userMatchType == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH)
                                    {
                                        // Under userID matching, a missing or empty userID is an
                                        // error. Under email matching, a missing email simply
                                        // skips aliasing, and a new internal ID is created.
                                        if (p_userID == null || p_userID.equals(""))
                                        {
                                            throw new InternalException("PrincipalIDCache:326 - Passed in principalID: " + p_principalID + " was identified as a UserBase Principal but the passed-in userID is null.");
                                        }
                                        l_userMatchValue = p_userID;
                                    }
                                    else if (l_userMatchType == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH)
                                    {
                                        if (p_emailAddress != null && !p_emailAddress.equals(""))
                                        {
                                            l_userMatchValue = p_emailAddress;
                                        }
                                    }
                                    else
                                    {
                                        // protect against user error and other "unknown" errors
                                        throw new InternalException("PrincipalIDCache:295 - Unsupported value for the 'Bridelin.Security.UserMatchType' parameter.");
                                    }

                                    // if we have a userMatchValue, add info to DB
                                    if (l_userMatchValue != null)
                                    {
                                        // store the match info
                                        boolean l_isMatchInfoCreated = (createUserMatchInfo(p_principalID, p_principalImplID, l_userMatchType, l_userMatchValue, l_baseDBCon) > 0);
                                        // The match row is committed only when the insert reports
                                        // at least one row. Otherwise the base connection is
                                        // rolled back and the matched-IDs query still runs against
                                        // whatever match rows already exist.
                                        if (l_isMatchInfoCreated)
                                        {
                                            l_baseDBCon.commit();
                                        }
                                        else
                                        {
                                            l_baseDBCon.rollback();
                                        }

                                        if (l_rset != null)
                                        {
                                            l_rset.close();
                                            l_rset = null;
                                        }

                                        // grab all of this user's principalIDs
                                        l_rset = l_sql.getMatchedPrincipalIDs(l_baseDBCon, p_principalID);
                                        ArrayList<String> l_matchedPrincipalIDs = new ArrayList<String>(0);

                                        while (l_rset.next())
                                        {
                                            l_matchedPrincipalIDs.add(l_rset.getString(1));
                                        }

                                        if (l_matchedPrincipalIDs.size() > 0)
                                        {
                                            // select of the one internalPrincipalID we will use for all lookup records

                                            if (l_rset != null)
                                            {
                                                l_rset.close();
                                                l_rset = null;
                                            }

                                            // do we have a base DB connection that needs to be returned and rolled back?
                                            if (!l_isGlobalSchema)
                                            {
                                                // The base connection is handed back before the
                                                // docstore query runs and is set to null, so the
                                                // finally block does not roll it back or return it a
                                                // second time.
                                                l_baseDBCon.rollback();
                                                JDBCConnectionPool.returnConnection(l_baseDBCon);
                                                l_baseDBCon = null;
                                            }

                                            String[] l_matchedPrincipalIDsArray = l_matchedPrincipalIDs.toArray(new String[l_matchedPrincipalIDs.size()]);

                                            l_rset = l_sql.getMatchedDefaultLookupIDs(l_dbcon, l_matchedPrincipalIDsArray);

                                            // Only the first row is used. The new principal joins
                                            // that row's internal ID, and the default principal
                                            // and impl ID come from that row.
                                            if (l_rset.next())
                                            {
                                                l_matchingInternalPrincipalID = l_rset.getInt(1);
                                                l_defaultPrincipalID = l_rset.getString(2);
                                                l_defaultImplID = l_rset.getInt(3);
                                            }
                                            if (l_rset != null)
                                            {
                                                l_rset.close();
                                                l_rset = null;
                                            }
                                        }
                                    }
                                }

                                boolean l_isDefault = true;
                                l_returnPrincMgrImplID = p_principalImplID;

                                // The variable still holds the -9999 sentinel when no matched user
                                // already has a default lookup in this docstore, so a fresh ID is
                                // taken from the sequence and this principal becomes the default.
                                if (l_matchingInternalPrincipalID == NO_MATCH_INTERNAL_PRINCIPAL_ID)
                                {
                                    // no existing lookup to make alias to, generation new unique id
                                    l_returnInt = SequenceGenerator.getNextval("xy_principal_lookups");
                                    //defaultPrincipalID and defaultPrincImplID will be set to
                                    //the current principal and principal implementation
                                    l_defaultPrincipalID = p_principalID;
                                    l_defaultImplID = p_principalImplID;
                                }
                                else
                                {
                                    // we have a lookup to alias our new principal to
                                    
                                    l_returnInt = l_matchingInternalPrincipalID;
                                    // The row for an alias is stored as not default. The existing
                                    // default principal of the shared internal ID keeps that role,
                                    // and updateCaches is told to evict the principal from the
                                    // PrincipalManager cache.
                                    l_isDefault = false;
                                    l_isCreatedAndMatchedToAlias = true;
                                    // note that we don't change the default alias status
                                }

                                l_sql.createInternalPrincipalID(l_dbcon, p_principalID, l_returnInt, p_principalImplID, l_isDefault);
                                // The connection is committed, returned and set to null, so the
                                // finally block does not roll it back. Any exception before this
                                // point leaves the connection non-null, and the finally block
                                // rolls back the insert.
                                l_dbcon.commit();
                                JDBCConnectionPool.returnConnection(l_dbcon);
                                l_dbcon = null;
                                // add new alias to cached IntHashMap
                                l_princIDAliases.put(p_principalImplID, p_principalID);
                            }
                            finally
                            {
                                // On any failure path, borrowed connections are rolled back and
                                // always returned to the pool. The nested finally returns the
                                // connection even if the rollback itself throws.
                                if (l_baseDBCon != null && !l_isGlobalSchema)
                                {
                                    try
                                    {
                                        l_baseDBCon.rollback();
                                    }
                                    finally
                                    {
                                        JDBCConnectionPool.returnConnection(l_baseDBCon);
                                        l_baseDBCon = null;
                                    }
                                }
                                if (l_dbcon != null)
                                {
                                    try
                                    {
                                        l_dbcon.rollback();
                                    }
                                    finally
                                    {
                                        JDBCConnectionPool.returnConnection(l_dbcon);
                                        l_dbcon = null;
                                    }
                                }
                            }
                       }
                    }
                }

                // When the lookup does not exist and creation was not requested, nothing is cached
                // and -1 is returned. Callers such as getPrincipalIDDataSetNoCreate test for that
                // -1.
                if (l_isFoundInDB || p_createIfNotExists)
                {
                    // create info objects, add data to locals as needed
                    InternalPrincIDInfo l_intlPrincIDInfo = new InternalPrincIDInfo(l_defaultPrincipalID, l_defaultImplID, l_princIDAliases);

                    // also add create return values
                    l_princIDInfo = new PrincIDInfo(l_returnInt, l_returnPrincMgrImplID);
                    updateCaches(p_principalID, p_docStore, l_cache, l_returnInt, l_princIDInfo, l_intlPrincIDInfo, l_isCreatedAndMatchedToAlias, l_isFoundInDB);
                }
            }
            catch (SQLException l_sqe)
            {
                throw new InternalException("PrincipalIDCache:355", l_sqe);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                    l_rset = null;
                }
            }
        }
        else
        {
            // we have a cached copy
            l_returnInt = l_princIDInfo.getInternalPrincipalID();
        }

        return l_returnInt;
    }



     /**
     *
     * Gets the InternalPrincIDInfo object that corresponds to an internalPrincipalID. The string cache of the
     * docstore is checked first; if the object is not there, it is built from the lookup rows in the database
     * and added to both the string cache and the principalID cache.
     *
     * <p>A PrincipalNotFoundException is thrown if no lookup rows exist for the internalPrincipalID.
     *
     */

    private static InternalPrincIDInfo getInternalPrincipalIDInfo (String p_docStore, int p_internalPrincipalID,
                                                            int p_preferredPrincipalImplID, JDBCConnection p_dbcon) throws InternalException
    {
        IntLRUCache l_intLRUCache = getStringCache(p_docStore);
        InternalPrincIDInfo l_internalPrincIDInfo = (InternalPrincIDInfo)l_intLRUCache.find(p_internalPrincipalID);

        if (l_internalPrincIDInfo == null)
        {
            JDBCResultSetWrapper l_rset = null;

            try
            {
                // read in the associated data
                PrincipalIDCacheSql l_sql = (PrincipalIDCacheSql)p_dbcon.sqlClassLookup(m_className);
                l_rset = l_sql.getInternalPrincIDInfo(p_dbcon, p_internalPrincipalID);

                PrincipalIDCache l_cache = getCacheForDocstore(p_docStore);
                if (l_cache == null)
                {
                    throw new InternalException("PrincipalIDCache:203 Can't find cache for " + p_docStore);
                }

                // add rows to the appropriate caches, if the recordexists
                boolean l_isFoundInDB = false;
                String l_defaultPrincipalID = null;
                int l_defaultPrincMgrImplID = -1;

                // IntHashMap to store alias data for this internalPrincipalID
                IntHashMap<String> l_princIDAliases = new IntHashMap<String>(0);

                // loop thorugh all rows to build internal + string aliases and info obj
                while (l_rset.next())
                {
                    //mark flag that we've found data
                    l_isFoundInDB = true;

                    String l_principalID = l_rset.getString(1);
                    int l_princMgrImplID = l_rset.getInt(2);

                    // Column 3 holds "Y" for the default row of this internal ID.
                    boolean l_isDefault = l_rset.getString(3).equals("Y");
                    if (l_isDefault)
                    {
                        l_defaultPrincipalID = l_principalID;
                        l_defaultPrincMgrImplID = l_princMgrImplID;
                    }

                    // add alias to IntHashMap
                    l_princIDAliases.put(l_princMgrImplID, l_principalID);

                }

                // Zero rows means the internal ID has no lookup in this docstore, which is
                // reported as PrincipalNotFoundException rather than returning null.
                if (!l_isFoundInDB)
                {
                    throw new PrincipalNotFoundException("PrincipalIDCache:242 User " + p_internalPrincipalID + " not found in docstore " + p_docStore + ".");
                }

                // add info object to IntLRUCache
                l_internalPrincIDInfo = new InternalPrincIDInfo(l_defaultPrincipalID, l_defaultPrincMgrImplID, l_princIDAliases);

                // get the default principal
                PrincipalIDData l_princIDData = getPrincIDFromIntlPrincIDInfo(l_internalPrincIDInfo, p_preferredPrincipalImplID);
                // The cached impl ID is that of the principal chosen above, which can differ from
                // the requested one when the requested impl has no alias.
                PrincIDInfo l_princIDInfo = new PrincIDInfo(p_internalPrincipalID, l_princIDData.getPrincipalImplID());

                // add cache entries
                l_cache.m_intCache.add(l_princIDData.getPrincipalID(), l_princIDInfo);
                getStringCache(p_docStore).add(p_internalPrincipalID, l_internalPrincIDInfo);
            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
            }
        }

        return l_internalPrincIDInfo;
    }

    /**
     *  Updates all cache entries given the new data. This will be an update for an entry which
     *	was originally found in the DB but no longer exists in cached form.
     *
     */

     private static void updateCaches(String p_principalID, String p_docStore, PrincipalIDCache p_cache, int p_returnInt, PrincIDInfo p_princIDInfo, InternalPrincIDInfo p_intlPrincIDInfo,
                                        boolean p_isCreatedAndMatchedToAlias, boolean p_isFoundInDB) throws InternalException
     {

         // An aliased principal may already be cached by PrincipalManager under its old identity,
         // so that entry is evicted before the new mapping is cached.
         if (p_isCreatedAndMatchedToAlias)
         {
            try
            {
                // if we aliased it to an existing lookupID, the value may or may not have been cached previously
                PrincipalManager.removePrincipalFromCache(p_principalID);
            }
            catch (InternalException l_ie)
            {
                throw l_ie;
            }
            catch (BridelinException l_xe)
            {
                throw new InternalException("PrincipalIDCache:1260", l_xe);
            }
        }
        else if (p_isFoundInDB && p_princIDInfo.getInternalPrincipalID() == UNATHENTICATED_PRINCIPAL_ID
                    && p_intlPrincIDInfo.getPrincipalIDAliases().length > 1 && getStringCache(p_docStore).find(p_returnInt) != null)
        {
            // drop the cached entry of the unauthenticated principal when it has several aliases
            getStringCache(p_docStore).remove(p_returnInt);
        }

        // The principalID is cached under its own internal ID. The reverse entry is replaced, so
        // it holds the alias map just read or built.
        p_cache.m_intCache.add(p_principalID, p_princIDInfo);
        // The string cache of the docstore or global schema, as chosen by getStringCache. A new
        // alias of an internal ID knows only itself: it keeps the aliases already cached for the
        // ID, and when the ID is not cached the entry is left to be read in full from the database.
        IntLRUCache l_stringCache = getStringCache(p_docStore);
        if (p_isCreatedAndMatchedToAlias)
        {
            InternalPrincIDInfo l_cachedInfo = (InternalPrincIDInfo)l_stringCache.find(p_returnInt);
            if (l_cachedInfo == null)
            {
                return;
            }
            for (PrincipalIDData l_alias : l_cachedInfo.getPrincipalIDAliases())
            {
                if (p_intlPrincIDInfo.m_princIDAliases.get(l_alias.getPrincipalImplID()) == null)
                {
                    p_intlPrincIDInfo.m_princIDAliases.put(l_alias.getPrincipalImplID(), l_alias.getPrincipalID());
                }
            }
        }
        l_stringCache.add(p_returnInt, p_intlPrincIDInfo);
    }

     /**
	 *	Get the PrincipalIDCache that corresponds to the given docStore.
     *
     */

    private static PrincipalIDCache getCacheForDocstore(String p_docStore) throws InternalException
    {
        // The caches load lazily on first use. An unknown docstore also triggers loadCache, which
        // rebuilds every docstore cache, and the result can still be null if the name is not a
        // docstore.
        if (isCacheEmpty())
        {
            loadCache();
            return getCacheForDocstoreInternal(p_docStore);
        }

        PrincipalIDCache l_cache = getCacheForDocstoreInternal(p_docStore);

        if (l_cache == null)
        {
            // should never happen, because we always create a Cache for each docstore, possibly expensive though - requires a lock
            loadCache();
        }

        return getCacheForDocstoreInternal(p_docStore);
    }


    /**
     *	Returns the cache for the given docstore, or null if there is none.
     *
     */

    private static synchronized PrincipalIDCache getCacheForDocstoreInternal(String p_docStore)
    {

        return m_caches.get(p_docStore);
    }

     /**
     * Return whether the caches have not been loaded yet.
     */

    private static synchronized boolean isCacheEmpty()
    {
        return m_caches == null;
    }

     /**
	 *	Get the string cache used for the bridelinPool.
     *
     */

    private static synchronized IntLRUCache getBridelinPoolStringCache()
    {
        return m_bridelinPoolStringCache;
    }

    //
    // -- Private Classes --
    //

    /**
     *
     * This class stores the internal principal ID assigned to a given SDK
     * principal and the PrincipalImplID for which that internal principal
     * ID is being used.
     *
     */

    private static class PrincIDInfo
    {
        /**
         * An immutable pair of the internal ID and the impl ID that the cached principalID maps
         * under.
         */
        private int m_internalPrincipalID;
        private int m_princMgrImplID;

        public PrincIDInfo(int p_internalPrincipalID, int p_princMgrImplID)
        {
            m_internalPrincipalID = p_internalPrincipalID;
            m_princMgrImplID = p_princMgrImplID;
        }

        public int getInternalPrincipalID()
        {
            return m_internalPrincipalID;
        }

        public int getPrincipalManagerImplID()
        {
            return m_princMgrImplID;
        }
    } // class PrincIDInfo

    /**
     * This class is used to encapsulate multiple internal principal ID mappings
     * into a single object so that only a single entry needs to be stored in cache.
     *
     * It stores the default principalID and principal manager impl ID of an
     * internalPrincipalID together with all principalID aliases, keyed by impl ID,
     * that are known for it within the same schema.
     */

    private static class InternalPrincIDInfo
    {
        private String m_defaultPrincipalID;
        private int m_defaultPrincImplID;
        private IntHashMap m_princIDAliases;

        // constructor
        public InternalPrincIDInfo(String p_defaultPrincipalID, int p_defaultPrincImplID, IntHashMap p_princIDAliases)
        {
            m_defaultPrincipalID = p_defaultPrincipalID;
            m_defaultPrincImplID = p_defaultPrincImplID;
            m_princIDAliases = p_princIDAliases;
        }

        // public getters
        public String getDefaultPrincipalID()
        {
            return m_defaultPrincipalID;
        }

        public int getDefaultPrincManagerImplID()
        {
            return m_defaultPrincImplID;
        }

        public String getPrincipalIDFromAliasImplID(int p_princMgrImplID)
        {
            String l_return = null;

            if (m_princIDAliases != null)
            {
                l_return = (String)m_princIDAliases.get(p_princMgrImplID);
            }

            return l_return;
        }

        // used for set comparison
        public PrincipalIDData[] getPrincipalIDAliases()
        {
            // Each alias is returned once per impl ID, in the order of the IntHashMap keys; an
            // empty or null map gives an empty array, never null.
            ArrayList<PrincipalIDData> l_list = new ArrayList<PrincipalIDData>(0);

            if (m_princIDAliases != null && m_princIDAliases.size() > 0)
            {
                IntEnumeration l_keys = m_princIDAliases.keys();

                while (l_keys.hasMoreElements())
                {
                    int l_key = l_keys.nextElement();
                    String l_principalID = (String)m_princIDAliases.get(l_key);
                    l_list.add(new PrincipalIDData(l_principalID, l_key));
                }
            }
            return l_list.toArray(new PrincipalIDData[l_list.size()]);
        }
    } // class InternalPrincIDInfo

    // LRU Cache for principalID to internal principal lookups per docstore
    private static final int ID_CACHE_SIZE = RuntimeProperties.getInstance().getIntegerValue("PrincipalIDCache.principalIDCacheSize",1000);

    // LRU Cache for internal principal to principalID lookups per docstore
    private static final int DOCSTORE_CACHE_SIZE = RuntimeProperties.getInstance().getIntegerValue("PrincipalIDCache.docstoreCacheSize",5000);

    // LRU Cache for internal principal to principalID lookups across all docstores
    private static final int XYTHOSPOOL_CACHE_SIZE = RuntimeProperties.getInstance().getIntegerValue("PrincipalIDCache.bridelinPoolCacheSize",5000);

    /**
     * Class name string to be passed into sqlClassLookup to get database specific versions
     * of this class.
     */

    private static final String m_className = "com.bridelin.common.PrincipalIDCache";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PrincipalIDCache.java#42 $");
    }
}
