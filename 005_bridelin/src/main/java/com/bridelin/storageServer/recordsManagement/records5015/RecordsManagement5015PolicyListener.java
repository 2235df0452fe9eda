package com.bridelin.storageServer.recordsManagement.records5015;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryClassificationChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryClassificationChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCopiedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.RecordsManagementPolicyException;
import com.bridelin.storageServer.api.recordsManagement.RecordsManagementPolicyListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionSchedule;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleAssignedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleAssignedListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleCascadeEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionScheduleCascadeListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedListener;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.FrozenState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.api.recordsManagement.records5015.AbilityValuePropertyDefinitionValidator;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordRelationshipPropertyDefinitionValidator;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordVersionPropertyDefinitionValidator;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.recordsManagement.records5015.VitalRecordCyclePropertyDefinitionValidator;
import com.bridelin.storageServer.api.recordsManagement.records5015.VitalRecordIndicatorPropertyDefinitionValidator;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEventListener;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEventListener;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSupersededEvent;
import com.bridelin.storageServer.classification.DocumentClassImpl;
import com.bridelin.storageServer.migration.MigrationUtil;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionScheduleImpl;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.properties.DispositionRuleProperty;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * One listener implements every file system and RM listener interface it declares, and each
 * callback forwards to the private policy steps below. Custom RM events all enter through
 * handleCustomEvent, where every step checks the event's type itself and ignores the types it does
 * not handle. Steps that can veto must not swallow RecordsManagementPolicyException, because that
 * exception is how a veto reaches the caller.
 */
public class RecordsManagement5015PolicyListener extends RecordsManagementPolicyListener implements FileSystemEntryCreatedListener,FileSystemEntryCopiedListener,FileSystemEntryDeletedListener,FileSystemEntryPropertyChangedListener,FileSystemEntryClassificationChangedListener,FileSystemEntryPropertyAddedListener,FileSystemEntryPropertyRemovedListener,FileSystemEntryChangedListener,FileSystemEntryMovedListener,RecordCreatedEventListener,RecordFolderCreatedEventListener,DispositionScheduleAssignedListener, DispositionScheduleCascadeListener,DispositionRuleAssignedListener,DispositionRuleCreatedListener,DispositionRuleModifiedListener,RetentionPhaseCreatedListener,RetentionPhaseModifiedListener {

    
    static 
    {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/records5015/RecordsManagement5015PolicyListener.java#81 $");
    }

    //used to indicate you are disabling RM
    public static String DISABLING_RM = "DISABLING_RM";

    public RecordsManagement5015PolicyListener() {
    	super();
    }

