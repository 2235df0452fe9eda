package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Loads child courses as Course lists. Its course loader is supplied through setCourseLoader
 * rather than per call.
 */
public interface ChildCoursesXmlLoader extends Loader
{
  public static final String TYPE = "ChildCoursesXmlLoader";

  /**
   * Given an element holding CHILD_COURSE elements, loads them as a list of courses.
   * 
   * @param rootElement
   * @throws IllegalArgumentException
   * @throws PersistenceException
   */
  public List<Course> load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  /**
   * Stream form of load, taking a whole XML document instead of a parsed element.
   */
  public List<Course> load(InputStream is) throws IllegalArgumentException, PersistenceException;

  
  /**
   * Sets the course loader.
   * @param loader
   */
  public void setCourseLoader(CourseXmlLoader loader);
}
