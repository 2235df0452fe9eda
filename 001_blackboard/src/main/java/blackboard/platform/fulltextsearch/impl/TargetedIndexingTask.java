/*
 * Works through the full-text queue rows that match a fixed set of document ids of one document
 * type and applies each one to that type's index through an IndexUpdaterImpl. call opens the index
 * writer first. The inner IndexQueueOperator then pages through the queue in batches of up to 500
 * ids, using an updatable, scrollable result set on its own non-auto-commit connection, and turns
 * each row into an IndexEvent. A row that is handled successfully is deleted through the cursor,
 * while a failing row is logged and left in place. At the end the writer is committed if it
 * changed, optimized if required, and closed. The queue connection is committed only if that close
 * path succeeded; otherwise it is rolled back.
 */
package blackboard.platform.fulltextsearch.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSql;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.fulltextsearch.DocTypeHandler;
import blackboard.platform.fulltextsearch.FullTextSearchService;
import blackboard.platform.fulltextsearch.FullTextSearchServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

final class TargetedIndexingTask implements Callable<Integer>
{
  /**
   * More than 50 distinct retrieved events force an optimize at close even when the caller did not
   * ask for one. For example, 51 events optimize and 50 do not.
   */
  private static final int OPTIMIZE_TRIGGER_SIZE = 50;

  private final boolean _optimize;

  private final String _documentType;
  private final Id[] _documentIdArray;
  private final DocTypeHandler _documentHandler;
  private final FullTextSearchService _fullTextService;


  TargetedIndexingTask( FullTextSearchServiceImpl.FullTextEventType eventType, String documentType, boolean optimize, Id... documentIdArray )
  {
    _documentType = documentType;
    _optimize = optimize;
    _documentIdArray = documentIdArray;


    // The handler is looked up once, so the index name, the doc type in the query and the id
    // formatting all come from the handler for this document type.
    _fullTextService = FullTextSearchServiceFactory.getInstance();
    _documentHandler = _fullTextService.getDocTypeHandler( _documentType );
  }

  public Integer call() throws Exception
  {
    int result = 0;
    IndexQueueOperator operator = new IndexQueueOperator();
    IndexUpdaterImpl indexUpdater = null;
    try
    {
      // The writer is opened before any queue row is read. If the index is write-locked, the
      // constructor throws and indexUpdater stays null. The finally block then skips closing, and
      // because the queue connection is opened lazily, none was ever opened.
      IndexImpl index = _fullTextService.getIndex( _documentHandler.getIndexName() );
      indexUpdater = new IndexUpdaterImpl( index );

      IndexEvent event;
      while( (event = operator.getNextEvent()) != null )
      {
        try
        {
          // The row is deleted only after the handler succeeds. The deletion lasts only if
          // closeConnection later commits.
          processEvent( indexUpdater, event );
          operator.deleteCurrentEvent();
          ++result;
        }
        catch( Exception e )
        {
          // This is our only level of exception capture for a single document
          // (remember it's a queue and we must force progress through the queue)

          String msg = String.format("The indexer could not process event '%s' for document '%s' of type '%s'", event.getEventType().name(), event.getDocumentId(), _documentType);
          LogServiceFactory.getInstance().logError( msg, e );
          // The failed row stays in the queue and the count excludes it, so one bad document does
          // not stop the documents that follow.
          continue;
        }
      }
    }
    catch( Throwable t )
    {
      // Failures outside the per-event catch, such as opening the index, reading the queue or a
      // null id or type in a row, end the loop. They are logged rather than rethrown, so call
      // returns the count processed so far.
      ExceptionUtil.checkForThreadDeath( t );
      String msg = String.format( "Indexing operation failure (%s)", t.getMessage() );
      LogServiceFactory.getInstance().logError( msg, t );
    }
    finally
    {
      if( indexUpdater != null )
      {
        boolean indexCloseSuccess = true;
        try
        {
          // Any exception from closeIndex only clears the success flag. It is not rethrown.
          closeIndex( indexUpdater, _optimize || operator.getRetrievedCount() > OPTIMIZE_TRIGGER_SIZE );
        }
        catch( Throwable t )
        {
          ExceptionUtil.checkForThreadDeath( t );
          indexCloseSuccess = false;
        }
        finally
        {
          // If the index close path failed, the rollback undoes this batch's queue deletions, so
          // those rows remain queued.
          operator.closeConnection( indexCloseSuccess );
        }
      }
    }

    return result;
  }

