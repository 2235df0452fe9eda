package blackboard.platform.fulltextsearch.impl;

import blackboard.persist.GlobalCacheListener;
import blackboard.persist.PersistenceException;
import blackboard.platform.fulltextsearch.FullTextSearchServiceFactory;

/**
 * Reopens the searcher of an index after another node updated it; notified with the token
 * "index_searcher:" plus the index name.
 */
public class IndexSearcherCacheListener implements GlobalCacheListener
{
  public static final String TOKEN_PREFIX = "index_searcher:";

  @Override
  public String getName()
  {
    return IndexSearcherCacheListener.class.getName();
  }

  @Override
  public String[] getTokens()
  {
    // Registers only the prefix; refresh below accepts any token that starts with it.
    return new String[] { TOKEN_PREFIX };
  }

  @Override
  public void refresh( String token ) throws PersistenceException
  {
    // Null tokens and tokens without the prefix are ignored.
    if ( null != token && token.startsWith( TOKEN_PREFIX ) )
    {
      // The index name is everything after the prefix, e.g. "index_searcher:posts" gives "posts".
      IndexImpl index = FullTextSearchServiceFactory.getInstance().getIndex( token.substring( TOKEN_PREFIX.length() ) );
      if ( null != index )
      {
        index.invalidateSearcher();
      }
    }
  }
}
