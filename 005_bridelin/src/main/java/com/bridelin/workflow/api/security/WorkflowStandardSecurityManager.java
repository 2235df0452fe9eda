/*
 * Answers workflow and template permission questions for a principal, and records or removes
 * template privileges. Global checks look up a named ability on the default virtual server and ask
 * the context whether the principal holds it. Template checks first require the matching global
 * ability, then read privilege rows through a SQL helper keyed by the internal id from the
 * "BRIDELIN_POOL" mapping. Before rows are read, the principal's cached group membership is
 * revalidated so that group grants are current. Changes to a template's privileges require that
 * the context user can administer that template, and failures are rethrown as WorkflowException.
 */
package com.bridelin.workflow.api.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.roles.AbilityImpl;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.security.GlobalUserCacheManager;
import com.bridelin.workflow.security.sql.WorkflowSecurityManagerSql;

import java.util.Arrays;
import java.util.HashSet;

/*
 * Workflow Security Manager.
 */

@SuppressWarnings("ALL")
public class WorkflowStandardSecurityManager implements WorkflowSecurityManager
{
	static
	{
		// Runs once when the class loads, registering this class's identifier string with
		// ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/security/WorkflowStandardSecurityManager.java#25 $");
	}

    /**
     * Used as the key when looking up the SQL helper from a database connection.
     */
    private static final String s_className = WorkflowStandardSecurityManager.class.getName();

    /**
     * Null until getWorkflowSecurityManagerSql first runs; after that every call on this instance
     * reuses the helper, whichever connection is passed.
     */
    private WorkflowSecurityManagerSql m_wfprivmanSql;

    /**
     *	Standard singleton class pattern.
     */
    private static WorkflowStandardSecurityManager m_cachedInstance = null;

    /**
     * Creates an instance on the first call only; because the constructor also records the first
     * instance built, this returns that first object even if it was made with new.
     */
    public static synchronized WorkflowStandardSecurityManager getInstance()
    {
        if( m_cachedInstance == null )
            m_cachedInstance = new WorkflowStandardSecurityManager();

        return m_cachedInstance;
    }

    /**
     * Public, so extra instances can exist; each has its own helper field, but only the first one
     * constructed becomes the shared instance.
     */
    public WorkflowStandardSecurityManager()
    {
        //not worried about multiple instances being
        //created but only one being returned
        synchronized (WorkflowStandardSecurityManager.class)
        {
            if( m_cachedInstance == null )
                m_cachedInstance = this;
        }
    }

    /**
     *
     * @see com.bridelin.workflow.api.security.WorkflowSecurityManager#canUseWorkflows
     */
    public boolean canUseWorkflows(String p_principalID, Context p_context) throws WorkflowException
    {
        // Workflow administrators pass without the second lookup; everyone else needs the use
        // ability itself.
        if( canAdminWorkflows(p_principalID, p_context) )
            return true;

        try {
            // The ability is resolved on the default virtual server, not on one taken from the
            // context.
            Ability l_ability = AbilityImpl.findAbility("XY_ABILITY_CAN_USE_WORKFLOW",
                                                        VirtualServer.getDefaultVirtualServer(), p_context);

            // The context must be a ContextImpl, otherwise the cast throws ClassCastException.
            return ((ContextImpl)p_context).hasAbility(PrincipalManager.findPrincipal( p_principalID ), l_ability, p_context);
        } catch(InternalException l_ie)	{
            throw new WorkflowException(l_ie);
        } catch(StorageServerException l_sse) {
            throw new WorkflowException(l_sse);
        } catch(BridelinException l_xe) {
            throw new WorkflowException(l_xe);
        }
    }

