package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.DocstoreUpgrade;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XY_NAMESPACES;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
* Upgrade a 5.1 docstore database to 6.0.
*/
public class DocstoreUpgradeFrom51To60 extends DocstoreUpgrade {

	//user restart table
	protected static final String RESTART_TABLE = "V510_UPGRADE_RESTART";
	protected static final String VERSION_PREFIX = "V510_";
    
    DocstoreUpgradeFrom51To60(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

	public UpgradeStep[] getUpgradeSteps() {
		// Step numbers must be in ascending order. Several entries can share a number and are then
		// told apart by the suffix of their last argument. At step 40 the drop must come before
		// the create, because the index is recreated under the same name.
		UpgradeStep[] l_steps = {
			new NullUpgradeStep(0),
			new NullUpgradeStep(1),
			new UpgradeStep(2, "stepUpgradeSupplementalMarking", "UPDATE_METADATA", "D6.0.2_0"),
			new NullUpgradeStep(3),
			new NullUpgradeStep(4),
			new NullUpgradeStep(5),
			new NullUpgradeStep(6),
			new NullUpgradeStep(7),
			new NullUpgradeStep(8),
			new UpgradeStep(9, "stepInsertEmailMandatoryBaseProps", "UPDATE_METADATA", "D6.0.9_0"),
			new NullUpgradeStep(10),
			new NullUpgradeStep(11),
			new NullUpgradeStep(12),
			new NullUpgradeStep(13),
			new NullUpgradeStep(14),
			new UpgradeStep(15, "stepOrgOrganizationToShortString", "UPDATE_METADATA", "D6.0.15_0"),
			new NullUpgradeStep(16),
			new NullUpgradeStep(17),
			new UpgradeStep(18, "stepInsertMandatoryRecordVersionNumberProps", "UPDATE_METADATA", "D6.0.18_0"),
			new NullUpgradeStep(19),
			new NullUpgradeStep(20),
			new NullUpgradeStep(21),
			new AddColumnUpgradeStep(22, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.BIG_DECIMAL1, "D6.0.22_0"),
			new AddColumnUpgradeStep(22, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.BIG_DECIMAL2, "D6.0.22_1"),				
			new AddColumnUpgradeStep(22, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.BIG_DECIMAL3, "D6.0.22_2"),				
			new AddColumnUpgradeStep(22, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.BIG_DECIMAL4, "D6.0.22_3"),				
			new AddColumnUpgradeStep(22, XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.BIG_DECIMAL5, "D6.0.22_4"),
			new AddColumnUpgradeStep(22, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.BIG_DECIMAL_VALUE, "D6.0.22_5"),
			new CreateIndexUpgradeStep(22, XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.XY_PROPS_N4, "D6.0.22_6"),
			new NullUpgradeStep(23),
			new NullUpgradeStep(24),
			new UpgradeStep(25, "stepTranslateRecordPathPropertyValuesTOEntryID", "UPDATE_METADATA", "D6.0.25_0"),
			new UpgradeStep(26, "stepUpdateNumericColumnSqlServer", "UPDATE_TABLE", "D6.0.26_0"),
			new NullUpgradeStep(27),
			new NullUpgradeStep(28),
			new UpgradeStep(29, "stepApplyDenyAnonymousCommentToRMRoots", "UPDATE_METADATA", "D6.0.29_0"),
			new NullUpgradeStep(30),
			new NullUpgradeStep(31),
			new UpgradeStep(32, "stepUpgradeDocClassesWithMulitpleRetentionSchedules", 
								"UPDATING_DOC_CLASSES_WITH_MULTIPLE_RET_SCHEDULES", "D6.0.32_0"),
			new NullUpgradeStep(33),
			new NullUpgradeStep(34),
			new NullUpgradeStep(35),
			new NullUpgradeStep(36),
			new NullUpgradeStep(37),
			new UpgradeStep(38, "stepRecordPathPropertyValuesToCaseSensitive", 
				"UPDATE_METADATA", "D6.0.38_0"),
			new NullUpgradeStep(39),
			new DropIndexUpgradeStep(40, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1, "D6.0.40_0"),
			new CreateIndexUpgradeStep(40, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1, "D6.0.40_1"),
			new NullUpgradeStep(41),
			new NullUpgradeStep(42),
			new NullUpgradeStep(43)
		};
		
		return l_steps;
	}

	/**
	 * Return the name of the restart table for metadata upgrade steps.
	 * 
	 * @return String containing the restart table name.
	 */
	public String getRestartTableName() {
		return RESTART_TABLE;
	}
	/**
	* Return the major version number for the upgrade.
	*/	
	public int getUpgradeMajorVersion() {
		return 6;
	}

	/**
	* Return the minor version number for the upgrade.
	*/	
	public int getUpgradeMinorVersion() {
		return 0;
	}

	/**
	 * Translate record path property values in XYF_PROPERTIES into entry IDs.
	 * 
	 * @param p_context Universal indications of upgrade status.
	 */
	public void stepTranslateRecordPathPropertyValuesTOEntryID(UpgradeContext p_context) throws SQLException {
		// Get the list of properties for which we will translate values.
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(
			"SELECT ID FROM XY_PROPERTY_DEFINITIONS "  
			+ " WHERE VALIDATOR_CLASS = "
			+ " 'com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator' " 
			+ " OR VALIDATOR_CLASS = "
			+ " 'com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator' "
			+ " OR VALIDATOR_CLASS = "
			+ " 'com.bridelin.storageServer.api.recordsManagement.records5015.RecordPropertyDefinitionValidator' ");

		ResultSet l_rset = l_stmt1.executeQuery();
		// bind upgrade statement variables
		PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(
			"UPDATE XYF_PROPERTIES SET "
			+ " STRING_VALUE = " + getIntToStringCast(" (SELECT XF.ENTRY_ID FROM XYF_FILES XF, XYF_URLS XU " +
                                                      "  WHERE XF.FILE_ID = XU.FILE_ID " +
                                                      "  AND XU.FULL_PATH = STRING_VALUE)", 
													  XYF_PROPERTIES.STRING_VALUE,
													  p_context) + ", "
			+ " SHORT_STRING_VALUE = " +  getIntToStringCast(" (SELECT XF.ENTRY_ID FROM XYF_FILES XF, XYF_URLS XU " +
                                                             "  WHERE XF.FILE_ID = XU.FILE_ID " +
                                                             "  AND XU.FULL_PATH = SHORT_STRING_VALUE) ", 
															 XYF_PROPERTIES.SHORT_STRING_VALUE,
															 p_context)
			+ " WHERE PROPERTY_DEFINITION_ID = ? ");
		// Runs the update once per definition ID returned by the first query. If no definition
		// uses one of the three validators, nothing changes.
		while (l_rset.next()) {
			// bind property Definition IDs and execute statement
			l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}
		// clean up the statement
		l_rset.close();
		l_stmt1.close();
		l_stmt2.close();
	}

	/**
	 * Move supplemental marking list values from STRING_VALUE to SHORT_STRING_VALUE and SHORT_STRING_DISPLAY.
	 * 
	 * @param p_context Container for relevant datastore information.
	 */
	public void stepUpgradeSupplementalMarking(UpgradeContext p_context) throws SQLException {

		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(
			"SELECT ID FROM XY_PROPERTY_DEFINITIONS "
			+ " WHERE PROPERTY_NAME = ?"
			+ " AND NAMESPACE_ID IN "
				+ " ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )"
			);
		// Only definitions with this property name in namespaces whose names start with the
		// documentClasses prefix are moved.
		setUTF8String(l_stmt1,1, "XY_SUPPLEMENTAL_MARKING_LIST");
		setUTF8String(l_stmt1,2, "http://www.bridelin.com/documentClasses/%");

		ResultSet l_rset = l_stmt1.executeQuery();

		// move it to the short_value
		PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(
			"UPDATE XYF_PROPERTIES SET"
			+ " SHORT_STRING_VALUE = STRING_VALUE,"
			+ " SHORT_STRING_DISPLAY = STRING_VALUE,"
			+ " STRING_VALUE = NULL"
			+ " WHERE PROPERTY_DEFINITION_ID = ?");

		while (l_rset.next()) {
			l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}
		// clean up the statement
		l_rset.close();
		p_context.closePreparedStatements();
	}

	public void stepInsertEmailMandatoryBaseProps(UpgradeContext p_context) throws SQLException {
		// Email records get a unique identifier, the filing time and 'N' for the vital record
		// indicator.
		insertMandatoryDocClassPropertyUnique(p_context, "XY_UNIQUE_IDENTIFIER", new String[] {"XY_EMAIL_RECORD"});
		insertMandatoryDocClassPropertyTimestamp(p_context, "XY_DATE_FILED", new String[] {"XY_EMAIL_RECORD"});
		insertMandatoryDocClassPropertyBoolean(p_context, "XY_VITAL_RECORD_INDICATOR", new String[] {"XY_EMAIL_RECORD"});
	}

	public void stepOrgOrganizationToShortString(UpgradeContext p_context) throws SQLException {

		PreparedStatement l_stmtPropertyQuery = p_context.getBridelinDbPreparedStatement(
			"SELECT ID FROM XY_PROPERTY_DEFINITIONS "
			+ " WHERE PROPERTY_NAME = ?"
			+ " AND NAMESPACE_ID IN "
				+ " ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )"
			);
		setUTF8String(l_stmtPropertyQuery,1, "XY_ORIGINATING_ORGANIZATION");
		setUTF8String(l_stmtPropertyQuery, 2, "http://www.bridelin.com/documentClasses/%");

		PreparedStatement l_stmtUpdateMove = p_context.getPrimaryDbPreparedStatement(
			"UPDATE XYF_PROPERTIES SET SHORT_STRING_VALUE = LOWER(" + getLeftOperator("STRING_VALUE", "256") + "), " + 
			"SHORT_STRING_DISPLAY = " + getLeftOperator("STRING_VALUE", "256") + " " +
			"WHERE PROPERTY_DEFINITION_ID = ?");

		PreparedStatement l_stmtUpdateRemove = p_context.getPrimaryDbPreparedStatement(
			"UPDATE XYF_PROPERTIES SET STRING_VALUE = NULL WHERE PROPERTY_DEFINITION_ID = ?");

		ResultSet l_setPropertyIDs = l_stmtPropertyQuery.executeQuery();

		while(l_setPropertyIDs.next()) {
			int l_iPropertyID = l_setPropertyIDs.getInt(1);

			l_stmtUpdateMove.setInt(1, l_iPropertyID);
			l_stmtUpdateRemove.setInt(1, l_iPropertyID);

			// The move must run before the remove. Reversing them would copy NULL, and the
			// original text would be lost.
			l_stmtUpdateMove.executeUpdate();
			l_stmtUpdateRemove.executeUpdate();
		}

		l_setPropertyIDs.close();
		l_stmtUpdateRemove.close();
		l_stmtUpdateMove.close();
		l_stmtPropertyQuery.close();
	}	

	public void stepInsertMandatoryRecordVersionNumberProps(UpgradeContext p_context) throws SQLException {
		// Every file of the XY_RECORD class gets the version number value 1.
		insertMandatoryDocClassPropertyNumber(p_context, "XY_RECORD_VERSION_NUMBER", new String[] {"XY_RECORD"}, 1);
	}

	/**
	 * Kept as an empty method so step 26 still has a target to call.
	 */
	public void stepUpdateNumericColumnSqlServer(UpgradeContext p_context) throws SQLException {
		// no-op
	}

	public void stepApplyDenyAnonymousCommentToRMRoots(UpgradeContext p_context) throws SQLException {

		// Throws SQLException when the flag definition is missing, so the step fails before
		// anything is inserted.
		int l_iPropDef = getWFSNSPropDefinition(p_context, "anonymous-comment-flag");
		PreparedStatement l_stmtInsertValue = p_context.getPrimaryDbPreparedStatement(
			"INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE) " +
			"VALUES (0, ?, -1, ?, 0, 'Y')");
		// The definition ID is the same for every insert, so it is bound once. JDBC keeps bound
		// parameters across executions until they are cleared, so only parameter 1 changes in the
		// loop.
		l_stmtInsertValue.setInt(2, l_iPropDef);
			
		PreparedStatement l_stmtHasDeadUpdate = p_context.getPrimaryDbPreparedStatement(
			"UPDATE XYF_FILES SET HAS_DEAD_PROPERTIES='Y' WHERE FILE_ID = ?");

		PreparedStatement l_stmtFindRoot = getInfininteDepthQuery(p_context);

		PreparedStatement l_stmtRMRoots = p_context.getBridelinDbPreparedStatement("SELECT VIRTUAL_SERVER_ID, PARAMETER_VALUE "
			+ " FROM  XY_VSERVER_PARAMETERS "
			+ " WHERE PARAMETER_NAME = ?");

		setUTF8String(l_stmtRMRoots, 1, "XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME");
		ResultSet l_rsetRMRoot = l_stmtRMRoots.executeQuery();

		while(l_rsetRMRoot.next()) {
			int l_vsID = l_rsetRMRoot.getInt(1);
			String l_pathRMRoot = l_rsetRMRoot.getString(2);

			bindInfiniteDepthQuery(l_stmtFindRoot, l_pathRMRoot, l_vsID);
			ResultSet l_setFindRoot = l_stmtFindRoot.executeQuery();

			while(l_setFindRoot.next()) {
				int l_idRMRoot = l_setFindRoot.getInt(1);

				// Every file at or under each records management root gets the flag value 'Y'.
				l_stmtInsertValue.setInt(1, l_idRMRoot);
				l_stmtInsertValue.execute();

				// Marks the file as having dead properties so the newly inserted value is taken
				// into account.
				l_stmtHasDeadUpdate.setInt(1, l_idRMRoot);
				l_stmtHasDeadUpdate.execute();
			}
		}
	}	

	public void stepUpgradeDocClassesWithMulitpleRetentionSchedules(UpgradeContext p_context) throws SQLException {

		DocClassMigration [] l_docClassMigrations =  getDocClassMigrations(p_context); 

		// fix directories that reference DocClasses with multiple retentions schedules
		for(int i=0; i<l_docClassMigrations.length; i++) {
			fixDirectoriesWithDocClassesWithMultiRetScheds(l_docClassMigrations[i], p_context);
		}

		Connection l_gsConn = p_context.getBridelinDbConnection();

		// Change names of copied DocClasses to their original names.
		for(int j=0; j<l_docClassMigrations.length; j++) {
			DocClass[] l_copiedDocClasses = l_docClassMigrations[j].getNewDocClasses();
			for(int k=0; k<l_copiedDocClasses.length; k++) {
				// Cuts at the first "_FROM_DC_", so "Foo_XY_COPY_1_FROM_DC_42" becomes
				// "Foo_XY_COPY_1". A name without that marker makes indexOf return -1, and
				// substring then throws.
				String l_newNameStr = l_copiedDocClasses[k].m_name.substring(0, (l_copiedDocClasses[k].m_name.indexOf("_FROM_DC_")));
				String l_sql2 = "UPDATE XY_DOCUMENT_CLASSES SET CLASS_NAME = ? WHERE CLASS_ID = ?";
				PreparedStatement l_stmt2 = p_context.getPreparedStatement(l_gsConn, l_sql2);
				l_stmt2.setString(1, l_newNameStr);
				l_stmt2.setInt(2, l_copiedDocClasses[k].m_id);
				l_stmt2.execute();
				cleanupStatementResultSet(null, l_stmt2);
			}
		}

		// The renames run on the global schema connection obtained above, so they are committed
		// here explicitly on that connection.
		l_gsConn.commit();
		p_context.closePreparedStatements();
	
	}

	/**
	 * Copy SHORT_STRING_DISPLAY into SHORT_STRING_VALUE for record path properties
	 * in XYF_PROPERTIES.
	 * 
	 * @param p_context Universal indications of upgrade status.
	 */
	public void stepRecordPathPropertyValuesToCaseSensitive(UpgradeContext p_context) throws SQLException {
		// Get the list of properties for which we will translate values.
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(
			"SELECT ID FROM XY_PROPERTY_DEFINITIONS "  
			+ " WHERE (VALIDATOR_CLASS = "
			+ " 'com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator' " 
			+ " OR VALIDATOR_CLASS = "
			+ " 'com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator' "
			+ " OR VALIDATOR_CLASS = "
			+ " 'com.bridelin.storageServer.api.recordsManagement.records5015.RecordPropertyDefinitionValidator')"
			+ " AND "
			+ " (DATATYPE = ? OR DATATYPE = ?)"
			);
			
		// Limits the update to definitions whose DATATYPE equals one of these two values.
		l_stmt1.setInt(1, 9);
		l_stmt1.setInt(2, 10);

		// Move the SHORT_STRING_DISPLAY column value (NOT NULL) into SHORT_STRING_VALUE.
		ResultSet l_rset = l_stmt1.executeQuery();

		// bind upgrade statement variables
		PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(
			"UPDATE XYF_PROPERTIES SET "
			+ " SHORT_STRING_VALUE = SHORT_STRING_DISPLAY "
			+ " WHERE PROPERTY_DEFINITION_ID = ?"
			+ " AND SHORT_STRING_DISPLAY IS NOT NULL");
		while (l_rset.next()) {
			// bind property Definition IDs and execute statement
			l_stmt2.setInt(1, l_rset.getInt(1));
			l_stmt2.executeUpdate();
		}

		// clean up the statement
		l_rset.close();
		l_stmt1.close();
		l_stmt2.close();
	}

	/* Helper methods that deal with the various DB types and their discrepancies. */

	/**
	 * Set given String into prepared statement.  
	 * 
	 * @param p_stmt Given PreparedStatement
	 * @param p_parameterIndex PreparedStatement index to bind String into.
	 * @param p_String String to set into PreparedStatement.
 	 */
	protected void setUTF8String(PreparedStatement p_stmt, 
								 int p_parameterIndex, 
								 String p_String) throws SQLException {
		 p_stmt.setString(p_parameterIndex, p_String);
	}

	/**
	 * Boolean helper method: inserts the value 'N' for the given property on every file
	 *  that uses one of the given DocClasses.
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 					will be required for this upgrade step.
	 * @param p_strPropertyName String name of XYProperty we need to add
	 * @param p_strDocClasses Names of the DocClasses to fill with property.
	 */
	protected void insertMandatoryDocClassPropertyBoolean(UpgradeContext p_context,
														  String p_strPropertyName, 
														  String[] p_strDocClasses) throws SQLException {
		PreparedStatement l_stmtInsertValue = p_context.getPrimaryDbPreparedStatement(
			"INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE) " +
			"VALUES (0, ?, -1, ?, 0, 'N')");

		insertDocClassProp(p_context, p_strPropertyName, p_strDocClasses, l_stmtInsertValue);
	}

	/**
	 * Timestamp helper method: inserts the current time for the given property on every file
	 *  that uses one of the given DocClasses.
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 					will be required for this upgrade step.
	 * @param p_strPropertyName String name of XYProperty we need to add
	 * @param p_strDocClasses Names of the DocClasses to fill with property.
	 */
	protected void insertMandatoryDocClassPropertyTimestamp(UpgradeContext p_context,
														    String p_strPropertyName, 
														    String[] p_strDocClasses) throws SQLException {
		PreparedStatement l_stmtInsertValue = p_context.getPrimaryDbPreparedStatement(
			"INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, DATE_VALUE) " +
			"VALUES (0, ?, -1, ?, 0, ?)");

		// The timestamp is taken once, so every inserted row gets the same filing date.
		l_stmtInsertValue.setTimestamp(3, new Timestamp((new Date()).getTime()));

		insertDocClassProp(p_context, p_strPropertyName, p_strDocClasses, l_stmtInsertValue);
	}

	/**
	 * String helper method: inserts a unique value ("<entryID>_Upgrade") for the given property
	 *  on every file that uses one of the given DocClasses.
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 					will be required for this upgrade step.
	 * @param p_strPropertyName String name of XYProperty we need to add
	 * @param p_strDocClasses Names of the DocClasses to fill with property.
	 */
	protected void insertMandatoryDocClassPropertyUnique(UpgradeContext p_context,
														 String p_strPropertyName, 
														 String[] p_strDocClasses) throws SQLException {
		PreparedStatement l_stmtSelEntry = p_context.getPrimaryDbPreparedStatement(
			"SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES " +
			"WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_DEFINITION_ID = ? " +
			"AND NUMBER_VALUE = ?");

		PreparedStatement l_stmtInsertValue = p_context.getPrimaryDbPreparedStatement(
			"INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, SHORT_STRING_DISPLAY) " +
			"VALUES (0, ?, -1, ?, 0, ?, ?)");

		PreparedStatement l_stmtGlobal = getInsertPropGlobalQuery(p_context, p_strPropertyName, p_strDocClasses);

		ResultSet l_setGlobal = l_stmtGlobal.executeQuery();
		while(l_setGlobal.next()) {
			int l_iInsPropID = l_setGlobal.getInt(1);
			int l_iDocClassPropID = l_setGlobal.getInt(2);
			int l_iDocClassID = l_setGlobal.getInt(3);

			l_stmtSelEntry.setInt(1, l_iDocClassPropID);
			l_stmtSelEntry.setInt(2, l_iDocClassID);

			ResultSet l_setEntries = l_stmtSelEntry.executeQuery();
			while(l_setEntries.next()) {
				int l_iEntryID = l_setEntries.getInt(1);

				// Builds a per-entry value so each inserted value differs. For example, entry 1234
				// gets "1234_Upgrade" in both the value and the display column.
				String l_strEntryID = Integer.toString(l_iEntryID) + "_Upgrade";

				l_stmtInsertValue.setInt(1,l_iEntryID);
				l_stmtInsertValue.setInt(2,l_iInsPropID);
				setUTF8String(l_stmtInsertValue, 3, l_strEntryID);
				setUTF8String(l_stmtInsertValue, 4, l_strEntryID);

				l_stmtInsertValue.execute();
			}

			l_setEntries.close();
		}

		l_setGlobal.close();
		p_context.closePreparedStatements();
	}

	/**
	 * Number helper method that builds the prepared statement, then executes it 
	 * setting in p_number for the NUMBER_VALUE.
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 *					will be required for this upgrade step.
	 * @param p_strPropertyName String name of XYProperty we need to add
	 * @param p_strDocClasses Names of the DocClasses to fill with property.
	 * @param p_number Number to use in NUMBER_VALUE column
	 */
	protected void insertMandatoryDocClassPropertyNumber(UpgradeContext p_context,
														 String p_strPropertyName, 
														 String[] p_strDocClasses,
														 int p_number) throws SQLException {
		PreparedStatement l_stmtInsertValue = p_context.getPrimaryDbPreparedStatement(
			"INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, NUMBER_VALUE) " +
			"VALUES (0, ?, -1, ?, 0, ?)");

		l_stmtInsertValue.setInt(3, p_number);

		insertDocClassProp(p_context, p_strPropertyName, p_strDocClasses, l_stmtInsertValue);
	}

	/**
	 * Common part of doc class property insertion.
	 *
	 * @param p_context UpgradeContext containing information about databases, and what 
	 *					will be required for this upgrade step.
	 * @param p_strPropertyName String name of XYProperty we need to add
	 * @param p_strDocClasses Names of the DocClasses to fill with property.
	 * @param p_stmtInsertValue PreparedStatement to fill with extra data.
	 */
	protected void insertDocClassProp(UpgradeContext p_context,
									  String p_strPropertyName, 
									  String[] p_strDocClasses,
									  PreparedStatement p_stmtInsertValue) throws SQLException {
		PreparedStatement l_stmtGlobal = getInsertPropGlobalQuery(p_context, p_strPropertyName, p_strDocClasses);

		PreparedStatement l_stmtSelEntry = p_context.getPrimaryDbPreparedStatement(
			"SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES " +
			"WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_DEFINITION_ID = ? " +
			"AND NUMBER_VALUE = ?");

		ResultSet l_setGlobal = l_stmtGlobal.executeQuery();
		while(l_setGlobal.next()) {
			int l_iInsPropID = l_setGlobal.getInt(1);
			int l_iDocClassPropID = l_setGlobal.getInt(2);
			int l_iDocClassID = l_setGlobal.getInt(3);

			l_stmtSelEntry.setInt(1, l_iDocClassPropID);
			l_stmtSelEntry.setInt(2, l_iDocClassID);

			ResultSet l_setEntries = l_stmtSelEntry.executeQuery();
			while(l_setEntries.next()) {
				int l_iEntryID = l_setEntries.getInt(1);

				p_stmtInsertValue.setInt(1,l_iEntryID);
				p_stmtInsertValue.setInt(2,l_iInsPropID);

				p_stmtInsertValue.execute();
			}

			l_setEntries.close();
		}

		l_setGlobal.close();
		p_context.closePreparedStatements();
	}

	/**
	 * Bind given string into infinite depth query specified by getInfininteDepthQuery.
	 * 
	 * @param p_stmtQuery PreparedStatement to bind into
	 * @param p_pathParent parent path to bind into query
	 * @param p_vsID virtualServerID to bind into query.
	 */
	protected void bindInfiniteDepthQuery(PreparedStatement p_stmtQuery,
										  String p_pathParent,
										  int p_vsID) throws SQLException {

		// The binding order must match the four placeholders in getInfininteDepthQuery: the
		// virtual server first, then the same path for the equality test and for both range
		// bounds.
		p_stmtQuery.setInt(1, p_vsID);
		setUTF8String(p_stmtQuery, 2, p_pathParent);
		setUTF8String(p_stmtQuery, 3, p_pathParent);
		setUTF8String(p_stmtQuery, 4, p_pathParent);
	}

	/**
	 * Get prepared statement that finds the given path and all files below it.
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 *					will be required for this upgrade step.
	 */
	protected PreparedStatement getInfininteDepthQuery(UpgradeContext p_context) throws SQLException {
		return p_context.getPrimaryDbPreparedStatement(
			"SELECT FILE_ID FROM XYF_URLS XU WHERE XU.VIRTUAL_SERVER = ? AND (XU.FULL_PATH = ? OR (XU.FULL_PATH >= (? || '/') AND XU.FULL_PATH < (? || '0')))");
	}

	/**
	 * Prepared statement that returns rows showing (insertPropertyID, docclassPropertyID, DocClassID)
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 *					will be required for this upgrade step.
	 * @param p_strPropertyName String name of XYProperty we need to add
	 * @param p_strDocClasses Names of the DocClasses to fill with property.
	 */
	protected PreparedStatement getInsertPropGlobalQuery(UpgradeContext p_context,
														 String p_strPropertyName, 
														 String[] p_strDocClasses) throws SQLException {

		int l_docstoreDBType = p_context.getDatabaseInfo().getDatabaseType();
		int l_globalDBType = ((DocstoreInfo) p_context.getDatabaseInfo()).getGlobalSchemaInfo().getDatabaseType();
		
		String l_bindInSelectString = null; 
		String l_intToStringCastString = null; 
		String l_concatString = null; 
		
		// The concatenation and int-to-string syntax must match the global schema database,
		// because this query runs there. When both schemas share a type, the overridable instance
		// helpers are used. Otherwise the static per-database forms are used.
		if(l_docstoreDBType == l_globalDBType) {
			l_bindInSelectString = getStringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_intToStringCastString = getIntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_concatString = getConcat(l_bindInSelectString, l_intToStringCastString);
		} else if (l_globalDBType == 3) {
			// DB2 global schema
			l_bindInSelectString = getDB2StringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_intToStringCastString = getDB2IntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_concatString = getBaseConcat(l_bindInSelectString, l_intToStringCastString);
		} else if(l_globalDBType == 2) {
			// MS SQL Server global schema
			l_bindInSelectString = getBaseStringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_intToStringCastString = getMSSQLIntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_concatString = getMSSQLConcat(l_bindInSelectString, l_intToStringCastString);
		} else {
			l_bindInSelectString = getBaseStringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_intToStringCastString = getBaseIntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME, p_context);
			l_concatString = getBaseConcat(l_bindInSelectString, l_intToStringCastString);
		}
	

		// Returns one row per (property to insert, document class property, class). PD1 and PD2
		// must live in the same namespace. The class ID is later matched against NUMBER_VALUE of
		// the document class property to find the files that use the class.
		StringBuffer l_strGlobalQuery = new StringBuffer(
			"SELECT PD1.ID, PD2.ID, DC.CLASS_ID " +
			"FROM XY_PROPERTY_DEFINITIONS PD1, XY_PROPERTY_DEFINITIONS PD2, XY_DOCUMENT_CLASSES DC " +
			"WHERE PD1.NAMESPACE_ID = PD2.NAMESPACE_ID " +
			"AND PD1.PROPERTY_NAME = ? AND PD2.PROPERTY_NAME = ? " +
			"AND PD1.NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = " + 
			l_concatString + ") " +
			"AND (1 = 0");

		for(int l_iCurClass=0; l_iCurClass < p_strDocClasses.length; l_iCurClass++) {
			l_strGlobalQuery.append(" OR CLASS_NAME = ?");
		}

		l_strGlobalQuery.append(")");

		PreparedStatement l_stmtGlobal = p_context.getBridelinDbPreparedStatement(l_strGlobalQuery.toString());
		
		setUTF8String(l_stmtGlobal, 1, p_strPropertyName);
		setUTF8String(l_stmtGlobal, 2, "XY_DOCUMENT_CLASS_PROPERTY");
		// This prefix is concatenated in SQL with the class's virtual server ID, so only the
		// namespace whose name is the prefix followed by that ID matches. For example, virtual
		// server 5 matches the prefix plus "5".
		setUTF8String(l_stmtGlobal, 3, "http://www.bridelin.com/documentClasses/");

		for(int l_iCurClass=0; l_iCurClass < p_strDocClasses.length; l_iCurClass++) {
			// Class names start at parameter 4 because the property name, the class property name
			// and the namespace prefix take parameters 1 to 3.
			setUTF8String(l_stmtGlobal, l_iCurClass + 4, p_strDocClasses[l_iCurClass]);
		}

		return l_stmtGlobal;
	}  
	
