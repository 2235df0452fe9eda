package blackboard.platform.fulltextsearch;

import blackboard.persist.Id;

/**
 * Indexes the documents of one document type (e.g. discussion messages) in a full text index.
 */
public interface DocTypeHandler
{
  /**
   * @return the document type handled
   */
  String getDocType();

  /**
   * @return the name of the index the documents go to
   */
  String getIndexName();

  /**
   * @return the id as stored in the indexing event queue
   */
  String getIdString( Id documentId );

  /**
   * documentId is the string made by getIdString, as read back from the event queue; all index
   * changes go through the updater.
   */
  void doInsert( String documentId, IndexUpdater updater ) throws Exception;

  void doUpdate( String documentId, IndexUpdater updater ) throws Exception;

  void doDelete( String documentId, IndexUpdater updater ) throws Exception;
}
