/*
 * Represents one registered storage server, identified by its IP address and admin port and built
 * from database rows fetched through a ServerSql class lookup. Its status is worked out lazily:
 * the first getServerStatus call sends a "ping" request and caches the outcome in the instance.
 * Statistics, thread dumps, the server clock and the run id are fetched by sending a named action
 * and reading the response value stored under the name of that action. Static methods list
 * servers, purge timed-out ones from the database and delete a server by address and port. Each
 * InternalException is wrapped into a StorageServerException carrying a code such as "Server:30".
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
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.ServerRequest;
import com.bridelin.storageServer.admin.ServerResponse;
import com.bridelin.storageServer.admin.ServerTaskManagerImpl;
import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;
import com.bridelin.storageServer.admin.sql.ServerSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

/**
 * Server
 */

public class Server
//------------------------------------------------------------
{
    /**
     * Status codes returned by getServerStatus. UNKNOWN is the value the constructor sets, and it
     * is the only one that leads to a ping.
     */
    public static final int UNKNOWN = 0;
    public static final int LIVE = 1;
    public static final int NOT_RESPONDING = 2;
    public static final int TIMED_OUT = 3;
    public static final int DOWN = 4;

    /** The request actions for each kind of statistics, in type order. */
    private static final String[] STATISTICS_ACTIONS = {"statistics", "syspropstatistics", "alertstatistics", "indexingstatistics"};

    /** The number of kinds of statistics. */
    public static final int STATISTICS_TYPE_COUNT = STATISTICS_ACTIONS.length;

    /**
     * IP address and admin port together are this server's identity for equals and hashCode, and
     * they are the keys used for lookup and deletion.
     */
    private String m_ipAddress;
    private int m_port;
    /**
     * Cached per instance: once it leaves UNKNOWN, later getServerStatus calls on the same object
     * return it without contacting the server.
     */
    private int m_status;
    private String m_serverGroup;
    /**
     * Time of the last registration, compared with the current time to tell TIMED_OUT from
     * NOT_RESPONDING.
     */
    private Timestamp m_lastRegisterTime;

    private static final String m_className = "com.bridelin.storageServer.admin.api.Server";

    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/admin/api/Server.java,v 51.2 2005/12/28 22:28:18 jdoe Exp $");
    }

    /**
     * Looks up one server row by address and admin port and returns null when there is none.
     * Columns are read as 1 address, 2 port, 3 server group name and 4 last register time, the
     * same order getAllServersVector uses.
     */
    public static Server findServer(String p_ipAddress, int p_adminPort, Context p_context)
        throws BridelinException
    {
        try {
        // The context must be a ContextImpl, because the base database connection is only
        // reachable through that cast.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        ServerSql l_serverSql;

            l_serverSql = (ServerSql)
                             l_dbcon.sqlClassLookup("com.bridelin.storageServer.admin.api.Server");

            JDBCResultSetWrapper l_rset = null;

            try {
                l_rset = l_serverSql.find(l_dbcon, p_ipAddress, p_adminPort);

                // Only the first matching row is used.
                if (l_rset.next() == false)
                {
                    return null;
                }
                else
                {
                    return new Server(l_rset.getString(1),l_rset.getInt(2),l_rset.getString(3),l_rset.getTimestamp(4));
                }

            } finally  {
                if (l_rset != null)
                {
                    // Runs on the return paths too, so the result set is closed whether or not a
                    // row was found.
                    l_rset.close();
                }
            }
        }
        catch (InternalException l_ie)  {
             throw new StorageServerException("Server:30",
                                             l_ie,p_context);
        }
    }

    public String getIpAddress()
    {
        return m_ipAddress;
    }

    public int getPort()
    {
        return m_port;
    }

    /**
     *  This method issues a server request to
     *  the server, if the server is never registered
     *  with this server then it is unknown
     *  if the server has been sent a request if it
     *  is not responding (because of a problem on
     *  the network) then it becomes not responding
     *  if the server has not responded in around a
     *  day then it is timed out.
    */
    public int getServerStatus(Context p_context) throws BridelinException
    {
        try {
            // When parameters are not ready, the status becomes DOWN. Because DOWN is not UNKNOWN,
            // this instance then keeps returning DOWN without pinging, even after parameters
            // become ready.
            if (ParameterMaster.isReady()==false)
            {
                m_status = DOWN;
            }
            else if (m_status == UNKNOWN)
            {
                ServerRequest l_req = new ServerRequest("ping");

                ServerResponse l_resp = l_req.sendRequest(this);

                if (l_resp.isErrored() == ServerResponse.ERROR)
                {
                    // Both times are reduced to whole seconds before they are compared.
                    long l_currentTimeSecs = ServletUtil.getGMT().getTime() / 1000;

                    long l_lastRegisterTimeSecs = m_lastRegisterTime.getTime() / 1000;

                    // 86400 seconds is one day. If the server last registered 90000 s before now,
                    // 90000 > 86400 and the status is TIMED_OUT. If it registered 3600 s before
                    // now, the status is NOT_RESPONDING.
                    if (l_lastRegisterTimeSecs + 86400 < l_currentTimeSecs)
                    {
                        m_status = TIMED_OUT;
                    }
                    else
                    {
                        m_status = NOT_RESPONDING;
                    }
                }
                else
                {
                    m_status = LIVE;
                }
            }

            return  m_status;
        }
        catch (InternalException p_sse)  {
             throw new StorageServerException("Server:20",p_sse,p_context);
        }
    }

    /**
     * get the server group object this server belongs to
     */
    public ServerGroup getServerGroupOfServer(Context p_context)
            throws BridelinException
    {
        try {
            // ServerGroup.find returns null when the group row is missing, so this method can also
            // return null.
            return ServerGroup.find(m_serverGroup, p_context);
        } catch (BridelinException l_xe) {
            // A StorageServerException is rethrown unchanged; other BridelinExceptions are wrapped
            // so callers see one exception type.
            if (l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            throw new StorageServerException("Server:194",
                                             l_xe,
                                             p_context);
        }
    }


    public String getServerStatistics(Context context)
     throws BridelinException
    {
    // Uses the default language from Parameters.
    return getServerStatistics(Parameters.getDefaultLanguage(), context);
    }

    public String getServerStatistics(String p_languageCode, Context p_context)
            throws BridelinException
    {
        try {
            ServerRequest l_request = new ServerRequest("statistics");
            l_request.setNameValue("language", p_languageCode);
            // Re-reads this server's row from the database and sends the request to that fresh
            // instance rather than to this one.
            Server l_target = findServer(m_ipAddress, m_port, p_context);
            ServerResponse l_response = l_request.sendRequest(l_target);

            // A missing or errored response gives a translated "no statistics" message instead of
            // an exception.
            if (l_response == null ||
                    l_response.isErrored() == ServerResponse.ERROR) {
                return InternalAdminUtil.translateAdminString(p_languageCode,
                        "STATISTICS_NONE_FROM_SERVER");
            }
           return (String) l_response.getNameValuePairs().
                                               get("statistics");
        }
        catch (InternalException l_ie)  {
             throw new StorageServerException("Server:30",l_ie,p_context);
        }
    }

    /**
     * Gets one kind of statistics from this server, as text in the given language.
     *
     * @param p_type the kind of statistics, from 0 to STATISTICS_TYPE_COUNT - 1: general, system
     *               properties, alerts, indexing
     */
    public String getServerStatistics(int p_type, String p_languageCode, Context p_context)
            throws BridelinException
    {
        // p_type selects the action, and the response value is read back under the same name. For
        // example, 2 sends "alertstatistics" and returns the value stored under "alertstatistics".
        String l_action = STATISTICS_ACTIONS[p_type];
        try {
            ServerRequest l_request = new ServerRequest(l_action);
            l_request.setNameValue("language", p_languageCode);
            ServerResponse l_response = l_request.sendRequest(this);
            if (l_response == null ||
                    l_response.isErrored() == ServerResponse.ERROR) {
                return InternalAdminUtil.translateAdminString(p_languageCode,
                        "STATISTICS_NONE_FROM_SERVER");
            }
            return (String) l_response.getNameValuePairs().get(l_action);
        }
        catch (InternalException l_ie)  {
             throw new StorageServerException("Server:31",l_ie,p_context);
        }
    }

    /**
     * Gets a dump of the threads running on this server, in the default language.
     */
    public String getThreadDump(Context p_context) throws BridelinException
    {
        try {
            // sendSimpleRequest throws InternalException on a missing or errored response, and
            // that exception is wrapped here with code "Server:33".
            return (String) sendSimpleRequest("dumpthreads");
        }
        catch (InternalException l_ie)  {
             throw new StorageServerException("Server:33",l_ie,p_context);
        }
    }

    /**
     * Gets the current time of this server's clock.
     */
    public Date getServerTime() throws BridelinException
    {
        // The returned string is parsed as a long and passed to Date(long), so it is taken as
        // milliseconds since the epoch.
        return new Date(Long.parseLong((String) sendSimpleRequest(RemoteAdminServlet.ACTION_GET_SERVER_TIME)));
    }

    /**
     * Gets the run id of this server, which changes each time the server is loaded.
     */
    public int getServerRunId() throws BridelinException
    {
        // The returned string is parsed as a decimal int.
        return Integer.parseInt((String) sendSimpleRequest(RemoteAdminServlet.ACTION_GET_SERVER_RUN_ID));
    }

    /**
     * Gets the manager of the tasks running on this server.
     */
    public ServerTaskManager getTaskManager()
    {
        // A new manager wrapping this server is created on every call.
        return new ServerTaskManagerImpl(this);
    }

    /**
     * Sends a request to this server and returns the response value stored under the action name.
     */
    private Object sendSimpleRequest(String p_action) throws InternalException
    {
        // Every simple request uses the default language. Unlike the statistics methods, a failed
        // response here becomes an exception that names the action and the address:port, not a
        // translated message.
        ServerRequest l_request = new ServerRequest(p_action);
        l_request.setNameValue("language", Parameters.getDefaultLanguage());
        ServerResponse l_response = l_request.sendRequest(this);
        if (l_response == null || l_response.isErrored() == ServerResponse.ERROR)
            throw new InternalException("Server:32 " + p_action + " failed on " + m_ipAddress + ":" + m_port);
        return l_response.getNameValuePairs().get(p_action);
    }

    public static Server[] getServers(Context p_context) throws BridelinException
    {
        // Returns every registered row as it stands, with no status check and no purging.
        Vector l_serverVector = getAllServersVector(p_context);

        Server[] l_serverArray = new Server[l_serverVector.size()];

        l_serverVector.copyInto(l_serverArray);

        return l_serverArray;
    }

    public static Server[] getAllLiveServers(Context p_context)
    throws BridelinException
    {
    // Index into l_servers. It only moves past servers that are kept.
    int j = 0;

    Vector l_servers = getAllServersVector(p_context);

    // j only advances past servers that are kept
    while (j < l_servers.size())
    {
        Server l_server = (Server) l_servers.get(j);

        // Each server is pinged through getServerStatus. Only TIMED_OUT servers are removed, so
        // NOT_RESPONDING and DOWN servers stay in the returned array.
        if( l_server.getServerStatus(p_context) == TIMED_OUT )
        {
        // A timed-out server is also deleted from the database, not just left out of the result.
        deleteServer(l_server.getIpAddress(), l_server.getPort(),
            p_context );

        // Removing element j shifts the next server into slot j, which is why j is not incremented
        // on this branch.
        l_servers.remove(j);

        }
        else
        {
        j++;
        }
    }

    Server[] l_serverArray = new Server[l_servers.size()];

    l_servers.copyInto(l_serverArray);

    return l_serverArray;
    }

    /**
     * Removes the server row matching this address and port through ServerSql.
     */
    public static void deleteServer(String p_ipAddress, int p_port,
                                    Context p_context)
        throws BridelinException
    {
        try   {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

        ServerSql l_serverSql =
        (ServerSql) l_dbcon.sqlClassLookup("com.bridelin.storageServer.admin.api.Server");

        l_serverSql.removeServer(l_dbcon, p_ipAddress, p_port);

        }
           catch (InternalException l_ie)  {
                throw new StorageServerException("Server:10",l_ie,p_context);
           }
    }

    /**
     * Two servers are equal when they have the same runtime class, address and port. Server group,
     * status and register time are ignored.
     */
    public boolean equals(Object p_obj)
    {
        if (this == p_obj) return true;

        if (p_obj == null) return false;

        if (p_obj.getClass() != this.getClass()) return false;

        Server p_server = (Server) p_obj;

        return p_server.getIpAddress().equals(this.getIpAddress()) && p_server.getPort() == this.getPort();
    }

    public int hashCode()
    {
        // Built only from address and port, so it stays consistent with equals.
        return this.getIpAddress().hashCode() + this.getPort();
    }


    /**
     * Private: instances come only from database rows, through findServer and getAllServersVector.
     */
    private Server(String p_ipAddress, int  p_adminPort, String p_serverGroup
    , Timestamp p_lastRegisterTime)
    {
    m_ipAddress = p_ipAddress;
    m_port = p_adminPort;
    m_serverGroup = p_serverGroup;
        m_lastRegisterTime = p_lastRegisterTime;
    // Starting at UNKNOWN makes the first getServerStatus call ping the server.
    m_status = UNKNOWN;
    }

    /**
     * Builds one Server for each row returned by ServerSql.getServers, with the same column order
     * as findServer. The initial capacity of 10 is only a sizing hint.
     */
    private static Vector getAllServersVector(Context p_context)
        throws StorageServerException
    {
        try   {
            JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

            Vector l_servers = new Vector(10);

            ServerSql l_serverSql =
            (ServerSql) l_dbcon.sqlClassLookup("com.bridelin.storageServer.admin.api.Server");

            JDBCResultSetWrapper l_rset = null;

            try   {
                l_rset = l_serverSql.getServers(l_dbcon);

                while (l_rset.next())  {
                    l_servers.addElement(new Server(l_rset.getString(1),l_rset.getInt(2),l_rset.getString(3),l_rset.getTimestamp(4)));
                }
            } finally  {
                if (l_rset != null)   {
                    // Closes the result set even when reading a row fails.
                    l_rset.close();
                }
            }

            return l_servers;
        }
        catch (InternalException l_ie)  {
             throw new StorageServerException("Server:30",l_ie,p_context);
        }
    }
}
