package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blog.BlogEntryComment;

import java.util.Calendar;

/**
 * Data access for comments on blog entries. Every change also stamps the entry with the time its
 * comments changed, which drives the "new comments" display.
 */
public final class BlogEntryCommentDAO extends SimpleDAO<BlogEntryComment>
{
  private BlogEntryCommentDAO()
  {
    super( BlogEntryComment.class, "BlogEntryComment" );
  }

  public static BlogEntryCommentDAO get()
  {
    return new BlogEntryCommentDAO();
  }

  /**
   * Saves the comment; a new comment also stamps the entry's comment-added date.
   */
  public void persistAndUpdateTimeStamp( BlogEntryComment comment )
  {
    // Read before persist, so it reflects whether the comment arrived without a valid id.
    boolean isNew = !Id.isValidPkId( comment.getId() );
    persist( comment );
    updateTimeStamps( comment.getBlogEntryId(), isNew );
  }

  public void deleteAndUpdateTimeStamp( Id commentId )
  {
    try
    {
      // Loaded before the delete because the entry id is needed once the row is gone.
      BlogEntryComment comment = loadById( commentId );
      deleteById( commentId );
      updateTimeStamps( comment.getBlogEntryId(), false );
    }
    catch ( KeyNotFoundException e )
    {
      // already gone
    }
  }

  /**
   * Deletes the comment only when it belongs to the entry.
   */
  public void safeDeleteAndUpdateTimeStamp( Id blogEntryId, Id commentId )
  {
    try
    {
      BlogEntryComment comment = loadById( commentId );
      // A comment that belongs to another entry is left in place without any error.
      if ( blogEntryId.equals( comment.getBlogEntryId() ) )
      {
        deleteById( commentId );
        updateTimeStamps( blogEntryId, false );
      }
    }
    catch ( KeyNotFoundException e )
    {
      // already gone
    }
  }

  private void updateTimeStamps( Id blogEntryId, boolean commentAdded )
  {
    JdbcQueryHelper update = new JdbcQueryHelper( commentAdded
        ? "update blog_entry set comment_modified_date = ?, comment_added_date = ? where pk1 = ?"
        : "update blog_entry set comment_modified_date = ? where pk1 = ?" );
    // One instant is used for both columns, so a new comment's added and modified dates are equal.
    Calendar now = Calendar.getInstance();
    // The entry id's parameter index is 2 or 3, depending on how many dates are bound first.
    int index = 1;
    update.setCalendar( index++, now );
    if ( commentAdded )
    {
      update.setCalendar( index++, now );
    }
    update.setId( index, blogEntryId );
    update.executeUpdate();
  }
}
