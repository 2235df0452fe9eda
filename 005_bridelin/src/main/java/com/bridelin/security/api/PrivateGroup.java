/*
 * Models a user-owned private group stored in the database, with a display name, short ID, random
 * group key, optional password and optional expiration, plus its membership. Static methods
 * create, look up and delete groups, while instance methods change the password, expiration or
 * members. Each change opens an admin context, maps external principal IDs to internal integer IDs
 * through PrincipalIDCache, and runs the statement through the PrivateGroupSql looked up for this
 * class. It then queues a change event holding the before and after state and commits; if the
 * commit is not reached, a finally block rolls the context back. Reads borrow a pooled connection
 * instead, and they can write as a side effect: lookups delete expired groups and member reads
 * delete rows for users that no longer exist.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.RandomUtil;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.PrivateGroupChangedEventImpl;
import com.bridelin.fileSystem.events.PrivateGroupCreatedEventImpl;
import com.bridelin.fileSystem.events.PrivateGroupDeletedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.PropertyImpl;
import com.bridelin.security.api.sql.PrivateGroupSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Equality and hashing use the principal ID, while ordering uses the display name ignoring case.
 * Two different groups whose names differ only in case therefore compare as 0 even though equals
 * is false.
 */
public class PrivateGroup implements Group, Comparable {
    /**
     * Prefix joined to the group key by an underscore in getAccessToken.
     */
    public static final String GROUP_KEY_PREFIX = "t";
    public static final String SHORT_ID_PREFIX = "s";
    private String m_shortID;
    private String m_principalID;
    private String m_displayName;
    private UserBase m_owner;
    private Timestamp m_createdDate;
    /**
     * A null password means the group has none, and validatePassword then accepts any input.
     */
    private String m_password;
    /**
     * Random value that setPassword replaces on every password change, so an access token built
     * from the old key stops matching findPrivateGroupByGroupKey.
     */
    private String m_groupKey;
    private Timestamp m_expirationDate;
    private static String m_className = "com.bridelin.security.api.PrivateGroup";
    /**
     * Number of extra attempts after a failed insert or update, so create and setPassword try at
     * most three times in total.
     */
    private static final int TIMES_TO_RETRY_CREATE = 2;
    /**
     * These four column names are the only ones columnIsInt accepts; any other name passed to a
     * lookup is rejected.
     */
    private static String SHORTID = "SHORT_ID";
    private static String GROUPKEY = "GROUP_KEY";
    private static String GROUP_PRINCIPALID = "GROUP_PRINCIPAL_ID";
    private static String OWNER_PRINCIPALID = "OWNER_PRINCIPAL_ID";
    /**
     * Start of every principal ID built by createGroupPrincipalID; isPrivateGroupPrincipalID tests
     * for it.
     */
    private static String PRIVATE_GROUP_PID_PREFIX = "XY_PG_";
    /**
     * create rejects longer names before touching the database; a null name is not checked here.
     */
    private static final int MAX_GROUP_NAME_SIZE = 200;
    private static final int GROUP_KEY_SIZE = 8;
    private static final int SHORT_ID_SIZE = 8;

    public String getDisplayName() throws BridelinException {
        return m_displayName;
    }

