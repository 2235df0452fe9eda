package com.bridelin.util.trackers.containers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

/**
 * Keeps the lifetime bounds and synchronizes the entry points, so subclasses only reset and merge
 * their own data.
 */
public abstract class AbstractStatisticsContainer implements StatisticsContainer
{
	/**
	 * Initializes the statistics container with a new lifetime
	 * start (see getLifetimeStart for more information) and a
	 * macimum lifetime using the given offset value (see
	 * getLifetimeEnd for more information). The container will
	 * throw away its current contents and reset its statistics.
	 * 
	 * @param p_lifetimeStart the lifetime start.
	 * @param p_offset the lifetime offset.
	 * @throws InternalException in case an unexpected exception occurs.
	 **/
	@Override
	public final synchronized void initialize(Timestamp p_lifetimeStart, long p_offset) throws InternalException
	{
		// Zero is allowed and gives a container whose start and end are the same millisecond.
		if (p_offset < 0) {
			throw new InternalException("Offset may not be less than null");
		}
		// The Timestamp is reduced to milliseconds, so any nanosecond part is dropped.
		m_lifetimeStart=p_lifetimeStart.getTime();
		m_lifetimeEnd=m_lifetimeStart+p_offset;
		// Reset runs after the bounds change, so a container never keeps data from an earlier
		// lifetime under new bounds.
		resetStatistics();
	}

	/**
	 * Returns the lifettime end - the latest point in
	 * time for which this container may hold statistics
	 * information. The returned value should be the number
	 * of milliseconds and not a value containing nanoseconds
	 * or system ticks or whatever. Actually, only milliseconds
	 * are supported.
	 * 
	 * Note: Container must be initalized before.
	 * 
	 * @return the latest point in time.
	 **/
	@Override
	public synchronized long getLifetimeEnd()
	{
		return m_lifetimeEnd;
	}

	/**
	 * Returns the lifettime start - the earliest point in
	 * time for which this container may hold statistics
	 * information. The returned value should be the number
	 * of milliseconds and not a value containing nanoseconds
	 * or system ticks or whatever. Actually, only milliseconds
	 * are supported.
	 * 
	 * Note: Container must be initalized before.
	 * 
	 * @return the earliest point in time.
	 **/
	@Override
	public synchronized long getLifetimeStart()
	{
		return m_lifetimeStart;
	}

	/**
	 * Accumulates the information stored in the source container
	 * into this current container.
	 * 
	 * It is taken for granted that the source and the target
	 * container are of the same type, for example StatisticsContainer.
	 * It is the responsibility of the caller to make sure this
	 * preconditions is fullfilled - the implementation of this
	 * method might behave unexpectingly in case the source
	 * container is of another type.
	 * 
	 * The target container must be initialized.
	 * It is ensured that the source container only span a lifetime
	 * period that is smaller than the one of the target container.
	 *
	 * @param p_other the container to get the information from.
	 * @throws InternalException in case an unexpected exception occurs.
	 **/
	@Override
	public final synchronized void accumulate(StatisticsContainer p_other) throws InternalException
	{
		// A source whose lifetime lies partly or wholly outside this one is skipped silently; only
		// a null source raises an error.
		if (p_other == null) {
			throw new InternalException("Source container may not be null");
		}
		// only accumulate the values when the time span is smaller than
		// ours
		if (p_other.getLifetimeStart() >= getLifetimeStart() &&
			p_other.getLifetimeEnd() <= getLifetimeEnd()) {
			// Runs under this object's lock; the source's getters take the source's own lock, one
			// at a time.
			doAccumulate(p_other);
		}
	}

	/**
	 * Resets the statistics - this method is invoked by initialize
	 * when the container takes on a new lifetime.
	 **/
	protected abstract void resetStatistics();
	
	/**
	 * Accumulates the information stored in the source container
	 * into this current container. The source container is garanteed
	 * to be of the same type.
	 * 
	 * It is taken for granted that the source and the target container 
	 * are of the same type, for example StatisticsContainer.
	 * It is the responsibility of the caller to make sure this
	 * preconditions is fullfilled - the implementation of this
	 * method might behave unexpectingly in case the source
	 * container is of another type.
	 * 
	 * The target container must be initialized.
	 * It is ensured that the source container only span a lifetime
	 * period that is smaller than the one of the target container.
	 *
	 * @param p_other the container to get the information from.
	 **/
	protected abstract void doAccumulate(StatisticsContainer p_other);

	/** the lifetime start, will be set when the container is initialized **/
	private long m_lifetimeStart;
	/** the maximum lifetime, will be set when the container is initialized **/
	private long m_lifetimeEnd;

	/**
	 * Registers this class with ClassVersionCache when it is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/containers/AbstractStatisticsContainer.java#2 $");
	}
}
