package blackboard.platform.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.persist.Id;
import blackboard.platform.course.impl.CourseThemeManagerImpl;

import java.util.List;

/**
 * Reads the themes a course can be displayed with.
 */
public interface CourseThemeManager
{
  /**
   * A single shared CourseThemeManagerImpl for all callers.
   */
  public static final IFactory<CourseThemeManager> Factory = SingletonFactory.getFactory( new CourseThemeManagerImpl() );

  /**
   * Every theme in the theme table. getThemeIdByNameKey scans this list.
   */
  public List<CourseTheme> loadAll();

  /**
   * @return the theme chosen for the course, or null when it has none
   */
  public CourseTheme getThemeForCourse( Course course );

  /**
   * @return the id of the theme with the name key, or null when there is none
   */
  public Id getThemeIdByNameKey( String nameKey );

  /**
   * @return the name key of the theme, or null when it does not exist
   */
  public String getThemeNameKey( Id themeId );
}
