/*
 * Declares how CourseNavigationApplication objects are written into a caller-supplied DOM
 * Document. Each method returns the Element built for one application or for a whole list. Only a
 * TYPE name is defined, with no factory field.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister for CourseNavigationApplication.
 * 
 */
public interface CourseNavigationApplicationXmlPersister extends Persister
{
  public static final String TYPE = "CourseNavigationApplicationXmlPersister";

  Element persist(CourseNavigationApplication app, Document document) throws ValidationException, PersistenceException;
  Element persistList(List<CourseNavigationApplication> appList, Document document) throws ValidationException, PersistenceException;
}
