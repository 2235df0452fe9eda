package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.security.api.roles.Ability;

/**
 * A FileSystemSecurityManager is the interface that allows an
 * application to control access to entries in the file system. For instance,
 * an implementation may prevent writing to a directory unless the SecurityManager
 * is a specific agent or user, or unless write access is granted on a list or grouping
 * at a higher level than the directory itself.<br><br>
 *
 * Many methods require a context when accessing the server.
 * For more information about the context, see
 * {@link com.bridelin.security.api.Context}.<br><br>
 *
 */
public interface FileSystemSecurityManager6 extends FileSystemSecurityManager5
{
   
    /**
     * Checks whether a SecurityManager can search from the given directory in the file system.
     * 
     * @param object the directory to check 
     * @param sManager the requesting context
     * @return true if the user can search from the given directory
     * @throws BridelinException if there was an error
     */
    public boolean canSearchFromDirectory(FileSystemDirectory object, Context sManager)
        throws BridelinException;


    /**
     * Checks whether the specified directory's children can be read.
     * @param directory The directory
     * @return true if the directory's children can be read, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritReadable(FileSystemDirectory directory) throws BridelinException;

    /**
     * Checks whether the specified directory's children can be written.
     * @param directory The directory
     * @return true if the directory's children can be written, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritWriteable(FileSystemDirectory directory) throws BridelinException;

    /**
     * Checks whether the specified directory's children can be deleted.
     * @param directory The directory
     * @return true if the directory's children can be deleted, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritDeleteable(FileSystemDirectory directory) throws BridelinException;

    /**
     * Checks whether the specified directory's children can apply permissions.
     * @param directory The directory
     * @return true if the directory's children can apply permissions, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritPermissionable(FileSystemDirectory directory) throws BridelinException;

    /**
     * Checks whether the specified directory's children can be read.
     * @param directory The directory
     * @return true if the directory's children can be read, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritReadable(FileSystemDirectory directory, Principal p) throws BridelinException;

    /**
     * Checks whether the specified directory's children can be written.
     * @param directory The directory
     * @return true if the directory's children can be written, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritWriteable(FileSystemDirectory directory, Principal p) throws BridelinException;

    /**
     * Checks whether the specified directory's children can be deleted.
     * @param directory The directory
     * @return true if the directory's children can be deleted, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritDeleteable(FileSystemDirectory directory, Principal p) throws BridelinException;

    /**
     * Checks whether the specified directory's children can apply permissions.
     * @param directory The directory
     * @return true if the directory's children can apply permissions, false otherwise
     * @throws BridelinException if the check fails
     */
    public boolean isEntryChildInheritPermissionable(FileSystemDirectory directory,Principal p) throws BridelinException;

    /**
     * Checks whether the context user has a particular ability.  An ability is typically an
     * operation that is restricted to a small set of administrators.
     *
     * @param ability the {@link com.bridelin.storageServer.security.api.roles.Ability}
     * @param securityManager the context of the user we are checking against
     * @return true if the user has this ability
     * @throws BridelinException if there is an error executing the call
     */
    public boolean hasAbility(Ability ability, Context securityManager) throws BridelinException;


	/**
	 * checks whether a principal (user or group) has an ability.
	 * An ability is typically an operation that is restricted to a small set of administrators. 
	 * @param p the {@link com.bridelin.security.api.Principal}
	 * @param a the {@link com.bridelin.storageServer.security.api.roles.Ability}
	 * @param c the context of the user we are checking against
	 * @return true if the principal has the ability
	 * @throws BridelinException if the check fails
	 */
	public boolean hasAbility(Principal p,Ability a, Context c) throws BridelinException;
	

	/**
     * This method returns true if a SecurityManager can
     * read the specified entry.
     *
     * @param entry the entry to pass to the security manager
     * @return boolean true if the security manager can perform the action
     * @exception BridelinException this is thrown if the call failed
     */
    public boolean isEntryReadable(FileSystemEntry entry) throws BridelinException;

