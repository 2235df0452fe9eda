package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * This class makes calling threads sleep depending on different metrics like 
 * memory used or objects that recently died and are waiting for finalization.
 * 
 * The purpose of this class is to make sure that objects like File have their 
 * finalize function called in time.
 * 
 * The algorithm here is very simple. Based on some simple metrics we determine 
 * if the calling thread is close to running into a OutOfMemory situation.
 */
public class ThreadResourceWaiter {

	/* 
	 * under these conditions the calling thread(s) should be non-essential so we do not wait and decline to process
	 * this means that we will not guarantee the timely finalization of objects
	 */
	private static final int MIN_UNFINALIZED_OBJECTS_TO_WAIT = RuntimeProperties.getInstance()
			.getIntegerValue(ThreadResourceWaiter.class.getSimpleName() + ".minUnfinalizedObjectsToWait", 40000);
	
	/**
	 * Heap usage in whole percent, 0 to 100 of the maximum heap; compared with
	 * getPercentOfUsedMemory(), so any value over 100 can never be reached.
	 */
	private static final long MIN_MEMORY_PERCENT_TO_WAIT = RuntimeProperties.getInstance()
			.getLongValue(ThreadResourceWaiter.class.getSimpleName() + ".minMemoryPercentToWait", 50);

	/**
	 * under these conditions we will slow down everything until we are below
	 * the MIN_UNFINALIZED_OBJECTS_TO_WAIT or MIN_MEMORY_PERCENT_TO_WAIT
	 */
	private static final int CRITICAL_UNFINALIZED_OBJECTS = RuntimeProperties.getInstance().getIntegerValue(
			ThreadResourceWaiter.class.getSimpleName() + ".criticalUnfinalizedObjects", 100000);
	/**
	 * Only used after noActionNeeded() returned false, so a value below the minimum thresholds
	 * makes every wait critical.
	 */
	private static final long CRITICAL_MEMORY_PERCENT = RuntimeProperties.getInstance().getLongValue(
			ThreadResourceWaiter.class.getSimpleName() + ".criticalMemoryPercent", 80);
	
	// minimum number of ms between two finalizer runs
	private static final long MIN_DELAY_BETWEEN_FINALIZER_RUNS = RuntimeProperties.getInstance().getLongValue(
			ThreadResourceWaiter.class.getSimpleName() + ".minDelayBetweenFinalizerRuns", 300);

	/**
	 * Non-critical path waits this long once after a finalizer run; the wait ends early if the
	 * condition turns false.
	 */
	private static final long NON_CRITICAL_WAIT = RuntimeProperties.getInstance().getLongValue(
			ThreadResourceWaiter.class.getSimpleName() + ".nonCriticalWait", 100);
	/**
	 * Length of one critical round; the rounds repeat until shouldStopWaiting() says stop.
	 */
	private static final long CRITICAL_WAIT = RuntimeProperties.getInstance().getLongValue(
			ThreadResourceWaiter.class.getSimpleName() + ".criticalWait", 250);
	
	//kept per thread since each thread waits independently
	private ThreadLocal<Long> m_lastTime = new ThreadLocal<Long> ();
	/**
	 * Fetched lazily under the instance lock by whichever getter runs first.
	 */
	private MemoryMXBean m_bean=null;
	/**
	 * Shared by all threads, so runFinalizer() is rate limited process wide, not per thread.
	 */
	private long m_lastFinalizerRun = 0L;
	private EmptyWaiter m_waiter = new EmptyWaiter();
	
	//hold on to the last values so that it does not have to instance calls to refill for logging
	private long m_lastMemoryUsage = 0;
	/**
	 * getAbsoluteMemorySize() treats any value above 1 as cached. If the heap max is undefined
	 * (-1) it is fetched again on every call, and the division in getPercentOfUsedMemory() gets a
	 * negative or zero divisor.
	 */
	private long m_lastMemoryMax = 1;	//prevent divide by zero
	private int m_lastObjects = 0;
	
	//for easy access
	private static ThreadResourceWaiter m_singleton = null;
	
	/**
	 * Never asks to stop, so only the time limit and the resource checks end a wait.
	 */
	private static class EmptyWaiter implements ThreadWaitCondition {
		@Override
		public boolean canContinueWaiting() {return true; }
	}

	/**
	 * Example: 600 MB used of a 1000 MB max gives 100*600/1000 = 60. Multiplying by 100 first
	 * keeps integer division from rounding every value below the max to 0.
	 */
	public synchronized long getPercentOfUsedMemory() {
		long l_percent = 100 * getAbsoluteUsedMemory() / getAbsoluteMemorySize();	
		return l_percent;
	}
	
