package blackboard.admin.persist.course;

import blackboard.admin.data.course.Organization;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes organizations as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface OrganizationXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "OrganizationXmlPersister";

  /**
   * Writes one organization into doc and returns its element.
   */
  public Element persist(Organization obj, Document doc);

  public static final class Default
  {
    /**
     * Looked up in the XML persistence manager. The object registered under TYPE must implement
     * this interface, or the cast throws ClassCastException.
     */
    public static OrganizationXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (OrganizationXmlPersister) pm.getPersister(TYPE);
    }
  }
}
