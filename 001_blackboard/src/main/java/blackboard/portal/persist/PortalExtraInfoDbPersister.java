/*
 * Declares how PortalExtraInfo records are written to the database: callers obtain an
 * implementation through Default and call persist, either with no connection or with a Connection
 * they already manage.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.PortalExtraInfo;

import java.sql.Connection;

/**
 * Because it extends Persister, an implementation can be handed to code that expects any
 * Persister.
 */
public interface PortalExtraInfoDbPersister extends Persister
{
  /**
   * Holds the same string as the name given to the factory on the next declaration.
   */
  public static final String TYPE = "PortalExtraInfoDbPersister";

  /**
   * Built once when the interface is initialized, from the interface class together with its type
   * name.
   */
  public static final DbPersisterFactory<PortalExtraInfoDbPersister> Default = DbPersisterFactory.newInstance(PortalExtraInfoDbPersister.class,
      "PortalExtraInfoDbPersister");

  /**
   *
   * @param paramPortalExtraInfo PortalExtraInfo
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(PortalExtraInfo paramPortalExtraInfo)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramPortalExtraInfo PortalExtraInfo
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(PortalExtraInfo paramPortalExtraInfo,
      Connection paramConnection)
      throws ValidationException, PersistenceException;
}
