/*
 * Holds a snapshot of a task's query, transaction, cache and stack-trace statistics and exposes it
 * through the DetailLogicalTaskData getters. The snapshot travels as text: encode writes the whole
 * object with Java serialization and Base64-encodes the bytes, and decode reverses that. Neither
 * direction throws. On failure encode returns an empty string, and decode logs the error and
 * returns a no-argument instance whose numbers are zero and whose string getters return empty
 * text.
 */
package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.storageServer.admin.api.DetailLogicalTaskData;
import com.bridelin.util.Base64Internal;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Implements Serializable so encode and decode can use Java object streams; every instance field,
 * the snapshot time included, is part of the encoded form.
 */
public class RunningAgentData implements Serializable, DetailLogicalTaskData
{
	/**
	 * Creates empty data.
	 */
	public RunningAgentData()
	{
		//used as fallback when decoding fails
	}

	/**
	 * Constructor
	 */
	public RunningAgentData(
			String p_contextLocation,
			String p_currentlyExecutedQuery, 
			long p_currentQueryDuration, 
			String p_stacktrace, 
			int p_numberOfTransactions, 
			boolean p_lastTransactionCommitted, 
			int p_readCacheSize, 
			int p_readMaxCacheSize, 
			int p_contextHolderCount,
			int p_queryNumber,
			long p_longestTransactionDuration,
			long p_longestQueryDuration,
			long p_currentTransactionDuration,
			String p_firstSqlStacktrace,
			Timestamp p_snapshotTime)
	{
		// Each argument is stored as given, with no null or range checks; null strings are only
		// turned into empty text later, by the getters.
		m_contextLocation = p_contextLocation;
		m_curQuery = p_currentlyExecutedQuery;
		m_curDuration = p_currentQueryDuration;
		m_stacktrace = p_stacktrace;
		m_numTrans = p_numberOfTransactions;
		m_committed = p_lastTransactionCommitted;
		m_readCacheSize = p_readCacheSize;
		m_readMaxCacheSize = p_readMaxCacheSize;
		m_contextHolderCount = p_contextHolderCount;
		m_queryNumber = p_queryNumber;
		m_longestTrans = p_longestTransactionDuration;
		// p_longestQueryDuration comes before p_currentTransactionDuration in the parameter list,
		// so callers must pass them in that order even though the fields are assigned the other
		// way round.
		m_currentTrans = p_currentTransactionDuration;
		m_longestQuery = p_longestQueryDuration;
		m_firstSqlStacktrace = p_firstSqlStacktrace;
		// p_snapshotTime must not be null; only its millisecond value is kept, so later changes to
		// the caller's Timestamp do not alter this snapshot.
		m_snapshotTime = p_snapshotTime.getTime();
	}
	
	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getFirstSqlStacktrace()
	 */
	public String getFirstSqlStacktrace()
	{
		// Null becomes an empty string here, as in the query and stack-trace getters, so display
		// code can use the result directly.
		return (m_firstSqlStacktrace != null ? m_firstSqlStacktrace : "");
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getCurrentlyExecutedQuery()
	 */
	public String getCurrentlyExecutedQuery()
	{
		return (m_curQuery != null ? m_curQuery : "");
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getCurrentlyExecutedQueryDuration()
	 */
	public long getCurrentlyExecutedQueryDuration()
	{
		return m_curDuration;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getCurrentStacktrace()
	 */
	public String getCurrentStacktrace()
	{
		return (m_stacktrace != null ? m_stacktrace : "");
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getSnapshotTime()
	 */
	public Timestamp getSnapshotTime()
	{
		// A fresh Timestamp on each call keeps callers from changing the stored time; the empty
		// instance yields epoch zero.
		return new Timestamp(m_snapshotTime);
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getNumberOfTransactions()
	 */
	public int getNumberOfTransactions()
	{
		return m_numTrans;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getReadFileCacheSize()
	 */
	public int getReadFileCacheSize()
	{
		return m_readCacheSize;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getReadFileCacheMaxSize()
	 */
	public int getReadFileCacheMaxSize()
	{
		return m_readMaxCacheSize;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getContextHolderCount()
	 */
	public int getContextHolderCount()
	{
		return m_contextHolderCount;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getNumberOfSqlQueries()
	 */
	public int getNumberOfSqlQueries()
	{
		return m_queryNumber;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getLongestTransactionDuration()
	 */
	public long getLongestTransactionDuration()
	{
		return m_longestTrans;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getCurrentTransactionDuration()
	 */
	public long getCurrentTransactionDuration()
	{
		return m_currentTrans;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getLongestQueryDuration()
	 */
	public long getLongestQueryDuration()
	{
		return m_longestQuery;
	}
	
	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#wasLastTransactionCommitted()
	 */
	public boolean wasLastTransactionCommitted()
	{
		return m_committed;
	}

	/**
	 * @see com.bridelin.storageServer.admin.api.DetailLogicalTaskData#getContextCreationLocation()
	 */
	public String getContextCreationLocation()
	{
		// This getter has no null guard: it returns the initializer's empty string for the
		// no-argument instance, or exactly what the constructor received.
		return m_contextLocation;
	}
	
	/**
	 * Deserializes data from a Base64 encoded string.
	 * @param s encoded data
	 * @return decoded data, or empty data if decoding fails
	 */
	public static RunningAgentData decode(String s)
	{
		// Decode the string
		try
		{
			byte[] l_data = Base64Internal.decode(s);
			ObjectInputStream ois;
			// Only a class descriptor whose name equals RunningAgentData is resolved; any other
			// name throws InvalidClassException, which is an IOException and so ends in the
			// fallback below.
			ois = new ObjectInputStream(new ByteArrayInputStream(l_data))
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass p_desc) throws IOException, ClassNotFoundException
				{
					if (!RunningAgentData.class.getName().equals(p_desc.getName()))
					{
						throw new InvalidClassException(p_desc.getName(), "Unexpected class in running agent data");
					}
					return super.resolveClass(p_desc);
				}
			};
			Object o = ois.readObject();
			ois.close();
			return (RunningAgentData)o;
		}
		catch (IOException e)
		{
			// Bad stream data and a rejected class name both end here, and the caller gets an
			// empty instance instead of an exception.
			XSSLog.logException(37, "RunningAgentData:58", e);
			return new RunningAgentData();
		}
		catch (ClassNotFoundException e)
		{
			// Reached when super.resolveClass cannot load the named class; handled the same way as
			// the I/O case.
			XSSLog.logException(37, "RunningAgentData:58", e);
			return new RunningAgentData();
		}
	}

	/**
	 * Serializes this data into a Base64 encoded string.
	 * @return encoded data, or empty string on failure
	 */
	public String encode()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			// Closing flushes the ObjectOutputStream's internal buffer into baos; reading baos
			// before this point could miss the end of the stream.
			oos.close();
			// Get the bytes of the serialized object
			return new String(Base64Internal.encodeBytes(baos.toByteArray()));
		}
		catch (IOException e)
		{
			XSSLog.logException(37, "RunningAgentData:72", e);
			// Callers see a failure only as an empty result; the exception itself goes to the log.
			return "";
		}
	}

	// location of context holder creation
	private String m_contextLocation = "";

	// currently executed query information
	private String m_curQuery;
	private long m_curDuration;
	private String m_stacktrace;

	// transaction statistics
	private int m_numTrans;
	private boolean m_committed;

	// information about cache size
	private int m_readCacheSize;
	private int m_readMaxCacheSize;
	private int m_contextHolderCount;

	// query and duration statistics
	private int m_queryNumber;
	private long m_longestTrans;
	private long m_longestQuery;

	// current transaction information
	private long m_currentTrans;
	private String m_firstSqlStacktrace;

	// Snapshot time at which the statistics were taken
	long m_snapshotTime;
	
	//Version information
	static
	{
		// Registers this class's version string with ClassVersionCache when the class is loaded.
		com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/RunningAgentData.java#2 $");
	}
}
