package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class runs as a daemon to cancel timed-out SQL queries for a certain period.
 * Each query is cancelled at most once.
 *
 */
public class QueryTimeoutThread extends PeriodicDaemonThread {
	
	/**
	 * Zero is reserved to mean "not tracked"; startSelect never hands it out and sqlFinished
	 * ignores it, so callers can always pass the returned ID back.
	 */
	private static final int NO_QUERY_ID = 0;
	
	/**
	 * Lazily creates the one shared tracker; the method is synchronized so two first callers
	 * cannot each build a separate instance.
	 */
	public static synchronized QueryTimeoutThread getInstance() {
		if (m_singleton == null) {
			m_singleton = new QueryTimeoutThread("QueryTimeoutThread");
		}
		return m_singleton;
	}
	
	/**
	 * Holds the data of one tracked query.
	 *
	 */
	private static class QueryData {
		private int m_id;
		private String m_sql;
		private String m_params;
		private long m_startTime;
		private long m_cancelTime;
		private PreparedStatement m_statement;

		public QueryData(int p_id, long p_startTime, long p_timeToDie, String p_sql, 
						 String p_params, PreparedStatement p_statement) {
			m_id = p_id;
			m_sql = p_sql;
			m_params = p_params;
			m_startTime = p_startTime;
			m_cancelTime = p_timeToDie;
			m_statement = p_statement;
		}

		/**
		 * Equality and hashCode use only the ID, so a HashSet of QueryData holds at most one entry
		 * per ID whatever its other fields hold.
		 */
		@Override
		public boolean equals(Object p_other) {
			if (p_other != null && p_other instanceof QueryData) {
				return m_id == ((QueryData) p_other).getId();
			}
			return false;
		}

		public int getId() {
			return m_id;
		}

		/**
		 * Before cancelling this is the timeout given; after setCancelled it is the real time from
		 * start to cancel, e.g. a 30 s timeout seen at the next 10 s pass gives up to about 40000
		 * ms.
		 */
		public long getDuration() {
			return m_cancelTime - m_startTime;
		}

		public long getTimeToDie() {
			return m_cancelTime;
		}

		/**
		 * Dropping the statement lets it be collected while this record stays in the
		 * recent-cancelled list, and moves the end time to the moment of cancelling.
		 */
		public void setCancelled() {
			m_statement = null;
			m_cancelTime = System.currentTimeMillis();
		}

		public PreparedStatement getStatement() {
			return m_statement;
		}

		public String getSql() {
			return m_sql;
		}

		public String getParameters() {
			return m_params;
		}

		@Override
		public int hashCode() {
			return m_id;
		}
	}

	private QueryTimeoutThread(String p_threadName) {
		super(p_threadName);
	}

	/**
	 * Add new query into the queue
	 * 
	 * @param p_selectSql SQL query
	 * @param p_paramsForDisplay query parameters
	 * @param p_timeoutInSeconds timeout in seconds after which the query should be timed-out (-1 means no timeout)
	 * @param p_statement {@link PreparedStatement} in which the query is prepared
	 * @return identifier of the added query
	 */
	public synchronized int startSelect(String p_selectSql, String p_paramsForDisplay, int p_timeoutInSeconds, 
									   	 PreparedStatement p_statement) {
		// Any negative timeout means "no timeout" and the query is not tracked.
		if (p_timeoutInSeconds == -1 || p_timeoutInSeconds < 0) {
			return NO_QUERY_ID;
		}
		long l_now = System.currentTimeMillis();
		// The counter may wrap past Integer.MAX_VALUE into negative IDs; those are still valid,
		// only zero is skipped.
		int l_id = m_nextQueryId++;
		// if there is overflow, skip the next value
		if (m_nextQueryId == NO_QUERY_ID) {
			m_nextQueryId++;
		}
		// The cast to long comes before the multiply so large second counts do not overflow int;
		// 30 s started at t gives t + 30000.
		long l_timeToDie = l_now + ((long)p_timeoutInSeconds)*1000L;
		QueryData l_data = new QueryData(l_id, l_now, l_timeToDie, p_selectSql, p_paramsForDisplay, p_statement); 
		if (m_queriesById.put(l_id, l_data) != null) { 
			// never happens, just for safety, as previous values should be already cancelled (try to clean it)
			XSSLog.log(34, "QueryTimeoutThread:67", "Internal error: Query ID reused (2) " + l_id 
					   + " size of stored queries " + m_queriesById.size());
		}
		// Queries with the same cancel millisecond share one set under a single key of the sorted
		// map.
		Set<QueryData> l_brothersInDeath = m_sortedQueries.get(l_timeToDie);
		if (l_brothersInDeath == null) {
			// first query with this time to die
			l_brothersInDeath = new HashSet<QueryData>();
			m_sortedQueries.put(l_timeToDie, l_brothersInDeath);
		}
		if (!l_brothersInDeath.add(l_data)) {
			// never happens, just for safety, as previous values should be already cancelled (try to clean it)
			XSSLog.log(34, "QueryTimeoutThread:67", "Internal error: Query ID reused " + l_id 
					   + " size of stored queries " + l_brothersInDeath.size() + " and " + m_queriesById.size());			
		}
		// This counts every query ever tracked, for the statistics, and is never decreased.
		m_cancellableQueries++;
		return l_id;
		
	}
	
