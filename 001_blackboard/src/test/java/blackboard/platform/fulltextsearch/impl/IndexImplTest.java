package blackboard.platform.fulltextsearch.impl;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;

/**
 * A search on the searcher of an index goes on when another node's update invalidates that searcher meanwhile.
 */
public class IndexImplTest
{
  @Test
  public void searchOutlivesTheInvalidationOfItsSearcher() throws Exception
  {
    IndexImpl index = new IndexImpl("test", Files.createTempDirectory("index").toFile());
    IndexWriter writer = new IndexWriter(index.getIndexDirectory(), new WhitespaceAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
    Document doc = new Document();
    doc.add(new Field("title", "spring", Field.Store.YES, Field.Index.NOT_ANALYZED));
    writer.addDocument(doc);
    writer.close();

    IndexSearcher searcher = index.getSearcher();
    index.invalidateSearcher();
    assertEquals(1, searcher.search(new TermQuery(new Term("title", "spring")), 10).totalHits);
    index.releaseSearcher(searcher);
  }
}
