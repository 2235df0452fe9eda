package blackboard.platform.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.impl.CourseThemeDAO;
import blackboard.platform.course.CourseThemeManager;

import java.util.List;

/**
 * Course themes come from the (cached) course theme table.
 */
public class CourseThemeManagerImpl implements CourseThemeManager
{
  @Override
  public List<CourseTheme> loadAll()
  {
    return CourseThemeDAO.get().loadAll();
  }

  @Override
  public CourseTheme getThemeForCourse( Course course )
  {
    Id themeId = course.getCourseThemeId();
    // A course without a valid theme id gets null without a load.
    return Id.isValid( themeId ) ? load( themeId ) : null;
  }

  @Override
  public Id getThemeIdByNameKey( String nameKey )
  {
    // Linear scan that returns the first match. A null nameKey never matches, because themes with
    // a null key are skipped and equals(null) is false.
    for ( CourseTheme theme : loadAll() )
    {
      if ( theme.getNameKey() != null && theme.getNameKey().equals( nameKey ) )
      {
        return theme.getId();
      }
    }
    return null;
  }

  @Override
  public String getThemeNameKey( Id themeId )
  {
    CourseTheme theme = load( themeId );
    return null == theme ? null : theme.getNameKey();
  }

  /**
   * A theme id that names no row gives null rather than an exception.
   */
  private CourseTheme load( Id themeId )
  {
    try
    {
      return CourseThemeDAO.get().loadById( themeId );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }
}
