/*
 * Adds two PostgreSQL functions to the docstore install: XYF_BLOB_WRITE stores up to seven data
 * chunks of one blob per call, and XYF_PERMISSIONS returns a packed ACL string for a file entry.
 * The constructor runs the parent constructor and then populateInstallHashtables. That method
 * fetches the drop and create function maps from the parent, adds entries keyed by function name
 * and writes each map back. Each drop entry shares its key with the matching create entry.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.util.HashMap;

/** PostgreSQL-specific version of CoreDocstoreSchemaInstaller */

public class PostgresCoreDocstoreSchemaInstaller extends CoreDocstoreSchemaInstaller
{
  /**
   * Constructor
   *
   * @param p_dbInfo DocstoreInfo used to get database information
   */
  public PostgresCoreDocstoreSchemaInstaller(DocstoreInfo p_dbInfo)
  {
    super(p_dbInfo);
    // Must follow super(p_dbInfo), which Java requires first; the function entries are then added
    // to the maps returned by the parent's getters.
    populateInstallHashtables();
  }

  /** Adds the PostgreSQL function definitions to the drop and create tables */
  private void populateInstallHashtables()
  {
    HashMap<String,String>l_dropPackageBodies = getDropPackageBodiesSql();
    // PostgreSQL identifies a function by its name and argument types, so this list of fifteen
    // types must match the CREATE statement exactly or the drop will not find the function.
    l_dropPackageBodies.put("XYF_BLOB_WRITE",
                            "DROP FUNCTION XYF_BLOB_WRITE(INTEGER, INTEGER, BYTEA, INTEGER, BYTEA, " +
                            "                                      INTEGER, BYTEA, INTEGER, BYTEA, " +
                            "                                      INTEGER, BYTEA, INTEGER, BYTEA, " +
                            "                                      INTEGER, BYTEA)");
    l_dropPackageBodies.put("XYF_PERMISSIONS",
                            "DROP FUNCTION XYF_PERMISSIONS(INTEGER, INTEGER, INTEGER)");
    setDropPackageBodiesSql(l_dropPackageBodies);

    HashMap<String,String> l_createPackageBodies = getCreatePackageBodiesSql();
    // Argument $1 is the blob id, and the rest form seven (LAST_BYTE, DATA) pairs; a pair whose
    // LAST_BYTE is -1 is skipped. For example (42, 99, d1, 199, d2, -1, ...) inserts two
    // XYF_BLOB_STORAGE rows and returns 42. Plain CREATE FUNCTION fails if the function already
    // exists, so the drop entry must run first.
    l_createPackageBodies.put("XYF_BLOB_WRITE",
                              "CREATE FUNCTION XYF_BLOB_WRITE (INTEGER, INTEGER, BYTEA, INTEGER, BYTEA, " +
                              "                                         INTEGER, BYTEA, INTEGER, BYTEA, " +
                              "                                         INTEGER, BYTEA, INTEGER, BYTEA, " +
                              "                                         INTEGER, BYTEA) RETURNS INTEGER AS " +
      "' " +
      "BEGIN " +
      "  IF $2 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $2, $3); " +
      "  END IF; " +
      "  IF $4 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $4, $5); " +
      "  END IF; " +
      "  IF $6 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $6, $7); " +
      "  END IF; " +
      "  IF $8 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $8, $9); " +
      "  END IF; " +
      "  IF $10 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $10, $11); " +
      "  END IF; " +
      "  IF $12 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $12, $13); " +
      "  END IF; " +
      "  IF $14 != -1 THEN " +
      "    INSERT INTO XYF_BLOB_STORAGE (BLOB_ID, LAST_BYTE, DATA) VALUES ($1, $14, $15); " +
      "  END IF; "+
      "RETURN $1; " +
      "END;' " +
    "LANGUAGE 'plpgsql' ");

    // The body is single-quoted, so its inner quotes are doubled. The base part takes MAX of each
    // flag over rows matching the principal's cached alternate principals: 'Y' if any row has 'Y',
    // or 'N' and digest '00' when none match. Each ACL row of the file then appends '#', its
    // principal id and eight flags, stopping once the text exceeds P_MAX_ACL_LENGTH. With limit 20
    // and 11-character entries, two entries reach 22, so the result is base, the first 20
    // characters and 'overflow'; otherwise it ends with '>'. Limit 0 skips the loop and yields
    // base plus '>'.
    l_createPackageBodies.put("XYF_PERMISSIONS",
      "CREATE OR REPLACE FUNCTION XYF_PERMISSIONS (P_FILE_ID INTEGER, P_PRINCIPAL_ID INTEGER, P_MAX_ACL_LENGTH INTEGER) RETURNS TEXT " +
      "  AS '" +
      "   /*  This function returns string representing all acls on filesystem entry given by P_FILE_ID parameter. " +
      " The first item is special. It contains of ''Y''/''N'' flag string and group digest for principal given by P_PRINCIPAL_ID parameter. " +
      " The rest of the string is sequence of permission flags (Y/N) and internal principal ids for all user " +
      "  with any permission set for given filesystem entry. " +
      "  P_MAX_ACL_LENGTH - this is limitation of length only for \"all users\" acl string. " +
      " \"all users\" is set of users who have set any permission on entry given by " +
      "  parameter P_FILE_ID. We don''t limit acl string for user given by P_PRINCIPAL_ID parameter. " +
      "*/ " +
      "DECLARE " +
      "  L_BASE_ACLS TEXT; " +
      "  L_ALL_ACLS TEXT;  " +
      "  L_CURSOR_ROW RECORD; " +
      "   L_OVERFLOW_SUFFIX TEXT; " +
      "BEGIN " +
      "  L_ALL_ACLS := ''''::TEXT;  " +
      "  L_OVERFLOW_SUFFIX := ''overflow''::TEXT;  " +
      "  SELECT COALESCE(MAX(READ_FLAG),''N''::TEXT) || " +
      "    COALESCE(MAX(WRITE_FLAG),''N''::TEXT) || " +
      "    COALESCE(MAX(DELETE_FLAG), ''N''::TEXT) || " +
      "    COALESCE(MAX(PERMISSION_FLAG), ''N''::TEXT) || " +
      "    COALESCE(MAX(CHILD_INHERIT_READ_FLAG),''N''::TEXT) || " +
      "    COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),''N''::TEXT) || " +
      "    COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), ''N''::TEXT) || " +
      "    COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), ''N''::TEXT) || " +
      "    COALESCE(MAX(DIGEST), ''00''::TEXT) " +
      "INTO L_BASE_ACLS " +
      "   FROM XYF_ENTRY_ACLS XEA, XYF_CACHED_PRINCIPALS XCP " +
      "   WHERE XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID " +
      "   AND XEA.FILE_ID = P_FILE_ID " +
      "   AND XCP.PRINCIPAL_ID = P_PRINCIPAL_ID; " +
      "   IF (P_MAX_ACL_LENGTH  > 0) THEN " +
      "    FOR L_CURSOR_ROW IN " +
      "     SELECT " +
      "       PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, " +
      "       DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, " +
      "       CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
      "       CHILD_INHERIT_PERMISSION_FLAG FROM XYF_ENTRY_ACLS " +
      "    WHERE FILE_ID = P_FILE_ID " +
      "     LOOP " +
      "      L_ALL_ACLS := L_ALL_ACLS || ''#''::TEXT;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.PRINCIPAL_ID;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.READ_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.WRITE_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.DELETE_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.PERMISSION_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.CHILD_INHERIT_READ_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.CHILD_INHERIT_WRITE_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.CHILD_INHERIT_DELETE_FLAG;  " +
      "      L_ALL_ACLS := L_ALL_ACLS || L_CURSOR_ROW.CHILD_INHERIT_PERMISSION_FLAG; " +
      "      EXIT WHEN LENGTH(L_ALL_ACLS) > P_MAX_ACL_LENGTH; " +
      "     END LOOP; " +
      "   END IF; " +
      "     IF (LENGTH(L_ALL_ACLS) > P_MAX_ACL_LENGTH) THEN " +
      "    RETURN L_BASE_ACLS || SUBSTR(L_ALL_ACLS, 1, P_MAX_ACL_LENGTH) || L_OVERFLOW_SUFFIX; " +
      "  ELSE " +
      "     RETURN L_BASE_ACLS || L_ALL_ACLS || ''>''::TEXT;  " +
      "  END IF; " +
      "END;' " +
     " LANGUAGE 'plpgsql' "
  );


    // Written back so the parent holds both new function definitions whether or not the getter
    // returned its own map.
    setCreatePackageBodiesSql(l_createPackageBodies);
  }

  static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/PostgresCoreDocstoreSchemaInstaller.java#8 $"); }
}
