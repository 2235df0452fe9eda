/*
 * Declares the contract for turning an IntegrationInstance into a DOM element, plus a nested
 * Default lookup that fetches the implementation registered under TYPE from the XML persistence
 * manager.
 */
package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tracking.data.IntegrationInstance;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists an IntegrationInstance to XML.
 */
public interface IntegrationInstanceXmlPersister
{

  static final String TYPE = "IntegrationInstanceXmlPersister";

  /**
   * Nested factory class
   */
  static final class Default
  {
    public static IntegrationInstanceXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      // The cast throws ClassCastException if whatever is registered under TYPE does not implement
      // this interface.
      return (IntegrationInstanceXmlPersister) pm.getPersister(TYPE);
    }
  }

  public Element persist(IntegrationInstance obj, Document doc)
  throws ValidationException, PersistenceException;

}