	/**
	 * Concatenate two SQL expressions.
	 *
	 * @param l_strLeft Operand on far left of concatenation.
	 * @param l_strRight Operand on far right of concatenation.
	 */
	protected String getConcat(String l_strLeft, String l_strRight) {
		return l_strLeft + " || " + l_strRight;
	}
	
	/**
	 * Build a cast between a given column and indicated non integer datatype column. 
	 * 	  The default supplies no integer to string cast.
	 *
	 * @param p_strFromColumn Name to convert to column.
	 * @param p_colDest Column to look at for the destination string type.
	 * @param p_context contains information about the databases.
	 */
	protected String getIntToStringCast(String p_strFromColumn, Column p_colDest, UpgradeContext p_context) {
		return p_strFromColumn;
	}
	
	/**
	 * Build a string serving as id in insert/select with an int column
	 * 
	 * @return the string.
	 */
	protected String getIntBindInSelect() {
		return "?";
	}
	
	/**
	 * Build a string serving as id in insert/select with a string column
	 * 
	 * @param p_col String column that statement will return
	 * @param p_context contains information about the databases.
     * 
	 * @return the string.
	 */
	protected String getStringBindInSelect(Column p_col, UpgradeContext p_context) {
		return "?";
	}
	
	/**
	 * Build left operator on a column, using given column and length of operator.
	 *
	 * @param l_strColumn Column to apply the operator to.
	 * @param l_strLen Number of characters to take.
	 */
	protected String getLeftOperator(String l_strColumn, String l_strLen) {
		// Default left-substring form built with SUBSTR. Subclasses can override it for their
		// database.
		return "SUBSTR(" + l_strColumn + ", 0, " + l_strLen + ")";
	}
	
