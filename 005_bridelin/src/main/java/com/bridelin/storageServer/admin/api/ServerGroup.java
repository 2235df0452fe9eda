/*
 * Abstract base for a named server group whose parameter values are held by ServerGroupImpl. Most
 * typed getters cast this object to ServerGroupImpl and read one parameter field, so they depend
 * on the object really being that subclass. Static methods check whether groups exist and list
 * them through an AdminSql class lookup, create and delete groups through ParameterMaster, and
 * reload the group the running server uses. Equality and hashing depend only on the group name.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.sql.AdminSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * ServerGroup
 */

public abstract class ServerGroup
//------------------------------------------------------------
{
    /**
     * Group name looked up by findDefault.
     */
    public static final String DEFAULT_SERVER_GROUP_NAME = "default";

    /**
     * The group name, returned by getName. equals and hashCode rely on it being non-null.
     */
    protected String m_id;

    /**
     * Key passed to sqlClassLookup to get the AdminSql used by find and getAllServerGroups.
     */
    private static final String m_sqlClassLookup =
            "com.bridelin.storageServer.admin.api.ServerGroup";

    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/admin/api/ServerGroup.java,v 51.3 2005/12/28 22:28:19 jdoe Exp $");
    }

    public String getName()
    {
        return m_id;
    }

    public abstract Parameter getServerGroupParameter(int p_paramId)
        throws BridelinException;

    /**
     * Compare this to the given object for equality
     */
    public boolean equals(Object p_obj)
    {
        // Equality requires the same runtime class and equal names. Parameter values are not
        // compared.
        if (this == p_obj) return true;

        if (p_obj == null) return false;

        if (p_obj.getClass() != this.getClass()) return false;

        ServerGroup p_sg = (ServerGroup) p_obj;

        return p_sg.getName().equals(this.getName());
    }

    public int hashCode()
    {
        // Name-only hash, consistent with equals.
        return this.getName().hashCode();
    }

    public String[] getCustomLogTraceOns()
    {
        // This cast, like the ones in the getters below, throws ClassCastException if the object
        // is any ServerGroup subclass other than ServerGroupImpl.
        return ((ServerGroupImpl) this).CUSTOM_LOG_TRACE_ONS.getArrayValue();
    }

    public int getFileCacheSize()
    {
        return ((ServerGroupImpl)this).FILE_CACHE_SIZE.getIntValue();
    }

    public String getFileTypesWeGzip()
    {
        return ((ServerGroupImpl)this).FILE_TYPES_WE_GZIP.getValue();
    }

    public int getLogFileVersions() throws BridelinException
    {
        return ((ServerGroupImpl)this).LOG_FILE_VERSIONS.getIntValue();
    }


    public String getLogFileName() throws BridelinException
    {
        return ((ServerGroupImpl)this).LOG_FILE_NAME.getValue();
    }

    public int getLogSize()
    {
        return ((ServerGroupImpl)this).LOG_MAX_SIZE.getIntValue();
    }

    public boolean getLogWriteToFile()
    {
        return ((ServerGroupImpl)this).LOG_WRITE_TO_FILE.getBooleanValue();
    }

    public int getMaxFileSizeToGzip()
    {
        return ((ServerGroupImpl)this).MAX_SIZE_FILE_TO_GZIP.getIntValue();
    }

    public int getMinFileSizeToGzip()
    {
        return ((ServerGroupImpl)this).MIN_SIZE_FILE_TO_GZIP.getIntValue();
    }

    public String getProxyHost()
    {
        return ((ServerGroupImpl)this).PROXY_HOSTNAME.getValue();
    }

    public int getProxyPort()
    {
        return ((ServerGroupImpl)this).PROXY_PORT.getIntValue();
    }

    public int getServerInternalAdminPortNum()
    {
        return ((ServerGroupImpl)this).INTERNAL_ADMIN_PORT.getIntValue();
    }
    /**
     * The IDs of the search indexes this server group manages; blank items are skipped.
     */
    public Set<Integer> getManagedIndexesIds()
    {
        // Each non-blank item is trimmed and parsed. For example, {" 3", "", "7 ", "3"} yields {3,
        // 7}: the blank item is skipped and the duplicate collapses. A null array yields an empty
        // set. A non-numeric item makes Integer.valueOf throw NumberFormatException.
        Set<Integer> l_ids = new HashSet<Integer>();
        String[] l_values = ((ServerGroupImpl)this).SEARCH_MANAGED_INDEXES.getArrayValue();
        if (l_values != null)
            for (String l_value : l_values)
                if (l_value != null && l_value.trim().length() > 0)
                    l_ids.add(Integer.valueOf(l_value.trim()));
        return l_ids;
    }

    public String[] getStorageManagedDocumentStores()
    {
        return ((ServerGroupImpl)this).STORAGE_MANAGED_DOCUMENT_STORES.
                getArrayValue();
    }

    public boolean isVirusScanningEnabled() {
        // Reads the global ParameterMaster list instead of a per-group parameter. Each label is
        // decoded with httpSafe2String before an exact, case-sensitive comparison with this
        // group's name.
        String[] allLabels =
                com.bridelin.common.ParameterMaster.VIRUSSCAN_SERVER_GROUPS.
                                    getArrayValue();
        for (int i = 0; i < allLabels.length; i++) {
            String requestedLabel = com.bridelin.util.api.ServletUtil.
                                       httpSafe2String(allLabels[i]);
            // Returns true on the first match. If no label matches, including when the list is
            // empty, the result is false.
            if (requestedLabel.equals(this.getName()))
                return true;
        }
        return false;
    }

    public int getTopLevelDirectoryCacheSize() {
        return ((ServerGroupImpl)this).TOP_LEVEL_DIRECTORY_CACHE_SIZE.getIntValue();
    }
    public boolean isChunkedEnabled() {
        return ((ServerGroupImpl)this).ENABLE_CHUNK_ENCODING.
                    getBooleanValue();

    }

    public boolean isDecodeURLs() {
        return ((ServerGroupImpl)this).DECODE_URLS.getBooleanValue();
    }
    public boolean isGzipEnabled() {
        return ((ServerGroupImpl)this).ENABLE_GZIP_ENCODING.
                    getBooleanValue();
    }

    public boolean isStatementCacheEnabled() {
        return ((ServerGroupImpl)this).STATEMENT_CACHE_ENABLED.
                    getBooleanValue();
    }



  /*SMB*/

  //is SMB enabled
  public boolean isSMBEnabled()
  {
    // The SMB settings below are read from this group's SMB parameters through the same
    // ServerGroupImpl cast.
    return (((ServerGroupImpl)this).SMB_ENABLED.getBooleanValue());
  }

  //SMBBindAddress
  public InetAddress getSMBBindAddress()
  {
    // The bind address and netmask come back as InetAddress through getNetworkAddressValue.
    return (((ServerGroupImpl)this).SMB_BIND_ADDRESS.getNetworkAddressValue());
  }

  //SMBBindNetmask
  public InetAddress getSMBNetmask()
  {
    return (((ServerGroupImpl)this).SMB_NETMASK.getNetworkAddressValue());
  }

  //SMBWorkgroup
  public String getSMBWorkgroup()
  {
    return (((ServerGroupImpl)this).SMB_WORKGROUP.getValue());
  }



    public int getDefaultLdapServer() {
        // Returned as an int parameter value.
        return ((ServerGroupImpl)this).LDAP_DEFAULT_SERVER.getIntValue();
    }

    /**
     *  return the default server group on this server base on
     *  the requesting db connection
     *
     */
    public static ServerGroup findDefault(Context p_context)
            throws BridelinException
    {
        // Returns null if no group named "default" exists.
        return find(DEFAULT_SERVER_GROUP_NAME, p_context);
    }

    /**
     *  Returns the current server group that the server is running as
     */
    public static ServerGroup getCurrentServerGroup()
    {
        // Delegates to the static current-group state held by ServerGroupImpl, which
        // reloadServerGroups replaces.
        return ServerGroupImpl.getCurrentServerGroup();
    }

    /**
     * Reloads the parameter values of the current server group from the database: the default
     * group's values, overridden by the current group's own.
     */
    public static void reloadServerGroups() throws BridelinException
    {
        // An admin context is obtained only for this reload. rollbackContext runs in the finally
        // block, so any open work on it is undone even if loading fails.
        Context l_context = AdminUtil.getContextForAdmin("ServerGroup.reloadServerGroups");
        try {
            // Sized to the full parameter list and filled by loadServerGroupValues, which marks
            // the parameters whose values come from the current group rather than the default
            // group.
            Boolean[] l_overridden = new Boolean[Parameters.PARAMETER_LIST_SIZE];
            String[] l_values = ParameterMaster.loadServerGroupValues(((ContextImpl) l_context).getBaseDBConnection(), l_overridden);
            // The group that gets reloaded is the one named by ParameterMaster, not one chosen by
            // the caller.
            ServerGroupImpl.loadCurrentServerGroup(ParameterMaster.getServerGroupName(), l_values, l_overridden);
        } finally {
            l_context.rollbackContext();
        }
    }

    /**
     * find the server group on this server base on the requesting db connection
     * if the server group couldn't be found, return null
     */
    public static ServerGroup find(String p_name, Context p_context)
            throws BridelinException
    {
        // The AdminSql row query only checks that the group exists. The ServerGroupImpl built
        // afterwards takes the name and context to load its own values. Returns null when no row
        // matches.
        JDBCResultSetWrapper l_rset = null;
        AdminSql l_SGSql;

        JDBCConnection l_dbcon =
                ((ContextImpl) p_context).getBaseDBConnection();

        try {
            try {
                l_SGSql = (AdminSql)
                          l_dbcon.sqlClassLookup(m_sqlClassLookup);

                l_rset = l_SGSql.getServerGroup(l_dbcon, p_name);

                if (!l_rset.next())
                    return (null);

                return (new ServerGroupImpl(p_name, p_context));
            } finally {
                // Closes the result set on both the null and the found return paths.
                if (l_rset != null)
                    l_rset.close();
            }
        } catch (InternalException p_sse) {
            throw new StorageServerException("ServerGroup:20 -- error retrieving server groups",
                                             p_sse,
                                             p_context);
        }
    }


    /**
     * create the given server group on this server.
     */
    public static ServerGroup createServerGroup(String p_name,
                                                Context p_context)
            throws BridelinException
    {
    // A non-ASCII name is rejected before ParameterMaster.addServerGroup runs, so nothing is
    // written to the database in that case.
    if (!ServletUtil.isStringAscii(p_name)) {
        throw new StorageServerException(
                "ServerGroup: Add Server Group, ServerGroup NamesMustBeAcsii",
                p_context);
    }
        // The group is added first and then wrapped in a ServerGroupImpl built from the same name
        // and context.
        ParameterMaster.addServerGroup(p_context, p_name);
        return new ServerGroupImpl(p_name, p_context);
    }

    /**
     * return an array containing all of the server groups on this server
     * base on the requesting db connection
     */
    public static ServerGroup[] getAllServerGroups(Context p_context)
            throws BridelinException
    {
        JDBCResultSetWrapper l_rset = null;
        AdminSql l_SGSql;
        JDBCConnection l_dbcon =
                ((ContextImpl) p_context).getBaseDBConnection();
        String l_group;
        Vector l_serverGroups = new Vector();

        try {
            try {
                l_SGSql = (AdminSql)
                          l_dbcon.sqlClassLookup(m_sqlClassLookup);

                l_rset = l_SGSql.getServerGroups(l_dbcon);

                // One ServerGroupImpl is built per row, with the name taken from column 1 and the
                // caller's context passed along.
                while (l_rset.next()) {
                    l_group = l_rset.getString(1);

                    l_serverGroups.add(new ServerGroupImpl(l_group,
                                                           p_context));
                }
            } finally {
                // The result set is closed before the array is built, whether or not iteration
                // failed.
                if (l_rset != null)
                    l_rset.close();
            }
        } catch (InternalException p_sse) {
            throw new StorageServerException("ServerGroup:20 -- error retrieving server groups",
                                             p_sse,
                                             p_context);
        }
        // An empty result gives a zero-length array, never null.
        ServerGroup[] l_SGArray = new ServerGroup[l_serverGroups.size()];

        l_serverGroups.copyInto(l_SGArray);

        return l_SGArray;
    }

    /**
     * given a server group name, deletes it
     * @param p_name The name of the server group to delete
     */
    public static void deleteServerGroup(String p_name,
                                         Context p_context)
            throws BridelinException
    {
        // Deletion is handled entirely by ParameterMaster.
        ParameterMaster.removeServerGroup(p_context, p_name);
    }

    /**
     * Protected so that only subclasses construct groups, and they are responsible for setting
     * m_id.
     */
    protected ServerGroup()
    {
    }

}
