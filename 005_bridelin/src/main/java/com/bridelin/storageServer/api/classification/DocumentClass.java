package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;

/**
* The DocumentClass is an interface to a DocumentClass instance.
* DocumentClasses represent an entry's Documentclass.
* The DocumentClass interface also has setter and getter methods for the
* members of the DocumentClass as well as a method to check whether
* entries use the class.
*
* @see com.bridelin.storageServer.api.classification.properties.DocumentClassProperty
*/
public interface DocumentClass {
    /**
     * Gets the DocumentClass name.
     */
    public String getName();

    /**
     * Changes the DocumentClass name.
     */
    public void setName(String p_name, Context p_context)
        throws BridelinException;

    /**
     * Gets the description on this DocumentClass.
     */
    public String getDescription();

    /**
     * Changes the description for this DocumentClass.
     */
    public void setDescription(String p_description, Context p_context)
        throws BridelinException;

    /**
     * Gets the virtualServer that this DocumentClass belongs to.
     */
    public VirtualServer getVirtualServer();

    /**
     * Gets the RetentionSchedule for this DocumentClass.
     */
    public RetentionSchedule getRetentionSchedule();

    /**
     * Changes the RetentionSchedule for this DocumentClass.
     */
    public void
        setRetentionSchedule(RetentionSchedule p_retentionSchedule,
                             Context p_context)
        throws BridelinException;

    /**
     * Get this documentClass's metadata.
     */
    public DocumentClassProperty[] getDocumentClassProperties();

    /**
     * Set this documentclass's metadata.
     */
    public void
        setDocumentClassProperties
            (DocumentClassProperty[] p_documentClassProperties,
             Context p_context)
        throws BridelinException;

    /**
     * Add a DocumentClassProperty to the set of properties for this class.
     */
    public void
        addDocumentClassProperty
            (DocumentClassProperty p_docClassProperty,
             Context p_context)
        throws BridelinException;

    /**
     * Insert a DocumentClassProperty to the set of properties for this class.
     */
    public void insertDocumentClassProperty(DocumentClassProperty p_docClassProperty,
                                            int p_index,
                                            Context p_context)
        throws BridelinException;

    /**
     * Remove a DocumentClassProperty from this class.
     */
    public void
        removeDocumentClassProperty
            (DocumentClassProperty p_docClassProperty,
             Context p_context)
        throws BridelinException;

    /**
     * Move a DocumentClassProperty to another location within the set of
     * DocumentClassProperties.
     */
    public void
        moveDocumentClassProperty
            (DocumentClassProperty p_docClassProperty,
             int p_index,
             Context p_context)
        throws BridelinException;

    /**
     * Check to see if the properties that an entry is classified to are valid
     * according to this DocumentClass.
     */
    public boolean isClassificationValid(FileSystemEntry p_entry, Context p_context)
        throws BridelinException;

    /**
     * Check to see if the properties that an entry is classified to are valid
     * according to this DocumentClass.
     */
    public boolean isClassificationValid(FileSystemEntry p_entry)
        throws BridelinException;

    /**
     * Returns whether any entries use this DocumentClass.
     */
    public boolean isUsed(Context p_context)
        throws BridelinException;

    /**
     * Returns true if only users that are able to administer classification
     * can edit this DocumentClass.
     */
    public boolean isProtected();

    /**
     * Changes the protected status of this DocumentClass to the Boolean
     * specified.
     */
    public void setProtected(boolean p_boolean, Context p_context)
        throws BridelinException;

    /**
     * Sets whether a document class property is deleteable or not.
     *
     * @param p_docClassProp         The DCP to set as deleteable or not.
     * @param p_deleteable           The boolean to set as the deleteable flag.
     * @param p_context              The user's Context.
     */
    public void
        setDocumentClassPropertyDeleteable
            (DocumentClassProperty p_docClassProp,
             boolean p_deleteable,
             Context p_context)
        throws BridelinException;

    /**
     * Sets whether a document class property is mandatory or not for Metadata
     * Verification.
     *
     * @param p_docClassProp         The DCP to set as mandatory or not.
     * @param p_mandatory            The boolean to set as the mandatory flag.
     * @param p_context              The user's Context.
     */
    public void
        setDocumentClassPropertyMandatory
            (DocumentClassProperty p_docClassProp,
             boolean p_mandatory,
             Context p_context)
        throws BridelinException;
}
