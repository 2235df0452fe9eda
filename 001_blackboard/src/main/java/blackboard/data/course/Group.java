package blackboard.data.course;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Available;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of course members. A group set is a group that holds other groups; the groups in a set
 * refer to it by their set id. Each group lists the tools made available to it.
 */
@Table("groups")
public class Group extends AbstractIdentifiable implements Available
{
  public static final DataType DATA_TYPE = new DataType( Group.class );

  /**
   * The course and set ids start as UNSET_ID, so a new group belongs to no course and no set.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId = Id.UNSET_ID;
  @Column("group_name")
  private String _title;
  @Column("description")
  private FormattedText _description;
  /**
   * A new group is available until setIsAvailable(false) is called.
   */
  @Column("available_ind")
  private boolean _isAvailable = true;
  /**
   * set_ind marks a group as a set, and set_pk1 on a member group points at its set.
   */
  @Column("set_ind")
  private boolean _isGroupSet;
  @Column("set_pk1")
  @RefersTo(Group.class)
  private Id _setId = Id.UNSET_ID;
  @Column("self_enrl_ind")
  private boolean _selfEnrolledAllowed;
  @Column("signup_only_ind")
  private boolean _signUpOnly;
  private List<AvailableGroupTool> _availableTools = new ArrayList<AvailableGroupTool>();

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public FormattedText getDescription()
  {
    return _description;
  }

  public void setDescription( FormattedText description )
  {
    _description = description;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _isAvailable = isAvailable;
  }

  /**
   * True when this group is a group set, which holds other groups.
   */
  public boolean isGroupSet()
  {
    return _isGroupSet;
  }

  public void setGroupSet( boolean isGroupSet )
  {
    _isGroupSet = isGroupSet;
  }

  /**
   * The Id of the group set this group belongs to, or Id.UNSET_ID.
   */
  public Id getSetId()
  {
    return _setId;
  }

  public void setSetId( Id setId )
  {
    _setId = setId;
  }

  /**
   * True when this group belongs to a group set.
   */
  public boolean isInGroupSet()
  {
    // Any valid set id counts here; whether that set exists or is marked as a set is not checked.
    return Id.isValid( _setId );
  }

  public boolean isSelfEnrolledAllowed()
  {
    return _selfEnrolledAllowed;
  }

  public void setSelfEnrolledAllowed( boolean selfEnrolledAllowed )
  {
    _selfEnrolledAllowed = selfEnrolledAllowed;
  }

  public boolean isSignUpOnly()
  {
    return _signUpOnly;
  }

  public void setSignUpOnly( boolean signUpOnly )
  {
    _signUpOnly = signUpOnly;
  }

  /**
   * Returns the live list, which is never null.
   */
  public List<AvailableGroupTool> getAvailableTools()
  {
    return _availableTools;
  }

  /**
   * Keeps the caller's list itself. Null becomes an empty list, so getAvailableTools and
   * isAvailableTool never see null.
   */
  public void setAvailableTools( List<AvailableGroupTool> availableTools )
  {
    _availableTools = ( availableTools == null ) ? new ArrayList<AvailableGroupTool>() : availableTools;
  }

  /**
   * True when the tool with the given application handle is made available to this group.
   */
  public boolean isAvailableTool( String toolHandle )
  {
    // The match is exact and case-sensitive. Tools with a null handle are skipped, and a null
    // toolHandle matches nothing.
    for ( AvailableGroupTool tool : _availableTools )
    {
      if ( tool.getApplicationHandle() != null && tool.getApplicationHandle().equals( toolHandle ) )
      {
        return true;
      }
    }
    return false;
  }
}
