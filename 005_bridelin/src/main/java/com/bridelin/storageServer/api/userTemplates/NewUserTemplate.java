/*
 * Keeps named templates of settings given to new users (description, default flag, home directory
 * template, virtual server ID and parent path, timezone, language and date/time format code),
 * stored as database rows and held in a lazily loaded static array. getNewUserTemplates builds
 * that array through the SQL helper found by m_className, and find, create and getDefaultTemplate
 * all read through it. Each instance setter changes a field and then writes back through save or
 * setDefaultInDB, and each of those writes ends in reloadLocalCache, which empties the array and
 * tells CacheMaster, so the next read builds fresh objects. Renaming and deleting are refused
 * while a MappingNewUserTemplateSelector maps a value to the template.
 */
package com.bridelin.storageServer.api.userTemplates;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.CantModifyWhileInUseException;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.MappingNewUserTemplateSelector;
import com.bridelin.storageServer.api.directoryService.NewUserTemplateMapping;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * Instances compare equal by database ID, so objects built by different cache loads for the same
 * row match each other in mapping checks and in sets.
 */
public class NewUserTemplate
{
    //==============================================
    // public methods
    //==============================================

    /**
     * Get the name of this NewUserTemplate
     *
     * @return the name of this <code>NewUserTemplate</code>.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Set the name of this NewUserTemplate
     *
     * @return nothing.
     */
    public void setName(String p_name, Context p_context) throws BridelinException
    {
        // Only a mapping selector can tie a template to a value; with any other selector no check
        // runs and the rename goes straight to save.
        NewUserTemplateSelector l_templateSelector = NewUserTemplateSelector.getInstance();
        if(l_templateSelector instanceof MappingNewUserTemplateSelector)
        {
            NewUserTemplateMapping[] l_mappings = ((MappingNewUserTemplateSelector)l_templateSelector).getMappings(p_context);
            for(int i=0;i<l_mappings.length;i++)
            {
                // Compared with equals, so a mapping that holds a different instance of the same
                // row still blocks the rename.
                if(equals(l_mappings[i].getNewUserTemplate()))
                {
                   throw new CantModifyWhileInUseException("NewUserTemplate.setName():93 - can't rename a NewUserTemplate that's mapped to a value.",p_context);
                }
            }
        }

        // The field changes before save runs, so if save throws, this object keeps the new name
        // while the stored row keeps the old one.
        m_name = p_name;
        save(p_context);
    }

    /**
     * Get the description for this NewUserTemplate
     *
     * @return the description for this <code>NewUserTemplate</code>.
     */
    public String getDescription()
    {
        return m_desc;
    }

    /**
     * Set the description for this NewUserTemplate
     *
     * @return nothing.
     */
    public void setDescription(String p_desc, Context p_context) throws BridelinException
    {
        // Null becomes an empty string, as in the constructor, so getDescription does not return
        // null for a constructed template.
        m_desc = (p_desc != null) ? p_desc : "";
        save(p_context);
    }

    /**
     * Check whether this NewUserTemplate will be used as default new user template when no other new user template is specified through the API.
     *
     * @return Returns <code>true</code> if this <code>NewUserTemplate</code> is the default new user template; <code>false</code> otherwise.
     */
    public boolean isDefault()
    {
        return m_isDefault;
    }

    /**
     * Set this NewUserTemplate as the default new user template when no other is specified via the API.
     *
     * @param p_isDefault: The boolean value. <code>true</code> will flag this new user template as the "Default", whilst false will unflag it as the
     *        "Default". A default new user template must be set before any user is added. Also, there must only be one default new user template at any
     *        point in time.
     *
     * @return nothing.
     */
    public void setDefaultFlag(boolean p_isDefault, Context p_context) throws BridelinException
    {
        // Other templates are cleared only when this one is turning on; turning off, or setting
        // true on a template that is already default, skips the loop.
        if(p_isDefault && !m_isDefault)
        {
            //ensure that any other newUserTemplate that might have been the default is now not the default.
            NewUserTemplate[] l_all = getNewUserTemplates(p_context);
            for(int i = 0; i < l_all.length; i++)
            {
                l_all[i].m_isDefault = false;
            }
        }

        // If this instance is itself in the cached array, the loop just cleared it, so the flag is
        // written again here before persisting.
        m_isDefault = p_isDefault;
        // Only the default flag of this row goes to the database here, not the other fields, and
        // the call then empties the cache.
        setDefaultInDB(m_isDefault, this, p_context);
    }

