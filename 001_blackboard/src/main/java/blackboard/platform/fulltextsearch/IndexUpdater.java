package blackboard.platform.fulltextsearch;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;

/**
 * Writes documents to a full text index; changes become visible on {@link #commit()}.
 */
public interface IndexUpdater
{
  void addDocument( Document doc ) throws CorruptIndexException, IOException;

  /**
   * Two delete forms: by exact term, such as an id field, or by any query.
   */
  void deleteDocuments( Term term ) throws CorruptIndexException, IOException;

  void deleteDocuments( Query query ) throws CorruptIndexException, IOException;

  /**
   * Adds and deletes are not visible to searchers until this is called.
   */
  void commit() throws CorruptIndexException, IOException;

  void rollback() throws IOException;

  void optimize() throws CorruptIndexException, IOException;

  int numDocs() throws IOException;

  void close() throws CorruptIndexException, IOException;

  /**
   * @return true when documents were added or deleted since the updater was opened
   */
  boolean hasUpdate();
}