    /**
     * The access check runs first so that a forbidden create is vetoed before any property is
     * written. The vital record check, then the closed-folder check, then inheritance of the
     * container's vital record properties, and then the category search properties follow in that
     * order. A new record therefore receives its inherited values only after every veto step has
     * passed.
     */
    public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
       applyPolicyForVitalRecord(p_event,p_context);
       applyPolicyForCreateRecordInFolder(p_event,p_context);
       applyParentVitalRecPropsToNewRecord(p_event,p_context);
       setRecCategorySearchPropsOnCreate(p_event,p_context);
    }

    /**
     * A copy gets no ability check here. The copy target only inherits vital record properties
     * from its record category and, for a copy that keeps its base name, the source's title.
     */
    public void fileSystemEntryCopied(Context p_context, FileSystemEntryCopiedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForVitalRecord(p_event,p_context);
       addTitlePropertyIfNecessary(p_event,p_context);
    }

    /**
     * The only step on delete is the ability and kind check in applyPolicyForEvent. That step
     * builds a DeletedFileSystemEntryInfo because the entry can no longer be found.
     */
    public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
    }

    /**
     * applyPolicyForEvent and the later steps look at the entry under its new name. The category
     * search properties are refreshed before the vital record properties are re-inherited from the
     * category at the destination.
     */
    public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
       setRecCategorySearchPropsOnMove(p_event,p_context);
       applyPolicyForVitalRecord(p_event,p_context);
       removeTitlePropertyIfNecessary(p_event,p_context);
    }

    /**
     * Content changes are checked only against the create and modify abilities for the entry's
     * kind.
     */
    public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
    }

    /**
     * The steps run in a set order. Ability checks come first, then the recalculated next review
     * date, then the vital record consistency check and the related-record link. Only after these
     * come the veto on unique identifier changes and the ability-value constraint check, followed
     * by propagation to child records, the category search properties and the allowed document
     * class check.
     */
    public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
       vitalRecordPropertyFixup(p_event,p_context);
       applyPolicyForVitalRecord(p_event,p_context);
       applyRelatedRecordProperty(p_event,p_context);
       vetoUniqueIDChanges(p_event,p_context);
       verifyConstrainByAbilityValues(p_event,p_context);
       applyVitalRecPropsToChildren(p_event,p_context);
       setRecCategorySearchPropsOnPropChange(p_event,p_context);
       applyPolicyForAllowedDocumentClasses(p_event,p_context);
    }

    /**
     * A classification change goes through the same ability check as other changes to an existing
     * record object.
     */
    public void fileSystemEntryClassificationChanged(Context p_context, FileSystemEntryClassificationChangedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
    }

    /**
     * This runs the same sequence as a property change, except for the unique identifier veto, so
     * adding XY_UNIQUE_IDENTIFIER is not blocked here.
     */
    public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
       vitalRecordPropertyFixup(p_event,p_context);
       applyPolicyForVitalRecord(p_event,p_context);
       applyRelatedRecordProperty(p_event,p_context);
       verifyConstrainByAbilityValues(p_event,p_context);
       applyVitalRecPropsToChildren(p_event,p_context);
       setRecCategorySearchPropsOnPropChange(p_event,p_context);
       applyPolicyForAllowedDocumentClasses(p_event,p_context);
    }

    /**
     * No next-review recalculation, related-record linking or ability-value check runs on removal.
     * Only the access check, vital record consistency, child propagation of the removal, search
     * properties and the allowed document class check apply.
     */
    public void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event) throws Exception, VetoEventException {
       applyPolicyForEvent(p_event,p_context);
       applyPolicyForVitalRecord(p_event,p_context);
       applyVitalRecPropsToChildren(p_event,p_context);
       setRecCategorySearchPropsOnPropChange(p_event,p_context);
       applyPolicyForAllowedDocumentClasses(p_event,p_context);
    }

    /**
     * Every custom event passes through all seven steps. A RecordSupersededEvent reaches
     * ensureSupersededIsTriggeredOnDispositionSchedule both through handleRecordSupersededEvent
     * and directly on the following line. A DispositionRuleAssignedEvent vetted by
     * applyAbilityPolicyForDispositionActionEvent raises a DispositionScheduleCascadeEvent, which
     * updateDispositionScheduleOnRuleAssignedEvent handles.
     */
    public void handleCustomEvent(Context p_context, CustomEvent p_event) throws BridelinException{
       //handles the custom RM events that are not triggered by a fileSystem event
       applyDispositionScheduleOnCreateEvent(p_event,p_context);
       applyAbilityPolicyForDispositionActionEvent(p_event,p_context);
       handleRecordSupersededEvent(p_event,p_context);
       changeDispositionRuleOnPhaseChangeEvent(p_event,p_context);
       updateDispositionScheduleOnRuleChangedEvent(p_event,p_context);
       ensureSupersededIsTriggeredOnDispositionSchedule(p_event,p_context);
       updateDispositionScheduleOnRuleAssignedEvent(p_event,p_context);
    }


    /**
    * If the entry has its name changed the <code>XY_TITLE</code> should be removed
    * because it is no longer the default value.
    *
    * @param p_event is the <code>FileSystemEntryMovedEvent</code> that indicates the move operation
    * @param p_context is the <code>Context</code> used for this operation
    * @exception BridelinException if one occurs
    */
    private void removeTitlePropertyIfNecessary(FileSystemEntryMovedEvent p_event, Context p_context) throws BridelinException {
        // Only a change of base name counts as a rename. For example, moving /RM/S/C/doc.txt to
        // /RM/S/D/doc.txt keeps the base name doc.txt and leaves the title alone, while moving it
        // to /RM/S/C/new.txt removes it.
        if(!FileSystemUtil.getBaseName(p_event.getFileSystemEntryName()).equals(FileSystemUtil.getBaseName(p_event.getToName()))) {
            // The entry is looked up under its new path because the move has already happened when
            // this runs.
            FileSystemEntry l_fse = FileSystem.findEntry(p_event.getVirtualServer(), p_event.getToName(), false, p_context);
            if(l_fse != null) {
                PropertyDefinition l_titlePropDef = RecordsManagementUtil.getTitlePropDef(p_context);
                Property l_prop = l_fse.getProperty(l_titlePropDef, false, p_context);
                if(l_prop != null) {
                    PropertyDefinition l_renameFlagPropDef = RecordsManagementUtil.getTitleRenamePropDef(p_context);
                    Property l_renameProp = l_fse.getProperty(l_renameFlagPropDef, false, p_context);
                    // The rename flag lets exactly one rename keep the title. The first rename
                    // consumes the flag, and a later rename with no flag then deletes the title.
                    if(l_renameProp == null) {
                        //we can only blow away the title if we do not have the rename flag at the moment
                        l_fse.deleteProperty(l_prop, false, p_context);
                    } else {
                        //the rename flag is set, so remove that now
                        l_fse.deleteProperty(l_renameProp, false, p_context);
                    }
                }
            }
        }
    }
    /**
    * If the entry was copied without changing its name, the <code>XY_TITLE</code> of the source
    * is added to the copy when the copy does not have one yet.
    *
    * @param p_event is the <code>FileSystemEntryCopiedEvent</code> that indicates the copy operation
    * @param p_context is the <code>Context</code> used for this operation
    * @exception BridelinException if one occurs
    */
    private void addTitlePropertyIfNecessary(FileSystemEntryCopiedEvent p_event, Context p_context) throws BridelinException {
        // Only a copy that keeps the source's base name inherits the title. A copy under another
        // base name keeps whatever title it has, or none.
        if(FileSystemUtil.getBaseName(p_event.getFileSystemEntryName()).equals(FileSystemUtil.getBaseName(p_event.getTargetPath()))) {
            // The source is looked up under the name in the event, which for a copy is still the
            // original path.
            FileSystemEntry l_fse = FileSystem.findEntry(p_event.getVirtualServer(), p_event.getFileSystemEntryName(), false, p_context);
            if(l_fse != null) {
                PropertyDefinition l_titlePropDef = RecordsManagementUtil.getTitlePropDef(p_context);
                Property l_prop = l_fse.getProperty(l_titlePropDef, false, p_context);
                if(l_prop != null) {
                    // The copy is looked up by its target path. The copy must exist there, since
                    // its result is used without a null check.
                    FileSystemEntry l_fseCopy = FileSystem.findEntry(p_event.getVirtualServer(), p_event.getTargetPath(), false, p_context);
                    Property l_propCopy = l_fseCopy.getProperty(l_titlePropDef, false, p_context);
                    // An existing title on the copy is never overwritten. The source value is
                    // added only when the copy has none.
                    if(l_propCopy == null) {
                        l_fseCopy.addProperty(l_titlePropDef, l_prop.getValue(), false, p_context);
                    }
                }
            }
        }
    }

    /**
    *   Enforces the vital record policy: the vital record indicator and review cycle
    *   of records and record folders have to match their record category.
    */
    private void applyPolicyForVitalRecord(FileSystemEvent p_event, Context p_context) throws RecordsManagementPolicyException
    {
        // Import transactions bypass the whole vital record policy, including both the vetoes and
        // the inheritance on copy and move.
        if (MigrationUtil.isImportTransaction(p_context)) return;
	try
	{

           // Every event passed here must be a FileSystemEntryEventImpl, or the cast fails with a
           // ClassCastException that the BridelinException handlers below do not catch.
           String l_strEntryName = ((FileSystemEntryEventImpl)p_event).getFileSystemEntryName();

           //check to see if this is in RM space...if not return with no exception
           VirtualServer l_vsServer = ((FileSystemEntryEventImpl)p_event).getVirtualServer();
           // The first path segment decides whether the entry lies in RM space. For example,
           // /RM/S/C/doc gives /RM, which is compared with the RM root of the event's virtual
           // server.
           String l_strTLD = FileSystemUtil.getTopLevelDirectory(l_strEntryName);

            if(!l_strTLD.equals(RecordsManager5015.getRMRootDirectory(l_vsServer)))
            {
                return;
            }

            // Property events are checked for consistency here. Copy and move events are handled
            // by the inheritance block further down, and a single event can never be both kinds.
            if(p_event instanceof FileSystemEntryPropertyEvent)
            {
                FileSystemEntryPropertyEvent l_eventProp = (FileSystemEntryPropertyEvent)p_event;

                //Make sure we can match a propdef for this property being acted on
                PropertyDefinition l_defProp = PropertyDefinitionManager.findPropertyDefinition(l_eventProp.getPropertyNamespace(), l_eventProp.getPropertyName(), p_context);
                // A property without a definition cannot carry a vital record validator, so the
                // event is let through after an optional info log.
                if(l_defProp==null)
                {
                    if(XSSLog.m_bInfo)
                        XSSLog.log(1,"RecordsManagement5015PolicyListener:242","applyPolicyForVitalRecord(), PropertyDefinition for  "+l_eventProp.getPropertyName()+l_eventProp.getPropertyNamespace());
                    return;
                }

		//Get the property def validator to determine what checks we need to preform
		PropertyDefinitionValidator2 l_validator = l_defProp.getPropertyDefinitionValidator2();

		//Check VITALINDICATOR
		if(l_validator instanceof VitalRecordIndicatorPropertyDefinitionValidator)
		{
                    //Find the FileSystemEntry that the action is taking place on
                    FileSystemEntry l_fsEntry = FileSystem.findEntry(l_vsServer, l_strEntryName, false, p_context);

                    // A change on a record category is pushed down rather than checked. The
                    // category's indicator and, when that indicator is true, its review cycle are
                    // copied to the entries returned by getDirectoryContents.
                    if(l_fsEntry instanceof FileSystemDirectory && RecordsManager5015.isRecordCategory((FileSystemDirectory)l_fsEntry, p_context))
                    {
                        FileSystemDirectory l_dirEntry = (FileSystemDirectory)l_fsEntry;

                        BooleanProperty l_propEntry = (BooleanProperty)l_fsEntry.getProperty(l_defProp, true, p_context);

                        PropertyDefinition l_defCycle = null;
                        Property l_propCycle = null;
                        // The cycle definition and value stay null unless the category's indicator
                        // is exactly Boolean.TRUE. In that case the cycle update for each child is
                        // called with a null value and no overwrite, which updateInheritedProperty
                        // treats as nothing to do.
                        if( l_propEntry != null &&
                        ( Boolean.TRUE.equals(l_propEntry.getBooleanValue() ) ) )
                        {
                            l_defCycle = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(l_vsServer), "XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD", p_context);
                            l_propCycle = l_dirEntry.getProperty(l_defCycle, true, p_context);
                        }

                        //need to check all records in the record category to see what to do
                        FileSystemEntry[] l_fsChildren = l_dirEntry.getDirectoryContents(true, false);

                        // The indicator is applied with overwrite, so a child's indicator is
                        // added, replaced or deleted to match the category. The cycle is applied
                        // without overwrite, so it is only added where a child has none and an
                        // existing child cycle is kept.
                        for(int l_iCurChild = 0; l_iCurChild < l_fsChildren.length; l_iCurChild++)
                        {
                            //Function will update the entry if required
                            updateInheritedProperty(l_fsChildren[l_iCurChild], l_defProp,l_propEntry, true, p_context);
                            updateInheritedProperty(l_fsChildren[l_iCurChild], l_defCycle,l_propCycle, false, p_context);
                        }
                    }
                    else if( (l_fsEntry instanceof FileSystemFile && RecordsManager5015.isRecord((FileSystemFile)l_fsEntry, p_context)) ||
                             (l_fsEntry instanceof FileSystemDirectory && RecordsManager5015.isRecordFolder((FileSystemDirectory)l_fsEntry, p_context)) )
                    {

                        // Records and record folders may not differ from their record category.
                        // The check compares the state after the change, so any change that makes
                        // them differ is vetoed.
                        FileSystemEntry l_fsCategory = RecordsManagementUtil.getRecordCategory(l_fsEntry,p_context);
                        //if we have a series there is no recordcategory
                        if(l_fsCategory==null)
                            return;

                        //If parents property different from children we can't allow action
                        Property l_propCategory = l_fsCategory.getProperty(l_defProp, true, p_context);

                        Property l_propEntry =  l_fsEntry.getProperty(l_defProp, true, p_context);

                        // Both values present means the string forms must match. For example, a
                        // category holding true and a record just set to false gives true versus
                        // false, and the change is vetoed.
                        if(l_propCategory!=null && l_propEntry!=null)
                        {
                            String l_strCategory = l_propCategory.getValue();
                            String l_strEntry = l_propEntry.getValue();

	                    if (!StringUtils.equals(l_strCategory,l_strEntry))
                            {
				throw new RecordsManagementPolicyException ("RecordsManagement5015PolicyListener:269 - Attempt to modify vital record indicator", l_eventProp, p_context);
                            }
                        }
                        else
                        {
                            // Exactly one of the two present is also a mismatch. Adding the
                            // indicator to a record in a category without one is vetoed, and so is
                            // removing it from a record whose category has it. When both are
                            // absent, the change passes.
                            if( !(l_propEntry==null && l_propCategory==null) )
			    {
				throw new RecordsManagementPolicyException ("RecordsManagement5015PolicyListener:275 - Attempt to modify vital record indicator", l_eventProp, p_context);
			    }
                        }
                    }
		}
                else if(l_validator instanceof VitalRecordCyclePropertyDefinitionValidator)
                {
                    //Check VITALCYCLE
                    //a vital record must have a review cycle defined

                    //Find the FileSystemEntry that the action is taking place on
                    FileSystemEntry l_fsEntry = FileSystem.findEntry(l_vsServer, l_strEntryName, false, p_context);

                    PropertyDefinition l_defIndicator = null;
                    Property l_propIndicator = null;
                    // The indicator is read from the entry whose cycle property changed, so a
                    // cycle is only demanded on entries that are vital records themselves.
                    l_defIndicator = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(l_vsServer), "XY_VITAL_RECORD_INDICATOR", p_context);
                    l_propIndicator = l_fsEntry.getProperty(l_defIndicator, true, p_context);


                    if(l_propIndicator!=null)
                    {
                        Boolean l_boolIndicator = ((BooleanProperty)l_propIndicator).getBooleanValue();
                        if( Boolean.TRUE.equals(l_boolIndicator) ) //is true
                        {
                            Property l_propCycle = l_fsEntry.getProperty(l_defProp, true, p_context);
                            // A vital record must end up with a non-null long cycle. Removing the
                            // cycle, or setting it to an empty value, on an entry whose indicator
                            // is true is therefore vetoed.
                            if(l_propCycle != null && ((LongProperty) l_propCycle).getLongValue() != null)
                            {
                                //good to go
                            }
                            else
                            {
                                throw new RecordsManagementPolicyException ("RecordsManagement5015PolicyListener:330 - Vital record cycle property not defined.", l_eventProp, p_context);
                            }
                        }
                    }

                }
            }//end check of FileSystemEntryPropertyEvent

	    // This block runs for copy and move events only, after the property block above has had no
	    // effect on them. It re-derives the vital record properties at the destination.
	    if(p_event instanceof FileSystemEntryCopiedEvent || p_event instanceof FileSystemEntryMovedEvent)
	    {
		//A copied or moved record or record folder inherits the vital record properties of its record category

		FileSystemEntry l_fsEntry = FileSystem.findEntry(l_vsServer, p_event instanceof FileSystemEntryMovedEvent ? ((FileSystemEntryMovedEvent)p_event).getToName() : ((FileSystemEntryCopiedEvent)p_event).getTargetPath(), false, p_context);
		if( (l_fsEntry instanceof FileSystemFile && RecordsManager5015.isRecord((FileSystemFile)l_fsEntry, p_context)) || (l_fsEntry instanceof FileSystemDirectory && RecordsManager5015.isRecordFolder((FileSystemDirectory)l_fsEntry, p_context)) )
		{

			// The category comes from the entry's new location. A null category, as for an entry
			// directly in a series, leaves the copied or moved entry unchanged.
			FileSystemEntry l_fsCategory = RecordsManagementUtil.getRecordCategory(l_fsEntry,p_context);

			if(l_fsCategory != null)
			{
			// Only properties of the entry's own document class are considered, and their
			// validator type selects what is inherited. Indicator properties are overwritten, or
			// deleted when the category has none, while cycle properties are only filled in when
			// the entry has none.
			DocumentClassProperty[] l_propDocClass = l_fsEntry.getDocumentClass().getDocumentClassProperties();
				for(int l_iCurProp = 0; l_iCurProp < l_propDocClass.length; l_iCurProp++)
				{
                                    PropertyDefinition l_propDef = l_propDocClass[l_iCurProp].getDefinition(p_context);

                                    PropertyDefinitionValidator2 l_validator = l_propDef.getPropertyDefinitionValidator2();

                                    if (l_validator instanceof VitalRecordIndicatorPropertyDefinitionValidator)
                                    {
                                        Property l_propCategory = l_fsCategory.getProperty(l_propDef, true, p_context);

                                        updateInheritedProperty(l_fsEntry, l_propDef, l_propCategory, true /*Override*/, p_context);
                                    }
                                    else if (l_validator instanceof VitalRecordCyclePropertyDefinitionValidator)
                                    {
                                        Property l_propCategory = l_fsCategory.getProperty(l_propDef, true, p_context);

                                        updateInheritedProperty(l_fsEntry, l_propDef, l_propCategory, false /*Override*/, p_context);
                                    }
				}
			}
		}
	    }
	} catch (RecordsManagementPolicyException l_rmpe) {
	   throw l_rmpe;
	} catch (BridelinException l_xe) {
           // Any non-policy BridelinException is turned into a policy exception, so a failing lookup
           // vetoes the event rather than letting it through.
           CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
	   throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:254 - Exception encountered applying RM Policy.",p_event,p_context);
	}//end catch Exception
    }

    /**
     * Keeps the allowed document classes of series, record categories and record folders fixed. A
     * change to the allowed document class property on one of them passes only when the resulting
     * set names exactly the classes expected for that kind of directory, and any other result is
     * vetoed.
     */
    private void applyPolicyForAllowedDocumentClasses(FileSystemEntryEvent p_event, Context p_context) throws RecordsManagementPolicyException
    {
        try
        {
            // Entries outside RM space and irrelevant events are skipped before any lookup.
            if(!RecordsManagementUtil.isInRMSpace(p_event.getFileSystemEntryName(),p_event.getVirtualServer()))
                return;

            if(!isReleventEvent(p_context,p_event))
                return;

            // The entry must be a series, record category or record folder, and any other entry or
            // a missing one ends the check. The later cast to FileSystemDirectory depends on this
            // filter.
            FileSystemEntry l_entry = FileSystem.findEntry(p_event.getVirtualServer(),p_event.getFileSystemEntryName(),true,p_context);
            if(l_entry==null || (!RecordsManagementUtil.isSeries(l_entry) && !RecordsManagementUtil.isRecordCategory(l_entry) &&
                            !RecordsManagementUtil.isRecordFolder(l_entry)))
            {
                return;
            }

            //Get the propDef for the allowed document classes property
            PropertyDefinition l_allowedDocClassPropDef = DocumentClassImpl.getAllowedDocumentClassPropertyDefinition(p_event.getVirtualServer(),p_context);

            String l_propertyName ="";
            String l_propertyNamespace ="";
            // The property name and namespace come from whichever of the three property event
            // types this is. Any other event type returns, so only property events are judged.
            if(p_event instanceof FileSystemEntryPropertyChangedEvent)
            {
                l_propertyName = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyName();
                l_propertyNamespace = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyNamespace();
            }
            else if(p_event instanceof FileSystemEntryPropertyAddedEvent)
            {
                l_propertyName = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyName();
                l_propertyNamespace = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyNamespace();
            } else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
            {
                l_propertyName = ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyName();
                l_propertyNamespace = ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyNamespace();
            } else
            {
                return;
            }

            //compare the propdef for allowed Document Classes property to the event property name + namespace
            if( l_propertyName.equals(l_allowedDocClassPropDef.getPropertyName()) && l_propertyNamespace.equals(l_allowedDocClassPropDef.getPropertyNamespaceName()))
            {
                FileSystemDirectory l_rmDirectory = (FileSystemDirectory)l_entry;
                DocumentClass[] l_rmDirDocClasses = l_rmDirectory.getAllowedDocumentClasses();
                // A null list is treated as empty. Because every expected list has at least one
                // class, removing the property from a series, category or folder always fails the
                // length check below and is vetoed.
                if (l_rmDirDocClasses == null)
                {
                    l_rmDirDocClasses = new DocumentClass[0];
                }

                DocumentClass[] l_allowedDocClasses = new DocumentClass[0];


                // The expected set depends on the directory kind: one class for a series, four for
                // a record category and three for a record folder. The order of the classes plays
                // no part in the comparison.
                if( RecordsManagementUtil.isSeries(l_entry) )
                {
                    l_allowedDocClasses = new DocumentClass[1];
                    // Series should allow: record category
                    l_allowedDocClasses[0] = RecordsManager5015.getRecordCategoryDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                }
                else if( RecordsManagementUtil.isRecordCategory(l_entry) )
                {
                    l_allowedDocClasses = new DocumentClass[4];
                    //Record Category should allow: record folder, record, physical record, email record
                    l_allowedDocClasses[0] = RecordsManager5015.getRecordFolderDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                    l_allowedDocClasses[1] = RecordsManager5015.getRecordDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                    l_allowedDocClasses[2] = RecordsManager5015.getPhysicalRecordDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                    l_allowedDocClasses[3] = RecordsManager5015.getEmailRecordDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                }
                else if( RecordsManagementUtil.isRecordFolder(l_entry) )
                {
                    l_allowedDocClasses = new DocumentClass[3];
                    //Record Folder should allow: record, physical record, email record
                    l_allowedDocClasses[0] = RecordsManager5015.getRecordDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                    l_allowedDocClasses[1] = RecordsManager5015.getPhysicalRecordDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                    l_allowedDocClasses[2] = RecordsManager5015.getEmailRecordDocumentClass(l_rmDirectory.getVirtualServer(),p_context);
                }

                //first check if the lengths of the lists are even the same
                if (l_rmDirDocClasses.length != l_allowedDocClasses.length)
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:625 - Invalid list of allowed document classes set on: "+l_rmDirectory.getName(),p_event,p_context);
                }

                //now iterate over all allowed document classes we have to see if there are any invalid ones defined on the directory
                for(int i=0;i<l_rmDirDocClasses.length;i++)
                {
                    boolean l_docClassIsValid = false;
                    // Classes are matched by name, and the inner loop stops at the first match.
                    // Each class set on the directory must equal one of the expected classes,
                    // otherwise the change is vetoed with that class's name in the message.
                    for(int j=0;j<l_allowedDocClasses.length && !l_docClassIsValid;j++)
                    {
                        if(l_rmDirDocClasses[i].getName().equals(l_allowedDocClasses[j].getName()))
                        {
                            l_docClassIsValid = true;
                        }
                    }
                    if(!l_docClassIsValid)
                    {
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:640 - An invalid document class named: "+l_rmDirDocClasses[i].getName()+" was set on rm dir: "+l_rmDirectory.getName(), p_event, p_context);
                    }//end if
                }//end for i
            }//end if this was the event for the prop we were interested in
        } catch (RecordsManagementPolicyException l_rmpe) {
	   throw l_rmpe;
        } catch (BridelinException l_xe) {
           CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
	   throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:555 - Exception encountered applying RM policy for allowed document classes.",p_event,p_context);
        }
    }

     /**
      * Central RM access check for file system events. It returns without a check when the event
      * is not relevant, the path is outside the RM top-level directory, or RM is disabled on the
      * virtual server. Otherwise it picks the create and modify abilities that fit the entry's
      * kind (record, non-record file, record folder, record category, series or RM root) and hands
      * off to validateRecordObjectAction. Any unexpected BridelinException becomes a policy
      * exception, so errors veto the operation.
      */
     private void applyPolicyForEvent(FileSystemEvent p_event, Context p_context)
	throws RecordsManagementPolicyException

     {
	// Events that isReleventEvent rejects are never checked here, whatever their path.
	if(!isReleventEvent(p_context,p_event))
          return;

	FileSystemEntryInfo l_entry = null;

        // The cast to the Impl type requires events created by the file system event classes. A
        // different FileSystemEvent implementation would fail with a ClassCastException.
        VirtualServer l_vs = ((FileSystemEntryEventImpl)p_event).getVirtualServer();

        String l_entryName = ((FileSystemEntryEventImpl)p_event).getFileSystemEntryName();

        // For a move, the checked path is the destination, so moving an entry out of RM space is
        // not checked here while moving one into it is.
        if(p_event instanceof FileSystemEntryMovedEvent)
            l_entryName = ((FileSystemEntryMovedEventImpl)p_event).getToName();

        String l_strTLD = FileSystemUtil.getTopLevelDirectory(l_entryName);
        if(!(l_strTLD.equals(RecordsManager5015.getRMRootDirectory(l_vs))))
        {
            return;
        }

        //the policy only applies when records management is enabled
        if(!RecordsManager5015.isRecordsManagementEnabled(l_vs))
        {
            // With records management disabled on the virtual server, nothing under the RM
            // directory is checked.
            return;
        }

	try
	{
            //Attempt to find the entry
            FileSystemEntry l_entryNow = FileSystem.findEntry(l_vs, l_entryName, false, p_context);

            //Entry was not found
            if(l_entryNow == null)
            {
                // Deletion events are handled with a DeletedFileSystemEntryInfo
                if(p_event instanceof FileSystemEntryDeletedEvent)
                {
                    // A deleted entry can no longer be found, so its kind and trashcan state come
                    // from RecordsManagementDeleteEventInfo instead.
                    l_entry = new DeletedFileSystemEntryInfo((FileSystemEntryDeletedEventImpl)p_event, p_context);
                }
                // Removal of a 'anonymous-comment-flag' is let through
                else if(p_event instanceof FileSystemEntryPropertyRemovedEventImpl)
                {
                    String l_propname = ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyName();
                    // Removing this one property from an entry that cannot be found is allowed
                    // without any check. Removing any other property from a missing entry leaves
                    // l_entry null and is vetoed below.
                    if (l_propname.equals("anonymous-comment-flag"))
                    {
                        return;
                    }
                }
                // All others
                else
                {
                    // Any other event on an entry that cannot be found, such as a change or
                    // create, is vetoed outright.
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:166 Applying RM POlicy for entry failed because entry can not be found.",
                                                                p_event,
                                                                p_context);
                }
            }
            else
            {
                // The wrapper lets the checks below treat live and deleted entries through the
                // same methods.
                l_entry = new FileSystemEntryInfo(l_entryNow, p_context);
            }

            boolean l_hasCreateAbility = false;
            boolean l_hasModifyAbility = false;

            // This is reached only for a property removal other than anonymous-comment-flag on an
            // entry that cannot be found.
            if(l_entry==null)
            {
                throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:689 Internal NPE error: "+l_entryName,p_event,p_context);
            }

            // Files branch on whether they are records. The create and modify abilities for
            // records then feed validateRecordObjectAction, after a set of property-specific
            // exceptions may grant modify rights.
            if(l_entry.isFile()) // this is a file
            {

		if(l_entry.isRecord()) //tried to manipulate something within the confines of a Record
		{
                Ability l_abilityToCreateRecords = RolesManager.findAbility("XY_ABILITY_TO_CREATE_RECORDS",l_vs,p_context);
                Ability l_abilityToModifyRecords = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_RECORDS",l_vs,p_context);

                l_hasCreateAbility  = p_context.hasAbility(l_abilityToCreateRecords,p_context);
                l_hasModifyAbility = p_context.hasAbility(l_abilityToModifyRecords,p_context);

                // The fallbacks below can only turn a missing modify ability into an allowed one.
                // They depend on the name of the property in the event, and that name stays empty
                // for non-property events, so no fallback matches them.
                if(!l_hasModifyAbility)
                {
                    String l_propertyName = "";
                    if(p_event instanceof FileSystemEntryPropertyChangedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyName();
                    }
                    else if(p_event instanceof FileSystemEntryPropertyAddedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyName();
                    }
                    else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyName();
                    }

                    // These transactional flags are set by the disposition and accede code paths
                    // and are compared as strings. A flag that is absent is null and never
                    // matches.
                    String l_markTaskMethodExecuted = (String)p_context.getTransactionalData().get("Disposition.ExecutedMarkTaskMethod");
                    String l_performingFinalDisposition = (String)p_context.getTransactionalData().get("PERFORMING_FINAL_DISPOSITION");
                    String l_performingAccede = (String)p_context.getTransactionalData().get("PERFORMING_ACCEDE");


                    // Review-cycle and next-review-date edits need only the vital review cycle
                    // ability, because the next review date is rewritten by
                    // vitalRecordPropertyFixup whenever the cycle changes.
                    if("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD".equals(l_propertyName) || "XY_CALCULATED_NEXT_REVIEW_DATE".equals(l_propertyName))
                    {
                        Ability l_abilityToEditVitalReviewCycle =  RolesManager.findAbility("XY_ABILITY_TO_EDIT_VITAL_REVIEW_CYCLE",l_vs,p_context);
                        l_hasModifyAbility = p_context.hasAbility(l_abilityToEditVitalReviewCycle,p_context);
                    }
                    else if("XY_SUPPLEMENTAL_MARKING_LIST".equals(l_propertyName))
                    {
                        Ability l_abilityToEditSupplementalMarkingList = RolesManager.findAbility("XY_ABILITY_TO_EDIT_SUPPLEMENTAL_MARKINGS",l_vs,p_context);
                        l_hasModifyAbility = p_context.hasAbility(l_abilityToEditSupplementalMarkingList,p_context);
                    }
                    else if( ("DESTROY_DATE_EXPECTED".equals(l_propertyName) ||
                            "DESTROY_DATE_OCCURRED".equals(l_propertyName) ||
                            "STATE".equals(l_propertyName) ||
                            "ACCEDE_LOCATION".equals(l_propertyName) ||
                            "ACCEDE_DATE_EXPECTED".equals(l_propertyName) ||
                            "ACCEDE_DATE_OCCURRED".equals(l_propertyName) ||
                            "TRANSFER_LOCATION".equals(l_propertyName) ||
                            "TRANSFER_DATE_OCCURRED".equals(l_propertyName) ||
                            "TRANSFER_DATE_EXPECTED".equals(l_propertyName) ||
                            "CUTOFF_DATE_OCCURRED".equals(l_propertyName) ||
                            "CUTOFF_DATE_EXPECTED".equals(l_propertyName) ) &&
                            "true".equalsIgnoreCase(l_markTaskMethodExecuted) )
                    {
                        // Properties written by a disposition mark task are allowed without the
                        // modify ability while the mark task flag is true in any letter case. For
                        // example, STATE changed while Disposition.ExecutedMarkTaskMethod is TRUE
                        // passes.
                        l_hasModifyAbility = true;
                    }
                    else if( ("STATE".equals(l_propertyName) ||
                            "DESTROY_DATE_OCCURRED".equals(l_propertyName) ||
                            "ACCEDE_DATE_OCCURRED".equals(l_propertyName) ||
                            "TRANSFER_DATE_OCCURRED".equals(l_propertyName) ) &&
                            "true".equalsIgnoreCase(l_performingFinalDisposition) )
                    {
                        // During final disposition, only the state and the occurred dates may be
                        // written without the modify ability. This branch is reached only when the
                        // mark task branch above did not match.
                        l_hasModifyAbility = true;
                    }
                    else if("true".equals(l_performingAccede) )
                    {
                        DocumentClass l_accedeDocClass = RecordsManager5015.getDefaultAccedeDocumentClass( l_entry.getVirtualServer(), p_context );
                        DocumentClassProperty[] l_docClassProps = l_accedeDocClass.getDocumentClassProperties();
                        for(int i=0;i<l_docClassProps.length;i++)
                        {
                            if(l_propertyName.equals(l_docClassProps[i].getDefinition(p_context).getPropertyName()))
                            {
                                l_hasModifyAbility = true;
                                break;
                            }
                        }
                    }
                }

                // For records, the final decision, including the final disposition and
                // same-transaction exceptions, is made by validateRecordObjectAction.
                validateRecordObjectAction(p_event, l_entry, l_hasCreateAbility, l_hasModifyAbility, p_context);



	    }//end record
	    else //a non record file
	    {
		//normal files may not be created in the RM space

		if(p_event instanceof FileSystemEntryDeletedEvent)
		{
                    // A non-record file may be deleted from RM space when the caller has the
                    // record abilities that validateRecordObjectAction demands for a delete.
                    Ability l_abilityToCreateRecords = RolesManager.findAbility("XY_ABILITY_TO_CREATE_RECORDS",l_vs,p_context);
		    Ability l_abilityToModifyRecords = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_RECORDS",l_vs,p_context);

                    l_hasCreateAbility  = p_context.hasAbility(l_abilityToCreateRecords,p_context);
                    l_hasModifyAbility = p_context.hasAbility(l_abilityToModifyRecords,p_context);

                     validateRecordObjectAction(p_event, l_entry, l_hasCreateAbility, l_hasModifyAbility, p_context);
                     validateRecordObjectAction(p_event, l_entry, l_hasCreateAbility, l_hasModifyAbility, p_context);
			 return;
		}
		 // Every other event on a non-record file under the RM directory is vetoed, including
		 // creates and property changes.
		 throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:105 Creation of Non Record Files in RM Area is forbidden.",
                                                            p_event,
                                                            p_context);
	    }
	    
	} else if(l_entry.isDirectory()) {

            if(l_entry.isRecordFolder())
            {
                // A non-empty trashcan path is vetoed for record folders, and for deletions the
                // flag comes from the snapshot taken by RecordsManagementDeleteEventInfo.
                if(l_entry.hasTrashCanPath())
                {
                    throw new RecordsManagementPolicyException(  "RecordsManagement5015PolicyListener:192 RecordFolders may not have trashcans",
                                                                p_event,
                                                                p_context);
                }

                // Record folders use their own create and modify abilities. Their fallbacks cover
                // the review cycle and supplemental markings, as for records, but have no
                // disposition or accede exceptions.
                Ability l_abilityToCreateRecordFolders= RolesManager.findAbility("XY_ABILITY_TO_CREATE_RECORD_FOLDERS",l_vs,p_context);
                Ability l_abilityToModifyRecordFolders = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_RECORD_FOLDERS",l_vs,p_context);

                l_hasCreateAbility  = p_context.hasAbility(l_abilityToCreateRecordFolders,p_context);
                l_hasModifyAbility = p_context.hasAbility(l_abilityToModifyRecordFolders,p_context);

                if(!l_hasModifyAbility)
                {
                    String l_propertyName = "";
                    if(p_event instanceof FileSystemEntryPropertyChangedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyName();
                    }
                    else if(p_event instanceof FileSystemEntryPropertyAddedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyName();
                    }
                    else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyName();
                    }

                    // This fallback can re-grant modify rights only for vital review cycle and
                    // next-review-date edits.
                    if("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD".equals(l_propertyName) || "XY_CALCULATED_NEXT_REVIEW_DATE".equals(l_propertyName))
                    {
                        Ability l_abilityToEditVitalReviewCycle =  RolesManager.findAbility("XY_ABILITY_TO_EDIT_VITAL_REVIEW_CYCLE",l_vs,p_context);
                        l_hasModifyAbility = p_context.hasAbility(l_abilityToEditVitalReviewCycle,p_context);
                    }
                    else if("XY_SUPPLEMENTAL_MARKING_LIST".equals(l_propertyName))
                    {
                        Ability l_abilityToEditSupplementalMarkingList = RolesManager.findAbility("XY_ABILITY_TO_EDIT_SUPPLEMENTAL_MARKINGS",l_vs,p_context);
                        l_hasModifyAbility = p_context.hasAbility(l_abilityToEditSupplementalMarkingList,p_context);
                    }
                }

                validateRecordObjectAction(p_event, l_entry, l_hasCreateAbility, l_hasModifyAbility, p_context);
            }
            else if(l_entry.isRecordCategory())
            {
                // Record categories follow the same trashcan rule as record folders.
                if(l_entry.hasTrashCanPath())
                {
                    throw new RecordsManagementPolicyException(  "RecordsManagement5015PolicyListener:203 RecordCategories may not have trashcans",
                                                                p_event,
                                                                p_context);
                }

                // Record categories use their own abilities, and the only fallback is the vital
                // review cycle ability. Supplemental markings get no exception here.
                Ability l_abilityToCreateRecordCategories= RolesManager.findAbility("XY_ABILITY_TO_CREATE_RECORD_CATEGORIES",l_vs,p_context);
                Ability l_abilityToModifyRecordCategories = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_RECORD_CATEGORIES",l_vs,p_context);

                l_hasCreateAbility  = p_context.hasAbility(l_abilityToCreateRecordCategories,p_context);
                l_hasModifyAbility = p_context.hasAbility(l_abilityToModifyRecordCategories,p_context);

                if(!l_hasModifyAbility)
                {
                    String l_propertyName = "";
                    if(p_event instanceof FileSystemEntryPropertyChangedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyName();
                    }
                    else if(p_event instanceof FileSystemEntryPropertyAddedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyName();
                    }
                    else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
                    {
                        l_propertyName = ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyName();
                    }

                    if("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD".equals(l_propertyName) || "XY_CALCULATED_NEXT_REVIEW_DATE".equals(l_propertyName))
                    {
                        Ability l_abilityToEditVitalReviewCycle =  RolesManager.findAbility("XY_ABILITY_TO_EDIT_VITAL_REVIEW_CYCLE",l_vs,p_context);
                        l_hasModifyAbility = p_context.hasAbility(l_abilityToEditVitalReviewCycle,p_context);
                    }
                }

                // A record category change is decided by validateRecordObjectAction with the
                // category abilities.
                validateRecordObjectAction(p_event, l_entry, l_hasCreateAbility, l_hasModifyAbility, p_context);
            }
            else
            {

                //this is either the RM root or a series
                String l_parent = FileSystemUtil.getParentFullName(l_entryName);

                //the parent is root, so this is the RM root directory
                if (l_parent.equals("/"))
                {
                    // The RM top-level directory has its own rules and skips the ability checks
                    // entirely. For example, for /RM the parent is /, so it lands here.
                    applyPolicyForRMRoot(p_event,p_context);
                    return;
                }

                //series can only be created at the top level
                //of the records Management folder
                if(p_event instanceof FileSystemEntryCreatedEvent)
                {
                    // A new directory that is neither a record folder nor a record category is
                    // treated as a series, and it must sit directly under the RM root. For
                    // example, creating /RM/S1 has parent /RM and passes, while /RM/S1/X would be
                    // vetoed here.
                    if(!l_parent.equals(RecordsManager5015.getRMRootDirectory(l_vs)))
                    {
                        throw new RecordsManagementPolicyException( "RecordsManagement5015PolicyListener:127 Series can only be created at the Top Level of the RecordsManagement space.",
                                                                    p_event,
                                                                    p_context);
                    }
                }

                // Changes to an existing series, and permitted series creations, need the series
                // abilities.
                Ability l_abilityToCreateSeries= RolesManager.findAbility("XY_ABILITY_TO_CREATE_SERIES",l_vs,p_context);
                Ability l_abilityToModifySeries = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_SERIES",l_vs,p_context);

                l_hasCreateAbility  = p_context.hasAbility(l_abilityToCreateSeries,p_context);
                l_hasModifyAbility = p_context.hasAbility(l_abilityToModifySeries,p_context);

                validateRecordObjectAction(p_event, l_entry, l_hasCreateAbility, l_hasModifyAbility, p_context);
            }
	    // Every directory branch above ends in a check or a throw, so returning here means the
	    // event passed.
	    return;
	} else {
            //neither a file nor a directory, nothing to enforce
             return;
	}

	} catch (RecordsManagementPolicyException l_rmpe) {
	   throw l_rmpe;
	} catch (BridelinException l_xe) {
           CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
	   throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:219 Exception encountered applying RM Policy.",p_event,p_context);
	}
   }

