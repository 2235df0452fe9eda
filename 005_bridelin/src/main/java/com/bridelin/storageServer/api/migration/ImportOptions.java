package com.bridelin.storageServer.api.migration;

import com.bridelin.common.api.ClassVersionCache;

/**
 * These are the caller specified import options.
 */

public class ImportOptions {
    /**
     * A new object starts with the defaults set in the field initializers below: almost everything
     * is imported, and duplicates are not overwritten.
     */
    public ImportOptions() {
    }

    /**
     * Returns true if the user requested to import original abilities.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportAbilitiesFlag() {
        return m_importAbilities;
    }

    /**
     * Returns true if the user requested to import original roles.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportRolesFlag() {
        return m_importRoles;
    }

    /**
     * Returns true if the user requested to import original properties.
     *
     * @return boolean value representing user's original choice.
     */
    public boolean getImportPropertiesFlag() {
        return m_importProperties;
    }

    /**
     * Returns true if the user requested to import original document classes.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportDocumentClassesFlag() {
        return m_importDocumentClasses;
    }

    /**
     * Returns true if the user requested to import original principals.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportPrincipalsFlag() {
        return m_importPrincipals;
    }

    /**
     * Returns true if the user requested to import original directories.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportDirectoriesFlag() {
        return m_importDirectories;
    }

    /**
     * Returns true if the user requested to import original files.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportFilesFlag() {
        return m_importFiles;
    }

    /**
     * Returns true if the user requested to import disposition schedule information.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportDispositionSchedulesFlag() {
        return m_importDispositionSchedules;
    }

    /**
     * Returns true if the user requested to overwrite duplicates.
     * @return the boolean value representing user's original choice.
     */
    public boolean getOverwriteDuplicatesFlag() {
        // Defaults to false, so without a call to the setter an existing item with the same
        // identity is not replaced.
        return m_overwriteDuplicate;
    }

    /**
     * Returns true if the user requested to import original action log.
     * @return boolean value representing user's original choice.
     */
    public boolean getImportActionLogFlag() {
        return m_bImportActionLog;
    }

    /**
     * Returns true if the user requested to resolve unique id conflicts.
     * @return boolean values representing user's original choice.
     */
    public boolean getResolveUniqueIdConflictFlag() {
        // Defaults to true, unlike overwrite duplicates, which defaults to false.
        return m_resolveUniqueIdConflict;
    }

    /**
     * Returns true if the user requested to import entry ACLs.
     * @return a boolean that represents user's original choice.
     */
    public boolean getImportEntryAclsFlag() {
        return m_importEntryAcls;
    }

    /**
     * Returns true if the user requested to import enty comments.
     * @return a boolean that represents user's original choice.
     */
    public boolean getImportEntryCommentsFlag() {
        return m_importEntryComments;
    }

    /**
     * Returns true if user requested to import entry logging.
     * @return a boolean that represents user's original choice.
     */
    public boolean getImportEntryLoggingFlag() {
        return m_importEntryLogging;
    }

    /**
     * Returns true if user requested to import entry owner.
     * @return a boolean that represents user's original choice.
     */
    public boolean getImportEntryOwnerFlag() {
        return m_importEntryOwner;
    }

    /**
     * Returns true if user requested to import entry properties.
     * @return a boolean that represents user's original choice.
     */
    public boolean getImportEntryPropertiesFlag() {
        return m_importEntryProperties;
    }

    /**
     * Returns true if user requested to import entry versioning.
     * @return a boolean that represents user's original choice.
     */
    public boolean getImportEntryVersioningFlag() {
        return m_importEntryVersioning;
    }


    /**
     * Sets import abilities option.
     * @param p_flag boolean value representing user's choice.
     */
    public void setImportAbilitiesFlag(boolean p_flag) {
        m_importAbilities = p_flag;
    }


