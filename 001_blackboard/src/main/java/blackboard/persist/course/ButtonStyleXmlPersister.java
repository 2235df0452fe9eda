/*
 * Declares writing one ButtonStyle as a DOM element built in the given document; TYPE is the name
 * of this persister.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.ButtonStyle;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ButtonStyleXmlPersister extends Persister
{
  public static final String TYPE = "ButtonStyleXmlPersister";

  public Element persist(ButtonStyle buttonStyle, Document doc) throws ValidationException, PersistenceException;
}
