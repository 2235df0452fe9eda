package com.bridelin.fileSystem;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.fileSystem.events.FileSystemEntryClassificationChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.fileSystem.sql.DirectorySql;
import com.bridelin.fileSystem.trash.TrashUtil;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.LockingLimitExceededException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.BandwidthAdministrator;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryOwnerException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.EntryPermissionException;
import com.bridelin.storageServer.api.EntryReadException;
import com.bridelin.storageServer.api.EntryWriteException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.InvalidTrashCanException;
import com.bridelin.storageServer.api.MoveCopyToSubdirectoryException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.storageServer.api.RecursiveMoveException;
import com.bridelin.storageServer.api.RevisionNotFoundException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.EntryClassificationException;
import com.bridelin.storageServer.api.classification.InvalidClassificationActionException;
import com.bridelin.storageServer.api.classification.InvalidDefaultDocumentClassException;
import com.bridelin.storageServer.api.classification.InvalidDocumentClassDeleteActionException;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.permissions.AccessControlEntryImpl;
import com.bridelin.storageServer.permissions.DirectoryAccessControlEntryImpl;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Directory object in the Bridelin virtual file system. This is used to represent
 * a file folder in the file system.
 */

public class Directory extends DirectoryEntry implements FileSystemDirectory {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/Directory.java#274 $");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDirectoryQuota() {
        return m_quota;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQuota(long p_quota) throws EntryPermissionDeniedException, StorageServerException,
                                              EntryLockedException, EntryConditionsException {

        try {
            // An invalid request is reported as a conditions failure.
            checkAllForOwnerOperation();
        } catch (InvalidRequestException l_ire) {
            throw new EntryConditionsException(m_virtualServer, getName(), m_context);
        }

        // A protected quota cannot be changed through this method; changeQuotaProtectedFlag must
        // clear the flag first.
        if (m_quotaProtected) {
            throw new EntryConditionsException(m_virtualServer, getName(), m_context);
        }

        // Locks and marks the row only when the value really changes.
        if (m_quota != p_quota) {
            lockAndMarkForChange();
            m_quota = p_quota;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAvailableDirectoryQuota() throws StorageServerException, InvalidRequestException {

        // We enforce quotas on a per-tree basis, so we go up the assigned quotas
        // until we find one that is not -1 and subtract the file size.

        long l_start = System.currentTimeMillis();

        // flush pending changes so that the quota query sees them
        m_context.postChanges(true);

        long l_availableQuota = Long.MAX_VALUE;
        long l_total = 0; // quota minus the currently taken quota
        long l_quota = 0; // directories quota value from database
        long l_size = 0; // directory size of items
        long l_sum = 0; // directory size of sums

        JDBCConnection l_dbcon = getConnection();
        JDBCResultSetWrapper l_rset = null;

        try {
            try {
                DirectorySql l_dirSql = getDirectorySql(l_dbcon);
                l_rset = l_dirSql.getAvailableQuota(l_dbcon, m_ID, getName(),
                                                    ((VirtualServerImpl) m_virtualServer).getID());

                boolean l_quotaQueryReturnedSomeData = false;
                String l_nameToUse = getName();
                int l_lastCycleNameLength = Integer.MAX_VALUE;

                // Walks upward from this directory's name until a quota query returns rows; each
                // pass must use a strictly shorter name, so the loop ends at the root at the
                // latest.
                while (l_nameToUse.length() > 1) {
                    // Guard against an endless loop: if the next name is not shorter than the one
                    // before, the parent lookup went wrong and the method fails instead of
                    // spinning.
                    if (l_nameToUse.length() >= l_lastCycleNameLength) {
                        // the names must get shorter with every iteration
                        throw new InternalException("Implementation error");
                    }
                    l_lastCycleNameLength = l_nameToUse.length();
                    while (l_rset.next()) {
                        l_quotaQueryReturnedSomeData = true;
                        l_quota = l_rset.getLong(1);
                        l_size = l_rset.getLong(2);
                        l_sum = l_rset.getLong(3);


                        // Remaining quota for one row is its quota minus the item sizes and the
                        // summed sizes. For example, a quota of 1000 with size 300 and sum 200
                        // leaves 500.
                        l_total = l_quota - (l_size + l_sum);

                        // A negative quota means no limit, so that row never lowers the result.
                        // The smallest remaining value on the path wins. If no row sets a limit,
                        // the method returns Long.MAX_VALUE.
                        if (l_quota >= 0 && (l_total < l_availableQuota)) {
                            l_availableQuota = l_total;
                        }
                    }
                    // Once one query returns rows, no parent is asked, even when every row was
                    // unlimited.
                    if (l_quotaQueryReturnedSomeData) {
                        break; // we have what we need
                    }

                    if (l_rset != null) { // prepare next loop iteration
                        l_rset.close();
                        l_rset = null;
                    }
                    // Some SQL dialects already cover the whole path in one query, so asking
                    // parents again would only repeat the work.
                    if (!l_dirSql.needParentQuotaIfEntryNotExists()) { // the query already covered the full path
                        break;
                    }

                    // the query did not return any values. get the next existing parent of the current name
                    // note: the current name does not need to exist in the database
                    Directory l_parent = null;
                    try {
                        l_parent = InternalFileSystemUtil.findLowestExistingParent(getVirtualServer(), l_nameToUse,
                                                                                   getContext());
                        // Stops at the root, because the root carries no quota of its own. What
                        // has been found so far, possibly Long.MAX_VALUE, is returned.
                        if ((l_parent == null) || l_parent instanceof RootDirectory) {
                            break; // no parents anymore. return current sum
                        }
                    } catch (StorageServerException l_e) {
                        throw new InternalException(l_e);
                    }
                    l_nameToUse = l_parent.getName();
                    l_rset = l_dirSql.getAvailableQuota(l_dbcon, l_parent.getID(), l_nameToUse,
                                                        ((VirtualServerImpl) m_virtualServer).getID());
                }

            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            // Only InternalException is wrapped here; a StorageServerException raised inside the
            // loop is also an InternalException-free path and propagates as is.
            throw new StorageServerException("Directory:160 GetAvailableQuota", l_ie, m_context);
        }

        long l_runtime = System.currentTimeMillis() - l_start;

        // A slow quota query is only logged, never failed; the threshold comes from
        // Directory.quotaQueryMaximumRuntime, 5000 ms by default.
        if (l_runtime > m_configuredQueryRuntime) {
            reportQueryRuntimeExceeded(getName(), l_runtime);
        }

        return l_availableQuota;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectoryQuotaProtected() {
        return m_quotaProtected;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeQuotaProtectedFlag(boolean p_quotaProtected) throws StorageServerException,
                                                                          InvalidRequestException {

        // Locks and marks the row only when the value really changes.
        if (m_quotaProtected != p_quotaProtected) {
            lockAndMarkForChange();
            m_quotaProtected = p_quotaProtected;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserChildInheritReadable() {
        return m_userChildInheritReadable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserChildInheritWriteable() {
        return m_userChildInheritWriteable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserChildInheritDeleteable() {
        return m_userChildInheritDeleteable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserChildInheritPermissionable() {
        return m_userChildInheritPermissionable;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getTrashcanPath() {
        return m_trashcanPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeTrashcan(String p_trashcanPath) throws StorageServerException, InvalidRequestException {
        // Trailing slashes are removed first, so equal paths compare equal below.
        p_trashcanPath = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_trashcanPath);
        if (!InternalFileSystemUtil.isPathValid(p_trashcanPath, true)) {
            throw new StorageServerException("Directory:226 TrashCan path invalid: " + p_trashcanPath +
                                             " . Entry name: " + getName(), m_context);
        }
        if (!m_trashcanPath.equals(p_trashcanPath)) {

            // null or an empty path turns the trash off.
            if (p_trashcanPath == null || p_trashcanPath.equals("")) {
                //turning trash off.
            } else {

                DirectoryEntry l_parent =
                    DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(p_trashcanPath), false, m_context);

                // The trashcan's parent must already exist.
                if (l_parent == null) {
                    throw new StorageServerException("Directory:191 TrashCan Parent Must Exist", m_context);
                }
            }

            lockAndMarkForChange();
            // null is stored as "", which means no trashcan.
            m_trashcanPath = (p_trashcanPath != null) ? p_trashcanPath : ""; //if NULL, we turn trashcan off, leaving ""
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileSystemEntry[] getReadableDirectoryContents(boolean p_bRecurse)
        throws StorageServerException, InvalidRequestException {

        if (p_bRecurse) {
            return getReadableArray(internalGetFileSystemEntryTree(false, false), false);
        } else {
            return getReadableArray(internalGetFileSystemEntries(false, false), false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileSystemEntry[] getReadableDirectoryContents(boolean p_bRecurse, boolean pbSortForUpdate)
        throws StorageServerException, InvalidRequestException {

        if (p_bRecurse) {
            return getReadableArray(internalGetFileSystemEntryTree(false, pbSortForUpdate), false);
        } else {
            return getReadableArray(internalGetFileSystemEntries(false, pbSortForUpdate), false);
        }
    }

    /**
     * Returns all readable files and folders recursively under this directory,
     * making sure that any children or parents in the tree are not orphans.
     *
     * @return FileSystemEntry[] The readable file system objects
     * @throws StorageServerException
     */
    @Override
    public FileSystemEntry[] getFindableEntries() throws StorageServerException, InvalidRequestException {

        return (getReadableArray(internalGetFileSystemEntryTree(false, false), true));
    }


    /*
     * Returns the direct children of the directory, or all of the children if p_bRecurse is set to true.
     * No permissions are checked.
     */
    @Override
    public FileSystemEntry[] getDirectoryContents(boolean p_bRecurse)
        throws StorageServerException, InvalidRequestException {

        return getDirectoryContents(p_bRecurse, false);
    }

    /**
     * Gets a directory's contents.
     *
     * @param p_bRecurse boolean
     * @param p_sortEntries boolean to indicate if files should be sorted in path update order. For WebDAV MOVE or COPY of a directory
     *                      this is required in order to prevent deadlocks.
     *
     */
    @Override
    public FileSystemEntry[] getDirectoryContents(boolean p_bRecurse, boolean p_sortEntries)
        throws StorageServerException, InvalidRequestException {
        Vector l_dirents;

        if (p_bRecurse) {
            l_dirents = internalGetFileSystemEntryTree(false, p_sortEntries);
        } else {
            l_dirents = internalGetFileSystemEntries(false, p_sortEntries);
        }

        FileSystemEntry[] l_return = new FileSystemEntry[l_dirents.size()];

        l_dirents.copyInto(l_return);
        return l_return;
    }

    /**
     * Get the total number of children of the directory that are readable
     */
    @Override
    public int getNumberReadableImmediateChildren() throws StorageServerException {
        return DirectoryEntry.getNumberReadableImmediateChildren(getID(), getVirtualServer().getID(), getDocstoreName(),
                                                                 m_context);
    }

    /**
     * Overwrites the permissions of this directory and all objects recursively
     * underneath it with the same permissions granted to all different existing
     * users in this directory. Returns an array of entries for which the
     * permission could not be overwritten. This will add the same users if they
     * don't exist to the child directory objects, and will set them to the same
     * permissions.
     * <br>
     *
     * @return FileSystemEntry[] The permissions that could not be overwritten
     *         recursively
     * @throws StorageServerException if there is an unrecoverable error such as
     *                                a database error while processing this request
     * @throws SecurityException if the Principal does not have a permission to
     *                           set the roles
     */
    @Override
    public FileSystemEntry[] recursivePermissionsOverwrite()
        throws BridelinException {

        lockAndMarkForChange();
        // The whole tree is locked before anything changes, so no child can be modified halfway
        // through the overwrite.
        lockDBRow(2);// Locks the directory tree before setting permissions
        Vector l_problems = new Vector(0);

        recursivePermissionsChangeInternal(l_problems, findAllPrincipalAccessControlEntry());

        return (FileSystemEntry[]) l_problems.toArray(new FileSystemEntry[l_problems.size()]);
    }


    /**
     * Returns the default allowed DocumentClass for the directory
     *
     * @return DocumentClass the default allowed DocumentClass
     * @throws BridelinException if there is an unrecoverable error such as a
     *                         database error while processing this request
     */
    @Override
    public DocumentClass getDefaultAllowedDocumentClass() throws BridelinException {

        if (!m_defaultDocumentClassIsLoaded) {
            PropertyDefinition l_defaultPropertyDef =
                DocumentClassImpl.getDefaultDocumentClassPropertyDefinition(m_virtualServer, m_context);

            LongProperty l_docClassProp = (LongProperty) getProperty(l_defaultPropertyDef, false, m_context);
            if ((l_docClassProp != null)) {
                int l_docClassID = l_docClassProp.getLongValue().intValue();
                // -1 means no default class.
                if (l_docClassID != DEFAULT_DOCUMENT_CLASS_NONE) {
                    m_defaultDocumentClass =
                            DocumentClassImpl.find(l_docClassID, m_context);
                }
            }
            // Marks the default as loaded even when no class was found, so null results are cached
            // too.
            m_defaultDocumentClassIsLoaded = true;
        }

        return m_defaultDocumentClass;
    }

    /**
     * Returns the allowed DocumentClasses for the directory
     *
     * @return DocumentClass[] the allowed DocumentClasses
     * @throws BridelinException if there is an unrecoverable error such as a
     *                         database error while processing this request
     */
    @Override
    public DocumentClass[] getAllowedDocumentClasses()
        throws BridelinException {

        DocumentClass[] l_allowedDocumentClasses = internalGetAllowedDocumentClasses();
        // An empty list is reported as null to callers.
        if (l_allowedDocumentClasses.length > 0) {
            return l_allowedDocumentClasses;
        } else {
            return null;
        }
    }

    /**
     * Adds an allowed DocumentClass to the directory
     *
     * @param p_documentClass DocumentClass to be added as allowed
     * @param p_default       Indicates whether to make this document class default
     * @throws BridelinException if the given DocumentClass does not pass the
     *                         checks required to be a default
     */
    @Override
    public void addAllowedDocumentClass(DocumentClass p_documentClass, boolean p_default)
        throws BridelinException {

        lockAndMarkForChange();
        allowedClassificationCheck();

        if (p_default) {
            // The default is checked first, so an invalid default fails before the class list
            // changes.
            internalSetDefaultAllowedDocumentClass(p_documentClass, true); //check valid first
        }

        if (p_documentClass != null) {

            DocumentClass[] l_currentClasses = internalGetAllowedDocumentClasses();

            // When the directory becomes classified for the first time, every class its children
            // use must be this class.
            if (l_currentClasses.length == 0) {
                DocumentClass[] l_childDocClasses = getDocumentClassesUsedByChildren();
                // the classes used by children must all be covered by the new class
                if (
                l_childDocClasses != null &&
                l_childDocClasses.length > 0 &&
                !(
                l_childDocClasses.length == 1 &&
                l_childDocClasses[0].equals(p_documentClass)
                )
                ) {
                    throw new InvalidClassificationActionException("Directory:334 When Classifying a Directory you must specify a set of DocumentClasses that contain all the DocumentClasses that are currently in use by Files in the Directory.",
                                                                   m_context);
                }
            }
            // A class already allowed is not added twice.
            if ((l_currentClasses.length == 0) || !(Arrays.asList(l_currentClasses).contains(p_documentClass))) {
                updateAllowedDocumentClassesMember(ArrayUtil.add(l_currentClasses, p_documentClass));

                LongArrayProperty l_docClassProp = getAllowedDocumentClassProperty();
                Long l_newDocClassID = (long) ((DocumentClassImpl) p_documentClass).getID();
                if (l_docClassProp == null) {
                    l_docClassProp = createAllowedDocumentClassProperty(new Long[] { l_newDocClassID });
                } else {
                    Long[] l_values = l_docClassProp.getLongValues();
                    if (l_values != null) {
                        l_values = ArrayUtil.add(l_values, l_newDocClassID);
                    } else {
                        l_values = new Long[] { l_newDocClassID };
                    }
                    l_docClassProp.setLongValues(l_values, false, m_context);
                }

            }
        }
    }

    /**
     * Removes an allowed DocumentClass from the directory
     *
     * @param p_documentClass DocumentClass to be removed
     * @throws BridelinException if there are directories or files using this
     *                         DocumentClass directly
     */
    @Override
    public void removeAllowedDocumentClass(DocumentClass p_documentClass) throws BridelinException {

        lockAndMarkForChange();
        allowedClassificationCheck();
        internalRemoveDocumentClass(p_documentClass);
    }

    /**
     * Sets the default allowed DocumentClass for the directory
     *
     * @param p_documentClass DocumentClass to be set as default
     * @throws BridelinException if the given DocumentClass does not pass the
     *                         checks required to be a default
     */
    @Override
    public void setDefaultAllowedDocumentClass(DocumentClass p_documentClass)
        throws BridelinException {

        lockAndMarkForChange();
        allowedClassificationCheck();
        internalSetDefaultAllowedDocumentClass(p_documentClass, true);
    }


    /**
     * Sets the allowed DocumentClasses for the directory
     *
     * @param p_documentClasses DocumentClass[] array of allowed
     *                          DocumentClass to be set
     * @throws BridelinException if any of the given
     *                         DocumentClasses are currently in used by children of the directory
     */
    @Override
    public void setAllowedDocumentClasses(DocumentClass[] p_documentClasses)
        throws BridelinException {

        lockAndMarkForChange();
        allowedClassificationCheck();

        // An empty or null array unclassifies the directory and also clears the default, without a
        // validity check.
        if ((p_documentClasses != null) && (p_documentClasses.length > 0)) {

            DocumentClass[] l_old = getAllowedDocumentClasses();
            List l_new = Arrays.asList(p_documentClasses);

            //remove old and test

            if ((l_old != null) && (l_old.length > 0)) {
                for (int i = 0; i < l_old.length; i++) {
                    // A class may be dropped only if no child uses it.
                    if (!(l_new.contains(l_old[i])) && documentClassIsBeingUsedByChildren(l_old[i])) {
                        throw new InvalidDocumentClassDeleteActionException(this, l_old[i],
                                                                            "Directory:378 Cant remove DocumentClass " +
                                                                            l_old[i].getName() + " from Directory " +
                                                                            getName() + " it is being used.",
                                                                            m_context);
                    }
                }

                DocumentClass l_currentDefault = getDefaultAllowedDocumentClass();

                // A default that is no longer allowed is cleared.
                if ((l_currentDefault != null) && !(l_new.contains(l_currentDefault))) {
                    //old default is no longer useable...
                    internalSetDefaultAllowedDocumentClass(null, true);
                }

            } else {
                // When the directory becomes classified, every class its children use must be in
                // the new set.
                DocumentClass[] l_childDocClasses = getDocumentClassesUsedByChildren();

                if ((l_childDocClasses != null) && (l_childDocClasses.length > 0)) {
                    for (int i = 0; i < l_childDocClasses.length; i++) {
                        if (!(l_new.contains(l_childDocClasses[i]))) {
                            throw new InvalidClassificationActionException("Directory:392 When Classifying a Directory you must specify a set of DocumentClasses that contain all the DocumentClasses that are currently in use by Files in the Directory.",
                                                                           m_context);
                        }
                    }
                }
            }
        } else {
            internalSetDefaultAllowedDocumentClass(null, false);
        }

        internalSetAllowedDocumentClasses(p_documentClasses);

    }

    /**
     * Gets the derived <code>DocumentClass</code> for a directory, if one can
     * be derived from enclosing entries, null otherwise
     *
     * @return DocumentClass applied to this directory's children
     * @throws BridelinException if there is an unrecoverable error such as a
     *                         database error while processing this request
     */
    @Override
    public DocumentClass getDocumentClass()
        throws BridelinException {
        populateDocumentClass();
        return m_documentClass;
    }

    /**
     * Sets the derived DocumentClass to be used if children use it.
     *
     * @param p_documentClass the DocumentClass to set,
     *                        set null to unset
     * @throws BridelinException if there is an unrecoverable error such as a
     *                         database error while processing this request
     */
    @Override
    public void setDocumentClass(DocumentClass p_documentClass)
        throws BridelinException {

        lockAndMarkForChange();
        checkAllForClassification();

        internalSetDocumentClass(p_documentClass);

        m_context.addEvent(new FileSystemEntryClassificationChangedEventImpl(this), true);

    }

    /**
     * Does all checks required for setting allowed document classes or default
     * allowed document classes
     *
     * @throws BridelinException if there are directories or files using this
     *                         DocumentClass directly
     */
    public void allowedClassificationCheck() throws EntryLockedException, EntryConditionsException,
                                                    InvalidRequestException, StorageServerException,
                                                    EntryClassificationException, EntryPermissionException {

        // Checks run from permissions through role ability to locks and conditions; the first
        // failure is thrown.
        if (!m_context.isEntryPermissionable(this)) {
            throw new EntryPermissionException(getVirtualServer(), getName(), m_context);
        }

        //check ability
        try {
            Ability l_ability = RolesManager.findAbility(ClassificationManager.ABILITY_TO_SET_ALLOWED_DOCUMENT_CLASSES_NAME,
                                                         m_virtualServer, m_context);

            // A missing ability counts as not granted.
            if ((l_ability == null) || !m_context.hasAbility(l_ability, m_context)) {
                throw new EntryClassificationException(m_virtualServer, getName(), m_context);
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof EntryClassificationException) {
                throw (EntryClassificationException) l_xe;
            } else if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("DirectoryEntry:1783", l_xe, m_context);
            }
        }

        if (!(m_context.isEntryUnlocked(this))) {
            throw new EntryLockedException(getVirtualServer(), getName(), m_context);
        }

        if (!(m_context.areConditionsValid(this))) {
            throw new EntryConditionsException(getVirtualServer(), getName(), m_context);
        }
    }

    protected Directory(VirtualServer p_virtualServer, String p_direntName, int p_ownerPrincipalID, Context p_context) {
        commonConstructorLogic(p_virtualServer, p_direntName, p_ownerPrincipalID, p_context);
        m_type = "D";
    }


    /**
     * Creates a directory at the given location.
     */
    public static Directory create(VirtualServer p_virtualServer, String p_parentEntryName, String p_name,
                                   ContextImpl p_context, Long p_quota, boolean p_quotaProtected, boolean p_overWrite,
                                   DirectoryEntry p_accessControlEntryFrom, String p_trashcan, TRASH_OP p_trashOp,
                                   boolean p_move, boolean p_rename, String p_ownerPrincipalID, long p_moveSize,
                                   DocumentClass[] p_documentClasses, DocumentClass p_assignedClass, boolean p_recursed,
                                   int p_entryID, String p_preMoveName, String p_contentType,
                                   FileSystem.UnicodeNorm p_unicodeNorm)
        throws DuplicateEntryException, StorageServerException, EntryPermissionDeniedException,
               NoSuchParentDirectoryException, EntryLockedException, RecursiveDeleteException, QuotaExceededException,
               EntryConditionsException, InvalidEntryNameException, InvalidRequestException, VersionException,
               InvalidTrashCanException {

        p_context.setOperationTypeIfNotSet(15); // create directory

        // The OVERWRITE normalization mode is allowed only when overwriting, because it may
        // replace an existing entry.
        if (!p_overWrite && FileSystem.UnicodeNorm.OVERWRITE == p_unicodeNorm) {
            throw new StorageServerException("Cannot use normalization overwrite mode when not overwriting", p_context);
        }

        if (!p_move && p_rename) {
            // rename is micro optimization for a move.
            throw new StorageServerException("Invalid move/rename mode", p_context);
        }

        if (!FileSystemUtil.isValidEntryName(p_name)) {
            throw new InvalidEntryNameException(p_name, p_context);
        }

        // Check that the name is valid for creation unless this is an internal op or a move that
        // keeps the name. It is better to fail here now than later, leaving the db in a bad state.
        if (TRASH_OP.NONE.equals(p_trashOp) && (p_rename || !p_move) && !p_recursed) {
            if (!InternalFileSystemUtil.isValidEntryNameForCreate(p_parentEntryName, p_name)) {
                throw new InvalidEntryNameException(p_name, p_context);
            }

        }

        p_parentEntryName = FileSystemUtil.stripTrailingSlash(p_parentEntryName);

        String l_dirEntName = p_parentEntryName + "/" + p_name;
        DirectoryEntry l_entryToBeCreated = null;

        String l_newNameAfterNorm = l_dirEntName;
        if (p_unicodeNorm != FileSystem.UnicodeNorm.IGNORE) {
            l_newNameAfterNorm = DirectoryEntry.getNameAfterNormalization(p_virtualServer, l_dirEntName, p_unicodeNorm,
                                                                          false, p_context);
            // If normalization changes this name and the trashcan path lies under it, the trashcan
            // path is rewritten to use the new prefix.
            if (!l_newNameAfterNorm.equals(l_dirEntName) &&
                (p_trashcan != null) && FileSystemUtil.isPathChildOrSelf(l_dirEntName, p_trashcan)) {
                // the trashcan lies under the renamed entry, rename it as well
                String l_newTrashCanName = l_newNameAfterNorm + p_trashcan.substring(l_dirEntName.length());
                // The normalized prefix must have the same length as the old one; otherwise
                // substring arithmetic would yield a wrong path.
                if (p_trashcan.length() != l_newTrashCanName.length()) {
                    // safety check, not expected
                    throw new StorageServerException("Invalid trash constructed: " + l_newTrashCanName, p_context);
                }
                p_trashcan = l_newTrashCanName;
            }
        }

        if (p_overWrite) {
            l_entryToBeCreated = DirectoryEntry.find(p_virtualServer, l_newNameAfterNorm, false, p_context);

            // The entry to be overwritten is locked before anything else is read, so no other
            // transaction can change it in between.
            if (l_entryToBeCreated != null) {
                // if we need to delete this entry, lock it now.
                lockEntriesForDeleteOperation(p_virtualServer, l_newNameAfterNorm, true, p_context);
            }
        }

        DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, p_parentEntryName, true, p_context);

        if ((l_parent != null) && (l_parent instanceof Directory)) {
            // a non-existing parent is ok only up to the last node in the name
            if (!InternalFileSystemUtil.isPathValid(l_newNameAfterNorm, false)) {
                throw new NoSuchParentDirectoryException(p_parentEntryName, p_context);
            }


            if ((p_trashOp == TRASH_OP.TRASH) || (p_move && p_recursed)) {
                //Do no checks on this, it's a trash op or a recursed move.
            } else {
                l_parent.checkAllForWrite();
            }

            if (l_parent.getName().equals("/")) {
                // do not allow for creating directory off of the root directory (i.e. /this_will_not_work)
                throw new InvalidEntryNameException("Directory:313", p_context);
            }

            if (!(p_context.isEntryUnlocked(l_parent))) {
                throw new EntryLockedException(p_virtualServer, p_name, p_context);
            }

            // check the content-type.  no checks, could be bad data.
            String l_contentType = (p_contentType == null) ? "" : p_contentType;

            ((Directory) l_parent).clearDirectoryEntryChildrenCache();

            DirectoryEntry l_dirEnt = null;


            // The name is normalized again, now with locking. If the result differs from the
            // earlier unlocked one, the entry changed in between, and the call fails.
            String l_newNameAfterLock =
                DirectoryEntry.getNameAfterNormalization(p_virtualServer, l_dirEntName, p_unicodeNorm, true, p_context);

            if (!l_newNameAfterLock.equals(l_newNameAfterNorm)) {
                throw new com.bridelin.storageServer.api.EntryMissingException("Directory:723", p_context);
            }

            l_dirEntName = l_newNameAfterNorm; // normalized version
            l_dirEnt = DirectoryEntry.find(p_virtualServer, l_dirEntName, true, p_context);

            if (l_dirEnt != null) {
                // A null resource is a placeholder. It keeps its row IDs, permissions, path ID and
                // creation data, and becomes this directory instead of being deleted.
                if (l_dirEnt instanceof NullResource) {
                    // a null resource is replaced by the new directory

                    l_dirEnt.checkAllForWrite();

                    int l_ownerPrincipalID;
                    try {
                        l_ownerPrincipalID =
                                PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_dirEnt.getDocstoreName(),
                                                                                   p_ownerPrincipalID, p_context);
                    } catch (InternalException l_ie) {
                        throw new StorageServerException("Directory:320", l_ie, p_context);
                    }

                    String l_trashcanPath = p_trashcan;
                    if (l_trashcanPath == null) {
                        l_trashcanPath = l_dirEnt.m_trashcanPath; //from overwritten.
                    }
                    // A directory is never its own trashcan, so the path is cleared in that case.
                    if (l_dirEntName.equals(l_trashcanPath)) {
                        l_trashcanPath = "";
                    }

                    // owner determination methods 0 and 2 keep the owner of the null resource
                    if ((Parameters.getOwnerDeterminationMethod() == 0) ||
                        (Parameters.getOwnerDeterminationMethod() == 2)) {
                        // Owner determination methods 0 and 2 keep the existing owner, except on a
                        // rename, which keeps the requested one.
                        if (!p_rename) {
                            l_ownerPrincipalID = l_dirEnt.m_ownerPrincipalID;
                        }
                    }

                    // since we're replacing it, remove it
                    p_context.removeDirectoryEntryFromCache(l_dirEnt);
                    Timestamp l_rightNow = ServletUtil.getGMT();

                    String l_docStore = l_dirEnt.getDocstoreName();

                    int l_user;
                    try {
                        l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_context.getContextUser(),
                                                                         p_context);
                    } catch (BridelinException l_xe) {
                        throw new StorageServerException("Directory:344", l_xe, p_context);
                    }

                    long l_quota;
                    if (p_quota != null) {
                        l_quota = p_quota.longValue();
                    } else {
                        // -1 means no quota.
                        l_quota = -1;
                    }

                    Directory l_dir =
                        (Directory)populateDirectoryEntry(p_virtualServer, l_dirEntName, l_ownerPrincipalID, p_context,
                                                          "D", l_dirEnt.m_ID, l_dirEnt.getParentID(), l_contentType, "",
                                                          false, // isRevisionable
                                                          l_dirEnt.m_ownerDeleteable, l_dirEnt.m_ownerWriteable,
                                                          l_dirEnt.m_ownerChildInheritDeleteable,
                                                          l_dirEnt.m_ownerChildInheritWriteable, l_dirEnt.m_creationDate,
                                                          l_dirEnt.m_createdBy, l_rightNow, l_user,
                                                          l_dirEnt.m_userChildInheritReadable,
                                                          l_dirEnt.m_userChildInheritWriteable,
                                                          l_dirEnt.m_userChildInheritDeleteable,
                                                          l_dirEnt.m_userChildInheritPermissionable,
                                                          l_dirEnt.m_userChildInheritReadable,
                                                          l_dirEnt.m_userChildInheritWriteable,
                                                          l_dirEnt.m_userChildInheritDeleteable,
                                                          l_dirEnt.m_userChildInheritPermissionable, p_moveSize,
                                                          l_quota, // get new quota.
                                                          p_quotaProtected, false, true, false, 1, l_trashcanPath,
                                                          p_preMoveName, 1, l_dirEnt.m_hasSubscriptions, 1, l_docStore,
                                                          0,
                                                          l_dirEnt.getPathID(), l_dirEnt.m_lifecycleState,
                                                          l_dirEnt.m_entryID);
                    // If populateDirectoryEntry returns null, the code falls through to the normal
                    // create path below with the null resource still in place.
                    if (l_dir != null) {

                        ((DirectoryEntry) l_dir).replaceNullResource();

                        if (!p_move) {
                            p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_dir, p_recursed), true);
                        }

                        inheritClassificationOnCreate(l_dir, (Directory) l_parent, p_documentClasses, p_recursed,
                                                      p_context);
                        return l_dir;
                    }

                } else if (l_dirEnt instanceof Directory) {
                    if (!p_overWrite) {
                        throw new DuplicateEntryException(p_context);
                    }

                    //we have to delete the old one.
                    l_dirEnt.deleteNode(false, true, false); //overwrite, with quotas.
                } else { // you shouldn't be able to overwrite a file w/ a directory
                    throw new DuplicateEntryException("You may not overwrite a File with a Directory.", p_context);
                }
            }


            // Checked again because the delete above may have changed lock state.
            if (!(p_context.isEntryUnlocked(l_parent))) {
                throw new EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(), p_context);
            }

            int l_ownerPrincipalID;
            try {
                l_ownerPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_parent.getDocstoreName(),
                                                                                        p_ownerPrincipalID, p_context);
            } catch (InternalException l_ie) {
                throw new StorageServerException("Directory:444", l_ie, p_context);
            }

            // Trash operations always take the parent's owner unless renaming, whatever the owner
            // determination method is.
            if (p_trashOp == TRASH_OP.TRASH) {
                // take the owner from the parent unless renaming

                if (!p_rename) {
                    l_ownerPrincipalID = l_parent.m_ownerPrincipalID;
                }
            } else {
                if ((Parameters.getOwnerDeterminationMethod() == 0) ||
                    (Parameters.getOwnerDeterminationMethod() == 2)) {
                    // take the owner from the parent unless renaming

                    if (!p_rename) {
                        l_ownerPrincipalID = l_parent.m_ownerPrincipalID;
                    }
                }
            }

            // Without an explicit source, inherited permissions come from the new parent.
            if (p_accessControlEntryFrom == null) {
                p_accessControlEntryFrom = l_parent;
            }

            Timestamp l_rightNow = ServletUtil.getGMT();

            String l_docStore = l_parent.getDocstoreName();

            int l_user;
            int l_fileID;
            int l_pathID;
            try {
                l_user = PrincipalIDCache.getInternalPrincipalID(l_docStore, p_context.getContextUser(), p_context);

                l_fileID = SequenceGenerator.getNextval("xyf_files");
                l_pathID = SequenceGenerator.getNextval("xyf_urls");
            } catch (BridelinException l_xe) {
                throw new StorageServerException("Directory:467", l_xe, p_context);
            }

            String l_trashcanPath = p_trashcan;
            if (l_trashcanPath == null) {
                l_trashcanPath = l_parent.m_trashcanPath;
            }
            if (l_dirEntName.equals(l_trashcanPath)) {
                l_trashcanPath = "";
            }

            long l_quota;
            if (p_quota != null) {
                l_quota = p_quota.longValue();
            } else {
                l_quota = -1;
            }

            // A caller-supplied entry ID (not -1) replaces the new file ID, so a moved directory
            // keeps its identity.
            int l_entryID = l_fileID;
            if (p_entryID != -1) {
                l_entryID = p_entryID;
            }

            Directory l_dir =
                (Directory)populateDirectoryEntry(p_virtualServer, l_dirEntName, l_ownerPrincipalID, p_context, "D",
                                                  l_fileID, l_parent.m_ID, l_contentType, "", false, // isRevisionable
                                                  p_accessControlEntryFrom.m_ownerChildInheritDeleteable,
                                                  p_accessControlEntryFrom.m_ownerChildInheritWriteable,
                                                  p_accessControlEntryFrom.m_ownerChildInheritDeleteable,
                                                  p_accessControlEntryFrom.m_ownerChildInheritWriteable, l_rightNow,
                                                  l_user, l_rightNow, l_user,
                                                  p_accessControlEntryFrom.m_userChildInheritReadable,
                                                  p_accessControlEntryFrom.m_userChildInheritWriteable,
                                                  p_accessControlEntryFrom.m_userChildInheritDeleteable,
                                                  p_accessControlEntryFrom.m_userChildInheritPermissionable,
                                                  p_accessControlEntryFrom.m_userChildInheritReadable,
                                                  p_accessControlEntryFrom.m_userChildInheritWriteable,
                                                  p_accessControlEntryFrom.m_userChildInheritDeleteable,
                                                  p_accessControlEntryFrom.m_userChildInheritPermissionable, p_moveSize,
                                                  l_quota, p_quotaProtected, false, false, false, 1, l_trashcanPath,
                                                  p_preMoveName, 1, false, 1, l_docStore, 0,
                                                  l_pathID, null, l_entryID);

            // logic to do the DB inserts, policy sets, property init, quota manipulation, etc

            (l_dir).commonInsertLogic(p_accessControlEntryFrom, p_move, p_trashOp == TRASH_OP.TRASH);

            (l_dir).copyLocks(l_parent, false);

            inheritClassificationOnCreate(l_dir, (Directory) l_parent, p_documentClasses, p_recursed, p_context);

            try {
                (l_dir).internalSetDocumentClass(p_assignedClass);
            } catch (BridelinException l_ie) {
                throw new StorageServerException("Directory:706", l_ie, p_context);
            }

            l_parent.changeLastUpdateTimestamp(l_rightNow);
            l_parent.changeLastUpdatedBy(l_user);


            //apply metadata
            try {
                CommentImpl.applyCommentSharingFromParent(l_dir, l_parent, p_context, p_trashOp);
            } catch (BridelinException l_ie) {
                throw new StorageServerException("Directory:796", l_ie, p_context);
            }


            //subscriptions.

            if (l_dirEnt != null) {
                (l_dir).moveSubscriptions(l_dirEnt);
            }

            // A move reports no create event, since the directory is not new to the user.
            if (!p_move) { //only if we're not moving.
                p_context.addEvent(new FileSystemEntryCreatedEventImpl(l_dir, p_recursed), true);
            }

            return l_dir;
        } else {
            throw new NoSuchParentDirectoryException(p_context);
        }
    }

    public Vector internalGetFileSystemEntries(boolean p_lockDBRows, boolean p_sortEntries)
                                                                             throws StorageServerException,
                                                                                    InvalidRequestException {
        // The cached child list is reused only for unlocked reads. A locking read always goes back
        // to the database, so the rows really get locked, and it replaces the cache.
        if ((m_directoryEntries == null) || p_lockDBRows) {
            int l_dbLocked = 0;
            if (p_lockDBRows) {
                // Keeps an infinity lock (2) if this directory already holds one, so a child read
                // does not report a weaker lock level than the one in force.
                l_dbLocked = m_dbRowLocked == 2 ? 2 : 1;
            }
            // The result is cached as this directory's children until a lock request or an
            // explicit clear.
            m_directoryEntries = getDirectoryEntriesFromParent(this, l_dbLocked, false, p_sortEntries, m_context);
        }
        return m_directoryEntries;
    }

    /**
     * Returns the size of the directory with subpaths
     * @return size of the directory with subpaths
     */
    @Override
    public long getTotalSize() throws StorageServerException {
        return getEntrySize();
    }

    /**
     * Deletes this node. If this node has children, they will also be deleted recursively.
     */
    @Override
    public void deleteNode(boolean p_force, boolean p_manageSize, boolean p_isReallyMove)
        throws RecursiveDeleteException, EntryLockedException, EntryConditionsException, EntryDeleteException,
               StorageServerException, QuotaExceededException, InvalidRequestException, VersionException,
               InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException {

        // The parent's trashcan decides where this entry goes. A forced delete, or a delete of
        // something inside the trashcan itself, is permanent.
        DirectoryEntry l_parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(getName()), true, m_context);
        String l_trashcanPath = l_parent.m_trashcanPath;
        if (p_force) {
            l_trashcanPath = "";
        } else {
            if ((l_trashcanPath != null) && FileSystemUtil.isPathChildOrSelf(getName(), l_trashcanPath)) {
                l_trashcanPath = ""; //everything in the trashcan nukes.
            }
        }
        deleteNodeRecurse(p_manageSize, l_trashcanPath, p_isReallyMove);
    }

    /**
     * Copy the contents of this Directory to a new location.  The new item
     * will have the same quota size, except the location and name will change.
     *
     * This will not make any changes to this Directory.
     *
     * @param p_fromVersion -1 is the highest version, 1 is the current version, 2 is the
     *                      first version and so on.
     * @param p_toVirtualServer  The virtual server for the destination.
     * @param p_toParent  The full entry name of the new parent destination Directory.
     * @param p_toName The last section of the name of the entry, should not start with a "/"
     * @param p_toOwnerPrincipalID The ownerPrincipalID to use for the new entry.
     * @param p_depth   2 copies the immediate children as well.
     * @param p_overwrite  Whether to overwrite an existing FileSystemEntry or to return a DuplicateEntryException.
     *                            Overwriting a file with a directory will always throw a DuplicateEntryException.
     * @param p_trashOp    whether or not this is a trash / delete, restore, or none.
     * @param p_recursed In some cases children are copied directly, and we are really interested in the lowest element in
     *               the tree that's been copied.  It turns on and off some things, basically the document classification
     *               assignment done in copy stage.
     */
    @Override
    public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName,
                                   String p_toOwnerPrincipalID, int p_depth, boolean p_overwrite, TRASH_OP p_trashOp,
                                   boolean p_recursed)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException,
               MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
               NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException,
               InvalidRequestException, VersionException, InvalidTrashCanException, EntryOwnerException,
               InvalidClassificationActionException {
        return copyNode(p_fromVersion, p_toVirtualServer, p_toParent, p_toName, p_toOwnerPrincipalID, p_depth,
                        p_overwrite, false, false, null, p_trashOp, p_recursed);
    }

    /**
     * Copy the contents of this Directory to a new location.  The new item
     * will have the same quota size, except the location and name will change.
     *
     * This will not make any changes to this Directory.
     *
     * Note: the owner determination method is still consulted, see {@link #create} as this method delegates to it.
     *
     * @param p_fromVersion -1 is the highest version, 1 is the current version, 2 is the
     *                      first version and so on.
     * @param p_toVirtualServer  The virtual server for the destination.
     * @param p_toParent  The full entry name of the new parent destination Directory.
     * @param p_toName The last section of the name of the entry, should not start with a "/"
     * @param p_toOwnerPrincipalID The ownerPrincipalID to use for the new entry.
     * @param p_depth   2 copies the immediate children as well.
     * @param p_overwrite  Whether to overwrite an existing FileSystemEntry or to return a DuplicateEntryException.
     *                            Overwriting a file with a directory will always throw a DuplicateEntryException.
     * @param p_move if this is a move
     * @param p_rename if this is a move into a name that will just change the "base name" of the object
     * @param p_accessControlEntryFrom the entry the inherited permissions are taken from, null to use the new parent
     * @param p_trashOp    whether or not this is a trash / delete, restore, or none.
     * @param p_recursed In some cases children are copied directly, and we are really interested in the lowest element in
     *               the tree that's been copied.  It turns on and off some things, basically the document classification
     *               assignment done in copy stage.
     */
    public DirectoryEntry copyNode(int p_fromVersion, VirtualServer p_toVirtualServer, String p_toParent, String p_toName,
                                   String p_toOwnerPrincipalID, int p_depth, boolean p_overwrite, boolean p_move,
                                   boolean p_rename, DirectoryEntry p_accessControlEntryFrom, TRASH_OP p_trashOp,
                                   boolean p_recursed)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException,
               MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
               NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException,
               InvalidRequestException, VersionException, InvalidTrashCanException,
               InvalidClassificationActionException {

        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

        // A target inside this directory's own subtree is refused, unless the target is on another
        // virtual server.
        if ((!p_toParent.startsWith(getName() + "/") && !(p_toParent.equals(getName()))) ||
            !(p_toVirtualServer.equals(m_virtualServer))) {

            if (!p_move && p_rename) {
                // rename is micro optimization for a move.
                throw new StorageServerException("Invalid move/rename mode", m_context);
            }

            // you cannot c/m a dir onto itself, UNLESS it's under a different virtual server.
            if ((p_toParent.equals("/") && getName().equals("/" + p_toName)) ||
                getName().equals(p_toParent + "/" + p_toName)) {

                if (p_toVirtualServer.equals(m_virtualServer)) {
                    throw new MoveCopyToSubdirectoryException(m_context);
                }
            }

            // if this is a trash op do not check read
            if (!(p_trashOp == TRASH_OP.NONE) || m_context.isEntryReadable(this)) {

                DirectoryEntry l_parent = DirectoryEntry.find(p_toVirtualServer, p_toParent, true, m_context);

                if (l_parent == null) {
                    throw new NoSuchParentDirectoryException(m_context);
                }

                if (TRASH_OP.NONE.equals(p_trashOp) && !p_recursed) {
                    // only check the name if it actually changes
                    boolean l_newEntryName = !(p_move) || p_move && !StringUtils.equals(FileSystemUtil.getBaseName(getName()), p_toName);
                    if (l_newEntryName) {
                        if (!InternalFileSystemUtil.isValidEntryNameForCreate(p_toParent, p_toName)) {
                            throw new InvalidEntryNameException(p_toName, m_context);
                        }
                    }
                }
                if (p_move && ((p_trashOp == TRASH_OP.TRASH) || (p_recursed))) {
                    //Do no checks on this, it's a trash op or a recursed move whose permissions were checked above.
                } else {
                    l_parent.checkAllForWrite();
                }

                long l_quota = this.m_quota;
                long l_copiedDirectorySize = 0; // if this isn't a move, let create() fill in
                if (p_move) {
                    l_copiedDirectorySize = this.getTotalSize();
                }

                DocumentClass[] l_docClasses = null;
                DocumentClass l_defaultDocumentClass = null;
                // On a trash operation, a recursed call, or a move within the same parent, this
                // directory keeps its own allowed classes and does not merge them with the
                // target's. Setting p_recursed here also stops the default-class merge below.
                if ((p_trashOp == TRASH_OP.TRASH) || p_recursed ||
                    (p_move && p_toParent.equals(FileSystemUtil.getParentFullName(this.getName())))) {
                    //if we're recursing further down the tree, we took care of this in the first iteration.
                    //denote that we've recursed.

                    p_recursed = true;
                    try {
                        l_docClasses = this.getAllowedDocumentClasses();
                    } catch (BridelinException l_xe) {
                        if (l_xe instanceof StorageServerException) {
                            throw (StorageServerException) l_xe;
                        } else {
                            throw new StorageServerException("Directory:888", m_context);
                        }
                    }
                } else {
                    l_docClasses = getCopyMoveDocumentClasses((Directory) l_parent);
                }

                // a negative entry ID marks a move
                int l_entryID = -1;
                if (p_move) {
                    // A negative entry ID tells create() to reuse this entry's ID for the moved
                    // directory rather than the new file ID; create treats -1 as "none".
                    l_entryID = 0 - m_entryID;
                }

                DirectoryEntry l_to;
                // Under the root, a top level directory must be created instead of an ordinary
                // one; it also carries a bandwidth quota.
                if (p_toParent.equals("/")) {
                    try {
                        long l_bandwidthQuota = BandwidthAdministrator.getAssignedBandwidthQuota(this, m_context);
                        TopLevelDirectory l_tld =
                            TopLevelDirectory.create(p_toVirtualServer, "/" + p_toName,
                                                     getDocstoreName(), l_bandwidthQuota, l_quota,
                                                     m_quotaProtected, p_overwrite,
                                                     p_toOwnerPrincipalID, m_trashcanPath, l_entryID,
                                                     null, m_context,
                                                     p_accessControlEntryFrom, FileSystem.UnicodeNorm.IGNORE);
                        l_to = (Directory) l_tld.getFileSystemDirectory(false, m_context);
                    } catch (DuplicateEntryException l_ex) {
                        throw l_ex;
                    } catch (BridelinException l_xe) {
                        throw new StorageServerException("Directory:789", l_xe, m_context);
                    }
                } else {
                    String l_preMoveName = null;
                    if (p_move) {
                        l_preMoveName = m_preMoveName;
                    }

                    l_to = Directory.create(p_toVirtualServer, p_toParent, p_toName, m_context, l_quota,
                                            m_quotaProtected, p_overwrite, p_accessControlEntryFrom,
                                            null /* trashcan taken from the new parent */,
                                            p_trashOp, p_move, p_rename, p_toOwnerPrincipalID, l_copiedDirectorySize,
                                            l_docClasses, m_documentClass, p_recursed, l_entryID, l_preMoveName, null,
                                            FileSystem.UnicodeNorm.IGNORE);
                }

                if (!p_recursed) {
                    l_defaultDocumentClass = getCopyMoveDefaultDocumentClass((Directory) l_parent);
                } else {
                    try {
                        l_defaultDocumentClass = this.getDefaultAllowedDocumentClass();
                    } catch (BridelinException l_xe) {
                        if (l_xe instanceof StorageServerException) {
                            throw (StorageServerException) l_xe;
                        } else {
                            throw new StorageServerException("Directory:888", m_context);
                        }
                    }
                }

                // Document classes have already been copied.  We just need to apply the default document class if it exists.
                if (l_defaultDocumentClass != null) {
                    ((Directory) l_to).internalSetDefaultAllowedDocumentClass(l_defaultDocumentClass, false);
                }

                try {
                    // Loads this directory's own classification before comparing.
                    populateDocumentClass();
                } catch (InternalException l_xe) {
                    throw new StorageServerException("Directory:977", m_context);
                }

                // Also carries over a classification that differs from the one create() derived.
                if (m_documentClass != null && !m_documentClass.equals(((Directory) l_to).m_documentClass)) {
                    ((Directory) l_to).m_documentClass = m_documentClass;
                    ((Directory) l_to).setDocumentClassProperty();
                }

                // copy properties
                try {

                    if (!p_move) {
                        PropertyDefinition l_defaultVersioningPropertyDefinition =
                            PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName(),
                                                                             PropertyInfos.DEFAULT_VERSIONING.getPropertyName(),
                                                                             getContext());

                        PropertyDefinition l_defaultLoggingPropertyDefinition =
                            PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(),
                                                                             PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(),
                                                                             getContext());

                        // Both properties are not copied on a COPY.
                        Set<PropertyDefinition> l_propertiesNotToCopy = new HashSet<PropertyDefinition>();
                        l_propertiesNotToCopy.add(l_defaultVersioningPropertyDefinition);
                        l_propertiesNotToCopy.add(l_defaultLoggingPropertyDefinition);
                        l_to.copyProperties(this, p_fromVersion, true, l_propertiesNotToCopy);
                    } else {
                        l_to.copyProperties(this, p_fromVersion, true);
                    }

                }
                catch (PropertyValueFormatException l_pvfe) {
                    throw new StorageServerException("Directory:846", getContext());
                }
                catch (BridelinException l_xe) {
                    throw new StorageServerException("Directory:1131", l_xe, getContext());
                }

                l_to.m_contentType = m_contentType;

                // Depth 2 recurses through the children with the same depth, so the whole tree is
                // copied. Any other depth copies only this node.
                if (p_depth == 2) {
                    // get all the immediate kids
                    Enumeration l_kids = internalGetFileSystemEntries(false, false).elements();

                    String l_top;
                    if (p_toParent.equals("/")) {
                        l_top = "/" + p_toName;
                    } else {
                        l_top = (new StringBuffer(p_toParent)).append("/").append(p_toName).toString();
                    }

                    while (l_kids.hasMoreElements()) {
                        DirectoryEntry l_kid = (DirectoryEntry) l_kids.nextElement();

                        try {
                            // Children are copied with p_recursed true, so classification is
                            // decided once at the top of the tree.
                            l_kid.copyNode(-1, p_toVirtualServer, l_top, FileSystemUtil.getBaseName(l_kid.getName()),
                                           p_toOwnerPrincipalID, p_depth, p_overwrite, p_trashOp, true);
                        } catch (EntryReadException l_opde) {
                            // can't read it, we silently continue
                            m_context.popException();
                        }
                    }
                }

                return l_to;
            } else {
                throw new EntryReadException(getVirtualServer(), getName(), m_context);
            }
        } else {
            throw new MoveCopyToSubdirectoryException(m_context);
        }
    }

    /**
     * Moves this directory and its subtree under the given parent, respecting quotas if p_manageSize is set.
     */
    @Override
    public void moveNode(String p_toParent, String p_toName, boolean p_overwrite, TRASH_OP p_trashOp,
                         boolean p_manageSize, boolean p_recursed, String p_initialParent)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException,
               MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
               RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException,
               InvalidRequestException, VersionException, InvalidTrashCanException, InvalidEntryNameException,
               InvalidClassificationActionException {
        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);
        p_initialParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_initialParent);
        String l_oldName = getName();
        commonMoveLogic(p_toParent, p_toName, p_overwrite, p_trashOp, p_recursed);
        Directory l_newParent = (Directory) DirectoryEntry.find(m_virtualServer, p_toParent, true, m_context);
        Directory l_oldParent = (Directory) DirectoryEntry.find(m_virtualServer,
                                                                FileSystemUtil.getParentFullName(l_oldName), true,
                                                                m_context);
        // The subtree is locked and this entry is dropped from the cache before sizes and quotas
        // are read, so the totals cannot change under the move.
        lockDBRow(2);
        m_context.removeDirectoryEntryFromCache(this);
        long l_totalSize = getTotalSize();
        if (p_manageSize) {
            if (!l_newParent.getName().equals("/")) {
                long l_availableQuota = l_newParent.getAvailableDirectoryQuota();
                // A move within the same top level directory may fail the plain check only because
                // the moved bytes are still counted in the shared tree. In that case the narrower
                // tree difference is checked instead.
                if (l_totalSize > l_availableQuota) {
                    // within the same top level directory the moved size may already be counted
                    boolean l_sameTLD = FileSystemUtil.getTopLevelDirectory(l_oldName)
                                                      .equals(FileSystemUtil.getTopLevelDirectory(p_toParent));
                    if (!l_sameTLD) {
                        throw new QuotaExceededException(m_context);
                    }
                    long l_difference = l_newParent.getQuotaTreeDifference(l_oldParent);
                    // -1 means no quota on the differing path applies.
                    if (l_difference != -1 && l_difference < l_totalSize) {
                        throw new QuotaExceededException(m_context);
                    }
                }
            }
            if (!l_oldParent.getName().equals("/")) {
                // Frees the quota on the old side only up to the nearest common parent, because
                // parents above it keep the bytes after the move.
                l_oldParent.allocateQuota(l_totalSize * -1, getNearestCommonParentPath(l_newParent));
                l_oldParent.m_fileSize -= l_totalSize;
            }
        }
        boolean l_crossMove = false;
        if (!p_toParent.equals("/")) {
            // The root has no docstore of its own to compare, so a move directly under "/" is
            // always treated as a same-docstore move.
            l_crossMove = !getDocstoreName().equals(l_newParent.getDocstoreName());
        }
        if (l_crossMove) {
            crossDocstoreMove(p_toParent, p_toName, p_overwrite, p_trashOp, p_manageSize, l_totalSize, p_recursed,
                              p_initialParent);
        } else {
            standardMove(l_newParent, p_toName, p_overwrite, p_trashOp, p_manageSize, l_totalSize, p_recursed,
                         p_initialParent);
        }
        l_oldParent.clearDirectoryEntryChildrenCache();
    }

    /**
     * Overridden from DirectoryEntry to allow locking the whole subtree.
     */
    @Override
    public void lockDBRow(int p_depth)
        throws StorageServerException {
        checkTransactionEnded();

        // Lock levels only go up: 1 locks this row, 2 locks the whole subtree. Asking for a level
        // at or below the current one does nothing.
        if (m_dbRowLocked < p_depth) {
            if (p_depth == 1) {
                super.lockDBRow(p_depth);
            } else {
                // In order to avoid creating big temp tables for very big directories, we limit the allowed
                // entries in a directory that will allow infinity locking.
                super.lockDBRow(p_depth);
                try {
                    JDBCConnection l_dbcon = getConnection();
                    DirectorySql l_sql = getDirectorySql(l_dbcon);
                    int l_maxEntriesAllowedToLock = Parameters.getInfinityLockSizeLimit();
                    // Counting stops 10 past the limit, which is enough to show the limit is
                    // exceeded without counting a huge tree in full. With a limit of 1000, the
                    // count stops at 1010.
                    if (l_maxEntriesAllowedToLock > 0) { // non-positive value means no limit
                        long l_numberOfEntriesContained =
                            l_sql.getNumberOfEntriesContained(l_dbcon, getName(), getVirtualServer().getID(), l_maxEntriesAllowedToLock + 10, false);
                        if (l_numberOfEntriesContained > l_maxEntriesAllowedToLock) {
                            throw new LockingLimitExceededException("Directory:1410", null, getContext());
                        }
                    }
                    // At this point, we have verified that the amount of files/folders under this directory is under the limit
                    // allowed to be locked, then we proceed to lock it
                    l_sql.lockDBDepthInfinity(l_dbcon, ((VirtualServerImpl) m_virtualServer).getID(),
                                              getName());
                } catch (InternalException l_ie) {
                    throw new StorageServerException("Directory:44", l_ie, m_context);
                }

                // Recorded only after the subtree lock succeeded; a LockingLimitExceededException
                // leaves the level at 1.
                m_dbRowLocked = 2;
                m_context.setInfinityLockedDirectoryInTransaction();

                // Remove any unlocked cached children of this entry from the context's cache
                Enumeration l_e = m_context.getDirectoryEntryEnumerationFromCache(false);
                StringBuffer l_st = new StringBuffer(getName());
                l_st.append("/");
                String l_compareMe = l_st.toString();
                // Cached descendants that were read without a lock may be stale now that the
                // subtree is locked. They are evicted so that the next lookup re-reads them under
                // the lock. Entries that are already locked are kept.
                while (l_e.hasMoreElements()) {
                    DirectoryEntry l_dirEnt = (DirectoryEntry) l_e.nextElement();
                    if ((l_dirEnt.getName().startsWith(l_compareMe)) &&
                        (l_dirEnt.getVirtualServer() == m_virtualServer) &&
                        (l_dirEnt.m_dbRowLocked == 0)) {
                        m_context.removeDirectoryEntryFromCache(l_dirEnt);
                    }
                }
            }
        }
    }

    /**
     * Delete the Permissions of a user on a folder and its contents
     *
     * @param   p_principalID                           the user's principalID
     * @throws  BridelinException .
     */
    @Override
    public void deleteAccessControlEntryRecursive(String p_principalID)
        throws BridelinException {

        // Internal principal ID 4 keeps its access control entry, so the call returns without
        // changes.
        switch (PrincipalIDCache.getInternalPrincipalIDNoPrincipal(getDocstoreName(), p_principalID, m_context)) {
        case 4:
            // this principal cannot have its access control entry deleted
            return;
        default:
            // The tree is locked before any entry changes, so the tree cannot change during the
            // walk.
            lockDBRow(2);// locks recursively the directory tree.

            // get all children objects, returns FileSystemEntry[0] if none
            FileSystemEntry[] l_entries = getReadableDirectoryContents(true, false);
            for (int ii = 0; ii < l_entries.length; ii++) {
                l_entries[ii].deleteAccessControlEntry(p_principalID);
            }
            deleteAccessControlEntry(p_principalID); // delete for current directory
        }
    }

    /**
     * Get only the Findable children of the input.
     */
    public static Vector getFindableEntriesOnly(String p_rootOfQuery, boolean p_rootIncluded,
                                                List p_entries)
        throws StorageServerException {

        if (p_entries.size() > 0) {
            return getFindableEntriesOnlyBatchwise(p_rootOfQuery, p_rootIncluded, p_entries, null);
        } else {
            return new Vector();
        }
    }

    /**
     * Given a batch of entries, return the subset that is findable.  The non-findable
     * entries are just dropped silently from the vector.
     *
     * @param p_rootOfQuery The root of the query
     * @param p_rootIncluded If the root of the query should be included in the results if it is readable.
     * @param p_entries Results to filter.
     * @param p_rightmostFindablePath The name of the rightmost findable path from the last readable node, used to validate
     *          this on the next batch. Null if all parents are to be checked within this batch.
     */
    public static Vector getFindableEntriesOnlyBatchwise(String p_rootOfQuery, boolean p_rootIncluded, List p_entries,
                                                         String p_rightmostFindablePath)
        throws StorageServerException {

        String l_rightMostFindablePath = p_rightmostFindablePath;
        TreeSet<String> l_readableEntryNames = new TreeSet();

        for (int i = 0; i < p_entries.size(); i++) {
            l_readableEntryNames.add(((DirectoryEntry) p_entries.get(i)).getName());
        }
        // process each dirent to see if it is view permitted
        ArrayList l_findable = new ArrayList(p_entries.size());


        for (int i = 0; i < p_entries.size(); i++) {
            boolean l_readable;
            DirectoryEntry l_thisEntry = (DirectoryEntry) p_entries.get(i);
            l_readable = false; // reset l_readable

            try {
                l_readable = l_thisEntry.getContext().isEntryReadable(l_thisEntry);
            } catch (BridelinException p_xe) {
                if (p_xe instanceof StorageServerException) {
                    throw (StorageServerException) p_xe;
                } else {
                    throw new StorageServerException("DaslResultSetImpl:161", p_xe, l_thisEntry.getContext());
                }
            }

            if (!l_readable) {
                // Unreadable entries are dropped from the name set, so their descendants fail the
                // parent check.
                l_readableEntryNames.remove(l_thisEntry.getName());
            } else {
                if (l_thisEntry.getName().equals("/")) {
                    // the absolute root is always findable
                    l_findable.add(l_thisEntry);
                } else {
                    String l_parent = FileSystemUtil.getParentFullName(l_thisEntry.getName());

                    boolean l_parentsReadable = true;
                    // With no earlier batch, every ancestor down to the query root must be
                    // readable in this batch. The root itself is skipped unless it is included.
                    if (l_rightMostFindablePath == null) {
                        while (l_parentsReadable && (l_parent.length() >= p_rootOfQuery.length())) {
                            if (p_rootIncluded || !l_parent.equals(p_rootOfQuery)) {
                                if (!l_readableEntryNames.contains(l_parent)) {
                                    l_parentsReadable = false;
                                    break;
                                }
                            }
                            l_parent = FileSystemUtil.getParentFullName(l_parent);
                        }
                    } else {
                        // With batches, an entry counts as findable when its parent is a prefix of
                        // the last findable path, or when that path is empty. The entries must
                        // therefore arrive in path order.
                        if (l_rightMostFindablePath.startsWith(l_parent) || (l_rightMostFindablePath.length() == 0)) {
                            // The parents of the last findable entry are findable, so an entry below them is too.
                            l_parentsReadable = true;
                            l_rightMostFindablePath = l_thisEntry.getName();
                        } else {
                            l_parentsReadable = false;
                        }
                    }


                    if (!l_parentsReadable) {
                        l_readableEntryNames.remove(l_thisEntry.getName());
                    } else {
                        l_findable.add(l_thisEntry);
                    }
                }
            }
        }

        return new Vector(l_findable);
    }

    /**
     * Directories have no content to version, they always return 1.
     */
    @Override
    public int getCurrentVersionForProperties() throws StorageServerException {
        return 1;
    }

    /**
     * Directories have no content to version, only version 1 is accepted.
     */
    @Override
    public void setCurrentVersionForProperties(int p_version, Context p_context)
        throws StorageServerException, RevisionNotFoundException {
        // Directories have only version 1.
        if (p_version != 1) {
            throw new RevisionNotFoundException("Cannot set a Directory to a version other than 1", m_context);
        }
    }

    /**
     * Get the number of entries contained in the directory subtree.
     * @param p_stopCountingAtThisSize     when counting, if the number exceeds this size, stop counting and return
     * @param p_countAlsoNullResources     count also the number of null resources in the tree
     * @return the number of entries in the subtree (maximum <code>p_stopCountingAtThisSize</code>)
     * @throws InternalException
     */
    @Override
    public long getNumberOfEntriesContained(long p_stopCountingAtThisSize, boolean p_countAlsoNullResources)
        throws StorageServerException, InternalException {

        JDBCConnection l_dbcon = getConnection();
        DirectorySql l_dirSql = getDirectorySql(l_dbcon);

        long l_numberOfEntriesContained =
            l_dirSql.getNumberOfEntriesContained(l_dbcon, getName(), getVirtualServer().getID(),
                                                 p_stopCountingAtThisSize, p_countAlsoNullResources);

        // Clamps the count to the caller's limit. With a limit of 100 and 110 counted, it returns
        // 100.
        return l_numberOfEntriesContained > p_stopCountingAtThisSize ? p_stopCountingAtThisSize :
               l_numberOfEntriesContained;
    }

    /**
     * Get the number of entries contained in the directory subtree, null resources included.
     * @param p_stopCountingAtThisSize     when counting, if the number exceeds this size, stop counting and return
     * @return the number of entries in the subtree (maximum <code>p_stopCountingAtThisSize</code>)
     * @throws InternalException
     */
    @Override
    public long getNumberOfEntriesContained(long p_stopCountingAtThisSize)
        throws StorageServerException, InternalException {

        return getNumberOfEntriesContained(p_stopCountingAtThisSize, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDirectoryContentsEntryIds(boolean p_recurse, FileTypeFilter p_fileTypes, boolean p_sortForUpdate)
        throws BridelinException {
        return getDirectoryContentsEntryIds(p_recurse, p_fileTypes, p_sortForUpdate, QueryRange.NO_RANGE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDirectoryContentsEntryIds(boolean p_recurse, FileTypeFilter p_fileTypes, final int p_startIndex,
                                                 final int p_endIndex)
        throws BridelinException {
        final QueryRange l_range = new QueryRange(p_startIndex, p_endIndex, false);
        return getDirectoryContentsEntryIds(p_recurse, p_fileTypes, true /*sort required by range*/, l_range);
    }

    /**
     * Get the internal entry IDs for entries under the Directory.
     *
     * @param p_recurse Whether to recurse or to only return immediate children.
     * @param p_fileTypes Filter to select directory, files, or both.
     * @param p_sortForUpdate If true, the returned entries are sorted.
     * @param p_range the range of entries that should be returned from the dataset, see {@link QueryRange}.
     * @return the internal entry IDs for all or a selected subset of entries under the Directory.
     *
     * @throws BridelinException if there is a problem with the database or definitions of filters.
     */
    public List<Integer> getDirectoryContentsInternalEntryIds(boolean p_recurse, FileTypeFilter p_fileTypes,
                                                              boolean p_sortForUpdate, QueryRange p_range)
        throws BridelinException {
        LinkedList<Integer> l_dirEntryIDs = new LinkedList<Integer>();

        JDBCConnection l_dbcon = getConnection();
        DirectorySql l_dirSql = getDirectorySql(l_dbcon);
        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset =
                l_dirSql.getDirectoryContentsEntryIds(l_dbcon, getID(), getName(), getVirtualServer().getID(),
                                                      p_recurse, p_fileTypes, p_sortForUpdate, p_range);
            while (l_rset.next()) {
                l_dirEntryIDs.addLast(Integer.valueOf(l_rset.getInt(1)));
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
        }

        return l_dirEntryIDs;
    }

    @Override
    protected void deleteNodeRecurse(boolean p_manageSize, String p_trashcanPath, boolean p_isReallyMove)
        throws RecursiveDeleteException, EntryLockedException, EntryConditionsException, EntryDeleteException,
               StorageServerException, QuotaExceededException, InvalidRequestException, VersionException,
               InvalidTrashCanException, InvalidEntryNameException, EntryOwnerException {

        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "Directory:540", "Deleting " + getName() + " (" + getLocalEntryID () + ")");
        }
        checkAllForDelete();
        boolean l_tlDir = false;

        // first check to see if it's a top level directory
        if (getName().equals(FileSystemUtil.getTopLevelDirectory(getName()))) {
            l_tlDir = true;
        }

        DirectoryEntry l_parent = DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(getName()),
                                                      true, m_context);
        if (l_parent != null) {
            if (!(m_context.isEntryUnlocked(l_parent))) {
                throw new EntryLockedException(l_parent.getVirtualServer(), l_parent.getName(), getContext());
            }
        } else if (!l_tlDir) {
            throw new StorageServerException("Directory:659  Parent is null, yet this is not a top level directory",
                                             m_context);
        }

        DirectoryEntry l_trashParent =
            DirectoryEntry.find(m_virtualServer, FileSystemUtil.getParentFullName(p_trashcanPath), false, m_context);

        // If the trashcan's parent does not exist, the delete becomes permanent rather than
        // failing.
        String l_trashcanPath = (l_trashParent == null) ? "" : p_trashcanPath;


        // Only this row is locked here; the children are locked when they are read for deletion.
        lockDBRow(1);

        if ((l_trashcanPath == null) || l_trashcanPath.equals("")) {
            m_deleted = true;

            // Top level directories have no parent quota to release.
            if (p_manageSize && !l_tlDir) {

                l_parent.allocateQuota((this.getTotalSize() * -1), null);
                l_parent.m_fileSize -= this.getTotalSize();
            }

            // The event names where the entry would appear in the parent's trashcan. It is empty
            // when the parent has no trashcan.
            if (!p_isReallyMove) { // create delete event only if we are not going to immediately move

                String l_parentTrashPath = (((Directory) l_parent).getTrashcanPath());
                String l_afterName = "";
                if (l_parentTrashPath != null && !l_parentTrashPath.equals("")) {
                    l_afterName = l_parentTrashPath + "/" + FileSystemUtil.getBaseName(getName());
                }
                m_context.addEvent(createDeleteEvent(l_afterName), true);

            }

            // Will also delete this entry's children
            deleteNodeChildrenRecurse(p_isReallyMove);
        } else {
            try {
                moveToTrashCan(l_trashcanPath);
            } catch (MoveCopyToSubdirectoryException l_mctde) {
                // The trashcan lies inside this directory, so it cannot be moved there;
                // delete it permanently instead.
                m_context.popException();

                // Falls back to a forced delete, which clears the trashcan path and so deletes
                // permanently.
                deleteNode(true, true, false);
            }
        }


        // A top level directory also drops its own record, after the tree is gone.
        if (l_tlDir) {
            TopLevelDirectory.delete(m_virtualServer, getName(), getConnection(), m_context);
        }

        if (l_parent != null) {
            l_parent.changeLastUpdatedByAndTimestamp(ServletUtil.getGMT(), m_context);

            ((Directory) l_parent).clearDirectoryEntryChildrenCache();
        }
    }

    /**
     * Computes the least remaining quota on the path from the greatest common parent of this
     * directory and the given old parent down to this directory.
     *
     * @param p_oldParent  The old parent of the moved entry.
     * @return the least remaining quota, or -1 if no quota applies
     */
    protected long getQuotaTreeDifference(Directory p_oldParent)
        throws StorageServerException, InvalidRequestException {

        String l_thisName = getName();
        String l_oldName = p_oldParent.getName();


        // Moving to an ancestor of the old parent, or to the same parent, adds no new
        // quota-bearing directories, so no limit applies.
        if (l_thisName.equals(l_oldName) || l_oldName.startsWith(l_thisName)) {
            // moving up out of this tree, quotas don't enter into it
            return -1;
        }

        String[] l_thisDirs = FileSystemUtil.parseName(l_thisName);
        String[] l_oldDirs = FileSystemUtil.parseName(l_oldName);
        boolean l_samePath = true;
        int l_count = 0;
        String l_greatestCommonParent = "";

        // Finds the greatest common parent path. For example, /a/b/c and /a/x share /a, so the
        // count stops at 1.
        while (l_samePath && (l_count < l_thisDirs.length) && (l_count < l_oldDirs.length)) {
            if (l_thisDirs[l_count].equals(l_oldDirs[l_count])) {
                l_greatestCommonParent = l_greatestCommonParent + "/" + l_thisDirs[l_count];
                l_count++;
            } else {
                l_samePath = false;
            }

        }

        // take into account ourselves and respect our quota.
        long l_dirQuota = (m_quota == -1) ? m_quota : (m_quota - this.getTotalSize());
        long l_leastQuota = l_dirQuota;
        Directory l_dir = null;
        String l_parentPath = l_greatestCommonParent;

        // Only directories below the common parent are checked, because those above it already
        // count the moved bytes. A directory with quota -1 is skipped. The least free space found,
        // or -1 if none applies, is returned.
        while (l_count < l_thisDirs.length) {
            l_parentPath += ("/" + l_thisDirs[l_count]);
            l_dir = (Directory) DirectoryEntry.find(m_virtualServer, l_parentPath, false, m_context);

            if (l_dir.m_quota != -1) {
                l_dirQuota = (l_dir.m_quota - l_dir.getTotalSize());

                // While the running minimum is still -1 (no limit), any real value replaces it.
                if ((l_dirQuota < l_leastQuota) || (l_leastQuota == -1)) {
                    l_leastQuota = l_dirQuota;
                }
            }
            l_count++;
        }

        return l_leastQuota;
    }

    /**
     * Move all the immediate children of this Directory to the given to
     * Directory.  Overwrite existing's based on the overwrite flag, or
     * throw the exception to signify the collision.
     *
     * @param p_toDir  The new parent directory to move this Directory and it's children into.
     * @param p_overwrite The overwrite indicator, should pass along.
     * @param p_trashOp    whether or not this is a trash / delete, restore, or none.
     * @param p_initialParent  The parent of this directory prior to moving any
     *                subtrees - this is necessary for correctly tracking permissions
     *                on move.
     */
    protected void moveKids(Directory p_toDir, boolean p_overwrite, TRASH_OP p_trashOp,
                            String p_initialParent)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, MoveCopyToSubdirectoryException,
               EntryPermissionDeniedException, RecursiveDeleteException, QuotaExceededException, RecursiveMoveException,
               NoSuchParentDirectoryException, EntryConditionsException, InvalidEntryNameException,
               InvalidRequestException, VersionException, InvalidTrashCanException,
               InvalidClassificationActionException {
        // Children are locked and sorted for update before being moved, which keeps the lock order
        // stable across transactions.
        Enumeration l_kids = internalGetFileSystemEntries(true, true).elements();
        RecursiveMoveException l_rme = null;
        String l_top = p_toDir.getName();

        while (l_kids.hasMoreElements()) {
            DirectoryEntry l_kid = (DirectoryEntry) l_kids.nextElement();

            try {
                boolean l_isParentTLD = FileSystemUtil.getParentFullName(l_top).equals("/");
                // Quota is adjusted per child only when the target's parent is the root, because
                // top level directories account for their children themselves.
                boolean l_manageSize = l_isParentTLD;
                l_kid.moveNode(l_top, FileSystemUtil.getBaseName(l_kid.getName()), p_overwrite, p_trashOp, l_manageSize,
                               true, p_initialParent);
            } catch (RecursiveMoveException l_rrme) {
                // Failures are collected so that all movable children still move, and the combined
                // exception is thrown at the end.
                if (l_rme == null) {
                    l_rme = l_rrme;
                } else {
                    m_context.popException();
                    try {
                        l_rme.addNewException(l_rrme);
                    } catch (BridelinException l_xe) {
                        if (l_xe instanceof StorageServerException) {
                            throw (StorageServerException) l_xe;
                        } else {
                            throw new StorageServerException("Directory:885", l_xe, getContext());
                        }
                    }
                }
            } catch (EntryReadException l_opde) {
                if (l_rme == null) {
                    l_rme = new RecursiveMoveException(m_context);
                }
                m_context.popException();
                try {
                    l_rme.addNewException(l_opde);
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:897", l_xe, getContext());
                    }
                }
            } catch (EntryLockedException l_ole) {
                if (l_rme == null) {
                    l_rme = new RecursiveMoveException(m_context);
                }
                m_context.popException();
                try {
                    l_rme.addNewException(l_ole);
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:908", l_xe, getContext());
                    }
                }
            } catch (EntryConditionsException l_ece) {
                if (l_rme == null) {
                    l_rme = new RecursiveMoveException(m_context);
                }
                m_context.popException();
                try {
                    l_rme.addNewException(l_ece);
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:919", l_xe, getContext());
                    }
                }
            } catch (EntryDeleteException l_ede) {
                if (l_rme == null) {
                    l_rme = new RecursiveMoveException(m_context);
                }
                m_context.popException();
                try {
                    l_rme.addNewException(l_ede);
                } catch (BridelinException l_xe) {
                    throw new StorageServerException("Directory:930", l_xe, getContext());
                }
            }
        }

