package blackboard.platform.forms;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.metadata.AttributeDefinition;

/**
 * An input for a course, which is entered and shown by its course id.
 */
public class SelectCourse extends InputText
{
  private static final long serialVersionUID = 1L;

  public SelectCourse( AttributeDefinition definition )
  {
    setAttribute( definition );
  }

  /**
   * @return the course id of the course with the given id, empty when the id is not (or no longer) a valid course id
   */
  public String getViewableIdentifier( Id courseId )
  {
    // Invalid ids return empty at once, with no database load.
    if ( !Id.isValidPkId( courseId ) )
    {
      return "";
    }
    try
    {
      return CourseDbLoader.Default.getInstance().loadById( courseId ).getCourseId();
    }
    catch ( PersistenceException e )
    {
      // A failed load shows as an empty course id rather than failing the whole form.
      return "";
    }
  }
}
