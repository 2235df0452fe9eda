/*
 * Postgres variant of the 4.3-to-5.0 global schema upgrade with two extra steps. One creates
 * HIBERNATE_SEQUENCE and tolerates failure. The other rebuilds IDG_USERS: it drops the indexes,
 * renames the old table to V430_IDG_USERS, creates the new table and copies every other column
 * across. It then recreates the indexes and finally converts each hex-text USER_AUTHENTICATOR from
 * the old table into bytes in the new one.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.storageServer.tables.IDG_USERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Global schema upgrade from 4.3 to 5.0 when using postgres.
 */
public class PostgresGlobalSchemaUpgradeFrom43To50 extends GlobalSchemaUpgradeFrom43To50 {

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/PostgresGlobalSchemaUpgradeFrom43To50.java,v 51.1 2006/12/05 20:00:40 devuser2 Exp $");
  }

  public PostgresGlobalSchemaUpgradeFrom43To50(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }

  /**
   * This step adds the hibernate sequence.
   * @param p_context UpgradeContext - the context of the upgrade
   * @throws Exception if the statement cannot be prepared; an SQLException
   * while creating the sequence is caught and rolled back
   */
  public void stepAddHibernateSequencePostGres(UpgradeContext p_context) throws
      Exception {
    // catch SQLException on failure, to rollback the transaction.
    try {
      // Runs on the Bridelin connection; a failure here does not propagate past the catch below.
      String l_insert = "CREATE SEQUENCE HIBERNATE_SEQUENCE";
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(
          l_insert);
      l_stmt.execute();
      l_stmt.close();
    }
    catch (SQLException l_sqe) {
      // The SQLException is swallowed after the rollback, so the step completes without an error
      // either way.
      p_context.getPrimaryDbConnection().rollback();
    }
  }

  /**
   * The steps depend on their order: indexes are dropped, the table is renamed and recreated, rows
   * are copied, indexes are rebuilt, and only then are authenticators converted. The renamed
   * V430_IDG_USERS table is left in place afterwards.
   */
  public void stepConvertPostgreSQLIDG_USERS(UpgradeContext p_context) throws
      Exception {
    String FORMER_IDG_USERS = "V430_IDG_USERS";
    // The same version triple is passed to getIndexes, getCreateStatement and
    // getCreateIndexStatement, so all three agree on one table layout.
    final int IDG_USERS_V1 = 5;
    final int IDG_USERS_V2 = 0;
    final int IDG_USERS_V3 = 19;

    SqlTable l_IDG_USERS = IDG_USERS.getInstance();
    Index[] l_indexes = l_IDG_USERS.getIndexes(IDG_USERS_V1, IDG_USERS_V2,
                                               IDG_USERS_V3);

    // In Postgres an index keeps its name when its table is renamed, and index names are unique
    // per schema, so the indexes are dropped here before the same Index objects are recreated on
    // the new table.
    for (int i = 0; i < l_indexes.length; i++) {
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(
          p_context.getTableHandler().getDropStatement(l_indexes[i],
                                                       l_IDG_USERS));
      l_stmt.execute();
      l_stmt.close();
    }
    // The literal name must match FORMER_IDG_USERS, which the copy and select statements below
    // use.
    PreparedStatement l_renameTable = p_context.getBridelinDbPreparedStatement(
        "ALTER TABLE IDG_USERS RENAME TO V430_IDG_USERS");
    l_renameTable.execute();
    l_renameTable.close();
    PreparedStatement l_createTable = p_context.getBridelinDbPreparedStatement(
        p_context.getTableHandler().getCreateStatement(l_IDG_USERS,
        IDG_USERS_V1, IDG_USERS_V2, IDG_USERS_V3));
    l_createTable.execute();
    l_createTable.close();

    // USER_AUTHENTICATOR is left out because the old column holds hex text, while the new one is
    // filled with bytes by the loop below.
    String l_allColumnsExceptUserAuthenticator =
        "PRINCIPAL_ID, USERNAME, USER_SERVER, CREATION_DATE, CREATED_BY, " +
        "LAST_UPDATE_DATE, LAST_UPDATED_BY, USER_AUTHENTICATION_TYPE, " +
        "DISPLAY_NAME, HOME_DIRECTORY, " +
        "HOME_DIRECTORY_VIRTUAL_SERVER, DATE_TIME_FORMAT_MASK, " +
        "TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN";
    PreparedStatement l_copyData = p_context.getBridelinDbPreparedStatement(
        "INSERT INTO IDG_USERS (" + l_allColumnsExceptUserAuthenticator +
        ") SELECT " + l_allColumnsExceptUserAuthenticator + " FROM " +
        FORMER_IDG_USERS);
    l_copyData.execute();
    l_copyData.close();
    // Indexes are rebuilt after the bulk copy, before the per-row authenticator updates.
    for (int i = 0; i < l_indexes.length; i++) {
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(
          p_context.getTableHandler().getCreateIndexStatement(l_indexes[i],
          l_IDG_USERS, IDG_USERS_V1, IDG_USERS_V2, IDG_USERS_V3));
      l_stmt.execute();
      l_stmt.close();
    }
    // now copy in the hex encoded bits from the former authenticator into
    // the binary data of the new authenticator
    PreparedStatement l_select = p_context.getBridelinDbPreparedStatement(
        "SELECT USER_AUTHENTICATOR, PRINCIPAL_ID FROM " + FORMER_IDG_USERS);
    PreparedStatement l_update = p_context.getBridelinDbPreparedStatement(
        "UPDATE IDG_USERS SET USER_AUTHENTICATOR = ? WHERE PRINCIPAL_ID = ?");
    ResultSet l_rs = l_select.executeQuery();
    // Rows whose old authenticator is null are skipped, so their new USER_AUTHENTICATOR is never
    // set by this step.
    while (l_rs.next()) {
      String l_hexEncodedAuthenticator = l_rs.getString(1);
      if (l_hexEncodedAuthenticator != null) {
        String l_principalId = l_rs.getString(2);
        byte[] l_authenticator = Hex.hexToBytes(l_hexEncodedAuthenticator);
        l_update.setBytes(1, l_authenticator);
        l_update.setString(2, l_principalId);
        // Any count other than exactly one aborts the step, for example 0 when no new row carries
        // that PRINCIPAL_ID.
        if (l_update.executeUpdate() != 1) {
          throw new Exception("Row was not updated for [" + l_principalId + "]");
        }
      }
    }
    l_select.close();
    l_update.close();
  }
}
