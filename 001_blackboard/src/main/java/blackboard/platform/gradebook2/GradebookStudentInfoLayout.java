package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Position and visibility of one student information column (name, user name, ...) in the grade
 * center of a course.
 */
@Table("gradebook_student_info_layout")
public class GradebookStudentInfoLayout extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradebookStudentInfoLayout.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /**
   * Also the part of a grid column id that follows COLUMN_ID_PREFIX; see columnIdToAttributeName.
   */
  @Column(value = "attribute_name")
  private String _attributeName;
  @Column(value = "position")
  private int _position;
  @Column(value = "visible_ind")
  private boolean _visible;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getAttributeName()
  {
    return _attributeName;
  }

  public void setAttributeName( String attributeName )
  {
    _attributeName = attributeName;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition( int position )
  {
    _position = position;
  }

  public boolean isVisible()
  {
    return _visible;
  }

  public void setVisible( boolean visible )
  {
    _visible = visible;
  }

  /** Prefix of the grid column ids of student information columns. */
  public static final String COLUMN_ID_PREFIX = "sc_";

  /**
   * @return the attribute name a grid column id stands for, or null when the id is not that of a
   *         student information column
   */
  public static String columnIdToAttributeName( String columnId )
  {
    // Null and ids without the prefix both give null, so callers cannot tell them apart. The
    // prefix match is case-sensitive.
    if ( columnId == null || !columnId.startsWith( COLUMN_ID_PREFIX ) )
    {
      return null;
    }
    // Example: "sc_lastname" gives "lastname". The prefix alone gives an empty name, not null.
    return columnId.substring( COLUMN_ID_PREFIX.length() );
  }
}
