/*
 * Declares how CourseNavigationApplication objects are read from XML, from either a DOM Element or
 * an InputStream. load returns one object and loadList returns a List. Unlike the database
 * loaders, it defines only a TYPE name and no Default factory.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The persistence service loader interface for CourseNavigationApplication.
 * 
 */
public interface CourseNavigationApplicationXmlLoader extends Loader
{
  public static final String TYPE = "CourseNavigationApplicationXmlLoader";

  CourseNavigationApplication load(Element node) throws IllegalArgumentException, PersistenceException;
  CourseNavigationApplication load(InputStream istream) throws IllegalArgumentException, PersistenceException;

  List<CourseNavigationApplication> loadList(Element node) throws IllegalArgumentException, PersistenceException;
  List<CourseNavigationApplication> loadList(InputStream istream) throws IllegalArgumentException, PersistenceException;
}