	// Static Helper Methods
	
	/**
	 * [static] Return the two strings concatenated
	 * 
	 * @param l_strLeft String to be placed into the left side of concat
	 * @param l_strRight String to be placed into the right side of concat
	 */
	protected static String getBaseConcat(String l_strLeft, String l_strRight) {
		return l_strLeft + " || " + l_strRight;
	}
	
	/**
	 * [static] Return a cast between given column and indicated non integer datatype column
	 * 
	 * @param p_strFromColumn Expression to cast.
	 * @param p_colDest Destination column.
	 * @param p_context contains information about databases.
	 */
	protected static String getBaseIntToStringCast(String p_strFromColumn, Column p_colDest, UpgradeContext p_context) {
		return p_strFromColumn;
	}

	/**
	 * [static] Return a string to be use as a basic bind in select for a string column
	 * 
	 * @param p_col String column that statement will return.
	 * @param p_context contains information about databases.
	 */
	protected static String getBaseStringBindInSelect(Column p_col, UpgradeContext p_context) {
		return "?";
	}

	/**
	 * [static] Build a cast between a given column and the indicated non integer datatype column.
	 * 	DB2 procedure for casting an int to a string
	 * 
	 * @param p_strFromColumn Expression to cast.
	 * @param p_colDest DestColumn to get data type from.
	 * @param p_context Context passed in containing table handler
	 */
	protected static String getDB2IntToStringCast(String p_strFromColumn, Column p_colDest, UpgradeContext p_context) {
		return "char(" + p_strFromColumn + ")";
	}
	
