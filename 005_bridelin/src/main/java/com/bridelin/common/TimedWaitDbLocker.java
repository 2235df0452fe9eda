/*
 * Locks a database row, identified by a column and a string or int value, either in one immediate
 * attempt or by repeated timed attempts until a timeout passes. The public overloads differ only
 * in the value type and in where the connection comes from: a Context yields its base connection,
 * or the caller passes one. All of them end in lockDBRowInternal, which gets the dialect-specific
 * TimedWaitDbLockerSql for the connection and calls it. The lock itself, and the meaning of each
 * result, come from that SQL helper.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.sql.TimedWaitDbLockerSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.RuntimeProperties;

public class TimedWaitDbLocker
{
	/**
	 * Results of a lock attempt; this class tests only for ALREADY_LOCKED and returns RUN_DISABLED
	 * itself, while the other states come back from the SQL helper unchanged.
	 */
	public static enum LOCK_STATE { LOCKED, ROW_EMPTY, ALREADY_LOCKED, RUN_DISABLED };

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/TimedWaitDbLocker.java#5 $");
	}

	public static LOCK_STATE timedLockBaseDBRow(SqlTable p_table,
																					Column p_column,
																					String p_lockStringValue,
																					long p_timeout,
																					CleanlyStoppableThread p_thread,
																					Context p_context)
		throws InternalException, StorageServerException
	{
		// The cast requires the Context to be a ContextImpl; any other implementation throws
		// ClassCastException before any lock is tried.
		JDBCConnection l_dbCon = ((ContextImpl)p_context).getBaseDBConnection();

		return timedLockDBRow(p_table, p_column, p_lockStringValue, p_timeout, p_thread, l_dbCon);
	}


	public static LOCK_STATE timedLockDBRow(SqlTable p_table,
																					Column p_column,
																					String p_lockStringValue,
																					long p_timeout,
																					CleanlyStoppableThread p_thread,
																					JDBCConnection p_dbConn)
		throws InternalException
	{
		return lockDBRowInternal(p_table, p_column, p_lockStringValue, p_timeout, p_thread, p_dbConn);
	}
	

	public static LOCK_STATE timedLockBaseDBRow(SqlTable p_table,
																					Column p_column,
																					int p_lockIntValue,
																					long p_timeout,
																					CleanlyStoppableThread p_thread,
																					Context p_context)
		throws InternalException, StorageServerException
	{
		JDBCConnection l_dbCon = ((ContextImpl)p_context).getBaseDBConnection();

		return timedLockDBRow(p_table, p_column, p_lockIntValue, p_timeout, p_thread, l_dbCon);
	}

	public static LOCK_STATE timedLockDBRow(SqlTable p_table,
																					Column p_column,
																					int p_lockIntValue,
																					long p_timeout,
																					CleanlyStoppableThread p_thread,
																					JDBCConnection p_dbConn)
		throws InternalException
	{
		return lockDBRowInternal(p_table, p_column, p_lockIntValue, p_timeout, p_thread, p_dbConn);
	}

	private static LOCK_STATE lockDBRowInternal(SqlTable p_table,
																							Column p_column,
																							Object p_lockValue,
																							long p_timeout,
																							CleanlyStoppableThread p_thread,
																							JDBCConnection p_dbConn)
		throws InternalException
	{
		TimedWaitDbLockerSql l_sql =
			(TimedWaitDbLockerSql)p_dbConn.sqlClassLookup(TimedWaitDbLockerSql.class.getName());

		// A negative timeout is rejected with InternalException, but only after the SQL helper
		// lookup above has run.
		if (p_timeout < 0)
		{
			throw new InternalException("Received negative timeout");
		}
		// A timeout of exactly 0 means a single no-wait attempt, with no retry loop and no stop
		// check on p_thread.
		if (p_timeout == 0)
		{
			return l_sql.lockDBRowNoWait(p_table, p_column, p_lockValue, p_dbConn);
		}

		LOCK_STATE l_state = null;

		int l_maxAttemptsToLock =
			RuntimeProperties.getInstance().getIntegerValue(
				"TimedWaitDbLockerSql.maxAttemptsToLock",
				10);

		long l_minSleepTimeMs =
			RuntimeProperties.getInstance().getLongValue(
				"TimedWaitDbLockerSql.minSleepTimeMs",
				200L);

		long l_maxSleepTimeMs =
			RuntimeProperties.getInstance().getLongValue(
				"TimedWaitDbLockerSql.maxSleepTimeMs",
				1500L);

		// The configured attempt count only spreads the timeout into per-attempt waits; it does
		// not cap the number of attempts. For example, 5000 ms / 10 = 500 ms, which stays between
		// the bounds; 1000 ms gives 100, raised to 200; 60000 ms gives 6000, lowered to 1500. A
		// configured count of 0 would make this division throw ArithmeticException.
		long l_computedSleepTimeMs = p_timeout/l_maxAttemptsToLock;

		long l_sleepTimeMs =
			Math.max(l_minSleepTimeMs,
							 Math.min(l_maxSleepTimeMs,l_computedSleepTimeMs));

		long l_startTime = System.currentTimeMillis();
		long l_endTime = l_startTime;

		// The do-while makes at least one attempt. Elapsed time is checked only after an attempt
		// returns, so the total wait can pass p_timeout by about one l_sleepTimeMs.
		do
		{
			// A null thread disables this check. Otherwise the check runs before every attempt,
			// including the first, so a stopped thread gets RUN_DISABLED without touching the row.
			if (p_thread != null && !p_thread.isRunning())
			{
				return LOCK_STATE.RUN_DISABLED;
			}

			l_state =
				l_sql.lockDBRowWithTimeout(p_table, p_column, p_lockValue,
																	 l_sleepTimeMs, p_dbConn);

			l_endTime = System.currentTimeMillis();
		} while (l_state == LOCK_STATE.ALREADY_LOCKED &&
						 (l_endTime - l_startTime) <= p_timeout);

		return l_state;
	}
}
