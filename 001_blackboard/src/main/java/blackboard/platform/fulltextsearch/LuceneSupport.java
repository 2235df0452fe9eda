package blackboard.platform.fulltextsearch;

import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * The Lucene settings shared by indexing and searching.
 */
public class LuceneSupport
{
  /**
   * Indexing and searching must analyze text the same way, so both use this one version. Changing
   * it can make existing indexes mismatch queries.
   */
  public static final Version LUCENE_VERSION = Version.LUCENE_29;

  private static final LuceneSupport INSTANCE = new LuceneSupport();

  private final Analyzer _analyzer = new StandardAnalyzer( LUCENE_VERSION );

  private LuceneSupport()
  {
  }

  public static LuceneSupport getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param locale the language of the text, or null when unknown; the standard analyzer serves all
   *          languages
   */
  public Analyzer getAnalyzer( Locale locale )
  {
    // The locale is ignored; every caller gets the same analyzer instance.
    return _analyzer;
  }
}