  /**
   * Any other event type does nothing here, yet the caller still deletes the row and counts it.
   */
  private void processEvent( IndexUpdaterImpl indexUpdater, IndexEvent event ) throws Exception
  {
    if( event.getEventType() == FullTextSearchServiceImpl.FullTextEventType.Insert )
    {
      _documentHandler.doInsert( event.getDocumentId(), indexUpdater );
    }
    else if( event.getEventType() == FullTextSearchServiceImpl.FullTextEventType.Update )
    {
      _documentHandler.doUpdate( event.getDocumentId(), indexUpdater );
    }
    else if( event.getEventType() == FullTextSearchServiceImpl.FullTextEventType.Delete )
    {
      _documentHandler.doDelete( event.getDocumentId(), indexUpdater );
    }
  }

  private void closeIndex( IndexUpdaterImpl indexUpdater, boolean optimize ) throws PersistenceException
  {
    try
    {
      try
      {
      // Commit and cache notification run only if an add or delete happened since the last commit.
      // The token is built from the index name and sent to notifyCache under the listener's class
      // name.
      if( indexUpdater.hasUpdate() )
      {
        indexUpdater.commit();
        VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
        BbPersistenceManager bbPm = BbPersistenceManager.getInstance( vi );
        // tell the searcher cache to drop the cached searcher for this index
        String token = "index_searcher:" + indexUpdater.getIndexImpl().getName();
        bbPm.notifyCache( IndexSearcherCacheListener.class.getName(), token );
      }

      // Optimize runs whenever it is requested, even if nothing changed.
      if( optimize )
      {
        indexUpdater.optimize();
      }
      }
      finally
      {
        // Close is always reached. If commit or optimize throws, the queue transaction is rolled
        // back.
        indexUpdater.close();
      }
    }
    catch( Throwable t )
    {
      ExceptionUtil.checkForThreadDeath( t );
      // Wrapped so that call's catch sees a failure and rolls back the queue connection.
      throw new PersistenceException( t );
    }
  }

  /**
   * _position is the index of the first id not yet queried, and _previousEvent holds the last
   * event returned so that repeats can be skipped.
   */
  private final class IndexQueueOperator
  {
    private static final int BATCH_SIZE = 500;
    private int _position;
    private int _retrievedCount;
    private Connection _connection;
    private ResultSet _resultSet;
    private PreparedStatement _preparedStatement;
    private IndexEvent _previousEvent;

    private IndexQueueOperator()
    {
      _position = 0;
      _retrievedCount = 0;
    }

    /**
     * A row equal to the previous event (same id and type) is skipped by recursion and is neither
     * deleted nor counted. This only catches repeats that come directly after one another in the
     * result order.
     */
    private IndexEvent getNextEvent() throws Exception
    {
      IndexEvent event = null;

      ResultSet rs = getResultSet();
      if( rs != null )
      {
        String documentId = rs.getString( "document_id" );
        FullTextSearchServiceImpl.FullTextEventType eventType = FullTextSearchServiceImpl.FullTextEventType.fromString( rs.getString( "event_type" ) );
        event = new IndexEvent( documentId, eventType );

        if( event != null )
        {
          if( event.equals( _previousEvent ) )
          {
            return getNextEvent();
          }
          else
          {
            ++_retrievedCount;
            _previousEvent = event;
          }
        }
      }

      return event;
    }

    /**
     * Acts on the row that getNextEvent last positioned the cursor on, so it must be called before
     * the next getNextEvent.
     */
    private void deleteCurrentEvent() throws SQLException
    {
      // Deletes the row under the cursor of the updatable result set
      _resultSet.deleteRow();
    }

    private int getRetrievedCount()
    {
      return _retrievedCount;
    }

    private Connection getConnection() throws ConnectionNotAvailableException, SQLException
    {
      // The connection is opened on the first batch and reused for later batches, so all row
      // deletions belong to one transaction that closeConnection settles.
      if( _connection == null )
      {
        ConnectionManager cm = ConnectionManager.getDefaultInstance();
        cm.waitForCommitAndClearInheritedThreadLocals( 5 );
        _connection = cm.getConnection();
        _connection.setAutoCommit( false );
      }
      return _connection;
    }

