package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.roles.AbilityImpl;

/**
 * Administrator Security. This security manager grants the context user
 * every permission and every ability.
 *
 */
public final class FileSystemAdminSecurityManager implements FileSystemSecurityManager6
{
    static {
        // Registers this class's version string once, when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/security/api/FileSystemAdminSecurityManager.java#49 $");
    };


    /**
     * Constructor
     * The first instance created becomes the cached instance returned by
     * {@link #getInstance()}.
     */
    public FileSystemAdminSecurityManager()
    {
        // Locks the class object, the same monitor as the static synchronized getInstance, so the
        // constructor and getInstance cannot both set the cache at once.
        synchronized (FileSystemAdminSecurityManager.class) {
            // Only the first instance is kept; later instances work the same way but never replace
            // the cached one.
            if (m_cachedInstance == null)
            {
                m_cachedInstance = this;
            }
        }
    }

    private static FileSystemAdminSecurityManager m_cachedInstance = null;

    /**
     * Returns the first instance ever built, whether it came from here or from a direct
     * constructor call.
     */
    public static synchronized FileSystemAdminSecurityManager getInstance()
    {
        if (m_cachedInstance == null)
        {
            m_cachedInstance = new FileSystemAdminSecurityManager();
        }
        
        return m_cachedInstance;
    }



    // FileSystemSecurityManager6
    // Methods taking a Principal return the same values as the default Security Manager

    /**
     * This method implements a method in FileSystemSecurityManager6
     * and returns a boolean signifying if a FileSystemEntry can be read by this
     * security manager. 
     * In this case this method will always return true for an
     * administrator
     *
     * @param entry The File System Entry to check
     * @return true if the FileSystemEntry is readable by this security manager
     * @throws BridelinException
     */
    public boolean isEntryReadable(FileSystemEntry entry) throws BridelinException
    {
        // The one-argument checks answer for the context user, who is treated as an administrator
        // and so is always allowed.
        return true;
    }

    public boolean isEntryReadable(FileSystemEntry entry, Principal p) throws BridelinException
    {
        // The Principal overloads defer to the default security manager, so admin rights never
        // spread to other principals. Their answers can differ from the one-argument form.
        return ContextImpl.getDefaultFileSystemSecurityManager().isEntryReadable(entry, p);
    }

    /**
     * This method implements a method in FileSystemSecurityManager6
     * and returns a boolean signifying if a FileSystemEntry can be written by this
     * security manager. 
     * In this case this method will always return true for an
     * administrator
     *
     * @param entry The File System Entry to check
     * @return true if the FileSystemEntry is writable by this security manager
     * @throws BridelinException
     */
    public boolean isEntryWriteable(FileSystemEntry entry) throws BridelinException
    {
        return true;
    }

    public boolean isEntryWriteable(FileSystemEntry entry, Principal p) throws BridelinException
    {
        return ContextImpl.getDefaultFileSystemSecurityManager().isEntryWriteable(entry, p);
    }

    /**
     * This method implements a method in FileSystemSecurityManager6
     * and returns a boolean signifying if a FileSystemEntry can be deleted by this
     * security manager. 
     * In this case this method will always return true for an
     * administrator
     *
     * @param entry The File System Entry to check
     * @return true if the FileSystemEntry is deleteable by this security manager
     * @throws BridelinException
     */
    public boolean isEntryDeleteable(FileSystemEntry entry) throws BridelinException
    {
        return true;
    }

    public boolean isEntryDeleteable(FileSystemEntry entry, Principal p) throws BridelinException
    {
        return ContextImpl.getDefaultFileSystemSecurityManager().isEntryDeleteable(entry, p);
    }

    /**
     * This method implements a method in FileSystemSecurityManager6
     * and returns a boolean signifying if a FileSystemEntry can apply permissions by this
     * security manager. 
     * In this case this method will always return true for an
     * administrator
     * 
     * Checks whether the specified fileSystemEntry is permissionable. FileSystemEntry permissions
     * are more granular than CRUD permissions.
     *
     * @param entry The File System Entry to check
     * @return true if the FileSystemEntry is permissionable by this security manager
     * @throws BridelinException
     */
    public boolean isEntryPermissionable(FileSystemEntry entry) throws BridelinException
    {
        return true;
    }

    public boolean isEntryPermissionable(FileSystemEntry entry, Principal p) throws BridelinException
    {
        return ContextImpl.getDefaultFileSystemSecurityManager().isEntryPermissionable(entry, p);
    }

