/*
 * Checks whether an external storage directory for one docstore still holds the files its database
 * records point to, by testing whether a random sample of blob files exists on disk. A base pool
 * of blob ids and relative paths is loaded from the database and cached, a sample is drawn from it
 * at random, and blobs the database no longer knows are dropped from both. verifyExternalStorage
 * first reuses the cached sample and redraws a fresh one only if too many files are missing. The
 * cached maps and the last saved result are replaced under the instance lock, while database and
 * file work runs outside it.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.sql.ExternalStorageDocStoreWatchdogSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ExternalStorageDocstoreWatchdog
{
  static
  {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ExternalStorageDocstoreWatchdog.java#4 $" );
  }

  /**
   * NOT_VERIFIED holds until a result is saved; NOT_ENOUGH_SAMPLES means the sample could not
   * reach its configured size; VALID and INVALID say whether missing files stayed within the
   * accepted percentage.
   */
  public enum VerificationResult
  {
    NOT_VERIFIED,
    NOT_ENOUGH_SAMPLES,
    VALID,
    INVALID
  }

  /**
   * A cached pool smaller than this is reloaded from the database, and a reload still below it
   * stops sampling.
   */
  private final int m_minCountOfBlobs;

  private final int m_maxCountOfBlobs;

  /**
   * Number of blobs a sample must hold before the result can be VALID or INVALID.
   */
  private final int m_countOfBlobsSample;

  /**
   * Whole percent of sampled files that may be missing while storage still counts as accessible;
   * zero tolerates none.
   */
  private final int m_acceptablePercantageOfMissingFiles; // percantage

  private final String m_dbName;

  private final int m_storageId;

  private Map<Integer, String> m_lastBlobsSample;

  /**
   * This set holds blobs which aren't properly mounted as a result of the last verification.
   */
  private Set<Integer> m_lastNotProperlyMountedBlobs;

  /**
   * Changes only when a verification is run with saving requested.
   */
  private VerificationResult m_lastVerificationResult;

  private Map<Integer, String> m_baseBlobs;

  /**
   * Reused by later verifications until a reset or until it is found short.
   */
  private Map<Integer, String> m_blobsSample;

  public ExternalStorageDocstoreWatchdog( String p_dbName, int p_storageId, int p_minCountOfBlobs,
      int p_maxCountOfBlobs, int p_countOfBlobsSample, int p_acceptablePercantageOfMissingFiles )
      throws InternalException
  {
    // The two comparisons together reject zero and negative storage ids.
    if( StringUtils.isBlank( p_dbName ) || p_storageId < 0 || 0 == p_storageId )
    {
      throw new InternalException( "Docstore name or storage id can not be empty." );
    }
    // Requires 1 <= min <= max and a sample no larger than min, so a full pool always has enough
    // distinct ids to fill a sample.
    if( p_minCountOfBlobs < 1 || p_minCountOfBlobs > p_maxCountOfBlobs || p_maxCountOfBlobs < 1 ||
        p_countOfBlobsSample > p_minCountOfBlobs || p_acceptablePercantageOfMissingFiles < 0 )
    {
      throw new InternalException( "Incorrect configuration blob numbers." );
    }
    m_minCountOfBlobs = p_minCountOfBlobs;
    m_maxCountOfBlobs = p_maxCountOfBlobs;
    m_countOfBlobsSample = p_countOfBlobsSample;
    m_acceptablePercantageOfMissingFiles = p_acceptablePercantageOfMissingFiles;
    m_dbName = p_dbName;
    m_storageId = p_storageId;
    m_lastVerificationResult = VerificationResult.NOT_VERIFIED;
    m_lastBlobsSample = new HashMap<Integer, String>();
    m_lastNotProperlyMountedBlobs = new HashSet<Integer>();
    m_baseBlobs = new HashMap<Integer, String>();
    m_blobsSample = new HashMap<Integer, String>();
  }

  public String getDbName()
  {
    return m_dbName;
  }

  public synchronized VerificationResult getLastVerificationResult()
  {
    return m_lastVerificationResult;
  }

  public synchronized Map<Integer, String> getLastVerifiedBlobsSample()
  {
    // Returns a read-only copy, so callers never share the internal map.
    return Collections.unmodifiableMap( new HashMap<Integer, String>( m_lastBlobsSample ) );
  }

  public synchronized Set<Integer> getLastNotProperlyMountedBlobs()
  {
    return Collections.unmodifiableSet( new HashSet<Integer>( m_lastNotProperlyMountedBlobs ) );
  }

  public VerificationResult verifyExternalStorage( String p_storagePath, boolean p_saveVerificationResult )
      throws BridelinException
  {
    Context l_context = null;
    try
    {
      // The context is only used for database reads and is rolled back in the finally block.
      l_context = AdminUtil.getContextForAdmin( "ExternalStorageWatchDog_" + m_storageId + "_" + m_dbName );

      // first check
      Map<Integer, String> l_sampleBlobs = getBlobsSample( false, l_context );
      // Starts from the cached sample; if it is short, getBlobsSample fills it first.
      Set<Integer> l_notProperlyMountedBlobs = getNotProperlyMountedBlobs( p_storagePath, l_sampleBlobs );
      VerificationResult l_result = null;
      if( isExternalStorageAccessible( l_sampleBlobs, l_notProperlyMountedBlobs ) )
      {
        l_result = evaluateVerificationResult( l_sampleBlobs, true );
      }
      else
      {
        // deeper check - for the second time reset the blobs sample
        l_sampleBlobs = getBlobsSample( true, l_context );
        l_notProperlyMountedBlobs = getNotProperlyMountedBlobs( p_storagePath, l_sampleBlobs );
        final boolean l_isAccessible = isExternalStorageAccessible( l_sampleBlobs, l_notProperlyMountedBlobs );
        l_result = evaluateVerificationResult( l_sampleBlobs, l_isAccessible );
      }
      if( p_saveVerificationResult )
      {
        // All three fields are swapped together under the lock, so the getters see one consistent
        // result.
        synchronized( this )
        {
          m_lastVerificationResult = l_result;
          m_lastBlobsSample = l_sampleBlobs;
          m_lastNotProperlyMountedBlobs = l_notProperlyMountedBlobs;
        }
      }
      return l_result;
    }
    finally
    {
      if( l_context != null )
      {
        l_context.rollbackContext();
        l_context = null;
      }
    }
  }

  private boolean isBaseBlobsInitializationNeeded( Map<Integer, String> p_baseBlobs )
  {
    // An empty pool on first use also triggers a reload.
    return p_baseBlobs.size() < m_minCountOfBlobs;
  }

  private Map<Integer, String> getBaseBlobs( Context p_context ) throws InternalException, StorageServerException
  {
    Map<Integer, String> l_baseBlobs = null;
    synchronized( this )
    {
      // Works on a copy so the database query runs without holding the lock.
      l_baseBlobs = new HashMap<Integer, String>( m_baseBlobs );
    }
    if( isBaseBlobsInitializationNeeded( l_baseBlobs ) )
    {
      final JDBCConnection l_dbConn = getDBConnection( p_context, m_dbName );
      // Replaces the whole pool; if two threads reload at once, the last write wins.
      l_baseBlobs = getSqlClass( l_dbConn ).pickBlobsFromStorage( l_dbConn, m_storageId, m_minCountOfBlobs,
          m_maxCountOfBlobs );
      synchronized( this )
      {
        m_baseBlobs = new HashMap<Integer, String>( l_baseBlobs );
      }
    }
    return l_baseBlobs;
  }

  private Map<Integer, String> removeBaseBlobs( Set<Integer> p_blobsToRemove, Context p_context )
      throws InternalException, StorageServerException
  {
    synchronized( this )
    {
      for( int l_blobToRemove : p_blobsToRemove )
      {
        m_baseBlobs.remove( l_blobToRemove );
      }
    }
    // Refetching may reload the pool from the database if the removals dropped it below the
    // minimum.
    return getBaseBlobs( p_context );
  }

  private boolean shouldBlobsSampleInitializationContinue( Map<Integer, String> p_blobsSample,
      Map<Integer, String> p_baseBlobs )
  {
    // Stops once the sample is full, or when the pool, even after a reload, stays below the
    // minimum because the database cannot supply enough blobs.
    return p_blobsSample.size() < m_countOfBlobsSample && !isBaseBlobsInitializationNeeded( p_baseBlobs );
  }

  private Map<Integer, String> getBlobsSample( boolean p_resetBlobsSample, Context p_context )
      throws InternalException, StorageServerException
  {
    Map<Integer, String> l_blobsSample = null;
    synchronized( this )
    {
      if( p_resetBlobsSample )
      {
        m_blobsSample = new HashMap<Integer, String>();
      }
      l_blobsSample = new HashMap<Integer, String>( m_blobsSample );
    }
    // A full cached sample is returned unchanged without touching the database.
    if( l_blobsSample.size() < m_countOfBlobsSample )
    {
      // I have to take some blobs from the base list
      Map<Integer, String> l_baseBlobs = getBaseBlobs( p_context );
      Set<Integer> l_nonExistingBlobs = null;
      while( shouldBlobsSampleInitializationContinue( l_blobsSample, l_baseBlobs ) )
      {
        // Ids leave this list as they are drawn, so one pass never draws the same id twice; an id
        // already in the sample adds nothing, and the outer loop draws again.
        final List<Integer> l_baseBlobIds = new LinkedList<Integer>( l_baseBlobs.keySet() );
        final Map<Integer, String> l_newBlobsSampleToVerify = new HashMap<Integer, String>();
        final Random l_randomGenerator = new Random();
        while( l_blobsSample.size() + l_newBlobsSampleToVerify.size() < m_countOfBlobsSample )
        {
          if( l_baseBlobIds.size() <= 0 )
          {
            throw new InternalException( "Blob ids list can not be empty. Somebody had to do big mistake." );
          }
          // Picks and removes a uniformly random index, e.g. with 5 ids left nextInt(5) returns 0
          // to 4.
          final int l_blobId = l_baseBlobIds.remove( l_randomGenerator.nextInt( l_baseBlobIds.size() ) );
          final String l_path = l_baseBlobs.get( l_blobId );
          l_newBlobsSampleToVerify.put( l_blobId, l_path );
        }
        // Remove blobs no longer existing in the database from base and sample list
        final JDBCConnection l_dbConn = getDBConnection( p_context, m_dbName );
        // Only newly drawn ids are checked against the database; ids already in the sample are
        // kept.
        l_nonExistingBlobs = getSqlClass( l_dbConn ).getNonExistingBlobs( l_dbConn, l_newBlobsSampleToVerify.keySet() );

        for( int l_nonExistingBlobId : l_nonExistingBlobs )
        {
          l_newBlobsSampleToVerify.remove( l_nonExistingBlobId );
        }
        l_blobsSample.putAll( l_newBlobsSampleToVerify );
        // Dropped ids leave the pool too, so they are not drawn again.
        l_baseBlobs = removeBaseBlobs( l_nonExistingBlobs, p_context );
      }
      // A partial sample is discarded, e.g. 3 of 5 required becomes an empty map, which is later
      // reported as NOT_ENOUGH_SAMPLES.
      if( l_blobsSample.size() < m_countOfBlobsSample )
      {
        l_blobsSample = new HashMap<Integer, String>();
      }
      synchronized( this )
      {
        m_blobsSample = new HashMap<Integer, String>( l_blobsSample );
      }
    }
    return l_blobsSample;
  }

  private Set<Integer> getNotProperlyMountedBlobs( String p_storagePath, Map<Integer, String> p_blobs )
  {
    final Set<Integer> l_missingBlobs = new HashSet<Integer>();
    for( int l_blob : p_blobs.keySet() )
    {
      final String l_relativePath = p_blobs.get( l_blob );
      // Plain concatenation, so p_storagePath must end with a separator unless the relative paths
      // start with one.
      final String l_absolutePath = p_storagePath + l_relativePath;
      final File l_fileToVerify = new File( l_absolutePath );
      // A file that does not exist or cannot be reached counts as missing.
      if( l_fileToVerify == null || !l_fileToVerify.exists() )
      {
        l_missingBlobs.add( l_blob );
      }
    }
    return l_missingBlobs;
  }

  private boolean isExternalStorageAccessible( Map<Integer, String> p_blobsSample,
      Set<Integer> p_notProperlyMountedBlobs )
  {
    // Integer arithmetic truncates: with 10 samples and 15 percent, 10*15/100 = 1, so at most one
    // missing file passes; an empty sample always passes.
    return p_notProperlyMountedBlobs.size() <= p_blobsSample.size() * m_acceptablePercantageOfMissingFiles / 100;
  }

  private VerificationResult evaluateVerificationResult( Map<Integer, String> p_sample, boolean p_isAccessible )
  {
    // Size is checked first, so a short sample is never VALID or INVALID.
    if( p_sample.size() < m_countOfBlobsSample )
    {
      return VerificationResult.NOT_ENOUGH_SAMPLES;
    }
    else if( p_isAccessible )
    {
      return VerificationResult.VALID;
    }
    return VerificationResult.INVALID;
  }

  private static JDBCConnection getDBConnection( Context p_context, String p_dbName )
      throws StorageServerException
  {
    // The context must be a ContextImpl; any other implementation throws ClassCastException.
    return ( ( ContextImpl ) p_context ).getDBConnection( p_dbName );
  }

  private static ExternalStorageDocStoreWatchdogSql getSqlClass( JDBCConnection p_dbConn )
      throws InternalException
  {
    // Looks up the SQL helper registered on the connection under this class's name.
    return ( ExternalStorageDocStoreWatchdogSql ) p_dbConn.sqlClassLookup(
        ExternalStorageDocstoreWatchdog.class.getName() );
  }
}
