package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A course member as the grade center shows it: membership, user names and whether the member is
 * hidden in the grade center. Its id is the course membership id.
 */
@Table("gb2_course_users_vw")
public class CourseUserInformation extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CourseUserInformation.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /** The child course a master course membership comes from (course cross-listing). */
  @Column(value = "child_crsmain_pk1")
  @RefersTo(Course.class)
  private Id _childCourseId;
  @Column(value = "users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  @Column(value = "user_id")
  private String _userName;
  @Column(value = "student_id")
  private String _studentId;
  @Column(value = "firstname", multiByte = true)
  private String _firstName;
  @Column(value = "lastname", multiByte = true)
  private String _lastName;
  @Column(value = "role")
  private String _role;
  @Column(value = "available_ind")
  private boolean _available;
  @Column(value = "gradebook_hidden_ind")
  private boolean _hidden;
  @Column(value = "last_access_date")
  private Calendar _lastAccessDate;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public String getUserName()
  {
    return _userName;
  }

  public void setUserName( String userName )
  {
    _userName = userName;
  }

  public String getStudentId()
  {
    return _studentId;
  }

  public void setStudentId( String studentId )
  {
    _studentId = studentId;
  }

  public String getFirstName()
  {
    return _firstName;
  }

  public void setFirstName( String firstName )
  {
    _firstName = firstName;
  }

  public String getLastName()
  {
    return _lastName;
  }

  public void setLastName( String lastName )
  {
    _lastName = lastName;
  }

  public String getRole()
  {
    return _role;
  }

  public void setRole( String role )
  {
    _role = role;
  }

  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable( boolean available )
  {
    _available = available;
  }

  public boolean isHidden()
  {
    return _hidden;
  }

  public void setHidden( boolean hidden )
  {
    _hidden = hidden;
  }

  public Calendar getLastAccessDate()
  {
    return _lastAccessDate;
  }

  public void setLastAccessDate( Calendar lastAccessDate )
  {
    _lastAccessDate = lastAccessDate;
  }

  public CourseUserInformation()
  {
  }

  public CourseUserInformation( Id courseUserId )
  {
    setId( courseUserId );
  }

  /**
   * @return the same key as a course user information id (a course membership id may carry another
   *         data type)
   */
  public static Id fixDataType( Id courseUserId )
  {
    if ( courseUserId == null || DATA_TYPE.equals( courseUserId.getDataType() ) )
    {
      return courseUserId;
    }
    try
    {
      return Id.generateId( DATA_TYPE, courseUserId.toExternalString() );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }
}
