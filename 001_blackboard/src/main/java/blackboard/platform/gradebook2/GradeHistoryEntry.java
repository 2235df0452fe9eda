package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;

import java.util.Calendar;

/**
 * One entry of the grade history of a course: a change made to a grade or an attempt, by whom, from
 * where and when.
 */
@Table("gradebook_log")
public class GradeHistoryEntry extends AbstractIdentifiable
{
  /**
   * Identifies this class to the persistence layer; the fields below map to the gradebook_log
   * columns named in their annotations.
   */
  public static final DataType DATA_TYPE = new DataType( GradeHistoryEntry.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /**
   * Besides the course, each entry references the column, the grade and the attempt by separate
   * ids.
   */
  @Column(value = "gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column(value = "gradebook_grade_pk1")
  @RefersTo(GradeDetail.class)
  private Id _gradeId;
  @Column(value = "attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;
  @Column(value = "users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  /**
   * The modifier is the user who made the change. It is its own column, apart from users_pk1, and
   * need not be the same user.
   */
  @Column(value = "modifier_users_pk1")
  @RefersTo(User.class)
  private Id _modifierUserId;
  /**
   * Kept as text exactly as given.
   */
  @Column(value = "modifier_ip")
  private String _modifierIpAddress;
  @Column(value = "event_key")
  private String _eventKey;
  @Column(value = "operation_type")
  private GradeHistoryDAO.OperationType _operationType;
  /**
   * Text grade and numeric score are both recorded. The grade is stored as multi-byte text; the
   * score is a Double and may be null.
   */
  @Column(value = "grade", multiByte = true)
  private String _grade;
  @Column(value = "score")
  private Double _score;
  /**
   * Held as a Calendar, so it carries its time zone with it.
   */
  @Column(value = "date_logged")
  private Calendar _dateLogged;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId( Id gradableItemId )
  {
    _gradableItemId = gradableItemId;
  }

  public Id getGradeId()
  {
    return _gradeId;
  }

  public void setGradeId( Id gradeId )
  {
    _gradeId = gradeId;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId( Id attemptId )
  {
    _attemptId = attemptId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public Id getModifierUserId()
  {
    return _modifierUserId;
  }

  public void setModifierUserId( Id modifierUserId )
  {
    _modifierUserId = modifierUserId;
  }

  public String getModifierIpAddress()
  {
    return _modifierIpAddress;
  }

  public void setModifierIpAddress( String modifierIpAddress )
  {
    _modifierIpAddress = modifierIpAddress;
  }

  public String getEventKey()
  {
    return _eventKey;
  }

  public void setEventKey( String eventKey )
  {
    _eventKey = eventKey;
  }

  public GradeHistoryDAO.OperationType getOperationType()
  {
    return _operationType;
  }

  public void setOperationType( GradeHistoryDAO.OperationType operationType )
  {
    _operationType = operationType;
  }

  public String getGrade()
  {
    return _grade;
  }

  public void setGrade( String grade )
  {
    _grade = grade;
  }

  public Double getScore()
  {
    return _score;
  }

  public void setScore( Double score )
  {
    _score = score;
  }

  public Calendar getDateLogged()
  {
    return _dateLogged;
  }

  public void setDateLogged( Calendar dateLogged )
  {
    _dateLogged = dateLogged;
  }
}
