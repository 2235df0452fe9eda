package com.bridelin.util.trackers.containers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/*
 * Note: This statistics gatherer is timeslice-based, i.e. it uses statistics
 * containers to track time slices and results are obtained by asking all
 * timeslices that touch/overlap the desired time slice. It won't work if
 * timeslices are not contiguous (there would be gaps in the data).
 */
public class StatisticsGatherer
{
	/**
	 * Constructs a new statistics gatherer that tracks statistics
	 * for the given period. The given StatisticsContainer serves
	 * as a template, i.e. it is used to create persistent inernal
	 * containers that span a lifetime period of
	 * <code>p_trackedPeriod</code> / <code>p_containerCount</code> 
	 * milliseconds.
	 * This means that the StatisticsGatherer takes 
	 * <code>p_containerCount</code> of copies of the given container.
	 * If <code>p_containerCount</code> is greater than one, each of
	 * the inner containers has a only to part of the <b>overall</b>
	 * lifetime period (which is given by <code>p_trackedPeriod</code>).
	 * After a inner container has reached its individual milliseconds,
	 * a new one will be activated and the oldest one will be deleted.
	 * Since the clearing only takes place that way, it is ensured that
	 * each window at least contains <code>p_trackedPeriod</code> 
	 * milliseconds of statistical information. It may probably contain
	 * more since the gatherer only knows about the containers lifetimes
	 * but not when they were cleared.
	 * 
	 * The tracking of the statistics would be more precise when a given
	 * time window should be tracked precisely by using a high value
	 * for the <code>p_containerCount</code> parameter. However, it is
	 * expected that this also consumes more memory.
	 * 
	 * @param p_container the statistics container template to gather the statistics for.
	 * @param p_containerCount the number of containers to keep track of the statistics.
	 * @param p_trackedPeriod the periode, in milliseconds, the statistics should be tracked for.
	 * @exception InternalException if a parameter is out of bounds.
	 **/	
	public StatisticsGatherer(StatisticsContainer p_container, int p_containerCount, long p_trackedPeriod) throws InternalException
	{
		//sanity checks
		if (p_container == null) {
			// The template is only used to make copies; it is never stored.
			throw new InternalException("Container may not be null");
		}
		if (p_containerCount < 1) {
			throw new InternalException("At least one container expected");
		}
		if (p_trackedPeriod < 1) {
			throw new InternalException("Tracked period may not be less than 1");
		}
		
		// Integer division drops the remainder: 7 ms over 2 containers gives 3 ms each, covering 6
		// ms in total.
		m_containerLifetime=p_trackedPeriod/p_containerCount;
		// guard against 0 values (that could be the case if the desired period
		// is smaller than the number of contains)
		if (m_containerLifetime < 1) {
			// For example, a 1 ms period over 4 containers would give 0 ms lifetimes, so each
			// lasts 1 ms instead.
			m_containerLifetime=1;
		}
		
		m_containers=new StatisticsContainer[p_containerCount];
		// Containers are laid end to end from now: for a 2-hour period over 2 containers they
		// cover [now, now+1h] and [now+1h, now+2h].
		long l_lifetimeStart=System.currentTimeMillis();
		for (int i=0;i<p_containerCount;i++) {
			StatisticsContainer l_copy=p_container.createEmptyCopy();
			// Each slot must own its state; if the copy were shared, re-initializing one slot
			// would wipe the others.
			if (l_copy == p_container) {
				// we rely on the fact that the objects are not the same when
				// copying therefore we enforce this
				throw new InternalException("Container copy must not be the same as original");
			}
			l_copy.initialize(new Timestamp(l_lifetimeStart),m_containerLifetime);
			m_containers[i]=l_copy;
			l_lifetimeStart+=m_containerLifetime;
		}
	}

