package blackboard.persist.course.impl;

import blackboard.data.course.Cartridge;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Cartridge fields to columns of cartridge. The type column holds 'C' for cartridges and 'E'
 * for e-packs.
 */
public class CartridgeDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Cartridge.class, "cartridge");

  static
  {
    // pk1 is the key column; every other column uses INPUT on both sides.
    MAP.addMapping(new IdMapping("id", Cartridge.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Identifier", "identifier", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("PublisherName", "publisher_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("LicenseText", "license_text", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("RequestUrl", "request_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Secret", "secret", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("SerialNo", "serial_no", Use.INPUT, Use.INPUT, false));
    // The institution and organization ids are held as longs.
    MAP.addMapping(new LongMapping("InstId", "inst_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("OrgId", "org_id", Use.INPUT, Use.INPUT, false));
    BbEnumMapping type = new BbEnumMapping("Type", "type", Use.INPUT, Use.INPUT, false);
    // These codes are what the column holds. Changing them would leave existing rows unmatched.
    type.bind(Cartridge.Type.CARTRIDGE, "C");
    type.bind(Cartridge.Type.EPACK, "E");
    // DEFAULT is the fallback value this mapping is given.
    type.setDefault(Cartridge.Type.DEFAULT);
    MAP.addMapping(type);
  }
}
