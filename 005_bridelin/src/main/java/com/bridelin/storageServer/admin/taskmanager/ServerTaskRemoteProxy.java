/*
 * Represents a task held by another server and fetches its data over ServerRequest calls, one
 * request per data group, sent on first use and then cached. The groups are basic data, running
 * data and detail (archived) data. Each loader falls back to an empty default object when the
 * reply is blank. The flag m_objectNoMoreConnected is shared by all loaders. An errored or null
 * response, or a task-not-found reply, sets it for good. After that no requests are sent, getters
 * return default objects, and isDataConsistent reports false. Exceptions thrown while sending are
 * wrapped in RemoteTaskConnectException and do not set the flag. requestKill sends killServerTask
 * only after the basic data says the task can be killed.
 */
package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.ServerRequest;
import com.bridelin.storageServer.admin.ServerResponse;
import com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData;
import com.bridelin.storageServer.admin.api.DetailLogicalTaskData;
import com.bridelin.storageServer.admin.api.LogicalServerTask;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Remote proxy for tracking ServerTask. This class implements necessary logic to
 * seamlessly providing per-field lazy-loading for tracked ServerTask
 *
 *
 */

public class ServerTaskRemoteProxy implements LogicalServerTask {

    /**
     * Basic data starts null and is fetched by the first basic getter.
     */
    public ServerTaskRemoteProxy(String p_taskId, Server p_server) {
        m_id = p_taskId;
        m_server = p_server;
    }

    /**
     * Seeds the basic data cache, so basic getters send no request unless p_basic is null.
     */
    public ServerTaskRemoteProxy(String p_taskId, Server p_server, BasicAgentData p_basic) {
        this(p_taskId, p_server);
        m_basic = p_basic;
    }

    public String getTaskId() {
        return m_id;
    }

    public UserBase getTaskOwner() throws RemoteTaskConnectException {
        return loadBasicData().getOwner();
    }

    public Timestamp getStartTime() throws RemoteTaskConnectException {
        return loadBasicData().getStartTime();
    }

    public Timestamp getFinishTime() throws RemoteTaskConnectException {
        return loadBasicData().getFinishTime();
    }

    public boolean isMultiTransaction() throws RemoteTaskConnectException {
        return loadBasicData().isMultiTransaction();
    }

    /**
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#getOperationType()
     */
    public int getOperationType() throws RemoteTaskConnectException {
        return loadBasicData().getOperationType();
    }

    /**
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#canBeKilled
     */
    public boolean canBeKilled() throws RemoteTaskConnectException {
        return loadBasicData().canBeKilled();
    }

    /**
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#requestKill
     */
    public boolean requestKill() throws RemoteTaskConnectException {
        // This may itself trigger the basic-data request. When the task is not killable, false is
        // returned without sending a kill request.
        if (!canBeKilled()) {
            return false;
        }
        // The cached basic data is updated before the request is sent and is not reverted if the
        // request later returns false, so isKillRequested can report true for a kill that never
        // reached the server.
        loadBasicData().setKillRequested();

        try{
            ServerRequest l_request = new ServerRequest("killServerTask");
            l_request.setNameValue("serverTaskIDAttribute", m_id);
            ServerResponse l_response = l_request.sendRequest(m_server);
            // A null or errored response returns false instead of throwing. Only a BridelinException
            // from sending becomes RemoteTaskConnectException.
            if (l_response == null || l_response.isErrored() == ServerResponse.ERROR) {
                logErrorResponse(l_response,"killServerTask");
                return false;           
            }
            // The success trace is written only when admin tracing is enabled.
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(35,"ServerTaskManagerImpl:141","Requested kill for task ID "+m_id);
            return true;
        }
        catch (BridelinException l_xe){
            throw new RemoteTaskConnectException(l_xe);
        }
    }

    public boolean isRunning() throws RemoteTaskConnectException {
        return loadBasicData().isRunning();
    }

