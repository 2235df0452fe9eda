/*
 * Holds the ordered list of schema changes that carries the global schema through revisions 5.0.0
 * to 5.0.26, together with the hand-written SQL methods that some list entries name.
 * getUpgradeSteps returns an array of step objects, each tagged with major 5, minor 0 and a
 * revision number. Generic step classes add columns, indexes, tables, constraints and parameters,
 * while plain UpgradeStep entries refer by name to public methods of this class. Those methods run
 * SQL through getGlobalSchemaPreparedStatement or getPreparedStatement from
 * CoreGlobalSchemaUpgrader, and they rely on the list order, for example filling a column only
 * after it has been added, or reading ROOTPROCESS only after it has been set. The 5.0.6 workflow
 * bundle drops the old workflow constraints and tables, skipping errors that the database info
 * accepts, then rebuilds the XWF, QRTZ and REACTOR tables with their indexes and constraints and
 * seeds QRTZ_LOCKS.
 */
package com.bridelin.installer.upgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.upgrade.upgradeSteps.AddColumnUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.AddParameterUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateConstraintUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.CreateTableUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.DropIndexUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.tables.IDG_ADDRESS_BOOK_ENTRIES;
import com.bridelin.storageServer.tables.IDG_GROUP_MEMBERS;
import com.bridelin.storageServer.tables.XY_DIR_CFG;
import com.bridelin.storageServer.tables.XY_DOC_CLASS_PROPERTIES;
import com.bridelin.storageServer.tables.XY_FILE_INDEXED_PROPS;
import com.bridelin.storageServer.tables.XY_FILE_PROPERTIES;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;
import com.bridelin.workflow.tables.QRTZ_BLOB_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_CALENDARS;
import com.bridelin.workflow.tables.QRTZ_CRON_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_FIRED_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_JOB_DETAILS;
import com.bridelin.workflow.tables.QRTZ_JOB_LISTENERS;
import com.bridelin.workflow.tables.QRTZ_LOCKS;
import com.bridelin.workflow.tables.QRTZ_PAUSED_TRIGGER_GRPS;
import com.bridelin.workflow.tables.QRTZ_SCHEDULER_STATE;
import com.bridelin.workflow.tables.QRTZ_SIMPLE_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_TRIGGERS;
import com.bridelin.workflow.tables.QRTZ_TRIGGER_LISTENERS;
import com.bridelin.workflow.tables.REACTOR_ACLUPDATED;
import com.bridelin.workflow.tables.REACTOR_EVENT;
import com.bridelin.workflow.tables.REACTOR_OPERANDUPDATED;
import com.bridelin.workflow.tables.REACTOR_OPERANDVALUES;
import com.bridelin.workflow.tables.REACTOR_POLICYEXECUTED;
import com.bridelin.workflow.tables.REACTOR_PROCESSSTARTED;
import com.bridelin.workflow.tables.REACTOR_PROCESSSTOPPED;
import com.bridelin.workflow.tables.REACTOR_STATUSADDED;
import com.bridelin.workflow.tables.REACTOR_STATUSREMOVED;
import com.bridelin.workflow.tables.XWF_ACE;
import com.bridelin.workflow.tables.XWF_AUTHTOKENS;
import com.bridelin.workflow.tables.XWF_CONDITIONAL_CHANGE;
import com.bridelin.workflow.tables.XWF_HIBMEDIATIONOBJECT;
import com.bridelin.workflow.tables.XWF_OPERAND;
import com.bridelin.workflow.tables.XWF_OPERAND_ACE;
import com.bridelin.workflow.tables.XWF_OPERAND_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_OPERAND_METADATA;
import com.bridelin.workflow.tables.XWF_PERSISTENT;
import com.bridelin.workflow.tables.XWF_POLICY;
import com.bridelin.workflow.tables.XWF_POLICYLABELPATHEVENTATTR;
import com.bridelin.workflow.tables.XWF_POLICY_ACE;
import com.bridelin.workflow.tables.XWF_POLICY_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_POLICY_METADATA;
import com.bridelin.workflow.tables.XWF_POLICY_STRING_EVENT_ATTR;
import com.bridelin.workflow.tables.XWF_PROCESS;
import com.bridelin.workflow.tables.XWF_PROCESS_ACE;
import com.bridelin.workflow.tables.XWF_PROCESS_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_PROCESS_CURRENTSTATUS;
import com.bridelin.workflow.tables.XWF_PROCESS_METADATA;
import com.bridelin.workflow.tables.XWF_REACTOR_EVENT;
import com.bridelin.workflow.tables.XWF_STATUS;
import com.bridelin.workflow.tables.XWF_STATUS_ACE;
import com.bridelin.workflow.tables.XWF_STATUS_ATTRIBUTES;
import com.bridelin.workflow.tables.XWF_STATUS_METADATA;
import com.bridelin.workflow.tables.XWF_TIMERSTRINGEVENTATTR;
import com.bridelin.workflow.tables.XWF_TIMER_LAB_PATH_EVT_ATTR;
import com.bridelin.workflow.tables.XWF_TIMER_SPEC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Abstract base for the 5.0.x global schema upgrade. It supplies the step table and the SQL step
 * bodies, and takes its connection, statement and database-info helpers from
 * CoreGlobalSchemaUpgrader.
 */
