/*
 * Upgrades the stored schema and data from release 5.1 to 6.0. getUpgradeSteps returns an ordered
 * array of steps: generic engine steps that add columns, indexes, sequences or parameters, and
 * plain UpgradeStep entries whose second argument matches the name of a public method below that
 * takes an UpgradeContext. Those step methods run SQL through prepared statements obtained from
 * the context, mostly on the context's main database and in a few cases on its primary database.
 * Ids for new rows come from XY_SEQUENCES: a helper reads NEXT_VALUE, uses it, then writes the
 * advanced value back. The timezone table is built once and shared statically, and postupgradehook
 * ends with a delete and an explicit commit.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.AddParameterUpgradeStep;
import com.bridelin.installer.engine.AddSequenceUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.GlobalSchemaUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.RenameTableUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AccedeTemplateChangedActionType;
import com.bridelin.storageServer.tables.XY_DOCUMENT_CLASSES;
import com.bridelin.storageServer.tables.XY_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PROPERTY_VALUE_CHOICES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FCT_ATTRS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

//=============================================================================
//=============================================================================
/**
 *  Global schema upgrade from 5.1 to 6.0.
 **/

//=============================================================================
public class GlobalSchemaUpgradeFrom51To60 extends GlobalSchemaUpgrade
  {


  /**
   * Name handed back through getRestartTableName.
   */
  protected final static String RESTART_TABLE = "V510_UPGRADE_RESTART";

  /**
   * Prefix passed to the step 35 rename and used again in stepMigrateParserFctAttrsToNewTable to
   * build the old table's name, so both uses must keep the same value.
   */
  protected final static String V510_VERSION_PREFIX = "V510_";

  protected final static String VERSION_PREFIX = "V510_";

  protected final static int MOVE_SIZE = 50000;

  /**
   * When addAbilityDependency is given one of these names as the required ability, it uses the
   * matching fixed id below instead of looking the id up per virtual server.
   */
  protected static final String ABILITY_TO_MANAGE_ABILITIES_NAME = "ManageAbilities";
  protected static final String ABILITY_TO_MANAGE_ROLES_NAME = "ManageRoles";

  /**
   * Fixed ability ids used for every virtual server; rows that depend on these abilities point at
   * ids 1 and 2 regardless of the server the dependent ability belongs to.
   */
  protected static final int ABILITY_TO_MANAGE_ABILITIES_ID = 1;
  protected static final int ABILITY_TO_MANAGE_ROLES_ID = 2;

  /**
   * The announcer is kept by the superclass; stepMigrateSearchProperties reports through the
   * inherited m_announcer.
   */
  public GlobalSchemaUpgradeFrom51To60(ProgressAnnouncer p_announcer)
    {
    super(p_announcer);
    }

  /**
   * Each entry carries a step number first and a distinct key of the form G6.0.<step>_<n> last.
   * Several entries share one number (22, 33, 35, 42) and are told apart by the _n suffix. A plain
   * UpgradeStep adds the name of the method to run and a key string that several steps reuse, such
   * as UPDATE_METADATA; step 35_4 and 42_0 also pass an extra argument.
   */
  public UpgradeStep[] getUpgradeSteps()
    {

    // Array order is the run order and several groups depend on it. Step 32 leaves each document
    // class with one XY_CLASS_RETENTION_SETS row before step 33 adds RETENTION_ID and copies that
    // row into it. Step 35 drops the unique index, renames the old table with the V510_ prefix,
    // creates the new table, recreates the index, and only then copies rows from the renamed
    // table.
    final UpgradeStep[] l_steps =
      {
      new NullUpgradeStep( 0 ),
      new NullUpgradeStep( 1 ),
      new NullUpgradeStep( 2 ),

      new NullUpgradeStep( 3 ),

      new NullUpgradeStep( 5 ),
      new NullUpgradeStep( 5 ),

      new NullUpgradeStep( 6 ),

      new NullUpgradeStep( 7 ),

      new NullUpgradeStep( 8 ),
      new NullUpgradeStep( 9 ),

      new NullUpgradeStep( 10 ),

      new NullUpgradeStep( 11 ),

      new NullUpgradeStep( 12 ),

      new NullUpgradeStep( 13 ),

      new NullUpgradeStep( 14 ),

      new NullUpgradeStep( 15 ),

      new AddSequenceUpgradeStep( 16, "xy_unique_identifier", "G6.0.16_0"),

      new NullUpgradeStep( 17 ),
      new NullUpgradeStep( 18 ),
      new NullUpgradeStep( 19 ),


      new NullUpgradeStep( 20 ),

      new NullUpgradeStep( 21 ),

      new AddColumnUpgradeStep( 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL1, "G6.0.22_0" ),
      new AddColumnUpgradeStep( 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL2, "G6.0.22_1" ),
      new AddColumnUpgradeStep( 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL3, "G6.0.22_2" ),
      new AddColumnUpgradeStep( 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL4, "G6.0.22_3" ),
      new AddColumnUpgradeStep( 22, XY_INDEXED_PROPERTIES.getInstance(), XY_INDEXED_PROPERTIES.BIG_DECIMAL5, "G6.0.22_4" ),

      new AddColumnUpgradeStep( 22, XY_PROPERTIES.getInstance(), XY_PROPERTIES.BIG_DECIMAL_VALUE, "G6.0.22_5" ),
      new CreateIndexUpgradeStep( 22, XY_PROPERTIES.getInstance(), XY_PROPERTIES.XY_PROPS_N4, "G6.0.22_6" ),

      new AddColumnUpgradeStep( 22, XY_PROPERTY_VALUE_CHOICES.getInstance(), XY_PROPERTY_VALUE_CHOICES.BIG_DECIMAL_VALUE, "G6.0.22_7" ),
      new CreateIndexUpgradeStep( 22, XY_PROPERTY_VALUE_CHOICES.getInstance(), XY_PROPERTY_VALUE_CHOICES.XY_VALUE_CH_N4, "G6.0.22_8" ),

      new AddParameterUpgradeStep(23, 158, "G6.0.23_0"),

      new UpgradeStep(24, "stepCreateDispositionAbilityDependencies", "UPDATING_DISPOSITION_ABILITY_DEPENDENCIES", "G6.0.24_0"),

      new NullUpgradeStep( 25 ),
      new NullUpgradeStep( 26 ),

      new UpgradeStep( 27, "stepFixAbilityToEditPhysicalRecordTemplateDesc", "UPDATE_METADATA", "G6.0.27_0" ),

      new UpgradeStep( 28, "stepRemoveObsoleteRMAbilities", "REMOVING_UNNEEDED_ABILITIES", "G6.0.28_0" ),

      new UpgradeStep( 29, "stepCreateDenyAnonymousCommentsPropDef", "UPDATE_METADATA", "G6.0.29_0" ),

      new UpgradeStep( 30, "stepAddWebuiServletNameParameter", "ADDING_WEBUI_SERVLET_PARAMETER", "G6.0.30_0" ),


      new UpgradeStep( 31, "stepMakeGlobalAbilities", "CREATING_GLOBAL_ABILITIES", "G6.0.31_0" ),


      new UpgradeStep ( 32, "stepUpgradeDocClassesWithMulitpleRetentionSchedules" , "UPDATING_DOC_CLASSES_WITH_MULTIPLE_RET_SCHEDULES", "G6.0.32_0"),
      new AddColumnUpgradeStep( 33, XY_DOCUMENT_CLASSES.getInstance(), XY_DOCUMENT_CLASSES.RETENTION_ID, "G6.0.33_0" ),
      new UpgradeStep ( 33, "stepAddRetentionIDsToDocClassesTable" , "ADDING_RETENTION_IDS_TO_XY_DOCUMENT_CLASSES", "G6.0.33_1"),

      new AddParameterUpgradeStep(34, 160, "G6.0.34_0"),

      new DropIndexUpgradeStep( 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), XY_SEARCH_PARSER_FCT_ATTRS.XY_FCT_ATTRS_U1, "G6.0.35_0" ),
      new RenameTableUpgradeStep( 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), "G6.0.35_1", V510_VERSION_PREFIX ),
      new CreateTableUpgradeStep( 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), "G6.0.35_2" ),
      new CreateIndexUpgradeStep( 35, XY_SEARCH_PARSER_FCT_ATTRS.getInstance(), XY_SEARCH_PARSER_FCT_ATTRS.XY_FCT_ATTRS_U1, "G6.0.35_3" ),
      new UpgradeStep( 35, "stepMigrateParserFctAttrsToNewTable", "PROCESS_TABLE", "XY_SEARCH_PARSER_FCT_ATTRS", "G6.0.35_4" ),


      new AddParameterUpgradeStep(36, 161, "G6.0.36_0"),

      new NullUpgradeStep(37),

      new UpgradeStep(38, "stepUpdatePathPropertyCaseSensitive", "UPDATE_METADATA", "G6.0.38_0"),

      new UpgradeStep ( 39, "stepMigrateSearchProperties" , "MIGRATE_SEARCH", "G6.0.39_0"),

      new NullUpgradeStep( 40 ),

      new AddParameterUpgradeStep(41, 162, "G6.0.41_0"),

      new UpgradeStep(42, "stepAddAccedeDocClassParameter", "ADD_PARAM_STEP", new String[] {"ACCEDE_DOC_CLASS"}, "G6.0.42_0"),
      new UpgradeStep(42, "stepUpdateAccedeActionLog", "UPDATE_METADATA", "G6.0.42_1"),
      new UpgradeStep(42, "stepUpdateAccedeAbility", "UPDATE_METADATA", "G6.0.42_2"),

      new UpgradeStep(43, "convertAndDeleteUnsupportedTimezones", "CONVERT_UNSUPPORTED_TIMEZONES", "G6.0.43_0")
    };

    return l_steps;
    }

  //-------------------------------------------------------------------------

  public String getRestartTableName()
    {
    return RESTART_TABLE;
    }


  /**
   * Retrieves the major version number of the upgrade installation
   */
  public int getUpgradeMajorVersion()
  {
      return 6;
  }


  /**
   * Retrieves the minor version number of the upgrade installation
   */
  public int getUpgradeMinorVersion()
  {
      return 0;
  }


  //-------------------------------------------------------------------------

    public void stepCreateDispositionAbilityDependencies( UpgradeContext p_context ) throws SQLException
    {

        // Each of these four abilities gains a dependency on ManageAbilities; because that name is
        // special-cased, the required id is always ABILITY_TO_MANAGE_ABILITIES_ID rather than a
        // per-server lookup.
        String[] l_abilityNamesToUpdate =
        {
            "XY_ABILITY_TO_CREATE_DISPOSITION_SCHEDULES",
            "XY_ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES",
            "XY_ABILITY_TO_CREATE_DISPOSITION_RULES",
            "XY_ABILITY_TO_MODIFY_DISPOSITION_RULES"
        };

        for( int i = 0; i < l_abilityNamesToUpdate.length; i++ )
        {
          // addAbilityDependency prepares and closes its own statements on every call and skips
          // pairs that already exist, so running this step twice adds no duplicate rows.
          addAbilityDependency( l_abilityNamesToUpdate[i],  GlobalSchemaUpgradeFrom51To60.ABILITY_TO_MANAGE_ABILITIES_NAME,  p_context );
        }

    }

  // set the description of the edit physical record template doc class
  // ability to its resource key
  public void stepFixAbilityToEditPhysicalRecordTemplateDesc( UpgradeContext p_context ) throws SQLException
  {

      // No virtual server condition, so every XY_ABILITIES row with this name gets the new
      // description.
      String l_sql = "UPDATE XY_ABILITIES SET DESCRIPTION = ? WHERE ABILITY_NAME = ? ";

      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);

      String l_abiltyName = "XY_ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS";
      // The description becomes the ability name plus "_DESC", e.g.
      // XY_ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS_DESC.
      String l_abilityDesc = l_abiltyName + "_DESC";

      setUTF8String(l_stmt, 1, l_abilityDesc);
      setUTF8String(l_stmt, 2, l_abiltyName);

      l_stmt.executeUpdate();

  }

   // create property that says whether or not anonymous comments are disabled for a directory
  public void stepCreateDenyAnonymousCommentsPropDef( UpgradeContext p_context ) throws SQLException
  {
      // Arguments after the description are, in order: validator null, versioned false, case
      // sensitive false, readable true, writeable false, protected false. If no XY_NAMESPACES row
      // has this namespace name, createPropertyDef falls back to namespace id -1 for it.
      createPropertyDef(p_context, "anonymous-comment-flag", "http://www.bridelin.com/namespaces/StorageServer", 7, "Deny Anonymous User Comments Flag", null, false, false, true, false, false);
  }


  public void stepRemoveObsoleteRMAbilities( UpgradeContext p_context ) throws SQLException
  {
      String[] l_obsoleteAbilities = new String[] {"XY_ABILITY_TO_CREATE_DISPOSITION_SCHEDULES",
      "XY_ABILITY_TO_CREATE_AUDITS", "XY_ABILITY_TO_MODIFY_AUDITS" };


      String l_sql = "SELECT ABILITY_ID FROM XY_ABILITIES WHERE ABILITY_NAME = ? ";
      PreparedStatement l_stmtGetAbility = p_context.getBridelinDbPreparedStatement (l_sql);

      String l_sql2 = "DELETE FROM XY_ROLE_ABILITIES WHERE ABILITY_ID = ? ";
       PreparedStatement l_stmtDropAbilityRoleRelation = p_context.getBridelinDbPreparedStatement(l_sql2);

      // Both placeholders get the same id, so rows where the ability depends on another and rows
      // where another depends on it are both removed.
      String l_sqlDepends = "DELETE FROM XY_ABILITY_DEPENDS WHERE ABILITY_ID = ? OR DEPENDS_ON_ID = ? ";
       PreparedStatement l_stmtDropAbilityDepends = p_context.getBridelinDbPreparedStatement(l_sqlDepends);

      String l_sql3 = "DELETE FROM XY_ABILITIES WHERE ABILITY_ID = ? ";
       PreparedStatement l_stmtDropAbility = p_context.getBridelinDbPreparedStatement(l_sql3);

      // Role links and dependency rows are removed before the ability row, so no row that refers
      // to the id is left after the ability is gone.
      for (int i = 0; i < l_obsoleteAbilities.length; i++)
      {
          setUTF8String(l_stmtGetAbility, 1, l_obsoleteAbilities[i]);
          // The lookup has no server filter and may return one id per virtual server or none; each
          // id found goes through the three deletes, and a name with no rows is simply passed
          // over.
          ResultSet l_rset = l_stmtGetAbility.executeQuery();
          while (l_rset.next())
          {
              int l_thisAbility = l_rset.getInt(1);

              // drop the role relationship
              l_stmtDropAbilityRoleRelation.setInt(1, l_thisAbility);
              l_stmtDropAbilityRoleRelation.execute();

              // drop the dependency rows that use this ability
              l_stmtDropAbilityDepends.setInt(1, l_thisAbility);
              l_stmtDropAbilityDepends.setInt(2, l_thisAbility);
              l_stmtDropAbilityDepends.execute();

              // drop the ability itself
              l_stmtDropAbility.setInt(1, l_thisAbility);
              l_stmtDropAbility.execute();
          }
          l_rset.close();
      }

      l_stmtGetAbility.close();
      l_stmtDropAbilityRoleRelation.close();
      l_stmtDropAbilityDepends.close();
      l_stmtDropAbility.close();
  } //stepRemoveObsoleteRMAbilities(...)

  public void stepAddWebuiServletNameParameter( UpgradeContext p_context ) throws SQLException
  {
      // INSERT ... SELECT with NOT EXISTS adds the default-group parameter only when that group
      // lacks it, so a rerun of the step inserts no second row.
      String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS " +
      "(GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) " +
      "SELECT 'default', 'Bridelin.Webui.WebuiServletName', 'webui' FROM BRIDELIN_DUAL " +
      "WHERE NOT EXISTS " +
      " (SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS  " +
      "  WHERE GROUP_NAME = 'default'  " +
      "  AND PARAMETER_NAME = 'Bridelin.Webui.WebuiServletName') ";

      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);

      l_stmt.execute();

  }

  public void stepMakeGlobalAbilities( UpgradeContext p_context ) throws SQLException
  {


      // For each name a single ability with virtual server -1 and an empty description is created,
      // granted to every role that held a per-server copy (VIRTUAL_SERVER > 0), and then the
      // per-server copies and their role links are deleted. Roles must be read before
      // deleteAbility runs, since that removes the XY_ROLE_ABILITIES rows the lookup reads.
      String[] l_globals = new String[] {"XY_ABILITY_TO_RUN_REPORTS",
                    "XY_ABILITY_TO_RUN_REPORTS_ALL",
                    "XY_ABILITY_TO_EXPORT",
                    "XY_ABILITY_TO_EXPORT_ALL"
      };

      String l_roleSQL = "INSERT INTO XY_ROLE_ABILITIES ( ROLE_ID, ABILITY_ID ) VALUES ( ?, ? ) ";
      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_roleSQL );

      for (int i = 0; i < l_globals.length; i++)
      {
          // first, add the global version of the ability
          int l_newAbilityID = addAbility(p_context, l_globals[i], "", -1);

           // The new ability id is bound once per name; only the role id in parameter 1 changes
           // inside the role loop below.
           l_stmt.setInt(2, l_newAbilityID);

          // then, get all the roles using it
          Integer[] l_rolesUsingThisAbility = getRolesUsingAbility(p_context, l_globals[i]);

          // finally, add the new global version of the ability to these roles
          if (l_rolesUsingThisAbility != null)
          {
                for (int j = 0; j < l_rolesUsingThisAbility.length; j++)
                {
                    // getRolesUsingAbility selects DISTINCT role ids, so each role is granted the
                    // new ability once even if it held copies on several servers.
                    l_stmt.setInt(1, l_rolesUsingThisAbility[j]);
                    l_stmt.execute();
                }
          }

          // delete the ability
          deleteAbility(p_context, l_globals[i]);

      }
      l_stmt.close();
  }

  public void stepUpgradeDocClassesWithMulitpleRetentionSchedules( UpgradeContext p_context )throws SQLException
  {
      // Each returned class keeps its lowest retention id; duplicateDocClass gives every other
      // retention id a copy of the class of its own.
      DocumentClassWithMultipleRetSchedueles[] l_docClassesToDuplicate = getDocClassesToDuplicate ( p_context );

      for (int i = 0; i < l_docClassesToDuplicate.length; i++)
      {
         duplicateDocClass(l_docClassesToDuplicate[i], p_context );
      }
  }

  public void stepAddRetentionIDsToDocClassesTable ( UpgradeContext p_context )throws SQLException
  {
      // After step 32 every class has one row here, so each class receives exactly that retention
      // id; classes with no row are not updated.
      String l_sql1 = "SELECT DOC_CLASS_ID, RETENTION_ID FROM XY_CLASS_RETENTION_SETS ";

      PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement ( l_sql1 );

      ResultSet l_rset1 = l_stmt1.executeQuery();

      while (l_rset1.next())
      {
          int l_docClassID = l_rset1.getInt(1);
          int l_retentionScheduleID = l_rset1.getInt(2);

          String l_sql2 = "UPDATE XY_DOCUMENT_CLASSES SET RETENTION_ID = ? " +
                            "WHERE CLASS_ID = ?";

          // A new statement is prepared for each row and closed straight after its update.
          PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement ( l_sql2 );
          l_stmt2.setInt ( 1, l_retentionScheduleID );
          l_stmt2.setInt ( 2, l_docClassID );

          l_stmt2.execute();
          cleanupStatementResultSet(null, l_stmt2);
      }

      // cleanup
     cleanupStatementResultSet(l_rset1, l_stmt1);
  }

  public void stepMigrateParserFctAttrsToNewTable( UpgradeContext p_context ) throws SQLException
    {

        // copy the rows from the renamed old table into the new table
        p_context.getStatement().execute("INSERT INTO XY_SEARCH_PARSER_FCT_ATTRS (PARSER_FACTORY_ID, ATTR_NAME, ATTR_VAL) " +
                                         "SELECT PARSER_FACTORY_ID, ATTR_NAME, ATTR_VAL " +
                                         "FROM " + InstallerUtil.truncateTableName(XY_SEARCH_PARSER_FCT_ATTRS.getInstance().getName(), GlobalSchemaUpgradeFrom51To60.V510_VERSION_PREFIX));
     }

  public void stepUpdatePathPropertyCaseSensitive( UpgradeContext p_context ) throws SQLException
  {

      /*
       * Makes the records management path properties (datatypes 9 and 10)
       * case sensitive.
       */

      String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS SET CASE_SENSITIVE = 'Y' " +
        " WHERE (VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator' " +
        " OR VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator' " +
        " OR VALIDATOR_CLASS =  'com.bridelin.storageServer.api.recordsManagement.records5015.RecordPropertyDefinitionValidator')" +
        " AND " +
        " (DATATYPE = ? OR DATATYPE = ?)";

      PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );

      // Only definitions with datatype 9 or 10 and one of the three validators are changed.
      l_stmt.setInt( 1, 9);
      l_stmt.setInt( 2, 10);

      l_stmt.execute();
      l_stmt.close();

  }

  public void stepMigrateSearchProperties( UpgradeContext p_context ) throws SQLException
  {
      // The helpers catch missing keys themselves, so the catch at the end handles
      // ResourceBundle.getBundle failing to find the Search bundle: a message is announced and the
      // step ends without error.
      try
      {
        ResourceBundle l_bundleSearch = ResourceBundle.getBundle("Search");

        // Bridelin.Search.IndexLocation
        migrateGlobalProperty( l_bundleSearch, "IndexLocation", "Bridelin.Search.IndexLocation", "", p_context );

        // Bridelin.Search.LuceneAnalyzer
        migrateGlobalProperty( l_bundleSearch, "LuceneAnalyzer", "Bridelin.Search.LuceneAnalyzer", "org.apache.lucene.analysis.standard.StandardAnalyzer", p_context );

        // Bridelin.Search.EventBasedIndexingEnabled
        migrateGlobalBooleanProperty( l_bundleSearch, "EventBasedIndexingEnabled", "Bridelin.Search.EventBasedIndexingEnabled", "TRUE", p_context );

        // Bridelin.Search.MaxFileSizeToIndex
        migrateGlobalProperty( l_bundleSearch, "MaxFileSizeToIndex", "Bridelin.Search.MaxFileSizeToIndex", "10000000", p_context );

        // Bridelin.Search.IndexLockReleaseInterval
        migrateGlobalProperty( l_bundleSearch, "IndexLockReleaseEventInterval", "Bridelin.Search.IndexLockReleaseInterval", "100", p_context );

        // Bridelin.Search.ExtensionsNotToIndex
        migrateGlobalProperty( l_bundleSearch, "ExtensionsNotToIndex", "Bridelin.Search.ExtensionsNotToIndex", "exe,dll,zip,jpg,gif,tif,tiff,dmp", p_context );

        // content parsers
        // get list of all parsers
        String[] l_contentParserFactories = getMultiValueStringProperty(l_bundleSearch, "ContentParserFactories");

        // get list of supported MIME types for each
        HashMap l_supportedMimeTypes = getHashMapValueFromProperty(l_bundleSearch, l_contentParserFactories, "@supportedMIME");

        // get list of supported file extensions for each
        HashMap l_supportedExtentions = getHashMapValueFromProperty(l_bundleSearch, l_contentParserFactories, "@supportedEXT");

        // for each one, insert parser into table
        for (int l_iCurParser = 0; l_iCurParser < l_contentParserFactories.length; l_iCurParser++)
        {
          String l_parserFactoryClassName = l_contentParserFactories[l_iCurParser];

          // check if we can migrate the parser
          if (!("com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory".equals(l_parserFactoryClassName))
              && !("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
              && !("com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory".equals(l_parserFactoryClassName))
              && !("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
              && !("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
              && !("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
              && !("com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory".equals(l_parserFactoryClassName)))
          {
              // cannot migrate this parser - report it and skip it
              m_announcer.announceShowMessage( "CANNOT_MIGRATE_SEARCH_PARSERS",
                                          new String[] {l_parserFactoryClassName},
                                          "G6.0.39_0" );
              continue;
          }

          // fall back to default extensions if none are configured
          String l_extensions = (String)l_supportedExtentions.get(l_parserFactoryClassName);

          // Defaults exist for the HTML, text, PDF and Word factories only; for the command line,
          // office and search filter factories an unconfigured value stays null and is passed on
          // as null.
          if (l_extensions == null)
          {
            if ("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_extensions = "html,htm";
            } else
            if ("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_extensions = "txt,text,asc";
            } else
            if ("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_extensions = "pdf";
            } else
            if ("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_extensions = "doc,dot";
            }
          }

          // fall back to default mime types if none are configured
          String l_mimes = (String)l_supportedMimeTypes.get(l_parserFactoryClassName);

          // Same fallback rule as for extensions, keyed by the same four class names.
          if (l_mimes == null)
          {
            if ("com.bridelin.storageServer.search.content.parsers.HTMLContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_mimes = "text/html";
            } else
            if ("com.bridelin.storageServer.search.content.parsers.TextContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_mimes = "text/plain";
            } else
            if ("com.bridelin.storageServer.search.content.parsers.PDFContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_mimes = "application/pdf";
            } else
            if ("com.bridelin.storageServer.search.content.parsers.WordContentParserFactory".equals(l_parserFactoryClassName))
            {
              l_mimes = "application/msword";
            }
          }

          // finally, insert the parser
          insertContentParser(l_parserFactoryClassName, l_extensions, l_mimes, p_context);
        }

        // migrate attributes for command line parser used to index custom formats
        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserCommand",
                                    "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory",
                                    "CommandLineParserCommand", p_context);

        // Like the call above it, a missing file key is migrated as an empty string, and
        // insertContentParserAttribute adds the row only when a parser with this class name exists
        // and has no attribute of this name yet, so attributes of parsers skipped above are not
        // inserted.
        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserArguments",
                                    "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory",
                                    "CommandLineParserArguments", p_context);

        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserEnvironment",
                                    "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory",
                                    "CommandLineParserEnvironment", p_context);

        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserTimeout",
                                    "com.bridelin.storageServer.search.content.parsers.CommandLineContentParserFactory",
                                    "CommandLineParserTimeOutSeconds", p_context);

        // same attributes for the search filters parser
        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserCommand",
                                    "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory",
                                    "CommandLineParserCommand", p_context);

        // The search filter parser reads the same file keys as the command line parser, so both
        // get identical command, argument, environment and timeout values.
        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserArguments",
                                    "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory",
                                    "CommandLineParserArguments", p_context);

        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserEnvironment",
                                    "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory",
                                    "CommandLineParserEnvironment", p_context);

        migrateContentParserAttribute(l_bundleSearch, "CommandLineContentParserTimeout",
                                    "com.bridelin.plugins.searchFilters.SearchFiltersContentParserFactory",
                                    "CommandLineParserTimeOutSeconds", p_context);

        // specific attributes for the open office parser
        migrateContentParserAttribute(l_bundleSearch, "OpenOfficeExe",
                                    "com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory",
                                    "OpenOfficeExe", p_context);
        // For the office parser the file key and the stored attribute name are the same string.
        migrateContentParserAttribute(l_bundleSearch, "OpenOfficeServer",
                                    "com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory",
                                    "OpenOfficeServer", p_context);
        migrateContentParserAttribute(l_bundleSearch, "OpenOfficePort",
                                    "com.bridelin.storageServer.search.content.parsers.OOoContentParserFactory",
                                    "OpenOfficePort", p_context);
      }
      catch (MissingResourceException l_exMissing)
      {
          // Empty argument array: the message has nothing to substitute.
          m_announcer.announceShowMessage( "CANNOT_READ_SEARCH_PROPERTY_FILE", new String[] {}, "G6.0.39_0" );
      }

  }
  public void stepAddAccedeDocClassParameter( UpgradeContext p_context ) throws SQLException
  {
      PreparedStatement l_insertStmt = null;

      // Add the parameter to every records management enabled server
      // that does not have it yet.
      String l_insertSql =
          "INSERT INTO XY_VSERVER_PARAMETERS (VIRTUAL_SERVER_ID, PARAMETER_NAME, PARAMETER_VALUE) " +
          "SELECT VIRTUAL_SERVER_ID, ?, ? " +
          " FROM XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ? " +
          "AND NOT EXISTS(SELECT 1 FROM  XY_VSERVER_PARAMETERS WHERE PARAMETER_NAME = ?) ";

      // This statement runs on the primary database. Parameters 1 and 5 carry the new parameter
      // name, 2 its value, and 3 and 4 select the servers whose records management flag is set to
      // XY_ENABLED; one row is copied per matching server row.
      l_insertStmt = p_context.getPrimaryDbPreparedStatement ( l_insertSql );
      setUTF8String(l_insertStmt, 1, "ACCEDE_DOC_CLASS" );
      setUTF8String(l_insertStmt, 2, "XY_ACCEDE_TO_NARA" );
      setUTF8String(l_insertStmt, 3, "XY_RECORDS_MANAGEMENT_ENABLED" );
      setUTF8String(l_insertStmt, 4, "XY_ENABLED" );
      setUTF8String(l_insertStmt, 5, "ACCEDE_DOC_CLASS" );

      l_insertStmt.executeUpdate();

      // close any statements
      p_context.closePreparedStatements();

  }
  public void stepUpdateAccedeActionLog( UpgradeContext p_context ) throws SQLException
  {
        // Action log rows carrying the old type string are moved to the value of
        // AccedeTemplateChangedActionType.ACCEDE_ACTION_TYPE; rows already using the new value are
        // untouched.
        PreparedStatement l_stmtUpdate = p_context.getPrimaryDbPreparedStatement ( "UPDATE XY_ACTION_LOG SET ACTION_TYPE = ? WHERE ACTION_TYPE = ?" );
        l_stmtUpdate.setString( 1, AccedeTemplateChangedActionType.ACCEDE_ACTION_TYPE );
        l_stmtUpdate.setString( 2, "ACEDE_TO_NARA_TEMPLATE_CHANGED" );
        l_stmtUpdate.executeUpdate();

        // close any statements
        p_context.closePreparedStatements();
  }
  public void stepUpdateAccedeAbility( UpgradeContext p_context ) throws SQLException
  {
        // Renames the ability on every virtual server, keeping its id, so role links and
        // dependencies on it stay valid.
        PreparedStatement l_stmtUpdate = p_context.getPrimaryDbPreparedStatement ( "UPDATE XY_ABILITIES SET ABILITY_NAME = ? WHERE ABILITY_NAME = ?" );
        setUTF8String(l_stmtUpdate, 1, "XY_ABILITY_TO_EDIT_ACCEDE_TEMPLATE_DOCUMENT_CLASS" );
        setUTF8String(l_stmtUpdate, 2, "XY_ABILITY_TO_EDIT_NARA_TEMPLATE_DOCUMENT_CLASS" );
        l_stmtUpdate.executeUpdate();
  }

    /*
     * Converts, then removes, timezone ids that are no longer supported.
     *
     * @param p_context UpgradeContext used to access databases
     * @throws Exception When database and I/O exceptions occur
     */
    public void convertAndDeleteUnsupportedTimezones (UpgradeContext p_context) throws Exception {
        // Get a list of unsupported timezones and their corresponding supported timezones
        Hashtable l_timezonesToConvert = getTimezonesToConvert();
        // Go through each of these timezones and perform the alterations on the database
        for(Enumeration l_keyEnum = l_timezonesToConvert.keys(); l_keyEnum.hasMoreElements();)
        {
            // Get the timezones from the hashtable
            String l_unsupportedTimezone = (String) l_keyEnum.nextElement();
            // Hashtable enumeration order is unspecified; none of the target ids is also a key, so
            // each id is converted once and the order does not change the result.
            String l_newTimezone = (String) l_timezonesToConvert.get(l_unsupportedTimezone);

            // Perform statements on each table
            fixTimezoneIDG_USERS(l_unsupportedTimezone, l_newTimezone, p_context);
            fixTimezoneXY_USER_TEMPLATE(l_unsupportedTimezone, l_newTimezone, p_context);
            fixDefaultServerTimezone(l_unsupportedTimezone, l_newTimezone, p_context);
            // The id is deleted from XY_TIMEZONES only after users, user templates and the server
            // default have been moved off it.
            removeTimezone(l_unsupportedTimezone, p_context);
        }
    } // convertAndDeleteUnsupportedTimezones

  protected void postupgradehook( UpgradeContext p_upgradeContext ) throws SQLException
  {
    // Delegates to stepCleanUpUnboundedQuartzTableGrowth, which also commits the main database
    // connection.
    stepCleanUpUnboundedQuartzTableGrowth( p_upgradeContext );
  }
  
  

    //=========================================================================
    // Helpers
    //-------------------------------------------------------------------------

    /**
     * Sets a text value on a prepared statement.
     *
     * @param p_stmt PreparedStatement to apply the value to
     * @param p_parameterIndex index of the parameter to set
     * @param p_String value to set
     */
     protected void setUTF8String( PreparedStatement p_stmt, int p_parameterIndex, String p_String )
        throws SQLException
    {
        // Delegates straight to setString; every text binding in this class that goes through this
        // method changes together if it is altered.
        p_stmt.setString( p_parameterIndex, p_String );
    }

    /**
     * Deletes an ability, and its role assignments, from every virtual
     * server with an id greater than zero.
     *
     * @param p_context
     * @param p_abilityName ability name
     * @throws SQLException
     */
    private void deleteAbility(UpgradeContext p_context, String p_abilityName)
    throws SQLException
    {
        // Role links are deleted first because their subquery finds ability ids by name; once the
        // ability rows are gone it would match nothing. Binding 0 to VIRTUAL_SERVER > ? leaves the
        // -1 global row from addAbility in place.
        final String l_sql =
            "DELETE FROM XY_ROLE_ABILITIES WHERE ABILITY_ID IN " +
            "(    SELECT ABILITY_ID FROM XY_ABILITIES " +

            "  WHERE ABILITY_NAME = ? " +
            "AND VIRTUAL_SERVER > ?" +
            " ) ";
        final String l_sql2 =
            "DELETE FROM XY_ABILITIES WHERE ABILITY_NAME = ? " +
            "AND VIRTUAL_SERVER > ? ";

        PreparedStatement l_stmtDropRoleAbilityRel = p_context.getBridelinDbPreparedStatement(l_sql);
        setUTF8String(l_stmtDropRoleAbilityRel, 1, p_abilityName);
        l_stmtDropRoleAbilityRel.setInt(2, 0);
            l_stmtDropRoleAbilityRel.execute();
        l_stmtDropRoleAbilityRel.close();

        PreparedStatement l_stmtDropAbility = p_context.getBridelinDbPreparedStatement(l_sql2);
        setUTF8String(l_stmtDropAbility, 1, p_abilityName);
        l_stmtDropAbility.setInt(2, 0 );
        l_stmtDropAbility.execute();
        l_stmtDropAbility.close();
      }

    /**
     * Given an ability name, return the ids of the roles that have been
     * granted that ability on virtual servers with an id greater than zero
     *
     * @param p_context
     * @param p_abilityName ability name
     * @throws SQLException
     */
    private Integer[] getRolesUsingAbility(UpgradeContext p_context, String p_abilityName)
    throws SQLException
    {
        // Returns an empty array, not null, when no role holds the ability.
        Vector l_roleIDs = new Vector();

        final String l_sql =
            "SELECT DISTINCT ROLE_ID FROM XY_ROLE_ABILITIES " +
            "WHERE ABILITY_ID IN " +
            "(    SELECT ABILITY_ID FROM XY_ABILITIES " +

            "  WHERE ABILITY_NAME = ? " +
            "AND VIRTUAL_SERVER > ?" +
            " ) ";

        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement  (l_sql );
        setUTF8String(l_stmt, 1, p_abilityName);
        // The > 0 filter means only per-server copies count, not the new global row with virtual
        // server -1.
        l_stmt.setInt(2, 0);

        ResultSet l_rset = l_stmt.executeQuery();
        while (l_rset.next()) {
            l_roleIDs.add (new Integer (l_rset.getInt(1) ));
        }
        l_rset.close();
        l_stmt.close();

        return (Integer[]) l_roleIDs.toArray(new Integer[0]);

    }

    /**
     * Adds an ability and sets it up properly with the next ability ID
     * from the sequence.
     *
     * @param p_context
     * @param p_abilityName ability name
     * @param p_abilityDesc ability description
     * @param p_vServerID virtual server id
     * @return int New ability ID
     * @throws SQLException
     */
    private int addAbility(UpgradeContext p_context,
        String p_abilityName, String p_abilityDesc, int p_vServerID)
    throws SQLException
    {
        // check XY_SEQUENCES to find the next ability ID
        final String l_sql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_abilities'";
        // If no 'xy_abilities' sequence row exists, next() returns false and getInt throws an
        // SQLException, ending the step.
        PreparedStatement l_stmtGetNextID  = p_context.getBridelinDbPreparedStatement( l_sql );
        ResultSet l_rsetNextAbilityID = l_stmtGetNextID.executeQuery();
        l_rsetNextAbilityID.next();
        int l_abilityID = l_rsetNextAbilityID.getInt(1);
        l_rsetNextAbilityID.close();
        l_stmtGetNextID.close();

        // now, insert the new ability
        final String l_sql2 =
            "INSERT INTO XY_ABILITIES " +
            "(" +
            "    ABILITY_ID, " +
            "    ABILITY_NAME, " +
            "    DESCRIPTION, " +
            "    VIRTUAL_SERVER, " +
            "    UNIQUE_KEY " +
            ")" +
            " VALUES ( " +
            " ?, ?, ?, ?, ? " +
            ") ";
        PreparedStatement l_stmtInsertNewAbility = p_context.getBridelinDbPreparedStatement( l_sql2 );

        // The unique key is built from the id, e.g. id 500 gives "XY_AB_500".
        String l_abilityUniqueKey = "XY_AB_" + l_abilityID;
        l_stmtInsertNewAbility.setInt(1, l_abilityID);
        setUTF8String(l_stmtInsertNewAbility, 2, p_abilityName);
        setUTF8String(l_stmtInsertNewAbility, 3, p_abilityDesc);
        l_stmtInsertNewAbility.setInt(4, p_vServerID);
        setUTF8String(l_stmtInsertNewAbility, 5, l_abilityUniqueKey);
        l_stmtInsertNewAbility.execute();
        l_stmtInsertNewAbility.close();

        // update the xy_sequences sequence so that we get the correct ID next time
        final String l_sql3 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_abilities'";
        PreparedStatement l_stmtUpdateNextID  = p_context.getBridelinDbPreparedStatement( l_sql3 );
        // Example: NEXT_VALUE 500 gives the new ability id 500 and writes 501 back, so the next
        // caller gets 501.
        int l_nextID = l_abilityID + 1;

        l_stmtUpdateNextID.setInt(1, l_nextID);
        l_stmtUpdateNextID.execute();

        l_stmtUpdateNextID.close();

        return l_abilityID;
    }


    /**
     * Add the given new ability to all the virtual servers that
     * currently have the Create Records ability, which is used to
     * tell which servers have Records Management enabled.  If the
     * ability is already present for a given vserver, it is not added.
     *
     * @param p_context
     * @param p_abilityName ability name
     * @param p_abilityDesc ability description, if new
     * @param p_dependentOnAbilityNames ability names that this ability depends on
     * @throws SQLException
     */
    public void addAbilityToRMEnabledVServer(UpgradeContext p_context, String p_abilityName,
                                             String p_abilityDesc, String[] p_dependentOnAbilityNames)
    throws SQLException
    {
        // get a list virtual servers that do not already have this
        // ability but have the "Create Records" ability
        final String l_sql =
            "SELECT DISTINCT A.VIRTUAL_SERVER " +
            " FROM XY_ABILITIES A " +
            " WHERE A.ABILITY_NAME = ? " +
            " AND NOT EXISTS ( " +
            "     SELECT ABILITY_ID " +
            "     FROM XY_ABILITIES " +
            "     WHERE ABILITY_NAME = ? " +
            "     AND VIRTUAL_SERVER = A.VIRTUAL_SERVER " +
            " ) ";
        // Returns each server that has XY_ABILITY_TO_CREATE_RECORDS but no row yet for the new
        // name, so a rerun skips servers that already have it.
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( l_sql );
        setUTF8String(l_stmt, 1, "XY_ABILITY_TO_CREATE_RECORDS" );
        setUTF8String(l_stmt, 2, p_abilityName);

        // grab the next value from the sequence
        final String l_sql2 = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_abilities'";
        PreparedStatement l_stmtGetNextID  = p_context.getBridelinDbPreparedStatement( l_sql2 );
        ResultSet l_rsetNextAbilityID = l_stmtGetNextID.executeQuery();
        l_rsetNextAbilityID.next();
        // One sequence value is read here and then advanced in memory per server; e.g. NEXT_VALUE
        // 700 with three servers gives ids 700, 701 and 702 and writes 703 at the end. With no
        // servers the same 700 is written back.
        int l_abilityID = l_rsetNextAbilityID.getInt(1);
        l_rsetNextAbilityID.close();
        l_stmtGetNextID.close();

        // insert the ability
        final String l_sql3 =
            "INSERT INTO XY_ABILITIES " +
            "(" +
            "    ABILITY_ID, " +
            "    ABILITY_NAME, " +
            "    DESCRIPTION, " +
            "    VIRTUAL_SERVER, " +
            "    UNIQUE_KEY " +
            ")" +
            " VALUES ( " +
            " ?, ?, ?, ?, ? " +
            ") ";
        PreparedStatement l_stmtInsertNewAbility = p_context.getBridelinDbPreparedStatement( l_sql3 );
        // Name and description are bound once; id, server and unique key are rebound for each
        // server in the loop.
        setUTF8String(l_stmtInsertNewAbility, 2, p_abilityName);
        setUTF8String(l_stmtInsertNewAbility, 3, p_abilityDesc);

        // build the dependency sql
        final String l_sql4 = "SELECT ABILITY_ID FROM XY_ABILITIES " +
            "WHERE ABILITY_NAME = ? AND VIRTUAL_SERVER = ? ";
        PreparedStatement l_selectDependsOn = p_context.getBridelinDbPreparedStatement( l_sql4  );

        // insert a row to the dependency table
        final String l_sql5 = "INSERT INTO XY_ABILITY_DEPENDS (ABILITY_ID, DEPENDS_ON_ID) VALUES ( ?, ? )";
        PreparedStatement l_insertDependsOn = p_context.getBridelinDbPreparedStatement( l_sql5 );

          ResultSet l_rsetServers = l_stmt.executeQuery();
        while (l_rsetServers.next()) {
            int l_thisServer = l_rsetServers.getInt("VIRTUAL_SERVER");
            String l_abilityUniqueKey = "XY_AB_" + l_abilityID;
            l_stmtInsertNewAbility.setInt(1, l_abilityID);
            l_stmtInsertNewAbility.setInt(4, l_thisServer);
            setUTF8String(l_stmtInsertNewAbility, 5, l_abilityUniqueKey);
            l_stmtInsertNewAbility.execute();

            // Each required ability is looked up on the same server; if it is missing there, that
            // dependency is skipped without error, and only the first matching id is used.
            if (p_dependentOnAbilityNames != null && p_dependentOnAbilityNames.length > 0) {
                // handle dependencies, if any
                for (int i = 0; i < p_dependentOnAbilityNames.length; i++) {
                    setUTF8String(l_selectDependsOn, 1, p_dependentOnAbilityNames[i]);
                    l_selectDependsOn.setInt(2, l_thisServer);
                    ResultSet l_rsetDependsOn = l_selectDependsOn.executeQuery();
                    if (l_rsetDependsOn.next()) {
                        l_insertDependsOn.setInt(1, l_abilityID);
                        l_insertDependsOn.setInt(2, l_rsetDependsOn.getInt(1));
                        l_insertDependsOn.execute();
                    }
                    l_rsetDependsOn.close();
                }
            }

            // Advanced after the dependencies are inserted, since they use the current id.
            l_abilityID ++;
        }
        l_rsetServers.close();
        l_stmt.close();
        l_stmtInsertNewAbility.close();
        l_selectDependsOn.close();
        l_insertDependsOn.close();

        // update the xy_sequences sequence so that we get the correct ID next time
        final String l_sql6 = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_abilities'";
        PreparedStatement l_stmtUpdateNextID  = p_context.getBridelinDbPreparedStatement( l_sql6 );

        // Writes the first id not used by the loop.
        l_stmtUpdateNextID.setInt( 1, l_abilityID );
        l_stmtUpdateNextID.execute();

        l_stmtUpdateNextID.close();
    }

        /**
         * create a property definition in all the current document class namespaces
         */
        protected void createDocClassPropertyDef(UpgradeContext p_context, String p_strPropertyName, int p_iDataType, String p_strDescription, String p_strValidator)
        throws SQLException
        {
            // The LIKE pattern matches every document class namespace, so one definition per
            // namespace is created.
            PreparedStatement l_stmtSelNamespace = p_context.getBridelinDbPreparedStatement( "SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? " );
            setUTF8String(l_stmtSelNamespace, 1, "http://www.bridelin.com/documentClasses/%");

            PreparedStatement l_stmtSelSeq = p_context.getBridelinDbPreparedStatement(
              "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'");

            PreparedStatement l_stmtUpSeq = p_context.getBridelinDbPreparedStatement( "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_property_definitions'" );

            // Flags are fixed in the SQL: not versioned, readable, writeable, not case sensitive,
            // not indexed, protected; only id, namespace, name, datatype, description and
            // validator vary.
            PreparedStatement l_stmtInsert = p_context.getBridelinDbPreparedStatement("INSERT INTO XY_PROPERTY_DEFINITIONS ( ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, IS_VERSIONED, IS_READABLE, IS_WRITEABLE, CASE_SENSITIVE, IS_INDEXED, IS_PROTECTED, DESCRIPTION, VALIDATOR_CLASS ) VALUES ( ?, ?, ?, ?, 'N', 'Y', 'Y', 'N', 'N', 'Y', ?, ? ) " );

            ResultSet l_setNamespace = l_stmtSelNamespace.executeQuery();
            while (l_setNamespace.next())
            {
                int l_iNamespaceID = l_setNamespace.getInt(1);

                // The sequence is read and advanced once per namespace before that namespace's
                // insert, e.g. NEXT_VALUE 80 with two namespaces gives ids 80 and 81 and leaves
                // 82.
                ResultSet l_rsetNextID = l_stmtSelSeq.executeQuery();
                l_rsetNextID.next();
                int l_propDefID = l_rsetNextID.getInt(1);
                l_rsetNextID.close();

                int l_nextSequenceValue = l_propDefID + 1;

                l_stmtUpSeq.setInt(1, l_nextSequenceValue);
                l_stmtUpSeq.execute();

                int l_iParam = 0;
                // The pre-incremented counter binds placeholders 1 to 6 in the column order of the
                // INSERT above.
                l_stmtInsert.setInt(++l_iParam, l_propDefID);
                l_stmtInsert.setInt(++l_iParam, l_iNamespaceID);
                setUTF8String(l_stmtInsert, ++l_iParam, p_strPropertyName);
                l_stmtInsert.setInt(++l_iParam, p_iDataType);
                setUTF8String(l_stmtInsert, ++l_iParam, p_strDescription);
                l_stmtInsert.setString(++l_iParam, p_strValidator);

                l_stmtInsert.execute();
            }

            l_stmtSelSeq.close();
            l_stmtUpSeq.close();
            l_stmtInsert.close();
        }

    /**
     * Creates a property definition in the given namespace with all of the settings.
     */
    protected void createPropertyDef(UpgradeContext p_context, String p_strPropertyName, String p_strPropertyNamespaceName, int p_iDataType, String p_strDescription, String p_strValidator, boolean p_isVersioned, boolean p_caseSensetive, boolean p_readable, boolean p_writeable, boolean p_protected) throws SQLException
    {
        PreparedStatement l_stmtSelNamespace = p_context.getBridelinDbPreparedStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ? ");
        setUTF8String(l_stmtSelNamespace, 1, p_strPropertyNamespaceName );

        PreparedStatement l_stmtSelSeq = p_context.getBridelinDbPreparedStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'");

        PreparedStatement l_stmtUpSeq = p_context.getBridelinDbPreparedStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_property_definitions'");

        // Twelve columns but eleven placeholders: IS_INDEXED is the literal 'N', so the
        // placeholders after CASE_SENSITIVE continue with IS_PROTECTED.
        StringBuffer l_StringBuf = new StringBuffer();
        l_StringBuf.append( "INSERT INTO XY_PROPERTY_DEFINITIONS ");
        l_StringBuf.append( "( ");
        l_StringBuf.append( "ID, ");
        l_StringBuf.append( "NAMESPACE_ID, ");
        l_StringBuf.append( "PROPERTY_NAME, ");
        l_StringBuf.append( "DATATYPE, ");
        l_StringBuf.append( "IS_VERSIONED, ");
        l_StringBuf.append( "IS_READABLE, ");
        l_StringBuf.append( "IS_WRITEABLE, ");
        l_StringBuf.append( "CASE_SENSITIVE, ");
        l_StringBuf.append( "IS_INDEXED, ");
        l_StringBuf.append( "IS_PROTECTED, ");
        l_StringBuf.append( "DESCRIPTION, ");
        l_StringBuf.append( "VALIDATOR_CLASS ");
        l_StringBuf.append( ") ");
        l_StringBuf.append( "VALUES ( ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "'N', ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "?, ");
        l_StringBuf.append( "? ");
        l_StringBuf.append( ") ");

        PreparedStatement l_stmtInsert = p_context.getBridelinDbPreparedStatement( l_StringBuf.toString());

        ResultSet l_setNamespace = l_stmtSelNamespace.executeQuery();

        // -100 means no namespace found. The storage server namespace falls back to id -1 and
        // "DAV:" to 0; any other unknown name leaves -100, and then nothing is inserted and the
        // sequence is not advanced.
        int l_iNamespaceID = -100;
        if (l_setNamespace.next())
        {
            l_iNamespaceID = l_setNamespace.getInt(1);
        }
        // fall back to the fixed ids of the storage server and DAV namespaces
        else if( p_strPropertyNamespaceName.equals( "http://www.bridelin.com/namespaces/StorageServer" ) )
        {
            l_iNamespaceID = -1;
        }
        else if( p_strPropertyNamespaceName.equals( "DAV:" ) )
        {
            l_iNamespaceID = 0;
        }

        // only insert when a namespace id was found
        if( l_iNamespaceID > -100)
        {
            ResultSet l_rsetNextID = l_stmtSelSeq.executeQuery();
            l_rsetNextID.next();
            int l_propDefID = l_rsetNextID.getInt(1);
            l_rsetNextID.close();

            int l_nextSequenceValue = l_propDefID + 1;

            l_stmtUpSeq.setInt(1, l_nextSequenceValue);
            l_stmtUpSeq.execute();

            int l_iParam = 0;
            l_stmtInsert.setInt(++l_iParam, l_propDefID);
            l_stmtInsert.setInt(++l_iParam, l_iNamespaceID);
            setUTF8String(l_stmtInsert, ++l_iParam, p_strPropertyName);
            l_stmtInsert.setInt(++l_iParam, p_iDataType);
            // Bound in column order (versioned, readable, writeable, case sensitive, protected),
            // which differs from the method's parameter order, where case sensitive comes second.
            l_stmtInsert.setString(++l_iParam, p_isVersioned ? "Y" : "N");
            l_stmtInsert.setString(++l_iParam, p_readable ? "Y" : "N");
            l_stmtInsert.setString(++l_iParam, p_writeable ? "Y" : "N");
            l_stmtInsert.setString(++l_iParam, p_caseSensetive ? "Y" : "N");
            l_stmtInsert.setString(++l_iParam, p_protected ? "Y" : "N");
            setUTF8String(l_stmtInsert, ++l_iParam, p_strDescription);
            l_stmtInsert.setString(++l_iParam, p_strValidator);

            l_stmtInsert.execute();
        }

        l_stmtSelSeq.close();
        l_stmtUpSeq.close();
        l_stmtInsert.close();

        l_setNamespace.close();
    }


  /**
   * change the CASE SENSITIVE FLAG
   */
    protected void changePropertyCaseSensitive(UpgradeContext p_context, String p_strPropertyName, boolean p_bCaseSensitive) throws SQLException
    {
        // Applies to the named property in every document class namespace matched by the LIKE
        // pattern.
        String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS SET CASE_SENSITIVE = ? " +
          "WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
          "(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";

        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );

        l_stmt.setString(1, p_bCaseSensitive ? "Y" : "N");
        setUTF8String(l_stmt, 2, p_strPropertyName );
        setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%" );

        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * change the Data type
     */
    protected void changePropertyDataType(UpgradeContext p_context, String p_strPropertyName, int p_iNewDataType) throws SQLException
    {
        // Same scope as changePropertyCaseSensitive: every document class namespace that defines
        // this property name.
        String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS SET DATATYPE = ? " +
          "WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
          "(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";

        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );

        l_stmt.setInt(1, p_iNewDataType );
        setUTF8String(l_stmt, 2, p_strPropertyName );
        setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%" );

        l_stmt.execute();
        l_stmt.close();
    }

    /**
     * change the PropertyDefinitionValidator name
     */
    protected void changePropertyDefinitionValidator(UpgradeContext p_context, String p_strPropertyName, String p_strValidator) throws SQLException
    {
        // Same scope as the two methods above; only VALIDATOR_CLASS changes.
        String l_sql = "UPDATE XY_PROPERTY_DEFINITIONS SET VALIDATOR_CLASS = ? " +
          "WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
          " (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )";

        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );

        l_stmt.setString(1, p_strValidator );
        setUTF8String(l_stmt, 2, p_strPropertyName );
        setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%" );

        l_stmt.execute();
        l_stmt.close();
    }

  /**
   * change the DELETEABLE STATUS for the given document class
   */
  protected void changePropertyDeleteableStatus(UpgradeContext p_context, String p_strPropertyName, String p_strDocClass, boolean p_bDeleteable) throws SQLException
  {
    // The class is matched by name only, so classes with this name on several virtual servers all
    // change.
    String l_strPropQuery = "UPDATE XY_DOC_CLASS_PROPERTIES SET DELETEABLE_FLAG = ? " +
      "WHERE PROPERTY_DEFINITION_ID IN " +
      "(SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? " +
      "AND NAMESPACE_ID IN " +
      "(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )) " +
      "AND DOC_CLASS_ID IN " +
      "(SELECT CLASS_ID FROM XY_DOCUMENT_CLASSES WHERE CLASS_NAME = ?)";

    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_strPropQuery );


    l_stmt.setString(1, p_bDeleteable ? "Y" : "N");
    setUTF8String(l_stmt, 2, p_strPropertyName );
    setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%" );
    setUTF8String(l_stmt, 4, p_strDocClass );

    l_stmt.execute();

    l_stmt.close();
  }

  /**
   * change the MANDATORY STATUS for ALL document classes
   */
  protected void changePropertyMandatoryStatus(UpgradeContext p_context, String p_strPropertyName, boolean p_bMandatory) throws SQLException
  {
    // No class condition: every document class using this property gets the new mandatory flag.
    String l_sql = "UPDATE XY_DOC_CLASS_PROPERTIES SET MANDATORY_FLAG = ? " +
      "WHERE PROPERTY_DEFINITION_ID IN " +
      " (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? " +
      "AND NAMESPACE_ID IN " +
      "(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))";

    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );


    l_stmt.setString(1, p_bMandatory ? "Y" : "N");
    setUTF8String(l_stmt, 2, p_strPropertyName );
    setUTF8String(l_stmt, 3, "http://www.bridelin.com/documentClasses/%" );

    l_stmt.execute();

    l_stmt.close();

  }

  /**
   * inserts property definitions into the doc_class_properties table
   */
  protected void insertDocClassProperty(UpgradeContext p_context, String p_strPropertyName, boolean p_mandatory, boolean p_deleteable, String[] p_strDocClasses) throws SQLException
  {
    // MAX + 1 gives the next free position, e.g. positions 0 to 4 give 5. For a class with no
    // properties MAX is NULL, getInt returns 0, and the property goes to position 0.
    PreparedStatement l_stmtGetMaxPosition = p_context.getBridelinDbPreparedStatement( "SELECT MAX(POSITION_NUMBER) + 1 FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ? ");

    PreparedStatement l_stmtGetPropDefID = p_context.getBridelinDbPreparedStatement( "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN (SELECT NAMESPACE_ID " +
      " FROM XY_NAMESPACES " +
      " WHERE NAMESPACE_NAME = ?)");


    // The mandatory and deleteable flags are put into the SQL text as literals, so only class id,
    // position and definition id are placeholders.
    PreparedStatement l_stmtInsertProp = p_context.getBridelinDbPreparedStatement( "INSERT INTO XY_DOC_CLASS_PROPERTIES (DOC_CLASS_ID, MANDATORY_FLAG, DELETEABLE_FLAG, POSITION_NUMBER, PROPERTY_DEFINITION_ID) VALUES (?, " + (p_mandatory ? "'Y'" : "'N'") + ", " + (p_deleteable ? "'Y'" : "'N'") + ", " + " ?, ?)" );

    // Starting from "1 = 0" lets each name add " OR CLASS_NAME = ?" the same way; e.g. two names
    // give "WHERE 1 = 0 OR CLASS_NAME = ? OR CLASS_NAME = ?", and an empty array selects no rows.
    StringBuffer l_strQuery = new StringBuffer("SELECT CLASS_ID, VIRTUAL_SERVER FROM XY_DOCUMENT_CLASSES WHERE 1 = 0");
    for (int l_iCurClass = 0; l_iCurClass < p_strDocClasses.length; l_iCurClass++)
    {
      l_strQuery.append(" OR CLASS_NAME = ?");
    }
    PreparedStatement l_stmtSelDocClass = p_context.getBridelinDbPreparedStatement(l_strQuery.toString());
    for (int l_iCurClass = 0; l_iCurClass < p_strDocClasses.length; l_iCurClass++)
    {
      setUTF8String(l_stmtSelDocClass, l_iCurClass + 1, p_strDocClasses[l_iCurClass] );
    }

    int l_maxPosition;
    ResultSet l_rsetDocClass = l_stmtSelDocClass.executeQuery();
    while (l_rsetDocClass.next()) {
      int l_iClassID = l_rsetDocClass.getInt(1);
      int l_iVirtualServer = l_rsetDocClass.getInt(2);

      l_stmtGetMaxPosition.setInt(1, l_iClassID );
      ResultSet l_rsetGetMaxPosition = l_stmtGetMaxPosition.executeQuery();
      l_maxPosition = 0;
      if ( l_rsetGetMaxPosition.next() )
        l_maxPosition = l_rsetGetMaxPosition.getInt(1);
      l_rsetGetMaxPosition.close();

      setUTF8String(l_stmtGetPropDefID, 1, p_strPropertyName);
      // The definition is looked up in the namespace of the class's own server: the document class
      // namespace prefix followed by the server id, e.g. server 3 ends in "/3".
      setUTF8String(l_stmtGetPropDefID, 2, "http://www.bridelin.com/documentClasses/" + l_iVirtualServer);
      ResultSet l_rsetGetPropDefID = l_stmtGetPropDefID.executeQuery();

      int l_propDefID = -1;
      if ( l_rsetGetPropDefID.next() )
        l_propDefID = l_rsetGetPropDefID.getInt(1);

      l_rsetGetPropDefID.close();
      // A property not defined in that server's namespace leaves -1, and the class is skipped.
      if( l_propDefID > 0)
      {
        int l_iParam = 0;

        l_stmtInsertProp.setInt(++l_iParam, l_iClassID );
        l_stmtInsertProp.setInt(++l_iParam, l_maxPosition );
        l_stmtInsertProp.setInt(++l_iParam, l_propDefID );

        l_stmtInsertProp.execute();
      }
    }

    l_rsetDocClass.close();
    p_context.closePreparedStatements();
  }

  /**
   * Removes a document class property definition.
   */
  protected void removeDocClassProperty(UpgradeContext p_context, String p_strPropertyName, String p_strDocClass) throws SQLException
  {
    PreparedStatement l_stmtQuery = null;
    PreparedStatement l_stmtDelete = null;
    PreparedStatement l_stmtShift = null;
    ResultSet l_setQuery = null;

    try
    {
      // Yields one (class id, position) pair for each class with this name that holds the
      // property.
      l_stmtQuery = p_context.getBridelinDbPreparedStatement("SELECT CP.DOC_CLASS_ID, POSITION_NUMBER FROM XY_DOC_CLASS_PROPERTIES CP, XY_DOCUMENT_CLASSES DC " +
        " WHERE DC.CLASS_NAME = ? " +
        " AND DC.CLASS_ID = CP.DOC_CLASS_ID " +
        " AND CP.PROPERTY_DEFINITION_ID IN " +
        "  (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? " +
        "  AND NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? ))");

      l_stmtDelete = p_context.getBridelinDbPreparedStatement("DELETE FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER = ?");

      // Shifts one position at a time: after deleting position 2 from positions 0 to 4, 3 becomes
      // 2, then 4 becomes 3, and the loop stops when position 5 updates no row. A gap in the
      // numbering also stops the shift there.
      l_stmtShift = p_context.getBridelinDbPreparedStatement("UPDATE XY_DOC_CLASS_PROPERTIES SET POSITION_NUMBER = POSITION_NUMBER - 1 WHERE DOC_CLASS_ID = ? AND POSITION_NUMBER = ?");

      setUTF8String(l_stmtQuery, 1, p_strDocClass);
      setUTF8String(l_stmtQuery, 2, p_strPropertyName );
      setUTF8String(l_stmtQuery, 3, "http://www.bridelin.com/documentClasses/%" );
      l_setQuery = l_stmtQuery.executeQuery();

      while (l_setQuery.next()) {
          int l_iDocClassID = l_setQuery.getInt(1);
        int l_iPosition = l_setQuery.getInt(2);
        int l_iCount;

        l_stmtDelete.setInt(1, l_iDocClassID);
        l_stmtDelete.setInt(2, l_iPosition);

        l_stmtDelete.executeUpdate();

        l_iCount = 0;
            do {
          l_iPosition++;
          l_stmtShift.setInt(1, l_iDocClassID);
          l_stmtShift.setInt(2, l_iPosition);
          l_iCount = l_stmtShift.executeUpdate();
        } while (l_iCount > 0);
      }
    }
    finally
    {
      // The finally block closes whatever was opened even when a statement fails part way.
      if (l_stmtDelete != null) { l_stmtDelete.close(); }
      if (l_stmtShift != null) { l_stmtShift.close(); }
      if (l_setQuery != null) { l_setQuery.close(); }
      if (l_stmtQuery != null) { l_stmtQuery.close(); }
    }
  }


    /**
     * For every XY_ABILITIES row with the dependent name, on any server, finds the required
     * ability id, either a fixed id or the same-named ability on that row's server, and inserts
     * the pair into XY_ABILITY_DEPENDS unless it is already there.
     */
    protected void addAbilityDependency(String p_abilityName, String p_requiredAbilityName,
                                            UpgradeContext p_context) throws SQLException {


        String l_sqlCheck =
            "SELECT ABILITY_ID FROM XY_ABILITY_DEPENDS  " +
            "WHERE ABILITY_ID = ?  " +
            "AND DEPENDS_ON_ID = ? ";
        PreparedStatement l_stmtCheckDependencyExists =
            p_context.getBridelinDbPreparedStatement ( l_sqlCheck );

        String l_dependencyInsertionSql =
            " INSERT INTO XY_ABILITY_DEPENDS  " +
            "(ABILITY_ID, DEPENDS_ON_ID)  " +
            "VALUES (?, ?) ";

        PreparedStatement l_stmtInsertDependency  =
            p_context.getBridelinDbPreparedStatement ( l_dependencyInsertionSql );


        String l_sqlGetAbilityIDThisVServer =
            "SELECT ABILITY_ID, VIRTUAL_SERVER FROM XY_ABILITIES  " +
            "WHERE ABILITY_NAME = ?  " +
            "AND VIRTUAL_SERVER = ? ";

        PreparedStatement l_stmtGetAbilityIDThisVServer =
            p_context.getBridelinDbPreparedStatement ( l_sqlGetAbilityIDThisVServer );


        String l_sql = "SELECT ABILITY_ID, VIRTUAL_SERVER FROM XY_ABILITIES WHERE " +
                       "ABILITY_NAME = ? ";
        PreparedStatement l_stmtGetAbility =
            p_context.getBridelinDbPreparedStatement ( l_sql);


        setUTF8String(l_stmtGetAbility, 1, p_abilityName);
        ResultSet l_rset = l_stmtGetAbility.executeQuery();
        while (l_rset.next()) {
            int l_thisAbility = l_rset.getInt(1);
            int l_thisVServer = l_rset.getInt(2);
            // Stays 0 when the required ability is not found on this server, which the > 0 test
            // below uses to skip the row.
            int l_thisRequiredAbility = 0;

            // special cases for manage abilities/roles
            if (ABILITY_TO_MANAGE_ABILITIES_NAME.equals(p_requiredAbilityName)) {
                l_thisRequiredAbility = ABILITY_TO_MANAGE_ABILITIES_ID;
            } else if (ABILITY_TO_MANAGE_ROLES_NAME.equals(p_requiredAbilityName)) {
                l_thisRequiredAbility = ABILITY_TO_MANAGE_ROLES_ID;
            } else {
                setUTF8String(l_stmtGetAbilityIDThisVServer, 1, p_requiredAbilityName);
                l_stmtGetAbilityIDThisVServer.setInt(2, l_thisVServer);
                ResultSet l_rsetRequiredAbilityID = l_stmtGetAbilityIDThisVServer.executeQuery();
                if (l_rsetRequiredAbilityID.next()) {
                    l_thisRequiredAbility = l_rsetRequiredAbilityID.getInt(1);
                }
                l_rsetRequiredAbilityID.close();

            }

            if (l_thisAbility > 0 && l_thisRequiredAbility > 0) {

                l_stmtCheckDependencyExists.setInt(1, l_thisAbility);
                l_stmtCheckDependencyExists.setInt(2, l_thisRequiredAbility);

                ResultSet l_rsetCheck = l_stmtCheckDependencyExists.executeQuery();
                // No existing row for this pair, so it is inserted; existing pairs are left as
                // they are.
                if (!l_rsetCheck.next()) {
                    // This dependency does not already exist, so insert it

                    l_stmtInsertDependency.setInt(1, l_thisAbility);
                    l_stmtInsertDependency.setInt(2, l_thisRequiredAbility);
                    l_stmtInsertDependency.execute();
                }
                l_rsetCheck.close();

            }

        }
        l_rset.close();
        l_stmtGetAbility.close();
        l_stmtInsertDependency.close();
        l_stmtCheckDependencyExists.close();
        l_stmtGetAbilityIDThisVServer.close();

    }

    /**
     * used in upgrade 6.0.32 to duplicate a document class for every
     * retention schedule id it is associated with other than the one it keeps in XY_CLASS_RETENTION_SETS
     */
    protected void duplicateDocClass(DocumentClassWithMultipleRetSchedueles p_docClass,
      UpgradeContext p_context) throws SQLException {

        /*
         *  remove the extra mappings of this doc class from the XY_CLASS_RETENTION_SETS table
         *  so as not to cause a constraint violation
         */
         String l_retIdCondition = "";

         // The retention ids are written into the SQL as literal ints joined by OR, e.g. [12, 15]
         // gives "RETENTION_ID = 12 OR RETENTION_ID = 15".
         for(int i=0; i<p_docClass.m_retentionScheduleIDsToRemove.length; i++)
         {
          if(i>0)l_retIdCondition=l_retIdCondition+" OR ";
          l_retIdCondition = l_retIdCondition+"RETENTION_ID = "+ p_docClass.m_retentionScheduleIDsToRemove[i].intValue();
         }

         String l_sql1 = "DELETE from XY_CLASS_RETENTION_SETS where " +
                " (DOC_CLASS_ID = ? AND ("+l_retIdCondition+"))";
         PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_sql1);
         // Only the retention rows being moved to copies are deleted; the row with the kept
         // retention id stays with the original class.
         l_stmt1.setInt(1, p_docClass.m_id);


         l_stmt1.execute();
         cleanupStatementResultSet(null, l_stmt1);

         /*
         * duplicate one doc class for each removed retention id, naming each duplicate
         * old name + '_XY_COPY_' + n + '_FROM_DC_' + id of the doc class we duplicated
         */
        for(int i =0; i<p_docClass.m_retentionScheduleIDsToRemove.length; i++)
        {

            //get new doc class id
            String l_sequenceName = "xy_document_classes";
            // A fresh class id is read from the sequence for each copy.
            String l_sqlS1 =
                "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ";

            PreparedStatement l_stmtS1 =  p_context.getBridelinDbPreparedStatement(l_sqlS1);
            l_stmtS1.setString(1, l_sequenceName);
            ResultSet l_rsetS1 = l_stmtS1.executeQuery();
            l_rsetS1.next();
            int l_newDocClassID = l_rsetS1.getInt(1);
            cleanupStatementResultSet(l_rsetS1, l_stmtS1);


            // update seq
            String l_sqlS2 =
                "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? " +
                "WHERE SEQUENCE_NAME = ? ";
            PreparedStatement l_stmtS2 = p_context.getBridelinDbPreparedStatement(l_sqlS2);
            // The sequence advances by two per copy, e.g. NEXT_VALUE 40 gives class id 40 and
            // stores 42.
            l_stmtS2.setInt(1, l_newDocClassID+2);

            l_stmtS2.setString(2, l_sequenceName);
            l_stmtS2.execute();
            cleanupStatementResultSet(null, l_stmtS2);

            //create new doc class name by appending '_XY_COPY_'+n +'_FROM_DC_'+ id of Doc class we duplicated
            String l_newDocClassName = p_docClass.m_name + "_XY_COPY_" + (i+1) + "_FROM_DC_" + p_docClass.m_id;


            //insert new doc class into doc class table
            String l_sql2 = "INSERT INTO XY_DOCUMENT_CLASSES " +
            "(CLASS_ID, CLASS_NAME, DESCRIPTION, VIRTUAL_SERVER, PROTECTED_FLAG) " +
            " VALUES (?, ?, ?, ?, ?)";

            // The copy takes description, virtual server and protected flag from the original;
            // only id and name differ.
            PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_sql2);
            l_stmt2.setInt(1, l_newDocClassID);
            l_stmt2.setString(2, l_newDocClassName);
            l_stmt2.setString(3, p_docClass.m_description);
            l_stmt2.setInt(4, p_docClass.m_virtualServerID);
            l_stmt2.setString(5, p_docClass.m_isProtectedFlag);

            l_stmt2.execute();
            cleanupStatementResultSet(null, l_stmt2);

           // insert entry in XY_CLASS_RETENTION_SETS
            String l_sql3 = "INSERT INTO XY_CLASS_RETENTION_SETS " +
            "(DOC_CLASS_ID, RETENTION_ID) " +
            " VALUES (?, ?)";
            // Each copy is tied to one of the removed retention ids, so after the step every
            // class, original or copy, has one retention row.
            PreparedStatement l_stmt3 = p_context.getBridelinDbPreparedStatement(l_sql3);
            l_stmt3.setInt(1, l_newDocClassID);
            l_stmt3.setInt(2, p_docClass.m_retentionScheduleIDsToRemove[i]);
            l_stmt3.execute();
            cleanupStatementResultSet(null, l_stmt3);

            //now we need copy all the corresponding entries from xy_doc_class_properties for the new doc class id
            String l_sql4 = "SELECT DOC_CLASS_ID, PROPERTY_DEFINITION_ID, POSITION_NUMBER, MANDATORY_FLAG, DELETEABLE_FLAG " +
                            "FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ?";
            // Every property row of the original is copied to the new class with the same position
            // and flags.
            PreparedStatement l_stmt4 = p_context.getBridelinDbPreparedStatement(l_sql4);
            l_stmt4.setInt(1, p_docClass.m_id);
            ResultSet l_rset4 = l_stmt4.executeQuery();
            while(l_rset4.next()){
               int l_propDefId = l_rset4.getInt(2);
               int l_positionNumber = l_rset4.getInt(3);
               String l_manditoryFlag = l_rset4.getString(4);
               String l_deleteableFlag = l_rset4.getString(5);

               String l_sql5 = "INSERT INTO XY_DOC_CLASS_PROPERTIES " +
               "(DOC_CLASS_ID, PROPERTY_DEFINITION_ID, POSITION_NUMBER, MANDATORY_FLAG, DELETEABLE_FLAG) " +
               "VALUES (?, ?, ?, ?, ?)";
               PreparedStatement l_stmt5 = p_context.getBridelinDbPreparedStatement(l_sql5);
               l_stmt5.setInt(1, l_newDocClassID);
               l_stmt5.setInt(2, l_propDefId);
               l_stmt5.setInt(3, l_positionNumber);
               l_stmt5.setString(4, l_manditoryFlag);
               l_stmt5.setString(5, l_deleteableFlag);
               l_stmt5.execute();
               cleanupStatementResultSet(null, l_stmt5);
            }
            cleanupStatementResultSet(l_rset4, l_stmt4);
        }
    }

    /**
    * used in upgrade 6.0.32  to get a list of doc classes with multiple retention schedules
    */
    protected DocumentClassWithMultipleRetSchedueles[] getDocClassesToDuplicate(UpgradeContext p_context)
    throws SQLException
    {

        // get a list of all doc class ids with multiple retention schedules
        ArrayList l_docStoreIDList = new ArrayList();

        // Correlated count: selects each class that appears in more than one retention row.
        String l_sql1 =
            "SELECT DISTINCT RS.DOC_CLASS_ID from XY_CLASS_RETENTION_SETS RS " +
            "WHERE (select count(RS2.DOC_CLASS_ID) from XY_CLASS_RETENTION_SETS RS2 " +
            "WHERE RS.DOC_CLASS_ID = RS2.DOC_CLASS_ID) > 1";

        PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_sql1);

        ResultSet l_rset1 = l_stmt1.executeQuery();
        while ( l_rset1.next())
        {
            l_docStoreIDList.add(new Integer(l_rset1.getInt(1)));
        }
        l_rset1.close();
        l_stmt1.close();

       Integer[] l_docStoreIDs= (Integer[])l_docStoreIDList.toArray(new Integer[0]);

       // For each document class get full info
       Vector l_docClassesToDupVect = new Vector();
       for(int i=0; i<l_docStoreIDs.length; i++)
        {
            // Ordering by RETENTION_ID makes the lowest id the one kept, e.g. rows 3, 5 and 9 keep
            // 3 and list 5 and 9 for removal.
            String l_sql2 = "SELECT DC.CLASS_ID, DC.CLASS_NAME, DC.DESCRIPTION, " +
                                    "DC.VIRTUAL_SERVER, DC.PROTECTED_FLAG, RS.RETENTION_ID" +
                                     " FROM XY_DOCUMENT_CLASSES DC" +
                                     " INNER JOIN XY_CLASS_RETENTION_SETS RS" +
                                     " ON DC.CLASS_ID = RS.DOC_CLASS_ID" +
                                     " WHERE CLASS_ID = ?" +
                                     " ORDER BY RS.RETENTION_ID";
            PreparedStatement l_stmt2 = p_context.getBridelinDbPreparedStatement(l_sql2);
            l_stmt2.setInt(1, l_docStoreIDs[i]);
            ResultSet l_rset2 = l_stmt2.executeQuery();

            //Get info about doc class and retentionid to keep from row one
            DocumentClassWithMultipleRetSchedueles l_docClassToDup = new DocumentClassWithMultipleRetSchedueles();


            Vector l_retSheduleIDsToRemove = new Vector();
            int l_num =1;
            while(l_rset2.next())
            {

                // Class details are taken from the first row only; they are the same on every row
                // of the join.
                if(l_num ==1) //first row is the one we keep
                {
                    l_docClassToDup.m_id = l_rset2.getInt(1);
                    l_docClassToDup.m_name = l_rset2.getString(2);
                    l_docClassToDup.m_description  = l_rset2.getString(3);
                    l_docClassToDup.m_virtualServerID = l_rset2.getInt(4);
                    l_docClassToDup.m_isProtectedFlag = l_rset2.getString(5);
                    l_docClassToDup.m_retentionScheduleIDToKeep = l_rset2.getInt(6);
                }
                else //other rows don't get a doc class,  but we get ids of retention ids that need to be removed
                {
                    l_retSheduleIDsToRemove.add(new Integer(l_rset2.getInt(6)));
                }
                l_num++;
            }
            l_rset2.close();
            l_stmt2.close();

            // Copies the collected ids into a plain Integer array in retention id order.
            l_docClassToDup.m_retentionScheduleIDsToRemove = new Integer[l_retSheduleIDsToRemove.size()];
            l_retSheduleIDsToRemove.copyInto(l_docClassToDup.m_retentionScheduleIDsToRemove);

            l_docClassesToDupVect.add(l_docClassToDup);
        }

        DocumentClassWithMultipleRetSchedueles[] l_docClassesToDuplicate =
        new DocumentClassWithMultipleRetSchedueles[l_docClassesToDupVect.size()];
        l_docClassesToDupVect.copyInto(l_docClassesToDuplicate);
        return l_docClassesToDuplicate;
    }

    ////////////////////////////////////////////////////////////////////////////
    // this class is used in stepUpgradeDocClassesWithMulitpleRetentionSchedules
    // and its helper methods
    private class DocumentClassWithMultipleRetSchedueles
    {
        /**
         * Filled by getDocClassesToDuplicate from the first joined row and read by
         * duplicateDocClass.
         */
        public int m_id;
        public String m_name;
        public String m_description;
        public int m_virtualServerID;
        public String m_isProtectedFlag;
        public int m_retentionScheduleIDToKeep;
        /**
         * Retention ids after the first, in ascending order; each one gets its own copy of the
         * class.
         */
        public Integer[] m_retentionScheduleIDsToRemove;

        public String toString()
        {
            // Lists the ids to remove separated by spaces, e.g. "5 9 ".
            String l_retSheculesToRemoveStr = "";
            for(int i =0; i<m_retentionScheduleIDsToRemove.length; i++)
            {
                l_retSheculesToRemoveStr = l_retSheculesToRemoveStr +
                m_retentionScheduleIDsToRemove[i].intValue() + " ";
            }

            return ("<Document Class>\n"
                + " id " + m_id  + "\n"
                + " name " + m_name  + "\n"
                + " description " + m_description  + "\n"
                + " virtualServerID " + m_virtualServerID  + "\n"
                + " isProtectedFlag " + m_isProtectedFlag  + "\n"
                + " retentionScheduleIDToKeep " + m_retentionScheduleIDToKeep  + "\n"
                + " retSchedulesToRemove " + l_retSheculesToRemoveStr  + "\n"
                + "</Document Class>");
        }
    }


  /**
   * change the global property with the given name if has the given expected value
   */
  protected void updateGlobalProperty( String p_propName, String p_propValue, String p_expectedDefaultValue, UpgradeContext p_context )
    throws SQLException
    {
    // No group condition, so every group whose value still equals the expected one is updated;
    // rows with any other value are left as they are.
    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement( "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = ? AND PARAMETER_VALUE = ?" );
    setUTF8String(l_stmt, 1, p_propValue);
    setUTF8String(l_stmt, 2, p_propName );
    setUTF8String(l_stmt, 3, p_expectedDefaultValue );
    l_stmt.execute();
    }


  protected void insertContentParser( String p_contentParser, String p_extensions, String p_mimeTypes, UpgradeContext p_context )
    throws SQLException
    {
    // check whether a parser with this name was already inserted
    PreparedStatement l_stmtFindDup = p_context.getPrimaryDbPreparedStatement( "SELECT 1 FROM XY_SEARCH_PARSER_FACTORIES WHERE PARSER_FACTORY_NAME = ? OR PARSER_FACTORY_CLASS = ?" );
    // The class name serves as both parser name and class, and a match on either column counts as
    // a duplicate, so a parser already present is not inserted again.
    setUTF8String(l_stmtFindDup, 1, p_contentParser);
    l_stmtFindDup.setString(2, p_contentParser);
    ResultSet l_setFind = l_stmtFindDup.executeQuery();

    if (!l_setFind.next()) // no dup so ok insert content parser in db
      {
      // The id is read from the sequence, which is then advanced by one after the insert.
      PreparedStatement l_stmtSelSeq = p_context.getBridelinDbPreparedStatement( "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_search_parser_factories'");
      PreparedStatement l_stmtUpSeq = p_context.getBridelinDbPreparedStatement( "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_search_parser_factories'");
      PreparedStatement l_stmtInsert = p_context.getPrimaryDbPreparedStatement("INSERT INTO XY_SEARCH_PARSER_FACTORIES "
                                                       + "(PARSER_FACTORY_ID, PARSER_FACTORY_NAME,  PARSER_FACTORY_CLASS, FILE_EXTENSIONS,  MIME_TYPES) VALUES (?, ?, ?, ?, ?)");
      ResultSet l_setSeq = l_stmtSelSeq.executeQuery();

      l_setSeq.next();

      int l_parser_factory_id = l_setSeq.getInt(1);

      l_stmtInsert.setInt(1, l_parser_factory_id);
      setUTF8String(l_stmtInsert, 2, p_contentParser);
      // Name and class are stored as the same string, which insertContentParserAttribute relies on
      // when it finds the parser by both columns.
      l_stmtInsert.setString(3, p_contentParser);
      l_stmtInsert.setString(4, p_extensions);
      l_stmtInsert.setString(5, p_mimeTypes);
      l_stmtInsert.executeUpdate();

      // update sequence
      l_stmtUpSeq.setInt(1, l_parser_factory_id+1);
      l_stmtUpSeq.executeUpdate();

      l_stmtUpSeq.close();
      l_stmtInsert.close();

      l_setSeq.close();
      l_stmtSelSeq.close();
      } // if no duplicate found

      l_setFind.close();
      l_stmtFindDup.close();
    }


  protected void insertContentParserAttribute( String p_contentParser, String p_attributeName, String p_value, UpgradeContext p_context )
    throws SQLException
    {
    // check whether attribute with same name already exists for this parser
    PreparedStatement l_stmtFindDup = p_context.getPrimaryDbPreparedStatement( "SELECT PARSER_FACTORY_ID FROM XY_SEARCH_PARSER_FACTORIES "
                                                   +"WHERE PARSER_FACTORY_NAME = ? AND PARSER_FACTORY_CLASS = ? "
                                                   +"AND NOT EXISTS (SELECT 1 FROM XY_SEARCH_PARSER_FCT_ATTRS WHERE ATTR_NAME = ? AND "
                                                                  +"PARSER_FACTORY_ID IN (SELECT PARSER_FACTORY_ID "
                                                                                      +"FROM XY_SEARCH_PARSER_FACTORIES "
                                                                                      +"WHERE PARSER_FACTORY_NAME = ? AND PARSER_FACTORY_CLASS = ?))" );
    // Returns the parser id only when the parser exists and has no attribute of this name; no row
    // means either no such parser or an existing attribute, and in both cases nothing is inserted.
    setUTF8String(l_stmtFindDup, 1, p_contentParser);
    l_stmtFindDup.setString(2, p_contentParser);
    l_stmtFindDup.setString(3, p_attributeName);
    setUTF8String(l_stmtFindDup, 4, p_contentParser);
    l_stmtFindDup.setString(5, p_contentParser);
    ResultSet l_setFind = l_stmtFindDup.executeQuery();

    // if not already there then insert
    if (l_setFind.next())
      {
      PreparedStatement l_stmtInsert = p_context.getPrimaryDbPreparedStatement( "INSERT INTO XY_SEARCH_PARSER_FCT_ATTRS (PARSER_FACTORY_ID, ATTR_NAME, ATTR_VAL) VALUES (?, ?, ?)");
      l_stmtInsert.setInt   (1, l_setFind.getInt(1));
      l_stmtInsert.setString(2, p_attributeName);
      l_stmtInsert.setString(3, p_value);
      l_stmtInsert.executeUpdate();

      l_stmtInsert.close();
      } // if attribute not duplicate

    l_setFind.close();
    l_stmtFindDup.close();
    }


  /**
   * Helper method to retrieve a Search item that can have more than one value.
   */
    protected String[] getMultiValueStringProperty(ResourceBundle p_bundle, String p_propName)
    {
      // A missing key leaves this empty array as the result.
      String[] l_return = new String[0];
      try
        {
        String l_propValue = p_bundle.getString(p_propName);

        // Tokens are trimmed and empty ones skipped, e.g. "a, b,,c" gives a, b and c.
        StringTokenizer l_t = new StringTokenizer(l_propValue, ",");
        Vector l_props = new Vector();
        while (l_t.hasMoreTokens())
        {
          l_props.add(l_t.nextToken().trim());
        }

        l_return = (String[]) l_props.toArray(new String[l_props.size()]);
      }
      catch (MissingResourceException l_exMissing) {}
      return l_return;
    }

  protected void migrateGlobalProperty( ResourceBundle p_bundle,
                                        String p_filePropName,
                                        String p_globalPropName,
                                        String p_expectedGlobalValue,
                                        UpgradeContext p_context )
    throws SQLException
    {
    String l_value = null;
    try
    {
      l_value = p_bundle.getString(p_filePropName);
    }
    catch (MissingResourceException l_exMissing)
    {
    }
    // A missing or empty file value leaves the stored parameter unchanged.
    if ((l_value != null) && (!"".equals(l_value)))
    {
      updateGlobalProperty(p_globalPropName, l_value, p_expectedGlobalValue, p_context);
    }
  }

  protected void migrateGlobalBooleanProperty( ResourceBundle p_bundle,
                                               String p_filePropName,
                                               String p_globalPropName,
                                               String p_expectedGlobalValue,
                                               UpgradeContext p_context )
    throws SQLException
    {
    String l_value = null;
    try
    {
      l_value = p_bundle.getString(p_filePropName);
    }
    catch (MissingResourceException l_exMissing)
    {
    }
    if ((l_value != null) && (!"".equals(l_value)))
    {
      // Upper-cased so that e.g. "true" in the file matches the stored "TRUE" form.
      updateGlobalProperty(p_globalPropName, l_value.toUpperCase(), p_expectedGlobalValue, p_context);
    }
  }

    protected void migrateContentParserAttribute(ResourceBundle p_bundle,
                                                   String p_filePropName,
                                                   String p_contentParser,
                                                   String p_attributeName,
                                                   UpgradeContext p_context)
        throws SQLException
    {
      // a missing property is migrated as an empty value
      String l_value = "";

      try
      {
        l_value = p_bundle.getString(p_filePropName);
      }
      catch (MissingResourceException l_exMissing)
      {
      }

    // Called even when the file has no value, so the attribute may be created with an empty
    // string.
    insertContentParserAttribute(p_contentParser,
                                     p_attributeName,
                                     l_value,
                                     p_context);
    }

  /**
   * Builds a map from each key to the non-empty value of the property named key + p_suffix
   * in the given bundle. Keys without such a value are left out.
   */
    protected HashMap getHashMapValueFromProperty(ResourceBundle p_bundle, String[] p_keys, String p_suffix)
    {
        HashMap l_hashMap = new HashMap();
        for(int i = 0; i < p_keys.length; i++)
        {
            String l_strValue = null;
            try
            {
                // The property name is the key plus the suffix, e.g. a factory class name followed
                // by "@supportedEXT".
                l_strValue = p_bundle.getString(p_keys[i] + p_suffix);
            }
            catch (MissingResourceException l_exMissing)
            {
            }

            if ((l_strValue != null) && (!"".equals(l_strValue)))
            {
                l_hashMap.put(p_keys[i], l_strValue);
            }
        }

        return l_hashMap;
    }


    /**
     * Given a timezone to change and a timezone to change it to, this step will change it in the IDG_USERS table
     *
     * @param p_oldTimezone timezone to be changed
     * @param p_newTimezone timezone to change to
     * @param p_context UpgradeContext used to access databases
     * @throws Exception When database and I/O exceptions occur
     */
    protected void fixTimezoneIDG_USERS(String p_oldTimezone, String p_newTimezone, UpgradeContext p_context)
        throws Exception
    {
        // Build database entry
        String l_sql = "UPDATE IDG_USERS set TIMEZONE_ID = ? WHERE TIMEZONE_ID = ?";
        // Every user row with the old id gets the new one.
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );
        l_stmt.setString(1, p_newTimezone);
        l_stmt.setString(2, p_oldTimezone);
        l_stmt.execute();

        // Clean up any resources
        l_stmt.close();
        l_stmt = null;
    }

    /**
     * Given a timezone to change and a timezone to change it to, this step will change it in the XY_USER_TEMPLATE table
     *
     * @param p_oldTimezone timezone to be changed
     * @param p_newTimezone timezone to change to
     * @param p_context UpgradeContext used to access databases
     * @throws Exception When database and I/O exceptions occur
     */
    protected void fixTimezoneXY_USER_TEMPLATE(String p_oldTimezone, String p_newTimezone, UpgradeContext p_context)
        throws Exception
    {
        // Build database entry
        String l_sql = "UPDATE XY_USER_TEMPLATE set TIMEZONE_ID = ? WHERE TIMEZONE_ID = ?";
        // Same update as for users, applied to user templates.
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
        l_stmt.setString(1, p_newTimezone);
        l_stmt.setString(2, p_oldTimezone);
        l_stmt.execute();

        // Clean up any resources
        l_stmt.close();
        l_stmt = null;
    }

    /**
     * Given a timezone to change and a timezone to change it to, this step will change it as the default value
     * for the storage server
     *
     * @param p_oldTimezone timezone to be changed
     * @param p_newTimezone timezone to change to
     * @param p_context UpgradeContext used to access databases
     * @throws Exception When database and I/O exceptions occur
     */
    protected void fixDefaultServerTimezone(String p_oldTimezone, String p_newTimezone, UpgradeContext p_context)
        throws Exception
    {
        // Build database entry
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS set PARAMETER_VALUE = ? WHERE PARAMETER_NAME = ? " +
                "AND PARAMETER_VALUE = ?";
        // The default changes only if it is currently the old id.
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );
        l_stmt.setString(1, p_newTimezone);
        l_stmt.setString(2, "Bridelin.StorageServer.DefaultTimezone");
        l_stmt.setString(3, p_oldTimezone);
        l_stmt.execute();

        // Clean up any resources
        l_stmt.close();
        l_stmt = null;
    }

    /**
     * Given a timezone we are going to remove it from the table XY_TIMEZONES
     *
     * @param p_timezoneToRemove timezone to be removed
     * @param p_context UpgradeContext used to access databases
     * @throws Exception When database and I/O exceptions occur
     */
    protected void removeTimezone(String p_timezoneToRemove, UpgradeContext p_context)
        throws Exception
    {
        // Build database entry
        String l_sql = "DELETE FROM XY_TIMEZONES WHERE TIMEZONE_ID = ?";
        // Called last for each id, after all references have been moved off it.
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );
        l_stmt.setString(1, p_timezoneToRemove);
        l_stmt.execute();

        // Clean up any resources
        l_stmt.close();
        l_stmt = null;
    }


    /**
     * Closes the given result set and prepared statement, if not null.
     *
     * @param p_rset result set to close
     * @param p_stmt prepared statement to close
     * @throws SQLException when SQL errors occur.
     */
