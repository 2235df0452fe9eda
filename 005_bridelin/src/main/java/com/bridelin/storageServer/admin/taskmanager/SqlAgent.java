package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.PeriodicLogger;
import com.bridelin.util.RuntimeProperties;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for collecting information about SQL queries.
 *
 */
public class SqlAgent {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/SqlAgent.java#4 $");
    }

    /**
     * A single-transaction agent reports transaction ends to the store only after
     * makeMultitransaction is called.
     */
    public SqlAgent(ExtendedAgentDataStore p_store, boolean p_isMultiTransaction) {
        m_store = p_store;
        m_isMultiTrans = p_isMultiTransaction;
    }

    public synchronized void makeMultitransaction() {
        m_isMultiTrans = true;
    }

    /**
     * This method is called right before the query is sent to underlying database.
     * Time of query is measured by storing time stamp
     * @param p_query SQL query that is going to be executed.
     */
    public synchronized void queryStartedNow(String p_query) {
        m_queryStartTime = System.currentTimeMillis();
        // The field starts at the agent's creation time, so the first transaction is timed from
        // creation. Later ones start at the first query after endTransaction resets it to 0.
        if (m_transactionStartTime == 0L) {
            m_transactionStartTime = System.currentTimeMillis();
        }

        m_sql = p_query;
        // The property is read on every query. Only the first stack trace is ever kept, because
        // nothing clears it.
        if (RuntimeProperties.getInstance().getBooleanValue("SqlAgent.storeSqlStacktrace",false)) {
            if (StringUtils.isBlank(m_firstSqlStacktrace)) {
                m_firstSqlStacktrace = ServerTaskAgent.getThreadStacktrace(Thread.currentThread());
            }
        }
    }

    public synchronized String getFirstSqlStacktrace() {
        return m_firstSqlStacktrace;
    }

    /**
     * This method is called right after query was processed by SQL server.
     * It reports the query duration and updated rows to the data store.
     * @param p_updatedRows number of rows updated by query
     * @return result reported by the data store
     */
    public synchronized boolean queryFinishedNow(int p_updatedRows) {
        // The duration must be taken before m_queryStartTime is cleared below, or it would always
        // be 0.
        long l_duration = getCurrentQueryDuration();
        if (l_duration > m_longestQueryDurationMSec) {
            m_longestQueryDurationMSec = l_duration;
        }
        m_queryStartTime = 0;
        // A finish without a matching start is still counted. The warning goes through a shared
        // PeriodicLogger created with a one-hour period.
        if (m_sql == null) {
            getLogger().log(36, "SqlAgent:79", "Start SQL missing somewhere", true);
        }
        m_sql = null;
        m_numberOfQueries++;
        return m_store.reportQueryFinished(l_duration, p_updatedRows);
    }

    /**
     * Not synchronized on this agent; it only forwards to the store.
     */
    public void addDetailedQueryData(SqlQueryDetailedData p_data) {
        m_store.addQuery(p_data);
    }

    /**
     * Returns SQL query that is executed right now.
     * @return SQL query or null if no query is executed
     */
    public synchronized String getCurrentlyExecutedQuery() {
        return m_sql;
    }

    /**
     * Returns SQL query execution time value although it is not completed.
     * If no SQL query is running right now, value of 0 is returned.
     * Use this method to track how long query is executed.
     * @return number of milliseconds from last querying or 0 if query is not executed
     */
    public synchronized long getCurrentQueryDuration() {
        // A start time of 0 marks that no query is running.
        if (m_queryStartTime > 0) {
            return System.currentTimeMillis() - m_queryStartTime;
        }
        return 0;

    }

    public synchronized long getCurrentTransactionDuration() {
        if (m_transactionStartTime > 0) {
            return System.currentTimeMillis() - m_transactionStartTime;
        }
        return 0;
    }

    /**
     * Gets longest measured query duration.
     * If current SQL query execution time is longer that previous longest values,
     * value returned is based current query duration
     * @return number of milliseconds spent by longest SQL query
     */
    public synchronized long getLongestQueryDuration() {
        // Includes the query still running. For example, a longest finished query of 200 ms and a
        // current one at 350 ms gives 350.
        return Math.max(m_longestQueryDurationMSec, getCurrentQueryDuration());
    }

    /**
     * Gets longest measured transaction length
     * If current transaction is longer that previous longest values,
     * value returned is based on current transaction duration
     *
     * Transaction is defined as range that started when any SQL query is
     * invoked and ended when the transaction is committed or rolled back.
     * @return number of milliseconds spent by longest transaction
     */
    public synchronized long getLongestTransactionDuration() {
        return Math.max(m_longestTransactionDurationMSec, getCurrentTransactionDuration());
    }

    /**
     * Gets number of SQL queries sent via this agent
     * @return number of queries invoked since creation
     */
    public synchronized int getNumberOfQueries() {
        return m_numberOfQueries;
    }

    /**
     * Gets number of ended transactions
     * @return transaction count
     */
    public synchronized int getNumberOfTransactions() {
        return m_numberOfTransactions;
    }

    public synchronized boolean isMultiTransaction() {
        return m_isMultiTrans;
    }

    /**
     * Reports transaction ending
     * @param p_wasCommit true if transaction was committed, false if it was rolled back
     */
    public synchronized void endTransaction(boolean p_wasCommit) {
        // The duration is measured before m_transactionStartTime is reset to 0 below.
        long l_duration = getCurrentTransactionDuration();
        if (l_duration > m_longestTransactionDurationMSec) {
            m_longestTransactionDurationMSec = l_duration;
        }
        m_numberOfTransactions++;
        m_transactionStartTime = 0;
        m_lastTransStatus = p_wasCommit;
        // Only multi-transaction agents report each transaction end to the store.
        if (isMultiTransaction()) {
            m_store.reportTransactionEnded(m_longestTransactionDurationMSec, m_numberOfTransactions);
        }
    }

    /**
     * Not synchronized. Returns false until a transaction has ended.
     */
    public boolean wasLastTransactionCommitted() {
        return m_lastTransStatus;
    }

    //return agent that is not connected to any task
    public static SqlAgent getNotConnectedAgent() {
        // Each call creates a new single-transaction agent with its own store, for work that has
        // no task.
        return new SqlAgent(new ExtendedAgentDataStore(null), false);
    }

    //logging section

    private static synchronized PeriodicLogger getLogger() {
        if (m_logger == null) {
            // Created lazily and shared by all agents.
            m_logger = new PeriodicLogger(3600 * 1000); //1 hour;
        }
        return m_logger;
    }

    //data section
    private long m_queryStartTime;
    private long m_transactionStartTime = System.currentTimeMillis(); //this is set to 0 after each transaction
    private String m_sql;
    private int m_numberOfQueries = 0;
    private int m_numberOfTransactions = 0;
    private long m_longestQueryDurationMSec = 0;
    private long m_longestTransactionDurationMSec = 0;
    private boolean m_lastTransStatus = false;
    private boolean m_isMultiTrans = false;
    private String m_firstSqlStacktrace = null;

    private ExtendedAgentDataStore m_store;

    private static PeriodicLogger m_logger = null;
}