    public boolean isKillRequested() throws RemoteTaskConnectException {
       return loadBasicData().isKillRequested();
    }

    public boolean hasSuperuserPermissions() throws RemoteTaskConnectException {
        return loadBasicData().hasSuperuserPermissions();
    }

    /**
     * checks flag m_objectNoMoreConnected, returning its inverse.
     */
    public boolean isDataConsistent() {
        // Once an error or task-not-found reply sets the flag, nothing clears it, so this stays
        // false for the life of the proxy.
        return !m_objectNoMoreConnected;
    }

    /**
     * Obtains the thread name from the lazy-loaded basic task data.
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#getThreadName()
     */
    public String getThreadName() throws BridelinException {
        return loadBasicData().getThreadName();
    }

    /**
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#getCurrentlyExecutedQuery()
     * @throws com.bridelin.common.api.BridelinException
     */
    public String getCurrentlyExecutedQuery() throws BridelinException {
        // A failure while loading is rethrown as RemoteTaskConnectException. After a successful
        // load, the cached running data is reused by this getter and the other running-data
        // getters.
        if (m_runningData == null){
            try {
                loadRunningData();
            } catch (BridelinException l_xe) {
                throw new RemoteTaskConnectException(l_xe);
            }
        }
        return m_runningData.getCurrentlyExecutedQuery();
    }

    /**
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#getCurrentlyExecutedQueryDuration()
     * @throws com.bridelin.common.api.BridelinException
     */
    public long getCurrentlyExecutedQueryDuration() throws BridelinException {
        if (m_runningData == null){
            try {
                loadRunningData();
            } catch (BridelinException l_xe) {
                throw new RemoteTaskConnectException(l_xe);
            }
        }
        return m_runningData.getCurrentlyExecutedQueryDuration();

    }

    /**
     * @see com.bridelin.storageServer.admin.api.LogicalServerTask#getCurrentStacktrace()
     * @throws com.bridelin.common.api.BridelinException
     */
    public String getCurrentStacktrace() throws BridelinException {
        if (m_runningData == null){
            try {
                loadRunningData();
            } catch (BridelinException l_xe) {
                throw new RemoteTaskConnectException(l_xe);
            }
        }
        return m_runningData.getCurrentStacktrace();
    }

    /**
     * Lazy-loads and returns archived task data
     * @return ArchivedLogicalTaskData
     * @throws BridelinException if error occurred during connection to server
     */
    public ArchivedLogicalTaskData getArchivedData() throws BridelinException {
        // Cached after the first successful load. Failures propagate without caching, so the next
        // call retries.
        if (m_detailData == null) {
            try {
                loadDetailData();
            } catch (BridelinException l_xe) {
                throw new RemoteTaskConnectException(l_xe);
            }
        }

        return m_detailData;
    }

    /**
     * Shares the m_runningData cache with the three running getters, so a single request serves
     * all of them.
     */
    public DetailLogicalTaskData getDetailTaskData() throws BridelinException {
        if (m_runningData == null){
            try {
                loadRunningData();
            } catch (BridelinException l_xe) {
                throw new RemoteTaskConnectException(l_xe);
            }
        }
        return m_runningData;
    }

    /**
     * Returns server reference that can be later used in response packets
     */
    public Server getServer() {
        return m_server;
    }

    /**
     * A null or blank result, including every call made after disconnection, caches an empty
     * ExtendedAgentData. It is never refetched.
     */
    private void loadDetailData() throws BridelinException{
        String l_attributeAsString = getAttributeFromRemoteServerAsString("getServerTaskDetailData");
        if (StringUtils.isNotBlank(l_attributeAsString)){
            m_detailData = ExtendedAgentData.decode(l_attributeAsString);
        }
        else{
            m_detailData = new ExtendedAgentData();
        }
    }

