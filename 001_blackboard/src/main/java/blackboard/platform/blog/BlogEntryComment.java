/*
 * Holds one comment on a blog entry as a record mapped to the blog_comment table: its text, the
 * entry it belongs to, the commenting course membership, an anonymous flag and a creation time.
 * Column annotations on the private fields drive the mapping. The creation date defaults to
 * construction time. getCreatorLocaleName combines the creator id and the anonymous flag with the
 * course member name cache to choose the name shown.
 */
package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMemberNamesCache;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.util.BundleUtil;

import java.util.Calendar;

/**
 * A comment on a blog entry.
 */
@Table("blog_comment")
public class BlogEntryComment extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BlogEntryComment.class);

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Id getBlogEntryId()
  {
    return _blogEntryId;
  }

  public void setBlogEntryId(Id blogEntryId)
  {
    _blogEntryId = blogEntryId;
  }

  public Id getCreatorCourseUserId()
  {
    return _creatorCourseUserId;
  }

  public void setCreatorCourseUserId(Id creatorCourseUserId)
  {
    _creatorCourseUserId = creatorCourseUserId;
  }

  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public void setCreationDate(Calendar creationDate)
  {
    _creationDate = creationDate;
  }

  /**
   * @return the creator name in the current locale, or Anonymous if anonymous.
   */
  public String getCreatorLocaleName()
  {
    // Uses the localized anonymous label when no creator is set, when the id is the unset sentinel
    // (compared by reference), or when the comment is anonymous. Only otherwise is the name cache
    // consulted.
    if(_creatorCourseUserId != null && _creatorCourseUserId != Id.UNSET_ID && !_anonymous)
    {
      String name = CourseMemberNamesCache.get().getLocaleName(_creatorCourseUserId);
      // An empty cached name is also shown as the anonymous label, never as a blank.
      if(name.length() == 0)
      {
        return BundleUtil.getMessage("blogs", "blog.anonymous");
      }
      return name;
    }
    else
    {
      return BundleUtil.getMessage("blogs", "blog.anonymous");
    }
  }

  public boolean isAnonymous()
  {
    return _anonymous;
  }

  public void setAnonymous(boolean anonymous)
  {
    _anonymous = anonymous;
  }

  @Column(value = "description", multiByte = true, lob = true)
  private String _description;

  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  private Id _blogEntryId;

  /**
   * The course membership that made this comment.
   */
  @Column("creator_user_id")
  @RefersTo(CourseMembership.class)
  private Id _creatorCourseUserId;

  /**
   * Whether this comment was added anonymously.
   */
  @Column("anonymous_ind")
  private boolean _anonymous = false;

  /**
   * Starts as the time the object was built, and UpdateUse None keeps this column out of updates,
   * so edits keep the first creation time.
   */
  @Column("creation_date")
  @UpdateUse(Use.None)
  private Calendar _creationDate = Calendar.getInstance();

}
