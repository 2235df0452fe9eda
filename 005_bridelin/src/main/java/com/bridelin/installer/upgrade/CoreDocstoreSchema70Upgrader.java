package com.bridelin.installer.upgrade;

import com.bridelin.common.RandomUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.MakePropertyVersionedUpgradeStepPre7_2_40;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.installer.util.MessageBundle;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_ACTION_LOG;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema70Upgrader.java#19 $
public abstract class CoreDocstoreSchema70Upgrader extends CoreDocstoreSchemaUpgrader
{

  /**
   ** Prefix that marks a principal id still awaiting case insensitive processing.
   **/
  protected static final String PROCESS_INSENSITIVE = "_PROCESS_INSENSITIVE_";

  /** 
   ** The length of {@link #PROCESS_INSENSITIVE PROCESS_INSENSITIVE}. 
   **/
  protected static final int PROCESS_INSENSITIVE_LEN = PROCESS_INSENSITIVE.length();

  /** 
   ** The batch size for updates to the principal lookup table.
   **/
  protected static final int INSENSITVE_BATCH_COUNT = 10000;

  /** 
   ** Restart key of the log database update step.
   **/
  protected static final String STEP_UPDATE_LOG_PRINCIPALS = "D7.0.4_10";

  protected static final String LOG_PRINCIPAL_LIMIT = "100";

  /** 
   ** The number of tickets converted before committing.
   **/
  protected static final int TICKET_BATCH_SIZE = 5000;

  /** 
   ** The size of the file id range processed per wiki batch.
   **/
  protected static final int WIKI_BATCH_COUNT = 1000;

  private static String GRANTED_ACCESS_BASE_PID_PREFIX = "XY_PG_";
  protected static final int GROUP_KEY_SIZE = 8;
  protected static final int SHORT_ID_SIZE = 8;
  protected static final int TIMES_TO_RETRY_PRIVATE_GROUP_CREATE = 2;
  /** The ticket type is used during generation of the principal name. */
  public static final String TICKET_TYPE = "T";
  protected static final String WIKI_DIRECTORY_CONTENT_TYPE = "xythoswebui/wiki";
  protected static final String WIKI_PROPERTY = "XY_WIKI";

