package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.PortalExtraInfoDbLoader;

import java.sql.Connection;

/**
 * Loads PortalExtraInfo rows by id or by module and portal viewer (the module's own settings when the
 * viewer is unset).
 */
public class PortalExtraInfoDbLoaderImpl extends NewBaseDbLoader<PortalExtraInfo> implements PortalExtraInfoDbLoader
{
  /**
   * Same as loadById(id, null): no caller connection is passed on.
   */
  public PortalExtraInfo loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    return loadById( id, null );
  }

  public PortalExtraInfo loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( PortalExtraInfoDbMap.MAP );
    // The name "id" must match the IdMapping name in PortalExtraInfoDbMap.MAP.
    query.addWhere( "id", id );
    return super.loadObject( query, con );
  }

  public PortalExtraInfo loadByCompositeId( Id moduleId, Id portalViewerId )
    throws KeyNotFoundException, PersistenceException
  {
    return loadByCompositeId( moduleId, portalViewerId, (Connection) null );
  }

  /**
   * Finds the single row for the module and viewer; throws KeyNotFoundException when there is
   * none.
   */
  public PortalExtraInfo loadByCompositeId( Id moduleId, Id portalViewerId, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( PortalExtraInfoDbMap.MAP );
    // The names "ModuleId" and "PortalViewerId" must match the mapping names in
    // PortalExtraInfoDbMap.MAP.
    query.addWhere( "ModuleId", moduleId );
    if ( null != portalViewerId && portalViewerId.isSet() )
    {
      query.addWhere( "PortalViewerId", portalViewerId );
    }
    else
    {
      // A null or unset viewer selects the module's own row, whose viewer column is null. It never
      // matches any viewer's row.
      query.addNullWhere( "PortalViewerId" );
    }
    return super.loadObject( query, con );
  }

  public PortalExtraInfo loadByCompositeId( Id moduleId, Id portalViewerId, String key )
    throws KeyNotFoundException, PersistenceException
  {
    return loadByCompositeId( moduleId, portalViewerId, key, null );
  }

  /**
   * The extra info of the module for the viewer, only if it holds a value under the key (any, for a
   * null key).
   */
  public PortalExtraInfo loadByCompositeId( Id moduleId, Id portalViewerId, String key, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    // A missing row already throws here. The key check below only runs for a row that exists.
    PortalExtraInfo info = loadByCompositeId( moduleId, portalViewerId, con );
    // getExtraInfo is not null for a loaded row, because the mapping turns an empty column into an
    // empty ExtraInfo.
    if ( null != key && !info.getExtraInfo().getKeys().contains( key ) )
    {
      throw new KeyNotFoundException( "No extra info " + key + " for module " + moduleId.toExternalString() );
    }
    return info;
  }
}
