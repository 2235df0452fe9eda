package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tracking.data.ProductInstanceActivity;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister for ProductInstanceActivity objects
 *
 */
public interface ProductInstanceActivityXmlPersister
extends Persister
{
  /**
   * Key used by Default.getInstance to fetch the persister from the XML persistence manager.
   */
  static final String TYPE = "ProductInstanceActivityXmlPersister";

    /**
   * Persists a ProductInstanceActivity to XML
   *
   * @param obj
   * @param doc
   * @return Element XML element
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persist(ProductInstanceActivity obj, Document doc)
  throws ValidationException, PersistenceException;

  /**
   * Persists a list of ProductInstanceActivities to XML
   *
   * @param list of ProductInstanceActivities to persist
   * @param doc
   * @return Element XML element
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persistList(List<ProductInstanceActivity> list, Document doc)
  throws ValidationException, PersistenceException;

  /**
   * Nested factory class
   */
  static final class Default
  {
    /**
     * Looks up a fresh persister on every call; nothing is cached here.
     */
    public static ProductInstanceActivityXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      // The cast fails at runtime if the persister registered under TYPE is of another type.
      return (ProductInstanceActivityXmlPersister)pm.getPersister(TYPE);
    }
  }
}
