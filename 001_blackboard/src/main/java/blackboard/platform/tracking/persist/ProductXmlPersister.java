/*
 * Declares how a Product is turned into a DOM element built with a caller-supplied Document; TYPE
 * names the registered implementation.
 */
package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.tracking.data.Product;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists a Product to an XML element.
 */
public interface ProductXmlPersister extends Persister
{
  static final String TYPE = "ProductXmlPersister";

  public Element persist(Product obj, Document doc)
  throws ValidationException, PersistenceException;
}
