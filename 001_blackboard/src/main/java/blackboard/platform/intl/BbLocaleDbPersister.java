package blackboard.platform.intl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Stores installed locales.
 */
public interface BbLocaleDbPersister extends Persister
{
  public static final String TYPE = "BbLocaleDbPersister";

  public void persist(BbLocale locale) throws ValidationException, PersistenceException;

  /**
   * Writes through the given connection; the one-argument form passes null and leaves the
   * connection to the persister.
   */
  public void persist(BbLocale locale, Connection con) throws ValidationException, PersistenceException;
}
