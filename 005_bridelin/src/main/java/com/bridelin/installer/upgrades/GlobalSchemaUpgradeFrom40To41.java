package com.bridelin.installer.upgrades;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.GlobalSchemaInstaller;
import com.bridelin.installer.engine.LegacyGlobalSchemaUpgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GLOBAL_GROUPS;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.XY_ACL_CFG;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_LANGUAGES;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.storageServer.tables.XY_SMB_SHARES;
import com.bridelin.storageServer.tables.XY_TIMEZONES;
import com.bridelin.storageServer.tables.XY_USER_TEMPLATE;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Upgrades a 4.0 global schema through every 4.1.x version in order. Every block checks that the
 * schema is at exactly one version, runs its steps and then stores the next version. This lets a
 * single call start from any 4.0.48 or 4.1.x schema and carry it through to 4.1.23. Each step is
 * logged under its own key in RESTART_TABLE, and a logged step is skipped, so a run that failed
 * partway can be started again without redoing finished work.
 */
public abstract class GlobalSchemaUpgradeFrom40To41 extends LegacyGlobalSchemaUpgrade	{

  /**
   * Every block logs its step keys here, whether the block belongs to 4.0 or to a later 4.1
   * version, so this name must not change while an upgrade is still only partly done.
   */
  protected static final String RESTART_TABLE = "V400_UPGRADE_RESTART";
  /**
   * Prefix put on tables and indexes that are renamed out of the way before their new copies are
   * created. stepRepopulateTable later reads from the renamed table using this same prefix.
   */
  protected static final String VERSION_PREFIX_400 = "V400_";

  protected static final String VERSION = "4.1";


  static {
      // Registers this class's revision header with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom40To41.java,v 51.1 2006/08/08 18:30:06 builder Exp $");
  }

  public GlobalSchemaUpgradeFrom40To41(ProgressAnnouncer p_announcer)	{
     super(p_announcer);
  }



  /** perform the upgrade from the 4.0 global schema to the 4.1 global schema and commit it.
  * @param p_dbInfo
  */
  public void upgrade(GlobalSchemaInfo p_dbInfo)
		throws BridelinException, NoValueException, InstallModelException	{

    // The cast means only DatabaseInfoImpl instances are accepted; any other GlobalSchemaInfo
    // throws ClassCastException.
    Connection l_conn = ( (DatabaseInfoImpl)p_dbInfo).getConnection();

    // Everything done after the last commit inside the steps becomes permanent only through the
    // commit below.
    upgrade(l_conn, p_dbInfo);

		try	{
	       l_conn.commit();
	  }
    catch ( java.sql.SQLException l_e )	{
      throw new InstallModelException("GlobalSchemaUpgradeFrom40To41:58", l_e);
    }

  }

  public void upgrade(Connection p_dbcon, GlobalSchemaInfo p_dbInfo)
	throws InstallModelException, NoValueException	{

		try	{

  		PreparedStatement l_pstmt = null;
  		ResultSet l_rset = null;
  		Statement l_regStmt = p_dbcon.createStatement();
      String l_step = null;
      TableHandler l_tableHandler =((DatabaseInfoImpl)p_dbInfo).getTableHandler();

      try	{

  		  // Runs before the restart table is created, so any work done here is not covered by the
  		  // step log.
  		  preupgradehook(p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo);

  			// Runs on every call. If the table already exists, the failure is swallowed and rolled
  			// back, so repeated runs are harmless.
  			step10(l_regStmt, p_dbcon);  // creates the restart table


        //upgrade current version from 4.0.48 to 4.1.0
        //G4.1.0_1
        if (isCurrentVersion(4, 0, 48, p_dbcon, p_dbInfo))	{
          String l_tableName = XY_SMB_SHARES.getInstance().getName();

          // Creating XY_SMB_SHARES a second time would fail, so the step key is what stops a rerun
          // from repeating the creation.
          l_step = "G4.1.0_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            step20(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler);
            setStep(RESTART_TABLE, l_step, p_dbcon, CREATE_TABLE, l_tableName);
          }

          // The version is stored after the step, whether the step ran now or on an earlier run.
          // This keeps the order "log the step, then bump the version" consistent across restarts.
          setCurrentVersion(4, 1, 0, p_dbcon);
        }

        //upgrade current version from 4.1.0 to 4.1.1
        //G4.1.1
        if (isCurrentVersion(4, 1, 0, p_dbcon, p_dbInfo))	{
          // Nothing changes in the schema at 4.1.1; only the stored version advances, so a 4.1.0
          // schema passes straight on to the 4.1.2 block below.
          setCurrentVersion(4, 1, 1, p_dbcon);
        }

        //upgrade current version from 4.1.1 to 4.1.2
        //G4.1.2_1_i: -- Rename all global tables
        //G4.1.2_2_i_j: -- Rename index j on global table i
        //G4.1.2_3_i: -- Create global table i.
        //G4.1.2_4_i_j: -- Create index j on global table i.
        //G4.1.2_5_i: -- Populate global table i
        if (isCurrentVersion(4, 1, 1, p_dbcon, p_dbInfo))	{
          // there's no upgrade for the large tables, but the fixed tables need to be dropped and recreated
          SqlTable[] l_globalTables = ((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getBridelinTables(4,1,1);
          SqlTable l_table = null;

          // The index i counts large tables too, even though they are skipped. The step keys
          // therefore depend on where each table sits in the 4.1.1 list, and reordering that list
          // would make already-logged keys point at different tables.
          for (int i = 0; i < l_globalTables.length; i++) {
            l_table = l_globalTables[i];

            //if this is a large table, skip it
            if (l_table instanceof LargeTable) {
              // Large tables keep their data and structure here. Only fixed tables are renamed and
              // rebuilt.
              continue;
            }

            //G4.1.2_1_i
            l_step = "G4.1.2_1_" + i;
            if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
               stepRenameTable(p_dbcon, l_regStmt, l_table);
               setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_table.getName());
            }

            // Indexes are taken from the 4.1.1 definition. The same array is used both to rename
            // the old indexes and to create the new ones, so j means the same index in the _2_
            // keys and the _4_ keys.
            Index[] l_indexes = l_table.getIndexes(4,1,1);

            for(int j=0; j < l_indexes.length; j++)	{
              Index l_index = l_indexes[j];

              //G4.1.2_2_i_j
              l_step = "G4.1.2_2_" + i + "_" + j;
              if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
                stepRenameIndex(p_dbcon, l_regStmt, l_table, l_index);
                setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, new String[] {l_table.getName(), l_index.getName()});
              }
            }

            //G4.1.2_3_i
            l_step = "G4.1.2_3_" + i;
            if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
               stepRecreateTable(p_dbcon, l_regStmt, l_tableHandler, l_table);
               setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_table.getName());
            }

