/*
 * Stores, reads, deletes and copies per-file comments in XYF_COMMENTS, and builds a WHERE fragment
 * that matches files by their comment text. Each database method prepares its own statement on the
 * caller's connection and wraps an SQLException in an InternalException with its own code; none of
 * them commits. The two read methods return their open statement and result set inside a wrapper,
 * while the others close their statement before returning.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Vector;

public class CommentImplSql
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/CommentImplSql.java#30 $");
    }

    /**
     * The comment ID comes from the caller and is not generated here.
     */
    public void addComment(JDBCConnection p_dbcon, int p_commentID, int p_fileID, int p_authorInternalID, Timestamp p_creationDate, String p_commentText)
        throws InternalException
    {
        PreparedStatement l_stmt=null;

        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement( "INSERT INTO XYF_COMMENTS(COMMENT_ID, FILE_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT) VALUES  (?, ?, ?, ?, ?)");

                l_stmt.setInt(1, p_commentID);
                l_stmt.setInt(2, p_fileID);
                l_stmt.setInt(3, p_authorInternalID);
                l_stmt.setTimestamp(4, p_creationDate);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_commentText);
                l_stmt.execute();
            }
            finally
            {
                if(l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("CommentImplSql:75", l_sqe);
        }
    }
   
    /**
     * On success the statement stays open inside the returned wrapper; it is closed here only when
     * preparing, binding or executing throws.
     */
    public JDBCResultSetWrapper getSingleCommentOnEntry(JDBCConnection p_dbcon, int p_fileID, int p_commentID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;

        try
        {
            l_stmt = p_dbcon.prepareStatement("SELECT AUTHOR_ID, CREATION_DATE, COMMENT_TEXT FROM XYF_COMMENTS WHERE FILE_ID = ? AND COMMENT_ID = ? ");

            l_stmt.setInt(1,p_fileID);
            l_stmt.setInt(2, p_commentID);

            ResultSet l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch(SQLException l_sqe)
        {
            try
            {
                if(l_stmt!=null)
                    l_stmt.close();
            }
            catch(SQLException l_sqe2){}
            throw new InternalException("CommentImplSql:106", l_sqe);
        }
    }

    public JDBCResultSetWrapper getCommentsOnEntry(JDBCConnection p_dbcon, int p_fileID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;

        try
        {
            // Newest comments come first, and comments sharing a creation date fall back to
            // ascending COMMENT_ID, which gives them a fixed order.
            l_stmt = p_dbcon.prepareStatement("SELECT COMMENT_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT FROM XYF_COMMENTS WHERE FILE_ID = ?  ORDER BY CREATION_DATE DESC, COMMENT_ID");
            l_stmt.setInt(1,p_fileID);
            l_rset=l_stmt.executeQuery();
            return (p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset));
        }
        catch(SQLException l_sqe)
        {
            try
            {
                if(l_stmt!=null)
                    l_stmt.close();
            }
            catch(SQLException l_sqe2){}

            throw new InternalException("CommentImplSql:109" , l_sqe);
        }

    }

    public void deleteComment(JDBCConnection p_dbcon, int p_commentID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        try
        {
            try
            {
                String l_query="DELETE FROM XYF_COMMENTS "+
                    "WHERE COMMENT_ID = ? ";

                l_stmt = p_dbcon.prepareStatement(l_query);
                l_stmt.setInt(1, p_commentID);

                // Exactly one row must be removed, so an unknown ID (zero rows) fails just as more
                // than one row would. This InternalException is not an SQLException, so it passes
                // the catch unchanged after the finally block closes the statement.
                if (l_stmt.executeUpdate() !=1)
                    throw new InternalException("CommentImplSql:126" + " - Deleting one comment should delete one row in DB.");
            }
            finally
            {
                if(l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("CommentImplSql:135" , l_sqe);
        }
    }

    public void deleteAllComments(JDBCConnection p_dbcon, int p_fileID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        try
        {
            try
            {
                String l_query="DELETE FROM XYF_COMMENTS "+
                    "WHERE FILE_ID = ? ";

                l_stmt = p_dbcon.prepareStatement(l_query);
                l_stmt.setInt(1, p_fileID);

                // A file with no comments is not an error, because the affected row count is not
                // checked.
                l_stmt.execute();
            }
            finally
            {
                if(l_stmt!=null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("CommentImplSql:158" , l_sqe);
        }
    }

    /**
     * Replaces the target file's comments with copies of the source file's comments. The deletion
     * runs first and outside this method's try blocks, so its InternalException propagates before
     * any counting. When both IDs are equal, the deletion empties the source, the count comes back
     * 0 and nothing is copied.
     */
    public void copyAllComments(JDBCConnection p_dbcon, int p_fromFileID, int p_toFileID)
        throws InternalException
    {
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		int l_commentCount = 0;

		// delete any comments currently associated with the target file
		this.deleteAllComments(p_dbcon, p_toFileID);

		try
		{
			try
			{
				// find out how many comments the source file has
				l_stmt  = p_dbcon.prepareStatement("SELECT COUNT(-1) FROM XYF_COMMENTS WHERE FILE_ID=? ");

				l_stmt.setInt( 1, p_fromFileID );

				l_rset = l_stmt.executeQuery();

				// COUNT without GROUP BY returns one row, so l_commentCount stays 0 only when the
				// source file has no comments.
				if(l_rset.next())
				{
					l_commentCount = l_rset.getInt(1);
				}
			}
			finally
			{
				if(l_rset!=null)
				{
					l_rset.close();
					l_rset=null;
				}

				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("CommentImplSql:198", l_sqe);
		}

		if (l_commentCount > 0)
		{
			// get the starting comment_id for the next comment record
			int l_nextSequenceNum = SequenceGenerator.getRangeBegin("xyf_comments", l_commentCount);

			try
			{
				try
				{
					// each copied comment gets the range start plus its rank among the source comments
					String l_query = "INSERT INTO XYF_COMMENTS(COMMENT_ID, FILE_ID, AUTHOR_ID, CREATION_DATE, COMMENT_TEXT) "+
									 " SELECT COUNT(*) - 1 + ?, ?, C1.AUTHOR_ID, C1.CREATION_DATE, C1.COMMENT_TEXT "+
									 " FROM XYF_COMMENTS C1, XYF_COMMENTS C2 "+
									 " WHERE C1.COMMENT_ID >= C2.COMMENT_ID AND C1.FILE_ID = C2.FILE_ID "+
									 " AND C1.FILE_ID = ? "+
									 " GROUP BY C1.COMMENT_ID, C1.COMMENT_TEXT, C1.AUTHOR_ID, C1.CREATION_DATE, C1.FILE_ID ";

					l_stmt = p_dbcon.prepareStatement(l_query);

					l_stmt.setInt(1, l_nextSequenceNum);
					l_stmt.setInt(2, p_toFileID);
					l_stmt.setInt(3, p_fromFileID);

					l_stmt.execute();
				}
				finally
				{
					if(l_stmt!=null)
					{
						l_stmt.close();
						l_stmt = null;
					}
				}
			}
			catch(SQLException l_sqe)
			{
				throw new InternalException("CommentImplSql:243", l_sqe);
			}
		}
    }
    
    /**
     * Appends a correlated EXISTS test tying XYF_COMMENTS to the outer alias XF, so the fragment
     * only fits a query that defines XF; p_from is left untouched.
     */
    public void whereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, boolean p_isCaseSensitive)
      throws ParseException, BadRequestException
    {
        p_where.append(" EXISTS (SELECT ");

        p_where.append("XC.FILE_ID " + 
                       "FROM XYF_COMMENTS XC " +
                       "WHERE ");
        // For a case-insensitive search both the column and the bound pattern are wrapped in
        // UPPER, giving "UPPER(XC.COMMENT_TEXT)  LIKE UPPER( ? )".
        if ( !p_isCaseSensitive )
        {
          p_where.append(" UPPER(");
        }
        p_where.append("XC.COMMENT_TEXT");
        if ( !p_isCaseSensitive )
        {
          p_where.append(") ");
        }
        else
        {
          p_where.append(" ");
        }
        p_where.append(" LIKE");
        if(!p_isCaseSensitive)
        {
            p_where.append(" UPPER(");
        }
        p_where.append(" ? ");

        if(!p_isCaseSensitive)
        {
            p_where.append(")");
        }
        p_where.append(" AND XC.FILE_ID = XF.FILE_ID" + ")");
        // The value is escaped for LIKE and surrounded by "%", so it matches anywhere in the text.
        // It is appended to p_whereBinds as a one-element String array, matching the placeholder
        // just added to p_where.
        String[] l_searchString =
       {
        "%"+JDBCUtil.escapeDavLikeString(p_value)+"%"
       };
       p_whereBinds.addElement(l_searchString);
    }
}
