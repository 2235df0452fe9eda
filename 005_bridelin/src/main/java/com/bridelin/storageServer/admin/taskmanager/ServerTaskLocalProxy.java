/*
 * Takes a one-time snapshot of a task running on this server and serves it through the
 * LogicalServerTask interface. The constructor copies the agent's state, and that of its SQL
 * agent, into three data objects: running data, basic data, and archived data decoded from the
 * agent's encoded string. Most getters read these snapshots, so their values stay fixed at
 * construction time. Only getTaskId and requestKill reach the live agent. isDataConsistent is
 * always true because nothing here depends on a remote connection.
 */
package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.ArchivedLogicalTaskData;
import com.bridelin.storageServer.admin.api.LogicalServerTask;
import com.bridelin.storageServer.admin.api.Server;

import java.sql.Timestamp;

/**
 * The snapshot fields are filled once in the constructor and never reassigned, so a fresh proxy is
 * needed to see newer task state.
 */
public class ServerTaskLocalProxy implements LogicalServerTask {

    /** Reference to local server that manages this task */
    private Server m_server;
    /** The task that contains data in this proxy */
    private ServerTaskAgent m_agent;
    /** Archived data of the task in encoded form, taken when the proxy is created */
    private String m_encodedArchivedData;
    /**
     * Live counters and timings captured at construction; getDetailTaskData and the
     * query/stacktrace getters read from it.
     */
    private RunningAgentData m_runningData;
    /**
     * Decoded form of m_encodedArchivedData, returned by getArchivedData.
     */
    private ExtendedAgentData m_archivedData;
    /**
     * Owner, times, flags and thread name captured at construction; most simple getters read from
     * it.
     */
    private BasicAgentData m_basicData;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ServerTaskLocalProxy.java#5 $");
    }

    /**
     * Creates proxy for specified task
     * @param p_agent task to create proxy for
     * @param p_localServer server that manages the task
     */
    public ServerTaskLocalProxy(ServerTaskAgent p_agent, Server p_localServer) {
        m_server = p_localServer;
        m_agent = p_agent;
        // The raw string is kept alongside its decoded form, so getEncodedArchivedData returns
        // exactly what the agent produced rather than a re-encoding.
        m_encodedArchivedData = p_agent.getDetailedDataEncoded();
        m_archivedData = ExtendedAgentData.decode(m_encodedArchivedData);

        // Durations such as the current query and transaction time are computed at this moment, so
        // later reads through this proxy do not advance.
        m_runningData = new RunningAgentData(p_agent.getContextCreationLocation(),
                p_agent.getSqlAgent().getCurrentlyExecutedQuery(),
                p_agent.getSqlAgent().getCurrentQueryDuration(),
                p_agent.getCurrentStacktrace(),
                p_agent.getSqlAgent().getNumberOfTransactions(),
                p_agent.getSqlAgent().wasLastTransactionCommitted(),
                p_agent.getReadCacheSize(),
                p_agent.getMaxReadCacheSize(),
                p_agent.getCurrentContextHolderCount(),
                p_agent.getSqlAgent().getNumberOfQueries(),
                p_agent.getSqlAgent().getLongestTransactionDuration(),
                p_agent.getSqlAgent().getLongestQueryDuration(),
                p_agent.getSqlAgent().getCurrentTransactionDuration(),
                p_agent.getSqlAgent().getFirstSqlStacktrace(), p_agent.getSnapshotTime());

        // The owner is stored by principal ID, and getTaskOwner returns whatever BasicAgentData
        // yields for it.
        m_basicData = new BasicAgentData(p_agent.getTaskOwner().getPrincipalID(),
                p_agent.getStartTime(),
                p_agent.getFinishTime(),
                p_agent.getOperationType(),
                p_agent.canBeKilled(),
                p_agent.isRunning(),
                p_agent.isKillRequested(),
                p_agent.hasSuperuserPermissions(),
                p_agent.getThreadName(),
                p_agent.getSqlAgent().isMultiTransaction());
    }

    /**
     * Read from the live agent on each call, unlike the snapshot getters.
     */
    public String getTaskId() {
        return m_agent.getTaskId();
    }

    public boolean isMultiTransaction() {
        return m_basicData.isMultiTransaction();
    }

    public UserBase getTaskOwner() {
        return m_basicData.getOwner();
    }

    public Timestamp getStartTime() {
        return m_basicData.getStartTime();
    }

    public Timestamp getFinishTime() {
        return m_basicData.getFinishTime();
    }

    public int getOperationType() {
        return m_basicData.getOperationType();
    }

    public boolean canBeKilled() {
        return m_basicData.canBeKilled();
    }

    /**
     * Delegates to the live agent. isKillRequested still reads the snapshot, so it does not
     * reflect this call.
     */
    public boolean requestKill() {
        return m_agent.requestKill();
    }

    public boolean isRunning() {
        return m_basicData.isRunning();
    }

    public boolean isKillRequested() {
        return m_basicData.isKillRequested();
    }

    public boolean hasSuperuserPermissions() {
        return m_basicData.hasSuperuserPermissions();
    }

    /**
     * Always true: the data comes from a local agent, with no connection that could be lost.
     */
    public boolean isDataConsistent() {
        return true;
    }

    public String getThreadName() throws BridelinException {
        return m_basicData.getThreadName();
    }

    /**
     * These three getters go through getDetailTaskData, so they return the construction-time
     * running snapshot.
     */
    public String getCurrentlyExecutedQuery() throws BridelinException {
        return getDetailTaskData().getCurrentlyExecutedQuery();
    }

    public long getCurrentlyExecutedQueryDuration() throws BridelinException {
        return getDetailTaskData().getCurrentlyExecutedQueryDuration();
    }

    public String getCurrentStacktrace() throws BridelinException {
        return getDetailTaskData().getCurrentStacktrace();
    }

    public ArchivedLogicalTaskData getArchivedData() throws BridelinException {
        return m_archivedData;
    }

    /**
     * Returns archived data encoded into string
     * @return encoded archived data as obtained from the task
     */
    public String getEncodedArchivedData() {
        return m_encodedArchivedData;
    }

    /**
     * Returns BasicAgentData encoded into String
     * @return encoded basic data
     */
    public String getEncodedBasicData() {
        // Encoded anew on every call; nothing caches the result.
        return m_basicData.encode();
    }

    public RunningAgentData getDetailTaskData() throws BridelinException {
        return m_runningData;
    }

    public Server getServer() {
        return m_server;
    }

}
