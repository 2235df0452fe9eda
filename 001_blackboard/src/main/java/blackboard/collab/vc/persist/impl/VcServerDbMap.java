/*
 * Maps VcServer objects to the vc_server table through a single static map filled once when the
 * class loads; VcServerDbLoaderImpl builds every query from it, filtering on the IsOnline property
 * for online servers and ordering by id.
 */
package blackboard.collab.vc.persist.impl;

import blackboard.collab.vc.data.VcServer;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class VcServerDbMap
{

  public static final DbObjectMap MAP = new DbBbObjectMap(VcServer.class, "vc_server");

  static
  {
    MAP.addMapping(new IdMapping("id", VcServer.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Host", "host", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("TcpPort", "tcp_port", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("HttpPort", "http_port", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // The property name IsOnline must match the string VcServerDbLoaderImpl passes to addWhere, or
    // the online-server query breaks.
    MAP.addMapping(new BooleanMapping("IsOnline", "online_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSecure", "https_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }

}
