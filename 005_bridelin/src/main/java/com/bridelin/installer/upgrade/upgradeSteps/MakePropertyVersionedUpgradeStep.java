/*
 * Turns an unversioned property into a versioned one by copying each unversioned value to every
 * version of the owning file and then deleting the originals. makePropertyVersioned looks up the
 * property definition by name and namespace in the global schema, and returns quietly if there is
 * none. It then reads the lowest and highest owner IDs that hold unversioned values. It walks that
 * ID range in fixed windows, running the copy insert and the delete for each window and committing
 * after each one, so windows already finished stay done if a later one fails.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MakePropertyVersionedUpgradeStep extends UpgradeStep
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/MakePropertyVersionedUpgradeStep.java#10 $");
  } // static ClassVersionCache


  private String m_propertyName = null;
  private int m_namespaceID;

  public MakePropertyVersionedUpgradeStep(int p_majorVersion, int p_minorVersion, int p_subVersion,
    String p_propertyName, int p_namespaceID, String p_stepID)
  {
    super( p_majorVersion, p_minorVersion, p_subVersion, "MAKE_PROPERTY_VERSIONED_PARAMETER",
          new String[] { p_propertyName }, p_stepID);

    m_propertyName = p_propertyName;
    m_namespaceID = p_namespaceID;
  }

  public void step(Upgrader p_upgrade) throws InstallModelException, NoValueException
  {
    makePropertyVersioned( p_upgrade, m_propertyName, m_namespaceID );
  }

  /**
   * Width of each owner-ID window. The bounds are exclusive, so a window holds 999 IDs.
   */
  private static final int VERSIONED_PROP_BATCH_COUNT = 1000;

  public static void makePropertyVersioned(Upgrader p_upgrade, String p_propertyName, int p_namespaceID)
    throws NoValueException, InstallModelException
  {
    try
    {
      String l_selectSql = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";

      String l_rangeSql =
              "SELECT MIN(PROPERTY_OWNER_ID), "
              + "MAX(PROPERTY_OWNER_ID) "
              + "FROM XYF_PROPERTIES "
              + "WHERE PROPERTY_DEFINITION_ID = ? "
              + "AND VERSION_NUMBER = -1 ";

      // Copies each row with VERSION_NUMBER -1 once for every row of XYF_FILE_VERSIONS whose
      // FILE_ID matches the owner, taking the version number from that row. Rows marked IS_DERIVED
      // = 'Y' are not copied.
      String l_insertSql =
              "INSERT INTO XYF_PROPERTIES ("
              + "PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, "
              + " PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, "
              + " NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, "
              + " SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE"
              + ") "
              + "SELECT XP.PROPERTY_OWNER_TYPE, XP.PROPERTY_OWNER_ID, XV.VERSION, "
              + "       XP.PROPERTY_DEFINITION_ID, XP.VALUE_POSITION, XP.SHORT_STRING_VALUE, "
              + "       XP.NUMBER_VALUE, XP.DATE_VALUE, XP.STRING_VALUE, XP.VALUE_LANG, "
              + "       XP.SHORT_STRING_DISPLAY, XP.BIG_DECIMAL_VALUE "
              + "FROM XYF_PROPERTIES XP, XYF_FILE_VERSIONS XV "
              + "WHERE XP.PROPERTY_OWNER_ID = XV.FILE_ID "
              + "AND XP.VERSION_NUMBER = -1 "
              + "AND XP.PROPERTY_DEFINITION_ID = ? "
              + "AND XP.PROPERTY_OWNER_ID > ? AND XP.PROPERTY_OWNER_ID < ? "
              + "AND XP.IS_DERIVED <> 'Y' ";

      // Removes the unversioned rows of the same definition and window after the copy.
      String l_cleanUpSql =
              "DELETE FROM XYF_PROPERTIES "
              + "WHERE PROPERTY_DEFINITION_ID = ? "
              + "AND VERSION_NUMBER = -1 "
              + "AND PROPERTY_OWNER_ID > ? AND PROPERTY_OWNER_ID < ? ";

      int l_propDefID = -1;

      PreparedStatement l_selectStmt = p_upgrade.getGlobalSchemaPreparedStatement(l_selectSql);
      // The name is bound through the database info's UTF-8 helper, and only the first matching
      // row's ID is read.
      p_upgrade.getDatabaseInfo().setUTF8String( l_selectStmt, 1, p_propertyName );
      l_selectStmt.setInt(2, p_namespaceID);
      ResultSet l_rset = l_selectStmt.executeQuery();
      if(l_rset.next())
      {
        l_propDefID = l_rset.getInt(1);
      }
      l_rset.close();
      l_selectStmt.close();

      if(l_propDefID == -1)
      {
        // The property doesn't exist
        return;
      }

      PreparedStatement l_rangeStmt = p_upgrade.getPreparedStatement(l_rangeSql);
      l_rangeStmt.setInt(1, l_propDefID);
      l_rset = l_rangeStmt.executeQuery();

      if( !l_rset.next() )
      {
        l_rset.close();
        l_rangeStmt.close();
        return;
      }

      // An aggregate query returns one row even when nothing matches, and getInt reads SQL NULL as
      // 0. In that case min and max are both 0, and a single window covering IDs 0 to 998 runs.
      int l_min = l_rset.getInt(1);
      int l_max = l_rset.getInt(2);
      l_rset.close();
      l_rangeStmt.close();

      // Example: a min of 5 gives bounds 4 and 1004, so the first window covers IDs 5 to 1003. The
      // next window has bounds 1003 and 2003 and covers IDs 1004 to 2002, so the windows meet
      // without overlapping.
      int l_greater = l_min - 1;
      int l_less = l_greater + VERSIONED_PROP_BATCH_COUNT;

      PreparedStatement l_insertStmt = p_upgrade.getPreparedStatement(l_insertSql);
      PreparedStatement l_cleanUpStmt = p_upgrade.getPreparedStatement(l_cleanUpSql);

      // A window runs while its lower bound is at most max. For example, a max of 1003 still runs
      // the 1004 to 2002 window, which matches nothing.
      while(l_greater <= l_max)
      {
        if(l_propDefID != -1)
        {
          l_insertStmt.setInt(1, l_propDefID);
          l_insertStmt.setInt(2, l_greater);
          l_insertStmt.setInt(3, l_less);
          l_insertStmt.executeUpdate();

          // now delete the unversioned values
          l_cleanUpStmt.setInt(1, l_propDefID);
          l_cleanUpStmt.setInt(2, l_greater);
          l_cleanUpStmt.setInt(3, l_less);
          l_cleanUpStmt.executeUpdate();

          // The insert and the delete of a window are committed together here.
          p_upgrade.getConnection().commit();
        }
        l_greater = l_less - 1;
        l_less = l_greater + VERSIONED_PROP_BATCH_COUNT;
      }

      l_insertStmt.close();
      l_cleanUpStmt.close();
    }
    catch(SQLException l_sqle)
    {
      // The stack trace is printed before wrapping, so the failure shows on standard error even if
      // the caller only reports the wrapper.
      l_sqle.printStackTrace();
      throw new InstallModelException("UPGRADE", "Illegal make property versioned: '" + p_propertyName + "'", l_sqle);
    }
  }
}