	public synchronized long getAbsoluteUsedMemory() {
		if (m_bean == null) {
			m_bean = ManagementFactory.getMemoryMXBean();
		}
		MemoryUsage l_usage = m_bean.getHeapMemoryUsage();	
		m_lastMemoryUsage = l_usage.getUsed();
		return m_lastMemoryUsage;
	}
	
	public synchronized long getAbsoluteMemorySize() {
		// The max heap is read once and then served from this cache; only the used amount is read
		// fresh each time.
		if (m_lastMemoryMax > 1) {
			return m_lastMemoryMax;
		}
		if (m_bean == null) {
			m_bean = ManagementFactory.getMemoryMXBean();
		}
		MemoryUsage l_usage = m_bean.getHeapMemoryUsage();
		m_lastMemoryMax  = l_usage.getMax();
		
		return m_lastMemoryMax;
	}
	
	/**
	 * Waits until the desired conditions are met.</p>
	 * 
	 * @param p_minTimeDiffBetweenWaits minimum number of ms between two checks done by the same thread
	 * @param p_maxMillisToWait makes sure that no one critical wait lasts longer than this specific amount of ms
	 * @param p_condition if this turns false the waiter assumes that the called work has come to an end.</br>
	 *  If null the internal default EmptyWaiter is used. <em>This must not take a long time to complete because it will
	 *  be called very often.</em>
	 */
	public void waitToFinalizeObjects(final long p_minTimeDiffBetweenWaits, long p_maxMillisToWait, final ThreadWaitCondition p_condition) {
	
		//this check is quite fast. All it does is ask the thread local if a certain amount of time has passed since called last
		//if this returns false the method ends here
		if (timeToCheckAgain(p_minTimeDiffBetweenWaits) == false) {
			// Calls closer together than p_minTimeDiffBetweenWaits return here without touching
			// m_lastTime, so the gap is measured from the last completed check.
			return;
		}
		
		//setup this part. So on the way out we can make a quick log entry with some details
		
		long l_begin = System.currentTimeMillis();
		ThreadWaitCondition l_condition;
		
		if (p_condition == null) {
			//default
			l_condition = m_waiter;
		}
		else {
			l_condition = p_condition;
		}
		
		//a quick look into the future tells us that we will wait
		//so maybe the ThreadWaiterCondition tells us to stop before we even started it
		if (l_condition.canContinueWaiting() == false) {
			// Skipping early also leaves m_lastTime unchanged, so the next call checks again.
			return;
		}
		
		boolean l_waited = false;
		boolean l_criticalWaited = false;
		
		// Both the pending object count and the heap percent must be at or above their minimums;
		// either one low enough means no wait.
		if (noActionNeeded () == false) {
			l_waited = true;
			//we are somewhat running out of resources, so take action
			if (isSituationCritical()) {
				l_criticalWaited = true;
				// p_maxMillisToWait bounds the loop, but one round can still run up to
				// CRITICAL_WAIT past it.
				criticalWait(p_maxMillisToWait, l_condition);
			}
			else {
				runFinalizer();
				waitFor(NON_CRITICAL_WAIT, l_condition);
			}
		}
		
		long l_end = System.currentTimeMillis();
		
		//if we waited log it.
		if (l_waited && XSSLog.m_bEventTrace) {
			//we need two numbers updated in a thread safe way
			synchronized (this) {
				// Reading the last sampled values under the lock keeps them from changing while
				// the message is built.
				if (l_criticalWaited) {
					XSSLog.log(5, "ThreadResourceWaiter:96", "Finalization is critically behind, waited " + (l_end-l_begin) + "msec, objects " +m_lastObjects+", mem usage "+m_lastMemoryUsage+"B, mem max "+m_lastMemoryMax+"B");
				}
				else {
					XSSLog.log(5, "ThreadResourceWaiter:102", "Finalization is somewhat behind, waited " + (l_end-l_begin) + "msec, objects " +m_lastObjects+", mem usage "+m_lastMemoryUsage+"B, mem max "+m_lastMemoryMax+"B");
				}
			}//end synchronized
		}//end waiting log entry
		
		//always record the time of this check
		m_lastTime.set(l_end);
	}
	