    /**
     * Get the home directory template of this NewUserTemplate
     *
     * @return the home directory template for this <code>NewUserTemplate</code>.
     */
    public DirectoryTemplate getHomeDirectoryTemplate()
    {
        return m_homeDirectoryTemplate;
    }

    /**
     * <p>Set the virtual server ... </p>
     *
     * @param p_server the virtual server of the home directory
     * @return nothing.
     */
    public void setHomeDirectoryVirtualServer(VirtualServer p_server, Context p_context) throws BridelinException
    {
        // Only the ID is kept; getHomeDirectoryVirtualServer looks the server up again on each
        // call. A null p_server fails here before anything is saved.
        m_homeDirectoryVirtualServer = p_server.getID();

        save(p_context);
    }

    /**
     * <p>Set the path to the parent directory ... </p>
     *
     * @param p_path the path of the home directory's parent
     * @return nothing.
     */
    public void setHomeDirectoryParentPath(String p_path, Context p_context) throws BridelinException
    {
        m_homeDirectoryLocation = p_path;

        save(p_context);
    }

    /**
     * Like the other setters, this rewrites the whole row through save, not just the one column.
     */
    public void setTimezoneCode(String p_timezone, Context p_context) throws BridelinException
    {
        m_timezone = p_timezone;

        save(p_context);
    }

    public void setLanguageCode(String p_language, Context p_context) throws BridelinException
    {
        m_language = p_language;

        save(p_context);
    }

    public void setDateTimeFormatCode(int p_dateTimeFormat, Context p_context) throws BridelinException
    {
        m_dateTimeFormat = p_dateTimeFormat;

        save(p_context);
    }

    /**
     * <p>Get the VirtualServer object representing the location of the parent directory</p>
     *
     * @return description for this <code>VirtualServer</code>.
     */
    public VirtualServer getHomeDirectoryVirtualServer()
    {
        // Resolved from the stored ID on each call; save calls getID on this result, so a lookup
        // that returns null makes save fail.
        return VirtualServerImpl.find(m_homeDirectoryVirtualServer);
    }

    public String getHomeDirectoryParentPath()
    {
        return m_homeDirectoryLocation;
    }

    public String getTimezoneCode()
    {
        return m_timezone;
    }

    public String getLanguageCode()
    {
        return m_language;
    }

    public int getDateTimeFormatCode()
    {
        return m_dateTimeFormat;
    }

