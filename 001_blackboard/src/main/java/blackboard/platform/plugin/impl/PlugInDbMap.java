/*
 * Declares how PlugIn properties map to columns of the plugins table. MAP is filled once in the
 * static initialiser when the class loads, and PlugInDbLoaderImpl builds its queries from it. Most
 * properties are plain string, clob or boolean columns, written on both insert and update. Version
 * spans four columns, and status and deploy type are stored as single-letter codes.
 */
package blackboard.platform.plugin.impl;

import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;

public class PlugInDbMap {
  public static final DbObjectMap MAP = new DbBbObjectMap(PlugIn.class, "plugins");
  static {
    // Only the id mapping uses OUTPUT on insert and NONE on update; every other mapping here is
    // INPUT on both.
    MAP.addMapping(new IdMapping("id", PlugIn.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Handle", "handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorId", "vendor_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("VendorName", "vendor_name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("VendorURL", "vendor_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new ClobMapping("VendorDescription", "vendor_description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("DefaultLocale", "default_locale", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionConfig", "action_http_config", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("HttpActionRemove", "action_http_remove", Use.INPUT, Use.INPUT, false));
    // One property spread over four integer columns. VersionMapping reads a null column as
    // Version.UNDEFINED (-1), so a row with only major and minor gives a two-part version.
    MAP.addMapping(new VersionMapping("Version", "version_major", "version_minor", "version_patch", "version_build", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new ClobMapping("PermissionsString", "permissions", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("LegacyUi", "legacy_ui_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Hidden", "hidden_ind", Use.INPUT, Use.INPUT, false));
    // This is the Signed value that SignedPluginPermissionValidator consults before granting
    // "blackboard.*" permissions.
    MAP.addMapping(new BooleanMapping("Signed", "signed_ind", Use.INPUT, Use.INPUT, false));
    // Stored through the ListenerAvailability enum constants.
    MAP.addMapping(new JavaEnumMapping("Listener", "listener_flag", Use.INPUT, Use.INPUT, PlugIn.ListenerAvailability.values()));

    // Status mapping
    BbEnumMapping STATUS_MAPPING = new BbEnumMapping("Status", "available_flag", Use.INPUT, Use.INPUT, false);
    // Each status is stored in available_flag as one letter, with DEFAULT registered as the
    // fallback. The codes must stay distinct, or rows could no longer be told apart by status.
    STATUS_MAPPING.bind(PlugIn.Status.AVAILABLE, "Y");
    STATUS_MAPPING.bind(PlugIn.Status.UNAVAILABLE, "N");
    STATUS_MAPPING.bind(PlugIn.Status.INACTIVE, "I");
    STATUS_MAPPING.bind(PlugIn.Status.CORRUPT, "C");
    STATUS_MAPPING.setDefault(PlugIn.Status.DEFAULT);
    MAP.addMapping(STATUS_MAPPING);

    // Deployment type mapping
    BbEnumMapping DEPLOY_TYPE_MAPPING = new BbEnumMapping("DeployType", "deploy_type", Use.INPUT, Use.INPUT, false);
    // Deploy types use the same single-letter scheme in deploy_type, with DEFAULT as the fallback.
    DEPLOY_TYPE_MAPPING.bind(PlugIn.DeployType.JAVA_WEBAPP, "J");
    DEPLOY_TYPE_MAPPING.bind(PlugIn.DeployType.JAVA_EXT_WEBAPP, "X");
    DEPLOY_TYPE_MAPPING.bind(PlugIn.DeployType.NET_WEBAPP, "N");
    DEPLOY_TYPE_MAPPING.setDefault(PlugIn.DeployType.DEFAULT);
    MAP.addMapping(DEPLOY_TYPE_MAPPING);
  }
}
