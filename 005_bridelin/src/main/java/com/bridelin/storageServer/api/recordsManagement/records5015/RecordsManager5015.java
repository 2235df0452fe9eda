/*
 * Turns records management on and off for one virtual server, classifies file-system entries as
 * records, record folders, record categories or series, converts entries into those kinds, and
 * performs the destroy, transfer and accede dispositions. State that lasts is kept in
 * virtual-server parameters: the enabled flag, the RM root name, the fiscal year end and the
 * default accede class. State for one transaction is kept in the Context's transactional map:
 * created-entry IDs, the entries whose allowed classes are being set, and disposition flags. Every
 * classification check compares paths against the stored root name, so enableRecordsManagement
 * must run first.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.migration.DocumentRepositoryExporter;
import com.bridelin.storageServer.api.migration.DocumentRepositoryImporter;
import com.bridelin.storageServer.api.migration.ExportOptions;
import com.bridelin.storageServer.api.migration.ImportOptions;
import com.bridelin.storageServer.api.recordsManagement.IllegalRecordsManagementActionException;
import com.bridelin.storageServer.api.recordsManagement.RecordsManagementPolicyListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.AccededState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.TransferredState;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesCreatedEvent;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagement5015PolicyListener;
import com.bridelin.storageServer.recordsManagement.reports.VitalDocumentEmailThread;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.storageServer.security.roles.AbilityImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

/**
 * RecordsManager5015 is the main entry point for interacting with records management features and metadata.
 */

public class RecordsManager5015
{

	/**
	 * Registers this class's identifier string with ClassVersionCache once, when the class is
	 * loaded.
	 */
	static
	{
	 ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/RecordsManager5015.java#79 $");
	}


/*
 ************************************ BEGIN WARNING ***************************************
 
 Any changes made to these names should also be made in the actual strings. Additionally, these
 names should be changed to the updated 5015 names whenever there are changes to the 5015
 specification.
*/

	public static final String RECORD_DOCUMENT_CLASS_NAME = "XY_RECORD";
	/**
	 * Description key paired with RECORD_DOCUMENT_CLASS_NAME, the class that
	 * getRecordDocumentClass looks up and that intenalIsElectronicRecord compares each file
	 * against.
	 */
	public static final String RECORD_DOCUMENT_CLASS_DESC = "XY_RECORD_DESC";

        /**
         * Name of the document class used by email records
         */
	public static final String EMAIL_RECORD_DOCUMENT_CLASS_NAME = "XY_EMAIL_RECORD";
        /**
         * Description of the document class used by email records
         */
	public static final String EMAIL_RECORD_DOCUMENT_CLASS_DESC = "XY_EMAIL_RECORD_DESC";

        /**
         * Name of the document class used by physical records
         */
	public static final String PHYSICAL_RECORD_DOCUMENT_CLASS_NAME = "XY_PHYSICAL_RECORD";
        /**
         * Description of the document class used by physical records
         */
	public static final String PHYSICAL_RECORD_DOCUMENT_CLASS_DESC = "XY_PHYSICAL_RECORD_DESC";

        /**
         * Name of the document class used for accessioning to NARA.
         */
	public static final String NARA_DOCUMENT_CLASS_NAME = "XY_ACCEDE_TO_NARA";

	/**
	 * Class that makeRecordFolder assigns and internalIsRecordFolder requires. It is also one of
	 * the allowed child classes that makeRecordCategory sets on a category.
	 */
	public static final String RECORD_FOLDER_DOCUMENT_CLASS_NAME = "XY_RECORD_FOLDER";
	public static final String RECORD_FOLDER_DOCUMENT_CLASS_DESC = "XY_RECORD_FOLDER_DESC";

	/**
	 * Class that makeRecordCategory assigns and internalIsRecordCategory requires. It is the only
	 * allowed child class that makeSeries sets on a series.
	 */
	public static final String RECORD_CATEGORY_DOCUMENT_CLASS_NAME = "XY_RECORD_CATEGORY";
	public static final String RECORD_CATEGORY_DOCUMENT_CLASS_DESC = "XY_RECORD_CATEGORY_DESC";

	/**
	 * Role that disableRecordsManagement deletes when RolesManager.findRole finds it on the server
	 * being disabled.
	 */
	public static final String ROLE_MANAGER_ROLE_NAME = "XY_ROLE_TO_MANAGE_ROLES";

        /**
         * Name of the ability used to manage abilities
         */
	public static final String ABILITY_TO_MANAGE_ABILITIES_NAME = RolesManager.ABILITY_TO_MANAGE_ABILITIES_NAME;
        /**
         * Name of the ability used to manage roles
         */
	public static final String ABILITY_TO_MANAGE_ROLES_NAME = RolesManager.ABILITY_TO_MANAGE_ROLES_NAME;

	/**
	 * The ability names from here through ABILITY_TO_EDIT_SUPPLEMENTAL_MARKINGS are the ones
	 * getRMAbilityNames returns, so disableRecordsManagement deletes each one that exists. A new
	 * ability that should be removed on disable must also be added to that list.
	 */
	public static final String ABILITY_TO_CREATE_RECORDS_NAME = "XY_ABILITY_TO_CREATE_RECORDS";
	public static final String ABILITY_TO_MODIFY_RECORDS_NAME = "XY_ABILITY_TO_MODIFY_RECORDS";
	public static final String ABILITY_TO_CREATE_RECORD_FOLDERS_NAME = "XY_ABILITY_TO_CREATE_RECORD_FOLDERS";
	public static final String ABILITY_TO_MODIFY_RECORD_FOLDERS_NAME = "XY_ABILITY_TO_MODIFY_RECORD_FOLDERS";
	public static final String ABILITY_TO_CREATE_RECORD_CATEGORIES_NAME = "XY_ABILITY_TO_CREATE_RECORD_CATEGORIES";
	public static final String ABILITY_TO_MODIFY_RECORD_CATEGORIES_NAME = "XY_ABILITY_TO_MODIFY_RECORD_CATEGORIES";
	public static final String ABILITY_TO_CREATE_SERIES_NAME = "XY_ABILITY_TO_CREATE_SERIES";
	public static final String ABILITY_TO_MODIFY_SERIES_NAME = "XY_ABILITY_TO_MODIFY_SERIES";
	public static final String ABILITY_TO_EDIT_RECORD_TEMPLATE_DOCUMENT_CLASS_NAME = "XY_ABILITY_TO_EDIT_RECORD_TEMPLATE_DOCUMENT_CLASS";
	public static final String ABILITY_TO_EDIT_EMAIL_RECORD_TEMPLATE_DOCUMENT_CLASS_NAME = "XY_ABILITY_TO_EDIT_EMAIL_RECORD_TEMPLATE_DOCUMENT_CLASS";
	public static final String ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS_NAME = "XY_ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS";
	public static final String ABILITY_TO_EDIT_RECORD_FOLDER_TEMPLATE_DOCUMENT_CLASS_NAME = "XY_ABILITY_TO_EDIT_RECORD_FOLDER_TEMPLATE_DOCUMENT_CLASS";
	public static final String ABILITY_TO_EDIT_RECORD_CATEGORY_TEMPLATE_DOCUMENT_CLASS_NAME = "XY_ABILITY_TO_EDIT_RECORD_CATEGORY_TEMPLATE_DOCUMENT_CLASS";
	public static final String ABILITY_TO_EDIT_ACCEDE_TEMPLATE_DOCUMENT_CLASS_NAME = "XY_ABILITY_TO_EDIT_ACCEDE_TEMPLATE_DOCUMENT_CLASS";
	public static final String ABILITY_TO_MODIFY_DISPOSITION_RULES_NAME = "XY_ABILITY_TO_MODIFY_DISPOSITION_RULES";
	public static final String ABILITY_TO_CREATE_DISPOSITION_RULES_NAME = "XY_ABILITY_TO_CREATE_DISPOSITION_RULES";
	public static final String ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES_NAME = "XY_ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES";
	public static final String ABILITY_TO_TRIGGER_FINAL_DISPOSITION = "XY_ABILITY_TO_TRIGGER_FINAL_DISPOSITION";
	public static final String ABILITY_TO_EDIT_VITAL_REVIEW_CYCLE = "XY_ABILITY_TO_EDIT_VITAL_REVIEW_CYCLE";
	public static final String ABILITY_TO_EDIT_SUPPLEMENTAL_MARKINGS = "XY_ABILITY_TO_EDIT_SUPPLEMENTAL_MARKINGS";
        /**
         * ABILITY_TO_UNTRANSFER is not listed in getRMAbilityNames, so disabling records
         * management does not delete it.
         */
        public static final String ABILITY_TO_UNTRANSFER = "XY_ABILITY_TO_UNTRANSFER_RECORDS";

	/**
	 * Property name keys. The classification checks in this class go only by document class,
	 * RM-space position and parent, never by any of these properties.
	 */
	public static final String MEDIA_TYPE_PROPERTY_NAME = "XY_MEDIA_TYPE";
	public static final String ORIGINATING_ORGANIZATION_PROPERTY_NAME = "XY_ORIGINATING_ORGANIZATION";
	public static final String ADDRESSEES_PROPERTY_NAME = "XY_ADDRESSEES";
	public static final String OTHER_ADDRESSEES_PROPERTY_NAME = "XY_OTHER_ADDRESSEES";
	public static final String PUBLICATION_DATE_PROPERTY_NAME = "XY_PUBLICATION_DATE";
	public static final String DATE_RECIEVED_PROPERTY_NAME = "XY_DATE_RECIEVED";
	public static final String PHYSICAL_LOCATION_PROPERTY_NAME = "XY_PHYSICAL_LOCATION";
	public static final String RENDITIONS_PROPERTY_NAME = "XY_RENDITIONS";
	public static final String CONFIDENTIALITY_STATUS_PROPERTY_NAME = "XY_CONFIDENTIALITY_STATUS";
	public static final String RELATED_RECORDS_PROPERTY_NAME = "XY_RELATED_RECORDS";
	public static final String DISPOSITION_AUTHORITY_PROPERTY_NAME = "XY_DISPOSITION_AUTHORITY";
	public static final String PERMANENT_RECORD_INDICATOR_PROPERTY_NAME = "XY_PERMANENT_RECORD_INDICATOR";
	public static final String VITAL_RECORD_INDICATOR_PROPERTY_NAME = "XY_VITAL_RECORD_INDICATOR";
	public static final String VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD_PROPERTY_NAME = "XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD";
	public static final String SUPPLEMENTAL_MARKING_LIST_PROPERTY_NAME = "XY_SUPPLEMENTAL_MARKING_LIST";

        /**
         * Name of the property used for storing who is the record author
         */
        public static final String AUTHOR_PROPERTY_NAME = "XY_AUTHOR";

        /**
         * Name of the property used for storing the subject
         */
        public static final String SUBJECT_PROPERTY_NAME = "XY_SUBJECT";

        /**
         * Name of the property used for storing the description
         */
        public static final String DESCRIPTION_PROPERTY_NAME = "XY_DESCRIPTION";


	public static final String ASSOCIATED_FILE_PLANS_PROPERTY_NAME = "XY_ASSOCIATED_FILE_PLANS";
	public static final String CLOSED_TO_FUTURE_ADDITIONS_PROPERTY_NAME = "XY_CLOSED_TO_FUTURE_ADDITIONS";

        /**
         * Name of the property used to record format
         */
        public static final String FORMAT_PROPERTY_NAME = "XY_FORMAT";

        /**
         * Name of the property used for the filing date of a record
         */
        public static final String DATE_FILED_PROPERTY_NAME = "XY_DATE_FILED";
	public static final String VITAL_RECORD_REVIEWED_PROPERTY_NAME = "XY_VITAL_RECORD_REVIEWED";
	public static final String VITAL_RECORD_UPDATED_PROPERTY_NAME = "XY_VITAL_RECORD_UPDATED";
	public static final String UNSCHEDULED_PROPERTY_NAME = "XY_UNSCHEDULED";
	public static final String SUPERSEDING_RECORD_PROPERTY_NAME = "XY_SUPERSEDING_RECORD";
	public static final String SUPERSEDED_RECORD_CONTACT_LIST_PROPERTY_NAME = "XY_SUPERSEDED_RECORD_CONTACT_LIST";
	public static final String ASSOCIATED_RECORDS_PROPERTY_NAME = "XY_ASSOCIATED_RECORDS";
	public static final String UNIQUE_IDENTIFIER_PROPERTY_NAME = "XY_UNIQUE_IDENTIFIER";

	public static final String VITAL_RECORD_CALCULATED_NEXT_REVIEW_PROPERTY_NAME = "XY_CALCULATED_NEXT_REVIEW_DATE";
	public static final String VITAL_RECORD_REVIEW_CONTACT_PROPERTY_NAME = "XY_VITAL_RECORD_REVIEW_CONTACT";

	public static final String RECORD_VERSION_NUMBER_PROPERTY_NAME = "XY_RECORD_VERSION_NUMBER";
	public static final String RECORD_VERSIONS_PROPERTY_NAME = "XY_RECORD_VERSIONS";


