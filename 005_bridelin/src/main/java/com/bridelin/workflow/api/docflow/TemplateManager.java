package com.bridelin.workflow.api.docflow;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.docflowjet.WorkflowTemplateImpl;
import com.bridelin.workflow.docflowjet.sql.TemplateManagerSql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Use the TemplateManager to create/delete in the WorkflowTemplate manager and
 * assign templates to directories.
 */
public class TemplateManager
{

    /**
     * This is the namespace for storing a workflow ID property on a directory.
     */
    private static final String WORKFLOW_NAMESPACE = "http://www.bridelin.com/namespace/workflow";

    /**
     * This is the property name for storing a workflow ID property on a directory.
     */
    private static final String PROPERTY_ASSIGNED_TEMPLATE_ID = "assignedTemplateId";

    /**
     * the class name, used to look up the SQL class
     */
    private static final String m_className = com.bridelin.workflow.api.docflow.TemplateManager.class.getName();


    /**
     * This method creates a new workflow template
     *
     * @param p_context the calling context
     * @return workflow template object with the internal properties unset
     */
    public static WorkflowTemplate createNewTemplate(Context p_context) throws WorkflowException
    {
        // All internal fields (ID, owner, label, description) start as null and the boolean flag
        // as false; they are filled in later, when the template is saved.
        WorkflowTemplate l_template = new WorkflowTemplateImpl(null, null, null, null, false, p_context);

        return l_template;
    }


    /**
     * Gets the directories that a given template is assigned to
     *
     * @param p_template the template
     * @return String[] an array of assignments
     */
    public static String[] getTemplateAssignments(WorkflowTemplate p_template, VirtualServer p_vServer, Context p_context) throws WorkflowException
    {
        ArrayList<String> l_dirs = new ArrayList<String>();
        String l_namespace = WORKFLOW_NAMESPACE;
        String l_url = null;
        try
        {
            l_url = ((VirtualServerImpl)p_vServer).getPrimaryURL(p_context);
        }
        catch (BridelinException l_ex) { throw new WorkflowException(l_ex); }

        if (l_url == null)
        {
            // Without a primary URL for the virtual server there is no href to scope the DASL
            // search, so the caller gets NoVirtualServerAddressSetException instead of an empty
            // result, which would wrongly read as "no directories assigned". The message names
            // deletion because that is the check this lookup serves.
            XSSLog.log(53, "TemplateManager:95", "A workflow template could not be deleted because no address is set for virtual server: '" + p_vServer.getName() + "'. This address is needed for a check if the template is not associated to any directory.");
            throw new NoVirtualServerAddressSetException("XM_MESSAGE_WF_NO_VIRTUAL_SERVER_ADDRESS_SET", p_vServer);
        }

        Context l_adminContext = null;
        try
        {

            ContextConfigData l_config = p_context.getContextConfigData();
            WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
            // The search scope must be an absolute URL that includes the WebDAV servlet prefix for
            // the caller's web application; the primary URL alone does not address the repository
            // root.
            l_url += l_app.getWebdavServletOutPrefix();

        // The template ID and the URL are concatenated into the XML unescaped. The search asks for
        // at most one match (nresults 1), so the returned array holds zero or one directory name:
        // enough to tell whether the template is assigned anywhere, not to list every assignment.
        String l_query = "" +
            "<?xml version=\"1.0\"?>\n" +
        "  <D:searchrequest xmlns:D=\"DAV:\" xmlns:X=\"" + l_namespace + "\">\n" +
        "    <D:basicsearch>\n" +
        "      <D:select>\n" +
        "        <D:prop><D:getcontentlength/></D:prop>\n" +
        "      </D:select>\n" +
        "      <D:from>\n" +
        "        <D:scope>\n" +
        "          <D:href>" + l_url + "</D:href>\n" +  //the URL to the directory we will be looking under
        "          <D:depth>infinity</D:depth>\n" +     //look under root and all subdirs
        "        </D:scope>\n" +
        "      </D:from>\n" +
        "      <D:where>\n" +
        "          <D:eq>\n" +
        "            <D:prop><X:" + PROPERTY_ASSIGNED_TEMPLATE_ID + "/></D:prop>\n" +  //look for property named PROPERTY_ASSIGNED_TEMPLATE_ID
        "            <D:literal>" + p_template.getID() + "</D:literal>\n" +  //look for property value p_template.getID()
        "          </D:eq>\n" +
        "      </D:where>\n" +
        "      <D:limit>\n" +
        "        <D:nresults>1</D:nresults>\n" +
        "      </D:limit>\n" +

        "    </D:basicsearch>\n" +
        "  </D:searchrequest>";

        try
        {
            // The search runs under an admin context so it can find assignments in directories the
            // caller cannot read. That context is only ever rolled back in the finally block,
            // because this is a read and nothing must be committed from it.
            l_adminContext = AdminUtil.getContextForAdmin("workflow-get-template-assignment");
            DaslStatement l_daslStatement = new DaslStatement(l_query, l_adminContext, true);
            DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(true);
            if (l_daslResult != null)
            {
                while (l_daslResult.nextEntry())
                {
                    FileSystemEntry l_entry = l_daslResult.getCurrentEntry();
                    if (l_entry != null)
                        l_dirs.add(l_entry.getName());
                }
            }
        }
        finally
        {
            if (l_adminContext != null)
                l_adminContext.rollbackContext();
        }

        }
        catch (BridelinException l_ex) { throw new WorkflowException(l_ex); }

        // An empty array means no directory carries this template's ID in the property.
        return l_dirs.toArray(new String[0]);
    }


