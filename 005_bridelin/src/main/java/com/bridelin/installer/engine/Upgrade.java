/*
 * Runs a versioned schema upgrade as an ordered list of steps on the primary database connection,
 * and records each finished step ID in a restart table so that a rerun after a failure resumes
 * where it stopped. Subclasses supply the steps, the restart table name and the target major and
 * minor version. upgrade() checks the step list, calls the pre hook, creates the restart table,
 * skips steps whose subversion the database already holds, then runs and records the rest. It
 * stamps the database version at the end of each subversion. The protected step helpers build DDL
 * and data-moving SQL through the database's TableHandler, and the batched helpers commit range by
 * range so that large tables move in pieces.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.UPGRADE_RESTART;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

/**
 * isCurrentVersionLessThan, setCurrentVersion and m_announcer are not declared here, so they come
 * from VersionChanger or above it.
 */
public abstract class Upgrade extends VersionChanger {

    static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/Upgrade.java,v 51.4 2006/11/13 20:19:41 builder Exp $");}

    //constructor
    public Upgrade(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    //abstract methods
    public abstract UpgradeStep[] getUpgradeSteps();

    /**
     * Names the table that isStep and setStep read and write and that createRestartTable creates,
     * so all restart bookkeeping for one upgrade lives in this one table.
     */
    public abstract String getRestartTableName();

    /**
     * The major and minor version feed the skip check in upgrade(), the version stamp, every
     * generated DDL statement and the step-ID prefix rule in sanityCheckUpgradeSteps.
     */
    public abstract int getUpgradeMajorVersion();

    public abstract int getUpgradeMinorVersion();

    //methods
    // returns whether or not the given step has been done
    public boolean isStep(String p_stepTable, String p_stepID, Connection p_dbcon) throws SQLException {
        // The table name is appended as text because JDBC cannot bind identifiers; only the step
        // ID is a bound parameter.
        String l_sql = (new StringBuffer()).append("SELECT STEP FROM ").append(p_stepTable).append(" WHERE STEP = ?").toString();
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_stepID);
            l_rset = l_stmt.executeQuery();
            // One matching row is enough to count the step as done. Duplicate rows for the same ID
            // change nothing here.
            if (l_rset.next()) {
                return true;
            } else {
                return false;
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

    // sets the given step ID
    public void setStep(String p_stepTable, String p_stepID, Connection p_dbcon, String p_stepType, String p_msgArg) throws SQLException {
        // Wraps the single message argument in a one-element array so both overloads share one
        // insert path.
        setStep(p_stepTable, p_stepID, p_dbcon, p_stepType, new String[]{p_msgArg});
    }

    public void setStep(String p_stepTable, String p_stepID, Connection p_dbcon, String p_stepType, String[] p_msgArgs) throws SQLException {
        String l_sql = (new StringBuffer()).append("INSERT INTO ").append(p_stepTable).append(" VALUES (?)").toString();
        PreparedStatement l_stmt = null;
        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_stepID);
            l_stmt.executeUpdate();
            // The commit covers everything pending on this connection, not just the insert. Work a
            // step left uncommitted on the same connection becomes durable together with its
            // restart record.
            p_dbcon.commit();
            // The announcement comes after the commit, so a step is reported only once its record
            // is stored.
            m_announcer.announceShowMessage(p_stepType, p_msgArgs, p_stepID);
        } finally {
            if (l_stmt != null)
                l_stmt.close();
        }
    }

    public String truncateTableName(String p_tableName, String p_verPrefix) {
        // Keeps the prefixed name within 30 characters. With prefix "V4_" (3 characters), a
        // 10-character name gives "V4_" plus the name. A 28-character name is not shorter than 27,
        // so its first 3 characters are dropped and the result is still 28 characters long.
        return new StringBuffer().append(p_verPrefix).append(p_tableName.length() < (30 - p_verPrefix.length()) ? p_tableName : p_tableName.substring(p_verPrefix.length())).toString();
    }

