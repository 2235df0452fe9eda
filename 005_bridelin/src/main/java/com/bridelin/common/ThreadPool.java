package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bounded pool of reusable threads. Idle threads wait in the quiescent list, and every live
 * thread the pool owns is kept in the map under its name, so the map always holds at least as many
 * entries as the list.
 */
public class ThreadPool
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ThreadPool.java#31 $");
	}
	/**
	 * Shared by all pools, so every pool gets its own number, which goes into its thread names and
	 * keeps those names distinct between pools that share a name.
	 */
	private static int m_threadPoolSequenceNum = 0;
	private String m_name;
	private int m_maximumSize;
	private ThreadGroup m_threadGroup;
	private List<PooledThread> m_quiescentThreads = new ArrayList<PooledThread>();
	private Map<String,PooledThread> m_pooledThreads = new HashMap<String,PooledThread>();
	private int m_threadSequenceNum = 0;
	/**
	 * Each new pool takes the next sequence number: the first pool gets 0, the next gets 1.
	 */
	private int m_thisPoolSequenceNum = m_threadPoolSequenceNum++;
	private RunningAverage m_poolStats = new RunningAverage();
	private RunningAverage m_inUseStats = new RunningAverage();

	public ThreadPool(String p_name, int p_maximumSize)
	{
		m_name = p_name;
		m_threadGroup = new ThreadGroup(p_name);
		m_maximumSize = p_maximumSize;

		// Records a first sample, so the averages begin at zero threads.
		keepStatistics();
	}

	/**
	 * Blocks until a thread is free or may be created, then runs the target on it.
	 */
	public PooledThread runPooledThread(Runnable p_target)
	{
		PooledThread l_thread = null;

		l_thread = getPooledThread();
		l_thread.setRunner(p_target);
		l_thread.startRunning();

		keepStatistics();

		return l_thread;
	}

	public synchronized boolean isThreadAvailable()
	{
		// True when an idle thread exists or the pool is still below its maximum, but a caller may
		// still block if another caller takes that thread first.
		return m_quiescentThreads.size() > 0 || m_pooledThreads.size() < m_maximumSize;
	}
	
	/**
	 * Get the number of pooled threads that are currently in use.
	 */
	public synchronized int getInUse()
	{
		// Thread count minus idle count; it is clamped below because the two collections may
		// briefly disagree, for example while a thread is being purged.
		int l_inUse = m_pooledThreads.size() - m_quiescentThreads.size();

		if (l_inUse < 0)
		{
			l_inUse = 0;
		}

		return l_inUse;
	}

	public double getAverageInUse()
	{
		return m_inUseStats.getAverage();
	}

	/**
	 * Kills every idle thread. The size check runs outside the lock, so another caller may empty
	 * the list first, and the exceptions thrown in that case are ignored.
	 */
	public void purgeQuiescentThreads()
	{
		while (m_quiescentThreads.size() > 0)
		{
			try
			{
				PooledThread l_thread;

				synchronized (this)
				{
					l_thread = m_quiescentThreads.remove(0);
					m_pooledThreads.remove(l_thread.getName());
					notify();
				}

				l_thread.kill();
			}
			catch (IndexOutOfBoundsException l_ioobe)
			{
			}
			catch (ConcurrentModificationException l_cme)
			{
			}
		}
	}

	public String toString()
	{
		return
			m_name
			+ "("
			+ m_thisPoolSequenceNum
			+ ")=["
			+ "inUse="
			+ getInUse()
			+ ",averageInUse="
			+ m_inUseStats.getAverage()
			+ ",maximumInUse="
			+ m_inUseStats.getMaximum()
			+ ",threadsInPool="
			+ m_pooledThreads.size()
			+ ",averageThreadsInPool="
			+ m_poolStats.getAverage()
			+ ",maximumThreadsInPool="
			+ m_poolStats.getMaximum()
			+ ",maximumSize="
			+ m_maximumSize
			+ "]";
	}

	/**
	 * Called when a thread finishes its work. A thread that is to be killed, is no longer alive,
	 * or loses the random shrink check leaves the pool; otherwise it is made idle again. The
	 * notify then wakes one caller waiting in getPooledThread, in either case, because either a
	 * thread or a free slot is now available.
	 */
	protected synchronized void returnThread(PooledThread p_thread, boolean p_kill)
	{
		if (p_kill
				|| !p_thread.isAlive()
				|| threadShouldCommitSuicide())
		{
			m_pooledThreads.remove(p_thread.getName());
			p_thread.kill();
		}
		else
		{
			m_quiescentThreads.add(p_thread);
		}

		notify();
	}

	protected PooledThread newPooledThread(String p_name)
	{
		return new PooledThread(this, m_threadGroup, p_name);
	}

	protected ThreadGroup getThreadGroup()
	{
		return m_threadGroup;
	}

	/**
	 * Kills every pooled thread when the pool is collected.
	 */
	protected void finalize()
		throws Throwable
	{
		try
		{
			synchronized(m_pooledThreads)
			{


				Set s = m_pooledThreads.entrySet();
				Iterator i = s.iterator();

				while (i.hasNext())
				{
					Map.Entry l_entry = (Map.Entry)i.next();
					PooledThread l_thread = (PooledThread)l_entry.getValue();

					// Removes from the map while iterating over it, so the next call to next
					// throws a ConcurrentModificationException after the first removal, and that
					// exception reaches the finally block.
					m_pooledThreads.remove(l_thread.getName());
					l_thread.kill();
				}
			}

			purgeQuiescentThreads();

		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Get an idle pooled thread. Wait for one to become available.
	 */
	private synchronized PooledThread getPooledThread()
	{
		// Loops until a thread is found: an idle one is tried first, then a new one, then the
		// caller waits. wait releases the monitor, so returnThread can run in the meantime.
		PooledThread l_thread = null;

		while (l_thread == null)
		{
			// Throws when there is no quiescent thread to take.
			try
			{
				l_thread = m_quiescentThreads.remove(0);
			}
			catch (Exception l_e)
			{
				CustomLog.swallowExceptionWithoutLogging(
					"Historical reasons, should be once checked and corrected",l_e);
			}

			// A thread that died while idle is dropped from the map so it no longer counts against
			// the maximum.
			if ((l_thread!=null) && !l_thread.isAlive())
			{
				m_pooledThreads.remove(l_thread.getName());
				l_thread = null;
			}

			if (l_thread == null)
			{
				l_thread = attemptNewPooledThread();
			}

			if (l_thread == null)
			{
				// The wait is skipped when dead threads were just purged, because purging frees
				// slots and the next pass may create a thread.
				if (purgeDeadThreads() == 0)
				{
					try
					{
						wait();
					}
					catch (InterruptedException l_e)
					{
					}
				}
			}
		}

		return l_thread;
	}

	/**
	 * Attempt to create a new pooled thread. If we are already at capacity,
	 * return null.
	 */
	private synchronized PooledThread attemptNewPooledThread()
	{
		PooledThread l_thread = null;
		// Dead threads not yet purged still count here, so the pool can seem full while some of
		// its threads are gone.
		int l_activeCount = m_pooledThreads.size();

		if (l_activeCount < m_maximumSize)
		{
			// Names look like "pool(2)-5", meaning pool 2, thread 5; the names are the keys in the
			// map.
			String l_name =
				m_name + "(" + m_thisPoolSequenceNum + ")-" + m_threadSequenceNum++;

			l_thread = newPooledThread(l_name);
			m_pooledThreads.put(l_thread.getName(), l_thread);
		}

		return l_thread;
	}

	/**
	 * Decides at random whether a returning thread should be killed, so that a mostly idle pool
	 * shrinks over time.
	 */
	private synchronized boolean threadShouldCommitSuicide()
	{
		int l_activeCount = m_pooledThreads.size();

		// This is the number of threads that are currently being used.
		int l_inUse = getInUse();

		// The probability of committing suicide is the fourth power of the
		// share of threads that are not in use, so it is near 0 when almost
		// all threads are busy and 1.0 when none are.
		//
		// percent   probability
		// not           |
		// used          |
		//               | suicide
		//
		// 1.0           1.0
		// 0.9           0.65610
		// 0.8           0.4096
		// 0.7           0.2401
		// 0.6           0.1296
		// 0.5           0.0625
		// 0.4           0.0256
		// 0.3           0.0081
		// 0.2           0.0016
		// 0.1           0.0001
		// 0.0           0.0001

		// The number of available threads divided by the number in the pool.
		double l_percent =
			(double)(l_activeCount - l_inUse) / (double)l_activeCount;
		// For example, with 10 threads and 2 in use, the idle share is 0.8, and 0.8 to the fourth
		// power is about 0.41.
		double l_probability = Math.pow(l_percent, 4.0);

		// Keep the probability from reaching 0.
		
		if (l_probability < 0.0001)
		{
			l_probability = 0.0001;
		}

		// Will be in the range 0.0 to 1.0.
		double l_random = Math.abs(ServletUtil.getRandom()) / 2147483647D;

		// The more threads are idle, the likelier a returning thread is killed,
		// which lets the pool shrink.
		return (l_random <= l_probability);
	}

	/**
	 * Remove dead threads from the collection of pooled threads.
	 */
	private synchronized int purgeDeadThreads()
	{
		// Returns how many dead threads were dropped from the map.
		int l_purged = 0;

		// Removing while iterating ends the loop with an exception that is
		// swallowed below.
		try
		{
			Set s = m_pooledThreads.entrySet();
			Iterator i = s.iterator();

			while (i.hasNext())
			{
				Map.Entry l_entry = (Map.Entry)i.next();
				PooledThread l_thread = (PooledThread)l_entry.getValue();

				if ((l_thread!=null) && !l_thread.isAlive())
				{
					m_pooledThreads.remove(l_thread.getName());

					l_purged++;
				}
			}
		}
		catch (Exception l_e)
		{
			CustomLog.swallowExceptionWithoutLogging(
				"Historical reasons, should be once checked and corrected",l_e);
		}

		return l_purged;
	}

	/**
	 * Reads the sizes without the pool lock, so a sample may mix two moments.
	 */
	private void keepStatistics()
	{
		int l_activeCount = m_pooledThreads.size();

		// This is the number of threads that are currently being used.
		int l_inUse = getInUse();

		m_poolStats.addSample(l_activeCount);
		m_inUseStats.addSample(l_inUse);
	}
}
