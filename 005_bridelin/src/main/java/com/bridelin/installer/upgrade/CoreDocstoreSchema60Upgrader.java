/*
 * Declares the ordered list of schema-upgrade steps for docstore release 6.0 and the step methods
 * and SQL helpers those steps run. getUpgradeSteps returns descriptors: NullUpgradeStep entries
 * fill numbers, generic steps add columns or create and drop indexes, and plain UpgradeStep
 * entries name by string one of the public no-argument step methods below. Most step methods first
 * read property-definition IDs from the global schema through getGlobalSchemaPreparedStatement.
 * They then update or insert XYF_PROPERTIES rows in the docstore through getPreparedStatement,
 * once per ID. Protected helpers build dialect-dependent SQL fragments that subclasses may
 * override, and two private nested classes hold document-class copy data for the
 * retention-schedule step.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.bridelin.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTIES;
import com.bridelin.storageServer.tables.XY_NAMESPACES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CoreDocstoreSchema60Upgrader extends CoreDocstoreSchemaUpgrader
    {

        /*
            this class declares the steps necessary
            to upgrade docstore schema from this release
            to another release, along with the helper
            methods those steps use.

            Look to the CoreDocstoreSchemaUpgrader for more info
         */

        private static final int MAJOR_VERSION = 6;
        private static final int MINOR_VERSION = 0;

        /**
         * INTERNAL ONLY.  Constructor for when upgrades are being performed on an existing database
         * (not installing a new, empty database)
         *
         * @param p_dbInfo  this is the paticular docstore information
         *                  to be upgraded.
         */
        protected CoreDocstoreSchema60Upgrader(DocstoreInfo p_dbInfo)
            {
                // Hands the docstore description to the superclass; getDatabaseInfo,
                // getPreparedStatement and getGlobalSchemaPreparedStatement, used throughout, are
                // inherited from it rather than defined here.
                super(p_dbInfo);
            }

        /**
         * Returned as-is by getUpgradePrefix, whose Javadoc ties step tracking to this value, so
         * changing the text changes what the tracking sees.
         */
        private static final String UPGRADE_PREFIX = "V510_";


        //--------------------------------------------------------------------
        // methods used to control the upgrade

        /**
         * this method must be defined for any tracking to be done.
         */
        public String getUpgradePrefix()
            {
                return UPGRADE_PREFIX;
            }

        //--------------------------------------------------------------------
        // methods used to determine which upgrades applied to the database

        /**
         * this method simply lists which upgrades are necessary for
         * upgrading from this version to the target schema level.
         * The new upgrade is added only at the respective release's method.
         * <p/>
         * Note: the actual upgrade method has no parameters.  Thus, it
         * can only be used in cases where the upgrade logic is self contained.
         *
         * @return the upgrade steps for this release
         */
        public UpgradeStep[] getUpgradeSteps()
            {

                // Entries are read in array order; each carries a (6, 0, n) number, and real steps
                // also carry a string ID such as "D6.0.22_3". Several entries can share one n and
                // differ only in the ID suffix. Point 22 holds seven entries, _0 to _6: five
                // BIG_DECIMAL columns on XYF_INDEXED_PROPERTIES, then BIG_DECIMAL_VALUE on
                // XYF_PROPERTIES, then index XY_PROPS_N4 on XYF_PROPERTIES, so the column exists
                // before the index step runs. At point 40 the drop of XYF_BNDWDTH_USG_U1 precedes
                // its re-creation, since both use the same index name.
                UpgradeStep[] l_steps = new UpgradeStep[]
                    {

                        /*
                              the contract is that no upgrade step can modify the output of a stepGet method. Otherwise,
                              previously installed systems may not properly detect the step was already performed. This
                              means: (1).  NO STEP may be removed/added from this list. This would alter the step #'s of all
                              subsequent steps and throw off the bookkeeping. (2). No changes can be made to the UpgradeStep
                              line. Adding/Removing/Changing will generally cause this sort of brokenness. (3). No trace of a
                              step may be removed.  Even if the doer step no longer makes sense, there's always the possibility
                              that some system had been using it.  If the step is known to be universally applied, then it is
                              safe to permanently convert it to a NullUpgradeStep.

                         * If there is a standard way to do the upgrade, an appropriate
                         * upgradeStep should be used. The available upgrade steps to use
                         * for some generic cases are provided in the upgradeSteps package.
                         *
                         * if an upgrade is needed that is not handled by some generic upgradeStep
                         * implementation a new UpgradeStep should be made  that implements the
                         * particular upgrade.  Add the new UpgradeStep to the upgradeSteps package
                         * so that other people know about it and can make use of it.
                         *
                         * If maintenance steps are needed to complete the upgrade but require knowledge
                         * of something in the docstore api, those steps should be put in their own method
                         * in this class and then referenced in the list below.  Please make sure you put
                         * the method along with other methods of a similar type in order to make them
                         * easy to find in the future.
                         */

                        new NullUpgradeStep(6, 0, 0),

                        new NullUpgradeStep(6, 0, 1),

                        new UpgradeStep(6, 0, 2,
                                "stepUpgradeSupplementalMarking", "UPDATE_METADATA",
                                "D6.0.2_0"),

                        new NullUpgradeStep(6, 0, 3),

                        new NullUpgradeStep(6, 0, 4),


                        new NullUpgradeStep(6, 0, 5),

                        new NullUpgradeStep(6, 0, 6),

                        new NullUpgradeStep(6, 0, 7),

                        new NullUpgradeStep(6, 0, 8),




                        new UpgradeStep(6, 0, 9,
                                "stepInsertEmailMandatoryBaseProps", "UPDATE_METADATA",
                                "D6.0.9_0"),


                        new NullUpgradeStep(6, 0, 10),

                        new NullUpgradeStep(6, 0, 11),

                        new NullUpgradeStep(6, 0, 12),

                        new NullUpgradeStep(6, 0, 13),

                        new NullUpgradeStep(6, 0, 14),

                        new UpgradeStep(6, 0, 15,
                                "stepOrgOrganizationToShortString", "UPDATE_METADATA",
                                "D6.0.15_0"),

                        new NullUpgradeStep(6, 0, 16),

                        new NullUpgradeStep(6, 0, 17),

                        new UpgradeStep(6, 0, 18,
                                "stepInsertMandatoryRecordVersionNumberProps", "UPDATE_METADATA",
                                "D6.0.18_0"),

                        new NullUpgradeStep(6, 0, 19),

                        new NullUpgradeStep(6, 0, 20),

                        new NullUpgradeStep(6, 0, 21),

                        new AddColumnUpgradeStep(6, 0, 22,
                                XYF_INDEXED_PROPERTIES.getInstance(),
                                XYF_INDEXED_PROPERTIES.BIG_DECIMAL1, false,
                                "D6.0.22_0"),

                        new AddColumnUpgradeStep(6, 0, 22,
                                XYF_INDEXED_PROPERTIES.getInstance(),
                                XYF_INDEXED_PROPERTIES.BIG_DECIMAL2, false,
                                "D6.0.22_1"),

                        new AddColumnUpgradeStep(6, 0, 22,
                                XYF_INDEXED_PROPERTIES.getInstance(),
                                XYF_INDEXED_PROPERTIES.BIG_DECIMAL3, false,
                                "D6.0.22_2"),

                        new AddColumnUpgradeStep(6, 0, 22,
                                XYF_INDEXED_PROPERTIES.getInstance(),
                                XYF_INDEXED_PROPERTIES.BIG_DECIMAL4, false,
                                "D6.0.22_3"),

                        new AddColumnUpgradeStep(6, 0, 22,
                                XYF_INDEXED_PROPERTIES.getInstance(),
                                XYF_INDEXED_PROPERTIES.BIG_DECIMAL5, false,
                                "D6.0.22_4"),

                        new AddColumnUpgradeStep(6, 0, 22,
                                XYF_PROPERTIES.getInstance(),
                                XYF_PROPERTIES.BIG_DECIMAL_VALUE, false,
                                "D6.0.22_5"),

			            new CreateIndexUpgradeStep(6, 0, 22,
                                        XYF_PROPERTIES.getInstance(),
                                XYF_PROPERTIES.XY_PROPS_N4,
                                    "D6.0.22_6"),

                        new NullUpgradeStep(6, 0, 23),

                        new NullUpgradeStep(6, 0, 24),


                        new UpgradeStep(6, 0, 25,
                                "stepTranslateRecordPathPropertyValuesTOEntryID", "UPDATE_METADATA",
                                "D6.0.25_0"),

                        new UpgradeStep(6, 0, 26,
                                "stepUpdateNumericColumnSqlServer", "UPDATE_TABLE",
                                "D6.0.26_0"),


                        new NullUpgradeStep(6, 0, 27),

                        new NullUpgradeStep(6, 0, 28),


                        new UpgradeStep(6, 0, 29,
                                "stepApplyDenyAnonymousCommentToRMRoots", "UPDATE_METADATA",
                                "D6.0.29_0"),

                        new NullUpgradeStep(6, 0, 30),

                        new NullUpgradeStep(6, 0, 31),

                        new UpgradeStep(6, 0, 32,
                                "stepUpgradeDocClassesWithMulitpleRetentionSchedules",
                                "UPDATING_DOC_CLASSES_WITH_MULTIPLE_RET_SCHEDULES",
                                "D6.0.32_0"),

                        new NullUpgradeStep(6, 0, 33),

                        new NullUpgradeStep(6, 0, 34),

                        new NullUpgradeStep(6, 0, 35),

                        new NullUpgradeStep(6, 0, 36),

                        new NullUpgradeStep(6, 0, 37),

                        new UpgradeStep(6, 0, 38,
                                "stepRecordPathPropertyValuesToCaseSensitive", "UPDATE_METADATA",
                                "D6.0.38_0"),

                        new NullUpgradeStep(6, 0, 39),

                        new DropIndexUpgradeStep(6, 0, 40, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1,
                                "D6.0.40_0"),

                        new CreateIndexUpgradeStep(6, 0, 40, XYF_BANDWIDTH_USAGE.getInstance(), XYF_BANDWIDTH_USAGE.XYF_BNDWDTH_USG_U1,
                                "D6.0.40_1"),

                        new NullUpgradeStep(6, 0, 41),
                        new NullUpgradeStep(6, 0, 42),
                        new NullUpgradeStep(6, 0, 43),
                        new NullUpgradeStep(6, 0, 44),
                        new NullUpgradeStep(6, 0, 45),
                        new NullUpgradeStep(6, 0, 46),
                        new NullUpgradeStep(6, 0, 47),
                        new NullUpgradeStep(6, 0, 48),
                        new NullUpgradeStep(6, 0, 49),
                        new NullUpgradeStep(6, 0, 50),
                        new NullUpgradeStep(6, 0, 51),
                        new NullUpgradeStep(6, 0, 52),
                        new NullUpgradeStep(6, 0, 53),
                        new NullUpgradeStep(6, 0, 54),

                        new NullUpgradeStep(6, 0, 56),

                        new NullUpgradeStep(6, 0, 57)

                        // New upgrade methods must be added between the start bookend, and the
                        // end bookend.
                        //=====================================//
                        // no reformatting or changes made to the previous line.
                        // new methods go above.


                    };

                // A fresh array is built on every call, so a caller that alters the returned array
                // does not affect later calls.
                return l_steps;
            }

        //--------------------------------------------------------------------
        // upgrade steps

        public void stepTranslateRecordPathPropertyValuesTOEntryID() throws SQLException,
                InstallModelException, NoValueException
            {

                // Collects the IDs of every property definition validated by any of the three
                // record validator classes. The class names are literal SQL strings, so no
                // parameters are bound.
                PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement(
                        "SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
                                " WHERE VALIDATOR_CLASS = "+
                                " \'com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator\' " +
                                " OR VALIDATOR_CLASS = "+
                                " \'com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator\' " +
                                " OR VALIDATOR_CLASS = "+
                                " \'com.bridelin.storageServer.api.recordsManagement.records5015.RecordPropertyDefinitionValidator\' "
                );

                // This result set stays open while l_stmt2 runs once per row, so the two
                // statements are interleaved.
                ResultSet l_rset = l_stmt1.executeQuery();
                // Rewrites both string columns of matching property rows to the entry ID of the
                // file whose URL full path equals the column's current value. Each scalar subquery
                // refers to the row's own STRING_VALUE or SHORT_STRING_VALUE. If no URL matches,
                // the subquery yields NULL and the column becomes NULL. getIntToStringCast wraps
                // the integer subquery for the destination column; the base version returns it
                // unchanged, and subclasses may add a cast.
                PreparedStatement l_stmt2 =


                        getPreparedStatement(
                                "UPDATE XYF_PROPERTIES SET " +
                                " STRING_VALUE = " + getIntToStringCast(
                                        " (SELECT XF.ENTRY_ID FROM XYF_FILES XF, XYF_URLS XU" +
                                                "   WHERE XF.FILE_ID = XU.FILE_ID" +
                                                "   AND XU.FULL_PATH = STRING_VALUE)", XYF_PROPERTIES.STRING_VALUE) + ", "
                                + " SHORT_STRING_VALUE = " + getIntToStringCast(
                                        " (SELECT XF.ENTRY_ID FROM XYF_FILES XF, XYF_URLS XU" +
                                                "   WHERE XF.FILE_ID = XU.FILE_ID" +
                                                "   AND XU.FULL_PATH = SHORT_STRING_VALUE) ", XYF_PROPERTIES.SHORT_STRING_VALUE) +
                                " WHERE PROPERTY_DEFINITION_ID = ? "
                        );

                // One UPDATE runs per matching definition ID; for example, if definitions 12 and
                // 15 qualify, the statement runs twice, first bound to 12 and then to 15.
                while (l_rset.next())
                    {
                        l_stmt2.setInt(1, l_rset.getInt(1));
                        l_stmt2.executeUpdate();
                    }

                // The result set is closed before its statement, and the update statement last,
                // after all rows have been processed.
                l_rset.close();
                l_stmt1.close();

                l_stmt2.close();
            }

        public void stepUpgradeSupplementalMarking() throws SQLException,
                InstallModelException, NoValueException
            {
                // Finds the XY_SUPPLEMENTAL_MARKING_LIST definition in every namespace whose name
                // starts with the document-classes prefix. The trailing % in the second bind makes
                // the namespace test a prefix match.
                PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement("SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
                        " WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
                        " ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )");
                // Parameters are bound through the database info's setUTF8String rather than
                // setString, so string binding follows that helper's per-database handling.
                getDatabaseInfo().setUTF8String(l_stmt1, 1, "XY_SUPPLEMENTAL_MARKING_LIST");
                getDatabaseInfo().setUTF8String(l_stmt1, 2, "http://www.bridelin.com/documentClasses/%");
                ResultSet l_rset = l_stmt1.executeQuery();

                // Moves each value from the long string column into both short-string columns and
                // clears the long one. SQL evaluates every right-hand side against the row's
                // pre-update values, so both SHORT_ columns receive the old STRING_VALUE even
                // though the same statement sets STRING_VALUE to NULL.
                PreparedStatement l_stmt2 = getPreparedStatement("UPDATE XYF_PROPERTIES SET " +
                        "SHORT_STRING_VALUE = STRING_VALUE, " +
                        "SHORT_STRING_DISPLAY = STRING_VALUE, " +
                        "STRING_VALUE = NULL "+
                        "WHERE PROPERTY_DEFINITION_ID = ?");

                // Applies the move once per definition ID found, usually one per matching
                // document-class namespace.
                while (l_rset.next())
                    {
                        l_stmt2.setInt(1, l_rset.getInt(1));
                        l_stmt2.executeUpdate();
                    }

                // Only the result set is closed here; the statements are left to the caller's
                // connection handling.
                l_rset.close();

            }



        /**
         * Adds three mandatory properties to every entry currently of class XY_EMAIL_RECORD: a
         * per-entry identifier string, a filing date stamped with the upgrade time, and a boolean
         * vital-record flag stored as 'N'. Each call runs independently through the helpers below.
         */
        public void stepInsertEmailMandatoryBaseProps() throws SQLException,
                InstallModelException, NoValueException
            {
                insertMandatoryDocClassPropertyUnique("XY_UNIQUE_IDENTIFIER", new String[] {"XY_EMAIL_RECORD"});
                insertMandatoryDocClassPropertyTimestamp("XY_DATE_FILED", new String[] {"XY_EMAIL_RECORD"});
                insertMandatoryDocClassPropertyBoolean("XY_VITAL_RECORD_INDICATOR", new String[] {"XY_EMAIL_RECORD"});
            }


        /**
         * Moves XY_ORIGINATING_ORGANIZATION values from the long string column to the short-string
         * columns in every matching document-class namespace.
         */
        public void stepOrgOrganizationToShortString() throws SQLException,
                InstallModelException, NoValueException
            {

                // this is to move originating organization property values to short string values.

                PreparedStatement l_stmtPropertyQuery = getGlobalSchemaPreparedStatement("SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
                        " WHERE PROPERTY_NAME = ? AND NAMESPACE_ID IN " +
                        " ( SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME LIKE ? )");
                // Binds the property name and the namespace prefix pattern, whose % wildcard makes
                // it match any namespace that starts with the prefix.
                getDatabaseInfo().setUTF8String(l_stmtPropertyQuery, 1, "XY_ORIGINATING_ORGANIZATION");
                getDatabaseInfo().setUTF8String(l_stmtPropertyQuery, 2, "http://www.bridelin.com/documentClasses/%");

                // SHORT_STRING_VALUE receives a lower-cased copy of the first 256 characters,
                // while SHORT_STRING_DISPLAY keeps the original case. The substring expression
                // comes from getLeftOperator, so a subclass can supply its own dialect's substring
                // form.
                PreparedStatement l_stmtUpdateMove
			= getPreparedStatement( "UPDATE XYF_PROPERTIES SET " +
                    "SHORT_STRING_VALUE = LOWER(" + getLeftOperator("STRING_VALUE","256") + "), " +
                    "SHORT_STRING_DISPLAY = " + getLeftOperator("STRING_VALUE","256") + " " +
                    "WHERE PROPERTY_DEFINITION_ID = ?");
                // Clearing the long value is a separate statement so that it can run strictly
                // after the copy for the same definition ID.
                PreparedStatement l_stmtUpdateRemove
                        = getPreparedStatement( "UPDATE XYF_PROPERTIES SET STRING_VALUE = NULL "+
                        "WHERE PROPERTY_DEFINITION_ID = ?");



                // The property query is executed only after both update statements are prepared,
                // so a prepare failure stops the step before any row changes.
                ResultSet l_setPropertyIDs = l_stmtPropertyQuery.executeQuery();
                while ( l_setPropertyIDs.next() )
                    {
                        int l_iPropertyID = l_setPropertyIDs.getInt(1);

                        // Both statements are bound to the same definition ID before either runs.
                        l_stmtUpdateMove.setInt(1,l_iPropertyID);
                        l_stmtUpdateRemove.setInt(1,l_iPropertyID);

                        // The move must precede the removal; in the reverse order the copy would
                        // read the NULL just written and the text would be lost.
                        l_stmtUpdateMove.executeUpdate();
                        l_stmtUpdateRemove.executeUpdate();
                    } // while ( l_setPropertyIDs.next() )
                // Resources are closed in reverse order of use: results first, then both update
                // statements, then the query.
                l_setPropertyIDs.close();
                l_stmtUpdateRemove.close();
                l_stmtUpdateMove.close();
                l_stmtPropertyQuery.close();
            }

        /**
         * Gives every entry of class XY_RECORD a XY_RECORD_VERSION_NUMBER property whose
         * NUMBER_VALUE is 1.
         */
        public void stepInsertMandatoryRecordVersionNumberProps() throws SQLException, InstallModelException, NoValueException
            {
                insertMandatoryDocClassPropertyNumber("XY_RECORD_VERSION_NUMBER", new String[] {"XY_RECORD"},1);
            }

		/*
		No-op in this upgrader.
		*/
        public void stepUpdateNumericColumnSqlServer() throws SQLException, InstallModelException, NoValueException
            {

            }


        /**
         * Sets the anonymous-comment flag to 'Y' on each records-management root directory and on
         * everything beneath it, for every virtual server that names such a root.
         */
        public void stepApplyDenyAnonymousCommentToRMRoots() throws SQLException, InstallModelException, NoValueException
            {
                // Resolved once up front; if the definition is missing, getWFSNSPropDefinition
                // throws and the step stops before any insert.
                int l_iPropDef = getWFSNSPropDefinition("anonymous-comment-flag");

                // Inserts a single value at position 0 with owner type 0 and version -1, the same
                // owner type and version used by the mandatory-property helpers below.
                PreparedStatement l_stmtInsertValue = getPreparedStatement("INSERT INTO XYF_PROPERTIES "+
                        "(PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, "+
                        "PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE) "+
                        "VALUES (0, ?, -1, ?, 0, \'Y\')");
                // The definition ID is the same for every row, so it is bound once; only parameter
                // 1, the file ID, changes inside the loop.
                l_stmtInsertValue.setInt(2,l_iPropDef);
                // also set the has dead properties flag.
                PreparedStatement l_stmtHasDeadUpdate =
                        getPreparedStatement("UPDATE XYF_FILES SET HAS_DEAD_PROPERTIES=\'Y\' WHERE FILE_ID = ?");

                // A single prepared query is reused for each root; it is rebound before every
                // execution.
                PreparedStatement l_stmtFindRoot = getInfininteDepthQuery();
                PreparedStatement l_stmtRMRoots =
                        getGlobalSchemaPreparedStatement("SELECT VIRTUAL_SERVER_ID, PARAMETER_VALUE "+
                        " FROM  XY_VSERVER_PARAMETERS " +
                        " WHERE PARAMETER_NAME = ?" );
                // the records management root path is read from this parameter only
                getDatabaseInfo().setUTF8String(l_stmtRMRoots,1,"XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME");
                // Each row gives one virtual server ID and the root path configured for it; a
                // server without this parameter gets no flags.
                ResultSet l_rsetRMRoot = l_stmtRMRoots.executeQuery();
                while (l_rsetRMRoot.next())
                    {
                        int l_vsID = l_rsetRMRoot.getInt(1);
                        String l_pathRMRoot = l_rsetRMRoot.getString(2);
                        // Binds the server ID and the root path three times, once for the exact
                        // match and once for each bound of the descendant range.
                        bindInfiniteDepthQuery(l_stmtFindRoot, l_pathRMRoot, l_vsID);
                        ResultSet l_setFindRoot = l_stmtFindRoot.executeQuery();
                        // Each file ID returned, the root itself or any descendant, receives the
                        // flag row and is also marked as having dead properties.
                        while (l_setFindRoot.next())
                            {
                                int l_idRMRoot = l_setFindRoot.getInt(1);
                                l_stmtInsertValue.setInt(1,l_idRMRoot);
                                l_stmtInsertValue.execute();

                                l_stmtHasDeadUpdate.setInt(1,l_idRMRoot);
                                l_stmtHasDeadUpdate.execute();

                            } // while setfindroot.next
                    } // while RMRoots.next
            }

	/*
		Uses some private classes at the end of this class to store intermidate data while doing processing.
	*/

        public void stepUpgradeDocClassesWithMulitpleRetentionSchedules() throws SQLException,
                InstallModelException, NoValueException
            {
                // Gathers, per source document class, the copies that carry their own retention
                // schedules. Each group goes to the helper, which adds the copies' IDs wherever
                // the source class is listed as allowed.
                DocClassMigration[] l_docClassMigrations = getDocClassMigrations();

                // Every migration is processed in this first pass before any copy is renamed.
                for( int i=0; i < l_docClassMigrations.length; i++)
                    {
                        fixDirectoriesWithDocClassesWithMultiRetScheds( l_docClassMigrations[i] );
                    }

                for( int j = 0; j < l_docClassMigrations.length; j++)
                    {
                        // drop the _FROM_DC_ suffix from the copied class names
                        DocClass[] l_copiedDocClasses = l_docClassMigrations[j].getNewDocClasses();
                        // Removes everything from the first "_FROM_DC_" onward, so a copy named
                        // "INVOICE_XY_COPY_2_FROM_DC_17" becomes "INVOICE_XY_COPY_2". The name
                        // used is the one read into memory by getDocClassMigrations.
                        for(int k = 0; k < l_copiedDocClasses.length; k++)
                            {
                                String l_newNameStr = l_copiedDocClasses[k].m_name.substring(0,
                                        l_copiedDocClasses[k].m_name.indexOf("_FROM_DC_"));
                                String l_sql2 = "UPDATE XY_DOCUMENT_CLASSES SET CLASS_NAME = ? WHERE CLASS_ID = ?";
                                // A new statement is prepared for each copied class and closed
                                // right after its single execution.
                                PreparedStatement l_stmt2 = getGlobalSchemaPreparedStatement(l_sql2);
                                l_stmt2.setString(1, l_newNameStr);
                                l_stmt2.setInt(2, l_copiedDocClasses[k].m_id);
                                l_stmt2.execute();

                                cleanupStatementResultSet(null, l_stmt2);

                            }
                    }
                // Commits the global-schema connection on which the renames ran, after all
                // migrations have been processed.
                getGlobalSchemaConnection().commit();

            }

        public void stepRecordPathPropertyValuesToCaseSensitive() throws SQLException,
                                           InstallModelException, NoValueException
        {
            // Selects definitions that use any of the three record validator classes and also have
            // one of two DATATYPE values, bound as parameters below.
            PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement(
                    "SELECT ID FROM XY_PROPERTY_DEFINITIONS "+
                            " WHERE (VALIDATOR_CLASS = "+
                            " \'com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator\' " +
                            " OR VALIDATOR_CLASS = "+
                            " \'com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator\' " +
                            " OR VALIDATOR_CLASS = "+
                            " \'com.bridelin.storageServer.api.recordsManagement.records5015.RecordPropertyDefinitionValidator\')"+
                            " AND  (DATATYPE = ? OR DATATYPE = ?)"

            );
            // The two DATATYPE codes are bound as integers; any other data type is left out of
            // this step.
            l_stmt1.setInt(1,9);
            l_stmt1.setInt(2,10);
            ResultSet l_rset = l_stmt1.executeQuery();
            // Replaces each matching property's stored short value with its display text. Rows
            // whose display is NULL keep their current value, because of the IS NOT NULL guard.
            PreparedStatement l_stmt2 =
                    getPreparedStatement( "UPDATE XYF_PROPERTIES SET "+
                                          " SHORT_STRING_VALUE = SHORT_STRING_DISPLAY "+
                                          " WHERE PROPERTY_DEFINITION_ID = ?"+
                                          " AND SHORT_STRING_DISPLAY IS NOT NULL"
                                        );

            // One UPDATE runs per selected definition ID, as in the other metadata steps.
            while (l_rset.next())
            {
                l_stmt2.setInt(1, l_rset.getInt(1));
                l_stmt2.executeUpdate();
            }

            // All three resources are closed only after the loop, since the result set must stay
            // open while it is iterated.
            l_rset.close();
            l_stmt1.close();
            l_stmt2.close();

        }



        /**
         * helper method for the upgrade step to insert a boolean property on a specific document class
         *
         * @param p_strPropertyName the property to be inserted
         * @param p_strDocClasses   the document classes to receive the property
         */
        protected void insertMandatoryDocClassPropertyBoolean(String p_strPropertyName, String[] p_strDocClasses) throws SQLException, InstallModelException, NoValueException
            {
                // The literal 'N' is written as the value for every entry. Only the owner ID and
                // the definition ID are left for insertDocClassProp to bind.
                PreparedStatement l_stmtInsertValue = getPreparedStatement("INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE) VALUES (0, ?, -1, ?, 0, \'N\')");
                insertDocClassProp(p_strPropertyName, p_strDocClasses, l_stmtInsertValue);
            }

        /**
         * helper method for the upgrade step to insert a date property on a specific document class
         *
         * @param p_strPropertyName the property to be inserted
         * @param p_strDocClasses   the document classes to receive the property
         */
        protected void insertMandatoryDocClassPropertyTimestamp(String p_strPropertyName, String[] p_strDocClasses) throws SQLException, InstallModelException, NoValueException
            {
                // The timestamp is taken once and bound before delegation, so every inserted row
                // gets the same instant, the moment this helper was called.
                PreparedStatement l_stmtInsertValue = getPreparedStatement("INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, DATE_VALUE) VALUES (0, ?, -1, ?, 0, ?)");
                l_stmtInsertValue.setTimestamp(3, new Timestamp((new Date()).getTime()));
                insertDocClassProp(p_strPropertyName, p_strDocClasses, l_stmtInsertValue);
            }

        /**
         * helper method for the upgrade step to insert a unique string property on a specific document class
         *
         * @param p_strPropertyName the property to be inserted
         * @param p_strDocClasses   the document classes to receive the property
         */
        protected void insertMandatoryDocClassPropertyUnique(String p_strPropertyName, String[] p_strDocClasses) throws SQLException, InstallModelException, NoValueException
            {
                //get all entry IDs for specified property & document class
                PreparedStatement l_stmtSelEntry = getPreparedStatement("SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_DEFINITION_ID = ? AND NUMBER_VALUE = ?");

                //insert new property
                PreparedStatement l_stmtInsertValue = getPreparedStatement("INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, SHORT_STRING_DISPLAY) VALUES (0, ?, -1, ?, 0, ?, ?)");

                //get document class's(es') & property's(es') ID(s)
                PreparedStatement l_stmtGlobal = getInsertPropGlobalQuery(p_strPropertyName, p_strDocClasses);
                // Each row pairs the ID of the property to insert (column 1) and the ID of the
                // document-class property (column 2) with one document class ID (column 3).
                ResultSet l_setGlobal = l_stmtGlobal.executeQuery();

                // Repeats the entry search for each class and namespace combination the query
                // returns.
                while (l_setGlobal.next())
                    {
                        int l_iInsPropID = l_setGlobal.getInt(1);
                        int l_iDocClassPropID = l_setGlobal.getInt(2);
                        int l_iDocClassID = l_setGlobal.getInt(3);

                        // Finds entries whose document-class property number equals this class ID,
                        // meaning the entries currently assigned to that class.
                        l_stmtSelEntry.setInt(1, l_iDocClassPropID);
                        l_stmtSelEntry.setInt(2, l_iDocClassID);
                        ResultSet l_setEntries = l_stmtSelEntry.executeQuery();

                        while (l_setEntries.next())
                            {
                                int l_iEntryID = l_setEntries.getInt(1);

                                // Each entry receives a value made from its own ID, for example
                                // entry 4711 gets "4711_Upgrade".
                                String l_strEntryID = Integer.toString(l_iEntryID) + "_Upgrade";

                                l_stmtInsertValue.setInt(1, l_iEntryID);
                                l_stmtInsertValue.setInt(2, l_iInsPropID);
                                // The same text is stored as both value and display.
                                getDatabaseInfo().setUTF8String(l_stmtInsertValue, 3, l_strEntryID);
                                getDatabaseInfo().setUTF8String(l_stmtInsertValue, 4, l_strEntryID);
                                l_stmtInsertValue.execute();
                            }
                        // Each per-class entry set is closed before the next global row is read,
                        // so only one such result set is open at a time.
                        l_setEntries.close();
                    }
                l_setGlobal.close();
            }

        /**
         * helper method for the upgrade step to insert a number property on a specific document class
         *
         * @param p_strPropertyName the property to be inserted
         * @param p_strDocClasses   the document classes to receive the property
         * @param p_number          the value to be inserted
         */
        protected void insertMandatoryDocClassPropertyNumber(String p_strPropertyName, String[] p_strDocClasses, int p_number) throws SQLException, InstallModelException, NoValueException
            {
                // The number is bound once as parameter 3 before delegation and stays bound for
                // every execution in insertDocClassProp.
                PreparedStatement l_stmtInsertValue = getPreparedStatement("INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, NUMBER_VALUE) VALUES (0, ?, -1, ?, 0, ?)");
                l_stmtInsertValue.setInt(3, p_number);
                insertDocClassProp(p_strPropertyName, p_strDocClasses, l_stmtInsertValue);
            }


        /**
         * Runs the caller's insert once for every entry assigned to each listed class. The
         * statement must take the entry ID as parameter 1 and the definition ID as parameter 2;
         * any further parameters must already be bound, and JDBC keeps them between executions.
         */
        protected void insertDocClassProp(String p_strPropertyName, String[] p_strDocClasses, PreparedStatement p_stmtInsertValue)
                throws SQLException, InstallModelException, NoValueException
            {
                //get document class's(es') & property's(es') ID(s)
                PreparedStatement l_stmtGlobal = getInsertPropGlobalQuery(p_strPropertyName, p_strDocClasses);

                //get all entry IDs for specified property & document class
                PreparedStatement l_stmtSelEntry = getPreparedStatement("SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_DEFINITION_ID = ? AND NUMBER_VALUE = ?");

                // Each global row supplies the definition to insert, the document-class property
                // definition and the class ID, in that column order.
                ResultSet l_setGlobal = l_stmtGlobal.executeQuery();
                while (l_setGlobal.next())
                    {
                        int l_iInsPropID = l_setGlobal.getInt(1);
                        int l_iDocClassPropID = l_setGlobal.getInt(2);
                        int l_iDocClassID = l_setGlobal.getInt(3);

                        // Entries of a class are those whose owner-type-0 document-class property
                        // stores that class ID as a number.
                        l_stmtSelEntry.setInt(1, l_iDocClassPropID);
                        l_stmtSelEntry.setInt(2, l_iDocClassID);
                        ResultSet l_setEntries = l_stmtSelEntry.executeQuery();

                        while (l_setEntries.next())
                            {
                                int l_iEntryID = l_setEntries.getInt(1);

                                // Only parameters 1 and 2 are rebound per entry; the value
                                // parameter set by the caller is reused unchanged.
                                p_stmtInsertValue.setInt(1, l_iEntryID);
                                p_stmtInsertValue.setInt(2, l_iInsPropID);
                                p_stmtInsertValue.execute();
                            }
                        // Per-class results are closed inside the loop. The caller's insert
                        // statement is not closed here, because the caller owns it.
                        l_setEntries.close();
                    }
                l_setGlobal.close();
            }


        /**
         * Parameter order must match getInfininteDepthQuery: virtual server first, then the parent
         * path for the exact match, the lower bound and the upper bound.
         */
        protected void bindInfiniteDepthQuery(PreparedStatement p_stmtQuery, String p_pathParent, int p_vsID)
                throws SQLException
            {
                p_stmtQuery.setInt(1, p_vsID);
                getDatabaseInfo().setUTF8String(p_stmtQuery, 2, p_pathParent);
                getDatabaseInfo().setUTF8String(p_stmtQuery, 3, p_pathParent);
                getDatabaseInfo().setUTF8String(p_stmtQuery, 4, p_pathParent);
            }

        protected PreparedStatement getInfininteDepthQuery()
                throws SQLException, InstallModelException, NoValueException
            {
                // Matches the path itself and every path below it. Under code-point ordering '0'
                // follows '/', so every string starting with path + "/" lies in the half-open
                // range. For "/rm" this keeps "/rm", "/rm/a" and "/rm/a/b", but excludes "/rm-old"
                // (below "/rm/") and "/rmx" (at or above "/rm0").
                return getPreparedStatement("SELECT FILE_ID FROM XYF_URLS XU " +
                        "WHERE XU.VIRTUAL_SERVER = ? AND " +
                        "(XU.FULL_PATH = ? OR (XU.FULL_PATH >= (? || \'/\') AND XU.FULL_PATH < (? || \'0\')))");
            }

        protected PreparedStatement getInsertPropGlobalQuery(String p_strPropertyName, String[] p_strDocClasses)
                throws SQLException, InstallModelException, NoValueException
            {

                // The query built here runs on the global schema, which may use a different
                // database type than the docstore. The overridable instance helpers follow the
                // docstore's dialect, so they are only used when the two types match.
                int l_docstoreDBType = getDatabaseInfo().getDatabaseType();
                int l_globalDBType = ((DocstoreInfo) getDatabaseInfo()).getGlobalSchemaInfo().getDatabaseType();

                String l_bindInSelectString = null;
                String l_intToStringCastString = null;
                String l_concatString = null;
                if (l_docstoreDBType == l_globalDBType)
                    {
                        // With matching types, the instance methods are used, so subclass
                        // overrides for the shared dialect apply.
                        l_bindInSelectString = getStringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME);
                        l_intToStringCastString = getIntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME);
                        l_concatString = getConcat(l_bindInSelectString, l_intToStringCastString);
                    }
                else if (l_globalDBType == 2) // global schema on SQL Server
                    {
                        l_bindInSelectString = getBaseStringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME);
                        l_intToStringCastString = getMSSQLIntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME);
                        l_concatString = getMSSQLConcat(l_bindInSelectString, l_intToStringCastString);
                    }
                else
                    {
                        // The static base forms give the plain "?" bind, the uncast column and the
                        // "||" concatenation, whatever a subclass overrides.
                        l_bindInSelectString = getBaseStringBindInSelect(XY_NAMESPACES.NAMESPACE_NAME);
                        l_intToStringCastString = getBaseIntToStringCast("DC.VIRTUAL_SERVER", XY_NAMESPACES.NAMESPACE_NAME);
                        l_concatString = getBaseConcat(l_bindInSelectString, l_intToStringCastString);

                    }


                //get document class's(es') & property's(es') ID(s)
                StringBuffer l_strGlobalQuery = new StringBuffer("SELECT PD1.ID, PD2.ID, DC.CLASS_ID " +
                "FROM XY_PROPERTY_DEFINITIONS PD1, XY_PROPERTY_DEFINITIONS PD2, XY_DOCUMENT_CLASSES DC " +
                "WHERE PD1.NAMESPACE_ID = PD2.NAMESPACE_ID AND PD1.PROPERTY_NAME = ? AND " +
                "PD2.PROPERTY_NAME = ? AND PD1.NAMESPACE_ID IN " +
                "(SELECT NAMESPACE_ID FROM XY_NAMESPACES " +
                "WHERE NAMESPACE_NAME = " + l_concatString + ") AND (1 = 0");


                // Two class names give "(1 = 0 OR CLASS_NAME = ? OR CLASS_NAME = ?)". An empty
                // array leaves only "(1 = 0)", so the query returns no rows and nothing is
                // inserted.
                for (int l_iCurClass = 0; l_iCurClass < p_strDocClasses.length; l_iCurClass++)
                    {
                        l_strGlobalQuery.append(" OR CLASS_NAME = ?");
                    }
                l_strGlobalQuery.append(")");
                PreparedStatement l_stmtGlobal = getGlobalSchemaPreparedStatement(l_strGlobalQuery.toString());
                // Binding order matches the SQL text: the property name, the document-class
                // property name, the namespace prefix, then one class name per placeholder
                // starting at index 4.
                getDatabaseInfo().setUTF8String(l_stmtGlobal, 1, p_strPropertyName);
                getDatabaseInfo().setUTF8String(l_stmtGlobal, 2, "XY_DOCUMENT_CLASS_PROPERTY");
                getDatabaseInfo().setUTF8String(l_stmtGlobal, 3, "http://www.bridelin.com/documentClasses/");
                for (int l_iCurClass = 0; l_iCurClass < p_strDocClasses.length; l_iCurClass++)
                    {
                        getDatabaseInfo().setUTF8String(l_stmtGlobal, 4 + l_iCurClass, p_strDocClasses[l_iCurClass]);
                    }
                // The statement is returned bound and unexecuted; the caller executes it.
                return l_stmtGlobal;

            }

        /**
         * Default ANSI concatenation, overridable for dialects with another operator; used only
         * when docstore and global schema share a database type.
         */
        protected String getConcat(String l_strLeft, String l_strRight)
            {
                return l_strLeft + " || " + l_strRight;
            }

        /**
         * The base dialect needs no cast and ignores the destination column. Subclasses may use it
         * to build a cast to that column's type.
         */
        protected String getIntToStringCast( String p_strFromColumn, Column p_colDest ) throws NoValueException
            {
                return p_strFromColumn;
            }

        /**
         * Plain placeholder; subclasses can return a typed bind expression instead.
         */
        protected String getIntBindInSelect()
            {
                return "?";
            }

        /**
         * Plain placeholder for a string bind in a SELECT list; the column is given so overrides
         * can type the bind.
         */
        protected String getStringBindInSelect(Column p_col ) throws NoValueException
            {
                return "?";
            }

        /**
         * Builds a substring of the first l_strLen characters in SUBSTR form; overridable for
         * databases that spell this differently.
         */
        protected String getLeftOperator( String l_strColumn, String l_strLen )
            {
                return "SUBSTR("+l_strColumn+", 0, "+l_strLen+")";
            }

        /**
         * The static base helpers are used for a global schema whose type differs from the
         * docstore's and is not type 2. Being static, they cannot be overridden, so the plain
         * forms always apply there.
         */
        protected static String getBaseConcat(String l_strLeft, String l_strRight)
            {
                return l_strLeft + " || " + l_strRight;
            }

        /**
         * Returns the column expression unchanged, ignoring the destination column.
         */
        protected static String getBaseIntToStringCast( String p_strFromColumn, Column p_colDest )
            {
                return p_strFromColumn;
            }

        /**
         * Always yields a bare "?" placeholder.
         */
        protected static String getBaseStringBindInSelect(Column p_col )
            {
                return "?";
            }

        /**
         * looks up the id of a property definition in namespace -1 by name.
         */
        protected int getWFSNSPropDefinition( String p_strPropertyName)
            throws SQLException, InstallModelException, NoValueException
            {
                // Only the first matching row is used. The finally block closes the result set and
                // statement whether the lookup returns or throws.
                PreparedStatement l_stmt = null;
                ResultSet l_rset = null;
                try
                    {
                        l_stmt = getGlobalSchemaPreparedStatement(
                            "SELECT ID FROM XY_PROPERTY_DEFINITIONS "+
                                "WHERE NAMESPACE_ID = ? AND PROPERTY_NAME = ?");
                        // The namespace is fixed at -1 and bound as an integer; only the property
                        // name varies.
                        l_stmt.setInt(1, -1);
                        getDatabaseInfo().setUTF8String(l_stmt, 2, p_strPropertyName);
                        l_rset = l_stmt.executeQuery();
                        if (l_rset.next())
                            {
                                return l_rset.getInt(1);
                            }
                        else
                            {
                                // A missing definition surfaces as an SQLException, so callers
                                // treat it like any other database failure.
                                throw new SQLException("Property definition not found in database");
                            }
                    }
                finally
                    {
                        if (l_rset != null)
                            {
                                l_rset.close();
                                l_rset = null;
                            }
                        if (l_stmt != null)
                            {
                                l_stmt.close();
                                l_stmt = null;
                            }
                    }
            } // getWFSNSPropDefinition


        /**
         * For every list that allows the source document class, appends the IDs of all its copies
         * as further list values, so the same owners and versions allow the copies too.
         */
        protected void fixDirectoriesWithDocClassesWithMultiRetScheds(DocClassMigration p_docClassMigration)
                throws SQLException, InstallModelException, NoValueException
            {
                DocClass[] l_newDocClasses = p_docClassMigration.getNewDocClasses();

                // Matches the definition name in every namespace, so lists in all namespaces are
                // handled.
                String l_sql1 = "SELECT ID FROM XY_PROPERTY_DEFINITIONS " +
                        "WHERE PROPERTY_NAME = ? ";
                PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement( l_sql1 );
                l_stmt1.setString(1, "XY_ALLOWED_DOCUMENT_CLASS_PROPERTY");
                // IDs are collected and the query closed before any inner statement is opened, so
                // only one global result set is open at a time.
                ArrayList l_ids = new ArrayList();
                ResultSet l_rset1 = l_stmt1.executeQuery();
                while (l_rset1.next() )
                    {
                        l_ids.add(Integer.valueOf(l_rset1.getInt(1)));
                    }
                cleanupStatementResultSet( l_rset1, l_stmt1 );

                Integer[] l_propDefIDs = (Integer[]) l_ids.toArray(new Integer[l_ids.size()]);

                for ( int i=0; i<l_propDefIDs.length; i++)
                    {
                        // One row per owner and version whose allowed-class list contains the
                        // source class ID; the GROUP BY collapses any repeated matches for the
                        // same pair.
                        String l_sql2 =
                            "SELECT PROPERTY_OWNER_ID, VERSION_NUMBER " +
                            "FROM XYF_PROPERTIES " +
                            "WHERE PROPERTY_DEFINITION_ID = ? AND NUMBER_VALUE = ? AND PROPERTY_OWNER_TYPE = ? " +
                            "GROUP BY PROPERTY_OWNER_ID, VERSION_NUMBER ";
                        PreparedStatement l_stmt2 = getPreparedStatement( l_sql2 );
                        l_stmt2.setInt(1, l_propDefIDs[i].intValue());
                        l_stmt2.setInt(2, p_docClassMigration.m_originalDocClass.m_id);
                        l_stmt2.setInt(3, 0);

                        ResultSet l_rset2 = l_stmt2.executeQuery();

                        while ( l_rset2.next() )
                            {
                                int l_propOwnerID = l_rset2.getInt(1);
                                int l_versionNumber = l_rset2.getInt(2);

                                // Finds the highest value position used by this owner's list, so
                                // new values are appended after it rather than overwriting
                                // existing ones.
                                String l_sql4 =
                                    "SELECT max(VALUE_POSITION) " +
                                    "FROM XYF_PROPERTIES " +
                                    "WHERE PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = ? AND PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ?";
                                PreparedStatement l_stmt4 = getPreparedStatement( l_sql4 );
                                l_stmt4.setInt(1, l_propDefIDs[i].intValue());
                                l_stmt4.setInt(2, l_versionNumber);
                                l_stmt4.setInt(3, 0);
                                l_stmt4.setInt(4, l_propOwnerID);

                                ResultSet l_rset4 = l_stmt4.executeQuery();
                                // At least one row qualified in the outer query, so MAX is not
                                // NULL; for positions 0, 1 and 2 the next position is 3.
                                l_rset4.next();
                                int l_nextValuePos = l_rset4.getInt(1) + 1;

                                cleanupStatementResultSet( l_rset4, l_stmt4 );


                                for ( int jj=0; jj<l_newDocClasses.length; jj++ )
                                    {
                                        // All inserted values are integers read from the database
                                        // or from memory and are written into the SQL text
                                        // directly. Owner type 0 matches the filter used to find
                                        // the list.
                                        String l_sql3 =
                                            "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, NUMBER_VALUE) " +
                                            "VALUES (0, "+l_propOwnerID+", "+l_versionNumber+", "+l_propDefIDs[i].intValue()+", "+l_nextValuePos+", "+l_newDocClasses[jj].m_id+")";

                                        PreparedStatement l_stmt3 = getPreparedStatement( l_sql3 );
                                        l_stmt3.execute();

                                        cleanupStatementResultSet( null, l_stmt3 );

                                        // Each copy takes the next position; with two copies and a
                                        // starting position of 3, they land at 3 and 4.
                                        l_nextValuePos++;

                                    }
                            }
                        // The per-definition result set and statement are closed only after all of
                        // its owners have been processed.
                        cleanupStatementResultSet( l_rset2, l_stmt2 );
                    }
            }

        protected DocClassMigration[] getDocClassMigrations() throws SQLException, InstallModelException, NoValueException
            {
                // Reads every copy class that has a retention set, along with that set's retention
                // ID.
                String l_sql1 = "SELECT DC.CLASS_ID, DC.CLASS_NAME, RS.RETENTION_ID "+
                        "FROM XY_DOCUMENT_CLASSES DC "+
                        "INNER JOIN XY_CLASS_RETENTION_SETS RS ON DC.CLASS_ID = RS.DOC_CLASS_ID "+
                        "WHERE CLASS_NAME like '%_XY_COPY_%_FROM_DC_%' ";
                PreparedStatement l_stmt1 = getGlobalSchemaPreparedStatement( l_sql1 );
                ResultSet l_rset1 = l_stmt1.executeQuery();
                // Keyed by the source class ID in text form, so all copies of one source land in
                // one migration.
                Hashtable l_hash = new Hashtable();
                while (l_rset1.next())
                    {
                        int l_id = l_rset1.getInt(1);
                        String l_name = l_rset1.getString(2);
                        int l_retentionId = l_rset1.getInt(3);
                        // The source class ID is the text after the last "_FROM_DC_"; a suffix
                        // that is not an integer makes the Integer constructor throw
                        // NumberFormatException.
                        String l_originalDocClassIDStr = l_name.substring(l_name.lastIndexOf("_FROM_DC_") +
                                "_FROM_DC_".length());
                        int l_originalDocClassID = (new Integer(l_originalDocClassIDStr)).intValue();

                        // The source class is built only the first time its ID is seen; its
                        // retention ID is the first row returned for it.
                        if ( l_hash.get( l_originalDocClassIDStr ) == null )
                            {
                                String l_sql3 =
                                    "SELECT RETENTION_ID FROM XY_CLASS_RETENTION_SETS WHERE DOC_CLASS_ID = ?";
                                PreparedStatement l_stmt3 = getGlobalSchemaPreparedStatement( l_sql3 );
                                l_stmt3.setInt(1, l_originalDocClassID);
                                ResultSet l_rset3 = l_stmt3.executeQuery();
                                l_rset3.next();
                                int l_resultSetIDForOriginalDC = l_rset3.getInt(1);
                                cleanupStatementResultSet( l_rset3, l_stmt3 );

                                // The source name is everything before the first "_XY_COPY_", for
                                // example "INVOICE" from "INVOICE_XY_COPY_2_FROM_DC_17".
                                String l_originalDocName = l_name.substring(0, l_name.indexOf("_XY_COPY_"));

                                DocClass l_originalDocClass = new DocClass();
                                l_originalDocClass.m_name = l_originalDocName;
                                l_originalDocClass.m_id = l_originalDocClassID;
                                l_originalDocClass.m_retentionSheduleID = l_resultSetIDForOriginalDC;
                                DocClassMigration l_newMigration = new DocClassMigration();
                                l_newMigration.m_originalDocClass = l_originalDocClass;

                                l_hash.put( l_originalDocClassIDStr , l_newMigration );
                            }

                        DocClassMigration l_docClassMigration = (DocClassMigration) l_hash.get( l_originalDocClassIDStr );

                        // A copy joined to several retention-set rows is returned once per row and
                        // is added once per row.
                        DocClass l_newCopiedDocClass = new DocClass();
                        l_newCopiedDocClass.m_name = l_name;
                        l_newCopiedDocClass.m_id = l_id;
                        l_newCopiedDocClass.m_retentionSheduleID = l_retentionId;

                        l_docClassMigration.addNewDocClass( l_newCopiedDocClass );
                    }
                cleanupStatementResultSet( l_rset1, l_stmt1 );

                // Hashtable value order is unspecified, so migrations may be processed in any
                // order.
                DocClassMigration[] l_docClassMigrations = new DocClassMigration[ l_hash.size() ];
                Collection l_vals = l_hash.values();
                l_docClassMigrations =  (DocClassMigration[])l_vals.toArray( l_docClassMigrations );
                return l_docClassMigrations;
            }

        /**
         * Groups one source document class with the copies made from it.
         */
        private static class DocClassMigration
            {
                public void addNewDocClass( DocClass p_newDocClass )
                    {
                        // Copies are kept in the order they are added.
                        m_newDocClassesVect.add( p_newDocClass );
                    }

                public DocClass[] getNewDocClasses()
                    {
                        // Returns a new array each time, so callers cannot change the stored list
                        // through it.
                        DocClass[] l_newDocClasses = new DocClass[m_newDocClassesVect.size()];
                        m_newDocClassesVect.copyInto( l_newDocClasses );
                        return l_newDocClasses;
                    }

                /**
                 * Debug form listing the source class followed by every copy.
                 */
                public String toString()
                    {
                        String l_copieDocClasses = "";
                        DocClass[] l_classes = this.getNewDocClasses();
                        for( int i =0; i< l_classes.length; i++ )
                            {
                                l_copieDocClasses+= l_classes[i].toString() + " ";
                            }

                        return "<DocClassMigration> \n originalDocClass " + m_originalDocClass.toString() +
                               "\n" + " copiedDocClasses " + l_copieDocClasses + "\n" + "</DocClassMigration>";
                    }

                /**
                 * Set directly by getDocClassMigrations immediately after construction.
                 */
                public DocClass m_originalDocClass;
                private Vector m_newDocClassesVect = new Vector();
            }

        /**
         * Plain holder for a class's name, ID and retention ID, filled field by field by its
         * users.
         */
        private static class DocClass
            {
                public String toString()
                    {
                        return "<DocClass> "+" name "+m_name+
                               " id "+m_id+" m_retentionSheduleID "+m_retentionSheduleID+"</DocClass>";
                    }
                public String m_name;
                public int m_id;
                public int m_retentionSheduleID;
            }

        /**
         * Uses "+" as the concatenation operator for a global schema of type 2.
         */
        private String getMSSQLConcat(String l_strLeft, String l_strRight)
            {
                return l_strLeft + " + " + l_strRight;
            }

        /**
         * Casts to the type string that the docstore's table handler reports for the destination
         * column, so the concatenated value has that column's type.
         */
        private String getMSSQLIntToStringCast( String p_strFromColumn, Column p_colDest ) throws NoValueException
            {
                return "CAST("+p_strFromColumn+" AS "+ getDatabaseInfo().getTableHandler().getColumnTypeString(p_colDest)+")";
            }



        /**
         * Accepts null for either argument. The result set is closed before its statement.
         */
        private void cleanupStatementResultSet( ResultSet p_rset, PreparedStatement p_stmt )
            throws SQLException
            {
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


	/**
	 * INTERNAL ONLY.  Registers this class's version with the ClassVersionCache when the class is loaded.
	 */
	static
		{
		// Runs once when the class is initialized and registers this class's revision identifier
		// with ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreDocstoreSchema60Upgrader.java#13 $");
		}



	} // class CoreDocstoreSchema60Upgrader