    /**
     * Set the workflow id property on a directory. This method inserts or replaces the property.
     *
     * @param p_template the template to be assigned to the directory
     * @param p_directory the directory to have the template assigned to it
     * @throws WorkflowException
     */
    public static void assignTemplateToDirectory(WorkflowTemplate p_template, FileSystemDirectory p_directory, Context p_context)
    throws WorkflowException
    {
        try
        {
            // check the context permissions here
            if(!p_context.isEntryPermissionable(p_directory) || !p_context.isEntryUnlocked(p_directory))
            {
                throw new WorkflowException("Permission denied: The current context user is  not allowed to assing a template to this entry.");
            }

            //get the definition, creating it if necessary
            PropertyDefinition l_propDef = getTemplateIdProperty(p_context);

            //replace if property exists
            Property l_prop = p_directory.getProperty(l_propDef, true, p_context);

            if (l_prop != null)
                l_prop.setPropertyValue(p_template.getID(), false, p_context);
            else //property doesn't exist, so add it
                p_directory.addStringProperty(l_propDef, p_template.getID(), false, p_context);
        }
        catch (BridelinException e)
        {
            throw new WorkflowException(e);
        }
    }


    /**
     * Remove the workflow template id property from a directory
     *
     * @param l_entry the directory to remove the workflow template from
     * @throws WorkflowException
     */
    public static void removeTemplateFromDirectory(FileSystemDirectory l_entry, Context p_context)
    throws WorkflowException
    {
        // This runs outside the try block, but getTemplateIdProperty already wraps its own
        // failures in WorkflowException. Calling it may create the property definition even when
        // the permission check below then fails.
        PropertyDefinition l_propDef = getTemplateIdProperty(p_context);
        try
        {
            // check the context permissions here
            if( !p_context.isEntryPermissionable(l_entry) || !p_context.isEntryUnlocked(l_entry)) {
                throw new WorkflowException("Permission denied: The current context user is  not allowed to assing a template to this entry.");
            }
            Property l_property = l_entry.getProperty(l_propDef, true, p_context);
            if (l_property != null)
                l_entry.deleteProperty(l_property, false, p_context);
        }
        catch (BridelinException e)
        {
            throw new WorkflowException(e);
        }

    }



