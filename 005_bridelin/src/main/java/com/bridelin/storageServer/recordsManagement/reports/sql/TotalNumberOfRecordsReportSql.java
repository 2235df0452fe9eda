/*
 * Counts the plain files under a records-management root folder of one virtual server whose
 * document-class property holds any of three given record class IDs, and returns the open
 * single-row count result wrapped with its statement and connection.
 */
package com.bridelin.storageServer.recordsManagement.reports.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TotalNumberOfRecordsReportSql 
{
	public JDBCResultSetWrapper getTotalNumberOfRecords(JDBCConnection p_dbcon, int p_virtualServer, String p_RMRootDir, int p_docClassPropertyDefnId, int p_recordDocumentClassID, int p_emailRecordDocumentClassID, int p_physicalRecordDocumentClassID) throws InternalException 
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
	
		try 
		{
			// The path range selects everything below the root. For root "/RM" it is ["/RM/",
			// "/RM0"), and because '0' sorts right after '/', it keeps "/RM/a/b.doc" but drops
			// "/RM" itself and siblings like "/RMX". Only the property's first value (position 0)
			// is compared.
			l_stmt = p_dbcon.prepareStatement("SELECT COUNT(XF.FILE_ID) FROM  XYF_URLS XU, XYF_FILES XF, XYF_PROPERTIES XP WHERE XU.VIRTUAL_SERVER = ? AND (XU.FULL_PATH >= (? || '/') AND XU.FULL_PATH < (? || '0')) AND XU.FILE_ID = XF.FILE_ID AND XF.FILE_TYPE_CODE = 'F' AND XF.FILE_ID = XP.PROPERTY_OWNER_ID AND XP.PROPERTY_OWNER_TYPE = 0 AND XP.PROPERTY_DEFINITION_ID = ? AND (XP.NUMBER_VALUE = ? OR XP.NUMBER_VALUE = ? OR XP.NUMBER_VALUE=?) AND XP.VALUE_POSITION = 0 ");

			// Parameters 2 and 3 both take the root path, as the lower and upper bound of that
			// range.
			l_stmt.setInt(1, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_RMRootDir);
			((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_RMRootDir);
			l_stmt.setInt(4, p_docClassPropertyDefnId);
			l_stmt.setInt(5, p_recordDocumentClassID);
			l_stmt.setInt(6, p_emailRecordDocumentClassID);
			l_stmt.setInt(7, p_physicalRecordDocumentClassID);
			
			l_rset = l_stmt.executeQuery();
			return(new JDBCResultSetWrapper(l_stmt, (JDBCResultSet) l_rset, p_dbcon));
		} 
		catch (SQLException l_sqe) 
		{
			// Close errors are swallowed, so the thrown InternalException always wraps the
			// original SQLException.
			try
			{
				if(l_rset!=null)
					l_rset.close();
				if(l_stmt!=null)
					l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
			}
			
			throw new InternalException("TotalNumberOfRecordsReportSql:75",l_sqe);
		}
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/sql/TotalNumberOfRecordsReportSql.java#13 $");
	}
}