    /**
     * Has no fallback: only the admin ability counts.
     */
    public boolean canAdminWorkflows(String p_principalID, Context p_context) throws WorkflowException
    {
        try {
            Ability l_ability = AbilityImpl.findAbility("XY_ABILITY_WORKFLOW_ADMIN",
                                                        VirtualServer.getDefaultVirtualServer(), p_context);

            return ((ContextImpl)p_context).hasAbility(PrincipalManager.findPrincipal( p_principalID ), l_ability, p_context);
        } catch(InternalException l_ie)	{
            throw new WorkflowException(l_ie);
        } catch(StorageServerException l_sse) {
            throw new WorkflowException(l_sse);
        } catch(BridelinException l_xe) {
            throw new WorkflowException(l_xe);
        }
    }

    /**
     * This ability gates canAdminTemplate, so without it no template is administrable through that
     * method.
     */
    public boolean canManageTemplates(String p_principalID , Context p_context) throws WorkflowException
    {
        try {
            Ability l_ability = AbilityImpl.findAbility("XY_ABILITY_TEMPLATE_ADMIN",
                                                        VirtualServer.getDefaultVirtualServer(), p_context);

            return ((ContextImpl)p_context).hasAbility(PrincipalManager.findPrincipal( p_principalID ), l_ability, p_context);
        } catch(InternalException l_ie)	{
            throw new WorkflowException(l_ie);
        } catch(StorageServerException l_sse) {
            throw new WorkflowException(l_sse);
        } catch(BridelinException l_xe) {
            throw new WorkflowException(l_xe);
        }

    }

    public boolean canAdminTemplate(String p_templateID, String p_principalID, Context p_context) throws WorkflowException
    {
        Principal l_principal = null;

        try {
            l_principal = PrincipalManager.findPrincipal( p_principalID );
            // The global ability is checked before any database access, so a principal without it
            // gets false no matter which rows exist.
            if( !canManageTemplates( l_principal.getPrincipalID(), p_context) )
                return false;
        } catch (BridelinException l_xe) {
            throw new WorkflowException(l_xe);
        }

        // Passing true lets a grant made to one of the principal's groups count as well.
        return( hasTemplatePrivilege( p_templateID, p_principalID, "ADMIN_PRIV", true /*for groups*/, p_context) );
    }

    public boolean canUseTemplate(String p_templateID, String p_principalID, Context p_context) throws WorkflowException
    {
        Principal l_principal = null;
        try {
            l_principal = PrincipalManager.findPrincipal( p_principalID );
            // Through canUseWorkflows, workflow administrators also pass this step.
            if( !canUseWorkflows(l_principal.getPrincipalID(), p_context) )
                return false;
        } catch (BridelinException l_xe) {
            throw new WorkflowException(l_xe);
        }
        // Admin on a template implies use. Example: a principal with the use ability but not the
        // template admin ability fails canAdminTemplate, then gets true if a PUBLISHED_PRIV row
        // exists for it or one of its groups.
        return( canAdminTemplate( p_templateID, p_principalID, p_context) ||
                hasTemplatePrivilege( p_templateID, p_principalID, "PUBLISHED_PRIV", true /*for groups*/, p_context) );
    }

    /**
     * Checks the privilege for the principal alone, ignoring group membership.
     */
    public boolean exactCanUseTemplate(String p_templateID, String p_principalID, Context p_context) throws WorkflowException
    {
        // Skips every ability check and counts only rows for the principal itself, though the
        // group cache is still revalidated inside hasTemplatePrivilege.
        return( hasTemplatePrivilege( p_templateID, p_principalID, "PUBLISHED_PRIV", false /*for groups*/, p_context) );
    }

    /**
     * Checks the privilege for the principal alone, ignoring group membership.
     */
    public boolean exactCanAdminTemplate(String p_templateID, String p_principalID, Context p_context) throws WorkflowException
    {
        // As above, only a direct ADMIN_PRIV row counts and no ability is checked.
        return( hasTemplatePrivilege( p_templateID, p_principalID, "ADMIN_PRIV", false /*for groups*/, p_context) );
    }