    /**
     * Get the workflow template assigned to a directory.
     * If there is no workflow assigned, the methods returns null.
     *
     * @param p_directory
     * @param p_context
     * @return WorkflowTemplate the assigned template
     * @throws WorkflowException wrapper for BridelinException
     */
    public static WorkflowTemplate getTemplateAssignedToDirectory(FileSystemDirectory p_directory, Context p_context)
    throws WorkflowException
    {

        Property l_templateId = null;
        try
        {
            PropertyDefinition l_propDef = getTemplateIdProperty(p_context);
            l_templateId = p_directory.getProperty(l_propDef, true, p_context);
        }
        catch (BridelinException e) { throw new WorkflowException(e); }

        // If the directory has no assignment, the result is null. A stored ID whose template row
        // no longer exists also gives null, through getTemplateByID.
        if (l_templateId == null)
            return null;
        else
            return getTemplateByID(l_templateId.getValue(), p_context);
    }



    ///////////////////////////////////////////////////
    //
    // Finding and getting
    //
    ///////////////////////////////////////////////////
    /**
     * Get a WorkflowTemplate Metadata by label.
     *
     * @return WorkflowTemplate template metadata for given label or null if there is none
     */
    public static WorkflowTemplate getTemplatesByLabel(String p_label, Context p_context)
    throws WorkflowException
    {

        //get the IDs
        TemplateManagerSql l_templateManagerSql = null;
        JDBCConnection l_dbcon = null;
        String[] l_templateIds = null;

        try
        {
            l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            l_templateManagerSql = getTemplateManagerSql(l_dbcon);
            l_templateIds = l_templateManagerSql.getTemplateIdsByLabel(l_dbcon, p_label);

        }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }

        // get the template metadata from the ids
        WorkflowTemplate[] l_ret = getTemplateMetadataFromTemplateIDs(l_templateIds, p_context, l_templateManagerSql);

