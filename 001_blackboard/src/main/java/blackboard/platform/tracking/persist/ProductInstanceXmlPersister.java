package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tracking.data.ProductInstance;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML persister for ProductInstance objects, with single and list forms.
 */
public interface ProductInstanceXmlPersister
extends Persister
{
  /**
   * Key used by Default.getInstance to fetch the persister from the XML persistence manager.
   */
  static final String TYPE = "ProductInstanceXmlPersister";

  /**
   * Persists a ProductInstance to XML
   *
   * @param obj
   * @param doc
   * @return Element XML element
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persist(ProductInstance obj, Document doc)
  throws ValidationException, PersistenceException;

  /**
   * Persists a list of ProductInstances to XML
   *
   * @param list of ProductInstances to persist
   * @param doc
   * @return Element XML element
   * @throws ValidationException
   * @throws PersistenceException
   */
  public Element persistList(List<ProductInstance> list, Document doc)
  throws ValidationException, PersistenceException;

  /**
   * Nested factory class
   */
  static final class Default
  {
    public static ProductInstanceXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      // The cast fails at runtime if the persister registered under TYPE is of another type.
      return (ProductInstanceXmlPersister) pm.getPersister(TYPE);
    }
  }

}
