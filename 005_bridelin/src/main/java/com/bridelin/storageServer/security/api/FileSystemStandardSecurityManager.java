package com.bridelin.storageServer.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.roles.AbilityImpl;

/**
 * Simplest implementation of a FileSystemSecurityManager.  This is designed
 * to work with the standard Security Classes (ACLs, FileSystemStandardSecurityManager,
 * etc).  
 */
public class FileSystemStandardSecurityManager implements FileSystemSecurityManager6
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/api/FileSystemStandardSecurityManager.java#59 $");
    }
    
    /**
     * Cached instance of the Singleton.
     */
    private static FileSystemStandardSecurityManager m_cachedInstance;
    
    /**
     * Default Constructor.  Maintains Singleton Pattern for this class.
     */
    public FileSystemStandardSecurityManager() {
        // SINGLETON PATTERN BEGIN
        // The first instance created becomes the cached singleton, so
        // that getInstance() returns it.
        synchronized(FileSystemStandardSecurityManager.class) {
            // Only the first construction sets the cached instance. Later `new` calls create
            // separate objects that getInstance never returns.
            if (m_cachedInstance == null) {
                m_cachedInstance = this;
            }
        }
        // SINGLETON PATTERN END
    }

    /**
     * Accessor to the Singleton instance of this class.  
     * @return The Singleton instance of this class.
     */
    public static synchronized FileSystemStandardSecurityManager getInstance() {
        if (m_cachedInstance == null) {
            m_cachedInstance = new FileSystemStandardSecurityManager();
        }
        return m_cachedInstance;
    }

    /**
     * This checks if the entry is readable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryReadable(FileSystemEntry p_entry) throws BridelinException
    {
        // The single-argument checks look only at the accessing user's bits and ownership. They
        // never consult ACLs, unlike the two-argument forms.
        if (p_entry.isUserReadable())   // covers Public Principal
            return true;
        else
            return isEntryOwner(p_entry);
    }
    
    /** 
     * This checks if the specified principal can read this entry.  This checks
     * from the perspective of entry.getCurrentContext.
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryReadable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException {
        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        // UserReadable allows Public Principal readability
        if (isContextUser(p_entry, p_principal)) {
            // The user bits count only when the principal is the entry's accessing user. For any
            // other principal, these bits are skipped and only ownership and ACLs apply.
            if (p_entry.isUserReadable()) {
                return true;
            }
        }
        
        // OWNER Check
        if (isEntryOwner(p_entry, p_principal)) {
            // For read, permission, child-inherit-read and child-inherit-permission, ownership
            // alone grants access. For write and delete, the owner bit must also be set.
            return true;
        }

        // Look for an ACL.  Default deny for this case.
        return aclPermits(PERMISSION_READABLE, p_entry, p_principal);
    }
    
    /**
     * This checks if the entry is writable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryWriteable(FileSystemEntry p_entry) throws BridelinException {

        //
        // UserWriteable bit
        //
        
        // Entry specific writeable flag
        if (p_entry.isUserWriteable()) {
            return true;
        }

        //
        // OwnerWriteable bit
        // 
        if (p_entry.isOwnerWriteable()) {
            // When the owner-writeable bit is set, the answer is decided by ownership alone. When
            // it is clear, even the owner is refused here, because this form never consults ACLs.
            return isEntryOwner(p_entry);
        }

        return false;
    }
    
    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryWriteable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException {
        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific writeable flag
            if (p_entry.isUserWriteable()) {
                return true;
            }
        }

        // OWNER Check
        if (isEntryOwner(p_entry, p_principal)) {
            // Check to see if the owner can write to it.
            if (p_entry.isOwnerWriteable()) {
                // An owner whose owner-writeable bit is clear still falls through to the ACL check
                // and may be granted access there.
                return true;
            }
        }

        // Look for an ACL
        return aclPermits(PERMISSION_WRITEABLE, p_entry, p_principal);
    }

    /**
     * This checks if the entry is deletable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryDeleteable(FileSystemEntry p_entry) throws BridelinException {

        //
        // UserDeleteable bit
        //
        
        if (p_entry.isUserDeleteable()) {
            return true;
        }

        //
        // OwnerDeleteable bit
        //

        if (p_entry.isOwnerDeleteable()) {
            // This follows the same rule as write: with the owner bit set, only the owner passes,
            // and with it clear, the answer is false.
            return isEntryOwner(p_entry);
        }

        // Default deny
        return false;
    }

    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryDeleteable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException {

        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific deleteable flag
            if (p_entry.isUserDeleteable()) {
                return true;
            }
        }

        // OWNER Check
        if (isEntryOwner(p_entry, p_principal)) {
            // Check to see if the owner can delete it.
            if (p_entry.isOwnerDeleteable()) {
                return true;
            }
        }

        // Look for an ACL
        return aclPermits(PERMISSION_DELETEABLE, p_entry, p_principal);
    }

    /**
     * This checks if the entry is permissionable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryPermissionable(FileSystemEntry p_entry) throws BridelinException {

        if (p_entry.isUserPermissionable()) {
            return true;
        }
        // Permissionable has no owner bit, so the owner can always change permissions.
        return isEntryOwner(p_entry);
    }

    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryPermissionable(FileSystemEntry p_entry, Principal p_principal) throws BridelinException {

        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific permissionable flag
            if (p_entry.isUserPermissionable()) {
                return true;
            }
        }

        // First check Owner
        if (isEntryOwner(p_entry, p_principal)) {
            return true;
        }

        // Look for an ACL
        return aclPermits(PERMISSION_PERMISSIONABLE, p_entry, p_principal);
    }

    /**
     * This checks if the entry is readable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritReadable(FileSystemDirectory p_entry) throws BridelinException {
        if (p_entry.isUserChildInheritReadable()) {
            return true;
        }
        return isEntryOwner(p_entry);
    }

    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritReadable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException {

        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific child readable flag
            if (p_entry.isUserChildInheritReadable()) {
                return true;
            }
        }

        // Check Owner
        if (isEntryOwner(p_entry, p_principal)) {
            return true;
        }

        // Look for an ACL
        return aclPermits(PERMISSION_CHILD_INHERIT_READABLE, p_entry, p_principal);
    }
    
    /**
     * This checks if the entry is writable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritWriteable(FileSystemDirectory p_entry) throws BridelinException {
        // Entry specific writeable flag
        // Check USER flag
        if (p_entry.isUserChildInheritWriteable()) {
            return true;
        }
        
        // Check OWNER flag
        if (p_entry.isOwnerChildInheritWriteable()) {
            // This follows the same rule as write, applied to the child-inherit bits.
            return isEntryOwner(p_entry);
        }
        return false;
    }
    
    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritWriteable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException {

        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific writeable flag
            if (p_entry.isUserChildInheritWriteable()) {
                return true;
            }
        }

        // OWNER Check
        if (isEntryOwner(p_entry, p_principal)) {
            // Check to see if the owner can write to it.
            if (p_entry.isOwnerChildInheritWriteable()) {
                return true;
            }                    
        }

        // Look for an ACL
        return aclPermits(PERMISSION_CHILD_INHERIT_WRITEABLE, p_entry, p_principal);
    }

    /**
     * This checks if the entry is deletable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritDeleteable(FileSystemDirectory p_entry ) throws BridelinException {
        // Entry specific deleteable flag
        if (p_entry.isUserChildInheritDeleteable()) {
            return true;
        }

        if (p_entry.isOwnerChildInheritDeleteable()) {
            // This follows the same rule as delete, applied to the child-inherit bits.
            return isEntryOwner(p_entry);
        }
        
        // Default deny
        return false;
    }

    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritDeleteable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException {

        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific flag
            if (p_entry.isUserChildInheritDeleteable()) {
                return true;
            }
        }

        // OWNER Check
        if (isEntryOwner(p_entry, p_principal)) {
            // Check to see if the owner can delete it.
            if (p_entry.isOwnerChildInheritDeleteable()) {
                return true;
            }                    
        }

        // Look for an ACL
        return aclPermits(PERMISSION_CHILD_INHERIT_DELETEABLE, p_entry, p_principal);
    }

    /**
     * This checks if the entry is permissionable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritPermissionable(FileSystemDirectory p_entry) throws BridelinException {
        if (p_entry.isUserChildInheritPermissionable()) {
            return true;
        }
        return isEntryOwner(p_entry);
    }

    /**
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryChildInheritPermissionable(FileSystemDirectory p_entry, Principal p_principal) throws BridelinException {

        // The logic here will be:
        // 
        // 1) Is principal the contexts User?  User:permission bits
        // 2) OWNER
        // 3) ACLs

        if (isContextUser(p_entry, p_principal)) {
            // Entry specific flag
            if (p_entry.isUserChildInheritPermissionable()) {
                return true;
            }
        }

        if (isEntryOwner(p_entry, p_principal)) {
            return true;
        }

        // Look for an ACL
        return aclPermits(PERMISSION_CHILD_INHERIT_PERMISSIONABLE, p_entry, p_principal);
    }

    //
    // Owner checks
    //

    /**
     * This checks if the context user is the owner of this entry - so it is from
     * the context of entry.getCurrentContext()
     * The result is kept in the entry's security cache.
     */
    @Override
    public boolean isEntryOwner(FileSystemEntry p_entry) throws BridelinException {
        // The security cache is shared per entry, and slot 1 holds the owner answer for the
        // accessing user. A null slot means the answer has not been computed yet. Once TRUE or
        // FALSE is stored, later calls skip the principal ID lookup entirely, so a change of owner
        // or accessing user is not seen through this cache.
        Boolean[] l_secCache = ((DirectoryEntry) p_entry).readSecCache();
        Boolean l_owner = l_secCache[1];
        if (l_owner == null ) {
            int l_ownerInternalID = ((DirectoryEntry)p_entry).getOwnerInternalID();
            int l_userInternalID = PrincipalIDCache.getInternalPrincipalID(((DirectoryEntry)p_entry).getDocstoreName(), p_entry.getAccessingUser(), ((DirectoryEntry)p_entry).getContextImpl());
            // Ownership is decided by comparing internal numeric IDs resolved within the entry's
            // docstore, not by comparing principal ID strings.
            if  (l_ownerInternalID == l_userInternalID) {
                l_owner = Boolean.TRUE;
            } else {
                l_owner = Boolean.FALSE;
            }
            // The answer is stored back into the cache array that readSecCache returned. This only
            // persists if that array is the entry's own cache and not a copy.
            l_secCache[1] = l_owner;
        }
        return l_owner;
    }
    
    /**
     * This checks if the specified principal is the owner of this entry.
     */
    @Override
    public boolean isEntryOwner(FileSystemEntry p_entry, Principal p_principal) throws BridelinException {
        // Unlike the single-argument form, this check is never cached, because the answer depends
        // on the principal passed in.
        int l_ownerInternalID = ((DirectoryEntry)p_entry).getOwnerInternalID();
        int l_userInternalID = PrincipalIDCache.getInternalPrincipalID(((DirectoryEntry)p_entry).getDocstoreName(), p_principal, ((DirectoryEntry)p_entry).getContextImpl());
        return (l_ownerInternalID == l_userInternalID);
    }
    
    
    /**
     * This checks if the entry's lock is unlockable for the accessing user - so it is from
     * the context of entry.getCurrentContext()
     * @see com.bridelin.storageServer.api.FileSystemEntry#getAccessingUser
     */
    @Override
    public boolean isEntryUnlocked(FileSystemEntry p_entry) throws BridelinException {
        // Check for existing locks
        boolean l_isLocked = p_entry.hasExistingLocks();
        // Entries with no locks are always unlocked. Only locked entries need the context to
        // decide whether this user can unlock them.
        if (!l_isLocked) {
            return true;
        }
        return ((DirectoryEntry) p_entry).getContextImpl().canUnlock(p_entry);
    }
        
    /**
     * This checks if there are resources for the context user to perform their action.
     * For example, a user may have reached their limit of transfering files as
     * implemented via bandwidth control.
     */
    @Override
    public boolean verifyBandwidth(VirtualServer p_virtualServer, String p_directory, Context p_context) throws BridelinException {
        // This assumes every Context passed here is a ContextImpl. Any other implementation fails
        // the cast.
        ContextImpl l_contextImpl = (ContextImpl) p_context;
        return l_contextImpl.isBandwidthAvailable(p_virtualServer, p_directory);
    }

    /**
     * This checks if the specified user matches the user that the given context represents,
     * either directly or through membership in a group that is the context user.
     */
    @Override
    public boolean doesUserMatchContext(UserBase p_user, Context p_context) throws BridelinException {
        UserBase l_contextUser = p_context.getContextUser();
        // A direct match with the context user succeeds before any group lookup, which avoids a
        // membership query in the common case.
        if (l_contextUser.equals(p_user)) {
            return true;
        }
        
        // for each group in an users list
        // check to see if the group principal matches the
        // context user
        try {
            String[] l_groups = PrincipalManager.getGroupMembership(p_user);
            for (int i=0; i<l_groups.length; i++) {
                // The context user may itself be a group. A user matches when one of its groups
                // has that group's principal ID.
                if (l_groups[i].equals(l_contextUser.getPrincipalID())) {
                    return true;
                }
            }
        } catch (BridelinException l_xe) {
            // StorageServerException is rethrown unchanged so callers keep its details. Any other
            // BridelinException is wrapped together with the context.
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException)l_xe;
            } else {
                throw new StorageServerException("FileSystemStandardSecurityManager:34", l_xe, p_context);
            }
        }
        
        return false;
    }

    /**
     * @see com.bridelin.storageServer.security.api.FileSystemSecurityManager4#isAdminSecurityManager
     */
    @Override
    public boolean isAdminSecurityManager() throws BridelinException {
        return false;
    }
    
    //
    // SANDBOX METHODS
    //
    /**
     * @see com.bridelin.storageServer.security.api.FileSystemSecurityManager4#hasAbility
     */
    @Override
    public boolean hasAbility(Ability p_ability, Context p_context) throws BridelinException {
        // A null ability is never granted, and it is rejected before the context user is looked
        // up.
        if (p_ability == null) {
            return false;
        }
        return AbilityImpl.hasAbility(p_context.getContextUser(), p_ability, p_context);
    }
    
    /**
     * @see com.bridelin.storageServer.security.api.FileSystemSecurityManager4#hasAbility
     */
    @Override
    public boolean hasAbility(Principal p_principal, Ability p_ability, Context p_context) throws BridelinException {
        if (p_ability == null) {
            return false;
        }
        // A null principal is never granted an ability.
        if (p_principal == null) {
            return false;
        }
        return AbilityImpl.hasAbility(p_principal, p_ability, p_context);
    }
    
    /**
     * @see com.bridelin.storageServer.security.api.FileSystemSecurityManager6#canSearchFromDirectory
     */
    @Override
    public boolean canSearchFromDirectory(FileSystemDirectory p_directory, Context p_context) throws BridelinException {
        // Only the directory's name is matched against the configured locations, so the configured
        // values must be written in the same form that getName returns.
        return canSearchFromDirectory(p_directory.getName(), p_context);
    }
    
    /**
     * This always answers false, so read checks are taken as given by the methods above.
     */
    public boolean isEntryReadableAugmented() {
        return false;
    }

    private boolean canSearchFromDirectory(String p_path, Context p_context) throws InternalException {
        // Check for the feature off scenario directly so that we don't have to 
        // invoke sanitizePath() or query Parameters for list of paths.
        int l_limitedPrincipal = Parameters.getLimitSearchPrincipal();
        // A limit-search value of 0 turns the feature off, and the path is not inspected at all.
        // Value 1 blocks search from a listed path for everyone. Value 2 blocks it only for the
        // unauthenticated principal. Any other value throws only when a path actually matches, so
        // a bad setting can go unnoticed until it does.
        if (l_limitedPrincipal == 0) return true;
        // Convert an empty string to "/" and strip invalid trailing slash
        p_path = sanitizePath(p_path);
        // Now do our comparison
        String[] l_limitedPaths = Parameters.getLimitSearchLocations();
        for (String l_limitedPath : l_limitedPaths) {
            // Same goes for the configured path
            l_limitedPath = sanitizePath(l_limitedPath);
            if (p_path.equals(l_limitedPath)) {
                if (l_limitedPrincipal == 1) {
                    return false;
                } else if (l_limitedPrincipal == 2) {
                    // We're the match and the config flag is set. Are they authenticated?
                    if (p_context.getContextUser().getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    // An unrecognized setting fails loudly instead of quietly allowing or denying
                    // the search.
                    throw new InternalException(ParameterMaster.LIMIT_SEARCH_PRINCIPAL.getName() + " is set to an unrecognized value (" + l_limitedPrincipal + ")");
                }
            }
        }
        // Paths not in the configured list are always searchable. Only an exact match of the
        // normalized path is limited, so subdirectories of a listed path are not restricted.
        return true;
    }
    
    /**
     * Convert an empty string to "/" and strip invalid trailing slash
     */
    private static String sanitizePath(String p_path) {
        // An empty path means the root, and the root keeps its single slash when trailing slashes
        // are stripped.
        if ("".equals(p_path)) p_path = "/";
        p_path = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_path);
        return p_path;
    }
    
    
    //
    // INTERNAL METHOD BEGIN: ACL Checks
    //
    private boolean isContextUser(FileSystemEntry p_entry, Principal p_principal) throws BridelinException {
        // Both IDs are resolved the same way against the same docstore and context. Two principals
        // therefore count as the same user exactly when their internal IDs match.
        int l_principalInternalID = PrincipalIDCache.getInternalPrincipalID(((DirectoryEntry)p_entry).getDocstoreName(), p_principal, ((DirectoryEntry)p_entry).getContextImpl());
        int l_contextUserInternalID = PrincipalIDCache.getInternalPrincipalID(((DirectoryEntry)p_entry).getDocstoreName(), p_entry.getAccessingUser(), ((DirectoryEntry)p_entry).getContextImpl());
        return (l_principalInternalID == l_contextUserInternalID);
    }

    /**
     * These codes are the only values grantsPermission understands. Codes 0 to 3 apply to any
     * entry, and 4 to 7 apply only to directory ACEs. Renumbering them changes which switch in
     * grantsPermission handles a code.
     */
    static final int PERMISSION_READABLE                = 0;
    static final int PERMISSION_WRITEABLE               = 1;
    static final int PERMISSION_DELETEABLE              = 2;
    static final int PERMISSION_PERMISSIONABLE          = 3;
    static final int PERMISSION_CHILD_INHERIT_READABLE  = 4;
    static final int PERMISSION_CHILD_INHERIT_WRITEABLE = 5;
    static final int PERMISSION_CHILD_INHERIT_DELETEABLE = 6;
    static final int PERMISSION_CHILD_INHERIT_PERMISSIONABLE = 7;
    
    /**
     * This performs a general ACL check for a given entry.  It does not take into account
     * the original file permission bits found on the entries itself - so you shouldn't
     * just call anything here without checking the basic permission bits.  Also, the
     * security cache is not called at this time.
     * @param p_permission The permission to check
     * @param p_entry The entry to check
     * @param p_principal The principal to check
     * @return True if the ACL permits this permission for the specified principal.
     * @throws BridelinException
     */
    private boolean aclPermits(int p_permission, FileSystemEntry p_entry, Principal p_principal) throws BridelinException {
        DirectoryEntry l_entry = (DirectoryEntry) p_entry;
        AccessControlEntry l_ace = null;
        String l_principalID = null;
        // A null principal is checked as the no-user public principal. This principal is not the
        // unauthenticated ID, so it still reaches the authenticated-public lookup below.
        if (p_principal == null) {
            l_principalID = "NO_USER@PUBLIC";
        } else {
            l_principalID = p_principal.getPrincipalID();
        }
        
        // Root View Permissions
        if (l_entry instanceof RootDirectory) {
                // this is the root directory - only the READABLE permission
                // is of interest, governed by the root view state
                if (p_permission == PERMISSION_READABLE) {
                    if (l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
                        // true if the value is 1
                        return Parameters.getRootViewState() == 1;
                    } else {
                        // any principal other than unauth will look at root view state, if its 0,
                        // then always return false here
                        return Parameters.getRootViewState() != 0;
                    } // end if
                } else {
                    return false;
                } // end if
        } // end if

        //
        // Get ACE for principal ID
        //
        l_ace = l_entry.findPrincipalAccessControlEntry(l_principalID);
        
        if (grantsPermission(p_permission, l_ace)) {
            return true;
        }
            
        //
        // Default User (ALL_PRINCIPALS@PUBLIC)
        //
        // The Default User is checked before the Public Principal
        l_ace =  l_entry.findPrincipalAccessControlEntry("ALL_PRINCIPALS@PUBLIC");

        if (grantsPermission(p_permission, l_ace)) {
            return true;
        }
        
        //
        // Now look for Public Principal
        //
        if (!l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
            l_ace =  l_entry.findPrincipalAccessControlEntry("AUTHENTICATED@PUBLIC");
            if (grantsPermission(p_permission, l_ace)) {
                return true;
            }
        }

        //
        // check for group permissions
        //
        if (p_principal instanceof UserBase) {
            String l_strSuperPrincipalID = Parameters.getSuperUserGroupPrincipalID();
    
            UserBase l_user = (UserBase)p_principal;
            String[] l_groups = PrincipalManager.getGroupMembership(l_user);
            for (int i=0; i<l_groups.length; i++) {
                String l_group = l_groups[i];
                // Membership in the configured superuser group grants every ACL-checked
                // permission, even before the group's own ACE is looked at.
                if (l_group.equals(l_strSuperPrincipalID)) {
                    return true;
                }
                // look for an ace for the group
                l_ace = l_entry.findPrincipalAccessControlEntry(l_group);
                if (grantsPermission(p_permission, l_ace)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Check to see if the permission is allowed at the ACE level
     * @param p_permission The permission to check
     * @param p_ace The ACE for the specified principal/permission
     * @return True if the p_ace grants permission for p_permission
     */
    private boolean grantsPermission(int p_permission, AccessControlEntry p_ace)  {
        // Only the four entry-level permissions (0 to 3) are answered here, for any ACE type. The
        // child-inherit permissions (4 to 7) fall through to the directory-only switch below. If
        // no ACE was found for a principal, this dereferences whatever
        // findPrincipalAccessControlEntry returned, so the order and number of lookups in
        // aclPermits decide how often that happens.
        switch(p_permission) {
            case PERMISSION_READABLE:
                return p_ace.isReadable();
            case PERMISSION_WRITEABLE:
                return p_ace.isWriteable();
            case PERMISSION_DELETEABLE:
                return p_ace.isDeleteable();
            case PERMISSION_PERMISSIONABLE:
                return p_ace.isPermissionable();
            default:;
        }
        // Child-inherit permissions exist only on directory ACEs. A plain AccessControlEntry
        // always yields false for codes 4 to 7, as does any unknown code.
        if (p_ace instanceof DirectoryAccessControlEntry) {
            DirectoryAccessControlEntry l_dace = (DirectoryAccessControlEntry) p_ace;
            switch(p_permission) {
                case PERMISSION_CHILD_INHERIT_READABLE:
                    return l_dace.isChildInheritReadable();
                case PERMISSION_CHILD_INHERIT_WRITEABLE:
                    return l_dace.isChildInheritWriteable();
                case PERMISSION_CHILD_INHERIT_DELETEABLE:
                    return l_dace.isChildInheritDeleteable();
                case PERMISSION_CHILD_INHERIT_PERMISSIONABLE:
                    return l_dace.isChildInheritPermissionable();
                default: return false;
            }
        }
        return false;
    }
    //
    // INTERNAL METHOD END: ACL Checks
    //

}
