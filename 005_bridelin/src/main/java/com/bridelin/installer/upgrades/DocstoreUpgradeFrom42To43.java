/*
 * Defines the database upgrade of a docstore schema to version 4.3 as one ordered table of
 * numbered steps, plus the methods those steps name by string. Simple schema changes use step
 * classes that take a table and a column or index, while data work such as renaming property names
 * or rebuilding the XYF_LOGS table is done by methods here through the connections and statements
 * that UpgradeContext supplies. The XYF_LOGS rebuild depends on order: indexes are dropped, the
 * table is renamed with the V420_ prefix, recreated, refilled from the renamed copy, and then
 * indexed again. Later, FILE_ID is filled first from matching XYF_URLS rows and then with negative
 * IDs for whatever is still null.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.Xml;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.DocstoreUpgrade;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_BLOB_STORAGE;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;
import com.bridelin.storageServer.tables.XYF_ENTRY_ACLS;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XYF_FILE_LOCKS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_FILE_VERSIONS;
import com.bridelin.storageServer.tables.XYF_LOCKS;
import com.bridelin.storageServer.tables.XYF_LOGS;
import com.bridelin.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_TICKETS;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Supplies the 4.3 step list, the restart table name and the version numbers to the
 * DocstoreUpgrade base class, and holds the methods that individual steps refer to by name.
 */
