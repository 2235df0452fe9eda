/*
 * Reads and appends one stored binary object kept as rows of XYF_BLOB_STORAGE. Each row holds one
 * block in DATA and, in LAST_BYTE, the offset just past that block's last byte. Both getBytes
 * methods fetch the rows whose LAST_BYTE lies in a window after the start offset and copy slices
 * of them in LAST_BYTE order. putBytes only appends, cutting its input into blocks of at most
 * BLOCK_SIZE bytes that it sends in batches to XYF_BLOB_WRITE.
 */
package com.bridelin.common.dbConnect.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.fileSystem.ByteWritingException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FirebirdBlob extends DBBinaryObjectStorage
{
	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/dbConnect/firebird/FirebirdBlob.java,v 51.1 2005/12/28 22:28:25 devuser Exp $");
	}

	/**
	 * Key shared by all rows of this object; every query and procedure call filters or writes by
	 * it.
	 */
	private int m_blobID;
	/**
	 * Offset where the next putBytes must write; it starts at 0 and only putBytes advances it.
	 */
	private int m_currentPosition;

	public FirebirdBlob(FirebirdJDBCConnection p_dbcon, int p_blobID)
	{
		m_blobID = p_blobID;
		m_dbcon = p_dbcon;
	}

	/** grab bytes from the blob and write them to the specified outputstream.
	 * p_fileStartPosition is the position within the blob to where we want to start (ie
	 * if your p_maxLength is 100 and your p_fileStartPosition is 10, then you'll end up with
	 * the 11th through the 110th bytes).
	 * return the actual number of bytes written */
	public long getBytes(long p_fileStartPosition, OutputStream p_out, long p_maxLength) throws ByteWritingException
	{
		long l_currentPosition = p_fileStartPosition;
		int l_return = 0;
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				// putBytes writes blocks of at most BLOCK_SIZE bytes, so the block holding the
				// last wanted byte ends below this upper bound.
				l_stmt = m_dbcon.prepareStatement("SELECT LAST_BYTE, DATA FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ? AND LAST_BYTE >= ? AND LAST_BYTE < ? ORDER BY BLOB_ID, LAST_BYTE");
				l_stmt.setFetchSize(10);
				l_stmt.setInt(1, m_blobID);
				l_stmt.setLong(2, p_fileStartPosition);
				l_stmt.setLong(3, p_fileStartPosition + p_maxLength + (BLOCK_SIZE * 1) + 100);
				long l_length;
				long l_srcPosition = 0;
				long l_dstRemaining = p_maxLength;
				byte[] l_bytes;
				int l_lastByte;
				l_rset = l_stmt.executeQuery();
				while (l_rset.next())
				{
					l_lastByte = l_rset.getInt(1);
					l_bytes = l_rset.getBytes(2);
					// Index of the current position inside the block, whose first byte sits at
					// LAST_BYTE minus its length. For a 100-byte block with LAST_BYTE 200 and
					// position 150, copying starts at index 50 and runs 50 bytes, unless fewer
					// bytes remain wanted.
					l_srcPosition = l_currentPosition - (l_lastByte - l_bytes.length);
					l_length = l_lastByte - l_currentPosition;
					if (l_length > l_dstRemaining) l_length = l_dstRemaining;
					p_out.write(l_bytes, (int)l_srcPosition, (int)l_length);
					l_currentPosition += l_length;
					l_dstRemaining -= l_length;
					l_return += l_length;
					if (l_dstRemaining == 0) break;
				}
			}
			finally
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			// The exception carries how many bytes reached the stream before the failure.
			throw new ByteWritingException(l_return, l_se);
		}
		catch (IOException l_ie)
		{
			throw new ByteWritingException(l_return, l_ie);
		}
		return l_return;
	}

	public long getSize() throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
            {
	            // The highest block end offset is the object's length; with no rows MAX yields SQL
	            // NULL, which getLong reads as 0.
	            l_stmt = m_dbcon.prepareStatement("SELECT MAX(LAST_BYTE) FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?");
				l_stmt.setInt(1, m_blobID);
				l_rset = l_stmt.executeQuery();
				if (l_rset.next()) return l_rset.getLong(1);
			}
			finally
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
        }
        catch (SQLException l_sqe)
        {
        	throw new InternalException("FirebirdBlob:152", l_sqe);
        }
		return 0;
	}

	/** get bytes - up to p_maxLength bytes starting from p_fileStartPosition - place them starting from
	 * p_arrayPosition in p_bytes. returns actual number of bytes returned. */
	public int getBytes(long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_maxLength) throws InternalException
	{
		long l_currentPosition = p_fileStartPosition;
		int l_return = 0;
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				// Unlike the stream variant, a row ending exactly at the start offset is left out,
				// since it holds no wanted byte.
				l_stmt = m_dbcon.prepareStatement("SELECT LAST_BYTE, DATA FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ? AND LAST_BYTE > ? AND LAST_BYTE < ? ORDER BY BLOB_ID, LAST_BYTE ");
				l_stmt.setFetchSize(10);
				l_stmt.setInt(1, m_blobID);
				l_stmt.setLong(2, p_fileStartPosition);
				l_stmt.setLong(3, p_fileStartPosition + p_maxLength + (BLOCK_SIZE * 1) + 100);
				long l_length;
				long l_srcPosition;
				long l_dstPosition = p_arrayPosition;
				long l_dstRemaining = p_maxLength;
				long l_lastByte;
				byte[] l_bytes;
				l_rset = l_stmt.executeQuery();
				while (l_rset.next())
				{
					l_lastByte = l_rset.getLong(1);
					l_bytes = l_rset.getBytes(2);
					l_srcPosition = l_currentPosition - (l_lastByte - l_bytes.length);
					l_length = l_lastByte - l_currentPosition;
					if (l_length > l_dstRemaining) l_length = l_dstRemaining;
					System.arraycopy(l_bytes, (int) l_srcPosition, p_bytes, (int) l_dstPosition, (int) l_length);
					l_currentPosition += l_length;
					l_dstPosition += l_length;
					l_dstRemaining -= l_length;
					l_return += l_length;
					if (l_dstRemaining == 0) break;
				}
			}
			finally
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("FirebirdBlob:171", l_se);
		}
		return l_return;
	}

	public void putBytes(long p_position, byte[] p_bytes) throws InternalException
	{
		m_dbcon.setNeedToCommit(true);
		PreparedStatement l_stmt = null;
		
		try
		{
			try
			{
				// Only appends work: any other position fails before a row is written.
				if (p_position != m_currentPosition) throw new InternalException("FirebirdBlob:289 - not yet implemented");
				int l_start = 0;
				int l_end = p_bytes.length;
				int l_count = 0;
				// The blob ID is bound once, and the other fourteen placeholders take seven pairs
				// of LAST_BYTE and block data.
				l_stmt = m_dbcon.prepareCall("{CALL XYF_BLOB_WRITE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
				l_stmt.setInt(1, m_blobID);
				byte[] l_bytes = null;
				int l_length;
				for (l_start = 0; l_start < l_end; l_start += l_length)
				{
					l_count++;
					if ((l_end - l_start) < BLOCK_SIZE)
					{
						l_length = l_end - l_start;
						l_bytes = new byte[l_length];
						System.arraycopy(p_bytes, l_start, l_bytes, 0, l_length);
					}
					else
					{
						l_length = BLOCK_SIZE;
						l_bytes = new byte[BLOCK_SIZE];
						System.arraycopy(p_bytes, l_start, l_bytes, 0, l_length);
					}
					// Block l_count fills parameters 2*l_count and 2*l_count+1, and after a batch
					// is sent l_count restarts so slots 2 and 3 are reused. With position 0 and
					// input of two full blocks plus 10 bytes, LAST_BYTE values are BLOCK_SIZE,
					// twice BLOCK_SIZE, and that plus 10.
					l_stmt.setInt((l_count * 2), m_currentPosition + l_start + l_length);
					l_stmt.setBytes((l_count * 2) + 1, l_bytes);
					if (l_count == WRITE_BLOCKS)
					{
						l_stmt.execute();
						l_count = 0;
					}
				}
				if (l_count > 0)
				{
					// pad the unused parameter slots with empty blocks
					l_bytes = new byte[0];
					for (int j = l_count + 1; j <= WRITE_BLOCKS; j++)
					{
						// Every unused slot is bound, including pairs still holding blocks from an
						// earlier full batch, which would otherwise be sent again.
						l_stmt.setInt(j * 2, -1);
						l_stmt.setBytes((j * 2) + 1, l_bytes);
					}
					l_stmt.execute();
				}
				// Advanced only when every batch succeeded; after an SQLException earlier batches
				// may be stored while the position stays put. Empty input sends nothing.
				m_currentPosition = (int) (p_position + p_bytes.length);
			}
			finally
			{
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("FirebirdBlob:298", l_se);
		}
	}
}