    /**
     * This method returns an array of objects representing the <code>NewUserTemplate</code>'s in the system.
     *
     * @return Returns an array of <code>NewUserTemplate</code> objects.
     */
    public static NewUserTemplate[] getNewUserTemplates(Context p_context) throws BridelinException
    {
        // The null check is made under the class lock but the database load below runs outside it,
        // so two threads may both load; the second lock keeps only the first array installed.
        boolean l_isInitialized;
        synchronized(NewUserTemplate.class)
        {
            l_isInitialized = m_NewUserTemplates != null;
        }

        if(!l_isInitialized)
        {
            // The cast requires p_context to be a ContextImpl; the connection comes from the
            // context and is not closed in this method.
            JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            JDBCResultSetWrapper l_stmtRset = null;
            NewUserTemplateSql l_NewUserTemplateSql = null;
            Vector<NewUserTemplate>   l_NewUserTemplatesVect = new Vector<NewUserTemplate>();

            try
            {
                try
                {
                    // create SQL helper class
                    l_NewUserTemplateSql = (NewUserTemplateSql) l_dbConn.sqlClassLookup(m_className);

                    // get NewUserTemplates and store in array to return
                    l_stmtRset = l_NewUserTemplateSql.getNewUserTemplates(l_dbConn);

                    NewUserTemplate   l_NewUserTemplate = null;

                    // while there are more NewUserTemplates
                    ContextConfigData l_config = p_context.getContextConfigData();

                    // An empty result gives a zero-length array rather than null, which is how
                    // create detects that no template exists yet.
                    while(l_stmtRset.next())
                    {
                        // Columns are read by position: 1 ID, 2 name, 3 description, 4 default
                        // marker, 5 virtual server ID, 6 parent path, 7 timezone, 8 language, 9
                        // date/time format code.
                        int l_id = l_stmtRset.getInt(1);
                        String l_name = l_stmtRset.getString(2);
                        String l_desc = l_stmtRset.getString(3);
                        String l_defaultString = l_stmtRset.getString(4);
                        int l_homeDirectoryVirtualServer = l_stmtRset.getInt(5);
                        String l_homeDirectoryLocation = l_stmtRset.getString(6);
                        String l_timezoneID = l_stmtRset.getString(7);
                        String l_languageCode = l_stmtRset.getString(8);
                        int l_dateTimeFormatMask = l_stmtRset.getInt(9);
                        l_NewUserTemplate = new NewUserTemplate(l_id, l_name, l_desc, l_homeDirectoryVirtualServer, l_homeDirectoryLocation,
                                l_timezoneID, l_languageCode, l_dateTimeFormatMask);
                        // Each row's home directory template comes from a separate lookup using
                        // the same connection and the context's configuration data.
                        l_NewUserTemplate.m_homeDirectoryTemplate = DirectoryTemplate.getNewUserTemplateRootDirConfig(l_dbConn, l_id, l_config);
                        // Only the exact string "Y" marks the default; any other value, such as
                        // "N" or "y", leaves the flag false.
                        l_NewUserTemplate.m_isDefault = l_defaultString.equals("Y");
                        l_NewUserTemplatesVect.add(l_NewUserTemplate);
                    }

                    NewUserTemplate l_template[] = new NewUserTemplate[l_NewUserTemplatesVect.size()];
                    l_NewUserTemplatesVect.copyInto(l_template);

                    // use synch on class so any thread that slips through the first if() earlier can't overwrite a good NewUserTemplate[]
                    // with an uninitialized one
                    synchronized(NewUserTemplate.class)
                    {
                        // Installed only if no other thread filled the cache meanwhile; otherwise
                        // this load is discarded and the other thread's array is what gets
                        // returned.
                        if(m_NewUserTemplates == null)
                        {
                            m_NewUserTemplates = l_template;
                        }
                    }
                }
                finally
                {
                    // The result set is closed whether the loop finishes or throws.
                    if(l_stmtRset != null)
                    {
                        l_stmtRset.close();
                    }
                }
            }
            catch(InternalException l_ex)
            {
                // InternalException from the SQL layer is rethrown as StorageServerException
                // carrying the context.
                throw new StorageServerException("NewUserTemplate:218", l_ex , p_context);
            }
        }

        // The shared cached array itself is returned, not a copy, so changes to its entries are
        // seen by every later caller until the next reload.
        return m_NewUserTemplates;
    }

    /**
     * This method finds this <code>NewUserTemplate</code> based on its actual name.
     *
     * @return <code>NewUserTemplate</code> with the name specified.
     */
    public static NewUserTemplate find(String p_name, Context p_context) throws BridelinException
    {
        NewUserTemplate l_NewUserTemplate = null;

        NewUserTemplate[] l_NewUserTemplates = getNewUserTemplates(p_context);

        // Linear scan with case-sensitive equals; the first match wins and null means no match, so
        // find("Staff") does not return a template named "staff".
        for(int i = 0; i < l_NewUserTemplates.length; i++)
        {
            if(l_NewUserTemplates[i].getName().equals(p_name))
            {
                l_NewUserTemplate = l_NewUserTemplates[i];
                break;
            }
        }

        return l_NewUserTemplate;
    }