	/**
	 * Plain search keys for category and disposition-rule fields. No method in this class reads
	 * them.
	 */
	public static final String SEARCH_REC_CATEGORY_NAME = "XY_SEARCH_REC_CATEGORY_NAME";
	public static final String SEARCH_REC_CATEGORY_DESC = "XY_SEARCH_REC_CATEGORY_DESC";
	public static final String SEARCH_DISP_RULE_NAME = "XY_SEARCH_DISP_RULE_NAME";
	public static final String SEARCH_DISP_RULE_DESC = "XY_SEARCH_DISP_RULE_DESC";
	public static final String SEARCH_DISP_RULE_PHASE_NAMES = "XY_SEARCH_DISP_RULE_PHASE_NAMES";
	public static final String SEARCH_DISP_RULE_PHASE_DESCRIPTIONS = "XY_SEARCH_DISP_RULE_PHASE_DESCRIPTIONS";

        /**
         * this transactional map entry is set when a final disposition (destroy, transfer
         * or accede) has been performed on a record
         */
        public static final String PERFORMING_FINAL_DISPOSITION = "PERFORMING_FINAL_DISPOSITION";
        /**
         * Value that destroyEntry, transferEntry and accedeEntry store under
         * PERFORMING_FINAL_DISPOSITION once their work has finished without throwing.
         */
        public static final String PERFORMING_FINAL_DISPOSITION_TRUE = "true";

        /**
         * Transactional key set to PERFORMING_ACCEDE_TRUE by accedeEntry, accedeRecord and
         * accedeRecordFolder. An accede therefore leaves both this key and
         * PERFORMING_FINAL_DISPOSITION set, while a destroy or transfer sets only the latter.
         */
        public static final String PERFORMING_ACCEDE = "PERFORMING_ACCEDE";
        public static final String PERFORMING_ACCEDE_TRUE = "true";

/*
 ************************ END WARNING **************************
*/

        /**
         * Returns the Electronic Record document class of this VirtualServer.
         *
         * @param p_virtualServer This VirtualServer the DocClass will be returned from.
         * @param p_context API Context
         * @return DocumentClass named 'XY_RECORD'.
         * @throws BridelinException
         */
	public static DocumentClass getRecordDocumentClass(VirtualServer p_virtualServer,
                                                           Context p_context)
        throws BridelinException
        {
                // Resolves the class by its fixed name on every call. The result is used by
                // intenalIsElectronicRecord, makeRecord, the allowed-class lists of folders and
                // categories, and containsRecordObjects.
                return ClassificationManager.findDocumentClass(RecordsManager5015.RECORD_DOCUMENT_CLASS_NAME,
                                                               p_virtualServer,
                                                               p_context);
        }

        /**
         * Returns the Electronic Record Email document class of this VirtualServer.
         *
         * @param p_virtualServer This VirtualServer the DocClass will be returned from.
         * @param p_context API Context
         * @return DocumentClass named 'XY_EMAIL_RECORD'.
         * @throws BridelinException
         */
	public static DocumentClass getEmailRecordDocumentClass(VirtualServer p_virtualServer,
                                                                Context p_context)
        throws BridelinException
        {
                // Resolves the email record class by name on every call. internalIsEmailRecord,
                // makeEmailRecord, the allowed-class lists and containsRecordObjects all go
                // through this lookup.
                return ClassificationManager.findDocumentClass(RecordsManager5015.EMAIL_RECORD_DOCUMENT_CLASS_NAME,
                                                               p_virtualServer,
                                                               p_context);
        }


        /**
         * Returns the Physical Record's special document class of this VirtualServer.
         *
         * @param p_virtualServer This VirtualServer the DocClass will be returned from.
         * @param p_context API Context
         * @return DocumentClass named 'XY_PHYSICAL_RECORD'.
         * @throws BridelinException
         */
	public static DocumentClass getPhysicalRecordDocumentClass(VirtualServer p_virtualServer,
                                                                   Context p_context)
        throws BridelinException
        {
                // Resolves the physical record class by name on every call.
                // internalIsPhysicalRecord, makePhysicalRecord, the allowed-class lists and
                // containsRecordObjects all go through this lookup.
                return ClassificationManager.findDocumentClass(RecordsManager5015.PHYSICAL_RECORD_DOCUMENT_CLASS_NAME,
                                                               p_virtualServer,
                                                               p_context);
        }

	/**
	 * Looks up the class stored under NARA_DOCUMENT_CLASS_NAME. getDefaultAccedeDocumentClass
	 * falls back to this same class, and enableRecordsManagement installs it as the default.
	 */
	public static DocumentClass getNARADocumentClass(VirtualServer p_virtualServer,
                                                         Context p_context)
        throws BridelinException
        {
                return ClassificationManager.findDocumentClass(RecordsManager5015.NARA_DOCUMENT_CLASS_NAME,
                                                               p_virtualServer,
                                                               p_context);
        }


        /**
         * The name of the parameter to store what the default accessioning document class is.
         */
	private static String ACCEDE_DOC_CLASS_PARAM_NAME = "ACCEDE_DOC_CLASS";


        /**
         * Returns the Default Record Accessioning document class specified by
         * method setDefaultAccedeDocumentClass().
         * <p>
         * If no default has been specified, the NARA document class is looked up.
         */
        public static DocumentClass getDefaultAccedeDocumentClass(VirtualServer p_virtualServer,
                                                                  Context p_context)
        throws BridelinException
        {
                // Reads the name that setDefaultAccedeDocumentClass stored. The class is resolved
                // by name on each call, so renaming or deleting that class changes what this
                // method returns.
                String l_nameClass = p_virtualServer.getVirtualServerParameter(ACCEDE_DOC_CLASS_PARAM_NAME);

                // With no stored parameter, the lookup falls back to the NARA class name.
                if (l_nameClass == null)
                {
                        l_nameClass = RecordsManager5015.NARA_DOCUMENT_CLASS_NAME;
                }

                return ClassificationManager.findDocumentClass(l_nameClass,
                                                               p_virtualServer,
                                                               p_context);
        }

        /**
         * Sets the Default Record Accessioning document class.  The specified DocumentClass
         * cannot be null.
         */
	public static void setDefaultAccedeDocumentClass(DocumentClass p_accedeDocClass,
                                                         VirtualServer p_virtualServer,
                                                         Context p_context)
        throws BridelinException
        {
                // Rejects a null class, and any class whose virtual server is not equal to
                // p_virtualServer. Only the class name is persisted, so a later lookup on this
                // server returns the class by that name.
                if (p_accedeDocClass == null ||
                    !p_accedeDocClass.getVirtualServer().equals(p_virtualServer))
                {
                        throw new IllegalRecordsManagementActionException(
                                "RecordsManager5015:821 - Invalid default accede document class specified.",
                        p_context);
                }

                ((VirtualServerImpl) p_virtualServer).setVirtualServerParameter(
                                                      ACCEDE_DOC_CLASS_PARAM_NAME,
                                                      p_accedeDocClass.getName(),
                                                      p_context);
        }

	/**
	 * Resolves the record folder class by name. makeRecordFolder assigns it, and
	 * internalIsRecordFolder and the category allowed-class list use it.
	 */
	public static DocumentClass getRecordFolderDocumentClass(VirtualServer p_virtualServer,
                                                                 Context p_context)
        throws BridelinException
        {
                return ClassificationManager.findDocumentClass(RecordsManager5015.RECORD_FOLDER_DOCUMENT_CLASS_NAME,
                                                               p_virtualServer,
                                                               p_context);
        }

	/**
	 * Resolves the record category class by name. makeRecordCategory assigns it, and
	 * internalIsRecordCategory and the series allowed-class list use it.
	 */
	public static DocumentClass getRecordCategoryDocumentClass(VirtualServer p_virtualServer,
                                                                   Context p_context)
        throws BridelinException
        {
                return ClassificationManager.findDocumentClass(RecordsManager5015.RECORD_CATEGORY_DOCUMENT_CLASS_NAME,
                                                               p_virtualServer,
                                                               p_context);
        }


        /**
         * Enables records management for the given virtual server.
         */
	public static void enableRecordsManagement(VirtualServer p_virtualServer,
                                                   String p_RMRootDir,
                                                   String p_docstore,
                                                   Context p_context)
        throws BridelinException
        {
		// The input is trimmed only for this test, so "  " and " / " are rejected just as "" and
		// "/" are. The untrimmed name is what is created and stored afterwards.
		if (p_RMRootDir == null ||
                    p_RMRootDir.trim().equals("") ||
                    p_RMRootDir.trim().equals("/"))
		{
			throw new InvalidEntryNameException(
                                "RecordsManager5015:165 New Records Management root directory name can't be null, empty string, or /",
                                p_context);
		}

		// Enabling only proceeds from the disabled state. An already-enabled server reaches the
		// else branch and throws without changing anything.
		boolean l_enabledBefore = RecordsManager5015.isRecordsManagementEnabled(p_virtualServer);

		if (!l_enabledBefore)
                {

                        // register our own RM policy listener
                        RecordsManagementPolicyListener.setRecordsManagementPolicyListener(new RecordsManagement5015PolicyListener(), p_virtualServer, p_context);
                        // Both listeners are installed before any structural change in this
                        // method, ahead of classification, the root directory and the import.
                        RecordsManagementUtil.registerCommonPolicyListeners();

                        // Classification is enabled before any document-class lookup in this
                        // method.
                        ClassificationManager.enableClassification(p_virtualServer, p_context);

                        // flags this transaction for the policy listener while the RM structure is set up
			p_context.getTransactionalData().put(RecordsManagement5015PolicyListener.DISABLING_RM, p_virtualServer);

			// The root directory is created under p_docstore before the import, because the
			// importer is handed p_RMRootDir as the root it writes into.
			RecordsManager5015.createRMRootDirectory(p_virtualServer, p_RMRootDir, p_docstore, p_context);

			// Imports the bundled plan resource into the new root. A missing resource or a read
			// failure throws StorageServerException before the enabled flag is written, so
			// isRecordsManagementEnabled still reports false afterwards.
			RecordsManager5015.importRecordManagementDefinition(p_virtualServer, RecordsManager5015.DOCUMENT_REPOSITORY_DEFINITION_FILE, p_RMRootDir, p_context);

			// The enabled flag and root name are stored only after the structure exists.
			// setVirtualServerRMRootDirectory also looks up the root directory to set its
			// anonymous-comment flag, which needs the directory to be present.
			setVirtualServerEnabled(p_virtualServer, true, p_context);
			setVirtualServerRMRootDirectory(p_virtualServer, p_RMRootDir, p_context);

                        // Installs the NARA class as the default accede class. If the lookup
                        // returns null, setDefaultAccedeDocumentClass throws and enabling stops
                        // here.
                        setDefaultAccedeDocumentClass(
                                        ClassificationManager.findDocumentClass(
                                                              RecordsManager5015.NARA_DOCUMENT_CLASS_NAME,
                                                              p_virtualServer,
                                                              p_context),
                                p_virtualServer,
                                p_context);

			// The vital-document email thread is started only on a server instance.
			// disableRecordsManagement stops it without that test.
			if (ParameterMaster.SERVER_INSTANCE)
                        {
				VitalDocumentEmailThread.start(false);
                        }

		}
		else
		{
			// A second enable call on an enabled server ends here.
			throw new IllegalRecordsManagementActionException(
                                "RecordsManager5015:199 Records Management already enabled", 
                                p_context);
		}
	}