public class DocstoreUpgradeFrom42To43 extends DocstoreUpgrade
   {
	 /**
	  * Registers this class's header string with ClassVersionCache when the class is loaded.
	  */
	 static
		{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom42To43.java,v 51.3 2007/01/29 23:34:58 devuser Exp $");
		}

    /**
     * Prefix handed to stepRenameTable and InstallerUtil.truncateTableName;
     * stepRepopulateLogsTable reads the renamed table under the literal name V420_XYF_LOGS, so the
     * two must match.
     */
    protected static final String VERSION_PREFIX="V420_";

    /**
     * Returned by getRestartTableName.
     */
    protected static final String RESTART_TABLE = "V420_UPGRADE_RESTART";

    protected static final int MOVE_SIZE = 2000;
    protected static final int PROPERTY_MOVE_SIZE = 50;

    /**
     * Package-private, so only code in this package can build the upgrade; the announcer goes
     * straight to the base class.
     */
    DocstoreUpgradeFrom42To43(ProgressAnnouncer p_announcer)
    	{
    	super(p_announcer);
    	}

    /**
     * The first argument of each entry is the step number, and every number from 0 to 47 appears,
     * with NullUpgradeStep entries filling the numbers that have no work here. Several entries
     * share a number (25, 31, 33, 39) and are told apart by the last string, which follows the
     * pattern D4.3.<step>_<sub>.
     */
    public UpgradeStep[] getUpgradeSteps()
    	{
    	// Within step 25, all drop entries come before the create entries, so each table loses its
    	// old unique index before the new one is built. XYF_SUBSCRIPTIONS has only a create entry,
    	// and the XYF_BLOB_STORAGE index is built through stepCreateBlobStorageIndex rather than a
    	// CreateIndexUpgradeStep. In step 39, sub-step 0 copies IDs from XYF_URLS before sub-step
    	// 1 fills the rows that are still null.
    	UpgradeStep[] l_steps =
    		{
    		new NullUpgradeStep(0),
    		new NullUpgradeStep(1),
      		new NullUpgradeStep(2),
      		new NullUpgradeStep(3),
      		new NullUpgradeStep(4),
      		new NullUpgradeStep(5),
      		new NullUpgradeStep(6),
      		new NullUpgradeStep(7),
      		new NullUpgradeStep(8),
      		new UpgradeStep(9,"stepClusterMssqlIndex", "RECREATE_INDEX_STEP", "XYF_FILES_U1", "D4.3.9_0"),
      		new UpgradeStep(10,"stepRecreateFullTextSearch", "RECREATE_TABLE_STEP", "XYF_FULL_TEXT_SEARCH_TEMP", "D4.3.10_0"),
      		new NullUpgradeStep(11),
      		new NullUpgradeStep(12),
      		new NullUpgradeStep(13),
      		new UpgradeStep(14, "stepClusterMssqlBlobIndex", "RECREATE_INDEX_STEP", "XYF_BLOBS_U1", "D4.3.14_0"),
      		new NullUpgradeStep(15),
      		new NullUpgradeStep(16),
      		new NullUpgradeStep(17),
      		new NullUpgradeStep(18),
      		new UpgradeStep(19,"stepUnescapeEncodedPropertyNames", "UNESCAPE_ESCAPED_PROPERTY_NAMES","D4.3.19_0"),
                  new NullUpgradeStep(20),
                  new NullUpgradeStep(21),
                  new NullUpgradeStep(22),
                  new NullUpgradeStep(23),
      		new AddColumnUpgradeStep(24,XYF_LOGS.getInstance(),XYF_LOGS.FILE_ID,"D4.3.24_0"), //XYF_LOGS
      		new DropIndexUpgradeStep(25,XYF_BANDWIDTH_USAGE.getInstance(),XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1$2,"D4.3.25_0"), //XYF_BANDWIDTH_USAGE
      		new DropIndexUpgradeStep(25,XYF_BLOB_STORAGE.getInstance(),XYF_BLOB_STORAGE.XYF_BLOB_STOR_U1$1,"D4.3.25_1"), //XYF_BLOB_STORAGE
      		new DropIndexUpgradeStep(25,XYF_BLOBS.getInstance(),XYF_BLOBS.XYF_BLOBS_U1$1,"D4.3.25_2"), //XYF_BLOBS
      		new DropIndexUpgradeStep(25,XYF_COMMENTS.getInstance(),XYF_COMMENTS.XYF_COMMENTS_U1$1,"D4.3.25_3"), //XYF_COMMENTS
      		new DropIndexUpgradeStep(25,XYF_DELETE_HISTORY.getInstance(),XYF_DELETE_HISTORY.XYF_DELETE_HIST_U1$1,"D4.3.25_4"), //XYF_DELETE_HISTORY
      		new DropIndexUpgradeStep(25,XYF_ENTRY_ACLS.getInstance(),XYF_ENTRY_ACLS.XYF_ENTRY_ACLS_U1$1,"D4.3.25_5"), //XYF_ENTRY_ACLS
      		new DropIndexUpgradeStep(25,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1$1,"D4.3.25_6"), //XYF_FILE_INDEXED_PROPS
      		new DropIndexUpgradeStep(25,XYF_FILE_LOCKS.getInstance(),XYF_FILE_LOCKS.XYF_FILE_LOCKS_U1$1,"D4.3.25_7"), //XYF_FILE_LOCKS
      		new DropIndexUpgradeStep(25,XYF_FILE_PROPERTIES.getInstance(),XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1$2,"D4.3.25_8"), //XYF_FILE_PROPERTIES
      		new DropIndexUpgradeStep(25,XYF_FILE_VERSIONS.getInstance(),XYF_FILE_VERSIONS.XYF_FILE_VERS_U1$1,"D4.3.25_9"), //XYF_FILE_VERSIONS
      		new DropIndexUpgradeStep(25,XYF_FILES.getInstance(),XYF_FILES.XYF_FILES_U1$1,"D4.3.25_10"), //XYF_FILES
      		new DropIndexUpgradeStep(25,XYF_LOCKS.getInstance(),XYF_LOCKS.XYF_LOCKS_U1$1,"D4.3.25_11"), //XYF_LOCKS
      		new DropIndexUpgradeStep(25,XYF_PRINCIPAL_LOOKUPS.getInstance(),XYF_PRINCIPAL_LOOKUPS.XYF_PRIN_LKUPS_U1$1,"D4.3.25_12"), //XYF_PRINCIPAL_LOOKUPS
      		new DropIndexUpgradeStep(25,XYF_PROPERTY_NAMESPACES.getInstance(),XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1$2,"D4.3.25_13"), //XYF_PROPERTY_NAMESPACES
      		new DropIndexUpgradeStep(25,XYF_SIZE_OFFSET_COMMITTED.getInstance(),XYF_SIZE_OFFSET_COMMITTED.XYF_SIZE_O_COM_U1$1,"D4.3.25_14"), //XYF_SIZE_OFFSET_COMMITTED
      		new DropIndexUpgradeStep(25,XYF_TICKETS.getInstance(),XYF_TICKETS.XYF_TICKETS_U1$1,"D4.3.25_15"), //XYF_TICKETS
      		new DropIndexUpgradeStep(25,XYF_URLS.getInstance(),XYF_URLS.XYF_URLS_U1$1,"D4.3.25_16"), //XYF_URLS
      		new DropIndexUpgradeStep(25,XYF_SIZE_OFFSET.getInstance(),XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N2$1,"D4.3.25_17"), //XYF_SIZE_OFFSET
      		new UpgradeStep(25,"stepCreateBlobStorageIndex", "CREATE_INDEX",new String[]{"XYF_BLOB_STORAGE","XYF_BLOB_STORAGE_U1"},"D4.3.25_18"),
      		new CreateIndexUpgradeStep(25,XYF_BLOBS.getInstance(),XYF_BLOBS.XYF_BLOBS_U1,"D4.3.25_19"),
      		new CreateIndexUpgradeStep(25,XYF_COMMENTS.getInstance(),XYF_COMMENTS.XYF_COMMENTS_U1,"D4.3.25_20"),
      		new CreateIndexUpgradeStep(25,XYF_DELETE_HISTORY.getInstance(),XYF_DELETE_HISTORY.XYF_DELETE_HIST_U1,"D4.3.25_21"),
      		new CreateIndexUpgradeStep(25,XYF_ENTRY_ACLS.getInstance(),XYF_ENTRY_ACLS.XYF_ENTRY_ACLS_U1,"D4.3.25_22"),
      		new CreateIndexUpgradeStep(25,XYF_FILE_INDEXED_PROPS.getInstance(),XYF_FILE_INDEXED_PROPS.XYF_F_IDX_PROPS_U1,"D4.3.25_23"),
      		new CreateIndexUpgradeStep(25,XYF_FILE_LOCKS.getInstance(),XYF_FILE_LOCKS.XYF_FILE_LOCKS_U1,"D4.3.25_24"),
      		new CreateIndexUpgradeStep(25,XYF_FILE_PROPERTIES.getInstance(),XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1,"D4.3.25_25"),
      		new CreateIndexUpgradeStep(25,XYF_FILE_VERSIONS.getInstance(),XYF_FILE_VERSIONS.XYF_FILE_VERS_U1,"D4.3.25_26"),
      		new CreateIndexUpgradeStep(25,XYF_FILES.getInstance(),XYF_FILES.XYF_FILES_U1,"D4.3.25_27"),
      		new CreateIndexUpgradeStep(25,XYF_LOCKS.getInstance(),XYF_LOCKS.XYF_LOCKS_U1,"D4.3.25_28"),
      		new CreateIndexUpgradeStep(25,XYF_PRINCIPAL_LOOKUPS.getInstance(),XYF_PRINCIPAL_LOOKUPS.XYF_PRIN_LKUPS_U1,"D4.3.25_29"),
      		new CreateIndexUpgradeStep(25,XYF_PROPERTY_NAMESPACES.getInstance(),XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1,"D4.3.25_30"),
      		new CreateIndexUpgradeStep(25,XYF_SIZE_OFFSET_COMMITTED.getInstance(),XYF_SIZE_OFFSET_COMMITTED.XYF_SIZE_O_COM_U1,"D4.3.25_31"),
      		new CreateIndexUpgradeStep(25,XYF_SUBSCRIPTIONS.getInstance(),XYF_SUBSCRIPTIONS.XYF_SUBS_U1,"D4.3.25_32"),
      		new CreateIndexUpgradeStep(25,XYF_TICKETS.getInstance(),XYF_TICKETS.XYF_TICKETS_U1,"D4.3.25_33"),
      		new CreateIndexUpgradeStep(25,XYF_URLS.getInstance(),XYF_URLS.XYF_URLS_U1,"D4.3.25_34"),
      		new CreateIndexUpgradeStep(25,XYF_SIZE_OFFSET.getInstance(),XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_U1,"D4.3.25_35"),
      		new CreateIndexUpgradeStep(25,XYF_BANDWIDTH_USAGE.getInstance(),XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1,"D4.3.25_36"),
                  new NullUpgradeStep(26),
                  new NullUpgradeStep(27),
                  new NullUpgradeStep(28),
                  new NullUpgradeStep(29),
                  new NullUpgradeStep(30),
      		new DropIndexUpgradeStep(31, XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N1 ,"D4.3.31_0"), //Drop old LOGS indexes
      		new DropIndexUpgradeStep(31, XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N2 ,"D4.3.31_1"), //Drop old LOGS indexes
      		new UpgradeStep(31, "stepRenameLogsTable", "RENAME_TABLE_STEP", "XYF_LOGS", "D4.3.31_2"), //Rename existing LOGS table to V420_XYF_LOGS
      		new CreateTableUpgradeStep(31, XYF_LOGS.getInstance(),"D4.3.31_3"), //Recreate XYF_LOGS table
      		new UpgradeStep(31, "stepRepopulateLogsTable", "REPOPULATE_TABLE_STEP", "XYF_LOGS", "D4.3.31_4"), //Repopulate the new table with data from the old table
      		new CreateIndexUpgradeStep(31, XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N1 ,"D4.3.31_5"), //Create new LOGS indexes
      		new CreateIndexUpgradeStep(31, XYF_LOGS.getInstance(),XYF_LOGS.XYF_LOGS_N2 ,"D4.3.31_6"), //Create new LOGS indexes
                  new NullUpgradeStep(32),
      		new AddColumnUpgradeStep(33,XYF_FILES.getInstance(),XYF_FILES.LIFECYCLE_STATE,"D4.3.33_0"), //XYF_FILES
      		new AddColumnUpgradeStep(33,XYF_FILE_VERSIONS.getInstance(),XYF_FILE_VERSIONS.LIFECYCLE_STATE,"D4.3.33_1"), //XYF_FILE_VERSIONS
                  new NullUpgradeStep(34),
                  new NullUpgradeStep(35),
      		new UpgradeStep(36, "stepRecreateLargeTableIndexes", "RECREATE_LARGE_TABLE_INDEXES_STEP","D4.3.36_0"),
                  new NullUpgradeStep(37),
                  new NullUpgradeStep(38),
      		new UpgradeStep(39, "stepPopulateLogsFileIDColumn", "POPULATING_NEW_COLUMN", new String[]{"XYF_LOGS","XYF_LOGS.FILE_ID"},"D4.3.39_0"), //XYF_LOGS
      		new UpgradeStep(39, "stepPopulateLogsNullFileIDColumn", "POPULATING_NEW_COLUMN", new String[]{"XYF_LOGS","XYF_LOGS.FILE_ID"},"D4.3.39_1"), //XYF_LOGS
                  new NullUpgradeStep(40),
                  new NullUpgradeStep(41),
                  new NullUpgradeStep(42),
                  new NullUpgradeStep(43),
                  new NullUpgradeStep(44),
                  new NullUpgradeStep(45),
                  new NullUpgradeStep(46),
                  new NullUpgradeStep(47),

    		};
    	return l_steps;
    	}

    public String getRestartTableName()
    	{
    	return RESTART_TABLE;
    	}

    /**
     * Together with getUpgradeMinorVersion this gives the target version 4.3, the same pair that
     * stepRecreateLargeTableIndexes passes to getIndexes.
     */
    public int getUpgradeMajorVersion()
    	{
    	return 4;
    	}

    public int getUpgradeMinorVersion()
    	{
    	return 3;
    	}

    /**
     * Named by string in step 9 of getUpgradeSteps, so it must keep this name and signature even
     * though its body is empty.
     */
    public void stepClusterMssqlIndex(UpgradeContext p_context) throws Exception
		{
		// No work is done in this step.
		}

    /**
     * Named by string in step 14 of getUpgradeSteps; keep the name in step with that entry.
     */
    public void stepClusterMssqlBlobIndex(UpgradeContext p_context)	throws Exception
    	{
    	// No work is done in this step.
  		}

    /**
     * Named by string in step 10 of getUpgradeSteps; keep the name in step with that entry.
     */
    public void stepRecreateFullTextSearch( UpgradeContext p_context ) throws Exception
    	{
    	// No work is done in this step.
		}

    /**
     * This converts the internal name of a property into its external name.
     */
    public void stepUnescapeEncodedPropertyNames( UpgradeContext p_context ) throws Exception
    	{
    	// In the Java string, \\_ becomes \_ in the SQL, and ESCAPE '\' turns that into a literal
    	// underscore. The pattern therefore matches names that contain "_x" followed later by
    	// another "_", the shape that XML element-name escaping produces. DISTINCT makes each name
    	// come back once.
    	String l_sql = "SELECT DISTINCT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME LIKE '%\\_x%\\_%' ESCAPE '\\' ";
    	PreparedStatement l_s = p_context.getBridelinDbPreparedStatement(l_sql);
    	ResultSet l_rs = l_s.executeQuery();
        // Don't overwrite the current value if it already exists
        String l_update = "UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = ? " +
                        "WHERE PROPERTY_NAME = ? " +
                        "AND NOT EXISTS (SELECT -1 FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ?) ";
    	// The NOT EXISTS guard makes the update change zero rows when the target name is already
    	// taken. The retry loop below relies on that zero count.
    	PreparedStatement l_s2 = p_context.getBridelinDbPreparedStatement(l_update);
    	String l_before = null;
    	String l_after = null;
        int l_result = 0;
        int l_attemptCount = 0;
    	while(l_rs.next())
    		{
                // Both counters are reset for each fetched name, so numbering restarts at the
                // plain unescaped name every time.
                l_result = 0;
                l_attemptCount = 0;
    		l_before = l_rs.getString(1);
    		l_after = Xml.unescapeStringForXmlElementName(l_before);
                // A name that unescaping leaves unchanged needs no update.
                if(l_after.equals(l_before))
                    {
                    continue;
                    }
                // Worked case: if the unescaped name "ab" already exists, attempt 0 tries "ab" and
                // updates 0 rows, attempt 1 tries "ab1", and attempt 2 tries "ab2". The loop ends
                // at the first attempt that updates one or more rows.
                while(l_result == 0) // no row was updated, so retry with a numbered name
                    {
                    try
                        {
                        // Start from the unescaped name on every attempt
                        String l_newName = l_after;
                        if(l_attemptCount > 0)
                            {
                            l_newName += l_attemptCount;
                            }

                        // Parameters 1 and 3 are both the candidate name, because the same value
                        // is both the new name and the name checked by NOT EXISTS.
                        setUTF8String(l_s2, 1, l_newName);
                        setUTF8String(l_s2, 2, l_before);
                        setUTF8String(l_s2, 3, l_newName);
                        l_result = l_s2.executeUpdate();

                        // The counter is incremented after executing, so the next pass appends the
                        // next suffix.
                        l_attemptCount++;
                        }
                    catch(Exception l_e)
                        {
                        // Logs the original name and its unescaped form, then rethrows. Renames
                        // already made are left uncommitted by this method.
                        System.out.println("GlobalSchemaUpgrade41To43 stepUnescapeEncodedPropertyNames failed trying to unescape "+l_before+" into "+l_after+" Exception: "+l_e.getMessage());
                        throw l_e;
                        }
                    }
    		}

    	// One commit after the loop covers every rename made on this connection.
    	p_context.getBridelinDbConnection().commit();
    	}

    public void stepCreateBlobStorageIndex(UpgradeContext p_context) throws Exception
    	{
    	// Passes 25 as the step number, so the index is defined as of step 25 of version 4.3.
    	stepCreateIndex(p_context, XYF_BLOB_STORAGE.getInstance(), XYF_BLOB_STORAGE.XYF_BLOB_STOR_U1, 25);
    	}

    public void stepRenameLogsTable(UpgradeContext p_context) throws Exception
    	{
    	// The renamed copy keeps the old rows, which stepRepopulateLogsTable reads once
    	// CreateTableUpgradeStep has built the new XYF_LOGS.
    	stepRenameTable(p_context, XYF_LOGS.getInstance(), VERSION_PREFIX, "RENAME_LOGS");
    	}

    /**
     * Written out by hand instead of through stepRepopulateTable, because the generic copy uses
     * the same column names on both sides while the old ACTION column feeds LOG_ACTION. This runs
     * on the primary database connection and does not commit here.
     */
    public void stepRepopulateLogsTable(UpgradeContext p_context) throws SQLException, NoValueException
        {
        // Copy the old rows into the new table; the ACTION column is now LOG_ACTION
        String l_insertSql = "INSERT INTO XYF_LOGS ( " +
            "FULL_PATH, VIRTUAL_SERVER, VERSION_ID,  " +
            " ACCESSING_PRINCIPAL_ID, LOG_ACTION, ACCESS_DATE,  " +
            " IP_ADDRESS, FILE_SIZE, OWNER_PRINCIPAL_ID,  " +
            " EXTRA_INFO, FILE_ID )" +
            " SELECT FULL_PATH, VIRTUAL_SERVER, VERSION_ID, " +
            " ACCESSING_PRINCIPAL_ID, ACTION, ACCESS_DATE, " +
            " IP_ADDRESS, FILE_SIZE, OWNER_PRINCIPAL_ID, " +
            " EXTRA_INFO, FILE_ID " +
            "FROM V420_XYF_LOGS";

		PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_insertSql);
		l_stmt.executeUpdate();
        }


    /**
     * The casts require the context's database info to be a DatabaseInfoImpl whose installer is a
     * DocstoreInstaller; anything else throws ClassCastException.
     */
    public void stepRecreateLargeTableIndexes(UpgradeContext p_context) throws InstallModelException, NoValueException
    	{
    	SqlTable[] l_tables = ((DocstoreInstaller)((DatabaseInfoImpl)p_context.getDatabaseInfo()).getInstaller()).getFilesTables();

    	for(int i=0; i<l_tables.length; i++)
    		{
			// Only the indexes defined for version 4.3, step 36, are rebuilt on each files table.
			Index[] l_indexes = l_tables[i].getIndexes(4,3,36);
			for(int j=0; j<l_indexes.length; j++)
				{
				// The drop must come first, because the index is recreated under the same name.
				stepDropIndex(p_context, l_tables[i], l_indexes[j]);
				stepCreateIndex(p_context, l_tables[i], l_indexes[j], 36);
				}
    		}
    	}

    /**
     * The new name comes from InstallerUtil.truncateIndexName applied to the current name and the
     * prefix.
     */
    protected void stepRenameIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, String p_versionPrefix) throws SQLException
    	{
		Statement l_stmt = p_context.getStatement();
		String l_formerName = p_index.getName();

		l_stmt.execute("ALTER TABLE "+l_formerName+" RENAME TO "+InstallerUtil.truncateIndexName(l_formerName, p_versionPrefix));
    	}

    /**
     * Runs whatever create statement the table handler builds for the table's definition at the
     * given version and step.
     */
    protected void stepRecreateTable(UpgradeContext p_context, SqlTable p_table, int p_majorVersion, int p_minorVersion, int p_stepNumber) throws SQLException, NoValueException
    	{
		p_context.getStatement().execute(p_context.getTableHandler().getCreateStatement(p_table, p_majorVersion, p_minorVersion, p_stepNumber));
    	}

    /**
     * Same approach as stepRecreateTable, but for a single index of p_table.
     */
    protected void stepRecreateIndex(UpgradeContext p_context, SqlTable p_table, Index p_index, int p_majorVersion, int p_minorVersion, int p_stepNumber) throws SQLException
    	{
		p_context.getStatement().execute(p_context.getTableHandler().getCreateIndexStatement(p_index, p_table, p_majorVersion, p_minorVersion, p_stepNumber));
    	}

    /**
     * Populate a new table with data from a table with the prefix defined in p_versionPrefix.
     */
    protected void stepRepopulateTable(UpgradeContext p_context, SqlTable p_table, String p_versionPrefix, int p_majorVersion, int p_minorVersion, int p_stepNumber) throws SQLException
    	{
    	StringBuffer l_sql = new StringBuffer("INSERT INTO ");
    	l_sql.append(p_table.getName());
    	l_sql.append(" (");
    	StringBuffer l_columnList = new StringBuffer();

		Column[] l_columns = p_table.getColumns(p_majorVersion, p_minorVersion, p_stepNumber);
    	for(int i=0; i<l_columns.length; i++)
    		{
    		l_columnList.append(l_columns[i].getName());
    		// A comma is added only between names: for three columns, indexes 0 and 1 get one and
    		// index 2 does not. An empty column array yields "()" and an empty select list.
    		if(i+1 < l_columns.length)
    			{
    			l_columnList.append(",");
    			}
    		}
    	l_sql.append(l_columnList.toString());
    	l_sql.append(") SELECT ");
    	l_sql.append(l_columnList.toString());
    	l_sql.append(" FROM ");
    	// The source table name is derived from the target name and the prefix by
    	// InstallerUtil.truncateTableName.
    	l_sql.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));

	    p_context.getStatement().execute(l_sql.toString());
    	}

    public void stepPopulateLogsFileIDColumn(UpgradeContext p_context) throws SQLException, NoValueException
        {
        // There is no outer WHERE, so every log row is overwritten. A row with no XYF_URLS match
        // on both path and virtual server gets NULL, and a subquery that returns more than one row
        // makes the statement fail in standard SQL.
        String l_sql = "UPDATE XYF_LOGS SET FILE_ID = (SELECT XU.FILE_ID FROM XYF_URLS XU " +
                       "       WHERE XU.FULL_PATH = XYF_LOGS.FULL_PATH " +
                       "       AND XU.VIRTUAL_SERVER = XYF_LOGS.VIRTUAL_SERVER) ";

		PreparedStatement l_stmt = p_context.getPrimaryDbPreparedStatement(l_sql);
		l_stmt.executeUpdate();
        }

    /**
     * Gives each distinct (FULL_PATH, VIRTUAL_SERVER) pair that still has a null FILE_ID its own
     * negative ID. All null-ID rows of one pair share that ID.
     */
    public void stepPopulateLogsNullFileIDColumn(UpgradeContext p_context) throws SQLException, NoValueException
        {
        PreparedStatement l_stmt1 = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_stmt3 = null;
        ResultSet l_rset1 = null;
        ResultSet l_rset2 = null;
        // Starting value; it is moved lower below so that it stays beneath every existing FILE_ID.
        int l_uniqueID = -1000;

        try
            {
            // Get all the logged paths that have no file ID.
            String l_sql = "SELECT DISTINCT FULL_PATH, VIRTUAL_SERVER FROM XYF_LOGS WHERE FILE_ID IS NULL";
            l_stmt1 = p_context.getPrimaryDbPreparedStatement(l_sql);
            l_rset1 = l_stmt1.executeQuery();

            // Get the lowest ID
            l_sql = "SELECT MIN(FILE_ID) FROM XYF_LOGS ";
            l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_sql);
            l_rset2 = l_stmt2.executeQuery();
            if (l_rset2.next())
                {
                // If every FILE_ID is null, MIN returns SQL NULL and getInt gives 0, so the start
                // stays at -1000.
                int l_lowestID = l_rset2.getInt(1);

                // Example: a minimum of -1500 moves the start to -2500, while a minimum of 42
                // keeps it at -1000.
                if(l_lowestID <= l_uniqueID)
                    {
                    l_uniqueID = l_lowestID - 1000;
                    }
                }

            // Initialize the update statement
            l_sql = "UPDATE XYF_LOGS SET FILE_ID = ? WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? AND FILE_ID IS NULL";
            l_stmt3 = p_context.getPrimaryDbPreparedStatement(l_sql);
            // Each update covers every null-id log row for that pair, so those entries for one
            // path share the ID.
            while(l_rset1.next())
                {
                String l_fullPath = l_rset1.getString(1);
                int l_virtualServer = l_rset1.getInt(2);

                // With three pairs and a start of -1000, the pairs get -1000, -1001 and -1002 in
                // the order the first query returns them.
                l_stmt3.setInt(1,l_uniqueID);
                setUTF8String(l_stmt3,2,l_fullPath);
                l_stmt3.setInt(3,l_virtualServer);
                l_stmt3.executeUpdate();

                l_uniqueID--;
                }
            }
        finally
            {
            // Only the two result sets are closed here; a failure in an update still reaches this
            // block.
            if(l_rset1 != null)
                {
                l_rset1.close();
                }
            if(l_rset2 != null)
                {
                l_rset2.close();
                }
            }
        }

    /**
     * Passes the string through setString unchanged. Every string parameter in this class that
     * goes through here can have its binding changed by a subclass that overrides this method.
     */
    protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException
    	{
    	p_stmt.setString(p_parameterIndex, p_String);
    	}

    /**
     * Returns an open result set that the caller must close. NOT(BANDWIDTH_QUOTA = -99) is unknown
     * for a NULL quota, so rows with a NULL quota are left out as well as those equal to -99.
     */
    protected ResultSet getUnmovedRootBandwidths(UpgradeContext p_context, String p_docstoreID) throws SQLException
        {
        String l_sql ="SELECT BANDWIDTH_QUOTA, ROOT_DIRECTORY_NAME, ROOT_DIRECTORY_VIRTUAL_SERVER FROM "+
                   " XY_ROOT_DIRECTORIES " +
                   "WHERE NOT(BANDWIDTH_QUOTA = -99) AND FILE_LOCATION = ?";

        Connection l_conn = p_context.getBridelinDbConnection();
        PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, l_sql);
        l_stmt.setString(1,p_docstoreID);
         return l_stmt.executeQuery();
        }

    /**
     * The ID is parsed from text, not computed: level 2 with sequence 15 gives the string "2.151",
     * which becomes 2.151.
     */
    protected BigDecimal getNextBandwidthID(int p_level, int p_sequenceNum)
        {
        // Create the ID structure manually from the values returned from the database - p_level and p_sequenceNum
        BigDecimal l_id = new BigDecimal(p_level + "."+p_sequenceNum+"1");
        return l_id;
        }

    /**
     * Reserves a block of values by raising NEXT_VALUE and reading it back. Example: NEXT_VALUE
     * 100 with 5 requested becomes 105, and the method returns 101, so the block is 101 to 105.
     */
    protected int getNextSequenceValues(UpgradeContext p_context, String p_seqName, int p_numberOfValues) throws SQLException
        {
        Connection l_conn = p_context.getBridelinDbConnection();
        ResultSet l_rset = null;
        PreparedStatement l_stmt = p_context.getPreparedStatement(l_conn, "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + ? WHERE SEQUENCE_NAME = ? ");
        l_stmt.setInt(1, p_numberOfValues);
        l_stmt.setString(2, p_seqName);
        l_stmt.executeUpdate();

        l_stmt = p_context.getPreparedStatement(l_conn, "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ");
        l_stmt.setString(1, p_seqName);
        l_rset = l_stmt.executeQuery();
        // An unknown sequence name updates no rows and returns no row here, so control falls
        // through to the SQLException.
        if(l_rset.next())
            {
            int l_nextValue = l_rset.getInt(1);
            l_rset.close();
            l_stmt.close();

            return l_nextValue - p_numberOfValues + 1;
            }
        throw new SQLException("DocstoreUpgradeFrom41To42:341 Sequence '"+p_seqName+"' not found. ");
        }

    /**
     * Delegates to the installer behind the context; the same DatabaseInfoImpl cast requirement
     * applies here.
     */
    protected boolean isTableInDropOldList(UpgradeContext p_context, String l_truncatedTableName) throws NoValueException
        {
        return ((DatabaseInfoImpl)p_context.getDatabaseInfo()).getInstaller().isTableInDropOldList(l_truncatedTableName);
        }

    }
