package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A saved view of a course's Grade Center, showing a chosen set of columns and students; it can be a
 * favorite of its course.
 */
public class GradebookCustomView extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradebookCustomView.class );

  private Id _courseId;
  private String _title;
  private boolean _favorite;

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

  public boolean isFavorite()
  {
    return _favorite;
  }

  public void setFavorite( boolean favorite )
  {
    _favorite = favorite;
  }
}