        /**
         * Disables records management for the given virtual server.
         */
	public static void disableRecordsManagement(VirtualServer p_virtualServer, Context p_context) throws BridelinException
	{

		// Disabling a server that is already disabled is a silent no-op, because there is no
		// branch for the false case.
		boolean l_enabledBefore = RecordsManager5015.isRecordsManagementEnabled(p_virtualServer);

		if (l_enabledBefore)
		{
			// Only the record, email record and physical record classes are tested for use.
			// Folders, categories and series on their own do not block disabling.
			if (RecordsManager5015.containsRecordObjects(p_virtualServer, p_context))
                        {
				throw new IllegalRecordsManagementActionException(
                                        "RecordsManager5015:134 Can not disable RecordsManagement on a VirtualServer that is storing Records.", 
                                        p_context);
                        }

                        // flags this transaction for the policy listener while the RM structure is removed
                	p_context.getTransactionalData().put(RecordsManagement5015PolicyListener.DISABLING_RM, p_virtualServer);

                        // The root directory is removed before its parameter is cleared, because
                        // removeRMRootDirectory finds the directory through getRMRootDirectory. If
                        // these two calls were swapped, the lookup would use the cleared value and
                        // the directory would stay.
                        removeRMRootDirectory(p_virtualServer, p_context);
			setVirtualServerRMRootDirectory(p_virtualServer, null, p_context);

                        // Each of the six RM document classes is looked up on its own and skipped
                        // when not found, so a server that was only partly set up can still be
                        // disabled. Each class that is found is unprotected and then passed to
                        // deleteDocumentClass.
                        DocumentClass l_recordClass = ClassificationManager.findDocumentClass(
                                                      RecordsManager5015.RECORD_DOCUMENT_CLASS_NAME,
                                                      p_virtualServer,
                                                      p_context);
			if(l_recordClass!=null)
			{
                                l_recordClass.setProtected(false, p_context);
                                ClassificationManager.deleteDocumentClass(
                                                      l_recordClass, 
                                                      p_context);
			}

                        DocumentClass l_emailRecordClass = ClassificationManager.findDocumentClass(
                                                           RecordsManager5015.EMAIL_RECORD_DOCUMENT_CLASS_NAME,
                                                           p_virtualServer,
                                                           p_context);
			if(l_emailRecordClass!=null)
			{
                                l_emailRecordClass.setProtected(false, p_context);
                                ClassificationManager.deleteDocumentClass(
                                                      l_emailRecordClass,
                                                      p_context);
			}

                        DocumentClass l_recordFolderClass = ClassificationManager.findDocumentClass(
                                                            RecordsManager5015.RECORD_FOLDER_DOCUMENT_CLASS_NAME,
                                                            p_virtualServer,
                                                            p_context);
			if(l_recordFolderClass!=null)
			{
                                l_recordFolderClass.setProtected(false, p_context);
                                ClassificationManager.deleteDocumentClass(
                                                      l_recordFolderClass,
                                                      p_context);
			}

                        DocumentClass l_recordCategoryClass = ClassificationManager.findDocumentClass(
                                                              RecordsManager5015.RECORD_CATEGORY_DOCUMENT_CLASS_NAME,
                                                              p_virtualServer,
                                                              p_context);
			if(l_recordCategoryClass!=null)
			{
                                l_recordCategoryClass.setProtected(false, p_context);
                                ClassificationManager.deleteDocumentClass(
                                                      l_recordCategoryClass, 
                                                      p_context);
			}

 			DocumentClass l_physicalRecordClass = ClassificationManager.findDocumentClass(
                                                              RecordsManager5015.PHYSICAL_RECORD_DOCUMENT_CLASS_NAME,
                                                              p_virtualServer,
                                                              p_context);
			if(l_physicalRecordClass!=null)
			{
                                l_physicalRecordClass.setProtected(false, p_context);
                                ClassificationManager.deleteDocumentClass(
                                                      l_physicalRecordClass, 
                                                      p_context);
			}
			DocumentClass l_accedeNaraClass = ClassificationManager.findDocumentClass(
                                                              RecordsManager5015.NARA_DOCUMENT_CLASS_NAME,
                                                              p_virtualServer,
                                                              p_context);
			if(l_accedeNaraClass!=null)
			{
                                l_accedeNaraClass.setProtected(false, p_context);
                                ClassificationManager.deleteDocumentClass(
                                                      l_accedeNaraClass, 
                                                      p_context);
			}

                        // The role-manager role is deleted only when it exists. The 0 argument is
                        // passed to RolesManager.deleteRole unchanged.
                        Role l_rmRoleManagerRole = RolesManager.findRole(
                                                   RecordsManager5015.ROLE_MANAGER_ROLE_NAME,
                                                   p_virtualServer,
                                                   p_context);
                        if (l_rmRoleManagerRole != null)
                        {
                             RolesManager.deleteRole(l_rmRoleManagerRole,
                                                     0,
                                                     p_context);
                        }

                        // A CantDeleteWhileInUseException from any ability is rethrown as
                        // IllegalRecordsManagementActionException. This stops the disable before
                        // the policy listener is cleared, the enabled flag is reset and the thread
                        // is stopped.
                        try
                        {
                        	deleteRMAbilities(p_virtualServer, p_context);
                        }
                        catch (CantDeleteWhileInUseException l_cdwiue)
                        {
                                throw new IllegalRecordsManagementActionException(
                                        "RecordsManager5015:275 Can't disable RM on a VirtualServer when Roles are configured to use it.",
                                        p_context);
                        }

                        // clearing the listener disables the RM policy checks for this virtual server
                        RecordsManagementPolicyListener.setRecordsManagementPolicyListener(null, p_virtualServer, p_context);

			// Written after every structural removal. An exception in any earlier step means this
			// line is not reached, so the flag keeps its ENABLED value.
			setVirtualServerEnabled(p_virtualServer, false, p_context);

			// Stops the email thread without testing ParameterMaster.SERVER_INSTANCE, unlike the
			// start in enableRecordsManagement.
			VitalDocumentEmailThread.stop(false);



		}

	}

        /**
         * This method determines if RecordsManagement is enabled for the given virtual server, based on
         * the virtual server's RM enabled parameter.
         */
	public static boolean isRecordsManagementEnabled(VirtualServer p_virtualServer)
	{
		// Any stored value other than ENABLED reads as disabled, including NOT_ENABLED, which
		// disable writes. A missing parameter also returns false.
		String l_value = p_virtualServer.getVirtualServerParameter(VIRTUAL_SERVER_ENABLED_PARAM_NAME);
		if (l_value != null)
                {
			return l_value.equals(ENABLED);
                }
		return false;
	}

	/**
	 * Parameter key for the enabled flag. setVirtualServerEnabled only ever writes ENABLED or
	 * NOT_ENABLED under it.
	 */
	private static String VIRTUAL_SERVER_ENABLED_PARAM_NAME = "XY_RECORDS_MANAGEMENT_ENABLED";
	/**
	 * Holds the root name given to enableRecordsManagement. Every classification check and
	 * isSeries compares entry paths against this value.
	 */
	private static String VIRTUAL_SERVER_RM_ROOT_DIR_PARAM_NAME = "XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME";
	/**
	 * The exact value isRecordsManagementEnabled compares with equals. Any other string,
	 * NOT_ENABLED included, means disabled.
	 */
	private static String ENABLED = "XY_ENABLED";
	private static String NOT_ENABLED = "XY_NOT_ENABLED";

	public static int getEndOfFiscalYearMonth(VirtualServer p_virtualServer)
        {
		// The stored text is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException. Without a stored value the default 11 is returned.
		String l_value = p_virtualServer.getVirtualServerParameter(END_OF_FISCAL_YEAR_MONTH_PARAM_NAME);
		if (l_value != null)
                {
			return Integer.parseInt(l_value);
                }
		return DEFAULT_END_OF_FISCAL_YEAR_MONTH;
	}
	/**
	 * No range check is made: the int is stored as its decimal string. For example, 6 is stored as
	 * "6", and getEndOfFiscalYearMonth parses it back to 6.
	 */
	public static void setEndOfFiscalYearMonth(int p_month,
                                                   VirtualServer p_virtualServer,
                                                   Context p_context)
        throws BridelinException
        {
                 ((VirtualServerImpl) p_virtualServer).internalSetVirtualServerParameter(
                                          RecordsManager5015.END_OF_FISCAL_YEAR_MONTH_PARAM_NAME,
                                          p_month + "",
                                          p_context);
	}

	/**
	 * Parsed the same way as the month. A non-numeric value throws NumberFormatException, and a
	 * missing one returns the default 30.
	 */
	public static int getEndOfFiscalYearDay(VirtualServer p_virtualServer)
        {
		String l_value = p_virtualServer.getVirtualServerParameter(END_OF_FISCAL_YEAR_DAY_PARAM_NAME);
		if (l_value != null)
                {
			return Integer.parseInt(l_value);
                }
		return DEFAULT_END_OF_FISCAL_YEAR_DAY;
	}

	/**
	 * No range check is made: the day is stored as its decimal string, so 15 is stored as "15" and
	 * read back as 15.
	 */
	public static void setEndOfFiscalYearDay(int p_day,
                                                 VirtualServer p_virtualServer,
                                                 Context p_context)
        throws BridelinException
        {
                 ((VirtualServerImpl) p_virtualServer).internalSetVirtualServerParameter(
                                          RecordsManager5015.END_OF_FISCAL_YEAR_DAY_PARAM_NAME,
                                          p_day + "",
                                          p_context);
	}


	/**
	 * Keys for the fiscal year end parameters. These are written only through
	 * internalSetVirtualServerParameter.
	 */
	private static String END_OF_FISCAL_YEAR_MONTH_PARAM_NAME = "END_OF_FISCAL_YEAR_MONTH";
	private static String END_OF_FISCAL_YEAR_DAY_PARAM_NAME = "END_OF_FISCAL_YEAR_DAY";

        /**
         * Defaults returned by the getters when no parameter is stored. The getters never write
         * them back.
         */
        private static int DEFAULT_END_OF_FISCAL_YEAR_MONTH = 11;
        private static int DEFAULT_END_OF_FISCAL_YEAR_DAY = 30;



        /**
         * this method determines if a file is a Records Managent "Record", which means its docclass is
         * records and its parent dir is either a record category or a record folder
         */
	public static boolean isRecord(FileSystemFile p_file) throws BridelinException {
		// Uses the file's own context. The two-argument overload lets a caller supply a different
		// one.
		return RecordsManager5015.isRecord(p_file, p_file.getContext());
	}
        
