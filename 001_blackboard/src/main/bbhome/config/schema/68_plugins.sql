-- Objects that the plug-in installer (PackageInstaller) and the plug-in manager need and no other script holds
-- (PostgreSQL). Keys come from the sequence <table>_seq; yes/no values are stored as Y/N.

-- EntitlementDbMap: the entitlements that plug-ins define (type: Course, Personal, System).
CREATE SEQUENCE entitlement_seq;
CREATE TABLE entitlement (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  entitlement_uid VARCHAR(255) NOT NULL UNIQUE,
  label VARCHAR(255),
  type VARCHAR(20),
  plugins_pk1 INTEGER
);

-- WsToolEntitlementsDAO (WsToolEntitlements): the entitlements that a plug-in's web service tools require (usage_type:
-- Tool, Ticket); they go with the plug-in.
CREATE SEQUENCE ws_tool_entitlements_seq;
CREATE TABLE ws_tool_entitlements (
  pk1 INTEGER NOT NULL PRIMARY KEY,
  plugins_pk1 INTEGER NOT NULL REFERENCES plugins (pk1) ON DELETE CASCADE,
  entitlement_uid VARCHAR(255) NOT NULL,
  usage_type VARCHAR(20) NOT NULL
);

-- PlugInManager.setPlugInAvailable: sets a plug-in's status (PlugIn.Status field name: AVAILABLE, UNAVAILABLE,
-- INACTIVE, CORRUPT; stored as Y, N, I, C), makes its content handlers available with it (unavailable
-- otherwise) and gives its tools the initial course and organization enabled state (Y, D, N, O) where they
-- have none yet.
CREATE FUNCTION set_plugin_available(plugins_pk1 BIGINT, status VARCHAR, enabled_state VARCHAR) RETURNS VOID AS $$
BEGIN
  UPDATE plugins p SET available_flag = CASE status WHEN 'AVAILABLE' THEN 'Y' WHEN 'INACTIVE' THEN 'I'
                                                    WHEN 'CORRUPT' THEN 'C' ELSE 'N' END
   WHERE p.pk1 = set_plugin_available.plugins_pk1;
  UPDATE content_handlers h SET available_ind = CASE status WHEN 'AVAILABLE' THEN 'Y' ELSE 'N' END
   WHERE h.plugins_pk1 = set_plugin_available.plugins_pk1;
  UPDATE navigation_application a SET course_enabled_state = COALESCE(a.course_enabled_state, enabled_state),
                                      org_enabled_state = COALESCE(a.org_enabled_state, enabled_state)
   WHERE a.plugins_pk1 = set_plugin_available.plugins_pk1;
END;
$$ LANGUAGE plpgsql;
