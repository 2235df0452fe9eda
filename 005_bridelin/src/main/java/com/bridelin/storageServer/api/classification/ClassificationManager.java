package com.bridelin.storageServer.api.classification;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CantDeleteWhileInUseException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.classification.ExpiredEntriesReportImpl;
import com.bridelin.storageServer.classification.RetentionScheduleImpl;
import com.bridelin.storageServer.permissions.AccessControlTemplateImpl;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.DuplicateAbilityException;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.storageServer.security.roles.AbilityImpl;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Contains static methods so clients have a central repository for
 * accessing Classification APIs and understanding Classification
 * constants.
 * 
 * <p>
 * <strong>Required Permissions:</strong><br>
 * <em>Most ClassificationManager methods require that the User have
 * the corresponding Classification Ability for the VirtualServer.</em>
 * </p>
 * 
 */
public class ClassificationManager
    {
    /**
     * Enables Classification on a VirtualServer, allowing those
     * VirtualServers to both use Classification features, and allow
     * Classification to operate with requests through that
     * VirtualServer. All Classification abilities are created
     * so further tailoring of allowed
     * features can be done through the RolesManager.
     * 
     * @param p_virtualServer the VirtualServer to enable
     * Classification for
     * @param p_context Context for current system User
     */
    public static void enableClassification(VirtualServer p_virtualServer, Context p_context) throws BridelinException
        {
        // do nothing if already enabled
        boolean l_enabledBefore = isClassificationEnabled(p_virtualServer);
        // Abilities are created before the flag is set, so a failure in ability creation leaves
        // the server marked not enabled; a second call on an enabled server does nothing, which
        // avoids duplicate abilities.
        if (!l_enabledBefore)
            {
            // create classification abilities.   
            createClassificationAbilities(p_virtualServer, p_context);
            // set enabled flag for VirtualServer
            setVirtualServerEnabled(p_virtualServer, true, p_context);
            }
        }
    
    /**
     * Disables Classifiation on a VirtualServer. If DocumentClasses
     * are still defined for the VirtualServer, this will throw an
     * exception -- it won't remove all DocumentClasses for you. If
     * there Classification Abilities are still referenced by Roles,
     * this will throw an exception -- it won't remove those Roles for
     * you.
     * 
     * @param p_virtualServer the VirtualServer to disable
     * Classification for
     * @param p_context Context for current system User
     */
    public static void disableClassification(VirtualServer p_virtualServer, Context p_context) throws BridelinException
        {
        // do nothing if already disabled
        boolean l_enabledBefore = isClassificationEnabled(p_virtualServer);
        // Order matters: document classes are checked first, abilities deleted next, and the flag
        // cleared last, so any failure leaves classification still marked enabled.
        if (l_enabledBefore)
            {
            // make sure that there are no DocumentClasses under this server
            if (hasDocumentClasses(p_virtualServer, p_context))
                throw new InvalidClassificationActionException
                    ("ClassificationManager:100 You can not disable Classification on a VirtualServer that contains DocumentClasses.", p_context);
            
            // delete classification abilities, fail on error
            try
                {
                // Abilities are deleted one by one, so an in-use ability partway through leaves
                // the earlier ones already deleted.
                deleteClassificationAbilities(p_virtualServer, p_context);
                }
            catch (CantDeleteWhileInUseException l_cdwiue)
                { // if it fails here, the ability is likely referenced by Role(s)
                // The in-use failure is rethrown as a classification error with a user-facing
                // message; the original exception is not chained.
                throw new InvalidClassificationActionException
                    ("ClassificationManager:121 You can not disable Classification on a VirtualServer while Roles are set up to use it, or while other optional features that depend on it are enabled.",
                     p_context);
                }

            // and set the enabled flag for VirtualServer
            setVirtualServerEnabled(p_virtualServer, false, p_context);
            }
        }
    
    /**
     * Returns true if Classification is enabled for the provided
     * VirtualServer.
     * 
     * @param p_virtualServer the VirtualServer to check
     * @return true if Classification is enabled for the provided
     * VirtualServer
     */
    public static boolean isClassificationEnabled(VirtualServer p_virtualServer)
        {
        // A parameter that is missing, or holds any value other than ENABLED, counts as disabled.
        String l_value = p_virtualServer.getVirtualServerParameter(VIRTUAL_SERVER_ENABLED_PARAM_NAME);
        if (l_value != null)
            {
            // the flag is true only if the value equals ENABLED, otherwise false.
            // This is not an additional security measure, the ability checking is done 
            // for all API here.
                return l_value.equals(ENABLED);
            }
        else
            return false;
        }
    
    /**
     * Creates a new DocumentClass for the provided
     * VirtualServer. User must have the
     * ABILITY_TO_CREATE_DOCUMENT_CLASSES ability to create a
     * DocumentClass.
     * 
     * @param p_name name of DocumentClass
     * @param p_description description of DocumentClass
     * @param p_virtualServer VirtualServer
     * @param p_schedule RetentionSchedule for DocumentClass
     * @param p_documentClassProperties custom properties for
     * documents of this DocumentClass.
     * @param p_exemptFromDeletionOnExpiration true if the
     * DocumentClass does not permit its documents to be automatically
     * deleted on expiration, false otherwise
     * @param p_context Context for current session User
     * @return DocumentClass reference to new DocumentClass
     * @throws BridelinException
     */
    public static DocumentClass createDocumentClass(String p_name, String p_description, VirtualServer p_virtualServer, RetentionSchedule p_schedule,
                                                    DocumentClassProperty[] p_documentClassProperties, boolean p_exemptFromDeletionOnExpiration, Context p_context)
    throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_CREATE_DOCUMENT_CLASSES_NAME, p_virtualServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:72 User Does Not Have Permission to Create DocumentClasses.", p_context);
        // No enabled check is made here; only the create ability gates the call.
        return DocumentClassImpl.create(p_name, p_description, p_virtualServer, p_schedule,
            p_documentClassProperties, p_exemptFromDeletionOnExpiration, p_context);
        }

    /**
     * Finds DocumentClass by name for a VirtualServer.
     * 
     * @param p_name name of DocumentClass to lookup
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return the found DocumentClass
     * @throws BridelinException
     */
    public static DocumentClass findDocumentClass(String p_name, VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        { return DocumentClassImpl.find(p_name, p_virtualServer, p_context); }
    
    /**
     * Gets list of all DocumentClasses defined for a given
     * VirtualServer.
     * 
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return Array of DocumentClasses available for VirtualServer
     * @throws BridelinException
     */
    public static DocumentClass[] getAllDocumentClasses(VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME, p_virtualServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:110 User Does Not Have Permission to View DocumentClasses.", p_context);
        // Gated by the view ability here, while findDocumentClass above does no ability check of
        // its own.
        return DocumentClassImpl.getAllDocumentClasses(p_virtualServer, p_context);
        }
    
    /**
     * Deletes a DocumentClass.
     * 
     * <p>
     * <strong>Required Permissions:</strong><br>
     * Requires ABILITY_TO_MODIFY_DOCUMENT_CLASSES Ability for the
     * virtual server associated with the DocumentClass.
     * </p>
     * 
     * @param p_documentClass DocumentClass
     * @param p_context Context for current session User
     * @throws BridelinException if user does not have
     * ABILITY_TO_MODIFY_DOCUMENT_CLASSES ability or the delete fails.
     */
    public static void deleteDocumentClass(DocumentClass p_documentClass, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME, p_documentClass.getVirtualServer(), p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:111 User Does Not Have Permission to Delete DocumentClasses.", p_context);
        // The ability is checked against the document class's own virtual server, not one passed
        // in.
        DocumentClassImpl.delete(p_documentClass, p_context);
        }
    
    /**
     * Finds DocumentClass PropertyDefinitions that match given
     * criteria.
     * 
     * <p>
     * Calls PropertyDefinitionManager.searchForPropertyDefinitions()
     * internally with the DocumentClass property namespace.
     * </p>
     * 
     * @param p_nameCriteria name criteria for search
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return all matching DocumentClass PropertyDefinitions
     * @throws BridelinException
     */
    public static PropertyDefinition[] searchDocumentClassPropertyDefinitions(String p_nameCriteria, VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        // Searches only the document class namespace of this server; there is no ability check at
        // this level.
        return PropertyDefinitionManager.searchForPropertyDefinitions(
            p_nameCriteria, DocumentClassImpl.getDocumentClassPropertyNamespace(p_virtualServer), true, false, p_context);
        }
    
    /**
     * Returns DocumentClass Property namespace name for a
     * VirtualServer.
     * 
     * @param p_virtualServer VirtualServer
     * @return DocumentClass Property namespace name for a
     * VirtualServer.
     */
    public static String getDocumentClassPropertyNamespace(VirtualServer p_virtualServer)
        { return DocumentClassImpl.getDocumentClassPropertyNamespace(p_virtualServer); }
    
    /**
     * Returns RetentionSchedule Property namespace name for a
     * VirtualServer.
     * 
     * @param p_virtualServer VirtualServer
     * @return RetentionSchedule Property namespace name for a
     * VirtualServer.
     */
    public static String getRetentionPropertyNamespace(VirtualServer p_virtualServer)
        { return RetentionScheduleImpl.getRetentionPropertyNamespace(p_virtualServer); }
    
    /**
     * Creates a new RetentionSchedule for a given virtual server.
     * 
     * <p>
     * <strong>Required Permissions:</strong><br>
     * Requires ABILITY_TO_CREATE_RETENTION_SCHEDULES Ability for the
     * virtual server associated with the RetentionSchedule.
     * </p>
     * 
     * @param p_name RetentionSchedule name 
     * @param p_description RetentionSchedule description 
     * @param p_virtualServer VirtualServer
     * @param p_aclTemplate the permission template for the RetentionSchedule
     * @param p_ownerPrincipalID principal to own entries handled by
     * this RetentionSchedule
     * @param p_expirationDays files get disposed after this many
     * days... DAY, MONTH, and YEAR retentions are cumulative
     * @param p_expirationMonths files get disposed after this many
     * months... DAY, MONTH, and YEAR retentions are cumulative
     * @param p_expirationYears files get disposed after this many
     * years... DAY, MONTH, and YEAR retentions are cumulative
     * @param p_permanentRetention files get kept forever...
     * overrides other p_expiration* parameters
     * @param p_context Context for current session User
     * @return RetentionSchedule reference to new RetentionSchedule
     * @throws BridelinException
     */
    public static RetentionSchedule createRetentionSchedule(String p_name, VirtualServer p_virtualServer, String p_description, AccessControlTemplate p_aclTemplate, 
                                                            String p_ownerPrincipalID, int p_expirationDays, int p_expirationMonths, int p_expirationYears, boolean p_permanentRetention, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_CREATE_RETENTION_SCHEDULES_NAME, p_virtualServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:125 User Does Not Have Permission to Create RetentionSchedules.", p_context);
        // The expiration values are passed through unchecked; permanent retention overrides them,
        // as the javadoc states.
        return RetentionScheduleImpl.create(p_name, p_virtualServer, p_description, p_aclTemplate, 
            p_ownerPrincipalID, p_expirationDays, p_expirationMonths, p_expirationYears, p_permanentRetention, p_context); 
        }

    /**
     * Finds RetentionSchedule by name for a VirtualServer.
     * 
     * @param p_name name of RetentionSchedule to lookup
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return the found RetentionSchedule
     * @throws BridelinException
     */
    public static RetentionSchedule findRetentionSchedule(String p_name, VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        { return RetentionScheduleImpl.find(p_name, p_virtualServer, p_context); }

    /**
     * Gets all RetentionSchedules defined for a given VirtualServer.
     * <p>
     * <strong>Required Permissions:</strong><br>
     * Requires ABILITY_TO_VIEW_RETENTION_SCHEDULES Ability for the
     * VirtualServer passed in.
     * </p>
     * 
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return Array of RetentionSchedules available for VirtualServer
     * @throws ClassificationPermissionsException when p_context User does not have
     * ABILITY_TO_VIEW_RETENTION_SCHEDULES Ability for the
     * VirtualServer
     * @throws BridelinException
     */
    public static RetentionSchedule[] getAllRetentionSchedules(VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME, p_virtualServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:463 User Does Not Have Permission to View RetentionSchedules.", p_context);
        // Gated by the view ability; findRetentionSchedule does no check of its own.
        return RetentionScheduleImpl.getAllRetentionSchedules(p_virtualServer, p_context);
        }
    
    /**
     * Deletes a RetentionSchedule.
     * 
     * <p>
     * <strong>Required Permissions:</strong><br>
     * Requires ABILITY_TO_MODIFY_RETENTION_SCHEDULES Ability for the
     * virtual server for the RetentionSchedule.
     * </p>
     * 
     * @param p_schedule RetentionSchedule
     * @param p_context Context for current session User
     * @throws ClassificationPermissionsException when p_context User does not have
     * ABILITY_TO_MODIFY_RETENTION_SCHEDULES Ability for the
     * VirtualServer
     * @throws BridelinException
     */
    public static void deleteRetentionSchedule(RetentionSchedule p_schedule, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_MODIFY_RETENTION_SCHEDULES_NAME, p_schedule.getVirtualServer(), p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:55 User Does Not Have Permission to Delete RetentionSchedules.", p_context);
        // The cast requires the schedule to be a RetentionScheduleImpl; any other implementation
        // throws ClassCastException.
        RetentionScheduleImpl.delete((RetentionScheduleImpl)p_schedule, p_context);
        }

    /**
     * Creates a new AccessControlTemplate for a given virtual
     * server. A user can define their own AccessControlTemplates and
     * then assign them to RetentionSchedules
     * 
     * @param p_name AccessControlTemplate name 
     * @param p_description AccessControlTemplate description 
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return AccessControlTemplate reference to new AccessControlTemplate
     * @throws BridelinException
     */
    public static AccessControlTemplate createAccessControlTemplate(String p_name, VirtualServer p_virtualServer,
                                                                    String p_description, Context p_context)
        throws BridelinException
        {
        // Template methods have no ability check at this level, unlike document classes and
        // schedules.
        return AccessControlTemplateImpl.create(p_name, p_virtualServer, p_description, p_context);
        }
    
    /**
     * Finds AccessControlTemplate by name for a VirtualServer.
     * 
     * @param p_name name of AccessControlTemplate to lookup
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return the found AccessControlTemplate
     * @throws BridelinException
     */
    public static AccessControlTemplate findAccessControlTemplate(String p_name, VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        // Returns whatever findByName yields for an unknown name; nothing is checked here.
        return AccessControlTemplateImpl.findByName(p_name, p_virtualServer, p_context);
        }
    
    /**
     * Gets all AccessControlTemplates defined for a given
     * VirtualServer.
     * 
     * @param p_virtualServer VirtualServer
     * @param p_context Context for current session User
     * @return Array of AccessControlTemplates available for VirtualServer
     * @throws BridelinException
     */
    public static AccessControlTemplate[] getAllAccessControlTemplates(VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        // No ability check, unlike the other listing methods in this class.
        return AccessControlTemplateImpl.getAll(p_virtualServer, p_context);
        }
    
    /**
     * Deletes an AccessControlTemplate.
     * 
     * @param p_accessControlTemplate AccessControlTemplate
     * @param p_context Context for current session User
     * @throws BridelinException
     */
    public static void deleteAccessControlTemplate(AccessControlTemplate p_accessControlTemplate, Context p_context)
        throws BridelinException
        {
        // The cast requires an AccessControlTemplateImpl; any other implementation throws
        // ClassCastException.
        AccessControlTemplateImpl.delete((AccessControlTemplateImpl)p_accessControlTemplate, p_context);
        }

    
    /**
     * Generates an ExpiredEntriesReport using the system's current
     * date as the expiration date. Only child entries under p_fromPath
     * are considered. User must have 
     * ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORTS Ability for the
     * VirtualServer of the ExpiredEntriesReport.
     * 
     * @param p_fromPath the path of the parent directory from which
     * to consider directory entries for expiration
     * @param p_vServer the VirtualServer that the generation applies
     * to.
     * @param p_context Context for current system User
     * @throws BridelinException
     * @return the same as generateExpiredEntriesReport(p_fromPath,
     * (new Timestamp(System.currentTimeMillis())), p_vServer, p_context);
     */
    public static ExpiredEntriesReport generateExpiredEntriesReport(String p_fromPath, VirtualServer p_vServer, Context p_context)
        throws BridelinException
        {
        // grab the current system date
        Timestamp l_now = new Timestamp(System.currentTimeMillis());

        // call generate ExpiredEntriesReport using l_now for the expiration date
        return generateExpiredEntriesReport(p_fromPath, l_now, p_vServer, p_context);
        }
    
    /**
     * Generates an ExpiredEntriesReport. The
     * expiration date used in the generation
     * is the p_expirationDate parameter. This will generate an
     * ExpiredEntriesReport for entries within p_fromPath
     * whose expiration date is at or before p_expirationDate.
     * User must have
     * ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORTS Ability for the VirtualServer
     * 
     * @param p_fromPath the path of the parent directory from which to derive
     * files for expiry.
     * @param p_expirationDate the expiration date at and before which
     * entries are to be classified as expired
     * @param p_vServer the VirtualServer that this generation applies
     * to
     * @param p_context Context for current system User
     * @throws BridelinException
     * @throws ClassificationPermissionsException when p_context User does not have
     * ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORTS Ability for the
     * VirtualServer
     * @return the ExpiredEntriesReport listing
     * entries which have expired up to and including the expiration date p_expirationDate from path
     * p_fromPath
     */
    public static ExpiredEntriesReport generateExpiredEntriesReport(String p_fromPath, Timestamp p_expirationDate, VirtualServer p_vServer, Context p_context)
    throws BridelinException
    {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORT_NAME, p_vServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:255 User Does Not Have Permission to run the Expired Entries Report.", p_context);
        
        // create/update the ExpiredEntriesReport by calling this other method
        return ExpiredEntriesReportImpl.internalGenerateExpiredEntriesReport(p_fromPath, p_expirationDate, p_vServer, p_context);
    }
    
    /**
     * Purge the ExpiredEntriesReport by deleting the files listed
     * as having expired in this report. User must have
     * ABILITY_TO_PURGE_EXPIRED_ENTRIES Ability for the VirtualServer
     * for the ExpiredEntriesReport.
     * 
     * @param p_report the ExpiredEntriesReport to be purged
     * @param p_context Context for current system User
     * @throws BridelinException
     */
    public static void purgeExpiredEntriesReport(ExpiredEntriesReport p_report, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_PURGE_EXPIRED_ENTRIES_NAME, p_report.getVirtualServer(), p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager:306 User Does Not Have permission to purge the specified ExpiredExntriesReport.", p_context);
        // ..then call internal method to do purging
        ExpiredEntriesReportImpl.internalPurgeExpiredEntriesReport(p_report, p_context);
        }

    
    /**
     * Returns an array of all expiredEntriesReports set up for this
     * p_vServer. Requires user has
     * ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS Ability for the
     * VirtualServer.
     * 
     * @param p_vServer the VirtualServer to retrieve a list of
     * ExpiredEntriesReports for
     * @param p_context Context for current system User
     * @throws BridelinException
     * @return An array of all ExpiredEntriesReports belonging to
     * VirtualServer p_vServer.
     */

    public static ExpiredEntriesReport[] getAllExpiredEntriesReports(VirtualServer p_vServer, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS_NAME, p_vServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager.getAllExpiredEntriesReports():328 User does not have permission to get the ExpiredEntriesReports for the specified vServer.", p_context);
        
        // ..then call internal method to do actual retrieval
        return ExpiredEntriesReportImpl.internalGetAllExpiredEntriesReports(p_vServer, p_context);
        }
    
    /**
     * Retrieves an ExpiredEntriesReport based on it's ID. Requires user has
     * ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS Ability for the
     * VirtualServer.
     * 
     * @param p_reportID the ID of the ExpiredEntriesReport to be
     * retrieved
     * @param p_vServer the VirtualSevrer to which the
     * ExpiredEntriesReport entries belong
     * @param p_context Context for current system User
     * @throws BridelinException
     * @return the ExpiredEntriesReport with the ID p_reportID within
     * the vServer p_vServer.
     */

    public static ExpiredEntriesReport getExpiredEntriesReport(int p_reportID, VirtualServer p_vServer, Context p_context)
        throws BridelinException
        {
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS_NAME, p_vServer, p_context))
            throw new ClassificationPermissionsException
                ("ClassificationManager.getExpiredEntriesReport():325 User does not have permission to get an ExpiredEntriesReport for the specified reportID and vServer.", p_context);
        // ..then call internal method to do actual retrieval
        return ExpiredEntriesReportImpl.internalGetExpiredEntriesReport(p_reportID, p_vServer, p_context);
        }

    /**
     * Creates a new TIFF file for use as a Barcode Header Sheet.
     * Requires the user has ABILITY_TO_CLASSIFY_FILES Ability for the
     * VirtualServer.
     */
    public static FileSystemFile createBarcodeHeaderSheet(String p_parentFullPath,
														   String p_name, 
	
														   VirtualServer p_vServer, 
														   
	                                                       DocumentClass p_docClass,
	                                      
														   // HashMap contains string property names and associated string values..
                                                       HashMap p_docClassPropertyValues, 
														     
														   Context p_context ) throws BridelinException
    {
        // Starts as null but is always reassigned or an exception is thrown before the return.
        FileSystemFile l_file = null;
        // FAIL-FAST also in ClassificationManager - doing security from user's POV
        if (! hasAbility(ABILITY_TO_CLASSIFY_FILES_NAME, p_vServer, p_context))
            throw new ClassificationPermissionsException("ClassificationManager.createBarcodeHeaderSheet():325 User does not have permission to create a Barcode Header Sheet for the specified vServer.", p_context);
        
        // Ensure that the filename is a parsable file
        if (!p_name.toLowerCase().endsWith(".tif") && !p_name.toLowerCase().endsWith(".tiff"))
        {
        // Only names ending in .tif or .tiff, in any case, are accepted; for example "Sheet.TIFF"
        // passes and "sheet.tif.bak" fails.
        throw new InvalidEntryNameException("ClassificationManager.createBarcodeHeaderSheet:608 Invalid HeaderSheet filename.", p_context);
        }
        
        // The name check runs only after the ability check, so a caller without the ability gets
        // the permission error whatever the name.
        l_file = DocumentClassImpl.createBarcodeHeaderSheet(p_parentFullPath,  p_name, p_vServer,  p_docClass,  p_docClassPropertyValues, p_context);
        return l_file;
    }
    
    /**
     * Private to prevent public's invocation of constructor!
     */
    private ClassificationManager() { }

    /**
     * An ability missing on this server, for example when classification was never enabled, counts
     * as not held, so every gated method fails with a permission error.
     */
    private static boolean hasAbility(String p_abilityName, VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        Ability l_ability = RolesManager.findAbility(p_abilityName, p_virtualServer, p_context);
        if (l_ability != null)
            return p_context.hasAbility(l_ability, p_context);
        return false;
        }
    
    /**
     * The cast requires a VirtualServerImpl; the stored value is exactly ENABLED or NOT_ENABLED.
     */
    private static void setVirtualServerEnabled(VirtualServer p_virtualServer, boolean p_enabled, Context p_context)
        throws StorageServerException
        {
        ((VirtualServerImpl)p_virtualServer).internalSetVirtualServerParameter
            (VIRTUAL_SERVER_ENABLED_PARAM_NAME, p_enabled ? ENABLED : NOT_ENABLED, p_context);
        }
    
    /**
     * Both a null and an empty array count as having no document classes.
     */
    private static boolean hasDocumentClasses(VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
        {
        // Lists classes directly through the implementation, so no view ability is needed here.
        DocumentClass[] l_docClasses = DocumentClassImpl.getAllDocumentClasses(p_virtualServer, p_context);
        return (l_docClasses != null && l_docClasses.length > 0);
        }
    
    /**
     * Each name is created with an empty description; an existing ability makes this throw
     * DuplicateAbilityException partway through.
     */
    private static void createClassificationAbilities(VirtualServer p_virtualServer, Context p_context)
        throws InternalException, StorageServerException, DuplicateAbilityException
        {
        // The same list drives both creation and deletion, so a name added here is both created
        // and removed.
        String[] l_abilityNames = getClassificationAbilityNames();
        for (int i = 0; i < l_abilityNames.length; i++)
            AbilityImpl.createAbility(l_abilityNames[i], "", p_virtualServer, p_context);
        }
    
    private static void deleteClassificationAbilities(VirtualServer p_virtualServer, Context p_context)
        throws InternalException, StorageServerException, CantDeleteWhileInUseException
        {
        // Uses the same names as createClassificationAbilities, keeping the two symmetric.
        String[] l_abilityNames = getClassificationAbilityNames();
        Ability l_ability = null;
        for (int i = 0; i < l_abilityNames.length; i++)
            {
            // Missing abilities are skipped, so a partly created set can still be removed.
            l_ability = AbilityImpl.findAbility(l_abilityNames[i], p_virtualServer, p_context);
            if (l_ability != null)
                AbilityImpl.delete(l_ability, p_context);
            }
        }
    
    /**
     * A fresh array is built on every call, so callers cannot alter the shared list.
     */
    private static String[] getClassificationAbilityNames()
        {
        return new String[] {
            ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME, ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME, ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS_NAME,
            ABILITY_TO_CREATE_DOCUMENT_CLASSES_NAME, ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME,
            ABILITY_TO_CREATE_RETENTION_SCHEDULES_NAME, ABILITY_TO_MODIFY_RETENTION_SCHEDULES_NAME,
            ABILITY_TO_CLASSIFY_FILES_NAME, ABILITY_TO_CLASSIFY_DIRECTORIES_NAME, 
            ABILITY_TO_SET_ALLOWED_DOCUMENT_CLASSES_NAME, ABILITY_TO_SET_RETENTION_SCHEDULES_NAME, 
            ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORT_NAME, ABILITY_TO_PURGE_EXPIRED_ENTRIES_NAME };
        }
    
    // names of abilities
    public static String ABILITY_TO_VIEW_DOCUMENT_CLASSES_NAME = "XY_ABILITY_TO_VIEW_DOCUMENT_CLASSES";
    /**
     * These names are public and non-final; changing one after abilities exist breaks lookups of
     * the stored abilities.
     */
    public static String ABILITY_TO_VIEW_RETENTION_SCHEDULES_NAME = "XY_ABILITY_TO_VIEW_RETENTION_SCHEDULES";
    public static String ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS_NAME = "XY_ABILITY_TO_VIEW_EXPIRED_ENTRIES_REPORTS";
    public static String ABILITY_TO_CREATE_DOCUMENT_CLASSES_NAME = "XY_ABILITY_TO_CREATE_DOCUMENT_CLASSES";
    public static String ABILITY_TO_MODIFY_DOCUMENT_CLASSES_NAME = "XY_ABILITY_TO_MODIFY_DOCUMENT_CLASSES";
    public static String ABILITY_TO_CREATE_RETENTION_SCHEDULES_NAME = "XY_ABILITY_TO_CREATE_RETENTION_SCHEDULES";
    public static String ABILITY_TO_MODIFY_RETENTION_SCHEDULES_NAME = "XY_ABILITY_TO_MODIFY_RETENTION_SCHEDULES";
    public static String ABILITY_TO_CLASSIFY_FILES_NAME = "XY_ABILITY_TO_CLASSIFY_FILES";
    public static String ABILITY_TO_CLASSIFY_DIRECTORIES_NAME = "XY_ABILITY_TO_CLASSIFY_DIRECTORIES";
    public static String ABILITY_TO_SET_ALLOWED_DOCUMENT_CLASSES_NAME = "XY_ABILITY_TO_SET_ALLOWED_DOCUMENT_CLASSES";
    public static String ABILITY_TO_SET_RETENTION_SCHEDULES_NAME = "XY_ABILITY_TO_SET_RETENTION_SCHEDULES";
    public static String ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORT_NAME = "XY_ABILITY_TO_RUN_EXPIRED_ENTRIES_REPORTS";
    public static String ABILITY_TO_PURGE_EXPIRED_ENTRIES_NAME = "XY_ABILITY_TO_PURGE_EXPIRED_ENTRIES";

    // name and values of the enabled param
    private static String VIRTUAL_SERVER_ENABLED_PARAM_NAME = "XY_CLASSIFICATION_ENABLED";
    /**
     * Only an exact match with this value counts as enabled in isClassificationEnabled.
     */
    private static String ENABLED = "XY_ENABLED";
    /**
     * Written when classification is disabled; it reads back as disabled, as any value other than
     * ENABLED does.
     */
    private static String NOT_ENABLED = "XY_NOT_ENABLED";
    
    /**
     * Registers this file's revision string with ClassVersionCache when the class is first
     * initialised.
     */
    static
    { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/classification/ClassificationManager.java#41 $"); }
    }
