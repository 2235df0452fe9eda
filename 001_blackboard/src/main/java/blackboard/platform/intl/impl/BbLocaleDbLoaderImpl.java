package blackboard.platform.intl.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.List;

/**
 * Loads locales through this loader's persistence manager, which belongs to the installation.
 */
public class BbLocaleDbLoaderImpl extends NewBaseDbLoader<BbLocale> implements BbLocaleDbLoader
{
  @Override
  public List<BbLocale> loadAll(VirtualInstallation vi) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(BbLocaleDbMap.MAP);
    // Sorts on the mapped Name property, giving the order loadAll promises.
    query.addOrderBy("Name");
    return super.loadList(query, null);
  }
}
