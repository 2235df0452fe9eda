/*
 * Declares a loader for Person records, either one record looked up by batch uid or a list of
 * records matching a template Person. Default fetches the implementation registered under TYPE
 * from the database persistence manager.
 */
package blackboard.admin.persist.user;

import blackboard.admin.data.user.Person;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for Persons
 * 
 */
@PublicAPI
public interface PersonLoader extends Loader
{
  public final static String TYPE = "PersonLoader";

  /**
   * The single-record form declares KeyNotFoundException for a batch uid with no record, while the
   * template form below returns a list and declares only PersistenceException.
   */
  public Person load(String strBatchUid) throws
   KeyNotFoundException,
   PersistenceException;

  public BbList<Person> load(Person person) throws
   PersistenceException;

  public final static class Default
  {
    public static PersonLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast fails with ClassCastException if the loader registered under TYPE is not a
      // PersonLoader.
      return ((PersonLoader) pm.getLoader(TYPE));
    }
  }

}
