/*
 * Declares how Sponsorship objects are saved to the database: callers fetch an implementation from
 * Default and call persist, either alone or with a Connection they already hold.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Sponsorship;

import java.sql.Connection;

/**
 * Because it extends Persister, implementations fit wherever a generic Persister is accepted.
 */
public interface SponsorshipDbPersister extends Persister
{
  /**
   * Holds the same text as the name handed to the factory below.
   */
  public static final String TYPE = "SponsorshipDbPersister";

  /**
   * Created once, as a static final interface field, from this class and its type name.
   */
  public static final DbPersisterFactory<SponsorshipDbPersister> Default = DbPersisterFactory.newInstance(SponsorshipDbPersister.class,
      "SponsorshipDbPersister");

  /**
   *
   * @param paramSponsorship Sponsorship
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Sponsorship paramSponsorship)
      throws ValidationException, PersistenceException;

  /**
   *
   * @param paramSponsorship Sponsorship
   * @param paramConnection Connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Sponsorship paramSponsorship, Connection paramConnection)
      throws ValidationException, PersistenceException;
}
