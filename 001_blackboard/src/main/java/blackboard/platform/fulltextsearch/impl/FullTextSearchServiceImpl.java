package blackboard.platform.fulltextsearch.impl;

import blackboard.base.InitializationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.fulltextsearch.DocTypeHandler;
import blackboard.platform.fulltextsearch.FullTextSearchException;
import blackboard.platform.fulltextsearch.FullTextSearchService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The full text search service. Document changes are queued as events (in the caller's transaction)
 * and later applied to the document type's index by {@link TargetedIndexingTask}. Indexes live in
 * the "lucene" folder of the shared content; document type handlers are extensions of
 * {@link #DOC_TYPE_HANDLER_EXTENSION_POINT}.
 */
public class FullTextSearchServiceImpl implements FullTextSearchService
{
  public static final String DOC_TYPE_HANDLER_EXTENSION_POINT = "blackboard.platform.fullTextDocTypeHandler";
  public static final String INDEX_FOLDER = "lucene";

  /**
   * The kinds of queued index events, stored as one letter.
   */
  public enum FullTextEventType
  {
    /**
     * Queue rows hold the one-letter code, so the codes must stay fixed; fromString also accepts
     * the constant name.
     */
    Insert( "I" ), Update( "U" ), Delete( "D" );

    private final String _code;

    private FullTextEventType( String code )
    {
      _code = code;
    }

    public String getCode()
    {
      return _code;
    }

    /**
     * @return the type of the stored code (or name)
     */
    public static FullTextEventType fromString( String value )
    {
      for ( FullTextEventType type : values() )
      {
        // Case-insensitive, so "i" and "insert" both match Insert. A null value matches nothing
        // and ends in IllegalArgumentException.
        if ( type._code.equalsIgnoreCase( value ) || type.name().equalsIgnoreCase( value ) )
        {
          return type;
        }
      }
      throw new IllegalArgumentException( "Unknown full text event type: " + value );
    }
  }

  private final Map<String, IndexImpl> _indexes = new ConcurrentHashMap<String, IndexImpl>();

  @Override
  public void serviceInit( ConfigurationService config ) throws InitializationException, BbServiceException
  {
  }

  @Override
  public void serviceStartup() throws BbServiceException
  {
  }

  @Override
  public void serviceShutdown() throws BbServiceException
  {
    // Searchers are closed before the map is emptied, so a later getIndex builds a fresh
    // IndexImpl.
    for ( IndexImpl index : _indexes.values() )
    {
      index.invalidateSearcher();
    }
    _indexes.clear();
  }

  @Override
  public DocTypeHandler getDocTypeHandler( String documentType )
  {
    // Scans the extensions on every call. The first handler whose type matches exactly wins, so
    // later duplicates are never used.
    for ( Object handler : ExtensionRegistryFactory.getInstance().getExtensions( DOC_TYPE_HANDLER_EXTENSION_POINT ) )
    {
      DocTypeHandler h = (DocTypeHandler) handler;
      if ( h.getDocType().equals( documentType ) )
      {
        return h;
      }
    }
    // An unknown type throws rather than returning null, so registerEvent fails before its query
    // runs.
    throw new FullTextSearchException( "No handler for document type " + documentType );
  }

  @Override
  public IndexImpl getIndex( String indexName )
  {
    // Lock-free lookup; the map is concurrent.
    IndexImpl index = _indexes.get( indexName );
    if ( null == index )
    {
      try
      {
        File folder = new File( new File( FileSystemServiceFactory.getInstance().getVIDataDirectory(), INDEX_FOLDER ), indexName );
        // The mkdirs result is not checked; it is also false when the folder already exists.
        folder.mkdirs();
        index = new IndexImpl( indexName, folder );
      }
      catch ( FileSystemException e )
      {
        throw new FullTextSearchException( "Cannot locate index " + indexName, e );
      }
      // Two threads may build an IndexImpl for the same name. putIfAbsent keeps the first one, and
      // the other is dropped. That costs little because the constructor opens nothing. The cast
      // relies on _indexes being created as a ConcurrentHashMap.
      IndexImpl existing = ( (ConcurrentHashMap<String, IndexImpl>) _indexes ).putIfAbsent( indexName, index );
      if ( null != existing )
      {
        index = existing;
      }
    }
    return index;
  }

  @Override
  public void registerInsertEvent( String documentType, Id documentId )
  {
    registerEvent( documentType, documentId, FullTextEventType.Insert );
  }

  @Override
  public void registerUpdateEvent( String documentType, Id documentId )
  {
    registerEvent( documentType, documentId, FullTextEventType.Update );
  }

  @Override
  public void registerDeleteEvent( String documentType, Id documentId )
  {
    registerEvent( documentType, documentId, FullTextEventType.Delete );
  }

  private void registerEvent( String documentType, Id documentId, FullTextEventType type )
  {
    try
    {
      // Only a queue row is written here, in the caller's transaction; the index is not touched.
      ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify( "task/fulltext/insert_event" );
      query.setValue( "documentType", documentType );
      // The handler decides the stored id form. An unknown document type throws here, before the
      // query runs.
      query.setValue( "documentId", getDocTypeHandler( documentType ).getIdString( documentId ) );
      query.setValue( "eventType", type.getCode() );
      query.run();
    }
    catch ( PersistenceException e )
    {
      // Rethrown unchecked so callers of the register methods need not handle
      // PersistenceException.
      throw new FullTextSearchException( "Cannot queue index event for " + documentType, e );
    }
  }
}
