/*
 * Stores a binary object as rows of XYF_BLOB_STORAGE, each holding a DATA chunk keyed by BLOB_ID
 * and LAST_BYTE, the offset just past the chunk's final byte. Writes only append: putBytes splits
 * input into BLOCK_SIZE chunks and sends them in batches through the PostgreSQL fastpath function
 * XYF_BLOB_WRITE, whose oid the constructor finds in pg_proc and registers. Reads declare a
 * server-side cursor over the chunks covering the requested range and copy each chunk's matching
 * slice, to a stream or to an array. The size is the largest LAST_BYTE.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.fileSystem.ByteWritingException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;

import org.postgresql.fastpath.Fastpath;
import org.postgresql.fastpath.FastpathArg;

public class PostgresqlBlob extends DBBinaryObjectStorage
	{

	/**
	 * Takes the function oid from the per-pool map; when absent it queries pg_proc, and in both
	 * cases registers the oid with the connection's Fastpath under the name putBytes calls.
	 */
	public PostgresqlBlob(PostgresqlJDBCConnection p_dbcon, int p_blobID) throws SQLException
		{
		m_blobID = p_blobID;
		m_dbcon = p_dbcon;

		String l_poolID = p_dbcon.getPoolID();
		m_fpFunctionOid = m_fpFunctionOidHash.get(l_poolID);
		if (m_fpFunctionOid == null)
			{
			//look up the oid of the XYF_BLOB_WRITE function

			m_fp = p_dbcon.getFastpathAPI();

			PreparedStatement l_stmt = null;

			ResultSet l_rset = null;
			try
				{
				l_stmt = p_dbcon.prepareStatement("SELECT PRONAME, OID FROM PG_PROC WHERE PRONAME = 'xyf_blob_write'");
				l_rset = l_stmt.executeQuery();
				if (l_rset == null)
					{
					throw new SQLException("PostgresqlBlob:10 - missing function XYF_BLOB_WRITE");
					}

				// Only the first matching row is read; its OID column becomes the function oid.
				l_rset.next();
				m_fpFunctionOid = l_rset.getInt(2);
				l_rset.close();
				l_rset = null;
				l_stmt.close();
				l_stmt = null;
				} finally
				{
				if (l_rset != null)
					l_rset.close();

				if (l_stmt != null)
					l_stmt.close();

				}
			}

		m_fp = p_dbcon.getFastpathAPI();
		m_fp.addFunction("XYF_BLOB_WRITE", m_fpFunctionOid.intValue());
		}

	/**
	 * Streams up to p_maxLength bytes starting at p_fileStartPosition into p_out and returns the
	 * count written, stopping early when the cursor runs out of chunks.
	 */
	public long getBytes(long p_fileStartPosition, OutputStream p_out, long p_maxLength) throws com.bridelin.fileSystem.ByteWritingException
		{
		long l_currentPosition = p_fileStartPosition;
		int l_return = 0;

		PreparedStatement l_stmtDeclare = null;
		PreparedStatement l_stmtFetch = null;
		PreparedStatement l_stmtClose = null;
		ResultSet l_rset = null;
		try
			{
			try
				{
				// LAST_BYTE >= start also matches a chunk ending exactly at the start, which
				// contributes zero bytes.
				String l_cursorSQL =
					"DECLARE XYF_BLOB_SELECT1 CURSOR FOR SELECT LAST_BYTE, DATA FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ? AND LAST_BYTE >= ? AND LAST_BYTE < ? ORDER BY BLOB_ID, LAST_BYTE";

				l_stmtDeclare = m_dbcon.prepareStatement(l_cursorSQL);

				// Rows come ten at a time; the outer loop keeps fetching until the request is
				// filled or a fetch returns no rows.
				String l_fetchSQL = "FETCH FORWARD 10 FROM XYF_BLOB_SELECT1";

				l_stmtFetch = m_dbcon.prepareStatement(l_fetchSQL);

				l_stmtDeclare.setInt(1, m_blobID);
				l_stmtDeclare.setInt(2, (int) p_fileStartPosition);
				// The bound reaches one block plus a margin past the requested end, so the chunk
				// holding the last requested byte, whose LAST_BYTE lies beyond that end, is
				// included.
				l_stmtDeclare.setInt(3, (int) (p_fileStartPosition + p_maxLength + BLOCK_SIZE + 100));

				l_stmtDeclare.execute();

				int l_srcPosition = 0;
				int l_dstRemaining = (int) p_maxLength;
				int l_length;

				while (true)
					{
					l_rset = l_stmtFetch.executeQuery();

					int l_lastBytePos;
					int l_rows = 0;
					while (l_rset.next())
						{
						l_rows++;
						l_lastBytePos = l_rset.getInt(1);
						byte[] l_bytes = l_rset.getBytes(2);

						// A chunk covers offsets from LAST_BYTE minus its length up to LAST_BYTE;
						// e.g. a 4096-byte chunk with LAST_BYTE 8192 read from position 5000 gives
						// source offset 5000 - 4096 = 904 and length 8192 - 5000 = 3192, trimmed
						// to what is still requested.
						l_srcPosition = (int) l_currentPosition - (l_lastBytePos - l_bytes.length);
						l_length = l_lastBytePos - (int) l_currentPosition;

						if (l_length > l_dstRemaining)
							{
							l_length = l_dstRemaining;
							}

						p_out.write(l_bytes, l_srcPosition, l_length);

						l_currentPosition += l_length;
						l_dstRemaining -= l_length;
						l_return += l_length;

						if (l_dstRemaining == 0) break;
						}

					// Closing the cursor releases its name, so a later read on the same connection
					// can declare it again.
					if (l_dstRemaining == 0 || l_rows == 0)
						{
						l_stmtClose = m_dbcon.prepareStatement("CLOSE XYF_BLOB_SELECT1");
						l_stmtClose.execute();
						break;
						}
					l_rset.close();
					l_rset = null;
					}

				} finally
				{
				if (l_rset != null)
					l_rset.close();

				if (l_stmtDeclare != null)
					l_stmtDeclare.close();

				if (l_stmtFetch != null)
					l_stmtFetch.close();

				if (l_stmtClose != null)
					l_stmtClose.close();

				}
			} catch (SQLException l_se)
			{
			// The exception carries the number of bytes already written to the stream, telling the
			// caller how far the copy got.
			throw new com.bridelin.fileSystem.ByteWritingException(l_return, l_se);
			} catch (IOException l_ie)
			{
			throw new com.bridelin.fileSystem.ByteWritingException(l_return, l_ie);
			}
		return l_return;
		}

	/**
	 * The size is the end offset of the last chunk; with no rows MAX yields NULL, which getLong
	 * reads as 0.
	 */
	public long getSize() throws InternalException
		{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
			{
			try
				{
				l_stmt = m_dbcon.prepareStatement("SELECT MAX(LAST_BYTE) FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?");

				l_stmt.setInt(1, m_blobID);

				l_rset = l_stmt.executeQuery();

				if (l_rset.next())
					{
					return l_rset.getLong(1);
					}

				return 0;
				} finally
				{
				if (l_rset != null) l_rset.close();

				if (l_stmt != null) l_stmt.close();

				}
			} catch (SQLException l_sqe)
			{
			throw new InternalException("PostgresqlBlob:45", l_sqe);
			}
		}

	/**
	 * Same cursor walk as the stream version, but copies into p_bytes from p_arrayPosition and
	 * returns the count; LAST_BYTE > start skips a chunk that ends exactly at the start.
	 */
	public int getBytes(long p_fileStartPosition, byte[] p_bytes, int p_arrayPosition, int p_maxLength) throws InternalException
		{
		long l_currentPosition = p_fileStartPosition;
		int l_return = 0;

		PreparedStatement l_stmtDeclare = null;
		PreparedStatement l_stmtFetch = null;
		PreparedStatement l_stmtClose = null;
		ResultSet l_rset = null;
		byte[] l_bytes;

		try
			{
			try
				{
				String l_cursorSQL =
					"DECLARE XYF_BLOB_SELECT2 CURSOR FOR SELECT LAST_BYTE, DATA FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ? AND LAST_BYTE > ? AND LAST_BYTE < ? ORDER BY BLOB_ID, LAST_BYTE";

				l_stmtDeclare = m_dbcon.prepareStatement(l_cursorSQL);

				String l_fetchSQL = "FETCH FORWARD 10 FROM XYF_BLOB_SELECT2";

				l_stmtFetch = m_dbcon.prepareStatement(l_fetchSQL);

				l_stmtDeclare.setInt(1, m_blobID);
				l_stmtDeclare.setInt(2, (int) p_fileStartPosition);
				l_stmtDeclare.setInt(3, (int) (p_fileStartPosition + p_maxLength + BLOCK_SIZE + 100));
				l_stmtDeclare.execute();

				int l_lastByte;
				int l_srcPosition;
				int l_dstPosition = p_arrayPosition;
				int l_dstRemaining = p_maxLength;
				int l_length;

				while (true)
					{
					l_rset = l_stmtFetch.executeQuery();

					int l_rows = 0;
					while (l_rset.next())
						{
						l_rows++;
						l_lastByte = l_rset.getInt(1);

						l_bytes = l_rset.getBytes(2);
						l_srcPosition = (int) l_currentPosition - (l_lastByte - l_bytes.length);
						l_length = l_lastByte - (int) l_currentPosition;

						if (l_length > l_dstRemaining)
							{
							l_length = l_dstRemaining;
							}
						// l_dstPosition advances after each copy, so successive chunk slices land
						// contiguously in p_bytes.
						System.arraycopy(l_bytes, l_srcPosition, p_bytes, l_dstPosition, l_length);

						l_currentPosition += l_length;
						l_dstPosition += l_length;
						l_dstRemaining -= l_length;
						l_return += l_length;

						if (l_dstRemaining == 0)
							{
							break;
							}
						}

					if (l_dstRemaining == 0 || l_rows == 0)
						{
						l_stmtClose = m_dbcon.prepareStatement("CLOSE XYF_BLOB_SELECT2");
						l_stmtClose.execute();
						break;
						}
					l_rset.close();
					l_rset = null;
					}

				} finally
				{
				if (l_rset != null)
					l_rset.close();

				if (l_stmtDeclare != null)
					l_stmtDeclare.close();

				if (l_stmtFetch != null)
					l_stmtFetch.close();

				if (l_stmtClose != null)
					l_stmtClose.close();
				}

			} catch (SQLException l_se)
			{
			throw new InternalException("PostgresqlBlob:30", l_se);
			}
		return l_return;
		}

	/**
	 * Appends p_bytes at p_position, which must equal the end of the previous putBytes on this
	 * object (0 for a new one), and marks the connection as needing a commit.
	 */
	public void putBytes(long p_position, byte[] p_bytes) throws InternalException
		{
		m_dbcon.setNeedToCommit(true);

		Statement l_stmt = null;
		try
			{
			try
				{
				if (p_position != m_currentPosition) throw new InternalException("PostgresqlBlob:50 - not yet implemented");

				int l_count = 0;

				int l_start = 0;
				int l_length;
				int l_end = p_bytes.length;

				// Slot 0 holds the blob id; block k of a batch fills slots 2k-1 (end offset) and
				// 2k (data), so the array fits at most seven pairs.
				FastpathArg args[] = new FastpathArg[15];
				args[0] = new FastpathArg(m_blobID);

				while (l_start < l_end)
					{
					l_count++;
					if (l_end - l_start < BLOCK_SIZE)
						{
						l_length = l_end - l_start;
						} else
						{
						l_length = BLOCK_SIZE;
						}

					// E.g. 2.5 blocks written at position 0 yield end offsets BLOCK_SIZE,
					// 2*BLOCK_SIZE and 2.5*BLOCK_SIZE.
					args[(l_count * 2) - 1] = new FastpathArg(m_currentPosition + l_start + l_length);
					args[l_count * 2] = new FastpathArg(p_bytes, l_start, l_length);

					// A full batch of WRITE_BLOCKS pairs goes out in one call, and later pairs
					// overwrite the same slots.
					if (l_count == WRITE_BLOCKS)
						{
						m_fp.fastpath("XYF_BLOB_WRITE", true, args);
						l_count = 0;
						}

					l_start += l_length;
					}

					// A partial last batch is padded up to WRITE_BLOCKS pairs with end offset -1
					// and empty data, so every call passes the same number of arguments.
					if (l_count > 0) 
					{
					for (int j = l_count + 1; j <= WRITE_BLOCKS; j++) 
						{
						args[(j * 2) - 1] = new FastpathArg(-1);
						args[(j * 2)] = new FastpathArg(p_bytes, 0, 0);
						}
					m_fp.fastpath("XYF_BLOB_WRITE", true, args);
					}

				// Advances the append position, so the next putBytes must continue from here.
				m_currentPosition = (int) (p_position + p_bytes.length);

				} finally
				{
				if (l_stmt != null) l_stmt.close();

				}
			} catch (SQLException l_se)
			{
			throw new InternalException("PostgresqlBlob:60", l_se);
			}
		}

	/**
	 * Fastpath function oids keyed by connection pool id, shared by all instances.
	 */
	private static Map<String, Integer> m_fpFunctionOidHash = new Hashtable<>(10);

	private Fastpath m_fp;
	private Integer m_fpFunctionOid;
	/**
	 * Offset the next putBytes must start at; begins at 0.
	 */
	private int m_currentPosition;
	private int m_blobID;

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/postgresql/PostgresqlBlob.java#35 $");
		}
	}
