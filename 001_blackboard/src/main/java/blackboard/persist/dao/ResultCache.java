package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.Id;

import com.google.common.base.Optional;

/**
 * A ResultCache is a DAO for caching DAO results. 
 * 
 * 
 */
public interface ResultCache<T extends Identifiable> {

	/**
	 * Get the cacheName. This might be used for accounting purposes
	 * 
	 * @return the cache name.
	 */
	String getCacheName();

	/**
	 * Get the type of values held by the cache.
	 * 
	 * @return the class of the values held by the cache.
	 */
	Class<T> getTargetClass();

	/**
	 * Get the result for a result.
	 * <p>
	 * Performs a data.equals() test.
	 * 
	 * @param data
	 *            the data whose associated value is to be returned
	 * @return the cached result, or absent if not cached.
	 * @exception IllegalStateException
	 *                is thrown if IDs are different for the same names
	 */
	Optional<T> getResult(T data);
	
	/**
	 * Get the result for an id.
	 * 
	 * @param id the Id
	 * @return the cached result, or absent if not cached.
	 * @exception IllegalStateException
	 *                is thrown if IDs are different for the same names
	 */
	Optional<T> getResultById(Id id);

	/**
	 * Get the result for a primary key.
	 */
	Optional<T> getResultByKey(Long pk);

	/**
	 * Add an evaluated result to the cache.
	 * 
	 * @param data
	 *            the data/result to cache.
	 */
	void putResult(T data);

	/**
	 * Add an evaluated result to the cache without blocking, indicating the
	 * cache can modify the element quietly without updating the last access
	 * time, update counters and statistics.
	 * <p>
	 * This only applies to caches which can overflow to disk. Copy-on-read memory caches must update the last access
	 * time, if they have an LRU or LFU expiry. An issue arises because the
	 * source element has to be updated in the mem disk caches to keep the LRU
	 * consistent.
	 * <p>
	 * Do not use this to put elements in the cache. Just use put. Putting data
	 * in quietly will mess up expiry.
	 * 
	 * @param data
	 *            the data/result to cache
	 */
	void putResultQuiet(T data);

	/**
	 * Remove the result for an id.
	 * <p/>
	 * Explicitly removes an object from the cache.
	 * 
	 * @param id
	 *            the identifier whose associated value is to be removed
	 */
	void removeResult(Id id);
	
	/**
	 * Removes all cached items from the cache.
	 */
	void removeAllResults();
}
