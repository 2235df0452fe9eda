package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.KeepAliveThread;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.LRU.IntLRUCache;

import java.util.concurrent.atomic.AtomicLong;

/**
** Cache for recently read files
*/
public class BinaryObjectCache
{

  /**
  ** Searches our global cache for a BinaryObjectCacheEntry file with the specified
  ** blob id.
  **
  ** @param p_blobID the blob id of the file
  ** @return the cache entry for that file (or null if not in cache)
  */
  public synchronized static BinaryObjectCacheEntry find(int p_blobID) throws InternalException {
    // by pullng from getInstance, we won't go poking about unless someone
    // is actually trying to use the cache
    BinaryObjectCache l_instance = getInstance();
    // Looking an entry up through the LRU cache counts as a use of it.
    BinaryObjectCacheEntry l_rev =
      (BinaryObjectCacheEntry)l_instance.m_revisions.find(p_blobID);
    if(l_rev != null) {
      // we only cache things which were "good", so if l_rev is errored, we've had troubles
      if(l_rev.isErrored()) {
        // remove this dodgy entry
        l_instance.m_revisions.remove(p_blobID);
        // Errored entries are evicted when they are read, and their size is given back to the
        // cache.
        l_instance.m_currentSize -= l_rev.getSize();
        return null;
      }
    }
    return l_rev;
  }

  /**
  ** Adds a file with blob id p_blobID to our global cache.
  **
  ** @param p_blobID the blob id of the file
  ** @param p_size how big the file will be in the cache
  ** @return the cache entry for our new file (or null if it is already cached or doesn't fit)
  */
  public synchronized static BinaryObjectCacheEntry add(int p_blobID, long p_size) throws InternalException {
    // by pullng from getInstance, we won't go poking about unless someone
    // is actually trying to use the cache
    BinaryObjectCache l_instance = getInstance();

    // check it's not already in the cache
    if(l_instance.m_revisions.find(p_blobID) != null) {
      //already exists
      return null;
    }

    // Eviction only removes entries that are not in use, so afterwards there may still not be
    // enough room.
    if(p_size > l_instance.m_maxSize - l_instance.m_currentSize) {
      // okay.. we have to try clear out enough for it to fit, but that won't happen
      // just because we need enough free cache space, but becuase it's unused enough
      l_instance.clearThisSpaceInCache( p_size );
    }
    // Strict comparison, so a file that would fill the cache exactly is not cached. Example: with
    // a 10 MB limit and 4 MB used, a 6 MB file is rejected.
    if(p_size < l_instance.m_maxSize - l_instance.m_currentSize) {
      // we should be able fit it in!
      BinaryObjectCacheEntry l_newRev = new BinaryObjectCacheEntry(p_size);
      // note - if your cache entry is written to, it needs to be synchronized
      // so you can wait() for write to finish

      l_instance.m_revisions.add(p_blobID, l_newRev);
      // The size is reserved when the entry is added, before its bytes are written.
      l_instance.m_currentSize += p_size;
      return l_newRev;
    }
    return null;
  }

  public static synchronized long getCacheSize() {
    return getInstance().m_currentSize;
  }

  public static synchronized int getNumCachedFiles() {
    return getInstance().m_revisions.size();
  }

  public static synchronized int getCacheHashSize() {
    return getInstance().m_revisions.hashTableSize();
  }

  /**
   * The counters are atomic and are read without the class lock.
   */
  public static long getCacheHits() {
    return m_cacheHits.get();
  }

  public static long getCacheMisses() {
    return m_cacheMisses.get();
  }

  public static long getCacheFullMisses() {
    return m_cacheFullMisses.get();
  }

  public static synchronized void reload() {
    m_cacheHits.set(0L);
    m_cacheMisses.set(0L);
    m_cacheFullMisses.set(0L);
    // The next access rebuilds the cache from the current configuration, starting empty.
    m_singleton = null;
  }

  public static long incrementCacheHits() {
    return m_cacheHits.incrementAndGet();
  }
  public static long incrementCacheMisses() {
    return m_cacheMisses.incrementAndGet();
  }
  public static long incrementCacheFullMisses() {
    return m_cacheFullMisses.incrementAndGet();
  }

  private static BinaryObjectCache getInstance() {
    // The unlocked read is a fast path. newInstance checks again under the class lock so only one
    // instance is created.
    BinaryObjectCache l_instance = m_singleton;
    if( l_instance == null ) {
      l_instance = newInstance();
    }
    return l_instance;
  }

  private synchronized static BinaryObjectCache newInstance() {
    if( m_singleton == null ) {
      m_singleton = new BinaryObjectCache();
    } // else somebody already made one
    return m_singleton;
  }

  private BinaryObjectCache()
  {
    ServerGroup l_sg = ServerGroup.getCurrentServerGroup();
    // configured size is in megabytes
    m_maxSize = (Long.valueOf(l_sg.getFileCacheSize()).longValue()) * 1024 * 1024;
    // Registers the cache with the keep-alive thread.
    KeepAliveThread.getInstance().addObject("BinaryObjectCache", this);
  }

  /**
   * Evicts least recently used entries until p_size more bytes fit,
   * stopping early when the cache is empty or an entry is still in use.
   */
  private void clearThisSpaceInCache(long p_size)
        throws InternalException
  {
    // Evicts from the least recently used end until p_size more bytes fit.
    while( p_size + m_currentSize > m_maxSize ) {
      BinaryObjectCacheEntry l_lastEntry = (BinaryObjectCacheEntry)m_revisions.getLastObject();
      if(l_lastEntry == null) {
        break;
      }
      // Locks the entry so it cannot be marked as in use while it is being evicted.
      synchronized(l_lastEntry) {
        if( !l_lastEntry.isUsed() ) {
            m_revisions.remove( m_revisions.getLastKey() );
            m_currentSize -= l_lastEntry.getSize();
        } else {
          // for now, we won't remove it and just exit the method here
          break;
        }
      }
    }
  }

  private long    m_currentSize = 0;
  private long     m_maxSize = Integer.parseInt(ParameterData.getDefaultValue(Parameters.FILE_CACHE_SIZE));

  // our main storage, BinaryObjectCacheEntry's keyed by blob id
  private IntLRUCache m_revisions = new IntLRUCache();

  // stats for server
  private static AtomicLong m_cacheHits = new AtomicLong( 0 );
  private static AtomicLong m_cacheMisses = new AtomicLong( 0 );
  private static AtomicLong m_cacheFullMisses = new AtomicLong( 0 );

  // this class is a SINGLETON
  private static BinaryObjectCache m_singleton = null;

  /**
   * Version Id.  Mark version in source control.
   */
  static
  {
	    ClassVersionCache.addClass
	    ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/BinaryObjectCache.java#18 $");
  }

}
