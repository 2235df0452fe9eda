package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.io.InputStream;
import org.w3c.dom.Element;

/**
 * Loads a course from course XML, either from a parsed element or from a stream.
 */
public interface CourseXmlLoader extends Loader
{
  String TYPE = "CourseXmlLoader";
  /**
   * Callers get the implementation through Default, which looks it up by TYPE.
   */
  DbLoaderFactory<CourseXmlLoader> Default = DbLoaderFactory.newInstance(CourseXmlLoader.class, TYPE);

  Course load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  Course load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
