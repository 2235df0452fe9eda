package blackboard.platform.intl;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.List;

/**
 * Loads the locales installed in a virtual installation.
 */
public interface BbLocaleDbLoader extends Loader
{
  /**
   * Key under which the loader implementation is registered with the factory below.
   */
  public static final String TYPE = "BbLocaleDbLoader";
  /**
   * Factory that supplies the loader registered under TYPE.
   */
  public static final DbLoaderFactory<BbLocaleDbLoader> Default = DbLoaderFactory.newInstance(BbLocaleDbLoader.class,
                                                                                              TYPE);

  /** @return all locales of the installation, ordered by name */
  public List<BbLocale> loadAll(VirtualInstallation vi) throws PersistenceException;
}