private void cleanupStatementResultSet(ResultSet p_rset, PreparedStatement p_stmt) 
     throws SQLException 
{
  // Either argument may be null, so callers pass null when they have no result set to close.
  if ( p_rset != null )
    {
    p_rset.close();
    p_rset = null;
    }

  if ( p_stmt != null )
    {
    p_stmt.close();
    p_stmt = null;
    }
}

/* Removes the QRTZ_SCHEDULER_STATE rows that have a recoverer set, so the
   table doesn't keep growing, and commits. */
 private void stepCleanUpUnboundedQuartzTableGrowth( UpgradeContext p_context ) throws SQLException
  {

    // Rows with a non-null RECOVERER are deleted; rows without one stay.
    String l_sql = "DELETE FROM QRTZ_SCHEDULER_STATE WHERE RECOVERER IS NOT NULL";

    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement ( l_sql );

    l_stmt.executeUpdate();

    p_context.closePreparedStatements();

    // Commits the main database connection so the delete is kept.
    p_context.getBridelinDbConnection().commit();
  }

  /**
   * Maps unsupported timezone ids to the supported timezone ids that replace them.
   *
   * @return Hashtable Contains unsupported timezones to convert and the new timezone to convert to
   */
  private static Hashtable getTimezonesToConvert() {
      // Built on the first call and reused by later calls in the same class loader.
      if (m_timezonesToConvert == null) {
          m_timezonesToConvert = new Hashtable();

          // Seventeen entries, each mapping a short id to the region id that replaces it; no value
          // is also a key.
          m_timezonesToConvert.put("AST", "America/Anchorage");
          m_timezonesToConvert.put("CST", "America/Regina");
          m_timezonesToConvert.put("CTT", "Asia/Hong_Kong");
          m_timezonesToConvert.put("EST", "America/New_York");
          m_timezonesToConvert.put("HST", "Pacific/Honolulu");
          m_timezonesToConvert.put("IET", "America/Indianapolis");
          m_timezonesToConvert.put("IST", "Asia/Calcutta");
          m_timezonesToConvert.put("JST", "Asia/Tokyo");
          m_timezonesToConvert.put("MET", "Asia/Tehran");
          m_timezonesToConvert.put("MEX", "America/Mexico_City");
          m_timezonesToConvert.put("MIT", "Pacific/Niue");
          m_timezonesToConvert.put("MST", "America/Denver");
          m_timezonesToConvert.put("NET", "Asia/Muscat");
          m_timezonesToConvert.put("NST", "Pacific/Fiji");
          m_timezonesToConvert.put("PNT", "America/Phoenix");
          m_timezonesToConvert.put("PST", "America/Los_Angeles");
          m_timezonesToConvert.put("VST", "Asia/Bangkok");
      }

      return m_timezonesToConvert;
  } // getTimezonesToConvert


  /**
   * Filled by getTimezonesToConvert on first use.
   */
  private static Hashtable m_timezonesToConvert = null;

  static
  {
      // Runs once when the class is loaded and registers its header string with ClassVersionCache.
      ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom51To60.java,v 1.53 2007/02/28 19:47:04 builduser Exp $");
  }
} // class GlobalSchemaUpgradeFrom51To60

//=============================================================================
//=============================================================================
