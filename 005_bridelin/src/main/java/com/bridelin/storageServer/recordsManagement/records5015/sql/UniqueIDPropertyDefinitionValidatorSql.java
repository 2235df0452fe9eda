/*
 * Checks whether a property value is already held by a different owner, so a unique ID value can
 * be rejected. doesValueExist queries one of two property tables, chosen by p_inGlobal. It looks
 * for a row with the same definition id, the same string value at position 0 and a different owner
 * id, and returns true as soon as one such row exists. SQL errors are wrapped in
 * InternalException.
 */
package com.bridelin.storageServer.recordsManagement.records5015.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UniqueIDPropertyDefinitionValidatorSql
{
	public boolean doesValueExist (JDBCConnection p_dbcon, int p_propertyDefinitionID, int p_propertyOwnerID, String p_value, boolean p_inGlobal) throws InternalException
	{
		String l_propTableName = p_inGlobal ? "XY_PROPERTIES" : "XYF_PROPERTIES";
		try {
			// Only the table name is concatenated, and it is one of the two literals above; the
			// ids and the value go in as bind parameters.
			try (PreparedStatement l_stmt = p_dbcon.prepareStatement(
					"SELECT 'X' FROM " + l_propTableName +
					" WHERE PROPERTY_DEFINITION_ID = ? " +
					"AND SHORT_STRING_VALUE = ? " +
					"AND VALUE_POSITION = 0 " +
					"AND PROPERTY_OWNER_ID <> ? "))
			{
				l_stmt.setInt(1, p_propertyDefinitionID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_value);
				// Excluding the owner's own rows lets an owner save its current value again
				// without it counting as a duplicate.
				l_stmt.setInt(3, p_propertyOwnerID);

				try (ResultSet l_rset = l_stmt.executeQuery()) 
				{
					// Only whether a row exists matters; the selected constant is never read.
					return (l_rset.next());
				}
			}
		}
		catch(SQLException l_sqe)
			{ throw new InternalException ("UniqueIDPropertyDefinitionValidatorSql:75", l_sqe); }
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/records5015/sql/UniqueIDPropertyDefinitionValidatorSql.java#13 $");
	}
}
