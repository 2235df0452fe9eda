package com.bridelin.storageServer.api.migration;

import com.bridelin.common.api.ClassVersionCache;

/**
 * These are the caller specified export options.
 */
public class ExportOptions {
    /**
     * A new object starts with the defaults set in the field initializers below, not with every
     * flag false.
     */
    public ExportOptions() {
    }

    /**
     * Returns true if the user requested to export password.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportPasswordsFlag() {
        return m_exportPasswords;
    }

    /**
     * Returns true if the user requested to overwrite file content.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportOverwriteFileFlag() {
        return m_overwriteFileContent;
    }

    /**
     * Returns true if the user requested to export abilities.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportAbilitiesFlag() {
        return m_exportAbilities;
    }

    /**
     * Returns true if the user requested to export roles.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportRolesFlag() {
        return m_exportRoles;
    }

    /**
     * Returns true if the user requested to export properties.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportPropertiesFlag() {
        return m_exportProperties;
    }

    /**
     * Returns true if the user requested to export document classes.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportDocumentClassesFlag() {
        return m_exportDocumentClasses;
    }

    /**
     * Returns true if the user requested to export principals.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportPrincipalsFlag() {
        return m_exportPrincipals;
    }

    /**
     * Returns true if the user requested to export directories.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportDirectoriesFlag() {
        return m_exportDirectories;
    }

    /**
     * Returns true if the user requested to export files.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportFilesFlag() {
        return m_exportFiles;
    }

    /**
     * Returns true if the user requested to export disposition schedules.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportDispositionSchedulesFlag() {
        return m_exportDispositionSchedules;
    }

    /**
     * Returns true if the user requested to export action log.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportActionLogFlag() {
        // Unlike the other flags, this one and its field carry a b prefix; keep the getter and
        // setter names when changing the field.
        return m_bExportActionLog;
    }

    /**
     * Returns true if the user requested to export root directory.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportRootDirectoryFlag() {
        // Defaults to false, so the root directory is left out unless a caller sets this.
        return m_exportRootDirectory;
    }

    /**
     * Returns true if the user requested to export entry ACLs.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportEntryAclsFlag() {
        return m_exportEntryAcls;
    }

    /**
     * Returns true if the user requested to export entry comments.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportEntryCommentsFlag() {
        return m_exportEntryComments;
    }

    /**
     * Returns true if the user requested to export entry logging.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportEntryLoggingFlag() {
        return m_exportEntryLogging;
    }

    /**
     * Returns true if the user requested to export entry owner.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportEntryOwnerFlag() {
        return m_exportEntryOwner;
    }

    /**
     * Returns true if the user requested to export entry properties.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportEntryPropertiesFlag() {
        return m_exportEntryProperties;
    }

    /**
     * Returns true if the user requested to export entry versioning.
     * @return boolean value reprenting the user's choise.
     */
    public boolean getExportEntryVersioningFlag() {
        return m_exportEntryVersioning;
    }

    /**
     * Sets export password option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportPasswordsFlag(boolean p_flag) {
        m_exportPasswords = p_flag;
    }

    /**
     * Sets export overwrite file content option.
     *
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportOverwriteFileFlag(boolean p_flag) {
        m_overwriteFileContent = p_flag;
    }

    /**
     * Sets export all abilities option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportAbilitiesFlag(boolean p_flag) {
        m_exportAbilities = p_flag;
    }

    /**
     * Sets export roles option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportRolesFlag(boolean p_flag) {
        m_exportRoles = p_flag;
    }

    /**
     * Sets export properties option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportPropertiesFlag(boolean p_flag) {
        m_exportProperties = p_flag;
    }

    /**
     * Sets export document classes option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportDocumentClassesFlag(boolean p_flag) {
        m_exportDocumentClasses = p_flag;
    }

    /**
     * Sets export principals option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportPrincipalsFlag(boolean p_flag) {
        m_exportPrincipals = p_flag;
    }

    /**
     * Sets export directories option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportDirectoriesFlag(boolean p_flag) {
        m_exportDirectories = p_flag;
    }

    /**
     * Sets export files option. 
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportFilesFlag(boolean p_flag) {
        m_exportFiles = p_flag;
    }

    /**
     * Sets export disposition schedules option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportDispositionSchedulesFlag(boolean p_flag) {
        m_exportDispositionSchedules = p_flag;
    }

    /**
     * Sets export action log option.
     * @param p_bExportActionLog a boolean value representing the caller's choice.
     */
    public void setExportActionLogFlag(boolean p_bExportActionLog) {
        m_bExportActionLog = p_bExportActionLog;
    }

    /**
     * Sets export root directory option.
     *
     * @param p_exportRootDirectory a boolean value representing the caller's choice.
     */
    public void setExportRootDirectoryFlag(boolean p_exportRootDirectory) {
        m_exportRootDirectory = p_exportRootDirectory;
    }

    /**
     * Sets export entry ACLs option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportEntryAclsFlag(boolean p_flag) {
        m_exportEntryAcls = p_flag;
    }

    /**
     * Sets export entry comments option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportEntryCommentsFlag(boolean p_flag) {
        m_exportEntryComments = p_flag;
    }

    /**
     * Sets export entry logging option.
     *
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportEntryLoggingFlag(boolean p_flag) {
        m_exportEntryLogging = p_flag;
    }

    /**
     * Sets export entry owner option.
     *
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportEntryOwnerFlag(boolean p_flag) {
        m_exportEntryOwner = p_flag;
    }

    /**
     * Sets export entry proeprties option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportEntryPropertiesFlag(boolean p_flag) {
        m_exportEntryProperties = p_flag;
    }

    /**
     * Sets export entry versioning option.
     * @param p_flag a boolean value representing the caller's choice.
     */
    public void setExportEntryVersioningFlag(boolean p_flag) {
        m_exportEntryVersioning = p_flag;
    }


    /**
     * Defaults for a fresh ExportOptions: passwords, abilities, roles, properties, document
     * classes, principals, disposition schedules, the action log and the root directory are off,
     * so a caller must turn each one on to include it.
     */
    private boolean m_exportPasswords = false;
    private boolean m_exportAbilities = false;
    private boolean m_exportRoles= false;
    private boolean m_exportProperties = false;
    private boolean m_exportDocumentClasses = false;
    private boolean m_exportPrincipals = false;
    /**
     * Directories and files are exported by default.
     */
    private boolean m_exportDirectories = true;
    private boolean m_exportFiles = true;
    private boolean m_exportDispositionSchedules = false;
    private boolean m_bExportActionLog = false;
    /**
     * Overwriting existing file content is on by default; set it to false to keep files already
     * present.
     */
    private boolean m_overwriteFileContent = true;
    private boolean m_exportRootDirectory = false;


    /**
     * All per-entry details are exported by default. Each entry flag is independent of the
     * directory and file flags, so clearing one here only drops that detail.
     */
    private boolean m_exportEntryOwner = true;
    private boolean m_exportEntryProperties = true;
    private boolean m_exportEntryAcls = true;
    private boolean m_exportEntryLogging = true;
    private boolean m_exportEntryVersioning = true;
    private boolean m_exportEntryComments = true;

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/migration/ExportOptions.java#18 $"); }
}
