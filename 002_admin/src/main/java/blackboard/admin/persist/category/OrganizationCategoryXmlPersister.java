package blackboard.admin.persist.category;

import blackboard.admin.data.category.OrganizationCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes organization categories as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface OrganizationCategoryXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "OrganizationCategoryXmlPersister";

  /**
   * Returns the element built for one organization category inside doc.
   */
  public Element persist(OrganizationCategory obj, Document doc);

  public static final class Default
  {
    /**
     * Looks up TYPE in the XML persistence manager, not the database one. If another type is
     * registered under that key, the cast throws ClassCastException.
     */
    public static OrganizationCategoryXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (OrganizationCategoryXmlPersister) pm.getPersister(TYPE);
    }
  }
}