/**
  * This applies to the top-level directory of a RecordsManagement enabled virtual server.
  * It can only be deleted while RM is being disabled, default versioning can't be enabled on it
  * and the allowed document classes can't be set on it.
  */
    private void applyPolicyForRMRoot(FileSystemEvent p_event, Context p_context)
	throws RecordsManagementPolicyException
    {
	 // Only events on the RM top-level directory reach this method, from applyPolicyForEvent.
	 // Event types not tested below, such as content changes, pass without a check.
	 try
	 {

            // The virtual server taken from the event is compared with the one stored under
            // DISABLING_RM below.
            VirtualServer l_vs = ((FileSystemEntryEventImpl)p_event).getVirtualServer();

            if(p_event instanceof FileSystemEntryDeletedEvent)
            {
                //this directory can't be deleted without disabling RM on this virtual server
                VirtualServer l_disvs = (VirtualServer)p_context.getTransactionalData().get(DISABLING_RM);

                // Deletion is allowed only while the transaction carries DISABLING_RM set to this
                // same virtual server, which is the flag the RM-disabling path puts in the
                // transactional data.
                if( l_disvs==null ||
                    !l_disvs.equals(l_vs) )
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:698 You can not delete the RM TLD if you are not disabling RM.",p_event, p_context);
                }

            }
            else if(p_event instanceof FileSystemEntryPropertyAddedEvent)
            {
                FileSystemEntryPropertyAddedEventImpl l_propAddEvent = ((FileSystemEntryPropertyAddedEventImpl)p_event);

                // Only the value "true" is vetoed, so adding DEFAULT_VERSIONING with any other
                // value passes. The value comparison assumes the event carries a non-null value.
                if(l_propAddEvent.getPropertyNamespace().equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName()) &&
                    l_propAddEvent.getPropertyName().equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()) &&
                    l_propAddEvent.getPropertyValue().equals("true"))
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:708 Default versioning cannot be enabled on the RM root directorty.",p_event, p_context);
                }

                // Adding the allowed document class property to the root is refused, whatever its
                // value.
                PropertyDefinition l_allowedDocClassPropDef = DocumentClassImpl.getAllowedDocumentClassPropertyDefinition(l_vs,p_context);
                if(l_propAddEvent.getPropertyNamespace().equals(l_allowedDocClassPropDef.getPropertyNamespaceName()) &&
                    l_propAddEvent.getPropertyName().equals(l_allowedDocClassPropDef.getPropertyName()))
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:719 "+l_allowedDocClassPropDef.getPropertyName()+" cannot be added to the RM root directorty.",p_event, p_context);
                }
            }
            else if(p_event instanceof FileSystemEntryPropertyChangedEvent)
            {
                FileSystemEntryPropertyChangedEventImpl l_propChangedEvent = ((FileSystemEntryPropertyChangedEventImpl)p_event);

                // A change gets the same two vetoes as an add: versioning cannot be switched to
                // "true", and the allowed document class property cannot be set.
                if(l_propChangedEvent.getPropertyNamespace().equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyNamespaceName()) &&
                    l_propChangedEvent.getPropertyName().equals(PropertyInfos.DEFAULT_VERSIONING.getPropertyName()) &&
                    l_propChangedEvent.getPropertyValue().equals("true"))
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:709 Default versioning cannot be enabled on the RM root directorty.",p_event, p_context);
                }

                PropertyDefinition l_allowedDocClassPropDef = DocumentClassImpl.getAllowedDocumentClassPropertyDefinition(l_vs,p_context);
                if(l_propChangedEvent.getPropertyNamespace().equals(l_allowedDocClassPropDef.getPropertyNamespaceName()) &&
                    l_propChangedEvent.getPropertyName().equals(l_allowedDocClassPropDef.getPropertyName()))
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:740 "+l_allowedDocClassPropDef.getPropertyName()+" cannot be set on the RM root directorty.",p_event, p_context);
                }
            }
            else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
            {
                FileSystemEntryPropertyRemovedEventImpl l_propRemovedEvent = ((FileSystemEntryPropertyRemovedEventImpl)p_event);

                // Only removal of DEFAULT_VERSIONING_WRITEABLE is vetoed, and the message treats
                // that removal as allowing users to change the versioning setting.
                if(l_propRemovedEvent.getPropertyNamespace().equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyNamespaceName()) &&
                    l_propRemovedEvent.getPropertyName().equals(PropertyInfos.DEFAULT_VERSIONING_WRITEABLE.getPropertyName()))
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:745 Cannot set 'Allow Users to Change Versioning Setting' to YES for the RM root directory.",p_event, p_context);
                }
            }
        } catch (RecordsManagementPolicyException l_rmpe) {
	   throw l_rmpe;
	} catch (BridelinException l_xe) {
           CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
	   throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:708 Exception encountered applying RM Policy.",p_event,p_context);
	}
   }

   /**
   * This method ensures illegal adds to a RecordFolder do not occur.
   *
   * If the target directory of the new entry is a RecordFolder, it checks its closed indicators
   * to ensure that the entry is allowed to be added to that RecordFolder
   */
   private void applyPolicyForCreateRecordInFolder(FileSystemEntryCreatedEvent p_event,Context p_context)
   	throws RecordsManagementPolicyException
   {
     // The create handler calls this after the access check, and it applies to any kind of entry
     // created directly inside a record folder.
     try
     {
	if(!isReleventEvent(p_context,p_event))
          return;
        
          // The created entry's own path is used both for the RM space test and to derive its
          // parent.
          String l_thisEntryPath = p_event.getFileSystemEntryName();

          if(FileSystemUtil.getTopLevelDirectory(l_thisEntryPath).equals(RecordsManager5015.getRMRootDirectory(p_event.getVirtualServer())))
	  {
 	    	VirtualServer l_vserver = p_event.getVirtualServer();

                //find the directory the entry is created in
		String l_targetDirPath = FileSystemUtil.getParentFullName(l_thisEntryPath);
                // Only the direct parent is checked, so entries created deeper than a record
                // folder are not affected.
                FileSystemEntry l_targetEntry = FileSystem.findEntry(l_vserver, l_targetDirPath, false, p_context);

		if( (l_targetEntry instanceof FileSystemDirectory) && RecordsManager5015.isRecordFolder((FileSystemDirectory)l_targetEntry,p_context) ) /*Target Entry is Record Folder*/
		{
			// The parent folder decides through RecordsManagementUtil, and per the message a
			// closed or cut-off folder refuses new entries.
			if( !RecordsManagementUtil.isCreateRecordEnabledInFolder( (FileSystemDirectory)l_targetEntry, p_context) )
				throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:943  Illegal Create of Record Object Forbidden.  Target record folder is closed or cutoff",p_event,p_context);
		}
	  }

     } 
     catch (RecordsManagementPolicyException l_rmpe)
     {
       throw l_rmpe;
     } 
     catch (BridelinException l_xe)
     {
       CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
       throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:618 Exception encountered applying RM Policy.",p_event,p_context);
     }
   }


    /**
     * Vets the custom RM events that change disposition data. It checks the synchronous caller's
     * ability and that the target entry is of a legal kind. Unexpected BridelinExceptions are
     * wrapped as a policy exception, so a failed lookup also rejects the event.
     */
    private void applyAbilityPolicyForDispositionActionEvent(CustomEvent p_event, Context p_context)
        throws BridelinException
    {
        // Four event types are vetted here, and any other custom event passes untouched.
        try
        {
            //first check to see if the event we are on is the disposition event
            if(p_event instanceof DispositionScheduleAssignedEvent)
            {
                DispositionScheduleAssignedEvent l_dsae = (DispositionScheduleAssignedEvent)p_event;

                String l_entryName = l_dsae.getEntryName();

                VirtualServer l_vs =  l_dsae.getVirtualServer();

                // A schedule assigned to a path that cannot be found is let through without any
                // check.
                FileSystemEntry l_entry = FileSystem.findEntry(l_vs, l_entryName, false, p_context);

                if(l_entry != null)
                {

                    //we have a Record or a RecordFolder
                    boolean l_hasAbility = false;

                    // Disposition Schedules can be assigned synchronously (e.g. using a WebDAV SET) or asynchronously.
                    // Asynchronous assignments are flagged in the transaction data and skip the permission checks.
                    // Otherwise we need to make sure the user can modify disposition schedules.
                    String l_isAsync = (String)p_context.getTransactionalData().get(StorageServerEventBrokerImpl.ASYNCHRONOUS);
                    // A missing ASYNCHRONOUS flag counts as synchronous, so the modify disposition
                    // schedules ability is demanded unless the flag is set.
                    if(l_isAsync == null || !l_isAsync.equals(StorageServerEventBrokerImpl.TRUE))
                    {
                        Ability l_abilityBeingChecked = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES",l_vs,p_context);
                        l_hasAbility = p_context.hasAbility(l_abilityBeingChecked,p_context);
                        if(!l_hasAbility)
                        {
                            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:155 Illegal Create of Disposition Schedule Forbidden.",p_event,p_context);
                        }
                    }

                    // Ensure we are in fact assigning a schedule to a File System Entry which is a legal target
                    if( l_entry instanceof FileSystemFile )
                    {
                        // A schedule on a file is legal only if the file is a record that sits
                        // directly in a record category.
                        FileSystemFile l_file = (FileSystemFile)l_entry;

                        if( !RecordsManager5015.isRecord(l_file, p_context) )
                        {
                            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:144 Applying RM Policy - can't apply a DispositionSchedule to a FileSystemFile that isn't a Record.",
                                                                        p_event,
                                                                        p_context);
                        }

                        //the record has to live directly in a record category
                        FileSystemDirectory l_directory = (FileSystemDirectory)FileSystem.findEntry(l_entry.getVirtualServer(), FileSystemUtil.getParentFullName(l_entry.getName()), false, p_context);

                        // The parent is looked up by path and cast without a check, so it must be
                        // a directory.
                        if( !RecordsManager5015.isRecordCategory(l_directory, p_context) )
                        {
                            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:149 Applying RM Policy - can't apply a DispositionSchedule to a Record that is not inside a RecordCategory.",
                                                                        p_event,
                                                                        p_context);
                        }

                    }
                    else if( l_entry instanceof FileSystemDirectory )
                    {

                        // A directory target must be a record folder. Its parent is not checked
                        // against the category kind here, only through the rule comparison below.
                        FileSystemDirectory l_directory = (FileSystemDirectory)l_entry;

                        if( !RecordsManager5015.isRecordFolder(l_directory, p_context) )
                        {
                            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:149 Applying RM Policy - can't apply a DispositionSchedule to a FileSystemDirectory that isn't a RecordFolder.",
                                                                        p_event,
                                                                        p_context);
                        }
                    }

                    // Ensure that the schedule matches the disposition rule of the record category
                    FileSystemDirectory l_directory = (FileSystemDirectory)FileSystem.findEntry(l_entry.getVirtualServer(), FileSystemUtil.getParentFullName(l_entry.getName()), false, p_context);
                    // The entry's direct parent supplies the expected rule, and the schedule's
                    // rule must be equal to it. If the parent has no rule, any schedule with a
                    // rule fails the comparison and is vetoed.
                    DispositionRule l_rule = DispositionManager.getDispositionRule(l_directory, p_context);
                    DispositionSchedule l_schedule = l_dsae.getDispositionSchedule();

                    // For example, a record in a category whose rule is R1 cannot be given a
                    // schedule built from R2.
                    if( !l_schedule.getDispositionRule(p_context).equals(l_rule) )
                    {
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:159 Applying RM Policy - can't apply a DispositionSchedule based on one DispositionRule to a Record or RecordFolder whose RecordCategory has a different DispositionRule.",
                                                                    p_event,
                                                                    p_context);
                    }
                }
            }
            else if(p_event instanceof DispositionRuleAssignedEvent)
            {
                DispositionRuleAssignedEvent l_drae = (DispositionRuleAssignedEvent )p_event;
                String l_entryName = l_drae.getDirectoryFullPath();

                VirtualServer l_vs =  l_drae.getVirtualServer();
                // The rule target is the directory path from the event. A path that cannot be
                // found lets the event through unchecked.
                FileSystemEntry l_entry = FileSystem.findEntry(l_vs, l_entryName, false, p_context);

                if(l_entry != null)
                {
                    //a disposition rule can be applied to any RecordCategory
                    boolean l_hasAbility = false;
                    Ability l_abilityBeingChecked;

                    // Disposition rules can be assigned synchronously (e.g. using a WebDAV SET) or asynchronously.
                    // Asynchronous assignments are flagged in the transaction data and skip the permission checks.
                    String l_isAsync = (String)p_context.getTransactionalData().get(StorageServerEventBrokerImpl.ASYNCHRONOUS);
                    // For synchronous assignment, the ability depends on whether the category was
                    // created in this transaction. A new category needs the create categories
                    // ability, while an existing one needs the modify categories ability.
                    if(l_isAsync == null || !l_isAsync.equals(StorageServerEventBrokerImpl.TRUE))
                    {

                        //a record category created in this transaction needs the ability to create record categories
                        if( RecordsManager5015.recordObjectCreatedInThisTransaction(l_entry,p_context))
                        {
                            l_abilityBeingChecked = RolesManager.findAbility("XY_ABILITY_TO_CREATE_RECORD_CATEGORIES",l_vs,p_context);
                        }
                        else
                        {
                            //an existing record category needs the ability to modify record categories
                            l_abilityBeingChecked = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_RECORD_CATEGORIES",l_vs,p_context);
                        }
                        l_hasAbility = p_context.hasAbility(l_abilityBeingChecked,p_context);
                        if(!l_hasAbility)
                        {
                            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:155 Illegal Create of Disposition Schedule Forbidden.",p_event,p_context);
                        }
                    }

                    //then verify that it is being assigned to a record category
                    if( !(l_entry instanceof FileSystemDirectory) || !RecordsManager5015.isRecordCategory((FileSystemDirectory)l_entry, p_context) )
                    {
                        // Rules can only be assigned to record categories, and this check runs
                        // even for asynchronous assignments.
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:171 Applying RM Policy - can't apply a DispositionRule to a FileSystemDirectory that isn't a Record Category.",
                                                                    p_event,
                                                                    p_context);
                    }

                    // trigger the appropriate event to reapply the rule
                    DispositionScheduleCascadeEvent l_dsce = new DispositionScheduleCascadeEvent(l_entry.getName(),l_entry.getVirtualServer());
                    // The cascade event makes updateDispositionScheduleOnRuleAssignedEvent bring
                    // the schedules of the category's children in line with the new rule.
                    l_dsce.raiseEvent(p_context);
                }
            }
            else if(p_event instanceof DispositionRuleCreatedEvent)
            {
                // Creating a disposition rule synchronously needs the create disposition rules
                // ability.
                String l_isAsync = (String)p_context.getTransactionalData().get(StorageServerEventBrokerImpl.ASYNCHRONOUS);
                if(l_isAsync == null || !l_isAsync.equals(StorageServerEventBrokerImpl.TRUE))
                {
                    DispositionRuleCreatedEvent l_drce = (DispositionRuleCreatedEvent)p_event;
                    VirtualServer l_vs = l_drce.getVirtualServer();
                    boolean l_hasAbility = false;

                    Ability l_abilityToCreateDispositionRules= RolesManager.findAbility("XY_ABILITY_TO_CREATE_DISPOSITION_RULES",l_vs,p_context);
                    l_hasAbility  = p_context.hasAbility(l_abilityToCreateDispositionRules,p_context);

                    if(!l_hasAbility)
                    {
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:155 Illegal Create of Disposition Rule Forbidden.",p_event,p_context);
                    }
                }
            }
            else if(p_event instanceof RetentionPhaseCreatedEvent)
            {
                // Creating a retention phase is guarded by the same create disposition rules
                // ability, since no separate phase ability is looked up.
                String l_isAsync = (String)p_context.getTransactionalData().get(StorageServerEventBrokerImpl.ASYNCHRONOUS);
                if(l_isAsync == null || !l_isAsync.equals(StorageServerEventBrokerImpl.TRUE))
                {
                    RetentionPhaseCreatedEvent l_rpce = (RetentionPhaseCreatedEvent)p_event;
                    VirtualServer l_vs = l_rpce.getVirtualServer();
                    boolean l_hasAbility = false;

                    Ability l_abilityToCreateRetentionPhases= RolesManager.findAbility("XY_ABILITY_TO_CREATE_DISPOSITION_RULES",l_vs,p_context);
                    l_hasAbility  = p_context.hasAbility(l_abilityToCreateRetentionPhases,p_context);

                    if(!l_hasAbility)
                    {
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:155 Illegal Creation of Retention Phase Forbidden.",p_event,p_context);
                    }
                }
            }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        }
        catch (BridelinException l_xe)
        {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
                throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:152 Applying RM Policy some unexpected error occurred ",p_event,p_context);
        }
    }

     /**
      * Creates the initial disposition schedule for a newly created record or record folder from
      * the disposition rule of the record category it sits in. A record outside a category is left
      * without a schedule, while a record folder outside a category is vetoed. A failure that is
      * not a BridelinException is wrapped as a StorageServerException.
      */
     private void applyDispositionScheduleOnCreateEvent(CustomEvent p_event, Context p_context)
     	throws BridelinException
     {
        try
        {
            // The two event types carry the entry's name and virtual server through different
            // getters, which is why the branch below picks them apart.
            if(p_event instanceof RecordCreatedEvent  || p_event instanceof RecordFolderCreatedEvent)
            {
                String l_strEntryName = null;
                VirtualServer l_vServer = null;

                if(p_event instanceof RecordCreatedEvent)
                {
                    l_strEntryName = ((RecordCreatedEvent)p_event).getRecordName();
                    l_vServer = ((RecordCreatedEvent)p_event).getRecordVirtualServer();
                }
                else
                {
                    l_strEntryName = ((RecordFolderCreatedEvent)p_event).getRecordFolderName();
                    l_vServer = ((RecordFolderCreatedEvent)p_event).getRecordFolderVirtualServer();
                }

            // A record or folder that cannot be found gets no schedule and no error.
            FileSystemEntry l_record = FileSystem.findEntry(l_vServer, l_strEntryName, false, p_context);

            if( l_record != null )
            {
                // The cast assumes a RecordCreatedEvent names a file. A directory would raise a
                // ClassCastException, which the last catch block wraps as a
                // StorageServerException.
                if(p_event instanceof RecordCreatedEvent && !RecordsManager5015.isRecord((FileSystemFile)l_record, p_context) )
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:409 Applying RM DispositionSchedule - can't apply a DispositionSchedule to a FileSystemFile that isn't a Record.",
                                                                p_event,
                                                                p_context);
                }

                if(p_event instanceof RecordFolderCreatedEvent && !RecordsManager5015.isRecordFolder((FileSystemDirectory)l_record, p_context) )
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:439 Applying RM DispositionSchedule - can't apply a DispositionSchedule to a FileSystemDirectory that isn't a Record Folder.",
                                                                p_event,
                                                                p_context);
                }

	        //the schedule is created from the disposition rule of the record category the entry lives in
                FileSystemDirectory l_directory = (FileSystemDirectory)FileSystem.findEntry(l_record.getVirtualServer(), FileSystemUtil.getParentFullName(l_record.getName()), false, p_context);

        	// Only the direct parent is considered, so a record inside a record folder gets no
        	// schedule from this method.
        	if( RecordsManager5015.isRecordCategory(l_directory, p_context) )
                {
        	    // Asynchronous transactions skip the permission check,
        	    // synchronous ones need the ability to modify disposition schedules
                    String l_isAsync = (String)p_context.getTransactionalData().get(StorageServerEventBrokerImpl.ASYNCHRONOUS);
        	    // The ability is checked only for synchronous creation and only once the parent is
        	    // known to be a category.
        	    if(l_isAsync == null || !l_isAsync.equals(StorageServerEventBrokerImpl.TRUE))
        	    {
        		Ability abilityBeingChecked = RolesManager.findAbility("XY_ABILITY_TO_MODIFY_DISPOSITION_SCHEDULES", l_vServer, p_context);
        		boolean hasAbility = p_context.hasAbility(abilityBeingChecked, p_context);

        		if(!hasAbility)
        		{
                            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:406 Illegal Create of Disposition Schedule Forbidden.",p_event,p_context);
        		}
                    }

            	    DispositionRule l_rule = DispositionManager.getDispositionRule(l_directory, p_context);

                    // A category without a rule yields no schedule and no search properties, and
                    // no error is raised.
                    if(l_rule != null)
        	    {
            		DispositionManager.createDispositionSchedule(l_rule, l_record, p_context);
            		// The rule's name, description and phases are copied onto the new entry as
            		// search properties.
            		setDispRuleSearchProps(l_rule,l_record,p_context);
            	    }
                }
                else if(p_event instanceof RecordFolderCreatedEvent)
                {
                    // A record in a non-category parent simply skips scheduling, while a record
                    // folder in one is vetoed.
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:444 Applying RM DispositionSchedule - can't apply a DispositionSchedule to a Record Folder that is not inside a RecordCategory.",
                                                                p_event,
                                                                p_context);
                }

            }

            }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        } catch (BridelinException l_xe){
            // BridelinExceptions, including policy vetoes, pass through unchanged, and only other
            // exceptions are wrapped.
            throw l_xe;
        } catch (Exception l_e) {
            // Non-Bridelin failures are wrapped so callers only see BridelinException.
            throw new StorageServerException("RecordsManagement5015PolicyListener:459 Applying RM DispositionSchedule some unexpected error occurred ", l_e, p_context);
        }
    }


    //reapplies the disposition rule of a record category to its children
    private void updateDispositionScheduleOnRuleAssignedEvent(CustomEvent p_event, Context p_context)
        throws BridelinException
    {
        try
        {
            // Only cascade events are handled, which applyAbilityPolicyForDispositionActionEvent
            // raises after a rule is assigned to a category.
            if(p_event instanceof DispositionScheduleCascadeEvent)
            {
                DispositionScheduleCascadeEvent l_dsce = (DispositionScheduleCascadeEvent)p_event;

                //then find the FileSystemEntry we want to perform this action on
                FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem.findEntry(l_dsce.getVirtualServer(), l_dsce.getDirectoryFullPath(), false, p_context);

                // A missing directory is only traced and causes no error, so the cascade ends
                // quietly.
                if(l_dir == null)
                {
                    if(XSSLog.m_bEventTrace)
                    {
                        XSSLog.log(5, "RecordsManagement5015PolicyListener:747", "Tried to process a DispositionScheduleCascadeEvent, but the directory "
                            + l_dsce.getDirectoryFullPath() + " could not be found on virtual server " + (l_dsce.getVirtualServer()).getName());
                    }
                }
                else
                {
                    //find its disposition rule
        	    DispositionRule l_newRule = DispositionManager.getDispositionRule(l_dir, p_context);
                    // The name is read here because the freeze reason below needs it. The
                    // category's own search properties are refreshed before its children are
                    // processed.
                    String l_newRuleName = l_newRule.getName(p_context);

                    setDispRuleSearchProps(l_newRule,l_dir,p_context);

                    //then get each of its children
                    FileSystemEntry[] l_childEntries = l_dir.getReadableDirectoryContents(false, false);

                    // An empty child list does nothing. Only children the context user can read
                    // are returned by getReadableDirectoryContents and updated.
                    if(l_childEntries != null && l_newRule != null)
                    {

                        // The freeze reason is localised for the context user's language.
                        String l_languageCode = p_context.getContextUser().getLanguageCode();
                        MessageBundle l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(l_languageCode);

                        for(int i=0;i<l_childEntries.length;i++)
                        {
                            // only children without a schedule or with a schedule of a different rule are updated

                            DispositionSchedule l_oldSchedule = DispositionManager.getDispositionSchedule(l_childEntries[i], p_context);

                            // A child whose schedule already uses the new rule is left untouched.
                            // This makes repeated cascades for the same rule do no work on such
                            // children.
                            if(l_oldSchedule != null  && l_newRule.equals(l_oldSchedule.getDispositionRule(p_context)) )
                            {
                                continue;
                            }
                            //if there was a Disposition Schedule then I have to freeze it first before I reverse the cut off
                            else if(l_oldSchedule != null)
                            {
                                //don't try to freeze it again if it already is
                                State[] l_states = DispositionManager.getStates(l_childEntries[i],p_context);

                                // An already frozen schedule is not frozen again. The loop stops
                                // at the first FrozenState among the child's states.
                                boolean l_frozen = false;
                                if( l_states != null &&
                                    l_states.length > 0 )
                                {
                                    for(int j=0;j<l_states.length;j++)
                                    {
                                        if(l_states[j] instanceof FrozenState)
                                        {
                                            l_frozen = true;
                                            break;
                                        }
                                    }
                                }

                                if(!l_frozen)
                                {
                                    // The reason names the new rule, drawn from the
                                    // SCHEDULE_FROZEN_BY_SYSTEM_BECAUSE_RULE_CHANGED message.
                                    String l_reasonFrozenBySystem = l_msgBun.getFormattedString("SCHEDULE_FROZEN_BY_SYSTEM_BECAUSE_RULE_CHANGED", new String[] {l_newRuleName});
                                    DispositionManager.freeze(l_childEntries[i],l_reasonFrozenBySystem,p_context);
                                }
                                //then reverse the cutoff if it had been cut off
                                DispositionManager.reverseCutoff(l_childEntries[i], false, p_context);

                                // A child with a schedule from another rule keeps that schedule,
                                // frozen with its cutoff reversed. Only its search properties
                                // switch to the new rule.
                                setDispRuleSearchProps(l_newRule,l_childEntries[i],p_context);
                            }
                            else
                            {
			        //if there was not a dis sched then just assign a new one for the new rule
                                DispositionManager.createDispositionSchedule(l_newRule, l_childEntries[i], p_context);

                                // A child with no schedule gets a fresh one from the new rule,
                                // together with the rule's search properties.
                                setDispRuleSearchProps(l_newRule,l_childEntries[i],p_context);
                            }
                        }
                    }
                }
            }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        } catch (BridelinException l_xe){
            throw l_xe;
        } catch (Exception l_e) {
            throw new StorageServerException("RecordsManagementPolicyListener:754 Unexpected exception while applying disposition schedule to entries: ", l_e, p_context);
        }
    }

    /**
     * Reads fixed character positions, so the input must follow the yyyy-MM-ddTHH:mm:ss pattern
     * with at least 19 characters. Anything after the seconds is ignored, and the fields are set
     * in a GMT calendar. A shorter string throws StringIndexOutOfBoundsException, and non-digits
     * at those positions throw NumberFormatException.
     */
    private static Timestamp getTimestampFromISO8601(String p_iso8601)
    {
        //need to parse from a gmt time
        //2006-02-01T10:32:34Z

        String l_year = p_iso8601.substring(0,4);
        String l_month = p_iso8601.substring(5,7);
        String l_day = p_iso8601.substring(8,10);

        String l_hour = p_iso8601.substring(11,13);
        String l_minute = p_iso8601.substring(14,16);
        String l_second = p_iso8601.substring(17,19);

        Calendar l_cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        l_cal.set(Calendar.YEAR, Integer.parseInt(l_year));
        // Calendar months start at zero, so the text month 02 becomes index 1.
        l_cal.set(Calendar.MONTH, Integer.parseInt(l_month)-1);
        l_cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(l_day));
        l_cal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(l_hour));
        l_cal.set(Calendar.MINUTE,Integer.parseInt(l_minute));
        l_cal.set(Calendar.SECOND,Integer.parseInt(l_second));

        return new Timestamp(l_cal.getTime().getTime());
    }

    /**
    * This helper method determines if an inherited property on an entry needs to be updated
    * @param p_fsUpdate the FileSystemEntry that should inherit these porperties
    * @param p_defProp the propdef we are looking at
    * @param p_propValue the property on the parent entry reflecting the properties value that all children should inherit
    * @param p_bOverwrite is set to true if an existing value on the child should be overwritten or deleted
    */
    private void updateInheritedProperty(FileSystemEntry p_fsUpdate, PropertyDefinition p_defProp, Property p_propValue, boolean p_bOverwrite, Context p_context)
    throws BridelinException
    {
        // The child's current value is read first to choose between adding, updating, deleting or
        // leaving the property alone.
        Property l_propUpdate = p_fsUpdate.getProperty(p_defProp, true, p_context);

        // Parent value present and child missing means the property is added. Parent value present
        // and child present means it is updated only with overwrite. Parent missing and child
        // present means it is deleted only with overwrite. Every other case does nothing.
        if(p_propValue != null)
        {
            if(l_propUpdate == null) //create it
            {
                // Datatype codes 7 and 3 are the boolean and long types noted beside them. These
                // are the only types a missing child property can be created with, and any other
                // datatype throws StorageServerException.
                if(p_defProp.getDatatype() == 7) //boolean
                {
                    p_fsUpdate.addBooleanProperty(p_defProp, ((BooleanProperty)p_propValue).getBooleanValue(), false, p_context);
                }
                else if(p_defProp.getDatatype() == 3) //long
                {
                    p_fsUpdate.addLongProperty(p_defProp, ((LongProperty)p_propValue).getLongValue(), false, p_context);
                }
                else
                {
                    throw new StorageServerException("RecordsManagement5015PolicyListener:1022 Incorrect datatype passed to updateInheritedProperty", p_context);
                }
            }
            else if(p_bOverwrite) //update it
            {
                // The update copies the parent's value in string form through setPropertyValue, so
                // the datatype does not matter here.
                l_propUpdate.setPropertyValue(p_propValue.getValue(), false, p_context);
            } //nothing
        }
        else
        {
            if(p_bOverwrite && l_propUpdate != null) //delete it
            {
                p_fsUpdate.deleteProperty(l_propUpdate, false, p_context);
            } //nothing
        }
    }

    /**
    * This util function will throw an exception for any record object action that is violating RM policy
    *
    */
    private void validateRecordObjectAction(FileSystemEvent p_event, FileSystemEntryInfo p_entry, boolean p_hasCreateAbility, boolean p_hasModifyAbility, Context p_context)
    throws RecordsManagementPolicyException, BridelinException
        {

    	    // Asynchronous transactions skip every ability check below, including the create and
    	    // delete rules.
    	    String l_isAsync = (String)p_context.getTransactionalData().get(StorageServerEventBrokerImpl.ASYNCHRONOUS);
    	    if(l_isAsync != null && l_isAsync.equals(StorageServerEventBrokerImpl.TRUE))
    	    {
    	    	return; //asynchronous transactions are not checked against abilities
    	    }

        // Check to see if the significant action is coming as a result of a final disposition
        String l_performingFinalDisposition = (String)p_context.getTransactionalData().get("PERFORMING_FINAL_DISPOSITION");

        // Check to see if this user has the ability to perform a final disposition
        VirtualServer l_vs = ((FileSystemEntryEvent)p_event).getVirtualServer();
        // The virtual server is needed to look up the final disposition ability, so a missing one
        // is an error rather than a pass.
        if(l_vs==null)
	    throw new StorageServerException("RecordsManagement5015PolicyListener:1298 Virtual Server must be non-null", p_context);

        // The final disposition ability is looked up on every synchronous call, even when no final
        // disposition is under way.
        Ability l_abilityToTriggerFinDisp =  RolesManager.findAbility("XY_ABILITY_TO_TRIGGER_FINAL_DISPOSITION",l_vs,p_context);
        boolean l_triggerFinDispAbility = false;
        l_triggerFinDispAbility = p_context.hasAbility(l_abilityToTriggerFinDisp,p_context);

        // If this is a final disposition and they are allowed to make that happen - allow it
        if(p_event instanceof FileSystemEntryChangedEvent &&
        "true".equalsIgnoreCase(l_performingFinalDisposition) &&
        l_triggerFinDispAbility)
           return;

            // Events outside the change, move, classification and property group fall here. Only
            // deletes and creates are then checked, and any other event type in this group passes.
            if(!(p_event instanceof FileSystemEntryChangedEvent) &&
            !(p_event instanceof FileSystemEntryMovedEvent) &&
            !(p_event instanceof FileSystemEntryClassificationChangedEvent) &&
            !(p_event instanceof FileSystemEntryPropertyAddedEvent) &&
            !(p_event instanceof FileSystemEntryPropertyChangedEvent) &&
            !(p_event instanceof FileSystemEntryPropertyRemovedEvent) )
            {
                // If this is a final disposition and they are allowed to make that happen - allow it
                if(p_event instanceof FileSystemEntryDeletedEvent  &&
                "true".equalsIgnoreCase(l_performingFinalDisposition) &&
                l_triggerFinDispAbility)
                   return;

			    // A record object may be deleted only with the modify ability, unless a final
			    // disposition by a user holding the trigger ability allowed it just above. This
			    // branch never calls getEntry, which matters because the deleted-entry wrapper
			    // throws from getEntry.
			    if(p_event instanceof FileSystemEntryDeletedEvent)
			    {
                                if(!p_hasModifyAbility)
				{
                                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:168 Illegal Delete of Record Object Forbidden.",
                                                                               p_event,
                                                                               p_context);
				}
			    }
			    else if(p_event instanceof FileSystemEntryCreatedEvent)
			    {
                                // A create needs the create ability, and the object must also be
                                // registered as created in this transaction unless this is an
                                // import. For example, a user holding the create ability whose
                                // object is not marked as created in the transaction is still
                                // vetoed.
                                if(  !p_hasCreateAbility ||
                                     (  !RecordsManager5015.recordObjectCreatedInThisTransaction( p_entry.getEntry(), p_context) && !MigrationUtil.isImportTransaction(p_context)) )
				{
                                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:173 Illegal Create of Record Object Forbidden.",
                                                                               p_event,
                                                                               p_context);
			        }
			    }
            }
	    else
	    {
		//we can proceed if we have the ability to modify this record
                //or if the record was created in this transaction and we had the ability to create it
		if(!p_hasModifyAbility)
                {
                    // Without the modify ability, a change is allowed only on an object created in
                    // this same transaction by a caller holding the create ability. For example,
                    // such a user may set properties on a record they just created, but is vetoed
                    // when changing it in a later transaction.
                    if( !RecordsManager5015.recordObjectCreatedInThisTransaction( p_entry.getEntry(), p_context) ||
				!p_hasCreateAbility)
                    {
                          throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:163 Illegal Change to Record Object Forbidden.",
                                                                     p_event,
                                                                     p_context);
                    }
                }
	    }
        }

       /**
     * When the last reviewed date or the review cycle of a vital record changes,
     * the next review date is recalculated as the last reviewed timestamp
     * plus the review cycle.
     */
    private void vitalRecordPropertyFixup(   FileSystemEntryPropertyEvent p_event,
                                        Context p_context)
    throws BridelinException
    {
        // Each string stays null unless the event supplies that property's new value, and which
        // one is set decides how the next review date is computed below.
        String l_lastReviewStr = null;
        String l_reviewCycleStr = null;

        // Only relevant events are processed, and this check does not test whether the entry lies
        // in RM space.
        if(isReleventEvent(p_context,p_event))
        {
            String l_classNamespace = ClassificationManager.getDocumentClassPropertyNamespace(p_event.getVirtualServer());

            String l_propertyName = p_event.getPropertyName();
            String l_propertyNamespace = p_event.getPropertyNamespace();

            // Only the two triggering properties in the document class namespace count, so a
            // property of the same name in another namespace is ignored.
            if(  l_propertyNamespace.equals(l_classNamespace) )
            {
                if( l_propertyName.equals("XY_VITAL_RECORD_REVIEWED")
                    || l_propertyName.equals("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD") )
                {
                    // Added and changed events carry the new value as a string. Only the value of
                    // the property that triggered the event is captured.
                    if(p_event instanceof FileSystemEntryPropertyAddedEvent)
                    {
                        if(l_propertyName.equals("XY_VITAL_RECORD_REVIEWED"))
                        {
                            l_lastReviewStr = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyValue();
                        }
                        else if(p_event.getPropertyName().equals("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD"))
                        {
                            l_reviewCycleStr = ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyValue();
                        }
                    }
                    else if(p_event instanceof FileSystemEntryPropertyChangedEvent)
                    {
                        if(p_event.getPropertyName().equals("XY_VITAL_RECORD_REVIEWED"))
                        {
                            l_lastReviewStr = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyValue();
                        }
                        else if(p_event.getPropertyName().equals("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD"))
                        {
                            l_reviewCycleStr = ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyValue();
                        }
                    }//end else
                    // The entry is found with the third argument true, unlike most lookups here,
                    // which pass false.
                    FileSystemEntry l_file = FileSystem.findEntry(p_event.getVirtualServer(),p_event.getFileSystemEntryName(),true,p_context);

                    long l_cycle = 0;
                    Timestamp l_lastReviewDate=null;
                    // When the reviewed date changed, the cycle is read from the entry itself. A
                    // missing or null cycle counts as 0, which makes the next review date equal to
                    // the reviewed date.
                    if(l_lastReviewStr!=null)
                    {
                        // The stored cycle text must parse as a long, or a NumberFormatException
                        // escapes this method.
                        PropertyDefinition l_cycleProp = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(p_event.getVirtualServer()), "XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD", p_context);
                        Property l_propertyOnEntry = l_file.getProperty(l_cycleProp, false, p_context);
                        if(l_propertyOnEntry != null && l_propertyOnEntry.getValue()!=null)
                            l_cycle = Long.parseLong(l_propertyOnEntry.getValue());

                        l_lastReviewDate = getTimestampFromISO8601(l_lastReviewStr);
                    }
                    else if(l_reviewCycleStr!=null)
                    {
                        // When the cycle changed, the last reviewed date comes from the entry's
                        // XY_VITAL_RECORD_REVIEWED value, or from the entry's creation timestamp
                        // if that property is missing.
                        PropertyDefinition l_reviewProp = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(p_event.getVirtualServer()), "XY_VITAL_RECORD_REVIEWED", p_context);
                        Property l_propertyOnEntry = l_file.getProperty(l_reviewProp, false, p_context);
                        //inherited property value or the creation timestamp if is the first time we are setting the review cycle
                        if(l_propertyOnEntry != null && l_propertyOnEntry.getValue()!=null)
                            l_lastReviewDate = getTimestampFromISO8601(l_propertyOnEntry.getValue());
                        else
                            l_lastReviewDate = l_file.getCreationTimestamp();

                        // The new cycle text from the event must be a plain long.
                        l_cycle = Long.parseLong(l_reviewCycleStr);
                     } //end if cycle was not null

                     // A missing base date means the value was null, for example a changed event
                     // carrying no value for XY_VITAL_RECORD_REVIEWED, and the change is vetoed.
                     if(l_lastReviewDate==null)
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1400 NPE error "+l_propertyName+" XX "+(l_file!=null?l_file.getEntryID():""),p_event,p_context);

                    // The cycle is added to the time in milliseconds. For example, a cycle of
                    // 86400000 puts the next review exactly one day after the last review.
                    Timestamp l_nextReview = new Timestamp(l_lastReviewDate.getTime() + l_cycle);

                    // The next review date lives in the storage server's own namespace, not in the
                    // document class namespace.
                    PropertyDefinition l_nextreviewPropDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
                                                                "XY_CALCULATED_NEXT_REVIEW_DATE",
                                                                p_context);

                    TimestampProperty l_nextReviewProperty = (TimestampProperty)l_file.getProperty(l_nextreviewPropDef, false, p_context);

                    // An existing next review property is overwritten, and otherwise a new one is
                    // added.
                    if(l_nextReviewProperty != null)
                    {
                        l_nextReviewProperty.setTimestampValue(l_nextReview,
                        false,
                        p_context);
                    }
                    else
                    {
                        l_file.addTimestampProperty(l_nextreviewPropDef,        // property definition
                        l_nextReview,                                           // property value
                        false,
                        p_context);                                             // context


                    }

                }//end if review cycle||last review cycle
            }
        }
    }

    /**
     * Runs the schedule update before the e-mail notifications, so a failure while marking the
     * schedule prevents any mail from being sent.
     */
    private void handleRecordSupersededEvent(CustomEvent p_event, Context p_context)
    	throws BridelinException
    {
//	updates the disposition schedule and e-mails the superseded record contacts

 	if(p_event instanceof RecordSupersededEvent)
        {
            // The schedule is marked as superseded first, and the contacts are mailed afterwards.
            ensureSupersededIsTriggeredOnDispositionSchedule(p_event,p_context);
	    doSupersededEventNotifications(p_event, p_context);
	}
   }

    private void ensureSupersededIsTriggeredOnDispositionSchedule(CustomEvent p_event, Context p_context)
    	throws BridelinException
    {

	//marks the disposition schedule of the superseded record as superseded
	try
	{
            // Other custom events pass straight through this method.
            if ((p_event instanceof RecordSupersededEvent))
            {

                RecordSupersededEvent l_supersedeEvent = (RecordSupersededEvent)p_event;

                VirtualServer l_vServer = l_supersedeEvent.getVirtualServer();

                // The superseded record is looked up before the superseding names are resolved,
                // and it may be missing.
                FileSystemEntry l_supersededRecord = FileSystem.findEntry(l_vServer,
                                                                        l_supersedeEvent.getSupersededRecordName(),
                                                                        false,
                                                                        p_context);

                Vector l_superSesedingFilesV = new Vector();
                String[] l_supersedingRecNames = l_supersedeEvent.getSupersedingRecordNames();
                // A null list of superseding names is treated as empty, which means no schedule is
                // marked.
                if(l_supersedingRecNames==null)
                    l_supersedingRecNames=new String[0];

                // Only superseding names that resolve to existing files are kept. Directories and
                // missing paths are dropped silently.
                for(int i=0;i<l_supersedingRecNames.length;i++)
                {
                    FileSystemEntry l_supersedingEntry = FileSystem.findEntry(l_vServer,l_supersedingRecNames[i], false, p_context);
                    if( (l_supersedingEntry != null) && l_supersedingEntry instanceof FileSystemFile)
                    {
                        l_superSesedingFilesV.add(l_supersedingEntry);
                    }
                }

                FileSystemFile[] l_supersedingRecs = new FileSystemFile[l_superSesedingFilesV.size()];
                l_superSesedingFilesV.copyInto(l_supersedingRecs);

                // The superseded entry must itself be a file, found under the name given in the
                // event.
                if( (l_supersededRecord != null) && (l_supersededRecord instanceof FileSystemFile) )
                {
                    // At least one superseding record must exist. For example, an event naming two
                    // superseding paths that both fail to resolve leaves the schedule unmarked.
                    if(  (l_supersedingRecs.length > 0) )
                    {
                        // The schedule is cast to DispositionScheduleImpl because markSuperseded
                        // is called on that class.
                        DispositionScheduleImpl l_schedule = (DispositionScheduleImpl)DispositionManager.getDispositionSchedule((FileSystemFile)l_supersededRecord, p_context );

                        if(l_schedule != null)
                        {
                            // The current GMT time from ServletUtil is recorded as the moment of
                            // superseding.
                            l_schedule.markSuperseded(ServletUtil.getGMT(), p_context);
                        }
                    }
                }
            }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        } catch (BridelinException l_xe){
            throw l_xe;
        } catch (Exception l_e) {
            throw new StorageServerException("RecordsManagement5015PolicyListener:714 Superseding record - some unexpected error occurred ", l_e, p_context);
        }
    }

    private void changeDispositionRuleOnPhaseChangeEvent(CustomEvent p_event, Context p_context)
            throws BridelinException
    {
        //every disposition rule using the modified phase gets the phase removed and added again
        try
        {
           // Only RetentionPhaseModifiedEvent is handled, and every other custom event returns at
           // once.
           if(!(p_event instanceof RetentionPhaseModifiedEvent)) return;

           String l_phaseName = ((RetentionPhaseModifiedEvent)p_event).getPhaseName();
           VirtualServer l_vserver =((RetentionPhaseModifiedEvent)p_event).getVirtualServer();

           // A phase name that cannot be found is only traced and causes no error.
           RetentionPhase l_phase = DispositionManager.findRetentionPhase(l_phaseName, l_vserver, p_context);
           if(l_phase!=null)
           {
                // The search passes null for its first two arguments and filters on the virtual
                // server and the phase, so it returns the rules that include this phase.
                DispositionRule[] l_rules  = DispositionManager.searchForDispositionRules(null,null,l_vserver,l_phase,p_context);
                for(int i=0;i<l_rules.length;i++)
                {
                    if(XSSLog.m_bWorkflowTrace) XSSLog.log(51,"RecordsManagement5015PolicyListener:618", "Updating disposition rule "+l_rules[i].getName(p_context) +" because of update to phase "+l_phase.getName(p_context));
                    // Removing and re-adding the phase makes each rule take up the phase's
                    // modified definition.
                    l_rules[i].removePhase(l_phase,p_context);
                    l_rules[i].addRetentionPhase(l_phase,p_context);
                }
           }
           else
           {
                if(XSSLog.m_bWorkflowTrace) XSSLog.log(51,"RecordsManagement5015PolicyListener:1201", "Could not find RetentionPhase: "+l_phaseName+"@"+l_vserver.getName());
           }
        }
        catch (BridelinException l_xe)
        {
            throw l_xe;
        } catch (Exception l_e) {
            throw new StorageServerException("RecordsManagement5015PolicyListener:1224 Changing RM DispositionRule some unexpected error occurred ", l_e, p_context);
        }
    }

    private void updateDispositionScheduleOnRuleChangedEvent(CustomEvent p_event, Context p_context)
            throws BridelinException
    {
       try
       {
           // Only DispositionRuleModifiedEvent is handled, and every other custom event returns at
           // once.
           if(!(p_event instanceof DispositionRuleModifiedEvent)) return;

           String l_ruleName = ((DispositionRuleModifiedEvent)p_event).getDispositionRuleName();
           VirtualServer l_vserver = ((DispositionRuleModifiedEvent)p_event).getVirtualServer();
           // The rule is found by name on the event's virtual server. A missing rule is only
           // traced.
           DispositionRule l_modifiedRule =  DispositionManager.findDispositionRule(l_ruleName, l_vserver, p_context);
           if(l_modifiedRule!=null)
           {
                // Categories are found with a DASL search on the category document class and the
                // rule name property, so only categories whose rule name property matches are
                // updated.
                FileSystemEntry[] l_recordCategoriesToUpdate = getRecordCategoriesUsingDispositionRule(l_modifiedRule,p_context);

                if(l_recordCategoriesToUpdate!=null && l_recordCategoriesToUpdate.length>0)
                {
                     for (int j=0;j<l_recordCategoriesToUpdate.length;j++)
                     {
                            // Each category's rule search properties are refreshed before its
                            // children are processed.
                            setDispRuleSearchProps(l_modifiedRule,l_recordCategoriesToUpdate[j],p_context);

                            // Only children the context user can read are updated, as in the
                            // cascade handler.
                            FileSystemEntry[] l_childEntries = ((FileSystemDirectory)l_recordCategoriesToUpdate[j]).getReadableDirectoryContents(false, false);

                            if(l_childEntries != null)
                            {

                                String l_languageCode = p_context.getContextUser().getLanguageCode();
                                MessageBundle l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(l_languageCode);


                                for(int k=0;k<l_childEntries.length;k++)
                                {

                                    // Unlike the cascade handler, no child is skipped here. Every
                                    // existing schedule is frozen if needed and its cutoff
                                    // reversed, because the rule itself changed.
                                    DispositionSchedule l_oldSchedule = DispositionManager.getDispositionSchedule(l_childEntries[k], p_context);
                                    //if there was a Disposition Schedule then I have to freeze it first before I reverse the cut off
                                    if(l_oldSchedule != null)
                                    {
                                        //don't try to freeze it again if it already is
                                        State[] l_states = DispositionManager.getStates(l_childEntries[k],p_context);

                                        // The frozen test works as in the cascade handler, ending
                                        // at the first FrozenState found.
                                        boolean l_frozen = false;
                                        if( l_states != null &&
                                            l_states.length > 0 )
                                            {
                                            for(int l=0;l<l_states.length;l++)
                                            {
                                                if(l_states[l] instanceof FrozenState)
                                                {
                                                    l_frozen = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if(!l_frozen)
                                        {
                                            String l_reasonFrozenBySystem = l_msgBun.getFormattedString("SCHEDULE_FROZEN_BY_SYSTEM_BECAUSE_RULE_CHANGED", new String[] {l_ruleName});
                                            DispositionManager.freeze(l_childEntries[k],l_reasonFrozenBySystem,p_context);
                                        }
                                        //then reverse the cutoff if it had been cut off
                                        DispositionManager.reverseCutoff(l_childEntries[k], false, p_context);

                                        // After the freeze and the cutoff reversal, the child's
                                        // search properties reflect the modified rule.
                                        setDispRuleSearchProps(l_modifiedRule,l_childEntries[k],p_context);
                                     }
                                    else
                                    {
				        //if there was not a dis sched then just assign a new one for the rule
                                        DispositionManager.createDispositionSchedule(l_modifiedRule, l_childEntries[k], p_context);

				        setDispRuleSearchProps(l_modifiedRule,l_childEntries[k],p_context);
                                    }
                                }
                            }
                      }
                }
           }
           else
           {
                // The trace message reports the rule name and virtual server name only when
                // workflow tracing is on.
                if(XSSLog.m_bWorkflowTrace) XSSLog.log(51,"RecordsManagement5015PolicyListener:1300", "Could not find DispositionRule: "+l_ruleName+"@"+l_vserver.getName());
           }
       }
       catch (BridelinException l_xe)
       {
            throw l_xe;
       } catch (Exception l_e) {
            throw new StorageServerException("RecordsManagement5015PolicyListener:616 Changing RM DispositionRule some unexpected error occurred ", l_e, p_context);
       }
    }

    private void doSupersededEventNotifications(CustomEvent p_event, Context p_context)
            throws BridelinException
    {
        try
        {
            // Only superseded events produce mail, and the superseded record must be a file, given
            // the cast below.
            if(!(p_event instanceof RecordSupersededEvent)) return;

            RecordSupersededEvent l_supersedeEvent = (RecordSupersededEvent)p_event;

                String l_recName = l_supersedeEvent.getSupersededRecordName();
                FileSystemFile l_record = (FileSystemFile)FileSystem.findEntry(l_supersedeEvent.getVirtualServer(),
                                                        		l_recName,
                                                        		false,
                                                        		p_context);

                if( (l_record != null))
                {
                    // The contact list property is read from the document class namespace of the
                    // event's virtual server.
                    PropertyDefinition l_sContactListDef = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(l_supersedeEvent.getVirtualServer()), "XY_SUPERSEDED_RECORD_CONTACT_LIST", p_context);

                    // A missing contact list definition vetoes the event rather than skipping the
                    // notification.
                    if(l_sContactListDef == null)
                    {
                        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:712 Unable to get prop def named XY_SUPERSEDED_RECORD_CONTACT_LIST", p_event, p_context);
                    }

                    Property l_sContactListProp = null;

                    if(l_sContactListDef != null)
                    {
                        // A record without a contact list property gets no mail and no error.
                        l_sContactListProp = l_record.getProperty(l_sContactListDef, false, p_context);
                        if(l_sContactListProp != null)
                        {
                                // The contact list is cast to ShortStringArrayProperty, and a null
                                // array is treated as empty.
                                String[] l_emailsAddresses = ((ShortStringArrayProperty)l_sContactListProp).getStringValues();
                                if(l_emailsAddresses == null)
                                {
                                    l_emailsAddresses = new String[0];
                                }
                                // One e-mail is sent for each listed value. Send failures are
                                // logged inside doSupersedingNotificationEmail and do not stop the
                                // loop.
                                for(int i=0;i<l_emailsAddresses.length;i++)
                                {
                                    doSupersedingNotificationEmail( l_emailsAddresses[i], l_supersedeEvent, l_record,p_context);
                                }
                        }
                    }
                }
        }
        catch (Exception l_ex)
        {
            // Every other failure, checked or not, becomes a policy exception with only a location
            // code, so it vetoes the event.
            if(l_ex instanceof RecordsManagementPolicyException)
                throw (RecordsManagementPolicyException)l_ex;

            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:717", p_event, p_context);
        }
    }

    /**
     * Builds one plain-text notification for one recipient. The language is taken from the user
     * who raised the event, and the text comes from the Common message bundle.
     */
    private void doSupersedingNotificationEmail(String p_toEmail,RecordSupersededEvent p_event, FileSystemFile p_record, Context p_context)
    	throws Exception
    {
        //get a message bundle
        String l_langCode = "en";

        com.bridelin.common.api.MessageBundle l_msgBun;

        // The triggering user is looked up by the principal ID in the event. When no user is
        // found, the language stays at English.
        UserBase l_userTriggeredEvent = (UserBase)com.bridelin.security.api.PrincipalManager.findPrincipal(p_event.getEventUserPrincipalID());
        if(l_userTriggeredEvent != null)
        {
            l_langCode = l_userTriggeredEvent.getLanguageCode();
        }

        // The message bundle is chosen from the language code worked out above.
        l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_langCode );

        // The subject holds only the base name of the superseded record, for example doc.txt from
        // /RM/S/C/doc.txt.
        String l_subject = l_msgBun.getFormattedString("SUPERSEDED_REC_EMAIL_SUJECT",FileSystemUtil.getBaseName(p_event.getSupersededRecordName()));
        // The body holds the full superseded path and the superseding paths joined with a comma
        // and a space.
        String l_msgBody = l_msgBun.getFormattedString("SUPERSEDED_REC_EMAIL_BODY",new String[]{  p_event.getSupersededRecordName(),
                                                                                                    com.bridelin.common.StringUtil.stringArrayToString(p_event.getSupersedingRecordNames(),", ")});

        // The configured notification sender is used as the From address when it is set.
        String l_returnAddress = Parameters.getNotificationSenderEmail();

        // A null or empty sender falls back to DEFAULT_RETURN_ADDRESS, which is noted in the trace
        // log.
        if(l_returnAddress==null || l_returnAddress.equals(""))
        {
            l_returnAddress = DEFAULT_RETURN_ADDRESS;
            if(XSSLog.m_bWorkflowTrace)
                XSSLog.log(5,"RecordSuperSededEvent:147","There is no e-mail notifications subscriptions parameter.");
        }

        String l_contentType = "text/plain";

        // Send errors are caught and logged here, so a mail failure never vetoes the superseded
        // event.
        try
        {

            EmailMessager.sendSimpleEmail(p_toEmail, l_returnAddress, l_subject, l_contentType, l_msgBody);
            if(XSSLog.m_bEventTrace)
            {
                XSSLog.log(5,"RecordSuperSededEvent:145","Successfully sent event notification email to: " + p_toEmail);
            }
        }
        catch (Exception l_ex)
        {
            XSSLog.logException(7,"RecordSuperSededEvent:140", l_ex);
        }
    }

    /**
     * Finds the record categories whose disposition rule property names the given rule. It builds
     * a DASL basicsearch request as XML, runs it with DaslStatement, and returns every result
     * entry, possibly none.
     */
    private static FileSystemEntry[] getRecordCategoriesUsingDispositionRule(DispositionRule p_rule, Context p_context)
    	throws BridelinException
    {
        StringBuffer l_query = new StringBuffer();

        // The request selects getcontentlength only to get matching entries back, and the entries
        // themselves are what this method returns.
        l_query.append("<?xml version=\"1.0\"?>\n");
        l_query.append("<D:searchrequest xmlns:D=\"DAV:\" ");
        // The B prefix is the namespace of the document class property, C the document class
        // property namespace of the rule's virtual server, and X the storage server namespace.
        l_query.append(" xmlns:B=\"").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getNamespaceName()).append("\"\n");
        l_query.append(" xmlns:C=\"").append(ClassificationManager.getDocumentClassPropertyNamespace(p_rule.getVirtualServer(p_context))).append("\"\n");
        l_query.append(" xmlns:X=\"").append("http://www.bridelin.com/namespaces/StorageServer").append("\">\n");

        l_query.append("<D:basicsearch>\n");

        l_query.append("  <D:select>\n");
        l_query.append("    <D:prop><D:getcontentlength/></D:prop>\n");
        l_query.append("  </D:select>\n");
        l_query.append("  <D:from>\n");
        l_query.append("    <D:scope>\n");
        // The scope href is left empty. Where to search comes from the vserver and localpath
        // elements added after the where clause, with infinite depth.
        l_query.append("      <D:href>"); //starting directory

        l_query.append("</D:href>\n");
        l_query.append("      <D:depth>infinity</D:depth>\n");
        l_query.append("    </D:scope>\n");
        l_query.append("  </D:from>\n");
        l_query.append("  <D:where>\n");
        l_query.append("  <D:and>\n");
        l_query.append("<D:eq>\n");
        l_query.append("  <D:prop>\n");
        // The first condition keeps entries whose document class property equals
        // XY_RECORD_CATEGORY.
        l_query.append("    <B:").append(com.bridelin.webdav.properties.DocumentClassProperty.DOCUMENTCLASS_PROPERTY_ID.getPropertyName()).append("/>\n");

        l_query.append("  </D:prop>\n");
        l_query.append("  <D:literal><![CDATA[").append("XY_RECORD_CATEGORY").append("]]></D:literal>\n");
        l_query.append("</D:eq>\n");

        l_query.append("<D:eq>\n");
        l_query.append("  <D:prop>\n");
        // The second condition matches the disposition rule property against the rule's name, and
        // both conditions must hold.
        l_query.append("    <X:").append(DispositionRuleProperty.DISPOSITIONRULE_PROPERTY_ID.getPropertyName()).append("/>\n");
        l_query.append("  </D:prop>\n");
        // The rule name is placed into a CDATA section as it is, without escaping.
        l_query.append("  <D:literal><![CDATA["+p_rule.getName(p_context)+"]]></D:literal>\n");
        l_query.append("</D:eq>\n");
        l_query.append("</D:and>");

        l_query.append("</D:where>\n");
        l_query.append("</D:basicsearch>\n");

        // The virtual server name is HTML-escaped, and the RM root path is made HTTP-safe.
        l_query.append("<X:vserver>"+ServletUtil.makeHtmlSafe(p_rule.getVirtualServer(p_context).getName()));
        l_query.append("</X:vserver>\n");
        l_query.append("<X:localpath>"+ServletUtil.string2HttpSafe(RecordsManager5015.getRMRootDirectory(p_rule.getVirtualServer(p_context))));
        l_query.append("</X:localpath>\n");

        l_query.append("</D:searchrequest>\n");

	String l_queryString = l_query.toString();

        // The two boolean arguments of DaslStatement and executeDaslQuery are passed as they
        // stand.
        DaslStatement l_daslStatement = new DaslStatement(l_queryString, p_context, false, true);
        DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(false);
        java.util.ArrayList l_results = new java.util.ArrayList();
        // The results are gathered in query order into a list, which is then turned into an array.
        while(l_daslResult.nextEntry())
        {
            l_results.add(l_daslResult.getCurrentEntry());
        }

        return (FileSystemEntry[])l_results.toArray(new FileSystemEntry[0]);
    }

    /**
     * Sends the changed property's name, namespace and new value to setRelatedProperty, but only
     * for relevant events.
     */
    private void applyRelatedRecordProperty(FileSystemEntryPropertyChangedEvent p_event, Context p_context)
    throws BridelinException
    {
        if(isReleventEvent(p_context,p_event))
        {
            setRelatedProperty( p_event.getFileSystemEntryName(),
                                p_event.getVirtualServer(),
                                p_event.getPropertyName(),
                                p_event.getPropertyNamespace(),
                                p_event.getPropertyValue(),
                                p_context);
        }
    }

    /**
     * This overload does the same for an added property, using the value carried by the added
     * event.
     */
    private void applyRelatedRecordProperty(FileSystemEntryPropertyAddedEvent p_event, Context p_context)
    throws BridelinException
    {
        if(isReleventEvent(p_context,p_event))
        {
            setRelatedProperty( p_event.getFileSystemEntryName(),
                                p_event.getVirtualServer(),
                                p_event.getPropertyName(),
                                p_event.getPropertyNamespace(),
                                p_event.getPropertyValue(),
                                p_context);
        }
    }

    /**
    * This is used to apply the related record property to the entry that is related to
    */

    private void setRelatedProperty(  String p_entryName,
                                            VirtualServer p_virtualServer,
                                            String p_propertyName,
                                            String p_propertyNamespace,
                                            String p_propertyValueString,
                                            Context p_context)

    throws BridelinException
    {
        //get the property definition
        PropertyDefinition l_changedPropDef = PropertyDefinitionManager.findPropertyDefinition(p_propertyNamespace,p_propertyName,p_context);
        // Properties without a definition are ignored.
        if(l_changedPropDef == null)
            return;

        //get the validator
        PropertyDefinitionValidator2 l_validator = l_changedPropDef.getPropertyDefinitionValidator2();

        // Only properties whose validator is a RecordRelationshipPropertyDefinitionValidator link
        // records, and that validator names the property to be written on the other record.
        if(l_validator != null && l_validator instanceof RecordRelationshipPropertyDefinitionValidator)
        {
            RecordRelationshipPropertyDefinitionValidator l_rrValidator = (RecordRelationshipPropertyDefinitionValidator)l_validator;

            // An empty or null new value creates no link, so clearing a relationship does not
            // remove the back-reference.
            if(p_propertyValueString == null || p_propertyValueString.equals(""))
                return;

            //we have a validator - lets get the propdef for the related property
            String l_relatedPropertyName = l_rrValidator.getRelatedPropertyName();
            String l_relatedPropertyNamespace = l_rrValidator.getRelatedPropertyNamespaceName();
            // The validator must name both a related property name and a namespace, and that
            // related definition must exist.
            if(l_relatedPropertyName==null || l_relatedPropertyNamespace==null)
                return;

            PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(l_relatedPropertyNamespace, l_relatedPropertyName,p_context);
            if(l_propDef==null)
                return;

            //now that we have the propDef it is time to find the entry
            FileSystemEntry l_firstEntry = FileSystem.findEntry(p_virtualServer, p_entryName,false,p_context);

	    // The target paths come from the event value for single-value types, or from the entry's
	    // stored array for array types.
	    String[] l_relatedRecordPaths = null;

	    //9 = short string, 1 = string
	    if( l_changedPropDef.getDatatype() == 9 || l_changedPropDef.getDatatype() == 1 )
	    {
	   	// Datatype codes 9 and 1, the short and long string types, hold a single target path,
	   	// which is taken directly from the event value.
	   	l_relatedRecordPaths = new String[]{p_propertyValueString};
	    }
	    else if(l_firstEntry!=null)
            {
                //array properties: read the values from the entry
                Property l_changedProp = l_firstEntry.getProperty(l_changedPropDef,false,p_context);
                // For array types, the event's value string is not used. The paths are read from
                // the entry's property, which holds the whole array.
                if(l_changedProp != null)
                {
                    if(l_changedProp instanceof StringArrayProperty)
                    {
                        l_relatedRecordPaths = ((StringArrayProperty)l_changedProp).getStringValues();
                    } else if(l_changedProp instanceof ShortStringArrayProperty)
                    {
                         l_relatedRecordPaths = ((ShortStringArrayProperty)l_changedProp).getStringValues();
                    }
                }
            } 
	    
	    // No target paths means no links and no version update.
	    if(l_relatedRecordPaths == null || l_relatedRecordPaths.length==0)
	    	return;

            //get the version if necessary

            PropertyDefinition l_versionNumberPropDef = null;
            Long l_firstRecordVersion = null;
            // The version logic applies only when the validator is a
            // RecordVersionPropertyDefinitionValidator.
            if(l_rrValidator instanceof RecordVersionPropertyDefinitionValidator)
            {
                // XY_RECORD_VERSION_NUMBER is looked up in the namespace of the changed property.
                l_versionNumberPropDef = PropertyDefinitionManager.findPropertyDefinition(p_propertyNamespace, "XY_RECORD_VERSION_NUMBER", p_context);
                if(l_versionNumberPropDef != null)
                {
                    if(l_firstEntry != null)
                    {
                    //get the property for the xy_version_number

                    LongProperty l_versionNumProp = (LongProperty)l_firstEntry.getProperty(l_versionNumberPropDef, false, p_context);
                    if(l_versionNumProp != null)
                    {
                        // A version already on the source entry blocks the version calculation
                        // below, so an existing number is never replaced.
                        l_firstRecordVersion = l_versionNumProp.getLongValue();
                    }
                    }
                }
            }

            FileSystemEntry l_relatedRecord = null;
            for(int i=0;i<l_relatedRecordPaths.length;i++)
            {
                // Each target path is resolved on the same virtual server, and paths that cannot
                // be found are skipped.
                l_relatedRecord = FileSystem.findEntry(p_virtualServer, l_relatedRecordPaths[i],false,p_context);

                if(l_relatedRecord != null)
                {
                    //add the record in the related property
                    //datatypes: 9 = short string, 1 = string, 10 = short string array, 2 = string array
                    Property l_property = l_relatedRecord.getProperty(l_propDef,false,p_context);
                    // A missing related property is created with the source entry's name, choosing
                    // the add method by datatype code. Datatype codes other than 9, 1, 10 and 2
                    // add nothing.
                    if(l_property==null)
                    {
                        if( l_propDef.getDatatype()==9)
                        {
                            l_relatedRecord.addShortStringProperty(l_propDef, l_firstEntry.getName(), false, p_context);
                        }
                        else if( l_propDef.getDatatype()==1)
                        {
                            l_relatedRecord.addStringProperty(l_propDef, l_firstEntry.getName(), false, p_context);
                        }
                        else if(l_propDef.getDatatype()==10)
                        {
                            l_relatedRecord.addShortStringArrayProperty(l_propDef, new String[]{l_firstEntry.getName()}, false, p_context);
                        }
                        else if(l_propDef.getDatatype()==2)
                        {
                            l_relatedRecord.addStringArrayProperty(l_propDef, new String[]{l_firstEntry.getName()}, false, p_context);
                        }

                    } else {
                        // Single-value related properties are overwritten, so a record can point
                        // back to only one source through them.
                        if(l_propDef.getDatatype()==9)
                        {
                            ((ShortStringProperty)l_property).setPropertyValue(l_firstEntry.getName(), false, p_context);
                        }
                        else if(l_propDef.getDatatype()==1)
                        {
                            ((StringProperty)l_property).setPropertyValue(l_firstEntry.getName(), false, p_context);
                        }
                        else if(l_propDef.getDatatype()==10)
                        {
                            // Array values are appended only when not already present. For
                            // example, an existing array of /a and /b with source /c becomes /a,
                            // /b and /c, while source /a leaves the array unchanged.
                            boolean l_alreadyRelated = false;
                            String[] l_existing = ((ShortStringArrayProperty)l_property).getStringValues();

                            // The new array has one extra slot for the source name. The copy loop
                            // stops once a match is found, because the array is then not written.
                            String[] l_new = new String[l_existing.length+1];
                            for(int j=0;j<l_existing.length && !l_alreadyRelated;j++)
                            {
                                l_alreadyRelated = l_existing[j].equals(l_firstEntry.getName());
                                l_new[j] = l_existing[j];
                            }


                            if(!l_alreadyRelated)
                            {
                                l_new[l_existing.length] = l_firstEntry.getName();
                                ((ShortStringArrayProperty)l_property).setStringValues(l_new, false, p_context);
                            }
                        }
                        else if(l_propDef.getDatatype()==2)
                        {
                            // String arrays, datatype code 2, follow the same append-if-absent
                            // rule as short string arrays.
                            boolean l_alreadyRelated = false;
                            String[] l_existing = ((StringArrayProperty)l_property).getStringValues();

                            String[] l_new = new String[l_existing.length+1];
                            for(int j=0;j<l_existing.length && !l_alreadyRelated;j++)
                            {
                                l_alreadyRelated = l_existing[j].equals(l_firstEntry.getName());
                                l_new[j] = l_existing[j];
                            }

                            if(!l_alreadyRelated)
                            {
                                l_new[l_existing.length] = l_firstEntry.getName();
                                ((StringArrayProperty)l_property).setStringValues(l_new, false, p_context);
                            }
                        }

                    }

                    // A source without its own version takes the target's version plus one,
                    // recomputed for every target found. For example, linking to a record at
                    // version 3 gives the source version 4.
                    if( l_versionNumberPropDef != null &&
                        l_firstRecordVersion == null)
                    {
                        //the new version is one more than the version of the related record
                        LongProperty l_oldVersionProp = (LongProperty)l_relatedRecord.getProperty(l_versionNumberPropDef, false, p_context);
                        long l_correctVersion = l_oldVersionProp.getLongValue()+1;

                        // setVersionNumberProperty adds the property or overwrites an existing
                        // one.
                        setVersionNumberProperty(l_firstEntry,l_versionNumberPropDef,l_correctVersion,p_context);
                    }
                }
            }
        }
     }

    /**
     * Adds the long property when the entry has none, and otherwise overwrites the existing value.
     */
    private void setVersionNumberProperty(FileSystemEntry p_entry, PropertyDefinition p_propDef, long p_version, Context p_context)
    throws BridelinException
    {
        LongProperty l_versionNumProp = (LongProperty)p_entry.getProperty(p_propDef, false, p_context);

        if(l_versionNumProp==null)
        {
            p_entry.addLongProperty(p_propDef, p_version, false, p_context);
        } else {
            l_versionNumProp.setLongValue(p_version, false, p_context);
        }
    }


    /**
    * Vetoes any changes to the unique identifier for a file system entry
    *
    * @param p_event
    * @param p_context
    * @throws BridelinException
    */
    private void vetoUniqueIDChanges(FileSystemEntryPropertyChangedEvent p_event, Context p_context)
    	throws BridelinException
     {
        // Only relevant change events are checked, because this step is wired only to the
        // property-changed callback.
        if(isReleventEvent(p_context,p_event))
        {
            // The check is by name only, so a change to any property named XY_UNIQUE_IDENTIFIER in
            // any namespace is vetoed.
            if(p_event.getPropertyName().equals("XY_UNIQUE_IDENTIFIER"))
                throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1502",p_event,p_context);
        }
    }

    /**
     * When a vital record property changes on a record folder, the change is applied
     * to the records within the record folder.
    */
   private void applyVitalRecPropsToChildren(FileSystemEntryPropertyEvent p_event, Context p_context)
    throws BridelinException
    {
     // Only relevant events inside RM space reach the propagation below.
     try
     {
        if(isReleventEvent(p_context,p_event) && RecordsManagementUtil.isInRMSpace(p_event.getFileSystemEntryName(),p_event.getVirtualServer()))
        {
            // The entry is looked up by the event path, and only record folders pass on their
            // vital properties here.
            FileSystemEntry l_entryPropsChangedFor = getEntry(p_event, p_context);
            if(l_entryPropsChangedFor!=null && RecordsManagementUtil.isRecordFolder(l_entryPropsChangedFor))
            {
                // The name is compared with VITAL_PROP_NAMES only, so the property's namespace is
                // not checked.
                boolean l_itIsVitalProp = false;
                String l_changedPropName = p_event.getPropertyName();

                // check to see if the property that changed is one of the vital properties
                for(int i=0;i<VITAL_PROP_NAMES.length;i++)
                {
                    if(VITAL_PROP_NAMES[i].equals(l_changedPropName))
                    {
                        l_itIsVitalProp = true;
                        break;
                    }
                }

                // if it is a vital prop apply it to all the child records
                if(l_itIsVitalProp)
                {
                    // Each entry returned by getDirectoryContents is examined, and only records
                    // among them are changed.
                    FileSystemEntry[] l_children = ((FileSystemDirectory)l_entryPropsChangedFor).getDirectoryContents(true, false);
                    for(int i=0;i<l_children.length;i++)
                    {
                        // only change the child if it is a record
                        boolean l_changeChild = RecordsManagementUtil.isRecord(l_children[i]);
                        if(l_changeChild)
                        {
                            // The definition is looked up again for each record, from the event's
                            // namespace and name.
                            PropertyDefinition l_pDef = PropertyDefinitionManager.findPropertyDefinition(p_event.getPropertyNamespace(), p_event.getPropertyName(), p_context);
                            if(l_pDef != null)
                            {
                                // A removal on the folder deletes the same property from each
                                // record that has it.
                                if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
                                {
                                    //delete the property on the children as well
                                    Property l_deletedProp = l_children[i].getProperty(l_pDef,false,p_context);
                                    if(l_deletedProp != null)
                                        l_children[i].deleteProperty(l_deletedProp,false,p_context);
                                }
                                else
                                {

                                    // For an add or change, the folder's current stored value, not
                                    // the event string, is copied through setAddVitalProp.
                                    Property l_changedAddedProp = l_entryPropsChangedFor.getProperty(l_pDef,false,p_context);
                                    if(l_changedAddedProp!=null)
                                        setAddVitalProp(l_children[i],l_changedAddedProp,p_context);
                                }
                            }
                        }//end if we should make a change to this child
                    }//end for - apply to all children
                }//end if it was a vital prop
            }//end if it was in the recordfolder
        }
    } 
    catch (RecordsManagementPolicyException l_rmpe) 
    {
	throw l_rmpe;
    }
    catch (BridelinException l_xe) 
    {
	CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
        throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1569 Exception encountered applying RM Policy.",p_event,p_context);
    }
   }

   /**
     * A new record gets the vital record properties its nearest record container has
     * at the time the record is created. Later changes to the container are not inherited here.
    */
    private void applyParentVitalRecPropsToNewRecord( FileSystemEntryCreatedEvent p_event,
                                                Context p_context)
    throws BridelinException
    {
        // Only relevant events inside RM space reach the inheritance below.
        try
        {
	  if(!isReleventEvent(p_context,p_event))
          	return;
          
          
          if(!RecordsManagementUtil.isInRMSpace(p_event.getFileSystemEntryName(),p_event.getVirtualServer()))
	  		return;

             // Nothing is inherited unless the new entry is found and is a record.
             FileSystemEntry l_newRec = getEntry(p_event,p_context);

             //We are only interested in the new entry if it is a record
             if(l_newRec != null && RecordsManagementUtil.isRecord(l_newRec))
             {
                 // The nearest record container of the new record, a record folder or record
                 // category, supplies the values.
                 FileSystemDirectory l_parent = RecordsManagementUtil.getNearestRecordContainer(l_newRec.getName(),l_newRec.getVirtualServer(),p_context);

                 // Only the vital properties the container actually has are copied, and absent
                 // ones are not cleared on the record.
                 Property[] l_parentsVitalProps = getAllVitalRecProps(l_parent, p_context);

                 for(int i=0;i<l_parentsVitalProps.length; i++)
                 {
                    setAddVitalProp(l_newRec,l_parentsVitalProps[i],p_context);
                 }
            }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        }
        catch (BridelinException l_xe)
        {
            CustomLog.swallowExceptionWithoutLogging ("Historical reasons, should be once checked and corrected", l_xe);
	    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1548 Exception encountered applying RM Policy.", p_event, p_context);
        }
    }

    /**
     * Collects the vital record properties present on an entry, in the order of VITAL_PROP_NAMES,
     * looking each up in the document class namespace of the entry's virtual server.
     */
    private static Property[] getAllVitalRecProps(FileSystemEntry p_entry, Context p_context)
	throws BridelinException
    {
        Vector l_vitalPropsV = new Vector();
        for(int i=0;i<VITAL_PROP_NAMES.length;i++)
        {
            PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(p_entry.getVirtualServer()), VITAL_PROP_NAMES[i], p_context);

	    // Names without a definition are skipped, and so are properties the entry lacks, so the
	    // result may be empty.
	    if(l_propDef!=null)
	    {
	   		Property l_prop = p_entry.getProperty(l_propDef, false, p_context);
			if(l_prop != null)
			{
			    l_vitalPropsV.add(l_prop);
			}
	    }
        }
        // The result is sized exactly to the properties found.
        Property[] l_vitalProps = new Property[l_vitalPropsV.size()];
        l_vitalPropsV.copyInto(l_vitalProps);
        return l_vitalProps;
     }

    /**
     * Copies one vital property value onto an entry, adding the property or overwriting it. The
     * branch is chosen by the property's name, and the value is copied only when the source
     * property has the expected type.
     */
    private static void setAddVitalProp(FileSystemEntry p_entry, Property p_prop, Context p_context)
    throws BridelinException
    {
       // The source's own definition is used, so the target gets the property in the same
       // namespace.
       PropertyDefinition l_pDef = p_prop.getPropertyDefinition();
       Property l_exitingProp = p_entry.getProperty(l_pDef, false, p_context);

       // Names outside the five vital record properties, and sources of an unexpected type, are
       // ignored without error.
       if( p_prop.getName().equals("XY_VITAL_RECORD_INDICATOR"))
       {
           if(p_prop instanceof BooleanProperty)
           {
               if(l_exitingProp == null)
               {
                    p_entry.addBooleanProperty(l_pDef, ((BooleanProperty)p_prop).getBooleanValue(), false, p_context);
               } else {
                    ((BooleanProperty)l_exitingProp).setBooleanValue(((BooleanProperty)p_prop).getBooleanValue(), false, p_context);
               }
           }
       }
       else if( p_prop.getName().equals("XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD"))
       {
          // The review cycle is copied as a long value.
          if(p_prop instanceof LongProperty)
          {
            if(l_exitingProp == null)
            {
                p_entry.addLongProperty(l_pDef, ((LongProperty)p_prop).getLongValue(), false, p_context);

            } else {
                ((LongProperty)l_exitingProp).setLongValue(((LongProperty)p_prop).getLongValue(), false, p_context);
            }
          }
       }
       else if( p_prop.getName().equals("XY_VITAL_RECORD_REVIEW_CONTACT"))
       {
          // Review contacts are filtered through the definition's validator against the target
          // entry before they are copied.
          if(p_prop instanceof ShortStringArrayProperty)
          {
            Vector l_vector = new Vector();
            String l_rcValues[] = ((ShortStringArrayProperty)p_prop).getStringValues();
            PropertyDefinitionValidator2 l_validator = l_pDef.getPropertyDefinitionValidator2();

            // If every contact is valid, the original array is written. Otherwise only the valid
            // ones are written, for example u1 and u3 when u2 fails among u1, u2 and u3.
            boolean l_allValid = true;
            for(int i = 0; i < l_rcValues.length; i++)
            {
              if (l_validator.isValueValid( l_rcValues[i], p_entry, p_context ) == true) //put into Vector
              {
                l_vector.add( l_rcValues[i] );
              }
              else //invalid values are left out
              {

                l_allValid = false;
              }
            }
            // An all-invalid list still writes an empty array instead of leaving the old value.
            String[] l_toSet = null;
            if (l_allValid)
            {
              l_toSet = l_rcValues;
            }
            else
            {
              l_toSet = new String[ l_vector.size() ];
              l_toSet = (String[]) l_vector.toArray(l_toSet);
            }
            if(l_exitingProp == null)
            {
              p_entry.addShortStringArrayProperty(l_pDef, l_toSet, false, p_context);
            } else {
              ((ShortStringArrayProperty)l_exitingProp).setStringValues(l_toSet, false, p_context);
            }
          }
       }
       else if( p_prop.getName().equals("XY_VITAL_RECORD_REVIEWED"))
       {
          // The reviewed timestamp is copied as it is, and writing it here does not itself
          // recalculate the next review date.
          if(p_prop instanceof TimestampProperty)
          {
            if(l_exitingProp == null)
            {
               p_entry.addTimestampProperty(l_pDef, ((TimestampProperty)p_prop).getTimestampValue(), false, p_context);

            } else {
               ((TimestampProperty)l_exitingProp).setTimestampValue(((TimestampProperty)p_prop).getTimestampValue(), false, p_context);
            }
          }
       }
       else if( p_prop.getName().equals("XY_VITAL_RECORD_UPDATED"))
       {
          // The updated timestamp is copied the same way.
          if(p_prop instanceof TimestampProperty)
          {
            if(l_exitingProp == null)
            {
               p_entry.addTimestampProperty(l_pDef, ((TimestampProperty)p_prop).getTimestampValue(), false, p_context);

            } else {
              ((TimestampProperty)l_exitingProp).setTimestampValue(((TimestampProperty)p_prop).getTimestampValue(), false, p_context);
            }
          }
       }
    }

    /**
     * Checks the values of an ability-constrained property against the allowed choices its
     * validator computes for the entry. Any value not in that set, or a null set, vetoes the
     * event.
     */
    private void verifyConstrainByAbilityValues(FileSystemEntryPropertyEvent p_event, Context p_context)
       throws BridelinException
    {
      if(isReleventEvent(p_context, p_event))
      {
        //get the property definition
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_event.getPropertyNamespace(),p_event.getPropertyName(),p_context);
        // Properties without a definition, or without an AbilityValuePropertyDefinitionValidator,
        // are not checked.
        if(l_propDef == null)
            return;

        //get the validator
        PropertyDefinitionValidator2 l_validator = l_propDef.getPropertyDefinitionValidator2();

        if(l_validator == null || !(l_validator instanceof AbilityValuePropertyDefinitionValidator))
           return;

        String[] l_abilityNames = null;
        // The values are read back from the entry, not from the event, so array properties are
        // checked in full.
        FileSystemEntry l_entry = FileSystem.findEntry(p_event.getVirtualServer(),p_event.getFileSystemEntryName(),false, p_context);
        if(l_entry != null)
        {
            Property l_prop = l_entry.getProperty(l_propDef,false,p_context);
            if(l_prop != null)
            {
                // Single string properties yield one value, array properties yield all their
                // values, and other property types are not checked.
                if(l_prop instanceof StringProperty || l_prop instanceof ShortStringProperty)
                {
                    l_abilityNames = new String[]{ l_prop.getValue() };
                }
                else if(l_prop instanceof StringArrayProperty)
                {
                    l_abilityNames = ((StringArrayProperty)l_prop).getStringValues();
                }
                else if(l_prop instanceof ShortStringArrayProperty)
                {
                    l_abilityNames = ((ShortStringArrayProperty)l_prop).getStringValues();
                }
            }
        }

        // An entry or property that cannot be found, or an empty array, means nothing needs
        // checking.
        if(l_abilityNames!=null && l_abilityNames.length>0)
        {
            // The validator computes the allowed choices for this entry and context.
            Object[] l_constrainedAbilityNames = ((AbilityValuePropertyDefinitionValidator)l_validator).getConstrainedValueChoices(l_entry,p_context);
            // A null set of choices vetoes any non-empty value.
            if(l_constrainedAbilityNames==null)
            {
                throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:2100",p_event,p_context);
            }

            // Membership uses equals on the choices, so the names must match exactly, including
            // case.
            List l_constrainedList = Arrays.asList(l_constrainedAbilityNames);

            for(int i=0;i<l_abilityNames.length;i++)
            {
                if(!l_constrainedList.contains(l_abilityNames[i]))
                {
                    throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:2105",p_event,p_context);
                }
            }
        }

      }//end if we were on a relevant event
   }

    private void setRecCategorySearchPropsOnCreate(FileSystemEntryCreatedEvent p_event, Context p_context)
    throws BridelinException
    {
        try
        {
             // The RM space check comes first, and irrelevant events are skipped.
             if(    !RecordsManagementUtil.isInRMSpace(p_event.getFileSystemEntryName(),p_event.getVirtualServer()) ||
                    !isReleventEvent(p_context,p_event) )
                return;

             // A record or record folder takes the name and description of its record category,
             // while a category takes its own.
             FileSystemEntry l_entry = getEntry(p_event,p_context);

             if(RecordsManagementUtil.isRecord(l_entry) || RecordsManagementUtil.isRecordFolder(l_entry))
             {
                FileSystemDirectory l_recCat = RecordsManagementUtil.getRecordCategory(l_entry,p_context);
                setRecCategorySearchProps(l_recCat,l_entry,p_context);
             }
             else if(RecordsManagementUtil.isRecordCategory(l_entry))
             {
                // A new record category gets its own name and description as search properties.
                setRecCategorySearchProps(((FileSystemDirectory)l_entry),l_entry,p_context);
             }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        }
	catch (BridelinException l_xe)
        {
            // Unexpected BridelinExceptions are wrapped as policy exceptions, so failures here also
            // veto the event.
            CustomLog.swallowExceptionWithoutLogging ("Historical reasons, should be once checked and corrected",l_xe);
            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1829 Exception encountered applying RM Policy.",p_event,p_context);
        }
    }

    private void setRecCategorySearchPropsOnMove( FileSystemEntryMovedEvent p_event, Context p_context )
    throws BridelinException
    {
         try
         {
              FileSystemEntryMovedEvent l_movedEvent = p_event;

              // The destination path decides whether the move is inside RM space.
              String l_toName = l_movedEvent.getToName();

              if( !RecordsManagementUtil.isInRMSpace(l_toName,p_event.getVirtualServer()) ||
                    !isReleventEvent(p_context,p_event) )
                    return;

              // A trailing slash is stripped so it does not affect the segment count below.
              l_toName = ServletUtil.stripTrailingSlash(l_toName);
              // The path segments are counted. For example, /RM/Series/Cat yields RM, Series and
              // Cat, which is 3.
              StringTokenizer l_tokeninzer = new StringTokenizer(l_toName, "/");
              int l_levesDeep = 0;
              while(l_tokeninzer.hasMoreElements())
              {
                l_tokeninzer.nextToken();
                l_levesDeep++;
              }
              // Depth alone decides this, so any directory moved to a three-segment path is
              // treated as a renamed record category.
              boolean l_isRecordCategoryRename = l_levesDeep == 3 ? true : false;

              //a record category rename is a move with only 3 levels to the path
              FileSystemEntry l_newMovedEntry = FileSystem.findEntry(p_event.getVirtualServer(), l_toName, false, p_context);
              if (    l_isRecordCategoryRename
                && l_newMovedEntry != null
                && l_newMovedEntry instanceof FileSystemDirectory )
              {
                    FileSystemDirectory l_recCat = ((FileSystemDirectory)l_newMovedEntry);

                    // The new category name is the last path segment.
                    String l_recCatName = FileSystemUtil.getBaseName( l_toName );

                    // The category's own search name is set first, then that of each entry its
                    // getDirectoryContents returns.
                    PropertyDefinition l_searchPropDef = getSearchRecCatNameDef(p_context);
                    Property l_recCatNameProp = l_recCat.getProperty(l_searchPropDef,false,p_context);

                    // Existing search names are overwritten, and missing ones are added as short
                    // strings.
                    if(l_recCatNameProp != null)
                        l_recCatNameProp.setPropertyValue(l_recCatName,false,p_context);
                    else
                        l_recCat.addShortStringProperty(l_searchPropDef,l_recCatName,false,p_context);

                    //the children of the record category need to have the new rec cat name set
                     FileSystemEntry[] l_children = l_recCat.getDirectoryContents(true,false);
                     for(int i=0;i<l_children.length;i++)
                     {
                        Property l_recCatNameOnChildProp = l_children[i].getProperty(l_searchPropDef,false,p_context);
                        if(l_recCatNameOnChildProp != null)
                            l_recCatNameOnChildProp.setPropertyValue(l_recCatName, false, p_context);
                        else
                            l_children[i].addShortStringProperty(l_searchPropDef,l_recCatName, false, p_context);
                     }
                }
          }
          catch (RecordsManagementPolicyException l_rmpe)
          {
              throw l_rmpe;
          } catch (BridelinException l_xe)
          {
                CustomLog.swallowExceptionWithoutLogging ("Historical reasons, should be once checked and corrected",l_xe);
                throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1879 Exception encountered applying RM Policy.",p_event,p_context);
          }
    }

    private void setRecCategorySearchPropsOnPropChange( FileSystemEntryPropertyEvent p_event, Context p_context)
    throws BridelinException
    {
        try
        {
                //if it is record category and it is XY_DESCRIPTION then copy it to its children
                if( !RecordsManagementUtil.isInRMSpace(p_event.getFileSystemEntryName(),p_event.getVirtualServer()) ||
                    !isReleventEvent(p_context,p_event) )
                        return;

                // Only record categories hand their description down to search properties.
                FileSystemEntry l_entry = getEntry(p_event,p_context);
                if( RecordsManagementUtil.isRecordCategory(l_entry) )
                {
                    FileSystemDirectory l_recCat = ((FileSystemDirectory)l_entry);

                    // The definition is looked up from the event, and only XY_DESCRIPTION in any
                    // namespace triggers the copy.
                    PropertyDefinition l_eventPropDef = getPropDef(p_event,p_context);
                    if( l_eventPropDef != null &&
                        l_eventPropDef.getPropertyName().equals("XY_DESCRIPTION") )
                    {
                        Property l_eventProp = l_recCat.getProperty(l_eventPropDef,false,p_context);

                        if( (l_eventProp != null) &&
                            (l_eventProp instanceof StringProperty) )
                        {
                            // The stored description must be a StringProperty, and its current
                            // value is what gets copied.
                            String l_propValString = ((StringProperty)l_eventProp).getValue();

                            //set it on the search description
                            PropertyDefinition l_searchPropDef = getSearchRecCatDescDef(p_context);

                            // The category's own search description is updated first, then each
                            // entry returned by getDirectoryContents.
                            Property l_searchPropRecCat = l_recCat.getProperty(l_searchPropDef,false,p_context);

                            // Adds and changes write the value, adding the property where it is
                            // missing.
                            if(p_event instanceof FileSystemEntryPropertyAddedEvent || p_event instanceof FileSystemEntryPropertyChangedEvent)
                            {
                                if(l_searchPropRecCat != null)
                                {
                                    l_searchPropRecCat.setPropertyValue(l_propValString,false,p_context);
                                }
                                else
                                {
                                    l_recCat.addShortStringProperty(l_searchPropDef,l_propValString,false,p_context);
                                }
                            }
                            else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
                            {
                                // A removal deletes the search description from the category if it
                                // is present.
                                if(l_searchPropRecCat != null)
            			    {
                    				l_recCat.deleteProperty(l_searchPropRecCat,false,p_context);
               			    }
                            }

                        // The children mirror the category, receiving the same value or the same
                        // deletion.
                        FileSystemEntry[] l_children = l_recCat.getDirectoryContents(true,false);
			    for(int i=0;i<l_children.length;i++)
			    {
	      			if(p_event instanceof FileSystemEntryPropertyAddedEvent || p_event instanceof FileSystemEntryPropertyChangedEvent)
		      		{
					Property l_searchPropOnChild = l_children[i].getProperty(l_searchPropDef,false,p_context);
				    	if(l_searchPropOnChild != null)
		    			{
		        			l_searchPropOnChild.setPropertyValue(l_propValString,false,p_context);
		            		}
		    			else
		    			{
                	   			l_children[i].addShortStringProperty(l_searchPropDef,l_propValString,false,p_context);
					}
	        	  	}
		    		else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
		    		{
                    //take the search description off the child
					Property l_searchPropOnChild = l_children[i].getProperty(l_searchPropDef,false,p_context);
					if(l_searchPropOnChild != null)
					{
						 l_children[i].deleteProperty(l_searchPropOnChild, false, p_context);
					}
				}
		      	 }
                    }
                }
            }
        }
        catch (RecordsManagementPolicyException l_rmpe)
        {
            throw l_rmpe;
        }
	catch (BridelinException l_xe)
        {
            CustomLog.swallowExceptionWithoutLogging ("Historical reasons, should be once checked and corrected",l_xe);
            throw new RecordsManagementPolicyException("RecordsManagement5015PolicyListener:1829 Exception encountered applying RM Policy.",p_event,p_context);
        }
    }


    /**
     * Copies a record category's base name, and its XY_DESCRIPTION when present, onto an entry's
     * search properties. Nothing happens when either argument is null.
     */
    private void setRecCategorySearchProps(FileSystemDirectory p_recCategory, FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
        if(p_recCategory != null && p_entry!=null)
        {
            // Only the last path segment is used, for example Cat from /RM/Series/Cat.
            String l_catName = FileSystemUtil.getBaseName(p_recCategory.getName());
            PropertyDefinition l_propDef = getSearchRecCatNameDef(p_context);

            Property l_prop = p_entry.getProperty(l_propDef,false,p_context);

            if(l_prop != null)
            {
                l_prop.setPropertyValue(l_catName,false,p_context);
            }
            else
            {
                p_entry.addShortStringProperty(l_propDef,l_catName,false,p_context);
            }

            // The description definition comes from the category's document class namespace.
            PropertyDefinition l_recCatDescDef = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(p_recCategory.getVirtualServer()), "XY_DESCRIPTION", p_context);
            Property l_catDesc = p_recCategory.getProperty(l_recCatDescDef,false,p_context);

            // A category without a description leaves any existing search description on the entry
            // as it is.
            if(l_catDesc != null)
            {
                String l_categoryDesc = ((StringProperty)l_catDesc).getValue();
                l_propDef = getSearchRecCatDescDef(p_context);
                l_prop = p_entry.getProperty(l_propDef,false,p_context);
                if(l_prop != null)
                {
                    l_prop.setPropertyValue(l_categoryDesc,false,p_context);
                }
                else
                {
                    p_entry.addShortStringProperty(l_propDef,l_categoryDesc,false,p_context);
                }
            }
        }
    }

    /**
     * Copies a disposition rule's name, description and phase data onto an entry's search
     * properties, so the entry can be found by those values.
     */
    private static void setDispRuleSearchProps(DispositionRule p_dispositionRule, FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
        // A null name leaves the existing search name untouched, because the property is written
        // only when the name is non-null.
        String l_dispName = p_dispositionRule.getName(p_context);
        PropertyDefinition l_propDef = getSearchDispRuleNameDef(p_context);

        Property l_prop = p_entry.getProperty(l_propDef,false,p_context);
        if(l_prop != null && l_dispName != null)
        {
            l_prop.setPropertyValue(l_dispName,false,p_context);
        }
        else if( l_dispName != null )
        {
            p_entry.addShortStringProperty(l_propDef,l_dispName,false,p_context);
        }

        // The description follows the same rule, so a null description neither clears nor adds a
        // value.
        String l_dispDesc = p_dispositionRule.getDescription(p_context);
        l_propDef = getSearchDispRuleDescDef(p_context);
        l_prop = p_entry.getProperty(l_propDef,false,p_context);

        if(l_prop != null && l_dispDesc != null)
        {
            l_prop.setPropertyValue(l_dispDesc,false,p_context);
        }
        else if( l_dispDesc != null )
        {
            p_entry.addShortStringProperty(l_propDef,l_dispDesc,false,p_context);
        }


        // A rule with no phases leaves both phase search properties untouched.
        RetentionPhase[] l_phases = p_dispositionRule.getRetentionPhases(p_context);

        if( l_phases != null &&
            l_phases.length > 0)
        {
            String[] l_phaseNamesToSet = null;
            String[] l_phaseDescriptionsToSet = null;

            ArrayList l_phaseNamesList = new ArrayList();
            ArrayList l_phaseDescsList = new ArrayList();

            for(int i=0;i<l_phases.length;i++)
            {
                RetentionPhase l_phase = l_phases[i];

                String l_phaseName = l_phase.getName(p_context);
                String l_phaseDescription = l_phase.getDescription(p_context);

                // A phase without a name is skipped entirely, so index i in the names list and the
                // descriptions list always refers to the same phase.
                if(l_phaseName != null)
                {

                    l_phaseNamesList.add(l_phaseName);

                    if(l_phaseDescription!=null)
                    {
                        l_phaseDescsList.add(l_phaseDescription);
                    }
                    else
                    {
                        // A missing description becomes an empty string to keep the two lists
                        // aligned. For example, phase P1 described as keep and phase P2 with no
                        // description give names P1 and P2 and descriptions keep and an empty
                        // string.
                        l_phaseDescsList.add("");
                    }
                }//end if we had a phase with a phase name
            }//end for i in phases

            l_phaseNamesToSet = (String[])l_phaseNamesList.toArray(new String[0]);
            l_phaseDescriptionsToSet = (String[])l_phaseDescsList.toArray(new String[0]);

            // If every phase lacked a name, the phase properties are not touched.
            if(l_phaseNamesToSet !=null && l_phaseNamesToSet.length > 0)
            {
                l_propDef = getSearchDispPhaseNamesDef(p_context);
                l_prop = p_entry.getProperty(l_propDef,false,p_context);

                if(l_prop != null)
                {
                    ((ShortStringArrayProperty)l_prop).setStringValues(l_phaseNamesToSet,false,p_context);
                }
                else
                {
                    p_entry.addShortStringArrayProperty(l_propDef,l_phaseNamesToSet,false,p_context);
                }

                // The description array is written only if at least one description is non-empty.
                boolean l_doesNonNullValueExist = false;
                if(l_phaseDescriptionsToSet != null)
                {
                    for(int i=0;i<l_phaseDescriptionsToSet.length;i++)
                    {
                        if(!"".equals(l_phaseDescriptionsToSet[i]))
                        {
                            l_doesNonNullValueExist = true;
                            break;
                        }
                    }
                }

                l_propDef =  getSearchDispPhaseDescriptionsDef(p_context);
                l_prop = p_entry.getProperty(l_propDef,false,p_context);

                // When all descriptions are empty, an existing description property is deleted
                // instead of being filled with blanks.
                if(l_prop != null)
                {
                    if(l_doesNonNullValueExist)
                        ((ShortStringArrayProperty)l_prop).setStringValues(l_phaseDescriptionsToSet,false,p_context);
                    else
                        p_entry.deleteProperty(l_prop,false,p_context);
                }
                else if(l_doesNonNullValueExist)
                {
                    p_entry.addShortStringArrayProperty(l_propDef,l_phaseDescriptionsToSet,false,p_context);
                }
            } //end if there were some phase names
        }
    }

    /**
     * Returns null for a null event or context. Otherwise it looks up the event's entry by name on
     * its virtual server.
     */
    private static FileSystemEntry getEntry(FileSystemEntryEvent p_event, Context p_context)
   	throws BridelinException
    {
        if(p_event != null && p_context != null)
        {
            return FileSystem.findEntry(p_event.getVirtualServer(), p_event.getFileSystemEntryName(), false, p_context);
        }
        return null;
    }

    /**
     * Returns null for a null event or context. Otherwise it resolves the definition from the
     * event's namespace and name.
     */
    private static PropertyDefinition getPropDef(FileSystemEntryPropertyEvent p_event, Context p_context)
    throws BridelinException
    {
       if(p_event != null && p_context != null)
       {
            return PropertyDefinitionManager.findPropertyDefinition(p_event.getPropertyNamespace(),p_event.getPropertyName(),p_context);
       }
       return null;
    }

    /**
     * Looks the definition up once and keeps it in a static field shared by every instance and
     * virtual server. A null result is not kept, so the lookup repeats until it succeeds.
     */
    private static PropertyDefinition getSearchRecCatNameDef(Context p_context)
    throws BridelinException
    {
        if(m_searchRecCatNameDef==null)
        {
            m_searchRecCatNameDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_SEARCH_REC_CATEGORY_NAME", p_context);
        }
        return m_searchRecCatNameDef;
    }
    /**
     * The same caching rule as getSearchRecCatNameDef applies, here for the record category
     * description.
     */
    private static PropertyDefinition getSearchRecCatDescDef(Context p_context)
    throws BridelinException
    {
        if(m_searchRecCatDescDef==null)
        {
            m_searchRecCatDescDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_SEARCH_REC_CATEGORY_DESC", p_context);
        }
        return m_searchRecCatDescDef;
    }

    /**
     * The same caching rule applies, here for the disposition rule name.
     */
    private static PropertyDefinition getSearchDispRuleNameDef(Context p_context)
    throws BridelinException
    {
        if(m_searchDispRuleNameDef==null)
        {
            m_searchDispRuleNameDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_SEARCH_DISP_RULE_NAME", p_context);
        }
        return m_searchDispRuleNameDef;
    }

    /**
     * The same caching rule applies, here for the disposition rule description.
     */
    private static PropertyDefinition getSearchDispRuleDescDef(Context p_context)
    throws BridelinException
    {
        if(m_searchDispRuleDescDef==null)
        {
            m_searchDispRuleDescDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_SEARCH_DISP_RULE_DESC", p_context);
        }
        return m_searchDispRuleDescDef;
    }

    /**
     * The same caching rule applies, here for the phase names array.
     */
    private static PropertyDefinition getSearchDispPhaseNamesDef(Context p_context)
    throws BridelinException
    {
        if(m_searchDispPhaseNamesDef==null)
        {
            m_searchDispPhaseNamesDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_SEARCH_DISP_RULE_PHASE_NAMES", p_context);
        }
        return m_searchDispPhaseNamesDef;
    }

    /**
     * The same caching rule applies, here for the phase descriptions array.
     */
    private static PropertyDefinition getSearchDispPhaseDescriptionsDef(Context p_context)
    throws BridelinException
    {
        if(m_searchDispPhaseDescriptionsDef==null)
        {
            m_searchDispPhaseDescriptionsDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "XY_SEARCH_DISP_RULE_PHASE_DESCRIPTIONS", p_context);
        }
        return m_searchDispPhaseDescriptionsDef;
    }

    /**
     * Lets applyPolicyForEvent ask the same questions of a live entry and of a deleted one. The
     * subclass answers from a snapshot, because a deleted entry can no longer be looked up.
     */
    private class FileSystemEntryInfo
    {
        private final FileSystemEntry m_entry;
        private final Context m_context;
        /**
         * The live entry and the context are kept so the record type checks can query
         * RecordsManager5015 later.
         */
        public FileSystemEntryInfo(FileSystemEntry p_entry, Context p_context)
        {
            m_entry = p_entry;
            m_context = p_context;
        }

        public boolean isFile()
        {
            return (m_entry instanceof FileSystemFile);
        }

        public boolean isDirectory()
        {
            return (m_entry instanceof FileSystemDirectory);
        }

        /**
         * Non-file entries report true here. applyPolicyForEvent asks this only after isFile has
         * returned true.
         */
        public boolean isRecord()
        throws BridelinException
        {
            if(isFile())
                return RecordsManager5015.isRecord((FileSystemFile)m_entry, m_context);

            // Reached only for entries that are not files.
            return true;
        }

        public boolean isRecordFolder()
        throws BridelinException
        {
            if(isDirectory())
                return RecordsManager5015.isRecordFolder((FileSystemDirectory)m_entry, m_context);
            return false;
        }

        public boolean isRecordCategory()
        throws BridelinException
        {
            if(isDirectory())
                return RecordsManager5015.isRecordCategory((FileSystemDirectory)m_entry, m_context);
            return false;
        }

        public FileSystemEntry getEntry()
        throws BridelinException
        {
            return m_entry;
        }

        public VirtualServer getVirtualServer()
        {
            return m_entry.getVirtualServer();
        }

        /**
         * Only directories can have a trashcan, and an empty or null path counts as none.
         */
        public boolean hasTrashCanPath()
        {
            if(isDirectory())
            {
                String l_trashCanPath = ((FileSystemDirectory)m_entry).getTrashcanPath();
                if ( l_trashCanPath == null ||
                     l_trashCanPath.equals("") )
                {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Answers from flags captured when it is built, because the deleted entry can no longer be
     * found.
     */
    private class DeletedFileSystemEntryInfo extends FileSystemEntryInfo
    {
        private boolean m_isDirectory;
        private boolean m_isFile;
        private boolean m_isRecord;
        private boolean m_isRecordFolder;
        private boolean m_isRecordCategory;
        private boolean m_hasTrashcan;
        private FileSystemEntryDeletedEventImpl m_entry;

        /**
         * The parent gets a null entry, and every method that would use it is overridden here.
         */
        public DeletedFileSystemEntryInfo(FileSystemEntryDeletedEventImpl p_entry, Context p_context)
        {
            super(null,p_context);
            // The flags come from RecordsManagementDeleteEventInfo built from the context, not
            // from the event. The event is kept only to supply the virtual server.
            RecordsManagementDeleteEventInfo l_info = new RecordsManagementDeleteEventInfo(p_context);
            m_isFile = l_info.isFile();
            m_isDirectory = l_info.isDirectory();
            m_isRecord = l_info.isRecord();
            m_isRecordFolder = l_info.isRecordFolder();
            m_isRecordCategory = l_info.isRecordCategory();
            m_hasTrashcan = l_info.hasTrashcan();
            m_entry = p_entry;
        }

        public boolean isFile()
        {
            return m_isFile;
        }

        public boolean isDirectory()
        {
            return m_isDirectory;
        }

        public boolean isRecord()
        throws BridelinException
        {
            return m_isRecord;
        }

        public boolean isRecordFolder()
        throws BridelinException
        {
            return m_isRecordFolder;
        }

        public boolean isRecordCategory()
        throws BridelinException
        {
            return m_isRecordCategory;
        }

        /**
         * There is no live entry to return, so code paths that handle deletions must not call
         * getEntry.
         */
        public FileSystemEntry getEntry()
        throws BridelinException
        {
            throw new InternalException("RM5015PolicyListener:2614 -- Can't call getEntry on this object");
        }

        public VirtualServer getVirtualServer()
        {
            return m_entry.getVirtualServer();
        }

        public boolean hasTrashCanPath()
        {
            return m_hasTrashcan;
        }
    }

    /**
     * These six fields are filled lazily by the getSearch getters and shared across every instance
     * of this listener.
     */
    private static PropertyDefinition m_searchRecCatNameDef = null;
    private static PropertyDefinition m_searchRecCatDescDef = null;
    private static PropertyDefinition m_searchDispRuleNameDef = null;
    private static PropertyDefinition m_searchDispRuleDescDef = null;
    private static PropertyDefinition m_searchDispPhaseNamesDef = null;
    private static PropertyDefinition m_searchDispPhaseDescriptionsDef = null;

    /**
     * Names of the vital record properties that records inherit from their container.
     */
    private static String[] VITAL_PROP_NAMES = {
                                                "XY_VITAL_RECORD_INDICATOR","XY_VITAL_RECORD_REVIEW_AND_UPDATE_CYCLE_PERIOD",
                                                "XY_VITAL_RECORD_REVIEW_CONTACT","XY_VITAL_RECORD_REVIEWED",
                                                "XY_VITAL_RECORD_UPDATED"
                                               };

    /**
     * Used as the From address for superseded notices when no notification sender is configured.
     */
    private static final String DEFAULT_RETURN_ADDRESS = "admin-has-not-configured-Bridelin-return-address@localhost";
}
