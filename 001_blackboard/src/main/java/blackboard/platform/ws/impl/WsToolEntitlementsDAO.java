package blackboard.platform.ws.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.ws.WsToolEntitlements;

/**
 * Reads and writes the entitlements of web service tools.
 */
public class WsToolEntitlementsDAO extends SimpleDAO<WsToolEntitlements>
{
  private static final WsToolEntitlementsDAO INSTANCE = new WsToolEntitlementsDAO();

  public static WsToolEntitlementsDAO get()
  {
    return INSTANCE;
  }

  public WsToolEntitlementsDAO()
  {
    super(WsToolEntitlements.class);
  }

  public DbObjectMap getMap()
  {
    // Columns and the table come from the @Table and @Column annotations on WsToolEntitlements.
    return AnnotationMappingFactory.getMap(WsToolEntitlements.class);
  }

  /**
   * Deletes the plug-in's entitlements of the given usage.
   */
  public void deleteAllForPlugin(Id pluginId, WsToolEntitlements.UsageType usage)
  {
    SimpleDeleteQuery q = new SimpleDeleteQuery(getMap());
    // Both conditions together select the rows: this plug-in's rows of this usage are deleted, and
    // its rows of the other usage stay.
    q.addWhere("pluginId", pluginId);
    q.addWhere("usage", usage);
    getDAOSupport().execute(q);
  }
}
