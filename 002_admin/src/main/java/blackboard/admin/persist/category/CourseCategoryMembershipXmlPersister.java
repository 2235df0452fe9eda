package blackboard.admin.persist.category;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.data.BbObject;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes course category memberships as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface CourseCategoryMembershipXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "CourseCategoryMembershipXmlPersister";

  public Element persist(CourseCategoryMembership obj, Document doc);

  /**
   * Writes a whole list into the given document. The element type is BbObject, so the list is not
   * limited to memberships at compile time.
   */
  public Element persist(List<? extends BbObject> objList, Document doc);

  public static final class Default
  {
    public static CourseCategoryMembershipXmlPersister getInstance() throws PersistenceException
    {
      // Looked up in the XML persistence manager rather than the database one, so persist builds
      // document elements.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (CourseCategoryMembershipXmlPersister) pm.getPersister(TYPE);
    }
  }
}