    public static NewUserTemplate create(String p_name,
                                         String p_desc,
                                         boolean p_default,
                                         String p_homeDirectoryPath,
                                         VirtualServer p_homeDirectoryVirtualServer,
                                         String p_language,
                                         String p_timezone,
                                         int p_dateTimeFormat,
                                         Context p_context
            ) throws BridelinException
    {
        // Names must be unique, which delete relies on since it removes rows by name.
        if(find(p_name, p_context) != null)
        {
            String l_msg = "NewUserTemplate.addNewUserTemplate():388 - Unable to add home config with name: " + p_name +
                ", because there already exists a home config with that name ";
            throw new StorageServerException(l_msg, p_context);
        }

        NewUserTemplate [] l_oldNewUserTemplates = getNewUserTemplates(p_context);

        //if the one being added is the first one added, make it the default
        boolean l_default = p_default;
        // With no existing templates the new one is forced to be default whatever p_default says:
        // p_default false on an empty table still gives a default, so getDefaultTemplate has a
        // stored row to return.
        if(l_oldNewUserTemplates.length == 0)
        {
            l_default = true;
        }

        // The row is inserted with the default flag false and no home directory template (stored
        // as ID 0); setDefaultFlag then applies the real flag, so its clearing of other defaults
        // runs when l_default is true.
        NewUserTemplate l_newNewUserTemplate =
            internalCreate(p_name, p_desc, false, p_homeDirectoryPath, p_homeDirectoryVirtualServer, p_timezone, p_language, p_dateTimeFormat, p_context);

        // For a true flag this reloads the list from the database, which by now contains the new
        // row, since internalCreate already emptied the cache.
        l_newNewUserTemplate.setDefaultFlag(l_default, p_context);

        NewUserTemplate [] l_newNewUserTemplates = new NewUserTemplate[l_oldNewUserTemplates.length + 1];
        System.arraycopy(l_oldNewUserTemplates, 0, l_newNewUserTemplates, 0, l_oldNewUserTemplates.length);

        l_newNewUserTemplates[l_newNewUserTemplates.length - 1] = l_newNewUserTemplate;

        // set cache to null so it'll be reloaded when someone does a getNewUserTemplates
        m_NewUserTemplates = null;

        // The returned object has a null home directory template until setHomeDirectoryTemplate is
        // called; save reads that template's ID, so setters that save need it set first.
        return l_newNewUserTemplate;
    }

    public static void delete(NewUserTemplate p_newUserTemplate, Context p_context) throws BridelinException
    {
        NewUserTemplateSelector l_templateSelector = NewUserTemplateSelector.getInstance();
        // As in setName, a template mapped to any value cannot be removed.
        if(l_templateSelector instanceof MappingNewUserTemplateSelector)
        {
            NewUserTemplateMapping[] l_mappings = ((MappingNewUserTemplateSelector)l_templateSelector).getMappings(p_context);
            for(int i=0;i<l_mappings.length;i++)
            {
                if(p_newUserTemplate.equals(l_mappings[i].getNewUserTemplate()))
                {
                   throw new CantDeleteWhileInUseException("NewUserTemplate.delete():436 - can't delete a NewUserTemplate that's mapped to a value.",p_context);
                }
            }
        }

        JDBCConnection l_dbConn = null;

        try
        {
            l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            // The row is deleted by name, not by ID, relying on the name uniqueness enforced in
            // create.
            deleteFromDB(l_dbConn, p_newUserTemplate);
            // The cache is emptied only after a successful delete; on failure it keeps the old
            // list.
            reloadLocalCache(p_context);
        }
        catch(InternalException l_ex)
        {
            String l_msg = "NewUserTemplate.deleteNewUserTemplate():267  - Exception Occurred ";
            throw new StorageServerException(l_msg, l_ex, p_context);
        }
    }

