/*
 * Declares how CourseNavigationItem objects are read from XML, from either a DOM Element or an
 * InputStream. load returns one item and loadList returns a List. Only a TYPE name is defined,
 * with no Default factory.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The persistence service loader interface for CourseNavigationItem.
 * 
 */
public interface CourseNavigationItemXmlLoader extends Loader
{
  public static final String TYPE = "CourseNavigationItemXmlLoader";

  CourseNavigationItem load(Element node) throws IllegalArgumentException, PersistenceException;
  CourseNavigationItem load(InputStream istream) throws IllegalArgumentException, PersistenceException;

  List<CourseNavigationItem> loadList(Element node) throws IllegalArgumentException, PersistenceException;
  List<CourseNavigationItem> loadList(InputStream istream) throws IllegalArgumentException, PersistenceException;
}
