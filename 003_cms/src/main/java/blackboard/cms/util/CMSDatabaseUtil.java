package blackboard.cms.util;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Database helpers of the content system's own tables.
 */
public class CMSDatabaseUtil
{
  /**
   * Updates the object's row when it has a valid key and inserts it otherwise, as the platform's
   * persisters do. A null connection lets the query take its own.
   */
  public static void doPersist(DbObjectMap map, Object target, Connection con) throws PersistenceException
  {
    // A map without a primary key mapping gives a null key, which always leads to an insert.
    Mapping pk = map.getPrimaryKeyMapping();
    Object key = (pk == null) ? null : map.getTargetValue(target, pk.getName());
    // Only an Id key the container deems valid updates. A null key, a non-Id key or an invalid Id
    // inserts.
    if (key instanceof Id && PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer().isValidId((Id) key))
    {
      new UpdateQuery(map, target).run(con);
    }
    else
    {
      new InsertQuery(map, target).run(con);
    }
  }
}