    public String truncateIndexName(String p_indexName, String p_verPrefix) {
        // Same rule as truncateTableName with an 18-character limit. With a 3-character prefix,
        // names of 15 characters or more lose as many leading characters as the prefix has.
        return new StringBuffer().append(p_verPrefix).append(p_indexName.length() < (18 - p_verPrefix.length()) ? p_indexName : p_indexName.substring(p_verPrefix.length())).toString();
    }

    // utility methods for upgrade steps
    // this method runs all upgrade steps that have not been done yet
    protected void upgrade(UpgradeContext p_upgradeContext) throws InstallModelException, InstallModelException, BridelinException {
        // Runs before any database work, so a duplicate or misnamed step ID stops the upgrade with
        // an IllegalStateException while nothing has been touched.
        sanityCheckUpgradeSteps();
        try {
            try {
                Connection l_dbcon = p_upgradeContext.getPrimaryDbConnection();
                String l_restartTable = getRestartTableName();

                int l_majorVersion = getUpgradeMajorVersion();
                int l_minorVersion = getUpgradeMinorVersion();

                // First make hook that lets upgrade steps do any necessary work
                preupgradehook(p_upgradeContext);

                // The restart table must exist before the step loop, because isStep queries it for
                // every step that is not a NullUpgradeStep.
                createRestartTable(p_upgradeContext);

                //get list of upgrade steps to get run
                UpgradeStep[] l_steps = getUpgradeSteps();

                //skip those steps that have already been run, both for this upgrade as well as for upgrades
                //that are older then the major and minor version for this upgrade

                int i = 0;
                //if the db has already been upgraded to this version or beyond, skip steps that are less then the subversion for thos upgade
                for (i = 0; i < l_steps.length; i++)
                    if (isCurrentVersionLessThan(l_majorVersion, l_minorVersion, l_steps[i].m_subVersion, l_dbcon, p_upgradeContext.getDatabaseInfo()))
                        break;

                // execute all the steps
                for (; i < l_steps.length; i++) {
                    // The first loop leaves i at the first step whose subversion the database has
                    // not yet reached, or at l_steps.length, in which case nothing runs. That scan
                    // assumes getUpgradeSteps returns steps in ascending subversion order. A
                    // NullUpgradeStep is never run or recorded, but it still takes part in the
                    // subversion boundary check below.
                    if (!(l_steps[i] instanceof NullUpgradeStep))
                        if (!isStep(l_restartTable, l_steps[i].m_stepID, l_dbcon)) {
                            try {
                                // Any exception from a step is wrapped by throwException with the
                                // step ID. Because setStep is not reached, the step stays
                                // unrecorded and runs again on the next attempt.
                                l_steps[i].step(p_upgradeContext);
                            } catch (Exception l_e) {
                                throwException(l_steps[i].m_stepID, l_e);
                            }
                            // Prepared statements opened by the step are closed before its record
                            // is written and committed.
                            p_upgradeContext.closePreparedStatements();
                            // The record is written only after the step returns normally, so a
                            // step must tolerate being rerun from its start after a crash.
                            setStep(l_restartTable, l_steps[i].m_stepID, l_dbcon, l_steps[i].m_stepMsg, l_steps[i].m_stepMsgArgs);
                        }

                    // For subversions [1, 1, 2] at i = 1, the next step's 2 is greater than 1, so
                    // version major.minor.1 is stored. At i = 2, the last index, major.minor.2 is
                    // stored.
                    if (isLastStepInSubVersion(l_steps, i)) {
                        // done, set the version
                        setCurrentVersion(l_majorVersion, l_minorVersion, l_steps[i].m_subVersion, l_dbcon);
                        // Commits the version stamp right away, so a later failure still leaves
                        // the database marked with the subversions already finished.
                        l_dbcon.commit();
                    }
                }

                // hook for anything that needs to be done after everything else is finished
                postupgradehook(p_upgradeContext);
            }
            finally {
                // The context is closed whether the steps succeed or throw. The postupgradehook is
                // skipped on failure.
                p_upgradeContext.close();
            }
        } catch (SQLException l_se) {
            // SQL errors from the bookkeeping itself, not from steps, are printed and rewrapped
            // with the target version in the message.
            l_se.printStackTrace();
            String l_error = "Error upgrading to " + getUpgradeMajorVersion() + "." + getUpgradeMinorVersion();
            throw new InstallModelException("UPGRADE", l_error, l_se);
        }
    }

