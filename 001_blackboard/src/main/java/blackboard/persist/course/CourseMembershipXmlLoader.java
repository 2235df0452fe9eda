package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.io.InputStream;
import java.util.List;
import org.w3c.dom.Element;

/**
 * Loads course memberships from course XML, either from a parsed element or from a stream that is
 * parsed first.
 */
public interface CourseMembershipXmlLoader extends Loader
{
  String TYPE = "CourseMembershipXmlLoader";
  /**
   * Callers get the implementation through Default, which looks it up by TYPE.
   */
  DbLoaderFactory<CourseMembershipXmlLoader> Default = DbLoaderFactory.newInstance(CourseMembershipXmlLoader.class, TYPE);

  CourseMembership load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  CourseMembership load(InputStream is) throws IllegalArgumentException, PersistenceException;

  List<CourseMembership> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException;

  List<CourseMembership> loadList(InputStream is) throws IllegalArgumentException, PersistenceException;
}
