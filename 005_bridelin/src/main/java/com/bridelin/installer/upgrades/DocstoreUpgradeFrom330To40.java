/*
 * Upgrades one docstore's files database from schema 3.3.0 to 4.0.48. The main upgrade method runs
 * numbered step methods in a fixed order, and each step is guarded by a key in the restart table:
 * it is skipped when the key is already recorded and recorded once the step succeeds, so a run
 * that fails can be started again and resumes at the first unfinished step. Old tables and indexes
 * are renamed with a V330_ prefix, and new ones are built through the TableHandler. Rows are then
 * moved across in committed batches or one blob at a time. External storage settings are read once
 * from the global schema connection and cached in fields; when external storage was enabled, blob
 * bytes are streamed from XYF_BLOB_STORAGE into files whose path is built from the UTC date, a
 * reserved directory number and the blob ID. A schema already at 4.0.46 or 4.0.47 joins the same
 * chain later and only gets the XYF_SIZE_OFFSET index changes.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.LegacyDocstoreUpgrade;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.XYF_BLOBS;
import com.bridelin.storageServer.tables.XYF_COMMENTS;
import com.bridelin.storageServer.tables.XYF_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.bridelin.storageServer.tables.XYF_SIZE_OFFSET;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Abstract upgrade whose instance fields cache the byte order and the external storage settings
 * the first time they are needed. Values cached for the first docstore name passed in are returned
 * for any later name, so each instance serves one docstore upgrade. The directory number is cached
 * in a static field, so it is shared by every instance in the same JVM.
 */
public abstract class DocstoreUpgradeFrom330To40 extends LegacyDocstoreUpgrade {
    public DocstoreUpgradeFrom330To40(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    /**
     * Entry point taking only a DocstoreInfo. It pulls both JDBC connections out of it, runs the
     * step chain, and then commits both connections, wrapping any commit failure in an
     * InstallModelException.
     */
    public void upgrade(DocstoreInfo p_dbInfo) throws InstallModelException,
            NoValueException, BridelinException {
        // p_dbInfo must be a DatabaseInfoImpl, or the cast throws ClassCastException. This
        // connection reaches the docstore's own files schema, where every V330_ and XYF_ table
        // touched here lives.
        Connection l_dbCon = ((DatabaseInfoImpl) p_dbInfo).getConnection();
        // The global schema's info must also be a DatabaseInfoImpl. Its connection is used for
        // XY_SEQUENCES and for the old file system and storage location rows read by
        // populateStorageLocationInformation.
        Connection l_globalDBCon = ((DatabaseInfoImpl) p_dbInfo.getGlobalSchemaInfo())
                .getConnection();
        upgrade(l_dbCon, l_globalDBCon, p_dbInfo);
        try {
            l_dbCon.commit();
            l_globalDBCon.commit();
        } catch (SQLException l_e) {
            throw new InstallModelException("DocstoreUpgradeFrom330To40:59", l_e);
        }
    }

    /**
     * Performs a docstore upgrade to Docstore version 4.0, starting from 3.3.0.
     *
     * @param p_filesDBCon
     * @param p_bridelinDBCon
     * @param p_dbInfo
     * @throws NoValueException
     * @throws InstallModelException
     * @throws BridelinException
     */
    public void upgrade(Connection p_filesDBCon, Connection p_bridelinDBCon,
            DocstoreInfo p_dbInfo) throws NoValueException,
            InstallModelException, BridelinException {
        // Holds the restart key of the step currently being checked. The key is what isStep and
        // setStep look up and store in RESTART_TABLE.
        String l_step;
        // A single handler is taken once and passed to the create steps that accept a
        // TableHandler. The steps that take the DocstoreInfo instead get the same handler again
        // from it.
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
        // fix docstore name
        try {
            // The value is read only to test whether a name is set. getValue throws
            // NoValueException when it is not, and the catch then copies the docstore ID into the
            // name, so the file system lookup and the external file names below always have a name
            // to use.
            p_dbInfo.getDocstoreName().getValue();
        } catch (NoValueException l_nre) {
            p_dbInfo.getDocstoreName().setValue(
                    ((DocstoreInfoInternal) p_dbInfo).getDocstoreId().getValue());
        }

        // The name is used as the key into V330_XY_FILE_SYSTEMS and as the extension of every
        // external blob file this upgrade writes.
        String l_docstoreName = p_dbInfo.getDocstoreName().getValue();

        try {
            PreparedStatement l_pstmt = null;
            ResultSet l_rset = null;

            // One plain Statement is shared by every DDL step and by the restart table creation.
            // It is closed in the finally block on every exit path.
            Statement l_regStmt = p_filesDBCon.createStatement();

            try {
                // The pre-upgrade hook runs on every call, before the restart table exists and
                // regardless of the stored version.
                preupgradehook(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                        p_bridelinDBCon);

                // The restart table must exist before the first isStep check. step10 therefore
                // runs unconditionally and tolerates the table already being there from an earlier
                // attempt.
                step10(l_regStmt, p_filesDBCon);

                // Only a 3.3.0 schema runs steps 20 to 470. Later versions skip straight to the
                // checks further down.
                if (isCurrentVersion(3, 3, 0, p_filesDBCon, p_dbInfo)) {

                    l_step = "D4.0C_20";
                    // Every step below follows the same pattern: isStep tests RESTART_TABLE for
                    // the key, the step body runs only when the key is absent, and setStep then
                    // records the key together with an action kind and the object it touched. A
                    // step that throws leaves its key unrecorded, so the next run starts that step
                    // again from its beginning.
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Steps 20 to 60 create brand new objects: XYF_COMMENTS with two indexes,
                        // and XYF_SUBSCRIPTIONS with one. No existing data has to be carried into
                        // them.
                        step20(l_regStmt, p_dbInfo);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_TABLE,
                                "XYF_COMMENTS");
                    }

                    l_step = "D4.0C_30";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step30(l_regStmt, p_dbInfo);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_INDEX,
                                new String[] { "XYF_COMMENTS",
                                        "XYF_COMMENTS_U1" });
                    }

                    l_step = "D4.0C_40";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step40(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_INDEX,
                                new String[] { "XYF_COMMENTS",
                                        "XYF_COMMENTS_U2" });
                    }

