/*
 * Merges a secondary user account into a primary one as an administrative job. mergeUsers drives
 * every step: it refuses users whose principal records share an implementation, moves the
 * secondary's home directory under the primary's, then rewrites principal IDs in every document
 * store in file-id batches. After that it merges properties, contact lists, retention schedules,
 * group and role memberships, templates and private groups in the base database, and writes match
 * info and user tables. It then commits, emails both users and evicts both principals from the
 * cache. Progress lines go through logAndTrace, to the writer held by the instance or to standard
 * output.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.ContextException;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalIDData;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.BookmarkFolder;
import com.bridelin.security.api.BookmarkManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.RootBookmarkFolder;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.sql.MergeUsersSql;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.security.roles.RoleCache;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.CharsetPrintWriter;

import java.util.HashSet;

/**
 * Instances hold only the optional progress writer; the context, connections and IDs live in
 * locals of each mergeUsers call.
 */
public class MergeUsers 
{
	/**
	 * Width of each file-id window in the document-store pass; the context is committed after
	 * every window, so this bounds the work in one commit.
	 */
	private static final int BATCH_COUNT = 10000;
	private static final String WEBUINS="http://www.bridelin.com/namespaces/custom/";
	/**
	 * Prefix for log locations and exception locations; each call site appends its own ":n"
	 * suffix.
	 */
	private static final String MERGEUSERS_LOGPOINT = "MergeUsers";
	
    /**
     * A null writer is allowed; logAndTrace then prints to standard output instead.
     */
    public MergeUsers(CharsetPrintWriter p_logger)
    {
        m_logger = p_logger;
    }
    
