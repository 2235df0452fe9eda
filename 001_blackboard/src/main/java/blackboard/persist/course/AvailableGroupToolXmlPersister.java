/*
 * Declares writing one AvailableGroupTool, or a list of them, into the given document; each form
 * returns a single DOM element.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.AvailableGroupTool;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface AvailableGroupToolXmlPersister extends Persister
{
  public static final String TYPE = "AvailableGroupToolXmlPersister";

  public Element persist(AvailableGroupTool obj, Document doc) throws ValidationException, PersistenceException;	
  
  public Element persistList(List<AvailableGroupTool> objs, Document doc) throws ValidationException, PersistenceException;
}