    public void setHomeDirectoryTemplate(DirectoryTemplate p_homeDirectoryTemplate, Context p_context) throws BridelinException
    {
        m_homeDirectoryTemplate = p_homeDirectoryTemplate;

        save(p_context);
    }

    public static NewUserTemplate getDefaultTemplate(Context p_context) throws BridelinException
    {
        NewUserTemplate l_defNewUserTemplate = null;

        NewUserTemplate[] l_NewUserTemplates = getNewUserTemplates(p_context);

        // The loop does not stop at the first match, so if several cached templates are marked
        // default the last one in load order is returned.
        for(int i = 0; i < l_NewUserTemplates.length; i++)
        {
            if(l_NewUserTemplates[i].isDefault())
            {
                l_defNewUserTemplate = l_NewUserTemplates[i];
            }
        }

        // With no default, including when no templates exist, a fallback is built in memory; it is
        // not stored in the database or the cache, so each such call returns a new object.
        if(l_defNewUserTemplate == null)
        {
            // ID -1000 makes equals treat every such fallback as the same template; virtual
            // server, timezone and language come from Parameters, the parent path is "/" and the
            // date/time format code is 3.
            l_defNewUserTemplate = new NewUserTemplate(-1000,
                    "system home config",
                    "system defined default home config",
                    Parameters.getDefaultVirtualServerID(),
                    "/",
                    Parameters.getDefaultTimezone(),
                    Parameters.getDefaultLanguage(),
                    3);

            l_defNewUserTemplate.m_isDefault = true;
            // The quota is converted from megabytes to bytes with long arithmetic so large values
            // do not overflow int: 5000 MB gives 5000 * 1024 * 1024 = 5,242,880,000, above
            // Integer.MAX_VALUE.
            l_defNewUserTemplate.m_homeDirectoryTemplate = new DirectoryTemplate(-1000, "", "top level dir",
                    true,
                    null,
                    "trash",
                    Parameters.getNewUserDirectoryQuotaMBytes() * 1024L * 1024L,
                    Parameters.getNewUserBandwidthQuotaBytes(),
                    "XY_CREATOR",
                    false,
                    false,
                    false,
                    false,
                    true);

        }
        return l_defNewUserTemplate;
    }

    /**
     * equals overridden for Sets to treat DB objects that are the same row but are different instances as the same object in a Set
     */
    public boolean equals(Object l_newUserTemplate)
    {
        // instanceof is already false for null; two templates are equal exactly when their IDs
        // match, whatever their names or other fields.
        if(l_newUserTemplate != null && l_newUserTemplate instanceof NewUserTemplate)
        {
            return getID() == ((NewUserTemplate)l_newUserTemplate).getID();
        }

        return false;
    }

    /**
     * hashCode overridden to keep consistent with the equals method
     */
    public int hashCode()
    {
        // Returning the ID gives equal templates the same hash code, as equals requires.
        return getID();
    }

    /**
     * reload the NewUserTemplate cache
     */
    public static void reload()
    {
        // Only drops the array so the next getNewUserTemplates call reloads from the database;
        // unlike reloadLocalCache it does not notify CacheMaster.
        m_NewUserTemplates = null;
    }

