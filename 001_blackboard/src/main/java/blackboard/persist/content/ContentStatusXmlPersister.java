package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface for persisting ContentStatus objects from a List to an XML document
 * or XML fragment (type <code>org.w3c.dom.Element</code>).
 */
@PublicAPI
public interface ContentStatusXmlPersister extends Persister
{
  /** Public string constant identifying this persister. */
  public final String TYPE = "ContentStatusXmlPersister";

  /**
   * Persists a List of ContentStatus objects specified by the input parameter
   * list into the <code>org.w3c.dom.Document</code> object specified by
   * doc.
   * 
   * @param list List of ContentStatus objects who's properties are to be
   *          persisted.
   * @param doc Document object into which the List of ContentStatus objects is
   *          to be persisted.
   * @return Element that contains the XML list of ContentStatus objects.
   * @throws PersistenceException Thrown if any error occurs during persistence.
   */
  public Element persistList(List<ContentStatus> list, Document doc)
      throws PersistenceException;

}
