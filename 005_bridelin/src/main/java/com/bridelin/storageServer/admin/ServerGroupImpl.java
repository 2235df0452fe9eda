/*
 * Builds the parameter set of one named server group, exposes lookups on it, and keeps one static
 * "current" group for the running server. Values come from the database, with rows of the
 * "default" group loaded first as an inherited base and the group's own rows then overriding them
 * and marked as not inherited. loadCurrentServerGroup is the startup path: it builds a group,
 * publishes it as current, attaches logging, log file, thumbnail and thread watchers to its
 * parameter fields, and only then pushes the supplied values in. Other methods add a sorted text
 * listing and resolve which document stores the group manages.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.sql.AdminSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.storageServer.thumbnail.ThumbnailGenerator;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class ServerGroupImpl extends ServerGroup
{

    /**
     * Parameter fields are filled in by ParameterUtil.initParameterFields in the private
     * constructor, so they are not null once construction finishes; loadCurrentServerGroup depends
     * on that when it registers watchers on them.
     */
    public StringArrayParameter CUSTOM_LOG_TRACE_ONS;
    public BooleanParameter DECODE_URLS;
    public BooleanParameter ENABLE_CHUNK_ENCODING;
    public BooleanParameter ENABLE_GZIP_ENCODING;
    public IntegerParameter FILE_CACHE_SIZE;
    public StringArrayParameter FILE_TYPES_WE_GZIP;
    public IntegerParameter INTERNAL_ADMIN_PORT;
    public IntegerParameter LDAP_DEFAULT_SERVER;
    public BooleanParameter LOG_ADMIN_TRACE;
    public BooleanParameter LOG_CONNECTION_POOL_TRACE;
    public BooleanParameter LOG_CUSTOM_TRACE;
    public BooleanParameter LOG_EVENT_TRACE;
    public BooleanParameter LOG_FILESYSTEM_ENTRY_TRACE;
    public StringParameter LOG_FILE_NAME;
    public IntegerParameter LOG_FILE_VERSIONS;
    public BooleanParameter LOG_INFO;
    public BooleanParameter LOG_LOCK_TRACE;
    public IntegerParameter LOG_MAX_SIZE;
    public BooleanParameter LOG_MISC_TRACE;
    public BooleanParameter LOG_PROPERTY_TRACE;
    public BooleanParameter LOG_SEARCH_TRACE;
    public BooleanParameter LOG_SQL_TRACE;
    public BooleanParameter LOG_STORAGE_TRACE;
    public BooleanParameter LOG_SUBSCRIPTIONS_TRACE;
    public BooleanParameter LOG_VIRUSSCAN_TRACE;
    public BooleanParameter LOG_WEBDAV_TRACE;
    public BooleanParameter LOG_WORKFLOW_TRACE;
    public BooleanParameter LOG_WRITE_TO_FILE;
    public BooleanParameter LOG_BRIDELIN_SESSION_TRACE;
    public BooleanParameter LOG_BRIDELIN_USER_TRACE;
    public IntegerParameter MAX_SIZE_FILE_TO_GZIP;
    public IntegerParameter MIN_SIZE_FILE_TO_GZIP;
    public StringParameter PROXY_HOSTNAME;
    public IntegerParameter PROXY_PORT;
    public NetworkAddressParameter SMB_BIND_ADDRESS;
    public IntegerParameter SMB_DEBUG_LEVEL;
    public BooleanParameter SMB_ENABLED;
    public NetworkAddressParameter SMB_NETMASK;
    public StringParameter SMB_WORKGROUP;
    public BooleanParameter STATEMENT_CACHE_ENABLED;
    public StringArrayParameter STORAGE_MANAGED_DOCUMENT_STORES;
    public IntegerParameter TOP_LEVEL_DIRECTORY_CACHE_SIZE;
    public IntegerParameter THREAD_COUNT_NOTIFICATION_DELIVERER;
    public IntegerParameter THREAD_COUNT_WORKFLOW_DELETER;
    public IntegerParameter THREAD_COUNT_WORKFLOW_EXECUTOR;
    public BooleanParameter LOG_QUICKVIEW_TRACE;
    public BooleanParameter LARGE_OPERATIONS_TRACE;
    public StringArrayParameter SEARCH_MANAGED_INDEXES;

    public ServerGroupImpl(String name, Context c) throws com.bridelin.common.api.BridelinException
    {
        this(name);
        loadParameters(c);
    }

    public Parameter getServerGroupParameter(int index) throws com.bridelin.common.api.BridelinException
    {
        // Global parameters are owned by the Parameters class, so an index that ParameterData
        // marks as global is rejected here rather than returned under a group name.
        if (ParameterData.isGlobalParameter(index))
            throw new InternalException("ServerGroup:129 - Parameter " + index +
                    " is not a server group parameter. Use Parameters class instead.");
        return ParameterData.getParameterInstance(index, getName());
    }

    public java.lang.String getParameterListing()
    {
        // Each entry is one finished line, "  NAME=value" plus the platform line separator, so
        // sorting whole lines orders the listing by parameter name.
        Vector l_params = new Vector();
        for (int i=0; i < Parameters.PARAMETER_LIST_SIZE; i++)
        {
            if (ParameterData.isServerGroupParameter(i))
            {
                try
                {
                    Parameter l_parameter = getServerGroupParameter(i);
                    StringBuffer l_tempString = new StringBuffer();
                    l_tempString.append("  ");
                    l_tempString.append(l_parameter.getName());
                    l_tempString.append("=");
                    l_tempString.append(l_parameter.getValue());
                    l_tempString.append(System.getProperty("line.separator"));
                    l_params.add(l_tempString.toString());
                }
                catch (com.bridelin.common.api.BridelinException l_xe)
                {
                    // A parameter that fails to load is logged with its index and left out, so one
                    // bad value does not stop the rest of the listing.
                    XSSLog.logException(0, "ServerGroupImpl:122", "Failure at "+i, l_xe);
                }
            }
        }

        String[] l_sortMe = new String[l_params.size()];
        l_params.copyInto(l_sortMe);
        // All lines begin with the same two spaces, so the sort compares names first, e.g. "
        // LOG_FILE_NAME=..." comes before "  LOG_FILE_VERSIONS=...".
        Arrays.sort(l_sortMe);


        StringBuffer l_parameterListing = new StringBuffer();
        for (int i=0; i < l_sortMe.length; i++)
        {
            l_parameterListing.append(l_sortMe[i]);
        }

        return l_parameterListing.toString();
    }

    public java.lang.String[] getManagedDocumentStoreNames(Context p_context) throws com.bridelin.common.api.BridelinException
    {
        String[] l_managedDocStoreNames = getStorageManagedDocumentStores();
        String[] l_allDocStoreNames = DocumentStore.getAllDocumentStoreNames(p_context);

        // Only the first configured entry is checked for the keywords "all" and "none"; any later
        // entries are ignored when one of them matches.
        if ((l_managedDocStoreNames.length > 0) && (l_managedDocStoreNames[0].equals("all")))
            return l_allDocStoreNames;
        else if ((l_managedDocStoreNames.length > 0) && (l_managedDocStoreNames[0].equals("none")))
            return new String[0];
        else
        {
            // retainAll on a copy of the full store list keeps only names that both exist and are
            // configured, in the order of the full list. Example: all stores [A, B, C] and
            // configured [C, X, A] give [A, C], with the unknown X dropped.
            List l_validManagedDocStoreNamesList = new ArrayList(Arrays.asList(l_allDocStoreNames));
            List l_managedDocStoreNamesList = new ArrayList(Arrays.asList(l_managedDocStoreNames));
            l_validManagedDocStoreNamesList.retainAll(l_managedDocStoreNamesList);
            return (String[])l_validManagedDocStoreNamesList.toArray(new String[l_validManagedDocStoreNamesList.size()]);
        }
    }

    public com.bridelin.storageServer.admin.api.DocumentStore[] getManagedDocumentStores(Context p_context) throws com.bridelin.common.api.BridelinException
    {
        String[] l_docStoreNames = getManagedDocumentStoreNames(p_context);
        // The set drops duplicates and stores that findDocumentStore cannot resolve; because it is
        // a HashSet, the returned array has no guaranteed order.
        HashSet l_docStoreSet = new HashSet();
        for (int j=0; j < l_docStoreNames.length; j++)
        {
            DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreNames[j], p_context);
            if (l_docStore != null)
                l_docStoreSet.add(l_docStore);
        }
        DocumentStore[] l_docStores = new DocumentStore[l_docStoreSet.size()];
        l_docStoreSet.toArray(l_docStores);
        return l_docStores;
    }

    public static void loadCurrentServerGroup(String className, String[] values, Boolean[] inherited) throws InternalException
    {
        // The new group is published as current before its watchers and values are set up, so
        // getCurrentServerGroup can return it while it is still only partly loaded.
        ServerGroupImpl l_new = new ServerGroupImpl(className);
        m_currentServerGroup = l_new;
        if (l_new == null)
            throw new InternalException("ServerGroupImpl:94  Can't find server group "+className);

        // The XSSLog instance is registered on every trace and info flag so that it is told when
        // any of these parameters changes.
        XSSLog l_xl = XSSLog.getInstance();
        l_new.LOG_INFO.registerParameterChangeWatcher(l_xl);
        l_new.LOG_SQL_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_LOCK_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_EVENT_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_PROPERTY_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_STORAGE_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_CONNECTION_POOL_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_FILESYSTEM_ENTRY_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_BRIDELIN_USER_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_BRIDELIN_SESSION_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_WEBDAV_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_MISC_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_ADMIN_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_VIRUSSCAN_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_SUBSCRIPTIONS_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.CUSTOM_LOG_TRACE_ONS.registerParameterChangeWatcher(l_xl);
        l_new.LOG_SEARCH_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_WORKFLOW_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LOG_QUICKVIEW_TRACE.registerParameterChangeWatcher(l_xl);
        l_new.LARGE_OPERATIONS_TRACE.registerParameterChangeWatcher(l_xl);


        // Settings that control the log file itself go to LogFileManager instead of XSSLog.
        LogFileManager l_lfm = LogFileManager.getInstance();
        l_new.LOG_WRITE_TO_FILE.registerParameterChangeWatcher(l_lfm);
        l_new.LOG_FILE_NAME.registerParameterChangeWatcher(l_lfm);
        l_new.LOG_FILE_VERSIONS.registerParameterChangeWatcher(l_lfm);
        l_new.LOG_MAX_SIZE.registerParameterChangeWatcher(l_lfm);

        try
        {
            // The BridelinException from thumbnail setup is wrapped so that this method only
            // declares InternalException.
            ThumbnailGenerator.getInstance().registerParameterChangeWatcher();
        }
        catch (com.bridelin.common.api.BridelinException l_ex)
        {
            throw new InternalException(l_ex);
        }

        ThreadManager l_threadManager = ThreadManager.getInstance();
        // ThreadManager registers using the group name rather than a parameter object.
        l_threadManager.registerForParameterChange(className);

        // Values are applied last, after every watcher has been attached to its parameter.
        l_new.loadValuesIntoParameters(values, inherited);
    }

    public static com.bridelin.storageServer.admin.api.ServerGroup getCurrentServerGroup()
    {
        // Calls made before loadCurrentServerGroup has run fail here with an unchecked exception
        // rather than returning null.
        if (m_currentServerGroup == null)
            throw new RuntimeException("ServerGroupImpl:97: null current server group");
        return m_currentServerGroup;
    }

    private ServerGroupImpl(String name)
    {
        m_id = name;
        ParameterUtil.initParameterFields(this, ServerGroupImpl.class, name);
    }

    private void loadParameters(Context c) throws StorageServerException
    {
        // The context must be a ContextImpl, because the base database connection is reached
        // through that class; the cast happens even when the group is already loaded.
        JDBCConnection l_dbcon = ((ContextImpl)c).getBaseDBConnection();
        if (!m_isLoaded)
            try
            {
                AdminSql l_SGSql = (AdminSql)l_dbcon.sqlClassLookup(m_sqlClassLookup);
                JDBCResultSetWrapper l_rset = null;
                // Both arrays are indexed by parameter index; any slot that no database row fills
                // stays null.
                String[] l_values = new String[Parameters.PARAMETER_LIST_SIZE];
                Boolean[] l_inherited = new Boolean[Parameters.PARAMETER_LIST_SIZE];
                try
                {
                    // Values of the "default" group are the inherited base for every group
                    l_rset = l_SGSql.getServerParameters(l_dbcon, "default");
                    while (l_rset.next())
                    {
                        try
                        {
                            // An unknown parameter name in the default rows makes
                            // getParameterIndex throw, and that row is logged and skipped.
                            int l_index = ParameterData.getParameterIndex(l_rset.getString(1));
                            String l_value = l_rset.getString(2);
                            // A database NULL is stored as an empty string, so
                            // loadValuesIntoParameters does not treat the slot as a missing value.
                            l_values[l_index] = l_value == null ? "" : l_value;
                            l_inherited[l_index] = Boolean.TRUE;
                        }
                        catch (InternalException l_ie)
                        {
                            MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle(ADMIN_MESSAGES);
                            XSSLog.log(37, "ServerGroupImpl:130", l_msgBun.getString("SERVERGROUPIMPL_IGNORE_EXTRA_PARAM") + ":", l_ie.getMessage());
                        }// Ignore unrecognized parameters
                    }
                    // The first result set is closed and cleared before the second query, so the
                    // finally block only has to close whichever set is still open.
                    l_rset.close();
                    l_rset = null;
                    // The default group has no rows of its own to layer on top, so all of its
                    // values stay marked as inherited.
                    if (!m_id.equals("default"))
                    {
                        l_rset = l_SGSql.getServerParameters(l_dbcon, m_id);
                        while (l_rset.next())
                        {
                            // Here an unknown name is not caught per row; it leaves the outer try
                            // and comes back as a StorageServerException.
                            int l_index = ParameterData.getParameterIndex(l_rset.getString(1));
                            String l_value = l_rset.getString(2);
                            l_values[l_index] = l_value == null ? "" : l_value;
                            // Overriding a slot replaces the default value and marks it as set
                            // directly for this group.
                            l_inherited[l_index] = Boolean.FALSE;
                        }
                    }
                    loadValuesIntoParameters(l_values, l_inherited);
                }
                finally
                {
                    // If an exception is thrown partway through a query, the result set still in
                    // use is closed here.
                    if (l_rset != null)
                        l_rset.close();
                }
            }
            catch (InternalException l_ie)
            {
                throw new com.bridelin.storageServer.api.StorageServerException("ServerGroup:40", l_ie, c);
            }
    }

    private void loadValuesIntoParameters(String[] values, Boolean[] inherited) throws InternalException
    {
        for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++)
        {
            // Global parameters are skipped, so the arrays only need entries for group-level
            // indices.
            if (!ParameterData.isGlobalParameter(i))
            {
                // Every non-global index must have a non-null inherited flag and value by this
                // point; a missing value or parameter instance aborts loading with an
                // InternalException.
                ParameterImpl l_parameter = ParameterData.getParameterInstance(i, inherited[i].booleanValue(), m_id);
                if (l_parameter != null)
                {
                    if (values[i] != null)
                    {
                        String l_error;
                        // startupSetValue reports a rejected value as a returned message; it is
                        // logged and loading continues with the remaining parameters.
                        if ((l_error = l_parameter.startupSetValue(values[i])) != null)
                            XSSLog.log(37, "ServerGroupImpl:711", l_error);
                    }
                    else
                        throw new InternalException("ServerGroupImpl:168 - missing value for parameter "+i);
                }
                else
                    throw new InternalException("ServerGroupImpl:171 - missing parameter at "+i);
            }
        }
        // The flag is set only after every parameter has loaded, so a failed load leaves it false
        // and loadParameters does not skip on the next call.
        m_isLoaded = true;
    }

    /**
     * Set only by loadCurrentServerGroup and read through getCurrentServerGroup.
     */
    private static ServerGroupImpl m_currentServerGroup = null;
    private boolean m_isLoaded = false;
    /**
     * Key passed to sqlClassLookup on the connection to obtain the AdminSql implementation.
     */
    private static final String m_sqlClassLookup = "com.bridelin.storageServer.admin.api.ServerGroup";
    /**
     * Bundle that supplies the warning text logged when an unknown default parameter is skipped.
     */
    private static final String ADMIN_MESSAGES = "com.bridelin.storageServer.messages.Admin";

    static
    {
        // Runs once when the class is loaded and records the class's identifier string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ServerGroupImpl.java#47 $");
    }

}