	/**
	 * If idle timeout should be processed, only SELECT
	 * queries should be tracked.
	 * 
	 * @param p_sql SQL queries
	 * @param p_paramsForDisplay query parameters
	 * @param p_timeoutInSeconds maximal duration of the query
	 * @param p_statement {@link PreparedStatement} in which the query should be prepared
	 * @return ID of the tracked query
	 */
	public int startSql(String p_sql, String p_paramsForDisplay, int p_timeoutInSeconds, PreparedStatement p_statement) {
		// Only -1 returns early here; other negative values reach startSelect, which also declines
		// them.
		if (p_timeoutInSeconds == -1) {
			return 0;
		}
		String l_begin = p_sql.trim();
		// Shortening is only for speed; a string of exactly 7 characters is kept whole, and
		// startsWith still checks only the first six.
		if (l_begin.length() > 7) {
			l_begin = l_begin.substring(0, 6); // length of SELECT, just to be efficient
		}
		if (l_begin.toUpperCase().startsWith("SELECT")) {
			return startSelect(p_sql, p_paramsForDisplay, p_timeoutInSeconds, p_statement);
		}
		return NO_QUERY_ID;
	}

	/**
	 * The query ID in input has finished 
	 * successfully or unsuccessfully. It should be removed and should not be timed-out.
	 * 
	 * @param p_id ID of the query which has finished
	 * @throws SQLException raised only as a consistency check
	 */
	public synchronized void sqlFinished(int p_id) throws SQLException {
		// Returns quietly for untracked queries and for IDs already removed by cancelling, since
		// the lookup then finds nothing.
		if (p_id == NO_QUERY_ID) {
			return;
		}
		QueryData l_data = m_queriesById.get(p_id);
		if (l_data != null) {
			Set<QueryData> l_brothersInDeath = m_sortedQueries.get(l_data.getTimeToDie());
			if (l_brothersInDeath == null) {
				// never happens, just for safety, as previous values should be already cancelled (try to clean it)
				throw new SQLException("Query ID = " + p_id + " was not found in timeout list (4)"); 
			}	
			if (!l_brothersInDeath.remove(l_data)) {
				// never happens, just for safety, as previous values should be already cancelled (try to clean it)
				throw new SQLException("Query ID = " + p_id + " was not found in timeout list"); 			
			}
			// Empty sets are dropped so the first key of the sorted map always has a query for the
			// cancel loop.
			if (l_brothersInDeath.isEmpty()) {
				m_sortedQueries.remove(l_data.getTimeToDie());
			}
			if (m_queriesById.remove(p_id) == null) {
				// never happens, just for safety, as previous values should be already cancelled (try to clean it)
				throw new SQLException("Query ID = " + p_id + " was not found in timeout list (2)"); 
			}
		}
	}

	/**
	 * Return statistics about idle timed out queries.
	 * It reads last {@link #m_maxLastStored} terminated queries.
	 * 
	 * @param p_languageCode language of the translated labels
	 * @return all data about idle queries
	 */
	public synchronized String getHtmlSafeStatistics(String p_languageCode) {
		StringBuilder l_builder = new StringBuilder();
		l_builder.append(ServletUtil.makeHtmlSafe(InternalAdminUtil.translateAdminString(p_languageCode, "XM_LABEL_QUERYTIMEOUT_MAIN",
																					     new String[] {Integer.toString(m_cancelledCount), 
																					   	  			   Long.toString(m_cancellableQueries),
																					   	  			   InternalAdminUtil.formatDuration(p_languageCode, System.currentTimeMillis()-m_globalStart),
																					   	  			   Integer.toString(m_queriesById.size())})));
		l_builder.append("\n");
		for(QueryData l_data : m_lastCancelledQueries) {
			l_builder.append(ServletUtil.makeHtmlSafe(InternalAdminUtil.translateAdminString(p_languageCode, "XM_LABEL_QUERYTIMEOUT_DURATION", 
																							  Long.toString(l_data.getDuration()))));
			l_builder.append("\n");
			l_builder.append(ServletUtil.makeHtmlSafe(l_data.getSql()));
			l_builder.append("\n");
			l_builder.append(ServletUtil.makeHtmlSafe(l_data.getParameters()));					
			l_builder.append("\n");
			l_builder.append("\n");
		}
		return l_builder.toString();
	}
	
	/**
	 * @see com.bridelin.util.PeriodicDaemonThread#getInitialPeriodicRunIntervalMillis()
	 */
	@Override
	protected long getInitialPeriodicRunIntervalMillis() {
		// The pass interval limits precision: a query may run up to this long past its timeout
		// before it is cancelled.
		return RuntimeProperties.getInstance().getLongValue("QueryTimeoutThread.runIntervalMillis", 10000L);
	}

