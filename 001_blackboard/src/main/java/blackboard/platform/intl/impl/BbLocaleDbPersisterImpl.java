package blackboard.platform.intl.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbPersister;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocaleManagerImpl;

import java.sql.Connection;

/**
 * Stores locales. A normal persist tells the locale manager to reload its cached locales; the
 * locale manager itself uses persistNoNotify while it is building that cache.
 */
public class BbLocaleDbPersisterImpl extends NewBaseDbPersister<BbLocale> implements BbLocaleDbPersister
{
  @Override
  public void persist(BbLocale locale) throws ValidationException, PersistenceException
  {
    persist(locale, null);
  }

  @Override
  public void persist(BbLocale locale, Connection con) throws ValidationException, PersistenceException
  {
    // Writes before reloading, so the rebuilt cache already contains this locale.
    persistNoNotify(locale, con);
    LocaleManager lm = LocaleManagerFactory.getInstance();
    // Only the platform implementation has reInit; any other LocaleManager is not told and keeps
    // whatever it cached.
    if (lm instanceof LocaleManagerImpl)
    {
      ((LocaleManagerImpl) lm).reInit();
    }
  }

  /**
   * For the locale manager while it builds its cache; calling persist there would start reInit
   * again.
   */
  public void persistNoNotify(BbLocale locale) throws ValidationException, PersistenceException
  {
    persistNoNotify(locale, null);
  }

  public void persistNoNotify(BbLocale locale, Connection con) throws ValidationException, PersistenceException
  {
    // Writes through the update map, not the map the loader reads with.
    super.doPersist(BbLocaleUpdateDbMap.MAP, locale, con);
  }
}
