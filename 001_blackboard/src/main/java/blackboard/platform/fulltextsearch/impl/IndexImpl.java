package blackboard.platform.fulltextsearch.impl;

import blackboard.platform.fulltextsearch.FullTextSearchException;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A named full text index kept in a folder. A read-only searcher is opened on first use and
 * reopened after {@link #invalidateSearcher()} (called when another node updated the index); a
 * searcher got from {@link #getSearcher()} stays open until it is given back with
 * {@link #releaseSearcher(IndexSearcher)}.
 */
public class IndexImpl
{
  private final String _name;
  private final File _folder;
  private Directory _directory;
  private IndexSearcher _searcher;

  public IndexImpl( String name, File folder )
  {
    _name = name;
    _folder = folder;
  }

  public String getName()
  {
    return _name;
  }

  public synchronized Directory getIndexDirectory() throws IOException
  {
    if ( null == _directory )
    {
      _directory = FSDirectory.open( _folder );
    }
    return _directory;
  }

  public synchronized IndexSearcher getSearcher()
  {
    if ( null == _searcher )
    {
      try
      {
        _searcher = new IndexSearcher( getIndexDirectory(), true );
      }
      catch ( IOException e )
      {
        throw new FullTextSearchException( "Cannot open index " + _name, e );
      }
    }
    _searcher.getIndexReader().incRef();
    return _searcher;
  }

  /**
   * Gives back a searcher got from {@link #getSearcher()}; it is closed once it is also invalidated.
   */
  public void releaseSearcher( IndexSearcher searcher ) throws IOException
  {
    searcher.getIndexReader().decRef();
  }

  /**
   * Closes the current searcher so the next search sees the latest index; a search still running
   * on it goes on until its searcher is released.
   */
  public synchronized void invalidateSearcher()
  {
    if ( null != _searcher )
    {
      try
      {
        _searcher.close();
      }
      catch ( IOException e )
      {
        // the searcher is dropped anyway
      }
      _searcher = null;
    }
  }
}