    //=====================================================
    // protected methods
    //=====================================================
    /**
     * Constructor.
     */
    protected NewUserTemplate(int p_id, String p_name, String p_desc,
        int p_homeDirectoryVirtualServer, String p_homeDirectoryLocation, String p_timezoneID, String p_languageCode, int p_dateTimeFormatMask)
    {
        // The default flag and home directory template are not parameters; callers assign them
        // directly after construction.
        m_id = p_id;
        m_name = p_name;
        m_desc = (p_desc != null) ? p_desc : "";
        m_homeDirectoryVirtualServer = p_homeDirectoryVirtualServer;
        m_homeDirectoryLocation = p_homeDirectoryLocation;
        m_timezone = p_timezoneID;
        m_language = p_languageCode;
        m_dateTimeFormat = p_dateTimeFormatMask;
    }

    protected void save(Context p_context) throws StorageServerException
    {
        JDBCConnection l_dbConn = null;

        try
        {
            l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
            // Every column is written from the current fields in one update.
            // getHomeDirectoryTemplate() and getHomeDirectoryVirtualServer() must be non-null; a
            // NullPointerException there is caught below like any other failure.
            updateDB(l_dbConn, getID(), getName(), getDescription(), getHomeDirectoryTemplate().getID(), isDefault(),
                getHomeDirectoryVirtualServer().getID(), getHomeDirectoryParentPath(), getTimezoneCode(), getLanguageCode(), getDateTimeFormatCode());

            // Runs only after the update succeeds, so a failed write leaves the cache as it was.
            reloadLocalCache(p_context);
        }
        catch(Exception l_ex)
        {
            String l_msg = "NewUserTemplate.save():515  - Exception Occurred ";
            // Any Exception, not just InternalException, is caught here, logged and rethrown as
            // StorageServerException, so callers of the setters see one exception type.
            XSSLog.logException(0, l_msg, l_ex);
            throw new StorageServerException(l_msg, l_ex, p_context);
        }
    }

    protected static void setDefaultInDB(boolean p_default, NewUserTemplate p_newUserTemplate, Context p_context) throws StorageServerException
    {
        JDBCConnection l_dbConn;

        l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

        try
        {
            // create SQL helper class
            NewUserTemplateSql l_NewUserTemplateSql = (NewUserTemplateSql) l_dbConn.sqlClassLookup(m_className);

            // Only this template's ID and the flag are passed to the SQL helper.
            l_NewUserTemplateSql.setDefault(l_dbConn, p_newUserTemplate.getID(), p_default);

            reloadLocalCache(p_context);
        }
        catch(InternalException l_ex)
        {
            throw new StorageServerException("NewUserTemplate:444", l_ex, p_context);
        }
    }

    protected static void reloadLocalCache(Context p_context)
    {
        // Clears this class's array first, then passes the same context to
        // CacheMaster.setReloadNewUserTemplates.
        reload();
        CacheMaster.setReloadNewUserTemplates(p_context);
    }

    private static NewUserTemplate internalCreate(String p_name, String p_desc, boolean p_isDefault,
        String p_homeDirectoryLocation, VirtualServer p_homeDirectoryVirtualServer,
        String p_timezone, String p_language, int p_dateTimeFormat, Context p_context) throws StorageServerException
    {
        NewUserTemplate l_NewUserTemplate = null;
        JDBCConnection l_dbConn = null;

        try
        {
            l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();

            // Null is passed as the home directory template, so createInDB stores template ID 0
            // and the new object has no template.
            l_NewUserTemplate = createInDB(l_dbConn, p_name, p_desc, null, p_isDefault,
                p_homeDirectoryLocation, p_homeDirectoryVirtualServer.getID(), p_timezone, p_language, p_dateTimeFormat);

            reloadLocalCache(p_context);
        }
        catch(InternalException l_ex)
        {
            throw new StorageServerException("NewUserTemplate:484", l_ex , p_context);
        }

        return l_NewUserTemplate;
    }

