/*
 * Manages a contact list owned by a user: a group whose members are stored as rows that link the
 * list's internal principal number to each member's number. Reads borrow a pooled base connection
 * and turn the stored numbers back into principal IDs or users through the principal ID cache.
 * Adds and removes run inside an admin context for the no-user principal. They record a
 * list-changed event with the member arrays from before and after the change, then commit or roll
 * back. Equality, URLs, shared properties, creation and lookup go to the shared granted-access
 * utility, with the type code CL.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.ContactListChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.sql.GrantedAccessBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Instances come from the protected constructor, which is reached here through the static create
 * and find methods that cast what the shared utility returns.
 */
public class ContactList extends GroupBase implements GrantedAccessBase
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/ContactList.java#1 $");
    }

    private UserBase m_owner;
    private String m_displayName;
    private String m_id;
    private String m_principalID;

    /**
     * Returns null when the list has no owner, and that null is also what the change events carry
     * as the owner.
     */
    public String getOwnerID()
    {
        if (m_owner != null)
            return m_owner.getPrincipalID();
        else
            return null;
    }

    public String getDisplayName()
        throws BridelinException
    {
        return m_displayName;
    }

    public String getID()
        throws BridelinException
    {
        return m_id;
    }

    public String getPrincipalID()
        throws BridelinException
    {
        return m_principalID;
    }

    /**
     * Returns every stored member as an external principal ID, in the order the query yields the
     * rows. It does not check that each ID still maps to a user, unlike getMembers, so entries for
     * removed users are returned as well.
     */
    public String [] getMemberPrincipalIDs()
        throws BridelinException
    {
        JDBCConnection l_dbcon = null;
        JDBCResultSetWrapper l_rset = null;

        List<String> l_memberPrincipals = new ArrayList<String>();

        try
        {
            // The borrowed connection and result set are handed to cleanUpConnection in the
            // finally block, whether the lookups succeed or throw.
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql) l_dbcon.sqlClassLookup( GrantedAccessBaseUtil.getClassName() );

            // Member rows are keyed by this list's internal number, so the list's principal ID is
            // translated first.
            int l_principal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", this, l_dbcon );
            l_rset = l_grantedAccessBaseSql.getContactListMembers( l_dbcon, l_principal );

            while( l_rset.next() )
            {
                // Column 1 holds the member's internal number. It is mapped back to a principal ID
                // using this list's principal impl ID.
                String l_principalID = PrincipalIDCache.getPrincipalID( "BRIDELIN_POOL",
                                                                        l_rset.getInt( 1 ),
                                                                        getPrincipalImplID(),
                                                                        l_dbcon ).getPrincipalID();

                l_memberPrincipals.add( l_principalID );
            }

            return l_memberPrincipals.toArray(new String[l_memberPrincipals.size()]);
        }
        catch( InternalException l_ie )
        {
            throw new WFSSecurityException( "ContactList:80", l_ie );
        }
        finally
        {
            GrantedAccessBaseUtil.cleanUpConnection( l_rset, l_dbcon );
        }
    }

    /**
     * Adds one user and records a change event. The database change and the event share the admin
     * context's transaction, so both commit together or the context is rolled back.
     */
    public void addMember( UserBase p_member )
        throws BridelinException
    {
        // A null member is rejected before any context is opened, so nothing needs rolling back.
        if( p_member == null )
        {
            throw new WFSSecurityException( "ContactList:139 - null user cannot be added to a contact list" );
        }

        Context l_context = null;
        try
        {
            try
            {
                // The change is made in an admin context for the no-user principal
                l_context = AdminUtil.getContextForAdmin( "NO_USER@PUBLIC" );
                // The context's own connection is used so that the insert commits or rolls back
                // with the context and not on its own.
                JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
                GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql) l_dbcon.sqlClassLookup( GrantedAccessBaseUtil.getClassName() );

                int l_principal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", this, l_dbcon );

                int l_memPrincipal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", p_member, l_dbcon );
                // The snapshot is read before the insert so the event can carry the old
                // membership. getMembers uses its own pooled connection and may commit the removal
                // of stale rows first.
                Principal[] l_membersBefore = getMembers();
                Principal[] l_membersAfter = null;
                // Stores the membership stamped with the current GMT time. The member's internal
                // number is passed both as the member and as the final argument.
                l_grantedAccessBaseSql.addContactListMember( l_dbcon,
                                                 l_principal,
                                                 l_memPrincipal,
                                                 ServletUtil.getGMT(),
                                                 l_memPrincipal );

                if (l_membersBefore != null)
                {
                    // The list is copied into an ArrayList because the list from Arrays.asList has
                    // a fixed size and cannot grow. The new member is appended without checking
                    // whether it is already present.
                    List<Principal> l_list = new ArrayList<Principal>(Arrays.asList(l_membersBefore));
                    l_list.add(p_member);
                    l_membersAfter = l_list.toArray(new Principal[l_list.size()]);
                }
                else
                {
                    l_membersAfter = new Principal[] { p_member };
                }

                ((ContextImpl)l_context).addEvent(new ContactListChangedEventImpl(this, l_membersBefore, l_membersAfter, getOwnerID()), true);

                // The commit comes first, then the reference is cleared so that the finally block
                // skips rollback. An exception at any earlier step leaves the reference set, and
                // the context is rolled back.
                l_context.commitContext();
                l_context = null;
                // This runs only after a successful commit, so a failed add leaves the member's
                // membership digest untouched.
                PrincipalManager.recalculateGroupMembershipDigest( p_member );
            }
            finally
            {
                if( l_context != null )
                {
                    l_context.rollbackContext();
                }
            }
        }
        catch( InternalException l_ie )
        {
            throw new WFSSecurityException( "PrivateGroup:144", l_ie );
        }
    }

    /**
     * Removes the member with the given principal ID and records a change event. Null or empty
     * input returns without opening a context or raising an error.
     */
    public void removeMember( String p_principalID )
        throws BridelinException
    {
        // We can only remove a member that exists, so if the
        //  input value is null or empty we'll return.
        if( p_principalID == null ||
            p_principalID.equals( "" ) )
        {
            return;
        }

        Context l_context = null;
        try
        {
            try
            {
                // The change is made in an admin context for the no-user principal
                l_context = AdminUtil.getContextForAdmin( "NO_USER@PUBLIC" );
                JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
                GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql) l_dbcon.sqlClassLookup( GrantedAccessBaseUtil.getClassName() );

                int l_principal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", this, l_dbcon );

                // This lookup takes the raw principal ID string, since no principal object is
                // available here.
                int l_memPrincipal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal( "BRIDELIN_POOL", p_principalID, l_dbcon );

                // The snapshot is taken before the delete so the event carries the old membership.
                Principal[] l_membersBefore = getMembers();
                Principal[] l_membersAfter = null;
                if (l_membersBefore != null)
                {
                    List<Principal> l_list = new ArrayList<Principal>(Arrays.asList(l_membersBefore));
                    // Only the first member whose ID matches is dropped. The break also keeps the
                    // iterator from advancing after the list was changed directly, which would
                    // throw ConcurrentModificationException. If nothing matches, the after array
                    // has the same members as the before array, and the delete still runs.
                    Iterator l_it = l_list.iterator();
                    Principal l_remove = null;

                    while (l_it.hasNext())
                    {
                        l_remove = (Principal)l_it.next();

                        if (p_principalID.equals(l_remove.getPrincipalID()))
                        {
                            l_list.remove(l_remove);
                            break;
                        }
                    }

                    l_membersAfter = l_list.toArray(new Principal[l_list.size()]);
                }

                l_grantedAccessBaseSql.removeContactListMember( l_dbcon,
                                                    l_principal,
                                                    l_memPrincipal );

                ((ContextImpl)l_context).addEvent(new ContactListChangedEventImpl(this, l_membersBefore, l_membersAfter, getOwnerID()), true);

                // Clearing the reference after the commit stops the finally block from rolling
                // back a finished transaction.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if( l_context != null )
                {
                    l_context.rollbackContext();
                }
            }
        }
        catch( InternalException l_ie )
        {
            throw new WFSSecurityException( "ContactList:163", l_ie );
        }
    }

    /**
     * The URL is built from both this list and its owner, so lists with different owners get
     * different URLs.
     */
    public String getPrincipalURL( BridelinServletContext p_context )
        throws BridelinException
    {
        return GrantedAccessBaseUtil.getPrincipalURL( this, m_owner, p_context );
    }

    /**
     * Overrides the base group properties with the shared granted-access set, and adds member-set
     * when it was requested or when nothing was selected.
     */
    public Property[] getProperties( BridelinServletContext p_context )
        throws BridelinException
    {
        // if they didn't specifically ask for member-set - or if they didn't ask for
        // any at all - then do the default behavior
        Vector l_selectedProps = (Vector)p_context.getProperties().get("principal-property-search");
        // An absent selection counts as asking for everything. For example, a list with two
        // members gets a member-set value of two href elements, each followed by a newline.
        if ( (l_selectedProps == null) || (l_selectedProps.contains(PrincipalManagerBase.m_groupMemberSetID)) )
        {
            Collection<Property> l_props = new ArrayList<Property>(Arrays.asList(GrantedAccessBaseUtil.getProperties( this, p_context )));

            Principal []l_members = getMembers();
            String l_children = "";
            for (int i=0; i<l_members.length; i++)
            {
                l_children += Xml.DavElement( "href", l_members[i].getPrincipalURL(p_context) ) +"\n";
            }
            l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMemberSetID, l_children));

            return l_props.toArray(new Property[0]);
        }
        else
        {
            return GrantedAccessBaseUtil.getProperties( this, p_context );
        }
    }

    /**
     * Falls back to the ID when the display name is null or empty. It uses the language's message
     * bundle only when a non-empty code is given, otherwise the default bundle, and formats the
     * name into the contact-list pattern.
     */
    public String getTranslatedDisplayName( String p_languageCode)
    throws BridelinException
    {
        String l_name = getDisplayName();
        if( l_name == null || l_name.equals("") )
        {
            l_name = getID();
        }

        MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
        if( p_languageCode != null && !p_languageCode.equals("") )
        {
            l_msgBun = MessageBundleImpl.getStorageServerMessageBundle( p_languageCode );
        }
        return l_msgBun.getFormattedString( "XM_CONTACT_LIST_FORMAT", l_name );
    }
    /**
     * Resolves each stored member to a user. As a side effect, it deletes any row whose principal
     * no longer resolves to one, using a pooled connection of its own.
     */
    public Principal[] getMembers()
        throws BridelinException
    {
        JDBCConnection l_dbcon = null;
        JDBCResultSetWrapper l_rset = null;


        List<UserBase> l_users = new ArrayList<UserBase>();

        try
        {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql) l_dbcon.sqlClassLookup( GrantedAccessBaseUtil.getClassName() );

            int l_principal = PrincipalIDCache.getInternalPrincipalID( "BRIDELIN_POOL", this, l_dbcon );
            l_rset = l_grantedAccessBaseSql.getContactListMembers( l_dbcon, l_principal );

            boolean l_needToCommit = false;

            while (l_rset.next())
            {
                UserBase l_user = PrincipalManager.findUser( PrincipalIDCache.getPrincipalID( "BRIDELIN_POOL",
                                                                                             l_rset.getInt( 1 ),
                                                                                             getPrincipalImplID(),
                                                                                             l_dbcon ).getPrincipalID() );
                // A member that findUser cannot resolve is removed here. The flag records that the
                // connection now holds an uncommitted change.
                if (l_user == null)
                {
                    // The principal ID no longer maps to a user, so drop it from the contact list.
                    l_grantedAccessBaseSql.removeContactListMember( l_dbcon, l_principal, l_rset.getInt( 1 ) );
                    l_needToCommit = true;
                }
                else
                {
                    l_users.add(l_user);
                }
            }

            // Commit the removal of members without a user.
            if (l_needToCommit)
            {
                // The commit runs only when at least one row was removed, so a read with no stale
                // members changes nothing.
                l_dbcon.commit();
            }
        }
        catch( SQLException l_se )
        {
            throw new WFSSecurityException( "ContactList:222", l_se );
        }
        catch( InternalException l_ie )
        {
            throw new WFSSecurityException( "ContactList:225", l_ie );
        }
        finally
        {
            GrantedAccessBaseUtil.cleanUpConnection( l_rset, l_dbcon );
        }

        // With no members this is an empty array, never null.
        return l_users.toArray(new Principal[0]);
    }

    /**
     * Falls back to the core principal manager's implementation class name when the superclass has
     * no impl name. The fallback can itself be null if that manager cannot be obtained.
     */
    public String getPrincipalImplName()
        throws BridelinException
    {
        String l_return = super.getPrincipalImplName();

        if(l_return == null)
        {
            l_return = getDefaultPrincipalManagerImplClassName();
        }

        return l_return;
    }

    /**
     * equals, hashCode and compareTo all go to the same utility, so equal lists hash and compare
     * alike.
     */
    public boolean equals(Object p_other)
    {
        return GrantedAccessBaseUtil.equals(this, p_other);
    }

    public int hashCode()
    {
        return GrantedAccessBaseUtil.hashCode(this);
    }

    public int compareTo(Object p_other)
    {
        return GrantedAccessBaseUtil.compareTo(this, p_other);
    }

    /**
     * Stores the identity fields, then resolves and stores the principal impl ID, which later
     * lookups use to map internal numbers back to principal IDs.
     */
    protected ContactList( String p_principalID,
                           String p_id,
                           UserBase p_owner,
                           String p_displayName )
    {
        m_principalID = p_principalID;
        m_id = p_id;
        m_owner = p_owner;
        m_displayName = p_displayName;

        // Resolve the principal impl ID from the impl name so it is available later.
        int    l_implID = -1;
        String l_implName = null;
        try
        {
            l_implName = getPrincipalImplName();
            if (l_implName != null)
            {
                l_implID = ManagerCache.getPrincipalImplID( l_implName );
            }
        }
        catch (BridelinException l_xe)
        {
            // The failure is logged only when user tracing is on. Either way, construction
            // continues with -1.
            if( XSSLog.m_bBridelinUserTrace )
            {
                XSSLog.logException( 23,
                             "ContactList:375",
                             "Could not determine principalImplID for principalID: "+
                             m_principalID + " and impl name: " + l_implName, l_xe );
            }
        }
        setPrincipalImplID(l_implID);
    }

    /**
     * Returns the class name of the core principal manager implementation, or null after logging
     * when that manager cannot be obtained.
     */
    protected String getDefaultPrincipalManagerImplClassName()
    {
        try
        {
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            return l_xyCoreInstance.getClass().getName();
        }
        catch( BridelinException l_xe )
        {
            XSSLog.logException( 25,
                         "ContactList:395",
                         l_xe );
        }

            // A null here makes the constructor skip the ID lookup and keep -1.
            return null;
    }

    /**
     * Creates a contact list of type CL for the owner, passing null for the two further utility
     * arguments.
     */
    protected static ContactList create( UserBase p_owner, String p_name, int p_principalImplID )
        throws WFSSecurityException
    {
        return (ContactList) GrantedAccessBaseUtil.create( p_name, "CL", p_owner, null, null, p_principalImplID );
    }

    /**
     * Returns null both when nothing is found and when the result is not a contact list.
     */
    protected static ContactList findByPrincipalID( String p_principalID, int p_principalImplID )
        throws BridelinException
    {
        GrantedAccessBase l_base = GrantedAccessBaseUtil.findByPrincipalID(p_principalID,  "CL", p_principalImplID);
        if (l_base instanceof ContactList)
            return (ContactList)l_base;
        else
            return null;
    }

    /**
     * Copies the owner's CL entries into a typed array of the same length.
     */
    protected static ContactList [] findByOwner( UserBase p_owner )
        throws BridelinException
    {
        ArrayList<GrantedAccessBase> l_list = GrantedAccessBaseUtil.findByOwner( p_owner, "CL" );
        return l_list.toArray(new ContactList[l_list.size()]);
    }

    /**
     * Delegates to the shared granted-access principal ID test, which is given no type code.
     */
    protected static boolean isContactListPrincipalID( String p_principalID )
    {
        return GrantedAccessBaseUtil.isGrantedAccessBasePrincipalID( p_principalID );
    }

}
