package blackboard.platform.intl;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Gives the locales installed in the current virtual installation.
 */
@PublicAPI
public interface LocaleManager extends CorePlatformService, SingletonService
{
  /** @return the locale of the current context (user, course or system default) */
  public BbLocale getLocale();

  /**
   * The installation's default, which getLocale() falls back to when neither user nor course sets
   * one.
   */
  public BbLocale getDefaultLocale();

  /**
   * @throws BbLocaleNotFoundException if the locale is not installed
   */
  public BbLocale getLocale(String strLocale) throws BbLocaleNotFoundException;

  /**
   * Every locale installed in the current virtual installation.
   */
  public List<BbLocale> getAll();

  public List<BbLocale> getActiveLocales();
}
