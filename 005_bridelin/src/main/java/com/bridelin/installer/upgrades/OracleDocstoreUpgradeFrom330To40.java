package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

/**
 *
 * Provides Oracle-specific overrides of DocstoreUpgradeFrom330To40
 *
 */

public class OracleDocstoreUpgradeFrom330To40 extends DocstoreUpgradeFrom330To40 {

  static
  {
    //Adds the version of this class to the ClassVersionCache
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleDocstoreUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:36 devuser Exp $");
  }

  public OracleDocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer) {
    super(p_announcer);
  }

// Start of Oracle-specific overrides

  /**
   * Creates the v330_upgrade_restart table to restart at only the
   * failed places for this step.  If the table has already been created,
   * we just ignore the fact that the table we tried to create exists.
   *
   * @param p_regStmt A database connection.
   * @param p_filesDBCon a database connection.
   */
  protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException {
    try {
      // An error here, such as the table already existing, is swallowed and the step carries on,
      // so running it again is harmless.
      p_regStmt.execute("create table v330_upgrade_restart (step varchar2(100))");
      p_filesDBCon.commit();
    } catch(SQLException l_se) {
      p_filesDBCon.rollback();
    }
  }

  /**
   * Renames XYF_BLOBS_U1 to V330_XYF_BLOBS_U1
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step80(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    p_regStmt.execute("ALTER INDEX XYF_BLOBS_U1 RENAME TO V330_XYF_BLOBS_U1");
  }

  /**
   * Renames XYF_BLOBS_N1 to V330_XYF_BLOBS_N1
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step90(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    p_regStmt.execute("ALTER INDEX XYF_BLOBS_N1 RENAME TO V330_XYF_BLOBS_N1");
  }

  /**
   * Renames XYF_BLOBS_N2 to V330_XYF_BLOBS_N2
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step100(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    p_regStmt.execute("ALTER INDEX XYF_BLOBS_N2 RENAME TO V330_XYF_BLOBS_N2");
  }

  /**
   * Renames XYF_BLOBS_N3 to V330_XYF_BLOBS_N3
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step110(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    p_regStmt.execute("ALTER INDEX XYF_BLOBS_N3 RENAME TO V330_XYF_BLOBS_N3");
  }

  /**
   * Adds the has_subscriptions column to xyf_files.
   *
   * @param p_regStmt A database connection.
   */
  protected void step220(Statement p_regStmt) throws SQLException {
    p_regStmt.execute("alter table xyf_files  add has_subscriptions VARCHAR2(1) ");
  }

  /**
   * Renames XYF_FILE_PROPERTIES_U1 to V330_XYF_FILE_PROPERTIES_U1
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step350(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    p_regStmt.execute("ALTER INDEX XYF_FILE_PROPERTIES_U1 RENAME TO V330_XYF_FILE_PROPERTIES_U1");
  }

  /**
   * Renames XYF_PROPERTY_NAMESPACES_U1 to V330_XF_PN_U1
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step370(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    p_regStmt.execute("ALTER INDEX XYF_PROPERTY_NAMESPACES_U1 RENAME TO V330_XF_PN_U1");
  }

  /**
   * Copies the data from V330_XYF_PROPERTY_NAMESPACES to XYF_PROPERTY_NAMESPACES.
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step400(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      // PROPERTY_NAME is converted to the national character set on copy because the new column
      // holds NCHAR data.
      l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_PROPERTY_NAMESPACES "
                                            + "(FILE_ID, PROPERTY_NAME, "
                                            + "        PROPERTY_NAMESPACE_ID, "
                                            + "NAMESPACE_ID)"
                                            + " SELECT FILE_ID, "
                                            + "TRANSLATE(PROPERTY_NAME USING NCHAR_CS), "
                                            + " PROPERTY_NAMESPACE_ID, "
                                            + "NAMESPACE_ID "
                                            + " FROM V330_XYF_PROPERTY_NAMESPACES ");
      // This is a single INSERT ... SELECT, so all of the rows are copied within one commit.
      l_stmt.execute();
      p_dbcon.commit();
    } finally {
      // l_rset is never assigned in this method, so this close never runs.
      if(l_rset != null) {
        l_rset.close();
      }
      if(l_stmt != null) {
        l_stmt.close();
      }
    }
  }

  /**
   * Moves the data from V330_XYF_FILE_PROPERTIES to XYF_FILE_PROPERTIES
   * in blocks of 2000 file ids, deleting the copied rows from the old table.
   *
   * @param p_regStmt A database connection.
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   */
  protected void step410(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
    String l_sql1 = "select min(file_id) from v330_xyf_file_properties "
                        + "where file_id > ? ";
    String l_sql2 = "insert into xyf_file_properties (file_id, version_id, "
                        + "property_name, property_namespace_id, property_value, is_value_xml, xml_lang) "
                        + "select file_id, version_id, "
                        + "translate(property_name using nchar_cs), "
                        + "property_namespace_id, property_value, is_value_xml, xml_lang "
                        + "from v330_xyf_file_properties "
                        + "where file_id > ? and file_id <= ? ";
    String l_sql3 = "delete from v330_xyf_file_properties "
                        + "where file_id > ? and file_id <= ? ";

    PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
    PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);
    PreparedStatement l_stmt3 = p_dbcon.prepareStatement(l_sql3);
    int l_minID = 0;
    boolean l_moreRows = true;
    ResultSet l_rset = null;

    try {
      // Each pass moves the ids in (l_minID, l_minID + 2000], starting from the smallest id still
      // left. With remaining ids 5 and 3000, the first pass covers 4..2004 and the second covers
      // 2999..4999, so empty id ranges are skipped rather than walked through.
      while(l_moreRows == true) {
        l_stmt1.setInt(1, l_minID);
        l_rset = l_stmt1.executeQuery();
        if(l_rset.next()) {
          // start just below the smallest remaining id so that it is included in the block
          l_minID = l_rset.getInt(1) - 1;

          // min() returned null: no rows left
          if(l_minID == -1) {
            return;
          }

          // The block is copied before it is deleted, and both happen before the single commit. A
          // failure before the commit leaves the rows in the old table so they are moved again on
          // a rerun.
          l_stmt2.setInt(1, l_minID);
          l_minID += 2000;
          l_stmt2.setInt(2, l_minID);
          l_stmt2.executeUpdate();

          // The delete uses the same bounds as the insert, taken as l_minID - 2000 and l_minID
          // after l_minID was advanced by 2000.
          l_stmt3.setInt(1, l_minID - 2000);
          l_stmt3.setInt(2, l_minID);
          l_stmt3.execute();
          // Committing once per block keeps each transaction to at most 2000 file ids' worth of
          // rows.
          p_dbcon.commit();

        } else {
          l_moreRows = false;
        }
      }
    } finally {
      if(l_rset != null) {
        l_rset.close();
      }
      if(l_stmt3 != null) {
        l_stmt3.close();
      }
      if(l_stmt2 != null) {
        l_stmt2.close();
      }
      if(l_stmt1 != null) {
        l_stmt1.close();
      }
    }
  }


  /**
   * write the BLOB to the file system
   *
   * @param p_storageLocation The root storage directory
   * @param p_storageLocationFile The path under the root storage
   * @param p_blobID The ID of the data in the blob table
   * @param p_size The size of the data in the blob table
   * @param p_fileDBCon A connection to the files db
   */
  protected void writeFile(String p_storageLocation, String p_storageLocationFile, int p_blobID, long p_size, Connection p_fileDBCon) throws InstallModelException, SQLException {
    String l_fileName = (p_storageLocation + p_storageLocationFile);
    File l_file = new File(l_fileName);
    // Only the parent directory is created. Nothing checks whether the target file already exists,
    // and FileOutputStream overwrites it.
    File l_dateDir = new File(l_file.getParent());
    if(l_dateDir.exists() == false) {
      boolean l_didit = l_dateDir.mkdirs();
      if(l_didit == false) {
        throw new InstallModelException("OracleDocstoreUpgradeFrom330To40:201", "Failed to create directory: " + l_dateDir.getAbsolutePath());
      }
    }

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      FileOutputStream l_fileOut = new FileOutputStream(l_file);
      BLOB l_blob = null;

      try {
        l_stmt = p_fileDBCon.prepareStatement("SELECT DATA FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");
        l_stmt.setInt(1, p_blobID);
        l_rset = l_stmt.executeQuery();
        // The result of next() is not checked. If no row matches p_blobID, the read from getBLOB
        // fails.
        l_rset.next();
        l_blob = ((OracleResultSet)l_rset).getBLOB(1);
      } finally {
        if(l_rset != null) {
          l_rset.close();
        }
        if(l_stmt != null) {
          l_stmt.close();
        }
      }

      // read over the blob
      int l_total = 1;
      int l_position = 1;
      byte[] l_buf = new byte[32000];
      int l_amountToRead = 32000;
      // For blobs smaller than one buffer, the first read asks for exactly p_size bytes. A p_size
      // of 0 skips the loop and leaves an empty file.
      if(p_size < 32000) {
        l_amountToRead = (int)p_size;
      }
      int l_length = -1;

      while(l_total <= p_size) {
        l_length = l_blob.getBytes(l_position, l_amountToRead, l_buf);
        l_fileOut.write(l_buf, 0, l_length);
        l_total += l_length;
        l_position += l_length;
        // After each read, only the bytes still remaining are requested, capped at 32000. For
        // example, with p_size 70000 the reads are 32000, 32000 and then 6000.
        l_amountToRead = (int)(p_size + 1 - l_total);
        if(l_amountToRead > 32000) {
          l_amountToRead = 32000;
        }
      }

      l_fileOut.flush();
      // The file is synced to disk before the step finishes, so a crash afterwards does not lose
      // blob data that was already copied out of the database.
      try {
        l_fileOut.getFD().sync();
      } catch(SyncFailedException l_sfe) {
        throw new InstallModelException("OracleDocstoreUpgradeFrom330To40:252", "Failed to sync file", l_sfe);
      }
      l_fileOut.close();
    } catch(IOException l_ie) {
      throw new InstallModelException("OracleDocstoreUpgradeFrom330To40:256", "Cannot write to file: " + l_fileName, l_ie);
    }
  }

  /**
   * Renames XYF_URLS_U1 to V330_XYF_URLS_U1
   *
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   * @param p_regStmt A database connection.
   * @param p_rset A ResultSet connected to the registry db.
   * @param p_bridelinDBCon a database connection to the Bridelin db.
   */
  protected void step260(Connection p_dbcon, PreparedStatement p_pstmt,
                         Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon) throws SQLException {
    p_regStmt.execute("alter index xyf_urls_u1 rename to v330_xyf_urls_u1");
  }

  /**
   * Renames XYF_URLS_U2 to V330_XYF_URLS_U2
   *
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   * @param p_regStmt A database connection.
   * @param p_rset A ResultSet connected to the registry db.
   * @param p_bridelinDBCon a database connection to the Bridelin db.
   */
  protected void step270(Connection p_dbcon, PreparedStatement p_pstmt,
                         Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon) throws SQLException {
    p_regStmt.execute("alter index xyf_urls_u2 rename to v330_xyf_urls_u2");
  }

  /**
   * Renames XYF_URLS_N1 to V330_XYF_URLS_N1
   *
   * @param p_dbcon a database connection to the bridelin db
   * @param p_pstmt A PreparedStatement connected to the bridelin db.
   * @param p_regStmt A database connection.
   * @param p_rset A ResultSet connected to the registry db.
   * @param p_bridelinDBCon a database connection to the Bridelin db.
   */
  protected void step280(Connection p_dbcon, PreparedStatement p_pstmt,
                         Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon) throws SQLException {
    p_regStmt.execute("alter index xyf_urls_n1 rename to v330_xyf_urls_n1");
  }

  /**
   * Nothing to do for Oracle.
   *
   * @param p_regStmt A database connection.
   * @param p_dbInfo Info about the current database
   */
  protected void step440(Statement p_regStmt, DocstoreInfo p_dbInfo) throws SQLException {
  }

// End of Oracle-specific overrides

}
