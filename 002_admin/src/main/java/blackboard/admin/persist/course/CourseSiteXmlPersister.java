package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseSite;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes course sites as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface CourseSiteXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "CourseSiteXmlPersister";

  /**
   * Writes obj into doc and returns the element built for it.
   */
  public Element persist(CourseSite obj, Document doc);

  public static final class Default
  {
    /**
     * Looks the persister up in the XML persistence manager, not the database one. Whatever is
     * registered under TYPE must implement this interface, or the cast throws ClassCastException.
     */
    public static CourseSiteXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (CourseSiteXmlPersister) pm.getPersister(TYPE);
    }
  }
}
