/*
 * Declares how CourseNavigationItem objects are written into a caller-supplied DOM Document. Each
 * method returns the Element built for one item or for a whole list. Only a TYPE name is defined.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister for CourseNavigationItem.
 * 
 */
public interface CourseNavigationItemXmlPersister extends Persister
{
  public static final String TYPE = "CourseNavigationItemXmlPersister";

  Element persist(CourseNavigationItem item, Document document) throws ValidationException, PersistenceException;
  Element persistList(List<CourseNavigationItem> itemList, Document document) throws ValidationException, PersistenceException;
}
