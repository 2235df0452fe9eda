package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Module;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns a Module into a DOM element. It declares no Default factory.
 */
public interface ModuleXmlPersister extends Persister
{
  public static final String TYPE = "ModuleXmlPersister";

  /**
   * Writes the given Module as an XML element of the given document.
   *
   * @param paramModule Module The module to persist.
   * @param paramDocument Document The document the element belongs to.
   * @return Element The element for the module.
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persist(Module paramModule, Document paramDocument)
      throws ValidationException, PersistenceException;
}
