package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.classification.DocumentClass;

/**
 * {@link FileSystemDirectory} is an interface for directories.
 */
public interface FileSystemDirectory extends FileSystemEntry{
	/**
	 * Marker returned by getDirectoryQuota when the directory has no quota.
	 */
	int NO_QUOTA = -1;
	/**
	 * Returned as available quota when there is no limit; arithmetic on it can overflow.
	 */
	long UNLIMITED_AVAILABLE_QUOTA = Long.MAX_VALUE;

	/**
	 * Returns the quota for a {@link FileSystemDirectory}. Returns
	 * {@link FileSystemDirectory#NO_QUOTA} if the directory doesn't have a quota.
	 *
	 * @return the quota for the {@link FileSystemDirectory}.
	 */
	long getDirectoryQuota();

	/**
	 * Sets the quota for the directory.
	 *
	 * @param quota the new quota for the directory, must be greater than file
	 *		size sum of the directory and children
	 * @throws BridelinException
	 */
	void setQuota(long quota) throws BridelinException;

	/**
	 * Gets the available quota for the directory.
	 *
	 * @return the number of bytes available in the directory for files and
	 *		subdirectories before the quota is reached. If there is no quota,
	 *		will return {@link FileSystemDirectory#UNLIMITED_AVAILABLE_QUOTA}.
	 */
	long getAvailableDirectoryQuota() throws BridelinException;

	/**
	 * Changes the quota protected flag for the directory.
	 *
	 * @param quotaProtected The new flag value, true: quota protected, false:
	 * 		not quota protected.
	 * @throws BridelinException
	 */
	void changeQuotaProtectedFlag(boolean quotaProtected) throws BridelinException;

	/**
	 * Determines whether this directory is quota protected. Quota protected
	 * directories cannot be explicitly deleted and do not contribute to a
	 * parent directory's size.
	 *
	 * @return <code>true</code> if quota protected, <code>false</code>
	 *		otherwise.
	 * @throws BridelinException
	 */
	boolean isDirectoryQuotaProtected() throws BridelinException;

	/**
	 * Returns the path of the trash can where this directory's
	 * deletes go.
	 *
	 * @return the path of the trash can
	 */
	String getTrashcanPath();

	/**
	 * Changes the trash can for a directory.
	 *
	 * @param trashcanPath the new directory to serve as this directories trash
	 * can
	 * @throws BridelinException
	 */
	void changeTrashcan(String trashcanPath) throws BridelinException;


	/**
	 * Gets an array of non-trashed children {@link FileSystemEntry} instances
	 * for that directory which are readable by the present user.
	 *
	 * @param directoriesOnly Flag indicating whether the caller is only
	 *			interested in having the directories included
	 * @return the children of this directory
	 * @throws BridelinException
	 */
	FileSystemEntry[] getReadableDirectoryContents(boolean directoriesOnly) throws BridelinException;

	/**
	 * Gets an array of non-trashed children {@link FileSystemEntry} instances
	 * for that directory which are readable by the present user.
	 *
	 * @param directoriesOnly Flag indicating whether the caller is interested
	 * only in having the directories included
	 * @param lockForUpdate Flag indicating whether this query should be a
	 * lock for update
	 * @return the children of this directory
	 * @throws BridelinException
	 */
	FileSystemEntry[] getReadableDirectoryContents (boolean directoriesOnly, boolean lockForUpdate) throws BridelinException;

	/**
	 * Gets an array of non-trashed children {@link FileSystemEntry} instances
	 * for that directory.
	 *
	 * @param directoriesOnly Flag indicating whether the caller is interested
	 * only in having the directories included
	 * @return the children of this directory
	 * @throws BridelinException
	 */
	FileSystemEntry[] getDirectoryContents(boolean directoriesOnly) throws BridelinException;

	/**
	 * Gets an array of non-trashed children {@link FileSystemEntry} instances
	 * for that directory.
	 *
	 * @param p_directoriesOnly Flag indicating whether the caller is interested
	 * only in having the directories included
	 * @param lockForUpdate Flag indicating whether this query should be a
	 * lock for update
	 * @return the children of this directory
	 * @throws BridelinException
	 */
	FileSystemEntry[] getDirectoryContents(boolean p_directoriesOnly, boolean lockForUpdate) throws BridelinException;

	/**
	 * Get a list of children that were or should have been returned by the readList.
	 * Includes all readable entries and all entries the user is expected to be able
	 * to find after lock and conditions are met.
	 * @return list of children that should be findable
	 * @throws BridelinException
	 */
	FileSystemEntry[] getFindableEntries() throws BridelinException;

