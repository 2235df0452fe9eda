package blackboard.platform.vxi.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;

/**
 * Maps VirtualHost fields to columns of virtual_host.
 */
public class VirtualHostDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(VirtualHost.class, "virtual_host");

  static
  {
    MAP.addMapping(new IdMapping("id", VirtualHost.DATA_TYPE, "pk1", Mapping.Use.NONE, Mapping.Use.NONE, true));
    // The first name of each mapping must equal both the attribute key in VirtualHost and the name
    // the loaders pass to addWhere.
    MAP.addMapping(new StringMapping("hostname", "hostname", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // Typed with VirtualInstallation.DATA_TYPE, so the loaded ids refer to installations, not
    // hosts.
    MAP.addMapping(new IdMapping("virtualInstallationId", VirtualInstallation.DATA_TYPE, "virtual_installation_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
