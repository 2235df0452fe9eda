package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import java.util.Set;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface CourseXmlPersister extends Persister
{
  String TYPE = "CourseXmlPersister";
  /**
   * Callers get the implementation through Default, which looks it up by TYPE.
   */
  DbPersisterFactory<CourseXmlPersister> Default = DbPersisterFactory.newInstance(CourseXmlPersister.class, TYPE);

  /**
   * Can fail with a ValidationException as well as a PersistenceException.
   */
  Element persist(Course obj, Document doc, Set<String> inclusions) throws ValidationException, PersistenceException;
}
