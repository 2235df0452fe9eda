/*
 * Upgrades a docstore schema from 5.0 to 5.1 by listing the upgrade steps and supplying the SQL
 * routines behind the custom ones. getUpgradeSteps returns an ordered array in which
 * NullUpgradeStep entries fill the unused numbers from 0 to 31, table and index steps create the
 * new tables, and named UpgradeStep entries point to the public step methods below. Step 10
 * re-points file properties from one property definition to another. The group 23 steps copy
 * file-owned rows into the new generic tables, and the group 26 steps move per-user settings,
 * encoded in old property definition names, into principal-owned XY_PROPERTIES rows, mostly
 * through moveProperty. Long updates run over FILE_ID ranges of MOVE_SIZE and record progress in
 * RESTART_TABLE, so an interrupted run can resume.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DocstoreUpgrade;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.RenameTableUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG_PARAMS;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XY_PROPERTIES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Gives the DocstoreUpgrade superclass the step list, the restart table name and the version
 * numbers, and holds one public method per named step. Each step method takes the UpgradeContext
 * whose connections and statements its SQL runs on.
 */
public class DocstoreUpgradeFrom50To51 extends DocstoreUpgrade
  {

/*
 * Changes from D5.0 to D5.1
 */

  /**
   * Table that records completed steps so the upgrade can be restarted
   */
  protected final static String RESTART_TABLE = "V500_UPGRADE_RESTART";
  /**
   * Prefix given to renamed old tables
   */
  protected final static String VERSION_PREFIX = "V500_";

  /**
   * Package-private constructor; the announcer is passed to DocstoreUpgrade unchanged.
   */
  DocstoreUpgradeFrom50To51(ProgressAnnouncer p_announcer)
    {
    super(p_announcer);
    }

  public UpgradeStep[] getUpgradeSteps()
    {
    // The array places each table before its indexes and before the step that fills it. Several
    // entries can share a number and are told apart by their D5.1.n_m id. The second argument of
    // each UpgradeStep is the exact name of a public method below, so a renamed method needs its
    // string changed here too. The namespaces index is dropped before the rename, which frees the
    // XYF_PROP_NSPACE_U1 name for the index rebuilt at D5.1.23_12. The VERSION_PREFIX rename
    // leaves the V500_XYF_PROPERTY_NAMESPACES copy that D5.1.23_13 reads.
    final UpgradeStep[] l_steps =
      {
      new NullUpgradeStep(0), new NullUpgradeStep(1), new NullUpgradeStep(2),
      new NullUpgradeStep(3), new NullUpgradeStep(4), new NullUpgradeStep(5),
      new NullUpgradeStep(6), new NullUpgradeStep(7), new NullUpgradeStep(8),
      new NullUpgradeStep(9),
      new UpgradeStep(10, "stepMoveDirDocClassProperty", "UPGRADE_PROPERTY", "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY", "D5.1.10_0"),
      new NullUpgradeStep(11), new NullUpgradeStep(12), new NullUpgradeStep(13), new NullUpgradeStep(14),
      new NullUpgradeStep(15), new NullUpgradeStep(16), new NullUpgradeStep(17), new NullUpgradeStep(18),
      new NullUpgradeStep(19),
      new CreateTableUpgradeStep(20, XYF_ACTION_LOG.getInstance(), "D5.1.20_0"),
      new CreateIndexUpgradeStep(20, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_U1, "D5.1.20_1"),
      new CreateTableUpgradeStep(20, XYF_ACTION_LOG_PARAMS.getInstance(), "D5.1.20_2"),
      new CreateIndexUpgradeStep(20, XYF_ACTION_LOG_PARAMS.getInstance(), XYF_ACTION_LOG_PARAMS.XYF_LOG_PARAMS_U1, "D5.1.20_3"),
      new NullUpgradeStep(21), new NullUpgradeStep(22),
      new CreateTableUpgradeStep(23, XYF_PROPERTIES.getInstance(), "D5.1.23_0"),
      new CreateIndexUpgradeStep(23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_U1, "D5.1.23_1"),
      new CreateIndexUpgradeStep(23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_N1, "D5.1.23_2"),
      new CreateIndexUpgradeStep(23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_N2, "D5.1.23_3"),
      new CreateIndexUpgradeStep(23, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XYF_PROPS_N3, "D5.1.23_4"),
      new UpgradeStep(23, "stepPopulateXYF_PROPERTIES", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.23_5"),
      new CreateTableUpgradeStep(23, XYF_INDEXED_PROPERTIES.getInstance(), "D5.1.23_6"),
      new CreateIndexUpgradeStep(23, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.XYF_IDX_PROPS_U1, "D5.1.23_7"),
      new UpgradeStep(23, "stepPopulateXYF_INDEXED_PROPERTIES", "PROCESS_TABLE", "XYF_INDEXED_PROPERTIES", "D5.1.23_8"),
      new DropIndexUpgradeStep(23, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, "D5.1.23_9"),
      new RenameTableUpgradeStep(23, XYF_PROPERTY_NAMESPACES.getInstance(), "D5.1.23_10", VERSION_PREFIX),
      new CreateTableUpgradeStep(23, XYF_PROPERTY_NAMESPACES.getInstance(), "D5.1.23_11"),
      new CreateIndexUpgradeStep(23, XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1, "D5.1.23_12"),
      new UpgradeStep(23, "stepPopulateXYF_PROPERTY_NAMESPACES", "PROCESS_TABLE", "XYF_PROPERTY_NAMESPACES", "D5.1.23_13"),
      new NullUpgradeStep(24), new NullUpgradeStep(25),
      // The following must run after step D5.1.23_5 has populated XYF_PROPERTIES
      new UpgradeStep(26, "stepMoveBookmarks", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_0"),
      new UpgradeStep(26, "stepMoveReportName", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_1"),
      new UpgradeStep(26, "stepMoveReportValue", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_2"),
      new UpgradeStep(26, "stepMoveReportType", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_3"),
      new UpgradeStep(26, "stepMoveFileExpansion", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_4"),
      new UpgradeStep(26, "stepMoveDirectoryExpansion", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_5"),
      new UpgradeStep(26, "stepMoveSortOther", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_6"),
      new UpgradeStep(26, "stepMoveSortPropNamespace", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_8"),
      new UpgradeStep(26, "stepMoveSortPropName", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_7"),
      new UpgradeStep(26, "stepMoveSortOrder", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_9"),
      new UpgradeStep(26, "stepMoveNavExpansion", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_10"),
      new UpgradeStep(26, "stepMoveBookmarkedSearches", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_11"),
      new UpgradeStep(26, "stepMoveLastSearch", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_12"),
      new UpgradeStep(26, "stepMoveRecordEmailServer", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_13"),
      new UpgradeStep(26, "stepMoveRecordEmailPass", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_14"),
      new UpgradeStep(26, "stepMoveRecordEmailFolder", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_15"),
      new UpgradeStep(26, "stepMoveRecordEmailDelete", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_16"),
      new UpgradeStep(26, "stepMoveUserSelectedColumn", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_17"),
      new UpgradeStep(26, "stepMoveSort", "PROCESS_TABLE", "XYF_PROPERTIES", "D5.1.26_18"),
      new NullUpgradeStep(27), new NullUpgradeStep(28), new NullUpgradeStep(29), new NullUpgradeStep(30), new NullUpgradeStep(31)
      };
    return l_steps;
    }

  /**
   * The same RESTART_TABLE constant is also passed directly to the batch bookkeeping in
   * stepMoveDirDocClassProperty and to the batchUpdate calls.
   */
  public String getRestartTableName()
    {
    return RESTART_TABLE;
    }

  /**
   * Return the major version number.
   */
  public int getUpgradeMajorVersion()
    {
    return 5;
    }

  /**
   * Return the minor version number.
   */
  public int getUpgradeMinorVersion()
    {
    return 1;
    }

  /**
   * Re-points file property values from the XY_DOCUMENT_CLASS_PROPERTY definition to the
   * XY_ALLOWED_DOCUMENT_CLASS_PROPERTY definition of the same namespace, limited to files whose
   * FILE_TYPE_CODE is 'D'. Definition ids are first collected per namespace. Then, for each
   * namespace, the UPDATE runs over FILE_ID ranges and each finished range is recorded. A
   * namespace that has only the allowed definition is left alone, and one that has only the old
   * definition aborts the step.
   */
  public void stepMoveDirDocClassProperty(UpgradeContext p_context) throws SQLException, InstallModelException {
    //get the ids of the two property definitions for each namespace
    String l_selectSql = "SELECT PROPERTY_NAME, ID, NAMESPACE_ID FROM XY_PROPERTY_DEFINITIONS " +
    "WHERE PROPERTY_NAME = ? OR PROPERTY_NAME = ? ";
    // The definitions are read through the Bridelin database statement, while the later update
    // goes through a primary database statement.
    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_selectSql);
    setUTF8String(l_stmt, 1, "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY");
    setUTF8String(l_stmt, 2, "XY_DOCUMENT_CLASS_PROPERTY");
    ResultSet l_rset = l_stmt.executeQuery();
    HashMap l_fromMap = new HashMap(); //move from here
    HashMap l_toMap = new HashMap();  //move to here

    String l_propName = null;
    int l_propDefID = 0;
    int l_namespaceID = 0;

    while(l_rset.next()) {

      l_propName = l_rset.getString(1);
      l_propDefID = l_rset.getInt(2);
      l_namespaceID = l_rset.getInt(3);

      if(l_propName.equals("XY_DOCUMENT_CLASS_PROPERTY")) {
        // Keyed by namespace id; if a namespace returned two rows with the same name, the later
        // put replaces the earlier id.
        l_fromMap.put(new Integer(l_namespaceID), new Integer(l_propDefID));
      } else if(l_propName.equals("XY_ALLOWED_DOCUMENT_CLASS_PROPERTY")) {
        l_toMap.put(new Integer(l_namespaceID), new Integer(l_propDefID));
      }
    }
    l_rset.close();
    l_stmt.close();

    int l_from = 0;
    int l_to = 0;

    // Only namespaces that have the old definition drive this loop; entries found only in l_toMap
    // are never visited.
    Iterator l_fromIt = l_fromMap.keySet().iterator();
    while(l_fromIt.hasNext()) {
      Integer l_key = (Integer)l_fromIt.next();
      Integer l_from2 = (Integer)l_fromMap.get(l_key);
      Integer l_to2 = (Integer)l_toMap.get(l_key);

      // Throwing here stops the step before this namespace is updated, but namespaces handled
      // earlier in the HashMap's iteration order have already been changed.
      if(l_to2 == null)
        throw new InstallModelException("UPGRADE", "No matching to propertydefinition found.");

      l_from = l_from2.intValue();
      l_to = l_to2.intValue();

      // The range and count cover all of XYF_FILES, not only type 'D' files, and are re-read for
      // every namespace.
      final String l_maxMin = "SELECT MIN(FILE_ID), MAX(FILE_ID), COUNT(FILE_ID) FROM XYF_FILES ";
      l_rset = p_context.getStatement().executeQuery(l_maxMin);
      int l_min = 0;
      int l_max = 0;
      int l_total = 0;

      // An aggregate query returns one row even on an empty table. MIN and MAX are then SQL NULL,
      // which getInt reads as 0, and the count of 0 skips the batches.
      if(l_rset.next())
        {
        l_min = l_rset.getInt(1);
        l_max = l_rset.getInt(2);
        l_total = l_rset.getInt(3);
        }

      if(l_total > 0)
        {
        final String l_updateSql = "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_DEFINITION_ID = ? WHERE PROPERTY_DEFINITION_ID = ? AND FILE_ID IN (SELECT FILE_ID FROM XYF_FILES WHERE FILE_TYPE_CODE = 'D' AND (FILE_ID > ? AND FILE_ID < ?)) ";
        l_stmt = p_context.getPrimaryDbPreparedStatement(l_updateSql);

        // Both bounds are exclusive in the SQL, so starting at min minus one includes the smallest
        // FILE_ID. With min 1 and MOVE_SIZE 50000, the first batch is 0 < FILE_ID < 50000, which
        // covers ids 1 to 49999.
        int l_greater = l_min - 1;
        int l_less = l_greater + MOVE_SIZE;

        // update in batches of file ids, skipping batches already recorded as done
        while (l_greater <= l_max)
          {
          // The batch id embeds the target definition id, the range and the total, so it differs
          // per namespace and per batch. If the file count changes between runs, the ids change
          // and finished ranges run again. Those reruns find no rows still carrying the old
          // definition id.
          String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_total + ")";
          String l_stepID = "Property " + l_to + " batch" + l_rangeMsg;
          // The batch id is recorded with setStep only after executeUpdate returns, so a failure
          // in the middle of a batch leaves that batch to be redone.
          if(!isStep(RESTART_TABLE, l_stepID, p_context.getPrimaryDbConnection()))
            {
            // The parameters follow the SQL: new definition id, old definition id, lower bound,
            // upper bound.
            l_stmt.setInt(1, l_to);
            l_stmt.setInt(2, l_from);
            l_stmt.setInt(3, l_greater);
            l_stmt.setInt(4, l_less);
            l_stmt.executeUpdate();

            setStep(RESTART_TABLE, l_stepID, p_context.getPrimaryDbConnection(), "BATCHED_UPDATE",
                    new String[]
                    {
                    "XYF_FILE_PROPERTIES" + " " + l_rangeMsg}
                  );
            }
          // The next lower bound is the old upper bound minus one, so the id equal to the old
          // upper bound, excluded above, falls into the next batch. In the example the second
          // batch is 49999 < FILE_ID < 99999. The loop ends once the lower bound passes max.
          l_greater = l_less - 1;
          l_less = l_greater + MOVE_SIZE;
          }
        }
      l_rset.close();
      l_stmt.close();

    }
  }


  /**
   * Copies every XYF_FILE_PROPERTIES row into XYF_PROPERTIES with owner type 0 and the FILE_ID as
   * owner id. The open WHERE 1=1 lets AND conditions be joined on. batchUpdate is given the
   * FILE_ID column, MOVE_SIZE, the restart table and this step's id, D5.1.23_5.
   */
  public void stepPopulateXYF_PROPERTIES(UpgradeContext p_context)
    throws InstallModelException {
    final String l_update = "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY) SELECT 0, FILE_ID,  VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY FROM XYF_FILE_PROPERTIES WHERE 1=1";

    batchUpdate(p_context, l_update, XYF_FILE_PROPERTIES.getInstance(), RESTART_TABLE, "D5.1.23_5", MOVE_SIZE,
                XYF_FILE_PROPERTIES.FILE_ID);
    }

  /**
   * Follows the same pattern for the indexed-property columns. Each XYF_FILE_INDEXED_PROPS row
   * becomes an XYF_INDEXED_PROPERTIES row with owner type 0 and FILE_ID as owner, batched by
   * FILE_ID under step id D5.1.23_8.
   */
  public void stepPopulateXYF_INDEXED_PROPERTIES(UpgradeContext p_context)
    throws InstallModelException {
    final String l_update =
      "INSERT INTO XYF_INDEXED_PROPERTIES (PROPERTY_OWNER_TYPE, "
      + "PROPERTY_OWNER_ID, VERSION_NUMBER, STRING1, STRING2, STRING3, STRING4, "
      + "STRING5, LONG1, LONG2, LONG3, LONG4, LONG5, TIMESTAMP1, TIMESTAMP2, "
      + "TIMESTAMP3, TIMESTAMP4, TIMESTAMP5, DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, "
      + "DISPLAY5) SELECT 0, FILE_ID,  VERSION_NUMBER, STRING1, STRING2, STRING3, STRING4, STRING5, "
      + "LONG1, LONG2, LONG3, LONG4, LONG5, TIMESTAMP1, TIMESTAMP2, TIMESTAMP3, "
      + "TIMESTAMP4, TIMESTAMP5, DISPLAY1, DISPLAY2, DISPLAY3, DISPLAY4, DISPLAY5 "
      + "FROM XYF_FILE_INDEXED_PROPS WHERE 1=1 ";

    batchUpdate(p_context, l_update, XYF_FILE_INDEXED_PROPS.getInstance(), RESTART_TABLE, "D5.1.23_8", MOVE_SIZE,
                XYF_FILE_INDEXED_PROPS.FILE_ID);
    }

  /**
   * Fills the recreated XYF_PROPERTY_NAMESPACES from the V500_ copy with one unbatched INSERT ...
   * SELECT. It therefore depends on the rename at D5.1.23_10 and the new table from D5.1.23_11.
   */
  public void stepPopulateXYF_PROPERTY_NAMESPACES(UpgradeContext p_context)
    throws SQLException {
    final String l_sql = "INSERT INTO XYF_PROPERTY_NAMESPACES (PROPERTY_OWNER_TYPE, " +
                         "PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, NAMESPACE_ID) SELECT " +
                         "0, FILE_ID,  PROPERTY_DEFINITION_ID, NAMESPACE_ID FROM " +
                         "V500_XYF_PROPERTY_NAMESPACES ";

    p_context.getStatement().execute(l_sql);
    }

  /**
   * Bookmarks is the only move that passes true, which splits each old value on whitespace into
   * one value per token. Like the three report moves, it keeps namespace -1 for the new
   * definition.
   */
  public void stepMoveBookmarks(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-1, "Bookmarks",
                 -1, "sharefroms", true,
                 p_newContext);
  }

  public void stepMoveReportName(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-1,
                 "ReportPropertyName", -1,
                 "report_property_name", false, p_newContext);
  }

  public void stepMoveReportType(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-1,
                 "ReportPropertyType", -1,
                 "report_property_type", false, p_newContext);
  }

  public void stepMoveReportValue(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-1,
                 "ReportPropertyValue", -1,
                 "report_property_value", false, p_newContext);
  }

  /**
   * From here on the new definitions are looked up in namespace -4, while the old ones are still
   * looked up in -1. Each old definition name is a prefix followed by a principal id.
   */
  public void stepMoveFileExpansion(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "FileInfoExpansion", -1,
                 "fileInfoExpansion", false, p_newContext);
  }

  public void stepMoveDirectoryExpansion(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "DirectoryInfoExpansion", -1,
                 "directoryInfoExpansion", false, p_newContext);
  }

  /**
   * This step is the last group 26 entry. Its prefix "sort" also begins the sortpropertyname,
   * sortpropertynamespace, sortorder and sortonotherprop names, whose earlier steps have already
   * deleted their values. Run before them, it would copy those values under a principal id built
   * from the wrong suffix.
   */
  public void stepMoveSort(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "Sort", -1,
                 "sort", false, p_newContext);
  }

  public void stepMoveSortPropName(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "SortPropertyName", -1,
                 "sortpropertyname", false, p_newContext);
  }

  public void stepMoveSortPropNamespace(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "SortPropertyNamespace", -1,
                 "sortpropertynamespace", false, p_newContext);
  }

  public void stepMoveSortOrder(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "SortOrder", -1,
                 "sortorder", false, p_newContext);
  }

  public void stepMoveSortOther(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "SortOnOtherProperty", -1,
                 "sortonotherprop", false, p_newContext);
  }

  public void stepMoveNavExpansion(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "NavigationExpansion", -1,
                 "NavigationExpansion", false, p_newContext);
  }


  /**
   * Moves saved searches stored as per-user property definitions into the
   * SavedSearches property of each user.
   */
  public void stepMoveBookmarkedSearches(UpgradeContext p_newContext) throws
      Exception {
    // Old definition names are this prefix followed either by a principal id, "::" and a
    // hex-encoded search name, or by a principal id and the hex name with no delimiter.
    String l_bookmark_prefix = "xy_search_";
    // Ordering by name groups together definitions that share the same leading text, which the
    // per-principal position counter below depends on.
    final String l_sql =
        "SELECT ID, PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? "
        + "AND PROPERTY_NAME LIKE ? " + getEscapeString() + " ORDER BY PROPERTY_NAME";
    int l_newPropertyDef = -1;
    ResultSet l_rset = null;
    PreparedStatement l_stmt = null;
    try {
      l_stmt = p_newContext.getBridelinDbPreparedStatement(l_sql);
      l_stmt.setInt(1, -4);
      l_stmt.setString(2, "SavedSearches");
      l_rset = l_stmt.executeQuery();
      // If SavedSearches is missing from namespace -4, next() returns false and getInt throws
      // SQLException, which ends the step before any change.
      l_rset.next();
      l_newPropertyDef = l_rset.getInt(1);
      l_rset.close();
      l_rset = null;
      // The same statement is reused with namespace -1 and the escaped prefix plus %, so only
      // names starting with xy_search_ match.
      l_stmt.setInt(1, -1);
      l_stmt.setString(2,
                      escapeStandardLikeString(l_bookmark_prefix)
                      + "%");
      String l_lastPrincipalID = "";
      l_rset = l_stmt.executeQuery();
      int l_valuePosition = 0;
      while (l_rset.next()) {
        int l_oldPropDefID = l_rset.getInt(1);
        String l_oldPropDef = l_rset.getString(2);
        PreparedStatement l_stmt2 = null;
        ResultSet l_rset2 = null;
        try {
          String l_sql2 =
            "SELECT XP.STRING_VALUE, XP.PROPERTY_OWNER_ID FROM XYF_PROPERTIES XP " +
            "WHERE XP.PROPERTY_DEFINITION_ID = ?";
          l_stmt2 = p_newContext.getPrimaryDbPreparedStatement(l_sql2);
          l_stmt2.setInt(1, l_oldPropDefID);
          l_rset2 = l_stmt2.executeQuery();

          // Only the first value row of each old definition is read; any further rows are still
          // removed by the delete below.
          if (l_rset2.next()) {
            String l_value = l_rset2.getString(1);
            String l_name = null;
            String l_principalID = "";

            /**
             * Name was encoded as hex bytes so must decode, then turn into UTF8
             */
            int l_delimiter = l_oldPropDef.indexOf("::");
            // Without "::" the principal cannot be split off the name. Instead, the owner id of
            // the value row is used as a FILE_ID, its FULL_PATH is read, and principals whose
            // IDG_USERS.HOME_DIRECTORY equals that path become candidates.
            if (l_delimiter == -1) {
              // no delimiter: find the owner through the home directory
              String l_sqlurl = "SELECT FULL_PATH FROM XYF_URLS WHERE FILE_ID = ?";
              PreparedStatement l_stmturl = p_newContext.getPrimaryDbPreparedStatement(l_sqlurl);
              l_stmturl.setInt(1, l_rset2.getInt(2));
              ResultSet l_rseturl = l_stmturl.executeQuery();
              if (l_rseturl.next()) {
                // home to lookup id
                String l_home_directory = l_rseturl.getString(1);
                String l_sql2half =
                  "SELECT XPL.PRINCIPAL_ID FROM IDG_USERS IDU, XY_PRINCIPAL_LOOKUPS XPL "
                  + "WHERE IDU.PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID "
                  + "AND IDU.HOME_DIRECTORY = ?";
                PreparedStatement l_stmt2half = p_newContext.
                    getBridelinDbPreparedStatement(l_sql2half);
                setUTF8String(l_stmt2half, 1, l_home_directory);
                ResultSet l_rset2half = l_stmt2half.executeQuery();
                while (l_rset2half.next()) {
                  l_principalID = l_rset2half.getString(1);
                  // get prefix
                  String l_oldPrefixNoDelim
                      = l_bookmark_prefix + l_principalID;
                  String l_oldPrefixEscaped = l_bookmark_prefix +
                      Xml.escapeStringForXmlElementName(l_principalID);
                  // A candidate matches when the name starts with the prefix plus the candidate's
                  // raw id or its XML-escaped id, and the rest is the hex name. The first match
                  // wins. With no match l_name stays null and nothing is inserted, although the
                  // old values are still deleted.
                  if (l_oldPropDef.startsWith(l_oldPrefixNoDelim)) {
                    String l_hexName =
                        l_oldPropDef.substring(l_oldPrefixNoDelim.length());
                    l_name = new String(hexToBytes(l_hexName), "UTF8");
                    break;
                  }
                  else if (l_oldPropDef.startsWith(l_oldPrefixEscaped)) {
                    String l_hexName =
                        l_oldPropDef.substring(l_oldPrefixEscaped.length());
                    l_name = new String(hexToBytes(l_hexName), "UTF8");
                    break;
                  }
                }
                l_rset2half.close();
                l_stmt2half.close();
              }
              l_rseturl.close();
              l_stmturl.close();
            }
            else {
              // With the delimiter, the principal id is the text between the prefix and "::", and
              // the hex name is everything after it. For example, xy_search_u42::<hex> yields
              // principal u42.
              l_principalID = l_oldPropDef.
                  substring(l_bookmark_prefix.length(), l_delimiter);
              String l_hexName =
                  l_oldPropDef.substring(l_delimiter + "::".length());
              l_name = new String(hexToBytes(l_hexName), "UTF8");
            }

            if (l_name != null) {
              // append the search name to the value
              l_value = l_value + ("[" + InstallerUtil.
                                   string2HttpSafe(l_name)
                                   + "]");
              // Positions count from 0 per principal. A change of principal from the previous
              // insert resets the counter and each insert advances it, so three searches of one
              // principal get 0, 1 and 2.
              if (!l_principalID.equals(l_lastPrincipalID))
                l_valuePosition = 0;
              // The insert reads INTERNAL_PRINCIPAL_ID from XY_PRINCIPAL_LOOKUPS, so an unknown
              // principal inserts nothing. The NOT EXISTS guard skips a position that is already
              // filled, so repeating the insert adds no duplicate.
              String l_sql3 =
                "INSERT INTO XY_PROPERTIES (PROPERTY_OWNER_TYPE, "
                + "PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, "
                + "VALUE_POSITION, STRING_VALUE) SELECT 1, INTERNAL_PRINCIPAL_ID, -1, "
                + getIntBindInSelect() + ", "
                + getIntBindInSelect() + ", "
                + getStringBindInSelect(XY_PROPERTIES.STRING_VALUE, p_newContext) +
                " FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? AND NOT EXISTS "
                + "(SELECT -1 FROM XY_PROPERTIES XP, XY_PRINCIPAL_LOOKUPS XPL "
                + "WHERE XP.PROPERTY_OWNER_TYPE = 1 AND "
                + "XP.PROPERTY_OWNER_ID = XPL.INTERNAL_PRINCIPAL_ID AND XP.VERSION_NUMBER = -1 "
                + "AND XP.PROPERTY_DEFINITION_ID = ? AND XP.VALUE_POSITION = ? "
                + "AND XPL.PRINCIPAL_ID = ?)";
              PreparedStatement l_stmt3 = p_newContext.
                  getBridelinDbPreparedStatement(l_sql3);
              // Binds 1 to 3 supply the new definition, the position and the value, and bind 4
              // selects the principal. Binds 5 to 7 repeat the definition, position and principal
              // inside NOT EXISTS.
              l_stmt3.setInt(1, l_newPropertyDef);
              l_stmt3.setInt(2, l_valuePosition);
              l_stmt3.setString(3, l_value);
              l_stmt3.setString(4, l_principalID);
              l_stmt3.setInt(5, l_newPropertyDef);
              l_stmt3.setInt(6, l_valuePosition);
              l_stmt3.setString(7, l_principalID);
              l_stmt3.execute();
              l_stmt3.close();
              l_lastPrincipalID = l_principalID;
              ++l_valuePosition;
            }
          }
          l_rset2.close();
          l_rset2 = null;
          l_stmt2.close();
          // The old values are deleted whether or not a name was decoded for this definition.
          String l_sql4 =
              "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ?";
          PreparedStatement l_stmt4 = p_newContext.
              getPrimaryDbPreparedStatement(l_sql4);
          l_stmt4.setInt(1, l_oldPropDefID);
          l_stmt4.execute();
          l_stmt4.close();
        }
        finally {
          if (l_rset2 != null) {
            l_rset2.close();
            l_rset2 = null;
          }
          if (l_stmt2 != null)
            l_stmt2.close();
        }
      }
      // The commit covers only the Bridelin database connection; the deletes go through the primary
      // database statements.
      p_newContext.getBridelinDbConnection().commit();
    }
    finally {
      if (l_rset != null) {
        l_rset.close();
        l_rset = null;
      }
      if (l_stmt != null)
        l_stmt.close();
    }
  }

  public void stepMoveLastSearch(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "LastSearch", -1,
                 "lastsearch", false, p_newContext);
  }

  public void stepMoveRecordEmailServer(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "RecordsEmailServer", -1,
                 "recordsEmailServer", false, p_newContext);
  }

  public void stepMoveRecordEmailPass(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "RecordsEmailPassword", -1,
                 "recordsEmailPassword", false, p_newContext);
  }

  public void stepMoveRecordEmailFolder(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "RecordsEmailFolder", -1,
                 "recordsEmailFolder", false, p_newContext);
  }

  public void stepMoveRecordEmailDelete(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "RecordsEmailDelete", -1,
                 "recordEmailDelete", false, p_newContext);
  }

  public void stepMoveUserSelectedColumn(UpgradeContext p_newContext) throws
      SQLException {
    moveProperty(-4,
                 "UserSelectedColumns", -1,
                 "userSelectedColumns", false, p_newContext);
  }

  /**
   * Copies the values of all property definitions whose names start with the
   * old prefix from XYF_PROPERTIES into the new property definition of the
   * matching principal in XY_PROPERTIES, then deletes the old values.
   * For bookmarks each whitespace-separated token becomes its own value.
   */
  protected void moveProperty(int p_newNamespace, String p_newName,
                              int p_oldNamespace, String p_oldNamePrefix,
                              boolean p_isBookmarks, UpgradeContext p_context) throws
      SQLException {
    // The query is used twice: first as an exact lookup of the new name, then as a prefix search
    // with % appended. Both runs use LIKE, so both strings go through escapeStandardLikeString.
    final String l_sql =
        "SELECT ID, PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? "
        + "AND PROPERTY_NAME LIKE ? " + getEscapeString();

    int l_newPropertyDef = -1;

    ResultSet l_rset = null;
    PreparedStatement l_stmt = null;

    try {
      l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
      l_stmt.setInt(1, p_newNamespace);
      l_stmt.setString(2, escapeStandardLikeString(p_newName));

      l_rset = l_stmt.executeQuery();
      // A missing new definition makes next() return false and getInt throw SQLException before
      // anything is moved.
      l_rset.next();
      l_newPropertyDef = l_rset.getInt(1);

      l_rset.close();
      l_rset = null;
      // Old definitions are matched by prefix in p_oldNamespace; for example, the prefix
      // lastsearch matches lastsearchu42.
      l_stmt.setInt(1, p_oldNamespace);
      l_stmt.setString(2, escapeStandardLikeString(p_oldNamePrefix) + "%");

      l_rset = l_stmt.executeQuery();

      while(l_rset.next())
        {
        int l_oldPropDefID = l_rset.getInt(1);
        String l_oldPropDef = l_rset.getString(2);
        PreparedStatement l_stmt2 = null;
        ResultSet l_rset2 = null;
        PreparedStatement l_stmt3 = null;
        PreparedStatement l_stmt4 = null;
        try {

          String l_sql2 = "SELECT XP.VALUE_POSITION, XP.STRING_VALUE FROM XYF_PROPERTIES XP " +
                          "WHERE XP.PROPERTY_DEFINITION_ID = ?";
          l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_sql2);
          l_stmt2.setInt(1, l_oldPropDefID);

          l_rset2 = l_stmt2.executeQuery();

          while(l_rset2.next())
            {
            int l_valuePosition = l_rset2.getInt(1);
            String l_value = l_rset2.getString(2);

            // Null values are skipped, but the delete below still removes them.
            if(l_value != null)
              {
              // The principal id is the part of the definition name after the unescaped prefix;
              // for lastsearchu42 with prefix lastsearch it is u42.
              String l_principalID = l_oldPropDef.substring(p_oldNamePrefix.length());
              // Inserted rows are principal-owned, with owner type 1 and VERSION_NUMBER -1.
              // Principals absent from XY_PRINCIPAL_LOOKUPS yield no row. The NOT EXISTS clause
              // inserts nothing for a position that is already present, so a repeated run adds no
              // duplicates.
              String l_sql3 = "INSERT INTO XY_PROPERTIES (PROPERTY_OWNER_TYPE, "
                              + "PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, "
                              + "VALUE_POSITION, STRING_VALUE) SELECT 1, INTERNAL_PRINCIPAL_ID, -1, "
                              + getIntBindInSelect() + ", " + getIntBindInSelect() + ", " +
                              getStringBindInSelect(XY_PROPERTIES.STRING_VALUE, p_context) +
                              " FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? AND NOT EXISTS "
                              + "(SELECT -1 FROM XY_PROPERTIES XP, XY_PRINCIPAL_LOOKUPS XPL "
                              + "WHERE XP.PROPERTY_OWNER_TYPE = 1 AND "
                              + "XP.PROPERTY_OWNER_ID = XPL.INTERNAL_PRINCIPAL_ID AND XP.VERSION_NUMBER = -1 "
                              + "AND XP.PROPERTY_DEFINITION_ID = ? AND XP.VALUE_POSITION = ? "
                              + "AND XPL.PRINCIPAL_ID = ?)";
              l_stmt3 = p_context.getBridelinDbPreparedStatement(l_sql3);

              // Bookmark values are split on whitespace and each token gets position i counted
              // from 0, so "a b c" puts a at 0, b at 1 and c at 2. If an old definition has
              // several value rows, each row restarts at 0, and the NOT EXISTS guard keeps only
              // the first token seen at each position.
              if(p_isBookmarks)
                {
                StringTokenizer l_tokens = new StringTokenizer(l_value);
                int l_tokenCount = l_tokens.countTokens();

                for(int i = 0; i < l_tokenCount; i++)
                  {
                  String l_token = l_tokens.nextToken();

                  l_stmt3.setInt(1, l_newPropertyDef);
                  l_stmt3.setInt(2, i); // use position instead of XYF_PROPERTIES.VALUE_POSITION
                  l_stmt3.setString(3, l_token);
                  l_stmt3.setString(4, l_principalID);
                  l_stmt3.setInt(5, l_newPropertyDef);
                  l_stmt3.setInt(6, i); // use position instead of XYF_PROPERTIES.VALUE_POSITION
                  l_stmt3.setString(7, l_principalID);

                  l_stmt3.execute();
                  }
                }
              else
                {
                // Other properties keep their old VALUE_POSITION.
                l_stmt3.setInt(1, l_newPropertyDef);
                l_stmt3.setInt(2, l_valuePosition);
                l_stmt3.setString(3, l_value);
                l_stmt3.setString(4, l_principalID);
                l_stmt3.setInt(5, l_newPropertyDef);
                l_stmt3.setInt(6, l_valuePosition);
                l_stmt3.setString(7, l_principalID);

                l_stmt3.execute();
                }
              // The insert statement is prepared once per value row. Nulling it after the close
              // keeps the finally block from closing it a second time.
              l_stmt3.close();
              l_stmt3 = null;
              }
            }
          l_rset2.close();
          l_rset2 = null;
          l_stmt2.close();
          l_stmt2 = null;

          //after copying to new table, remove from old table
          String l_sql4 = "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ?";
          // Deleting right after each definition is copied means a rerun finds no values left for
          // definitions already done.
          l_stmt4 = p_context.getPrimaryDbPreparedStatement(l_sql4);
          l_stmt4.setInt(1, l_oldPropDefID);

          l_stmt4.execute();
          l_stmt4.close();
          l_stmt4 = null;
        }
        finally
          {
          // Cleanup for an exception part-way through: anything not yet closed and nulled on the
          // normal path is closed here.
          if(l_rset2 != null)
            {
            l_rset2.close();
            l_rset2 = null;
            }
          if(l_stmt2 != null)
            {
            l_stmt2.close();
            l_stmt2 = null;
            }
          if(l_stmt3 != null)
            {
            l_stmt3.close();
            l_stmt3 = null;
            }
          if(l_stmt4 != null)
            {
            l_stmt4.close();
            l_stmt4 = null;
            }
          }
        }
      // A single commit on the Bridelin connection follows the loop over all matched old
      // definitions.
      p_context.getBridelinDbConnection().commit();
      }
    finally
      {
      if(l_rset != null)
        {
        l_rset.close();
        l_rset = null;
        }
      if(l_stmt != null)
        {
        l_stmt.close();
        l_stmt = null;
        }
      }
    }

  /**
   * Returns a plain placeholder for an int bound in the SELECT list of the INSERT ... SELECT;
   * being protected, it can be overridden to return other text.
   */
  protected String getIntBindInSelect()
    {
    return "?";
    }

  /**
   * The string counterpart of getIntBindInSelect; p_col and p_context are not used here.
   */
  protected String getStringBindInSelect(Column p_col, UpgradeContext p_context)
    {
    return "?";
    }

  /**
   * Text appended after each LIKE pattern; it is empty here and can be overridden.
   */
  protected String getEscapeString()
    {
    return "";
    }

  /**
   * Binds the two definition names and the home directory for queries on the Bridelin database;
   * here it is a plain setString.
   */
  protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex,
                               String p_String) throws SQLException
    {
    p_stmt.setString(p_parameterIndex, p_String);
    }

  /**
   * Puts a backslash before %, _ and backslash so they match literally in LIKE. For example,
   * report_property_name becomes report\_property\_name, leaving a trailing % added by the caller
   * as the only wildcard.
   */
  protected static String escapeStandardLikeString(String p_string)
    {
    char[] l_chars = p_string.toCharArray();
    StringBuffer l_return = new StringBuffer();

    for (int i = 0; i < l_chars.length; i++)
      {
      if (l_chars[i] == '%')
        {
        l_return.append("\\%");
        }
      else if (l_chars[i] == '_')
        {
        l_return.append("\\_");
        }
      else if (l_chars[i] == '\\')
        {
        l_return.append("\\\\");
        }
      else
        l_return.append(l_chars[i]);
      }

    return l_return.toString();
    }

  /**
   * Width of each FILE_ID range in the batched updates and the batchUpdate copies; the field is
   * static but not final.
   */
  protected static int MOVE_SIZE = 50000;

  /**
   * Registers a header string with ClassVersionCache once, when the class is loaded.
   */
  static
    {
    ClassVersionCache.addClass(
        "$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom50To51.java,v 1.45 2007/01/08 20:24:11 builder Exp $");
    }

  /**
   * Turns each pair of hex digits into one byte, high digit first: "4a" gives 4 << 4 | 10 = 74.
   * Because the length is halved, an odd final digit is ignored, and a non-hex digit throws from
   * toInt.
   */
  private static byte[] hexToBytes(String p_hexString)
      throws Exception
    {
    byte[] l_buf = new byte[p_hexString.length() / 2];

    char[] l_chars = new char[p_hexString.length()];
    p_hexString.getChars(0, p_hexString.length(), l_chars, 0);

    for (int i = 0; i < l_buf.length; ++i)
      {
      int l_byte = toInt(l_chars[i * 2]);
      l_byte <<= 4;
      l_byte |= toInt(l_chars[i * 2 + 1]);
      l_buf[i] = (byte) l_byte;
      }

    return l_buf;
    }

  private static int toInt(char p_hexChar)
      throws Exception
    {
    int l_int = (int) p_hexChar;
    // Accepts 0 to 9 (0x30 to 0x39), A to F (0x41 to 0x46) and a to f (0x61 to 0x66). The letter
    // cases subtract so that A or a yields 10; for example, 'c' is 0x63 minus 0x57, which gives
    // 12.
    if ( (l_int > 0x2F) && (l_int < 0x3A))
      l_int -= 0x30;

    else if ( (l_int > 0x40) && (l_int < 0x47))
      l_int -= (0x41 - 0xA);

    else if ( (l_int > 0x60) && (l_int < 0x67))
      l_int -= (0x61 - 0xA);

    else
      throw new Exception("Hex:757 Invalid Hex Digit (" + p_hexChar + ")");
    return l_int;
    }

  }
