package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.MasterSchema;

import com.google.common.base.Optional;

import java.sql.SQLException;
import java.util.Collections;

/**
 * Master database schema class for PostgreSQL.
 */
public final class PostgreSQLMasterSchema extends PostgreSQLSchema implements MasterSchema
{
    /**
     * Used as the database, user and schema name when connecting as the superuser.
     */
    public static final String POSTGRES = "postgres";

    // Template for creating a tablespace given a name and path.
    private static final String CREATE_TABLESPACE_FMT = "CREATE TABLESPACE \"%s\" LOCATION '%s'";
    // LC_COLLATE option for providing collation when creating databases.
    private static final String TEMPLATE0_WITH_LOCALE_FMT = " TEMPLATE template0 LC_COLLATE '%s'";
    // Template for creating a PostgreSQL user given a name and password.
    private static final String CREATE_USER_FMT = "CREATE USER \"%s\" WITH PASSWORD '%s'";
    // Template for creating a PostgreSQL database.
    private static final String CREATE_DATABASE_FMT = "CREATE DATABASE \"%s\"";


    // Tablespace clause that can be appended to database creation statements.
    private static final String TABLESPACE_CLAUSE = " TABLESPACE \"%s\"";
    private static final String ALTER_DATABASE_OWNER_FMT = "ALTER DATABASE \"%s\" OWNER TO \"%s\"";

    // Grant permissions on a database to a particular PostgreSQL user.
    private static final String GRANT_ALL_PRIV_FMT = "GRANT ALL PRIVILEGES ON DATABASE \"%s\" TO \"%s\"";

    // Grant CREATE permissions on the tablespace to a particular PostgreSQL user.
    private static final String GRANT_CREATE_ON_TABLESPACE_FMT = "GRANT CREATE ON TABLESPACE \"%s\" TO \"%s\"";

    // Returns true ('t') if a user has CREATE permissions on a particular tablespace.
    // ('t' for true or 'f' for false)
    private static final String HAS_CREATE_ON_TABLESPACE_PRIV_FMT = "SELECT has_tablespace_privilege('%s', '%s', 'CREATE')";

    // Template to allow usage of the schema named "public"
    private static final String GRANT_SCHEMA_USAGE_FMT = "GRANT USAGE ON SCHEMA public TO \"%s\"";

    // Template to allow a user/role to connect to the database.
    private static final String GRANT_CONNECT_FMT = "GRANT CONNECT ON DATABASE \"%s\" TO \"%s\"";

    // Grant SELECT permissions by default on all tables in the given database.
    private static final String ALTER_DEFAULT_PRIVILEGES_SELECT_FMT = "ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT SELECT ON TABLES TO \"%s\"";

    // Grant EXECUTE permissions by default on all functions in the given database.
    private static final String ALTER_DEFAULT_PRIVILEGES_EXECUTE_FMT = "ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT EXECUTE ON FUNCTIONS TO \"%s\"";

    // Create dblink extension.
    private static final String CREATE_DBLINK_EXT = "CREATE EXTENSION IF NOT EXISTS dblink";

    
    // Connection settings used during constructor and passed subsequently.
    private final DbConnectionSettings _connectionSettings;

    // Password for the postgres user.
    private final String _dbPassword;

    // Data file directory for the managed database.
    private final String _dataFileDir;

    // Index file directory for the managed database.
    private final String _indxFileDir;


