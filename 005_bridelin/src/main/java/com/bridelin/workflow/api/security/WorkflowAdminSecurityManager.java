package com.bridelin.workflow.api.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.WorkflowRuntimeException;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;

/**
 * None of the answers here depend on the principal, template or context arguments. Only the
 * workflow-enabled parameter changes any result.
 */
public class WorkflowAdminSecurityManager implements WorkflowSecurityManager
{
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/security/WorkflowAdminSecurityManager.java#1 $");
    }
    
    //------------------------------------------------------------------------
    // Class specific
    //------------------------------------------------------------------------

    /**
     * Return current instance, create one when necessary.
     * 
     * @return A current singleton instance 
     */
    public synchronized static WorkflowAdminSecurityManager getInstance()
    {
        // Lazy creation under the class lock. The constructor takes the same monitor, so the two
        // cannot race. The lock is reentrant, so calling the constructor from here does not
        // deadlock.
        if ( m_singleton == null )
            m_singleton = new WorkflowAdminSecurityManager();

        return m_singleton;
    }
    
    /**
     * Creates the instance and registers it as the singleton; 
     * fails if a singleton instance already exists.
     */
    public WorkflowAdminSecurityManager() 
    {
        // Handle the case, when multiple threads are simultaneously 
        // calling singleton constructor
        synchronized (WorkflowAdminSecurityManager.class) {
            // Any second construction throws, including a direct new after getInstance has already
            // created the instance. Code must go through getInstance.
            if (m_singleton != null)
                throw new WorkflowRuntimeException("Singleton uniqueness error. The class need refactoring.");
            
            // Registering inside the constructor means a directly created object becomes the one
            // getInstance returns later.
            m_singleton = this;
        }
    }
    
    //------------------------------------------------------------------------
    // Interface specific
    //------------------------------------------------------------------------
    
    /**
     * Return true if the principal can administrate the template.
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_templateID      ID of the template used to test the permission 
     * @param   p_context         The context used for the security check
     */
    @Override
    public boolean canAdminTemplate( String p_templateID,
                                     String p_principalID,
                                     Context p_context ) throws WorkflowException
    {
        // Returns true regardless of the arguments and of the workflow-enabled parameter.
        return true;
    }

    /**
     * Return true if the principal can use the template.
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_templateID      ID of the template used to test the permission 
     * @param   p_context         The context used for the security check
     */
    @Override
    public boolean canUseTemplate( String p_templateID,
                                   String p_principalID,
                                   Context p_context ) throws WorkflowException
    {
        // Unlike canAdminTemplate, this answer follows the workflow-enabled parameter and ignores
        // the template and principal.
        if (Parameters.isWorkflowEnabled())
            return true;
        else
            return false;
    }

    /**
     * Return true if the principal can use workflows.
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_context         The context used for the security check
     */
    @Override
    public boolean canUseWorkflows( String p_principalID,
                                    Context p_context ) throws WorkflowException
    {
        if (Parameters.isWorkflowEnabled())
            return true;
        else
            return false;
    }

    /**
     * Return true if the principal can work with templates
     * and get API access to all workflow processes
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_context         The context used for the security check
     */
    @Override
    public boolean canAdminWorkflows( String p_principalID, Context p_context ) throws WorkflowException
    {
        // Returns true even when workflow is disabled, unlike canUseWorkflows.
        return true;
    }
    
    /**
     * Return true if the principal can manage templates.
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_context         The context used for the security check
     */
    @Override
    public boolean canManageTemplates( String p_principalID, Context p_context ) throws WorkflowException
    {
        return true;
    }
    
    /**
     * Get all templates this principal (the user or group) 
     * can administrate.
     * 
     * @param   p_principalID     Principal trying to do things
     * @param   p_context         The context used for the security check
     * @return  An array of IDs of the templates (when no templates match the request, it is empty (not null)
     */
    @Override
    public String[] getAdministrableTemplates( String p_principalID, Context p_context ) throws WorkflowException
    {
        // Every principal gets the full template list; it is empty when workflow is disabled.
        return getIDsOfAllTemplates(p_context);
    }

    /**
     * Get all templates this principal (the user or group)
     * can use to start workflows.
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_context         The context used for the security check
     * @return  An array of IDs of the templates (when no templates match the request, it is empty (not null)
     */
    @Override
    public String[] getUsableTemplates( String p_principalID, Context p_context ) throws WorkflowException
    {
        return getIDsOfAllTemplates(p_context);
    }

    /**
     * Return true if the principal is allowed to delegate any workflow task
     *
     * @param   p_principalID     Principal trying to do things
     * @param   p_context         The context used for the security check
     */
    @Override
    public boolean canDelegateWorkflowTasks( String p_principalID, Context p_context ) throws WorkflowException
    {
        return true;
    }
    
    /**
     * Returns an empty array, never null, when workflow is disabled, matching the contract
     * documented on the public callers.
     */
    private String[] getIDsOfAllTemplates(Context p_context) throws WorkflowException
    {
        if (Parameters.isWorkflowEnabled()) {
            WorkflowTemplate[] p_templates = TemplateManager.getAllTemplates(p_context);
            // The output array has exactly one ID per template, in the order TemplateManager
            // returned them.
            String[] l_ret = new String[p_templates.length];
            for (int i=0; i<p_templates.length; i++) {
                l_ret[i] = p_templates[i].getID();
            }
            return l_ret;
        } else
            return new String[0];
    }

    /** Stored singleton instance of this class */
    private static WorkflowAdminSecurityManager m_singleton = null;

}
