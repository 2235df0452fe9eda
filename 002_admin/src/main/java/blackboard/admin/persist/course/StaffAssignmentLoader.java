package blackboard.admin.persist.course;

import blackboard.admin.data.course.StaffAssignment;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for staff assignments.
 */
@PublicAPI
public interface StaffAssignmentLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "StaffAssignmentLoader";

  /**
   * Loads the staff assignment of the person in the course, both named by batch uid.
   */
  public StaffAssignment load(String crsBatchUid, String personBatchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every staff assignment matching the fields set on the given template.
   */
  public BbList<StaffAssignment> load(StaffAssignment template) throws PersistenceException;

  /**
   * Factory for the registered loader. It comes from the database persistence manager, not the XML
   * one.
   */
  public final static class Default
  {
    /**
     * Whatever is registered under TYPE must implement StaffAssignmentLoader, or the cast throws
     * ClassCastException.
     */
    public static StaffAssignmentLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((StaffAssignmentLoader) pm.getLoader(TYPE));
    }
  }
}
