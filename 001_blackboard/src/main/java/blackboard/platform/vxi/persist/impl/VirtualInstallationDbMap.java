package blackboard.platform.vxi.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.vxi.data.VirtualInstallation;

/**
 * Maps VirtualInstallation fields to columns of virtual_installation.
 */
public class VirtualInstallationDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(VirtualInstallation.class, "virtual_installation");

  static
  {
    // The first name of each mapping must equal the attribute key in VirtualInstallation; for
    // example, "bbUid" maps to bb_uid.
    MAP.addMapping(new IdMapping("id", VirtualInstallation.DATA_TYPE, "pk1", Mapping.Use.NONE, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("bbUid", "bb_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("dbHost", "db_host", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // is_remote fills the boolean isRemote attribute, which the constructor sets to false.
    MAP.addMapping(new BooleanMapping("isRemote", "is_remote", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
