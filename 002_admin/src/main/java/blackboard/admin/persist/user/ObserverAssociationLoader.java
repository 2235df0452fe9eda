package blackboard.admin.persist.user;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for observer associations.
 */
@PublicAPI
public interface ObserverAssociationLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader.
   */
  public final static String TYPE = "ObserverAssociationLoader";

  /**
   * Loads the association of the observer with the observed user, both named by batch uid.
   */
  public ObserverAssociation load(String obsBatchUid, String userBatchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns every observer association matching the fields set on the given template.
   */
  public BbList<ObserverAssociation> load(ObserverAssociation template) throws PersistenceException;

  public final static class Default
  {
    /**
     * This uses the database persistence manager, unlike the XML persisters.
     */
    public static ObserverAssociationLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under TYPE is not an
      // ObserverAssociationLoader.
      return ((ObserverAssociationLoader) pm.getLoader(TYPE));
    }
  }
}