	/**
	 * Recursively apply the permissions of the current directory to this directory
	 * and all of its children.
	 *
	 * @return an array entries applied (including this one).
	 * @throws BridelinException
	 */
	FileSystemEntry[] recursivePermissionsOverwrite() throws BridelinException;

	/**
	 * Recursively delete any ACEs for node given as principalID in all children of this directory
	 * @param p_principalID the Id of principal to be removed
	 * @throws BridelinException
	 */
	void deleteAccessControlEntryRecursive(String p_principalID) throws BridelinException;


	/** @return the valid document classes for this directory */
	DocumentClass[] getAllowedDocumentClasses() throws BridelinException;
	/**
	 * @param classes the valid document classes for this directory
	 */
	void setAllowedDocumentClasses(final DocumentClass[] classes) throws BridelinException;
	/**
	 * When p_default is true, the added class also becomes the directory's default class.
	 */
	void addAllowedDocumentClass(DocumentClass p_classToAdd, boolean p_default) throws BridelinException;
	/**
	 * If the class to remove is the current default, will remove the
	 * default class entry too.
	 * @param p_classToRemove
	 * @throws BridelinException
	 */
	void removeAllowedDocumentClass(DocumentClass p_classToRemove) throws BridelinException;

	/** @return the default document class for this directory */
	DocumentClass getDefaultAllowedDocumentClass() throws BridelinException;
	/**
	 * Will set this document class as the default for the directory.
	 * @param p_class
	 */
	void setDefaultAllowedDocumentClass(DocumentClass p_class) throws BridelinException;

	// child inherit permission getters
	/** @return the user readable inherit permission */
	boolean isUserChildInheritReadable();
	/** @return the user writeable inherit permission */
	boolean isUserChildInheritWriteable();
	/** @return the user deleteable inherit permission */
	boolean isUserChildInheritDeleteable();
	/** @return the user permissionable inherit permission */
	boolean isUserChildInheritPermissionable();

	// owner inherit permission getters
	/** @return the owner writeable inherit permission */
	boolean isOwnerChildInheritWriteable();
	/** @return the owner deleteable inherit permission */
	boolean isOwnerChildInheritDeleteable();

	/**
	 * @return the number of children that the accessing user has permissions to read
	 * @throws BridelinException
	 */
	int getNumberReadableImmediateChildren() throws BridelinException;

	/**
	 *
	 * Get the list of EntryIDs contained in a directory. The calling code needs to call
	 * FileSystem.getEntryFromID() to retrieve the individual entries associated with each ID.
	 *
	 * @param onlyReadable Should we include only children that we have access to?
	 * @param filter Should we differentiate results by type?
	 * @param includeTrashed Should "trash" entries be included in our search?
	 * @return The list of entityIDs of all children that meet the above search criteria.
	 * @throws BridelinException
	 */
	String[] getDirectoryContentsEntryIds(boolean onlyReadable, FileTypeFilter filter, boolean includeTrashed) throws BridelinException;

	/**
	 * Like getDirectoryContentsEntryIds, but returns only the IDs from p_startIndex to p_endIndex
	 * of the sorted list.
	 */
	String[] getDirectoryContentsEntryIds(boolean p_recurse, FileTypeFilter p_fileTypes, int p_startIndex, int p_endIndex) throws BridelinException;

	/**
	 * Counts the entries in the directory subtree, stopping at p_stopCountingAtThisSize.
	 *
	 * @param p_countAlsoNullResources whether null resources are counted too
	 * @return the number of entries, at most p_stopCountingAtThisSize
	 */
	long getNumberOfEntriesContained(long p_stopCountingAtThisSize, boolean p_countAlsoNullResources) throws StorageServerException, InternalException;

	/**
	 * Counts the entries in the directory subtree, null resources included, stopping at
	 * p_stopCountingAtThisSize.
	 */
	long getNumberOfEntriesContained(long p_stopCountingAtThisSize) throws StorageServerException, InternalException;

	/**
	 * Used to determine which types should be returned by getDirectoryContentsEntryIds.
	 */
	public static enum FileTypeFilter {
		/**
		 * Used by getDirectoryContentsEntryIds to limit the result to one entry type, or to
		 * include all types.
		 */
		SEARCH_FILES_ONLY,
		/**
		 * Limits the result to directories.
		 */
		SEARCH_DIRECTORIES_ONLY,
		/**
		 * Returns files and directories with no type filtering.
		 */
		SEARCH_ALL
	}
}
