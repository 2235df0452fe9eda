package com.bridelin.workflow.api.security;

import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;

/**
 * Decides what a principal may do with workflows and workflow templates. The class used is
 * configured by the Bridelin.Security.WorkflowSecurityManagerClass parameter.
 */
public interface WorkflowSecurityManager
{
    /**
     * Check for one template; the principal-wide checks below take no template ID.
     */
    public boolean canAdminTemplate(String p_templateID, String p_principalID, Context p_context)
        throws WorkflowException;

    /**
     * Per-template use check; getUsableTemplates returns the matching list of IDs instead.
     */
    public boolean canUseTemplate(String p_templateID, String p_principalID, Context p_context)
        throws WorkflowException;

    /**
     * Principal-wide check that takes no template ID.
     */
    public boolean canUseWorkflows(String p_principalID, Context p_context) throws WorkflowException;

    public boolean canAdminWorkflows(String p_principalID, Context p_context) throws WorkflowException;

    public boolean canManageTemplates(String p_principalID, Context p_context) throws WorkflowException;

    /** Returns the IDs of the templates the principal may administer */
    public String[] getAdministrableTemplates(String p_principalID, Context p_context) throws WorkflowException;

    /** Returns the IDs of the templates the principal may use */
    public String[] getUsableTemplates(String p_principalID, Context p_context) throws WorkflowException;

    /**
     * Principal-wide check; takes no template or task ID.
     */
    public boolean canDelegateWorkflowTasks(String p_principalID, Context p_context) throws WorkflowException;
}
