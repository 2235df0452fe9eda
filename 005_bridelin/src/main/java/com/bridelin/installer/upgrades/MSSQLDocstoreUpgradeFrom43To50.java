package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MSSQLDocstoreUpgradeFrom43To50 extends DocstoreUpgradeFrom43To50 {

  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom43To50.java,v 51.7 2006/12/07 17:34:37 jsmith Exp $");
  }



  public MSSQLDocstoreUpgradeFrom43To50(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

  public void stepMakeEntryIDNotNull(UpgradeContext p_context) throws SQLException
  {
    // SQL Server rejects this ALTER if any ENTRY_ID is still NULL, so earlier steps must fill
    // every row.
    p_context.getStatement().execute("ALTER TABLE XYF_FILES ALTER COLUMN ENTRY_ID INT NOT NULL");
  }

  /**
   Takes IDG_USERS and removes the NOTPROCESSING prefix from the home directories once the
   last docstore has been upgraded; before that, the prefix is replaced with INPROCESS.
   */
  public void stepResetNOTPROCESSING(UpgradeContext p_context) throws Exception
  {
    // SUBSTRING starts at NOTPROCESSING.length() + 1 to skip the prefix. For example, a
    // 13-character prefix starts at 14. LEN(HOME_DIRECTORY) as the length keeps the whole
    // remainder.
    String l_sql = null;
    // The static counter is shared across docstores and is bumped on every call. This step must
    // run exactly once per docstore, or the last-docstore check below never matches.
    GlobalSchemaUpgradeFrom43To50.m_numberOfDocstoresUpgradedSoFar ++;
    int l_totalDocstores = ((DocstoreInfoInternal)p_context.getDatabaseInfo()).getNumberOfDocumentStores();

    //Check to see if this is the last docstore
    if(GlobalSchemaUpgradeFrom43To50.m_numberOfDocstoresUpgradedSoFar == l_totalDocstores)	{
      // Remove the NOTPROCESSING prefix
      l_sql =
      "UPDATE IDG_USERS SET HOME_DIRECTORY = SUBSTRING(HOME_DIRECTORY, " + (NOTPROCESSING.length() + 1) + ", LEN(HOME_DIRECTORY)) " +
        "WHERE HOME_DIRECTORY LIKE '" + NOTPROCESSING + "%' ";
    }else{
      // Replace the NOTPROCESSING prefix with the INPROCESS prefix
      l_sql =
      "UPDATE IDG_USERS SET HOME_DIRECTORY = " +
      "'" + INPROCESS + "' + " +
      "SUBSTRING(HOME_DIRECTORY, " + (NOTPROCESSING.length() + 1) + ", LEN(HOME_DIRECTORY)) " +
      "WHERE HOME_DIRECTORY LIKE '" + NOTPROCESSING + "%' ";
    }

    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
    l_stmt.executeUpdate();
    // The update is committed on the Bridelin DB connection before the statement is closed.
    p_context.getBridelinDbConnection().commit();
    l_stmt.close();
  }

  protected String getIDGUSERSSelect() throws Exception
  {
      StringBuffer l_str = new StringBuffer();

    // TOP 1 returns at most one user whose home directory still has the INPROCESS prefix.
    l_str.append(
    "SELECT TOP 1 PRINCIPAL_ID, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER FROM IDG_USERS WHERE HOME_DIRECTORY LIKE '" +
    INPROCESS + "%'");

    return l_str.toString();
  }




}
