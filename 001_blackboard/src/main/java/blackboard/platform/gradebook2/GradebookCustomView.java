package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A saved view of a course's Grade Center, showing a chosen set of columns and students; it can be a
 * favorite of its course.
 */
@Table( "gradebook_custom_view" )
public class GradebookCustomView extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradebookCustomView.class );

  @Column( "crsmain_pk1" )
  private Id _courseId;
  @Column( value = "title", multiByte = true )
  private String _title;
  /**
   * Favorite is a flag on each view; nothing in this class limits a course to one favorite.
   */
  @Column( "favorite_ind" )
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