    /**
     * @param dbType - type of database
     * @param connectionSettings - database connection settings
     * @param dbPassword - password for the 'postgres' db instance user
     * @param dataFileDir - data file directory for the managed database
     * @param indxFileDir - index file directory for the managed database
     * @param identifier - identifier for the managed database
     * @throws ClassNotFoundException if a relevant JDBC class cannot be loaded
     * @throws IllegalAccessException if a relevant JDBC class cannot be accessed
     * @throws InstantiationException if a relevant JDBC class cannot be instantiated
     */
    public PostgreSQLMasterSchema(DbType dbType, DbConnectionSettings.PostgreSQLConnectionSettings connectionSettings,
            String dbPassword, String dataFileDir, String indxFileDir, String identifier)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // Connects to the "postgres" database as the "postgres" user.
        super(dbType, connectionSettings, POSTGRES, POSTGRES, dbPassword,
                POSTGRES, identifier);
        _connectionSettings = connectionSettings;
        _dbPassword = dbPassword;
        _dataFileDir = dataFileDir;
        _indxFileDir = indxFileDir;
    }
    


    /**
     * Convenience method for creating PostgreSQL databases without an explicit collation.
     */
    @Override
    public void createDatabase(String dbName, String dbPassword)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        // An absent collation leaves out the TEMPLATE clause, so the server's default template and
        // locale apply.
        this.createDatabase(dbName, dbPassword, Optional.<String>absent());
    }
    
    /**
     * Creates the "dblink" extension for the specified database.
     * 
     * @param dbName
     * @throws Exception
     */
    public void createDBLinkExtension(String dbName) throws Exception
    {
        PostgreSQLSchema schema = this.getSchemaAsSuperuser(dbName);
        schema.executeSQL(CREATE_DBLINK_EXT);
    }

    /**
     * Idempotent operation that creates a PostgreSQL database if it does not already exist.
     * 
     * @param dbName - database name
     * @param dbPassword - password for the user of the managed database
     * @param collation - optional collation string
     * @throws SQLException if the database cannot be created
     */
    public void createDatabase(String dbName, String dbPassword, Optional<String> collation)
        throws SQLException
    {
        // User and database share dbName, so the user is created first to be ready to own and be
        // granted the database.
        if (!userExists(dbName))
        {
            // Only the password is escaped. The name is placed inside double quotes unchanged.
            executeSQL(String.format(CREATE_USER_FMT, dbName, escapeLiteral(dbPassword)));
        }
        
        // Create tablespaces as necessary and grant access to the user for the database.
        createTablespaces(dbName);

        if (!databaseExists(dbName))
        {
            String createDatabaseSql = String.format(CREATE_DATABASE_FMT, dbName);

            if (collation.isPresent())
            {
                // LC_COLLATE can differ from the default only when copying template0, which is why
                // both come together.
                createDatabaseSql += String.format(TEMPLATE0_WITH_LOCALE_FMT, collation.get());
            }

            // Only name the data tablespace when it is not the default one.
            String tablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);
            
            // The default tablespace is never named explicitly, which also matches
            // grantTablespacePrivilege skipping the grant for it.
            if (!isDefaultTablespace(tablespace))
            {
                createDatabaseSql += String.format(TABLESPACE_CLAUSE, tablespace);
            }

            // An existing database is never altered, so a collation or tablespace passed later
            // does not take effect for it.
            executeSQL(createDatabaseSql);
        }
        // The grant and owner change run on every call, which makes repeat calls bring an existing
        // database back to the same state.
        executeSQL(String.format(GRANT_ALL_PRIV_FMT, dbName, dbName)); // Grant all privileges to the managed db user on the implied database of the same name.

        String alterDatabaseSql = String.format(ALTER_DATABASE_OWNER_FMT, dbName, dbName); // Implied database and user are the same.
        executeSQL(alterDatabaseSql);
    }

    /**
     * Doubles single quotes so the value can be placed inside a SQL string literal.
     */
    private static String escapeLiteral(String value)
    {
        // Example: O'Brien becomes O''Brien. A null password passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Create tablespaces for the data and index files for the database given by 
     * the specified name.
     * 
     * @param dbName
     * @throws SQLException
     */
    private void createTablespaces(String dbName)
    	throws SQLException
    {
    	final String dataTablespace = getDataTablespaceName(_dataFileDir, _indxFileDir);
    	// When data and index names are equal, the second existence check finds the first
    	// tablespace and does not create it again.
    	if (!entityExists(dataTablespace, PgEntityType.Tablespace))
    	{
    		createTablespace(dataTablespace, _dataFileDir);
    	}
    	grantTablespacePrivilege(dataTablespace, dbName);
    	
    	final String indexTablespace = getIndexTablespaceName(_dataFileDir, _indxFileDir);
    	if (!entityExists(indexTablespace, PgEntityType.Tablespace))
    	{
    		createTablespace(indexTablespace, _indxFileDir);
    	}
    	grantTablespacePrivilege(indexTablespace, dbName);
    }
    
    /**
     * Create the tablespace given by the specified name at the
     * specified path in the file system.
     * 
     * @param tablespaceName
     * @param directory
     * @throws SQLException
     */
    private void createTablespace(String tablespaceName, String directory)
    	throws SQLException
    {
    	final String createTablespaceSql = String.format(CREATE_TABLESPACE_FMT, tablespaceName, directory);
    	executeSQL(createTablespaceSql);
    }
    
    /**
     * Returns true if the given tablespace is PostgreSQL's default tablespace, pg_default.
     * 
     * @param tablespaceName
     * @return true for pg_default
     */
    private boolean isDefaultTablespace(final String tablespaceName)
    {
    	return tablespaceName.equals("pg_default");
    }
    
    /**
     * Allow the database user to create files on the specified tablespace if it is not the
     * default tablespace.  This method will check to see if the privilege was already given
     * and will not grant the privilege more than once.
     * 
     * @param tablespaceName
     * @param dbName
     * @throws SQLException
     */
    private void grantTablespacePrivilege(String tablespaceName, String dbName)
    	throws SQLException
    {
    	if (!isDefaultTablespace(tablespaceName))
    	{
	    	// The query returns 't' or 'f'. It compares against "t" only, so any other result
	    	// triggers a grant.
	    	String result = executeSingleValueQuery(String.format(HAS_CREATE_ON_TABLESPACE_PRIV_FMT, dbName, tablespaceName), Collections.emptyList());
	    	if (!result.equals("t"))
	    	{
	    		executeSQL(String.format(GRANT_CREATE_ON_TABLESPACE_FMT, tablespaceName, dbName));
	    	}
    	}
    }

    @Override
    public void grantReadAccess(DbSchema targetSchema, DbSchema grantedSchema)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        // Grant connect privileges to the grantedSchema user on the targetSchema (database)
        targetSchema.executeSQL(String.format(GRANT_CONNECT_FMT, targetSchema.getSchemaName(), grantedSchema.getSchemaName()));

        // Grant usage to "public" schema (default) for the target schema to the granted user.
        targetSchema.executeSQL(String.format(GRANT_SCHEMA_USAGE_FMT, grantedSchema.getSchemaName()));

        // Grant "select" permissions on all tables to the granted user on the target schema (database).
        targetSchema.executeSQL(String.format(ALTER_DEFAULT_PRIVILEGES_SELECT_FMT, grantedSchema.getSchemaName()));

        // Grant "execute" permissions on all functions to the granted user on the target schema (database).
        targetSchema.executeSQL(String.format(ALTER_DEFAULT_PRIVILEGES_EXECUTE_FMT, grantedSchema.getSchemaName()));
    }

    /**
     * Creates a schema object connected to the named database as the postgres superuser.
     * 
     * @param dbName - name of the database
     * @return a PostgreSQLSchema object
     * @throws SQLException
     */
    public PostgreSQLSchema getSchemaAsSuperuser(String dbName)
        throws SQLException
    {
        try
        {
            // Only host and port are reused from the master settings. The database changes to
            // dbName.
            DbConnectionSettings.PostgreSQLConnectionSettings connectionSettings =
                new DbConnectionSettings.PostgreSQLConnectionSettings(this._connectionSettings.getHostname(),
                    this._connectionSettings.getPort(), dbName); 
            // Connects as postgres with the master password while the schema name is set to
            // dbName.
            return new PostgreSQLSchema(getDbType(), connectionSettings, dbName, POSTGRES, _dbPassword, dbName, getIdentifier());
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
        {
            // Reflection failures while loading the driver are wrapped, so callers handle only
            // SQLException.
            throw new SQLException(e);
        }
    }

    /**
     * Drop the database and user of the given name.
     * 
     * @param dbName
     */
    @Override
    public void dropUserAndTablespaces(String dbName)
    	throws SQLException
    {
    	// Despite the name, this drops the database named dbName. It must come before the user
    	// drop, since a user that still owns a database cannot be dropped.
    	dropTablespace(dbName);
    	dropUser(dbName);
    }

    @Override
    public void dropTablespace(String dbName)
        throws SQLException
    {
        dropEntity(dbName, PgEntityType.Database);
    }

    
    @Override
    public void dropUser(String dbUserName)
    	throws SQLException
    {
    	dropEntity(dbUserName, PgEntityType.User);
    }
    
    @Override
    public boolean userExists(String dbUserName)
    	throws SQLException
    {
    	return entityExists(dbUserName, PgEntityType.User);
    }
    
}
