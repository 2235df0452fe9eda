package blackboard.admin.persist.role;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes portal role memberships as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface PortalRoleMembershipXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "PortalRoleMembershipXmlPersister";

  public Element persist(PortalRoleMembership obj, Document doc);

  public static final class Default
  {
    public static PortalRoleMembershipXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      // The lookup goes through the XML persistence manager, not the database one. The cast fails
      // if TYPE is registered with another type.
      return (PortalRoleMembershipXmlPersister) pm.getPersister(TYPE);
    }
  }
}
