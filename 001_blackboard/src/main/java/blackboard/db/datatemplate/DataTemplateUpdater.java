package blackboard.db.datatemplate;

import blackboard.base.InitializationException;
import blackboard.db.DbPlatformUtil;
import blackboard.db.DbType;
import blackboard.db.DbTypeProperties;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.MiscUtil;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class DataTemplateUpdater
{
  public static final String DATA_TEMPLATES_DIR = "datatemplates";
  protected static final String SOFTWARE_TITLE = "software_title";
  protected static final String SOFTWARE_TITLE_HTML = "software_title_html";
  private static final String DEFAULT_PRODUCT_NAME = "Blackboard_Learning_System";  
  private static final String LICENSE_FILE = "config/license/blackboard-license.xml";
  private static final String MAIN_TEMPLATES_LIST = "main_templates.lst";
  private static final String RUNTIME_DB_NAME = "runtime.db.name";
  private static final String TABLE_DISALLOWS_REINSERTS = "$";
  private static final String TABLE_IS_READONLY = "~";
  private static final String TABLE_USES_PROC_TO_INSERT = "*";
  private static final String COLUMN_DATA_SRC_PK1 = "data_src_pk1";
  private static final String COLUMN_LABEL = "label";
  protected static final String COLUMN_PK1 = "pk1";
  private static final String QUOTE_CHAR = "\"";
  private static final String ACTION_SUFFIX = "_action";
  private static final String DATA_SOURCE_MPK = "data_source_mpk";
  private static final String MODULE_MPK = "module_mpk";
  private static final String TABLE_LAYOUT_FAMILY = "layout_family";
  private static final String TABLE_DEF_LAYOUT_FAMILY = "def_layout_family";
  private static final String TABLE_DESIGN_TEMPLATE_ITEM = "design_template_item";
  private static final String TABLE_SCORE_PROVIDER = "score_provider";
  private static final String COLON = ":";
  private static final String TAB = "\t";
  private static final String TEMPLATE_VALUE_SEPARATOR = "@@";
  private static final Pattern PATTERN_DOUBLE_QUOTE = Pattern.compile(QUOTE_CHAR + QUOTE_CHAR);
  private static final Pattern PATTERN_TAB = Pattern.compile(TAB);
  private static final Pattern PATTERN_TEMPLATE_SEPARATOR = Pattern.compile(TEMPLATE_VALUE_SEPARATOR);
  private final List<File> _schemaDirs;
  private final DbSchema _dbSchema;
  private boolean _licenseInit = false;
  private final Properties _bbConfigProperties;
  private final DbSchemaLogger _dbSchemaLogger;
  private final MpkMap _mpkMap = new MpkMap();
  private List<DataTemplate> _allDataTemplates = new ArrayList<DataTemplate>();
  
  enum RowStatus { Unchanged, Inserted, Updated, UserModifiedDefault };
  
  /**
   * 
   * @param schemaDirs List&lt;File&gt; the build directories to search for data templates, in ascending order of build
   * @param dbSchema DbSchema
   * @param bbConfigProperties configuration properties used as defaults
   * @param dbSchemaLogger DbSchemaLogger
   */
  public DataTemplateUpdater(final List<File> schemaDirs,
                             final DbSchema dbSchema,
                             final Properties bbConfigProperties,
                             final DbSchemaLogger dbSchemaLogger)
  {
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _dbSchemaLogger = dbSchemaLogger;
    // Lookups fall back to the caller's properties, but setProperty writes only to this wrapper,
    // so the runtime name and software titles never leak into the caller's Properties.
    _bbConfigProperties = new Properties(bbConfigProperties);
    // Makes the schema name reachable as @@runtime.db.name@@ in template values, through the
    // fallback at the end of getDataValue.
    _bbConfigProperties.setProperty(RUNTIME_DB_NAME, _dbSchema.getSchemaName());    
  }

  protected void initLicenseInfo() throws InitializationException
  {
    if (_licenseInit)
      return;

    // A pending ".new" license file takes precedence over the installed one.
    File licenseFile = new File(_bbConfigProperties.getProperty("bbconfig.basedir"), LICENSE_FILE + ".new");
    if (!licenseFile.exists())
      licenseFile = new File(_bbConfigProperties.getProperty("bbconfig.basedir"), LICENSE_FILE);
    LicenseManager license = LicenseManagerFactory.newInstance(licenseFile, true);

    String localeDir = _bbConfigProperties.getProperty("bbconfig.base.shared.dir") +
                       "/locale/en_US/messages";
    File file = new File(localeDir, "license_info.properties");
    Properties licenseProps = FileUtil.loadPropertiesFromFile(file);
    
    // Look up the software title for the licensed product, falling back to the default product
    String key = license.getProductName().replace(' ','_');
    String softwareTitle = licenseProps.getProperty(key + ".product_family_name.tm");
    String softwareTitleHtml = licenseProps.getProperty(key + ".product_family_name_html.tm");
    
    // Both titles must resolve; if either is missing, both are taken from the default product so
    // they stay consistent.
    if( (null == softwareTitle) || (null == softwareTitleHtml))
    {
      _dbSchemaLogger.logError("Could not find product name \"" + key + "\"; using " + 
                               DEFAULT_PRODUCT_NAME + " instead!");
      softwareTitle = licenseProps.getProperty(
        DEFAULT_PRODUCT_NAME + ".product_family_name.tm");
      softwareTitleHtml = licenseProps.getProperty(
          DEFAULT_PRODUCT_NAME + ".product_family_name_html.tm");
    }

    _bbConfigProperties.setProperty(SOFTWARE_TITLE, softwareTitle);
    _bbConfigProperties.setProperty(SOFTWARE_TITLE_HTML, softwareTitleHtml);
    
    // Set only after both titles are stored, so a failure above lets a later call retry.
    _licenseInit = true;
  }
  
  /**
   * We might have nested double quotes, so clean up each string.
   * @param strings List&lt;String&gt;
   * @return List&lt;String&gt; cleaned strings
   */
  protected List<String> cleanQuotes(final List<String> strings)
  {
    List<String> results = new ArrayList<String>(strings.size());    
    
    for(String str : strings)
    {
      // Outer quotes come off first, then each doubled quote collapses: "a ""b""" becomes a "b".
      str = StringUtil.stripEnclosingQuotes(str).trim();
      results.add(PATTERN_DOUBLE_QUOTE.matcher(str).replaceAll(QUOTE_CHAR));
    }
    
    return results;    
  }
  
  public void update()
    throws IOException, SQLException, InitializationException
  {
    initLicenseInfo();
    // Reset once for the whole run, so the MPK map and template list build up across build
    // directories in ascending order. Later directories can refer to rows and defaults tables from
    // earlier ones.
    resetDataTemplateInfo();

    // Update from sourcedata in build dirs
    for (File schemaDir : _schemaDirs)
    {
      List<DataTemplate> dataTemplates = readDataTemplates(schemaDir);
      for (DataTemplate dataTemplate : dataTemplates) {
        updateFromDataTemplate(dataTemplate, schemaDir);
      }
    }

  }

  protected void updateFromDataTemplate(final DataTemplate dataTemplate,
                                        final File schemaDir)
    throws IOException, SQLException
  {
    final long startTime = System.currentTimeMillis();
    int insertCount = 0;
    int updateCount = 0;
    int userModifiedCount = 0;
    int unchangedCount = 0;

    for (List<String> dataList : parseDataTemplate(dataTemplate, schemaDir))
    {
      try {
        // Every counter is advanced only from here, so the summary below matches the parsed rows
        // exactly.
        switch(updateOrInsertDataRow(dataTemplate, dataList))
        {
          case Inserted:
            ++insertCount;
            break;
          case Updated:
            ++updateCount;
            break;
          case Unchanged:
            ++unchangedCount;
            break;
          case UserModifiedDefault:
            ++userModifiedCount;
            break;
        }
      }
      catch(SQLException e)
      {
        _dbSchemaLogger.logError("Failed to process row " + dataList + "");
        // Rethrown after logging, which aborts the remaining rows and templates.
        throw e;
      }
    }

    // Templates with no data file produce no rows and log nothing.
    if (insertCount > 0 || updateCount > 0 || userModifiedCount > 0 || unchangedCount > 0)
    {
      StringBuilder sb = new StringBuilder("Updating datatemplate for ");
      sb.append(dataTemplate.getTableName());
      sb.append(" : ");
      sb.append(insertCount);
      sb.append(" row(s) inserted, ");
      sb.append(updateCount);
      sb.append(" row(s) updated");

      if(userModifiedCount > 0)
      {
        sb.append(", ");
        sb.append(userModifiedCount);
        sb.append(" row(s) not re-inserted after user modifications");
      }

      if(unchangedCount > 0)
      {
        sb.append(", ");
        sb.append(unchangedCount);
        sb.append(" row(s) unchanged");
      }

      long endTime = System.currentTimeMillis();
      long duration = endTime - startTime;
      sb.append(" after " + duration + "ms");
      _dbSchemaLogger.logDebug(sb.toString());
    }
  }

  protected File getDataTemplateDir(File schemaDir)
  {
    return new File(schemaDir, DATA_TEMPLATES_DIR);
  }

  protected List<DataTemplate> readDataTemplates(final File schemaDir)
    throws IOException
  {
    File dataTemplateDir = getDataTemplateDir(schemaDir);

    if (dataTemplateDir.exists())
    {
      File mainTemplatesFile = new File(dataTemplateDir, MAIN_TEMPLATES_LIST);

      if (mainTemplatesFile.exists())
      {
        return parseMainTemplateList(mainTemplatesFile);
      }
    }

    return Collections.emptyList();
  }

  public List<DataTemplate> getDataTemplates()
  {
    return _allDataTemplates;
  }

  protected List<List<String>> parseDataTemplate(final DataTemplate dataTemplate,
                                                 final File schemaDir)
    throws IOException
  {
    File dataTemplateFile = new File(getDataTemplateDir(schemaDir), dataTemplate.getTableName() + ".txt");

    if (!dataTemplateFile.exists())
    {
      // A listed table without a .txt file is skipped rather than treated as an error.
      return Collections.emptyList();
    }

    _dbSchemaLogger.logDebug("Parsing data template: " + dataTemplateFile.toString());

    List<List<String>> templateData = new ArrayList<List<String>>();

    // Read data template source file
    List<String> lines = FileUtilEx.readLinesFromFile(dataTemplateFile, true, false);

    // An empty file has no header line, which is a hard error, unlike a missing file.
    if (lines.isEmpty())
    {
      throw new IOException("Unable to read from " + dataTemplateFile);
    }

    // Read first line - should be column names
    String header = lines.get(0).toLowerCase();
    // The limit -1 keeps trailing empty fields, so the column positions match the data lines.
    dataTemplate.setColumnNames(Arrays.asList(PATTERN_TAB.split(header, -1)));
    // Once the header is removed, only data rows remain; blank lines among them are skipped below.
    lines.remove(0);

    // Read data lines
    for (String line : lines)
    {
      if ( StringUtil.notEmpty(line) )
      {
        // The limit -1 matters here too: "a\t\t" yields three values, not one. A row shorter than
        // the header is padded as "" by getDataValue.
        List<String> dataList = cleanQuotes(Arrays.asList(PATTERN_TAB.split(line, -1)));
        templateData.add(dataList);
      }
    }

    return templateData;
  }

  private void resetDataTemplateInfo()
  {
    _mpkMap.clear();
    _allDataTemplates.clear();
  }

  /**
   * Removes all data from all tables defined in all main_templates.lst files in the build
   * directories. Rows of readonly (~) tables are not removed.
   * @throws IOException
   */
  public void removeAllData()
    throws IOException
  {
    // As in update(), the state is reset once for the whole run, so later directories can refer to
    // rows and defaults tables from earlier ones.
    resetDataTemplateInfo();
    for (File schemaDir : _schemaDirs)
    {
      List<DataTemplate> dataTemplates = readDataTemplates(schemaDir);
      for (DataTemplate dataTemplate : dataTemplates)
      {
        int removeCount = 0;
        for (List<String> dataList : parseDataTemplate(dataTemplate, schemaDir))
        {
          boolean dataRemoved = removeDataRow(dataTemplate, dataList);
          if (dataRemoved)
            ++removeCount;
        }

        if (removeCount > 0)
        {
          _dbSchemaLogger.logDebug("Removing data from "+ dataTemplate.getTableName() +
                                   " : " + removeCount + " row(s) deleted");
        }
      }
    }
  }

  protected List<DataTemplate> parseMainTemplateList(final File mainTemplatesFile)
    throws IOException
  {
    List<DataTemplate> dataTemplates = new ArrayList<DataTemplate>();

    List<String> lines = FileUtilEx.readLinesFromFile(mainTemplatesFile, true, false);

    for (String line : lines)
    {
      StringTokenizer tokenizer = new StringTokenizer(line, COLON);

      // The first token is the table name
      String tableName = tokenizer.nextToken().toLowerCase().trim();

      // If table name preceeded by *, use a stored procedure to insert new rows
      boolean useProcToInsert = false;
      if (tableName.startsWith(TABLE_USES_PROC_TO_INSERT))
      {
        tableName = tableName.substring(TABLE_USES_PROC_TO_INSERT.length(), tableName.length());
        useProcToInsert = true;
      }

      // If table name preceeded by ~, this table is readonly and we can never modify an
      // existing row
      boolean readonly = false;
      if (tableName.startsWith(TABLE_IS_READONLY))
      {
        tableName = tableName.substring(TABLE_IS_READONLY.length(), tableName.length());
        readonly = true;
      }

      // If table name preceeded by $, this table has a defaults table and we should never
      // reinsert a row that has been deleted by a user.
      String defaultsTable = null;
      if (tableName.startsWith(TABLE_DISALLOWS_REINSERTS))
      {
        tableName = tableName.substring(TABLE_DISALLOWS_REINSERTS.length(), tableName.length());
        // After the $ is stripped, the name still has the form "defaults$table". For "def_x$x",
        // the defaults table is "def_x" and the table is "x".
        defaultsTable = getDefaultsTable(tableName);
        if (null != defaultsTable)
        {
          // This skips the defaults name plus its '$': "def_x$x".substring(5 + 1) gives "x".
          tableName = tableName.substring(defaultsTable.length() + TABLE_DISALLOWS_REINSERTS.length());                              
          // The defaults table must already be listed, either earlier in this file or in an
          // earlier directory during update().
          DataTemplate defaultTemplate = findDataTemplate(defaultsTable);        
          
          if(null == defaultTemplate)
            throw new IOException("Defaults table \""+ defaultsTable +"\" not defined!");
            
          defaultTemplate.setIsDefaultsTable(true);
        }
      }

      DataTemplate dataTemplate = new DataTemplate(tableName, useProcToInsert, readonly, defaultsTable);

      // Second token is the key columns (if it's there)
      if (tokenizer.hasMoreTokens())
      {
        dataTemplate.addKeyColumnNames(getColumns(tokenizer.nextToken()));
      }

      // Third token in the update columns (if it's there)
      if (tokenizer.hasMoreTokens())
      {
        dataTemplate.addUpdateColumnNames(getColumns(tokenizer.nextToken()));
      }

      dataTemplates.add(dataTemplate);
      
      // Also kept globally so that findDataTemplate can resolve defaults tables and referring
      // tables across files.
      _allDataTemplates.add(dataTemplate);
    }

    return dataTemplates;
  }
  
  private DataTemplate findDataTemplate(String tableName)
  {
    for(DataTemplate dataTemplate : _allDataTemplates)
    {
      if(tableName.equals(dataTemplate.getTableName()))
        return dataTemplate;
    }    
      
    return null;
  }

  /**
   * Finds the defaults table associated with the table name passed in. The name of the
   * defaults table is the part preceding the '$'; the rest after the '$' is the table itself.
   */
  protected String getDefaultsTable(final String tableName)
  {
    int pos = tableName.indexOf(TABLE_DISALLOWS_REINSERTS);

    // The '$' needs a non-empty name before it; otherwise this throws an unchecked exception.
    if ((pos != -1) && (pos > 0))
    {
      return tableName.substring(0, pos);
    }

    throw new RuntimeException("Invalid default-values table definition found: " + tableName);
  }

  protected List<String> getColumns(final String columnList)
  {
    List<String> columns = new ArrayList<String>();
    StringTokenizer columnTok = new StringTokenizer(columnList, ",");
    while (columnTok.hasMoreTokens())
    {
      String column = columnTok.nextToken().toLowerCase().trim();
      // Empty entries such as those in "a,,b" are dropped.
      if (!column.equals(""))
      {
        columns.add(column);
      }
    }
    return columns;
  }

  /**
   * Distinguishes between an upgrade and a fresh install. During a fresh install, reinserts are
   * always allowed. For upgrades, a row that exists in the defaults table is only reinserted if
   * its original version is later than the version being upgraded from.
   */
  protected boolean checkReinsertsAreAllowed(final DataTemplate dataTemplate,
                                             final List<String> dataList)
    throws SQLException
  {
    // Tables without a defaults table always accept inserts.
    if (dataTemplate.isAllowReinserts())
    {
      return true;
    }

    String dbIdentifier =
        _bbConfigProperties.getProperty("bbconfig.database.identifier");

    // New installs can add rows w/o regard to previous versions
    if (MiscUtil.isFreshInstall(_dbSchema, dbIdentifier))
    {
      return true;
    }

    DataTemplate defaultDataTemplate = new DataTemplate(dataTemplate);

    // The row is looked up through the copy; if it is not found there, the insert is allowed.
    String pk1 = getRowPK1(defaultDataTemplate, dataList);

    if (null != pk1) {
      String fromVersion = MiscUtil.getUpgradeFromBbVersion(_dbSchema, dbIdentifier);
      String rowVersion = getRowVersion(defaultDataTemplate, dataList);

      // On upgrade, a row that exists in the copy is inserted again only if its
      // def_table_orig_version is newer than the version being upgraded from.
      return rowIsFromLaterVersion(fromVersion, rowVersion);
    }

    return true;
  }
  
  /**
   * 
   * @param fromVersion version user is upgrading from
   * @param rowVersion version of default row
   * @return true if row has been updated since last release of product user is upgrading from
   */
  protected boolean rowIsFromLaterVersion(final String fromVersion, final String rowVersion)
  {
    // compareVersions < 0 means fromVersion sorts before rowVersion, so the row was added or
    // changed after that release.
    return (DbPlatformUtil.compareVersions(fromVersion, rowVersion) < 0);
  }

  /**
   * This version uses JDBC to insert rows
   * @param dataTemplate
   * @param dataList
   * @throws SQLException
   */
  RowStatus updateOrInsertDataRow(final DataTemplate dataTemplate,
                                  final List<String> dataList)
    throws SQLException
  {
    RowStatus status = RowStatus.Unchanged;
    String pk1;
    
    // A null result means either that no row matches the keys or that a referenced MPK is not yet
    // known.
    Map<String, String> existingRow = getRow(dataTemplate, dataList);
    
    // new row
    if (null == existingRow)
    {

      if(checkReinsertsAreAllowed(dataTemplate, dataList))
      {
        try {
          if (dataTemplate.getInsertViaStoredProcedure()) {
            pk1 = insertViaProc(dataTemplate, dataList);
          }
          else {
            pk1 = insertViaSQL(dataTemplate, dataList);
          }

          status = RowStatus.Inserted;
        }
        catch(DefaultsTableKeyMappingException e)
        {
          // Don't need to reinsert defaults that refer to defaults, since the referenced row
          // was not re-inserted either
          status = RowStatus.Unchanged;
          pk1 = null;
        }
      }
      else
      {
        // A refused reinsert is reported separately, so the log shows rows a user deleted on
        // purpose.
        if(!dataTemplate.isAllowReinserts())
        {
          status = RowStatus.UserModifiedDefault;
        }
        pk1 = null;
      }
    }
    // existing row
    else
    {
      // Read-only tables and templates without update columns leave existing rows untouched.
      if (!dataTemplate.isReadonly() &&
          !dataTemplate.getUpdateColumnNames().isEmpty())
      {
        status = updateDataRow(dataTemplate, dataList, existingRow);
      }

      pk1 = existingRow.get(COLUMN_PK1);
    }

    String tableName = dataTemplate.getTableName();
    // Recording pk1 under the table's own MPK lets later rows and templates resolve references to
    // this row. Rows that were not inserted are not recorded.
    int mpkPosition = dataTemplate.getColumnPosition(MpkMap.getMpkColumnName(tableName));

    // If there is a _mpk in this datatemplate - remember the <full-mpk, pk1> in the MPK Map
    if ((mpkPosition >= 0) && (pk1 != null))
    {
      String mpkValue = dataList.get(mpkPosition);
      String mpkKey = _mpkMap.getFullMpkKey(tableName, mpkValue);
      addMpkValue(mpkKey, pk1);
    }
    
    // Any change is repeated through a copy of the template. The recursion stops once the copy
    // returns Unchanged or accepts reinserts.
    if((status != RowStatus.Unchanged) && !dataTemplate.isAllowReinserts())
    {
      // Re-apply the change to the default template, to keep it in sync with the re-inserted
      // version
      DataTemplate defaultDataTemplate = new DataTemplate(dataTemplate);

      updateOrInsertDataRow(defaultDataTemplate, dataList);
    }
    
    return status;
  }

  RowStatus updateDataRow(final DataTemplate dataTemplate,
                          final List<String> dataList,
                          final Map<String, String> existingRow)
      throws DefaultsTableKeyMappingException, UnknownKeyMappingException, SQLException
  {
    Map<String, String> modifiedFields = getModifiedFields(dataTemplate, dataList, existingRow);
    // No UPDATE is issued when every update column already matches.
    if (modifiedFields.isEmpty())
    {
      return RowStatus.Unchanged;
    }

    String pk1 = existingRow.get(COLUMN_PK1);

    saveModifiedFields(dataTemplate, pk1, modifiedFields);
    return RowStatus.Updated;
  }
  
  /**
   * Get the modified fields for row that exists
   * @param dataTemplate
   * @param dataList
   * @param existingRow
   * @return map of database column name to desired value
   */
  protected Map<String, String> getModifiedFields(final DataTemplate dataTemplate,
                                                  final List<String> dataList,
                                                  Map<String, String> existingRow)
  {
    Map<String, String> result = new HashMap<String, String>();
    
    String tableName = dataTemplate.getTableName();
    for (String updateColumnName : dataTemplate.getUpdateColumnNames())
    {
      String dbColumnName = getColumnName(tableName, updateColumnName);
      String desiredValue = getDataValue(dataTemplate, dataList, updateColumnName);          
      
      // A column missing from the fetched row is always written.
      if( (null != existingRow) && existingRow.containsKey(dbColumnName) )
      {
        String existingValue = existingRow.get(dbColumnName);
        // A NULL in the database and an empty template value count as equal, so NULL columns are
        // not rewritten to "".
        if (StringUtil.isEqual(existingValue, desiredValue) || (null == existingValue && StringUtil.isEmpty(desiredValue)))
        {
          continue;
        }
      }
      result.put(dbColumnName, desiredValue);
    }
    return result;
  }

  protected void saveModifiedFields(final DataTemplate dataTemplate,
                                    String pk1,
                                    Map<String, String> modifiedFields) 
    throws SQLException
  {
    List<String> sqlParams = new ArrayList<String>();
    StringBuilder sql = new StringBuilder();

    sql.append("update ").append(dataTemplate.getTableName());
    sql.append(" set ");                
    
    boolean first = true;
    for (Map.Entry<String, String> entry : modifiedFields.entrySet())
    {
      String dbColumnName = entry.getKey();
      String desiredValue = entry.getValue();
      // Columns are joined with commas in map order; the parameter order follows the same
      // iteration, so the binds line up.
      if (!first) sql.append(" , ");
      first = false;
      sql.append(dbColumnName).append("= ? ");
      sqlParams.add(desiredValue);      
    }

    sql.append(" where ").append(COLUMN_PK1).append(" = ? ");
    // pk1 is bound last, matching the trailing where clause.
    sqlParams.add(pk1);      
    _dbSchema.executeUpdate(sql.toString(), sqlParams);      
  }
    
  /**
   * Removes the row described by the data list via the table's remove procedure
   * @param dataTemplate
   * @param dataList
   */
  boolean removeDataRow(final DataTemplate dataTemplate,
                        final List<String> dataList)
  {
    boolean dataRemoved = false;

    try{
      String tableName = dataTemplate.getTableName();

      // Look up the existing row and remove it unless the table is readonly
      String pk1 = getRowPK1(dataTemplate, dataList);
      // The pk1 is looked up even for read-only tables, because the MPK still has to be recorded
      // below.
      if (pk1 != null && !dataTemplate.isReadonly())
      {
        removeRow(tableName, pk1);
        dataRemoved = true;
      }

      // if this table contains an MPK, then place it back in the MPK map for running verify
      int mpkPosition = dataTemplate.getColumnPosition(MpkMap.getMpkColumnName(tableName));
      if ((mpkPosition >= 0) && (pk1 != null))
      {
        String mpkValue = dataList.get(mpkPosition);
        String mpkKey = _mpkMap.getFullMpkKey(tableName, mpkValue);
        addMpkValue(mpkKey, pk1);
      }
    } catch(SQLException e) {
      // Keep going if there is an exception with removing one row
    } catch(UnknownKeyMappingException e) {
      // Keep going if there is an exception with removing one row
    }

    return dataRemoved;
  }

  String getRowPK1(final DataTemplate dataTemplate,
                   final List<String> dataList)
  throws SQLException
  {
    return getColumnValue(COLUMN_PK1, dataTemplate, dataList);
  }
  
  /*
   * This is to determine whether an instance row exists, and if it does exist,
   *   whether it has been modified by the user
   * 
   */
  protected Map<String, String> getRow(final DataTemplate dataTemplate,
                            final List<String> dataList)
    throws SQLException
  {
    String tableName = dataTemplate.getTableName();

    // pk1 always comes first, so the result map always carries the key needed for updates.
    List<String> columnNames = new ArrayList<String>();
    columnNames.add(COLUMN_PK1);
    for (String columnName : dataTemplate.getUpdateColumnNames())
    {
      columnNames.add(getColumnName(tableName, columnName));
    }

    StringBuilder sql = new StringBuilder();
    sql.append("select ").append( StringUtil.join(columnNames, ", ") );
    sql.append(" from ").append(tableName);
    sql.append(" where ");

    List<String> sqlParams = addKeyColumnBindings(dataTemplate, dataList, tableName, sql);

    // An unresolved key reference is reported as "no row" rather than as an error.
    if(null == sqlParams)
      return null;
    else
      return _dbSchema.executeMultipleValueQuery(sql.toString(), sqlParams, columnNames);
  }

  String getRowVersion(final DataTemplate dataTemplate,
                       final List<String> dataList)
  throws SQLException
  {
    return getColumnValue("def_table_orig_version", dataTemplate, dataList);
  }  
  
  private String getColumnValue(final String columnName,
                                final DataTemplate dataTemplate,
                                final List<String> dataList)
  throws SQLException
  {
    String tableName = dataTemplate.getTableName();

    StringBuilder sql = new StringBuilder();
    sql.append("select ");
    sql.append(columnName);
    sql.append(" from ");
    sql.append(tableName);
    sql.append(" where ");

    List<String> sqlParams = addKeyColumnBindings(dataTemplate, dataList, tableName, sql);

    if(null == sqlParams)
      return null;
    else
      return _dbSchema.executeSingleValueQuery(sql.toString(), sqlParams);
  }
  
  private List<String> addKeyColumnBindings(final DataTemplate dataTemplate,
                                                      final List<String> dataList,
                                                      final String tableName,
                                                      StringBuilder sql)
  {
    List<String> sqlParams = new ArrayList<String>();
    boolean first = true;
    try{
      // Want to create the where clause, using key column and the value from dataTemplate
      for (String keyColumnName : dataTemplate.getKeyColumnNames())
      {
        if (!first) sql.append(" and ");

        first = false;

        String param = getDataValue(dataTemplate, dataList, keyColumnName);

        // An empty key value becomes "is null", because "= ?" bound to an empty or NULL value
        // would never match a NULL column.
        if ("".equals(param)) {
          sql.append(getColumnName(tableName, keyColumnName));
          sql.append(" is null ");
        }
        else {
          sqlParams.add(param);
          sql.append(getColumnName(tableName, keyColumnName));
          sql.append("= ? ");
        }
      }   
      
      return sqlParams;
    }
    catch(UnknownKeyMappingException e)
    {
      // A related row is missing, so this row won't be inserted
      return null;
    }
  }

  void removeRow(String tableName, String pk1)
    throws SQLException
  {
    // The removal procedure is named <table>_rm and takes pk1 as its single input p1.
    List<String> inParams = Arrays.asList("p1");
    List<String> inValues = Arrays.asList(pk1);
    List<String> outParams = new ArrayList<String>();

    _dbSchema.executeStoredProcedure(tableName + "_rm", inParams, inValues, outParams);
  }

  /**
   * This performs different logic, depending on the tablename and the column value.
   *
   * @param tableName
   * @param colName
   * @return the database column name
   */
  protected String getColumnName(final String tableName, String colName)
  {
    // We only want to interpret mpk columns
    if (!_mpkMap.isMpkColumn(colName))
    {
      return colName;
    }

    // Data source MPKs are a bit of a special case
    if (colName.equals(DATA_SOURCE_MPK))
      {
        // data_source_mpk always maps to data_src_pk1, whatever the table.
        return COLUMN_DATA_SRC_PK1;
      }
    else if (colName.equalsIgnoreCase(MpkMap.getMpkColumnName(tableName)))
    {
      // If you want to reference the primary key of the
      // table represented by this data template, simply select pk1
      return COLUMN_PK1;
    }
    else
    {
      // see if there's a '|' - if so, parse out the column name
      int pos = colName.indexOf('|');
      if (pos != -1)
        return colName.substring(0, pos);

      return _mpkMap.changeToPK1(colName);
    }
  }

  /**
   * This performs two different operations, depending on the column name
   *
   * If colName ends with "_mpk", it will return the pk1 of the column name, else it returns the
   * value in the datalist at the position of colName in the dataTemplate
   *
   * @param colName
   * @return the value to store for the column
   * @throws DefaultsTableKeyMappingException
   * @throws UnknownKeyMappingException
   */
  protected String getDataValue(DataTemplate dataTemplate, List<String> dataList, String colName)
    throws DefaultsTableKeyMappingException, UnknownKeyMappingException
  {
    String tableName = dataTemplate.getTableName();

    // Determine the position of the column so we can extract the correct element from the dataList
    int position = dataTemplate.getColumnPosition(colName);

    if (position < 0)
    {
      throw new RuntimeException("Column " + colName + " not found in datatemplate " +
                                 tableName + ".");
    }

    // Missing trailing fields read as "", like empty ones, and skip all substitution.
    if (position >= dataList.size())
    {
      return "";
    }
    String value = dataList.get(position);

    if ("".equals(value))
    {
      return "";
    }

    // Weird case for layout_family MPK columns
    if ((tableName.equals(TABLE_LAYOUT_FAMILY) ||
         tableName.equals(TABLE_DEF_LAYOUT_FAMILY)) && colName.endsWith(MODULE_MPK))
    {
      // In layout_family tables, any column ending in module_mpk resolves through module_mpk
      // itself.
      value = _mpkMap.getExistingMpkValue(MODULE_MPK, value);
    }
    // If column is an MPK, then use the legacy type of naming the column
    else if (_mpkMap.isMpkColumn(colName))
    {
      // see if there's a '|' - if so, parse out the column name
      String mpkColName;
      int pos = colName.indexOf('|');
      if (pos != -1)
        mpkColName = colName.substring(pos+1);
      else
        mpkColName = colName;

      try {
        // The template value is an MPK; it is replaced by the pk1 that was recorded when the
        // referenced row was inserted.
        value = _mpkMap.getExistingMpkValue(mpkColName, value);
      }
      catch(UnknownKeyMappingException e)
      {
        // We couldn't find the previously inserted row. It could be in the defaults table instead
        String referringTable = _mpkMap.changeMpkTo(colName, "");
        DataTemplate referringDataTemplate = findDataTemplate(referringTable);
        if(null == referringDataTemplate)
          throw e;

        String defColumnName =
          MpkMap.getMpkColumnName(referringDataTemplate.getDefaultsTableName());
        String referenceValue = value;
        // If the value is not found in the defaults table either, this throws
        // UnknownKeyMappingException to the caller.
        value = _mpkMap.getExistingMpkValue(defColumnName, referenceValue);

        // Only rows of a defaults table may refer to rows of another defaults table
        if(!dataTemplate.isDefaultsTable())
        {
          String errorMsg = "Requested data from "+ dataTemplate.getTableName() +" table, "+
            colName +":"+ referenceValue +
            ", was not found in the referring table, but exists in the default table of the "+
            "referring table.";
          throw new DefaultsTableKeyMappingException(errorMsg, e);
        }
      }
    }
    // looking for label in design_template_item, which is a special case because there can be
    // multiple MPKS separated by a literal string; each part that is a known MPK is replaced
    // by its pk1
    else if(tableName.equals(TABLE_DESIGN_TEMPLATE_ITEM) && colName.equals(COLUMN_LABEL))
    {
      // For example, "A@@B" splits into "A" and "B". Each part that is a known MPK key becomes its
      // pk1, and the separators are dropped.
      String[] splitValues = PATTERN_TEMPLATE_SEPARATOR.split(value);
      StringBuilder newValue = new StringBuilder();
      for(String splitValue : splitValues)
      {
        String mpkValue = _mpkMap.get(splitValue);
        if(mpkValue != null)
        {
          newValue.append(mpkValue);
        }
        else
        {
          newValue.append(splitValue);
        }
      }
      value = newValue.toString();
    }
    // bb_config property fields in the score_provider going into action column need to be
    // replaced with values read from bb_config.properties
    else if(tableName.equals(TABLE_SCORE_PROVIDER) && colName.endsWith(ACTION_SUFFIX))
    {
      StringBuilder newValue = new StringBuilder();
      String[] splitValues = PATTERN_TEMPLATE_SEPARATOR.split(value);
      for(String splitValue : splitValues)
      {
        // This works like the label case, but each part is looked up as a configuration property.
        String tmp = getBbConfigProperty(splitValue);
        if(tmp != null)
        {
          newValue.append(tmp);
        }
        else
        {
          newValue.append(splitValue);
        }
      }
      value = newValue.toString();
    }
    else if(value.startsWith(TEMPLATE_VALUE_SEPARATOR))
    {
      // "@@some.key@@" yields "some.key". An unknown key keeps the whole literal, with its @@
      // markers.
      String keyName = value.substring(2, value.length()-2);
      // if bb_config doesn't have a property of the value in question,
      // fall back to the raw literal
      value = _bbConfigProperties.getProperty(keyName, value);
    }

    // Whitespace is trimmed only after substitution, so the substituted values are trimmed as
    // well.
    if (value != null) value = value.trim();
    
    return value;
  }

  protected String insertViaProc(DataTemplate dataTemplate, List<String> dataList)
    throws DefaultsTableKeyMappingException, UnknownKeyMappingException, SQLException
  {
    // Create a parameter and value list
    String tableName = dataTemplate.getTableName();
    // The table's own MPK is never passed to the procedure; its pk1 is produced by the insert.
    String selfMpkName = MpkMap.getMpkColumnName(tableName);
    List<String> inParams = new ArrayList<String>();
    List<String> inValues = new ArrayList<String>();
    for (String columnName : dataTemplate.getColumnNames())
    {
      if (!columnName.equalsIgnoreCase(selfMpkName))
      {
        inParams.add(getColumnName(tableName, columnName));
        inValues.add(getDataValue(dataTemplate, dataList, columnName));
      }
    }

    List<String> outParams = Arrays.asList(COLUMN_PK1);

    // The insert procedure is named <table>_cr, and its only output is the new pk1.
    List<String> outValues = _dbSchema.executeStoredProcedure(tableName + "_cr",
                                                              inParams,
                                                              inValues,
                                                              outParams);
    return outValues.get(0);
  }

  protected String insertViaSQL(DataTemplate dataTemplate, List<String> dataList)
    throws DefaultsTableKeyMappingException, UnknownKeyMappingException, SQLException
  {
    // Get ready for select/insert
    String tableName = dataTemplate.getTableName();
    List<String> sqlParams = new ArrayList<String>();
    StringBuilder colNames = new StringBuilder();
    StringBuilder colValues = new StringBuilder();
    String pk1 = null;

    DbType dbType = _dbSchema.getDbType();
    DbTypeProperties dbTypeProperties = dbType.getProperties();

    // If the pk1 will not be autoincremented, manually assign & get the sequence value;
    if (!dbTypeProperties.usesAutoIncrementPrimaryKeys())
    {
      String sql;
      // A sequence value is fetched only when the template does not supply pk1 itself. With a
      // supplied pk1, the returned pk1 stays null unless the database is SQL Server.
      if(dataTemplate.getColumnPosition(COLUMN_PK1) < 0)
      {
        sql = dbType.getDML().selectSequenceNextVal(tableName);
        pk1 = _dbSchema.executeSingleValueQuery(sql, new ArrayList<String>());
        colNames.append(COLUMN_PK1).append(", ");
        colValues.append("?, ");
        // The bind value is added first, matching the pk1 placed first in the column list.
        sqlParams.add(pk1);
      }
    }

    // Create list of bind parameters list and columns
    boolean needsPreceedingComma = false;
    String selfMpkName = MpkMap.getMpkColumnName(tableName);
    for (String columnName : dataTemplate.getColumnNames())
    {
      if (!columnName.equalsIgnoreCase(selfMpkName))
      {
        if (needsPreceedingComma) {
          colNames.append(", ");
          colValues.append(", ");
        }

        String value = getDataValue(dataTemplate, dataList, columnName);
        sqlParams.add(value);
        
        colNames.append(getColumnName(tableName, columnName));
        colValues.append("?");

        needsPreceedingComma = true;
      }
    }

    // Insert the row
    String sql = getInsertSQL(dataTemplate, colNames.toString(), colValues.toString());
    _dbSchema.executeUpdate(sql, sqlParams);

    // If this is SQL Server, get identity value of the insert row.
    // Otherwise the pk1 value is set above using the sequence nextval value.
    if (_dbSchema.isSqlServer())
    {
      // This reads the identity of the last insert on the connection, so it must run directly
      // after the insert.
      pk1 = _dbSchema.executeSingleValueQuery("select @@identity", new ArrayList<String>());
    }

    return pk1;
  }

  private String getInsertSQL(DataTemplate dataTemplate, String columnNames, String columnValues)
  {
    String tableName = dataTemplate.getTableName();

    StringBuilder sql = new StringBuilder();

    // If there is a pk1 specified, have to add special SQL for SQL Server
    if (_dbSchema.isSqlServer() && (dataTemplate.getColumnPosition(COLUMN_PK1) >= 0))
    {
      sql.append("SET IDENTITY_INSERT ");
      sql.append(tableName);
      sql.append(" ON;");
    }

    sql.append("insert into ");
    sql.append(tableName);
    sql.append("(");
    sql.append(columnNames);
    sql.append(") values (");
    sql.append(columnValues);
    sql.append(")");

    if (_dbSchema.isSqlServer() && (dataTemplate.getColumnPosition(COLUMN_PK1) >= 0))
    {
      sql.append("; SET IDENTITY_INSERT ");
      sql.append(tableName);
      sql.append(" OFF;");
    }

    return sql.toString();
  }

  void addMpkValue(String key, String value)
  {
    _mpkMap.put(key, value);
  }

  String getMpkValue(String key)
  {
    return _mpkMap.get(key);
  }

  String getBbConfigProperty(String key)
  {
    return _bbConfigProperties.getProperty(key);
  }

  protected static class UnknownKeyMappingException extends RuntimeException
  {
    private static final long serialVersionUID = 0L;

    public UnknownKeyMappingException(String message)
    {
      super(message);
    }

    public UnknownKeyMappingException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  /**
   * A reference that could only be resolved through a defaults table, from a table that is not
   * itself a defaults table. updateOrInsertDataRow skips such rows instead of failing.
   */
  protected static class DefaultsTableKeyMappingException extends UnknownKeyMappingException
  {
    private static final long serialVersionUID = 5286999457728991055L;

    public DefaultsTableKeyMappingException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

}
