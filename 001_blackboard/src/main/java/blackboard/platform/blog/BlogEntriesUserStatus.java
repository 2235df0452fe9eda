package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.platform.blog.impl.BlogEntryUserStatusDAO;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one course member has seen of the entries of one blog. Marking an entry or its comments as
 * read is saved at once and kept here.
 */
public class BlogEntriesUserStatus
{
  private final Id _courseUserId;
  private final Map<Id, BlogEntryUserStatus> _statuses = new HashMap<Id, BlogEntryUserStatus>();

  /**
   * Loads the member's statuses for the entries of the blog.
   */
  public BlogEntriesUserStatus( Id courseUserId, Id blogId )
  {
    this( courseUserId, BlogEntryUserStatusDAO.get().loadByUserAndBlogId( courseUserId, blogId ) );
  }

  public BlogEntriesUserStatus( Id courseUserId, List<BlogEntryUserStatus> statuses )
  {
    _courseUserId = courseUserId;
    for ( BlogEntryUserStatus status : statuses )
    {
      // If two statuses have the same entry id, the later one replaces the earlier.
      _statuses.put( status.getBlogEntryId(), status );
    }
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  /**
   * @param lastUpdate when the entry (or, with forComments, its comments) last changed
   * @param forComments compare against when the comments were last seen instead of the entry
   * @return true when the member has not seen the entry (or its comments) since that change
   */
  public boolean isEntryNew( Id entryId, Calendar lastUpdate, boolean forComments )
  {
    BlogEntryUserStatus status = _statuses.get( entryId );
    Calendar seen = null == status ? null : forComments ? status.getCommentLastSeenDate() : status.getEntryLastSeenDate();
    // An entry never seen is new. A null lastUpdate with a seen date is not new. Example: seen
    // 10:00 and changed 10:05 is new; changed at exactly 10:00 is not, because after is strict.
    return null == seen || ( null != lastUpdate && lastUpdate.after( seen ) );
  }

  public void markEntryAsRead( Id entryId, Calendar lastUpdate )
  {
    // The database is written first. The in-memory status changes only if that call returns
    // normally.
    BlogEntryUserStatusDAO.get().updateLastEntrySeenDate( _courseUserId, entryId, lastUpdate );
    getOrCreate( entryId ).setEntryLastSeenDate( lastUpdate );
  }

  public void markCommentsAsRead( Id entryId, Calendar lastUpdate )
  {
    BlogEntryUserStatusDAO.get().updateLastCommentSeenDate( _courseUserId, entryId, lastUpdate );
    BlogEntryUserStatus status = getOrCreate( entryId );
    // Reading the comments also counts as seeing an entry that was never seen. An existing
    // entry-seen date is kept.
    if ( null == status.getEntryLastSeenDate() )
    {
      status.setEntryLastSeenDate( lastUpdate );
    }
    status.setCommentLastSeenDate( lastUpdate );
  }

  private BlogEntryUserStatus getOrCreate( Id entryId )
  {
    BlogEntryUserStatus status = _statuses.get( entryId );
    if ( null == status )
    {
      status = new BlogEntryUserStatus();
      status.setBlogEntryId( entryId );
      status.setCourseUserId( _courseUserId );
      _statuses.put( entryId, status );
    }
    return status;
  }
}
