package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A category of gradable items in a course (gradebook_type).
 */
@Table("gradebook_type")
public class GradebookType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradebookType.class );

  /**
   * Every category belongs to one course through crsmain_pk1.
   */
  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /**
   * Title and description are marked multiByte, as are the other free-text columns of these
   * classes.
   */
  @Column(value = "title", multiByte = true)
  private String _title;
  @Column(value = "description", multiByte = true)
  private String _description;
  /**
   * The *_ind flags map to primitive booleans, so a new object holds false for each until set or
   * loaded.
   */
  @Column(value = "user_defined_ind")
  private boolean _userDefined;
  @Column(value = "calculated_ind")
  private boolean _calculated;
  @Column(value = "scorable_ind")
  private boolean _scorable;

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

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public boolean isUserDefined()
  {
    return _userDefined;
  }

  public void setUserDefined( boolean userDefined )
  {
    _userDefined = userDefined;
  }

  public boolean isCalculated()
  {
    return _calculated;
  }

  public void setCalculated( boolean calculated )
  {
    _calculated = calculated;
  }

  public boolean isScorable()
  {
    return _scorable;
  }

  public void setScorable( boolean scorable )
  {
    _scorable = scorable;
  }
}
