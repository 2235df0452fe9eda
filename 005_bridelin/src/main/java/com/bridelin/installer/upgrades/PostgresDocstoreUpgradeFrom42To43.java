/*
 * Postgres subclass of the 4.2-to-4.3 docstore upgrade. It adds a step that renames encoded
 * property names in XY_PROPERTY_DEFINITIONS to their unescaped form, and a pre-upgrade hook that
 * runs PostgresUtil parameter validation. The rename step reads candidate names with one query,
 * rewrites each through a second prepared statement, and commits once at the end.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PostgresDocstoreUpgradeFrom42To43 extends DocstoreUpgradeFrom42To43 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresDocstoreUpgradeFrom42To43.java,v 51.1 2005/11/15 01:02:36 devuser1 Exp $");
  }

  public PostgresDocstoreUpgradeFrom42To43(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

  /**
   * Unescapes encoded property names.  If the unescaped name already exists,
   * an increasing counter is appended until an unused name is found.
   */
  public void stepUnescapeEncodedPropertyNames(UpgradeContext p_context) throws Exception {
    // Selects each distinct name containing '_x' followed later by another underscore. LIKE treats
    // a bare underscore as a one-character wildcard, so the ESCAPE clause is needed to match these
    // underscores literally.
    String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\\\_x%\\\\_%' ESCAPE '\\\\' ";
    PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
    ResultSet l_rs = l_s.executeQuery();
    // The NOT EXISTS guard leaves the table untouched, with an update count of 0, when some row
    // already holds the target name, so two names are never merged into one.
    String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? "
      + "WHERE PROPERTY_NAME = ? AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS "
      + "WHERE PROPERTY_NAME = ?) ";
    PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);

    String l_before = null;
    String l_after = null;
    while (l_rs.next()) {
      int l_result = 0;
      int l_attemptCount = 0;
      l_before = l_rs.getString(1);
      l_after = Xml.unescapeStringForXmlElementName(l_before);
      // A name that the unescape leaves unchanged needs no rename and is skipped.
      if (l_after.equals(l_before)) {
        continue;
      }
      // Retries with a numeric suffix until some rows are updated. If the unescaped name N is
      // taken, the next tries are N1, then N2. Any count above 0 ends the loop, and one attempt
      // may rename several rows that share the old name.
      while (l_result == 0) {
        try {
          String l_newName = l_after;
          if (l_attemptCount > 0) {
            l_newName += l_attemptCount;
          }
          setUTF8String(l_s2, 1, l_newName);
          setUTF8String(l_s2, 2, l_before);
          setUTF8String(l_s2, 3, l_newName);
          l_result = l_s2.executeUpdate();
          // The counter is incremented after the attempt, so the first try (count 0) uses the bare
          // name and the second appends 1.
          l_attemptCount++;
        }
        catch (Exception l_e) {
          System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying " +
                             "to unescape " + l_before + " into " + l_after + " Exception: " + l_e.getMessage());
          throw l_e;
        }
      }
    }
    // A single commit covers every rename made in the loop.
    p_context.getBridelinDbConnection().commit();
  }

  /**
   * Validates against the primary connection, unlike the global schema upgrades, which use the
   * Bridelin connection.
   */
  protected void preupgradehook(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException
  {
    PostgresUtil.validateDBParameters(m_announcer,
                                      p_upgradeContext.getDatabaseInfo(),
                                      p_upgradeContext.getPrimaryDbConnection());
  }

}
