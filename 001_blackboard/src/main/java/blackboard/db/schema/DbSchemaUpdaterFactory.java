package blackboard.db.schema;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.file.PhysicalFileEntry;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.logging.DbSchemaStringLogger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Creates updaters applying the schema files ({@value #SCHEMA_FILE}) of directories to the default
 * database or to its statistics database. An updater creates missing tables, adds missing
 * columns, indexes and constraints; it drops nothing.
 */
public final class DbSchemaUpdaterFactory
{
  public static final String SCHEMA_FILE = "schema.xml";

  private DbSchemaUpdaterFactory()
  {
  }

  public static DbSchemaUpdater getInstance(List<File> schemaDirs)
  {
    return new Updater(schemaDirs, BbDatabase.getDefaultInstance());
  }

  public static DbSchemaUpdater getStatsInstance(List<File> schemaDirs)
  {
    return new Updater(schemaDirs, BbDatabase.getStatisticsDefaultInstance());
  }

  /** @return the suffix of the files and directories specific to a database type, e.g. ".oracle". */
  public static String getFileSuffix(DbType dbType)
  {
    return "." + dbType.getTypeName();
  }

  private static final class Updater implements DbSchemaUpdater
  {
    private final List<File> _dirs;
    private final BbDatabase _database;
    /**
     * Used until setLogger is called; it drops debug messages.
     */
    private DbSchemaLogger _logger = new DbSchemaStringLogger();

    Updater(List<File> dirs, BbDatabase database)
    {
      // Copied, so later changes to the caller's list do not affect this updater.
      _dirs = new ArrayList<File>(dirs);
      _database = database;
    }

    public void setLogger(DbSchemaLogger logger)
    {
      _logger = logger;
    }

    public void update() throws SQLException, ParserConfigurationException, SAXException, IOException
    {
      // Looked up on each update call, not when the updater is created.
      DbSchema schema = _database.getSchema();
      DbType type = schema.getDbType();
      SchemaXmlParser parser = new SchemaXmlParser(_logger);
      for (File dir : _dirs)
      {
        File file = new File(dir, SCHEMA_FILE);
        // A directory without the schema file is skipped, logged at debug level only.
        if (!file.exists())
        {
          _logger.logDebug("No schema file in " + dir);
          continue;
        }
        SchemaDefinition def = parser.parse(new PhysicalFileEntry(file));
        // A file's sequences are created before any of its tables.
        schema.createSequences(def.getSequenceDefinitions(), _logger);
        for (TableDefinition table : def.getTableDefinitions())
        {
          // Tables not meant for this database type are skipped with all their columns, indexes
          // and keys.
          if (!table.isAvailable(type))
          {
            continue;
          }
          TableDefinition current = schema.getTableDefinitionByName(table.getTableName());
          if (current == null)
          {
            // A new table is created whole; continue also skips the clearTableDefinitionByName
            // call below.
            _logger.logInfo("Creating table " + table.getTableName());
            schema.createTable(table);
            continue;
          }
          for (ColumnDefinition column : table.getColumnDefinitions())
          {
            // Only columns missing by name are added; existing columns are never altered.
            if (column.isAvailable(type) && current.getColumnDefinition(column.getColumnName()) == null)
            {
              _logger.logInfo("Adding column " + table.getTableName() + "." + column.getColumnName());
              schema.addColumn(column);
            }
          }
          for (IndexDefinition index : table.getIndexDefinitions())
          {
            // Existence is checked by name only.
            if (index.isAvailable(type) && !schema.entityExists(index.getIndexName(), DbSchema.EntityType.Index))
            {
              schema.createIndex(index);
            }
          }
          // Only foreign keys are added to existing tables here; other constraints are not.
          for (ForeignKeyConstraint fk : table.getForeignKeyConstraints())
          {
            if (fk.isAvailable(type) && !schema.entityExists(fk.getConstraintName(), DbSchema.EntityType.Constraint))
            {
              schema.addConstraint(fk);
            }
          }
          schema.clearTableDefinitionByName(table.getTableName());
        }
      }
    }
  }
}