    /** Merges the second UserBase into the first one.
     * <p>All files owner, group members that are owned
     *    and templates owned will be transferred from the
     *    second user to the first user. This will happen
     *    across all the document stores in the whole system.</p>
     *
     * <p>Adding them to the contact list will be skipped
     *    if the first user already has them in the
     *    contact list.</p>
     *
     * <p>User properties will be merged</p>
     *
     * <p>Group memberships will be merged</p>
     *
     * <p>All file lock ownerships will be transferred to the
     *    first user</p>
     *
     * <p>Second user's groups ownership will be transferred to
     *    the first user.</p>
     *
     * <p>Principal ID match info will be inserted to indicate
     *    a merge has happened</p>
     */
    public void mergeUsers(UserBase p_primaryUser, UserBase p_secondaryUser )  throws BridelinException
    {
        // Declared outside the inner try so the finally can roll back; it is set to null only
        // after the last commit, which marks success.
        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin( MERGEUSERS_LOGPOINT );
                // The null check comes after the context is fetched because AdminInputException is
                // built with that context.
                if (p_primaryUser == null || p_secondaryUser == null)
                {
                    throw new AdminInputException(MERGEUSERS_LOGPOINT + ":56", "USER_NOT_FOUND",l_context);
                }
                //check if the users are of the same type, if so do not allow the merge
                // second check if all entries in principal id data for the first user
                // are different then the users in the second user

                JDBCConnection l_dbCon = ((ContextImpl)l_context).getBaseDBConnection();
                // Every principal record of each user is loaded so that the implementation names
                // can be compared below.
                PrincipalIDData[] l_primarydata = PrincipalIDCache.getPrincipalIDDataSet(p_primaryUser, l_dbCon);
                PrincipalIDData[] l_secondarydata = PrincipalIDCache.getPrincipalIDDataSet(p_secondaryUser, l_dbCon);
                // Example: primary has records from implementations A and B and secondary from B,
                // so the merge is refused; if secondary had only C, it would go ahead.
                HashSet<String>  l_hash = new HashSet<String>();
                for(PrincipalIDData l_d : l_primarydata )
                    l_hash.add(l_d.getPrincipalImplName());
                for(PrincipalIDData l_d : l_secondarydata )
                    if( l_hash.contains(l_d.getPrincipalImplName()))
                        throw new AdminInputException(MERGEUSERS_LOGPOINT + ":56", "XM_CANNOT_MERGE_SAME_TYPE",l_context);


                // step 1: move the second user's home directory under
                // the primary user's home directory.
                String l_secondaryUserID = p_secondaryUser.getID();
                // The ID and email are read up front because the notification at the end still
                // names the secondary user after all of its data has moved.
                String l_secondaryEmail  = p_secondaryUser.getEmailAddress();
                boolean l_homeDirMoved   = false;            
                // False when either home directory is missing or the move throws ContextException.
                l_homeDirMoved = mergeHomeDirectories(p_primaryUser, p_secondaryUser, l_context);
                //undo the pending work if the home directory could not be moved
                if( ! l_homeDirMoved)
                    l_context.rollbackContext();
                
                //look up the SQL helper used for data migration
                MergeUsersSql l_mergeSql = (MergeUsersSql)l_dbCon.sqlClassLookup(MergeUsers.class.getName());

                //for all the doc stores starts...
                //1) change  file principal id
                //2)comments authorid
                //3) lock principal id
                //4)subscriptions
                //5)ACLs

                migrateForAllDocumentStores(p_primaryUser, p_secondaryUser, l_mergeSql, l_context);
                logAndTrace(MERGEUSERS_LOGPOINT + ":109", "Data on Document stores for the users merged");
                // Read again from the context after the document-store pass, which committed it
                // many times, so the base steps below use whatever connection the context now
                // returns.
                l_dbCon = ((ContextImpl)l_context).getBaseDBConnection();

                //6) User properties
                mergeUserProperties(p_primaryUser,p_secondaryUser,l_context);
                logAndTrace(MERGEUSERS_LOGPOINT + ":111", "User properties merged");
                //7) ContactList
                mergeUserContactLists(p_primaryUser,p_secondaryUser,l_context);
                logAndTrace(MERGEUSERS_LOGPOINT + ":114", "Contact lists of the users merged");
                // Internal IDs in the base pool; these differ from the per-store IDs used in
                // migrateForAllDocumentStores.
                int l_primaryInternalPrincipalID
                        = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL",p_primaryUser, l_dbCon);
                int l_secondaryInternalPrincipalID
                        = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL",p_secondaryUser, l_dbCon);
                mergeRetentionSchedules(l_primaryInternalPrincipalID,l_secondaryInternalPrincipalID, l_mergeSql, l_dbCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":114", "Retention Schedules of the users merged");
                //10-11 group members, roles
                mergeGroupMembers(l_primaryInternalPrincipalID,l_secondaryInternalPrincipalID, l_mergeSql, l_dbCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":129", "Group members merged");
                mergeRolePrincipals(l_primaryInternalPrincipalID,l_secondaryInternalPrincipalID, l_mergeSql, l_dbCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":132", "Role members merged"); 
                // Role caches are cleared once the role rows have changed, so lookups after this
                // read the merged memberships.
                RoleCache.clearAllCaches(l_context);

                //12 Templates
                mergeTemplates(l_primaryInternalPrincipalID,l_secondaryInternalPrincipalID, l_mergeSql, l_dbCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":136", "Templates merged");
				
                //8,9 Private groups
                mergePrivateGroups(l_primaryInternalPrincipalID,l_secondaryInternalPrincipalID, l_mergeSql, l_dbCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":139", "Private groups merged");

                // Written before the user tables are merged and before the commit, so it shares
                // that commit with the remaining base steps.
                createUserMatchInfo(p_primaryUser, p_secondaryUser, l_context);
                logAndTrace(MERGEUSERS_LOGPOINT + ":167", "Match Info set");
                
                mergeBridelinUserTables(l_primaryInternalPrincipalID,l_secondaryInternalPrincipalID, l_mergeSql, l_dbCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":143", "Bridelin User tables merged");
                // Persists all base-database changes before any email goes out; sendNotification
                // swallows its own errors, so a mail failure cannot undo the merge.
                l_context.commitContext();
                sendNotification(p_primaryUser.getID(), l_secondaryUserID,
                		p_primaryUser.getEmailAddress(), l_secondaryEmail,
                		l_homeDirMoved,
                		l_context);
                // Commits anything done on the context during notification; clearing the reference
                // afterwards keeps the finally block from rolling back.
                l_context.commitContext();
                l_context=null;
                // Both principals are evicted only after the commit, so cached copies with old
                // properties or memberships are not reused.
                PrincipalManager.removePrincipalFromCache(p_secondaryUser.getPrincipalID());
                PrincipalManager.removePrincipalFromCache(p_primaryUser.getPrincipalID());
            }
            finally
            {
                // Non-null only when something threw before the final commit; only uncommitted
                // work is undone, and batches already committed in the document stores stay.
                if( l_context!=null)
                    l_context.rollbackContext();
            }
       	}
        catch (BridelinException l_aie)
        {
            // Platform exceptions are logged and rethrown unchanged; any other exception is
            // wrapped in StorageServerException at the next catch.
            XSSLog.logException( 37, MERGEUSERS_LOGPOINT + ":113", l_aie);
            throw l_aie;
        }
        catch (Exception l_e)
        {
            XSSLog.logException( 37, MERGEUSERS_LOGPOINT + ":164", l_e);
            throw new StorageServerException(MERGEUSERS_LOGPOINT + ":164", l_e, l_context);
        }

    }

    /**
     * For each document store, moves files, comments, locks, subscriptions and ACLs from the
     * secondary's store-specific principal ID to the primary's, one file-id window at a time, then
     * the store's user tables.
     */
    protected void migrateForAllDocumentStores(UserBase p_primaryUser, UserBase p_secondaryUser, MergeUsersSql p_mergeSql, Context p_context)
            throws BridelinException
    {
        // Each store gets its own connection and its own internal principal IDs, so the IDs are
        // looked up again inside the loop.
        String[] l_docstores = DocumentStore.getAllDocumentStoreNames(p_context);
        for (int i=0; i < l_docstores.length; i++)
        {
            JDBCConnection l_docCon = ((ContextImpl)p_context).getDBConnection(l_docstores[i]);

            int l_primaryInternalPrincipalID
                    = PrincipalIDCache.getInternalPrincipalID(l_docstores[i],p_primaryUser, l_docCon);
            int l_secondaryInternalPrincipalID
                    = PrincipalIDCache.getInternalPrincipalID(l_docstores[i],p_secondaryUser, l_docCon);

            logAndTrace(MERGEUSERS_LOGPOINT + ":193", "Merging data for document store :" + l_docstores[i]);

            //1) change file principal id
            JDBCResultSetWrapper l_rset = p_mergeSql.getFileIdRange(l_docCon);
            // Both stay -1 when the range query returns no row.
            int l_min = -1;
            int l_max = -1;
            if (l_rset.next())
            {
                l_min = l_rset.getInt(1);
                l_max = l_rset.getInt(2);
            }
            l_rset.close();

            // split into batches
            int l_greater = l_min - 1;
            int l_less = l_greater + BATCH_COUNT;
            while (l_greater <= l_max)
            {
                logAndTrace(MERGEUSERS_LOGPOINT + ":238", "batch range file id: " + l_greater + "to " + l_less);
                // The five updates below take the same window bounds, so each batch covers the
                // same file-id slice in every table.
                p_mergeSql.changeFilePrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID,
                                                 l_less, l_greater, l_docCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":243", "File owners merged");

                //2)comments authorid
                p_mergeSql.changeCommentsPrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID,
                                                     l_less, l_greater, l_docCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":245", "Comment owners merged");

                //3) lock principal id
                p_mergeSql.changeLockPrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID,
                                                     l_less, l_greater, l_docCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":247", "File lock owners merged");

                // 4) subscription
                p_mergeSql.changeSubscriptionPrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID,
                                                         l_less, l_greater, l_docCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":249", "User subscriptions merged");

                // 5) ACLs
                p_mergeSql.changeEntryACLPrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID,
                                                     l_less, l_greater, l_docCon);
                logAndTrace(MERGEUSERS_LOGPOINT + ":252", "ACLS merged");

                //go for next round
                l_greater = l_less - 1;
                l_less = l_greater + BATCH_COUNT;

                //commit each batch
                p_context.commitContext();
                l_docCon = ((ContextImpl)p_context).getDBConnection(l_docstores[i]);

            }
            //7 xy tables in the doc store
            p_mergeSql.changeDocStoreUserPrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID, l_docCon);
            logAndTrace(MERGEUSERS_LOGPOINT + ":260", "Document store user tables merged");
            //commit doc stores
            p_context.commitContext();

        }

    }

    /**
     * Moves base user-table rows from the secondary's pool ID to the primary's; mergeUsers calls
     * it last, just before the commit.
     */
    protected void mergeBridelinUserTables(int l_primaryInternalPrincipalID
            , int l_secondaryInternalPrincipalID
            , MergeUsersSql p_mergeSql
            , JDBCConnection p_dbCon )
            throws StorageServerException, InternalException
    {
        p_mergeSql.changeBridelinUserPrincipalId(l_primaryInternalPrincipalID, l_secondaryInternalPrincipalID, p_dbCon);
    }

    /**
     * Transfers ownership of the secondary's private groups to the primary in the base database.
     */
    protected void mergePrivateGroups(int p_primaryInternalPrincipalID
            , int p_secondaryInternalPrincipalID
            , MergeUsersSql p_mergeSql, JDBCConnection p_dbCon)
            throws InternalException
    {
        p_mergeSql.changePrivateGroupOwnerPrincipalId(p_primaryInternalPrincipalID, p_secondaryInternalPrincipalID, p_dbCon);
    }


    /**
     * Writes two match records that both point to the primary's principal ID: one for the
     * primary's own principal and implementation, one for the secondary's. The value 10 is passed
     * unchanged to both.
     */
    protected void createUserMatchInfo(UserBase p_primaryUser, UserBase p_secondaryUser, Context p_context)
        throws BridelinException
    {
        //create user match info for the new user
        PrincipalIDCache.createUserMatchInfo(p_primaryUser.getPrincipalID(),
                ManagerCache.getPrincipalImplID(p_primaryUser.getPrincipalImplName()),
                Integer.valueOf("10").intValue(),
                p_primaryUser.getPrincipalID(), p_context);
        PrincipalIDCache.createUserMatchInfo(p_secondaryUser.getPrincipalID(),
                ManagerCache.getPrincipalImplID(p_secondaryUser.getPrincipalImplName()),
                Integer.valueOf("10").intValue(),
                p_primaryUser.getPrincipalID(), p_context);
    }

    /** Merge User Properties from  Secondary User to Primary */
    private void mergeUserProperties( UserBase p_primaryUser, UserBase p_secondaryUser, Context p_context )
        throws BridelinException
    {
        // Only properties the secondary has are visited; properties found only on the primary stay
        // as they are.
        Property[] l_secondaryProperties = p_secondaryUser.getProperties(false, p_context);
        for (Property l_property : l_secondaryProperties)
        {
            PropertyDefinition l_defn = l_property.getPropertyDefinition();
            Property l_primaryProp = p_primaryUser.getProperty(l_defn, false, p_context);
            // Where the primary lacks the property, the secondary's value is copied across; where
            // both have it, only the two cases below merge anything, and otherwise the primary's
            // value wins.
            if (l_primaryProp == null)
            {
                //if the primary does not have one then use this one
                p_primaryUser.addProperty(l_defn, l_property.getValue(), false, p_context);
            }
            else
            {
                //if the property is saved search, then combine the known saved searches
                if( l_defn.getPropertyNamespaceName().equals("http://www.bridelin.com/namespaces/custom/") &&
                    l_defn.getPropertyName().equals("SavedSearches") )
                {
                    // If either side is not a string array, nothing is combined and the primary's
                    // value stays.
                    if ( l_primaryProp instanceof StringArrayProperty && l_property instanceof StringArrayProperty)
                    {
                        String[] l_svalues = ((StringArrayProperty)l_property).getStringValues();
                        String[] l_pvalues = ((StringArrayProperty)l_primaryProp).getStringValues();
                        // Continue skips to the next property, so a null list on either side
                        // leaves the primary's searches unchanged.
                        if(l_svalues == null || l_pvalues == null )
                            continue;
                        // Primary values first, then secondary values, with duplicates kept; for
                        // example [a, b] plus [c] gives [a, b, c].
                        String[] l_newvalues = new String[l_pvalues.length + l_svalues.length];
                        for(int i = 0;i<l_pvalues.length;i++)
                            l_newvalues[i]=l_pvalues[i];
                        for(int i = 0;i<l_svalues.length;i++)
                            l_newvalues[i+l_pvalues.length]=l_svalues[i];

                        ((StringArrayProperty)l_primaryProp).setStringValues(l_newvalues, false, p_context);
                    }
                }
                else if( l_defn.getPropertyNamespaceName().equals("http://www.bridelin.com/namespaces/custom/") &&
                    l_defn.getPropertyName().equals("BookmarksXML") )
                {
                    // Bookmarks are not concatenated; the secondary's root is moved into a new
                    // folder under the primary's root, named after the secondary's ID, and both
                    // roots are saved.
                    RootBookmarkFolder l_primaryRoot = BookmarkManager.getRootBookmarkFolder(p_primaryUser, p_context);
                    RootBookmarkFolder l_secondaryRoot = BookmarkManager.getRootBookmarkFolder(p_secondaryUser, p_context);
                    BookmarkFolder l_folder = l_primaryRoot.createBookmarkFolder(p_secondaryUser.getID());
                    l_secondaryRoot.move(l_folder);
                    l_primaryRoot.save(p_context);
                    l_secondaryRoot.save(p_context);
                }                
            }
        }
    }

    private void mergeUserContactLists( UserBase p_primaryUser, UserBase p_secondaryUser, Context p_context )
        throws BridelinException
    {
        // Each contact is offered to the primary and then removed from the secondary, whether or
        // not the add succeeded.
        Principal[] l_principals = p_secondaryUser.getContactList();

        for (Principal l_principal : l_principals)
        {
            try
            {
                // a contact already in the primary's contact list is skipped
                p_primaryUser.addContact(l_principal);
            }
            catch (DuplicatePrincipalException l_e)
            {

            }
            p_secondaryUser.removeContact(l_principal);
        }
    }

    /**
     * Reassigns the secondary's retention schedules to the primary by pool ID.
     */
    private void mergeRetentionSchedules(int p_primaryInternalPrincipalID, int p_secondaryInternalPrincipalID,
                                MergeUsersSql p_mergeSql, JDBCConnection p_dbCon)
            throws InternalException
    {
        p_mergeSql.changeRetentionSchedulePrincipalId(p_primaryInternalPrincipalID, p_secondaryInternalPrincipalID, p_dbCon);
    }


	/**
	 * Rewrites template ACL entries from the secondary's pool ID to the primary's.
	 */
	private void mergeTemplates(int p_primaryInternalPrincipalID,
			int p_secondaryInternalPrincipalID, MergeUsersSql p_mergeSql,
			JDBCConnection p_dbCon) throws InternalException {
		p_mergeSql.changeTemplateACLPrincipalId(p_primaryInternalPrincipalID, p_secondaryInternalPrincipalID, p_dbCon);
	}

	/**
	 * Sends the merge notice to each user who has a non-empty address; all failures are caught
	 * here so they never reach mergeUsers.
	 */
	private void sendNotification(String p_primaryUserID, String p_secondaryUserID, String p_primaryEmail, String p_secondaryEmail,
	            boolean p_homeDirMoved, Context p_context)
	{
	    try
	    {
	        MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
	
	        String l_body = "";
	        // The body names both user IDs; a different message key is used when the home
	        // directory was not moved.
	        if( p_homeDirMoved )
	        	l_body = l_msgBun.getFormattedString("XY_MERGEUSERS_EMAIL_BODY", new String[] { p_primaryUserID,  p_secondaryUserID });
	        else
	        	l_body = l_msgBun.getFormattedString("XY_MERGEUSERS_NOHOMEEMAIL_BODY", new String[] { p_primaryUserID,  p_secondaryUserID });
	
	        
	        // Null or empty addresses are skipped, so a user with no email simply gets no notice.
	        if(p_primaryEmail != null && !p_primaryEmail.equals(""))
	            EmailMessager.sendSimpleEmail(p_primaryEmail, Parameters.getEmailAddress(),
	                                    l_msgBun.getString("XY_MERGEUSERS_EMAIL_SUBJECT"), "text/html", l_body);
	        if(p_secondaryEmail != null && !p_secondaryEmail.equals(""))
	            EmailMessager.sendSimpleEmail(p_secondaryEmail, Parameters.getEmailAddress(),
	                                    l_msgBun.getString("EMAIL_SUBJECT"), "text/html", l_body);
	    }
	    catch (Exception l_e)
	    {
	        // Mail errors are logged only when level 36 logging is on; otherwise they are dropped
	        // without a trace.
	        if (XSSLog.isEnabled( 36))
	            XSSLog.logException(36,MERGEUSERS_LOGPOINT + ":284", "Could not send email", l_e);
	    }
	}


	/**
	 * Replaces the secondary with the primary in group membership rows.
	 */
	private void mergeGroupMembers(int p_primaryInternalPrincipalID,
			int p_secondaryInternalPrincipalID, MergeUsersSql p_mergeSql,
			JDBCConnection p_dbCon) throws InternalException {
		p_mergeSql.changeGroupMemberPrincipalId(p_primaryInternalPrincipalID,
				p_secondaryInternalPrincipalID, p_dbCon);
	}
	

	
    /**
     * Replaces the secondary with the primary in role membership rows; mergeUsers clears role
     * caches right after.
     */
    private void mergeRolePrincipals(int p_primaryInternalPrincipalID,
			int p_secondaryInternalPrincipalID, MergeUsersSql p_mergeSql,
			JDBCConnection p_dbCon) throws InternalException {
		p_mergeSql.changeRoleMemeberPrincipalId(p_primaryInternalPrincipalID,
				p_secondaryInternalPrincipalID, p_dbCon);
	}

	/** Writes the message to the print writer if one was provided, otherwise
	 * to standard output, and traces it if admin trace is turned on */
    private void logAndTrace( String p_loc, String p_msg)
    {
        if(m_logger!= null)
        {
            // Each line starts with a bracketed timestamp from ServletUtil.getGMT, on both output
            // paths.
            m_logger.write("[" + ServletUtil.getGMT().toString() + "] ");
            m_logger.write(p_msg);
            m_logger.write("\n");
        }
        else
        {
            System.out.print("[" + ServletUtil.getGMT().toString() + "] ");
            System.out.print(p_msg);
            System.out.println();
        }
        
        // Tracing is separate from the output choice above and runs on either path when admin
        // trace is on.
        if( XSSLog.m_bAdminTrace )
            XSSLog.log( 35, p_loc, p_msg);
    }

	/** Move the second user's home directory under the home directory of the first 
	 * user. */
	private boolean mergeHomeDirectories(UserBase p_primaryUser, UserBase p_secondaryUser, Context l_context) throws BridelinException 
	{
		boolean l_homeDirMoved = false;
		FileSystemDirectory l_primaryDir = p_primaryUser.getHomeDirectory(l_context);
		FileSystemDirectory l_secondaryDir = p_secondaryUser.getHomeDirectory(l_context);
		// If either user has no home directory, nothing moves and false is returned.
		if(l_primaryDir != null && l_secondaryDir != null )
		{
		    // Only the base name of the secondary's directory is kept for the new location.
		    String l_homeDirName = FileSystemUtil.getBaseName(l_secondaryDir.getName());
		    
		    // make the name unique if the primary already has an entry with that name
		    FileSystemEntry l_entry = FileSystem.findEntryWithNorm(l_primaryDir.getVirtualServer(),
		            l_primaryDir.getName()+"/"+l_homeDirName, false, true, l_context);
		    // On a name clash the entry ID is appended; for example, with "jdoe" already under the
		    // primary and entry ID 42, the new name is "jdoe42".
		    if( l_entry != null)
		        l_homeDirName+=l_secondaryDir.getEntryID();
		    try
		    {
		        // The FAIL normalization mode is passed on to the move, as is the false flag.
		        l_secondaryDir.moveWithNorm(l_primaryDir.getName(), l_homeDirName, false, FileSystem.UnicodeNorm.FAIL);
		        logAndTrace(MERGEUSERS_LOGPOINT + ":96", "Home directory moved");
		        l_homeDirMoved = true;
		    }
		    catch ( ContextException l_xe)
		    {
		        // Only ContextException is mapped to false here; any other exception from the move
		        // propagates to mergeUsers.
		        l_homeDirMoved = false;
		    }
		}
		return l_homeDirMoved;
	}

    /**
     * Set once in the constructor and read only by logAndTrace.
     */
    private CharsetPrintWriter m_logger = null;

    /**
     * Registers this class's identification string with ClassVersionCache when the class is
     * loaded.
     */
    static 
    {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/admin/MergeUsers.java#1 $");
    }
}