    /**
     * Checks whether the specified directory's children can be read.
     * @param directory The directory
     * @return true if the directory's children can be read, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritReadable(FileSystemDirectory directory) throws BridelinException
    {
        // The child-inherit checks without a principal are likewise always true for the context
        // user.
        return true;
    }

    public boolean isEntryChildInheritReadable(FileSystemDirectory directory, Principal p) throws BridelinException
    {
        // Child-inherit checks for a named principal use the default manager's rules.
        FileSystemSecurityManager6 l_defaultSecMgr = ContextImpl.getDefaultFileSystemSecurityManager();
        return l_defaultSecMgr.isEntryChildInheritReadable(directory, p);
    }

    /**
     * Checks whether the specified directory's children can be written.
     * @param directory The directory
     * @return true if the directory's children can be written, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritWriteable(FileSystemDirectory directory) throws BridelinException
    {
        return true;
    }

    public boolean isEntryChildInheritWriteable(FileSystemDirectory directory, Principal p) throws BridelinException
    {
        FileSystemSecurityManager6 l_defaultSecMgr = ContextImpl.getDefaultFileSystemSecurityManager();
        return l_defaultSecMgr.isEntryChildInheritWriteable(directory, p);
    }

    /**
     * Checks whether the specified directory's children can be deleted.
     * @param directory The directory
     * @return true if the directory's children can be deleted, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritDeleteable(FileSystemDirectory directory) throws BridelinException
    {
        return true;
    }

    public boolean isEntryChildInheritDeleteable(FileSystemDirectory directory, Principal p) throws BridelinException
    {
        FileSystemSecurityManager6 l_defaultSecMgr = ContextImpl.getDefaultFileSystemSecurityManager();
        return l_defaultSecMgr.isEntryChildInheritDeleteable(directory, p);
    }

    /**
     * Checks whether the specified directory's children can apply permissions.
     * @param directory The directory
     * @return true if the directory's children can apply permissions, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritPermissionable(FileSystemDirectory directory) throws BridelinException
    {
        return true;
    }

    public boolean isEntryChildInheritPermissionable(FileSystemDirectory directory, Principal p) throws BridelinException
    {
        FileSystemSecurityManager6 l_defaultSecMgr = ContextImpl.getDefaultFileSystemSecurityManager();
        return l_defaultSecMgr.isEntryChildInheritPermissionable(directory, p);
    }

    /**
     * This method implements a method in FileSystemSecurityManager6
     * and returns a boolean signifying if a security manager is the owner of 
     * a FileSystemEntry 
     * In this case this method will always return true because an administrator
     * has authority over a FileSystemEntry
     *
     * @param entry The File System Entry to check
     * @return true if the FileSystemEntry is owned by the security manager
     * @throws BridelinException
     */
    public boolean isEntryOwner(FileSystemEntry entry) throws BridelinException
    {
        // The context user counts as owner of every entry, so checks that depend on ownership
        // always pass.
        return true;
    }

    public boolean isEntryOwner(FileSystemEntry entry, Principal p) throws BridelinException
    {
        // Ownership for any other principal is decided by the default manager, not by admin
        // rights.
        return ContextImpl.getDefaultFileSystemSecurityManager().isEntryOwner(entry, p);
    }
 
    /**
     * This method implements a method in FileSystemSecurityManager6 and
     * returns a boolean signifying whether or not a entry is unlocked. 
     * In this case this method will always return true because an administrator
     * has authority over a FileSystemEntry that is locked to another security manager.
     * 
     * @param entry The File System Entry to check
     * @return true if the FileSystemEntry is unlocked
     * @throws BridelinException
     */
    public boolean isEntryUnlocked(FileSystemEntry entry) throws BridelinException
    {
        // There is no Principal overload here, so lock checks always pass under this manager.
        return true;
    }

    /**
     * This method implements a method in FileSystemSecurityManager6 and
     * returns a boolean signifying whether a SecurityManager should be allowed bandwidth
     * or not.
     * In this case this method will always return true meaning the administrator always has bandwidth.
     *
     * @param virtualServer the virtual server of the top-level directory
     * @param directory Type String object which is the top-level directory
     * @param context Type Context object which is the passed in security manager
     * @return true if the Security Manager is allowed Bandwidth, false if not
     * @throws BridelinException
     */
    public boolean verifyBandwidth(VirtualServer virtualServer, String directory, Context context) throws BridelinException
    {
        // Bandwidth is never limited under this manager, whatever the server, directory or
        // context.
        return true;
    }

    public boolean doesUserMatchContext(UserBase u, Context c) throws BridelinException
    {
        // Every user is accepted as inside the context, so picking a manager is not limited to one
        // user space.
        return true;
    }


    public boolean isAdminSecurityManager() throws BridelinException
    {
        // Callers can use this to tell that this manager grants everything to its context user.
        return true;
    }

    /**
     * This method implements a method in FileSystemSecurityManager6 and
     * returns a boolean signifying whether a SecurityManager has a particular ability.
     * In this case this method will always return true because an administrator
     * has authority over all abilities.
     *
     * @param ability Ability object which defines the ability to be checked
     * @param context Context object which is the passed in security manager
     * @return true if the Security Manager has the ability, otherwise false
     * @throws BridelinException
     */
    public boolean hasAbility(Ability ability, Context context) throws BridelinException
    {
        // Every ability is granted whatever the context.
        return true;
    }

    public boolean hasAbility(Principal p, Ability a, Context c) throws BridelinException
    {
        // A principal equal to the context user gets every ability. Others are checked by
        // AbilityImpl, so the admin's abilities are not passed on to them.
        if (c.getContextUser().equals(p))
            return true;

        return AbilityImpl.hasAbility(p, a, c);
    }

/**
 * 
 * @param directory FileSystemDirectory the directory to search from
 * @param sm Context the security manager that is attempting the operation
 * @return boolean false if the user can not search from the directory
 * @throws BridelinException
 */
  public boolean canSearchFromDirectory(FileSystemDirectory directory, Context sm) throws BridelinException
  {
      // Searching is allowed from any directory.
      return true;
  }

}