	/**
	 * Retrieves a singleton instance of this class.
	 */
	public static synchronized ThreadResourceWaiter getInstance() {
		// Lazy creation is safe only because the method is static synchronized.
		if (m_singleton == null) {
			m_singleton = new ThreadResourceWaiter();
		}
		return m_singleton;
	}
	
	/**
	 * Returns the number of objects which are waiting for their finalize method to be called.<br/>
	 * When objects become unreachable they are "enqueued" to be finalized, but that doesn't mean that
	 * they move to finalized immediately.
	 */
	public synchronized int getObjectFinalizationCount() {
		if (m_bean == null) {
			m_bean = ManagementFactory.getMemoryMXBean();
		}
		// Cached for the log message written at the end of waitToFinalizeObjects.
		m_lastObjects = m_bean.getObjectPendingFinalizationCount();
		return m_lastObjects;
	}
	
	private void criticalWait(final long p_maxWaitTime, final ThreadWaitCondition p_condition) {
		long l_startTime = System.currentTimeMillis();
		
		// The stop conditions are checked before each round, so a call that already satisfies them
		// returns at once without running the finalizer.
		while (shouldStopWaiting(l_startTime, p_maxWaitTime, p_condition) == false) {
			//here we do not waste time, but actually run the finalizer
			runFinalizer();
			waitFor(CRITICAL_WAIT, p_condition);
		}
	}//end criticalWait
	
	private boolean shouldStopWaiting (final long p_startTime, final long p_maxWaitTime, final ThreadWaitCondition p_condition) {
		// Example: with a limit of 1000 ms and CRITICAL_WAIT 250, the check at about 1000 ms still
		// passes, so a fifth round can start and the total reaches about 1250 ms.
		if ((System.currentTimeMillis() - p_startTime) > p_maxWaitTime) {
			return true;
		}
		if (p_condition.canContinueWaiting() == false) {
			return true;
		}
		// Leaves the critical loop once the situation has improved to below either minimum
		// threshold.
		if (noActionNeeded()) {
			return true;
		}
		
		return false;
	}
	
	private void waitFor(final long p_millis, final ThreadWaitCondition p_condition) {
		long l_time =System.currentTimeMillis() + p_millis;
		long l_remains = p_millis;
		do {
			try {
				synchronized (this) {
					// A monitor wait, not sleep(). The lock is released while waiting, so other
					// threads can call the synchronized getters; a notify or spurious wakeup is
					// handled by the loop.
					wait(l_remains);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once. The interrupt flag is not restored here.
				l_remains = -1;
			}
			if (l_remains > 0) {
				// Recompute the rest of the deadline so wakeups don't stretch the total wait. If
				// the deadline has already passed, l_remains is 0 or less and the loop exits;
				// wait(0) would block with no timeout.
				l_remains = l_time - System.currentTimeMillis();
			}
		}
		while (l_remains > 0 && p_condition.canContinueWaiting());
	}	//end waitFor
	
	private synchronized void runFinalizer() {
		if ((System.currentTimeMillis() - m_lastFinalizerRun) > MIN_DELAY_BETWEEN_FINALIZER_RUNS) {
			// Runs the finalizer on the calling thread while holding the instance lock, so other
			// callers block here until it finishes.
			Runtime.getRuntime().runFinalization();
			m_lastFinalizerRun = System.currentTimeMillis();
		}
	}	//end runFinalizer
	
	/** quick check for this way out perf wise */
	private boolean noActionNeeded() {
		// The two getters sample at different moments, so the pair is not one consistent snapshot.
		return (getObjectFinalizationCount() < MIN_UNFINALIZED_OBJECTS_TO_WAIT || getPercentOfUsedMemory() < MIN_MEMORY_PERCENT_TO_WAIT);					
	}
	
	private boolean isSituationCritical() {
		return (getObjectFinalizationCount() > CRITICAL_UNFINALIZED_OBJECTS || getPercentOfUsedMemory() > CRITICAL_MEMORY_PERCENT);					
	}
	
	private boolean timeToCheckAgain(final long p_minTimeDiffBetweenWaits) {
		Long l_last = m_lastTime.get();
		if (l_last == null) {
			l_last = 0L;
		}
		long l_curr = System.currentTimeMillis();
		long l_diff = l_curr - l_last;
		// A thread that has never checked is seen as time 0, so its first call always checks.
		return (l_diff > p_minTimeDiffBetweenWaits);
	}
	
		//use the getInstance() method
	private ThreadResourceWaiter() {}	
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/ThreadResourceWaiter.java#7 $");
	}
}
