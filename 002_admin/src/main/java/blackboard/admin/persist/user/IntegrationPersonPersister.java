/*
 * Declares a persister for Person objects that combines the snapshot-persister and generic
 * persister contracts. Default looks up the registered implementation by the TYPE name from the
 * database persistence manager.
 */
package blackboard.admin.persist.user;

import blackboard.admin.data.user.Person;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Interface used for persisting IntegrationPerson objects into the Bb Learn LMS.
 * IntegrationPersonPersister is analogous to {@link PersonPersister}.
 * 
 */
public interface IntegrationPersonPersister extends SnapshotPersister<Person>, Persister
{
  /**
   * Registry key passed to getPersister below, so it must match the name the implementation is
   * registered under.
   */
  public static final String TYPE = "IntegrationPersonPersister";

  public final static class Default
  {
    public static IntegrationPersonPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if whatever is registered under TYPE does not implement
      // this interface.
      return ((IntegrationPersonPersister) pm.getPersister(TYPE));
    }
  }

}