	public static boolean isRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Runs the electronic, email and physical checks in that order and stops at the first
		// true. Validation is off, so a file with an invalid classification still counts. Example:
		// a file in RM space with the email record class under a record folder fails the first
		// check on its class, passes the second, and the physical check never runs.
		return (RecordsManager5015.intenalIsElectronicRecord(p_file, false, p_context) || RecordsManager5015.internalIsEmailRecord(p_file, false, p_context) || RecordsManager5015.internalIsPhysicalRecord(p_file, false, p_context));
	}

	public static boolean isValidRecord(FileSystemFile p_file) throws BridelinException {
		return RecordsManager5015.isValidRecord(p_file, p_file.getContext());
	}
        
	public static boolean isValidRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Runs the same three checks with validation on. The file's classification must satisfy
		// its record class, while the parent is still tested with the non-validating folder and
		// category checks.
		return (RecordsManager5015.intenalIsElectronicRecord(p_file, true, p_context) || RecordsManager5015.internalIsEmailRecord(p_file, true, p_context) || RecordsManager5015.internalIsPhysicalRecord(p_file, true, p_context));
	}

        /**
         * this method determines if a file is an Email Record, which means its docclass is RecordEmail 
         * and its parent dir is either a record category or a record folder
         */
	public static boolean isEmailRecord(FileSystemFile p_file) throws BridelinException {
		return RecordsManager5015.isEmailRecord(p_file, p_file.getContext());
	}
        
	public static boolean isEmailRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Non-validating. The file needs only RM-space position, the email record class and a
		// record folder or category parent.
		return (RecordsManager5015.internalIsEmailRecord(p_file, false, p_context));
	}

	public static boolean isValidEmailRecord(FileSystemFile p_file) throws BridelinException {
		return RecordsManager5015.isValidEmailRecord(p_file, p_file.getContext());
	}
        
	public static boolean isValidEmailRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Validating. The email record class must also judge the file's classification valid.
		return (RecordsManager5015.internalIsEmailRecord(p_file, true, p_context));
	}

        /**
         * this method determines if a file is a Physical Record, which means its docclass is 
         * Physical Record and its parent dir is either a record category or a record folder
         */
	public static boolean isPhysicalRecord(FileSystemFile p_file) throws BridelinException {
		return RecordsManager5015.isPhysicalRecord(p_file, p_file.getContext());
	}
        
	public static boolean isPhysicalRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Non-validating. The file needs RM-space position, the physical record class and a record
		// folder or category parent.
		return (RecordsManager5015.internalIsPhysicalRecord(p_file, false, p_context));
	}

	public static boolean isValidPhysicalRecord(FileSystemFile p_file) throws BridelinException {
		return RecordsManager5015.isValidPhysicalRecord(p_file, p_file.getContext());
	}
        
	public static boolean isValidPhysicalRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Validating. The physical record class must also judge the file's classification valid.
		return (RecordsManager5015.internalIsPhysicalRecord(p_file, true, p_context));
	}

	public static boolean isRecordFolder(FileSystemDirectory p_directory) throws BridelinException {
		return RecordsManager5015.isRecordFolder(p_directory, p_directory.getContext());
	}

	public static boolean isRecordFolder(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
		// Non-validating. The record folder class and a record category parent are enough,
		// whatever the folder's classification state.
		return (RecordsManager5015.internalIsRecordFolder(p_directory, false, p_context));
	}

	public static boolean isValidRecordFolder(FileSystemDirectory p_directory) throws BridelinException {
                return RecordsManager5015.isValidRecordFolder(p_directory, p_directory.getContext());
        }

	public static boolean isValidRecordFolder(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
		// Validating, for the folder's own classification only. The parent category is tested
		// without validation.
		return (RecordsManager5015.internalIsRecordFolder(p_directory, true, p_context));
	}

	public static boolean isRecordCategory(FileSystemDirectory p_directory) throws BridelinException {
		 return RecordsManager5015.isRecordCategory(p_directory, p_directory.getContext());
	}

	public static boolean isRecordCategory(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
		// Non-validating. Being in RM space with the record category class is enough, because
		// categories have no parent requirement.
		return (RecordsManager5015.internalIsRecordCategory(p_directory, false, p_context));
	}
	
	public static boolean isValidRecordCategory(FileSystemDirectory p_directory) throws BridelinException {
                return RecordsManager5015.isValidRecordCategory(p_directory, p_directory.getContext());
        }

	public static boolean isValidRecordCategory(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
		// Validating. The result of the category class's classification check is returned
		// directly.
		return (RecordsManager5015.internalIsRecordCategory(p_directory, true, p_context));
	}

	public static boolean isSeries(FileSystemDirectory p_directory) throws BridelinException
	{
		VirtualServer l_vs = p_directory.getVirtualServer();

		// A series is identified only by position: its parent full name must equal the stored RM
		// root name, and no document class is tested. A directory directly inside the root is a
		// series, but a category one level below it is not, because its parent is the series. When
		// the root parameter is null, String.equals(null) yields false.
		return FileSystemUtil.getParentFullName(p_directory.getName()).equals(RecordsManager5015.getRMRootDirectory(l_vs));
	}

	/**
	 * Takes the context from the entry's DirectoryEntry implementation through getContextImpl, so
	 * p_file must be a DirectoryEntry or the cast fails. The other one-argument make methods use
	 * getContext instead.
	 */
	public static void makeRecord(FileSystemFile p_file) throws BridelinException { RecordsManager5015.makeRecord(p_file, ((DirectoryEntry) p_file).getContextImpl()); }
	public static void makeRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// The parent is found by path, and only a record folder or record category may hold a
		// record. Both tests are the non-validating ones, and they run with the parent's own
		// context.
		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);

		if (RecordsManager5015.isRecordFolder(l_parent) ||
                    RecordsManager5015.isRecordCategory(l_parent))
                {
                        (new RecordCreatedEvent(p_file)).raiseEvent(p_context);

                        // The event is raised and the ID recorded before the class is assigned.
                        // recordObjectCreatedInThisTransaction reports the file only once it also
                        // passes isRecord, which requires this class.
                        RecordsManager5015.setAsCreatedInThisTransaction(p_file, p_context);
 			
                        // Assigning the record class is what makes isRecord true for this file,
                        // given that it already sits in RM space under a valid parent.
                        p_file.setDocumentClass(RecordsManager5015.getRecordDocumentClass(p_file.getVirtualServer(), p_context));
                }
		else
                {
			// Any other parent, such as a series or a plain directory, is refused.
			throw new IllegalRecordsManagementActionException("RecordsManager5015:276", p_context);
                }
	}

	/**
	 * Uses the file's getContext, unlike the one-argument makeRecord, which goes through
	 * getContextImpl.
	 */
	public static void makeEmailRecord(FileSystemFile p_file) throws BridelinException { RecordsManager5015.makeEmailRecord(p_file, p_file.getContext()); }
	public static void makeEmailRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Same parent rule as for a plain record: the parent must be a record folder or record
		// category.
		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);

		if (RecordsManager5015.isRecordFolder(l_parent) ||
                    RecordsManager5015.isRecordCategory(l_parent))
                {
                        (new RecordCreatedEvent(p_file)).raiseEvent(p_context);

                        // The ID is recorded before the email record class is assigned, the same
                        // order as in makeRecord.
                        RecordsManager5015.setAsCreatedInThisTransaction(p_file, p_context);

                        // After this call, isEmailRecord and isRecord both report true for the
                        // file.
                        p_file.setDocumentClass(RecordsManager5015.getEmailRecordDocumentClass(p_file.getVirtualServer(), p_context));
                }
		else
                {
			throw new IllegalRecordsManagementActionException("RecordsManager5015:276", p_context);
                }
	}


	public static void makePhysicalRecord(FileSystemFile p_file) throws BridelinException { RecordsManager5015.makePhysicalRecord(p_file, p_file.getContext()); }
	public static void makePhysicalRecord(FileSystemFile p_file, Context p_context) throws BridelinException
	{
		// Same parent rule as for the other record kinds.
		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);

		if (RecordsManager5015.isRecordFolder(l_parent) ||
                    RecordsManager5015.isRecordCategory(l_parent))
                {
                        (new RecordCreatedEvent(p_file)).raiseEvent(p_context);

                        RecordsManager5015.setAsCreatedInThisTransaction(p_file, p_context);

                        // After this call, isPhysicalRecord and isRecord both report true for the
                        // file.
                        p_file.setDocumentClass(RecordsManager5015.getPhysicalRecordDocumentClass(p_file.getVirtualServer(), p_context));
                }
		else
                {
			throw new IllegalRecordsManagementActionException("RecordsManager5015:276", p_context);
                }
	}

	public static void makeRecordFolder(FileSystemDirectory p_directory) throws BridelinException { RecordsManager5015.makeRecordFolder(p_directory, p_directory.getContext()); }

	public static void makeRecordFolder(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
                // A trashcan path that is non-null and not empty blocks the conversion. Both null
                // and "" are accepted.
                if (p_directory.getTrashcanPath() != null &&
                    !p_directory.getTrashcanPath().equals(""))
                {
                        throw new IllegalRecordsManagementActionException(
                                "RecordsManager5015:336 RecordFolder's can not have trashcans.",
                                p_context);
                }


		// A record folder must sit directly under a record category.
		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_directory.getVirtualServer(), FileSystemUtil.getParentFullName(p_directory.getName()), false, p_context);

		if (RecordsManager5015.isRecordCategory(l_parent))
                {
                        (new RecordFolderCreatedEvent(p_directory)).raiseEvent(p_context);

                        RecordsManager5015.setAsCreatedInThisTransaction(p_directory, p_context);

                        // The folder class is set before the children are processed, so when each
                        // child file runs makeRecord, its parent already passes isRecordFolder. If
                        // the order were reversed, every child's makeRecord would throw.
                        p_directory.setDocumentClass(RecordsManager5015.getRecordFolderDocumentClass(p_directory.getVirtualServer(), p_context));

			// Only direct files are converted, through the one-argument makeRecord, which uses
			// each file's own context. Subdirectories are left unchanged.
			FileSystemEntry[] l_fsChildren = p_directory.getDirectoryContents(false, false);
			for (int l_iCurChild = 0; l_iCurChild < l_fsChildren.length; l_iCurChild++)
                        {
				if (l_fsChildren[l_iCurChild] instanceof FileSystemFile)
                                {
					RecordsManager5015.makeRecord((FileSystemFile) l_fsChildren[l_iCurChild]);
                                }
			}

                        // A record folder may hold the electronic, physical and email record
                        // classes, but not folders or categories.
                        DocumentClass[] l_allowedDocClasses =
                                { RecordsManager5015.getRecordDocumentClass(p_directory.getVirtualServer(), p_context),
                                  RecordsManager5015.getPhysicalRecordDocumentClass(p_directory.getVirtualServer(), p_context),
                                  RecordsManager5015.getEmailRecordDocumentClass(p_directory.getVirtualServer(), p_context) };

                        try
                        {
                                // Flagging before setAllowedDocumentClasses lets
                                // allowRecordsManagementCreation report true for this folder while
                                // the change runs. The finally clause removes the flag even when
                                // setting fails.
                                RecordsManager5015.flagAllowedDocClassSetInThisTransaction(p_directory, p_context);

                                // warn when the registered security manager does not treat this entry as permissionable
                                if (!p_context.isEntryPermissionable(p_directory))
                                {
                                        // This only logs a message. The allowed classes are still
                                        // set when the entry is not permissionable.
                                        XSSLog.log(0,
                                                   "RecordsManager5015:1376",
                                                   "isEntryPermissionable returned false when setting allowed document class " +
                                                   "on record folder; Make sure Records5015StandardSecurityManager is " + 
                                                   "registered as the security manager.");
                                }

                                p_directory.setAllowedDocumentClasses(l_allowedDocClasses);

                        } finally
                        {
                                // The unflag clears the whole list, so any other entry flagged
                                // earlier in this transaction loses its flag too.
                                RecordsManager5015.unflagAllowedDocClassSetInThisTransaction(p_directory, p_context);
                        }

                }
		else
                {
			// A parent that is not a record category is refused.
			throw new IllegalRecordsManagementActionException("RecordsManager5015:288", p_context);
                }
	}

	public static void makeRecordCategory(FileSystemDirectory p_directory) throws BridelinException { RecordsManager5015.makeRecordCategory(p_directory, p_directory.getContext()); }
	public static void makeRecordCategory(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
                // As with folders, a trashcan path that is non-null and not empty blocks the
                // conversion.
                if (p_directory.getTrashcanPath() != null &&
                    !p_directory.getTrashcanPath().equals(""))
                {
                        throw new IllegalRecordsManagementActionException(
                                "RecordsManager5015:349 RecordCategory's can not have trashcans.",
                                p_context);
                }

		// A record category must sit directly under a series, which puts it two levels below the
		// RM root.
		FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_directory.getVirtualServer(), FileSystemUtil.getParentFullName(p_directory.getName()), false, p_context);
		if (RecordsManager5015.isSeries(l_parent))
                {
                        (new RecordCategoryCreatedEvent(p_directory)).raiseEvent(p_context);

                        RecordsManager5015.setAsCreatedInThisTransaction(p_directory, p_context);

                        // The category class is set before the children are processed, so child
                        // files and folders already see a category as their parent.
                        p_directory.setDocumentClass(RecordsManager5015.getRecordCategoryDocumentClass(p_directory.getVirtualServer(), p_context));

			// Files become records and subdirectories become record folders, and each folder call
			// then converts its own files. The category is flagged only after this loop, so a
			// child folder's finally, which clears the whole flag list, cannot remove the
			// category's flag.
			FileSystemEntry[] l_fsChildren = p_directory.getDirectoryContents(false, false);
			for (int l_iCurChild = 0; l_iCurChild < l_fsChildren.length; l_iCurChild++)
                        {
				if (l_fsChildren[l_iCurChild] instanceof FileSystemFile)
                                {
					RecordsManager5015.makeRecord( (FileSystemFile) l_fsChildren[l_iCurChild]);
                                }
                                else if (l_fsChildren[l_iCurChild] instanceof FileSystemDirectory)
                                {
					RecordsManager5015.makeRecordFolder( (FileSystemDirectory) l_fsChildren[l_iCurChild]);
                                }
			}


                        // A category may hold record folders and all three record classes.
                        DocumentClass[] l_allowedDocClasses = {
                                        RecordsManager5015.getRecordFolderDocumentClass(p_directory.getVirtualServer(), p_context),
                                        RecordsManager5015.getRecordDocumentClass(p_directory.getVirtualServer(), p_context),
                                        RecordsManager5015.getPhysicalRecordDocumentClass(p_directory.getVirtualServer(), p_context),
                                        RecordsManager5015.getEmailRecordDocumentClass(p_directory.getVirtualServer(), p_context),
                        };

                        try
                        {
                                // The flag is set after the child loop and held only around
                                // setAllowedDocumentClasses.
                                RecordsManager5015.flagAllowedDocClassSetInThisTransaction(p_directory, p_context);

                                // warn when the registered security manager does not treat this entry as permissionable
                                if (!p_context.isEntryPermissionable(p_directory))
                                {
                                        // This only logs a message. The allowed classes are still
                                        // set afterwards.
                                        XSSLog.log(0,
                                                   "RecordsManager5015:1430",
                                                   "isEntryPermissionable returned false when setting allowed document class " +
                                                   "on record category; Make sure Records5015StandardSecurityManager is " + 
                                                   "registered as the security manager.");
                                }

                                p_directory.setAllowedDocumentClasses(l_allowedDocClasses);

                        } finally
                        {
                                // Clears the whole flag list, as in makeRecordFolder.
                                RecordsManager5015.unflagAllowedDocClassSetInThisTransaction(p_directory, p_context);
                        }
          	}
		else
                {
			// A parent that is not a series is refused.
			throw new IllegalRecordsManagementActionException("RecordsManager5015:300", p_context);
                }
	}

	public static void makeSeries(FileSystemDirectory p_directory) throws BridelinException { RecordsManager5015.makeSeries(p_directory, p_directory.getContext()); }

	public static void makeSeries(FileSystemDirectory p_directory, Context p_context) throws BridelinException
	{
                // A trashcan path that is non-null and not empty blocks the conversion.
                if (p_directory.getTrashcanPath() != null &&
                    !p_directory.getTrashcanPath().equals(""))
                {
                        throw new IllegalRecordsManagementActionException(
                                "RecordsManager5015:349 Series's can not have trashcans.",
                                p_context);
                }

		// Only a directory directly under the RM root can become a series. The test is positional,
		// and no document class is assigned to the series itself.
		if (RecordsManager5015.isSeries(p_directory))
                {
                        (new RecordSeriesCreatedEvent(p_directory)).raiseEvent(p_context);

                        RecordsManager5015.setAsCreatedInThisTransaction(p_directory, p_context);

			// Only subdirectories are converted, each into a record category, which in turn
			// converts its own folders and files. Files placed directly in a series are left as
			// they are.
			FileSystemEntry[] l_fsChildren = p_directory.getDirectoryContents(false, false);

			for (int l_iCurChild = 0; l_iCurChild < l_fsChildren.length; l_iCurChild++)
                        {
				if (l_fsChildren[l_iCurChild] instanceof FileSystemDirectory)
                                {
					RecordsManager5015.makeRecordCategory((FileSystemDirectory) l_fsChildren[l_iCurChild]);
                                }
			}

                        // The series allows only the record category class.
                        DocumentClass l_recordCategoryDocClass = RecordsManager5015.getRecordCategoryDocumentClass(p_directory.getVirtualServer(), p_context);
                        DocumentClass[] l_allowedDocClasses = { l_recordCategoryDocClass };

                        try
                        {
                                // Flagged after the recursive child conversions, so those
                                // conversions' unflag calls cannot clear this series' flag.
                                RecordsManager5015.flagAllowedDocClassSetInThisTransaction(p_directory, p_context);

                                // warn when the registered security manager does not treat this entry as permissionable
                                if (!p_context.isEntryPermissionable(p_directory))
                                {
                                        // This only logs a message. The allowed classes are still
                                        // set afterwards.
                                        XSSLog.log(0,
                                                   "RecordsManager5015:1477",
                                                   "isEntryPermissionable returned false when setting allowed document class " +
                                                   "on record series; Make sure Records5015StandardSecurityManager is " + 
                                                   "registered as the security manager.");
                                }

                                p_directory.setAllowedDocumentClasses(l_allowedDocClasses);

                        } finally
                        {
                                // Clears the whole flag list.
                                RecordsManager5015.unflagAllowedDocClassSetInThisTransaction(p_directory, p_context);
                        }
                }
		else
                {
			// A directory that is not directly under the RM root is refused.
			throw new IllegalRecordsManagementActionException("RecordsManager5015:386", p_context);
                }
	}

	public static boolean recordObjectCreatedInThisTransaction(FileSystemEntry p_entry) throws BridelinException { return RecordsManager5015.recordObjectCreatedInThisTransaction(p_entry, p_entry.getContext()); }
	public static boolean recordObjectCreatedInThisTransaction(FileSystemEntry p_entry, Context p_context) throws BridelinException
	{
		// Only RM-kind entries are considered: records, record folders, categories, series, and
		// any directory whose parent full name is "/". That last case covers a top-level directory
		// such as the root that createRMRootDirectory records. Any other entry returns false
		// without reading the list.
		if ((p_entry instanceof FileSystemFile && RecordsManager5015.isRecord( (FileSystemFile) p_entry)) ||
                    (p_entry instanceof FileSystemDirectory &&
                     (RecordsManager5015.isRecordFolder( (FileSystemDirectory) p_entry) ||
                      RecordsManager5015.isRecordCategory( (FileSystemDirectory) p_entry) ||
                      RecordsManager5015.isSeries( (FileSystemDirectory) p_entry) ||
                      "/".equals(FileSystemUtil.getParentFullName(p_entry.getName())))))
                {
			// The list exists only after setAsCreatedInThisTransaction has run in this
			// transaction. A missing list means false.
			List<String> l_created = (List<String>)p_context.getTransactionalData().get(RM_OBJECT_CREATED_IN_THIS_TRANSACTION);
			return (l_created != null && l_created.contains(p_entry.getEntryID()));
		}
		return false;
	}

	public static boolean allowRecordsManagementCreation(FileSystemEntry p_entry) throws BridelinException { return RecordsManager5015.allowRecordsManagementCreation(p_entry, p_entry.getContext()); }
	public static boolean allowRecordsManagementCreation(FileSystemEntry p_entry, Context p_context) throws BridelinException
	{
		// Same positional test as recordObjectCreatedInThisTransaction, but for directories only,
		// so files always return false.
		if  (p_entry instanceof FileSystemDirectory &&
                    (RecordsManager5015.isRecordFolder( (FileSystemDirectory) p_entry) ||
                     RecordsManager5015.isRecordCategory( (FileSystemDirectory) p_entry) ||
                     RecordsManager5015.isSeries( (FileSystemDirectory) p_entry) ||
                     "/".equals(FileSystemUtil.getParentFullName(p_entry.getName()))))
                {
			// True only while a make method holds its flag, between
			// flagAllowedDocClassSetInThisTransaction and the following unflag.
			List<String> l_set = (List<String>)p_context.getTransactionalData().get(ALLOWED_DOCUMENT_CLASS_SET_IN_THIS_TRANSACTION);
			return (l_set != null && l_set.contains(p_entry.getEntryID()));
		}
		return false;
	}

	public static void destroyEntry(FileSystemEntry p_entry, boolean p_deleteMetaData, Context p_context) throws BridelinException
	{
		try
		{
			// Files must be valid records and directories must be valid record folders. Categories
			// and series therefore fail, because they are not valid record folders.
			if (p_entry instanceof FileSystemFile && !RecordsManager5015.isValidRecord( (FileSystemFile) p_entry) )
                        {
                               throw new IllegalRecordsManagementActionException(
                                     "RecordsManager5015:1379 destroyEntry() called on an entry that is not a valid record: " + p_entry.getName(), 
                                        p_context);
                        }

			if (p_entry instanceof FileSystemDirectory && !RecordsManager5015.isValidRecordFolder( (FileSystemDirectory) p_entry) )
                        {
                               throw new IllegalRecordsManagementActionException(
                                     "RecordsManager5015:1381 destroyEntry() called on an entry that is not a valid record folder: " + p_entry.getName(),
                                        p_context);
                        }


			// With p_deleteMetaData, the entry is force-deleted through an instance looked up
			// again by ID. Otherwise the entry stays, marked destroyed, and its file content is
			// overwritten with the localized deleted-record message.
			if (p_deleteMetaData)
			{
				RecordsManager5015.deleteWithContext(p_entry, p_context, true);
			}
			else
			{
				if (p_entry instanceof FileSystemDirectory)
                                {
                                        setDeleteMetadataAndReplaceContent( (FileSystemDirectory) p_entry, p_context);
                                }
				else if (p_entry instanceof FileSystemFile)
                                {
                                        setDeleteMetadataAndReplaceContent( (FileSystemFile) p_entry, p_context);
                                }
			}

			// Set only after the work completes. An exception above skips this line.
			p_context.getTransactionalData().put(PERFORMING_FINAL_DISPOSITION, PERFORMING_FINAL_DISPOSITION_TRUE);

		}
		catch (IllegalRecordsManagementActionException l_irmae)
		{
			throw l_irmae;
		}
	}

	public static void transferEntry(FileSystemEntry p_entry, FileSystemDirectory p_exportDir, String p_exportFileName, boolean p_deleteMetaData, boolean p_destroyContent, boolean p_overwriteExportFile, boolean p_exportOnly, Context p_context) throws BridelinException
	{
		try
		{

			// Same validity rules as destroyEntry: files must be valid records and directories
			// valid record folders.
			if (p_entry instanceof FileSystemFile && !RecordsManager5015.isValidRecord( (FileSystemFile) p_entry) )
                        {
                                throw new IllegalRecordsManagementActionException(
                                      "RecordsManager5015:1430 transferEntry() called on an entry that is not a valid record: " + p_entry.getName(),
                                        p_context);
                        }

			if (p_entry instanceof FileSystemDirectory && !RecordsManager5015.isValidRecordFolder( (FileSystemDirectory) p_entry) )
                        {
                                throw new IllegalRecordsManagementActionException(
                                      "RecordsManager5015:1431 transferEntry() called on an entry that is not a valid record folder: " + p_entry.getName(),
                                        p_context);
                        }

			// The export target must lie outside RM space. This is checked before anything is
			// exported.
			if (RecordsManagementUtil.isInRMSpace(p_exportDir))
                        {
				throw new IllegalRecordsManagementActionException(
                                "RecordsManager5015:1434 - Attempting to export to a directory that is in the RM space (should be in collaboration space)",
                                p_context);
                        }

			// Directories go through transferRecordFolder and files through transferRecord. Both
			// export first and only then delete or mark the entry.
			if (p_entry instanceof FileSystemDirectory)
			{
				RecordsManager5015.transferRecordFolder( (FileSystemDirectory) p_entry, p_exportDir, p_exportFileName, p_deleteMetaData, p_destroyContent, p_overwriteExportFile, p_exportOnly, p_context);
			}
			else if (p_entry instanceof FileSystemFile)
			{
				RecordsManager5015.transferRecord( (FileSystemFile) p_entry, p_exportDir, p_exportFileName, p_deleteMetaData, p_destroyContent, p_overwriteExportFile, p_exportOnly, p_context);
			}
			// Set only after the transfer completes without throwing.
			p_context.getTransactionalData().put(PERFORMING_FINAL_DISPOSITION, PERFORMING_FINAL_DISPOSITION_TRUE);

		}
		catch (IllegalRecordsManagementActionException l_irmae)
		{
			throw l_irmae;
		}
	}

	public static void accedeEntry(FileSystemEntry p_entry, DocumentClass p_documentClass, FileSystemDirectory p_exportDir, String p_exportFileName, boolean p_deleteMetaData, boolean p_overwriteExportFile, boolean p_exportOnly, Context p_context) throws BridelinException
	{
		try
		{

			// Same validity rules as for destroy and transfer.
			if (p_entry instanceof FileSystemFile && !RecordsManager5015.isValidRecord( (FileSystemFile) p_entry) )
                        {
				throw new IllegalRecordsManagementActionException(
                                        "RecordsManager50151:1507 accede Record called on an entry that is not a valid record: " + p_entry.getName(),
                                        p_context);
                        }

			if (p_entry instanceof FileSystemDirectory && !RecordsManager5015.isValidRecordFolder((FileSystemDirectory) p_entry)) 
                        {
				throw new IllegalRecordsManagementActionException(
                                      "RecordsManager50151:1504 accede Record called on an entry that is not a valid record folder: " + p_entry.getName(),
                                        p_context);
                        }

			// As with transfer, the export directory must be outside RM space.
			if (RecordsManagementUtil.isInRMSpace(p_exportDir))
                        {
				throw new IllegalRecordsManagementActionException(
                                        "RecordsManager50151:1508 - Attempting to export to a directory that is in the RM space (should be in collab space)",
                                        p_context);
                        }

			// Stops at the first non-deletable mandatory property of p_documentClass that the
			// entry lacks. Example: with properties A (deletable, mandatory), B (non-deletable,
			// mandatory, unset) and C (non-deletable, mandatory, unset), the exception names B.
			// Deletable or optional properties are never checked.
			PropertyDefinition l_missingNaraPropDef = null;
			// make sure every non-deletable mandatory property of the document class is set on the entry
			{
				DocumentClassProperty[] l_docClassProps = p_documentClass.getDocumentClassProperties();
				for (int i=0; i < l_docClassProps.length && l_missingNaraPropDef == null; ++i)
				{
					if (!l_docClassProps[i].isDeleteable() && l_docClassProps[i].isMandatory())
					{
						// A null from getProperty counts as missing. The property is looked up on
						// the entry itself, using the definition from the document class.
						Property l_fileProp = p_entry.getProperty(l_docClassProps[i].getDefinition(p_context), false, p_context);
						if (l_fileProp == null)
							l_missingNaraPropDef = l_docClassProps[i].getDefinition(p_context);
					}
				}
			}

			if (l_missingNaraPropDef != null)
				throw new IllegalRecordsManagementActionException(
                                      "RecordsManager50151:1564 accedeEntry() called on an entry that is missing a property.  Entry: " +
                                      p_entry.getName() +
                                      " Missing Prop Name: " + l_missingNaraPropDef.getPropertyName() +
                                      " Doc Class: " + p_documentClass.getName(),
                                        p_context);

                        // The choice of branch uses RecordsManagementUtil's isRecord and
                        // isRecordFolder, not the validity checks made above.
                        if (RecordsManagementUtil.isRecord(p_entry))
                        {
		                RecordsManager5015.accedeRecord(
                                        (FileSystemFile) p_entry,
                                        p_exportDir,
                                        p_exportFileName,
                                        p_deleteMetaData,
                                        p_overwriteExportFile,
                                        p_exportOnly,
                                        p_context);
                        }
                        else if (RecordsManagementUtil.isRecordFolder(p_entry))
                        {
		                RecordsManager5015.accedeRecordFolder(
                                        (FileSystemDirectory) p_entry,
                                        p_exportDir,
                                        p_exportFileName,
                                        p_deleteMetaData,
                                        p_overwriteExportFile,
                                        p_exportOnly,
                                        p_context);
                        }

			// Both flags are put on the transaction. accedeRecord and accedeRecordFolder have
			// already set PERFORMING_ACCEDE, so the second put stores the same value.
			p_context.getTransactionalData().put(PERFORMING_FINAL_DISPOSITION, PERFORMING_FINAL_DISPOSITION_TRUE);

                        p_context.getTransactionalData().put(PERFORMING_ACCEDE, RecordsManager5015.PERFORMING_ACCEDE_TRUE);

		}
		catch (IllegalRecordsManagementActionException l_irmae)
		{
			throw l_irmae;
		}
                catch (BridelinException l_ex)
                {
                  // Other BridelinExceptions are logged before being rethrown unchanged.
                  // Illegal-action exceptions are caught first and are not logged.
                  XSSLog.logException(0, "DispositionManager:565", l_ex);
                  throw l_ex;
                }
	}


	public static String getRMRootDirectory(VirtualServer p_virtualServer)
	{
		// Casts to VirtualServerImpl and returns the stored value as it is.
		// enableRecordsManagement stores the root name given to it, and disableRecordsManagement
		// passes null.
		return (((VirtualServerImpl) p_virtualServer).getVirtualServerParameter(VIRTUAL_SERVER_RM_ROOT_DIR_PARAM_NAME));
	}



	/**
	 * Instances are not needed, except the one importRecordManagementDefinition creates to reach
	 * getClass().
	 */
	private RecordsManager5015() {
		// all public methods are static
	}


        /**
         * this method imports the given file plan resource, looked up relative to this class
         */
        private static void importRecordManagementDefinition(VirtualServer p_virtualServer,
                                                             String p_importFileName,
                                                             String p_rmRoot,
                                                             Context p_context)
        throws BridelinException
        {
                // Class.getResource resolves a relative name such as
                // DOCUMENT_REPOSITORY_DEFINITION_FILE against this class's package, so the plan
                // file must sit beside this class on the classpath.
                URL l_filePlanResource = new RecordsManager5015().getClass().getResource(p_importFileName);
                if (l_filePlanResource == null)
                {
                        throw new StorageServerException("RecordsManager5015:180 FilePlanDefinition Resource not found.",
                                                    p_context);
                }

		InputStream l_in;
		try
		{
			// An open failure is wrapped in StorageServerException, with the IOException chained.
			l_in = l_filePlanResource.openStream();
		}
		catch (IOException l_ioe)
		{
                        throw new StorageServerException("RecordsManager5015:185 Error getting FilePlanDefinition InputStream.",
                                                    l_ioe, 
                                                    p_context);
		}

                // default import options, no property definitions or document classes supplied
		ImportOptions l_importOptions = new ImportOptions();

		// The import uses default options and passes no property definitions or document classes.
		// The plan is imported under p_rmRoot.
		DocumentRepositoryImporter l_importer =
                        new DocumentRepositoryImporter(l_in,
                                                       p_virtualServer,
                                                       p_rmRoot,
                                                       l_importOptions,
                                                       null,
                                                       null,
                                                       p_context);

		l_importer.runImporter();
        }

        /**
         * Resource name resolved relative to this class by importRecordManagementDefinition.
         */
        private static final String DOCUMENT_REPOSITORY_DEFINITION_FILE = "DocumentRepositoryPlan.xml";

        // this method is called during enable
        private static void createRMRootDirectory(VirtualServer p_virtualServer,
                                                  String p_RMRootDir,
                                                  String p_docstore,
                                                  Context p_context)
        throws StorageServerException,
               DuplicateEntryException,
               InvalidEntryNameException
        {
		try
		{
                        // Creates the top-level directory on p_docstore. The remaining arguments
                        // are fixed values passed through to TopLevelDirectory.create.
                        TopLevelDirectory l_fsTLD = TopLevelDirectory.create(p_virtualServer, p_RMRootDir, p_docstore, -1, -1, false, false, "NO_USER@PUBLIC", null, -1, null, p_context, null, FileSystem.UnicodeNorm.FAIL);

                        // Recording the root as created in this transaction lets
                        // recordObjectCreatedInThisTransaction report it through its parent-is-"/"
                        // test.
                        RecordsManager5015.setAsCreatedInThisTransaction(l_fsTLD.getFileSystemDirectory(false, p_context), p_context);

                        // default the versioning-writeable property to false on the RM root collection
                        {
                                PropertyDefinition l_disableChangeVersioningPropDef = PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName(), p_context);
                                FileSystemEntry l_rmRootEntry = FileSystem.findEntry(p_virtualServer, p_RMRootDir, true, p_context);
                                // The property is added only when both the definition and the root
                                // entry are found. Otherwise this step is skipped without an
                                // error.
                                if (l_rmRootEntry != null && l_disableChangeVersioningPropDef != null)
                                {
                                   l_rmRootEntry.addProperty(l_disableChangeVersioningPropDef, "false", false, p_context);
                                }
                        }

		}
                catch (DuplicateEntryException l_dee)
                {
                        // re-thrown as is, because it carries the correct msg
                        throw l_dee;
                }
                catch (InvalidEntryNameException l_iene)
                {
                        // ditto re-throw
                        throw l_iene;
                }
		catch (BridelinException l_xe)
		{
                        // Storage exceptions pass through unchanged; any other BridelinException is
                        // wrapped with this one chained.
                        if (l_xe instanceof StorageServerException)
                        {
                                throw (StorageServerException)l_xe;
                        }

                        // leave l_xe chained
                        throw new StorageServerException("RecordsManager5015:200 Error Removing RecordsManagement Root Directory.",
                                                         l_xe,
                                                         p_context);
		}
        }

	private static void removeRMRootDirectory(VirtualServer p_virtualServer,
                                                  Context p_context)
        throws StorageServerException
        {
		try
		{
			// Finds the top-level directory by the stored root name. When it does not exist,
			// nothing is deleted and no error is raised.
			TopLevelDirectory l_rmTld = TopLevelDirectory.find(p_virtualServer, RecordsManager5015.getRMRootDirectory(p_virtualServer), p_context);
			if (l_rmTld!=null)
			{			
                        Directory l_rmTldDir = (Directory)l_rmTld.getFileSystemDirectory(true, p_context);
				// The force flag is true, as in deleteWithContext.
				l_rmTldDir.delete(true);
			}

		}
		catch (BridelinException l_xe)
		{
                        if (l_xe instanceof StorageServerException)
                        {
                                throw (StorageServerException)l_xe;
                        }

                        // leave l_xe chained
                        throw new StorageServerException("RecordsManager5015:220 Error Removing RecordsManagement Root Directory.",
                                                         l_xe,
                                                         p_context);
		}
        }

	private static void setVirtualServerEnabled(VirtualServer p_virtualServer,
                                                    boolean p_enabled,
                                                    Context p_context)
        throws StorageServerException
        {
                 ((VirtualServerImpl) p_virtualServer).internalSetVirtualServerParameter(
                                                       VIRTUAL_SERVER_ENABLED_PARAM_NAME,
                                                       p_enabled ? RecordsManager5015.ENABLED : RecordsManager5015.NOT_ENABLED,
                                                       p_context);
	}

	private static void setVirtualServerRMRootDirectory(VirtualServer p_virtualServer,
                                                            String p_RMRootDir,
                                                            Context p_context)
        throws StorageServerException
        {

                // called on enable with the new root and on disable with null
                ((VirtualServerImpl) p_virtualServer).internalSetVirtualServerParameter(
                                                       VIRTUAL_SERVER_RM_ROOT_DIR_PARAM_NAME,
                                                       p_RMRootDir,
                                                       p_context);

		// With a null root, as on disable, only the parameter is cleared. A non-null root also
		// gets the anonymous-comment flag set on the root directory.
		if(p_RMRootDir != null)
		{
	                try
			{

               	                // The definition is found by namespace and name, and the root
               	                // directory is looked up by the new root name.
               	                PropertyDefinition l_defAnonComment = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "anonymous-comment-flag", p_context);
				FileSystemDirectory l_dirRMRoot = (FileSystemDirectory)FileSystem.findEntry(p_virtualServer, p_RMRootDir, true, p_context);

				Property l_propAnonComment = l_dirRMRoot.getProperty(l_defAnonComment, false, p_context);
				// An existing property is overwritten with "Y"; otherwise a Boolean TRUE property
				// is added. Either way the flag ends up true.
				if(l_propAnonComment!=null)
					l_propAnonComment.setPropertyValue("Y", false, p_context);	// overwrite
				else
					l_dirRMRoot.addBooleanProperty(l_defAnonComment, Boolean.TRUE, false, p_context);	// new

			}
			catch (StorageServerException l_exStorage)
			{
				throw l_exStorage;
			}
                        catch (BridelinException l_exBridelin)
                        {
				// add chained BridelinException
                                throw new StorageServerException("RecordsManager5015:1695",
                                                         l_exBridelin,
                                                         p_context);
                        }

		}
        }



        /**
         * this method checks the RM classifications to see if any objects belong to that
         * classification
         */
	private static boolean containsRecordObjects(VirtualServer p_virtualServer,
                                                     Context p_context)
        throws StorageServerException
        {

		try
		{
			// Short-circuits on the first of the three record classes that reports isUsed.
			return (RecordsManager5015.getRecordDocumentClass(p_virtualServer, p_context).isUsed(p_context) ||
                                RecordsManager5015.getEmailRecordDocumentClass(p_virtualServer, p_context).isUsed(p_context) ||
				RecordsManager5015.getPhysicalRecordDocumentClass(p_virtualServer, p_context).isUsed(p_context));

		}
		catch (BridelinException l_xe)
		{
                        if (l_xe instanceof StorageServerException)
                        {
                                throw (StorageServerException)l_xe;
                        }

                        // leave l_xe chained
                        throw new StorageServerException("RecordsManager5015:403",
                                                         l_xe,
                                                         p_context);
		}
	}

        /**
         * this method adds this entryID to the list of entryIDs created as RM objects in this transaction
         */
	private static void setAsCreatedInThisTransaction(FileSystemEntry p_entry, Context p_context) {
		// The list is created lazily and put back on every call, which is what stores a new list
		// the first time. Duplicates are skipped, so recording the same entry twice leaves one ID.
		// Example: makeSeries followed by makeRecordCategory on a child leaves two IDs.
		List<String> l_created = (List<String>)p_context.getTransactionalData().get(RM_OBJECT_CREATED_IN_THIS_TRANSACTION);
		if (l_created == null) {
                        l_created = new Vector<String>();
                }
		if (!l_created.contains(p_entry.getEntryID()))
                {
			l_created.add(p_entry.getEntryID());
                }
		p_context.getTransactionalData().put(RM_OBJECT_CREATED_IN_THIS_TRANSACTION, l_created);
	}

	private static void flagAllowedDocClassSetInThisTransaction(FileSystemEntry p_entry,
                                                                    Context p_context)
        throws BridelinException
        {
		// Same lazy list as setAsCreatedInThisTransaction, under a separate key, with duplicates
		// skipped.
		List<String> l_created = (List<String>)p_context.getTransactionalData().get(ALLOWED_DOCUMENT_CLASS_SET_IN_THIS_TRANSACTION);
		if (l_created == null) {
                        l_created = new Vector<String>();
                }
		if (!l_created.contains(p_entry.getEntryID()))
                {
			l_created.add(p_entry.getEntryID());
                }
		p_context.getTransactionalData().put(ALLOWED_DOCUMENT_CLASS_SET_IN_THIS_TRANSACTION, l_created);
        }

	private static void unflagAllowedDocClassSetInThisTransaction(FileSystemEntry p_entry,
                                                                    Context p_context)
        {
                // Removes the key entirely instead of one ID. After this call,
                // allowRecordsManagementCreation is false for every entry until the next flag
                // call.
                p_context.getTransactionalData().remove(ALLOWED_DOCUMENT_CLASS_SET_IN_THIS_TRANSACTION);
        }

	/**
	 * Key of the created-entry ID list that setAsCreatedInThisTransaction fills and
	 * recordObjectCreatedInThisTransaction reads.
	 */
	private static String RM_OBJECT_CREATED_IN_THIS_TRANSACTION = "RM_OBJECT_CREATED_IN_THIS_TRANSACTION";

        /**
         * Transactional key listing the entries whose allowed document classes are being set
         * in this transaction.
         */
	private static final String ALLOWED_DOCUMENT_CLASS_SET_IN_THIS_TRANSACTION = "ALLOWED_DOCUMENT_CLASS_SET_IN_THIS_TRANSACTION";

        /**
         * this method deletes the RM abilities of this vs; it fails with CantDeleteWhileInUseException
         * if any of them is still in use
         */

	private static void deleteRMAbilities(VirtualServer p_virtualServer, Context p_context) throws InternalException, StorageServerException, CantDeleteWhileInUseException
	{

                // Each name is looked up and deleted if found, and missing abilities are skipped.
                // A CantDeleteWhileInUseException ends the loop at that ability, and
                // disableRecordsManagement converts it.
                String[] l_abilityNames = RecordsManager5015.getRMAbilityNames();
		Ability l_ability = null;
		for (int i = 0;i<l_abilityNames.length;i++)
		{
			l_ability = AbilityImpl.findAbility(l_abilityNames[i], p_virtualServer, p_context);
			if (l_ability!=null)
			{
				AbilityImpl.delete(l_ability, p_context);
			}
                }
	}

        private static String[] getRMAbilityNames()
        {
                // Twenty names. ABILITY_TO_MANAGE_ABILITIES_NAME, ABILITY_TO_MANAGE_ROLES_NAME and
                // ABILITY_TO_UNTRANSFER are not included.
                String[] l_abilityNames = {
                                RecordsManager5015.ABILITY_TO_CREATE_RECORDS_NAME,
                                RecordsManager5015.ABILITY_TO_MODIFY_RECORDS_NAME,
                                RecordsManager5015.ABILITY_TO_CREATE_RECORD_FOLDERS_NAME,
                                RecordsManager5015.ABILITY_TO_MODIFY_RECORD_FOLDERS_NAME,
                                RecordsManager5015.ABILITY_TO_CREATE_RECORD_CATEGORIES_NAME,
                                RecordsManager5015.ABILITY_TO_MODIFY_RECORD_CATEGORIES_NAME,
                                RecordsManager5015.ABILITY_TO_CREATE_SERIES_NAME,
                                RecordsManager5015.ABILITY_TO_MODIFY_SERIES_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_RECORD_TEMPLATE_DOCUMENT_CLASS_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_EMAIL_RECORD_TEMPLATE_DOCUMENT_CLASS_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_RECORD_FOLDER_TEMPLATE_DOCUMENT_CLASS_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_RECORD_CATEGORY_TEMPLATE_DOCUMENT_CLASS_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_ACCEDE_TEMPLATE_DOCUMENT_CLASS_NAME,
                                RecordsManager5015.ABILITY_TO_TRIGGER_FINAL_DISPOSITION,
                                RecordsManager5015.ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES_NAME,
                                RecordsManager5015.ABILITY_TO_CREATE_DISPOSITION_RULES_NAME,
                                RecordsManager5015.ABILITY_TO_MODIFY_DISPOSITION_RULES_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_PHYSICAL_RECORD_TEMPLATE_DOCUMENT_CLASS_NAME,
                                RecordsManager5015.ABILITY_TO_EDIT_VITAL_REVIEW_CYCLE,
                                RecordsManager5015.ABILITY_TO_EDIT_SUPPLEMENTAL_MARKINGS
                };

                return (l_abilityNames);
        }

        private static void deleteWithContext(FileSystemEntry p_entry, Context p_context, boolean p_force) throws BridelinException
        {
                // re-find by entry ID
                FileSystemEntry l_reFoundEntry = FileSystem.findEntryFromEntryID(p_entry.getEntryID(), false, p_context);
                // Looks the entry up again by ID through p_context, then deletes that instance
                // with p_force. The delete acts on the instance obtained through the supplied
                // context, not on the caller's object.
                l_reFoundEntry.delete(p_force);
        }

        private static void setDeleteMetadataAndReplaceContent(FileSystemDirectory p_dir, Context p_context) throws BridelinException
        {
                // One GMT timestamp from ServletUtil serves as the destroy time.
                Timestamp l_now = ServletUtil.getGMT();

                // mark the entry destroyed
                DispositionManager.markEntryDestroyed(p_dir, l_now, p_context);

                // replace contents with delete message
                FileSystemEntry[] l_dirContents = p_dir.getDirectoryContents(true, false);
                // Only files among the returned contents get the deleted-record message. Directory
                // entries are skipped.
                for (int i=0; i < l_dirContents.length; ++i)
                {
                        if (l_dirContents[i] instanceof FileSystemFile)
                        {
                                String l_deleteNewContent = RecordsManager5015.getDeletedRecordMessage(p_context);
                                RecordsManager5015.replaceFileContent((FileSystemFile) l_dirContents[i], l_deleteNewContent, p_context);
                        }
                }
        }
        private static void setDeleteMetadataAndReplaceContent(FileSystemFile p_file, Context p_context) throws BridelinException
        {
                // The file is marked destroyed before its content is overwritten.
                Timestamp l_now = ServletUtil.getGMT();

                // mark the entry destroyed
                DispositionManager.markEntryDestroyed( p_file, l_now, p_context);

                // replace contents with delete message
                String l_deleteNewContent = RecordsManager5015.getDeletedRecordMessage(p_context);

                RecordsManager5015.replaceFileContent(p_file, l_deleteNewContent, p_context);
        }



        private static void transferRecordFolder(FileSystemDirectory p_recordFolder, FileSystemDirectory p_exportDir, String p_exportFileName, boolean p_deleteMetaData, boolean p_destroyContent, boolean p_overwriteExportFile, boolean p_exportOnly, Context p_context) throws BridelinException
        {
                // Folder export: directories, files and the folder itself as root are exported.
                // Abilities, roles, principals, passwords, schedules, classes, ACLs, properties,
                // comments, owner, logging and versioning are all left out.
                ExportOptions l_expOptions = new ExportOptions();
                l_expOptions.setExportAbilitiesFlag(false);
                l_expOptions.setExportActionLogFlag(false);
                l_expOptions.setExportDirectoriesFlag(true);
                l_expOptions.setExportRootDirectoryFlag(true);
                l_expOptions.setExportDispositionSchedulesFlag(false);
                l_expOptions.setExportDocumentClassesFlag(false);
                l_expOptions.setExportFilesFlag(true);
                l_expOptions.setExportOverwriteFileFlag(p_overwriteExportFile);
                l_expOptions.setExportPasswordsFlag(false);
                l_expOptions.setExportPrincipalsFlag(false);
                l_expOptions.setExportPropertiesFlag(false);
                l_expOptions.setExportRolesFlag(false);
                l_expOptions.setExportEntryAclsFlag(false);
                l_expOptions.setExportEntryCommentsFlag(false);
                l_expOptions.setExportEntryLoggingFlag(false);
                l_expOptions.setExportEntryOwnerFlag(false);
                l_expOptions.setExportEntryPropertiesFlag(false);
                l_expOptions.setExportEntryVersioningFlag(false);

                DocumentRepositoryExporter l_exporter = new DocumentRepositoryExporter(p_recordFolder,
                                                                                       l_expOptions,
                                                                                       null,    // str [] propdefs
                                                                                       null,    // DocClass[]
                                                                                       p_context);

                // The export runs first. If it throws, nothing below deletes or marks the folder.
                l_exporter.exportToWFS(p_exportDir.getName(),
                                       p_exportFileName,
                                       p_exportDir.getVirtualServer());

                // With p_exportOnly, the folder is left exactly as it was. Otherwise it is either
                // force-deleted or marked transferred.
                if (!p_exportOnly)
		{
                        if (p_deleteMetaData)
                        {
                                RecordsManager5015.deleteWithContext(p_recordFolder, p_context, true);
                        }
                        else
                        {
                                Timestamp l_now = ServletUtil.getGMT();
                                DispositionManager.markEntryTransferred(p_recordFolder, l_now, p_context);
                                // The location is read after the mark, from the first
                                // TransferredState that DispositionManager.getStates returns. If
                                // there is none, it is an empty string.
                                String l_location = RecordsManager5015.getTransferLocation(p_recordFolder, p_context);

                                FileSystemEntry[] l_recordFolderContents = p_recordFolder.getDirectoryContents(true, false);
                                for (int i=0; i < l_recordFolderContents.length; ++i)
                                {
                                        // File contents are replaced only when p_destroyContent is
                                        // set. The folder is marked transferred either way.
                                        if (l_recordFolderContents[i] instanceof FileSystemFile && p_destroyContent)
                                        {
                                                String l_newContent = RecordsManager5015.getTransferredRecordMessage(l_location, p_context);
                                                RecordsManager5015.replaceFileContent((FileSystemFile) l_recordFolderContents[i], l_newContent, p_context);
                                        }
                                }
                        }
		}
	}

	private static void transferRecord(FileSystemFile p_record, FileSystemDirectory p_exportDir, String p_exportFileName, boolean p_deleteMetaData, boolean p_destroyContent, boolean p_overwriteExportFile, boolean p_exportOnly, Context p_context) throws BridelinException
	{
		// Same options as transferRecordFolder, except that the root-directory flag is left at the
		// ExportOptions default.
		ExportOptions l_expOptions = new ExportOptions();
		l_expOptions.setExportAbilitiesFlag(false);
		l_expOptions.setExportActionLogFlag(false);
		l_expOptions.setExportDirectoriesFlag(true);
		l_expOptions.setExportDispositionSchedulesFlag(false);
		l_expOptions.setExportDocumentClassesFlag(false);
		l_expOptions.setExportFilesFlag(true);
		l_expOptions.setExportOverwriteFileFlag(p_overwriteExportFile);
	 	l_expOptions.setExportPasswordsFlag(false);
		l_expOptions.setExportPrincipalsFlag(false);
		l_expOptions.setExportPropertiesFlag(false);
		l_expOptions.setExportRolesFlag(false);
                l_expOptions.setExportEntryAclsFlag(false);
                l_expOptions.setExportEntryCommentsFlag(false);
                l_expOptions.setExportEntryLoggingFlag(false);
                l_expOptions.setExportEntryOwnerFlag(false);
                l_expOptions.setExportEntryPropertiesFlag(false);
                l_expOptions.setExportEntryVersioningFlag(false);

		DocumentRepositoryExporter l_exporter = new DocumentRepositoryExporter(p_record,
                                                                                       l_expOptions,
                                                                                       null,
                                                                                       null,
                                                                                       p_context);

		// Exporting comes before any deletion or marking, so an export failure leaves the record
		// untouched.
		l_exporter.exportToWFS(p_exportDir.getName(),
                                       p_exportFileName, 
                                       p_exportDir.getVirtualServer());

                if (!p_exportOnly)
		{
                        if (p_deleteMetaData)
                        {
                                RecordsManager5015.deleteWithContext(p_record, p_context, true);
                        }
                        else
                        {
                                Timestamp l_now = ServletUtil.getGMT();

                                DispositionManager.markEntryTransferred( p_record, l_now, p_context);
                                // Without p_destroyContent the record keeps its content and only
                                // gains the transferred mark. The location is read only when a
                                // message is needed.
                                if (p_destroyContent)
				{
					String l_location = RecordsManager5015.getTransferLocation(p_record, p_context);
                                        String l_newContent = RecordsManager5015.getTransferredRecordMessage(l_location, p_context);
                                        RecordsManager5015.replaceFileContent(p_record, l_newContent, p_context);
                                }
                        }
		}
	}

	private static void accedeRecord(FileSystemFile p_record,
                                         FileSystemDirectory p_exportDir,
                                         String p_exportXMLFileName,
                                         boolean p_deleteMetaData,
                                         boolean p_overwriteExportFile,
                                         boolean p_exportOnly,
                                         Context p_context)
        throws BridelinException
	{
		// Same export options as transferRecord.
		ExportOptions l_expOptions = new ExportOptions();
		l_expOptions.setExportAbilitiesFlag(false);
		l_expOptions.setExportActionLogFlag(false);
		l_expOptions.setExportDirectoriesFlag(true);
		l_expOptions.setExportDispositionSchedulesFlag(false);
		l_expOptions.setExportDocumentClassesFlag(false);
		l_expOptions.setExportFilesFlag(true);
		l_expOptions.setExportOverwriteFileFlag(p_overwriteExportFile);
	 	l_expOptions.setExportPasswordsFlag(false);
		l_expOptions.setExportPrincipalsFlag(false);
		l_expOptions.setExportPropertiesFlag(false);
		l_expOptions.setExportRolesFlag(false);
                l_expOptions.setExportEntryAclsFlag(false);
                l_expOptions.setExportEntryCommentsFlag(false);
                l_expOptions.setExportEntryLoggingFlag(false);
                l_expOptions.setExportEntryOwnerFlag(false);
                l_expOptions.setExportEntryPropertiesFlag(false);
                l_expOptions.setExportEntryVersioningFlag(false);

		DocumentRepositoryExporter l_exporter = new DocumentRepositoryExporter(p_record,
                                                                                       l_expOptions,
                                                                                       null,
                                                                                       null,
                                                                                       p_context);

		l_exporter.exportToWFS(p_exportDir.getName(),
                                       p_exportXMLFileName, 
                                       p_exportDir.getVirtualServer());

                // With p_exportOnly, the record is left as it was. Otherwise it is force-deleted
                // or marked acceded.
                if (!p_exportOnly)
		{
                        if (p_deleteMetaData)
                        {
                                RecordsManager5015.deleteWithContext(p_record, p_context, true);
                        }
                        else
                        {
                                Timestamp l_now = ServletUtil.getGMT();
                                // A record that is kept always has its content replaced, unlike in
                                // a transfer, where p_destroyContent decides.
                                DispositionManager.markEntryAcceded(p_record, l_now, p_context);
                                String l_location = RecordsManager5015.getAccedeLocation(p_record, p_context);
                                String l_newContent = RecordsManager5015.getAccededRecordMessage(l_location, p_context);
                                RecordsManager5015.replaceFileContent(p_record, l_newContent, p_context);
                        }
		}

                // Set in every case, export-only included, once the export has succeeded.
                p_context.getTransactionalData().put(PERFORMING_ACCEDE, RecordsManager5015.PERFORMING_ACCEDE_TRUE);

        }

	private static void accedeRecordFolder(FileSystemDirectory p_recordFolder,
                                               FileSystemDirectory p_exportDir,
                                               String p_exportXMLFileName,
                                               boolean p_deleteMetaData,
                                               boolean p_overwriteExportFile,
                                               boolean p_exportOnly,
                                               Context p_context)
        throws BridelinException
	{
                // Same options as transferRecordFolder, including the root-directory flag.
                ExportOptions l_expOptions = new ExportOptions();
                l_expOptions.setExportAbilitiesFlag(false);
                l_expOptions.setExportActionLogFlag(false);
                l_expOptions.setExportDirectoriesFlag(true);
                l_expOptions.setExportDispositionSchedulesFlag(false);
                l_expOptions.setExportDocumentClassesFlag(false);
                l_expOptions.setExportFilesFlag(true);
                l_expOptions.setExportOverwriteFileFlag(p_overwriteExportFile);
                l_expOptions.setExportPasswordsFlag(false);
                l_expOptions.setExportPrincipalsFlag(false);

                l_expOptions.setExportPropertiesFlag(false);

                l_expOptions.setExportRolesFlag(false);
                l_expOptions.setExportRootDirectoryFlag(true);

                l_expOptions.setExportEntryAclsFlag(false);
                l_expOptions.setExportEntryCommentsFlag(false);
                l_expOptions.setExportEntryLoggingFlag(false);
                l_expOptions.setExportEntryOwnerFlag(false);
                l_expOptions.setExportEntryPropertiesFlag(false);
                l_expOptions.setExportEntryVersioningFlag(false);

                DocumentRepositoryExporter l_exporter = new DocumentRepositoryExporter(p_recordFolder,
                                                                                       l_expOptions,
                                                                                       null,
                                                                                       null,
                                                                                       p_context);

                l_exporter.exportToWFS(p_exportDir.getName(),
                                       p_exportXMLFileName,
                                       p_exportDir.getVirtualServer());

                // Export-only leaves the folder unchanged. Otherwise it is force-deleted or marked
                // acceded.
                if (!p_exportOnly)
                {
			if (p_deleteMetaData)
                        {
                                RecordsManager5015.deleteWithContext(p_recordFolder, p_context, true);
                        }
                        else
                        {
                                DispositionManager.markEntryAcceded(p_recordFolder, 
                                                                    ServletUtil.getGMT(), 
                                                                    p_context);

                                String l_location = RecordsManager5015.getAccedeLocation(p_recordFolder,
                                                                                         p_context);

                                // Every file among the returned contents is overwritten with the
                                // acceded message. There is no content flag here.
                                FileSystemEntry[] l_children = p_recordFolder.getDirectoryContents(true, false);
                                for (int i=0; i < l_children.length; ++i)
                                {
                                        if (l_children[i] instanceof FileSystemFile)
                                        {
                                                String l_newContent = RecordsManager5015.getAccededRecordMessage(l_location, p_context);
                                                RecordsManager5015.replaceFileContent((FileSystemFile) l_children[i], l_newContent, p_context);
					}
                                }
                        }
		}

		// Set once the export has succeeded, whichever branch ran.
		p_context.getTransactionalData().put(PERFORMING_ACCEDE, RecordsManager5015.PERFORMING_ACCEDE_TRUE);
	}

        /**
         * overwrites the file's content with the given message (UTF-8), keeping its name, mime type and owner
         */
        private static void replaceFileContent(FileSystemFile p_file, String p_newContents, Context p_context) throws BridelinException
        {
                // A null message yields an empty file. Otherwise the text is encoded as UTF-8.
                byte[] l_newBytes = { };
                if (p_newContents != null)
                {
                        l_newBytes = p_newContents.getBytes(StandardCharsets.UTF_8);
                }
                InputStream l_newContentInStream = new ByteArrayInputStream(l_newBytes);

                // Rebuilds the file at the same parent path and base name, with its current mime
                // type and owner. createFile then overwrites it because the overwrite flag is set.
                CreateFileData l_createData = new CreateFileData(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), FileSystemUtil.getBaseName(p_file.getName()), p_file.getFileMimeType(), p_file.getEntryOwnerPrincipalID(), l_newContentInStream);
                l_createData.setOverwriteFlag(true);
                FileSystem.createFile(l_createData, p_context);
        }

        private static String getTransferredRecordMessage(String p_location, Context p_context) throws BridelinException
        {
                // Loads the common bundle in the context user's language and formats the
                // transferred-record text with the location. An empty location is passed in as it
                // is.
                MessageBundle l_msgBund = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getContextUser().getLanguageCode());
                return (l_msgBund.getFormattedString("TRANSFERRED_RECORD_NEW_CONTENT_MESSAGE", p_location));
        }
        private static String getAccededRecordMessage(String p_location, Context p_context) throws BridelinException
	{
                // Same bundle and language choice as for the transferred message, with the acceded
                // key and location.
                MessageBundle l_msgBund = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getContextUser().getLanguageCode());
                return (l_msgBund.getFormattedString("ACCEDED_RECORD_NEW_CONTENT_MESSAGE", p_location));
        }
        private static String getDeletedRecordMessage(Context p_context) throws BridelinException
        {
                // Unformatted text, because a destroyed record has no location.
                MessageBundle l_msgBund = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_context.getContextUser().getLanguageCode());
                return (l_msgBund.getString("DELETED_RECORD_NEW_CONTENT_MESSAGE"));
        }

        private static String getAccedeLocation(FileSystemEntry p_entry, Context p_context) throws BridelinException
        {

		// A null entry, a null state array, or no AccededState all give an empty string. Otherwise
		// the first AccededState's location is returned.
		if (p_entry == null)
		{
			return "";
		}

		String l_loc = "";

		State[] l_states = DispositionManager.getStates(p_entry, p_context);
		if (l_states == null)
		{
			return "";
		}

		AccededState l_state = null;

		for (int i=0; i< l_states.length; i++)
		{
			if (l_states[i] instanceof AccededState)
			{
				l_state = (AccededState)l_states[i];
				l_loc = l_state.getAccedeLocation(p_context);
				break;
			}
		}

		return l_loc;

	}


        private static String getTransferLocation(FileSystemEntry p_entry, Context p_context) throws BridelinException
        {

                // Same lookup as getAccedeLocation, but for the first TransferredState.
                if (p_entry == null)
                {
                        return "";
                }

                String l_loc = "";

                State[] l_states = DispositionManager.getStates(p_entry, p_context);
                if (l_states == null)
                {
                        return "";
                }

                TransferredState l_state = null;

                for (int i=0; i< l_states.length; i++)
                {
                        if (l_states[i] instanceof TransferredState)
                        {
                                l_state = (TransferredState)l_states[i];
                                l_loc = l_state.getTransferLocation(p_context);
                                break;
                        }
                }

                return l_loc;

        }

        /**
         * @return whether the file is in the RM root directory, has the 'XY_RECORD' DocClass
         * (with a valid classification if required) and a record folder or record category as parent.
         */
	private static boolean intenalIsElectronicRecord(FileSystemFile p_file,
                                                         boolean p_requireValidClassification,
                                                         Context p_context)
        throws BridelinException
        {
		// RM-space test first: the file's top-level directory must equal the stored root. A null
		// root never matches, so with records management disabled every file fails here.
		VirtualServer l_vs = p_file.getVirtualServer();

                // first, check if this file is in RM space
		if (!FileSystemUtil.getTopLevelDirectory(p_file.getName()).equals(RecordsManager5015.getRMRootDirectory(l_vs)))
                {
			return false;
                }

		DocumentClass l_fileDocClass = p_file.getDocumentClass();
		DocumentClass l_recordDocClass = RecordsManager5015.getRecordDocumentClass(p_file.getVirtualServer(), p_context);

		// The class must be exactly the record class. A null class or any other class returns
		// false.
		if (l_fileDocClass != null && l_fileDocClass.equals(l_recordDocClass))
		{
			// Validity is checked only on request. The parent checks below never validate.
			if (p_requireValidClassification && !l_recordDocClass.isClassificationValid(p_file, p_context))
                        {
				return false;
                        }

			// The parent must be a record folder or category. Testing the parent as a folder looks
			// at the grandparent in turn.
			FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);
			return (RecordsManager5015.isRecordFolder(l_parent) || RecordsManager5015.isRecordCategory(l_parent));
                }
		return false;
	}

	/**
	 * @return whether the file is in the RM root directory, has the 'XY_EMAIL_RECORD' DocClass
	 * (with a valid classification if required) and a record folder or record category as parent.
	 */
	private static boolean internalIsEmailRecord(FileSystemFile p_file,
			boolean p_requireValidClassification,
			Context p_context)
	throws BridelinException
	{
		// first, check if this file is in RM space
		if (!FileSystemUtil.getTopLevelDirectory(p_file.getName()).equals(RecordsManager5015.getRMRootDirectory(p_file.getVirtualServer())))
		{
			return false;
		}

		// Same order as the electronic check: RM space, exact class, optional validity, then
		// parent.
		DocumentClass l_fileDocClass = p_file.getDocumentClass();
		DocumentClass l_emailRecordDocClass = RecordsManager5015.getEmailRecordDocumentClass(p_file.getVirtualServer(), p_context);

		if (l_fileDocClass != null && l_fileDocClass.equals(l_emailRecordDocClass))
		{
			if (p_requireValidClassification && !l_emailRecordDocClass.isClassificationValid(p_file, p_context))
			{
				return false;
			}

			// Same parent rule: record folder or record category, tested without validation.
			FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);
			return (RecordsManager5015.isRecordFolder(l_parent) || RecordsManager5015.isRecordCategory(l_parent));
		}
		return false;
	}

	/**
	 * @return whether the file is in the RM root directory, has the 'XY_PHYSICAL_RECORD' DocClass
	 * (with a valid classification if required) and a record folder or record category as parent.
	 */
	private static boolean internalIsPhysicalRecord(FileSystemFile p_file,
			boolean p_requireValidClassification,
			Context p_context)
	throws BridelinException
	{
		// first, check if this file is in RM space
		if (!FileSystemUtil.getTopLevelDirectory(p_file.getName()).equals(RecordsManager5015.getRMRootDirectory(p_file.getVirtualServer())))
		{
			return false;
		}

		// Same order as the other record checks, against the physical record class.
		DocumentClass l_fileDocClass = p_file.getDocumentClass();
		DocumentClass l_physicalRecordDocClass = RecordsManager5015.getPhysicalRecordDocumentClass(p_file.getVirtualServer(), p_context);

		if (l_fileDocClass != null && l_fileDocClass.equals(l_physicalRecordDocClass))
		{
			if (p_requireValidClassification && !l_physicalRecordDocClass.isClassificationValid(p_file, p_context))
			{
				return false;
			}

			// Same parent rule: record folder or record category, tested without validation.
			FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_file.getVirtualServer(), FileSystemUtil.getParentFullName(p_file.getName()), false, p_context);
			return (RecordsManager5015.isRecordFolder(l_parent) || RecordsManager5015.isRecordCategory(l_parent));
		}
		return false;
	}

        /**
         * @param p_directory
         * @return whether the directory is in the RM root directory, has the 'XY_RECORD_FOLDER' DocClass
         * (with a valid classification if required) and a record category as parent.
         */
	private static boolean internalIsRecordFolder(FileSystemDirectory p_directory,
                                                      boolean p_requireValidClassification,
                                                      Context p_context)
        throws BridelinException
        {
		// RM-space test first. A null stored root fails every directory.
		VirtualServer l_vs = p_directory.getVirtualServer();

                // first, check if this directory is in RM space
                if (!FileSystemUtil.getTopLevelDirectory(p_directory.getName()).equals(RecordsManager5015.getRMRootDirectory(l_vs)))
                {
                        return false;
                }

		DocumentClass l_directoryDocClass = p_directory.getDocumentClass();
		DocumentClass l_recordFolderDocClass = RecordsManager5015.getRecordFolderDocumentClass(p_directory.getVirtualServer(), p_context);

                // Only the exact record folder class passes. A null class returns false.
                if (l_directoryDocClass != null && l_directoryDocClass.equals(l_recordFolderDocClass))
                {
			if (p_requireValidClassification && !l_recordFolderDocClass.isClassificationValid(p_directory, p_context))
                        {
                                return false;
                        }

			// A record folder's parent must be a record category, so a folder nested inside
			// another folder fails here.
			FileSystemDirectory l_parent = (FileSystemDirectory) FileSystem.findEntry(p_directory.getVirtualServer(), FileSystemUtil.getParentFullName(p_directory.getName()), false, p_context);
                	return RecordsManager5015.isRecordCategory(l_parent);
                }
                return false;
        }

        /**
         * @param p_directory
         * @return whether the directory is in the RM root directory and has the 'XY_RECORD_CATEGORY'
         * DocClass (with a valid classification if required).
         */
	private static boolean internalIsRecordCategory(FileSystemDirectory p_directory,
                                                        boolean p_requireValidClassification,
                                                        Context p_context)
        throws BridelinException
        {
		// RM-space test first, as for the other kinds.
		VirtualServer l_vs = p_directory.getVirtualServer();

                // first, check if this directory is in RM space
                if (!FileSystemUtil.getTopLevelDirectory(p_directory.getName()).equals(RecordsManager5015.getRMRootDirectory(l_vs)))
                {
                        return false;
                }

		DocumentClass l_directoryDocClass = p_directory.getDocumentClass();
		DocumentClass l_recordCategoryDocClass = RecordsManager5015.getRecordCategoryDocumentClass(p_directory.getVirtualServer(), p_context);

                if (l_directoryDocClass != null && l_directoryDocClass.equals(l_recordCategoryDocClass))
                {
                        // With validation requested, the classification result is returned
                        // directly. No parent is checked, so any directory in RM space that has
                        // this class passes.
                        if (p_requireValidClassification)
                        {
                                return l_recordCategoryDocClass.isClassificationValid(p_directory, p_context);
                        }
                        return true;
                }

                return (false);
        }
}
