/*
 * Upgrades a Bridelin global schema to 5.0 by giving the upgrade engine an ordered array of steps,
 * grouped by a sub-version number from 0 to 24, with most steps tagged by an id string. Generic
 * engine steps add columns, drop and create indexes, create tables and constraints, and add
 * parameters, while the other steps name public methods of this class that run SQL through an
 * UpgradeContext. The old workflow and scheduler tables are dropped, constraints first, and then
 * rebuilt from their table definitions, after which default rows and data conversions run. After
 * all steps, postupgradehook deletes the QRTZ_SCHEDULER_STATE rows that have a RECOVERER and
 * commits.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.AddColumnUpgradeStep;
import com.bridelin.installer.engine.AddParameterUpgradeStep;
import com.bridelin.installer.engine.CreateConstraintUpgradeStep;
import com.bridelin.installer.engine.CreateIndexUpgradeStep;
import com.bridelin.installer.engine.CreateTableUpgradeStep;
import com.bridelin.installer.engine.DropIndexUpgradeStep;
import com.bridelin.installer.engine.GlobalSchemaUpgrade;
import com.bridelin.installer.engine.NullUpgradeStep;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.engine.UpgradeStep;
import com.bridelin.installer.util.InstallerUtil;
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
 * Upgrades the global schema from 4.3 to 5.0. Each data transformation step is a method that is
 * named in getUpgradeSteps(); postupgradehook() runs after all the steps.
 */
public class GlobalSchemaUpgradeFrom43To50 extends GlobalSchemaUpgrade{
	
	/**
	 * Prefix passed with XY_DIR_CFG to InstallerUtil.truncateTableName in
	 * stepRepopulateDirectoryTemplateTable2 to form the name of the table whose rows are copied
	 * into the current XY_DIR_CFG.
	 */
	final protected static String V420_VERSION_PREFIX = "V420_";
	final protected static int MOVE_SIZE = 50000;

    /**
     * Only forwards the announcer to GlobalSchemaUpgrade; every field declared in this class is
     * static, so an instance carries no state of its own.
     */
    public GlobalSchemaUpgradeFrom43To50(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }
    
