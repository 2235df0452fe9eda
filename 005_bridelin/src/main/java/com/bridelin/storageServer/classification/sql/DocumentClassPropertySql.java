/*
 * Data access for the link table XY_DOC_CLASS_PROPERTIES, which ties property definitions to
 * document classes with a position and two Y/N flags. Each method takes a caller-supplied
 * JDBCConnection and prepares its own statement. The write methods close their statement before
 * returning. The read methods hand the open statement and result set to a JDBCResultSetWrapper for
 * the caller to consume. Each SQLException is rethrown as an InternalException tagged with a
 * location string.
 */
package com.bridelin.storageServer.classification.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DocumentClassPropertySql
{
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/sql/DocumentClassPropertySql.java#17 $" );
	}

	/**
	 * Returns the inserted row count from executeUpdate. The booleans are stored as "Y" or "N" in
	 * the flag columns.
	 */
	public int addDocumentClassProperty( JDBCConnection p_dbcon, int p_documentClassID, int p_propertyDefinitionID, int p_position, boolean p_mandatory, boolean p_deleteable ) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				//add query
				String l_query = "INSERT INTO XY_DOC_CLASS_PROPERTIES (DOC_CLASS_ID, PROPERTY_DEFINITION_ID, POSITION_NUMBER, MANDATORY_FLAG, DELETEABLE_FLAG) " + " VALUES (?, ?, ?, ?, ?) ";
				l_stmt = p_dbcon.prepareStatement( l_query );
				int i = 1;
				l_stmt.setInt( i++, p_documentClassID );
				l_stmt.setInt( i++, p_propertyDefinitionID );
				l_stmt.setInt( i++, p_position );
				l_stmt.setString( i++, p_mandatory ? "Y" : "N" );
				l_stmt.setString( i++, p_deleteable ? "Y" : "N" );
				return l_stmt.executeUpdate();
			}
			finally
			{
				// The inner finally closes the statement on every path, and an SQLException thrown
				// by close is also caught below and wrapped.
				if ( l_stmt != null )
				{
					l_stmt.close();
				}
			}
		}
		catch (  SQLException l_sqe )
		{
			throw new InternalException( "DocumentClassPropertySql:58", l_sqe );
		}
	}

	/**
	 * Matches the row by class ID and property definition ID and returns the affected row count,
	 * so 0 means no such pairing existed. The bind order follows the placeholders, with the two
	 * key columns last.
	 */
	public int updateDocumentClassProperty( JDBCConnection p_dbcon, int p_documentClassID, int p_propertyDefinitionID, int p_position, boolean p_mandatory, boolean p_deleteable ) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				//update query
				String l_query = "UPDATE XY_DOC_CLASS_PROPERTIES " + "SET  POSITION_NUMBER = ?, " + " MANDATORY_FLAG = ?, " + " DELETEABLE_FLAG = ? " + " WHERE DOC_CLASS_ID = ? " + " AND PROPERTY_DEFINITION_ID = ? ";

				l_stmt = p_dbcon.prepareStatement( l_query );
				int i = 1;
				l_stmt.setInt( i++, p_position );
				l_stmt.setString( i++, p_mandatory ? "Y" : "N" );
				l_stmt.setString( i++, p_deleteable ? "Y" : "N" );
				l_stmt.setInt( i++, p_documentClassID );

				l_stmt.setInt( i++, p_propertyDefinitionID );
				return l_stmt.executeUpdate();
			}
			finally
			{
				if ( l_stmt != null )
				{
					l_stmt.close();
				}
			}
		}
		catch (  SQLException l_sqe )
		{
			throw new InternalException( "DocumentClassPropertySql:92", l_sqe );
		}
	}

	/**
	 * Rows come back sorted by POSITION_NUMBER. On success the statement and result set are not
	 * closed here; they stay open inside the returned wrapper.
	 */
	public JDBCResultSetWrapper getDocumentClassProperties( JDBCConnection p_dbcon, int p_docClassID ) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			String l_query = "SELECT  PROPERTY_DEFINITION_ID, POSITION_NUMBER, MANDATORY_FLAG, DELETEABLE_FLAG " + "FROM  XY_DOC_CLASS_PROPERTIES " + " WHERE DOC_CLASS_ID = ? " + " ORDER BY POSITION_NUMBER ";

			l_stmt = p_dbcon.prepareStatement( l_query );
			int i = 1;
			l_stmt.setInt( i++, p_docClassID );
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
		}
		catch (  SQLException l_sqe )
		{
			try
			{
				// On failure both resources are closed here, and close errors are ignored so that
				// the original exception is the one thrown.
				if ( l_rset != null )
				{
					l_rset.close();
				}
				if ( l_stmt != null )
				{
					l_stmt.close();
				}
			}
			catch (  SQLException l_sqe2 )
			{}
			throw new InternalException( "DocumentClassSql:142", l_sqe );
		}
	}

	/**
	 * Removes every property link for the class in one statement; a class with no rows is not an
	 * error.
	 */
	public void clearDocumentClassProperties( JDBCConnection p_dbcon, int p_docClassID ) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				//delete properties
				String l_query = "DELETE FROM XY_DOC_CLASS_PROPERTIES " + " WHERE DOC_CLASS_ID = ? ";
				l_stmt = p_dbcon.prepareStatement( l_query );
				l_stmt.setInt( 1, p_docClassID );
				l_stmt.execute();
			}
			finally
			{
				if ( l_stmt != null )
				{
					l_stmt.close();
				}
			}
		}
		catch (  SQLException l_sqe )
		{
			throw new InternalException( "DocumentClassPropertySql:110", l_sqe );
		}
	}

	/**
	 * Selects a constant 'X' for each linking row and computes no count, so the caller decides
	 * whether the property is used by whether the wrapper yields any row.
	 */
	public JDBCResultSetWrapper isPropertyUsed( JDBCConnection p_dbcon, int p_propertyDefinitionID ) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			String l_query = "SELECT 'X' FROM " + " XY_DOC_CLASS_PROPERTIES " + " WHERE PROPERTY_DEFINITION_ID = ? ";

			l_stmt = p_dbcon.prepareStatement( l_query );
			int i = 1;
			l_stmt.setInt( i++, p_propertyDefinitionID );
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
		}
		catch (  SQLException l_sqe )
		{
			try
			{
				if ( l_rset != null )
				{
					l_rset.close();
				}
				if ( l_stmt != null )
				{
					l_stmt.close();
				}
			}
			catch (  SQLException l_sqe2 )
			{}
			throw new InternalException( "DocumentClassPropertySql:122", l_sqe );
		}
	}
}
