package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.TimedWaitDbLocker.LOCK_STATE;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles SQL writing and testing responses (e.g. exception test) for TimedWaitDbLocker class.
 */
public abstract class TimedWaitDbLockerSql
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/TimedWaitDbLockerSql.java#5 $");
	}


	public TimedWaitDbLockerSql() {}

	/**
	 * Tries to lock the row containing p_lockValue in p_table.p_lockColumn without waiting.
	 * If the row is already locked by someone else, the thread sleeps for p_waitMilisecs
	 * before the state is returned to the caller.
	 *
	 * @param p_table          Database table to lock row in
	 * @param p_lockColumn     Column containing lock value
	 * @param p_lockValue      Value to search for in lock column in order to lock a row
	 * @param p_waitMilisecs   Number of miliseconds to wait for locked row
	 * @param p_dbCon          Db connection to use during locking of row
	 * @return LOCKED if row was locked, ALREADY_LOCKED if row was locked by other thread,
	 * 		   ROW_EMPTY if no row was found.
	 * @throws InternalException If database operation failed
	 */
	public LOCK_STATE lockDBRowWithTimeout(SqlTable p_table, Column p_lockColumn, Object p_lockValue,
			long p_waitMilisecs, JDBCConnection p_dbCon) throws InternalException
	{
		LOCK_STATE l_state = null;

		// A NOWAIT attempt never blocks, so any waiting happens only in the sleep below and only
		// when another connection holds the row; LOCKED and ROW_EMPTY return at once.
		l_state = lockDBRowNoWait(p_table, p_lockColumn, p_lockValue, p_dbCon);

		if   (l_state == LOCK_STATE.ALREADY_LOCKED)	// someone else has locked row
		{
			try
			{
				// After the sleep the state is still ALREADY_LOCKED; this method makes one attempt
				// and never retries, so the caller decides whether to try again.
				Thread.sleep(p_waitMilisecs);
			}
			catch   (InterruptedException l_e)
			{
				// An interrupt only shortens the wait and is logged; the interrupt flag is not
				// restored and ALREADY_LOCKED is still returned.
				if   (XSSLog.m_bInfo)
				{
					XSSLog.log(1, "TimedWaitDbLockerSql:56",
							   "Timed lock interrupted: " + l_e.getMessage());
				}
			}
		}

		return l_state;
	}

	/**
	 * Executes query for given table row on given column containing given lock value.
	 *
	 * @return ALREADY_LOCKED If row is already locked by someone else<br/>
	 * 		   ROW_EMPTY If no row is found for given table and lock column<br/>
	 * 		   LOCKED If row was successfully locked with given lock value in given column
	 * @throws InternalException if database operation failed
	 */
	public LOCK_STATE lockDBRowNoWait(SqlTable p_table, Column p_lockColumn, Object p_lockValue,
			JDBCConnection p_dbCon) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			try
			{
				// The statement has exactly one parameter, the lock value at index 1, which
				// setLockValueParameter fills.
				l_stmt = p_dbCon.prepareStatement(getNoWaitLockingSql(p_table.getName(), p_lockColumn, p_dbCon));

				setLockValueParameter(l_stmt, p_lockColumn, p_lockValue);

				l_rset = l_stmt.executeQuery();

				// The selected row stays locked by this connection until its transaction ends;
				// closing the result set below does not release it.
				if   (l_rset.next())
				{
					// row locked
					return LOCK_STATE.LOCKED;
				}
				else
				{
					return LOCK_STATE.ROW_EMPTY; // no row with the lock value
				}
			}
			finally
			{
				if   (l_rset != null)
				{
					l_rset.close();
					l_rset = null;

				}

				if   (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch   (SQLException l_sqe)
		{
			// Walks the cause chain because the driver may wrap the lock-conflict error; the seen
			// set stops the loop if a cause chain points back to an earlier exception.
			Set<Throwable> l_causes = new HashSet<Throwable>();
			Throwable l_cause = l_sqe;

			do
			{
				// Only SQLException links are tested; any other cause is skipped but still
				// followed to its own cause.
				if   (l_cause instanceof SQLException && isAlreadyLocked( (SQLException)l_cause))
				{
					// row is locked by another connection
					return LOCK_STATE.ALREADY_LOCKED;
				}

				l_causes.add(l_cause);
				l_cause = l_cause.getCause();
			}
			while   (!l_causes.contains(l_cause) && l_cause != null);

			// Any SQL failure that is not a lock conflict surfaces as an InternalException,
			// wrapping the outermost exception.
			throw new InternalException("TimedWaitDbLockerSql:56", l_sqe);
		}
	}

	/**
	 * Sets lock value parameter for prepared statement. Depending upon column type
	 * (utf8 or non utf8 string column) {@link PreparedStatement#setString(int, String)}
	 * or {@link JDBCPreparedStatement#setUTF8String(int, String)} is used.
	 *
	 * @param p_stmt            Prepared statement to set lock value
	 * @param p_lockColumn      Column containing lock value
	 * @param p_lockValue       Value which should be set
	 * @throws SQLException if lock value couldn't be set for statement
	 * @throws InternalException if lock value type is not supported
	 */
	protected void setLockValueParameter(PreparedStatement p_stmt, Column p_lockColumn, Object p_lockValue)
			throws SQLException, InternalException
	{
		if   (p_lockValue instanceof String)
		{
			// UTF8 string columns need the driver-specific setter so the bound type matches the
			// placeholder built by getVarcharStmtParam; the cast assumes the statement came from
			// JDBCConnection.
			if   (p_lockColumn instanceof StringColumn && ((StringColumn)p_lockColumn).isUTF8())
			{
				( (JDBCPreparedStatement) p_stmt).setUTF8String(1, (String)p_lockValue);
			}
			else
			{
				p_stmt.setString(1, (String)p_lockValue);
			}
		}
		else if   (p_lockValue instanceof Integer)
		{
			p_stmt.setInt(1, (Integer)p_lockValue);
		}
		else
		{
			// Only String and Integer lock values are accepted; a null value reaches getClass()
			// here and throws NullPointerException.
			throw new InternalException("Unsupported lock value type: " + p_lockValue.getClass().getName());
		}
	}

	/**
	 * Returns whether given exception signals that row is already locked.
	 *
	 * @param p_sqe     SQL exception which signals lock row nowait failing.
	 * @return true if it signals row already locked, false otherwise.
	 */
	protected abstract boolean isAlreadyLocked(SQLException p_sqe);

	/**
	 * Returns sql query to be executed during lockDBRowNoWait method.
	 *
	 * @param p_tableName Table containing row to lock
	 * @param p_lockColumn Column to lock
	 * @param p_dbCon Database connection to be used
	 * @return sql query to be executed
	 * @throws SQLException if the statement parameter can't be determined
	 */
	protected String getNoWaitLockingSql(String p_tableName, Column p_lockColumn, JDBCConnection p_dbCon)
			throws SQLException
	{
		StringBuilder l_sql = new StringBuilder();

		l_sql.append("SELECT ");
		l_sql.append(p_lockColumn.getName());
		l_sql.append(" FROM ");
		l_sql.append(p_tableName);
		l_sql.append(" WHERE ");
		l_sql.append(p_lockColumn.getName());
		l_sql.append(" = ");
		// statement parameter matching the column specification (e.g. UTF8 columns)
		l_sql.append(p_dbCon.getVarcharStmtParam(p_lockColumn));
		// FOR UPDATE NOWAIT makes the database fail at once on a held row instead of blocking;
		// isAlreadyLocked must recognise that failure for each database.
		l_sql.append(" FOR UPDATE NOWAIT");

		return l_sql.toString();
    }
}
