/*
 * Declares writing one Classification as a DOM element built in the given document; TYPE is the
 * name of this persister.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Classification;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ClassificationXmlPersister extends Persister
{
  public static final String TYPE = "ClassificationXmlPersister";

  public Element persist(Classification obj, Document doc) throws ValidationException, PersistenceException;
}