    private static NewUserTemplate createInDB(JDBCConnection p_dbConn, String p_name, String p_desc, DirectoryTemplate p_homeDirectoryTemplate, boolean p_isDefault, String p_homeDirectoryLocation, int p_homeDirectoryVirtualServer, String p_timezone, String p_language, int p_dateTimeFormat) throws InternalException
    {
        NewUserTemplate l_NewUserTemplate = null;

        // The ID comes from the "xy_home_cfg" sequence before the insert, so the object built
        // below carries the same ID as the new row.
        int l_id = SequenceGenerator.getNextval("xy_home_cfg");
        // A null template is stored as ID 0.
        int l_homeDirectoryTemplateID = (p_homeDirectoryTemplate != null ? p_homeDirectoryTemplate.getID() : 0);

        // create SQL helper class
        NewUserTemplateSql l_NewUserTemplateSql = (NewUserTemplateSql) p_dbConn.sqlClassLookup(m_className);

        // insert the record to DB
        l_NewUserTemplateSql.create(p_dbConn, l_id, p_name, p_desc, l_homeDirectoryTemplateID, p_isDefault, p_homeDirectoryVirtualServer, p_homeDirectoryLocation, p_timezone, p_language, p_dateTimeFormat);

        // construct the new NewUserTemplate
        l_NewUserTemplate = new NewUserTemplate(l_id, p_name, p_desc, p_homeDirectoryVirtualServer, p_homeDirectoryLocation, p_timezone, p_language, p_dateTimeFormat);

        // Set after construction because the constructor takes neither value.
        l_NewUserTemplate.m_isDefault = p_isDefault;
        l_NewUserTemplate.m_homeDirectoryTemplate = p_homeDirectoryTemplate;

        return l_NewUserTemplate;
    }

    private static void updateDB(JDBCConnection p_dbConn, int p_id, String p_name, String p_desc, int p_homeDirectoryTemplateID, boolean p_isDefault, int p_homeDirectoryVirtualServer, String p_homeDirectoryLocation, String p_timezone, String p_language, int p_dateTimeFormat) throws InternalException
    {
        // create SQL helper class
        NewUserTemplateSql l_NewUserTemplateSql = (NewUserTemplateSql) p_dbConn.sqlClassLookup(m_className);

        // update the record from DB
        l_NewUserTemplateSql.update(p_dbConn, p_id, p_name, p_desc, p_homeDirectoryTemplateID, p_isDefault, p_homeDirectoryVirtualServer, p_homeDirectoryLocation, p_timezone, p_language, p_dateTimeFormat);
    }

    /**
     * Deletes by name; with unique names enforced by create this removes one template's row.
     */
    private static void deleteFromDB(JDBCConnection p_dbConn, NewUserTemplate p_NewUserTemplate) throws InternalException
    {
        // may throw an internal exception

        // create SQL helper class
        NewUserTemplateSql l_NewUserTemplateSql = (NewUserTemplateSql) p_dbConn.sqlClassLookup(m_className);

        // delete the record from DB
        l_NewUserTemplateSql.delete(p_dbConn, p_NewUserTemplate.getName());
    }

    private int getID()
    {
        return m_id;
    }

    /**
     * Stays -1 only until a constructor assigns it; stored rows supply their IDs and the fallback
     * default uses -1000.
     */
    private int m_id = -1;

    private String m_name     = null;
    private String m_desc     = null;
    private boolean m_isDefault = false;
    private DirectoryTemplate m_homeDirectoryTemplate = null;
    private int m_homeDirectoryVirtualServer = -1;
    private String m_homeDirectoryLocation = null;
    private String m_timezone = null;
    private String m_language = null;
    private int m_dateTimeFormat = 0;

    /**
     * Shared cache of every stored template; null means not loaded, the state that reload and
     * reloadLocalCache return it to.
     */
    private static NewUserTemplate[] m_NewUserTemplates = null;
    /**
     * Used as the key for sqlClassLookup to obtain the NewUserTemplateSql helper.
     */
    private static String m_className = "com.bridelin.storageServer.api.userTemplates.NewUserTemplate";

    static
    {
        // Registers this class's version string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/userTemplates/NewUserTemplate.java#51 $");
    }

} // NewUserTemplate