                    l_step = "D4.0C_50";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step50(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_TABLE,
                                "XYF_SUBSCRIPTIONS");
                    }

                    l_step = "D4.0C_60";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step60(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_INDEX,
                                new String[] { "XYF_SUBSCRIPTIONS",
                                        "XYF_SUBSCRIPTIONS_N1" });
                    }

                    l_step = "D4.0C_70";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Steps 70 to 110 rename the old blob table and its four indexes. This
                        // frees the original names, so step120 can create the new XYF_BLOBS under
                        // the same name and steps 180 to 210 can reuse the index names.
                        step70(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    l_step = "D4.0C_80";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step80(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_BLOBS_U1");
                    }

                    l_step = "D4.0C_90";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step90(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_BLOBS_N1");
                    }

                    l_step = "D4.0C_100";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step100(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_BLOBS_N2");
                    }

                    l_step = "D4.0C_110";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step110(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_BLOBS_N3");
                    }

                    l_step = "D4.0C_120";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The new XYF_BLOBS must exist, empty, before steps 130 to 170 insert the
                        // moved rows into it. It also has to come after the renames, or its name
                        // would clash with the old table.
                        step120(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    // old STORAGE_STATE 5 and 7
                    l_step = "D4.0C_130";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // All arguments are evaluated before step130 runs. The first getter call
                        // therefore loads the storage settings through
                        // populateStorageLocationInformation, and
                        // getExternalStorageDirectoryVersion reserves a directory number, even
                        // when external storage turns out to be disabled. Later getter calls
                        // return the cached values.
                        step130(p_filesDBCon, wasExternalStorageEnabled(
                                p_bridelinDBCon, l_docstoreName),
                                getExternalStorageLocationID(p_bridelinDBCon,
                                        l_docstoreName),
                                getCurrentStorageLocation(p_bridelinDBCon,
                                        l_docstoreName), l_docstoreName,
                                getExternalStorageDirectoryVersion(p_bridelinDBCon));
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    // old STORAGE_STATE 10
                    l_step = "D4.0C_140";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Same argument pattern as step130. The storage values now come from the
                        // field caches filled during the previous step, or from a fresh lookup if
                        // this run resumed here.
                        step140(p_filesDBCon, wasExternalStorageEnabled(
                                p_bridelinDBCon, l_docstoreName),
                                getExternalStorageLocationID(p_bridelinDBCon,
                                        l_docstoreName),
                                getCurrentStorageLocation(p_bridelinDBCon,
                                        l_docstoreName), l_docstoreName,
                                getExternalStorageDirectoryVersion(p_bridelinDBCon));
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    // old STORAGE_STATE 20
                    l_step = "D4.0C_150";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Steps 150, 160 and 170 move rows only when external storage was enabled.
                        // Otherwise their keys are recorded without any work, and rows in those
                        // old states stay in V330_XYF_BLOBS.
                        if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
                            step150(p_filesDBCon, getExternalStorageLocationID(
                                    p_bridelinDBCon, l_docstoreName),
                                    getCurrentStorageLocation(p_bridelinDBCon,
                                            l_docstoreName), l_docstoreName,
                                    getExternalStorageDirectoryVersion(p_bridelinDBCon));
                        }
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    // old STORAGE_STATE 30 and 40
                    l_step = "D4.0C_160";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
                            step160(p_filesDBCon);
                        }
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    // old STORAGE_STATE 50 and 60
                    l_step = "D4.0C_170";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        if (wasExternalStorageEnabled(p_bridelinDBCon, l_docstoreName)) {
                            step170(p_filesDBCon);
                        }
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    l_step = "D4.0C_180";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The XYF_BLOBS indexes are created after the rows have been moved.
                        step180(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    l_step = "D4.0C_190";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Steps 180 to 210 each build one index on the new XYF_BLOBS, after all of
                        // steps 130 to 170 are complete. This keeps the row inserts above from
                        // having to maintain these indexes.
                        step190(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    l_step = "D4.0C_200";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step200(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    l_step = "D4.0C_210";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step210(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_BLOBS");
                    }

                    l_step = "D4.0C_220";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The nullable column must be added before step230 fills it. Running
                        // step230 first would fail on the missing column.
                        step220(l_regStmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILES");
                    }

                    l_step = "D4.0C_230";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step230(p_filesDBCon, l_regStmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILES");
                    }

                    l_step = "D4.0C_240";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // XYF_SIZE_OFFSET is a new table. The 4.0.47 block further down drops and
                        // recreates its two indexes.
                        step240(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, CREATE_TABLE,
                                "XYF_SIZE_OFFSET");
                    }

                    l_step = "D4.0C_250";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Steps 250 to 280 rename the URL table and its three indexes so the names
                        // are free. step290 then creates the new table, and steps 300 to 320 index
                        // it before step330 copies the rows in. This is unlike the blob table,
                        // whose indexes come after its rows.
                        step250(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_260";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step260(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_URLS_U1");
                    }

                    l_step = "D4.0C_270";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step270(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_URLS_U2");
                    }

                    l_step = "D4.0C_280";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step280(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_URLS_N1");
                    }

                    l_step = "D4.0C_290";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step290(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                l_tableHandler, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_300";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step300(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                l_tableHandler, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_310";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step310(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                l_tableHandler, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_320";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step320(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                l_tableHandler, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_330";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The copy needs both tables: the new XYF_URLS from step290 and the
                        // renamed V330_XYF_URLS from step250. It fills path_id, which step460
                        // reads later.
                        step330(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                                p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_340";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The property tables follow the same shape as the URL tables: rename both
                        // tables and their unique indexes (340 to 370), create the new tables
                        // (380, 390), copy namespaces and then properties (400, 410), and finally
                        // build the two unique indexes (420, 430).
                        step340(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILE_PROPERTIES");
                    }

                    l_step = "D4.0C_350";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step350(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILE_PROPERTIES");
                    }

                    l_step = "D4.0C_360";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step360(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_PROPERTY_NAMESPACES");
                    }

                    l_step = "D4.0C_370";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step370(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_PROPERTY_NAMESPACES");
                    }

                    l_step = "D4.0C_380";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step380(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILE_PROPERTIES");
                    }

                    l_step = "D4.0C_390";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step390(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_PROPERTY_NAMESPACES");
                    }

                    l_step = "D4.0C_400";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step400(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_PROPERTY_NAMESPACES");
                    }

                    l_step = "D4.0C_410";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step410(l_regStmt, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILE_PROPERTIES");
                    }

                    l_step = "D4.0C_420";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step420(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILE_PROPERTIES");
                    }

                    l_step = "D4.0C_430";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step430(l_regStmt, l_tableHandler, p_filesDBCon, l_pstmt);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_FILE_PROPERTIES");
                    }

                    l_step = "D4.0C_440";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The old XYF_PERMISSIONS package bodies are dropped first and replaced in
                        // step450, both using SQL text supplied by the installer.
                        step440(l_regStmt, p_dbInfo);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon,
                                DROP_STORED_PROCEDURE, "XYF_PERMISSIONS");
                    }
                    l_step = "D4.0C_450";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step450(l_regStmt, p_dbInfo);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon,
                                CREATE_STORED_PROCEDURE, "XYF_PERMISSIONS");
                    }

                    l_step = "D4.0C_460";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // Must run after step330. The new sequence value is derived from the
                        // highest path_id that the copy wrote.
                        step460(l_regStmt, p_bridelinDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    l_step = "D4.0C_470";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step470(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_TABLE,
                                "XYF_URLS");
                    }

                    // Writing 4.0.47 here makes the 4.0.47 check below true, so a 3.3.0 schema
                    // continues through to 4.0.48 in the same call.
                    setCurrentVersion(4, 0, 47, p_filesDBCon);
                }

                // A 4.0.46 schema is relabelled as 4.0.47 without running any step, so it then
                // receives the same index changes as a 4.0.47 schema.
                if (isCurrentVersion(4, 0, 46, p_filesDBCon, p_dbInfo)) {

                    // a 4.0.46 schema needs no changes to be treated as 4.0.47
                    setCurrentVersion(4, 0, 47, p_filesDBCon);
                }

                // Runs for a 4.0.47 schema, whether it was stored that way or set by one of the
                // blocks above. It drops and recreates the two XYF_SIZE_OFFSET indexes.
                if (isCurrentVersion(4, 0, 47, p_filesDBCon, p_dbInfo)) {

                    l_step = "D4.0.48_480";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        // The drops go through doProtectedDrop, so an index that does not exist
                        // does not fail the step. The creates in steps 500 and 510 then run either
                        // way.
                        step480(l_regStmt, p_filesDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_SIZE_OFFSET_N1");
                    }

                    l_step = "D4.0.48_490";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step490(l_regStmt, p_filesDBCon);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_SIZE_OFFSET_N2");
                    }

                    l_step = "D4.0.48_500";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step500(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_SIZE_OFFSET_N1");
                    }

                    l_step = "D4.0.48_510";
                    if (!isStep(RESTART_TABLE, l_step, p_filesDBCon)) {
                        step510(l_regStmt, l_tableHandler);
                        setStep(RESTART_TABLE, l_step, p_filesDBCon, PROCESS_INDEX,
                                "XYF_SIZE_OFFSET_N2");
                    }

                    // Marks the schema as fully upgraded. A later call finds none of the version
                    // checks true and only runs the hooks and step10.
                    setCurrentVersion(4, 0, 48, p_filesDBCon);
                }

                // The post-upgrade hook runs on every call, after whichever version blocks
                // applied. Both connections are committed afterwards, so any work still open from
                // the hooks or the last steps becomes permanent.
                postupgradehook(p_filesDBCon, l_pstmt, l_regStmt, l_rset,
                        p_bridelinDBCon, p_dbInfo);
                p_filesDBCon.commit();
                p_bridelinDBCon.commit();
            } finally {

                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                // The shared Statement is closed here whether the steps finished or threw, so its
                // resources do not outlive the call.
                if (l_regStmt != null) {
                    l_regStmt.close();
                    l_regStmt = null;
                }
                if (l_pstmt != null) {
                    l_pstmt.close();
                    l_pstmt = null;
                }
            }
        } catch (SQLException l_se) {
            // Any SQLException from a step, a hook, a commit or a close is wrapped here.
            // NoValueException, and the InstallModelExceptions thrown by writeFile, pass through
            // unchanged.
            throw new InstallModelException("DocstoreUpgradeFrom330To40:463", l_se);
        }
    }

    public UpgradeStep[] getUpgradeSteps() {
        return null;
    }

    /**
     * The same constant that every isStep and setStep call in this class reads and writes.
     */
    public String getRestartTableName() {
        return RESTART_TABLE;
    }

    public int getUpgradeMajorVersion() {
        return 4;
    }

    public int getUpgradeMinorVersion() {
        return 0;
    }

    protected void step10(Statement p_regStmt, Connection p_filesDBCon) throws SQLException {
        // create the restart table
        // take care of exceptions for this, so that after one successful run,
        // there won't be failures for the rest of them
        try {
            // An unquoted name is case-insensitive in SQL, so this creates the table that
            // RESTART_TABLE names. The error expected on a second run is that the table already
            // exists, but any SQLException is handled the same way.
            p_regStmt.execute("create table v330_upgrade_restart (step text)");
            // Committing right away makes the table outlive a failure in any later step, so
            // completed step keys survive for the next run.
            p_filesDBCon.commit();
        } catch (SQLException l_se) {
            // rollback any changes
            p_filesDBCon.rollback();
        }
    }

    /**
     * XYF_COMMENTS table created
     *
     * @param p_regStmt
     * @param p_dbInfo
     * @throws SQLException
     * @throws NoValueException
     */
    protected void step20(Statement p_regStmt, DocstoreInfo p_dbInfo)
            throws SQLException, NoValueException {
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
        // The TableHandler builds the CREATE TABLE text for the table descriptor it is given.
        // Every create call in this class passes the same three trailing numeric arguments.
        p_regStmt.execute(l_tableHandler.getCreateStatement(XYF_COMMENTS.getInstance(),
                4, 1, 0));
    }

    /**
     * XYF_COMMENTS_U1 created
     *
     * @param p_regStmt
     * @param p_dbInfo
     * @throws SQLException
     * @throws NoValueException
     */
    protected void step30(Statement p_regStmt, DocstoreInfo p_dbInfo)
            throws SQLException, NoValueException {
        TableHandler l_tableHandler = ((DatabaseInfoImpl) p_dbInfo).getTableHandler();
        // Builds the unique index XYF_COMMENTS_U1 on the table created in step20. It must follow
        // step20 because the table has to exist first.
        p_regStmt.execute(l_tableHandler.getCreateIndexStatement(
                XYF_COMMENTS.XYF_COMMENTS_U1, XYF_COMMENTS.getInstance(), 4, 1, 0));
    }

    /**
     * XYF_COMMENTS_U2 created
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @throws SQLException
     * @throws NoValueException
     */
    protected void step40(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException, NoValueException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_COMMENTS.XYF_COMMENTS_U2, XYF_COMMENTS.getInstance(), 4, 1, 0));
    }

    /**
     * XYF_SUBSCRIPTIONS table created
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @throws SQLException
     */
    protected void step50(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        // XYF_SUBSCRIPTIONS gets its only index, XYF_SUBS_N1, in step60.
        p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_SUBSCRIPTIONS
                .getInstance(), 4, 1, 0));
    }

    /**
     * XYF_SUBSCRIPTIONS_N1 created
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @throws SQLException
     * @throws NoValueException
     */
    protected void step60(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException, NoValueException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_SUBSCRIPTIONS.XYF_SUBS_N1, XYF_SUBSCRIPTIONS.getInstance(), 4, 1, 0));
    }

    protected void step70(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt)
            throws SQLException {
        // rename XYF_BLOBS to V330_XYF_BLOBS
        p_regStmt.execute("ALTER TABLE XYF_BLOBS RENAME TO V330_XYF_BLOBS");
    }

    protected void step80(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt)
            throws SQLException {
        // rename XYF_BLOBS_U1 to V330_XYF_BLOBS_U1
        p_regStmt.execute("ALTER TABLE XYF_BLOBS_U1 RENAME TO V330_XYF_BLOBS_U1");
    }

    protected void step90(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt)
            throws SQLException {
        // rename XYF_BLOBS_N1 to V330_XYF_BLOBS_N1
        p_regStmt.execute("ALTER TABLE XYF_BLOBS_N1 RENAME TO V330_XYF_BLOBS_N1");
    }

    protected void step100(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt)
            throws SQLException {
        // rename XYF_BLOBS_N2 to V330_XYF_BLOBS_N2
        p_regStmt.execute("ALTER TABLE XYF_BLOBS_N2 RENAME TO V330_XYF_BLOBS_N2");
    }

    protected void step110(Statement p_regStmt, Connection p_dbcon, PreparedStatement p_pstmt)
            throws SQLException {
        // rename XYF_BLOBS_N3 to V330_XYF_BLOBS_N3
        p_regStmt.execute("ALTER TABLE XYF_BLOBS_N3 RENAME TO V330_XYF_BLOBS_N3");
    }

    protected void step120(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        // The new XYF_BLOBS has columns that the old table lacked, such as the temporary storage
        // location and file name. The INSERT statements in steps 130 to 170 fill these explicitly.
        p_regStmt.execute(p_tableHandler
                .getCreateStatement(XYF_BLOBS.getInstance(), 4, 1, 0));
    }

    /**
     * Moves the old state 5 and 7 blobs into state 20. Without external storage this is one INSERT
     * ... SELECT followed by a DELETE. With external storage each blob is written to a file,
     * inserted with its location and file name, deleted from the old table and committed on its
     * own.
     */
    protected void step130(Connection p_filesConnection, boolean p_wasESE,
            int p_storageLocationID, String p_storageLocation, String p_docStoreName,
            int p_directoryName) throws SQLException, InstallModelException {
        // Blobs with the old STORAGE_STATE 5 or 7 are moved from V330_XYF_BLOBS
        // into the new XYF_BLOBS table with STORAGE_STATE 20.

        // this is done once to get a timestamp to use for all relevant blobs
        long l_now = System.currentTimeMillis();
        // The same Timestamp is also handed to createFilename, so every file written by this step
        // lands in the same date directory.
        Timestamp l_rightNow = new Timestamp(l_now);

        // This branch does no commit of its own. Both statements stay in the connection's open
        // transaction until a later commit.
        if (!p_wasESE) {
            // simply move the rows into a new table

            PreparedStatement l_stmt = null;
            try {
                // Each copied row gets state 20, the step's timestamp, storage location 0, a NULL
                // file name and temporary location -1. DIGEST and DATA are copied unchanged.
                l_stmt = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                        + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "             STORAGE_STATE, STORAGE_DATE,"
                        + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                        + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                        + "             DIGEST, DATA)"
                        + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "         20, ?, 0, NULL, -1, NULL, DIGEST, DATA"
                        + "  FROM V330_XYF_BLOBS"
                        + "  WHERE STORAGE_STATE = 5 OR STORAGE_STATE = 7");
                l_stmt.setTimestamp(1, l_rightNow);
                l_stmt.executeUpdate();
                l_stmt.close();
                // The delete uses the same state filter as the insert, so each blob ends up in
                // exactly one of the two tables once both statements have run.
                l_stmt = p_filesConnection
                        .prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 5 OR STORAGE_STATE = 7");
                l_stmt.execute();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } else {
            // set up local variables
            Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            PreparedStatement l_stmt2 = null;
            PreparedStatement l_stmt3 = null;

            try {
                // The size is fetched together with the ID because writeFile needs it to know how
                // many bytes to stream. The GMT calendar above is reused for every blob.
                l_stmt = p_filesConnection.prepareStatement("SELECT BLOB_ID, "
                        + "BLOB_SIZE FROM V330_XYF_BLOBS "
                        + "WHERE STORAGE_STATE = 5 OR STORAGE_STATE = 7");

                // The per-blob insert sets state 20, the step timestamp, the storage location ID,
                // the generated file name and temporary location 0, copying all other columns from
                // the old row with that ID.
                l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                        + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "             STORAGE_STATE, STORAGE_DATE,"
                        + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                        + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                        + "             DIGEST, DATA)"
                        + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "         20, ?, ?, ?, 0, NULL, DIGEST, DATA"
                        + "  FROM V330_XYF_BLOBS" + "  WHERE BLOB_ID = ?");

                l_stmt3 = p_filesConnection
                        .prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");

                String l_fileName;
                l_rset = l_stmt.executeQuery();

                // The order within each pass matters. writeFile has already flushed and synced the
                // file before the row naming it is inserted, and the insert, the delete and the
                // commit then happen together, so a committed new row always has its file on disk.
                while (l_rset.next()) {
                    int l_blobID = l_rset.getInt(1);
                    long l_blobSize = l_rset.getLong(2);
                    // For example, blob 42 in docstore docs with directory number 7 yields
                    // /year/year-month/year-month-day/7/42.docs. This name is then appended to the
                    // storage location to form the path.
                    l_fileName = createFilename(l_blobID, p_docStoreName, l_rightNow,
                            l_gmtCal, p_directoryName);

                    // write file to appropriate external location
                    writeFile(p_storageLocation, l_fileName, l_blobID, l_blobSize,
                            p_filesConnection);

                    // insert into new table in order to deduct the space immediately
                    // and to reduce the disk usage lifetime of the blob data
                    l_stmt2.setTimestamp(1, l_rightNow);
                    l_stmt2.setInt(2, p_storageLocationID);
                    l_stmt2.setString(3, l_fileName);
                    l_stmt2.setInt(4, l_blobID);
                    // The storage location ID comes from V330_XY_FILE_SYSTEMS.EXTERNAL_STORAGE_ID,
                    // as cached by populateStorageLocationInformation.
                    l_stmt2.executeUpdate();

                    // delete data in blobs table
                    l_stmt3.setInt(1, l_blobID);
                    l_stmt3.execute();

                    // we want this transaction to commit immediately to reduce lifetime
                    // of blob data
                    p_filesConnection.commit();
                } // while

            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt3 != null) {
                    l_stmt3.close();
                }
                if (l_stmt2 != null) {
                    l_stmt2.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } // else
    } // method

    /**
     * Moves the old state 10 blobs. Without external storage they go into state 60 with location
     * 0, in ID ranges of MOVE_SIZE. With external storage each blob is written to a file and
     * stored in state 40, one commit per blob, like the external branch of step130.
     */
    protected void step140(Connection p_filesConnection, boolean p_wasESE,
            int p_storageLocationID, String p_storageLocation, String p_docStoreName,
            int p_directoryName) throws SQLException, InstallModelException {
        // Blobs with the old STORAGE_STATE 10 are moved from V330_XYF_BLOBS
        // into the new XYF_BLOBS table.
        // Without external storage the conversion is done in batches of 2000
        // (all of the blobs with IDs between certain numbers).

        // this is done once to get a timestamp to use for all relevant blobs
        long l_now = System.currentTimeMillis();
        Timestamp l_rightNow = new Timestamp(l_now);

        if (!p_wasESE) {
            // loop thru blob IDs and rewrite blobs

            PreparedStatement l_stmt = null;
            PreparedStatement l_stmt2 = null;
            PreparedStatement l_stmt3 = null;

            ResultSet l_rset = null;

            try {
                // Finds the smallest state 10 ID above the previous batch's upper bound. This is
                // how the loop skips gaps in the ID sequence.
                l_stmt = p_filesConnection.prepareStatement("SELECT MIN(BLOB_ID) "
                        + "FROM V330_XYF_BLOBS WHERE " + "BLOB_ID > ? "
                        + "AND STORAGE_STATE = 10");
                l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                        + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "             STORAGE_STATE, STORAGE_DATE,"
                        + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                        + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                        + "             DIGEST, DATA)"
                        + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "         60, ?, 0, NULL, -1, NULL, DIGEST, DATA"
                        + "  FROM V330_XYF_BLOBS"
                        + "  WHERE STORAGE_STATE = 10" + "  AND BLOB_ID > ? "
                        + "AND BLOB_ID <= ?");
                l_stmt3 = p_filesConnection
                        .prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 10 AND "
                                + "BLOB_ID > ? " + "AND BLOB_ID <= ?");
                // Worked example with MOVE_SIZE 2000 and state 10 IDs 5 to 4500. The first MIN is
                // 5, giving the range (4, 2004]. The next MIN above 2004 is, say, 2010, giving
                // (2009, 4009]. Then comes (4010, 6010], and then MIN returns NULL.
                int l_minID = 0;
                boolean l_moreRows = true;
                while (l_moreRows) {
                    l_stmt.setInt(1, l_minID);
                    l_rset = l_stmt.executeQuery();
                    // MIN over no matching rows still returns one row holding NULL, and getInt
                    // reads NULL as 0. A lower bound of -1 is therefore the normal way out of the
                    // loop, and the else branch covers a query that returns no row at all.
                    if (l_rset.next()) {
                        l_minID = l_rset.getInt(1) - 1;
                        if (l_minID == -1) {
                            break;
                        }
                        l_stmt2.setTimestamp(1, l_rightNow);
                        // The lower bound is the first ID minus one because the ranges are
                        // exclusive below. This means the first ID itself is included in the
                        // batch.
                        l_stmt2.setInt(2, l_minID);
                        l_minID = l_minID + MOVE_SIZE;
                        l_stmt2.setInt(3, l_minID);
                        l_stmt2.executeUpdate();
                        // The delete is given the same bounds as the insert, recovered by
                        // subtracting MOVE_SIZE from the advanced upper bound.
                        l_stmt3.setInt(1, l_minID - MOVE_SIZE);
                        l_stmt3.setInt(2, l_minID);
                        l_stmt3.execute();
                        // The rows moved are deleted in the same transaction. A rerun after a
                        // failure therefore starts again from ID 0 and only finds the rows not yet
                        // moved.
                        p_filesConnection.commit();
                    } else {
                        l_moreRows = false;
                    }
                    // The result set is closed each round because the same query is executed again
                    // with the new lower bound.
                    l_rset.close();
                    l_rset = null;
                }
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
                if (l_stmt2 != null) {
                    l_stmt2.close();
                }
                if (l_stmt3 != null) {
                    l_stmt3.close();
                }
            }
        } else {
            // set up local variables
            Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            PreparedStatement l_stmt2 = null;
            PreparedStatement l_stmt3 = null;

            try {
                // This external branch mirrors that of step130, except that rows are stored in
                // state 40 instead of 20.
                l_stmt = p_filesConnection.prepareStatement("SELECT BLOB_ID, "
                        + "BLOB_SIZE FROM V330_XYF_BLOBS " + "WHERE STORAGE_STATE = 10");

                l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                        + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "             STORAGE_STATE, STORAGE_DATE,"
                        + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                        + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                        + "             DIGEST, DATA)"
                        + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                        + "         40, ?, ?, ?, 0, NULL, DIGEST, DATA"
                        + "  FROM V330_XYF_BLOBS" + "  WHERE BLOB_ID = ?");

                l_stmt3 = p_filesConnection
                        .prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");

                String l_fileName;
                l_rset = l_stmt.executeQuery();

                while (l_rset.next()) {
                    int l_blobID = l_rset.getInt(1);
                    long l_blobSize = l_rset.getLong(2);
                    // The file name comes from the step's single timestamp, so all state 10 blobs
                    // written here share one date directory and one directory number.
                    l_fileName = createFilename(l_blobID, p_docStoreName, l_rightNow,
                            l_gmtCal, p_directoryName);

                    // write file to appropiate external location
                    writeFile(p_storageLocation, l_fileName, l_blobID, l_blobSize,
                            p_filesConnection);

                    // insert into new table in order to deduct the space immediately
                    // and to reduce the disk usage lifetime of the blob data
                    l_stmt2.setTimestamp(1, l_rightNow);
                    l_stmt2.setInt(2, p_storageLocationID);
                    l_stmt2.setString(3, l_fileName);
                    l_stmt2.setInt(4, l_blobID);
                    // The row is inserted only after writeFile has returned, so a failure while
                    // writing leaves the blob in V330_XYF_BLOBS for a later run.
                    l_stmt2.executeUpdate();

                    // delete data in blobs table
                    l_stmt3.setInt(1, l_blobID);
                    l_stmt3.execute();

                    // we want this transaction to commit immediately to reduce lifetime
                    // of blob data
                    p_filesConnection.commit();
                } // while
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt3 != null) {
                    l_stmt3.close();
                }
                if (l_stmt2 != null) {
                    l_stmt2.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        } // else
    } // method

    /**
     * Called only when external storage was enabled. Every old state 20 blob is written to a file
     * and stored in state 40 with its location ID and file name, one commit per blob.
     */
    protected void step150(Connection p_filesConnection, int p_storageLocationID,
            String p_storageLocation, String p_docStoreName, int p_directoryName)
            throws SQLException, InstallModelException {
        // Blobs with the old STORAGE_STATE 20 are written to external storage and
        // moved from V330_XYF_BLOBS into the new XYF_BLOBS table with STORAGE_STATE 40.

        // this is done once to get a timestamp to use for all relevant blobs
        long l_now = System.currentTimeMillis();
        Timestamp l_rightNow = new Timestamp(l_now);

        // set up local variables
        Calendar l_gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_stmt3 = null;

        try {
            // Selects all old state 20 blobs in one query and then processes them one at a time in
            // the loop below.
            l_stmt = p_filesConnection.prepareStatement("SELECT BLOB_ID, BLOB_SIZE "
                    + "FROM V330_XYF_BLOBS " + "WHERE STORAGE_STATE = 20");

            l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                    + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                    + "             STORAGE_STATE, STORAGE_DATE,"
                    + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                    + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                    + "             DIGEST, DATA)"
                    + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                    + "         40, ?, ?, ?, 0, NULL, DIGEST, DATA"
                    + "  FROM V330_XYF_BLOBS" + "  WHERE BLOB_ID = ?");

            l_stmt3 = p_filesConnection
                    .prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE BLOB_ID = ?");

            String l_fileName;
            l_rset = l_stmt.executeQuery();

            while (l_rset.next()) {
                int l_blobID = l_rset.getInt(1);
                long l_blobSize = l_rset.getLong(2);
                l_fileName = createFilename(l_blobID, p_docStoreName, l_rightNow,
                        l_gmtCal, p_directoryName);

                // write file to appropiate external location
                writeFile(p_storageLocation, l_fileName, l_blobID, l_blobSize,
                        p_filesConnection);

                // insert into new table in order to deduct the space immediately
                // and to reduce the disk usage lifetime of the blob data
                l_stmt2.setTimestamp(1, l_rightNow);
                l_stmt2.setInt(2, p_storageLocationID);
                l_stmt2.setString(3, l_fileName);
                l_stmt2.setInt(4, l_blobID);
                // New state 40 rows carry the location ID and the relative file name. DATA is
                // still copied from the old row.
                l_stmt2.executeUpdate();

                // delete data in blobs table
                l_stmt3.setInt(1, l_blobID);
                l_stmt3.execute();

                // we want this transaction to commit immediately to reduce lifetime
                // of blob data
                p_filesConnection.commit();
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt3 != null) {
                l_stmt3.close();
            }
            if (l_stmt2 != null) {
                l_stmt2.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    } // method

    /**
     * Called only when external storage was enabled. The rows keep their storage date, location ID
     * and file name, because those blobs already have a storage location and file name recorded in
     * the old table.
     */
    protected void step160(Connection p_filesConnection) throws SQLException {
        // STORAGE_STATE 30 simply renamed to 40
        // STORAGE_STATE 40 simply moved to the new table
        // they are combined here to make it one step in the upgrade

        // simply move the rows into a new table

        PreparedStatement l_stmt = null;
        try {
            // The old column STORAGE_LOCATION_ID feeds the new STORAGE_LOCATION column, and the
            // temporary storage columns are set to 0 and NULL.
            l_stmt = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                    + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                    + "             STORAGE_STATE, STORAGE_DATE,"
                    + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                    + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                    + "             DIGEST, DATA)"
                    + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                    + "         40, STORAGE_DATE, STORAGE_LOCATION_ID, STORAGE_FILENAME,"
                    + "         0, NULL, DIGEST, DATA"
                    + "  FROM V330_XYF_BLOBS"
                    + "  WHERE STORAGE_STATE = 30 OR STORAGE_STATE = 40");
            l_stmt.executeUpdate();
            l_stmt.close();
            l_stmt = p_filesConnection
                    .prepareStatement("DELETE FROM V330_XYF_BLOBS WHERE STORAGE_STATE = 30 OR STORAGE_STATE = 40");
            l_stmt.execute();
        } finally {
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    } // method

    /**
     * Called only when external storage was enabled. Old state 50 and 60 rows are copied into
     * state 60, keeping their storage date, location ID and file name, using the same
     * MIN-and-range loop as step140.
     */
    protected void step170(Connection p_filesConnection) throws SQLException {
        // STORAGE_STATE_OLD 50 simply renamed to 60
        // STORAGE_STATE_OLD 60 simply moved to the new table
        // They are combined here to make it one step in the upgrade.

        PreparedStatement l_stmt = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_stmt3 = null;

        ResultSet l_rset = null;

        try {
            l_stmt = p_filesConnection.prepareStatement("SELECT MIN(BLOB_ID) "
                    + "FROM V330_XYF_BLOBS WHERE " + "BLOB_ID > ? "
                    + "AND STORAGE_STATE = 50 OR STORAGE_STATE = 60");
            // Unlike step140's insert, this one has no timestamp placeholder. Parameters 1 and 2
            // are the lower and upper ID bounds.
            l_stmt2 = p_filesConnection.prepareStatement("INSERT INTO XYF_BLOBS "
                    + "(BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                    + "             STORAGE_STATE, STORAGE_DATE,"
                    + "             STORAGE_LOCATION, STORAGE_FILENAME,"
                    + "             TEMPORARY_STORAGE_LOCATION, TEMPORARY_STORAGE_FILENAME,"
                    + "             DIGEST, DATA)"
                    + "  SELECT BLOB_ID, REF_COUNT, BLOB_SIZE, BLOB_STATE,"
                    + "         60, STORAGE_DATE, STORAGE_LOCATION_ID, STORAGE_FILENAME,"
                    + "         0, NULL, DIGEST, DATA"
                    + "  FROM V330_XYF_BLOBS"
                    + "  WHERE STORAGE_STATE = 50 OR STORAGE_STATE = 60"
                    + "  AND BLOB_ID > ? AND BLOB_ID <= ?");
            l_stmt3 = p_filesConnection.prepareStatement("DELETE FROM V330_XYF_BLOBS "
                    + " WHERE STORAGE_STATE = 50 OR STORAGE_STATE = 60 "
                    + " AND BLOB_ID > ? AND BLOB_ID <= ?");
            int l_minID = 0;
            boolean l_moreRows = true;
            while (l_moreRows) {
                l_stmt.setInt(1, l_minID);
                l_rset = l_stmt.executeQuery();

                if (l_rset.next()) {
                    // The same end test as step140: MIN returning NULL reads as 0, and 0 minus 1
                    // ends the loop.
                    l_minID = l_rset.getInt(1) - 1;
                    if (l_minID == -1) {
                        break;
                    }
                    l_stmt2.setInt(1, l_minID);
                    l_minID = l_minID + MOVE_SIZE;
                    l_stmt2.setInt(2, l_minID);
                    l_stmt2.executeUpdate();
                    l_stmt3.setInt(1, l_minID - MOVE_SIZE);
                    l_stmt3.setInt(2, l_minID);
                    l_stmt3.execute();
                    // Each range is committed on its own, so a rerun only meets the rows still
                    // present in the old table.
                    p_filesConnection.commit();
                } else {
                    l_moreRows = false;
                }
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt3 != null) {
                l_stmt3.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
            if (l_stmt2 != null) {
                l_stmt2.close();
            }
        }
    } // method

    protected void step180(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException, NoValueException {
        // The index is built on the fully loaded table. Its name is free because step80 renamed
        // the old index.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_BLOBS.XYF_BLOBS_U1, XYF_BLOBS.getInstance(), 4, 1, 0));
    }

    protected void step190(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException, NoValueException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_BLOBS.XYF_BLOBS_N1, XYF_BLOBS.getInstance(), 4, 1, 0));
    }

    protected void step200(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException, NoValueException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_BLOBS.XYF_BLOBS_N2, XYF_BLOBS.getInstance(), 4, 1, 0));
    }

    protected void step210(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_BLOBS.XYF_BLOBS_N3, XYF_BLOBS.getInstance(), 4, 1, 0));
    }

    // XYF_FILES
    protected void step220(Statement p_regStmt) throws SQLException {
        // add nullable column HAS_SUBSCRIPTIONS
        p_regStmt.execute("alter table xyf_files  add has_subscriptions text ");
    }

    /**
     * Set has_subscriptions to "N" for all rows of xyf_files
     *
     * @param p_dbcon jdbc connection
     * @param p_regStmt jdbc statement for registered statements
     * @throws SQLException
     */
    protected void step230(Connection p_dbcon, Statement p_regStmt)
            throws SQLException {
        // we're going to process 2000 rows each time, if possible
        String l_sql1 = "select min(file_id) from xyf_files "
                + "where file_id > ? ";
        // Only updates, never deletes. The loop still advances because the MIN query always looks
        // above the last range's upper bound. For example, IDs 1 to 2500 give the ranges (0, 2000]
        // and (2000, 4000], and then MIN returns NULL.
        String l_sql2 = "update xyf_files set has_subscriptions = 'N' "
                + "where file_id > ? " + "and file_id <= ? ";
        PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
        PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);

        int l_minID = 0;
        boolean l_moreRows = true;
        ResultSet l_rset = null;
        try {
            while (l_moreRows) {
                l_stmt1.setInt(1, l_minID);
                l_rset = l_stmt1.executeQuery();
                if (l_rset.next()) {
                    l_minID = l_rset.getInt(1) - 1;
                    if (l_minID == -1) {
                        break;
                    }
                    l_stmt2.setInt(1, l_minID);
                    l_minID = l_minID + MOVE_SIZE;
                    l_stmt2.setInt(2, l_minID);
                    l_stmt2.executeUpdate();
                    // Each range is committed. A rerun simply sets the same value again, starting
                    // from ID 0.
                    p_dbcon.commit();
                } else {
                    l_moreRows = false;
                }
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt2 != null) {
                l_stmt2.close();
            }
            if (l_stmt1 != null) {
                l_stmt1.close();
            }
        }
    }

    // XYF_SIZE_OFFSET
    protected void step240(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        // A new, empty table. Its two indexes are dropped and recreated in steps 480 to 510.
        p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_SIZE_OFFSET
                .getInstance(), 4, 1, 0));
    }

    // XYF_URLS
    protected void step250(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
            throws SQLException {
        // rename XYF_URLS to V330_XYF_URLS
        p_regStmt.execute("alter table xyf_urls rename to v330_xyf_urls");
    }

    /**
     * The lowercase SQL here names the same objects as the uppercase names elsewhere, because
     * unquoted identifiers ignore case. The rename frees xyf_urls_u1 for step300.
     */
    protected void step260(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
            throws SQLException {
        // rename XYF_URLS_U1 to V330_XYF_URLS_U1
        p_regStmt.execute("alter table xyf_urls_u1 rename to v330_xyf_urls_u1");
    }

    protected void step270(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
            throws SQLException {
        // rename XYF_URLS_U2 to V330_XYF_URLS_U2
        p_regStmt.execute("alter table xyf_urls_u2 rename to v330_xyf_urls_u2");
    }

    protected void step280(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
            throws SQLException {
        // rename XYF_URLS_N1 to V330_XYF_URLS_N1
        p_regStmt.execute("alter table xyf_urls_n1 rename to v330_xyf_urls_n1");
    }

    protected void step290(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, TableHandler p_tableHandler,
            Connection p_bridelinDBCon) throws SQLException {
        // The new XYF_URLS includes the path_id column, which step330 fills from file_id.
        p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_URLS.getInstance(), 4, 1,
                0));
    }

    protected void step300(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, TableHandler p_tableHandler,
            Connection p_bridelinDBCon) throws SQLException {
        // This index is built before step330 copies the rows in, unlike the blob table, whose
        // indexes follow its data.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_U1,
                XYF_URLS.getInstance(), 4, 1, 0));
    }

    protected void step310(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, TableHandler p_tableHandler,
            Connection p_bridelinDBCon) throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_U2,
                XYF_URLS.getInstance(), 4, 1, 0));
    }

    protected void step320(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, TableHandler p_tableHandler,
            Connection p_bridelinDBCon) throws SQLException {
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(XYF_URLS.XYF_URLS_N1,
                XYF_URLS.getInstance(), 4, 1, 0));
    }

    /**
     * Copy data from V330_XYF_URLS to XYF_URLS
     *
     * @param p_dbcon Connection to the files DB
     * @param p_pstmt JDBC PreparedStatement
     * @param p_regStmt JDBC Statement
     * @param p_rset JDBC ResultSet
     * @param p_bridelinDBCon Connection to the BRIDELIN DB
     * @throws SQLException
     */
    protected void step330(Connection p_dbcon, PreparedStatement p_pstmt,
            Statement p_regStmt, ResultSet p_rset, Connection p_bridelinDBCon)
            throws SQLException {
        // copy path_id from file_id

        // we're going to process 2000 rows each time, if possible
        String l_sql1 = "select min(file_id) from v330_xyf_urls " + "where file_id > ? ";
        // path_id is simply set to file_id. For example, the row for file 17 gets path 17, which
        // is why step460 can base the URL sequence on max(path_id).
        String l_sql2 = "insert into xyf_urls "
                + "(full_path, virtual_server, file_id, file_name, parent_id, path_id) "
                + "select full_path, virtual_server, file_id, file_name, parent_id, file_id "
                + "from v330_xyf_urls " + "where file_id > ? "
                + "and file_id <= ? ";
        String l_sql3 = "delete from v330_xyf_urls " + "where file_id > ? "
                + "and file_id <= ? ";
        PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
        PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);
        PreparedStatement l_stmt3 = p_dbcon.prepareStatement(l_sql3);

        int l_minID = 0;
        boolean l_moreRows = true;
        ResultSet l_rset = null;
        try {
            while (l_moreRows) {
                l_stmt1.setInt(1, l_minID);
                l_rset = l_stmt1.executeQuery();
                if (l_rset.next()) {
                    // This uses the same MIN-and-range loop as step140. The insert and the delete
                    // share the range, and each batch is committed, so a rerun sees only unmoved
                    // rows.
                    l_minID = l_rset.getInt(1) - 1;
                    if (l_minID == -1) {
                        break;
                    }
                    l_stmt2.setInt(1, l_minID);
                    l_minID = l_minID + MOVE_SIZE;
                    l_stmt2.setInt(2, l_minID);
                    l_stmt2.executeUpdate();
                    l_stmt3.setInt(1, l_minID - MOVE_SIZE);
                    l_stmt3.setInt(2, l_minID);
                    l_stmt3.execute();
                    p_dbcon.commit();
                } else {
                    l_moreRows = false;
                }
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt3 != null) {
                l_stmt3.close();
            }
            if (l_stmt2 != null) {
                l_stmt2.close();
            }
            if (l_stmt1 != null) {
                l_stmt1.close();
            }
        }
    }

    // XYF_FILE_PROPERTIES

    /**
     * Step 340 - rename XYF_FILE_PROPERTIES
     *
     * @param p_regStmt
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step340(Statement p_regStmt, Connection p_dbcon,
            PreparedStatement p_pstmt) throws SQLException {
        // Frees the name XYF_FILE_PROPERTIES for step380.
        p_regStmt
                .execute("ALTER TABLE XYF_FILE_PROPERTIES RENAME TO V330_XYF_FILE_PROPERTIES");
    }

    /**
     * Step 350 - rename XYF_FILE_PROPERTIES indices.
     *
     * @param p_regStmt
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step350(Statement p_regStmt, Connection p_dbcon,
            PreparedStatement p_pstmt) throws SQLException {
        // rename XYF_FILE_PROPERTIES_U1 to V330_XYF_FILE_PROPERTIES_U1
        p_regStmt
                .execute("ALTER TABLE XYF_FILE_PROPERTIES_U1 RENAME TO V330_XYF_FILE_PROPERTIES_U1");
    }

    /**
     * Step 360 - rename XYF_PROPERTY_NAMESPACES
     *
     * @param p_regStmt
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step360(Statement p_regStmt, Connection p_dbcon,
            PreparedStatement p_pstmt) throws SQLException {
        // Frees the name XYF_PROPERTY_NAMESPACES for step390.
        p_regStmt
                .execute("ALTER TABLE XYF_PROPERTY_NAMESPACES RENAME TO V330_XYF_PROPERTY_NAMESPACES");
    }

    /**
     * Step 370 - rename XYF_PROPERTY_NAMESPACES indices
     *
     * @param p_regStmt
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step370(Statement p_regStmt, Connection p_dbcon,
            PreparedStatement p_pstmt) throws SQLException {
        // rename XYF_PROPERTY_NAMESPACES_U1 to V330_XF_PN_U1 to avoid index name greater than 30 character error
        p_regStmt
                .execute("ALTER TABLE XYF_PROPERTY_NAMESPACES_U1 RENAME TO V330_XF_PN_U1");
    }

    /**
     * Step 380 - Create XYF_FILE_PROPERTIES
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step380(Statement p_regStmt, TableHandler p_tableHandler,
            Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
        // Must run after step340 so that its name is free. step410 fills it.
        p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_FILE_PROPERTIES
                .getInstance(), 4, 1, 0));
    }

    /**
     * Step 390 - Create XYF_PROPERTY_NAMESPACES
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step390(Statement p_regStmt, TableHandler p_tableHandler,
            Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
        // Must run after step360. step400 fills it.
        p_regStmt.execute(p_tableHandler.getCreateStatement(XYF_PROPERTY_NAMESPACES
                .getInstance(), 4, 1, 0));
    }

    /**
     * Step 400 - Copy data to XYF_PROPERTY_NAMESPACES
     *
     * @param p_regStmt
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step400(Statement p_regStmt, Connection p_dbcon,
            PreparedStatement p_pstmt) throws SQLException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            // Copies every namespace row in a single statement, with no batching, and does not
            // delete from the old table. The old rows stay in V330_XYF_PROPERTY_NAMESPACES.
            l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_PROPERTY_NAMESPACES "
                    + "(FILE_ID, PROPERTY_NAME,"
                    + "         PROPERTY_NAMESPACE_ID, NAMESPACE_ID)"
                    + "  SELECT FILE_ID, PROPERTY_NAME, PROPERTY_NAMESPACE_ID, NAMESPACE_ID"
                    + "  FROM V330_XYF_PROPERTY_NAMESPACES ");
            l_stmt.execute();
            // Committing here makes the copy permanent before setStep records the step.
            p_dbcon.commit();
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }

    /**
     * Step 410 - Copy property data to XYF_FILE_PROPERTIES.
     *
     * @param p_regStmt
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step410(Statement p_regStmt, Connection p_dbcon,
            PreparedStatement p_pstmt) throws SQLException {
        // loop through file id's 2000 at a time and copy into
        // xyf_file_properties

        String l_sql1 = "select min(file_id) from v330_xyf_file_properties "
                + "where file_id > ? ";
        // Copies every column listed, including version_id, is_value_xml and xml_lang. The rows
        // are moved by file ID range and deleted from the old table.
        String l_sql2 = "insert into xyf_file_properties ("
                + "file_id, version_id, property_name, property_namespace_id, "
                + "property_value, is_value_xml, xml_lang) "
                + "select file_id, version_id, property_name, property_namespace_id, "
                + "property_value, is_value_xml, xml_lang from v330_xyf_file_properties "
                + "where file_id > ? "
                + "and file_id <= ? ";
        String l_sql3 = "delete from v330_xyf_file_properties " + "where file_id > ? "
                + "and file_id <= ? ";

        PreparedStatement l_stmt1 = p_dbcon.prepareStatement(l_sql1);
        PreparedStatement l_stmt2 = p_dbcon.prepareStatement(l_sql2);
        PreparedStatement l_stmt3 = p_dbcon.prepareStatement(l_sql3);

        int l_minID = 0;
        boolean l_moreRows = true;
        ResultSet l_rset = null;
        try {
            while (l_moreRows) {
                l_stmt1.setInt(1, l_minID);
                l_rset = l_stmt1.executeQuery();
                if (l_rset.next()) {
                    // This uses the same loop as step140. The ranges follow file IDs, so all
                    // property rows of one file move in the same batch.
                    l_minID = l_rset.getInt(1) - 1;
                    if (l_minID == -1) {
                        break;
                    }
                    l_stmt2.setInt(1, l_minID);
                    l_minID = l_minID + MOVE_SIZE;
                    l_stmt2.setInt(2, l_minID);
                    l_stmt2.executeUpdate();
                    l_stmt3.setInt(1, l_minID - MOVE_SIZE);
                    l_stmt3.setInt(2, l_minID);
                    l_stmt3.execute();
                    p_dbcon.commit();
                } else {
                    l_moreRows = false;
                }
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt3 != null) {
                l_stmt3.close();
            }
            if (l_stmt2 != null) {
                l_stmt2.close();
            }
            if (l_stmt1 != null) {
                l_stmt1.close();
            }
        }
    }

    /**
     * Step 420 add XYF_FILE_PROPS_U1
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step420(Statement p_regStmt, TableHandler p_tableHandler,
            Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
        // create index XYF_FILE_PROPS_U1
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_FILE_PROPERTIES.XYF_FILE_PROPS_U1, XYF_FILE_PROPERTIES.getInstance(),
                4, 1, 0));
    }

    /**
     * Step 430 - Index XYF_PROP_NSPACE_U1
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @param p_dbcon
     * @param p_pstmt
     * @throws SQLException
     */
    protected void step430(Statement p_regStmt, TableHandler p_tableHandler,
            Connection p_dbcon, PreparedStatement p_pstmt) throws SQLException {
        // Builds the unique index XYF_PROP_NSPACE_U1 on the table filled in step400. The new
        // XYF_PROPERTY_NAMESPACES must therefore already hold its rows.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_PROPERTY_NAMESPACES.XYF_PROP_NSPACE_U1,
                XYF_PROPERTY_NAMESPACES.getInstance(), 4, 1, 0));
    }

    /**
     * <i>Step 440</i> - drop the old xyf_permissions package bodies.
     *
     * @param p_regStmt
     * @param p_dbInfo
     * @throws SQLException
     * @throws NoValueException
     */
    protected void step440(Statement p_regStmt, DocstoreInfo p_dbInfo)
            throws SQLException, NoValueException {
        // The installer behind the DatabaseInfoImpl must be a DocstoreInstaller.
        // getDropFilesPackageBodies returns a map whose XYF_PERMISSIONS entry is the SQL text
        // executed here.
        String l_sql = (String) ((DocstoreInstaller) ((DatabaseInfoImpl) p_dbInfo)
                .getInstaller()).getDropFilesPackageBodies().get("XYF_PERMISSIONS");
        p_regStmt.execute(l_sql);
    }

    /**
     * <i>Step 450</i> - create new xyf_permissions package specs and bodies.
     *
     * @param p_regStmt
     * @param p_dbInfo
     * @throws NoValueException
     * @throws SQLException
     */
    protected void step450(Statement p_regStmt, DocstoreInfo p_dbInfo)
            throws NoValueException, SQLException {
        // Reads from the companion map of create statements under the same XYF_PERMISSIONS key. It
        // must run after step440 has dropped the old bodies.
        String l_sql = (String) ((DocstoreInstaller) ((DatabaseInfoImpl) p_dbInfo)
                .getInstaller()).getCreateFilesPackageBodies().get("XYF_PERMISSIONS");
        p_regStmt.execute(l_sql);
    }

    /**
     * <i>Step 460</i> - Set xyf_urls transfer id to be greater than last assigned
     *
     * @param p_regStmt
     * @param p_bridelinDBCon
     * @throws SQLException
     */
    protected void step460(Statement p_regStmt, Connection p_bridelinDBCon)
            throws SQLException {
        // The sequence lives in the global schema, while the IDs come from the files schema. That
        // is why this step uses both connections.
        PreparedStatement l_bridelinStmt = p_bridelinDBCon
                .prepareStatement("update xy_sequences "
                        + "   set next_value = ? "
                        + " where sequence_name = 'xyf_urls' "
                        + "   and next_value < ? ");
        // Reads the highest path_id that step330 copied into the new table.
        ResultSet l_rset = p_regStmt.executeQuery("select max(path_id) from xyf_urls ");
        if (l_rset.next()) {
            // path_id was copied from the FILE_ID
            int l_nextID = l_rset.getInt(1);
            l_nextID++;
            // For example, with max(path_id) 500 the candidate is 501. A stored next_value of 300
            // is raised to 501, while 800 is left alone. An empty table reads as 0 and gives the
            // candidate 1.
            l_bridelinStmt.setInt(1, l_nextID);
            l_bridelinStmt.setInt(2, l_nextID);
            // The next_value < ? condition means the sequence is only ever raised, never lowered.
            l_bridelinStmt.executeUpdate();
            p_bridelinDBCon.commit();
        }
        l_rset.close();
        l_rset = null;
        l_bridelinStmt.close();
        l_bridelinStmt = null;
    }

    /**
     * <i>Step 470</i> - Create the XYF_URLS_U3 index on xyf_urls.
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @throws SQLException
     */
    protected void step470(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        // Built last, after the URL rows have been copied and the sequence has been set.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_URLS.XYF_URLS_U3, XYF_URLS.getInstance(), 4, 1, 0));
    }

    /**
     * <i>Step 480</i> - Drop the XYF_SIZE_OFFSET_N1 index
     *
     * @param p_regStmt
     * @param p_dbcon
     * @throws SQLException
     */
    protected void step480(Statement p_regStmt, Connection p_dbcon) throws SQLException {
        // drop index
        doProtectedDrop(p_regStmt, p_dbcon, "DROP INDEX XYF_SIZE_OFFSET_N1 ");
    }

    /**
     * Step 490 - Drop XYF_SIZE_OFFSET_N2
     *
     * @param p_regStmt
     * @param p_dbcon
     * @throws SQLException
     */
    protected void step490(Statement p_regStmt, Connection p_dbcon) throws SQLException {
        // Like step480, this always returns normally, so setStep records the key even when there
        // was nothing to drop.
        doProtectedDrop(p_regStmt, p_dbcon, "DROP INDEX XYF_SIZE_OFFSET_N2 ");
    }

    /**
     * Step 500 - Add index XYF_SIZE_OFFSET_N1
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @throws SQLException
     */
    protected void step500(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        // Recreated with the same definition source as every other index in this class, after
        // step480 removed the old one.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N1, XYF_SIZE_OFFSET.getInstance(), 4, 1,
                0));
    }

    /**
     * Step 510 - Add index XYF_SIZE_OFFSET_N2
     *
     * @param p_regStmt
     * @param p_tableHandler
     * @throws SQLException
     */
    protected void step510(Statement p_regStmt, TableHandler p_tableHandler)
            throws SQLException {
        // Uses the descriptor constant XYF_SIZE_OFFSET_N2$1 as it stands for the N2 index.
        p_regStmt.execute(p_tableHandler.getCreateIndexStatement(
                XYF_SIZE_OFFSET.XYF_SIZE_OFFSET_N2$1, XYF_SIZE_OFFSET.getInstance(), 4, 1,
                0));
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Utility methods for writing blob data to external storage
    // ///////////////////////////////////////////////////////////////////////////

    protected void writeFile(String p_storageLocation, String p_storageLocationFile,
            int p_blobID, long p_size, Connection p_fileDBCon)
            throws InstallModelException, SQLException {
        // build the target file path
        String l_fileName = new StringBuffer().append(p_storageLocation).append(
                p_storageLocationFile).toString();
        // The storage location and the relative name are joined as plain strings. The name from
        // createFilename starts with '/', so the location supplies no separator of its own.
        File l_file = new File(l_fileName);

        // The parent is the directory-number folder inside the day folder. It is the only folder
        // level that needs to exist before the file can be opened.
        File l_dateDir = new File(l_file.getParent());
        // if date directory does not exist, we need to make it.
        // this check may get hit more than once on almost any file system,
        // but checking to see if it exists is a fairly cheap operation.
        if (!l_dateDir.exists()) {
            // mkdirs creates every missing level at once: year, month, day and directory number.
            // If it returns false, the whole upgrade step fails.
            boolean l_didit = l_dateDir.mkdirs();
            if (!l_didit) {
                throw new InstallModelException("DocstoreUpgradeFrom330To40:1351",
                        "Failed to create directory: " + l_dateDir.getAbsolutePath());
            }
        }

        PreparedStatement l_stmtFull = null;
        PreparedStatement l_stmtFetch = null;
        PreparedStatement l_stmtClose = null;
        ResultSet l_rset = null;

        try {
            // Opening the stream truncates any file already at this path, so writing a blob a
            // second time replaces the earlier contents.
            FileOutputStream l_fileOut = new FileOutputStream(l_file);
            long l_currentPosition = 0;
            int l_return = 0;

            try {

                // A BINARY cursor returns column values in the server's binary form. LAST_BYTE
                // therefore arrives as raw integer bytes that bytesToInt must decode. The blob's
                // chunks are read ordered by LAST_BYTE, which is the offset just past each chunk's
                // end.
                String l_cursorSQL = "DECLARE XYF_BLOB_SELECT1 BINARY CURSOR FOR "
                        + "SELECT LAST_BYTE, DATA FROM XYF_BLOB_STORAGE "
                        + "WHERE BLOB_ID = ? AND "
                        + "LAST_BYTE >= ? AND LAST_BYTE < ? "
                        + "ORDER BY BLOB_ID, LAST_BYTE; ";
                // Each fetch pulls up to ten chunk rows, so a large blob is read in several round
                // trips while the cursor stays open.
                String l_fetchSQL = "FETCH FORWARD 10 FROM XYF_BLOB_SELECT1;";

                // The first execution declares the cursor and fetches the first rows in one
                // statement. Later rounds run only the FETCH.
                l_stmtFull = p_fileDBCon.prepareStatement(new StringBuffer().append(
                        l_cursorSQL).append(l_fetchSQL).toString());
                l_stmtFull.setInt(1, p_blobID);
                l_stmtFull.setInt(2, 0);
                // The LAST_BYTE range starts at 0 and ends below the blob size plus a fixed
                // margin, so the chunk that ends at the final byte falls within the range.
                l_stmtFull.setInt(3, (int) (p_size + 8000L + 100L));
                l_stmtFetch = p_fileDBCon.prepareStatement(l_fetchSQL);

                // the first time through, we use the sql built above to build
                // the cursor and retrieve the first set of records
                PreparedStatement l_stmt = l_stmtFull;
                int l_srcPosition = 0;
                // Counts the bytes still owed to the file. It starts at the blob size and reaches
                // 0 when the whole blob has been written.
                int l_dstRemaining = (int) p_size;
                do {
                    l_rset = l_stmt.executeQuery();
                    int l_rows = 0;
                    while (l_rset.next()) {
                        l_rows++;
                        byte[] l_binaryLastBytePos = l_rset.getBytes(1);
                        int l_lastBytePos = 0;
                        l_lastBytePos = bytesToInt(l_binaryLastBytePos, p_fileDBCon);

                        byte[] l_bytes = l_rset.getBytes(2);
                        // Gives the offset inside this chunk where writing resumes. For example,
                        // with 8000-byte chunks and a 10000-byte blob, the first row has LAST_BYTE
                        // 8000, so the source offset is 0 and the length is 8000. The second row
                        // has LAST_BYTE 10000 and 2000 bytes, so the offset is 8000 - (10000 -
                        // 2000) = 0 and the length is 2000.
                        l_srcPosition = (int) l_currentPosition
                                - (l_lastBytePos - l_bytes.length);
                        int l_length = l_lastBytePos - (int) l_currentPosition;
                        // Caps the copy at the bytes still owed, so a last chunk extending beyond
                        // the blob size is written only up to that size.
                        if (l_length > l_dstRemaining) {
                            l_length = l_dstRemaining;
                        }
                        l_fileOut.write(l_bytes, l_srcPosition, l_length);
                        l_currentPosition += l_length;
                        l_dstRemaining -= l_length;
                        l_return += l_length;
                        if (l_dstRemaining == 0) {
                            // Stops reading rows as soon as the blob is complete, even if the
                            // current fetch returned more.
                            break;
                        }
                    } // while rset.next
                    // The loop ends when the blob is complete or when a fetch returns no rows. The
                    // cursor is closed in both cases, so the next blob can declare a cursor with
                    // the same name.
                    if (l_dstRemaining == 0 || l_rows == 0) {
                        l_stmtClose = p_fileDBCon.prepareStatement("CLOSE XYF_BLOB_SELECT1 ");
                        l_stmtClose.execute();
                        break;
                    }

                    // From now on only FETCH runs. Re-running the declaring statement would try to
                    // declare the open cursor a second time.
                    l_stmt = l_stmtFetch;
                    l_rset.close();
                    l_rset = null;
                } while (true);

            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmtFull != null) {
                    l_stmtFull.close();
                }
                if (l_stmtFetch != null) {
                    l_stmtFetch.close();
                }
                if (l_stmtClose != null) {
                    l_stmtClose.close();
                }
            }

            // Flushing and syncing forces the bytes to disk before the caller inserts and commits
            // the row that names this file.
            l_fileOut.flush();
            try {
                l_fileOut.getFD().sync();
            } catch (SyncFailedException l_sfe) {
                // SyncFailedException is caught before the general IOException handler below, so a
                // failed sync is reported separately from open and write errors.
                throw new InstallModelException("DocstoreUpgradeFrom330To40:1435",
                        l_sfe);
            }
            l_fileOut.close();
        } catch (IOException l_ie) {
            // Any other IOException, whether from opening, writing or closing the file, is
            // reported together with the full path.
            throw new InstallModelException("DocstoreUpgradeFrom330To40:1439",
                    "Cannot write to file: " + l_fileName, l_ie);
        }
    }

    /**
     * Holds the database's byte order once it is known. It stays null until the first bytesToInt
     * call on this instance.
     */
    private Boolean m_littleEndian = null;

    /*
     * This is used to find out if the current database is little (Intel) or big-endian (Sparc).
     */
    private boolean getLittleEndian(Connection p_dbcon) throws SQLException {
        // Probes the byte order once per instance by fetching the integer 1 through a binary
        // cursor and decoding it as little-endian.
        if (m_littleEndian == null) {
            Statement l_stmt = null;
            ResultSet l_rset = null;
            try {
                l_stmt = p_dbcon.createStatement();
                l_rset = l_stmt
                        .executeQuery("DECLARE XYF_ENDIAN_TEST BINARY CURSOR FOR "
                                + "SELECT 1; " + "FETCH FROM XYF_ENDIAN_TEST; ");
                l_rset.next();
                byte[] l_bytes = l_rset.getBytes(1);

                int l_testValue = bytesToIntLE(l_bytes);
                // For example, the bytes 01 00 00 00 decode little-endian to 1, meaning
                // little-endian. The bytes 00 00 00 01 decode to 16777216, meaning big-endian.
                if (l_testValue == 1) {
                    m_littleEndian = Boolean.TRUE;
                } else {
                    m_littleEndian = Boolean.FALSE;
                }
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        }
        return m_littleEndian.booleanValue();
    }

    private int bytesToInt(byte[] p_bytes, Connection p_filesConnection)
            throws SQLException {
        // pick the conversion matching the database's byte order
        if (getLittleEndian(p_filesConnection)) {
            return bytesToIntLE(p_bytes);
        }
        return bytesToIntBE(p_bytes);
    }

    /**
     * convert an array of bytes to an integer. Assume the least significant byte comes first (little-endian)
     *
     * @param p_bytes the array to convert
     * @return the integer
     */
    private int bytesToIntLE(byte[] p_bytes) {
        int l_return = 0;
        // Walks from the last byte to the first, shifting each one in, so the first byte ends up
        // least significant. For example, 40 1F 00 00 gives 0x1F40 = 8000.
        for (int i = p_bytes.length - 1; i >= 0; i--) {
            l_return = l_return << 8;
            l_return = l_return | (p_bytes[i] & 0xFF);
        }
        return l_return;
    }

    /**
     * convert an array of bytes to an integer. Assume the most significant byte comes first (big-endian)
     *
     * @param p_bytes the array to convert
     * @return the integer
     */
    private int bytesToIntBE(byte[] p_bytes) {
        int l_return = 0;
        int l_length = p_bytes.length; // don't move into loop
        // Walks from the first byte, so the first byte ends up most significant. For example, 00
        // 00 1F 40 gives 8000. The mask keeps a byte such as 0xFF from sign-extending to -1 and
        // overwriting the bits already shifted in.
        for (int i = 0; i < l_length; i++) {
            l_return = l_return << 8;
            // need to convert to unsigned
            l_return = l_return | (p_bytes[i] & 0xFF);
        }
        return l_return;
    }

    /**
     * The width of each batch's ID range, not a row count. A range of 2000 IDs with gaps moves
     * fewer rows. It is shared by steps 140, 170, 230, 330 and 410.
     */
    protected static final int MOVE_SIZE = 2000;

    /*
     * This is used in createFilename to name the last directory for the external storage.
     * It is taken from the XY_SEQUENCES table.
     */
    private static Integer m_directoryListingNameInt = null;

    /**
     * Reserves one value from the xyf_external_storage_dirs sequence and caches it for the life of
     * the class. For example, a stored NEXT_VALUE of 7 is raised to 8, 8 is read back, and 7 is
     * kept as the directory number.
     */
    private static int getExternalStorageDirectoryVersion(Connection p_baseDBCon)
            throws SQLException {
        if (m_directoryListingNameInt == null) {
            // Let's refresh the last portion name sequence.
            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            try {
                l_stmt = p_baseDBCon
                        .prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = "
                                + "NEXT_VALUE + 1 "
                                + "WHERE SEQUENCE_NAME = 'xyf_external_storage_dirs' ");
                // The increment runs before the read, so the value kept has been claimed in the
                // sequence table. The commit further down publishes it.
                l_stmt.executeUpdate();
                l_stmt.close();
                l_stmt = null;

                l_stmt = p_baseDBCon
                        .prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES "
                                + "WHERE SEQUENCE_NAME = 'xyf_external_storage_dirs' ");
                l_rset = l_stmt.executeQuery();
                // There should always be a row here
                l_rset.next();
                // keep our own copy for the rest of the upgrade
                m_directoryListingNameInt = new Integer(l_rset.getInt(1) - 1);
                // Committing on the global schema connection makes the reserved number stick even
                // if the files schema later rolls back.
                p_baseDBCon.commit();
                return m_directoryListingNameInt.intValue();

            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            }
        }
        return m_directoryListingNameInt.intValue();
    }

    /**
     * Null until populateStorageLocationInformation first runs. After that it holds whether the
     * old file system row had external storage switched on.
     */
    private Boolean m_wasExternalStorageEnabled = null;

    private boolean wasExternalStorageEnabled(Connection p_bridelinConnection,
            String p_docStoreName) throws SQLException {
        // Each of the three getters loads all three fields at once when its own field is still
        // null.
        if (m_wasExternalStorageEnabled == null) {
            populateStorageLocationInformation(p_bridelinConnection, p_docStoreName);
        }

        return m_wasExternalStorageEnabled.booleanValue();
    }

    /**
     * Holds the EXTERNAL_STORAGE_ID of the old file system row, or -1 when that row was not found.
     */
    private Integer m_externalStorageID = null;

    private int getExternalStorageLocationID(Connection p_bridelinConnection,
            String p_docStoreName) throws SQLException {
        if (m_externalStorageID == null) {
            populateStorageLocationInformation(p_bridelinConnection, p_docStoreName);
        }

        return m_externalStorageID.intValue();
    }

    private String m_storageLocation = null;

    private String getCurrentStorageLocation(Connection p_bridelinConnection,
            String p_docStoreName) throws SQLException {
        if (m_storageLocation == null) {
            populateStorageLocationInformation(p_bridelinConnection, p_docStoreName);
        }

        return m_storageLocation;
    }

    /**
     * Joins the docstore's old file system row to its storage location. It fills the flag, the
     * location ID and the path for this operating system. When no row matches it sets false, -1
     * and an empty path, so steps 150 to 170 do no work.
     */
    private void populateStorageLocationInformation(Connection p_bridelinConnection,
            String p_docStoreName) throws SQLException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            l_stmt = p_bridelinConnection
                    .prepareStatement("SELECT VXFS.EXTERNAL_STORAGE_ENABLED, VXFS.EXTERNAL_STORAGE_ID, "
                            + "XSL.WINDOWS_STORAGE_LOCATION, XSL.UNIX_STORAGE_LOCATION "
                            + "FROM V330_XY_FILE_SYSTEMS VXFS, XY_STORAGE_LOCATIONS XSL "
                            + "WHERE VXFS.NAME = ? "
                            + "AND VXFS.EXTERNAL_STORAGE_ID = XSL.STORAGE_LOCATION_ID");

            l_stmt.setString(1, p_docStoreName);
            l_rset = l_stmt.executeQuery();

            if (l_rset.next()) {
                // Only the exact value Y counts as enabled. Any other text counts as disabled.
                m_wasExternalStorageEnabled = new Boolean(l_rset.getString(1).equals(
                        "Y"));
                m_externalStorageID = new Integer(l_rset.getInt(2));

                String l_windowsStorageLocation = l_rset.getString(3);
                String l_unixStorageLocation = l_rset.getString(4);

                // Any os.name containing "windows", in any case, selects the Windows path column.
                // Every other system gets the Unix path.
                if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
                    m_storageLocation = l_windowsStorageLocation;
                } else {
                    m_storageLocation = l_unixStorageLocation;
                }
            } else {
                m_wasExternalStorageEnabled = Boolean.FALSE;
                m_externalStorageID = new Integer(-1);
                m_storageLocation = "";
            }
        } finally {
            if (l_rset != null) {
                l_rset.close();
            }
            if (l_stmt != null) {
                l_stmt.close();
            }
        }
    }

    /*
     * Builds the external storage file name of a blob:
     * /year/year-month/year-month-day/directory/blobid.filesystem
     */
    private static String createFilename(int p_blobID, String p_fileSystem,
            Timestamp p_time, Calendar l_gmtCal, int l_finalDirectoryName) {
        StringBuffer l_return = new StringBuffer();
        // Sets the time on the caller's calendar, which is reused for every blob of a step.
        // Because the calendar is in GMT, the date directories follow the UTC date.
        l_gmtCal.setTime(p_time);

        String l_year = Integer.toString(l_gmtCal.get(Calendar.YEAR));

        // leading zeros on single digit months and days
        int l_monthInt = l_gmtCal.get(Calendar.MONTH) + 1; // zero-based month
        String l_month;
        // Pads single digits, so month 3 becomes 03 and day 7 becomes 07. This keeps the directory
        // names the same width.
        if (l_monthInt < 10) {
            l_month = new StringBuffer().append('0').append(Integer.toString(l_monthInt))
                    .toString();
        } else {
            l_month = Integer.toString(l_monthInt);
        }

        int l_dayInt = l_gmtCal.get(Calendar.DAY_OF_MONTH);
        String l_day;
        if (l_dayInt < 10) {
            l_day = new StringBuffer().append('0').append(Integer.toString(l_dayInt))
                    .toString();
        } else {
            l_day = Integer.toString(l_dayInt);
        }

        l_return.append('/');
        l_return.append(l_year);
        l_return.append('/');
        l_return.append(l_year);
        l_return.append('-');
        l_return.append(l_month);
        l_return.append('/');
        l_return.append(l_year);
        l_return.append('-');
        l_return.append(l_month);
        l_return.append('-');
        l_return.append(l_day);
        l_return.append('/');

        // The reserved directory number becomes the last folder level. The file is then named
        // after the blob ID, with the docstore name as its extension.
        l_return.append(l_finalDirectoryName);
        l_return.append('/');
        l_return.append(new StringBuffer().append(p_blobID).append(".").append(
                p_fileSystem).toString());
        return l_return.toString();
    }

    /**
     * Runs a DROP and treats any SQLException as the object being absent. It rolls the connection
     * back so the failed statement does not leave the open transaction in an error state for later
     * steps. A failed rollback is ignored too, so this method always returns normally.
     */
    protected void doProtectedDrop(Statement p_regStmt, Connection p_dbcon,
            String p_dropSql) {
        try {
            p_regStmt.execute(p_dropSql);
        } catch (SQLException l_sqe) {
            // if it's already gone, then that's cool
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {
                // we tried
            }
        }
    }

    /**
     * The restart table name that isStep and setStep use. step10 creates the same table, spelled
     * in lowercase.
     */
    protected static final String RESTART_TABLE = "V330_UPGRADE_RESTART";

    static {
        // Registers this class's version header with ClassVersionCache when the class is loaded.
        ClassVersionCache
                .addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DocstoreUpgradeFrom330To40.java,v 51.1 2005/11/15 01:02:35 devuser Exp $");
    }
}
