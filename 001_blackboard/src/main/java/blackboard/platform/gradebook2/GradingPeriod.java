package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A grading period of a course; gradable items can be associated with one.
 */
@Table("gradebook_grading_term")
public class GradingPeriod extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradingPeriod.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column(value = "title", multiByte = true)
  private String _title;
  @Column(value = "description", multiByte = true)
  private String _description;
  /**
   * Start and end are kept as independent Calendars. Nothing in this class requires either to be
   * set or start to precede end.
   */
  @Column(value = "start_date")
  private Calendar _startDate;
  @Column(value = "end_date")
  private Calendar _endDate;
  /**
   * Primitive, 0 on a new object. It is changed through
   * GradingPeriodManager.updateGradingPeriodPosition.
   */
  @Column(value = "position")
  private int _position;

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

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate( Calendar endDate )
  {
    _endDate = endDate;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition( int position )
  {
    _position = position;
  }
}