    /**
     * This method returns true if a SecurityManager can
     * write to the specified entry.
     *
     * @param entry the entry to pass to the security manager
     * @return boolean true if the security manager can perform the action
     * @exception BridelinException this is thrown if the call failed
     */
    public boolean isEntryWriteable(FileSystemEntry entry) throws BridelinException;

    /**
     * This method returns true if a SecurityManager can delete the specified entry.
     *
     * @param entry the entry to pass to the security manager
     * @return boolean true if the security manager can perform the action
     * @exception BridelinException this is thrown if the call failed
     */
    public boolean isEntryDeleteable(FileSystemEntry entry) throws BridelinException;

    /**
     * Checks whether the specified fileSystemEntry is permissionable. FileSystemEntry permissions
     * are more granular than CRUD permissions. isEntryPermissionable() should be used for checking
     * for the ability to add, remove and change FileSystemEntry permissions.
     *
     * @param entry the entry to pass to the security manager
     * @return boolean true if the security manager can perform the action
     * @exception BridelinException this is thrown if the call failed
     */
    public boolean isEntryPermissionable(FileSystemEntry entry) throws BridelinException;

    /**
     * Checks to see if the user owns the entry
     *
     * @param entry the entry to pass to the security manager
     * @return boolean true if the security manager can perform the action
     * @exception BridelinException this is thrown if the call failed
     */
    public boolean isEntryOwner(FileSystemEntry entry) throws BridelinException;

    /**
     * Checks to see whether the entry is not currently locked to another SecurityManager
     *
     * @param entry the entry to pass to the security manager
     * @return boolean true if the security manager can perform the action
     * @exception BridelinException this is thrown if the call failed
     */
    public boolean isEntryUnlocked(FileSystemEntry entry) throws BridelinException;

    /**
     * Checks whether the given SecurityManager has available bandwidth to be allowed
     * an upload.
     *
     * @param topLevelDirectoryVirtualServer the virtual server of the top level directory
     *            of the file system the security manager is associated to
     * @param topLevelDirectory the top level directory of the file system the security
     *            manager is associated to
     * @param securityManager 	the context checking for bandwidth
     * @return boolean true if the security manager is allowed the bandwidth
     * @throws BridelinException
     */
    public boolean verifyBandwidth(VirtualServer topLevelDirectoryVirtualServer, String topLevelDirectory, Context securityManager) throws BridelinException;

    /**
     * This method returns true if a user fits into a context. A user chosen as a manager must be
     * within the 'context' of a user space (i.e. must be a user within the top level directory
     * that is being managed)
     *
     * @param user the user to check for
     * @param securityManager 	the context to check against
     * @return boolean true if the user fits in the current context
     * @throws BridelinException
     */
    public boolean doesUserMatchContext(UserBase user, Context securityManager) throws BridelinException;

    /**
     * Returns true if this Security Manager is a root administrator manager
     * @return true if this security manager is a root administrator 
     * @throws BridelinException
     */
    public boolean isAdminSecurityManager() throws BridelinException;

    /**
     * Checks whether the given principal can read the specified entry.
     */
    public boolean isEntryReadable(FileSystemEntry entry, Principal p) throws BridelinException;

    /**
     * Checks whether the given principal can write to the specified entry.
     */
    public boolean isEntryWriteable(FileSystemEntry entry, Principal p) throws BridelinException;

    /**
     * Checks whether the given principal can delete the specified entry.
     */
    public boolean isEntryDeleteable(FileSystemEntry entry, Principal p) throws BridelinException;

    /**
     * Checks whether the given principal can change permissions on the specified entry.
     */
    public boolean isEntryPermissionable(FileSystemEntry entry, Principal p) throws BridelinException;

    /**
     * Checks whether the given principal owns the specified entry.
     */
    public boolean isEntryOwner(FileSystemEntry entry, Principal p) throws BridelinException;
    
}
