package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrganizationCategoryDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads organization categories through CategoryDbMaps.
 */
public class OrganizationCategoryDbLoaderImpl extends NewBaseDbLoader<BbOrganizationCategory> implements OrganizationCategoryDbLoader
{
  @Override
  public BbOrganizationCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    // Same lookup as the course loader, but against community_categories through
    // ORGANIZATION_CATEGORY_MAP.
    SimpleSelectQuery query = new SimpleSelectQuery(CategoryDbMaps.ORGANIZATION_CATEGORY_MAP);
    query.addWhere("BatchUid", batchUid);
    return loadObject(query, null);
  }
}
