package com.bridelin.util.trackers.containers;

import com.bridelin.common.InternalException;

import java.sql.Timestamp;

/**
 * <code>StatisticsContainer</code>. This classes are used to collect
 * statistical information during a life cycle.
 * Implementation classes can be used in conjunction with
 * <code>StatisticsGatherer</code>, please see for details on
 * this class. The basic idea is as follows: Each container should
 * become active for a fixed period of time (<em>lifetime</em>)
 * where it should collect the statistical information. After the
 * expiring time of the container is reached, a new one will be
 * introduced, deceiving the oldest one. Having each container
 * tracked for a given time therefore ensures an uniform distribution
 * of the collected information over the time.
 * When a component using a container needs to obtain statistical
 * information for a given period, it requests all containers that are
 * affected by that period to accumulate their containing information
 * into a new empty container. That new container represents the
 * information for the requested period.
 * In order to allow this roll backward over the time, each container
 * need to know its age. That's the reason for the <em>lifetime alike
 * methods</em> (for example getLifetimeStart). The information
 * those methods return allows to check whether there is any information
 * for a given time or not.
 * 
 * This interface declares methods that are used to set up an implementing
 * class, for example for initializing and retrieving information about
 * the containers lifetime. Custom methods that are used to track statistical
 * information or to return tracked information in a format that is suitable
 * for the end user are not part of this interface. The reason is that each 
 * implementation class is typically used with only one implementing subclass,
 * nevertheless each subclass will implement different methods for reading and 
 * writing statistical information. To minimize the complexity of the interface
 * definition those methods are therefore not part of this interface but are
 * implementation-dependent.
 **/
public interface StatisticsContainer
{
	/**
	 * Initializes the statistics container with a new lifetime
	 * based on the parameters. The <code>p_lifetimeStart</code>
	 * parameter reflects the earliest point in time which is
	 * maintained by the container. The parameter
	 * <code>p_offset</code> defines the maximum lifetime
	 * counted from the start by adding the offset. That is,
	 * the lifetime end will be the sum of the lifetime start
	 * and the factor. This factor is the number of milliseconds
	 * and not nanoseconds or system ticks or whatever.
	 * 
	 * Instead of an explicit precision only milliseconds are
	 * guaranteed (that is, the parameter
	 * <code>p_lifetimeStart</code> is of type
	 * <code>Timestamp</code> whereas the factor works
	 * milliseconds.
	 * 
	 * A container should be initialized on creation time with
	 * a lifetime that starts at <code>p_lifetimeStart</code>
	 * and lasts <code>p_offset</code> milliseconds.
	 * 
	 * When this method is called on an already initialized
	 * container, it should behave as follows:
	 * The container should throw away its current contents and 
	 * should initialize as described above.
	 * 
	 * @param p_lifetimeStart the lifetime start.
	 * @param p_offset the lifetime offset.
	 * @throws InternalException in case an unexpected exception occurs.
	 **/
	public void initialize(Timestamp p_lifetimeStart, long p_offset) throws InternalException;

	/**
	 * Returns the lifetime end - the latest point in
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
	public long getLifetimeEnd();

	/**
	 * Returns the lifetime start - the earliest point in
	 * time for which this container may hold statistics
	 * information. The returned value should be the number
	 * of milliseconds and not a value containing nanoseconds
	 * or system ticks or whatever. Actually, only milliseconds
	 * are supported.
	 * 
	 * Note: Container must be initalized before
	 * 
	 * @return the earliest point in time.
	 **/
	public long getLifetimeStart();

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
	 * It is ensured beforehand that the source container only span
	 * a lifetime that is smaller than the targets lifetime.
	 * The target container is initialized prior to calling
	 * <code>accumulate</code>.
	 *
	 * @param p_other the container to get the informatio from.
	 * @throws InternalException in case an unexpected exception occurs.
	 **/
	public void accumulate(StatisticsContainer p_other) throws InternalException;
	
	/**
	 * Creates a new, empty statistics container of the same type
	 * as this container. The returned container must be a different
	 * object so that it can be modified without affecting this
	 * container.
	 * 
	 * @return the new empty container.
	 **/
	public StatisticsContainer createEmptyCopy() throws InternalException;
}