	/**
	 * Updates the statistics using the given container. If the aging of the
	 * container has been reached, the next container in the rotation will
	 * applied the statistics into - and the other old information will be
	 * deleted (by initializing the container to the new lifetime and a
	 * fresh state)
	 * 
	 * Only the current object will updated the statistics. All other inner
	 * objects are unchanged.
	 * 
	 * @param p_container the container to update the statistics from.
	 * @exception InternalException if the parameter is null.
	 **/
	public synchronized void updateStatistics(StatisticsContainer p_container) throws InternalException
	{
		if (p_container == null) {
			throw new InternalException("Source container may not be null");
		}
		long l_targetTime=System.currentTimeMillis();
		// The index only advances when the current container has expired, and by one slot per
		// call; after a long idle gap the next slot starts at the current time, not at the old
		// end.
		if (l_targetTime > m_containers[m_currentIndex].getLifetimeEnd()) {
			// Wraps around, so the oldest container is the one re-initialized and its data
			// dropped.
			m_currentIndex=++m_currentIndex % m_containers.length;
			// Because the new lifetime starts at l_targetTime, the sample below always falls
			// inside it and accumulate accepts it.
			m_containers[m_currentIndex].initialize(new Timestamp(l_targetTime),m_containerLifetime);
		}
		// accumulate checks that the sample's lifetime lies inside the container's; a sample
		// outside that range adds nothing.
		m_containers[m_currentIndex].accumulate(p_container);
	}
	
	/**
	 * Returns the statistics for the given maximum maximum age.
	 * The result object must be an object that is of the same
	 * type than the template given in the constructor.
	 * The result object will be updated with the statistics,
	 * which overrides all previous information maintained by
	 * the result container.
	 * 
	 * @param p_period the maximum age in milliseconds.
	 * @param p_result the result container.
	 **/
	public synchronized void getStatisticsForOutput(long p_period, StatisticsContainer p_result) throws InternalException
	{
		//sanity checks
		if (p_period < 1) {
			throw new InternalException("Period may not be less than 1");
		}
		if (p_result == null) {
			throw new InternalException("Result object may not be null");
		}
		long l_now=System.currentTimeMillis();
		// ensure positive numbers
		long l_maximumAge=l_now-p_period;
		// Only when the clock is earlier than p_period; keeps the lower bound at 1.
		if (l_maximumAge <= 0) {
			l_maximumAge=1;
		}
		// Sentinels replaced by the first matching container; they are never used when the set is
		// empty.
		long l_minimumStartTime=Long.MAX_VALUE;
		long l_maximumEndTime=Long.MIN_VALUE;
		Set<StatisticsContainer> l_containers=new HashSet<StatisticsContainer>();
		// collect all containers that need to accumulate the result
		for (StatisticsContainer l_container: m_containers)
		{
			// collect all containers that are valid for the time frame
			if (l_now >= l_container.getLifetimeStart() && 
					l_maximumAge <= l_container.getLifetimeEnd()) {
				// A container is included if it overlaps [now - period, now]; a partial overlap
				// still counts in full, so the result can span more than p_period.
				l_containers.add(l_container);
				if (l_container.getLifetimeStart() < l_minimumStartTime) {
					l_minimumStartTime=l_container.getLifetimeStart();
				}
				if (l_container.getLifetimeEnd() > l_maximumEndTime) {
					l_maximumEndTime=l_container.getLifetimeEnd();
				}				
			}
		}
		
		//perform the accumulation
		if (l_containers.isEmpty()) {
			// With no overlapping container the result is emptied and spans exactly the requested
			// period.
			p_result.initialize(new Timestamp(l_maximumAge),p_period);
		} else {
			// The result spans from the earliest matched start to the latest matched end, so every
			// matched container passes accumulate's range check.
			p_result.initialize(new Timestamp(l_minimumStartTime),l_maximumEndTime-l_minimumStartTime);
			for (StatisticsContainer l_container: l_containers)
			{
				p_result.accumulate(l_container);
			}			
		}
	}

	/** maintained statistics container **/
	private StatisticsContainer m_containers[];
	/** the lifetime each container should be active / collect statistics **/
	private long m_containerLifetime;
	/** the index of the current container **/
	private int m_currentIndex=0;
	
	/**
	 * Registers this class with ClassVersionCache when it is loaded.
	 */
	static
	{
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/containers/StatisticsGatherer.java#3 $");
	}
}
