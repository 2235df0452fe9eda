package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

/**
 *
 * Provides Oracle-specific overrides of DocstoreUpgradeFrom40To41
 *
 */

public class OracleDocstoreUpgradeFrom40To41 extends DocstoreUpgradeFrom40To41 {

  static
  {
    //Adds the version of this class to the ClassVersionCache
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom40To41.java,v 51.2 2006/09/13 02:09:29 devuser Exp $");
  }

  public OracleDocstoreUpgradeFrom40To41(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }

// Start of Oracle-specific overrides

  /**
   * Creates the V400_UPGRADE_RESTART table to restart at only the
   * failed places for this step.  If the table has already been created,
   * we just ignore the fact that the table we tried to create exists.
   *
   * @param p_regStmt A database connection.
   * @param p_filesDBCon a database connection.
   */
  protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException {
    try {
      p_regStmt.execute("CREATE TABLE V400_UPGRADE_RESTART (STEP VARCHAR2(100))");
      p_filesDBCon.commit();
    } catch(SQLException l_se) {
      p_filesDBCon.rollback();
    }
  }

  /**
   *  renames the old index to the renamed index in the renamed (V400_XXX) table
   *
   * @param p_dbcon A database connection connected to the newly renamed table.
   * @param p_regStmt A  database connection connected to the newly renamed table.
   * @param p_table the table that the index was on
   * @param p_index the index we're renaming
   * @param p_versionPrefix the prefix to put on the front of the index name
   */
  protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)
    throws SQLException
  {
    try
    {
      // The old name is kept after p_versionPrefix, so the new index can take the original name.
      p_regStmt.execute("ALTER INDEX " + p_index.getName() + " RENAME TO " + p_versionPrefix + p_index.getName());
    }
    catch (SQLException l_sqe)
    {
      // A failed rename is ignored and the upgrade goes on.
      try
      {
        // The rollback discards whatever the failed ALTER left in the transaction before the
        // upgrade continues. An index that is missing or already renamed does not stop the
        // upgrade.
        p_dbcon.rollback();
      }
      catch (SQLException l_sqe2)
      {
        //empty - don't care, if the rollback fails, still just continue with the upgrade
      }
    }
  }

  /**
   * Re-add data from old repopulated table to newly created table.
   *
   * @param p_dbcon A database connection
   * @param p_regStmt A database connection.
   * @param p_table the newly created table
   * @param p_versionPrefix the prefix of the old table's name
   */
  protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix)
    throws SQLException
  {
    // Rebuild all of the column names and their trimmings!
    StringBuffer l_sql = new StringBuffer("INSERT INTO ");

    // Add table name and then pick the columns which we want to deal with
    l_sql.append(p_table.getName());
    l_sql.append(" (");

    // The same l_columns array sets the order of both the INSERT list and the SELECT list, so the
    // two lists always line up one to one.
    Column[] l_columns = p_table.getColumns(4, 1, 1);

    // Concatenate them into a list of column names, separated by commas.
    for (int i = 0; i < l_columns.length; i++)
    {
      l_sql.append(l_columns[i].getName());

      // If this isn't the last element, add a comma
      if ( (i+1) < l_columns.length)
      {
        l_sql.append(",");
      }
    }
    l_sql.append(") SELECT ");

    // UTF8 columns are converted to the national character set
    boolean l_isUTF8 = false;
    for (int i = 0; i < l_columns.length; i++)
    {
      l_isUTF8 = false;

      // Check if we should add the translate statement
      if (l_columns[i] instanceof StringColumn && ((StringColumn)l_columns[i]).isUTF8())
      {
        l_isUTF8 = true;
        l_sql.append("TRANSLATE(");
      }

      // Add the column name
      l_sql.append(l_columns[i].getName());

      // Add the translate if we're in the middle of it
      if (l_isUTF8)
      {
        l_sql.append(" USING NCHAR_CS)");
      }

      // If this isn't the last element, add a comma
      if ( (i+1) < l_columns.length)
      {
        l_sql.append(",");
      }
    }

    // Select from the old table
    l_sql.append(" FROM ");
    // The source name is passed through truncateTableName with p_versionPrefix, and may be
    // shortened to keep within Oracle's identifier length.
    l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));

    // Actually execute the statement now that we're all ready to go!
    p_regStmt.execute(l_sql.toString());

  }


  /**
   * Nothing to do for Oracle.
   *
   * @param p_dbcon A database connection
   * @param p_regStmt A database connection.
   * @param p_table up table who has a column who wants his values escaped
   * @param p_column Column who values must be escaped
   */
  protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column)
    throws SQLException
  {
  }

  /**
   * Converts the XYF_FILE_VERSIONS.VER_COMMENT column to NVARCHAR2(2000),
   * keeping its data in the temporary VER_COMMENT_OLD column meanwhile,
   * and drops the VER_COMMENT_OLD column.
   *
   * @param p_filesDBCon A database connection.
   * @param p_stmt a preparedStatement connected to the files db.
   * @param p_rset A resultSet connected to the bridelin db.
   */
  protected void stepUpgradeXYFFileVersions(Connection p_filesDBCon, PreparedStatement p_stmt, ResultSet p_rset) throws SQLException {
    // The comments are parked in VER_COMMENT_OLD and VER_COMMENT is cleared, so the MODIFY to
    // NVARCHAR2 runs against an all-null column.
    int l_rows = 0;

    //add column ver_comment_old
    p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS ADD VER_COMMENT_OLD NVARCHAR2(2000)");
    p_stmt.execute();
    p_stmt.close();

    //populate column ver_comment_old with data from ver_comment
    p_stmt = p_filesDBCon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VER_COMMENT_OLD = TRANSLATE(VER_COMMENT USING NCHAR_CS), "
      + "VER_COMMENT = NULL WHERE VER_COMMENT IS NOT NULL");
    l_rows = p_stmt.executeUpdate();
    p_stmt.close();
    p_filesDBCon.commit();

    //alter column ver_comment to be Nvarchar2
    p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS MODIFY VER_COMMENT NVARCHAR2(2000)");
    p_stmt.execute();
    p_stmt.close();

    //move data back from ver_comment_old to ver_comment
    if(l_rows != 0) {
      p_stmt = p_filesDBCon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VER_COMMENT = VER_COMMENT_OLD, "
        + "VER_COMMENT_OLD = NULL WHERE VER_COMMENT_OLD IS NOT NULL");
      p_stmt.executeUpdate();
      p_stmt.close();
      p_filesDBCon.commit();
    }
    // This drop runs on every path, so a rerun after a failure midway can hit an ADD on a column
    // that already exists.
    p_stmt = p_filesDBCon.prepareStatement("ALTER TABLE XYF_FILE_VERSIONS DROP COLUMN VER_COMMENT_OLD");
    p_stmt.execute();
    p_stmt.close();
  }



  /**
   * Nothing to do for Oracle.
   *
   * @param p_dbcon A database connection
   * @param p_regStmt A database connection.
   * @param p_table up table who has a column who wants his values escaped
   * @param p_column Column who values must be escaped
   * @param p_primaryColumn Column who is the primary key column in table
   */
  protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn)
    throws SQLException
  {
  }

  /**
   * Returns the name of the WebUI custom namespace.
   */
  protected String getWebuiCustomNamespaceName()
  {
    return "http://www.bridelin.com/namespaces/custom/";
  }

  /**
   * Moves the properties of the WebUI custom namespace to its reserved
   * namespace id and deletes the old namespace row.
   *
   * @param p_db A database connection
   * @param p_stmt A database connection.
   */
  protected void stepMakeWebuiNamespaceConstant(Connection p_db, Statement p_stmt) throws SQLException
  {
    OraclePreparedStatement l_ps = null;
    ResultSet l_rs = null;

    try
    {
      // get the id
      l_ps = (OraclePreparedStatement)p_db.prepareStatement(
        "SELECT NAMESPACE_ID FROM XYF_NAMESPACES WHERE NAMESPACE_NAME = ? ");
      // NAMESPACE_NAME is bound as NCHAR so the comparison matches the national-character-set
      // column.
      l_ps.setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      l_ps.setString(1, getWebuiCustomNamespaceName());
      l_rs = l_ps.executeQuery();
      if(l_rs.next())
      {
        int l_id = l_rs.getInt(1);

        // fix the references
        l_rs.close();
        l_ps.close();
        l_ps = (OraclePreparedStatement)p_db.prepareStatement(
          "UPDATE XYF_FILE_PROPERTIES SET PROPERTY_NAMESPACE_ID = ?  WHERE PROPERTY_NAMESPACE_ID = ? ");
        // All properties in the WebUI custom namespace are repointed to the fixed id -4 before the
        // namespace row is deleted, so no property is left referring to a deleted id.
        l_ps.setInt(1, -4);
        l_ps.setInt(2, l_id);
        l_ps.executeUpdate();
        l_ps.close();

        // delete the row
        l_ps = (OraclePreparedStatement)p_db.prepareStatement(
          "DELETE FROM XYF_NAMESPACES WHERE NAMESPACE_ID = ? ");
        l_ps.setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
        l_ps.setInt(1, l_id);
        // There is no commit here, so the update and delete stay in the caller's transaction.
        l_ps.executeUpdate();
      }
    }
    finally
    {
      if(l_rs != null) l_rs.close();
      if(l_ps != null) l_ps.close();
    }
  }


  /**
   * Prepare the custom props SQL. Oracle needs the string parameters
   * of the WHERE clause bound as NCHAR.
   *
   * @param p_db A database connection
   * @param p_stmt Preliminary SQL
   */
  protected PreparedStatement bindCustomPropWhere(Connection p_db, String p_stmt)
    throws SQLException
  {
    OraclePreparedStatement l_ps = (OraclePreparedStatement)p_db.prepareStatement(p_stmt +" "
                                                                                  + "WHERE PROPERTY_NAMESPACE_ID = ? AND "
                                                                                  + "PROPERTY_NAME NOT LIKE ? AND "
                                                                                  + "PROPERTY_NAME <> ? AND "
                                                                                  + "PROPERTY_NAME NOT LIKE ? AND "
                                                                                  + "PROPERTY_NAME NOT LIKE ? AND "
                                                                                  + "PROPERTY_NAME NOT LIKE ? ");
    // Only properties in namespace -1 are selected. The name patterns exclude search, sort,
    // sharefroms and portal-directory entries.
    l_ps.setInt(1, -1);
    l_ps.setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
    l_ps.setString(2, "sharefroms%");
    l_ps.setFormOfUse(3, OraclePreparedStatement.FORM_NCHAR);
    l_ps.setString(3, "lastsearch");
    l_ps.setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
    l_ps.setString(4, "xy_search_%");
    l_ps.setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR);
    l_ps.setString(5, "sort%");
    l_ps.setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
    l_ps.setString(6, "selectedPortalDirectory%");

    return l_ps;
  }


  /**
   * Creates a table for use in full text search
   *
   * @param p_filesDBCon A connection to the files db
   * @param p_regStmt A regStmt statement.
   * @param p_rset A result set from the registry db.
   * @param p_bridelinDBCon a bridelin Connection.
   */
  protected void stepCreateTempSearchTable(Connection p_filesDBCon, Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon) throws InstallModelException, SQLException
  {
    // remove unwanted table
    doProtectedDrop(p_regStmt, p_filesDBCon, "DROP TABLE XYF_FULL_TEXT_SEARCH_TEMP");

    // ON COMMIT DELETE ROWS makes the rows private to the transaction that inserted them, and they
    // are cleared at each commit.
    String l_sql = "CREATE GLOBAL TEMPORARY TABLE XYF_FULL_TEXT_SEARCH_TEMP "
       + "(QUERY_ID               NUMBER          NOT NULL, "
       + " VIRTUAL_SERVER         NUMBER          NOT NULL, "
       + " FULL_PATH              NVARCHAR2(2000) NOT NULL "
       + ") ON COMMIT DELETE ROWS";

    PreparedStatement l_pstmt = p_filesDBCon.prepareStatement(l_sql);
    l_pstmt.execute();
  }



// End of Oracle-specific overides

}