    /**
     * Builds a new array on each call. Position in the array is the run order, so moving an entry
     * changes when it runs relative to the steps it depends on. The first constructor argument is
     * the sub-version the step belongs to, and entries of one sub-version sit next to each other
     * in ascending order.
     */
    public UpgradeStep[] getUpgradeSteps(){

        // Where a step gives a method name such as stepPopulateDisplay1, that string matches a
        // public method of this class taking an UpgradeContext, so renaming either side breaks the
        // link; one or two descriptive strings follow, and the last is the step id. Columns are
        // added in sub-version 1 before the steps that fill them. In sub-version 6 all listed old
        // constraints are dropped before any old table, so no table is dropped while a listed
        // foreign key still references it, and each new table is created before its indexes and
        // constraints.
        UpgradeStep[] l_steps = {
		
		new NullUpgradeStep(0),
		
		// short_string_display column in xy_file_properties 
		new AddColumnUpgradeStep(1, XY_FILE_PROPERTIES.getInstance(),
												 XY_FILE_PROPERTIES.SHORT_STRING_DISPLAY,
												 "G5.0.1_0"),
		// XY_FILE_INDEXED_PROPS create columns 
		new AddColumnUpgradeStep(1, XY_FILE_INDEXED_PROPS.getInstance(),
												 XY_FILE_INDEXED_PROPS.DISPLAY1,
												 "G5.0.1_1"),
		new AddColumnUpgradeStep(1, XY_FILE_INDEXED_PROPS.getInstance(),
												 XY_FILE_INDEXED_PROPS.DISPLAY2,
												 "G5.0.1_2"),
		new AddColumnUpgradeStep(1, XY_FILE_INDEXED_PROPS.getInstance(),
												 XY_FILE_INDEXED_PROPS.DISPLAY3,
												 "G5.0.1_3"),
		new AddColumnUpgradeStep(1, XY_FILE_INDEXED_PROPS.getInstance(),
												 XY_FILE_INDEXED_PROPS.DISPLAY4,
												 "G5.0.1_4"),
		new AddColumnUpgradeStep(1, XY_FILE_INDEXED_PROPS.getInstance(),
												 XY_FILE_INDEXED_PROPS.DISPLAY5,
												 "G5.0.1_5"),
		// populate short_string_display with the short_string_values
		// for the string properties that are not case sensitive
		new UpgradeStep(1, "stepPopulateShortStringDisplay", "POPULATE_COLUMN", "SHORT_STRING_DISPLAY", "G5.0.1_6"),
		// populate the display1 columns with the string indexed values		
		new UpgradeStep(1, "stepPopulateDisplay1", "POPULATE_COLUMN", "DISPLAY1", "G5.0.1_7"),
		new UpgradeStep(1, "stepPopulateDisplay2", "POPULATE_COLUMN", "DISPLAY2", "G5.0.1_8"),
		new UpgradeStep(1, "stepPopulateDisplay3", "POPULATE_COLUMN", "DISPLAY3", "G5.0.1_9"),
		new UpgradeStep(1, "stepPopulateDisplay4", "POPULATE_COLUMN", "DISPLAY4", "G5.0.1_10"),
		new UpgradeStep(1, "stepPopulateDisplay5", "POPULATE_COLUMN", "DISPLAY5", "G5.0.1_11"),

		// update the content search param value	
		new UpgradeStep(2, "stepUpdateContentSearchParameterValue", "UPDATE_CONTENT_SEARCH_PARAMETER", "G5.0.2_0"),

		new NullUpgradeStep(3),
		new DropIndexUpgradeStep(4, XY_FILE_PROPERTIES.getInstance(),
										 XY_FILE_PROPERTIES.XY_FILE_PROPS_U1$2,
										 "G5.0.4_0"),
		new CreateIndexUpgradeStep(4, XY_FILE_PROPERTIES.getInstance(),
											XY_FILE_PROPERTIES.XY_FILE_PROPS_U1,
											"G5.0.4_1"),

		new DropIndexUpgradeStep(5, XY_DOC_CLASS_PROPERTIES.getInstance(),
										 XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U2,
										 "G5.0.5_0"),
		new CreateIndexUpgradeStep(5, XY_DOC_CLASS_PROPERTIES.getInstance(),
											XY_DOC_CLASS_PROPERTIES.XY_DCLASS_PROPS_U2,
											"G5.0.5_1"),
		
		new UpgradeStep(6, "stepDropWFConstraints", "DROP_WF_CONSTRAINTS","G5.0.6_00"),
		new UpgradeStep(6, "stepDropWFTables", "DROP_WF_TABLES","G5.0.6_000"),
		
		new CreateTableUpgradeStep(   6, XWF_ACE.getInstance(), "G5.0.6_0"),
		new CreateIndexUpgradeStep(   6, XWF_ACE.getInstance(),
											  XWF_ACE.XWF_ACE_U1,
											  "G5.0.6_1"),

		new CreateTableUpgradeStep(   6, XWF_AUTHTOKENS.getInstance(), "G5.0.6_4"),
		new CreateIndexUpgradeStep(6, XWF_AUTHTOKENS.getInstance(),
											 XWF_AUTHTOKENS.XWF_AUTHTOK_U1,
											 "G5.0.6_5"),
		
		new CreateTableUpgradeStep(6, XWF_HIBMEDIATIONOBJECT.getInstance(), "G5.0.6_6"),
		new CreateIndexUpgradeStep(6, XWF_HIBMEDIATIONOBJECT.getInstance(),
											 XWF_HIBMEDIATIONOBJECT.XWF_HIBMEDOBJ_U1,
											 "G5.0.6_7"),
		new CreateIndexUpgradeStep(6, XWF_HIBMEDIATIONOBJECT.getInstance(),
											 XWF_HIBMEDIATIONOBJECT.XWF_HIBMEDOBJ_U2,
											 "G5.0.6_8"),

		new CreateTableUpgradeStep(6, XWF_PERSISTENT.getInstance(), "G5.0.6_9"),
		new CreateIndexUpgradeStep(6, XWF_PERSISTENT.getInstance(),
											 XWF_PERSISTENT.XWF_PERSIST_U1,
											 "G5.0.6_10"),
		
		new CreateTableUpgradeStep(6, XWF_PROCESS.getInstance(), "G5.0.6_11"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_U1,
											 "G5.0.6_12"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_U2,
											 "G5.0.6_13"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_N1,
											 "G5.0.6_14"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_N2,
											 "G5.0.6_15"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_N3,
											 "G5.0.6_16"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_N4,
											 "G5.0.6_17"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_N5,
											 "G5.0.6_18"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_FK1,
											 "G5.0.6_19"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_FK2,
											 "G5.0.6_20"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS.getInstance(),
											 XWF_PROCESS.XWF_PROCESS_FK3,
											 "G5.0.6_21"),

		new CreateTableUpgradeStep(6, XWF_PROCESS_ACE.getInstance(), "G5.0.6_22"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS_ACE.getInstance(),
											 XWF_PROCESS_ACE.XWF_PROCACE_U1,
											 "G5.0.6_23"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS_ACE.getInstance(),
											 XWF_PROCESS_ACE.XWF_PROCACE_N1,
											 "G5.0.6_24"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS_ACE.getInstance(),
											 XWF_PROCESS_ACE.XWF_PROCACE_FK1,
											 "G5.0.6_25"),

		new CreateTableUpgradeStep(6, XWF_PROCESS_ATTRIBUTES.getInstance(), "G5.0.6_26"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS_ATTRIBUTES.getInstance(),
											 XWF_PROCESS_ATTRIBUTES.XWF_PROCESSATT_U1,
											 "G5.0.6_27"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS_ATTRIBUTES.getInstance(),
											 XWF_PROCESS_ATTRIBUTES.XWF_PROCESSATT_FK1,
											 "G5.0.6_28"),

		new CreateTableUpgradeStep(6, XWF_PROCESS_METADATA.getInstance(), "G5.0.6_29"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS_METADATA.getInstance(),
											 XWF_PROCESS_METADATA.XWF_PROCMDATA_U1,
											 "G5.0.6_30"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS_METADATA.getInstance(),
											 XWF_PROCESS_METADATA.XWF_PROCMDATA_FK1,
											 "G5.0.6_31"),

		new CreateTableUpgradeStep(6, XWF_POLICY.getInstance(), "G5.0.6_32"),
		new CreateIndexUpgradeStep(6, XWF_POLICY.getInstance(),
											 XWF_POLICY.XWF_POLICY_U1,
											 "G5.0.6_33"),
		new CreateIndexUpgradeStep(6, XWF_POLICY.getInstance(),
											 XWF_POLICY.XWF_POLICY_U2,
											 "G5.0.6_34"),
		new CreateIndexUpgradeStep(6, XWF_POLICY.getInstance(),
											 XWF_POLICY.XWF_POLICY_N1,
											 "G5.0.6_35"),
		new CreateIndexUpgradeStep(6, XWF_POLICY.getInstance(),
											 XWF_POLICY.XWF_POLICY_N2,
											 "G5.0.6_36"),
		new CreateConstraintUpgradeStep(6, XWF_POLICY.getInstance(),
											 XWF_POLICY.XWF_POLICY_FK1,
											 "G5.0.6_37"),

		new CreateTableUpgradeStep(6, XWF_POLICY_ACE.getInstance(), "G5.0.6_38"),
		new CreateIndexUpgradeStep(6, XWF_POLICY_ACE.getInstance(),
											 XWF_POLICY_ACE.XWF_POLACE_U1,
											 "G5.0.6_39"),
		new CreateConstraintUpgradeStep(6, XWF_POLICY_ACE.getInstance(),
											 XWF_POLICY_ACE.XWF_POLACE_FK1,
											 "G5.0.6_40"),

		new CreateTableUpgradeStep(6, XWF_POLICY_ATTRIBUTES.getInstance(), "G5.0.6_41"),
		new CreateIndexUpgradeStep(6, XWF_POLICY_ATTRIBUTES.getInstance(),
											 XWF_POLICY_ATTRIBUTES.XWF_POLATTR_U1,
											 "G5.0.6_42"),
		new CreateConstraintUpgradeStep(6, XWF_POLICY_ATTRIBUTES.getInstance(),
											 XWF_POLICY_ATTRIBUTES.XWF_POLATTR_FK1,
											 "G5.0.6_43"),
		
		new CreateTableUpgradeStep(6, XWF_POLICYLABELPATHEVENTATTR.getInstance(), "G5.0.6_44"),
		new CreateIndexUpgradeStep(6, XWF_POLICYLABELPATHEVENTATTR.getInstance(),
											 XWF_POLICYLABELPATHEVENTATTR.XWFPLBLPTHEVTATU1,
											 "G5.0.6_45"),
		new CreateConstraintUpgradeStep(6, XWF_POLICYLABELPATHEVENTATTR.getInstance(),
											 XWF_POLICYLABELPATHEVENTATTR.XWFPLBLPTHEVTATFK1,
											 "G5.0.6_46"),
		
		new CreateTableUpgradeStep(6, XWF_POLICY_METADATA.getInstance(), "G5.0.6_47"),
		new CreateIndexUpgradeStep(6, XWF_POLICY_METADATA.getInstance(),
											 XWF_POLICY_METADATA.XWF_POLMDATA_U1,
											 "G5.0.6_48"),
		new CreateConstraintUpgradeStep(6, XWF_POLICY_METADATA.getInstance(),
												XWF_POLICY_METADATA.XWF_POLMDATA_FK1,
											 "G5.0.6_49"),

		new CreateTableUpgradeStep(6, XWF_POLICY_STRING_EVENT_ATTR.getInstance(), "G5.0.6_50"),
		new CreateIndexUpgradeStep(6, XWF_POLICY_STRING_EVENT_ATTR.getInstance(),
											 XWF_POLICY_STRING_EVENT_ATTR.XWFPOLSTREVNTAT_U1,
											 "G5.0.6_51"),
		new CreateConstraintUpgradeStep(6, XWF_POLICY_STRING_EVENT_ATTR.getInstance(),
											 XWF_POLICY_STRING_EVENT_ATTR.XWFPOLSTREVNTATFK1,
											 "G5.0.6_52"),
		
		new CreateTableUpgradeStep(6, XWF_OPERAND.getInstance(), "G5.0.6_53"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND.getInstance(),
											XWF_OPERAND.XWF_OPERAND_U1,
											"G5.0.6_54"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND.getInstance(),
											XWF_OPERAND.XWF_OPERAND_U2,
											"G5.0.6_55"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND.getInstance(),
											XWF_OPERAND.XWF_OPERAND_N1,
											"G5.0.6_56"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND.getInstance(),
											XWF_OPERAND.XWF_OPERAND_N2,
											"G5.0.6_57"),
		new CreateConstraintUpgradeStep(6, XWF_OPERAND.getInstance(),
											 XWF_OPERAND.XWF_OPERAND_FK1,
											 "G5.0.6_58"),

		new CreateTableUpgradeStep(6, XWF_OPERAND_ACE.getInstance(), "G5.0.6_59"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND_ACE.getInstance(),
											 XWF_OPERAND_ACE.XWF_OPACE_U1,
											 "G5.0.6_60"),
		new CreateConstraintUpgradeStep(6, XWF_OPERAND_ACE.getInstance(),
											 XWF_OPERAND_ACE.XWF_OPCE_FK1,
											 "G5.0.6_61"),
		
		new CreateTableUpgradeStep(6, XWF_OPERAND_ATTRIBUTES.getInstance(), "G5.0.6_62"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND_ATTRIBUTES.getInstance(),
											 XWF_OPERAND_ATTRIBUTES.XWF_OPATTR_U1,
											 "G5.0.6_63"),
		new CreateConstraintUpgradeStep(6, XWF_OPERAND_ATTRIBUTES.getInstance(),
											 XWF_OPERAND_ATTRIBUTES.XWF_OPATTR_FK1,
											 "G5.0.6_64"),
		
		new CreateTableUpgradeStep(6, XWF_OPERAND_METADATA.getInstance(), "G5.0.6_65"),
		new CreateIndexUpgradeStep(6, XWF_OPERAND_METADATA.getInstance(),
											 XWF_OPERAND_METADATA.XWF_OPMETADATA_U1,
											 "G5.0.6_66"),
		new CreateConstraintUpgradeStep(6, XWF_OPERAND_METADATA.getInstance(),
											 XWF_OPERAND_METADATA.XWF_OPMETADATA_FK1,
											 "G5.0.6_67"),
		
	
		new CreateTableUpgradeStep(6, QRTZ_JOB_DETAILS.getInstance(), "G5.0.6_68"),
		new CreateIndexUpgradeStep(6, QRTZ_JOB_DETAILS.getInstance(),
																			QRTZ_JOB_DETAILS.QRTZ_JOB_DETS_U1,
																			"G5.0.6_69"),
	
		new CreateTableUpgradeStep(6, QRTZ_TRIGGERS.getInstance(), "G5.0.6_70"),
		new CreateIndexUpgradeStep(6, QRTZ_TRIGGERS.getInstance(),
																			QRTZ_TRIGGERS.QRTZ_TRIGGERS_U1,
																			"G5.0.6_71"),
		new CreateConstraintUpgradeStep(6, QRTZ_TRIGGERS.getInstance(),
																			QRTZ_TRIGGERS.QRTZ_TRIGGERS_FK1,
																			"G5.0.6_72"),
	
		new CreateTableUpgradeStep(6, QRTZ_CALENDARS.getInstance(), "G5.0.6_73"),
		new CreateIndexUpgradeStep(6, QRTZ_CALENDARS.getInstance(),
																			QRTZ_CALENDARS.QRTZ_CALENDARS_U1,
																			"G5.0.6.74"),
	
		new CreateTableUpgradeStep(6, QRTZ_CRON_TRIGGERS.getInstance(), "G5.0.6_75"),
		new CreateIndexUpgradeStep(6, QRTZ_CRON_TRIGGERS.getInstance(),
																			QRTZ_CRON_TRIGGERS.QRTZ_CRON_TRIG_U1,
																			"G5.0.6_76"),
		new CreateConstraintUpgradeStep(6, QRTZ_CRON_TRIGGERS.getInstance(),
																			QRTZ_CRON_TRIGGERS.QRTZ_CRON_TRIG_FK1,
																			"G5.0.6_77"),
	
		new CreateTableUpgradeStep(6, QRTZ_FIRED_TRIGGERS.getInstance(), "G5.0.6_78"),
		new CreateIndexUpgradeStep(6, QRTZ_FIRED_TRIGGERS.getInstance(),
																			QRTZ_FIRED_TRIGGERS.QRTZ_FIRED_TRIG_U1,
																			"G5.0.6_79"),
	
		new CreateTableUpgradeStep(6, QRTZ_JOB_LISTENERS.getInstance(), "G5.0.6_80"),
		new CreateIndexUpgradeStep(6, QRTZ_JOB_LISTENERS.getInstance(),
																			QRTZ_JOB_LISTENERS.QRTZ_JOB_LIST_U1,
																			"G5.0.6_81"),
		new CreateConstraintUpgradeStep(6, QRTZ_JOB_LISTENERS.getInstance(),
																			QRTZ_JOB_LISTENERS.QRTZ_JOB_LIST_FK1,
																			"G5.0.6_82"),
	
		new CreateTableUpgradeStep(6, QRTZ_LOCKS.getInstance(), "G5.0.6_83"),
		new CreateIndexUpgradeStep(6, QRTZ_LOCKS.getInstance(),
																			QRTZ_LOCKS.QRTZ_LOCKS_U1,
																			"G5.0.6_84"),
	
		new CreateTableUpgradeStep(6, QRTZ_PAUSED_TRIGGER_GRPS.getInstance(), "G5.0.6_85"),
		new CreateIndexUpgradeStep(6, QRTZ_PAUSED_TRIGGER_GRPS.getInstance(),
																			QRTZ_PAUSED_TRIGGER_GRPS.QRTZPTRIGGRPS_U1,
																			"G5.0.6_86"),
	
		new CreateTableUpgradeStep(6, QRTZ_SCHEDULER_STATE.getInstance(), "G5.0.6_87"),
		new CreateIndexUpgradeStep(6, QRTZ_SCHEDULER_STATE.getInstance(),
																			QRTZ_SCHEDULER_STATE.QRTZSCHEDST_U1,
																			"G5.0.6_88"),
	
		new CreateTableUpgradeStep(6, QRTZ_SIMPLE_TRIGGERS.getInstance(), "G5.0.6_89"),
		new CreateIndexUpgradeStep(6, QRTZ_SIMPLE_TRIGGERS.getInstance(),
																			QRTZ_SIMPLE_TRIGGERS.QRTZSIMPTRIG_U1,
																			"G5.0.6_90"),
		new CreateConstraintUpgradeStep(6, QRTZ_SIMPLE_TRIGGERS.getInstance(),
																			QRTZ_SIMPLE_TRIGGERS.QRTZSIMPTRIG_FK1,
																			"G5.0.6_91"),
	
		new CreateTableUpgradeStep(6, QRTZ_TRIGGER_LISTENERS.getInstance(), "G5.0.6_92"),
		new CreateIndexUpgradeStep(6, QRTZ_TRIGGER_LISTENERS.getInstance(),
																			QRTZ_TRIGGER_LISTENERS.QRTZTRIGLIST_U1,
																			"G5.0.6_93"),
		new CreateConstraintUpgradeStep(6, QRTZ_TRIGGER_LISTENERS.getInstance(),
																			QRTZ_TRIGGER_LISTENERS.QRTZTRIGLIST_FK1,
																			"G5.0.6_94"),
	
		new CreateTableUpgradeStep(6, QRTZ_BLOB_TRIGGERS.getInstance(), "G5.0.6_95"),
		new CreateIndexUpgradeStep(6, QRTZ_BLOB_TRIGGERS.getInstance(),
																			QRTZ_BLOB_TRIGGERS.QRTZBLOBTRIG_U1,
																			"G5.0.6_96"),
		new CreateConstraintUpgradeStep(6, QRTZ_BLOB_TRIGGERS.getInstance(),
																			QRTZ_BLOB_TRIGGERS.QRTZBLOBTRIG_FK1,
																			"G5.0.6_97"),
	
		new CreateTableUpgradeStep(6, REACTOR_EVENT.getInstance(), "G5.0.6_98"),
		new CreateIndexUpgradeStep(6, REACTOR_EVENT.getInstance(),
																			REACTOR_EVENT.REACEVENT_U1,
																			"G5.0.6_99"),
	
		new CreateTableUpgradeStep(6, REACTOR_ACLUPDATED.getInstance(), "G5.0.6_100"),
		new CreateIndexUpgradeStep(6, REACTOR_ACLUPDATED.getInstance(),
																			REACTOR_ACLUPDATED.REACACLUPD_U1,
																			"G5.0.6_101"),
		new CreateConstraintUpgradeStep(6, REACTOR_ACLUPDATED.getInstance(),
																			REACTOR_ACLUPDATED.REACACLUPD_FK1,
																			"G5.0.6_102"),
	
		new CreateTableUpgradeStep(6, REACTOR_OPERANDUPDATED.getInstance(), "G5.0.6_103"),
		new CreateIndexUpgradeStep(6, REACTOR_OPERANDUPDATED.getInstance(),
																			REACTOR_OPERANDUPDATED.REACOPERUPD_N1,
																			"G5.0.6_104"),
		new CreateConstraintUpgradeStep(6, REACTOR_OPERANDUPDATED.getInstance(),
																			REACTOR_OPERANDUPDATED.REACOPERUPD_FK1,
																			"G5.0.6_105"),
	
		new CreateTableUpgradeStep(6, REACTOR_OPERANDVALUES.getInstance(), "G5.0.6_106"),
		new CreateIndexUpgradeStep(6, REACTOR_OPERANDVALUES.getInstance(),
																			REACTOR_OPERANDVALUES.REACOPERVAL_U1,
																			"G5.0.6_107"),
		new CreateIndexUpgradeStep(6, REACTOR_OPERANDVALUES.getInstance(),
																			REACTOR_OPERANDVALUES.REACOPERVAL_N1,
																			"G5.0.6_108"),
		new CreateConstraintUpgradeStep(6, REACTOR_OPERANDVALUES.getInstance(),
																			REACTOR_OPERANDVALUES.REACOPEVAL_FK1,
																			"G5.0.6_109"),
	
		new CreateTableUpgradeStep(6, REACTOR_POLICYEXECUTED.getInstance(), "G5.0.6_110"),
		new CreateIndexUpgradeStep(6, REACTOR_POLICYEXECUTED.getInstance(),
																			REACTOR_POLICYEXECUTED.REACPOLEXE_U1,
																			"G5.0.6_111"),
		new CreateConstraintUpgradeStep(6, REACTOR_POLICYEXECUTED.getInstance(),
																			REACTOR_POLICYEXECUTED.REACPOLEXE_FK1,
																			"G5.0.6_112"),
	
		new CreateTableUpgradeStep(6, REACTOR_PROCESSSTARTED.getInstance(), "G5.0.6_113"),
		new CreateIndexUpgradeStep(6, REACTOR_PROCESSSTARTED.getInstance(),
																			REACTOR_PROCESSSTARTED.REACPROSTARTED_U1,
																			"G5.0.6_114"),
		new CreateConstraintUpgradeStep(6, REACTOR_PROCESSSTARTED.getInstance(),
																			REACTOR_PROCESSSTARTED.REACPROSTARTED_FK1,
																			"G5.0.6_115"),
	
		new CreateTableUpgradeStep(6, REACTOR_PROCESSSTOPPED.getInstance(), "G5.0.6_116"),
		new CreateIndexUpgradeStep(6, REACTOR_PROCESSSTOPPED.getInstance(),
																			REACTOR_PROCESSSTOPPED.REACPROSTOPPED_U1,
																			"G5.0.6_117"),
		new CreateConstraintUpgradeStep(6, REACTOR_PROCESSSTOPPED.getInstance(),
																			REACTOR_PROCESSSTOPPED.REACPROSTOPPED_FK1,
																			"G5.0.6_118"),
	
		new CreateTableUpgradeStep(6, REACTOR_STATUSADDED.getInstance(), "G5.0.6_119"),
		new CreateIndexUpgradeStep(6, REACTOR_STATUSADDED.getInstance(),
																			REACTOR_STATUSADDED.REACSTATADD_U1,
																			"G5.0.6_120"),
		new CreateConstraintUpgradeStep(6, REACTOR_STATUSADDED.getInstance(),
																			REACTOR_STATUSADDED.REACSTATADD_FK1,
																			"G5.0.6_121"),
	
		new CreateTableUpgradeStep(6, REACTOR_STATUSREMOVED.getInstance(), "G5.0.6_122"),
		new CreateIndexUpgradeStep(6, REACTOR_STATUSREMOVED.getInstance(),
																			REACTOR_STATUSREMOVED.REACSTATREMOVED_U1,
																			"G5.0.6_123"),
		new CreateConstraintUpgradeStep(6, REACTOR_STATUSREMOVED.getInstance(),
																			REACTOR_STATUSREMOVED.REACSTATREMOVE_FK1,
																			"G5.0.6_124"),
	
		new CreateTableUpgradeStep(6, XWF_REACTOR_EVENT.getInstance(), "G5.0.6_125"),
		new CreateIndexUpgradeStep(6, XWF_REACTOR_EVENT.getInstance(),
																			XWF_REACTOR_EVENT.XWF_REACEVENT_U1,
																			"G5.0.6_126"),
	
		new CreateTableUpgradeStep(6, XWF_STATUS.getInstance(), "G5.0.6_127"),
		new CreateIndexUpgradeStep(6, XWF_STATUS.getInstance(),
																			XWF_STATUS.XWF_STATUS_U1,
																			"G5.0.6_128"),
		new CreateIndexUpgradeStep(6, XWF_STATUS.getInstance(),
																			XWF_STATUS.XWF_STATUS_U2,
																			"G5.0.6_129"),
		new CreateIndexUpgradeStep(6, XWF_STATUS.getInstance(),
																			XWF_STATUS.XWF_STATUS_N1,
																			"G5.0.6_130"),
		new CreateIndexUpgradeStep(6, XWF_STATUS.getInstance(),
																			XWF_STATUS.XWF_STATUS_N2,
																			"G5.0.6_131"),
		new CreateConstraintUpgradeStep(6, XWF_STATUS.getInstance(),
																			XWF_STATUS.XWF_STATUS_FK1,
																			"G5.0.6_132"),
	
		new CreateTableUpgradeStep(6, XWF_STATUS_ACE.getInstance(), "G5.0.6_133"),
		new CreateIndexUpgradeStep(6, XWF_STATUS_ACE.getInstance(),
																			XWF_STATUS_ACE.XWF_STATACE_U1,
																			"G5.0.6_134"),
		new CreateConstraintUpgradeStep(6, XWF_STATUS_ACE.getInstance(),
																			XWF_STATUS_ACE.XWF_STATACE_FK1,
																			"G5.0.6_135"),
	
		new CreateTableUpgradeStep(6, XWF_STATUS_ATTRIBUTES.getInstance(), "G5.0.6_136"),
		new CreateIndexUpgradeStep(6, XWF_STATUS_ATTRIBUTES.getInstance(),
																			XWF_STATUS_ATTRIBUTES.XWF_STATATTR_U1,
																			"G5.0.6_137"),
		new CreateConstraintUpgradeStep(6, XWF_STATUS_ATTRIBUTES.getInstance(),
																			XWF_STATUS_ATTRIBUTES.XWF_STATATTR_FK1,
																			"G5.0.6_138"),
	
		new CreateTableUpgradeStep(6, XWF_STATUS_METADATA.getInstance(), "G5.0.6_139"),
		new CreateIndexUpgradeStep(6, XWF_STATUS_METADATA.getInstance(),
																			XWF_STATUS_METADATA.XWF_STATMDATA_U1,
																			"G5.0.6_140"),
		new CreateConstraintUpgradeStep(6, XWF_STATUS_METADATA.getInstance(),
																			XWF_STATUS_METADATA.XWF_STATMDATA_FK1,
																			"G5.0.6_141"),
	
		new CreateTableUpgradeStep(6, XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(), "G5.0.6_142"),
		new CreateIndexUpgradeStep(6, XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(),
																			XWF_TIMER_LAB_PATH_EVT_ATTR.XWFTIMLABPEVNATU1,
																			"G5.0.6_143"),
		new CreateConstraintUpgradeStep(6, XWF_TIMER_LAB_PATH_EVT_ATTR.getInstance(),
																			XWF_TIMER_LAB_PATH_EVT_ATTR.XWFTIMLBPEVNATFK1,
																			"G5.0.6_144"),
	
		new CreateTableUpgradeStep(6, XWF_TIMER_SPEC.getInstance(), "G5.0.6_145"),
		new CreateIndexUpgradeStep(6, XWF_TIMER_SPEC.getInstance(),
																			XWF_TIMER_SPEC.XWF_TIMSPEC_U1,
																			"G5.0.6_146"),
		new CreateIndexUpgradeStep(6, XWF_TIMER_SPEC.getInstance(),
																			XWF_TIMER_SPEC.XWF_TIMSPEC_N1,
																			"G5.0.6_147"),
		new CreateConstraintUpgradeStep(6, XWF_TIMER_SPEC.getInstance(),
																			XWF_TIMER_SPEC.XWF_TIMSPEC_FK1,
																			"G5.0.6_148"),
		new CreateConstraintUpgradeStep(6, XWF_TIMER_SPEC.getInstance(),
																			XWF_TIMER_SPEC.XWF_TIMSPEC_FK2,
																			"G5.0.6_149"),
	
		new CreateTableUpgradeStep(6, XWF_TIMERSTRINGEVENTATTR.getInstance(), "G5.0.6_150"),
		new CreateIndexUpgradeStep(6, XWF_TIMERSTRINGEVENTATTR.getInstance(),
																			XWF_TIMERSTRINGEVENTATTR.XWFTIMSTREVNTATTU1,
																			"G5.0.6_151"),
		new CreateConstraintUpgradeStep(6, XWF_TIMERSTRINGEVENTATTR.getInstance(),
																			XWF_TIMERSTRINGEVENTATTR.XWFTIMSTEVNTATFK1,
																			"G5.0.6_152"),
		
	
		new CreateTableUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(), "G5.0.6_153"),
		new CreateIndexUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_U1,
																			"G5.0.6_154"),
		new CreateIndexUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_N1,
																			"G5.0.6_155"),
		new CreateIndexUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCHE_N2,
																			"G5.0.6_156"),
		new CreateIndexUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_N3,
																			"G5.0.6_157"),
		new CreateConstraintUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK1,
																			"G5.0.6_158"),
		new CreateConstraintUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK2,
																			"G5.0.6_159"),
		new CreateConstraintUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK3,
																			"G5.0.6_160"),
		new CreateConstraintUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK4,
																			"G5.0.6_161"),
		new CreateConstraintUpgradeStep(6, XWF_CONDITIONAL_CHANGE.getInstance(),
																			XWF_CONDITIONAL_CHANGE.XWF_CONDCH_FK5,
																			"G5.0.6_162"),
		
	
	
		new CreateTableUpgradeStep(6, XWF_PROCESS_CURRENTSTATUS.getInstance(), "G5.0.6_163"),
		new CreateIndexUpgradeStep(6, XWF_PROCESS_CURRENTSTATUS.getInstance(),
																			XWF_PROCESS_CURRENTSTATUS.XWF_PROCCSTAT_U1,
																			"G5.0.6_164"),
        new CreateConstraintUpgradeStep(6, XWF_PROCESS_CURRENTSTATUS.getInstance(),
																			XWF_PROCESS_CURRENTSTATUS.XWF_PROCCSTAT_FK1,
																			"G5.0.6_165"),
		new CreateConstraintUpgradeStep(6, XWF_PROCESS_CURRENTSTATUS.getInstance(),
																			XWF_PROCESS_CURRENTSTATUS.XWF_PROCCSTAT_FK2,
																			"G5.0.6_166"),
	
		// fill in default data
		new UpgradeStep(6, "stepAddQRTZDefaults", "ADD_QRTZ_DEFAULTS", "G5.0.6_167"),
		new UpgradeStep(6, "stepAddReactorSequenceAuditTrial", "ADD_REACTOR_SEQUENCE", "G5.0.6_168"),
		new UpgradeStep(6, "stepAddReactorTrigger1", "ADD_REACTOR_TRIGGER1", "G5.0.6_169"),
		new UpgradeStep(6, "stepAddReactorTrigger2", "ADD_REACTOR_TRIGGER2", "G5.0.6_170"),
		new UpgradeStep(6, "stepAddHibernateSequence", "ADD_HIBERNATE_SEQUENCE", "G5.0.6_171"),
		
		//version 7
		new UpgradeStep(7, "stepAddHibernateSequencePostGres", "ADD_HIBERNATE_SEQUENCE", "G5.0.7_0"),

		//version 8
		new UpgradeStep(8, "stepConvertWorkflowACEs", "CONVERT_WORKFLOW_ACES", "G5.0.8_0"),
		
		new AddParameterUpgradeStep(9, 145, "G5.0.9_0"),
		new UpgradeStep(9, "setWorkflowFlagToCurrentClassificationSetting",
								 "UPDATE_WORKFLOW_ENABLED_FLAG", "G5.0.9_1"),
        
		new NullUpgradeStep(10),
		new NullUpgradeStep(11),
		new NullUpgradeStep(12),
		
		new UpgradeStep(13, "stepFixReactorNulls",
								 "FIX_REACTOR_NULLS", "G5.0.13_0"),
	   
		new UpgradeStep(14, "stepFixStepConvertWorkflowACEs",
								 "CONVERT_WORKFLOW_PROCESS_ACES", "G5.0.14_0"),

		new UpgradeStep(15, "stepRepopulateDirectoryTemplateTable2",
								 "PROCESS_TABLE", "XY_DIR_CFG", "G5.0.15_0"),
		
		new NullUpgradeStep(16),
		
	   new CreateIndexUpgradeStep(17, IDG_GROUP_MEMBERS.getInstance(), 
											IDG_GROUP_MEMBERS.IDG_GRP_MEMS_N1,
                                            "G5.0.17_0"),
		new CreateIndexUpgradeStep(17, XY_PRIVATE_GROUPS.getInstance(), 
											XY_PRIVATE_GROUPS.XY_PR_GRPS_N2,
                                            "G5.0.17_1"),
		new CreateIndexUpgradeStep(17, IDG_ADDRESS_BOOK_ENTRIES.getInstance(),
											IDG_ADDRESS_BOOK_ENTRIES.IDG_ADD_BK_ENTS_N1,
                                            "G5.0.17_2"),
		new AddParameterUpgradeStep(18, 146, "G5.0.18_0"), 
		
		new UpgradeStep(19, "stepConvertPostgreSQLIDG_USERS", "CONVERT_POSTGRES_IDG_USERS", "G5.0.19_0"),
		new NullUpgradeStep(20),
		
		new CreateIndexUpgradeStep(21, 
											XWF_PROCESS.getInstance(),
											XWF_PROCESS.XWF_PROCESS_N6,
											"G5.0.21_0"),

		new NullUpgradeStep(22),
		new UpgradeStep(23, "stepFixBandwidthInXY_DIR_CFG", "PROCESS_TABLE", "XY_DIR_CFG", "G5.0.23_0"),
		new UpgradeStep(23, "stepPrepareIDG_USERS", "PROCESS_TABLE", "IDG_USERS", "G5.0.23_1"),
		new NullUpgradeStep(24)
        };
        // Later steps depend on earlier ones: QRTZ_LOCKS is created before stepAddQRTZDefaults
        // inserts into it, stepFixReactorNulls at 13 fills ROOTPROCESS before
        // stepFixStepConvertWorkflowACEs at 14 matches on ROOTPROCESS = REALID, and
        // stepRepopulateDirectoryTemplateTable2 at 15 writes the -1 BANDWIDTH_QUOTA values that
        // stepFixBandwidthInXY_DIR_CFG at 23 then adjusts.
        return l_steps;
		
    }
    
    /**
     * Name of the restart table handed to the engine through getRestartTableName; it is a fixed
     * string, the same for every sub-version.
     */
    final protected static String RESTART_TABLE = "V430_UPGRADE_RESTART";
    public String getRestartTableName(){
        return RESTART_TABLE;
    }
	
	/**
	 * Together with getUpgradeMinorVersion this reports the target release 5.0, matching the G5.0
	 * prefix of the step ids.
	 */
	public int getUpgradeMajorVersion(){
		return 5;
	}
	
	public int getUpgradeMinorVersion(){
		return 0;
	}
	
	/**
	* set the short_string_display with the short_string_value for all string
	* properties that are not case_sensitive.
	*/
	public void stepPopulateShortStringDisplay(UpgradeContext p_context)
		   throws SQLException, NoValueException {

		// The statement is built only from literals, so it has no bind parameters. It copies
		// SHORT_STRING_VALUE into the new SHORT_STRING_DISPLAY column for each row whose property
		// definition has DATATYPE 9 or 10 and CASE_SENSITIVE = 'N'; rows of other definitions keep
		// the value the added column was created with.
		String l_sql =
			"UPDATE XY_FILE_PROPERTIES SET SHORT_STRING_DISPLAY = SHORT_STRING_VALUE "
			+ "WHERE PROPERTY_DEFINITION_ID IN "
			+ "(SELECT ID FROM XY_PROPERTY_DEFINITIONS "
			+ "WHERE (DATATYPE = "
			+ 9
			+ " OR DATATYPE = "
			+ 10
			+ ")"
			+ "AND CASE_SENSITIVE = 'N')";
		// The statement comes from the context's Bridelin helper, and closePreparedStatements is
		// called on the context afterwards instead of closing l_stmt directly.
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		// The returned row count is not read; zero matching rows is not an error and the step
		// still completes.
		l_stmt.executeUpdate();
		p_context.closePreparedStatements();
	}
	
	/** See stepPopulateDisplayColumn */
	public void stepPopulateDisplay1(UpgradeContext p_context)
		throws SQLException, NoValueException {
		// Column number 1 becomes both DISPLAY1 and STRING1 in the generated SQL and the
		// COLUMN_INDEX value tested in XY_PROPERTY_DEFINITIONS.
		stepPopulateDisplayColumn(1, p_context);
	}
	
	/** See stepPopulateDisplayColumn */
	public void stepPopulateDisplay2(UpgradeContext p_context)
		throws SQLException, NoValueException {
		// Same as stepPopulateDisplay1 with column number 2.
		stepPopulateDisplayColumn(2, p_context);
	}
	
	/** See stepPopulateDisplayColumn */
	public void stepPopulateDisplay3(UpgradeContext p_context)
		throws SQLException, NoValueException {
		// Same as stepPopulateDisplay1 with column number 3.
		stepPopulateDisplayColumn(3, p_context);
	}
	
	/** See stepPopulateDisplayColumn */
	public void stepPopulateDisplay4(UpgradeContext p_context)
		throws SQLException, NoValueException {
		// Same as stepPopulateDisplay1 with column number 4.
		stepPopulateDisplayColumn(4, p_context);
	}
	
	/** See stepPopulateDisplayColumn */
	public void stepPopulateDisplay5(UpgradeContext p_context)
		throws SQLException, NoValueException {
		// Same as stepPopulateDisplay1 with column number 5.
		stepPopulateDisplayColumn(5, p_context);
	}
	
	/**
	* Copies the string value from the STRING# column of XY_FILE_INDEXED_PROPS
	* into the matching DISPLAY# column.
	*/
	private void stepPopulateDisplayColumn(int p_num, UpgradeContext p_context)
		   throws SQLException, NoValueException {
		// The column number is concatenated into both column names and the COLUMN_INDEX test, so
		// p_num must name columns that exist, 1 to 5 as called here. For p_num = 3 the text reads
		// UPDATE XY_FILE_INDEXED_PROPS SET DISPLAY3 = STRING3 WHERE EXISTS (SELECT ID FROM
		// XY_PROPERTY_DEFINITIONS WHERE DATATYPE = 9 AND COLUMN_INDEX = 3 AND IS_INDEXED = 'Y' AND
		// CASE_SENSITIVE = 'N').
		String l_sql = "UPDATE XY_FILE_INDEXED_PROPS SET DISPLAY"
			+ p_num
			+ " = STRING"
			+ p_num
			+ " WHERE EXISTS "
			+ "(SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE"
			+ " DATATYPE = "
			+ 9
			+ " AND COLUMN_INDEX = "
			+ p_num
			+ " AND IS_INDEXED = 'Y'"
			+ " AND CASE_SENSITIVE = 'N')";
		// As in stepPopulateShortStringDisplay, the statement is released through
		// closePreparedStatements on the context once the update has run.
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		l_stmt.executeUpdate();
		p_context.closePreparedStatements();
	}
	
	/** change the content search parameter value to the new implementation class */
	public void stepUpdateContentSearchParameterValue(UpgradeContext p_context)
		   throws Exception {
		// Only rows of the parameter Bridelin.StorageServer.ContentSearchClass that hold one of
		// the two listed class names are rewritten; any other value of that parameter is left as
		// it is, and a missing parameter row means no change at all.
		String l_sql =
			"UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = "
			+ "'com.bridelin.storageServer.search.content.ContentSearchImpl' "
			+ "WHERE PARAMETER_NAME = 'Bridelin.StorageServer.ContentSearchClass' AND "
			+ "(PARAMETER_VALUE = 'com.bridelin.plugins.lucene.LuceneSearch' "
			+ " OR PARAMETER_VALUE = 'com.bridelin.storageServer.search.content.CaseInsensitiveTextSearchImpl')";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		// execute is used rather than executeUpdate, so the number of rewritten rows is not read.
		l_stmt.execute();
	}
	
	/**
	 * Seeds QRTZ_LOCKS with five lock names, one row per execute. The table is created earlier in
	 * sub-version 6, after the old one is dropped, so in the listed order these inserts go into a
	 * new, empty table.
	 */
	public void stepAddQRTZDefaults(UpgradeContext p_context)
		   throws Exception {
		// The insert lists no columns and a single value, so it only works while QRTZ_LOCKS has
		// exactly one column.
		String l_insert = "INSERT INTO QRTZ_LOCKS VALUES (?)";
		PreparedStatement l_stmt =
			p_context.getBridelinDbPreparedStatement(l_insert);
		// The same prepared statement is reused: each setString replaces the bound value before
		// the next execute, giving five separate rows.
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
		// Closed directly rather than through closePreparedStatements on the context.
		l_stmt.close();
	}
	
	/**
	 * Does nothing, so step G5.0.6_168 completes without touching the database.
	 */
	public void stepAddReactorSequenceAuditTrial(UpgradeContext p_context)
		   throws Exception {
		//no-op
	}
	/**
	 * Does nothing, so step G5.0.6_169 completes without touching the database.
	 */
	public void stepAddReactorTrigger1(UpgradeContext p_context)
		   throws Exception {
		//no-op
	}
	
	/**
	 * Does nothing, so step G5.0.6_170 completes without touching the database.
	 */
	public void stepAddReactorTrigger2(UpgradeContext p_context)
		   throws Exception {
		//no-op
	}
	
	/**
	 * Does nothing, so step G5.0.6_171 completes without touching the database.
	 */
	public void stepAddHibernateSequence(UpgradeContext p_context)
		   throws Exception {
		//no-op
	}
	
	/**
	 * Drops the old workflow and scheduler tables one at a time through dropTable, which absorbs
	 * failures the database info accepts and rethrows the rest. It is listed after
	 * stepDropWFConstraints, so the foreign keys that step names are already gone when these drops
	 * run.
	 */
	public void stepDropWFTables(UpgradeContext p_context)
			throws Exception {
			// These are the old table names; several differ from the tables created later, for
			// example CONDITIONALCHANGE against XWF_CONDITIONAL_CHANGE, and those old tables are
			// not recreated under their old names.
			dropTable(p_context, "ATTACHMENT");
			dropTable(p_context, "ACE");
			dropTable(p_context, "AUTHTOKENS");
			dropTable(p_context, "CONDITIONALCHANGE");
			dropTable(p_context, "HIBMEDIATIONOBJECT");
			dropTable(p_context, "OPERAND");
			dropTable(p_context, "OPERANDACE");
			dropTable(p_context, "OPERANDATTRIBUTES");
			dropTable(p_context, "OPERANDMETADATA");
			dropTable(p_context, "PERSISTENT");
			dropTable(p_context, "POLICY");
			dropTable(p_context, "POLICYACE");
			dropTable(p_context, "POLICYATTRIBUTES");
			dropTable(p_context, "POLICYLABELPATHEVENTATTRIBUTE");
			dropTable(p_context, "POLICYMETADATA");
			dropTable(p_context, "POLICYSTRINGEVENTATTRIBUTE");
			dropTable(p_context, "PROCESS_CURRENTSTATUS");
			dropTable(p_context, "PROCESS");
			dropTable(p_context, "PROCESSACE");
			dropTable(p_context, "PROCESSATTRIBUTES");
			dropTable(p_context, "PROCESSMETADATA");
			dropTable(p_context, "REACTOREVENT");
			dropTable(p_context, "STATUS");
			dropTable(p_context, "STATUSACE");
			dropTable(p_context, "STATUSATTRIBUTES");
			dropTable(p_context, "STATUSMETADATA");
			dropTable(p_context, "TIMERLABELPATHEVENTATTRIBUTE");
			dropTable(p_context, "TIMERSPEC");
			dropTable(p_context, "TIMERSTRINGEVENTATTRIBUTE");
			// From here the dropped names are the same as tables that sub-version 6 creates again,
			// so these drops must run before the matching CreateTableUpgradeStep entries.
			dropTable(p_context, "QRTZ_BLOB_TRIGGERS");
			dropTable(p_context, "QRTZ_CALENDARS");
			dropTable(p_context, "QRTZ_CRON_TRIGGERS");
			dropTable(p_context, "QRTZ_FIRED_TRIGGERS");
			dropTable(p_context, "QRTZ_JOB_DETAILS");
			dropTable(p_context, "QRTZ_JOB_LISTENERS");
			dropTable(p_context, "QRTZ_LOCKS");
			dropTable(p_context, "QRTZ_PAUSED_TRIGGER_GRPS");
			dropTable(p_context, "QRTZ_SCHEDULER_STATE");
			dropTable(p_context, "QRTZ_SIMPLE_TRIGGERS");
			dropTable(p_context, "QRTZ_TRIGGER_LISTENERS");
			dropTable(p_context, "QRTZ_TRIGGERS");
			dropTable(p_context, "REACTOR_ACLUPDATED");
			dropTable(p_context, "REACTOR_EVENT");
			dropTable(p_context, "REACTOR_OPERANDUPDATED");
			dropTable(p_context, "REACTOR_OPERANDVALUES");
			dropTable(p_context, "REACTOR_POLICYEXECUTED");
			dropTable(p_context, "REACTOR_PROCESSSTARTED");
			dropTable(p_context, "REACTOR_PROCESSSTOPPED");
			dropTable(p_context, "REACTOR_STATUSADDED");
			dropTable(p_context, "REACTOR_STATUSREMOVED");
	   
	   
	}
	   
	/**
	 * Issues ALTER TABLE ... DROP CONSTRAINT for each old foreign key, by table and constraint
	 * name passed as written. Nothing is looked up in the database catalog first, so whether a
	 * constraint that is already gone stops the step depends on the error handling in
	 * dropConstraint.
	 */
	public void stepDropWFConstraints(UpgradeContext p_context)
			throws Exception {
			// A table with several foreign keys gets one call per key, for example five for
			// CONDITIONALCHANGE and three for PROCESS.
			dropConstraint(p_context, "CONDITIONALCHANGE",
						   "FKFFD321D6B5B3B643");
			dropConstraint(p_context, "CONDITIONALCHANGE",
						   "FKFFD321D6FA784BC2");
			dropConstraint(p_context, "CONDITIONALCHANGE",
						   "FKFFD321D6ED8D1E6F");
			dropConstraint(p_context, "CONDITIONALCHANGE",
						   "FKFFD321D6F24AED9E");
			dropConstraint(p_context, "CONDITIONALCHANGE",
						   "FKFFD321D6C4AB08AA");
			dropConstraint(p_context, "OPERAND",
						   "FKB4B708C9ED8D1E6F");
			dropConstraint(p_context, "OPERANDACE",
						   "FKFFE8CF1AE9F40DCF");
			dropConstraint(p_context, "OPERANDATTRIBUTES",
						   "FKA14B0AE0B4B708C9");
			dropConstraint(p_context, "OPERANDMETADATA",
						   "FK8017AAF8B4B708C9");
			dropConstraint(p_context, "POLICY",
						   "FKC56DA532ED8D1E6F");
			dropConstraint(p_context, "POLICYACE",
						   "FKF28C6E11E9F40DCF");
			dropConstraint(p_context, "POLICYATTRIBUTES",
						   "FK353BF809C56DA532");
			dropConstraint(p_context, "POLICYLABELPATHEVENTATTRIBUTE",
						   "FK553C9129C56DA532");
			dropConstraint(p_context, "POLICYMETADATA",
						   "FKFE83CE61C56DA532");
			dropConstraint(p_context, "POLICYSTRINGEVENTATTRIBUTE",
						   "FKD4562BE5C56DA532");
			dropConstraint(p_context, "PROCESS_CURRENTSTATUS",
						   "FKECFB50DBED8D1E6F");
			dropConstraint(p_context, "PROCESS_CURRENTSTATUS",
						   "FKECFB50DBCACDCFF2");
			dropConstraint(p_context, "PROCESS",
						   "FKED8D1E6FE629D32D");
			dropConstraint(p_context, "PROCESS",
						   "FKED8D1E6FC4AB08AA");
			dropConstraint(p_context, "PROCESS",
								"FKED8D1E6FC3893553");
			dropConstraint(p_context, "PROCESSACE",
								"FK192A0FB4E9F40DCF");
			dropConstraint(p_context, "PROCESSATTRIBUTES",
								"FK9596C906ED8D1E6F");
			dropConstraint(p_context, "PROCESSMETADATA",
								"FK4468BA9EED8D1E6F");
			dropConstraint(p_context, "STATUS",
								"FKCACDCFF2ED8D1E6F");
			dropConstraint(p_context, "STATUSACE",
								"FK849B4B51E9F40DCF");
			dropConstraint(p_context, "STATUSATTRIBUTES",
								"FK3375B2C9CACDCFF2");
			dropConstraint(p_context, "STATUSMETADATA",
								"FK116D3921CACDCFF2");
			dropConstraint(p_context, "TIMERLABELPATHEVENTATTRIBUTE",
								"FK762589B6DBCBE438");
			dropConstraint(p_context, "TIMERSPEC",
								"FK33AD4805C6729A");
			dropConstraint(p_context, "TIMERSPEC",
			 "FK33AD480ED8D1E6F");
			dropConstraint(p_context, "TIMERSTRINGEVENTATTRIBUTE",
								"FK83D1C678DBCBE438");
			// The QRTZ_ and REACTOR_ constraint names match the names of the constraint fields
			// used by the new table definitions, such as QRTZBLOBTRIG_FK1, and are dropped here
			// ahead of the CreateConstraintUpgradeStep entries that use those fields.
			dropConstraint(p_context, "QRTZ_BLOB_TRIGGERS",
								"QRTZBLOBTRIG_FK1");
			dropConstraint(p_context, "QRTZ_CRON_TRIGGERS",
								"QRTZ_CRON_TRIG_FK1");
			dropConstraint(p_context, "QRTZ_JOB_LISTENERS",
								"QRTZ_JOB_LIST_FK1");
			dropConstraint(p_context, "QRTZ_SIMPLE_TRIGGERS",
								"QRTZSIMPTRIG_FK1");
			dropConstraint(p_context, "QRTZ_TRIGGER_LISTENERS",
								"QRTZTRIGLIST_FK1");
			dropConstraint(p_context, "QRTZ_TRIGGERS",
								"QRTZ_TRIGGERS_FK1");
			dropConstraint(p_context, "REACTOR_ACLUPDATED",
								"REACACLUPD_FK1");
			dropConstraint(p_context, "REACTOR_OPERANDUPDATED",
								"REACOPERUPD_FK1");
			dropConstraint(p_context, "REACTOR_OPERANDVALUES",
								"REACOPEVAL_FK1");
			dropConstraint(p_context, "REACTOR_POLICYEXECUTED",
			 "REACPOLEXE_FK1");
			dropConstraint(p_context, "REACTOR_PROCESSSTARTED",
			 "REACPROSTARTED_FK1");
			dropConstraint(p_context, "REACTOR_PROCESSSTOPPED",
								"REACPROSTOPPED_FK1");
			dropConstraint(p_context, "REACTOR_STATUSADDED",
								"REACSTATADD_FK1");
			dropConstraint(p_context, "REACTOR_STATUSREMOVED",
								"REACSTATREMOVE_FK1");
	}
	
	public void stepAddHibernateSequencePostGres(UpgradeContext p_context)
		   throws Exception {
		//no-op
	}
	
	/**
	 * Changes Workflow ACEs with role 'OWNER' to 'ACTIVITY_OWNER' for Activities
	 * (processes that are not their own root process).
	 * 
	 * @param p_context
	 * @throws Exception
	 */
	public void stepConvertWorkflowACEs(UpgradeContext p_context) throws Exception
	{
	    // change owner ACEs of non-root processes to the role of ACTIVITY_OWNER.
	    
	    String l_activityAceSql = "UPDATE XWF_PROCESS_ACE SET ACE_ROLE = '" + "ACTIVITY_OWNER" + 
	        "' WHERE ACE_ROLE = '" + "OWNER" + "' AND XWF_PROCESS_ACE.ASSIGNEE IN "
	        +"(SELECT REALID FROM XWF_PROCESS WHERE ROOTPROCESS != REALID) ";
	    
	    // ASSIGNEE is compared with REALID values from XWF_PROCESS, so only OWNER rows whose
	    // ASSIGNEE is the REALID of a process with ROOTPROCESS different from its REALID change;
	    // other roles are untouched. For a process with REALID 7 and ROOTPROCESS 3 its OWNER ACEs
	    // become ACTIVITY_OWNER; with both 3 they stay OWNER. Under SQL rules a null ROOTPROCESS
	    // makes the != test unknown, so such processes do not match.
	    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_activityAceSql);
	    l_stmt.execute();
	    
	}
	
	/**
	 * Copies the Bridelin.Classification.Enabled value into Bridelin.Workflow.Enabled with one
	 * UPDATE and a scalar subquery. Under standard SQL the copied value is NULL when the
	 * classification row is missing, the update fails if the subquery finds more than one row, and
	 * nothing changes when no workflow row exists. It is listed after the AddParameterUpgradeStep
	 * of sub-version 9.
	 */
	public void setWorkflowFlagToCurrentClassificationSetting(UpgradeContext p_context) throws Exception
	{
	    String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = " +
	    "  (SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " + 
	    "   WHERE PARAMETER_NAME = 'Bridelin.Classification.Enabled') WHERE PARAMETER_NAME = 'Bridelin.Workflow.Enabled' ";
	    
	    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
	    
		// execute is used rather than executeUpdate, so the number of updated rows is not read.
		l_stmt.execute();
	}
	
	/**
	 * Fix cases where ROOTPROCESS = null. Root processes point to themselves,
	 * other processes with a parent point to their parent.
	 * @param p_context
	 * @throws SQLException
	 */
	public void stepFixReactorNulls(UpgradeContext p_context) throws SQLException, NoValueException
	{
	    
	    // Roots are handled first: a row marked ISROOT whose ROOTPROCESS is null gets its own
	    // REALID.
	    String l_sql = "UPDATE XWF_PROCESS SET ROOTPROCESS = REALID WHERE ROOTPROCESS IS NULL AND ISROOT = ?";
	    
	    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
	    // ISROOT is bound with setBoolean, so the JDBC driver maps true to whatever form the
	    // column uses.
	    l_stmt.setBoolean(1,true);
	    l_stmt.executeUpdate();
	    
	    // Then non-roots with a parent get ROOTPROCESS = PARENT, the direct parent rather than the
	    // top of the chain. Example: root R, child C with PARENT R and grandchild G with PARENT C
	    // end with ROOTPROCESS R, R and C. Rows with ISROOT false and no PARENT keep a null
	    // ROOTPROCESS.
	    l_sql =  "UPDATE XWF_PROCESS SET ROOTPROCESS = PARENT WHERE ROOTPROCESS IS NULL AND PARENT IS NOT NULL AND ISROOT = ?";
	    
	    l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
	    l_stmt.setBoolean(1,false);
	    l_stmt.executeUpdate();
	}
	
	
	/**
	 * Changes Workflow ACEs with role 'OWNER' on root processes to 'PROCESS_OWNER'.
	 * @param p_context
	 * @throws Exception
	 */
	public void stepFixStepConvertWorkflowACEs(UpgradeContext p_context) throws Exception
	{
	   
	    // Counterpart of stepConvertWorkflowACEs for roots: OWNER becomes PROCESS_OWNER when the
	    // ASSIGNEE is the REALID of a process whose ROOTPROCESS equals its REALID. It relies on
	    // roots filled in by stepFixReactorNulls, listed at sub-version 13 before this step at 14,
	    // since a null ROOTPROCESS never compares equal.
	    String l_processAceSql = "UPDATE XWF_PROCESS_ACE SET ACE_ROLE = '" + "PROCESS_OWNER" + 
	    		"' WHERE ACE_ROLE = '" + "OWNER" + "' AND XWF_PROCESS_ACE.ASSIGNEE IN "
            +"(SELECT REALID FROM XWF_PROCESS WHERE ROOTPROCESS = REALID) ";
	    
	    PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_processAceSql);
	    // The row count is not read; no matching ACE rows simply means no change.
	    l_stmt.executeUpdate();
	 }
	
	    
	/**
	 * This step repopulates the DirectoryTemplate table by copying every row of the previous
	 * table that does not yet exist in the current one.
	 * 
	 * @param p_context
	 * @throws InstallModelException
	 * @throws SQLException
	 * @throws NoValueException
	 */
	public void stepRepopulateDirectoryTemplateTable2(UpgradeContext p_context) throws InstallModelException, SQLException, NoValueException
		{
	    // Builds a single INSERT INTO XY_DIR_CFG (columns) SELECT values FROM old table XDC WHERE
	    // NOT EXISTS statement; the column list and the select list are filled in the same loop,
	    // so entry i of each list refers to the same column.
	    StringBuffer l_sql = new StringBuffer("INSERT INTO ");
	    l_sql.append("XY_DIR_CFG");
	    l_sql.append(" (");

	    StringBuffer l_columnList = new StringBuffer();
			StringBuffer l_selectList = new StringBuffer();

	    // The column list that XY_DIR_CFG returns for arguments 5, 0, 14 is the set of target
	    // columns; each name handled below gets a fixed value or a renamed source, and any other
	    // column is read from the old table under the same name.
	    Column l_columns[] = XY_DIR_CFG.getInstance().getColumns(5, 0, 14);
	    for (int i=0; i<l_columns.length; i++)
				{ 
					// For every copied row QUOTA and BANDWIDTH_QUOTA get -1, OWNER the string
					// literal XY_CREATOR, QUOTA_LOCKED, FORCED_VERSIONING and FORCED_LOGGING 'Y',
					// DEFAULT_LOGGING and DEFAULT_VERSIONING 'N', TEMPLATE_NAME the old NAME
					// column and TRASH_PATH 'trash'.
					if (l_columns[i].getName().equals("QUOTA"))
					{
						l_selectList.append("-1");
					}
					else if (l_columns[i].getName().equals("BANDWIDTH_QUOTA"))
					{
						l_selectList.append("-1");
					}
					else if (l_columns[i].getName().equals("OWNER"))
					{
						// Quoted, so this is a constant string value, not a column reference.
						l_selectList.append("'XY_CREATOR'");
					}
					else if (l_columns[i].getName().equals("QUOTA_LOCKED") ||
							 l_columns[i].getName().equals("FORCED_VERSIONING") ||
							 l_columns[i].getName().equals("FORCED_LOGGING")
							 )
					{
						l_selectList.append("'Y'");
					}
					else if (l_columns[i].getName().equals("DEFAULT_LOGGING") ||
							 l_columns[i].getName().equals("DEFAULT_VERSIONING")
							 )
					{
						l_selectList.append("'N'");
					}
					else if (l_columns[i].getName().equals("TEMPLATE_NAME"))
					{
						// the template name is taken from the old NAME column
						l_selectList.append("XDC.NAME");
					}
					else if (l_columns[i].getName().equals("TRASH_PATH"))
					{
						// the trash path defaults to 'trash'
						l_selectList.append("'trash'");
					}
				else
				{
					// Any other column must exist in the old table under the same name, or the
					// whole INSERT fails.
					l_selectList.append("XDC.");
					l_selectList.append(l_columns[i].getName());
				}
				l_columnList.append(l_columns[i].getName());
	       // Commas go after every entry except the last, so for columns A, B and C the lists
	       // become A,B,C and XDC.A,XDC.B,XDC.C.
	       if (i+1 < l_columns.length)
					{
						 l_columnList.append(",");
						 l_selectList.append(",");
	       }
	    }
	    l_sql.append(l_columnList.toString());
	    l_sql.append(") SELECT ");
			l_sql.append(l_selectList.toString());
	    l_sql.append(" FROM ");
	    
			// The source table name comes from InstallerUtil.truncateTableName applied to
			// XY_DIR_CFG and the V420_ prefix, aliased XDC so both the select list and the NOT
			// EXISTS test can refer to it.
			l_sql.append(InstallerUtil.truncateTableName("XY_DIR_CFG", V420_VERSION_PREFIX));
			l_sql.append(" XDC ");
			// Only rows whose DIR_CFG_ID is not yet in XY_DIR_CFG are copied: if the old table
			// holds ids 1, 2 and 3 and the new one holds 2, rows 1 and 3 are inserted, and running
			// the step again adds nothing by id.
			l_sql.append(" WHERE NOT EXISTS (SELECT * FROM XY_DIR_CFG XDC2 WHERE XDC2.DIR_CFG_ID = XDC.DIR_CFG_ID)");

	    Connection l_dbcon = null;
	    try
	    {
				// This step uses the primary connection with getPreparedStatement, where the other
				// steps use getBridelinDbPreparedStatement.
				l_dbcon = p_context.getPrimaryDbConnection();
				p_context.getPreparedStatement(l_dbcon, l_sql.toString()).execute();
				// Clearing the reference after a successful execute means the catch only rolls
				// back when obtaining the statement or running it threw.
				l_dbcon = null;
	    }
	    catch (SQLException l_sqe)
	    {
				// Rolls back the work pending on the primary connection.
				if ( l_dbcon != null )
					l_dbcon.rollback();
			}
		}
	
		/**
		 * Does nothing, so step G5.0.19_0 completes without touching the database.
		 */
		public void stepConvertPostgreSQLIDG_USERS(UpgradeContext p_context) throws Exception
		{
	    //no-op
		}
		
	/**
	 * Sets BANDWIDTH_QUOTA to -2 on directory templates that still have -1 and whose parent
	 * template has a different value. The update repeats until no more rows change, so the
	 * change walks down the template tree.
	 */
	public void stepFixBandwidthInXY_DIR_CFG(UpgradeContext p_context) throws Exception
	{
		// Each pass marks a -1 template whose parent's BANDWIDTH_QUOTA is not -1, including
		// parents set to -2 by the pass before. Example: root 100, child -1, grandchild -1; pass
		// one sets the child to -2, pass two the grandchild, pass three changes 0 rows and ends
		// the loop. A -1 template whose ancestors are all -1 is never changed.
		String l_sql = "UPDATE XY_DIR_CFG SET BANDWIDTH_QUOTA = -2 "
 				  + "WHERE BANDWIDTH_QUOTA = -1 AND PARENT_DIR_ID IN (SELECT " 
 				  + "DIR_CFG_ID" + " FROM XY_DIR_CFG WHERE BANDWIDTH_QUOTA != -1)";
 				  
 	 // The same prepared statement is executed again on each pass; the subquery is evaluated anew
 	 // every time, which lets the change move down one level per pass.
 	 PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);

 	int l_numChanges = 0;
 	do
 	{  
 		// Ends when a pass updates no rows; rows only move from -1 to -2, so every pass that
 		// continues lowers the count of -1 rows and the loop must stop.
 		l_numChanges = l_stmt.executeUpdate();
 	} while (l_numChanges > 0);
 	
 	// Closed directly rather than through closePreparedStatements on the context.
 	l_stmt.close();	  
	}
		
	/**
	 * If any subdirectory templates exist, marks every user with a home directory as in-process
	 * by prefixing the home directory with INPROCESS.
	 * 
	 * @param p_context
	 * @throws Exception
	 */
	public void stepPrepareIDG_USERS(UpgradeContext p_context) throws Exception
	{
		// first find all subdirectory templates
		int[] l_homeDirCfgs = this.getSubDirectoryTemplateIDs(p_context);
		
		// Only the number of ids matters here; getSubDirectoryTemplateIDs returns an empty array
		// when no template has a parent, and then no user is changed.
		if ((l_homeDirCfgs != null) && (l_homeDirCfgs.length > 0))
		{
			// Now just find all users with a value in the home directory field and log it as in-process
			String l_sql = new StringBuffer().append("UPDATE IDG_USERS SET HOME_DIRECTORY = '").append(INPROCESS).append("' || HOME_DIRECTORY ")
				.append("WHERE HOME_DIRECTORY IS NOT NULL ").toString();
	
			// The || operator is SQL string concatenation, so a HOME_DIRECTORY of /home/a becomes
			// INPROCESS/home/a; rows with a null HOME_DIRECTORY are excluded by the WHERE clause.
			PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);

			l_stmt.executeUpdate();
			l_stmt.close();
		}
	}
	
	/**
	 * Prefix that stepPrepareIDG_USERS puts in front of each non-null HOME_DIRECTORY.
	 */
	protected static String INPROCESS = "INPROCESS";
	
	/**
	 * Runs after the steps, per the class comment; it only runs the QRTZ_SCHEDULER_STATE cleanup,
	 * and any SQLException from that cleanup reaches the caller.
	 */
	protected void postupgradehook( UpgradeContext p_upgradeContext ) throws SQLException
	{
		stepCleanUpUnboundedQuartzTableGrowth( p_upgradeContext );
	}

	/**
	 * Returns the ids of all directory templates that have a parent template.
	 * 
	 * @param p_context
	 * @throws Exception
	 */
	protected int[] getSubDirectoryTemplateIDs(UpgradeContext p_context) throws Exception
	{
		// PARENT_DIR_ID > -1 selects templates with a parent, so a value of -1 or lower counts as
		// no parent; ids come back in whatever order the database returns.
		String l_sql = "SELECT DIR_CFG_ID FROM XY_DIR_CFG WHERE PARENT_DIR_ID > -1 ";
		PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
		ResultSet l_rset = l_stmt.executeQuery();
		// Rows are gathered in a list first because their count is unknown until the result set is
		// exhausted, then copied into an int array; with no rows the array has length zero, never
		// null.
		ArrayList<Integer> l_templates = new ArrayList<Integer>();
		while (l_rset.next())
		{
			l_templates.add(Integer.valueOf(l_rset.getInt(1)));
		}
		// Only the result set is closed here; the statement came from the context helper.
		l_rset.close();
		int[] l_ids = new int[l_templates.size()];
		for (int i = 0; i < l_templates.size(); i++)
		{
			// Auto-unboxing turns each stored Integer back into an int.
			l_ids[i] = l_templates.get(i);
		}
		return l_ids;
	}

	/**
	 * Removes the QRTZ_SCHEDULER_STATE rows that have a RECOVERER value and commits.
	 * 
	 * @param p_upgradeContext
	 * @throws SQLException 
	 */
	private void stepCleanUpUnboundedQuartzTableGrowth(UpgradeContext p_upgradeContext) throws SQLException 
	{
		// Deletes each scheduler state row that has a RECOVERER value; rows with a null RECOVERER
		// stay.
		String l_sql = "DELETE FROM QRTZ_SCHEDULER_STATE WHERE RECOVERER IS NOT NULL";
		
		PreparedStatement l_stmt = p_upgradeContext.getBridelinDbPreparedStatement(l_sql);
		// The number of deleted rows is not read; an empty table is not an error.
		l_stmt.executeUpdate();
		// The delete is committed on the Bridelin connection before the prepared statements are
		// closed.
		p_upgradeContext.getBridelinDbConnection().commit();
	    p_upgradeContext.closePreparedStatements();
	}
	
	protected static int m_totalNumberOfUsersToUpdate = -1;
	protected static int m_numberOfUsersCurrentlyUpdated = 0;
	
	protected static int m_numberOfDocstoresUpgradedSoFar = 0;
	
	static {
		// Registers this class's version header string with ClassVersionCache once, when the class
		// is initialized.
		ClassVersionCache.addClass(
			"$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/GlobalSchemaUpgradeFrom43To50.java,v 51.6 2006/12/05 20:00:40 devuser Exp $");
	}
	
    /**
     * Builds ALTER TABLE <table> DROP CONSTRAINT <name> from the two arguments, for example ALTER
     * TABLE QRTZ_TRIGGERS DROP CONSTRAINT QRTZ_TRIGGERS_FK1, and runs it on the statement from the
     * context.
     */
    private void dropConstraint(UpgradeContext p_context, String p_tableName, String p_constraintName)
         throws Exception {
		try {
			StringBuffer l_statement = new StringBuffer("ALTER TABLE ");
			l_statement.append(p_tableName);
			l_statement.append(" DROP CONSTRAINT ");
			l_statement.append(p_constraintName);
			p_context.getStatement().execute(l_statement.toString());
		} catch (SQLException l_e) {
			// The cast needs getDatabaseInfo to return a DatabaseInfoImpl, otherwise
			// ClassCastException is thrown here. An error it does not accept is rethrown unchanged
			// and ends the step.
			if (!((DatabaseInfoImpl) p_context.getDatabaseInfo())
				.isSQLExceptionOKDuringDropConstraints(l_e)) {
				throw l_e;
			}
			// After an accepted failure the Bridelin connection is rolled back, so the failed
			// statement does not affect the drops that follow on that connection. If the rollback
			// itself fails, the step ends with an InstallModelException.
			try {
                p_context.getBridelinDbConnection().rollback();
			} catch (SQLException l_se) {
				throw new InstallModelException(
					"GlobalSchemaUpgradeFrom43To50:552",
					l_se);
			}
		}
	}
	/**
	 * Same pattern as dropConstraint for DROP TABLE <name>, with acceptance decided by
	 * isSQLExceptionOKDuringDropTables instead.
	 */
	private void dropTable(UpgradeContext p_context, String p_tableName)
      throws Exception {
		try {
			// Runs on the statement from the context, like dropConstraint, so a failed drop and
			// its rollback happen in the same place as the constraint drops.
			p_context.getStatement().execute(
				new StringBuffer().append("DROP TABLE ").append(
					p_tableName).toString());
		} catch (SQLException l_e) {
			// An error the database info does not accept for table drops is rethrown unchanged and
			// stops stepDropWFTables at that table.
			if (!((DatabaseInfoImpl) p_context.getDatabaseInfo())
				.isSQLExceptionOKDuringDropTables(l_e)) {
				throw l_e;
			}
			try {
                // An accepted failure is followed by a rollback of the Bridelin connection before
                // the next drop; if that rollback fails, the step ends with an
                // InstallModelException carrying its own code string.
                p_context.getBridelinDbConnection().rollback();
			} catch (SQLException l_se) {
				throw new InstallModelException(
					"GlobalSchemaUpgradeFrom43To50:573",
					l_se);
			}
		}
	}
}
