package com.bridelin.workflow.api.docflow;

import com.bridelin.workflow.api.WorkflowException;

import java.sql.Timestamp;

/**
 * The metadata of a workflow template: ID, label, description, owner, last change, and the
 * template extension XML that holds the template's own data.
 */
public interface WorkflowTemplate
{
    /**
     * Returns the ID of the template.
     */
    public String getID();

    /**
     * Returns the label of the template.
     */
    public String getLabel();

    public void setLabel(String p_label) throws WorkflowException;

    public String getDescription();

    public void setDescription(String p_description) throws WorkflowException;

    /** Returns the principal ID of the owner */
    public String getOwner();

    /**
     * Sets the owner by principal ID.
     */
    public void setOwner(String p_ownerPrincipalID) throws WorkflowException;

    /** Returns true for templates that come with the product */
    public boolean getShippedByBridelin();

    /**
     * Returns when the template was last changed, as set by setModified.
     */
    public Timestamp getLastModified();

    /** Returns the principal ID that last changed the template */
    public String getModifiedBy();

    /** Records when and by whom the template was changed */
    public void setModified(Timestamp p_when, String p_who);

    /**
     * Returns the template extension XML that holds the template's own data.
     */
    public String getTemplateExtension() throws WorkflowException;

    /**
     * Replaces the template extension XML.
     */
    public void setTemplateExtension(String p_extensionXml) throws WorkflowException;

    /** Stores the template */
    public void save() throws WorkflowException;

    /** Makes the template read-only: save() then fails */
    public void disableSaving();
}
