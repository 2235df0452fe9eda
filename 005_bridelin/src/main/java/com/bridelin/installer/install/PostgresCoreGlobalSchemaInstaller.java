/*
 * Adds PostgreSQL steps to the global schema install: a parameter check before install, and
 * sequence statements added in populateHashtables after the parent fills its maps.
 */
package com.bridelin.installer.install;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.util.PostgresUtil;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.util.HashMap;

/** PostgreSQL-specific version of CoreGlobalSchemaInstaller */

public class PostgresCoreGlobalSchemaInstaller extends CoreGlobalSchemaInstaller
{
  /**
   * Constructor
   *
   * @param p_dbInfo GlobalSchemaInfo database info
   */
  public PostgresCoreGlobalSchemaInstaller(GlobalSchemaInfo p_dbInfo)
  {
    super(p_dbInfo);
  }

    public void preInstallStep(GlobalSchemaInfo p_dbInfo, Connection p_filesDBCon) throws InstallModelException, NoValueException
    {
        // The announcer comes from the installer's own database info, while the parameters checked
        // are those passed in with the connection.
        PostgresUtil.validateDBParameters(getDatabaseInfo().getAnnouncer(), p_dbInfo, p_filesDBCon);
    }

  /** Adds the PostgreSQL sequence statements to the parent's tables. */
  protected void populateHashtables()
  {
    // Runs first so entries stored under the same key replace the parent's.
    super.populateHashtables();
    //Postgres specific

    HashMap<String,String>l_dropSequences = getDropSequencesSql();
    // Drop and create share one key so the sequence has a matching pair of statements.
    l_dropSequences.put("SEQUENCE/HIBERNATE_SEQUENCE", "DROP SEQUENCE HIBERNATE_SEQUENCE");
    setDropSequencesSql(l_dropSequences);

    HashMap<String,String>l_createSequences = getCreateSequencesSql();
    l_createSequences.put("SEQUENCE/HIBERNATE_SEQUENCE", "CREATE SEQUENCE HIBERNATE_SEQUENCE");
    setCreateSequencesSql(l_createSequences);

    HashMap<String,String>l_dropOld = getDropOldSql();
    // Only this old sequence is added to the drop-old map here.
    l_dropOld.put("SEQUENCE/V500_XYPRINCIPALSEQ", "DROP SEQUENCE V500_XYPRINCIPALSEQ");
    setDropOldSql(l_dropOld);
  }

  static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/install/PostgresCoreGlobalSchemaInstaller.java#6 $"); }
}