  /**
   ** {@inheritDoc}
   **/
  public UpgradeStep[] getUpgradeSteps()
  {
    UpgradeStep[] l_steps = new UpgradeStep[] {
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 0),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 1),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 2),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 3),

      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, "stepNOP", "PROCESS_TABLE", "XYF_PRINCIPAL_LOOKUPS", "D7.0.4_0"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_ACTION_LOG.getInstance(),XYF_ACTION_LOG.USER_ID, false, "D7.0.4_1"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_ACTION_LOG.getInstance(),XYF_ACTION_LOG.USER_LOCATION, false, "D7.0.4_2"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_ACTION_LOG.getInstance(),XYF_ACTION_LOG.DISPLAY_NAME, false, "D7.0.4_3"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_LOGS.getInstance(),XYF_LOGS.ACCESSING_USER_ID, false, "D7.0.4_4"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_LOGS.getInstance(),XYF_LOGS.ACCESSING_LOCATION, false, "D7.0.4_5"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_LOGS.getInstance(),XYF_LOGS.ACCESSING_DISPLAY_NAME, false, "D7.0.4_6"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_LOGS.getInstance(),XYF_LOGS.OWNER_USER_ID, false, "D7.0.4_7"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_LOGS.getInstance(),XYF_LOGS.OWNER_LOCATION, false, "D7.0.4_8"),
      new AddColumnUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_LOGS.getInstance(),XYF_LOGS.OWNER_DISPLAY_NAME, false, "D7.0.4_9"),
 
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, "stepNOP", "UPDATE_LOG_DB", "D7.0.4_10"),


      new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N1, "D7.0.4_11"),
      new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 4, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N2, "D7.0.4_12"),

      new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N3, "D7.0.5_0"),
      new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N4, "D7.0.5_1"),
      new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N5, "D7.0.5_2"),
      new DropIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N6, "D7.0.5_3"),
      new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N3, "D7.0.5_4"),
      new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N4, "D7.0.5_5"),
      new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N5, "D7.0.5_6"),
      new CreateIndexUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 5, XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.XYF_ACTION_LOG_N6, "D7.0.5_7"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 6),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 7),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 8),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 9),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 10),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 11),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 12),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 13),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 14),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 15),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 16),

      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17, "stepMarkCaseInsensitivePrincipals", "PROCESS_TABLE", "XYF_PRINCIPAL_LOOKUPS", "D7.0.17_0"),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 17, "stepCaseInsensitiveDN", "PROCESS_TABLE", "XYF_PRINCIPAL_LOOKUPS", "D7.0.17_1"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 18),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 19),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 20),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 21),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 22),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 23),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 24),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 25),

      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 26, "stepUpgradeWikiDirs", "UPGRADE_WIKIS", "D7.0.26_0"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 27),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 28),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 29),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 30),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 31),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 32),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 33),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 34, "stepMarkTicketsUnprocessed", "PREPARE_UPGRADE_TICKETS", "D7.0.34_0"),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 34, "stepConvertTickets", "UPGRADE_TICKETS", "D7.0.34_1"),

      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 35, "stepRenameWikiDirs", "UPGRADE_WIKIS", "D7.0.35_0"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 36),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 37),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 38),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 39, "stepFixWikiLastModifiedProps", "MAKE_WIKI_LAST_MODIFIED_PROPS_VERSIONED", "D7.0.39_0"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 40),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 41),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 42),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 43),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 44, "stepRemoveOrphanComments", "PROCESS_TABLE", "XYF_COMMENTS", "D7.0.44_0"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 45),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 46, "stepDropPermissionsProcedure", "DROP_STORED_PROCEDURE", "XYF_PERMISSIONS", "D7.0.46_0"),
      new UpgradeStep(MAJOR_VERSION, MINOR_VERSION, 46, "stepUpdatePermissionsProcedure", "CREATE_STORED_PROCEDURE", "XYF_PERMISSIONS", "D7.0.46_1"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 47),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 48),
      new MakePropertyVersionedUpgradeStepPre7_2_40(MAJOR_VERSION, MINOR_VERSION, 49, "XY_LIVE_DEAD_DESCRIPTION", -1, "D7.0.49_0"),
      new MakePropertyVersionedUpgradeStepPre7_2_40(MAJOR_VERSION, MINOR_VERSION, 49, "XY_USER_EMAIL_AUTO_COMPLETE", -4, "D7.0.49_1"),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 50),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 51),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 52),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 53),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 54),

      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 59),
      new NullUpgradeStep(MAJOR_VERSION, MINOR_VERSION, 60),

    };

    return l_steps;
  }

  /**
   ** Returns the upgrade prefix for schema 7. All steps will have the same prefix.
   **
   ** @return the upgrade prefix for schema 7
   **/
  public String getUpgradePrefix()
  {
    return UPGRADE_PREFIX;
  }

  /**
   ** Does nothing. Used for the old Log update step.
   **/
  public void stepNOP()
  {
    // Empty Step
  }

  public void stepDropPermissionsProcedure() throws InstallModelException, NoValueException, SQLException
  {
    // does nothing here
  }

  public void stepUpdatePermissionsProcedure() throws InstallModelException, NoValueException, SQLException
  {
    // does nothing here
  }

  /**
   ** For the LDAP user model, prepends {@link #PROCESS_INSENSITIVE PROCESS_INSENSITIVE} to the principal ids
   ** within the user and group domains that use the DN as their unique id, so that they can be made case
   ** insensitive by {@link #stepCaseInsensitiveDN()}.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   **/
  public void stepMarkCaseInsensitivePrincipals() throws InstallModelException, SQLException, NoValueException
  {
    // only the LDAP user model is processed
    if (isLDAPUserModel())
    {
      // prepare the enumeration sql
      ResultSet l_setEnum = null;
      ArrayList<String> l_binds = new ArrayList<String> ();
      // which users and groups to process
      boolean l_users = isUserUniqueDN(),
              l_groups = isGroupUniqueDN();
      // the sql that marks the matching principals
      String l_sqlUpdate = getMarkInsensitivePrincipal();

      // move the dn's to the array for we will be performing sql in the result loop later
      try
      {
        // Domains are copied into a list first because the updates below run while this result set
        // would otherwise still be open.
        l_setEnum = getDomains(l_users, l_groups);

        while (l_setEnum.next())
        {
          l_binds.add(l_setEnum.getString(1));
        }
      }
      finally
      {
        if (l_setEnum != null) l_setEnum.close();
      }

      for (String l_dbDN : l_binds)
      {
        // perform the escaping of the DN
        String l_safeDN = InstallerUtil.string2HttpSafe(l_dbDN).toUpperCase();
        // A leading '%' lets the pattern match any principal id that ends with this domain DN; the
        // DN is escaped so its own '%' and '_' are matched literally.
        String l_wildDN = '%' + escapeLikeCondition(l_safeDN);

        // The restart key includes the DN so each domain is tracked separately when the step is
        // resumed.
        batchUpdate(l_sqlUpdate, new String[] {l_wildDN}, new int[0],
                    XYF_PRINCIPAL_LOOKUPS.getInstance(), l_safeDN, getRestartTableName(),
                    "D7.0.17_0" + l_dbDN, INSENSITVE_BATCH_COUNT,
                    XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID);

      }
    }
  }

  /**
   ** Removes the {@link #PROCESS_INSENSITIVE PROCESS_INSENSITIVE} marker from marked principals and stores their ids
   ** upper case. Principals whose upper case id already exists are marked as deleted conflicts instead.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException if an update does not change exactly one row.
   **/
  public void stepCaseInsensitiveDN() throws SQLException, InstallModelException, NoValueException
  {
    // select all principals that start with the marker for unprocessed insensitive principals
    PreparedStatement l_stmtQuery = getPreparedStatement("SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID FROM XYF_PRINCIPAL_LOOKUPS " +
                "WHERE PRINCIPAL_ID LIKE '" + escapeLikeCondition(PROCESS_INSENSITIVE) + "%' " + getEscapeClause() + " " +
                "ORDER BY INTERNAL_PRINCIPAL_ID DESC");

    // updates the principal unless its upper case id is already taken
    PreparedStatement l_stmtUpdateValid = getCaseInsensitiveUpdateValidStatement();

    // mark the element as a conflict
    PreparedStatement l_stmtUpdateConflict = getPreparedStatement("UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = " +
                getConcat("'_DELETED_CONFLICT_'", "?") + " " +
                "WHERE INTERNAL_PRINCIPAL_ID = ?");

    // Starting at the batch size forces the first pass; the loop stops once a pass handles fewer
    // rows than a full batch, which includes an empty result.
    int l_count = INSENSITVE_BATCH_COUNT;

    // get a batch of 10,000
    while (l_count == INSENSITVE_BATCH_COUNT)
    {
      l_count = 0;

      // run the query and update
      ResultSet l_setQuery = l_stmtQuery.executeQuery();

      try
      {
        // The row limit is checked after next(), so the cursor may step one row past the batch;
        // that row is not processed and reappears in the next query because it still carries the
        // marker.
        while (l_setQuery.next() && l_count < INSENSITVE_BATCH_COUNT)
        {
          l_count++;
          int l_internalID = l_setQuery.getInt(1);
          String l_markedPrincipalID = l_setQuery.getString(2);
          // Strips the marker to recover the stored id, e.g. "_PROCESS_INSENSITIVE_cn=a" becomes
          // "cn=a".
          String l_principalID = l_markedPrincipalID.substring(PROCESS_INSENSITIVE_LEN);

          // this statement does not update if the upper case id already exists, so we try it first
          getDatabaseInfo().setUTF8String(l_stmtUpdateValid, 1, l_principalID);
          l_stmtUpdateValid.setInt(2, l_internalID);
          getDatabaseInfo().setUTF8String(l_stmtUpdateValid, 3, l_principalID);

          // run the update
          int l_updateCount = l_stmtUpdateValid.executeUpdate();

          // if nothing was updated, the id conflicts with an existing one, so we mark it as a conflict
          if (l_updateCount == 0)
          {
            getDatabaseInfo().setUTF8String(l_stmtUpdateConflict, 1, l_principalID);
            l_stmtUpdateConflict.setInt(2, l_internalID);

            // The conflict form keeps the original case after the prefix, so the row no longer
            // matches the marker query and the loop cannot revisit it.
            l_updateCount = l_stmtUpdateConflict.executeUpdate();
          }

          // sanity check
          if (l_updateCount != 1)
          {
            // Each row must change exactly one record; zero or several means the id or the table
            // changed underneath the step.
            throw new InstallModelException("CoreDocstoreSchemaUpdateFrom60to70:345", "Sanity check failed: Unexpected update count: " + l_updateCount);
          }
        }
      }
      finally
      {
        if (l_setQuery != null) l_setQuery.close();
      }

      // commit the update
      getConnection().commit();
    }
  }

  /**
   ** Sets the wiki mime type on all directories that carry the wiki property.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException if the property id range cannot be read.
   **/
  public void stepUpgradeWikiDirs() throws SQLException, InstallModelException, NoValueException
  {
    // use the property and namespace id to identify the results
    PreparedStatement l_propSelect = getGlobalSchemaPreparedStatement("SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ?");
    l_propSelect.setInt(1, -1);
    getDatabaseInfo().setUTF8String(l_propSelect, 2, WIKI_PROPERTY);

    // get the property def id and use it to identify all wiki base directories
    ResultSet l_propResult = l_propSelect.executeQuery();
    if (l_propResult.next())
    {
      int l_propID = l_propResult.getInt(1);

      // we can perform a long fast but blind update of all files with wiki properties using the key id mins and maxes
      PreparedStatement l_rangeSelect = getPreparedStatement("SELECT MIN(PROPERTY_OWNER_ID), MAX(PROPERTY_OWNER_ID) FROM XYF_PROPERTIES");

      ResultSet l_rangeResult = l_rangeSelect.executeQuery();
      if (!l_rangeResult.next())
      {
        // big no go
        throw new InstallModelException("CoreDocstoreUpgrade60To70:stepUpgradeWikiDirs", "Error getting range.");
      }

      int l_min = l_rangeResult.getInt(1);
      int l_max = l_rangeResult.getInt(2);

      l_rangeResult.close();

      // Bounds are exclusive on both sides, so the window starts one below the minimum; with min 5
      // the first pass covers ids 5 to 10003.
      int l_greater = l_min - 1;
      int l_less = l_greater + INSENSITVE_BATCH_COUNT;

      // prepare the update statement
      PreparedStatement l_dirUpdate =
        getPreparedStatement("UPDATE XYF_FILES SET MIME_TYPE = ? WHERE FILE_ID IN ( " +
                               " SELECT XP.PROPERTY_OWNER_ID FROM XYF_PROPERTIES XP " +
                               "    WHERE XP.PROPERTY_OWNER_TYPE = ? AND XP.PROPERTY_DEFINITION_ID = ? " +
                               "    AND XP.PROPERTY_OWNER_ID > ? AND XP.PROPERTY_OWNER_ID < ? " +
                               ") " );
      // If XYF_PROPERTIES is empty, MIN and MAX read as 0 and the loop runs once over an empty
      // range.
      while (l_greater <= l_max)
      {
        l_dirUpdate.setString(1, WIKI_DIRECTORY_CONTENT_TYPE);
        // Owner type 0 restricts the update to the owner type used here for files.
        l_dirUpdate.setInt(2, 0);
        l_dirUpdate.setInt(3, l_propID);
        l_dirUpdate.setInt(4, l_greater);
        l_dirUpdate.setInt(5, l_less);

        l_dirUpdate.execute();

        // The next lower bound is the last included id, so adjacent windows share no id and skip
        // none: 4..10004, then 10003..20003.
        l_greater = l_less - 1;
        l_less = l_greater + INSENSITVE_BATCH_COUNT;

        // commit this update
        getConnection().commit();
      }

      // clean them up
      l_dirUpdate.close();
    }

    // clean up
    l_propResult.close();
    l_propSelect.close();
  }

  /**
   ** Append the <em>.xapp</em> extension to wiki directories that exist in the file system and do not have them yet.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException if more than one record was renamed for a wiki.
   **/
  public void stepRenameWikiDirs() throws SQLException, InstallModelException, NoValueException
  {
    // prepare a quick range query
    PreparedStatement l_rangeSelect = getPreparedStatement("SELECT MIN(FILE_ID), MAX(FILE_ID) FROM XYF_FILES WHERE MIME_TYPE = ? ");
    l_rangeSelect.setString(1, WIKI_DIRECTORY_CONTENT_TYPE);

    ResultSet l_rangeResult = l_rangeSelect.executeQuery();
    // An aggregate query always returns one row, so this return only happens on an unusual driver;
    // with no wiki rows MIN and MAX read as 0 and one empty window is scanned.
    if (!l_rangeResult.next())
    {
      // no wiki directories means no other steps will execute anything useful
      return;
    }

    // get set up for batches
    int l_min = l_rangeResult.getInt(1);
    int l_max = l_rangeResult.getInt(2);

    l_rangeResult.close();

    // Same exclusive window scheme as the wiki property update, stepping by the wiki batch size.
    int l_greater = l_min - 1;
    int l_less = l_greater + WIKI_BATCH_COUNT;

    // prepare the statements
    PreparedStatement l_wikiSelect = getPreparedStatement("SELECT FILE_ID FROM XYF_FILES WHERE MIME_TYPE = ? AND FILE_ID > ? AND FILE_ID < ? ");
    l_wikiSelect.setString(1, WIKI_DIRECTORY_CONTENT_TYPE);

    PreparedStatement l_wikiUpdate = getUpdateWikiNamePreparedStatement();

    // updating the directory and a new full path for all children
    // first determine if the id is a leaf or not by searching children via parent id
    PreparedStatement l_childSelect = getPreparedStatement("SELECT FILE_ID FROM XYF_URLS XU WHERE PARENT_ID = ? ");

    PreparedStatement l_updateChild = getUpdateWikiChildFullPathPreparedStatement();

    while (l_greater <= l_max)
    {
      // set the statement range vars
      l_wikiSelect.setInt(2, l_greater);
      l_wikiSelect.setInt(3, l_less);

      // execute the query
      ResultSet l_wikiRset = l_wikiSelect.executeQuery();

      // loop through all id's and rename
      int l_wikiFileID = -1;

      // A zero update count means the name already ends in .xapp, which makes the step safe to
      // rerun.
      while (l_wikiRset.next())
      {
        l_wikiFileID = l_wikiRset.getInt(1);

        l_wikiUpdate.setInt(1, l_wikiFileID);

        // if the file has already been changed, l_updateCount will equal zero
        int l_updateCount = l_wikiUpdate.executeUpdate();

        // FILE_ID should identify one URL row; more than one rename would mean the file has
        // several URLs.
        if (l_updateCount > 1)
        {
          // this should not have happened
          throw new InstallModelException("CoreDocstoreUpgradeFrom60to70:348", "Wiki rename sanity failed: Multiple records renamed.");
        }
        else if (l_updateCount == 1)
        {
          // the wiki itself was just renamed, so only the full paths of its children need updating
          updateWikiChildFullPath(-1, l_wikiFileID, l_childSelect, l_updateChild, false);
        }
      }

      // clean up
      l_wikiRset.close();

      l_greater = l_less - 1;
      l_less = l_greater + WIKI_BATCH_COUNT;

      // commit this batch
      getConnection().commit();
    }

    // clean up
    l_wikiSelect.close();
    l_wikiUpdate.close();

    l_childSelect.close();
    l_updateChild.close();
  }

  /**
   ** Marks all tickets that still have visits left and have not expired as unprocessed.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   **/
  public void stepMarkTicketsUnprocessed() throws SQLException, InstallModelException, NoValueException
  {
    // a VISITS_VALID of -2 marks the ticket as unprocessed
    String l_sql = "UPDATE XYF_TICKETS SET VISITS_VALID = -2 " +
                   "WHERE (VISITS_USED < VISITS_VALID OR VISITS_VALID = -1) AND EXPIRATION > ? ";

    PreparedStatement l_stmt = getPreparedStatement(l_sql);

    // create the date and execute the update
    Timestamp l_now = new Timestamp(System.currentTimeMillis());
    l_stmt.setTimestamp(1, l_now);

    l_stmt.execute();
  }

  /**
   ** Converts tickets to private group principals and changes the grants to ACL entries.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException if no unique group key could be generated.
   **/
  public void stepConvertTickets() throws InstallModelException, NoValueException, SQLException
  {
    // tickets marked as unprocessed
    PreparedStatement l_stmtQuery = getPreparedStatement("SELECT XT.TICKET_ID, XU.FILE_ID, XP.PRINCIPAL_ID, XT.READ_FLAG, XT.WRITE_FLAG, XT.EXPIRATION, XU.FULL_PATH " +
                "FROM XYF_TICKETS XT, XYF_URLS XU, XYF_PRINCIPAL_LOOKUPS XP " +
                "WHERE XT.TARGET_SERVER = XU.VIRTUAL_SERVER " +
                "AND XT.TARGET_PATH = XU.FULL_PATH " +
                "AND XT.OWNER_PRINCIPAL_ID = XP.INTERNAL_PRINCIPAL_ID " +
                "AND XT.VISITS_VALID = -2");

    PreparedStatement l_stmtOwnerQuery = getGlobalSchemaPreparedStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XY_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ? ");

    // create a private group, enough information is already known at this time to make a valid private group
    PreparedStatement l_stmtCreateTicket = getGlobalSchemaPreparedStatement("INSERT INTO XY_PRIVATE_GROUPS (CREATION_DATE, GROUP_PRINCIPAL_ID, DISPLAY_NAME, PG_TYPE, OWNER_PRINCIPAL_ID," +
                                                                            "EXPIRATION_DATE, GROUP_KEY) " +
                                                                            "SELECT " + getSqlSelectTimestampBind() + ", " + getSqlSelectNumBind() + ", " +
                                                                            getSqlSelectStringBind() + ", '" + TICKET_TYPE + "', " + getSqlSelectNumBind() + ", " +
                                                                            getSqlSelectTimestampBind() + "," + getSqlSelectStringBind() + " " +
                                                                            " FROM BRIDELIN_DUAL " +
                                                                            "WHERE NOT EXISTS (SELECT 1 FROM XY_PRIVATE_GROUPS WHERE GROUP_KEY = ?) ");

    // grant the read and write access of the ticket
    PreparedStatement l_stmtInsertACE = getPreparedStatement("INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, " +
                "WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
                "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " +
                "VALUES (?, ?,  ?,   ?,  'N', 'N', 'N', 'N', 'N', 'N')");

    PreparedStatement l_stmtMarkProcessed = getPreparedStatement("UPDATE XYF_TICKETS SET VISITS_VALID = 0 " +
                "WHERE TICKET_ID = ?");

    PreparedStatement l_stmtInsertGlobalPrincipalID = getGlobalSchemaPreparedStatement("INSERT INTO XY_PRINCIPAL_LOOKUPS " +
                "(INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (?, ?)");

    PreparedStatement l_stmtInsertPrimaryPrincipalID = getPreparedStatement("INSERT INTO XYF_PRINCIPAL_LOOKUPS " +
                "(INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (?, ?)");

    // bundle for the ticket names, null if none was found
    MessageBundle l_bundle = getInstanceMessageBundle();

    ResultSet l_setQuery = null;

    // query set
    int l_ticketCounter = 0;
    int l_insertCount = 0;

    // insert the current date as we are creating records at this time
    l_stmtCreateTicket.setTimestamp(1, new Timestamp(System.currentTimeMillis()));

    try
    {

      l_setQuery = l_stmtQuery.executeQuery();

      // doing this to keep the loop consistent
      boolean l_hasNext = l_setQuery.next();

      // The outer loop ends only when the ticket query returns no rows, since processed tickets
      // are set to 0 and leave the -2 filter.
      while (l_hasNext)
      {
        // get the owner
        String l_ownerPrincipalID = l_setQuery.getString(3);
        int l_ownerInternalID = -1;

        l_stmtOwnerQuery.setString(1, l_ownerPrincipalID);
        ResultSet l_ownerQuery = l_stmtOwnerQuery.executeQuery();

        // Tickets whose owner has no global principal are skipped and stay at -2, so each
        // restarted query returns them again.
        if (l_ownerQuery.next())
        {
          l_ownerInternalID = l_ownerQuery.getInt(1);

          // setup group name, we need a global ID after creating a group
          String l_ticketID = l_setQuery.getString(1);
          int l_fileID = l_setQuery.getInt(2);
          String l_readFlag = l_setQuery.getString(4);
          String l_writeFlag = l_setQuery.getString(5);
          Timestamp l_expiration = l_setQuery.getTimestamp(6);
          String l_entryName = l_setQuery.getString(7);

          // generate a unique id
          int l_bridelinInternalGroupID =  getNextSequenceValue("xy_principal_lookups", getGlobalSchemaConnection());
          // This draws a separate value from the private group sequence, so the principal id and
          // internal id come from different sequences.
          String l_groupPrincipalID = createTicketPrincipalID(l_ownerPrincipalID);

          // add to the global principal lookups first
          l_stmtInsertGlobalPrincipalID.setInt(1, l_bridelinInternalGroupID);
          getDatabaseInfo().setUTF8String(l_stmtInsertGlobalPrincipalID, 2, l_groupPrincipalID);

          // run the update
          l_stmtInsertGlobalPrincipalID.execute();

          // generate the group
          l_stmtCreateTicket.setInt(2, l_bridelinInternalGroupID);

          getDatabaseInfo().setUTF8String(l_stmtCreateTicket, 3, generateTicketName(l_ownerPrincipalID, l_entryName, l_bundle));

          l_stmtCreateTicket.setInt(4, l_ownerInternalID);
          l_stmtCreateTicket.setTimestamp(5, l_expiration);

          l_insertCount = 0;

          // attempt to generate a unique ticket 2 times before failing
          for (int i = 0; l_insertCount == 0 && i < TIMES_TO_RETRY_PRIVATE_GROUP_CREATE; ++i)
          {
            String l_groupKey = createKey();
            l_stmtCreateTicket.setString(6, l_groupKey);
            l_stmtCreateTicket.setString(7, l_groupKey);
            l_insertCount = l_stmtCreateTicket.executeUpdate();
          }

          // After two duplicate keys the whole step fails instead of creating a group without a
          // unique key.
          if (l_insertCount == 0)
          {
            throw new InstallModelException("CoreDocumentUpgradeFrom60To70:460", "Unable to generate unique ID for ticket.");
          }

          // add to the primary principal lookups next
          int l_primaryInternalGroupID = getNextSequenceValue("xy_principal_lookups", getGlobalSchemaConnection());

          l_stmtInsertPrimaryPrincipalID.setInt(1, l_primaryInternalGroupID);
          getDatabaseInfo().setUTF8String(l_stmtInsertPrimaryPrincipalID, 2, l_groupPrincipalID);

          // run the update
          l_stmtInsertPrimaryPrincipalID.execute();

          // generate the ace
          l_stmtInsertACE.setInt(1, l_fileID);
          l_stmtInsertACE.setInt(2, l_primaryInternalGroupID);
          l_stmtInsertACE.setString(3, l_readFlag);
          l_stmtInsertACE.setString(4, l_writeFlag);

          l_stmtInsertACE.execute();

          // mark the processed ticket
          l_stmtMarkProcessed.setString(1, l_ticketID);
          l_stmtMarkProcessed.execute();

          // account for successful processing
          l_ticketCounter++;
        }

        // close the ownerQuery set
        l_ownerQuery.close();

        // check for more successful updates
        l_hasNext = l_setQuery.next();

        // after more than 5000 converted tickets, we commit and start a new query
        if (l_hasNext && l_ticketCounter <= TICKET_BATCH_SIZE)
        {
          // going to continue, dont want closing result set to happen
          continue;
        }

        // close the current result set and start a new one
        l_setQuery.close();
        l_setQuery = null;

        // commit the inserts and updates against both schemas
        getConnection().commit();
        // Both connections are committed because the inserts span the primary and the global
        // schema.
        getGlobalSchemaConnection().commit();

        // now do the execute, migrating to the next result set
        l_setQuery = l_stmtQuery.executeQuery();

        // When the last row was seen, the new query is only opened and the loop exits with
        // l_hasNext false; the finally block closes it.
        if (l_hasNext)
        {
          // position the new result set and start counting the next batch
          l_hasNext = l_setQuery.next();
          l_ticketCounter = 0;
        }
      }
    }
    finally
    {
      // close the result set;
      if (l_setQuery != null)
      {
        l_setQuery.close();
        l_setQuery = null;
      }
    }
  }

  /**
   ** Makes the wiki last modified properties versioned by copying each unversioned property to every version of its
   ** file and then removing the unversioned property.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   **/
  public void stepFixWikiLastModifiedProps() throws SQLException, InstallModelException, NoValueException
  {
    String l_selectSql = "SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
                         "WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = ? ";

    String l_rangeSql = "SELECT MIN(PROPERTY_OWNER_ID), MAX(PROPERTY_OWNER_ID) " +
                        "FROM XYF_PROPERTIES " +
                        "WHERE PROPERTY_DEFINITION_ID = ? OR PROPERTY_DEFINITION_ID = ? ";

    String l_insertSql = "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, " +
                         " PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, " +
                         " NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, " +
                         " SHORT_STRING_DISPLAY, BIG_DECIMAL_VALUE) " +

                         "SELECT XP.PROPERTY_OWNER_TYPE, XP.PROPERTY_OWNER_ID, XV.VERSION, " +
                         "       XP.PROPERTY_DEFINITION_ID, XP.VALUE_POSITION, XP.SHORT_STRING_VALUE, " +
                         "       XP.NUMBER_VALUE, XP.DATE_VALUE, XP.STRING_VALUE, XP.VALUE_LANG, " +
                         "       XP.SHORT_STRING_DISPLAY, XP.BIG_DECIMAL_VALUE " +
                         "FROM XYF_PROPERTIES XP, XYF_FILE_VERSIONS XV " +
                         "WHERE XP.PROPERTY_OWNER_ID = XV.FILE_ID AND XP.VERSION_NUMBER = -1 " +
                         "AND XP.PROPERTY_DEFINITION_ID = ? AND XP.PROPERTY_OWNER_ID > ? AND XP.PROPERTY_OWNER_ID < ? ";

    String l_cleanUpSql = "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = -1 AND PROPERTY_OWNER_ID > ? AND PROPERTY_OWNER_ID < ? ";

    // properties with these definition ID's need to be updated
    int l_lastModifiedPropDefId = -1;
    int l_lastModifiedByPropDefId = -1;

    // get the property def IDs
    PreparedStatement l_selectStmt = getGlobalSchemaPreparedStatement(l_selectSql);

    getDatabaseInfo().setUTF8String(l_selectStmt, 1, "XY_WIKI_PANEL_LAST_MODIFIED");
    l_selectStmt.setInt(2, -1);

    ResultSet l_rset = l_selectStmt.executeQuery();

    if (l_rset.next())
    {
      l_lastModifiedPropDefId = l_rset.getInt(1);
    }

    l_rset.close();

    getDatabaseInfo().setUTF8String(l_selectStmt, 1, "XY_WIKI_PANEL_LAST_MODIFIED_BY");
    l_selectStmt.setInt(2, -1);

    l_rset = l_selectStmt.executeQuery();

    if (l_rset.next())
    {
      l_lastModifiedByPropDefId = l_rset.getInt(1);
    }

    l_rset.close();
    l_selectStmt.close();

    // neither property was found
    if (l_lastModifiedPropDefId == -1 && l_lastModifiedByPropDefId == -1)
    {
      return;
    }

    // get the range of property owner ids
    PreparedStatement l_rangeStmt = getPreparedStatement(l_rangeSql);

    l_rangeStmt.setInt(1, l_lastModifiedPropDefId);
    l_rangeStmt.setInt(2, l_lastModifiedByPropDefId);

    l_rset = l_rangeStmt.executeQuery();

    if (!l_rset.next())
    {
      // no range was returned; done
      l_rset.close();
      l_rangeStmt.close();
      return;
    }

    int l_min = l_rset.getInt(1);
    int l_max = l_rset.getInt(2);

    l_rset.close();
    l_rangeStmt.close();

    // Windows are exclusive at both ends, as in the other range steps, stepping by the wiki batch
    // size.
    int l_greater = l_min - 1;
    int l_less = l_greater + WIKI_BATCH_COUNT;

    // prepare the insert and clean up statements
    PreparedStatement l_insertStmt = getPreparedStatement(l_insertSql);
    PreparedStatement l_cleanUpStmt = getPreparedStatement(l_cleanUpSql);

    // update our batches
    while (l_greater <= l_max)
    {
      // copy 'last modified' property, if it exists
      if (l_lastModifiedPropDefId != -1)
      {
        l_insertStmt.setInt(1, l_lastModifiedPropDefId);
        l_insertStmt.setInt(2, l_greater);
        l_insertStmt.setInt(3, l_less);

        // Copies the unversioned (-1) value to every version of the file before the delete below
        // removes the -1 rows for the same window.
        l_insertStmt.executeUpdate();

        l_cleanUpStmt.setInt(1, l_lastModifiedPropDefId);
        l_cleanUpStmt.setInt(2, l_greater);
        l_cleanUpStmt.setInt(3, l_less);

        l_cleanUpStmt.executeUpdate();
        // Commits per property and window so the copy and its cleanup are persisted together.
        getConnection().commit();
      }

      // copy 'last modified by' property, if it exists
      if (l_lastModifiedByPropDefId != -1)
      {
        l_insertStmt.setInt(1, l_lastModifiedByPropDefId);
        l_insertStmt.setInt(2, l_greater);
        l_insertStmt.setInt(3, l_less);

        l_insertStmt.executeUpdate();

        l_cleanUpStmt.setInt(1, l_lastModifiedByPropDefId);
        l_cleanUpStmt.setInt(2, l_greater);
        l_cleanUpStmt.setInt(3, l_less);

        l_cleanUpStmt.executeUpdate();
        getConnection().commit();
      }

      l_greater = l_less - 1;
      l_less = l_greater + WIKI_BATCH_COUNT;
    }

    // clean up
    l_insertStmt.close();
    l_cleanUpStmt.close();
  }

  /**
   ** Step for removing orphan comments; does nothing here.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   **/
  public void stepRemoveOrphanComments() throws SQLException, InstallModelException, NoValueException
  {
    // does nothing here
  }

  protected CoreDocstoreSchema70Upgrader(DocstoreInfo p_dbInfo)
  {
    super(p_dbInfo);
  }

  /**
   ** Recursively updates the full paths of a wiki directory's descendants.
   **
   ** @param p_parentID the id of the parent
   ** @param p_childID  the id of the child
   ** @param p_childSelect2 the child select statement
   ** @param p_updateChild  the child update statement
   ** @param p_update <code>true</code> to update the full path of the child itself
   **
   ** @return the number of updated records
   **
   ** @throws SQLException if a database error occurs.
   ** @throws InstallModelException
   **
   **/
  protected int updateWikiChildFullPath(int p_parentID, int p_childID, PreparedStatement p_childSelect2, PreparedStatement p_updateChild, boolean p_update)
    throws SQLException, InstallModelException
  {
    int l_count = 0;

    if (p_update)
    {
      // this will only happen after the parent has been updated
      p_updateChild.setInt(1, p_parentID);
      p_updateChild.setInt(2, p_childID);

      l_count = p_updateChild.executeUpdate();
    }

    // now move onto its children and recurse through each of them
    p_childSelect2.setInt(1, p_childID);

    // select the children and keep them in a list, as the select statement is reused by the recursion
    ResultSet  l_childRset2 = p_childSelect2.executeQuery();

    List l_childList = new ArrayList();

    while (l_childRset2.next())
    {
      // add the child id to the list
      l_childList.add(l_childRset2.getInt(1));
    }

    // clean up
    l_childRset2.close();

    // now recurse through the list
    Iterator l_it = l_childList.iterator();

    while (l_it.hasNext())
    {
      // The child is now the parent, so its freshly updated full path is used for its own
      // children; parents are always updated before descendants.
      l_count += updateWikiChildFullPath(p_childID, (Integer) l_it.next(), p_childSelect2, p_updateChild, true);
    }

    return l_count;
  }

  /**
   ** The prepared statement will update a file URL wiki with .xapp appended to the name.
   **
   ** @return the update file statement
   **
   ** @throws SQLException if a database error occurs.
   ** @throws InstallModelException
   ** @throws NoValueException
   **
   **/
  protected PreparedStatement getUpdateWikiNamePreparedStatement() throws SQLException, InstallModelException, NoValueException
  {
    // The NOT LIKE condition makes the rename idempotent: an already renamed wiki updates zero
    // rows.
    return getPreparedStatement("UPDATE XYF_URLS SET FILE_NAME = FILE_NAME || '.xapp', FULL_PATH = FULL_PATH || '.xapp' WHERE FILE_ID = ? " +
                "AND FILE_NAME NOT LIKE '%.xapp'");
  }

  /**
   ** The prepared statement will update a file URL with a new full path.
   **
   ** @return the update file statement
   **
   ** @throws SQLException if a database error occurs.
   ** @throws InstallModelException
   ** @throws NoValueException
   **
   **/
  protected PreparedStatement getUpdateWikiChildFullPathPreparedStatement() throws SQLException, InstallModelException, NoValueException
  {
    return getPreparedStatement("UPDATE XYF_URLS SET FULL_PATH = " +
                                "(SELECT XU2.FULL_PATH FROM XYF_URLS XU2 WHERE XU2.FILE_ID = ?) " +
                                "|| '/' || FILE_NAME " +
                                "WHERE FILE_ID = ?");
  }

  /**
   ** Provides Right String Operation for SQL Update Statements.
   **
   ** @param p_strColumn Column to be RIGHT operated on.
   ** @param p_strStart Start index.
   **
   ** @return  The RIGHT(p_strColumn, p_strStart) sql.
   **/
  protected String getRightOperator(String p_strColumn, String p_strStart)
  {
    return "SUBSTR(" + p_strColumn + ", " + p_strStart + ")";
  }

  /**
   ** Provides the SQL concatenation of two operands.
   **
   ** @param p_strLeft  left of the concatenation statement
   ** @param p_strRight right of the concatenation statement
   **
   ** @return a left to right concatenation statement
   **/
  protected String getConcat(String p_strLeft, String p_strRight)
  {
    return p_strLeft + " || " + p_strRight;
  }

  /**
   ** Returns true if a global schema parameter matches its expected value.
   **
   ** @param p_param param to compare
   ** @param p_expected the expected value
   ** @return true if a global schema parameter matches its expected value
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   ** @throws java.sql.SQLException
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected boolean isExpectedParameter(String p_param, String p_expected)
    throws SQLException, InstallModelException, NoValueException
  {
    PreparedStatement  l_stmt = null;
    ResultSet          l_set = null;

    try
    {
      l_stmt = getGlobalSchemaPreparedStatement("SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ?");

      l_stmt.setString(1, p_param);
      l_stmt.setString(2, p_expected);

      l_set = l_stmt.executeQuery();

      return l_set.next(); // if something is returned the param matches the expected value
    }
    finally
    {
      if (l_set != null)
      {
        l_set.close();
      }

      if (l_stmt != null)
      {
        l_stmt.close();
      }
    }
  }

  /**
   ** Returns <code>true</code> if the Unique Group DN property is set.
   ** @return <code>true</code> if the Unique Group DN property is set.
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected boolean isGroupUniqueDN() throws SQLException, InstallModelException, NoValueException
  {
    return isExpectedParameter("Bridelin.Ldap.GroupUniqueIDAttributeName", "dn");
  }

  /**
   ** Returns <code>true</code> if the Unique User DN property is set.
   ** @return <code>true</code> if the Unique User DN property is set.
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected boolean isUserUniqueDN() throws SQLException, InstallModelException, NoValueException
  {
    return isExpectedParameter("Bridelin.Ldap.UserUniqueIDAttributeName", "dn");
  }

  /**
   ** Returns <code>true</code> if the model matches AD or LDAP (not standard user).
   ** @return <code>true</code> if the model matches AD or LDAP (not standard user).
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected boolean isLDAPUserModel() throws SQLException, InstallModelException, NoValueException
  {
    return isExpectedParameter("Bridelin.Security.UserLifecycleClass",
                               "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager");
  }

  /**
   ** Returns <code>true</code> if the model matches the standard user model.
   **
   ** @return <code>true</code> if the model matches the standard user model.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected boolean isStandardUserModel() throws SQLException, InstallModelException, NoValueException
  {
    return isExpectedParameter("Bridelin.Security.UserLifecycleClass", "com.bridelin.security.DefaultPrincipalManager");
  }

  /**
   ** Checks that no principals are left marked for log processing.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException if not all principals were processed.
   ** @throws com.bridelin.common.api.NoValueException
   **/
  public void sanityLogProcessed() throws InstallModelException, NoValueException, SQLException
  {
    ResultSet l_setSanity = null;

    try
    {
      PreparedStatement l_stmt = getPreparedStatement("SELECT 1 FROM XYF_PRINCIPAL_LOOKUPS " +
                  "WHERE PRINCIPAL_ID LIKE '__LOG_PROCESSING__%'");
      l_setSanity = l_stmt.executeQuery();

      if (l_setSanity.next())
      {
        // still something from the old log
        throw new InstallModelException("DocstoreUpgradeFrom60to70:178", "Not all principals processed");
      }
    }
    finally
    {
      if (l_setSanity != null)
      {
        l_setSanity.close();
      }
    }
  }

  /**
   ** Retrieves the domains required.
   **
   ** @param p_users <code>true</code> to retrieve user domains
   ** @param p_groups <code>true</code> to retrieve group domains
   **
   ** @return the list of domains required.
   **
   ** @throws java.sql.SQLException if an error occurs when accessing the database.
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   **/
  protected ResultSet getDomains(boolean p_users, boolean p_groups) throws SQLException, NoValueException, InstallModelException
  {
    // "0=1" gives a false base so each optional term can start with OR; with neither flag set, no
    // domain is returned.
    String l_sqlEnum = "SELECT DN FROM XY_LDAP_DOMAINS WHERE 0=1 " + // need an additional 'where' after
                       // possibly add the root domains
                       ((p_users || p_groups) ? "OR DN_TYPE_FLAG = ? " : "") +
                       // optionally add in the user domains
                       (p_users ? "OR DN_TYPE_FLAG = ? OR DN_TYPE_FLAG = ? " : "") +
                       // optionally add in the group domains
                       (p_groups ? "OR DN_TYPE_FLAG = ? " : "");

    PreparedStatement l_stmtEnum = getGlobalSchemaPreparedStatement(l_sqlEnum);

    // bind the domain types in the order they were added
    int l_param = 0;
    // Binds must follow the order the OR terms were appended; the root domain comes first whenever
    // either flag is set.
    if (p_users || p_groups)
    {
      l_stmtEnum.setString(++l_param, "ACTIVE_DIR_ROOT_DOMAIN");
    }

    if (p_users)
    {
      l_stmtEnum.setString(++l_param, "USER_DOMAIN");
      l_stmtEnum.setString(++l_param, "DEFAULT_USER_DOMAIN");
    }

    if (p_groups)
    {
      l_stmtEnum.setString(++l_param, "GROUP_DOMAIN");
    }


    return l_stmtEnum.executeQuery();
  }

  /**
   ** Returns the sql that prepends {@link #PROCESS_INSENSITIVE PROCESS_INSENSITIVE} to the principals whose upper case
   ** id matches the bound pattern.
   **
   ** @return the sql to mark case insensitive principals
   **
   ** @throws SQLException if database error occurs
   **/
  protected String getMarkInsensitivePrincipal() throws SQLException
  {
    // the first condition selects the principals matching the bound pattern (upper)
    // the following ones ensure we don't remark principals already marked or deleted
    return "UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = " + getConcat("'" + PROCESS_INSENSITIVE + "'", "PRINCIPAL_ID") + " " +
    "WHERE " +
      "UPPER(PRINCIPAL_ID) LIKE ? " + getEscapeClause() + // the 1st bind parameter goes here
      " AND PRINCIPAL_ID NOT LIKE '" + escapeLikeCondition(PROCESS_INSENSITIVE) + "%' " + getEscapeClause() +
      "AND PRINCIPAL_ID NOT LIKE '" + escapeLikeCondition("_DELETED") + "%' " + getEscapeClause();
  }

  /**
   ** Returns the statement that sets a principal id to its upper case value, unless that upper case value
   ** is already used by another principal.
   **
   ** @return the prepared statement for the case insensitive update
   **
   ** @throws SQLException if a database error occurs.
   ** @throws InstallModelException
   ** @throws NoValueException
   **/
  protected PreparedStatement getCaseInsensitiveUpdateValidStatement() throws SQLException, InstallModelException, NoValueException
  {
    // UPPER(?) is bound twice with the same id: once for the new value and once for the existence
    // check that blocks a duplicate.
    return getPreparedStatement("UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = UPPER(?) WHERE INTERNAL_PRINCIPAL_ID = ? " +
                                                       "AND NOT EXISTS (SELECT 1 FROM XYF_PRINCIPAL_LOOKUPS XPM " +
                                                                       "WHERE XPM.PRINCIPAL_ID = UPPER(?))");
  }

  /**
   ** Escapes all occurrences of '%', '_' and the escape character for use in a LIKE condition.
   **
   ** @param p_condition the like condition
   **
   ** @return The formatted like string condition
   **/
  protected String escapeLikeCondition(String p_condition)
  {
    // prefix each '%', '_' and escape character with the escape character
    return p_condition.replaceAll("([%_" + getEscapeReplace() + "])", getEscapeReplace() + "$1");
  }

  /**
   ** Returns the escape character used in LIKE conditions, a dollar sign, quoted for use in a regular expression.
   **
   ** @return the escape character used in LIKE conditions
   **/
  protected String getEscapeReplace()
  {
    return "\\$";
  }

  /**
   ** Returns the escape clause used on LIKE statements, escaping with a dollar sign.
   **
   ** @return the like escape clause
   **/
  protected String getEscapeClause()
  {
    return "ESCAPE '$'";
  }

  /**
   ** Creates a key with a length of eight URL safe characters using Random Util
   **
   ** @return a key generated using Random utils
   **/
  protected String createKey()
  {
    return RandomUtil.generateURLSafeRandomID(SHORT_ID_SIZE);
  }

  /**
   ** Creates a ticket principal ID from the next private group sequence value and the owner.
   **
   ** @param p_ownerPrincipalID the owner of principal
   **
   ** @return the principal id for a ticket
   **
   ** @throws InstallModelException
   ** @throws NoValueException
   ** @throws SQLException
   **/
  protected String createTicketPrincipalID(String p_ownerPrincipalID) throws InstallModelException, NoValueException, SQLException
  {
    // Example: sequence value 42 and owner "bob" give "XY_PG_T_42:bob".
    return GRANTED_ACCESS_BASE_PID_PREFIX + TICKET_TYPE + "_" +
                                             getNextSequenceValue("xy_private_groups", getGlobalSchemaConnection()) +
                                             ":" + p_ownerPrincipalID;
  }

  /**
   ** Gets the installer prompts message bundle for the default language, if any.
   **
   ** @return the message bundle, or <code>null</code> if none was found
   **
   ** @throws java.sql.SQLException
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException if the default language parameter is missing.
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected MessageBundle getInstanceMessageBundle()
    throws SQLException, InstallModelException, NoValueException
  {
    PreparedStatement l_stmtDefaultLanguage = null;
    ResultSet         l_setDefaultLanguage  = null;

    try
    {
      l_stmtDefaultLanguage = getGlobalSchemaPreparedStatement("SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DefaultLanguage'");
      l_setDefaultLanguage = l_stmtDefaultLanguage.executeQuery();

      if (l_setDefaultLanguage.next())
      {
        String l_defaultLanguage = l_setDefaultLanguage.getString(1);

        try
        {
          // try and get the prompts resource bundle for the language
          ResourceBundle l_resourceBundle = ResourceBundle.getBundle("com.bridelin.installer.messages.installerPrompts", new Locale(l_defaultLanguage, ""));

          return new MessageBundle(l_resourceBundle);
        }
        catch (MissingResourceException l_exMissing)
        {
          // if the resource bundle isn't found, use defaults
        }
      }
      else
      {
        // this should not have happened
        throw new InstallModelException("CoreDocstoreUpgrade:514", "Could not locate default language parameter.");
      }
    }
    finally
    {
      if (l_setDefaultLanguage != null)
      {
        l_setDefaultLanguage.close();
      }

      if (l_stmtDefaultLanguage != null)
      {
        l_stmtDefaultLanguage.close();
      }
    }

    return null;
  }

  /**
   ** Generates a ticket name. Ensures unique names per owner by adding a '(#)' if a ticket name already exists.
   **
   ** @param p_ownerID     the owner of the ticket
   ** @param p_entryName   the name of the entry the ticket points to
   ** @param p_messageBun  the message translation bundle
   **
   ** @return the ticket name to be used
   **
   ** @throws java.sql.SQLException
   ** @throws com.bridelin.storageServer.api.installer.InstallModelException
   ** @throws com.bridelin.common.api.NoValueException
   **/
  protected String generateTicketName(String p_ownerID, String p_entryName, MessageBundle p_messageBun)
    throws SQLException, InstallModelException, NoValueException
  {
    // generate the name, using the bundle if provided
    String l_generatedName = translateTicketName(p_messageBun, "XM_TICKET_NAME_FORMAT",
      new String[] {p_entryName});

    // now query the database for the names already used by the owner
    PreparedStatement l_displayNames = null;
    try
    {
      l_displayNames = getGlobalSchemaPreparedStatement("SELECT 1 " +
        "FROM XY_PRIVATE_GROUPS XPG, XY_PRINCIPAL_LOOKUPS XPL " +
        "WHERE XPG.DISPLAY_NAME = ? " +
        "AND XPG.OWNER_PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID " +
        "AND XPL.PRINCIPAL_ID = ?");

      l_displayNames.setString(2, p_ownerID);

      // loop until a name is found that is not taken
      int l_count = 2;  // the first duplicate gets (2)
      while (true)
      {
        ResultSet l_setQuery = null;
        try
        {
          getDatabaseInfo().setUTF8String(l_displayNames, 1, l_generatedName);

          l_setQuery = l_displayNames.executeQuery();

          // finally, we do have a conflict
          if (l_setQuery.next())
          {
            // add the '(n)" to the end and try it again
            l_generatedName = translateTicketName(p_messageBun, "XM_TICKET_NAME_FORMAT_2",
              new String[] {p_entryName, String.valueOf(l_count)});
            l_count++;
          }
          else
          {
            // description is okay to use
            return l_generatedName;
          }
        }
        finally
        {
          if (l_setQuery != null)
          {
            l_setQuery.close();
          }
        }
      }
    }
    finally
    {
      if (l_displayNames != null)
      {
        l_displayNames.close();
      }
    }
  }

  /**
   ** Returns ticket-related strings, adapting the appropriate bundle message if present,
   ** or using a default if not.
   **
   ** @param p_msgBun the message bundle, may be <code>null</code>
   ** @param p_msgKey the message key
   ** @param p_msgArgs the message arguments
   **
   ** @return the ticket-related strings.
   **/
  protected String translateTicketName(MessageBundle p_msgBun, String p_msgKey, String[] p_msgArgs)
  {
    if (p_msgBun != null)
    {
      return p_msgBun.getFormattedString(p_msgKey, p_msgArgs);
    }
    else
    {
      // Without a bundle the English default is used; a second argument adds the duplicate counter
      // in parentheses.
      String l_default = "Ticket For " + p_msgArgs[0];

      if (p_msgArgs.length > 1)
      {
        l_default += " (" + p_msgArgs[1] + ")";
      }

      return l_default;
    }
  }

  /**
   ** Increments the sequence, then returns its new value.
   **
   ** @param p_sequence  name of the sequence
   ** @param p_connection the database connection in the current install mode.
   ** @return the sequence's next value
   ** @throws InstallModelException if the sequence does not exist.
   ** @throws SQLException if unable to get values.
   **/
  protected int getNextSequenceValue(String p_sequence, Connection p_connection)
    throws InstallModelException, SQLException
  {
    // Increment first, then read, so the returned value is the new one; both run on the given
    // connection and are left uncommitted.
    PreparedStatement l_stmtUpdate = p_connection.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = ?");
    PreparedStatement l_stmtQuery = p_connection.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ?");

    ResultSet l_result = null;

    try
    {
      // increment the value
      l_stmtUpdate.setString(1, p_sequence);
      l_stmtUpdate.executeUpdate();

      // get the value
      l_stmtQuery.setString(1, p_sequence);
      l_result = l_stmtQuery.executeQuery();

      // iterate to access the cursor
      if (l_result.next())
      {
        return l_result.getInt(1);
      }
      else
      {
        // The increment updates no row for an unknown sequence, so the missing row is reported
        // here.
        throw new InstallModelException("CoreDocstoreUpdateFrom60To70", "Invalid sequence: " + p_sequence);
      }
    }
    finally
    {
      if (l_result != null)
      {
        l_result.close();
      }

      l_stmtQuery.close();
      l_stmtUpdate.close();
    }
  }

  /**
   * Subclasses may wrap the bind with a cast for databases that need typed binds in a SELECT list.
   */
  protected String getSqlSelectNumBind()
  {
    return "?";
  }

  protected String getSqlSelectStringBind()
  {
    return "?";
  }

  protected String getSqlSelectTimestampBind()
  {
    return "?";
  }

  private static final int MAJOR_VERSION = 7;
  private static final int MINOR_VERSION = 0;
  /**
   * Every upgrade step of this class shares this prefix.
   */
  private static final String UPGRADE_PREFIX = "V600_";

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema70Upgrader.java#19 $");
  }
}