public abstract class CoreGlobalSchema50Upgrader extends CoreGlobalSchemaUpgrader
{
    /**
     * Builds the full step table for revisions 5.0.0 through 5.0.26. Revisions never decrease down
     * the list. Entries that share a revision are listed in the order their data depends on, so a
     * step that reads a column, table or row must stay below the step that creates or fills it.
     */
    @Override
    public UpgradeStep[] getUpgradeSteps()
    {
        // NullUpgradeStep entries carry only a version, so revisions such as 5.0.3 or 5.0.10 exist
        // with no schema change. In a plain UpgradeStep the first string spells the name of a
        // public method of this class exactly, so renaming one side without the other breaks the
        // link, and the trailing G5.0.n_k string labels the step. Within 5.0.6,
        // stepDropWFConstraints precedes stepDropWFTables, each CreateTableUpgradeStep precedes
        // its index and constraint steps, and QRTZ_LOCKS is created before stepAddQRTZDefaults
        // inserts into it.
        UpgradeStep[] l_steps =
        {
            new NullUpgradeStep(5, 0, 0),
            /**1*/new AddColumnUpgradeStep(5, 0, 1, XY_FILE_PROPERTIES.getInstance(),
                                           XY_FILE_PROPERTIES.SHORT_STRING_DISPLAY, false, "G5.0.1_0"),
            /**1*/new AddColumnUpgradeStep(5, 0, 1, XY_FILE_INDEXED_PROPS.getInstance(),
                                           XY_FILE_INDEXED_PROPS.DISPLAY1, false, "G5.0.1_1"),
            /**1*/new AddColumnUpgradeStep(5, 0, 1, XY_FILE_INDEXED_PROPS.getInstance(),
                                           XY_FILE_INDEXED_PROPS.DISPLAY2, false, "G5.0.1_2"),
            /**1*/new AddColumnUpgradeStep(5, 0, 1, XY_FILE_INDEXED_PROPS.getInstance(),
                                           XY_FILE_INDEXED_PROPS.DISPLAY3, false, "G5.0.1_3"),
            /**1*/new AddColumnUpgradeStep(5, 0, 1, XY_FILE_INDEXED_PROPS.getInstance(),
                                           XY_FILE_INDEXED_PROPS.DISPLAY4, false, "G5.0.1_4"),
            /**1*/new AddColumnUpgradeStep(5, 0, 1, XY_FILE_INDEXED_PROPS.getInstance(),
                                           XY_FILE_INDEXED_PROPS.DISPLAY5, false, "G5.0.1_5"),
            /**1*/new UpgradeStep(5, 0, 1, "stepPopulateShortStringDisplay", "POPULATE_COLUMN", "SHORT_STRING_DISPLAY", "G5.0.1_6"),
            /**1*/new UpgradeStep(5, 0, 1, "stepPopulateDisplay1", "POPULATE_COLUMN", "DISPLAY1", "G5.0.1_7"),
            /**1*/new UpgradeStep(5, 0, 1, "stepPopulateDisplay2", "POPULATE_COLUMN", "DISPLAY2", "G5.0.1_8"),
            /**1*/new UpgradeStep(5, 0, 1, "stepPopulateDisplay3", "POPULATE_COLUMN", "DISPLAY3", "G5.0.1_9"),
            /**1*/new UpgradeStep(5, 0, 1, "stepPopulateDisplay4", "POPULATE_COLUMN", "DISPLAY4", "G5.0.1_10"),
            /**1*/new UpgradeStep(5, 0, 1, "stepPopulateDisplay5", "POPULATE_COLUMN", "DISPLAY5", "G5.0.1_11"),
            /**2*/new UpgradeStep(5, 0, 2, "stepUpdateContentSearchParameterValue", "UPDATE_CONTENT_SEARCH_PARAMETER", "G5.0.2_0"),
            /**3*/new NullUpgradeStep(5, 0, 3),
            /**4*/new DropIndexUpgradeStep(5, 0, 4, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_U1$2, "G5.0.4_0"),
            /**4*/new CreateIndexUpgradeStep(5, 0, 4, XY_FILE_PROPERTIES.getInstance(), XY_FILE_PROPERTIES.XY_FILE_PROPS_U1, "G5.0.4_1"),
            /**5*/new DropIndexUpgradeStep(5, 0, 5, XY_DOC_CLASS_PROPERTIES.getInstance(), XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U2, "G5.0.5_0"),
            /**5*/new CreateIndexUpgradeStep(5, 0, 5, XY_DOC_CLASS_PROPERTIES.getInstance(), XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U2, "G5.0.5_1"),

            // 5.0.6: Worfklow Bundle
            /**6*/new UpgradeStep( 5, 0, 6, "stepDropWFConstraints", "DROP_WF_CONSTRAINTS", "G5.0.6_00" ),
            /**6*/new UpgradeStep( 5, 0, 6, "stepDropWFTables", "DROP_WF_TABLES", "G5.0.6_000" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_ACE.getInstance(), "G5.0.6_0" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_ACE.getInstance(), XWF_ACE.XWF_ACE_U1, "G5.0.6_1" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_AUTHTOKENS.getInstance(), "G5.0.6_4" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_AUTHTOKENS.getInstance(), XWF_AUTHTOKENS.XWF_AUTHTOK_U1, "G5.0.6_5" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_HIBMEDIATIONOBJECT.getInstance(), "G5.0.6_6" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_HIBMEDIATIONOBJECT.getInstance(), XWF_HIBMEDIATIONOBJECT.XWF_HIBMEDOBJ_U1, "G5.0.6_7" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_HIBMEDIATIONOBJECT.getInstance(), XWF_HIBMEDIATIONOBJECT.XWF_HIBMEDOBJ_U2, "G5.0.6_8" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_PERSISTENT.getInstance(), "G5.0.6_9" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PERSISTENT.getInstance(), XWF_PERSISTENT.XWF_PERSIST_U1, "G5.0.6_10" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), "G5.0.6_11" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_U1, "G5.0.6_12" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_U2, "G5.0.6_13" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N1, "G5.0.6_14" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N2, "G5.0.6_15" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N3, "G5.0.6_16" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N4, "G5.0.6_17" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N5, "G5.0.6_18" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_FK1, "G5.0.6_19" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_FK2, "G5.0.6_20" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_FK3, "G5.0.6_21" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_PROCESS_ACE.getInstance(), "G5.0.6_22" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS_ACE.getInstance(), XWF_PROCESS_ACE.XWF_PROCACE_U1, "G5.0.6_23" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS_ACE.getInstance(), XWF_PROCESS_ACE.XWF_PROCACE_N1, "G5.0.6_24" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS_ACE.getInstance(), XWF_PROCESS_ACE.XWF_PROCACE_FK1, "G5.0.6_25" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_PROCESS_ATTRIBUTES.getInstance(), "G5.0.6_26" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS_ATTRIBUTES.getInstance(), XWF_PROCESS_ATTRIBUTES.XWF_PROCESSATT_U1, "G5.0.6_27" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS_ATTRIBUTES.getInstance(), XWF_PROCESS_ATTRIBUTES.XWF_PROCESSATT_FK1, "G5.0.6_28" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_PROCESS_METADATA.getInstance(), "G5.0.6_29" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS_METADATA.getInstance(), XWF_PROCESS_METADATA.XWF_PROCMDATA_U1, "G5.0.6_30" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS_METADATA.getInstance(), XWF_PROCESS_METADATA.XWF_PROCMDATA_FK1, "G5.0.6_31" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_POLICY.getInstance(), "G5.0.6_32" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY.getInstance(), XWF_POLICY.XWF_POLICY_U1, "G5.0.6_33" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY.getInstance(), XWF_POLICY.XWF_POLICY_U2, "G5.0.6_34" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY.getInstance(), XWF_POLICY.XWF_POLICY_N1, "G5.0.6_35" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY.getInstance(), XWF_POLICY.XWF_POLICY_N2, "G5.0.6_36" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_POLICY.getInstance(), XWF_POLICY.XWF_POLICY_FK1, "G5.0.6_37" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_POLICY_ACE.getInstance(), "G5.0.6_38" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY_ACE.getInstance(), XWF_POLICY_ACE.XWF_POLACE_U1, "G5.0.6_39" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_POLICY_ACE.getInstance(), XWF_POLICY_ACE.XWF_POLACE_FK1, "G5.0.6_40" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_POLICY_ATTRIBUTES.getInstance(), "G5.0.6_41" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY_ATTRIBUTES.getInstance(), XWF_POLICY_ATTRIBUTES.XWF_POLATTR_U1, "G5.0.6_42" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_POLICY_ATTRIBUTES.getInstance(), XWF_POLICY_ATTRIBUTES.XWF_POLATTR_FK1, "G5.0.6_43" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_POLICYLABELPATHEVENTATTR.getInstance(), "G5.0.6_44" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICYLABELPATHEVENTATTR.getInstance(), XWF_POLICYLABELPATHEVENTATTR.XWFPLBLPTHEVTATU1, "G5.0.6_45" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_POLICYLABELPATHEVENTATTR.getInstance(), XWF_POLICYLABELPATHEVENTATTR.XWFPLBLPTHEVTATFK1, "G5.0.6_46" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_POLICY_METADATA.getInstance(), "G5.0.6_47" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY_METADATA.getInstance(), XWF_POLICY_METADATA.XWF_POLMDATA_U1, "G5.0.6_48" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_POLICY_METADATA.getInstance(), XWF_POLICY_METADATA.XWF_POLMDATA_FK1, "G5.0.6_49" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_POLICY_STRING_EVENT_ATTR.getInstance(), "G5.0.6_50" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_POLICY_STRING_EVENT_ATTR.getInstance(), XWF_POLICY_STRING_EVENT_ATTR.XWFPOLSTREVNTAT_U1, "G5.0.6_51" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_POLICY_STRING_EVENT_ATTR.getInstance(), XWF_POLICY_STRING_EVENT_ATTR.XWFPOLSTREVNTATFK1, "G5.0.6_52" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_OPERAND.getInstance(), "G5.0.6_53" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND.getInstance(), XWF_OPERAND.XWF_OPERAND_U1, "G5.0.6_54" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND.getInstance(), XWF_OPERAND.XWF_OPERAND_U2, "G5.0.6_55" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND.getInstance(), XWF_OPERAND.XWF_OPERAND_N1, "G5.0.6_56" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND.getInstance(), XWF_OPERAND.XWF_OPERAND_N2, "G5.0.6_57" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_OPERAND.getInstance(), XWF_OPERAND.XWF_OPERAND_FK1, "G5.0.6_58" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_OPERAND_ACE.getInstance(), "G5.0.6_59" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND_ACE.getInstance(), XWF_OPERAND_ACE.XWF_OPACE_U1, "G5.0.6_60" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_OPERAND_ACE.getInstance(), XWF_OPERAND_ACE.XWF_OPCE_FK1, "G5.0.6_61" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_OPERAND_ATTRIBUTES.getInstance(), "G5.0.6_62" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND_ATTRIBUTES.getInstance(), XWF_OPERAND_ATTRIBUTES.XWF_OPATTR_U1, "G5.0.6_63" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_OPERAND_ATTRIBUTES.getInstance(), XWF_OPERAND_ATTRIBUTES.XWF_OPATTR_FK1, "G5.0.6_64" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_OPERAND_METADATA.getInstance(), "G5.0.6_65" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_OPERAND_METADATA.getInstance(), XWF_OPERAND_METADATA.XWF_OPMETADATA_U1, "G5.0.6_66" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_OPERAND_METADATA.getInstance(), XWF_OPERAND_METADATA.XWF_OPMETADATA_FK1, "G5.0.6_67" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_JOB_DETAILS.getInstance(), "G5.0.6_68" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_JOB_DETAILS.getInstance(), QRTZ_JOB_DETAILS.QRTZ_JOB_DETS_U1, "G5.0.6_69" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_TRIGGERS.getInstance(), "G5.0.6_70" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_TRIGGERS.getInstance(), QRTZ_TRIGGERS.QRTZ_TRIGGERS_U1, "G5.0.6_71" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, QRTZ_TRIGGERS.getInstance(), QRTZ_TRIGGERS.QRTZ_TRIGGERS_FK1, "G5.0.6_72" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_CALENDARS.getInstance(), "G5.0.6_73" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_CALENDARS.getInstance(), QRTZ_CALENDARS.QRTZ_CALENDARS_U1, "G5.0.6.74" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_CRON_TRIGGERS.getInstance(), "G5.0.6_75" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_CRON_TRIGGERS.getInstance(), QRTZ_CRON_TRIGGERS.QRTZ_CRON_TRIG_U1, "G5.0.6_76" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, QRTZ_CRON_TRIGGERS.getInstance(), QRTZ_CRON_TRIGGERS.QRTZ_CRON_TRIG_FK1, "G5.0.6_77" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_FIRED_TRIGGERS.getInstance(), "G5.0.6_78" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_FIRED_TRIGGERS.getInstance(), QRTZ_FIRED_TRIGGERS.QRTZ_FIRED_TRIG_U1, "G5.0.6_79" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_JOB_LISTENERS.getInstance(), "G5.0.6_80" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_JOB_LISTENERS.getInstance(), QRTZ_JOB_LISTENERS.QRTZ_JOB_LIST_U1, "G5.0.6_81" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, QRTZ_JOB_LISTENERS.getInstance(), QRTZ_JOB_LISTENERS.QRTZ_JOB_LIST_FK1, "G5.0.6_82" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_LOCKS.getInstance(), "G5.0.6_83" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_LOCKS.getInstance(), QRTZ_LOCKS.QRTZ_LOCKS_U1, "G5.0.6_84" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_PAUSED_TRIGGER_GRPS.getInstance(), "G5.0.6_85" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_PAUSED_TRIGGER_GRPS.getInstance(), QRTZ_PAUSED_TRIGGER_GRPS.QRTZPTRIGGRPS_U1, "G5.0.6_86" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_SCHEDULER_STATE.getInstance(), "G5.0.6_87" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_SCHEDULER_STATE.getInstance(), QRTZ_SCHEDULER_STATE.QRTZSCHEDST_U1, "G5.0.6_88" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_SIMPLE_TRIGGERS.getInstance(), "G5.0.6_89" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_SIMPLE_TRIGGERS.getInstance(), QRTZ_SIMPLE_TRIGGERS.QRTZSIMPTRIG_U1, "G5.0.6_90" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, QRTZ_SIMPLE_TRIGGERS.getInstance(), QRTZ_SIMPLE_TRIGGERS.QRTZSIMPTRIG_FK1, "G5.0.6_91" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_TRIGGER_LISTENERS.getInstance(), "G5.0.6_92" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_TRIGGER_LISTENERS.getInstance(), QRTZ_TRIGGER_LISTENERS.QRTZTRIGLIST_U1, "G5.0.6_93" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, QRTZ_TRIGGER_LISTENERS.getInstance(), QRTZ_TRIGGER_LISTENERS.QRTZTRIGLIST_FK1, "G5.0.6_94" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, QRTZ_BLOB_TRIGGERS.getInstance(), "G5.0.6_95" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, QRTZ_BLOB_TRIGGERS.getInstance(), QRTZ_BLOB_TRIGGERS.QRTZBLOBTRIG_U1, "G5.0.6_96" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, QRTZ_BLOB_TRIGGERS.getInstance(), QRTZ_BLOB_TRIGGERS.QRTZBLOBTRIG_FK1, "G5.0.6_97" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_EVENT.getInstance(), "G5.0.6_98" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_EVENT.getInstance(), REACTOR_EVENT.REACEVENT_U1, "G5.0.6_99" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_ACLUPDATED.getInstance(), "G5.0.6_100" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_ACLUPDATED.getInstance(), REACTOR_ACLUPDATED.REACACLUPD_U1, "G5.0.6_101" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_ACLUPDATED.getInstance(), REACTOR_ACLUPDATED.REACACLUPD_FK1, "G5.0.6_102" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_OPERANDUPDATED.getInstance(), "G5.0.6_103" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_OPERANDUPDATED.getInstance(), REACTOR_OPERANDUPDATED.REACOPERUPD_N1, "G5.0.6_104" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_OPERANDUPDATED.getInstance(), REACTOR_OPERANDUPDATED.REACOPERUPD_FK1, "G5.0.6_105" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_OPERANDVALUES.getInstance(), "G5.0.6_106" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_OPERANDVALUES.getInstance(), REACTOR_OPERANDVALUES.REACOPERVAL_U1, "G5.0.6_107" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_OPERANDVALUES.getInstance(), REACTOR_OPERANDVALUES.REACOPERVAL_N1, "G5.0.6_108" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_OPERANDVALUES.getInstance(), REACTOR_OPERANDVALUES.REACOPEVAL_FK1, "G5.0.6_109" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_POLICYEXECUTED.getInstance(), "G5.0.6_110" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_POLICYEXECUTED.getInstance(), REACTOR_POLICYEXECUTED.REACPOLEXE_U1, "G5.0.6_111" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_POLICYEXECUTED.getInstance(), REACTOR_POLICYEXECUTED.REACPOLEXE_FK1, "G5.0.6_112" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_PROCESSSTARTED.getInstance(), "G5.0.6_113" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_PROCESSSTARTED.getInstance(), REACTOR_PROCESSSTARTED.REACPROSTARTED_U1, "G5.0.6_114" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_PROCESSSTARTED.getInstance(), REACTOR_PROCESSSTARTED.REACPROSTARTED_FK1, "G5.0.6_115" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_PROCESSSTOPPED.getInstance(), "G5.0.6_116" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_PROCESSSTOPPED.getInstance(), REACTOR_PROCESSSTOPPED.REACPROSTOPPED_U1, "G5.0.6_117" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_PROCESSSTOPPED.getInstance(), REACTOR_PROCESSSTOPPED.REACPROSTOPPED_FK1, "G5.0.6_118" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_STATUSADDED.getInstance(), "G5.0.6_119" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_STATUSADDED.getInstance(), REACTOR_STATUSADDED.REACSTATADD_U1, "G5.0.6_120" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_STATUSADDED.getInstance(), REACTOR_STATUSADDED.REACSTATADD_FK1, "G5.0.6_121" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, REACTOR_STATUSREMOVED.getInstance(), "G5.0.6_122" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, REACTOR_STATUSREMOVED.getInstance(), REACTOR_STATUSREMOVED.REACSTATREMOVED_U1, "G5.0.6_123" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, REACTOR_STATUSREMOVED.getInstance(), REACTOR_STATUSREMOVED.REACSTATREMOVE_FK1, "G5.0.6_124" ),
            /**6*/new CreateTableUpgradeStep(5, 0, 6, XWF_REACTOR_EVENT.getInstance(), "G5.0.6_125"),
            /**6*/new CreateIndexUpgradeStep(5, 0, 6, XWF_REACTOR_EVENT.getInstance(), XWF_REACTOR_EVENT.XWF_REACEVENT_U1, "G5.0.6_126"),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_STATUS.getInstance(), "G5.0.6_127" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS.getInstance(), XWF_STATUS.XWF_STATUS_U1, "G5.0.6_128" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS.getInstance(), XWF_STATUS.XWF_STATUS_U2, "G5.0.6_129" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS.getInstance(), XWF_STATUS.XWF_STATUS_N1, "G5.0.6_130" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS.getInstance(), XWF_STATUS.XWF_STATUS_N2, "G5.0.6_131" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_STATUS.getInstance(), XWF_STATUS.XWF_STATUS_FK1, "G5.0.6_132" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_STATUS_ACE.getInstance(), "G5.0.6_133" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS_ACE.getInstance(), XWF_STATUS_ACE.XWF_STATACE_U1, "G5.0.6_134" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_STATUS_ACE.getInstance(), XWF_STATUS_ACE.XWF_STATACE_FK1, "G5.0.6_135" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_STATUS_ATTRIBUTES.getInstance(), "G5.0.6_136" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS_ATTRIBUTES.getInstance(), XWF_STATUS_ATTRIBUTES.XWF_STATATTR_U1, "G5.0.6_137" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_STATUS_ATTRIBUTES.getInstance(), XWF_STATUS_ATTRIBUTES.XWF_STATATTR_FK1, "G5.0.6_138" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_STATUS_METADATA.getInstance(), "G5.0.6_139" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_STATUS_METADATA.getInstance(), XWF_STATUS_METADATA.XWF_STATMDATA_U1, "G5.0.6_140" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_STATUS_METADATA.getInstance(), XWF_STATUS_METADATA.XWF_STATMDATA_FK1, "G5.0.6_141" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(), "G5.0.6_142" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(), XWF_TIMER_LAB_PATH_EVT_ATTR.XWFTIMLABPEVNATU1, "G5.0.6_143" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(), XWF_TIMER_LAB_PATH_EVT_ATTR.XWFTIMLBPEVNATFK1, "G5.0.6_144" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_TIMER_SPEC.getInstance(), "G5.0.6_145" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_TIMER_SPEC.getInstance(), XWF_TIMER_SPEC.XWF_TIMSPEC_U1, "G5.0.6_146" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_TIMER_SPEC.getInstance(), XWF_TIMER_SPEC.XWF_TIMSPEC_N1, "G5.0.6_147" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_TIMER_SPEC.getInstance(), XWF_TIMER_SPEC.XWF_TIMSPEC_FK1, "G5.0.6_148" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_TIMER_SPEC.getInstance(), XWF_TIMER_SPEC.XWF_TIMSPEC_FK2, "G5.0.6_149" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_TIMERSTRINGEVENTATTR.getInstance(), "G5.0.6_150" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_TIMERSTRINGEVENTATTR.getInstance(), XWF_TIMERSTRINGEVENTATTR.XWFTIMSTREVNTATTU1, "G5.0.6_151" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_TIMERSTRINGEVENTATTR.getInstance(), XWF_TIMERSTRINGEVENTATTR.XWFTIMSTEVNTATFK1, "G5.0.6_152" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), "G5.0.6_153" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_U1, "G5.0.6_154" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_N1, "G5.0.6_155" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCHE_N2, "G5.0.6_156" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_N3, "G5.0.6_157" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK1, "G5.0.6_158" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK2, "G5.0.6_159" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK3, "G5.0.6_160" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK4, "G5.0.6_161" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_CONDITIONAL_CHANGE.getInstance(), XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK5, "G5.0.6_162" ),
            /**6*/new CreateTableUpgradeStep( 5, 0, 6, XWF_PROCESS_CURRENTSTATUS.getInstance(), "G5.0.6_163" ),
            /**6*/new CreateIndexUpgradeStep( 5, 0, 6, XWF_PROCESS_CURRENTSTATUS.getInstance(), XWF_PROCESS_CURRENTSTATUS.XWF_PROCCSTAT_U1, "G5.0.6_164" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS_CURRENTSTATUS.getInstance(), XWF_PROCESS_CURRENTSTATUS.XWF_PROCCSTAT_FK1, "G5.0.6_165" ),
            /**6*/new CreateConstraintUpgradeStep( 5, 0, 6, XWF_PROCESS_CURRENTSTATUS.getInstance(), XWF_PROCESS_CURRENTSTATUS.XWF_PROCCSTAT_FK2, "G5.0.6_166" ),
            /**6*/new UpgradeStep(5, 0, 6, "stepAddQRTZDefaults", "ADD_QRTZ_DEFAULTS", "G5.0.6_167"),
            /**6*/new UpgradeStep(5, 0, 6, "stepAddReactorSequenceAuditTrial", "ADD_REACTOR_SEQUENCE", "G5.0.6_168"),
            /**6*/new UpgradeStep(5, 0, 6, "stepAddReactorTrigger1", "ADD_REACTOR_TRIGGER1", "G5.0.6_169"),
            /**6*/new UpgradeStep(5, 0, 6, "stepAddReactorTrigger2", "ADD_REACTOR_TRIGGER2", "G5.0.6_170"),
            /**6*/new UpgradeStep(5, 0, 6, "stepAddHibernateSequence", "ADD_HIBERNATE_SEQUENCE", "G5.0.6_171"),
            /**7*/new UpgradeStep( 5, 0, 7, "stepAddHibernateSequencePostGres", "ADD_HIBERNATE_SEQUENCE", "G5.0.7_0" ),
            /**8*/new UpgradeStep( 5, 0, 8, "stepConvertWorkflowACEs", "CONVERT_WORKFLOW_ACES", "G5.0.8_0" ),
            /**9*/new AddParameterUpgradeStep( 5, 0, 9, Parameters.WORKFLOW_ENABLED_FLAG, "G5.0.9_0" ),
            /**9*/new UpgradeStep( 5, 0, 9, "stepSetWorkflowFlagToCurrentClassificationSetting", "UPDATE_WORKFLOW_ENABLED_FLAG", "G5.0.9_1" ),
            /**10*/new NullUpgradeStep(5,0,10),
            /**11*/new NullUpgradeStep(5,0,11),
            /**12*/new NullUpgradeStep(5,0,12),
            /**13*/new UpgradeStep(5, 0, 13, "stepFixReactorNulls", "FIX_REACTOR_NULLS", "G5.0.13_0"),
            /**14*/new UpgradeStep( 5, 0, 14, "stepFixStepConvertWorkflowACEs", "CONVERT_WORKFLOW_PROCESS_ACES", "G5.0.14_0" ),
            /**15*/new UpgradeStep( 5, 0, 15, "stepRepopulateDirectoryTemplateTable2", "PROCESS_TABLE", "XY_DIR_CFG", "G5.0.15_0" ),
            /**16*/new NullUpgradeStep(5,0,16),
            /**17*/new CreateIndexUpgradeStep(5, 0, 17, IDG_GROUP_MEMBERS.getInstance(), IDG_GROUP_MEMBERS.IDG_GRP_MEMS_N1, "G5.0.17_0"),
            /**17*/new CreateIndexUpgradeStep(5, 0, 17, XY_PRIVATE_GROUPS.getInstance(), XY_PRIVATE_GROUPS.XY_PR_GRPS_N2, "G5.0.17_1"),
            /**17*/new CreateIndexUpgradeStep(5, 0, 17, IDG_ADDRESS_BOOK_ENTRIES.getInstance(), IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_N1, "G5.0.17_2"),
            /**18*/new AddParameterUpgradeStep(5, 0, 18, Parameters.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME, "G5.0.18_0"),
            /**19*/new UpgradeStep(5, 0, 19, "stepConvertPostgreSQLIDG_USERS", "CONVERT_POSTGRES_IDG_USERS", "G5.0.19_0"),
            /**20*/new NullUpgradeStep(5,0,20),
            /**21*/new CreateIndexUpgradeStep(5, 0, 21, XWF_PROCESS.getInstance(), XWF_PROCESS.XWF_PROCESS_N6, "G5.0.21_0"),
            /**22*/new NullUpgradeStep(5,0,22),
            /**23*/new UpgradeStep(5, 0, 23, "stepFixBandwidthInXY_DIR_CFG", "PROCESS_TABLE", "XY_DIR_CFG", "G5.0.23_0"),
                    new UpgradeStep(5, 0, 23, "stepPrepareIDG_USERS", "PROCESS_TABLE", "IDG_USERS", "G5.0.23_1"),
            /**24*/new NullUpgradeStep(5,0,24),
            /**25*/new NullUpgradeStep(5,0,25),
            /**26*/new NullUpgradeStep(5,0,26),
        };
        // The array literal is built anew on each call, so a caller that changes the returned
        // array does not affect later calls.
        return l_steps;
    }

    /**
     * Returns UPGRADE_PREFIX, the V430_ constant declared near the end of the class.
     */
    @Override
    public String getUpgradePrefix()
    {
        return UPGRADE_PREFIX;
    }

    /**
     * Copies SHORT_STRING_VALUE into SHORT_STRING_DISPLAY, the column added at 5.0.1. It does this
     * only for rows whose PROPERTY_DEFINITION_ID names a definition with DATATYPE 9 or 10 and
     * CASE_SENSITIVE 'N'. All other rows are left unchanged. The step must run after the
     * AddColumnUpgradeStep for SHORT_STRING_DISPLAY, and the step list places it there.
     */
    public void stepPopulateShortStringDisplay() throws SQLException, NoValueException, InstallModelException
    {
        String l_sql = "UPDATE XY_FILE_PROPERTIES SET SHORT_STRING_DISPLAY = SHORT_STRING_VALUE " +
                "WHERE PROPERTY_DEFINITION_ID IN " +
                "(SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE " +
                "(DATATYPE = 9 OR DATATYPE = 10)" +
                "AND CASE_SENSITIVE = 'N')";

        // Every value is literal in the SQL text, so the statement runs once with no bound
        // parameters.
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.executeUpdate();
    }

    /**
     * Fills DISPLAY1 from STRING1 through stepPopulateDisplayColumn. The five stepPopulateDisplayN
     * wrappers differ only in the column number, and each one is named by its own 5.0.1 step
     * entry, after the matching AddColumnUpgradeStep.
     */
    public void stepPopulateDisplay1() throws SQLException, NoValueException, InstallModelException
    {
        stepPopulateDisplayColumn(1);
    }

    /**
     * Same as stepPopulateDisplay1, but for DISPLAY2 and STRING2. It relies on DISPLAY2 having
     * been added earlier in 5.0.1.
     */
    public void stepPopulateDisplay2() throws SQLException, NoValueException, InstallModelException
    {
        stepPopulateDisplayColumn(2);
    }

    /**
     * Same as stepPopulateDisplay1, but for DISPLAY3 and STRING3. It relies on DISPLAY3 having
     * been added earlier in 5.0.1.
     */
    public void stepPopulateDisplay3() throws SQLException, NoValueException, InstallModelException
    {
        stepPopulateDisplayColumn(3);
    }

    /**
     * Same as stepPopulateDisplay1, but for DISPLAY4 and STRING4. It relies on DISPLAY4 having
     * been added earlier in 5.0.1.
     */
    public void stepPopulateDisplay4() throws SQLException, NoValueException, InstallModelException
    {
        stepPopulateDisplayColumn(4);
    }

    /**
     * Same as stepPopulateDisplay1, but for DISPLAY5 and STRING5. It relies on DISPLAY5 having
     * been added earlier in 5.0.1.
     */
    public void stepPopulateDisplay5() throws SQLException, NoValueException, InstallModelException
    {
        stepPopulateDisplayColumn(5);
    }

    /**
     * Switches the Bridelin.StorageServer.ContentSearchClass server group parameter to
     * ContentSearchImpl, but only when it currently holds one of the two listed class names. Any
     * other value, or a missing parameter row, matches nothing, so the table is left as it was.
     */
    public void stepUpdateContentSearchParameterValue() throws Exception
    {
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = " +
                "'com.bridelin.storageServer.search.content.ContentSearchImpl' " +
                "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.ContentSearchClass' " +
                "AND (PARAMETER_VALUE = 'com.bridelin.plugins.lucene.LuceneSearch'  OR " +
                "PARAMETER_VALUE = 'com.bridelin.storageServer.search.content.CaseInsensitiveTextSearchImpl')" ;
        // Runs with execute rather than executeUpdate, because the row count is not needed. Zero
        // rows matched is not an error.
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * Seeds QRTZ_LOCKS with five rows by rebinding parameter 1 on one prepared statement. It
     * depends on the QRTZ_LOCKS CreateTableUpgradeStep earlier in 5.0.6. The INSERT gives no
     * column list and one value, so the table it writes to must have exactly one column.
     */
    public void stepAddQRTZDefaults() throws Exception {
        String l_insert = "INSERT INTO QRTZ_LOCKS VALUES (?)";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_insert);
        // Each setString replaces the previous binding, so the five executes insert five distinct
        // rows: TRIGGER_ACCESS, JOB_ACCESS, CALENDAR_ACCESS, STATE_ACCESS and MISFIRE_ACCESS.
        l_stmt.setString(1, "TRIGGER_ACCESS");
        l_stmt.execute();
        l_stmt.setString(1, "JOB_ACCESS");
        l_stmt.execute();
        l_stmt.setString(1, "CALENDAR_ACCESS");
        l_stmt.execute();
        l_stmt.setString(1, "STATE_ACCESS");
        l_stmt.execute();
        l_stmt.setString(1, "MISFIRE_ACCESS");
        l_stmt.execute();
l_stmt.close();

    }

    public void stepAddReactorSequenceAuditTrial() throws Exception
    {
    }

    public void stepAddReactorTrigger1() throws Exception
    {
    }

    public void stepAddReactorTrigger2() throws Exception
    {
    }

    public void stepAddHibernateSequence() throws Exception
    {
    }

    /**
     * Drops the old workflow tables and the QRTZ and REACTOR tables one at a time through
     * dropTable. dropTable ignores the errors that the database info marks as acceptable, so this
     * step can run on a schema that never had some of these tables or that an earlier attempt
     * already cleared.
     */
    public void stepDropWFTables() throws Exception
    {
        // stepDropWFConstraints sits just above this step in the 5.0.6 list, so the foreign keys
        // it names are already gone when these drops run.
        dropTable("ATTACHMENT");
           dropTable("ACE");
        dropTable("AUTHTOKENS");
        dropTable("CONDITIONALCHANGE");
        dropTable("HIBMEDIATIONOBJECT");
        dropTable("OPERAND");
        dropTable("OPERANDACE");
        dropTable("OPERANDATTRIBUTES");
        dropTable("OPERANDMETADATA");
        dropTable("PERSISTENT");
        dropTable("POLICY");
        dropTable("POLICYACE");
        dropTable("POLICYATTRIBUTES");
        dropTable("POLICYLABELPATHEVENTATTRIBUTE");
        dropTable("POLICYMETADATA");
        dropTable("POLICYSTRINGEVENTATTRIBUTE");
        dropTable("PROCESS_CURRENTSTATUS");
        dropTable("PROCESS");
        dropTable("PROCESSACE");
        dropTable("PROCESSATTRIBUTES");
        dropTable("PROCESSMETADATA");
        dropTable("REACTOREVENT");
        dropTable("STATUS");
        dropTable("STATUSACE");
        dropTable("STATUSATTRIBUTES");
        dropTable("STATUSMETADATA");
        dropTable("TIMERLABELPATHEVENTATTRIBUTE");
        dropTable("TIMERSPEC");
        dropTable("TIMERSTRINGEVENTATTRIBUTE");
        // The QRTZ_ and REACTOR_ names dropped here match the table classes that the create steps
        // later in 5.0.6 build again, so a rerun of the bundle removes what an earlier pass
        // created before recreating it.
        dropTable("QRTZ_BLOB_TRIGGERS");
        dropTable("QRTZ_CALENDARS");
        dropTable("QRTZ_CRON_TRIGGERS");
        dropTable("QRTZ_FIRED_TRIGGERS");
        dropTable("QRTZ_JOB_DETAILS");
        dropTable("QRTZ_JOB_LISTENERS");
        dropTable("QRTZ_LOCKS");
        dropTable("QRTZ_PAUSED_TRIGGER_GRPS");
        dropTable("QRTZ_SCHEDULER_STATE");
        dropTable("QRTZ_SIMPLE_TRIGGERS");
        dropTable("QRTZ_TRIGGER_LISTENERS");
        dropTable("QRTZ_TRIGGERS");
        dropTable("REACTOR_ACLUPDATED");
        dropTable("REACTOR_EVENT");
        dropTable("REACTOR_OPERANDUPDATED");
        dropTable("REACTOR_OPERANDVALUES");
        dropTable("REACTOR_POLICYEXECUTED");
        dropTable("REACTOR_PROCESSSTARTED");
        dropTable("REACTOR_PROCESSSTOPPED");
        dropTable("REACTOR_STATUSADDED");
        dropTable("REACTOR_STATUSREMOVED");

    }

    /**
     * Drops foreign keys from the old workflow tables and from the QRTZ and REACTOR tables through
     * dropConstraint, passing the table name first and the constraint name second. Whether a
     * failed drop is skipped is decided per database by isSQLExceptionOKDuringDropConstraints. Any
     * other failure stops the step.
     */
    public void stepDropWFConstraints() throws Exception
    {
        // Constraint names on the unprefixed tables are fixed strings, and each must equal the
        // database's constraint name exactly for the drop to hit it.
        dropConstraint("CONDITIONALCHANGE", "FKFFD321D6B5B3B643");
           dropConstraint("CONDITIONALCHANGE", "FKFFD321D6FA784BC2");
           dropConstraint("CONDITIONALCHANGE", "FKFFD321D6ED8D1E6F");
           dropConstraint("CONDITIONALCHANGE", "FKFFD321D6F24AED9E");
           dropConstraint("CONDITIONALCHANGE", "FKFFD321D6C4AB08AA");
           dropConstraint("OPERAND", "FKB4B708C9ED8D1E6F");
           dropConstraint("OPERANDACE", "FKFFE8CF1AE9F40DCF");
           dropConstraint("OPERANDATTRIBUTES", "FKA14B0AE0B4B708C9");
           dropConstraint("OPERANDMETADATA", "FK8017AAF8B4B708C9");
           dropConstraint("POLICY", "FKC56DA532ED8D1E6F");
           dropConstraint("POLICYACE", "FKF28C6E11E9F40DCF");
           dropConstraint("POLICYATTRIBUTES", "FK353BF809C56DA532");
           dropConstraint("POLICYLABELPATHEVENTATTRIBUTE", "FK553C9129C56DA532");
           dropConstraint("POLICYMETADATA", "FKFE83CE61C56DA532");
           dropConstraint("POLICYSTRINGEVENTATTRIBUTE", "FKD4562BE5C56DA532");
           dropConstraint("PROCESS_CURRENTSTATUS", "FKECFB50DBED8D1E6F");
           dropConstraint("PROCESS_CURRENTSTATUS", "FKECFB50DBCACDCFF2");
           dropConstraint("PROCESS", "FKED8D1E6FE629D32D");
           dropConstraint("PROCESS", "FKED8D1E6FC4AB08AA");
           dropConstraint("PROCESS", "FKED8D1E6FC3893553");
           dropConstraint("PROCESSACE", "FK192A0FB4E9F40DCF");
           dropConstraint("PROCESSATTRIBUTES", "FK9596C906ED8D1E6F");
           dropConstraint("PROCESSMETADATA", "FK4468BA9EED8D1E6F");
           dropConstraint("STATUS", "FKCACDCFF2ED8D1E6F");
           dropConstraint("STATUSACE", "FK849B4B51E9F40DCF");
           dropConstraint("STATUSATTRIBUTES", "FK3375B2C9CACDCFF2");
           dropConstraint("STATUSMETADATA", "FK116D3921CACDCFF2");
           dropConstraint("TIMERLABELPATHEVENTATTRIBUTE", "FK762589B6DBCBE438");
           dropConstraint("TIMERSPEC", "FK33AD4805C6729A");
           dropConstraint("TIMERSPEC", "FK33AD480ED8D1E6F");
           dropConstraint("TIMERSTRINGEVENTATTRIBUTE", "FK83D1C678DBCBE438");
           // These names are spelled like the FK fields that the 5.0.6 create steps pass, such as
           // QRTZ_BLOB_TRIGGERS.QRTZBLOBTRIG_FK1. Dropping them here clears constraints left by an
           // earlier run before stepDropWFTables drops their tables.
           dropConstraint("QRTZ_BLOB_TRIGGERS","QRTZBLOBTRIG_FK1");
        dropConstraint("QRTZ_CRON_TRIGGERS","QRTZ_CRON_TRIG_FK1");
           dropConstraint("QRTZ_JOB_LISTENERS","QRTZ_JOB_LIST_FK1");
           dropConstraint("QRTZ_SIMPLE_TRIGGERS","QRTZSIMPTRIG_FK1");
           dropConstraint("QRTZ_TRIGGER_LISTENERS","QRTZTRIGLIST_FK1");
        dropConstraint("QRTZ_TRIGGERS","QRTZ_TRIGGERS_FK1");
           dropConstraint("REACTOR_ACLUPDATED","REACACLUPD_FK1");
           dropConstraint("REACTOR_OPERANDUPDATED","REACOPERUPD_FK1");
           dropConstraint("REACTOR_OPERANDVALUES","REACOPEVAL_FK1");
           dropConstraint("REACTOR_POLICYEXECUTED","REACPOLEXE_FK1");
        dropConstraint("REACTOR_PROCESSSTARTED","REACPROSTARTED_FK1");
           dropConstraint("REACTOR_PROCESSSTOPPED","REACPROSTOPPED_FK1");
           dropConstraint("REACTOR_STATUSADDED","REACSTATADD_FK1");
           dropConstraint("REACTOR_STATUSREMOVED","REACSTATREMOVE_FK1");
    }

    public void stepAddHibernateSequencePostGres() throws Exception
    {
    }

    /**
     * Relabels OWNER ACEs as ACTIVITY_OWNER when the ASSIGNEE equals the REALID of a process whose
     * ROOTPROCESS differs from its REALID. Rows whose ROOTPROCESS is NULL do not match, because a
     * comparison with NULL is never true in SQL; 5.0.13 fills those NULLs later. Example: process
     * 12 with ROOTPROCESS 4 turns an OWNER ACE assigned to 12 into ACTIVITY_OWNER, while process 4
     * with ROOTPROCESS 4 is left alone.
     */
    public void stepConvertWorkflowACEs() throws Exception
    {
        String l_activityAceSql = "UPDATE XWF_PROCESS_ACE SET ACE_ROLE = 'ACTIVITY_OWNER' " +
                "WHERE ACE_ROLE = 'OWNER' AND XWF_PROCESS_ACE.ASSIGNEE IN " +
                "(SELECT REALID FROM XWF_PROCESS WHERE ROOTPROCESS != REALID) ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_activityAceSql);
        l_stmt.execute();
    }


    /**
     * Copies the value of the Bridelin.Classification.Enabled parameter into
     * Bridelin.Workflow.Enabled, using one UPDATE with a scalar subquery, so the new workflow flag
     * starts out equal to the classification flag.
     */
    public void stepSetWorkflowFlagToCurrentClassificationSetting() throws Exception
    {
        // The subquery must return at most one row. If the classification parameter is absent, the
        // workflow flag is set to null. This runs after the 5.0.9 step that adds the
        // Bridelin.Workflow.Enabled parameter, so the row exists to update.
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE ="
        + "  (SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS "
        + "   WHERE PARAMETER_NAME = 'Bridelin.Classification.Enabled') "
        + "WHERE PARAMETER_NAME = 'Bridelin.Workflow.Enabled' ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * Fills missing ROOTPROCESS values in XWF_PROCESS in two passes. Example: row REALID 7, ISROOT
     * true, ROOTPROCESS NULL becomes 7, and row REALID 9, PARENT 7, ISROOT false becomes 7. A
     * non-root row with a NULL PARENT stays NULL. A row whose PARENT is itself non-root gets the
     * parent's ID, not the topmost root's.
     */
    public void stepFixReactorNulls() throws SQLException, InstallModelException, NoValueException
    {
        String l_sql = "UPDATE XWF_PROCESS SET ROOTPROCESS = REALID WHERE ROOTPROCESS IS NULL AND ISROOT = ?";
         PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
         // ISROOT is bound with setBoolean rather than written into the SQL, which leaves it to
         // the driver to map true to the column's stored form.
         l_stmt.setBoolean(1, true);
         l_stmt.executeUpdate();
        l_sql = "UPDATE XWF_PROCESS SET ROOTPROCESS = PARENT WHERE ROOTPROCESS IS NULL AND PARENT IS NOT NULL AND ISROOT = ?";
        // The second UPDATE gets a fresh statement. The two WHERE clauses select opposite ISROOT
        // values, so the order of the passes does not change the result.
        l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.setBoolean(1, false);
        l_stmt.executeUpdate();
    }

    /**
     * Relabels OWNER ACEs as PROCESS_OWNER when the assignee's process has ROOTPROCESS equal to
     * REALID. It runs at 5.0.14, after stepFixReactorNulls at 5.0.13 has set ROOTPROCESS on root
     * rows, so roots that once had a NULL ROOTPROCESS now match. ACEs already turned into
     * ACTIVITY_OWNER at 5.0.8 no longer match ACE_ROLE = 'OWNER' and are not touched.
     */
    public void stepFixStepConvertWorkflowACEs() throws Exception
    {
        String l_processAceSql = "UPDATE XWF_PROCESS_ACE SET ACE_ROLE = 'PROCESS_OWNER' " +
                "WHERE ACE_ROLE = 'OWNER' AND XWF_PROCESS_ACE.ASSIGNEE IN " +
                "(SELECT REALID FROM XWF_PROCESS WHERE ROOTPROCESS = REALID) ";

        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_processAceSql);
        l_stmt.executeUpdate();
    }

 /**
  * Copies template rows into XY_DIR_CFG from a source table whose name
  * InstallerUtil.truncateTableName builds from XY_DIR_CFG and V420_. Some columns get fixed values
  * instead of source values. The column list is XY_DIR_CFG as defined at revision 5.0.14, one
  * before this step's 5.0.15, so columns added at later revisions are left out of the INSERT.
  */
 public void stepRepopulateDirectoryTemplateTable2() throws InstallModelException, SQLException, NoValueException
    {
        StringBuffer l_sql = new StringBuffer("INSERT INTO ");
        l_sql.append("XY_DIR_CFG");
        l_sql.append(" (");
        StringBuffer l_columnList = new StringBuffer();
        StringBuffer l_selectList = new StringBuffer();
        //pick up all the columns as of this point in the upgrade process
        Column[] l_columns = XY_DIR_CFG.getInstance().getColumns(MAJOR_VERSION, MINOR_VERSION, 14);
        // Each column adds its name to l_columnList and a matching expression to l_selectList at
        // the same position, so the two lists stay aligned. QUOTA and BANDWIDTH_QUOTA get -1,
        // OWNER gets 'XY_CREATOR', QUOTA_LOCKED and the two FORCED flags get 'Y', DEFAULT_LOGGING
        // and DEFAULT_VERSIONING get 'N', TEMPLATE_NAME reads XDC.NAME, and TRASH_PATH gets
        // 'trash'.
        for (int i = 0; i < l_columns.length; i++)
        {
            if(l_columns[i].getName().equals("QUOTA"))
            {
                l_selectList.append("-1");
            }
            else if(l_columns[i].getName().equals("BANDWIDTH_QUOTA"))
            {
                l_selectList.append("-1");
            }
            else if(l_columns[i].getName().equals("OWNER"))
            {
                l_selectList.append("'XY_CREATOR'");
            }
            else if(l_columns[i].getName().equals("QUOTA_LOCKED"))
            {
                l_selectList.append("'Y'");
            }
            else if(l_columns[i].getName().equals("FORCED_VERSIONING"))
            {
                l_selectList.append("'Y'");
            }
            else if(l_columns[i].getName().equals("FORCED_LOGGING"))
            {
                l_selectList.append("'Y'");
            }
            else if(l_columns[i].getName().equals("DEFAULT_LOGGING") || l_columns[i].getName().equals("DEFAULT_VERSIONING"))
            {
                l_selectList.append("'N'");
            }
            else if(l_columns[i].getName().equals("TEMPLATE_NAME"))
            {
                // TEMPLATE_NAME is filled from the source table's NAME column, so the source must
                // have a column called NAME.
                l_selectList.append("XDC.NAME");
            }
            else if(l_columns[i].getName().equals("TRASH_PATH"))
            {
                l_selectList.append("'trash'");
            }
            else
            {
                // Any column not listed above is copied by the same name, so the source table must
                // have a column with every such name.
                l_selectList.append("XDC.");
                l_selectList.append(l_columns[i].getName());
            }
            l_columnList.append(l_columns[i].getName());
            // A comma follows every item except the last in both lists. Example with DIR_CFG_ID,
            // QUOTA and TEMPLATE_NAME: the columns become DIR_CFG_ID,QUOTA,TEMPLATE_NAME and the
            // selects become XDC.DIR_CFG_ID,-1,XDC.NAME.
            if (i + 1 < l_columns.length)
            {
                l_columnList.append(",");
                l_selectList.append(",");
            }
        }
        // The finished text has the form INSERT INTO XY_DIR_CFG (columns) SELECT expressions FROM
        // source XDC WHERE NOT EXISTS, and a source row is skipped when its DIR_CFG_ID is already
        // present in XY_DIR_CFG.
        l_sql.append(l_columnList.toString());
        l_sql.append(") SELECT ");
        l_sql.append(l_selectList.toString());
        l_sql.append(" FROM ");
        // XDC is the alias that every XDC.<column> expression built in the loop refers to.
        l_sql.append(InstallerUtil.truncateTableName("XY_DIR_CFG", "V420_"));
        l_sql.append(" XDC ");
        //skip rows already present in XY_DIR_CFG so the step can run again
        l_sql.append(" WHERE NOT EXISTS (SELECT * FROM XY_DIR_CFG XDC2 WHERE XDC2.DIR_CFG_ID = XDC.DIR_CFG_ID)");

        // If the INSERT throws a SQLException, the connection from getConnection is rolled back
        // and the exception is not rethrown, so the step returns normally. If getConnection itself
        // throws, l_dbcon is still null and nothing is rolled back.
        Connection l_dbcon = null;
        try
        {
            l_dbcon = getConnection();
            // Uses getPreparedStatement rather than getGlobalSchemaPreparedStatement, as dropTable
            // and dropConstraint do.
            getPreparedStatement(l_sql.toString()).execute();
            //NO COMMIT HERE
            l_dbcon = null;
        }
        catch (SQLException l_sqe)
        {
            if (l_dbcon != null) l_dbcon.rollback();
        }
    }

    public void stepConvertPostgreSQLIDG_USERS() throws Exception {
    }


    /**
     * Sets BANDWIDTH_QUOTA from -1 to -2 on child templates whose parent has a value other than
     * -1. The UPDATE repeats until a pass changes no rows, so the mark spreads down the hierarchy
     * one level per pass.
     */
    public void stepFixBandwidthInXY_DIR_CFG() throws Exception
    {

// create update statement
        String l_sql = "UPDATE XY_DIR_CFG SET BANDWIDTH_QUOTA = -2 WHERE BANDWIDTH_QUOTA = -1 AND PARENT_DIR_ID IN (SELECT DIR_CFG_ID FROM XY_DIR_CFG WHERE BANDWIDTH_QUOTA != -1)";
        // A parent whose BANDWIDTH_QUOTA is NULL never qualifies, because NULL != -1 is not true
        // in SQL.
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        int l_numChanges = 0;
        do
        {
            // A child just set to -2 now counts as a parent with a value other than -1, so each
            // pass can reach one more level. Example: A has 100, and B (child of A) and C (child
            // of B) have -1. Pass 1 sets B to -2, pass 2 sets C to -2, and pass 3 changes 0 rows.
            // The loop always ends, because each pass only turns -1 into -2.
            l_numChanges = l_stmt.executeUpdate();
        }
        while (l_numChanges > 0);
        // Closed only after the last pass, because all passes reuse this one prepared statement.
        l_stmt.close();
    }


 /**
  * Prefixes every non-NULL HOME_DIRECTORY in IDG_USERS with the INPROCESS marker. It does this
  * only when XY_DIR_CFG has at least one row with PARENT_DIR_ID above -1. The IDs themselves are
  * never used, only whether any exist.
  */
 public void stepPrepareIDG_USERS() throws Exception
 {
     int[] l_homeDirCfgs = getSubDirectoryTemplateIDs();
     // An empty array skips the update entirely, leaving every HOME_DIRECTORY as it was.
     if(l_homeDirCfgs != null && l_homeDirCfgs.length > 0)
     {
         // || is SQL string concatenation, so a home of 'home/u1' becomes 'INPROCESShome/u1', with
         // the current value of the INPROCESS field placed in front.
         String l_sql = "UPDATE IDG_USERS SET HOME_DIRECTORY = "
                        + "'" + INPROCESS + "' || HOME_DIRECTORY "
                        + "WHERE HOME_DIRECTORY IS NOT NULL ";
         PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
         l_stmt.executeUpdate();
         l_stmt.close();
     }
 }



    /**
     * Passes the schema description to CoreGlobalSchemaUpgrader. The class is abstract, so
     * instances come only through subclasses.
     */
    protected CoreGlobalSchema50Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }


    /**
     * Marker text that stepPrepareIDG_USERS places in front of home directory paths. The field is
     * static, so all instances and subclasses share one value.
     */
    protected static String INPROCESS = "INPROCESS";

    /**
     * Major and minor numbers used when asking XY_DIR_CFG for its columns at revision 14. They
     * match the 5 and 0 in every step entry.
     */
    private static final int MAJOR_VERSION = 5;
    private static final int MINOR_VERSION = 0;
    /**
     * Value returned by getUpgradePrefix.
     */
    private static final String UPGRADE_PREFIX = "V430_";
    /**
     * Registers this class's source identifier string with ClassVersionCache once, when the class
     * is loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/CoreGlobalSchema50Upgrader.java#9 $");
    }

    /**
     * Reads the DIR_CFG_ID of every XY_DIR_CFG row whose PARENT_DIR_ID is above -1. It returns
     * them in the order the result set delivers them, and with no such rows it returns a
     * zero-length array, never null. A NULL PARENT_DIR_ID is excluded, because NULL > -1 is not
     * true in SQL.
     */
    protected int[] getSubDirectoryTemplateIDs() throws Exception
    {
        String l_sql = "SELECT DIR_CFG_ID FROM XY_DIR_CFG WHERE PARENT_DIR_ID > -1 ";
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        ResultSet l_rset = l_stmt.executeQuery();

        ArrayList l_templates = new ArrayList();

        while (l_rset.next())
            {
            // Under JDBC, getInt returns 0 for a SQL NULL. Each value is boxed into the raw list
            // here and unboxed again below.
            l_templates.add(Integer.valueOf(l_rset.getInt(1)));
        }
        l_rset.close();
        // The boxed list is copied into a primitive array sized to the number of rows read.
        int[] l_ids = new int[l_templates.size()];
        for (int i = 0; i < l_templates.size(); i++)
        {
            l_ids[i] = ((Integer)l_templates.get(i)).intValue();
        }
        return l_ids;
    }

    /**
     * called by the stepPopulateDisplayN updates so factored out from them
     *
     * @param p_num the Nth column -- how the input data populates the SQL string
     */
    private void stepPopulateDisplayColumn(int p_num) throws SQLException, InstallModelException, NoValueException
        {
        // Builds the SQL by concatenating p_num, which callers pass as 1 to 5, matching DISPLAY1
        // to DISPLAY5 added at 5.0.1. For p_num 3 the text is UPDATE XY_FILE_INDEXED_PROPS SET
        // DISPLAY3 = STRING3 WHERE EXISTS (SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE DATATYPE =
        // 9 AND COLUMN_INDEX = 3 AND IS_INDEXED = 'Y' AND CASE_SENSITIVE = 'N').
        String l_sql = "UPDATE XY_FILE_INDEXED_PROPS SET DISPLAY" + p_num + " = STRING" + p_num +
                " WHERE EXISTS " +
                "(SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE" +
                " DATATYPE = " + 9 +
                " AND COLUMN_INDEX = " + p_num +
                " AND IS_INDEXED = 'Y'" +
                " AND CASE_SENSITIVE = 'N')";

        // The number is part of the SQL text rather than a bound parameter, so each of the five
        // callers prepares a different statement.
        PreparedStatement l_stmt = getGlobalSchemaPreparedStatement(l_sql);
        l_stmt.executeUpdate();
    }

    /**
     * Drops the passed constraint in the passed table, assuming that if the SQLException is one of those
     * that says that it doesn't exist that everything is OK, since the step will be repeated during a re-run
     * of this upgrade.  The rollback is then necessary in these cases to clear the error.
     *
     * @param p_constraintName the constraint to drop
     * @param p_tableName the table containing the constraint
     * @throws Exception if the drop fails
     */
    private void dropConstraint( String p_tableName, String p_constraintName ) throws Exception
    {
        try
        {
            // Builds ALTER TABLE <table> DROP CONSTRAINT <name>, for example ALTER TABLE POLICY
            // DROP CONSTRAINT FKC56DA532ED8D1E6F. Identifiers are concatenated because JDBC cannot
            // bind table or constraint names as parameters. Callers pass the table name first.
            StringBuffer l_statement = new StringBuffer( "ALTER TABLE " );
            l_statement.append( p_tableName );
            l_statement.append( " DROP CONSTRAINT " );
            l_statement.append( p_constraintName );
            getPreparedStatement( l_statement.toString() ).execute();
        }
        catch( java.sql.SQLException l_e )
        {
            //if we declare that it's OK to continue after this exception
            if(getDatabaseInfo().isSQLExceptionOKDuringDropConstraints(l_e))
            {
                //and the constraint doesn't exist
                try
                {
                    //rollback the error that occurred when DROP CONSTRAINT was run
                    getGlobalSchemaConnection().rollback();
                }
                catch( java.sql.SQLException l_se )
                {
                    // When the rollback itself fails, its SQLException is wrapped in an
                    // InstallModelException with a fixed message key, and the drop's own exception
                    // is not attached.
                    throw new InstallModelException( "GlobalSchemaUpgradeFrom43To50:552", l_se );
                }
            }
            else
            {
                //if it isn't one of these that states the constraint doesn't exist the fail
                throw l_e;
            }
        }
    }

    /**
     * Drops the passed table, assuming that if the SQLException is one of those
     * that says that it doesn't exist that everything is OK, since the step will be repeated during a re-run
     * of this upgrade.  The rollback is then necessary in these cases to clear the error.
     *
     * @param p_tableName the table to drop
     * @throws Exception if the drop fails
     */
    private void dropTable( String p_tableName ) throws Exception
    {
        try
        {
            // Builds DROP TABLE <name>, for example DROP TABLE QRTZ_LOCKS, by concatenation,
            // because JDBC cannot bind a table name. Exceptions accepted by
            // isSQLExceptionOKDuringDropTables are swallowed after a rollback on the connection
            // from getConnection. Any other exception is rethrown unchanged.
            getPreparedStatement( "DROP TABLE " + p_tableName ).execute();
        }
        catch( java.sql.SQLException l_e )
        {
            //if we declare that it's OK to continue after this exception
            if(getDatabaseInfo().isSQLExceptionOKDuringDropTables(l_e))
            {
                //and the table doesn't exist
                try
                {
                    //rollback the error that occurred when DROP TABLE was run
                    getConnection().rollback();
                }
                catch( java.sql.SQLException l_se )
                {
                    // When the rollback fails, the rollback's SQLException is carried in an
                    // InstallModelException with a fixed message key, and the exception from the
                    // DROP TABLE is not kept.
                    throw new InstallModelException( "GlobalSchemaUpgradeFrom43To50:573", l_se );
                }
            }
            else
            {
                //if it isn't one of these that states the table doesn't exist then fail
                throw l_e;
            }
        }
    }
}