        clearDirectoryEntryChildrenCache();

        // Collect all the kids' exceptions up first and then go up the stack.
        if (l_rme != null) {
            throw l_rme;
        }
    }

    protected void clearDirectoryEntryChildrenCache() {
        m_directoryEntries = null;
    }

    @Override
    protected void clearPermissions(AccessControlEntry l_ace) throws BridelinException {


        ((DirectoryAccessControlEntry) l_ace).setAccessControlEntry(false, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                                                                    Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                                                                    Boolean.FALSE, Boolean.FALSE);
    }

    @Override
    protected void resetExternals() throws StorageServerException {
        super.resetExternals();
        // Cached classification and children are dropped, so the next access reads them again.
        m_allowedDocClasses = null;
        m_defaultDocumentClass = null;
        m_defaultDocumentClassIsLoaded = false;
        clearDirectoryEntryChildrenCache();
    }

    @Override
    protected void refreshEntry(DirectoryEntry p_entry)
        throws StorageServerException {
        super.refreshEntry(p_entry);

        if (p_entry instanceof Directory) {
            try {
                // Only data that was loaded before is reloaded, so refreshing stays as lazy as the
                // first load.
                if (m_allowedDocClasses != null) {
                    m_allowedDocClasses = null;
                    internalGetAllowedDocumentClasses();
                }

                if (m_defaultDocumentClassIsLoaded) {
                    m_defaultDocumentClass = null;
                    m_defaultDocumentClassIsLoaded = false;
                    getDefaultAllowedDocumentClass();
                }
            } catch (BridelinException l_ex) {
                throw new StorageServerException("Could not refresh allowed document classes", l_ex, getContext());
            }

            // Shares the other entry's cached child list and SQL helper.
            m_directoryEntries = ((Directory) p_entry).m_directoryEntries;
            m_directorySql = ((Directory) p_entry).m_directorySql;
        } else {
            throw new StorageServerException("Trying to refresh from non-Directory object: " + p_entry.getClass(),
                                             getContext());
        }
    }

    /**
     * Returns all files and folders recursively under this directory.
     *
     * No permissions are checked.
     *
     * @param p_lockDBRows Whether to lock rows
     * @param p_sortEntries if the entries found should be ordered in the sequence they should be updated in DB
     * @return Vector The file system objects under this Directory.
     */
    protected Vector internalGetFileSystemEntryTree(boolean p_lockDBRows, boolean p_sortEntries)
                                                                                                throws StorageServerException,
                                                                                                       InvalidRequestException {
        int l_dbLocked = 0;

        if (p_lockDBRows) {
            // A tree read with locking always takes the infinity lock.
            l_dbLocked = 2;
        }

        return getDirectoryEntriesFromParent(this, l_dbLocked, true, p_sortEntries, m_context);

    }


    /**
     * Does a move to the given target, but the docstore differs.
     *
     * @param p_toParent
     * @param p_toName
     * @param p_overwrite Whether entries are allowed to be overwritten in the path.
     */
    private void crossDocstoreMove(String p_toParent, String p_toName, boolean p_overwrite, TRASH_OP p_trashOp,
                                   boolean p_manageSize, long l_totalSize, boolean p_recursed,
                                   String p_initialTargetParent)
        throws StorageServerException, EntryWriteException, EntryConditionsException, QuotaExceededException,
               NoSuchParentDirectoryException, RecursiveDeleteException, EntryDeleteException, EntryLockedException,
               InvalidRequestException, VersionException, InvalidEntryNameException, InvalidTrashCanException,
               EntryOwnerException, InvalidClassificationActionException {
        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "Directory:1199", "Cross-docstore move of " + getName() + " (" + getLocalEntryID () + ") to " + p_toParent + "/" + p_toName);
        }

        p_toParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_toParent);

        // We need to create a similar object to ourselves under our new parent, copy our
        // permissions, properties etc. over, and then delete ourselves.

        DirectoryEntry l_parent = DirectoryEntry.find(getVirtualServer(), p_toParent, true, m_context);

        if (l_parent == null) {
            throw new NoSuchParentDirectoryException(m_context);
        }

        String l_destOwnerStringID = null;

        Directory l_target = null;

        String l_fromParent = FileSystemUtil.getParentFullName(getName());
        // Whether this is a rename affects who owns the target.
        boolean l_isRename = isRename(p_initialTargetParent, l_fromParent, p_toParent);
        int l_destUser;
        int l_destCreatedBy;
        try {
            // A plain move under owner determination methods 0 or 2 takes the new parent's owner;
            // trash operations and renames keep the current owner.
            if ((p_trashOp == TRASH_OP.NONE) &&
                ((Parameters.getOwnerDeterminationMethod() == 0) ||
                 (Parameters.getOwnerDeterminationMethod() == 2)) &&
                !l_isRename) {
                l_destOwnerStringID = l_parent.getOwnerPrincipalID();
            } else {
                l_destOwnerStringID = getOwnerPrincipalID();
            }

            int l_destInternalOwnerID =
                PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_parent.getDocstoreName(), l_destOwnerStringID,
                                                                   getContext());

            l_destUser = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_parent.getDocstoreName(),
                                                                            this.getLastUpdatedBy(), m_context);
            l_destCreatedBy = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_parent.getDocstoreName(),
                                                                                 this.getCreatedBy(),
                                                                                 l_parent.getContext());

            int l_pathID = SequenceGenerator.getNextval("xyf_urls");

            l_target =
                    (Directory)populateDirectoryEntry(l_parent.getVirtualServer(), p_toParent + "/" + p_toName,
                                                      l_destInternalOwnerID, l_parent.getContext(), this.m_type,
                                                      this.m_ID, l_parent.getID(), this.m_contentType,
                                                      this.m_contentLanguage, this.isRevisionable(),
                                                      this.m_ownerDeleteable, this.m_ownerWriteable,
                                                      this.m_ownerChildInheritDeleteable,
                                                      this.m_ownerChildInheritWriteable, this.m_creationDate,
                                                      l_destCreatedBy, this.m_lastUpdateDate, l_destUser,
                                                      this.m_userReadable, this.m_userWriteable, this.m_userDeleteable,
                                                      this.m_userPermissionable, this.m_userChildInheritReadable,
                                                      this.m_userChildInheritWriteable,
                                                      this.m_userChildInheritDeleteable,
                                                      this.m_userChildInheritPermissionable, l_totalSize, -1,
                                                      this.m_quotaProtected, this.m_logging, this.m_hasLocks,
                                                      this.m_hasDeadProperties, this.m_latestVersion,
                                                      l_parent.m_trashcanPath, this.getName(), this.m_highestVersion,
                                                      this.m_hasSubscriptions,
                                                      1,
                                                      l_parent.getDocstoreName(), this.calculateCheckoutFlags(),
                                                      l_pathID, this.m_lifecycleState, this.m_entryID);
            // The target is inserted as part of a move; quota is set to -1 here and the real value
            // is copied only at the end, so inserting the children is not blocked by this
            // directory's own quota.
            l_target.commonInsertLogic(null, true, p_trashOp == TRASH_OP.TRASH);

            //copy over permissions to the target.
            AccessControlEntry[] l_aclList = this.findAllPrincipalAccessControlEntry();

            for (int i = 0; i < l_aclList.length; i++) {
                DirectoryAccessControlEntryImpl l_fromAcl = (DirectoryAccessControlEntryImpl) l_aclList[i];

                DirectoryAccessControlEntryImpl l_toAcl =
                    new DirectoryAccessControlEntryImpl(l_target,
                                                        PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_parent.getDocstoreName(),
                                                                                                           l_fromAcl.getPrincipalID(),
                                                                                                           m_context),
                                                        l_fromAcl.isReadable(), l_fromAcl.isWriteable(),
                                                        l_fromAcl.isDeleteable(), l_fromAcl.isPermissionable(),
                                                        l_fromAcl.isChildInheritReadable(),
                                                        l_fromAcl.isChildInheritWriteable(),
                                                        l_fromAcl.isChildInheritDeleteable(),
                                                        l_fromAcl.isChildInheritPermissionable());

                // internal principal ID 4 is not stored as an access control entry
                if (PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_target.getDocstoreName(),
                                                                       l_toAcl.getPrincipalID(), m_context) != 4) {
                    l_toAcl.doUpdate();
                }
            }

            // Owner determination method 2 also merges the original owner's permissions from the
            // parent the user gave.
            if ((p_trashOp == TRASH_OP.NONE) &&
                (Parameters.getOwnerDeterminationMethod() == 2) && !l_isRename) {
                Directory l_initialParent =
                    (Directory) DirectoryEntry.find(getVirtualServer(), p_initialTargetParent, false, m_context);
                String l_principal =
                    PrincipalIDCache.getPrincipalID(getDocstoreName(), m_ownerPrincipalID, getContext()).getPrincipalID();
                int l_originalOwnerInternalPrincipalID =
                    PrincipalIDCache.getInternalPrincipalIDNoPrincipal(l_initialParent.getDocstoreName(), l_principal,
                                                                       getContext());
                ((DirectoryEntry) l_target).mergePermissionsForCollaboration((DirectoryEntry) l_initialParent,
                                                                             l_originalOwnerInternalPrincipalID);
            }

            // This takes care of all other trash related things.
            commonTrashLogic(p_recursed, l_target, (Directory) l_parent, l_destOwnerStringID, p_trashOp);

            // carry over the dead properties to ourselves in the destination
            l_target.copyProperties(this, 1, true); // overwrite

            l_target.copyLocks(this, true);

            // subscriptions
            l_target.moveSubscriptions(this);

            //metadata
            l_target.copyComments(this);

            // copy to self's classification
            l_target.internalSetDocumentClass(getDocumentClass());

            DocumentClass[] l_docClasses = null;
            DocumentClass l_defaultDocumentClass = null;
            if (p_recursed) {
                try {
                    l_docClasses = this.getAllowedDocumentClasses();
                    l_defaultDocumentClass = this.getDefaultAllowedDocumentClass();
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:1644", l_xe, m_context);
                    }
                }
            } else {
                l_docClasses = getCopyMoveDocumentClasses((Directory) l_parent);
                l_defaultDocumentClass = getCopyMoveDefaultDocumentClass((Directory) l_parent);
            }

            if ((l_docClasses != null) && (l_docClasses.length > 0)) {
                l_target.internalSetAllowedDocumentClasses(l_docClasses);
            }

            if (l_defaultDocumentClass != null) {
                l_target.internalSetDefaultAllowedDocumentClass(l_defaultDocumentClass, false);
            }

            l_target.m_context.putDirectoryEntryIntoCache(l_target);

            // Quota is charged before the children move, so the target parent already counts the
            // whole tree.
            if (p_manageSize) {
                l_parent.allocateQuota(l_totalSize, null);
                l_parent.m_fileSize += l_totalSize;
            }
            // NOW recursively move all the kids
            moveKids(l_target, p_overwrite, p_trashOp, p_initialTargetParent);

            // The real quota is restored only after all children are in place.
            l_target.lockAndMarkForChange(); // lock up new object
            l_target.m_quota = (this.m_quota);
        } catch (BridelinException l_xe) {
            if (l_xe instanceof InvalidClassificationActionException) {
                throw (InvalidClassificationActionException) l_xe;
            } else {
                throw new StorageServerException("File:1596", l_xe, m_context);
            }
        }

        // Now delete self (force the delete)
        this.deleteNode(true, false, true /*isMove*/);

        // This object now takes on the target's identity, so references the caller holds point at
        // the new location.
        if (l_target != null) {
            // Now copy everything from target to this one
            this.setName(l_target.getName());
            this.setFileName(l_target.getFileName());
            this.setParentID(l_target.getParentID());
            this.m_ownerPrincipalID = l_target.m_ownerPrincipalID;
            this.m_ID = l_target.m_ID;
            // Negates the entry ID again, undoing the negative marker a move uses, so this object
            // ends up with the positive ID.
            this.m_entryID = 0 - m_entryID;
            this.m_trashcanPath = l_target.m_trashcanPath;

            l_target.changeCreationTimestamp(this.m_creationDate);
            l_target.changeLastUpdateTimestamp(this.m_lastUpdateDate);
            l_target.changeLastUpdatedBy(l_destUser);
            l_target.m_createdBy = l_destCreatedBy;

            // document classes
            try {
                this.updateAllowedDocumentClassesMember(l_target.getAllowedDocumentClasses());
                this.updateDefaultAllowedDocumentClassMember(l_target.getDefaultAllowedDocumentClass());
            } catch (BridelinException p_xe) {
                throw new StorageServerException("Update of document classes failed.", p_xe, m_context);
            }

            this.m_documentClass = l_target.m_documentClass;

            //Get the subscriptions connected to the new Dirent...
            m_subscriptions.flushSubscriptions();
            this.m_hasSubscriptions = l_target.m_hasSubscriptions;

            this.m_hasDeadProperties = l_target.m_hasDeadProperties;

            this.m_ownerWriteable = l_target.m_ownerWriteable;
            this.m_ownerDeleteable = l_target.m_ownerDeleteable;
            this.m_ownerChildInheritWriteable = l_target.m_ownerChildInheritWriteable;
            this.m_ownerChildInheritDeleteable = l_target.m_ownerChildInheritDeleteable;

            this.m_userReadable = l_target.m_userReadable;
            this.m_userDeleteable = l_target.m_userDeleteable;
            this.m_userWriteable = l_target.m_userWriteable;
            this.m_userPermissionable = l_target.m_userPermissionable;

            this.m_deleted = l_target.m_deleted;

            markAccessControlEntriesAsNotLoaded();
        }
    }

    /**
     * Moves this directory within the same docstore by copying it to the target and deleting the original.
     *
     * @param p_initialTargetParent The parent of the target given by the user
     */
    private void standardMove(Directory p_toParent, String p_toName, boolean p_overwrite, TRASH_OP p_trashOp,
                              boolean p_manageSize, long l_totalSize, boolean p_recursed, String p_initialTargetParent)
        throws StorageServerException, DuplicateEntryException, EntryLockedException, EntryPermissionDeniedException,
               MoveCopyToSubdirectoryException, RecursiveDeleteException, QuotaExceededException,
               RecursiveMoveException, NoSuchParentDirectoryException, EntryConditionsException,
               InvalidEntryNameException, InvalidRequestException, VersionException, InvalidTrashCanException,
               InvalidClassificationActionException {
        // Trailing slashes would otherwise make the rename test compare unequal paths.
        p_initialTargetParent = InternalFileSystemUtil.stripTrailingSlashIfNotRoot(p_initialTargetParent);

        // Copy us to the target...
        DirectoryEntry l_toDirent = null;
        int l_originalOwnerInternalPrincipalID = this.m_ownerPrincipalID;

        String l_fromParent = FileSystemUtil.getParentFullName(getName());
        boolean l_isRename = isRename(p_initialTargetParent, l_fromParent, p_toParent.getName());
        String l_ownerPrincipal;

        try {
            if ((p_trashOp == TRASH_OP.NONE) &&
                ((Parameters.getOwnerDeterminationMethod() == 0) ||
                 (Parameters.getOwnerDeterminationMethod() == 2)) && !l_isRename) {
                l_ownerPrincipal =
                        PrincipalIDCache.getPrincipalID(p_toParent.getDocstoreName(), p_toParent.m_ownerPrincipalID,
                                                        p_toParent.m_context).getPrincipalID();
            } else {
                l_ownerPrincipal =
                        PrincipalIDCache.getPrincipalID(getDocstoreName(), this.m_ownerPrincipalID, m_context).getPrincipalID();
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("Directory:45", l_ie, m_context);
        }

        // Only the top is copied here; the children are moved afterwards one by one. Trash and
        // restore do not inherit permissions from this entry.
        if ((p_trashOp == TRASH_OP.TRASH) || (p_trashOp == TRASH_OP.RESTORE)) {
            l_toDirent = this.copyNode(-1, this.m_virtualServer, p_toParent.getName(), p_toName, l_ownerPrincipal,
                                       0 /* just copy the top, the kids are moved below */,
                                       p_overwrite, true, l_isRename, null, p_trashOp, p_recursed);
        } else {
            l_toDirent = this.copyNode(-1, this.m_virtualServer, p_toParent.getName(), p_toName, l_ownerPrincipal,
                                       0 /* just copy the top, the kids are moved below */,
                                       p_overwrite, true, l_isRename, this, p_trashOp,
                                       p_recursed);
            // On a rename, a trashcan inside this directory is moved along with it, keeping the
            // same relative path.
            if (l_isRename && FileSystemUtil.isPathChildOrSelf(this.getName(), this.getTrashcanPath())) {
                l_toDirent.m_trashcanPath =
                        l_toDirent.getName() + this.getTrashcanPath().substring(this.getName().length());
            }
        }

        if ((p_trashOp == TRASH_OP.NONE) &&
            (Parameters.getOwnerDeterminationMethod() == 2) && !l_isRename) {
            Directory l_initialParent =
                (Directory) DirectoryEntry.find(this.m_virtualServer, p_initialTargetParent, false, m_context);
            l_toDirent.mergePermissionsForCollaboration((DirectoryEntry) l_initialParent,
                                                                           l_originalOwnerInternalPrincipalID);
        }

        // This takes care of all other trash related things.
        commonTrashLogic(p_recursed, (Directory) l_toDirent, p_toParent, l_ownerPrincipal, p_trashOp);

        // The root carries no quota, so nothing is charged there.
        if (p_manageSize && !(p_toParent.getName().equals("/"))) { // target directory may be root directory
            p_toParent.allocateQuota(l_totalSize, getNearestCommonParentPath(p_toParent));
            p_toParent.m_fileSize += l_totalSize;
        }


        // NOW recursively move all the kids
        this.moveKids((Directory) l_toDirent, p_overwrite, p_trashOp, p_initialTargetParent);

        // move all subscriptions on the old object to the new
        l_toDirent.moveSubscriptions(this);

        //move comments on the old object to the new
        l_toDirent.copyComments(this);

        // now we can delete ourselves (force it)
        m_directoryEntries = null;

        // A restore deletes the trash copy with admin rights, because the user may lack delete
        // rights inside the trashcan. The caller's security manager is always put back.
        if (p_trashOp == TRASH_OP.RESTORE) {
            FileSystemSecurityManager6 l_secmgr = null;
            try {
                l_secmgr = m_context.getContextFileSystemSecurityManager6();
                m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
                this.deleteNode(true, false, true);
            } finally {
                if (l_secmgr != null) {
                    m_context.setFileSystemSecurityManager6(l_secmgr);
                }
            }
        } else {
            // Only a trash operation passes false for move, so the deleted original raises a
            // delete event; other moves suppress it.
            if (p_trashOp == TRASH_OP.TRASH) {
                this.deleteNode(true, false, false);
            } else {
                this.deleteNode(true, false, true);
            }
        }

        // Now copy everything from target to this one that matters
        this.setName(l_toDirent.getName());
        this.setFileName(l_toDirent.getFileName());
        this.setParentID(l_toDirent.getParentID());
        this.m_ownerPrincipalID = l_toDirent.m_ownerPrincipalID;
        this.m_ID = l_toDirent.m_ID;
        // Negates the entry ID again, undoing the negative marker a move uses, so this object ends
        // up with the positive ID.
        this.m_entryID = 0 - m_entryID;

        l_toDirent.changeCreationTimestamp(this.m_creationDate);
        l_toDirent.changeLastUpdateTimestamp(this.m_lastUpdateDate);
        l_toDirent.changeLastUpdatedBy(m_lastUpdatedBy);
        l_toDirent.m_createdBy = this.m_createdBy;

        this.m_trashcanPath = l_toDirent.m_trashcanPath;

        // document classes
        try {
            this.updateAllowedDocumentClassesMember(((Directory) l_toDirent).internalGetAllowedDocumentClasses());
            this.updateDefaultAllowedDocumentClassMember(((Directory) l_toDirent).getDefaultAllowedDocumentClass());
        } catch (BridelinException p_xe) {
            throw new StorageServerException("Update of document classes failed.", p_xe, m_context);
        }

        this.m_documentClass = ((Directory) l_toDirent).m_documentClass;

        //Get the subscriptions and properties connected to the new Dirent...
        m_subscriptions.flushSubscriptions();
        this.m_hasSubscriptions = l_toDirent.m_hasSubscriptions;
        this.m_hasDeadProperties = l_toDirent.m_hasDeadProperties;

        this.m_ownerWriteable = l_toDirent.m_ownerWriteable;
        this.m_ownerDeleteable = l_toDirent.m_ownerDeleteable;
        this.m_ownerChildInheritWriteable = l_toDirent.m_ownerChildInheritWriteable;
        this.m_ownerChildInheritDeleteable = l_toDirent.m_ownerChildInheritDeleteable;

        this.m_userReadable = l_toDirent.m_userReadable;
        this.m_userDeleteable = l_toDirent.m_userDeleteable;
        this.m_userWriteable = l_toDirent.m_userWriteable;
        this.m_userPermissionable = l_toDirent.m_userPermissionable;

        this.m_deleted = l_toDirent.m_deleted;

        markAccessControlEntriesAsNotLoaded();

        m_context.putDirectoryEntryIntoCache(this);
    }

    // Common trash logic for copy node
    private void commonTrashLogic(boolean p_recursed, Directory l_toDirent, Directory p_toParent, String l_ownerPrincipal, TRASH_OP p_trashOp)
        throws StorageServerException {

        // Grant the owner and the deleter read access on the way to the trashcan and keep
        // the original permissions in properties so they can be restored.
        if (p_trashOp == TRASH_OP.TRASH) {
            FileSystemSecurityManager6 l_secmgr = null;

            try {
                l_secmgr = m_context.getContextFileSystemSecurityManager6();
                m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());

                String l_orginalOwnerPrincipalId = this.getOwnerPrincipalID();
                String l_deleterPrincipalId = m_context.getContextUser().getPrincipalID();

                // Extra read grants on the trashcan are added only at the top of the tree and only
                // for users that need them.
                if (!p_recursed && InternalUsersUtil.addTrashPermissionsForUser(m_context.getContextUser())) {
                    Principal l_deleterPrincipal = m_context.getContextUser();
                    Principal l_ownPrincipal = this.getOwnerPrincipal();

                    // only grant read if they need it (if they already have it then just leave it alone)
                    if (l_ownPrincipal != null) {
                        if (!this.getContextImpl().isEntryReadable(p_toParent, this.getOwnerPrincipal())) {
                            AccessControlEntry l_orginalownerace =
                                p_toParent.findPrincipalAccessControlEntry(l_orginalOwnerPrincipalId);
                            l_orginalownerace.setReadable(true);
                        }
                    }

                    if (!this.getContextImpl().isEntryReadable(p_toParent, l_deleterPrincipal)) {
                        AccessControlEntry l_deleterace = p_toParent.findPrincipalAccessControlEntry(l_deleterPrincipalId);
                        l_deleterace.setReadable(true);
                    }
                }

                l_toDirent.setTrashProperties(l_ownerPrincipal);
                // orig perms prop
                setTrashPropertyForPermissions(l_toDirent);

                // A policy value not listed here keeps no read permissions.
                AccessControlEntry[] l_aces = new AccessControlEntry[0];
                switch (Parameters.getTrashRetainReadPermissions()) {
                case ALL_PREVIOUS:
                    l_aces = this.findAllPrincipalAccessControlEntry();
                    break;
                case DELETER:
                    l_aces = new AccessControlEntry[1];
                    l_aces[0] = this.findPrincipalAccessControlEntry(l_deleterPrincipalId);
                    break;
                case NOBODY:
                    l_aces = new AccessControlEntry[0];
                    break;
                default:
                    break;
                }
                for (AccessControlEntry l_ace : l_aces) {
                    if (l_ace.isReadable()) {
                        AccessControlEntry l_toace = l_toDirent.findPrincipalAccessControlEntry(l_ace.getPrincipalID());
                        l_toace.setReadable(true);
                    }
                }

                // the original owner must keep read access
                if (!l_toDirent.getOwnerPrincipalID().equals(l_orginalOwnerPrincipalId)) {
                    AccessControlEntry l_originalownerace =
                        l_toDirent.findPrincipalAccessControlEntry(this.getOwnerPrincipalID());
                    l_originalownerace.setReadable(true);
                }


                // The trashed copy is then owned by the trashcan's owner; the original owner was
                // saved in trash properties beforehand.
                l_toDirent.internalSetOwner(p_toParent.getOwnerPrincipalID());
            } catch (BridelinException l_e) {
                throw new StorageServerException("Directory:1821", l_e, m_context);
            } finally {
                if (l_secmgr != null) {
                    m_context.setFileSystemSecurityManager6(l_secmgr);
                }
            }
        } else {
            if (p_trashOp == TRASH_OP.RESTORE) {
                FileSystemSecurityManager6 l_secmgr = null;
                try {
                    l_secmgr = m_context.getContextFileSystemSecurityManager6();

                    m_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());

                    AccessControlEntry[] l_aces = l_toDirent.findAllPrincipalAccessControlEntry();
                    for (AccessControlEntry l_ace : l_aces) {
                        l_toDirent.deleteAccessControlEntry(l_ace.getPrincipalID());
                    }

                    // restore original owner, if any.
                    PropertyDefinition
                        l_ownerDef =
                        PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                                                                         "XY_TRASH_ORIGINAL_OWNER", getContext());
                    StringProperty l_ownerProp = (StringProperty) this.getProperty(l_ownerDef, false, getContext());
                    if (l_ownerProp != null) {
                        String l_ownerPrincipalId = l_ownerProp.getValue();
                        // make sure that this principal still exists
                        if (PrincipalManager.findPrincipalBase(l_ownerPrincipalId) != null) {
                            l_toDirent.internalSetOwner(l_ownerPrincipalId);
                        }
                    }

                    // restore permissions, if present
                    PropertyDefinition
                        l_userPermDef = TrashUtil.getTrashOriginalPermissionUsersPropertyDef(this.m_context);
                    StringArrayProperty
                        l_userPermProp = (StringArrayProperty) this.getProperty(l_userPermDef, false, this.m_context);
                    String[] l_prinIds = (l_userPermProp != null) ? l_userPermProp.getStringValues() : null;
                    PropertyDefinition l_permDef = TrashUtil.getTrashOriginalPermissionsPropertyDef(this.m_context);
                    ShortStringArrayProperty
                        l_permProp = (ShortStringArrayProperty) this.getProperty(l_permDef, false, this.m_context);
                    String[] l_permissions = (l_permProp != null) ? l_permProp.getStringValues() : null;
                    // Restores only when both saved arrays exist and match in length; otherwise
                    // the restored entry keeps no permissions at all.
                    if ((l_prinIds != null) && (l_permissions != null) && (l_prinIds.length == l_permissions.length)) {
                        for (int i = 0; i < l_prinIds.length; i++) {
                            String l_principalId = l_prinIds[i];
                            DirectoryAccessControlEntry l_ace =
                                (DirectoryAccessControlEntry) l_toDirent.findPrincipalAccessControlEntry(l_principalId);
                            if (l_ace != null) {
                                boolean l_vals[] = { false, false, false, false, false, false, false, false };
                                // Each saved string holds up to 8 Y/N flags in the order written
                                // by setTrashPropertyForPermissions; missing positions count as N.
                                for (int l_count = 0; l_count < l_permissions[i].length() && l_count < 8; l_count++) {
                                    l_vals[l_count] = l_permissions[i].charAt(l_count) == 'Y';
                                }
                                // set ace based on values
                                l_ace.setAccessControlEntry(false/*recurse*/, Boolean.valueOf(l_vals[0]),
                                                            Boolean.valueOf(l_vals[1]), Boolean.valueOf(l_vals[2]),
                                                            Boolean.valueOf(l_vals[3]), Boolean.valueOf(l_vals[4]),
                                                            Boolean.valueOf(l_vals[5]), Boolean.valueOf(l_vals[6]),
                                                            Boolean.valueOf(l_vals[7]));
                            }
                        }
                    }
                } catch (BridelinException l_e) {
                    throw new StorageServerException("Directory:1870", l_e, m_context);
                } finally {
                    if (l_secmgr != null) {
                        m_context.setFileSystemSecurityManager6(l_secmgr);
                    }
                }
                // Trash properties are removed only after the permissions have been rebuilt from
                // them.
                l_toDirent.removeTrashProperties();
            }
        }

    }

    private void setTrashPropertyForPermissions(DirectoryEntry l_dirent)
        throws BridelinException {
        DirectoryAccessControlEntry[] l_aces = (DirectoryAccessControlEntry[]) this.findAllPrincipalAccessControlEntry();
        ArrayList l_userslist = new ArrayList();
        ArrayList l_permlist = new ArrayList();
        for (DirectoryAccessControlEntry l_ace : l_aces) {
            l_userslist.add(l_ace.getPrincipalID());

            // Eight flags in a fixed order: read, write, delete, permission, then the four
            // child-inherit flags. The restore step reads them back in this order. For example,
            // "YNNNYNNN" grants read and inherited read.
            StringBuffer l_perm = new StringBuffer();
            l_perm.append(l_ace.isReadable() ? "Y" : "N");
            l_perm.append(l_ace.isWriteable() ? "Y" : "N");
            l_perm.append(l_ace.isDeleteable() ? "Y" : "N");
            l_perm.append(l_ace.isPermissionable() ? "Y" : "N");
            l_perm.append(l_ace.isChildInheritReadable() ? "Y" : "N");
            l_perm.append(l_ace.isChildInheritWriteable() ? "Y" : "N");
            l_perm.append(l_ace.isChildInheritDeleteable() ? "Y" : "N");
            l_perm.append(l_ace.isChildInheritPermissionable() ? "Y" : "N");

            l_permlist.add(l_perm.toString());
        }

        String[] l_usersarr = new String[0];
        String[] l_permarr = new String[0];
        l_usersarr = (String[]) l_userslist.toArray(l_usersarr);

        PropertyDefinition l_userPermDef = TrashUtil.getTrashOriginalPermissionUsersPropertyDef(m_context);

        StringArrayProperty l_userPermProp = (StringArrayProperty) l_dirent.getProperty(l_userPermDef, false, getContext());
        if (l_userPermProp == null) {
            l_dirent.addStringArrayProperty(l_userPermDef, l_usersarr, false, m_context);
        } else {
            l_userPermProp.setStringValues(l_usersarr, false, getContext());
        }

        l_permarr = (String[]) l_permlist.toArray(l_permarr);
        PropertyDefinition l_permDef = TrashUtil.getTrashOriginalPermissionsPropertyDef(m_context);

        ShortStringArrayProperty
            l_permProp = (ShortStringArrayProperty) l_dirent.getProperty(l_permDef, false, this.m_context);
        if (l_permProp == null) {
            l_dirent.addShortStringArrayProperty(l_permDef, l_permarr, false, getContext());
        } else {
            l_permProp.setStringValues(l_permarr, false, getContext());
        }
    }

    private void recursivePermissionsChangeInternal(Vector l_problems, AccessControlEntry[] p_newACEs)
        throws InvalidRequestException, BridelinException {
        // get all children objects, returns FileSystemEntry[0] if none
        FileSystemEntry[] l_children = getReadableDirectoryContents(false, true); // sorted to prevent deadlocks

        // Permission changes make the cached child list stale.
        clearDirectoryEntryChildrenCache();

        for (int ii = 0; ii < l_children.length; ii++) {
            recursivePermissionsChangePerChild(l_problems, l_children[ii], p_newACEs);
        }
        resetCachedPermissions();
    }

    /**
     * Overwrites the access control entries of the given child with the given ones,
     * deleting the child's other entries, and recurses into child directories.
     *
     * @param l_problems    the vector to collect problem entries into
     * @param p_child       the FileSystemEntry the method is processing
     * @param p_newACEs     the new AccessControlEntries that need to overwrite current ones
     * @throws BridelinException
     */
    private void recursivePermissionsChangePerChild(Vector l_problems, FileSystemEntry p_child,
                                                    AccessControlEntry[] p_newACEs)
        throws BridelinException {
        // examine my current ACEs and update them with appropriate new ones, deleting unused ones
        AccessControlEntry[] l_childsControlEntries = p_child.getPrincipalAccessControlEntries();
        Vector l_childsACEs = new Vector(Arrays.asList(l_childsControlEntries));
        for (int i = 0; i < p_newACEs.length; i++) {
            AccessControlEntry l_newACE = p_newACEs[i];
            // Each new entry reuses the child's matching entry and removes it from the leftovers;
            // whatever is left afterwards is deleted.
            AccessControlEntry l_childACE = p_child.getAccessControlEntry(l_newACE.getPrincipalID());

            // the new entries come from a Directory, so they carry the child inherit flags
            if (l_childACE instanceof DirectoryAccessControlEntryImpl) {
                ((DirectoryAccessControlEntryImpl) l_childACE).resetAccessControlEntry(l_newACE.isReadable(),
                                                                                       l_newACE.isWriteable(),
                                                                                       l_newACE.isDeleteable(),
                                                                                       l_newACE.isPermissionable(),
                                                                                       ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritReadable(),
                                                                                       ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritWriteable(),
                                                                                       ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritDeleteable(),
                                                                                       ((DirectoryAccessControlEntryImpl) l_newACE).isChildInheritPermissionable());
            } else {
                ((AccessControlEntryImpl) l_childACE).resetAccessControlEntry(l_newACE.isReadable(),
                                                                              l_newACE.isWriteable(),
                                                                              l_newACE.isDeleteable(),
                                                                              l_newACE.isPermissionable());
            }
            l_childsACEs.remove(l_childACE); // remove the used ACE
        }
        // delete all the remaining ("unused") ACEs for the current user/group
        while (l_childsACEs.size() > 0) {
            AccessControlEntry l_accessControlEntry = (AccessControlEntry) l_childsACEs.remove(0);
            p_child.deleteAccessControlEntry(l_accessControlEntry.getPrincipalID());
        }

        if (p_child instanceof FileSystemDirectory) {
            // recursively go down the tree
            ((Directory) p_child).recursivePermissionsChangeInternal(l_problems, p_newACEs);
        }
    }

    private FileSystemEntry[] getReadableArray(Vector p_dirents, boolean p_findableOnly)
        throws StorageServerException {
        Enumeration l_enum = p_dirents.elements();
        Vector l_readable = new Vector();

        while (l_enum.hasMoreElements()) {
            try {
                FileSystemEntry l_entry = (FileSystemEntry) l_enum.nextElement();
                // Null entries are logged and skipped instead of failing the whole listing.
                if (l_entry == null) {
                    // skip null entries
                    XSSLog.log(19, "Directory:1472", "Null entry in p_dirents");
                    if (XSSLog.m_bFileSysEntryTrace) {
                        Exception l_exception = new Exception();
                        XSSLog.logException(17, "Directory:1490 printing stack trace for null entry", l_exception);
                    }
                } else if (m_context.isEntryReadable(l_entry)) {
                    l_readable.add(l_entry);
                } else { // a non-readable entry is silently skipped

                    // Thrown only to reach the catch below, which drops it, so an unreadable entry
                    // is left out silently.
                    throw new EntryReadException(l_entry.getVirtualServer(), l_entry.getName(), m_context);
                }
            } catch (EntryReadException l_ere) {
                m_context.popException();
            }
        }
        Vector l_returnVector;
        if (p_findableOnly) {
            l_returnVector = getFindableEntriesOnly(getName(), false, l_readable);
        } else {
            l_returnVector = l_readable;
        }

        FileSystemEntry[] l_return = new FileSystemEntry[l_returnVector.size()];

        l_returnVector.toArray(l_return);

        return l_return;
    }


    /**
     * retrieves the SQL class depending on the database vendor
     *
     * @param p_dbcon JDBCConnection
     * @return DirectorySql
     * @throws InternalException
     */
    private DirectorySql getDirectorySql(JDBCConnection p_dbcon)
        throws InternalException {

        if (m_directorySql == null) {
            // The dialect SQL class is looked up once per object and then reused.
            m_directorySql = (DirectorySql) p_dbcon.sqlClassLookup(m_className);
        }
        return m_directorySql;
    }

    private void deleteNodeChildrenRecurse(boolean p_isReallyMove)
        throws InvalidRequestException, InvalidEntryNameException, RecursiveDeleteException, EntryLockedException,
               EntryConditionsException, StorageServerException, InvalidTrashCanException, VersionException,
               QuotaExceededException, EntryDeleteException, EntryOwnerException {

        if (XSSLog.m_bFileSysEntryTrace) {
            XSSLog.log(17, "Directory:1520", "Deleting (permanent) " + getName());
        }

        // Children are locked and sorted in update order, so concurrent deletes take locks in the
        // same order and do not deadlock.
        Vector l_kids = internalGetFileSystemEntries(true, true); // sorted to prevent deadlocks while deleting

        Enumeration l_enum = l_kids.elements();
        RecursiveDeleteException l_internalRde = null;

        while (l_enum.hasMoreElements()) {
            DirectoryEntry l_kid = (DirectoryEntry) l_enum.nextElement();

            try {
                // Children never go to the trash and never adjust quota; quota was released once
                // for the whole tree by the top call.
                l_kid.deleteNodeRecurse(false /* don't manage quotas */, "" /* trash */, p_isReallyMove);
            } catch (RecursiveDeleteException l_rde) {
                // The first failure is kept and later ones are added to it, so every failing child
                // is reported. Deletion of the others goes on.
                if (l_internalRde == null) {
                    l_internalRde = l_rde;
                } else {
                    m_context.popException();
                    try {
                        l_internalRde.addNewException(l_rde);
                    } catch (BridelinException l_xe) {
                        if (l_xe instanceof StorageServerException) {
                            throw (StorageServerException) l_xe;
                        } else {
                            throw new StorageServerException("Directory:1529", l_xe, getContext());
                        }
                    }
                }
            } catch (EntryDeleteException l_ode) {
                if (l_internalRde == null) {
                    l_internalRde = new RecursiveDeleteException(m_context);
                }
                m_context.popException();
                try {
                    l_internalRde.addNewException(l_ode);
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:1541", l_xe, getContext());
                    }
                }
            } catch (EntryLockedException l_ole) {
                if (l_internalRde == null) {
                    l_internalRde = new RecursiveDeleteException(m_context);
                }
                m_context.popException();
                try {
                    l_internalRde.addNewException(l_ole);
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:1552", l_xe, getContext());
                    }
                }
            } catch (EntryConditionsException l_ece) {
                if (l_internalRde == null) {
                    l_internalRde = new RecursiveDeleteException(m_context);
                }
                m_context.popException();
                try {
                    l_internalRde.addNewException(l_ece);
                } catch (BridelinException l_xe) {
                    if (l_xe instanceof StorageServerException) {
                        throw (StorageServerException) l_xe;
                    } else {
                        throw new StorageServerException("Directory:1563", l_xe, getContext());
                    }
                }
            }
        }

        clearDirectoryEntryChildrenCache();

        // This directory itself is deleted only when every child was deleted.
        if (l_internalRde != null) {
            // Collect all the kid's exceptions up first.
            throw l_internalRde;
        }

        try {
            BandwidthAdministrator.removeBandwidthQuota(this, m_context);
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1763", l_xe, getContext());
            }
        }

        commonDeleteLogic();
    }

    private void internalSetAllowedDocumentClasses(DocumentClass[] p_documentClasses) throws StorageServerException,
                                                                                             InternalException {

        // Writes the property only when there is something to set or something to clear. An
        // unclassified directory given null gets no empty property.
        if (((p_documentClasses != null) && (p_documentClasses.length > 0)) ||
            (internalGetAllowedDocumentClasses().length > 0)) {

            updateAllowedDocumentClassesMember(p_documentClasses);
            setAllowedDocumentClassesProperty();
        }
    }

    private void internalSetDefaultAllowedDocumentClass(DocumentClass p_documentClass, boolean p_checkClassValidity)
        throws InvalidClassificationActionException, StorageServerException {

        try {
            if (p_checkClassValidity && (p_documentClass != null) &&
                !((DocumentClassImpl) p_documentClass).isValidDefault(m_context)) {
                throw new InvalidDefaultDocumentClassException("Directory:312 Invalid DocumentClass assigned as default. Entry name: " +
                                                               getName() + ". Document class: " + p_documentClass.getName(),
                                                               m_context);
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof InvalidClassificationActionException) {
                throw (InvalidClassificationActionException) l_xe;
            } else if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1879", l_xe, getContext());
            }
        }

        updateDefaultAllowedDocumentClassMember(p_documentClass);
        setDefaultAllowedDocumentClassProperty();
    }

    private void internalRemoveDocumentClass(DocumentClass p_documentClass)
        throws InvalidClassificationActionException, StorageServerException {

        try {
            if (p_documentClass != null) {
                // Removing a class that is not allowed does nothing.
                if (Arrays.asList(internalGetAllowedDocumentClasses()).contains(p_documentClass)) {
                    // The last remaining class may be removed even while children use it; that
                    // makes the directory unclassified again.
                    if ((internalGetAllowedDocumentClasses().length > 1) &&
                        documentClassIsBeingUsedByChildren(p_documentClass)) {
                        throw new InvalidDocumentClassDeleteActionException(this, p_documentClass,
                                                                            "Directory:345 Cant remove DocumentClass " +
                                                                            p_documentClass.getName() +
                                                                            " from Directory " + getName() +
                                                                            " it is being used.", m_context);
                    }

                    // The default is cleared before the class goes, so no default is left pointing
                    // at a class that is no longer allowed.
                    if (((DocumentClassImpl) p_documentClass).equals(getDefaultAllowedDocumentClass())) {
                        removeDefaultDocumentClassProperty();
                        updateDefaultAllowedDocumentClassMember(null);
                    }

                    LongArrayProperty l_docClassProp = getDocumentClassProperty();
                    if (l_docClassProp != null) {
                        Long[] l_values = l_docClassProp.getLongValues();
                        if ((l_values != null) && (l_values.length > 0)) {
                            Long l_toRemove = (long) ((DocumentClassImpl) p_documentClass).getID();
                            l_values = ArrayUtil.remove(l_values, l_toRemove);
                            l_docClassProp.setLongValues(l_values, false, m_context);
                        }
                    }

                    updateAllowedDocumentClassesMember(ArrayUtil.remove(internalGetAllowedDocumentClasses(),
                                                                        p_documentClass));
                }
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof InvalidClassificationActionException) {
                throw (InvalidClassificationActionException) l_xe;
            } else if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1888", l_xe, getContext());
            }
        }
    }

    private void setAllowedDocumentClassesProperty() throws StorageServerException {
        lockDBRow(1);
        try {
            LongArrayProperty l_docClassProp = getAllowedDocumentClassProperty();
            DocumentClass[] l_docClasses = internalGetAllowedDocumentClasses();
            Long[] l_values = new Long[l_docClasses.length];

            for (int i = 0; i < l_values.length; i++) {
                l_values[i] = (long) ((DocumentClassImpl) l_docClasses[i]).getID();
            }

            if (l_docClassProp == null) {
                l_docClassProp = createAllowedDocumentClassProperty(l_values);
            } else {
                l_docClassProp.setLongValues(l_values, false, m_context);
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1808", l_xe, getContext());
            }
        }
    }

    private void setDefaultAllowedDocumentClassProperty() throws StorageServerException {
        try {
            // No default is stored as -1, and the reader treats -1 as no class.
            Long l_value = (getDefaultAllowedDocumentClass() == null) ? Long.valueOf(DEFAULT_DOCUMENT_CLASS_NONE) :
                           Long.valueOf(((DocumentClassImpl) getDefaultAllowedDocumentClass()).getID());

            PropertyDefinition l_defaultPropertyDef =
                DocumentClassImpl.getDefaultDocumentClassPropertyDefinition(m_virtualServer, m_context);

            LongProperty l_docClassProp = (LongProperty) getProperty(l_defaultPropertyDef, false, m_context);

            if (l_docClassProp == null) {
                l_docClassProp = addLongProperty(l_defaultPropertyDef, l_value, false, m_context);
            } else {
                l_docClassProp.setLongValue(l_value, false, m_context);
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1808", l_xe, getContext());
            }
        }
    }

    private void removeDefaultDocumentClassProperty() throws StorageServerException {
        try {
            PropertyDefinition l_defaultPropertyDef =
                DocumentClassImpl.getDefaultDocumentClassPropertyDefinition(m_virtualServer, m_context);

            LongProperty l_docClassProp = (LongProperty) getProperty(l_defaultPropertyDef, false, m_context);

            if (l_docClassProp != null) {
                deleteProperty(l_docClassProp, false, m_context);
            }
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1950", l_xe, getContext());
            }
        }
    }

    private DocumentClass[] getCopyMoveDocumentClasses(Directory p_newParent)
        throws StorageServerException, InvalidClassificationActionException {
        DocumentClass[] l_docClasses = null;
        DocumentClass[] l_parentClasses = null;

        try {
            l_docClasses = this.getAllowedDocumentClasses();
            l_parentClasses = p_newParent.getAllowedDocumentClasses();
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:843", l_xe, getContext());
            }
        }

        boolean l_thisClassfied = (l_docClasses != null) && (l_docClasses.length > 0);
        boolean l_newParentClassfied = (l_parentClasses != null) && (l_parentClasses.length > 0);


        // Both classified: every class of this directory must be allowed by the parent, and the
        // copy takes the parent's set.
        if (l_thisClassfied) {
            if (l_newParentClassfied) {
                // in this case, everything must match up
                List l_parentClassList = Arrays.asList(l_parentClasses);
                for (int i = 0; i < l_docClasses.length; i++) {
                    if (!l_parentClassList.contains(l_docClasses[i])) {
                        throw new InvalidClassificationActionException("Directory:1903 Cant copy/move " + getName() +
                                                                       " to " + p_newParent.getName() +
                                                                       ". DocumentClass's are incompatible.",
                                                                       m_context);
                    }
                }

                l_docClasses = l_parentClasses;
            }
        } else {
            // If we move to a parent that is classified, all entries in the tree
            // must be compatible with the parent's classes.

            if (l_newParentClassfied) {
                Vector<DirectoryEntry> l_entries = getDirectoryEntriesFromParent(this, 0, true, m_context);

                List<DocumentClass> l_parentClassList = Arrays.asList(l_parentClasses);

                for (DirectoryEntry l_entry : l_entries) {
                    if (l_entry instanceof Directory) {
                        DocumentClass[] l_oneDirectoryDocClasses = null;

                        try {
                            l_oneDirectoryDocClasses = ((Directory) l_entry).getAllowedDocumentClasses();
                        } catch (BridelinException l_xe) {
                            if (l_xe instanceof StorageServerException) {
                                throw (StorageServerException) l_xe;
                            } else {
                                throw new StorageServerException("Directory:2573", m_context);
                            }
                        }

                        if (l_oneDirectoryDocClasses != null) {
                            for (DocumentClass l_class : l_oneDirectoryDocClasses) {
                                if (!l_parentClassList.contains(l_class)) {
                                    throw new InvalidClassificationActionException("Directory:2578 Cant copy/move " +
                                                                                   l_entry.getName() + " to " +
                                                                                   p_newParent.getName() +
                                                                                   ". DocumentClass's are incompatible (" +
                                                                                   l_class.getName() + ")", m_context);
                                }
                            }
                        }
                    } else {
                        DocumentClass l_entryDocClass = null;

                        try {
                            l_entryDocClass = l_entry.getDocumentClass();
                        } catch (BridelinException l_xe) {
                            if (l_xe instanceof StorageServerException) {
                                throw (StorageServerException) l_xe;
                            } else {
                                throw new StorageServerException("Directory:2573", m_context);
                            }
                        }

                        ((File) l_entry).processDocumentClass(p_newParent, l_entryDocClass, m_context);
                    }
                }
                l_docClasses = null;
            }
        }
        return l_docClasses;
    }

    private DocumentClass getCopyMoveDefaultDocumentClass(Directory p_newParent)
        throws StorageServerException {
        DocumentClass l_parentDefault = null;
        DocumentClass l_thisDefault = null;

        try {
            l_parentDefault = p_newParent.getDefaultAllowedDocumentClass();
            l_thisDefault = this.getDefaultAllowedDocumentClass();
        } catch (BridelinException l_xe) {
            if (l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("Directory:1930", l_xe, getContext());
            }
        }

        // The parent's default wins over this directory's own default.
        if (l_parentDefault != null) {
            return l_parentDefault;
        } else if (l_thisDefault != null) {
            return l_thisDefault;
        } else {
            return null;
        }
    }

    private boolean documentClassIsBeingUsedByChildren(DocumentClass p_documentClass)
        throws StorageServerException {
        DocumentClass[] l_childDocClasses = getDocumentClassesUsedByChildren();

        if ((l_childDocClasses != null) && (l_childDocClasses.length > 0)) {
            List l_usedList = Arrays.asList(l_childDocClasses);
            return (l_usedList.contains(p_documentClass));
        } else {
            return false;
        }
    }

    private DocumentClass[] getDocumentClassesUsedByChildren()
        throws StorageServerException {
        JDBCConnection l_dbcon = getConnection();
        JDBCResultSetWrapper l_rset = null;
        DocumentClass[] l_inUse = null;

        try {
            try {
                DirectorySql l_dirSql = getDirectorySql(l_dbcon);
                DeadPropertyDefinition l_docClassPropDef =
                    (DeadPropertyDefinition)DocumentClassImpl.getDocumentClassPropertyDefinition(m_virtualServer,
                                                                                                  m_context);
                l_rset = l_dirSql.getChildDocumentClasses(l_dbcon, m_ID, l_docClassPropDef.getID());

                Vector l_docClasses = new Vector();
                while (l_rset.next()) {
                    l_docClasses.add(DocumentClassImpl.find(l_rset.getInt(1), m_context));
                }

                if (l_docClasses.size() > 0) {
                    l_inUse = new DocumentClass[l_docClasses.size()];
                    l_inUse = (DocumentClass[]) l_docClasses.toArray(l_inUse);
                }
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new StorageServerException("Directory:2183 getDocumentClassUsedByChildren", l_ie, m_context);
        }
        return l_inUse;
    }

    private static void inheritClassificationOnCreate(Directory p_newDir, Directory p_parent,
                                                      DocumentClass[] p_documentClasses, boolean p_recursed,
                                                      Context p_context)
        throws StorageServerException {

        DocumentClass[] l_docClasses = p_documentClasses;
        DocumentClass l_defaultDocumentClass = null;

        if (!p_recursed) {
            try {
                // Classes are inherited from the parent only when none were passed in; the
                // parent's default comes with them.
                if ((l_docClasses == null) || (l_docClasses.length == 0)) {
                    l_docClasses = p_parent.getAllowedDocumentClasses();
                    l_defaultDocumentClass = p_parent.getDefaultAllowedDocumentClass();
                }
            } catch (BridelinException l_xe) {
                if (l_xe instanceof StorageServerException) {
                    throw (StorageServerException) l_xe;
                } else {
                    throw new StorageServerException("Directory:2139", p_context);
                }
            }
        }

        try {
            (p_newDir).internalSetAllowedDocumentClasses(l_docClasses);
        } catch (InternalException p_ie) {
            throw new StorageServerException("Directory:2860", p_ie, p_context);
        }

        if (l_defaultDocumentClass != null) {
            try {
                (p_newDir).internalSetDefaultAllowedDocumentClass(l_defaultDocumentClass, true);
            } catch (InvalidClassificationActionException l_icae) {
                throw new StorageServerException("Directory:2149", l_icae, p_context);
            }
        }
    }

    private LongArrayProperty getAllowedDocumentClassProperty() throws StorageServerException {
        return (LongArrayProperty) getProperty(DocumentClassImpl.getAllowedDocumentClassPropertyDefinition(m_virtualServer,
                                                                                                           m_context),
                                               false, m_context);
    }

    protected LongArrayProperty createAllowedDocumentClassProperty(Long[] p_initialValue)
        throws EntryPermissionDeniedException, StorageServerException, UnsupportedPropertyException,
               InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException,
               PropertyWriteException, InvalidPropertyValueException {
        try {
            return addLongArrayProperty(DocumentClassImpl.getAllowedDocumentClassPropertyDefinition(m_virtualServer,
                                                                                                    m_context),
                                        p_initialValue, false, m_context);
        } catch (PropertyException l_poe) {
            BridelinException l_causing = l_poe.getCausingException();
            if (l_causing instanceof EntryPermissionDeniedException) {
                throw (EntryPermissionDeniedException) l_causing;
            } else {
                throw new StorageServerException("Directory:2288, PropertyOwnerException", l_causing, m_context);
            }
        }
    }

    /**
     * null is stored as an empty array to keep the loaded marker.
     */
    private void updateAllowedDocumentClassesMember(DocumentClass[] p_allowedDocClasses) {
        if (p_allowedDocClasses == null) {
            m_allowedDocClasses = new DocumentClass[0];
        } else {
            m_allowedDocClasses = p_allowedDocClasses;
        }
    }

    private void updateDefaultAllowedDocumentClassMember(DocumentClass p_documentClass) {
        m_defaultDocumentClass = p_documentClass;
        m_defaultDocumentClassIsLoaded = true;
    }

    private DocumentClass[] internalGetAllowedDocumentClasses()
        throws StorageServerException, InternalException {

        if (m_allowedDocClasses == null) {
            LongArrayProperty l_docClassProp = getAllowedDocumentClassProperty();

            if (l_docClassProp != null) {
                Long[] l_values = l_docClassProp.getLongValues();
                ArrayList l_docClasses = new ArrayList();
                for (int i = 0; i < l_values.length; i++) {
                    // Classes that have been deleted are dropped, so the array can be shorter than
                    // the stored ID list.
                    DocumentClass l_dc = DocumentClassImpl.find(l_values[i].intValue(), m_context); // the class may have been deleted, check for nulls

                    if (l_dc != null) {
                        l_docClasses.add(l_dc);
                    }
                }

                m_allowedDocClasses =
                        (DocumentClass[]) l_docClasses.toArray(new DocumentClass[l_docClasses.size()]);
            }

            // An empty array, never null, marks "loaded, none allowed", so the property is not
            // read again.
            if (m_allowedDocClasses == null) {
                m_allowedDocClasses = new DocumentClass[0];
            }
        }
        return m_allowedDocClasses;
    }

    private static void reportQueryRuntimeExceeded(String p_directoryName, long p_runtime) {
        if (XSSLog.m_bInfo) {
            long l_now = System.currentTimeMillis();

            // Note that more than one thread might do the comparison and update here, but it does not matter if the
            // tiny time window between the time of the comparison and where the time of the next warning logging is
            // updated leads to an additional log message.
            if ((l_now - m_nextTimeWarningLog.get()) > m_configuredWarningInterval) {
                // The "s" pattern formats the milliseconds as whole seconds; 7300 ms prints as 7.
                String l_formattedDuration = DateFormatUtils.format(p_runtime, "s");
                XSSLog.log(1, "Directory:3005", new StringBuilder().append("Warning! The quota query for directory ")
                                                                  .append(p_directoryName)
                                                                  .append(" took ")
                                                                  .append(l_formattedDuration)
                                                                  .append(" seconds. That may lead to serious performance problems. ")
                                                                  .append("Contact support to help you resolving this issue (XS-17863).")
                                                                  .toString());
                m_nextTimeWarningLog.set(l_now);
            }
        }
    }


    /**
     * Get the entry IDs for entries under the Directory.
     *
     * @throws InvalidParameterException if p_sortForUpdate is false and a range is specified.
     * @see #getDirectoryContentsInternalEntryIds(boolean, com.bridelin.storageServer.api.FileSystemDirectory.FileTypeFilter, boolean, QueryRange)
     */
    private String[] getDirectoryContentsEntryIds(boolean p_recurse, FileTypeFilter p_fileTypes, boolean p_sortForUpdate,
                                                  QueryRange p_range)
        throws BridelinException {

        // A range needs a stable order, so unsorted ranged queries are rejected.
        if (!QueryRange.NO_RANGE.equals(p_range) && !p_sortForUpdate) {
            throw new InvalidParameterException("Invalid parameters - cannot specify a range without sorting");
        }

        LinkedList<String> l_dirEntryIDs = new LinkedList<String>();

        JDBCConnection l_dbcon = getConnection();
        DirectorySql l_dirSql = getDirectorySql(l_dbcon);
        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset =
                l_dirSql.getDirectoryContentsEntryIds(l_dbcon, getID(), getName(), getVirtualServer().getID(),
                                                      p_recurse, p_fileTypes, p_sortForUpdate, p_range);
            while (l_rset.next()) {
                l_dirEntryIDs.addLast(getEntryID(l_rset.getInt(1), getDocstoreName()));
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
        }

        return l_dirEntryIDs.toArray(new String[l_dirEntryIDs.size()]);

    }

    //Instance Data
    private boolean m_defaultDocumentClassIsLoaded = false;
    private Vector m_directoryEntries;
    private static String m_className = "com.bridelin.fileSystem.Directory";
    private DirectorySql m_directorySql;
    private DocumentClass[] m_allowedDocClasses; //non persistent member data
    private DocumentClass m_defaultDocumentClass; //non persistent member data

    private static final long DEFAULT_DOCUMENT_CLASS_NONE = -1; //none of the DocumentClasses

    private static final long DEFAULT_QUERY_RUNTIME = 5000; // max runtime in ms considered as acceptable
    private static final long NEXT_TIME_WARNING_INTERVAL = 600000; // default waiting time for further warnings

    private static long m_configuredQueryRuntime =
        RuntimeProperties.getInstance().getLongValue("Directory.quotaQueryMaximumRuntime", DEFAULT_QUERY_RUNTIME);
    private static long m_configuredWarningInterval = RuntimeProperties.getInstance()
                                                                       .getLongValue("Directory.quotaQueryWarningInterval",
                                                                                     NEXT_TIME_WARNING_INTERVAL);
    private static AtomicLong m_nextTimeWarningLog = new AtomicLong(0);

}