    /**
     * Makes call to server to retrieve running data for a task
     * @throws com.bridelin.common.api.BridelinException
     */
    private void loadRunningData() throws BridelinException {
        // Same fallback as loadDetailData: a blank result caches an empty RunningAgentData.
        String l_attributeAsString = getAttributeFromRemoteServerAsString("getServerTaskRunningData");
        if (StringUtils.isNotBlank(l_attributeAsString)){
            m_runningData = RunningAgentData.decode(l_attributeAsString);
        }
        else{
            m_runningData = new RunningAgentData();
        }

    }

    /**
     * Loads basic task data from server. if data is already present locally, it is returned at once
     * @exception RemoteTaskConnectException on connection error
     * @return basic task data
     */
    private BasicAgentData loadBasicData() throws RemoteTaskConnectException {
        // Once cached, basic data is never refreshed. Values such as isRunning therefore stay
        // those of the first load or of the constructor argument.
        if (m_basic != null) {
            return m_basic;
        }

        String l_attributeAsString = getAttributeFromRemoteServerAsString("getServerTaskBasicData");

        if (StringUtils.isNotBlank(l_attributeAsString)){
            m_basic = BasicAgentData.decode(l_attributeAsString);
        }else{
            m_basic = new BasicAgentData();
        }

        return m_basic;
    }

    /**
     * Returns null in three cases: already disconnected, an errored or null response, or a
     * task-not-found reply. The last two also set the disconnected flag. A send exception
     * propagates without setting it.
     */
    private String getAttributeFromRemoteServerAsString(String p_attributeType) throws RemoteTaskConnectException {
        if (m_objectNoMoreConnected) {
            return null; // do not make requests to server once it goes dead.
        }
        ServerRequest l_request = new ServerRequest(p_attributeType);
        l_request.setNameValue("serverTaskIDAttribute", m_id);

        ServerResponse l_response = null;
        try {
            l_response = l_request.sendRequest(m_server);
        } catch (BridelinException e) {
            throw new RemoteTaskConnectException(e);
        }

        // Any error response permanently stops further requests from this proxy.
        if (l_response == null || l_response.isErrored() == ServerResponse.ERROR) {
            logErrorResponse(l_response, p_attributeType);
            m_objectNoMoreConnected = true;
            return null;
        }

        //check if the remote server no longer knows the task
        if ("taskNotFoundAttribute".equals(l_response.getNameValuePairs().get("taskNotFoundAttribute")) ){
            // The marker is the attribute whose value equals its own name, meaning the remote
            // server no longer knows this task ID.
            m_objectNoMoreConnected = true;
            return null;
        }

        // The value is read under the same key as the request name. If it is absent, null is
        // returned and the loaders use default objects.
        String l_attributeAsString = (String) l_response.getNameValuePairs().get(p_attributeType);
        return l_attributeAsString;

    }

    /**
     * Logs error received from server
     * @param p_response ServerResponse to check for error. may be null
     */
    private void logErrorResponse(ServerResponse p_response, String p_requestType) {
        // A null response is logged with the literal text "null" instead of failing on the
        // dereference.
        String l_responseString = p_response != null ? p_response.getResponse() : "null";
        XSSLog.log(37,"ServerTaskManagerImpl:369","Remote server returned error response: "+ l_responseString +" for task ID "+m_id + " and request type "+p_requestType);
    }

    /**
     * Sent as serverTaskIDAttribute in every request for this task.
     */
    private String m_id;
    /** Reference to server that manages this task */
    private Server m_server;

    /**
     * Null until loaded, or set by the three-argument constructor; loadBasicData tests it to
     * decide whether to fetch.
     */
    private BasicAgentData m_basic = null;
    private ArchivedLogicalTaskData m_detailData = null;
    private DetailLogicalTaskData m_runningData = null;

    /**
     * Once true, no further requests are sent to the server for this task.
     */
    private boolean m_objectNoMoreConnected = false;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ServerTaskRemoteProxy.java#5 $");
    }

}
