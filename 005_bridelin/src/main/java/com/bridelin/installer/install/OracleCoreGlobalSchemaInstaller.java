/*
 * Builds the Oracle form of the global schema install statements on top of the shared installer.
 * populateHashtables first lets the parent fill its keyed maps, then adds Oracle seed rows,
 * removal statements and a sequence drop/create pair. Each map is fetched with a getter, changed
 * and written back with the matching setter. getLangInsertSql and addTimezone produce single
 * INSERT statements that use Oracle's TO_DATE for a fixed creation date. Map keys name each
 * statement, so putting a key again replaces its SQL.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;

import java.util.HashMap;

public class OracleCoreGlobalSchemaInstaller extends CoreGlobalSchemaInstaller {

  public OracleCoreGlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo) {
    super(p_dbInfo);
  }

  /**
   * Calls the parent first so that any Oracle entry stored under a key the parent also used
   * replaces the parent's statement, since HashMap.put keeps only the last value per key.
   */
  protected void populateHashtables() {
    super.populateHashtables();

    //Oracle specific
    HashMap<String, String> l_insertRows = getInsertRowsSql();

    // These are positional inserts, so the five values must follow the column order of
    // XY_ABILITIES. The N'...' literals are Oracle national character strings. Keys carry a
    // table-name prefix so they cannot clash with the principal or namespace keys below.
    l_insertRows.put("XY_ABILITIES/MANAGE_ROLES_ABILITY", "INSERT INTO XY_ABILITIES VALUES (2, N'ManageRoles', null, -1, N'XY_AB_2')");
    l_insertRows.put("XY_ABILITIES/MANAGE_ABILITIES_ABILITY", "INSERT INTO XY_ABILITIES VALUES (1, N'ManageAbilities', null, -1,  N'XY_AB_1')");
    l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS", "INSERT INTO XY_ABILITIES VALUES (3, N'XY_ABILITY_TO_RUN_REPORTS', null, -1, N'XY_AB_3' )");
    l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_RUN_REPORTS_ALL", "INSERT INTO XY_ABILITIES VALUES (4, N'XY_ABILITY_TO_RUN_REPORTS_ALL', null, -1, N'XY_AB_4' )");
    l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT", "INSERT INTO XY_ABILITIES VALUES (5, N'XY_ABILITY_TO_EXPORT', null, -1, N'XY_AB_5' )");
    l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_EXPORT_ALL", "INSERT INTO XY_ABILITIES VALUES (6, N'XY_ABILITY_TO_EXPORT_ALL', null, -1, N'XY_AB_6' )");
    l_insertRows.put("XY_ABILITIES/XY_ABILITY_TO_CREATE_WIKI", "INSERT INTO XY_ABILITIES VALUES (7, N'XY_ABILITY_TO_CREATE_WIKI', N'XY_ABILITY_TO_CREATE_WIKI_DESC', -1, N'XY_AB_7' )");

    // Each of the five built-in principals gets a lookup row and an alias row with the same
    // internal id and principal name, and every alias row uses PRINCIPAL_IMPL_ID 1. Changing an id
    // means changing both rows of its pair.
    l_insertRows.put("XY_PRINCIPAL_LOOKUPS_1",        "INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (1, N'ALL_PRINCIPALS@PUBLIC') ");
    l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_1", "INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (1, N'ALL_PRINCIPALS@PUBLIC', 1) ");

    l_insertRows.put("XY_PRINCIPAL_LOOKUPS_2",        "INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (2, N'NOBODY@PUBLIC') ");
    l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_2", "INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (2, N'NOBODY@PUBLIC', 1) ");

    l_insertRows.put("XY_PRINCIPAL_LOOKUPS_3",        "INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (3, N'AUTHENTICATED@PUBLIC') ");
    l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_3", "INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (3, N'AUTHENTICATED@PUBLIC', 1) ");

    l_insertRows.put("XY_PRINCIPAL_LOOKUPS_4",        "INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (4, N'OWNER@PUBLIC') ");
    l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_4", "INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (4, N'OWNER@PUBLIC', 1) ");

    l_insertRows.put("XY_PRINCIPAL_LOOKUPS_5",        "INSERT INTO XY_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (5, N'NO_USER@PUBLIC') ");
    l_insertRows.put("XY_PRINCIPAL_LOOKUP_ALIASES_5", "INSERT INTO XY_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID) VALUES (5, N'NO_USER@PUBLIC', 1) ");

    // Namespace ids are set in the SQL rather than drawn from a sequence: 0 for DAV: and distinct
    // negative values for the others.
    l_insertRows.put("XY_NAMESPACES_DAVID",                   "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (0, N'DAV:')");
    l_insertRows.put("XY_NAMESPACES_WFSID",                   "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (-1, N'http://www.bridelin.com/namespaces/StorageServer')");
    l_insertRows.put("XY_NAMESPACES_XML_SCHEMAID",            "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (-6, N'http://www.w3.org/2001/XMLSchema')");
    l_insertRows.put("XY_NAMESPACES_XML_SCHEMA_INSTANCEID",   "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (-7, N'http://www.w3.org/2001/XMLSchema-instance')");
    l_insertRows.put("XY_NAMESPACES_SOAP_ENCID",              "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (-5, N'http://schemas.xmlsoap.org/soap/encoding/')");
    l_insertRows.put("XY_NAMESPACES_WFS_ACLID",               "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (-3, N'http://www.bridelin.com/namespaces/StorageServer/acl/')");
    l_insertRows.put("XY_NAMESPACES_WEBUI_ID",                "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (-4, N'http://www.bridelin.com/namespaces/custom/')");
    // Writes the map back so the parent holds the additions whether or not the getter returned its
    // own map.
    setInsertRowsSql(l_insertRows);

    HashMap<String,String> l_dropOld = getDropOldSql();

    // Gathers a package, two sequences and two triggers into the drop-old map, each keyed by its
    // object type and name.
    l_dropOld.put("BRIDELIN_UTIL", "DROP PACKAGE BRIDELIN_UTIL");
    l_dropOld.put("SEQUENCE/V500_XYPRINCIPALSEQ", "DROP SEQUENCE V500_XYPRINCIPALSEQ");
    l_dropOld.put("SEQUENCE/REACTOR_AUDIT_TRAIL", "DROP SEQUENCE REACTOR_AUDITTRAIL_SEQUENCE");
    l_dropOld.put("TRIGGER/REACTOR_ACL_UPDATED", "DROP TRIGGER REACTOR_ACLUPDATED_TRIGGER");
    l_dropOld.put("TRIGGER/REACTOR_OPERANDVALUES_TRIGGER", "DROP TRIGGER REACTOR_OPERANDVALUES_TRIGGER");

    setDropOldSql(l_dropOld);


    HashMap<String,String> l_dropSequences = getDropSequencesSql();
    // The same key is used in the drop and create maps so the sequence has a matching pair of
    // statements.
    l_dropSequences.put("SEQUENCE/HIBERNATE_SEQUENCE", "DROP SEQUENCE HIBERNATE_SEQUENCE");
    setDropSequencesSql(l_dropSequences);

    HashMap<String,String> l_createSequences = getCreateSequencesSql();
    l_createSequences.put("SEQUENCE/HIBERNATE_SEQUENCE", "CREATE SEQUENCE HIBERNATE_SEQUENCE");
    setCreateSequencesSql(l_createSequences);

  }

  //Oracle specific
  protected String getLangInsertSql(String l_locale) {
    // The locale is placed inside a quoted literal as given; for example "en" yields VALUES ('en',
    // TO_DATE(...)).
    return "INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) VALUES ('" +
           l_locale + "',TO_DATE('2000-01-01', 'YYYY-MM-DD'))";
  }

  /**
   * Builds one XY_TIMEZONES insert and stores it under "XY_TIMEZONES/" plus the zone id, so adding
   * the same zone twice keeps only the later statement.
   */
  protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion) {

    String l_insertString = null;
    // Zones built into Java store only the flag 'Y' and the Java version; RAW_OFFSET and USES_DST
    // are left out of the column list.
    if (p_javaBuiltIn) {
      l_insertString =
          "INSERT INTO XY_TIMEZONES  (TIMEZONE_ID, CREATION_DATE,  JAVA_BUILT_IN, JAVA_VERSION) "
          + "VALUES ('" + p_timezone + "', "
          + "TO_DATE('2000-01-01', 'YYYY-MM-DD'), "
          + "'Y', '" + p_javaVersion + "')";
    } else {
      // Other zones also store the offset and the DST flag. The offset is inserted unquoted, so it
      // must be numeric text. For example zone "A/B", offset "-18000000" and DST false give VALUES
      // ('A/B', TO_DATE(...), -18000000, 'N', '<version>', 'N').
      l_insertString =
          "INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE,  RAW_OFFSET, JAVA_BUILT_IN, JAVA_VERSION,  USES_DST) "
          + "VALUES ('" + p_timezone + "', "
          + "TO_DATE('2000-01-01', 'YYYY-MM-DD'), "
          + p_rawOffset + ", 'N', '" + p_javaVersion + "', '" + (p_usesDST ? "Y" : "N") + "')";
    }

    // Fetches the shared insert map, adds one entry and sets it back, as populateHashtables does.
    HashMap<String, String> l_insertRows = getInsertRowsSql();
    l_insertRows.put("XY_TIMEZONES/"+p_timezone, l_insertString);
    setInsertRowsSql(l_insertRows);
  }

  static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/OracleCoreGlobalSchemaInstaller.java#9 $"); }
}