        // The label lookup may match several IDs, but only the first template that still has a
        // header row is returned. Null means no match.
        if (l_ret.length > 0)
            return l_ret[0];
        else
            return null;

    }

    /**
     * Get a list of WorkflowTemplate metadata objects by owner
     *
     * @param p_userPrincipalID user principal id for whom to search templates
     * @return WorkflowTemplate[] template info for given user
     */
    public static WorkflowTemplate[] getTemplatesByOwner(String p_userPrincipalID, Context p_context)
    throws WorkflowException
    {

        // first get the template ids
        TemplateManagerSql l_templateManagerSql = null;
        JDBCConnection l_dbcon = null;
        String[] l_templateIds = null;

        int l_internal_principal_id = 0;

        try
        {
            l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            l_templateManagerSql = getTemplateManagerSql(l_dbcon);

            // The external principal ID is mapped to the internal integer ID under which template
            // rows store their owner.
            l_internal_principal_id = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_userPrincipalID, p_context);
            l_templateIds = l_templateManagerSql.getTemplateIdsByOwner(l_dbcon, l_internal_principal_id);
        }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }
        catch (InternalException i_ex)
        { throw new WorkflowException(i_ex); }


        // get template info from the ids
        return getTemplateMetadataFromTemplateIDs(l_templateIds, p_context, l_templateManagerSql);
    }

    /**
     * Get list of information objects for templates with given IDs.
     *
     * @param p_ids
     * @return WorkflowTemplate[] metadata for the given IDs
     */
    public static WorkflowTemplate[] getTemplatesByIDs(String[] p_ids, Context p_context)
    throws WorkflowException
    {
        TemplateManagerSql l_templateManagerSql = null;
        JDBCConnection l_dbcon = null;

        try
        {
            l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            l_templateManagerSql = getTemplateManagerSql(l_dbcon);
        }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }

        // IDs with no header row are skipped silently, so the result can be shorter than p_ids. A
        // null p_ids array would fail inside the metadata loop.
        return getTemplateMetadataFromTemplateIDs(p_ids, p_context, l_templateManagerSql);
    }

    /**
     * Get a single template by its ID
     *
     * @param p_id
     * @return WorkflowTemplate
     */
    public static WorkflowTemplate getTemplateByID(String p_id, Context p_context)
    throws WorkflowException
    {
        WorkflowTemplate[] l_data = getTemplatesByIDs(new String[] { p_id }, p_context);

        if (l_data.length > 0)
            return l_data[0];
        else
            return null;
    }

    /**
     * Get a list of all the templates.
     *
     * @return WorkflowTemplate[] all templates in database
     */
    public static WorkflowTemplate[] getAllTemplates(Context p_context)
    throws WorkflowException
    {
        TemplateManagerSql l_templateManagerSql = null;
        JDBCConnection l_dbcon = null;
        String[] l_templateIds = null;

        try
        {
            l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            l_templateManagerSql = getTemplateManagerSql(l_dbcon);
            l_templateIds = l_templateManagerSql.getAllTemplates(l_dbcon);
        }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }

        // This goes through getTemplatesByIDs, which opens a second connection lookup and SQL
        // object instead of reusing the ones above.
        return getTemplatesByIDs(l_templateIds, p_context);
    }



    ///////////////////////////////////////////////////
    //
    // Template deletion
    //
    ///////////////////////////////////////////////////

    /**
     * Delete a template. Put a protection in place, so that only the administrator of the
     * template can delete it.
     *
     * @param p_template the template to be deleted
     * @throws WorkflowException wrapper for runtime exception
     */
    public static void deleteTemplate(WorkflowTemplate p_template, Context p_context)
    throws WorkflowException
    {
        // Order matters here. Permission is checked first, then running instances, and only after
        // both does any row get deleted. Passing 1 as the second argument requests at most one
        // running instance, which is all the length check needs.
        if (!canAdministerTemplate(p_template.getID(), p_context))
            throw new WorkflowException("The current context user is not allowed to delete this template");

        // refuse while workflows are running on the template
        if (WorkflowManager.getRunningWorkflowInstancesForTemplate(p_template.getID(), 1, p_context).length > 0)
            throw new WorkflowException("Cannot delete template when workflow is running on it");

        TemplateManagerSql l_templateManagerSql = null;
        JDBCConnection l_dbcon = null;

        try
        {
            l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
        }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }

        l_templateManagerSql = getTemplateManagerSql(l_dbcon);
        // The template row is removed before its ACLs. removeTemplateAcls repeats the admin check,
        // so the ACL rows stay behind if that second check fails.
        l_templateManagerSql.deleteTemplate(l_dbcon, p_template.getID());

        //delete the template acls
        removeTemplateAcls(p_template.getID(), p_context);

        //we're done with it, so disable saving
        p_template.disableSaving();
    }


    ///////////////////////////////////////////////////
    //
    // Private methods called by the above methods
    //
    ///////////////////////////////////////////////////


    /**
     * Get basic metadata for each ID
     * @param p_templateIds
     * @return WorkflowTemplate[] - metadata for each ID
     */
    private static WorkflowTemplate[] getTemplateMetadataFromTemplateIDs(
        String[] p_templateIds,
        Context p_context,
        TemplateManagerSql p_templateManagerSql)
    throws WorkflowException
    {
        WorkflowTemplate[] l_templateMetadataArray = null;
        Vector l_templateMetadataVector = new Vector();
        JDBCConnection l_dbcon = null;

        try
        {
            l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();

            // Each ID costs one header query plus two principal-cache lookups; IDs whose header is
            // null are left out of the result.
            for (int i = 0; i < p_templateIds.length; i++)
            {
                Object[] l_templateHeader = p_templateManagerSql.getTemplateHeader(l_dbcon, p_templateIds[i]);
                if (l_templateHeader != null)
                {   //header: label, owner id, description, modified date, modified by id, boolean flag
                    // The header holds, by index: 0 label, 1 owner internal ID (Integer), 2
                    // description, 3 modified Timestamp, 4 modified-by internal ID (Integer), 5
                    // flag (Boolean). The casts depend on this layout.
                    String l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", ((Integer) l_templateHeader[1]).intValue(), p_context).getPrincipalID();
                    WorkflowTemplate l_templateMetadata = new WorkflowTemplateImpl( p_templateIds[i],
                                                                                    l_principalID,
                                                                                    (String)l_templateHeader[0],
                                                                                    (String)l_templateHeader[2],
                                                                                    ((Boolean)l_templateHeader[5]).booleanValue(),
                                                                                    p_context);

                    Timestamp l_date = (Timestamp)l_templateHeader[3];
                    String l_modifiedByID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", ((Integer) l_templateHeader[4]).intValue(), p_context).getPrincipalID();

                    ((WorkflowTemplateImpl)l_templateMetadata).setModified(l_date, l_modifiedByID);
                    l_templateMetadataVector.add(l_templateMetadata);
                }
            }

            // An empty input or a set of IDs that all miss gives an empty array, never null.
            if (l_templateMetadataVector.size() == 0)
                return new WorkflowTemplate[0];
            else
            {
                l_templateMetadataArray = new WorkflowTemplate[l_templateMetadataVector.size()];
                l_templateMetadataVector.toArray(l_templateMetadataArray);
            }
        }
        catch (InternalException i_ex)
        { throw new WorkflowException(i_ex); }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }

        return l_templateMetadataArray;
    }



    /**
     * This methods returns a reference to the TemplateManagerSql class
     * for the given database
     *
     * @param p_dbcon Database connection
     * @return the template manager sql object
     * @throws WorkflowException
     */
    private static TemplateManagerSql getTemplateManagerSql(JDBCConnection p_dbcon)
    throws WorkflowException
    {
        TemplateManagerSql l_templateManagerSql = null;

        try
        {
            // The SQL implementation is chosen per database type by the connection, keyed on this
            // class's name.
            l_templateManagerSql = (TemplateManagerSql) p_dbcon.sqlClassLookup(m_className);
        }
        catch (InternalException l_ie)
        {
            throw new WorkflowException("Can't get TemplateManagerSql instance: " + l_ie.getMessage());
        }

        return l_templateManagerSql;
    }

    /**
     * can the current contextuser administer this template
     *
     * @param p_id id of template to check against
     * @return true if administrator
     */
    private static boolean canAdministerTemplate(String p_id, Context p_context)
    throws WorkflowException
    {
        return p_context.getContextWorkflowSecurityManager().canAdminTemplate(p_id, 
            p_context.getContextUser().getPrincipalID(), p_context);
    }

    /**
     * Remove all the ACLs associated with a template
     *
     * @param p_id id of template who's ACLs will be removed
     */
    private static void removeTemplateAcls(String p_id, Context p_context)
    throws WorkflowException
    {
        if (!canAdministerTemplate(p_id, p_context))
            throw new WorkflowException("The current context user is not allowed to delete this template");

        // delete aces for template
        TemplateManagerSql l_templateManagerSql = null;
        JDBCConnection l_dbcon = null;

        try
        {
            l_dbcon =  ((ContextImpl) p_context).getBaseDBConnection();
        }
        catch (StorageServerException s_ex)
        { throw new WorkflowException(s_ex); }

        l_templateManagerSql = getTemplateManagerSql(l_dbcon);
        l_templateManagerSql.removeTemplateAcls(l_dbcon, p_id);
    }

    /**
     * This method returns the property definition for the template ID property.
     * The property definition will be create if necessary
     *
     * @return template id property definition
     */
    private static PropertyDefinition getTemplateIdProperty(Context p_context)
    throws WorkflowException
    {
        try
        {
            //find the property definition, creating it if necessary
            PropertyDefinition l_def = PropertyDefinitionManager.findPropertyDefinition(
                    WORKFLOW_NAMESPACE, PROPERTY_ASSIGNED_TEMPLATE_ID, p_context);

            // The definition is created lazily on first use, so every assignment and read may be
            // the first to create it. Concurrent first calls can both see null here.
            if (l_def == null)
                l_def = PropertyDefinitionManager.createPropertyDefinition(
                    WORKFLOW_NAMESPACE, PROPERTY_ASSIGNED_TEMPLATE_ID,
                    1, false, true, true,
                    false, false, false, "Assigned workflow template ID", p_context);

            return l_def;
        }
        catch (BridelinException l_ex)
        { throw new WorkflowException(l_ex); }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/docflow/TemplateManager.java#23 $");
    }

}
