package blackboard.data.course.size;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The disk space used by a course: its course files, its legacy (file system) files and its
 * protected files, in bytes.
 */
@Table("course_size")
public class CourseSize extends AbstractIdentifiable
{
  /**
   * Persistence type key for size rows.
   */
  public static final DataType DATA_TYPE = new DataType( CourseSize.class );

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /**
   * Sizes start at 0, so a new CourseSize totals 0 before any setter runs.
   */
  @Column("size_course_files")
  private Long _sizeCourseFiles = 0L;
  @Column("size_legacy_files")
  private Long _sizeLegacyFiles = 0L;
  @Column("size_protected_files")
  private Long _sizeProtectedFiles = 0L;
  /**
   * Not serialized; after deserialization the course is loaded again on the next getCourse call.
   */
  private transient Course _course;

  public CourseSize()
  {
  }

  public CourseSize( Id courseId )
  {
    _courseId = courseId;
  }

  /**
   * The Id of the course measured.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  /**
   * The course measured, loaded (whatever its row status) on first use.
   *
   * @throws PersistenceRuntimeException when the course cannot be loaded
   */
  public Course getCourse()
  {
    // Loads at most once and caches the result; with no course Id it returns null without loading.
    if ( _course == null && _courseId != null )
    {
      try
      {
        _course = CourseDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus( _courseId );
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( e );
      }
    }
    return _course;
  }

  public Long getSizeCourseFiles() { return _sizeCourseFiles; }
  public void setSizeCourseFiles( long size ) { _sizeCourseFiles = size; }
  public Long getSizeLegacyFiles() { return _sizeLegacyFiles; }
  public void setSizeLegacyFiles( long size ) { _sizeLegacyFiles = size; }
  public Long getSizeProtectedFiles() { return _sizeProtectedFiles; }
  public void setSizeProtectedFiles( long size ) { _sizeProtectedFiles = size; }

  /**
   * The sum of the three sizes.
   */
  public Long getSizeTotal()
  {
    // Null sizes count as zero: 100 course bytes, null legacy and 50 protected bytes total 150.
    return nz( _sizeCourseFiles ) + nz( _sizeLegacyFiles ) + nz( _sizeProtectedFiles );
  }

  /**
   * Maps a missing size to 0 so the sum never unboxes a null.
   */
  private static long nz( Long value )
  {
    return ( value == null ) ? 0L : value.longValue();
  }
}