    private void closeStatement()
    {
      DbUtil.close( _resultSet );
      _resultSet = null;
      DbUtil.close( _preparedStatement );
      _preparedStatement = null;
    }

    private void closeConnection( boolean commit ) throws SQLException
    {
      // The statement is closed first, and the connection is released in finally even if commit or
      // rollback throws.
      closeStatement();

      if( _connection != null )
      {
        try
        {
          if( commit )
          {
            _connection.commit();
          }
          else
          {
            _connection.rollback();
          }
        }
        finally
        {
          ConnectionManager.releaseDefaultConnection( _connection );
          _connection = null;
        }
      }
    }

    private ResultSet getResultSet() throws Exception
    {
      // On first use, or once the current batch is exhausted, the next batch is loaded. Otherwise
      // next() here has already moved to the row to return.
      if( _resultSet == null || !_resultSet.next() )
      {
        _resultSet = createResultSet();
      }
      return _resultSet;
    }

    private ResultSet createResultSet() throws Exception
    {
      if( _resultSet != null )
      {
        closeStatement();
      }

      // null signals to getNextEvent that every id has been queried.
      if( _position >= _documentIdArray.length )
      {
        return null;
      }

      // Example: with 1200 ids, successive calls cover positions 0–500, 500–1000 and 1000–1200.
      int newPosition = (_documentIdArray.length - _position) > BATCH_SIZE ? _position + BATCH_SIZE : _documentIdArray.length;

      StringBuilder paramMarkers = new StringBuilder();
      for( int i = _position; i < newPosition; ++i )
      {
        paramMarkers.append( "?, " );
      }
      // Each batch holds at least one id, so at least one marker exists to trim. For example, 3
      // ids give "?, ?, ?".
      paramMarkers.delete( paramMarkers.length() - 2, paramMarkers.length() ); // trailing ", "

      ExternalSql sqlLoader = ExternalQueryFactory.getInstance().loadSqlExtractor( "task/fulltext/get_by_document_type_and_id" );
      sqlLoader.setValue( "documentType", _documentHandler.getDocType() );
      sqlLoader.setVariable( "in_param_markers", paramMarkers.toString() );

      // The updatable cursor is what allows deleteRow to remove queue rows directly, and holding
      // cursors keeps the result set open across a commit.
      _preparedStatement = getConnection().prepareStatement( sqlLoader.getSql(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE, ResultSet.HOLD_CURSORS_OVER_COMMIT );
      // bind fills the document type value and returns the next free parameter index, where the
      // ids start.
      int bindIndex = sqlLoader.bind( _preparedStatement );

      for( int i = _position; i < newPosition; ++i )
      {
        _preparedStatement.setString( bindIndex++, _documentHandler.getIdString( _documentIdArray[i] ) );
      }

      _resultSet = _preparedStatement.executeQuery();
      _position = newPosition;

      // The cursor is left on the first row, which getNextEvent reads without calling next()
      // again. A batch with no matching rows moves on to the next batch.
      if( _resultSet.next() )
      {
        return _resultSet;
      }
      else
      {
        return createResultSet();
      }
    }
  }

  /**
   * Equality and hash both use the document id together with the event type.
   */
  private static final class IndexEvent
  {
    private final String _documentId;
    private final FullTextSearchServiceImpl.FullTextEventType _eventType;

    private IndexEvent( String documentId, FullTextSearchServiceImpl.FullTextEventType eventType )
        throws Exception
    {
      if( documentId == null || eventType == null )
      {
        throw new IllegalArgumentException();
      }

      _documentId = documentId;
      _eventType = eventType;
    }

    private String getDocumentId()
    {
      return _documentId;
    }

    private FullTextSearchServiceImpl.FullTextEventType getEventType()
    {
      return _eventType;
    }

    @Override
    public int hashCode()
    {
      return (_documentId + '#' + _eventType.name()).hashCode();
    }

    @Override
    public boolean equals( Object o )
    {
      return o != null && o instanceof IndexEvent && _documentId.equals( ((IndexEvent)o)._documentId )
                       && _eventType.equals( ((IndexEvent)o)._eventType );
    }

    @Override
    public String toString()
    {
      return "IndexEvent [_documentId=" + _documentId + ", _eventType="
        + _eventType + "] (" + super.toString() + ")";
    }
  }
}
