package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.collab.CollabObject;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;

/**
 * A blog or (with the journal flag) a journal of a course: an individual blog per member, one blog
 * for the course, or the blog of a group.
 */
@Table( "blogs" )
public class Blog extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( Blog.class );

  /**
   * Who writes the blog: each member in a blog of their own, the whole course, or a group.
   */
  @EnumValueMapping( values = { "I", "C", "G" } )
  public enum BlogType
  {
    // Stored as "I", "C" and "G" by position. Reordering the constants or the mapped values
    // changes the meaning of rows already stored.
    INDIVIDUAL, COURSE, GROUP
  }

  @Column( "crsmain_pk1" )
  @RefersTo( Course.class )
  private Id _courseId;

  /**
   * Filled by newGroupBlog. isGroupBlog goes by _type and never looks at this id.
   */
  @Column( "groups_pk1" )
  @RefersTo( Group.class )
  private Id _groupId;

  @Column( value = "title", multiByte = true )
  private String _title;

  @Column( value = "description", multiByte = true, lob = true )
  private String _description;

  @Column( "type" )
  private BlogType _type = BlogType.INDIVIDUAL;

  @Column( "journal_ind" )
  private boolean _isJournal;

  @Column( "available_ind" )
  private boolean _isAvailable = true;

  @Column( "grading_allowed_ind" )
  private boolean _gradingAllowed;

  /**
   * Null until the blog gets a grade column. BlogDAO finds blogs by this value, and getLinkRefIds
   * and getGradeColumnIds skip blogs where it is null.
   */
  @Column( "grade_handler" )
  private String _gradeHandle;

  @Column( "group_attempt_pk1" )
  @RefersTo( GroupAttempt.class )
  private Id _groupAttemptId;

  @Column( "last_entry_time_update" )
  private Calendar _lastEntryTimeUpdate;

  /**
   * @return a new, available blog (or journal) of the group, titled after it
   */
  public static Blog newGroupBlog( Group group, boolean isJournal )
  {
    Blog blog = new Blog();
    // The course is taken from the group, so the blog and its group always sit in the same course.
    blog.setType( BlogType.GROUP );
    blog.setCourseId( group.getCourseId() );
    blog.setGroupId( group.getId() );
    blog.setTitle( group.getTitle() );
    blog.setIsJournal( isJournal );
    blog.setIsAvailable( true );
    return blog;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId( Id groupId )
  {
    _groupId = groupId;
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

  public BlogType getType()
  {
    return _type;
  }

  public void setType( BlogType type )
  {
    _type = type;
  }

  public boolean isGroupBlog()
  {
    return BlogType.GROUP == _type;
  }

  public boolean getIsJournal()
  {
    return _isJournal;
  }

  public void setIsJournal( boolean isJournal )
  {
    _isJournal = isJournal;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _isAvailable = isAvailable;
  }

  public boolean isGradingAllowed()
  {
    return _gradingAllowed;
  }

  public void setGradingAllowed( boolean gradingAllowed )
  {
    _gradingAllowed = gradingAllowed;
  }

  /**
   * @return the link ref id of the blog's grade center column, null when never graded
   */
  public String getGradeHandle()
  {
    return _gradeHandle;
  }

  public void setGradeHandle( String gradeHandle )
  {
    _gradeHandle = gradeHandle;
  }

  /**
   * @return the shared attempt of a graded group blog
   */
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId( Id groupAttemptId )
  {
    _groupAttemptId = groupAttemptId;
  }

  public Calendar getLastEntryTimeUpdate()
  {
    return _lastEntryTimeUpdate;
  }

  public void setLastEntryTimeUpdate( Calendar lastEntryTimeUpdate )
  {
    _lastEntryTimeUpdate = lastEntryTimeUpdate;
  }

  /**
   * @return the blog as the grading layer sees it
   */
  public CollabObject getCollabObject()
  {
    // A new object is built on every call from the current id, course and handle. Setter calls
    // made after this call do not reach an object returned earlier.
    return new CollabObject( getId(), _courseId, _gradeHandle );
  }
}
