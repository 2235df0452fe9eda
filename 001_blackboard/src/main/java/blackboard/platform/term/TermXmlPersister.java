package blackboard.platform.term;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists terms to XML.
 */
public interface TermXmlPersister
  extends Persister
{
  /** type name used for Persisters and Loaders. */
  public final static String TYPE = "TermXmlPersister";

  /**
   * Persists the list of terms provided to the xmlDoc provided.
   * @param terms
   * @param xmlDoc The Document to which to add the persisted objects.
   * @return The Element to which the persisted objects were added.
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persistList(List<Term> terms, Document xmlDoc)
    throws ValidationException, PersistenceException;
}
