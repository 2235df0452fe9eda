package blackboard.admin.persist.course;

import blackboard.admin.data.course.IMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes staff assignments as IMS enterprise XML elements of the given document.
 */
@PublicAPI
public interface StaffAssignmentXmlPersister extends Persister
{
  /**
   * Key under which the XML persistence manager registers this persister.
   */
  public static final String TYPE = "StaffAssignmentXmlPersister";

  /**
   * Writes one staff assignment into doc and returns its element.
   */
  public Element persist(StaffAssignment obj, Document doc);

  /**
   * Takes any IMembership list, so one call can write memberships of mixed kinds.
   */
  public Element persist(List<? extends IMembership> objList, Document doc);

  public static final class Default
  {
    /**
     * Taken from the XML persistence manager. The object registered under TYPE must implement this
     * interface, or the cast throws ClassCastException.
     */
    public static StaffAssignmentXmlPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getXmlPersistenceManager();
      return (StaffAssignmentXmlPersister) pm.getPersister(TYPE);
    }
  }
}
