package blackboard.platform.fulltextsearch;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.fulltextsearch.impl.IndexImpl;

/**
 * Keeps full text indexes of documents current: changes are queued as events and applied to the
 * document type's index.
 */
public interface FullTextSearchService extends CorePlatformService
{
  DocTypeHandler getDocTypeHandler( String documentType );

  /**
   * Gives the same index object for a name once it has been created.
   */
  IndexImpl getIndex( String indexName );

  /**
   * Register methods only queue an event; the index itself changes later.
   */
  void registerInsertEvent( String documentType, Id documentId );

  void registerUpdateEvent( String documentType, Id documentId );

  void registerDeleteEvent( String documentType, Id documentId );
}