            for(int j=0; j < l_indexes.length; j++)	{
              Index l_index = l_indexes[j];
              //G4.1.2_4_i_j
              l_step = "G4.1.2_4_" + i + "_" + j;
              if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
                stepRecreateIndex(p_dbcon, l_regStmt, l_tableHandler, l_table, l_index);
                setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, new String[] {l_table.getName(), l_index.getName()});
              }
            }

            //G4.1.2_5_i
            l_step = "G4.1.2_5_" + i;
            // Copying must come after the new table and its indexes exist, and the source is the
            // table renamed in the _1_ step.
            if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
              // copy data to the new table(s) from the old one
               stepRepopulateTable(p_dbcon, l_regStmt, l_table);
               setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_table.getName());
            }
          }

          setCurrentVersion(4, 1, 2, p_dbcon);
        }

        //upgrade current version from 4.1.2 to 4.1.3
        //G4.1.3_1
        if (isCurrentVersion(4, 1, 2, p_dbcon, p_dbInfo))	{
          // The parameter is looked up by index in ParameterData. A different index would add a
          // different parameter, while the step key stayed the same.
          String l_paramName = ParameterData.getParameterName(119);

          l_step = "G4.1.3_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            step40(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler);  //add new paramter whose name is param_name
            setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, l_paramName);
          }

          setCurrentVersion(4, 1, 3, p_dbcon);
        }

        //upgrade current version from 4.1.3 to 4.1.4
        //G4.1.4_1
        if (isCurrentVersion(4, 1, 3, p_dbcon, p_dbInfo))	{
          String l_paramName = ParameterData.getParameterName(118);

          l_step = "G4.1.4_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            step50(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler);  //add new paramter whose name is param_name
            setStep(RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, l_paramName);
          }

          setCurrentVersion(4, 1, 4, p_dbcon);
        }

        //upgrade current version from 4.1.4 to 4.1.5
        //G4.1.5_1
        if (isCurrentVersion(4, 1, 4, p_dbcon, p_dbInfo))	{
          // The two names are swapped: l_colName holds the table name and l_tableName holds the
          // column name. Each one is used only as a log argument.
          String l_colName = IDG_SESSIONS.getInstance().getName();
          String l_tableName = IDG_SESSIONS.PRINCIPAL_ID.getName();

          l_step = "G4.1.5_1";
           if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_SESSIONS.getInstance(), IDG_SESSIONS.PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {l_tableName, l_colName});
          }
          setCurrentVersion(4, 1, 5, p_dbcon);
        }

        //upgrade current version from 4.1.5 to 4.1.6
        //G4.1.6_1 .. G4.1.6_19
        if (isCurrentVersion(4, 1, 5, p_dbcon, p_dbInfo))	{
          String l_colName = IDG_USERS.getInstance().getName();

          // Nineteen separate steps, one for each column, so a restart resumes at the first column
          // not yet escaped. From G4.1.6_4 onward the first log argument is always the IDG_USERS
          // name, whichever table is being changed.
          l_step = "G4.1.6_1";
           if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_USERS.getInstance(), IDG_USERS.PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_2";
          l_colName = IDG_USERS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_USERS.getInstance(), IDG_USERS.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_3";
          l_colName = IDG_USERS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_USERS.getInstance(), IDG_USERS.LAST_UPDATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_4";
          l_colName = IDG_ADDRESS_BOOK_ENTRIES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_5";
          l_colName = IDG_ADDRESS_BOOK_ENTRIES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.ENTRY_PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_6";
          l_colName = IDG_ADDRESS_BOOK_ENTRIES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_7";
          l_colName = IDG_GROUP_MEMBERS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.GROUP_PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_8";
          l_colName = IDG_GROUP_MEMBERS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.MEMBER_PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_9";
          l_colName = IDG_GROUP_MEMBERS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_10";
          l_colName = IDG_GLOBAL_GROUPS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_11";
          l_colName = IDG_GLOBAL_GROUPS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, IDG_GLOBAL_GROUPS.getInstance(), IDG_GLOBAL_GROUPS.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_12";
          l_colName = XY_ROOT_DIRECTORIES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_ROOT_DIRECTORIES.getInstance(), XY_ROOT_DIRECTORIES.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_13";
          l_colName = XY_ROOT_DIRECTORIES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_ROOT_DIRECTORIES.getInstance(), XY_ROOT_DIRECTORIES.LAST_UPDATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_14";
          l_colName = XY_TIMEZONES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_TIMEZONES.getInstance(), XY_TIMEZONES.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_15";
          l_colName = XY_TIMEZONES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_TIMEZONES.getInstance(), XY_TIMEZONES.LAST_UPDATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_16";
          l_colName = XY_LANGUAGES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_LANGUAGES.getInstance(), XY_LANGUAGES.CREATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_17";
          l_colName = XY_LANGUAGES.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_LANGUAGES.getInstance(), XY_LANGUAGES.LAST_UPDATED_BY);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_18";
          l_colName = XY_NOTIFICATIONS.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_NOTIFICATIONS.getInstance(), XY_NOTIFICATIONS.SUBSCRIBER_PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }

          l_step = "G4.1.6_19";
          l_colName = XY_ACL_CFG.getInstance().getName();
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            //OK -- need to escape the column data
            stepEscapeColumnValue(p_dbcon, l_regStmt, XY_ACL_CFG.getInstance(), XY_ACL_CFG.PRINCIPAL_ID);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_COLUMN, new String[] {IDG_USERS.getInstance().getName(), l_colName});
          }


          setCurrentVersion(4, 1, 6, p_dbcon);
        }

        //upgrade current version from 4.1.6 to 4.1.7
        //G4.1.7 -- This is an if for documentation -- no upgrade steps needed
        if (isCurrentVersion(4, 1, 6, p_dbcon, p_dbInfo))	{
          setCurrentVersion(4, 1, 7, p_dbcon);
        }


        //upgrade current version from 4.1.7 to 4.1.8
        //G4.1.8_1
        //G4.1.8_2
        if (isCurrentVersion(4, 1, 7, p_dbcon, p_dbInfo))	{
          // Dropping and recreating XY_SMB_SHARES discards every row in it; nothing is copied
          // back.
          l_step = "G4.1.8_1";
          String l_tableName = XY_SMB_SHARES.getInstance().getName();

          if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            stepDropXY_SMB_SHARES(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_tableName);
          }

          l_step = "G4.1.8_2";
          if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            stepRecreateXY_SMB_SHARES(p_dbcon, l_regStmt, p_dbInfo, l_tableHandler);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_tableName);
          }
          setCurrentVersion(4, 1, 8, p_dbcon);
        }

        //upgrade current version from 4.1.8 to 4.1.9
        //G4.1.9_1
        //G4.1.9_2_j --
        //G4.1.9_3
        //G4.1.9_4_j --
        if (isCurrentVersion(4, 1, 8, p_dbcon, p_dbInfo))	{

          // the fixed table XY_FILE_SYSTEMS needs to be dropped and recreated
          SqlTable l_table = XY_FILE_SYSTEMS.getInstance();
          // A lowercase prefix kept apart from V400_, so that the renamed 4.1.8 file-systems table
          // does not clash with the copies made by the 4.1.2 block.
          String l_versionPrefix = "v418_";

          //G4.1.9_1
          l_step = "G4.1.9_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
             stepRenameTable(p_dbcon, l_regStmt, l_table, l_versionPrefix);
             setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_table.getName());
          }

          // The old indexes come from the 4.1.8 definition, but the new table and indexes below
          // are built from the 4.1.7 definition. stepRepopulateTable in turn copies the 4.1.1
          // columns.
          Index[] l_indexes = l_table.getIndexes(4,1,8);

          // G4.1.9_2_j -- Rename index j on the table.
          for(int j=0; j < l_indexes.length; j++)	{
            Index l_index = l_indexes[j];

            //G4.1.9_2_j
            l_step = "G4.1.9_2_" + j;
            if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
              stepRenameIndex(p_dbcon, l_regStmt, l_table, l_index, l_versionPrefix);
              setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, new String[] {l_table.getName(), l_index.getName()});
            }
          }

          //G4.1.9_3
          l_step = "G4.1.9_3";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
            stepRecreateTable(p_dbcon, l_regStmt, l_tableHandler, l_table, 4, 1, 7);
            setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_table.getName());
          }

          //G4.1.9_4_j
          for(int j=0; j < l_indexes.length; j++)	{
            Index l_index = l_indexes[j];
            l_step = "G4.1.9_4_" + j;
            if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
              stepRecreateIndex(p_dbcon, l_regStmt, l_tableHandler, l_table, l_index, 4, 1, 7);
              setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, new String[] {l_table.getName(), l_index.getName()});
            }
          }

          //G4.1.9_5
          // copy data to the new table from the old one
          l_step = "G4.1.9_5";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
             stepRepopulateTable(p_dbcon, l_regStmt, l_table, l_versionPrefix);
             setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, l_table.getName());
          }

          setCurrentVersion(4, 1, 9, p_dbcon);
        }

        //upgrade current version from 4.1.9 to 4.1.10
        //G4.1.10_1_j
        //G4.1.10_2_i_j
        if (isCurrentVersion(4, 1, 9, p_dbcon, p_dbInfo))	{
          //first step: Drop all the old indices on fixed tables on updates
          String[][] l_oldIndexes = new String[][]
          {
            { "XY_NETWORK_ADDRESS_ALIASES_U1", "XY_NETWORK_ADDRESS_ALIASES" },
            { "XY_NOTIFICATIONS_N1",           "XY_NOTIFICATIONS" },
            { "XY_NOTIFICATIONS_N2",           "XY_NOTIFICATIONS" },
            { "XY_NOTIFICATIONS_N3",           "XY_NOTIFICATIONS" },
            { "XY_NOTIFICATIONS_N4",           "XY_NOTIFICATIONS" },
            { "XY_ROOT_DIRECTORIES_U1",        "XY_ROOT_DIRECTORIES" },
            { "XY_RUNNING_SERVERS_U1",         "XY_RUNNING_SERVERS" },
            { "XY_SERVER_GROUP_PARAMETERS_U1", "XY_SERVER_GROUP_PARAMETERS" },
            { "XY_SERVER_GROUPS_U1",           "XY_SERVER_GROUPS" },
            { "XY_STORAGE_LOCATIONS_U1",       "XY_STORAGE_LOCATIONS" },
            { "XY_VIRTUAL_SERVERS_U1",         "XY_VIRTUAL_SERVERS" },
            { "XY_VIRTUAL_SERVERS_U2",         "XY_VIRTUAL_SERVERS" }
          };
          // These index names are hard-coded. Each drop ignores errors, so an index that is
          // missing does not stop the upgrade.
          for(int i=0; i < l_oldIndexes.length; i++)	{
            l_step = "G4.1.10_1_" + i;
            String l_indexName = l_oldIndexes[i][0];
            String l_tableName = l_oldIndexes[i][1];
            if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
              stepDropTableIndex(p_dbcon, l_regStmt, l_tableName, l_indexName);
              setStep(RESTART_TABLE, l_step, p_dbcon, DROP_INDEX, new String[] {l_tableName, l_indexName});
            }
          }

          //Second step: for large tables, drop and recreate all indices
          SqlTable[] l_globalTables = ((GlobalSchemaInstaller)((DatabaseInfoImpl)p_dbInfo).getInstaller()).getBridelinTables(4,1,10);
          // Here j counts every table, fixed ones included, so the keys G4.1.10_2_j_k depend on
          // where each large table sits in the 4.1.10 list.
          for (int j = 0; j < l_globalTables.length; j++) {
            SqlTable l_table = l_globalTables[j];
            //if this is a fixed table for 4.1.10 then skip it
            if(!(l_table instanceof LargeTable)) {
              continue;
            }
            //j: table number
            Index[] l_indexes = l_table.getIndexes();
            //loop through all the indices that need to be created
            for(int k=0; k < l_indexes.length; k++) {
              //k: index number currently being examined
              Index l_index = l_indexes[k];
              l_step = "G4.1.10_2_" + j + "_" + k;
              String[] l_msgArgs = new String[] {l_table.getName(), l_index.getName()};
              // The drop and the create are logged under a single key. If the create fails, a
              // rerun first drops the index again, and that drop ignores a missing index.
              if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
                //drop the index if necessary
                stepDropTableIndex(p_dbcon, l_regStmt, l_table.getName(), l_index.getName());
                //create the index within the new table
                stepRecreateIndex(p_dbcon, l_regStmt, l_tableHandler, l_table, l_index, 4, 1, 10);
                setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, l_msgArgs);
              }

            }

          }

          //update version to 4.1.10
          setCurrentVersion(4, 1, 10, p_dbcon);
        }

        //upgrade current version from 4.1.10 to 4.1.11
        //G4.1.11 -- This is an if for documentation -- no upgrade steps needed
        if (isCurrentVersion(4, 1, 10, p_dbcon, p_dbInfo))	{
          setCurrentVersion(4, 1, 11, p_dbcon);
        }

        //upgrade current version from 4.1.11 to 4.1.12
        //G4.1.12 -- This is an if for documentation -- no upgrade steps needed
        if (isCurrentVersion(4, 1, 11, p_dbcon, p_dbInfo))	{
          setCurrentVersion(4, 1, 12, p_dbcon);
        }

        //upgrade current version from 4.1.12 to 4.1.13
        //G4.1.13 -- This is an if for documentation -- no upgrade steps needed
        if (isCurrentVersion(4, 1, 12, p_dbcon, p_dbInfo))	{
          setCurrentVersion(4, 1, 13, p_dbcon);
        }

        //upgrade current version from 4.1.13 to 4.1.14
        //G4.1.14_1
        /**
        * In the XY_SERVER_GROUP_PARAMETERS table, the Boolean LDAP flag values which are "0" and
        * "1" are changed to "FALSE" and "TRUE", respectively.
        */
        if (isCurrentVersion(4, 1, 13, p_dbcon, p_dbInfo))	{
          l_step = "G4.1.14_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))  {
            // Only the exact values '1' and '0' are converted, so running it again makes no
            // further change. A stray duplicate run still leaves the table correct.
            stepBooleanParameterFlags( l_regStmt );
            setStep( RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, "XY_SERVER_GROUP_PARAMETERS" );
          }

          setCurrentVersion(4, 1, 14, p_dbcon);
        }

        //upgrade current version from 4.1.14 to 4.1.15
        //G4.1.15_1
        if (isCurrentVersion(4, 1, 14, p_dbcon, p_dbInfo))	{
          // Unlike the other added parameters, this one gets an explicit value instead of its
          // ParameterData default.
          String l_paramName = "Bridelin.StorageServer.MssqlDriverName";
          String l_paramValue = "net.sourceforge.jtds.jdbc.Driver";

          l_step = "G4.1.15_1";

          if (!isStep(RESTART_TABLE, l_step, p_dbcon))  {
            // This is a plain INSERT. If the step key is lost, a rerun inserts a duplicate row for
            // the default group, or fails on a unique constraint.
            addParameterPre4331( l_regStmt, l_paramName, l_paramValue);
            setStep( RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, l_paramName );
          }

          setCurrentVersion( 4, 1, 15, p_dbcon );
        }

        //upgrade current version from 4.1.15 to 4.1.16
        //G4.1.16_1
        if (isCurrentVersion(4, 1, 15, p_dbcon, p_dbInfo))	{
          String l_paramName = ParameterData.getParameterName( 121 );

          l_step = "G4.1.16_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))  {
            addParameterPre4331( l_regStmt, l_paramName );
            setStep( RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, l_paramName );
          }

          setCurrentVersion( 4, 1, 16, p_dbcon );
        }

        //upgrade current version from 4.1.16 to 4.1.17
        //G4.1.17_1
        if (isCurrentVersion(4, 1, 16, p_dbcon, p_dbInfo))	{
          String l_paramName = ParameterData.getParameterName( 122 );

          l_step = "G4.1.17_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))  {
            addParameterPre4331( l_regStmt, l_paramName );
            setStep( RESTART_TABLE, l_step, p_dbcon, ADD_PARAM, l_paramName );
          }

          setCurrentVersion( 4, 1, 17, p_dbcon );
        }

        //upgrade current version from 4.1.17 to 4.1.18
        //G4.1.18_1
        if (isCurrentVersion(4, 1, 17, p_dbcon, p_dbInfo))	{
          l_step = "G4.1.18_1";
          if (!isStep(RESTART_TABLE, l_step, p_dbcon))  {
            // Does nothing in this class; database-specific subclasses override it.
            stepFixCaselessPaths( p_dbcon );
            setStep( RESTART_TABLE, l_step, p_dbcon, MISC_UPGRADE_STEP, "Fix caseless paths on MSSQL" );
          }

          setCurrentVersion( 4, 1, 18, p_dbcon );
        }

        //upgrade current version from 4.1.18 to 4.1.19
        //G4.1.19_1 --- code change only
        if (isCurrentVersion(4, 1, 18, p_dbcon, p_dbInfo))	{
          setCurrentVersion( 4, 1, 19, p_dbcon );
        }

        //upgrade current version from 4.1.19 to 4.1.20
        //G4.1.20_1 --- code change only
        if (isCurrentVersion(4, 1, 19, p_dbcon, p_dbInfo))	{
          setCurrentVersion( 4, 1, 20, p_dbcon );
        }

        //upgrade current version from 4.1.20 to 4.1.21
        //G4.1.21_1 --- code change only
        if (isCurrentVersion(4, 1, 20, p_dbcon, p_dbInfo))	{
          setCurrentVersion( 4, 1, 21, p_dbcon );
        }

        //upgrade current version from 4.1.21 to 4.1.22
        //Recreates IDG_USERS
        if (isCurrentVersion(4, 1, 21, p_dbcon, p_dbInfo))	{
          // The "2" modifier turns the backup prefix into V400_2_, which keeps it apart from the
          // V400_ copies made by the 4.1.2 block.
          upgradeTable(p_dbcon, l_regStmt, IDG_USERS.getInstance(), l_tableHandler, "2", "G4.1.22");
          setCurrentVersion(4, 1, 22, p_dbcon);
        }

        //upgrade current version from 4.1.22 to 4.1.23
        //Recreates XY_USER_TEMPLATE and XY_DIR_CFG
        if (isCurrentVersion(4, 1, 22, p_dbcon, p_dbInfo))	{
          upgradeTable(p_dbcon, l_regStmt, XY_USER_TEMPLATE.getInstance(), l_tableHandler, "2", "G4.1.23_1");
          upgradeTable(p_dbcon, l_regStmt, XY_DIR_CFG.getInstance(), l_tableHandler, "2", "G4.1.23_2");
          setCurrentVersion(4, 1, 23, p_dbcon);
        }

		  // Runs only when every block completed without throwing.
		  postupgradehook(p_dbcon, l_pstmt, l_regStmt, l_rset, p_dbInfo);

    }
  	finally	{

        // l_rset and l_pstmt are passed only to the hooks and are never assigned in this method,
        // so in practice only l_regStmt is closed here.
        if (l_rset != null)	{
        	l_rset.close();
        	l_rset = null;
        }

        if (l_regStmt != null)	{
          l_regStmt.close();
          l_regStmt = null;
        }

        if (l_pstmt != null)	{
        	l_pstmt.close();
        	l_pstmt = null;
        }

    }

		  }
		  catch (SQLException l_se)	{
        // Every SQLException, whether it comes from a step or from closing statements, reaches
        // callers wrapped in an InstallModelException.
        throw new InstallModelException("GlobalSchemaUpgrade:506", l_se);
    }
  }

  /**
  * The steps of this upgrade are hard-coded in upgrade(); no step list is provided.
  */
  public UpgradeStep[] getUpgradeSteps()	{

    // Callers must be prepared for null; the steps exist only inside upgrade().
    return null;

  }

  public String getRestartTableName()	{
    return RESTART_TABLE;
  }


  public int getUpgradeMajorVersion()	{
    return 4;
  }

  public int getUpgradeMinorVersion()	{
    return 1;
  }


  /**
   * Creates the restart table and commits it straight away, so the step log survives a later
   * rollback. Any failure, including one caused by the table already existing, is rolled back and
   * ignored.
   */
  protected void step10(Statement p_regStmt, Connection p_dbcon) throws SQLException	{

    try	{
      // TEXT as a column type depends on the database; callers for other databases override this
      // method.
      p_regStmt.execute("CREATE TABLE " + RESTART_TABLE + " (STEP TEXT)");
      p_dbcon.commit();
    }
    catch (java.sql.SQLException l_se)	{
      p_dbcon.rollback();
    }


  }

  /**
   * Creates XY_SMB_SHARES and adds five SMB parameters with their defaults. If any insert fails
   * partway through, a rerun will fail when it tries to create the table again.
   */
  protected void step20(Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo, TableHandler p_tableHandler) throws SQLException, InstallModelException	{

    p_regStmt.execute(p_tableHandler.getCreateStatement(XY_SMB_SHARES.getInstance()));

    addParameterPre4331( p_regStmt, "Bridelin.SMB.Enabled");
    addParameterPre4331( p_regStmt, "Bridelin.SMB.BindAddress");
    addParameterPre4331( p_regStmt, "Bridelin.SMB.Netmask");
    addParameterPre4331( p_regStmt, "Bridelin.SMB.Workgroup");
    addParameterPre4331( p_regStmt, "Bridelin.SMB.DebugLevel");
  }

  protected void step40(Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo, TableHandler p_tableHandler) throws SQLException, InstallModelException	{

    addParameterPre4331( p_regStmt, ParameterData.getParameterName( 119 ));
  }

  protected void step50(Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo, TableHandler p_tableHandler) throws SQLException, InstallModelException	{

    addParameterPre4331( p_regStmt, ParameterData.getParameterName( 118 ));
  }


  /** rename to old global schema table by prepending V400_ to the name */
  protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table)throws SQLException {

    stepRenameTable(p_dbcon,p_regStmt,p_table,VERSION_PREFIX_400);
  }

  protected void stepRenameTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix)throws SQLException {
    String l_tableName = p_table.getName();
    // The new name is built by truncateTableName, presumably to keep the prefixed name within the
    // database's length limits. The resulting name has to match the one stepRepopulateTable
    // computes.
    p_regStmt.execute("ALTER TABLE " + l_tableName + " RENAME TO " + truncateTableName(l_tableName,p_versionPrefix));
  }

  protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index)throws SQLException	{
      stepRenameIndex(p_dbcon,p_regStmt,p_table,p_index,VERSION_PREFIX_400);
  }

  /**
   * Failures are swallowed after a rollback, so the step is still logged as done. The rollback
   * throws away any uncommitted work on the connection, not only this statement.
   */
  protected void stepRenameIndex(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Index p_index, String p_versionPrefix)throws SQLException {

    try	{
    String l_formerName = p_index.getName();

    p_regStmt.execute("ALTER TABLE " + l_formerName + " RENAME TO " + truncateIndexName(l_formerName, p_versionPrefix));
    }
    catch (java.sql.SQLException l_sqe)	{
      try	{
        p_dbcon.rollback();
      }
      catch (java.sql.SQLException l_sqe2)	{
      }
    }
  }


  protected void stepRecreateTable(Connection p_dbcon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table) throws SQLException	{
      stepRecreateTable(p_dbcon,p_regStmt,p_tableHandler,p_table,4,1,1);
  }

  /**
   * The version arguments choose which definition the handler uses to build the CREATE statement.
   */
  protected void stepRecreateTable(Connection p_dbcon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, int v1, int v2, int v3) throws SQLException	{
    p_regStmt.execute(p_tableHandler.getCreateStatement(p_table,v1,v2,v3));
  }

  protected void stepRecreateIndex(Connection p_dbcon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, Index p_index) throws SQLException	{
    stepRecreateIndex(p_dbcon,p_regStmt,p_tableHandler,p_table,p_index,4,1,1);
  }

  protected void stepRecreateIndex(Connection p_dbcon, Statement p_regStmt, TableHandler p_tableHandler, SqlTable p_table, Index p_index, int v1, int v2, int v3) throws SQLException	{
      p_regStmt.execute(p_tableHandler.getCreateIndexStatement(p_index,p_table,v1,v2,v3));
  }


  protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table) throws SQLException	{
    stepRepopulateTable(p_dbcon,p_regStmt,p_table,VERSION_PREFIX_400);
  }

  /**
   * The column list comes from the 4.1.1 definition, whatever the prefix is. A table whose columns
   * changed after 4.1.1 would only have those 4.1.1 columns copied. For example, with the columns
   * A,B on table T and the prefix V400_, the statement is "INSERT INTO T (A,B) SELECT A,B FROM
   * <truncated V400_T>".
   */
  protected void stepRepopulateTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, String p_versionPrefix) throws SQLException { 	
    StringBuffer l_sql = new StringBuffer("INSERT INTO ");

    l_sql.append(p_table.getName());
    l_sql.append(" (");

    //add columns
    StringBuffer l_columnList = new StringBuffer();
    Column[] l_columns = p_table.getColumns(4,1,1);

    for (int i = 0; i < l_columns.length; i++) {
      l_columnList.append(l_columns[i].getName());

      if ( i + 1 < l_columns.length) {
        l_columnList.append(",");
      }

    }

    l_sql.append(l_columnList.toString());
    l_sql.append(")");
    l_sql.append(" SELECT ");
    l_sql.append(l_columnList.toString());
    l_sql.append(" FROM ");
    l_sql.append(truncateTableName(p_table.getName(),p_versionPrefix));

    p_regStmt.execute(l_sql.toString());
  }


  /**
  * Replace each distinct value of a string column by its HTTP-safe escaped form.
  * @param p_dbcon
  * @param p_regStmt
  * @param p_table
  * @param p_column
  * @throws SQLException
  */
  protected void stepEscapeColumnValue(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column) throws SQLException {

    // Works on distinct values, so every row sharing a value is updated with one statement. If two
    // distinct values escape to the same text, they merge into one value.
    ResultSet l_rset = p_regStmt.executeQuery("SELECT DISTINCT(" + p_column.getName() + ") FROM " + p_table.getName());
    PreparedStatement l_stmt = p_dbcon.prepareStatement("UPDATE " + p_table.getName() + " SET " + p_column.getName() + " = ? WHERE " + p_column.getName() + " = ? ");
    String l_columnValue = null;

    // A column that is not a StringColumn still reads the whole result set but updates nothing.
    // The result set and the prepared statement are not closed here.
    while (l_rset.next()) {

      if (p_column instanceof StringColumn) {
        l_columnValue = l_rset.getString(1);
        // Only StringColumn values reach string2HttpSafe.
        l_stmt.setString(1, InstallerUtil.string2HttpSafe(l_columnValue));
        l_stmt.setString(2, l_columnValue);
        l_stmt.execute();
      }

    }

  }

  /**
  * Escape the contents of the table column, row by row, using a primary key column of the table.
  * @param p_dbcon
  * @param p_regStmt
  * @param p_table
  * @param p_column
  * @param p_primaryColumn
  *
  */

  protected void stepEscapeColumnWithPrimaryKey(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, Column p_column, Column p_primaryColumn) throws SQLException {

    // Updates each row through its key, which must be readable as an int.
    ResultSet l_rset = p_regStmt.executeQuery("SELECT " + p_primaryColumn.getName() + ", " + p_column.getName() + " FROM " + p_table.getName());

    PreparedStatement l_stmt = p_dbcon.prepareStatement("UPDATE " + p_table.getName() + " SET " + p_column.getName() + " = ? WHERE " + p_primaryColumn.getName() + " = ? ");
    String l_columnValue = null;

    while (l_rset.next()) {

      if (p_column instanceof StringColumn) {
        int l_primaryColumnValue = l_rset.getInt(1);
        l_columnValue = l_rset.getString(2);
        l_stmt.setString(1, InstallerUtil.string2HttpSafe(l_columnValue));
        l_stmt.setInt(2, l_primaryColumnValue);
        l_stmt.execute();
      }

    }
  }

  /**
  * Drops the XY_SMB_SHARES table.
  */
  protected void stepDropXY_SMB_SHARES(Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo, TableHandler p_tableHandler) throws SQLException, InstallModelException	{
    // Goes through the private overload, which throws for drop errors the database info does not
    // accept.
    doProtectedDrop(p_regStmt, p_dbInfo, p_tableHandler.getDropStatement(XY_SMB_SHARES.getInstance()));
  }

  /**
  * Creates the XY_SMB_SHARES table.
  */
  protected void stepRecreateXY_SMB_SHARES(Connection p_dbcon, Statement p_regStmt, DatabaseInfo p_dbInfo, TableHandler p_tableHandler) throws SQLException	{
    p_regStmt.execute(p_tableHandler.getCreateStatement(XY_SMB_SHARES.getInstance()));
  }

  /**
  * Drops an index, ignoring failures.
  * @param p_regStmt
  * @param p_tableName
  * @param p_indexName
  */
  protected void stepDropTableIndex(Connection p_dbcon, Statement p_regStmt, String p_tableName, String p_indexName) throws SQLException	{
    // p_tableName is not part of the SQL; only the index name is used, so the plain "DROP INDEX
    // name" form must be valid on the target database.
    doProtectedDrop(p_regStmt,p_dbcon,"DROP INDEX " + p_indexName);
  }

  /**
   * Change the values of the Boolean parameters ldap.MemberOfInclusiveFlag and ldap.SSLFlag in
   * XY_SERVER_GROUP_PARAMETERS from "0" to "FALSE" and "1" to "TRUE".
   */
  protected void stepBooleanParameterFlags( Statement stmt )
    throws SQLException {
    // MemberOfInclusiveFlag
    stmt.execute( "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='TRUE' WHERE PARAMETER_NAME='Bridelin.Ldap.MemberOfInclusiveFlag' AND VALUE='1'" );
    stmt.execute( "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='FALSE' WHERE PARAMETER_NAME='Bridelin.Ldap.MemberOfInclusiveFlag' AND VALUE='0'" );
    // SSLFlag
    stmt.execute( "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='TRUE' WHERE PARAMETER_NAME='Bridelin.Ldap.SSLFlag' AND VALUE='1'" );
    stmt.execute( "UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE='FALSE' WHERE PARAMETER_NAME='Bridelin.Ldap.SSLFlag' AND VALUE='0'" );
  }

  /**
   * Hook for rebuilding the caseless paths on MSSQL; does nothing by default.
   */
  protected void stepFixCaselessPaths( Connection p_dbcon )
    throws SQLException {
  }


  /**
   * Swallows every failure after a rollback, unlike the private overload below.
   */
  protected void doProtectedDrop(Statement p_regStmt, Connection p_dbcon, String p_dropSql)	{

    try	{
      p_regStmt.execute(p_dropSql);
    }
    catch (java.sql.SQLException l_sqe)	{
      try	{
        p_dbcon.rollback();
      }
      catch (java.sql.SQLException l_sqe2)	{
      }
    }

  }

  protected void upgradeTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, TableHandler p_tableHandler, String p_versionID) throws SQLException	{
      upgradeTable(p_dbcon,p_regStmt,p_table,p_tableHandler,"",p_versionID);
  }

  /**
   * With an empty modifier the backup prefix is V400_; with a modifier such as "2" it is V400_2_.
   * The step keys are p_versionID followed by _1 through _5. Whatever the version, the index list,
   * the table definition and the copied columns all follow the 4.1.1 definitions.
   */
  protected void upgradeTable(Connection p_dbcon, Statement p_regStmt, SqlTable p_table, TableHandler p_tableHandler, String p_stepModifier, String p_versionID) throws SQLException	{
    String l_step;
    String l_prefixString = 
      (p_stepModifier.equals("")) 
      ? VERSION_PREFIX_400 
      : VERSION_PREFIX_400 + p_stepModifier + "_";

    //for table p_table:
    // Rename the table
    // Rename index j on the table.
    // Create the table.
    // Create index j on the table.
    // Populate the table

    //Rename the table
    l_step = p_versionID + "_1";
    if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
       stepRenameTable(p_dbcon, p_regStmt, p_table , l_prefixString);
       // The log argument adds the modifier to the end of the table name, as in IDG_USERS2, while
       // the later steps log only the plain name.
       setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, p_table.getName() + p_stepModifier);
    }

    Index[] l_indexes = p_table.getIndexes(4,1,1);

    // Rename index j on the table.
    for(int j=0; j < l_indexes.length; j++)	{
      Index l_index = l_indexes[j];

      l_step = p_versionID + "_2_" + j;
      if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
        stepRenameIndex(p_dbcon, p_regStmt, p_table, l_index, l_prefixString);
        setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, new String[] {p_table.getName(), l_index.getName()});
      }
    }

    //Create the table.
    l_step = p_versionID + "_3";
    if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
      stepRecreateTable(p_dbcon, p_regStmt, p_tableHandler, p_table);
      setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, p_table.getName());
    }

    // Create index j on the table.
    for(int j=0; j < l_indexes.length; j++)	{
      Index l_index = l_indexes[j];
      l_step = p_versionID + "_4_" + j;
      if(!isStep(RESTART_TABLE, l_step, p_dbcon))	{
        stepRecreateIndex(p_dbcon, p_regStmt, p_tableHandler, p_table, l_index);
        setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_INDEX, new String[] {p_table.getName(), l_index.getName()});
      }
    }

    //populate the table
    l_step = p_versionID + "_5";
    if (!isStep(RESTART_TABLE, l_step, p_dbcon))	{
      // copy data to the new table(s) from the old one
       stepRepopulateTable(p_dbcon, p_regStmt, p_table, l_prefixString);
       setStep(RESTART_TABLE, l_step, p_dbcon, PROCESS_TABLE, p_table.getName());
    }
  }


 /**
 * Protected the dropping of a database table. SQLExceptions that the database info accepts
 * during drops are ignored, others cause the upgrade to fail.
 * @param p_regStmt
 * @param p_dropSql - SQL statement to drop the table
 * @throws InstallModelException
 */
 private void doProtectedDrop(Statement p_regStmt, DatabaseInfo p_dbInfo, String p_dropSql) throws InstallModelException	{

    try	{
      p_regStmt.execute(p_dropSql);
    }
    catch (java.sql.SQLException l_sqe)	{
      // Only drop failures that the database info accepts are ignored; the transaction is then
      // rolled back and the upgrade carries on.
      if (! ((DatabaseInfoImpl)p_dbInfo).isSQLExceptionOKDuringDropTables(l_sqe) )   {
        throw new InstallModelException( "GlobalSchemaUpgradeFrom40To41:738", l_sqe );
      }
      else	{
        try	{
          p_regStmt.getConnection().rollback();
        }
        catch (java.sql.SQLException l_se)	{
          throw new InstallModelException( "GlobalSchemaUpgradeFrom40To41:890", l_se );
        }

      }

    }

  }

  /**
  * Adds a parameter to the XY_SERVER_GROUP_PARAMETERS table whose value is its default value.
  * @param p_regStmt
  * @param p_paramName
  * @throws SQLException
  * @throws InstallModelException
  */
  private void addParameterPre4331( Statement p_regStmt, String p_paramName  ) throws SQLException, InstallModelException {
    try {
      // An unknown name makes the lookup throw InternalException, which is reported as an illegal
      // parameter.
      String l_paramValue = ParameterData.getDefaultValue(ParameterData.getParameterIndex( p_paramName));
      addParameterPre4331( p_regStmt, p_paramName, l_paramValue);

    } catch (InternalException l_ie ) {
       l_ie.printStackTrace();
       throw new InstallModelException("UPGRADE","Illegal parameter: '" + p_paramName + "'", l_ie);
    }
  }

  /**
   * Method to add a paramater with the given value to the default server group.
   */
  private void addParameterPre4331(Statement p_regStmt, String p_paramName, String p_defaultValue) throws SQLException, InstallModelException {
    // Always adds the row to the "default" group as overridable.
    final String l_groupName = "default";
    final String l_overrideable = "Y";
    final String l_value = p_defaultValue;
    String l_sql =
    "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) VALUES (";
    l_sql += "'" + l_groupName + "', ";
    l_sql += "'" + p_paramName + "', ";
    l_sql += "'" + l_overrideable + "', ";
    // The value is wrapped in quotes without escaping, so a quote inside the default value would
    // break the statement.
    l_sql += "'" + l_value + "'" ;
    l_sql = l_sql + ")";
    p_regStmt.execute(l_sql);
  }


}