    /**
     * Formats the name through the PRIVATE_GROUP_FORMAT message, falling back to getID when the
     * display name is null or empty.
     */
    public final String getTranslatedDisplayName(String p_languageCode) throws BridelinException {
        String l_name = getDisplayName();
        if ((l_name == null) || (l_name.equals(""))) {
            l_name = getID();
        }
        // The default storage server bundle is used unless a non-empty language code selects a
        // language-specific one.
        MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
        if ((p_languageCode != null) && !(p_languageCode.equals(""))) {
            l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);
        }
        return l_msgBun.getFormattedString("PRIVATE_GROUP_FORMAT", l_name);
    }

    public String getPrincipalID() throws BridelinException {
        return m_principalID;
    }

    /**
     * Returns the display name, so the group's ID and its name are the same string.
     */
    public String getID() throws BridelinException {
        return m_displayName;
    }

    /**
     * Builds the URL on the common host of the owner's virtual server, with the path users/<owner
     * ID>/<group ID>/. Each ID is made HTTP-safe and has its slashes escaped, so a slash inside a
     * name cannot add a path segment. Requires a non-null owner.
     */
    public String getPrincipalURL(BridelinServletContext p_context)
            throws BridelinException {
        VirtualServer l_server = VirtualServer.find(m_owner.getLocation());
        String l_url = ServletUtil.getCommonHost(l_server, p_context) + Parameters.getPrincipalServletOutPrefix() + "/" + "users" + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(m_owner.getID())) + "/" + StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(getID())) + "/";

        return l_url;
    }

    /**
     * Assembles the DAV property set. The member set is built by reading members from the
     * database, so this call can also delete stale member rows through getMembers.
     */
    public Property[] getProperties(BridelinServletContext p_context)
            throws BridelinException {
        Collection l_props = new ArrayList();

        l_props.add(new PropertyImpl(PrincipalManagerBase.m_displayNamePropID,
                getDisplayName()));

        // Marks the group as both a DAV principal and a collection.
        String l_resType = "<D:principal/><D:collection/>";

        l_props.add(new PropertyImpl(PrincipalManagerBase.m_resourceTypePropID,
                l_resType));

        l_props.add(new PropertyImpl(PrincipalManagerBase.m_principalPropID,
                Xml.DavElement("href", getPrincipalURL(p_context))));

        l_props.add(new PropertyImpl(PrincipalManagerBase.m_userPropID, getID()));

        l_props.add(new PropertyImpl(PrincipalManagerBase.
                m_alternateURIsetPropID, ""));

        // May be empty, but not null, because internalGetMembers always returns an array.
        Principal[] l_members = getMembers();
        String l_children = "";

        // Each member adds an href element followed by a newline; with no members the property
        // value stays an empty string.
        for (int i = 0; i < l_members.length; ++i) {
            l_children = l_children + Xml.DavElement("href",
                    l_members[i].getPrincipalURL(p_context)) + "\n";
        }

        l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMemberSetID,
                l_children));

        // Group membership of the group itself is always reported as empty here.
        l_props.add(new PropertyImpl(PrincipalManagerBase.m_groupMembershipID,
                ""));

        return (Property[]) l_props.toArray(new Property[0]);
    }

    /**
     * Borrows a pooled connection only for this read and always returns it in the finally block,
     * even when internalGetMembers throws.
     */
    public Principal[] getMembers()
            throws BridelinException {
        JDBCConnection l_dbcon = null;
        Principal[] l_return = null;

        try {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();

            l_return = internalGetMembers(l_dbcon);
        }
        finally {
            // Passes a null result set because internalGetMembers closes its own.
            cleanUpConnection(null, l_dbcon);
        }

        return l_return;
    }

    /**
     * Returns the external principal IDs of all member rows. Unlike getMembers, it does not check
     * that the users still exist, so IDs of deleted users can appear here.
     */
    public ArrayList getMemberPrincipalIDs()
            throws BridelinException {
        JDBCConnection l_dbcon = null;
        JDBCResultSetWrapper l_rset = null;
        ArrayList l_memberPrincipals = new ArrayList();

        try {
            try {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                PrivateGroupSql l_privateGroupSql =
                        (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);

                // Member rows are keyed by internal integer IDs, so the group's external ID is
                // translated first and each row's ID is translated back.
                int l_principal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", m_principalID, l_dbcon);
                l_rset = l_privateGroupSql.getMembers(l_dbcon, l_principal);

                String l_principalID;

                while (l_rset.next()) {
                    l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(1), l_dbcon);
                    l_memberPrincipals.add(l_principalID);
                }
            }
            catch (InternalException l_ie) {
                throw new WFSSecurityException("PrivateGroup:246", l_ie);
            }
        }
        finally {
            // Closes the result set and returns the connection even when a lookup fails.
            cleanUpConnection(l_rset, l_dbcon);
        }

        return l_memberPrincipals;
    }

    /**
     * Null when the owner could not be resolved, a case convertGroupResults uses to drop a group.
     */
    public String getOwnerID() {
        String l_principalID = null;

        if (m_owner != null) {
            l_principalID = m_owner.getPrincipalID();
        }

        return l_principalID;
    }

    public String getGroupKey() {
        return m_groupKey;
    }

    public String getShortID() {
        return m_shortID;
    }

    public String getPassword() {
        return m_password;
    }

    public Timestamp getExpiration() {
        return m_expirationDate;
    }

    /**
     * Stores a new expiration and queues a change event. The event carries the old expiration,
     * while the member array is passed as both before and after because membership does not
     * change.
     */
    public void setExpiration(Timestamp p_expirationDate)
            throws BridelinException {
        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin(
                        "NO_USER@PUBLIC");
                JDBCConnection l_dbcon = ((ContextImpl) l_context).
                        getBaseDBConnection();

                PrivateGroupSql l_privateGroupSql =
                        (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);

                int l_principal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", m_principalID, l_dbcon);
                // Members are read before the update, on the same context connection.
                Principal[] l_members = internalGetMembers(l_dbcon);
                l_privateGroupSql.setExpiration(l_dbcon, l_principal, p_expirationDate);
                Timestamp l_expirationBefore = m_expirationDate;
                // The field is updated before the commit, so later calls on this object see the
                // new value.
                m_expirationDate = p_expirationDate;

                ((ContextImpl) l_context).addEvent(new PrivateGroupChangedEventImpl(this, l_expirationBefore, m_password, l_members, l_members, l_context.getContextUser().getPrincipalID()), true);

                // Clearing the context after a successful commit is what keeps the finally block
                // from rolling back.
                l_context.commitContext();
                l_context = null;
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("PrivateGroup:321", l_ie);
        }
    }

    /**
     * Returns true for any input, including null, when no password is set; otherwise it needs an
     * exact, case-sensitive match.
     */
    public boolean validatePassword(String p_enteredPassword)
            throws BridelinException {
        return ((m_password == null) ? true : m_password.equals(p_enteredPassword));
    }

    public boolean isPasswordSet()
            throws BridelinException {
        return (m_password != null);
    }

    /**
     * Replaces the password and also gives the group a new random group key. The key is written
     * first, with retries, and the password is written only after a key update changes a row.
     */
    public void setPassword(String p_password)
            throws BridelinException {
        // Generated before the context is opened, so a failure there leaves nothing to roll back.
        String l_groupKey = createGroupKey(m_displayName, p_password);
        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin(
                        "NO_USER@PUBLIC");
                JDBCConnection l_dbcon = ((ContextImpl) l_context).
                        getBaseDBConnection();

                PrivateGroupSql l_privateGroupSql =
                        (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);

                boolean done = false;
                int l_numberOfRetries = TIMES_TO_RETRY_CREATE;
                int l_rowCount = 0;

                // retry with a fresh group key if the update does not change a row
                int l_principal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", m_principalID, l_dbcon);
                Principal[] l_members = internalGetMembers(l_dbcon);
                // Trace with a retry count of 2: if the first update changes no row, the count is
                // 2, so it drops to 1 and a new key is made. A second miss drops it to 0 with
                // another new key. On a third miss, 0 < 1 ends the loop, for three attempts in
                // total.
                while (!done) {
                    l_rowCount = l_privateGroupSql.setGroupKey(l_dbcon,
                            l_principal, l_groupKey);

                    if (l_rowCount == 1) {
                        done = true;
                    } else if (l_numberOfRetries < 1) {
                        done = true;
                    }

                    --l_numberOfRetries;
                    if (!done) {
                        l_groupKey = createGroupKey(m_displayName, p_password);
                    }
                }

                // Only a zero row count is an error; a count above 1 also ends the loop and
                // continues.
                if (l_rowCount == 0) {
                    throw new WFSSecurityException("PrivateGroup:159 Could not change PrivateGroup password");
                }

                // The in-memory password and key change only after both database writes succeed.
                l_privateGroupSql.setPassword(l_dbcon, l_principal, p_password);
                String l_passwordBefore = m_password;
                m_password = p_password;

                m_groupKey = l_groupKey;

                ((ContextImpl) l_context).addEvent(new PrivateGroupChangedEventImpl(this, m_expirationDate, l_passwordBefore, l_members, l_members, l_context.getContextUser().getPrincipalID()), true);
                // Committing here makes both writes and the queued event final together.
                l_context.commitContext();
                l_context = null;
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("PrivateGroup:101", l_ie);
        }
    }

    /**
     * Inserts a membership row stamped with the current GMT time and queues a change event whose
     * after-list is the before-list plus the new user.
     */
    public void addMember(UserBase p_user)
            throws BridelinException {
        if (p_user == null) {
            throw new WFSSecurityException("PrivateGroup:139 - null user cannot be added to a group");
        }

        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin(
                        "NO_USER@PUBLIC");
                JDBCConnection l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
                // The created-by principal is the added user itself, not the caller or the owner.
                String l_createdBy = p_user.getPrincipalID();

                PrivateGroupSql l_privateGroupSql =
                        (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);

                int l_principal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", m_principalID, l_dbcon);
                int l_memPrincipal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", p_user.getPrincipalID(), l_dbcon);
                int l_createdPrincipal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", l_createdBy, l_dbcon);

                // Taken before the insert so the event can report the list without the new member.
                Principal[] l_membersBefore = internalGetMembers(l_dbcon);
                Principal[] l_membersAfter = null;

                // The created-by internal ID equals the member's internal ID because both come
                // from the same principal ID.
                l_privateGroupSql.addMember(l_dbcon, l_principal, l_memPrincipal, ServletUtil.getGMT(), l_createdPrincipal);

                // The after-list copies the before-list and appends the user without checking for
                // duplicates, so adding an existing member lists it twice in the event.
                if (l_membersBefore != null) {
                    List l_convertedMembersBefore = Arrays.asList(l_membersBefore);
                    ArrayList l_membersAfterList = new ArrayList(l_convertedMembersBefore);
                    l_membersAfterList.add(p_user);
                    l_membersAfter = (Principal[]) l_membersAfterList.toArray(new Principal[0]);
                } else {
                    l_membersAfter = new Principal[]{p_user};
                }

                ((ContextImpl) l_context).addEvent(new PrivateGroupChangedEventImpl(this, m_expirationDate, m_password, l_membersBefore, l_membersAfter, l_context.getContextUser().getPrincipalID()), true);
                l_context.commitContext();
                l_context = null;
                // Runs only after a successful commit, so the user's cached group digest reflects
                // the stored membership.
                p_user.recalculateGroupMembershipDigest();
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("PrivateGroup:144", l_ie);
        }
    }

    /**
     * Rejects a null or empty ID before opening a context, then deletes the membership row and
     * queues an event with the member dropped from the after-list.
     */
    public void removeMember(String p_entryPrincipalID)
            throws BridelinException {
        if ((p_entryPrincipalID == null) || p_entryPrincipalID.equals("")) {
            throw new WFSSecurityException("PrivateGroup:166 - can't remove null user");
        }

        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin(
                        "NO_USER@PUBLIC");
                JDBCConnection l_dbcon = ((ContextImpl) l_context).
                        getBaseDBConnection();

                PrivateGroupSql l_privateGroupSql =
                        (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);

                int l_principal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", m_principalID, l_dbcon);
                int l_memPrincipal = PrincipalIDCache.getInternalPrincipalID(
                        "BRIDELIN_POOL", p_entryPrincipalID, l_dbcon);

                // The snapshot comes from internalGetMembers, so members whose users were deleted
                // are already missing from it.
                Principal[] l_membersBefore = internalGetMembers(l_dbcon);
                Principal[] l_membersAfter = null;
                l_privateGroupSql.removeMember(l_dbcon, l_principal, l_memPrincipal);

                if (l_membersBefore != null) {
                    List l_convertedMembersBefore = Arrays.asList(l_membersBefore);
                    ArrayList l_membersAfterList = new ArrayList(l_convertedMembersBefore);

                    // drop the removed member, matched by principal ID
                    for (int i = 0; i < l_membersAfterList.size(); ++i) {
                        if (((Principal) l_membersAfterList.get(i)).getPrincipalID().equals(p_entryPrincipalID)) {
                            l_membersAfterList.remove(i);
                            l_membersAfterList.trimToSize();
                            break;
                        }
                    }

                    // If no member matched the ID, the after-list has the same contents as the
                    // before-list.
                    l_membersAfter = (Principal[]) l_membersAfterList.toArray(new Principal[0]);
                }

                ((ContextImpl) l_context).addEvent(new PrivateGroupChangedEventImpl(this, m_expirationDate, m_password, l_membersBefore, l_membersAfter, l_context.getContextUser().getPrincipalID()), true);
                l_context.commitContext();
                l_context = null;
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("PrivateGroup:163", l_ie);
        }
    }

    /**
     * Example: a group key of abcdefgh gives the token t_abcdefgh.
     */
    public String getAccessToken() {
        return GROUP_KEY_PREFIX + "_" + m_groupKey;
    }

    /**
     * Reads the members, deletes the group through PrivateGroupSql and queues a deletion event
     * that carries every field of the group. The whole operation runs in one admin context that is
     * rolled back unless the commit is reached.
     */
    public static void deletePrivateGroup(PrivateGroup p_group)
            throws BridelinException {
        JDBCConnection l_dbcon = null;
        Context l_context = null;

        try {
            l_context = AdminUtil.getContextForAdmin(
                    "NO_USER@PUBLIC");
            l_dbcon = ((ContextImpl) l_context).getBaseDBConnection();
            // Members are read on a separate pooled connection through getMembers before the
            // delete, so the event still lists them.
            Principal[] l_members = p_group.getMembers();
            PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);
            l_privateGroupSql.deletePrivateGroup(l_dbcon, p_group);

            ((ContextImpl) l_context).addEvent(new PrivateGroupDeletedEventImpl(p_group.m_principalID, p_group.getOwnerID(), p_group.m_displayName, p_group.m_groupKey, p_group.m_shortID, p_group.m_password, p_group.m_expirationDate, l_members, l_context.getContextUser().getPrincipalID()), true);
            l_context.commitContext();
            l_context = null;
        }
        finally {
            if (l_context != null) {
                l_context.rollbackContext();
            }
        }
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a PrivateGroup even with
     * the same principal ID.
     */
    public boolean equals(Object p_obj) {
        if (this == p_obj) {
            return true;
        }

        if (p_obj == null) {
            return false;
        }

        if (p_obj.getClass() != this.getClass()) {
            return false;
        }

        PrivateGroup p_pg = (PrivateGroup) p_obj;

        try {
            // A BridelinException from either getter makes the objects unequal rather than
            // propagating.
            return p_pg.getPrincipalID().equals(getPrincipalID());
        }
        catch (BridelinException l_xe) {
            return false;
        }
    }

    /**
     * Groups equal by principal ID give 0. An object of another class always sorts as greater (1),
     * and other groups are ordered by display name ignoring case.
     */
    public int compareTo(Object p_obj) {
        if (this.equals(p_obj)) {
            return 0;
        }

        if (p_obj.getClass() != this.getClass()) {
            return 1;
        }

        PrivateGroup p_pg = (PrivateGroup) p_obj;

        try {
            return getDisplayName().compareToIgnoreCase(p_pg.getDisplayName());
        }
        catch (BridelinException l_xe) {
            return 0;
        }
    }

    /**
     * Hashes the principal ID, which matches equals; a BridelinException gives 0.
     */
    public int hashCode() {
        try {
            return getPrincipalID().hashCode();
        }
        catch (BridelinException l_xe) {
            return 0;
        }
    }

    /**
     * Returns null for global group principal IDs without querying, and also when no group
     * matches.
     */
    protected static PrivateGroup findPrivateGroupByPrincipalID(
            String p_principalID)
            throws BridelinException {
        PrivateGroup[] l_groups = null;

        if (!PrincipalManager.isGlobalGroupPrincipalID(p_principalID)) {
            l_groups = findPrivateGroupByQuery(GROUP_PRINCIPALID,
                    p_principalID);
        }

        // Only the first match is returned if the query yields several rows.
        return ((l_groups == null) ? null : l_groups[0]);
    }

    /**
     * Null when no unexpired group with an owner has that short ID.
     */
    protected static PrivateGroup findPrivateGroupByShortID(String p_shortID)
            throws BridelinException {
        PrivateGroup[] l_groups = findPrivateGroupByQuery(SHORTID, p_shortID);

        return ((l_groups == null) ? null : l_groups[0]);
    }

    /**
     * Used to resolve an access token after its prefix is removed; null when nothing matches.
     */
    protected static PrivateGroup findPrivateGroupByGroupKey(
            String p_groupKey)
            throws BridelinException {
        PrivateGroup[] l_groups = findPrivateGroupByQuery(GROUPKEY, p_groupKey);

        return ((l_groups == null) ? null : l_groups[0]);
    }

    /**
     * Returns null rather than an empty array when the owner has no groups.
     */
    protected static PrivateGroup[] findPrivateGroupsByOwner(
            String p_ownerPrincipalID)
            throws BridelinException {
        return findPrivateGroupByQuery(OWNER_PRINCIPALID, p_ownerPrincipalID);
    }

    /**
     * Uses the caller's connection and leaves it open, but it can still commit on it when expired
     * groups are deleted.
     */
    protected static PrivateGroup[] findPrivateGroupsByOwner(
            JDBCConnection p_dbcon, String p_ownerPrincipalID)
            throws BridelinException {
        return internalFindPrivateGroupByQuery(p_dbcon, OWNER_PRINCIPALID, p_ownerPrincipalID);
    }


    /**
     * Searches only among one owner's groups. The result set is closed here, but the connection
     * stays with the caller, who also receives any commit made while expired groups are removed.
     */
    private static PrivateGroup findPrivateGroupByDisplayName(
            String p_strOwnerPrincipalID, String p_strDisplayName,
            JDBCConnection p_conDB)
            throws BridelinException {
        JDBCResultSetWrapper l_rset = null;

        try {
            PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) p_conDB.
                    sqlClassLookup(m_className);

            int l_principal = PrincipalIDCache.getInternalPrincipalID(
                    "BRIDELIN_POOL", p_strOwnerPrincipalID,
                    p_conDB);
            l_rset = l_privateGroupSql.findGroupByDisplayName(p_conDB, l_principal, p_strDisplayName);

            PrivateGroup[] l_groupRet = convertGroupResults(l_rset, p_conDB, l_privateGroupSql);

            return ((l_groupRet == null) ? null : l_groupRet[0]);
        }
        finally {
            if (l_rset != null) {
                l_rset.close();
                l_rset = null;
            }
        }
    }


    /**
     * Validates the name length, rejects a duplicate name for the same owner, then inserts the row
     * with retries and returns the new group. Any BridelinException other than
     * WFSSecurityException, including the duplicate exception, is wrapped in a
     * WFSSecurityException.
     */
    protected static PrivateGroup create(UserBase p_owner,
            String p_displayName,
            String p_password, Timestamp p_expirationDate)
            throws WFSSecurityException {

        PrivateGroup l_groupCheck = null;

        // Example: a 201-character name fails here before any ID is generated.
        if ((p_displayName != null) && (p_displayName.length() > MAX_GROUP_NAME_SIZE)) {
            throw new WFSSecurityException("PrivateGroup:880 - Unable to create a private group named: " + p_displayName + " for user: " + ((p_owner != null) ? p_owner.getPrincipalID() : "owner is null") + " because the name is longer than the maximum group name size: " + MAX_GROUP_NAME_SIZE);
        }


        // Both values are random; only the retry branch replaces them.
        String l_shortID = createShortID(p_displayName);
        String l_groupKey = createGroupKey(p_displayName, p_password);
        Timestamp l_createdDate = ServletUtil.getGMT();
        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin(
                        "NO_USER@PUBLIC");
                JDBCConnection l_dbcon = ((ContextImpl) l_context).
                        getBaseDBConnection();

                PrivateGroupSql l_privateGroupSql =
                        (PrivateGroupSql) l_dbcon.sqlClassLookup(m_className);

                // Requires a non-null owner; a null owner fails here after the length check.
                l_groupCheck = findPrivateGroupByDisplayName(
                        p_owner.getPrincipalID(), p_displayName, l_dbcon);

                if (l_groupCheck != null) {
                    throw new DuplicatePrincipalException("PrivateGroup:647",
                            "Duplicate private group.");
                }

                // Computed once and kept across retries, so each attempt inserts the same group
                // principal ID with a new short ID and key.
                String l_groupPrincipalID = createGroupPrincipalID(p_owner, p_displayName);

                boolean done = false;
                int l_numberOfRetries = TIMES_TO_RETRY_CREATE;
                int l_rowCount = 0;

                // retry with a fresh short ID and group key if the insert does not create a row
                while (!done) {
                    if (XSSLog.m_bBridelinUserTrace) {
                        XSSLog.log(23,
                                "PrivateGroup:452",
                                "About to try to create a Private Group. ShortID=" + l_shortID);
                    }

                    // The internal IDs are looked up again on each pass; the inputs do not change.
                    int l_principal = PrincipalIDCache.getInternalPrincipalID(
                            "BRIDELIN_POOL",
                            l_groupPrincipalID, l_dbcon);
                    int l_owner = PrincipalIDCache.getInternalPrincipalID(
                            "BRIDELIN_POOL",
                            p_owner.getPrincipalID(), l_dbcon);
                    l_rowCount = l_privateGroupSql.create(l_dbcon, l_shortID,
                            l_principal, p_displayName, l_owner,
                            l_createdDate, p_password, l_groupKey, p_expirationDate);

                    // Same count as in setPassword: at most three inserts, and new values are made
                    // only when another attempt will follow.
                    if (l_rowCount == 1) {
                        done = true;
                    } else if (l_numberOfRetries < 1) {
                        done = true;
                    } else {
                        l_shortID = createShortID(p_displayName);
                        l_groupKey = createGroupKey(p_displayName, p_password);
                    }

                    --l_numberOfRetries;
                }

                if (XSSLog.m_bBridelinUserTrace) {
                    XSSLog.log(23,
                            "PrivateGroup:474",
                            "Successfully created Private Group " + l_groupPrincipalID);
                }

                // The created event is queued before the row count is checked. If the check fails,
                // the throw leaves the context set, so the finally block rolls it back.
                PrivateGroup l_group = new PrivateGroup(l_shortID,
                        l_groupPrincipalID, p_displayName,
                        p_owner, l_createdDate, p_password, l_groupKey, p_expirationDate);
                ((ContextImpl) l_context).addEvent(new PrivateGroupCreatedEventImpl(l_group, l_context.getContextUser().getPrincipalID()), true);
                if (l_rowCount != 1) {
                    throw new WFSSecurityException(
                            "PrivateGroup:159 Could not create DB row when creating Private Group");
                }
                l_context.commitContext();
                l_context = null;
                return l_group;
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (InternalException l_pe) {
            throw new WFSSecurityException("PrivateGroup:448", l_pe);
        }
        catch (BridelinException l_xe) {
            // Keeps WFSSecurityException as thrown and wraps every other BridelinException.
            if (l_xe instanceof WFSSecurityException) {
                throw (WFSSecurityException) l_xe;
            }
            throw new WFSSecurityException("PrivateGroup:453", l_xe);
        }
    }


    /**
     * Matches the prefix anywhere in the string, not only at the start; a null argument throws a
     * NullPointerException.
     */
    protected static boolean isPrivateGroupPrincipalID(String p_principalID) {
        return p_principalID.indexOf(PRIVATE_GROUP_PID_PREFIX) >= 0;
    }


    /**
     * Stores the values as given; only create and convertGroupResults call it in the shown code.
     */
    protected PrivateGroup(String p_groupShortID,
            String p_groupPrincipalID,
            String p_groupName,
            UserBase p_owner,
            Timestamp p_createdDate,
            String p_password,
            String p_groupKey, Timestamp p_expirationDate)
            throws BridelinException {
        m_displayName = p_groupName;
        m_owner = p_owner;
        m_shortID = p_groupShortID;
        m_principalID = p_groupPrincipalID;
        m_createdDate = p_createdDate;
        m_password = p_password;
        m_groupKey = p_groupKey;
        m_expirationDate = p_expirationDate;
    }


    /**
     * The name argument is ignored; the ID is SHORT_ID_SIZE URL-safe random characters.
     */
    private static String createShortID(String p_groupName) {
        String l_shortID = RandomUtil.generateURLSafeRandomID(SHORT_ID_SIZE);
        
        return l_shortID;
    }


    /**
     * Produces GROUP_KEY_SIZE URL-safe random characters, so a new key can differ from the old one
     * even when the same password is set again.
     */
    private static String createGroupKey(String p_name, String p_password) {
        // The key is random; name and password are not used.
        String l_groupKey = RandomUtil.generateURLSafeRandomID(GROUP_KEY_SIZE);
        
        return l_groupKey;
    }


    /**
     * Example: a sequence value of 42 and owner ID u1 give XY_PG_42:u1. The sequence makes the ID
     * unique even for equal group names.
     */
    private static String createGroupPrincipalID(UserBase p_owner,
            String p_groupName)
            throws InternalException {
        return PRIVATE_GROUP_PID_PREFIX + SequenceGenerator.getNextval(
                "xy_private_groups") + ":" + p_owner.getPrincipalID();
    }


    /**
     * Runs one lookup on the given column and returns the unexpired groups that have an owner, or
     * null. It closes only its result set.
     */
    private static PrivateGroup[] internalFindPrivateGroupByQuery(
            JDBCConnection p_dbcon, String p_columnName, String p_searchString)
            throws BridelinException {

        JDBCResultSetWrapper l_rset = null;
        boolean l_isIntColumn = columnIsInt(p_columnName);

        try {
            PrivateGroupSql l_privateGroupSql = (PrivateGroupSql) p_dbcon.sqlClassLookup(m_className);

            int l_principal = -1;
            String l_searchString = p_searchString;
            // Principal columns are searched by internal integer ID with a null string; text
            // columns pass the string with the ID left at -1.
            if (l_isIntColumn) {
                l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_searchString, p_dbcon);
                l_searchString = null;
            }

            // An unknown column name has already thrown in columnIsInt before any SQL runs.
            l_rset = l_privateGroupSql.findGroup(p_dbcon, p_columnName, l_searchString, l_principal);

            PrivateGroup[] l_groupRet = convertGroupResults(l_rset, p_dbcon, l_privateGroupSql);

            return l_groupRet;
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("PrivateGroup:430 - database error finding private group", l_ie);
        }
        catch (BridelinException l_xe) {
            if (l_xe instanceof WFSSecurityException) {
                throw (WFSSecurityException) l_xe;
            }
            throw new WFSSecurityException("PrivateGroup:440", l_xe);
        }
        finally {
            if (l_rset != null) {
                l_rset.close();
            }
        }
    }


    /**
     * Wraps internalFindPrivateGroupByQuery with its own pooled connection.
     */
    private static PrivateGroup[] findPrivateGroupByQuery(String p_columnName,
            String p_searchString)
            throws BridelinException {
        JDBCConnection l_dbcon = null;
        PrivateGroup[] l_return = null;

        try {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            l_return = internalFindPrivateGroupByQuery(l_dbcon, p_columnName, p_searchString);
            // On success the connection goes back unrolled; the field is then cleared so the
            // finally block skips the rollback path.
            JDBCConnectionPool.returnConnection(l_dbcon);
            l_dbcon = null;
        }
        finally {
            // On failure the connection is rolled back, ignoring SQLException, and returned to the
            // pool.
            if (l_dbcon != null) {
                try {
                    l_dbcon.rollback();
                }
                catch (SQLException l_sqe2) { }
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }

        return l_return;
    }


    /**
     * Returns true for the two principal ID columns, false for the short ID and group key columns,
     * and throws for anything else.
     */
    private static boolean columnIsInt(String p_strColumnName)
            throws BridelinException {
        boolean l_isIntColumn = false;

        // inspect the column name and determine if it yields an int value.
        // valid columns can be GROUP_PRINCIPAL_ID, OWNER_PRINCIPAL_ID, GROUP_KEY
        // SHORT_ID
        if (p_strColumnName.equals(SHORTID) || p_strColumnName.equals(GROUPKEY)) {
            l_isIntColumn = false;
        } else if (p_strColumnName.equals(GROUP_PRINCIPALID) || p_strColumnName.equals(OWNER_PRINCIPALID)) {
            l_isIntColumn = true;
        } else {
            throw new WFSSecurityException(
                    "PrivateGroup:400 Bad Column Name in PrivateGroup search");
        }

        return l_isIntColumn;
    }


    /**
     * Turns result rows into groups. Expired groups are deleted and committed on the given
     * connection, and groups whose owner principal ID is null are skipped. Returns null when no
     * group remains.
     */
    private static PrivateGroup[] convertGroupResults(
            JDBCResultSetWrapper p_setGroups,
            JDBCConnection p_conDB, PrivateGroupSql p_privateGroupSql)
            throws BridelinException {

        ArrayList l_groupList = new ArrayList();
        Vector l_expiredGroups = new Vector();
        PrivateGroup l_group = null;

        while (p_setGroups.next()) {
            // Columns by position: 1 short ID, 2 group internal ID, 3 name, 4 owner internal ID, 5
            // created date, 6 password, 7 group key, 8 expiration.
            Timestamp l_expiration = p_setGroups.getTimestamp(8);
            l_group = new PrivateGroup(p_setGroups.getString(1),
                    PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", p_setGroups.getInt(2), p_conDB),
                    p_setGroups.getString(3),
                    (UserBase) PrincipalManager.findPrincipal(
                    PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", p_setGroups.getInt(4), p_conDB)),
                    p_setGroups.getTimestamp(5), p_setGroups.getString(6),
                    p_setGroups.getString(7), l_expiration);

            // Expiration is compared with the current GMT time; a null expiration never expires.
            if ((l_expiration != null) && (l_expiration.before(ServletUtil.getGMT()))) {
                l_expiredGroups.add(l_group);
            } else {
                // Expired groups are queued for deletion before this owner check, so an expired
                // group is deleted even if its owner is missing.
                if (l_group.getOwnerID() == null) {
                    // skip groups whose owner could not be found
                    continue;
                }
                l_groupList.add(l_group);
            }
        }

        // delete the expired groups
        try {
            // The expired groups are removed from the front of the list one at a time until none
            // remain.
            while (l_expiredGroups.size() > 0) {
                l_group = (PrivateGroup) l_expiredGroups.remove(0);
                p_privateGroupSql.deletePrivateGroup(p_conDB, l_group);
            }
            // Commits even when nothing was deleted, which also commits any earlier work on the
            // same connection.
            p_conDB.commit();
        }
        catch (SQLException l_sqe) {
            if (p_conDB != null) {
                try {
                    p_conDB.rollback();
                }
                catch (Exception l_e) {
                }
            }
            throw new InternalException("PrivateGroup:709", l_sqe);
        }

        // An empty list becomes null, which the find methods rely on for their null result.
        if (l_groupList.isEmpty()) {
            return null;
        }

        PrivateGroup[] l_privateGroups = new PrivateGroup[l_groupList.size()];
        l_privateGroups = (PrivateGroup[]) l_groupList.toArray(l_privateGroups);
        return l_privateGroups;
    }


    /**
     * Resolves each member row to a user and returns the users found. Rows whose user no longer
     * exists are deleted, and the deletion is committed on the given connection.
     */
    private Principal[] internalGetMembers(JDBCConnection p_dbcon)
            throws BridelinException {
        JDBCResultSetWrapper l_rset = null;
        Collection l_users = new ArrayList();

        try {
            PrivateGroupSql l_privateGroupSql =
                    (PrivateGroupSql) p_dbcon.sqlClassLookup(m_className);

            int l_principal = PrincipalIDCache.getInternalPrincipalID(
                    "BRIDELIN_POOL", m_principalID, p_dbcon);
            l_rset = l_privateGroupSql.getMembers(p_dbcon, l_principal);

            // Tracks whether any row was deleted, so a commit happens only when something changed.
            boolean l_needToCommit = false;

            // member rows may refer to users that no longer exist; those rows are removed
            while (l_rset.next()) {
                Object l_user = PrincipalManager.findUser(
                        PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(1), p_dbcon));

                if (l_user == null) {
                    // The user has been deleted - remove the entry
                    l_privateGroupSql.removeMember(p_dbcon, l_principal, l_rset.getInt(1));
                    l_needToCommit = true;
                    continue;
                }

                l_users.add(l_user);
            }

            // A commit failure is wrapped, and then wrapped again as WFSSecurityException by the
            // outer catch.
            if (l_needToCommit) {
                try {
                    p_dbcon.commit();
                }
                catch (Exception l_e) {
                    throw new InternalException("PrivateGroup:1213", l_e);
                }
            }
        }
        catch (InternalException l_ie) {
            throw new WFSSecurityException("PrivateGroup:101", l_ie);
        }
        finally {
            // Only the result set is closed; the connection belongs to the caller.
            cleanUpConnection(l_rset, null);
        }

        return (Principal[]) l_users.toArray(new Principal[0]);
    }


    /**
     * Closes the result set and returns the connection when each is non-null, ignoring an
     * InternalException from either step.
     */
    private void cleanUpConnection(JDBCResultSetWrapper p_rset,
            JDBCConnection p_dbcon) {
        try {
            if (p_rset != null) {
                p_rset.close();
            }

            if (p_dbcon != null) {
                JDBCConnectionPool.returnConnection(p_dbcon);
            }
        }
        catch (InternalException l_ie) {
        }
    }
    static {
        // Registers this class's header string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/api/PrivateGroup.java,v 51.20 2007/03/02 23:33:01 devuser Exp $");
    }
}
