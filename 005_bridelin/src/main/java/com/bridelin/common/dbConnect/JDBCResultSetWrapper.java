/*
 * Wraps a JDBCResultSet together with the Statement that produced it, so callers see
 * InternalException instead of SQLException. Each reader method passes straight to the result set.
 * Every SQLException goes through makeInternalExceptionFromSqlException, which adds the
 * statement's SQL and parameters when it can and may also send a deadlock debug report. The
 * connection is held only for that report. close() releases the result set and its statement, but
 * not the connection.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.SqlExceptionWithParameters;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.util.DeadlockLogger;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
  * This class cleanly wraps the result set at the end of
  * it's life.  All methods catch SQLException and rethrow
  * as InternalException.
  * 
  */
public class JDBCResultSetWrapper
{
	static
	{
		//SVN $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCResultSetWrapper.java#15 $
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCResultSetWrapper.java#15 $");		
	}
	
	protected JDBCResultSet m_rset;
	protected Statement m_stmt;
	/**
	 * Never used to run queries here; it is only handed to DeadlockLogger when a call fails.
	 */
	protected JDBCConnection m_connection;
	
	/**
	 * Stores the references as given, with no null checks, so a null result set only fails on the
	 * first call.
	 */
	public JDBCResultSetWrapper(Statement p_stmt, JDBCResultSet p_rset, JDBCConnection p_connection)
	{
		m_stmt=p_stmt;
		m_rset=p_rset;
		m_connection = p_connection;
	}
	
	/**
	 * Returns false once the rows are used up; the getters read from the row this leaves the
	 * cursor on.
	 */
	public boolean next() throws InternalException
	{
		try
		{
			return m_rset.next();
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:next", l_se);
		}
	}
	
	/**
	 * The result set is closed before the statement that produced it; the connection stays open
	 * for other work.
	 */
	public void close() throws InternalException
	{
		try
		{
			m_rset.close();
			m_stmt.close();
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:close", l_se);
		}
	}
	
	public String getString(int columnIndex) throws InternalException
	{
		try
		{
			return m_rset.getString(columnIndex);
		}
		catch (SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getString1", l_se);
		}
	}
	
	public String getString(String columnName) throws InternalException
	{
		try
		{
			return m_rset.getString(columnName);
		}
		catch (SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getString2", l_se);
		}
	}
	
	/**
	 * Follows JDBC: an SQL NULL comes back as 0, so call wasNull() afterwards to tell NULL from a
	 * stored zero.
	 */
	public int getInt(int columnIndex) throws InternalException
	{
		try
		{
			return m_rset.getInt(columnIndex);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getInt1", l_se);
		}
	}
	
	public int getInt(String columnName) throws InternalException
	{
		try
		{
			return m_rset.getInt(columnName);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getInt2", l_se);
		}
	}

	public long getLong(int columnIndex) throws InternalException
	{
		try
		{
			return m_rset.getLong(columnIndex);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getLong1", l_se);
		}
	}
	
	public long getLong(String columnName) throws InternalException
	{
		try
		{
			return m_rset.getLong(columnName);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getLong2", l_se);
		}
	}
	/**
		@param columnIndex	the column index
		@return			big decimal
	*/
	public BigDecimal getBigDecimal(int columnIndex) throws InternalException
	{
		try
		{
			return m_rset.getBigDecimal(columnIndex);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getBigDecimal1", l_se);
		}
	}

	/**
		@param columnName	the column name
		@return			big decimal
	*/
	public BigDecimal getBigDecimal(String columnName) throws InternalException
	{
		try
		{
			return m_rset.getBigDecimal(columnName);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getBigDecimal2", l_se);
		}
	}

	/**
	 * An SQL NULL reads as false here, so again only wasNull() can tell it apart from a stored
	 * false.
	 */
	public boolean getBoolean(int columnIndex) throws InternalException
	{
		try
		{
			return m_rset.getBoolean(columnIndex);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getBoolean1", l_se);
		}
	}

	public boolean getBoolean(String columnName) throws InternalException
	{
		try
		{
			return m_rset.getBoolean(columnName);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getBoolean2", l_se);
		}
	}

	public Timestamp getTimestamp(int columnIndex) throws InternalException
	{
		try
		{
			return m_rset.getTimestamp(columnIndex);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getTimestamp1", l_se);
		}
	}
	
	public Timestamp getTimestamp(String columnName) throws InternalException
	{
		try
		{
			return m_rset.getTimestamp(columnName);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getTimestamp2", l_se);
		}
	}
	
	/**
	 * Reports on the column read most recently by any getter, so it must be called right after
	 * that getter.
	 */
	public boolean wasNull() throws InternalException
	{
		try
		{
			return m_rset.wasNull();
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:wasNull", l_se);
		}
	}

   public byte[] getBytes(int columnIndex) throws InternalException
   {
   		try
		{
			// Unlike the primitive getters, an SQL NULL here comes back as a null array.
			return m_rset.getBytes(columnIndex);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getBytes1", l_se);
		}
   }

   public byte[] getBytes(String columnName) throws InternalException
   {
   		try
		{
			return m_rset.getBytes(columnName);
		}
		catch(SQLException l_se)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getBytes2", l_se);
		}
   }
	//takes the content out of a blob given in the result set
	public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws InternalException
	{
		try
		{
			// Builds the storage in JDBCResultSet; the DBBinaryObjectStorage type reports that it
			// always exists and ignores delete().
			return m_rset.getDBBinaryObjectStorage(columnIndex);
		}
		catch(SQLException l_sqe)
		{
			throw makeInternalExceptionFromSqlException("JDBCResultSetWrapper:getDBBinaryObjectStorage", l_sqe) ;
		}
	}

       /**
        * The location string tells the failing call apart, e.g. getInt("AMOUNT") failing gives
        * location "JDBCResultSetWrapper:getInt2". The original SQLException is kept either
        * directly or inside the wrapper.
        */
       private InternalException makeInternalExceptionFromSqlException(String p_location, SQLException p_exception)
       {
		Exception l_ex = p_exception;
			
           // Only a JDBCPreparedStatement gives the SQL text and bound parameters, so for a plain
           // Statement the bare SQLException becomes the cause.
           if (m_stmt instanceof JDBCPreparedStatement)
           {
               l_ex = new SqlExceptionWithParameters(p_exception, ((JDBCPreparedStatement)m_stmt).getSql(), ((JDBCPreparedStatement)m_stmt).getParamsAsString());
           }
	   // The debug report is optional, and an SQLException while writing it is only logged. This
	   // way the caller still gets the exception for the original failure.
	   if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
	   {
		   try
		   {
			   DeadlockLogger.resultSetOperationEndedWithError(p_location, m_connection, p_exception);
		   }
		   catch(SQLException e)
		   {
			   XSSLog.log(34, "JDBCResultSetWrapper:208", "Error printing the deadlock log. " + e.toString());
		   }

	   }

           // Returned, not thrown, so each caller writes "throw" and the compiler sees that every
           // path ends.
           return new InternalException(p_location, l_ex);
       }
}
