/*
 * Builds the shared persistence map that binds BbLocale properties to columns of the locales
 * table. The static block fills MAP once, when the class is initialized, so any reader of MAP sees
 * every mapping below. Besides the enabled and default flags, it covers editability, text
 * direction, vendor details, a version and a base locale.
 */
package blackboard.platform.intl.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.plugin.impl.VersionMapping;

public class BbLocaleDbMap
{
  /**
   * Both this class and BbLocaleUpdateDbMap map BbLocale onto the same locales table, but this one
   * carries the full column set.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(BbLocale.class, "locales");

  static
  {
    // The pk1 key is given OUTPUT and NONE uses here, whereas the update map gives it INPUT for
    // both.
    MAP.addMapping(new IdMapping("id", BbLocale.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Locale", "locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Alias", "alias", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsCourseEnabled", "is_enabled_course", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsOrganizationEnabled", "is_enabled_organization", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsUserEnabled", "is_enabled_user", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "is_enabled", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsDefault", "is_default", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new BooleanMapping("IsEditable", "is_editable", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsLeftToRight", "is_left_to_right", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("BB_Version", "bb_version", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorId", "vendor_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorName", "vendor_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorURL", "vendor_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorDescription", "vendor_description", Use.INPUT, Use.INPUT, false));
    // One Version property is spread over four columns: major, minor, patch and build.
    MAP.addMapping(new VersionMapping("Version", "version_major", "version_minor", "version_patch", "version_build", Use.INPUT, Use.INPUT, false));

    MAP.addMapping(new StringMapping("BasedOnLocale", "based_on_locale", Use.INPUT, Use.INPUT, false));
  }
}
