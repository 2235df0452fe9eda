package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.sql.SequenceGeneratorSql;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class is a generator of sequence values that is internally implemented
 * by pre-"leasing" sequence values to avoid repeated accesses to the underlying
 * DBMS sequence.
 */
public class SequenceGenerator {

	static {
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/SequenceGenerator.java#19 $");
	}

	/**
	 * Return a nextval value that can be used to create a new value (e.g., folder
	 * ID) for the specified sequence.
	 */
	public static int getNextval ( String p_seqName ) throws InternalException {
		return getRangeBegin(p_seqName, 1);
	}

	/**
	 * Returns the begin number of a number range which can be used as part of a
	 * consecutive sequence of integers.
	 */
	public static synchronized int getRangeBegin ( String p_seqName, int p_itemCount ) throws InternalException {

		// Each entry holds the last value handed out in [0] and the top of the leased batch in
		// [1].
		int[] l_seq = m_sequences.get(p_seqName);

		// A new batch is leased when the name is unknown or fewer than p_itemCount values are
		// left.
		if ( l_seq == null || l_seq[0] > l_seq[1] - p_itemCount ) {
			l_seq = getSequenceValues(p_seqName, p_itemCount);
		}
		l_seq[0] += p_itemCount;
		// Example: with [0]=100 and a count of 3, [0] becomes 103 and 101 is returned, so 101 to
		// 103 are reserved.
		return l_seq[0] - p_itemCount + 1;
	}

	/**
	 * Fetches p_itemCount values from the sequence defined by p_seqName and
	 * returns the fetched num range.
	 */
	private static int[] getSequenceValues ( String p_seqName, int p_itemCount ) throws InternalException {
		JDBCConnection l_dbcon = null;

		try {
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();

			SequenceGeneratorSql l_seqSql = (SequenceGeneratorSql) l_dbcon.sqlClassLookup(m_className);
			int l_nextValue;

			// Leases at least CACHED_VALUES values, and more only when a single request needs
			// more.
			if ( p_itemCount > CACHED_VALUES ) {
				l_nextValue = l_seqSql.getSequenceValues(l_dbcon, p_seqName, p_itemCount);
			} else {
				l_nextValue = l_seqSql.getSequenceValues(l_dbcon, p_seqName, CACHED_VALUES);
			}

			// "l_nextValue" returned by the query is now the largest value in the
			// currently available batch.

			// UPDATE THE CACHE MECHANISM
			int[] l_seq = m_sequences.get(p_seqName);

			if ( l_seq == null ) {
				l_seq = new int[2];
				m_sequences.put(p_seqName, l_seq);
			}

			// If the itemCount is greater than the CACHED_VALUES then we're only
			// interested in generating p_itemCount values.

			if ( p_itemCount > CACHED_VALUES ) {
				// Example: with l_nextValue 500 and a count of 100, [0]=400 and [1]=500, leaving
				// 401 to 500 available.
				l_seq[0] = l_nextValue - p_itemCount;
			} else {
				l_seq[0] = l_nextValue - CACHED_VALUES;
			}
			l_seq[1] = l_nextValue;

			return l_seq;
		} finally {
			if ( l_dbcon != null ) {
				JDBCConnectionPool.returnConnection(l_dbcon);
			}
		}
	}

	private static Map<String, int[]> m_sequences = new Hashtable<>(20);

	private static final String m_className = "com.bridelin.common.SequenceGenerator";

	private static final int CACHED_VALUES = 100;

}
