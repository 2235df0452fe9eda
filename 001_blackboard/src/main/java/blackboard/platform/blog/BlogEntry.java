package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import java.util.Calendar;

/**
 * An entry of a blog or journal, a draft or posted, with the dates its text and comments last changed.
 */
@Table( "blog_entry" )
public class BlogEntry extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BlogEntry.class );

  /**
   * Stored as "1" (draft) and "2" (posted).
   */
  @EnumValueMapping( values = { "1", "2" } )
  public enum BlogEntryStatus
  {
    // Stored as "1" and "2" by position. BlogDAO counts posted entries by the literal "2", so the
    // two must change together.
    DRAFT, POSTED
  }

  @Column( "blog_pk1" )
  @RefersTo( Blog.class )
  private Id _blogId;

  @Column( value = "title", multiByte = true )
  private String _title;

  @Column( value = "description", multiByte = true, lob = true )
  private String _description;

  /**
   * Holds a course membership id, not a user id. BlogScoreProviderTool maps it to a user before it
   * touches activity counts.
   */
  @Column( "creator_user_id" )
  @RefersTo( CourseMembership.class )
  private Id _creatorCourseUserId;

  @Column( "anonymous_ind" )
  private boolean _anonymous = false;

  @Column( "status" )
  private BlogEntryStatus _status = BlogEntryStatus.DRAFT;

  /**
   * Both dates default to the moment this object is constructed.
   */
  @Column( "creation_date" )
  private Calendar _creationDate = Calendar.getInstance();

  @Column( "update_date" )
  private Calendar _updateDate = Calendar.getInstance();

  /**
   * BlogEntryCommentDAO stamps this on every comment save or delete. It is null until the first
   * comment.
   */
  @Column( "comment_modified_date" )
  private Calendar _commentModifiedDate;

  /**
   * Stamped only when a new comment is saved. Edits and deletes leave it as it was.
   */
  @Column( "comment_added_date" )
  private Calendar _commentAddedDate;

  public Id getBlogId()
  {
    return _blogId;
  }

  public void setBlogId( Id blogId )
  {
    _blogId = blogId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public Id getCreatorCourseUserId()
  {
    return _creatorCourseUserId;
  }

  public void setCreatorCourseUserId( Id creatorCourseUserId )
  {
    _creatorCourseUserId = creatorCourseUserId;
  }

  public boolean isAnonymous()
  {
    return _anonymous;
  }

  public void setAnonymous( boolean anonymous )
  {
    _anonymous = anonymous;
  }

  public BlogEntryStatus getStatus()
  {
    return _status;
  }

  public void setStatus( BlogEntryStatus status )
  {
    _status = status;
  }

  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public void setCreationDate( Calendar creationDate )
  {
    _creationDate = creationDate;
  }

  public Calendar getUpdateDate()
  {
    return _updateDate;
  }

  public void setUpdateDate( Calendar updateDate )
  {
    _updateDate = updateDate;
  }

  public Calendar getCommentModifiedDate()
  {
    return _commentModifiedDate;
  }

  public void setCommentModifiedDate( Calendar commentModifiedDate )
  {
    _commentModifiedDate = commentModifiedDate;
  }

  public Calendar getCommentAddedDate()
  {
    return _commentAddedDate;
  }

  public void setCommentAddedDate( Calendar commentAddedDate )
  {
    _commentAddedDate = commentAddedDate;
  }
}
