package com.bridelin.common.sql.postgres;

import com.bridelin.common.InternalException;
import com.bridelin.common.TimedWaitDbLocker;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PostgreSQL variant of the row locker; it only adds savepoint handling around the no-wait lock
 * and maps the lock-busy SQL state.
 */
public class TimedWaitDbLockerSql extends com.bridelin.common.sql.TimedWaitDbLockerSql {

  /**
   * One fixed name is reused on every call, so each call must release it before the next one
   * creates it again.
   */
  private static final String TIMED_WAIT_LOCKER_SAVEPOINT = "TimedWaitDbLockerSqlSavepoint";

  /**
   * Exactly the same as the parent implementation with the added
   * benefit of wrapping a savepoint around the statement execution.
   * <p>
   * This prevents the outer transaction from being aborted when 
   * PostgreSQL raises ERROR 55P03 to indicate the requested row
   * is locked.
   *
   * @see com.bridelin.common.sql.TimedWaitDbLockerSql#lockDBRowNoWait(SqlTable, Column, Object, JDBCConnection)
   */
  public TimedWaitDbLocker.LOCK_STATE lockDBRowNoWait(SqlTable p_table, Column p_column, Object p_lockValue, JDBCConnection p_dbCon)
                                                                                                    throws InternalException {
    TimedWaitDbLocker.LOCK_STATE l_state = null;
    try {
      // The savepoint must exist before the lock attempt, so a lock error can be undone without
      // aborting the caller's transaction.
      createSavepoint(TIMED_WAIT_LOCKER_SAVEPOINT, p_dbCon);
      l_state = super.lockDBRowNoWait(p_table, p_column, p_lockValue, p_dbCon);
      // On PostgreSQL a failed statement leaves the whole transaction aborted; rolling back to the
      // savepoint clears that state so the transaction stays usable.
      if( l_state == TimedWaitDbLocker.LOCK_STATE.ALREADY_LOCKED ) {
        rollbackToSavepoint(TIMED_WAIT_LOCKER_SAVEPOINT, p_dbCon);
      }
    } finally {
      // Runs on success, on ALREADY_LOCKED and on exceptions alike, so the savepoint never
      // outlives this call. If creating the savepoint failed, this release fails as well and its
      // exception replaces the first one.
      releaseSavepoint(TIMED_WAIT_LOCKER_SAVEPOINT, p_dbCon);
    }
    // Stays null only when an exception was thrown, and then it is never returned.
    return l_state;
  }

  /**
   * PostgreSQL uses SQL state 55P03 to indicate that the requested
   * row is locked.
   *
   * @see com.bridelin.common.sql.TimedWaitDbLockerSql#isAlreadyLocked(SQLException)
   */
  protected boolean isAlreadyLocked(SQLException p_sqe) {
    // The comparison is against a constant, so a null SQL state simply yields false.
    return "55P03".equals(p_sqe.getSQLState());
  }

  /**
   * Creates an in transaction savepoint.
   *
   * @param p_savepointName String
   * @param p_dbCon JDBCConnection
   * @throws InternalException
   */
  private void createSavepoint(String p_savepointName, JDBCConnection p_dbCon) throws InternalException {
    ResultSet l_rset = null;
    PreparedStatement l_stmt = null;
    try {
      try {
        // Create a save point
        l_stmt = p_dbCon.prepareStatement("SAVEPOINT "+p_savepointName);
        l_stmt.execute();
      } finally {
        // l_rset is never assigned here, so only the statement is ever closed.
        if (l_rset != null) {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch(SQLException l_se ) {
      // Any SQL failure is wrapped so callers only deal with InternalException.
      throw new InternalException("TimedWaitDbLockerSql:59", l_se);
    }
  }

  /**
   * Rollback an in transaction save point
   *
   * @param p_savepointName String
   * @param p_dbCon JDBCConnection
   * @throws InternalException
   */
  private void rollbackToSavepoint(String p_savepointName, JDBCConnection p_dbCon) throws InternalException {
    ResultSet l_rset = null;
    PreparedStatement l_stmt = null;
    try {
      try {
        // Rollback to a save point
        l_stmt = p_dbCon.prepareStatement("ROLLBACK TO SAVEPOINT "+p_savepointName);
        l_stmt.execute();
      } finally {
        if (l_rset != null) {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch(SQLException l_se ) {
      // Failures are wrapped in the same way as for creation, with a distinct message key.
      throw new InternalException("TimedWaitDbLockerSql:80", l_se);
    }
  }

  /**
   * Release an in transaction save point
   *
   * @param p_savepointName String
   * @param p_dbCon JDBCConnection
   * @throws InternalException
   */
  private void releaseSavepoint(String p_savepointName, JDBCConnection p_dbCon) throws InternalException {
    ResultSet l_rset = null;
    PreparedStatement l_stmt = null;
    try {
      try {
        // Release a save point
        l_stmt = p_dbCon.prepareStatement("RELEASE SAVEPOINT "+p_savepointName);
        l_stmt.execute();
      } finally {
        if (l_rset != null) {
          l_rset.close();
          l_rset = null;
        }
        if (l_stmt != null) {
          l_stmt.close();
          l_stmt = null;
        }
      }
    } catch(SQLException l_se ) {
      // Because this runs from a finally block, this exception can hide one raised by the lock
      // attempt.
      throw new InternalException("TimedWaitDbLockerSql:101", l_se);
    }
  }

  /**
   * Version Id. Mark version in source control.
   */
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/postgres/TimedWaitDbLockerSql.java#4 $");
  }

}