	/**
	 * @see com.bridelin.util.PeriodicDaemonThread#logError(java.lang.String, java.lang.String)
	 */
	@Override
	protected void logError(String p_strLoc, String p_strMsg) {
		XSSLog.log(34, p_strLoc, p_strMsg);
	}

	/**
	 * @see com.bridelin.util.PeriodicDaemonThread#logError(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
		XSSLog.logException(34, p_strLoc, p_strMsg, p_e);
	}

	/**
	 * @see com.bridelin.util.PeriodicDaemonThread#logInfo(java.lang.String, java.lang.String)
	 */
	@Override
	protected void logInfo(String p_strLoc, String p_strMsg) {
		if (XSSLog.m_bInfo) {
			XSSLog.log(33, p_strLoc,p_strMsg);
		}
	}

	/**
	 * @see com.bridelin.util.PeriodicDaemonThread#logTrace(java.lang.String, java.lang.String)
	 */
	@Override
	protected void logTrace(String p_strLoc, String p_strMsg) {
		if (XSSLog.m_bSqlReqTrace) {
			XSSLog.log(32, p_strLoc,p_strMsg);
		}
				
	}
	

	/**
	 * @see com.bridelin.util.PeriodicDaemonThread#performAction()
	 */
	@Override
	protected void performAction() {
		checkTimedOutQueries();
	}
	
	/**
	 * Timeout all timed-out queries.
	 */
	private synchronized void checkTimedOutQueries() {
		long l_now = System.currentTimeMillis();
		boolean l_continueCancelling = true;
		long l_previousTime = 0;
		while (l_continueCancelling && !m_sortedQueries.isEmpty() && isRunning()) {
			Set<QueryData> l_brothersInDeath = m_sortedQueries.get(m_sortedQueries.firstKey());
			// An empty set would stop progress, so it is dropped and the loop moves on to the next
			// key.
			if(l_brothersInDeath.isEmpty()) {
				XSSLog.log(34, "QueryTimeoutThread:293", "Internal error, empty tomb found");
				m_sortedQueries.remove(m_sortedQueries.firstKey());
				continue;
			}
			QueryData l_data = l_brothersInDeath.iterator().next();
			if(l_data != null && l_data.getTimeToDie() < l_now) {
				// Times come from the sorted map in rising order; a fall would mean the map and
				// the records disagree.
				if (l_previousTime != 0 && l_previousTime > l_data.getTimeToDie()) {
					XSSLog.log(34, "QueryTimeoutThread:232", "Internal error, wrongly sorted data " + Long.toString(l_previousTime) + " "
								+ Long.toString(l_data.getTimeToDie()));
				}
				l_previousTime = l_data.getTimeToDie();
				l_brothersInDeath.remove(l_data);
				if (l_brothersInDeath.isEmpty()) {
					m_sortedQueries.remove(l_data.getTimeToDie());
				}
				// The query leaves both maps before it is cancelled, so a later sqlFinished for it
				// does nothing.
				m_queriesById.remove(l_data.getId());
				m_cancelledCount++;
				cancelStatement(l_data.getStatement());
				// Must follow cancelStatement, because setCancelled clears the statement that is
				// being cancelled.
				l_data.setCancelled();
				if (XSSLog.m_bAdminTrace) {
					XSSLog.log(35, "QueryTimeoutThread:321", "Terminated timed-out query " + l_data.getSql()
							   + ". Query duration was " + l_data.getDuration());					
				}
				m_lastCancelledQueries.addLast(l_data);
				// clean queries if there are too many deads
				while(m_lastCancelledQueries.size() > m_maxLastStored) {
					m_lastCancelledQueries.removeFirst();
				}
				l_continueCancelling = true;						
			} else {
				l_continueCancelling = false;
			}
		}
	}

	private static void cancelStatement(PreparedStatement p_statement) {
		try {
			// A failed cancel is logged and not rethrown, so the remaining due queries are still
			// processed.
			p_statement.cancel();
		} catch (SQLException e) {
			XSSLog.logException(34, "QueryTimeoutThread:262", e);
		} 
	}

	private int m_nextQueryId = NO_QUERY_ID+1;
	private long m_globalStart = System.currentTimeMillis();
	private int m_cancelledCount = 0;
	private long m_cancellableQueries = 0;
	private int m_maxLastStored = RuntimeProperties.getInstance().getIntegerValue("QueryTimeoutThread.recentCancelledCount", 5); 
	private SortedMap<Long, Set<QueryData>> m_sortedQueries = new TreeMap<Long, Set<QueryData>>();
	private Map<Integer, QueryData> m_queriesById = new HashMap<Integer, QueryData>();
	private LinkedList<QueryData> m_lastCancelledQueries = new LinkedList<QueryData>();
	private static QueryTimeoutThread m_singleton = null;
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/QueryTimeoutThread.java#5 $");
	}
	
}