    // hook for work that needs to be done before any steps are executed
    protected void preupgradehook(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException {
    }

    // hook for work that needs to be done after all steps are executed
    protected void postupgradehook(UpgradeContext p_upgradeContext) throws SQLException {
    }

    // creates the upgrade restart table if it isn't there yet
    protected void createRestartTable(UpgradeContext p_upgradeContext) throws InstallModelException, NoValueException {
        // Issues the CREATE statement on every run instead of checking for the table first. An
        // error because the table is already there is expected on reruns.
        Connection l_dbcon = p_upgradeContext.getPrimaryDbConnection();
        try {
            UPGRADE_RESTART l_table = new UPGRADE_RESTART(getRestartTableName());
            Statement l_regStmt = p_upgradeContext.getStatement();

            TableHandler l_tableHandler = ((DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo()).getTableHandler();
            l_tableHandler.getCreateStatement(l_table);

            // The SQL comes from the database-specific TableHandler, so column types and syntax
            // follow the connected database.
            l_regStmt.execute(l_tableHandler.getCreateStatement(l_table));

            l_dbcon.commit();
        } catch (SQLException l_se) {
            try {
                l_dbcon.rollback();
            } catch (SQLException l_se2) {
                // a failed rollback is taken to mean there was nothing to roll back
                // and the table was already there
                return;
            } finally {
                // The finally block runs whether the rollback succeeds or fails. An exception that
                // isSQLExceptionOKDuringCreateUpgradeRestartTable accepts lets the method end
                // quietly; any other is wrapped and thrown.
                if (!((DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo()).isSQLExceptionOKDuringCreateUpgradeRestartTable(l_se)) {
                    throw new InstallModelException("Upgrade:256", "CREATE_RESTART_TABLE_SQL_EXCEPTION", l_se);
                }
            }
        }
    }

    // protected methods for upgrade steps
    // step to create a table
    protected void stepCreateTable(UpgradeContext p_upgradeContext, SqlTable p_table, int p_subVersion) throws InstallModelException {
        // The table handler folds the upgrade's major and minor version and the given subversion
        // into the CREATE statement. SQL and missing-value errors are both wrapped with the table
        // name.
        DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
        try {
            TableHandler l_tableHandler = l_dbInfo.getTableHandler();
            String l_sql = l_tableHandler.getCreateStatement(p_table, getUpgradeMajorVersion(), getUpgradeMinorVersion(), p_subVersion);
            PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
            l_stmt.execute();
        } catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal create table: '" + p_table.getName()
                    + "'", l_sqle);
        } catch (NoValueException l_nve) {
            throw new InstallModelException("UPGRADE", "Illegal table: '" + p_table.getName()
                    + "'", l_nve);
        }
    }

    // step to create an index
    protected void stepCreateIndex(UpgradeContext p_upgradeContext, SqlTable p_table, Index p_index, int p_subVersion) throws InstallModelException {
        DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
        try {
            TableHandler l_tableHandler = l_dbInfo.getTableHandler();
            // Builds the CREATE INDEX statement for the given table and index the same way
            // stepCreateTable builds its table statement, and wraps errors with the table and
            // index names.
            String l_sql = l_tableHandler.getCreateIndexStatement(p_index, p_table, getUpgradeMajorVersion(), getUpgradeMinorVersion(), p_subVersion);
            PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
            l_stmt.execute();
        } catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal create index: '" + p_table + "." + p_index.getName()
                    + "'", l_sqle);
        } catch (NoValueException l_nve) {
            throw new InstallModelException("UPGRADE", "Illegal index: '" + p_table.getName() + " . " + p_index.getName() +
                    "'", l_nve);
        }
    }

    // step to create an reference key constraint
    protected void stepCreateConstraint(UpgradeContext p_upgradeContext, SqlTable p_table, ReferenceKeyConstraint p_constraint, int p_subVersion) throws InstallModelException {
        DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
        try {
            TableHandler l_tableHandler = l_dbInfo.getTableHandler();
            // Builds the foreign-key constraint statement through the table handler with the
            // upgrade's version numbers, and wraps errors with the table and constraint names.
            String l_sql = l_tableHandler.getCreateReferenceKeyConstraintStatement(p_constraint, p_table, getUpgradeMajorVersion(), getUpgradeMinorVersion(), p_subVersion);
            PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
            l_stmt.execute();
        } catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal create constraint: '" + p_table + "." + p_constraint.getName()
                    + "'", l_sqle);
        } catch (NoValueException l_nve) {
            throw new InstallModelException("UPGRADE", "Illegal constraint: '" + p_table.getName() + " . " + p_constraint.getName() +
                    "'", l_nve);
        }
    }

    // step to drop an index with the given sql statement
    protected void stepDropIndex(UpgradeContext p_context, String l_dropSql) throws InstallModelException {
        // Errors that the database info accepts for dropping indexes are swallowed and the
        // connection is rolled back, so dropping an absent index does not stop the upgrade. Any
        // other error is wrapped.
        Statement l_stmt = null;
        try {
            l_stmt = p_context.getStatement();
            l_stmt.execute(l_dropSql);
        }
        catch (SQLException l_sqe) {
            if (!((DatabaseInfoImpl) p_context.getDatabaseInfo()).isSQLExceptionOKDuringDropIndexes(l_sqe)) {
                throw new InstallModelException("Upgrade:318", l_sqe);
            }
            try {
                // The rollback clears the failed statement's effect on the connection before the
                // next step runs. A failed rollback is wrapped as its own error.
                l_stmt.getConnection().rollback();
            } catch (SQLException l_se) {
                throw new InstallModelException("Upgrade:326", l_se);
            }
        }
    }

    // step to drop an index given a table and an index
    protected void stepDropIndex(UpgradeContext p_context, SqlTable p_table, Index p_index) throws InstallModelException {
        // Lets the table handler build the DROP INDEX text and then goes through the string
        // overload, so it gets the same error tolerance.
        stepDropIndex(p_context, p_context.getTableHandler().getDropStatement(p_index, p_table));
    }


    // step to drop a table given a table
    protected void stepDropTable(UpgradeContext p_context, SqlTable p_table) throws SQLException, InstallModelException {
        Statement l_stmt = null;
        try {
            l_stmt = p_context.getStatement();
            l_stmt.execute(p_context.getTableHandler().getDropStatement(p_table));
        }
        catch (SQLException l_sqe) {
            // Mirrors stepDropIndex: errors accepted by isSQLExceptionOKDuringDropTables are
            // followed by a rollback, and all others are wrapped.
            if (!((DatabaseInfoImpl) p_context.getDatabaseInfo()).isSQLExceptionOKDuringDropTables(l_sqe)) {
                throw new InstallModelException("Upgrade:340", l_sqe);
            }
            try {
                l_stmt.getConnection().rollback();
            } catch (SQLException l_se) {
                throw new InstallModelException("Upgrade:348", l_se);
            }
        }
    }

    /**
     * Step to add column to a table
     *
     * @param p_upgradeContext - upgrade context
     * @param p_table          - the table to add to
     * @param p_column         - the column to be added
     * @param p_subVersion     - the subversion of the step
     * @throws SQLException
     * @throws NoValueException
     */
    protected void stepAddColumn(UpgradeContext p_upgradeContext, SqlTable p_table, Column p_column, int p_subVersion) throws SQLException, NoValueException {
        // Unlike the create helpers, this lets SQLException and NoValueException out unwrapped;
        // upgrade() then wraps them with the step ID through throwException.
        DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
        TableHandler l_tableHandler = l_dbInfo.getTableHandler();
        String l_sql = l_tableHandler.getAddColumnStatement(p_table, p_column, getUpgradeMajorVersion(), getUpgradeMinorVersion(), p_subVersion);
        PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
        l_stmt.execute();
    }

    protected void stepRenameIndex(UpgradeContext p_upgradeContext, SqlTable p_table, Index p_index, String p_versionPrefix) throws InstallModelException, SQLException, NoValueException {
        // A primary key is an Index here, but renaming one is refused outright, before any SQL is
        // built.
        if (p_index instanceof PrimaryKeyConstraint)
            throw new InstallModelException("Upgrade:414", "An exception occurred in rename Index step." +
                    " Primary Key should be dropped and not renamed.");
        DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
        TableHandler l_tableHandler = l_dbInfo.getTableHandler();
        String l_sql = l_tableHandler.getRenameIndexStatement(p_table, p_index, p_versionPrefix);

        // A null statement from the table handler means nothing is run for this database.
        if (l_sql != null) {
            PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);
            l_stmt.execute();
        }
    }

    protected void throwException(String p_stepID, Exception p_e) throws InstallModelException {
        // Always throws; its declared void return only lets callers use it inside catch blocks.
        throw new InstallModelException("Upgrade:255", "An exception occurred in step " + p_stepID, p_e);
    }

    /**
     * Renames a table using the version prefix, recording each rename statement as a sub step.
     *
     * @param p_upgradeContext
     * @param p_table
     * @param p_versionPrefix
     * @param p_stepID
     * @throws com.bridelin.storageServer.api.installer.InstallModelException
     *
     */
    protected void stepRenameTable(UpgradeContext p_upgradeContext, SqlTable p_table, String p_versionPrefix, String p_stepID) throws InstallModelException {
        try {
            DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
            TableHandler l_tableHandler = l_dbInfo.getTableHandler();

            // The truncated old name must already be registered for dropping, so the renamed copy
            // is cleaned up later. Otherwise the step fails before renaming anything.
            String l_truncatedTableName = InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix);
            if (!isTableInDropOldList(p_upgradeContext, l_truncatedTableName)) {
                throw new InstallModelException("DocstoreUpgradeFrom41To42:552", "The table " +
                        l_truncatedTableName + " isn't on the 'old tables to be dropped' list, but it should be.");
            }

            String[] l_sql = l_tableHandler.getRenameTableStatements(p_table, p_versionPrefix, p_upgradeContext.getPrimaryDbConnection());
            for (int i = 0; i < l_sql.length; i++) {
                // Each statement index gets its own restart check, so a rerun after a partial
                // rename resumes at the first unrecorded statement.
                if (isStep(getRestartTableName(), p_stepID + "_SUBSTEP_" + String.valueOf(i + 1), p_upgradeContext.getPrimaryDbConnection()))
                    continue;
                InstallerUtil.logln(l_sql[i]);
                p_upgradeContext.getStatement().execute(l_sql[i]);
                // Each rename statement is recorded as its own substep and committed right after
                // it runs. The substep ids run from 1, for example STEP_SUBSTEP_1. Substeps
                // already recorded are skipped on rerun.
                setStep(getRestartTableName(),
                        p_stepID + "_SUBSTEP_" + String.valueOf(i + 1),
                        p_upgradeContext.getPrimaryDbConnection(),
                        "RENAME_TABLE_STEP_SUBSTEP",
                        new String[]{p_table.getName(),
                                String.valueOf(i + 1)});
            }

        }
        catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_sqle);
        }
        catch (NoValueException l_nve) {
            throw new InstallModelException("UPGRADE", "Illegal rename table: '" + p_table.getName() + "'", l_nve);
        }
    }

    /**
     * Repopulates a table from its renamed old version, in batches over the batch key if one is given.
     *
     * @param p_upgradeContext
     * @param p_table
     * @param p_batchSize
     * @param p_batchKey
     * @throws com.bridelin.storageServer.api.installer.InstallModelException
     *
     */
    protected void stepRepopulateTable(UpgradeContext p_upgradeContext, SqlTable p_table, String p_versionPrefix, int p_subVersion, int p_batchSize, IntColumn p_batchKey) throws InstallModelException {
        try {
            ResultSet l_rset = null;
            try {
                DatabaseInfoImpl l_dbInfo = (DatabaseInfoImpl) p_upgradeContext.getDatabaseInfo();
                TableHandler l_tableHandler = l_dbInfo.getTableHandler();

                // Batching needs a non-null integer key, because rows are selected by ranges of
                // that key and a null key would fall outside every range.
                if (p_batchKey != null) {
                    if (p_batchKey.canBeNull())
                        throw new InstallModelException("UPGRADE", "Repopulating table can not be" +
                                " batched by a nullable column: '" + p_table.getName() + "." + p_batchKey.getName() + "'");

                    // delete data from table before it is repopulated to prevent pk constraint violation
                    StringBuffer l_deleteBuffer = new StringBuffer("DELETE FROM ");
                    // The target table is emptied and committed first, so a rerun of this step
                    // starts from an empty table and does not hit duplicate primary keys.
                    l_deleteBuffer.append(p_table.getName());
                    p_upgradeContext.getStatement().execute(l_deleteBuffer.toString());
                    p_upgradeContext.getPrimaryDbConnection().commit();

                    // determine the range of values
                    StringBuffer l_selectBuffer = new StringBuffer("SELECT MIN(");
                    l_selectBuffer.append(p_batchKey.getName());
                    l_selectBuffer.append("), MAX(");
                    l_selectBuffer.append(p_batchKey.getName());
                    l_selectBuffer.append("), COUNT(");
                    l_selectBuffer.append(p_batchKey.getName());
                    l_selectBuffer.append(") FROM ");
                    // The key range is read from the old, prefixed copy of the table, which is the
                    // source of the data.
                    l_selectBuffer.append(InstallerUtil.truncateTableName(p_table.getName(), p_versionPrefix));

                    l_rset = p_upgradeContext.getStatement().executeQuery(l_selectBuffer.toString());
                    int l_min = 0;
                    int l_max = 0;
                    int l_total = 0;
                    if (l_rset.next()) {
                        l_min = l_rset.getInt(1);
                        l_max = l_rset.getInt(2);
                        l_total = l_rset.getInt(3);
                    }

                    // With no source rows, MIN and MAX read back as 0 and the total as 0, so no
                    // batch is run.
                    if (l_total > 0) {
                        String l_sql = l_tableHandler.getRepopulateTableStatement(p_table, p_versionPrefix, getUpgradeMajorVersion(), getUpgradeMinorVersion(), p_subVersion, p_batchKey);
                        PreparedStatement l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);

                        // With min 1, max 10 and batch size 5, the bound pairs are (0, 5), (4, 9)
                        // and (8, 13), and the loop stops once the lower bound 12 passes 10. The
                        // batch size must be at least 2, or the lower bound never grows. Each pair
                        // is committed on its own.
                        int l_greater = l_min - 1;
                        int l_less = l_greater + p_batchSize;
                        while (l_greater <= l_max) {
                            l_stmt.setInt(1, l_greater);
                            l_stmt.setInt(2, l_less);
                            l_stmt.executeUpdate();
                            p_upgradeContext.getPrimaryDbConnection().commit();

                            l_greater = l_less - 1;
                            l_less = l_greater + p_batchSize;
                        }
                    }
                } else {
                    // just do it all at once
                    String l_sql = l_tableHandler.getRepopulateTableStatement(p_table, p_versionPrefix, getUpgradeMajorVersion(), getUpgradeMinorVersion(), p_subVersion, null);

                    // Without a batch key the whole copy is one statement, and it is not committed
                    // here; the commit in setStep after the step covers it.
                    p_upgradeContext.getStatement().execute(l_sql);
                }
            }
            finally {
                // Only the range query's result set is closed here; the prepared statement comes
                // from the context, which upgrade() closes after the step.
                if (l_rset != null) l_rset.close();
            }
        }
        catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal repopulate table: '" + p_table.getName() + "'", l_sqle);
        }
        catch (NoValueException l_nve) {
            throw new InstallModelException("UPGRADE", "Illegal repopulate table: '" + p_table.getName() + "'", l_nve);
        }
    }

    protected boolean isTableInDropOldList(UpgradeContext p_context, String l_truncatedTableName) throws NoValueException {
        // Delegates to the installer reached through the database info, which keeps the list of
        // old tables to be dropped.
        return ((DatabaseInfoImpl) p_context.getDatabaseInfo()).getInstaller().isTableInDropOldList(l_truncatedTableName);
    }

    /**
     * Utility method for multiple steps that update tables in batches.
     * Appends an AND with exclusive lower and upper bounds on the given
     * column to the where clause of the update statement.
     */
    private String getBatchingUpdate(String p_sql, IntColumn p_column) {
        // p_sql must already end in a WHERE clause, because the bounds are appended with AND. Both
        // bounds are exclusive, so a pair (0, 5) updates keys 1 through 4.
        StringBuffer l_sql = new StringBuffer(p_sql);

        l_sql.append(" AND ((");
        l_sql.append(p_column.getName());
        l_sql.append(" > ? ");
        l_sql.append(") AND (");
        l_sql.append(p_column.getName());
        l_sql.append(" < ? )) ");

        return l_sql.toString();
    }


    protected void batchUpdate(UpgradeContext p_upgradeContext, String p_updateSql, SqlTable p_table, String p_restartTable, String p_stepID, int p_batchSize, IntColumn p_batchKey) throws InstallModelException {
        try {
            ResultSet l_rset = null;
            PreparedStatement l_stmt = null;
            try {
                if (p_batchKey != null) {
                    // With a null batch key no update is run at all. A nullable key is refused for
                    // the same reason as in stepRepopulateTable.
                    if (p_batchKey.canBeNull())
                        throw new InstallModelException("UPGRADE", "Batched update can not be" +
                                " batched by a nullable column: '" + p_table.getName() + "." + p_batchKey.getName() + "'");

                    // determine the range of values
                    StringBuffer l_selectBuffer = new StringBuffer("SELECT MIN(");
                    l_selectBuffer.append(p_batchKey.getName());
                    l_selectBuffer.append("), MAX(");
                    l_selectBuffer.append(p_batchKey.getName());
                    l_selectBuffer.append("), COUNT(");
                    l_selectBuffer.append(p_batchKey.getName());
                    l_selectBuffer.append(") FROM ");
                    // The key range is read from the table being updated itself.
                    l_selectBuffer.append(p_table.getName());

                    l_rset = p_upgradeContext.getStatement().executeQuery(l_selectBuffer.toString());
                    int l_min = 0;
                    int l_max = 0;
                    int l_total = 0;
                    if (l_rset.next()) {
                        l_min = l_rset.getInt(1);
                        l_max = l_rset.getInt(2);
                        l_total = l_rset.getInt(3);
                    }

                    if (l_total > 0) {
                        String l_sql = getBatchingUpdate(p_updateSql, p_batchKey);
                        l_stmt = p_upgradeContext.getPrimaryDbPreparedStatement(l_sql);

                        // With min 1, max 10 and batch size 5, the exclusive windows (0, 5), (4,
                        // 9) and (8, 13) update keys 1–4, 5–8 and 9–10. No key is touched twice,
                        // and the batch size must be at least 2.
                        int l_greater = l_min - 1;
                        int l_less = l_greater + p_batchSize;
                        while (l_greater <= l_max) {
                            // Only do the update if it isn't already done.
                            String l_rangeMsg = new StringBuffer().append("(").append(l_greater).append(" - ").append(l_less).append(" / ").append(l_total).append(")").toString();
                            // For step "X" and total 10, the first batch ID is "X_batch(0 - 5 /
                            // 10)". A rerun skips a batch only if the minimum and the row count
                            // are the same as before, so that the IDs match.
                            String l_stepID = new StringBuffer().append(p_stepID).append("_batch").append(l_rangeMsg).toString();

                            // A batch already recorded in the restart table is skipped, so an
                            // interrupted update continues from the first unfinished range.
                            if (!isStep(p_restartTable, l_stepID, p_upgradeContext.getPrimaryDbConnection()))
                            {
                                l_stmt.setInt(1, l_greater);
                                l_stmt.setInt(2, l_less);
                                l_stmt.executeUpdate();
                                setStep(p_restartTable, l_stepID, p_upgradeContext.getPrimaryDbConnection(), "BATCHED_UPDATE", new String[]{p_table.getName() + " " + l_rangeMsg});
                                p_upgradeContext.getPrimaryDbConnection().commit();
                            }
                            // The new lower bound is the old upper bound minus 1, so the next
                            // exclusive window starts exactly at the key just past the previous
                            // window.
                            l_greater = l_less - 1;
                            l_less = l_greater + p_batchSize;
                        }
                    }
                }
            }
            finally {
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
            }
        }
        catch (SQLException l_sqle) {
            throw new InstallModelException("UPGRADE", "Illegal batched update: '" + p_table.getName() + "'", l_sqle);
        }
    }

    /**
     * Reports true at the last index or where the next step's subversion is larger. A following
     * step with an equal or smaller subversion returns false.
     */
    private boolean isLastStepInSubVersion(UpgradeStep[] p_steps, int i) {
        // is this the last step?
        if ((i + 1) == p_steps.length)
            return (true);

        // is this the end of a subversion?
        if (p_steps[i].m_subVersion < p_steps[i + 1].m_subVersion)
            return (true);

        return (false);
    }

    // STEP TYPES
    // these are used for user feedback
    public static String PROCESS_TABLE = "PROCESS_TABLE";
    /**
     * Plain public static String values, not final, passed as step types for user-facing progress
     * messages.
     */
    public static String CREATE_TABLE = "CREATE_TABLE";
    public static String PROCESS_INDEX = "PROCESS_INDEX";
    public static String CREATE_INDEX = "CREATE_INDEX";
    public static String DROP_STORED_PROCEDURE = "DROP_STORED_PROCEDURE";
    public static String CREATE_STORED_PROCEDURE = "CREATE_STORED_PROCEDURE";
    public static String PROCESS_STORED_PROCEDURE = "PROCESS_STORED_PROCEDURE";
    public static String PROCESS_COLUMN = "PROCESS_COLUMN";
    public static String MISC_UPGRADE_STEP = "MISC_UPGRADE_STEP";
    public static String ADD_PARAM = "ADD_PARAMETER";
    public static String PROCESS_PARAM = "PROCESS_PARAMETER";
    public static String DROP_INDEX = "DROP_INDEX";

    /**
     * Collects the IDs of all steps that are not NullUpgradeStep in a HashSet, and throws
     * IllegalStateException on the first ID seen twice.
     */
    private void sanityCheckUpgradeSteps() {
        // each step must have a unique id within an upgrade class
        // Note that we will do this test for all upgrades
        int l_majorVersion = getUpgradeMajorVersion();
        int l_minorVersion = getUpgradeMinorVersion();
        UpgradeStep l_steps[] = getUpgradeSteps();

        HashSet l_stepIDs = new HashSet();

        for (int i = 0; i < l_steps.length; i++)
            if (!(l_steps[i] instanceof NullUpgradeStep))
                if (l_stepIDs.contains(l_steps[i].m_stepID))
                    throw new IllegalStateException("Duplicate stepID: '" + l_steps[i].m_stepID + "'");
                else {
                    l_stepIDs.add(l_steps[i].m_stepID);
                }

        // from 4.3 on, the step IDs must be prefixed with the database name
        // and the version number
        if (l_majorVersion < 4)
            return;
        // Versions before 4.3 skip the prefix check. For example 4.2 returns here, while 4.3 and
        // 5.0 go on.
        if (l_majorVersion == 4 && l_minorVersion < 3)
            return;


        // "G" is used when this object is a GlobalSchemaUpgrade and "D" for every other upgrade.
        String l_schema = (this instanceof GlobalSchemaUpgrade) ? "G" : "D";
        for (int i = 0; i < l_steps.length; i++) {
            if (l_steps[i] instanceof NullUpgradeStep) continue;
            // For a "D" upgrade to 4.3, a step with subversion 2 must have an ID starting with
            // "D4.3.2". The check is a prefix match only.
            String l_stepID = l_schema + l_majorVersion + "." + l_minorVersion + "." + l_steps[i].m_subVersion;
            if (!l_steps[i].m_stepID.startsWith(l_stepID))
                throw new IllegalStateException("Wrong stepID: found '" + l_steps[i].m_stepID + "' expected '" + l_stepID + "...'");
        }
    }
}
