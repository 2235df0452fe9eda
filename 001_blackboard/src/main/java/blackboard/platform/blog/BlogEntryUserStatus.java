package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import java.util.Calendar;

/**
 * When a course member last saw an entry and its comments; later changes show as new.
 */
@Table( "blog_entry_user_status" )
public class BlogEntryUserStatus extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BlogEntryUserStatus.class );

  @Column( "blog_entry_pk1" )
  @RefersTo( BlogEntry.class )
  private Id _blogEntryId;

  /**
   * Holds a course membership id, not a user id.
   */
  @Column( "course_users_pk1" )
  @RefersTo( CourseMembership.class )
  private Id _courseUserId;

  /**
   * Null means the entry was never seen, and isEntryNew then reports it as new.
   */
  @Column( "entry_last_seen_date" )
  private Calendar _entryLastSeenDate;

  /**
   * Compared against the entry's comment change time, separately from the entry date.
   * BlogEntriesUserStatus.markCommentsAsRead fills the entry date too when it is empty.
   */
  @Column( "comment_last_seen_date" )
  private Calendar _commentLastSeenDate;

  public Id getBlogEntryId()
  {
    return _blogEntryId;
  }

  public void setBlogEntryId( Id blogEntryId )
  {
    _blogEntryId = blogEntryId;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId( Id courseUserId )
  {
    _courseUserId = courseUserId;
  }

  public Calendar getEntryLastSeenDate()
  {
    return _entryLastSeenDate;
  }

  public void setEntryLastSeenDate( Calendar entryLastSeenDate )
  {
    _entryLastSeenDate = entryLastSeenDate;
  }

  public Calendar getCommentLastSeenDate()
  {
    return _commentLastSeenDate;
  }

  public void setCommentLastSeenDate( Calendar commentLastSeenDate )
  {
    _commentLastSeenDate = commentLastSeenDate;
  }
}
