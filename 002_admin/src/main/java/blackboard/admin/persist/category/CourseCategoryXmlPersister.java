package blackboard.admin.persist.category;

import blackboard.admin.data.category.CourseCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes course categories as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface CourseCategoryXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "CourseCategoryXmlPersister";

  /**
   * Returns the element built for one category inside doc; the element belongs to that document.
   */
  public Element persist(CourseCategory obj, Document doc);

  public static final class Default
  {
    /**
     * Looks up TYPE in the XML persistence manager, not the database one. If another type is
     * registered under that key, the cast throws ClassCastException.
     */
    public static CourseCategoryXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (CourseCategoryXmlPersister) pm.getPersister(TYPE);
    }
  }
}