	/**
	 * [static] Build a string to be used as an id in insert select for a string column
	 * 	DB2 procedure for getting column, and type cast into given column type.
	 * 
	 * @param p_col Column to bind into and then get table handler info from.
	 * @param p_context Context passed in containing table handler
	 */
	protected static String getDB2StringBindInSelect(Column p_col, UpgradeContext p_context) {
		// Binds the parameter as the column's own type so DB2 can use it inside the concatenation.
		return "CAST(? AS " + p_context.getTableHandler().getColumnTypeString(p_col) + ")";
	}

	/**
	 * [static] MS SQL Server concatenation of two strings.
	 * 
	 * @param l_strLeft String to be placed into the left side of concat
	 * @param l_strRight String to be placed into the right side of concat
	 */
	protected static String getMSSQLConcat(String l_strLeft, String l_strRight) {
     	// SQL Server concatenates with "+" instead of "||".
     	return l_strLeft + " + " + l_strRight;
	}

	/**
	 * [static] Build a cast between a given column and indicated non integer datatype column. 
	 * 	MS SQL Server procedure for casting an int to a string
	 * 
	 * @param p_strFromColumn Expression to cast.
	 * @param p_colDest DestColumn to get data type from.
	 * @param p_context Context passed in containing table handler
	 */
	protected static String getMSSQLIntToStringCast(String p_strFromColumn, Column p_colDest, UpgradeContext p_context) {
 		return "CAST(" + p_strFromColumn + " AS " + p_context.getTableHandler().getColumnTypeString(p_colDest) + ")";
	}

	
	/**
	 * Query for the given docstore wide property name in the reserved wfs namespace.
	 * 
	 * @param p_context UpgradeContext containing information about databases, and what 
	 *					will be required for this upgrade step.
	 * @param p_strPropertyName Property name to query for
	 * @return int PropertyDefinitionID of given property name in reserved wfs namespace.
	 */
	protected int getWFSNSPropDefinition(UpgradeContext p_context, 
										 String p_strPropertyName) throws SQLException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_context.getBridelinDbPreparedStatement("SELECT ID FROM XY_PROPERTY_DEFINITIONS"
					 				+ " WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ?");
	
