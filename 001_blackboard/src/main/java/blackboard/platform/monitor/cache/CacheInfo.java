package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * Configuration and statistics of a cache.
 * 
 * @publish
 */
@PublicAPI
public interface CacheInfo {

  /**
   * Returns the name of the cache.
   * 
   * @return String The name of the cache.
   */
  String getCacheName();

  /**
   * Returns the disk buffer size for the cache.
   * 
   * @return The disk buffer size for the cache.
   */
  int getDiskBufferSize();

  /**
   * Returns the eviction policy for the cache.
   * 
   * @return The eviction policy for the cache.
   */
  String getEvictionPolicy();

  /**
   * Returns the time to idle for the cache.
   * 
   * @return The time to idle for the cache.
   */
  long getTimeToIdle();

  /**
   * Returns the time to live for the cache.
   * 
   * @return The time to live for the cache.
   */
  long getTimeToLive();

  /**
   * Returns whether the cache is disk persistent.
   * 
   * @return Whether the cache is disk persistent.
   */
  boolean getIsDiskPersistent();

  /**
   * Returns whether the cache is eternal.
   * 
   * @return Whether the cache is eternal.
   */
  boolean getIsEternal();

  /**
   * Returns whether the cache is cluster invalidated.
   * 
   * @return Whether the cache is cluster invalidated.
   */
  boolean getIsClusterInvalidated();

  /**
   * Returns whether the cache is asynchronous.
   * 
   * @return Whether the cache is asynchronous.
   */
  boolean getIsAsynchronous();

  /**
   * Returns whether the cache is overflow to disk.
   * 
   * @return Whether the cache is overflow to disk.
   */
  boolean getIsOverflowToDisk();

  /**
   * Returns the current length of the cache.
   * 
   * @return The current length of the cache.
   */
  long getLength();

  /**
   * Returns how many hits to the cache are coming from disk.
   * 
   * @return How many hits to the cache are coming from disk.
   */
  long getNumDiskHits();

  /**
   * Returns how many elements of the cache are held in memory.
   * 
   * @return How many elements of the cache are held in memory.
   */
  long getNumElementsInMemory();

  /**
   * Returns the total number of cache hits.
   * 
   * @return The total number of cache hits.
   */
  long getNumHits();

  /**
   * Returns the total number of cache misses.
   * 
   * @return The total number of cache misses.
   */
  long getNumMisses();

  /**
   * Returns the maximum amount of elements to keep in memory.
   * 
   * @return The maximum amount of elements to keep in memory.
   */
  long getMaxElementsInMemory();

  /**
   * Returns the maximum amount of elements to keep on disk.
   * 
   * @return The maximum amount of elements to keep on disk.
   */
  int getMaxElementsOnDisk();

  /**
   * Returns the memory size of the values held in the cache.
   * 
   * @return The memory size of the cache.
   */
  long getSize();
  
}
