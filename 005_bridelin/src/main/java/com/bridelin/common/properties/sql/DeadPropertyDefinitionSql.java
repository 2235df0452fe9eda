/*
 * Builds and runs the JDBC statements that read and change rows of XY_PROPERTY_DEFINITIONS, and
 * two presence checks against the property value tables. Every public method takes the caller's
 * JDBCConnection. Each one either returns a JDBCResultSetWrapper over a still-open statement and
 * result set, or returns nothing after an insert, update or delete. Flags are stored as 'Y'/'N'
 * strings through setBoolean, and the query methods filter on those same letters. Any SQLException
 * is wrapped in an InternalException carrying a fixed tag string, and the class holds no state
 * beyond constant SQL.
 */
package com.bridelin.common.properties.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DeadPropertyDefinitionSql
	{
	/**
	 * Registers a version identifier string with ClassVersionCache once, when the class is loaded.
	 */
	static
		{
		com.bridelin.common.api.ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/sql/DeadPropertyDefinitionSql.java#14 $" );	
		}

	/**
	 * Shared column list for every definition lookup, fifteen columns in this order. It ends with
	 * a space after the table name so callers can append a WHERE clause directly. Readers of the
	 * wrappers from findFromName, findFromID, search and getAllIndexedProperties see the columns
	 * in this order.
	 */
	private static final String SELECT_SQL = "SELECT ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, "+
								"IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, "+
								"COLUMN_INDEX, VALIDATOR_CLASS, IS_PROTECTED, DESCRIPTION, IS_FULL_TEXT_INDEXED,IS_DERIVED "+
								"FROM XY_PROPERTY_DEFINITIONS ";

    
	/**
	 * Looks up definitions by namespace id and exact property name. The name is bound through
	 * setUTF8String, which needs the prepared statement to be a JDBCPreparedStatement. Otherwise
	 * the cast throws ClassCastException, which is not caught here.
	 */
	public JDBCResultSetWrapper findFromName( JDBCConnection p_dbcon,
        int p_namespaceID, String p_propertyName ) throws InternalException
		{
	    PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
            {
            String l_sql = SELECT_SQL + "WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ? ";

            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setInt(1, p_namespaceID);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_propertyName );
            l_rset = l_stmt.executeQuery();
            // On success the statement and result set pass open into the wrapper, and nothing in
            // this method closes them.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            // Cleanup runs only on failure: the result set is closed before its statement. An
            // error while closing is swallowed, so the caller receives the original SQLException
            // as the cause.
            try
                {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                }
            catch (SQLException l_sqe2){}
            throw new InternalException( "DeadPropertyDefinitionSql:67", l_sqe );
            }            
		}

	/**
	 * Fetches definitions whose ID equals the given value, with the same open-on-success,
	 * close-on-failure handling as findFromName.
	 */
	public JDBCResultSetWrapper findFromID( JDBCConnection p_dbcon,
        int p_definitionID) throws InternalException
        {
	    PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
            {
            l_stmt = p_dbcon.prepareStatement(SELECT_SQL+
										"WHERE ID = ?");
            l_stmt.setInt(1, p_definitionID);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            try
                {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                }
            catch (SQLException l_sqe2){}
            throw new InternalException( "DeadPropertyDefinitionSql:67", l_sqe );
            }
        }


	/**
	 * Builds the WHERE clause from optional filters. p_name and p_namespace must be non-null,
	 * since equals is called on both before anything else.
	 */
	public JDBCResultSetWrapper search( JDBCConnection p_dbcon,
	    String p_name, String p_namespace,
		boolean p_nameHasWildCards, boolean p_namespaceHasWildCards,
		boolean p_checkReadable, boolean p_checkWriteable) throws InternalException
		{
		PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
            {
            StringBuffer l_sql = new StringBuffer(SELECT_SQL);

            // Only the exact string "%" turns a filter off. A value such as "ab%" still filters,
            // using LIKE when its wildcard flag is set and = otherwise, so with the flag false the
            // % is compared literally.
            boolean l_doNameSearch = !p_name.equals("%");
            boolean l_doNamespaceSearch = !p_namespace.equals("%");

            // WHERE 1=1 lets every optional condition begin with AND whether or not an earlier one
            // was added.
            l_sql.append("WHERE 1=1 ");

            if (l_doNameSearch)
                {
                l_sql.append("AND PROPERTY_NAME ");
                if (p_nameHasWildCards)
                    l_sql.append("LIKE ? ");
                else
                    l_sql.append("= ? ");
                }
            // The readable and writeable checks append literal 'Y' tests with no placeholder, so
            // they never shift parameter positions.
            if (p_checkReadable)
                l_sql.append("AND IS_READABLE = 'Y' ");
            if (p_checkWriteable)
                l_sql.append("AND IS_WRITEABLE = 'Y' ");
            if (l_doNamespaceSearch)
                {
                // The namespace is matched by its name through a subquery on XY_NAMESPACES, not by
                // id.
                l_sql.append("AND NAMESPACE_ID IN ( ");
                l_sql.append("SELECT NAMESPACE_ID FROM XY_NAMESPACES ");
                l_sql.append("WHERE NAMESPACE_NAME ");
                if (p_namespaceHasWildCards)
                    l_sql.append("LIKE ? ) ");
                else
                    l_sql.append("= ? ) ");
                }
            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
            // Parameters are bound in the order their placeholders were appended: name first, then
            // namespace. For example, p_name "%", p_namespace "ns%", namespace wildcards on and
            // p_checkReadable true give "... WHERE 1=1 AND IS_READABLE = 'Y' AND NAMESPACE_ID IN (
            // SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ) ", with "ns%"
            // bound at index 1.
            int i=1;
            if (l_doNameSearch)
                ((JDBCPreparedStatement)l_stmt).setUTF8String(i++,p_name );
            if (l_doNamespaceSearch)
                ((JDBCPreparedStatement)l_stmt).setUTF8String(i++,p_namespace );
                
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            try
                {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                }
            catch (SQLException l_sqe2){}
            throw new InternalException( "DeadPropertyDefinitionSql:126", l_sqe );
            }
		}

	/**
	 * Inserts one definition row with the ID chosen by the caller, which is neither generated nor
	 * checked here. VALIDATOR_CLASS is not in the column list, so no validator is written at
	 * insert time; setPropertyDefinitionValidator writes that column.
	 */
	public void create(
		JDBCConnection p_dbcon, int p_definitionID, int p_namespaceID, String p_propertyName,
		int p_datatype, boolean p_isVersioned, boolean p_isReadable, boolean p_isWriteable,
		boolean p_caseSensitive, boolean p_isIndexed, boolean p_isProtected, String p_description, int columnIndex, boolean isFullTextIndexed, boolean derived)
			throws InternalException
		{
	    PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_PROPERTY_DEFINITIONS "+
									"(ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, "+
									"IS_VERSIONED, IS_READABLE, IS_WRITEABLE, "+
									"CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, COLUMN_INDEX, IS_FULL_TEXT_INDEXED,IS_DERIVED) "+
									"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // A running index puts each value on the placeholder at the same position in the
                // column list, fourteen of each. That list orders IS_PROTECTED, DESCRIPTION and
                // COLUMN_INDEX differently from SELECT_SQL. A new column needs a matching position
                // in both the list and these calls.
                int i=1;
                l_stmt.setInt(i++, p_definitionID);
                l_stmt.setInt(i++, p_namespaceID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(i++,p_propertyName );
                l_stmt.setInt(i++, p_datatype);
                setBoolean(l_stmt, i++, p_isVersioned);
                setBoolean(l_stmt, i++, p_isReadable);
                setBoolean(l_stmt, i++, p_isWriteable);
                setBoolean(l_stmt, i++, p_caseSensitive);
                setBoolean(l_stmt, i++, p_isIndexed);
                setBoolean(l_stmt, i++, p_isProtected);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(i++,p_description);
                l_stmt.setInt(i++,columnIndex);
                setBoolean(l_stmt, i++, isFullTextIndexed);
                setBoolean(l_stmt, i++, derived);
                l_stmt.execute();
                }
            finally
                {
                // The finally closes the statement after success or failure. A SQLException from
                // execute or from close reaches the outer catch and becomes an InternalException,
                // so a failed close is reported even when the row was inserted.
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:130", l_sqe );
            }
		}

	/**
	 * Renames the definition with the given ID. The row count from executeUpdate is ignored, so an
	 * ID matching no row changes nothing and raises no error.
	 */
	public void setPropertyName(JDBCConnection p_dbcon, int p_definitionID,
		String p_newPropertyName) throws InternalException
		{
	    PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
									"SET PROPERTY_NAME = ? WHERE ID = ?");
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_newPropertyName);
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:130", l_sqe );
            }
		}

	/**
	 * Writes the given int into NAMESPACE_ID of the matching definition row. As in the other
	 * updates, an unmatched ID passes silently.
	 */
	public void  setPropertyNamespaceName(JDBCConnection p_dbcon, int p_definitionID,
		int p_newNamespace) throws InternalException
		{
	    PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
									"SET NAMESPACE_ID = ? WHERE ID = ?");
                l_stmt.setInt(1, p_newNamespace);
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:130", l_sqe );
            }
            
        }
    
        
    /**
     * Returns every definition whose IS_INDEXED is 'Y', the letter setBoolean writes for true; no
     * parameters are bound.
     */
    public JDBCResultSetWrapper getAllIndexedProperties(JDBCConnection p_dbcon) throws InternalException
        {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;        
        try
            {
            l_stmt = p_dbcon.prepareStatement(SELECT_SQL+ "WHERE IS_INDEXED = 'Y'");

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            try
                {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                }
            catch (SQLException l_sqe2){}
            throw new InternalException( "DeadPropertyDefinitionSql:67", l_sqe );
            }
            
        }

    /**
     * Binds the description through setUTF8String, like the property name, and ignores the updated
     * row count.
     */
    public void setPropertyDescription(JDBCConnection p_dbcon, int p_definitionID,
        String p_newDescription) throws InternalException
        {
        PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
                                    "SET DESCRIPTION = ? WHERE ID = ?");
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_newDescription );
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:285", l_sqe );
            }
        }
    
    /**
     * The flag goes through setBoolean, so the column receives 'Y' or 'N'.
     */
    public void setIsProtected(JDBCConnection p_dbcon, int p_definitionID,
        boolean p_newProtectedFlag) throws InternalException
		{
	    PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
									"SET IS_PROTECTED = ? WHERE ID = ?");
                setBoolean(l_stmt, 1, p_newProtectedFlag);
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:309", l_sqe );
            }
		}

    /**
     * Same update pattern as setIsProtected, applied to IS_DERIVED.
     */
    public void setIsDerived(JDBCConnection p_dbcon, int p_definitionID,
        boolean p_newDerivedFlag) throws InternalException
        {
        PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
                                    "SET IS_DERIVED = ? WHERE ID = ?");
                setBoolean(l_stmt, 1, p_newDerivedFlag);
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:337", l_sqe );
            }
        }
    
    /**
     * Same update pattern as setIsProtected, applied to IS_FULL_TEXT_INDEXED.
     */
    public void setIsFullTextIndexed(JDBCConnection p_dbcon, int p_definitionID,
        boolean p_isFullTextIndexed) throws InternalException
        {
        PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
                                    "SET IS_FULL_TEXT_INDEXED = ? WHERE ID = ?");
                setBoolean(l_stmt, 1, p_isFullTextIndexed);
                l_stmt.setInt(2, p_definitionID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:309", l_sqe );
            }
        }


    /**
     * Presence check: each value row referencing the definition yields the constant -1. Callers
     * therefore learn only whether, or how many, such rows exist, not their contents.
     */
    public JDBCResultSetWrapper findExistingDefinedProperties( JDBCConnection p_dbcon,
        int p_propertyDefID ) throws InternalException
        {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // The table of recorded property values depends on the pool: connections from the
        // "BRIDELIN_POOL" pool read XY_PROPERTIES, every other pool reads XYF_PROPERTIES.
        String l_filePropTable = p_dbcon.getPoolID().equals("BRIDELIN_POOL") ? "XY_PROPERTIES" : "XYF_PROPERTIES";
        try
            {
            l_stmt = p_dbcon.prepareStatement("SELECT -1 FROM " + l_filePropTable + " WHERE PROPERTY_DEFINITION_ID = ? ");
            l_stmt.setInt(1, p_propertyDefID);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            try
                {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                }
            catch (SQLException l_sqe2){}
            throw new InternalException( "DeadPropertyDefinitionSql:67", l_sqe );
            }
        }


    /**
     * Checks whether any row of the indexed value table has the given typed slot filled, whichever
     * definition wrote it.
     */
    public JDBCResultSetWrapper findExistingDefinedIndexedProperties( JDBCConnection p_dbcon,
        int p_dataType, int p_column ) throws InternalException
        {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // Pool choice follows the same rule as the plain property table: XY_INDEXED_PROPERTIES for
        // "BRIDELIN_POOL", XYF_INDEXED_PROPERTIES otherwise.
        String l_filePropTable = p_dbcon.getPoolID().equals("BRIDELIN_POOL") ? "XY_INDEXED_PROPERTIES" : "XYF_INDEXED_PROPERTIES";
        String l_column = null;
        // data type codes: 9 string, 3 long, 5 timestamp, 11 big decimal
        if (p_dataType == 9)
            l_column = "STRING" + p_column;
        else if (p_dataType == 3)
            l_column = "LONG" + p_column;
        else if (p_dataType == 5)
            l_column = "TIMESTAMP" + p_column;
        else if (p_dataType == 11)
            l_column = "BIG_DECIMAL" + p_column;
        try
            {
            // The column name is concatenated into the SQL because identifiers cannot be bound as
            // parameters. For example, p_dataType 3 with p_column 2 gives "LONG2", so the query
            // reads "SELECT -1 FROM ... WHERE LONG2 IS NOT NULL ".
            l_stmt = p_dbcon.prepareStatement("SELECT -1 FROM " + l_filePropTable + " WHERE " + l_column + " IS NOT NULL ");
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            }
        catch (SQLException l_sqe)
            {
            try
                {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                }
            catch (SQLException l_sqe2){}
            throw new InternalException( "DeadPropertyDefinitionSql:67", l_sqe );
            }
        }

      /**
       * Removes only the definition row; value rows in the property tables are not touched here. A
       * close failure is wrapped the same way as an execute failure.
       */
      public void delete( JDBCConnection p_dbcon, int p_propertyDefID ) throws InternalException
          {
          PreparedStatement l_stmt = null;
          try
              {
              try
                  {
                  l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PROPERTY_DEFINITIONS "+
                                " WHERE ID = ? ");
                  l_stmt.setInt(1, p_propertyDefID);
                  l_stmt.executeUpdate();
                  }
              finally
                  {
                  if (l_stmt != null)
                      {
                      l_stmt.close();
                      }
                  }
              }
          catch (SQLException l_sqe)
              {
              throw new InternalException( "DeadPropertyDefinitionSql:67", l_sqe );
              }
          }

    /**
     * Binds the validator class name with plain setString rather than setUTF8String. Unlike the
     * other setters, the definition id comes after the new value in the argument list.
     */
    public void setPropertyDefinitionValidator( JDBCConnection p_dbcon, String p_validatorClass, int p_propertyDefID )
          throws InternalException
        {
        PreparedStatement l_stmt = null;
        try
            {
            try
                {
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_PROPERTY_DEFINITIONS "+
                                "SET VALIDATOR_CLASS = ? WHERE ID = ? ");
                l_stmt.setString(1, p_validatorClass);
                l_stmt.setInt(2, p_propertyDefID);
                l_stmt.executeUpdate();
                }
            finally
                {
                if (l_stmt != null)
                    {
                    l_stmt.close();
                    l_stmt = null;
                    }
                }
            }
        catch (SQLException l_sqe)
            {
            throw new InternalException( "DeadPropertyDefinitionSql:130", l_sqe );
            }
        }

    /**
     * Maps true to "Y" and false to "N". Every boolean this class writes passes through here,
     * which is why search and getAllIndexedProperties compare against 'Y'.
     */
    private static void setBoolean( PreparedStatement p_stmt, int p_columnNumber, boolean p_value )
        throws SQLException
        {
        if(p_value)
            p_stmt.setString(p_columnNumber, "Y");
        else
            p_stmt.setString(p_columnNumber, "N");
        }

	}
