/*
 * Checks an event type, a document type and a non-empty array of document ids, then, on a single
 * call to execute, passes each id to the full-text search service's register method that matches
 * the event type. An instance can be executed only once; a second call throws. Registration is
 * refused while the default connection is in auto-commit mode. Every failure, including that
 * check, reaches the caller as a PersistenceException.
 */
package blackboard.platform.fulltextsearch.impl;

import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.fulltextsearch.FullTextSearchService;
import blackboard.platform.fulltextsearch.FullTextSearchServiceFactory;
import blackboard.util.ExceptionUtil;

/**
 * Executor class for performing targeted indexing.
 */
public final class TargetedIndexer
{
  /**
   * The state of this instance.
   */
  private boolean _finished;

  /**
   * Expected document type.
   */
  private final String _documentType;

  /**
   * Document IDs to be indexed.
   */
  private final Id[] _documentIdArray;

  /**
   * Flags whether this is an insert, update or delete task.
   */
  private final FullTextSearchServiceImpl.FullTextEventType _eventType;

  public TargetedIndexer( FullTextSearchServiceImpl.FullTextEventType eventType, String documentType, Id... documentIdArray )
  {
    // Only Insert, Update and Delete are accepted, and a null or empty id array is rejected, so
    // execute always has at least one element to register.
    if( eventType == null ||
        !( eventType == FullTextSearchServiceImpl.FullTextEventType.Insert || eventType == FullTextSearchServiceImpl.FullTextEventType.Update || eventType == FullTextSearchServiceImpl.FullTextEventType.Delete ) ||
        documentType == null || documentIdArray == null || documentIdArray.length == 0 )
    {
      throw new IllegalArgumentException();
    }

    _finished = false;
    _eventType = eventType;
    _documentType = documentType;
    _documentIdArray = documentIdArray;
  }

  /**
   * Executes a targeted indexing operation.
   * @throws PersistenceException in the case of data access
   * or systemic error
   */
  public void execute() throws PersistenceException
  {
    // The flag is set before any work runs, so even an execute that fails leaves the instance
    // unusable.
    if( _finished )
    {
      throw new PersistenceException( "Implementation error: this instance cannot be reused." );
    }
    _finished = true;

    updateQueue();
  }


  private void updateQueue() throws PersistenceException
  {
    FullTextSearchService fullTextService = FullTextSearchServiceFactory.getInstance();

    try
    {
      // When auto-commit is on, nothing is registered: the RuntimeException thrown here is caught
      // below and rethrown as a PersistenceException.
      if( ConnectionManager.getDefaultConnection().getAutoCommit() )
      {
        throw new RuntimeException( "Cannot execute this method in auto-commit mode." );
      }


      // The constructor limits the type to these three values, so exactly one branch runs. Ids are
      // registered in array order, and a throw stops the loop at the failing id.
      if( _eventType == FullTextSearchServiceImpl.FullTextEventType.Insert )
      {
        for( Id documentId : _documentIdArray )
        {
          fullTextService.registerInsertEvent( _documentType, documentId );
        }
      }
      else if( _eventType == FullTextSearchServiceImpl.FullTextEventType.Update )
      {
        for( Id documentId : _documentIdArray )
        {
          fullTextService.registerUpdateEvent( _documentType, documentId );
        }
      }
      else if( _eventType == FullTextSearchServiceImpl.FullTextEventType.Delete )
      {
        for( Id documentId : _documentIdArray )
        {
          fullTextService.registerDeleteEvent( _documentType, documentId );
        }
      }
    }
    catch( Throwable t )
    {
      // Apart from what checkForThreadDeath deals with, any throwable, checked or unchecked, is
      // wrapped so that callers only ever see a PersistenceException.
      ExceptionUtil.checkForThreadDeath( t );
      throw new PersistenceException( t );
    }
  }
}
