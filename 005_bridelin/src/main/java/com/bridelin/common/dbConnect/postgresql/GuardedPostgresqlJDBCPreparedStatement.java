/*
 * Prepared statement wrapper that PostgresqlJDBCConnection picks when the non-closing guard is
 * enabled; it differs from its parent only by running internalFinalize on finalization.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;

public class GuardedPostgresqlJDBCPreparedStatement extends PostgresqlJDBCPreparedStatement
	{
	public GuardedPostgresqlJDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon)
		{
		super(p_stmt, p_sql, p_dbcon);
		}

	/**
	 * The finally block makes the parent finalizer run even when internalFinalize throws.
	 */
	protected void finalize() throws Throwable
		{
		try
			{
			internalFinalize();
			} finally
			{
			super.finalize();
			}
		}

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/postgresql/GuardedPostgresqlJDBCPreparedStatement.java#2 $");
		}
	}