    public String[] getAdministrableTemplates(String p_principalID, Context p_context) throws WorkflowException
    {
        // Returns template ids for which the helper reports the admin privilege for this
        // principal.
        return( getTemplates( p_principalID, "ADMIN_PRIV", p_context) );
    }

    public String[] getUsableTemplates(String p_principalID, Context p_context) throws WorkflowException
    {
        // temporarily switch to a HashSet to prevent overlap
        HashSet<String> l_ret = new HashSet<String>();

        // Published and administrable lists can share ids, so both go into the set.
        String[] l_ret1 = getTemplates( p_principalID, "PUBLISHED_PRIV", p_context);
        l_ret.addAll( Arrays.asList( l_ret1 ) );
        String[] l_ret2 = getAdministrableTemplates( p_principalID, p_context);
        l_ret.addAll( Arrays.asList( l_ret2 ) );

        // Duplicates are removed and the order is unspecified. Example: published {A, B} and admin
        // {B, C} give A, B and C once each, in any order.
        return l_ret.toArray(new String[0]);
    }

    public void setTemplateAdministrable(String p_templateID, String p_principalID, boolean p_toEnabled, Context p_context) throws WorkflowException
    {
        // The caller's permission is checked inside setTemplatePrivilege, not here.
        setTemplatePrivilege( p_templateID, p_principalID, p_toEnabled, "ADMIN_PRIV", p_context);
    }

    public void setTemplateUsable(String p_templateID, String p_principalID, boolean p_toEnabled, Context p_context) throws WorkflowException
    {
        setTemplatePrivilege( p_templateID, p_principalID, p_toEnabled, "PUBLISHED_PRIV", p_context);
    }

