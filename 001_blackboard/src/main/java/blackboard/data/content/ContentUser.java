package blackboard.data.content;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The per-member settings of one content item, such as whether the member has hidden it.
 */
@Table("course_contents_users")
public class ContentUser extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ContentUser.class );

  /**
   * Each field maps to the named column of course_contents_users. RefersTo ties the Id to the
   * class whose row it points at.
   */
  @Column(value = "course_users_pk1", def = "membershipId")
  @RefersTo(CourseMembership.class)
  private Id _membershipId;
  @Column(value = "course_contents_pk1", def = "contentId")
  @RefersTo(Content.class)
  private Id _contentId;
  @Column(value = "hidden_ind", def = "hidden")
  private boolean _hidden;

  /**
   * Plain fields with no defaults: the Ids are null, not Id.UNSET_ID, and hidden is false until
   * they are set.
   */
  public Id getMembershipId()
  {
    return _membershipId;
  }

  public void setMembershipId( Id membershipId )
  {
    _membershipId = membershipId;
  }

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId( Id contentId )
  {
    _contentId = contentId;
  }

  public boolean isHidden()
  {
    return _hidden;
  }

  public void setHidden( boolean hidden )
  {
    _hidden = hidden;
  }
}