    /**
     * <p>
     * Sets import roles option.
     * </p>
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportRolesFlag(boolean p_flag) {
        m_importRoles = p_flag;
    }

    /**
     * Sets import properties option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportPropertiesFlag(boolean p_flag) {
        m_importProperties = p_flag;
    }


    /**
     * Sets import document classes option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportDocumentClassesFlag(boolean p_flag) {
        m_importDocumentClasses = p_flag;
    }


    /**
     * Sets import principals option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportPrincipalsFlag(boolean p_flag) {
        m_importPrincipals = p_flag;
    }

    /**
     * Sets import directories option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportDirectoriesFlag(boolean p_flag) {
        m_importDirectories = p_flag;
    }


    /**
     * Sets import files option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportFilesFlag(boolean p_flag) {
        m_importFiles = p_flag;
    }


    /**
     * Sets import disposition schedules option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setImportDispositionSchedulesFlag(boolean p_flag) {
        m_importDispositionSchedules = p_flag;
    }


    /**
     * Sets the overwrite duplicates option.
     * @param p_flag value representing user's choice.
     */
    public void setOverwriteDuplicatesFlag(boolean p_flag) {
        m_overwriteDuplicate = p_flag;
    }

    /**
     * Sets import action log option.
     *
     * @param p_bImportActionLog a boolean value representing the caller's choice.
     */
    public void setImportActionLogFlag(boolean p_bImportActionLog) {
        m_bImportActionLog = p_bImportActionLog;
    }

    /**
     * Sets resolve unique id conflict option.
     *
     * @param p_resolveUniqueIdConflict a boolean value representing the caller's choice.
     */
    public void setResolveUniqueIdConflictFlag(boolean p_resolveUniqueIdConflict) {
        m_resolveUniqueIdConflict = p_resolveUniqueIdConflict;
    }

    /**
     * Sets import entry ACLs option.
     * @param p_flag a boolean value respresenting user's setting.
     */
    public void setImportEntryAclsFlag(boolean p_flag) {
        m_importEntryAcls = p_flag;
    }

    /**
     * Sets import entry comment option.
     */
    public void setImportEntryCommentsFlag(boolean p_flag) {
        m_importEntryComments = p_flag;
    }


    /**
     * Sets import entry Logging option
     */
    public void setImportEntryLoggingFlag(boolean p_flag) {
        m_importEntryLogging = p_flag;
    }

    /**
     * Sets import entry owner option.
     */
    public void setImportEntryOwnerFlag(boolean p_flag) {
        m_importEntryOwner = p_flag;
    }

    /**
     * Sets import enty properties option.
     */
    public void setImportEntryPropertiesFlag(boolean p_flag) {
        m_importEntryProperties = p_flag;
    }

    /**
     * Sets import enty versioning option.
     */
    public void setImportEntryVersioningFlag(boolean p_flag) {
        m_importEntryVersioning = p_flag;
    }

    /**
     * Every category is imported by default, the reverse of ExportOptions, where most categories
     * start off; a caller clears the ones to skip.
     */
    private boolean m_importAbilities = true;
    private boolean m_importRoles = true;
    private boolean m_importProperties = true;
    private boolean m_importDocumentClasses = true;
    private boolean m_importPrincipals  = true;
    private boolean m_importDirectories = true;
    private boolean m_importFiles = true;
    private boolean m_importDispositionSchedules = true;
    /**
     * The only import flag that starts false; duplicates are kept unless the caller asks for
     * overwriting.
     */
    private boolean m_overwriteDuplicate = false;
    private boolean m_bImportActionLog = true;
    /**
     * Unique id conflict resolution is on by default.
     */
    private boolean m_resolveUniqueIdConflict=true;

    /**
     * All per-entry details are imported by default, matching the export defaults for entry
     * details.
     */
    private boolean m_importEntryOwner = true;
    private boolean m_importEntryProperties = true;
    private boolean m_importEntryAcls = true;
    private boolean m_importEntryLogging = true;
    private boolean m_importEntryVersioning = true;
    private boolean m_importEntryComments = true;


	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/migration/ImportOptions.java#18 $"); }
}
