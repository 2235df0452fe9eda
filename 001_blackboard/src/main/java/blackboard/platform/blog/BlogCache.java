package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blog.impl.BlogEntryDAO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches blog entries, and per blog and commentor the entries commented on. Each value is kept with
 * the update time it was loaded for; a caller passing a different time gets a fresh load.
 */
public class BlogCache
{
  private static final BlogCache INSTANCE = new BlogCache();

  private static final String ENTRIES_BY_COMMENTOR_SQL =
      "select distinct c.blog_entry_pk1 from blog_comment c join blog_entry e on e.pk1 = c.blog_entry_pk1" +
      " where e.blog_pk1 = ? and c.creator_user_id = ?";

  /**
   * Both maps are concurrent because the one shared instance serves all threads.
   */
  private final Map<Id, Timed<BlogEntry>> _entries = new ConcurrentHashMap<Id, Timed<BlogEntry>>();
  /**
   * Keyed "blogId/courseUserId" in external form. The blog prefix lets flushBlogEntryCommentsCache
   * drop the lists of one blog only.
   */
  private final Map<String, Timed<List<Id>>> _entriesByCommentor = new ConcurrentHashMap<String, Timed<List<Id>>>();

  public static BlogCache get()
  {
    return INSTANCE;
  }

  private BlogCache()
  {
  }

  /**
   * @return the entry as of the given update time, or null when it no longer exists
   */
  public BlogEntry getBlogEntry( Id entryId, Calendar lastUpdateTime )
  {
    Timed<BlogEntry> cached = _entries.get( entryId );
    // A stored null time matches only a null argument. Any other difference in time forces a
    // reload.
    if ( null != cached && cached.isFor( lastUpdateTime ) )
    {
      return cached._value;
    }
    try
    {
      BlogEntry entry = BlogEntryDAO.get().loadById( entryId );
      _entries.put( entryId, new Timed<BlogEntry>( entry, lastUpdateTime ) );
      return entry;
    }
    catch ( KeyNotFoundException e )
    {
      // A missing entry is removed from the cache and not stored, so the next call queries again.
      _entries.remove( entryId );
      return null;
    }
  }

  /**
   * @param lastCommentUpdateTime when the comments of the blog last changed
   * @return ids of the blog's entries that the member commented on
   */
  public List<Id> getEntriesByCommentor( Id blogId, Id courseUserId, Calendar lastCommentUpdateTime )
  {
    String key = blogId.toExternalString() + "/" + courseUserId.toExternalString();
    Timed<List<Id>> cached = _entriesByCommentor.get( key );
    if ( null != cached && cached.isFor( lastCommentUpdateTime ) )
    {
      // The cached list itself is returned, not a copy, so every caller shares it.
      return cached._value;
    }
    List<Id> ids = new ArrayList<Id>();
    JdbcQueryHelper query = new JdbcQueryHelper( ENTRIES_BY_COMMENTOR_SQL );
    try
    {
      query.setId( 1, blogId );
      query.setId( 2, courseUserId );
      query.executeQuery();
      while ( query.next() )
      {
        ids.add( query.getId( 1, BlogEntry.DATA_TYPE ) );
      }
    }
    finally
    {
      query.close();
    }
    // The stored list and the returned list are the same object.
    _entriesByCommentor.put( key, new Timed<List<Id>>( ids, lastCommentUpdateTime ) );
    return ids;
  }

  /**
   * Drops the cached commentor lists of the blog holding the entry, after a comment changed.
   */
  public void flushBlogEntryCommentsCache( Id blogEntryId )
  {
    Id blogId = BlogEntryDAO.get().getBlogIdByEntryId( blogEntryId );
    if ( null == blogId )
    {
      // When the blog cannot be found, no prefix can be built, so the lists of every blog are
      // dropped.
      _entriesByCommentor.clear();
      return;
    }
    String prefix = blogId.toExternalString() + "/";
    _entriesByCommentor.keySet().removeIf( key -> key.startsWith( prefix ) );
  }

  private static final class Timed<T>
  {
    private final T _value;
    private final Calendar _time;

    Timed( T value, Calendar time )
    {
      _value = value;
      _time = time;
    }

    boolean isFor( Calendar time )
    {
      // Compares instants only. For example, 10:00 UTC and 11:00 in a zone one hour ahead have the
      // same millis and match.
      return null == _time ? null == time : null != time && _time.getTimeInMillis() == time.getTimeInMillis();
    }
  }
}
