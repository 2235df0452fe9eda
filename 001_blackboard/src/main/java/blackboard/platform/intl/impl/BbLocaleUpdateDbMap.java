/*
 * Builds a second, narrower map of BbLocale onto the locales table, holding only the key, locale
 * code, name, alias and the enabled and default flags. Columns such as editability, direction,
 * vendor, version and base locale are absent from this map.
 */
package blackboard.platform.intl.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.intl.BbLocale;

public class BbLocaleUpdateDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(BbLocale.class, "locales");

  static
  {
    // Unlike BbLocaleDbMap, pk1 is given INPUT for both uses here rather than OUTPUT and NONE.
    MAP.addMapping(new IdMapping("id", BbLocale.DATA_TYPE, "pk1", Use.INPUT, Use.INPUT, true));
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Alias", "alias", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsCourseEnabled", "is_enabled_course", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrganizationEnabled", "is_enabled_organization", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsUserEnabled", "is_enabled_user", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "is_enabled", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsDefault", "is_default", Use.INPUT, Use.INPUT, false));
  }
}