			// The lookup is limited to namespace ID -1. The owner type 0 and version -1 used by
			// the inserts in this class follow the same fixed-value convention.
			l_stmt.setInt(1, -1);
			setUTF8String(l_stmt, 2, p_strPropertyName);

			l_rset = l_stmt.executeQuery();
	
			if (l_rset.next()) {
				return l_rset.getInt(1);
			} else {
				throw new SQLException("Property definition not found in database");
			}
		} finally {
			if(l_rset != null) {
				l_rset.close();
				l_rset = null;
			}

			if(l_stmt != null) {
				l_stmt.close();
				l_stmt = null;	
			}
		}
	}

	/**
	 * This method will fix directories that reference the original DocClasses.  Every
	 * directory referencing the original DocClass that has multiple retention sets gets
	 * additional references to the copied DocClasses.
	 *
	 * @param p_docClassMigration the object containing the original DocClass and copied DocClasses.
	 * @param p_context the UpgradeContext object.
	 */
	protected void fixDirectoriesWithDocClassesWithMultiRetScheds(DocClassMigration p_docClassMigration, 
																  UpgradeContext p_context) throws SQLException {
	
		DocClass[] l_newDocClasses = p_docClassMigration.getNewDocClasses();

		String l_sql1 = "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? ";	
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_sql1);
		l_stmt1.setString(1, "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY");	

		ArrayList l_ids = new ArrayList();
		ResultSet l_rset1 = l_stmt1.executeQuery();
		while(l_rset1.next()) {
			l_ids.add(new Integer(l_rset1.getInt(1)));
		}		
		cleanupStatementResultSet(l_rset1, l_stmt1);
	
		// loop through XY_ALLOWED_DOCUMENT_CLASS_PROPERTY property definitions.
		Integer [] l_propDefIDs = (Integer [])l_ids.toArray(new Integer[l_ids.size()]);
		for(int i=0; i<l_propDefIDs.length; i++) {
			String l_sql2 = "SELECT PROPERTY_OWNER_ID, VERSION_NUMBER FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? " +
							"AND NUMBER_VALUE = ? AND PROPERTY_OWNER_TYPE = ? GROUP BY PROPERTY_OWNER_ID, VERSION_NUMBER ";	
			PreparedStatement l_stmt2 = p_context.getPrimaryDbPreparedStatement(l_sql2);
			l_stmt2.setInt(1, l_propDefIDs[i].intValue());	
			l_stmt2.setInt(2, p_docClassMigration.m_originalDocClass.m_id);	
			l_stmt2.setInt(3, 0);
			ResultSet l_rset2 = l_stmt2.executeQuery();

			// loop through the file/versions
			while(l_rset2.next()) {

				int l_propOwnerID = l_rset2.getInt(1);
				int l_versionNumber = l_rset2.getInt(2);
	
				// get the value_position that the next property will be inserted at.
				String l_sql4 = "SELECT max(VALUE_POSITION) FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? " +
				"AND VERSION_NUMBER = ? AND PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ?";	
				PreparedStatement l_stmt4 = p_context.getPrimaryDbPreparedStatement(l_sql4);
				l_stmt4.setInt(1, l_propDefIDs[i].intValue());	
				l_stmt4.setInt(2, l_versionNumber);			
				l_stmt4.setInt(3, 0);
				l_stmt4.setInt(4, l_propOwnerID);
	
				ResultSet l_rset4 = l_stmt4.executeQuery();
				l_rset4.next();
	
				// The outer query already found a row for this owner, version and definition, so
				// max() is not empty here. For example, existing positions 0..2 give next position
				// 3, and each copied class then takes 3, 4, and so on.
				int l_nextValuePos = l_rset4.getInt(1)+1;
				cleanupStatementResultSet(l_rset4, l_stmt4);	
				
				// insert the row in the XYF_PROPERTIES table
				for(int jj=0; jj<l_newDocClasses.length; jj++) {
					String l_sql3 = "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, "
								 + "PROPERTY_DEFINITION_ID, VALUE_POSITION, NUMBER_VALUE) " 
								 + "VALUES (0, " + l_propOwnerID + ", " + l_versionNumber + ", " + l_propDefIDs[i] 
								 + ", " + l_nextValuePos + ", " + l_newDocClasses[jj].m_id + ")";
					PreparedStatement l_stmt3 = p_context.getPrimaryDbPreparedStatement(l_sql3);
					l_stmt3.execute();
					cleanupStatementResultSet(null, l_stmt3);
					l_nextValuePos++;
				}
			}
			cleanupStatementResultSet(l_rset2, l_stmt2);
		}
	}

	/**
	 * Looks for the DocClasses copied from an original DocClass.
	 * 
	 * @return an array of DocClassMigration objects, which contain an original DocClass and an array 
	 *			of the DocClasses copied from it.
	 */ 
	 protected DocClassMigration[] getDocClassMigrations(UpgradeContext p_context) throws SQLException {
	 
		String l_sql1 = "SELECT DC.CLASS_ID, DC.CLASS_NAME, RS.RETENTION_ID FROM XY_DOCUMENT_CLASSES DC " +
						"INNER JOIN XY_CLASS_RETENTION_SETS RS ON DC.CLASS_ID = RS.DOC_CLASS_ID " +
						"WHERE CLASS_NAME like '%_XY_COPY_%_FROM_DC_%' ";
		PreparedStatement l_stmt1 = p_context.getBridelinDbPreparedStatement(l_sql1);
		ResultSet l_rset1 = l_stmt1.executeQuery();
		
		Hashtable l_hash = new Hashtable();
		while (l_rset1.next()) {
			int l_id = l_rset1.getInt(1);
			String l_name = l_rset1.getString(2);
			int l_retentionId = l_rset1.getInt(3);

			// get the original classID from the copied docClass class name.
			// "<originalName>_XY_COPY_..._FROM_DC_<originalID>"
			String l_originalDocClassIDStr = 
					l_name.substring( l_name.lastIndexOf("_FROM_DC_") + "_FROM_DC_".length() );
			int l_originalDocClassID = new Integer(l_originalDocClassIDStr).intValue();

			// Hashtable is keyed on the original classID
			// if we haven't seen this DocClass yet hashtable will not contain the ID for the original.
			if( l_hash.get(l_originalDocClassIDStr) == null) {
			
				// get retention set ID associated with original DC
				String l_sql3 = "SELECT RETENTION_ID FROM XY_CLASS_RETENTION_SETS WHERE DOC_CLASS_ID = ?";
				PreparedStatement l_stmt3 = p_context.getBridelinDbPreparedStatement(l_sql3);
				l_stmt3.setInt(1, l_originalDocClassID);
				ResultSet l_rset3 = l_stmt3.executeQuery();
				// Assumes the original class has at least one retention set row. With no row,
				// getInt has no current row and throws SQLException. Only the first returned
				// retention ID is kept.
				l_rset3.next();
				int l_resultSetIDForOriginalDC = l_rset3.getInt(1);	
				cleanupStatementResultSet(l_rset3, l_stmt3);
				
				//get original name of document class
				String l_originalDocName = 
					l_name.substring(0,l_name.indexOf("_XY_COPY_"));

				//create and populate the original DocClass
				DocClass l_originalDocClass = new DocClass();
				l_originalDocClass.m_name = l_originalDocName;
				l_originalDocClass.m_id = l_originalDocClassID;
				l_originalDocClass.m_retentionSheduleID = l_resultSetIDForOriginalDC;

				// create the DocClassMigration for the original.
				DocClassMigration l_newMigration = new DocClassMigration();
				l_newMigration.m_originalDocClass = l_originalDocClass;

				// add it to the hashtable.
				l_hash.put(l_originalDocClassIDStr, l_newMigration);
			}
	
			// add the copied DocClass to the vector in DocClassMigration
			DocClassMigration l_docClassMigration = (DocClassMigration)l_hash.get(l_originalDocClassIDStr);

			DocClass l_newCopiedDocClass = new DocClass();
			l_newCopiedDocClass.m_name = l_name;
			l_newCopiedDocClass.m_id = l_id;
			l_newCopiedDocClass.m_retentionSheduleID = l_retentionId;
			l_docClassMigration.addNewDocClass(l_newCopiedDocClass);
		}
	
		cleanupStatementResultSet(l_rset1, l_stmt1);

		// return the values of the hashtable
		DocClassMigration[] l_docClassMigrations = new DocClassMigration[l_hash.size()];	
		Collection l_vals = l_hash.values();
		l_docClassMigrations = (DocClassMigration[])l_vals.toArray(l_docClassMigrations);
		return l_docClassMigrations;
	}
	 
	static {
		ClassVersionCache.addClass(
			"$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom51To60.java,v 1.49 2007/02/28 19:47:04 jdoe Exp $");
	}
	
	protected static int MOVE_SIZE = 50000;

	private class DocClassMigration {

		public DocClass m_originalDocClass;

		public void addNewDocClass(DocClass p_newDocClass) {
			m_newDocClassesVect.add(p_newDocClass);
		}

		public DocClass[] getNewDocClasses() {
			// Returns a new array, so callers cannot change the stored list through it.
			DocClass[] l_newDocClasses = new DocClass[m_newDocClassesVect.size()];
			m_newDocClassesVect.copyInto(l_newDocClasses);
			return l_newDocClasses;
		}

		public String toString() {
			String l_copieDocClasses = "";
			DocClass[] l_classes = getNewDocClasses();
			for (int i = 0; i < l_classes.length; i++ ) {
				l_copieDocClasses += l_classes[i].toString() + " ";
			}
			return "<DocClassMigration> \n originalDocClass " + m_originalDocClass.toString() + "\n" +
					" copiedDocClasses " + l_copieDocClasses + "\n" + "</DocClassMigration>";
		}

		private Vector m_newDocClassesVect = new Vector();
	}
	
	private class DocClass {
		public String m_name;
		public int m_id;
		public int m_retentionSheduleID;
	
		public String toString() {
			return "<DocClass>  name " + m_name + " id " + m_id +
					" m_retentionSheduleID " + m_retentionSheduleID + "</DocClass>";
		}
	}

	private void cleanupStatementResultSet(ResultSet p_rset, PreparedStatement p_stmt) throws SQLException {
		if(p_rset != null) {
			p_rset.close();
			// Setting the parameters to null only affects the local copies. The caller's
			// references stay unchanged.
			p_rset = null;
		}

		if(p_stmt != null) {
			p_stmt.close();
			p_stmt = null;
		}
	}
}