    /**
     * Runs no permission check. Works in two passes so the array is sized exactly: the first
     * counts the ids that resolve to an existing principal, the second fills them in.
     */
    public Principal[] getTemplatePrincipals(String p_templateID, Context p_context) throws WorkflowException
    {
        int[] l_internalPrincipalIds = null;
        Principal[] l_result = null;
        JDBCConnection l_dbcon = null;

        try {
            // The connection comes from the context and this method does not close it.
            l_dbcon =((ContextImpl)p_context).getBaseDBConnection();
            WorkflowSecurityManagerSql l_wfPrivManSql = getWorkflowSecurityManagerSql(l_dbcon);

            l_internalPrincipalIds = l_wfPrivManSql.getTemplatePrincipals( l_dbcon, p_templateID);
            int l_numberOfExistingPrincipals = 0;
            Principal l_principal = null;
            for( int i = 0; i < l_internalPrincipalIds.length; i++ )
            {
                // Each internal id is turned back into an external principal id through the
                // "BRIDELIN_POOL" mapping before the principal is looked up.
                l_principal = PrincipalManager.findPrincipal( (PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_internalPrincipalIds[i], p_context)).getPrincipalID() );
                if( l_principal != null )
                    l_numberOfExistingPrincipals++;
            }
            // Example: ids 10, 11 and 12 where 11 no longer resolves give a count of 2 and a
            // result of the principals for 10 and 12, in that order.
            l_result = new Principal[l_numberOfExistingPrincipals];

            int l_counter = 0;
            for( int i = 0; i < l_internalPrincipalIds.length; i++ )
            {
                l_principal = PrincipalManager.findPrincipal( (PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_internalPrincipalIds[i], p_context)).getPrincipalID() );
                if( l_principal != null )
                    l_result[l_counter++] = PrincipalManager.findPrincipal( (PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_internalPrincipalIds[i], p_context)).getPrincipalID() );
            }
        } catch( BridelinException l_xe ) {
            throw new WorkflowException( l_xe );
        }

        return l_result;
    }

    public void removePrincipalFromTemplate( String p_templateID, String p_principalID, Context p_context) throws WorkflowException
    {
        // Asks the context's own workflow security manager, which need not be this object, whether
        // the context user, not the principal being removed, may administer the template.
        if( !p_context.getContextWorkflowSecurityManager().canAdminTemplate( p_templateID, p_context.getContextUser().getPrincipalID(), p_context) )
            throw new WorkflowException("Permission denied: The current context user is not allowed to  remove all privileges for this template.");

        JDBCConnection l_dbcon = null;

        try {
            l_dbcon =((ContextImpl)p_context).getBaseDBConnection();
            WorkflowSecurityManagerSql l_wfPrivManSql = getWorkflowSecurityManagerSql(l_dbcon);

            // The "BRIDELIN_POOL" mapping turns the external principal id into the internal id used
            // in the privilege rows.
            int l_internal_principal_id = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, p_context);
            // Drops the principal's privilege rows for this template, as the denial message above
            // describes.
            l_wfPrivManSql.removePrincipalFromTemplate( l_dbcon, p_templateID, l_internal_principal_id);
        } catch( BridelinException l_xe ) {
            throw new WorkflowException( l_xe );
        }
    }


    public boolean canDelegateWorkflowTasks(String p_principalID, Context p_context) throws WorkflowException
    {
        try {
            Ability l_ability = AbilityImpl.findAbility("XY_ABILITY_CAN_DELEGATE_WORKFLOW_TASKS",
                                                        VirtualServer.getDefaultVirtualServer(), p_context);

            // Looks the principal up with findPrincipalBase, unlike the other ability checks here.
            return ((ContextImpl)p_context).hasAbility(PrincipalManager.findPrincipalBase( p_principalID ), l_ability, p_context);
        } catch(InternalException l_ie)	{
            throw new WorkflowException(l_ie);
        } catch(StorageServerException l_sse) {
            throw new WorkflowException(l_sse);
        } catch(BridelinException l_xe) {
            throw new WorkflowException(l_xe);
        }
    }

    /**
     * Does nothing for a principal that InternalUsersUtil cannot find in its cache; otherwise
     * revalidates that principal's group membership under "BRIDELIN_POOL".
     */
    private void updateCachedPrincipals( String p_principalId, Context p_context) throws WorkflowException
    {
        // have to cleanse the cache to make sure that the principal's group privileges
        // are in sync.
        // also, if principal not found, we are not dealing with a WFS User.
        try
        {
            if( InternalUsersUtil.findUserCached(p_principalId) != null )
                GlobalUserCacheManager.validateGroupMembershipDigest( p_principalId, "BRIDELIN_POOL", p_context );
        }
        catch( BridelinException l_xe )
        {
            throw new WorkflowException(l_xe);
        }
    }

    private boolean hasTemplatePrivilege(String p_templateId, String p_principalId, String p_privilegeId, boolean p_withGroupMembership, Context p_context) throws WorkflowException
    {
        JDBCConnection l_dbcon = null;

        try {
            // Any privilege name other than the two template privileges yields false before the
            // cache or database is touched.
            if( !p_privilegeId.equals("ADMIN_PRIV") && !p_privilegeId.equals("PUBLISHED_PRIV") )
                return( false );

            // Must precede the query so that group-based grants reflect the principal's current
            // groups.
            updateCachedPrincipals( p_principalId, p_context );

            int l_internal_principal_id = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalId, p_context);

            l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            WorkflowSecurityManagerSql l_wfPrivManSql = getWorkflowSecurityManagerSql(l_dbcon);

            // The helper's result must be a HashSet or this cast fails; membership is tested by
            // exact string match on the privilege name.
            HashSet l_set =( HashSet )l_wfPrivManSql.getPrivilegesForTemplate( l_dbcon, p_templateId, l_internal_principal_id, p_withGroupMembership);

            return( l_set.contains(p_privilegeId) );
        } catch( BridelinException l_xe ) {
            throw new WorkflowException( l_xe );
        }
    }

    private String[] getTemplates(String p_principalId, String p_privilegeID, Context p_context) throws WorkflowException
    {
        JDBCConnection l_dbcon = null;

        try {
            // The principal is resolved first, and its own ID, not the argument, is mapped to the
            // internal id.
            Principal l_principal = PrincipalManager.findPrincipal( p_principalId );

            updateCachedPrincipals( p_principalId, p_context );

            int l_internal_principal_id = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", l_principal.getPrincipalID(), p_context);

            l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            WorkflowSecurityManagerSql l_wfPrivManSql = getWorkflowSecurityManagerSql(l_dbcon);

            // Whether group grants are included here is decided by the helper, since no flag is
            // passed.
            return l_wfPrivManSql.getAllowedTemplates( l_dbcon, l_internal_principal_id, p_privilegeID);

        } catch(InternalException l_ie)	{
            throw new WorkflowException(l_ie);
        } catch( BridelinException l_xe ) {
            throw new WorkflowException( l_xe );
        }

    }

    private void setTemplatePrivilege(String p_templateId, String p_principalId, boolean p_toEnabled, String p_privilegeId, Context p_context) throws WorkflowException
    {
        // Checked before anything else, so a denied caller causes no lookup or write.
        if( !p_context.getContextWorkflowSecurityManager().canAdminTemplate( p_templateId, p_context.getContextUser().getPrincipalID(), p_context) )
            throw new WorkflowException("Permission denied: The current context user is not allowed to  change privilege for this template.");

        JDBCConnection l_dbcon = null;

        try {
            // Any principal that PrincipalManager cannot find is rejected, except the two public
            // pseudo-principals, which are accepted without a lookup.
            if( (PrincipalManager.findPrincipal( p_principalId ) == null) && !p_principalId.equals("AUTHENTICATED@PUBLIC") && !p_principalId.equals("ALL_PRINCIPALS@PUBLIC") )
                throw new WorkflowException("WorkflowStandardSecurityManager:380 Principal not found.");

            // the public pseudo-principals map to fixed internal ids
            int l_internal_principal_id = 0;
            // Example: "AUTHENTICATED@PUBLIC" is stored under id 3 and "ALL_PRINCIPALS@PUBLIC"
            // under id 1 without consulting PrincipalIDCache; every other principal goes through
            // the "BRIDELIN_POOL" mapping.
            if(p_principalId.equals("AUTHENTICATED@PUBLIC"))
                l_internal_principal_id = 3;
            else
            if(p_principalId.equals("ALL_PRINCIPALS@PUBLIC"))
                l_internal_principal_id = 1;
            else
                l_internal_principal_id = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalId, p_context);

            l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            WorkflowSecurityManagerSql l_wfPrivManSql = getWorkflowSecurityManagerSql(l_dbcon);

            // The enable flag is passed to the helper unchanged along with the privilege name.
            l_wfPrivManSql.setPrivilegeForTemplate( l_dbcon, p_templateId, p_privilegeId, l_internal_principal_id, p_toEnabled);

        } catch(InternalException l_ie)	{
            throw new WorkflowException(l_ie);
        } catch( BridelinException l_xe ) {
            throw new WorkflowException( l_xe );
        }
    }

    /**
     *  Looked up lazily on first use.
     */
    private WorkflowSecurityManagerSql getWorkflowSecurityManagerSql(JDBCConnection p_dbcon) throws WorkflowException
    {
        // Not synchronized: concurrent first calls may each run the lookup, and the last
        // assignment is the one kept.
        if(m_wfprivmanSql == null)
        {
            try
            {
                m_wfprivmanSql = (WorkflowSecurityManagerSql) p_dbcon.sqlClassLookup(s_className);
            }
            catch( InternalException l_ie )
            {
                // The InternalException is not attached; the caller sees only this fixed message.
                throw new WorkflowException( "Can't get WorkflowSecurityManagerSql instance" );
            }
        }
        return m_wfprivmanSql;
    }
}
