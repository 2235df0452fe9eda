package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.tables.XY_SEQUENCES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * SequenceGeneratorSql is a class which performs all the SQL for the Bridelin Sequence Generator.
 */
public class SequenceGeneratorSql  {

/**
 * Increments NEXT_VALUE of the given sequence in XY_SEQUENCES by p_increment,
 * reads the updated value and commits the connection.
 * 
 * @param  p_dbcon JDBCConnection
 * @param  p_seqName String sequence name
 * @param  p_increment int number of increments 
 * @return int the sequence's NEXT_VALUE after the increment
 */
	public int getSequenceValues(JDBCConnection p_dbcon, String p_seqName, int p_increment) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		try {
			try {
				// The column parameter text comes from the connection, so the placeholder form can
				// differ by database; the sequence name is always bound as a plain string.
				String l_sequenceNameColumn = p_dbcon.getVarcharStmtParam(XY_SEQUENCES.SEQUENCE_NAME);
				// Updating before reading locks the sequence row until commit, so concurrent
				// callers each receive a distinct value.
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? " +
								"WHERE SEQUENCE_NAME = " + l_sequenceNameColumn);

				// After an increment of n, the caller owns values (returned - n + 1) through
				// returned; for example, NEXT_VALUE 100 with p_increment 10 returns 110, covering
				// 101 to 110.
				l_stmt.setInt(1, p_increment);
				l_stmt.setString(2, p_seqName);
			
				l_stmt.executeUpdate();
				l_stmt.close();
				l_stmt = null;
		
		// get the new value,  
				l_stmt = p_dbcon.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES " + 
				                 	"WHERE SEQUENCE_NAME = " + l_sequenceNameColumn);
				l_stmt.setString( 1, p_seqName);
				l_rset = l_stmt.executeQuery();

				if (l_rset.next())
				{
					int l_nextValue = l_rset.getInt(1);
					// Commit happens only after a successful read; when the sequence is missing no
					// commit is made and the update, which matched no row, stays uncommitted.
					p_dbcon.commit();
					return l_nextValue;
				}else{
					throw new InternalException("SequenceGeneratorSql:10 Sequence '"+p_seqName+"' not found. ");
				}

			}finally{
				if (l_rset!=null) l_rset.close();
				if (l_stmt!=null) l_stmt.close();
			}
		}catch(SQLException l_sqe) { throw new InternalException("SequenceGeneratorSql:20", l_sqe); }
	}

	static
	{
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/SequenceGeneratorSql.java#17 $");
	}
}
