package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes child courses as one element, in list order. The CourseXmlPersister is passed per call,
 * unlike the loader's setter.
 */
public interface ChildCoursesXmlPersister extends Persister
{
  public static final String TYPE = "ChildCoursesXmlPersister";

  /**
   * 
   * Given a list of children, persists them as a listed child element in the order specified.
   * 
   * @param children
   * @param doc
   * @param courseXmlPersister
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persist(List<Course> children, Document doc, CourseXmlPersister courseXmlPersister) throws ValidationException, PersistenceException;
}
