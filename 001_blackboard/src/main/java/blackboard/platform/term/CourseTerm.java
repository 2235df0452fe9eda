package blackboard.platform.term;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * This object contains a course id and a term id
 */
@Table("course_term")
public class CourseTerm
  extends AbstractIdentifiable
{
  /** data type of the course to term relationship */
  public static final DataType DATA_TYPE = new DataType(CourseTerm.class);

  /**
   * Foreign key to the term row.
   */
  @Column("term_pk1")
  @RefersTo(Term.class)
  private Id _termId;

  /**
   * Foreign key to the course row.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * Constructor
   */
  public CourseTerm()
  {
     // default
  }

  /**
   * Constructor
   *
   * @param termId
   * @param courseId
   */
  public CourseTerm(Id termId, Id courseId)
  {
    // No checks are made here, so either id may be null until it is set.
    _termId = termId;
    _courseId = courseId;
  }

  /**
   * @return the Id of the term this course is associated with
   */
  public Id getTermId()
  {
    return _termId;
  }

  /**
   * @param termId
   */
  public void setTermId(Id termId)
  {
    this._termId = termId;
  }

  /**
   * @return the Id of the course associated with the term
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * @param courseId
   */
  public void setCourseId(Id courseId)
  {
    this._courseId = courseId;
  }
}
