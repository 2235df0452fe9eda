package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.FrozenState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.NotFrozenState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionManagerUtil;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleInternal;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionScheduleImpl;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionScheduleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseInternal;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.storageServer.recordsManagement.disposition.StateInternal;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.ProcessDefinitionQueryCriteria;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.engine.Operand;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DispositionManager  {

    static {
        // Registers this class's version string with the shared cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/DispositionManager.java#53 $");
    }
    
    /**
     * Operand labels that workflow processes and callers share with this class; changing a value
     * breaks any process definition that already uses the old label.
     */
    public final static String FILE_SYSTEM_ENTRY_ID_OPERAND="FILE_SYSTEM_ENTRY";
    public final static String TASK_NAME_OPERAND="TASK";
    public static final String TASK_ROLE="TASK_ROLE";

    /**
     * Names of the date and status values kept for each entry through its disposition life.
     */
    protected static final String CUTOFF_DATE_OCCURRED="CUTOFF_DATE_OCCURRED";
    protected static final String CUTOFF_DATE_EXPECTED="CUTOFF_DATE_EXPECTED";
    protected static final String DESTROY_DATE_OCCURRED="DESTROY_DATE_OCCURRED";
    protected static final String DESTROY_DATE_EXPECTED="DESTROY_DATE_EXPECTED";
    protected static final String TRANSFER_DATE_OCCURRED="TRANSFER_DATE_OCCURRED";
    protected static final String TRANSFER_DATE_EXPECTED="TRANSFER_DATE_EXPECTED";
    protected static final String ACCEDE_DATE_OCCURRED="ACCEDE_DATE_OCCURRED";
    protected static final String ACCEDE_DATE_EXPECTED="ACCEDE_DATE_OCCURRED";
    protected static final String USER_TASK_AWAITING_ACTION="USER_TASK_AWAITING_ACTION";
    protected static final String VITAL_DOCUMENT_LAST_REVIEW_DATE="VITAL_DOCUMENT_LAST_REVIEW_DATE";
    protected static final String VITAL_DOCUMENT_NEXT_REVIEW_DATE="VITAL_DOCUMENT_NEXT_REVIEW_DATE";

    /**
     * Names for the comment and date values written on each freeze and unfreeze.
     */
    protected static final String FREEZE_COMMENTS="FREEZE_COMMENTS";
    protected static final String UNFREEZE_COMMENTS="UNFREEZE_COMMENTS";
    protected static final String FREEZE_DATES="FREEZE_DATES";
    protected static final String UNFREEZE_DATES="UNFREEZE_DATES";

    /**
     * Names for the frozen flag and the state value kept on an entry.
     */
    protected static final String FROZEN_FLAG="FROZEN_FLAG";
    protected static final String STATE="STATE";

    /**
     * Gets the states for a FileSystemEntry
     **/    
    public static State[] getStates(FileSystemEntry p_entry, Context p_context) 
        throws BridelinException {
        // Wraps InternalException in a StorageServerException so that callers only deal with
        // BridelinException types.
        try {

            return StateInternal.generateStates(p_entry,p_context);
        }
        catch(InternalException l_ie) {
            throw new StorageServerException("DispositionManager:103",l_ie,p_context);
        }
    }

    /**
     * Freezes a FileSystemEntry, causing it to be in the FrozenState.  If the 
     * entry is already frozen, an AlreadyFrozenException is thrown.
     **/    
    public static void freeze(FileSystemEntry p_entry, String p_comment, Context p_context) 
        throws BridelinException {
        // The entry counts as frozen if any of its states is a FrozenState, so every state is
        // checked rather than only the first.
        State[] l_states=getStates(p_entry, p_context);
        FrozenState l_frozenState=null;
        for(int i=0;i<l_states.length;i++) {
            if(l_states[i] instanceof FrozenState) {
                l_frozenState=(FrozenState)l_states[i];
            }
        }
        if(l_frozenState!=null) {
            throw new AlreadyFrozenException(p_context);
        }
        // The comment and the GMT date are recorded before the state changes, so an entry never
        // shows as frozen without a matching freeze record.
        DispositionScheduleUtil.addFreezeComment(p_entry,p_comment,p_context);
        DispositionScheduleUtil.addFreezeDate(p_entry,ServletUtil.getGMT(),p_context);
        StateInternal.setFrozen(p_entry,p_context);
    }

    /**
     * Unfreezes a FileSystemEntry. If the entry is not frozen, a NotFrozenException is thrown.
     **/    
    public static void unfreeze(FileSystemEntry p_entry, String p_comment, Context p_context) 
        throws BridelinException {
        // Finding a NotFrozenState anywhere in the state list makes the unfreeze call fail.
        State[] l_states=getStates(p_entry, p_context);
        NotFrozenState l_notFrozenState=null;
        for(int i=0;i<l_states.length;i++) {
            if(l_states[i] instanceof NotFrozenState) {
                l_notFrozenState=(NotFrozenState)l_states[i];
            }
        }
        if(l_notFrozenState!=null) {
            throw new NotFrozenException(p_context);
        }
        // The comment and date are recorded first, then the state is cleared, mirroring the order
        // used in freeze.
        DispositionScheduleUtil.addUnfreezeComment(p_entry,p_comment,p_context);
        DispositionScheduleUtil.addUnfreezeDate(p_entry,ServletUtil.getGMT(),p_context);
        StateInternal.setNotFrozen(p_entry,p_context);
        // After the state changes, the entry's schedule process, if any, is passed to cascadeChanges with
        // itself as both arguments and false as the flag, so that the workflow reflects the
        // unfrozen entry.
        DispositionSchedule l_schedule=getDispositionSchedule(p_entry,p_context);
        if(l_schedule!=null) {
            com.bridelin.workflow.api.engine.Process l_process=((DispositionScheduleImpl)l_schedule).getProcess(p_context);
            DispositionScheduleUtil.cascadeChanges(l_process,l_process,false,p_context);
        }
    }

    /**
     * Gets a list of all of the DispositionRules defined in the system
     * for the given VirtualServer.
     */    
    public static DispositionRule[] getAllDispositionRules(VirtualServer p_vServer,
                                                           Context p_context)
        throws BridelinException {
        try {
            // Disposition rules are stored as process definitions whose TYPE operand is
            // DISPOSITION_RULE.
            ProcessDefinitionQueryCriteria l_criteria=new ProcessDefinitionQueryCriteria();
            l_criteria.setOperandLabel("TYPE");
            l_criteria.setOperandValue("DISPOSITION_RULE");
            ProcessDefinition[] l_processes=ProcessManager.findProcessDefinitions(l_criteria, p_context);

            // A set is used because a rule can appear both in the stored definitions and in the
            // transactional data map; duplicates are dropped by the rules' equals and hashCode.
            // The order of the result is therefore not defined.
            HashSet l_ruleSet=new HashSet();
            for(int i=0;i<l_processes.length;i++) {
                // attemptToCreate can return null, and such definitions are skipped. Rules from
                // other virtual servers are left out as well.
                DispositionRule l_rule=DispositionRuleInternal.attemptToCreate(l_processes[i]);
                if(l_rule!=null && l_rule.getVirtualServer(p_context).equals(p_vServer) ) {
                    l_ruleSet.add(l_rule);
                }
            }

            //also include the process definitions held in the transactional data map
            ProcessDefinition[] l_moreProcesses=DispositionRuleUtil.getAllProcessDefinitionsFromTransactionalDataMap(p_context);
            for(int i=0;i<l_moreProcesses.length;i++) {
                DispositionRule l_rule=DispositionRuleInternal.attemptToCreate(l_moreProcesses[i]);
                if(l_rule!=null && l_rule.getVirtualServer(p_context).equals(p_vServer) ) {
                    l_ruleSet.add(l_rule);
                }
            }
            // An empty array is returned when nothing matches, never null.
            return (DispositionRule[])l_ruleSet.toArray(new DispositionRule[0]);
        }
        catch(WorkflowException l_we) {
            throw new StorageServerException("DispositionManager:121",l_we,p_context);
        }
        
        
    }
    
    /*** DISPOSITION RULE WORKFLOW METHODS ***/
    /**
     * Returns a list of all of the RetentionPhases defined in the system for the
     * given VirtualServer.
     */    
    public static RetentionPhase[] getAllRetentionPhases(VirtualServer p_vServer, 
                                                         Context p_context)
        throws BridelinException {
        try {
            // Retention phases are process definitions whose TYPE operand is RETENTION_PHASE. The
            // lookup follows the same two-source, duplicate-free pattern as
            // getAllDispositionRules.
            ProcessDefinitionQueryCriteria l_criteria=new ProcessDefinitionQueryCriteria();
            l_criteria.setOperandLabel("TYPE");
            l_criteria.setOperandValue("RETENTION_PHASE");
            ProcessDefinition[] l_processes=ProcessManager.findProcessDefinitions(l_criteria, p_context);

            HashSet l_phaseSet=new HashSet();
            for(int i=0;i<l_processes.length;i++) {
                RetentionPhase l_phase=RetentionPhaseInternal.attemptToCreate(l_processes[i]);
                if(l_phase!=null && l_phase.getVirtualServer(p_context).equals(p_vServer) ) {
                    l_phaseSet.add(l_phase);
                }
            }

            //also include the process definitions held in the transactional data map
            ProcessDefinition[] l_moreProcesses=DispositionRuleUtil.getAllProcessDefinitionsFromTransactionalDataMap(p_context);
            for(int i=0;i<l_moreProcesses.length;i++) {
                RetentionPhase l_phase=RetentionPhaseInternal.attemptToCreate(l_moreProcesses[i]);
                if(l_phase!=null && l_phase.getVirtualServer(p_context).equals(p_vServer) ) {
                    l_phaseSet.add(l_phase);
                }
            }
            return (RetentionPhase[])l_phaseSet.toArray(new RetentionPhase[0]);
        }
        catch(WorkflowException l_we) {
            throw new StorageServerException("DispositionManager:84",l_we,p_context);
        }
    }
        
    /** 
     * Returns the DispositionRule for a given FileSystemDirectory.
     * If there is no DispositionRule, null is returned.
     */    
    public static DispositionRule getDispositionRule(FileSystemDirectory p_directory,
                                                     Context p_context)
        throws BridelinException {
        // A missing property, a null value and an empty value all give a null result. Only a
        // non-empty value causes a lookup by ID.
        DispositionRule l_return=null;
        Property l_prop=DispositionManagerUtil.getDispositionRuleProp(p_directory, p_context);
        if(l_prop!=null) {
            String l_value=l_prop.getValue();
            if(l_value!=null && !l_value.equals("") ) {
                l_return=findDispositionRuleByID(l_value, p_context);
            }
        }
        return l_return;
    }

  
    /**
     * Returns the RetentionPhase with the given name and vs, null if
     * the retention phase doesn't exist.
     */
        public static RetentionPhase findRetentionPhase(String p_name, VirtualServer p_vServer,Context p_context)
        throws BridelinException {
        // The name lookup is limited to the given virtual server and type, so equal names on other
        // servers or of the other type do not match.
        ProcessDefinition l_process=DispositionRuleUtil.findProcessDefinitionByNameAndType(p_name,"RETENTION_PHASE",p_vServer,"FIND_PROCESS",p_context);
        if(l_process!=null) {
            return RetentionPhaseInternal.attemptToCreate(l_process);
        }
        return null;
    }

        /**
     * Returns the DispositionRule with the given name and vs, null if
     * the disposition rule doesn't exist.
     */

        public static DispositionRule findDispositionRule(String p_name, VirtualServer p_vServer,Context p_context)
        throws BridelinException {
        ProcessDefinition l_process=DispositionRuleUtil.findProcessDefinitionByNameAndType(p_name,"DISPOSITION_RULE",p_vServer,"FIND_PROCESS",p_context);
        if(l_process!=null) {
            return DispositionRuleInternal.attemptToCreate(l_process);
        }
        return null;
    }

    /**
     * Sets the DispositionRule on a given FileSystemDirectory
     */    
    public static void setDispositionRule(DispositionRule p_rule, FileSystemDirectory p_directory,
                                          Context p_context) 
        throws BridelinException {
        // The directory property stores the rule's ID, not its name; getDispositionRule later
        // resolves the ID back to a rule.
        String l_id=p_rule.getID();
        DispositionManagerUtil.setDispositionRulePropValue(p_directory, l_id, p_context);
        // The event is raised only after the property has been written.
        DispositionRuleAssignedEvent l_event=new DispositionRuleAssignedEvent(p_directory.getName(),p_directory.getVirtualServer());
        l_event.raiseEvent(p_context);
    }

    /**
     * Get the DispostionSchedule for a FileSystemEntry.  
     * If there is no Schedule defined, null is returned.
     */
    public static DispositionSchedule getDispositionSchedule(FileSystemEntry p_entry, Context p_context) 
        throws BridelinException {
        Property l_prop=DispositionManagerUtil.getDispositionScheduleProp(p_entry, p_context);
        // An entry with no schedule property has no schedule, and null is returned.
        if(l_prop==null) {
            return null;
        }
        String l_scheduleID=l_prop.getValue();
        return DispositionScheduleImpl.findByID(l_scheduleID,p_context);
    }

    /**
     * Creates a disposition schedule for the given FileSystemEntry, using the specified DispositionRule.
     */
    public static DispositionSchedule createDispositionSchedule(DispositionRule p_rule, 
                                                               FileSystemEntry p_fileSystemEntry,
                                                               Context p_context) 
        throws BridelinException {
        //start a process of the given DispositionRule.
        //Gave the newly created disposition schedule a unique ID
        //Associated the disposition schedule ID with the FileSystemEntry (by writing an entry in the FileSystemPropertyMap)
        return internalCreateDispositionSchedule(p_rule,p_fileSystemEntry,false,p_context);
    }


    /**
     * Creates a new DispositionRule with the given name and description on the given VirtualServer.
     * If a disposition rule with that name already exists, an InvalidDispositionActionException is thrown.
     */    
    public static DispositionRule createDispositionRule(String p_name, String p_description, VirtualServer p_vServer, Context p_context) 
        throws BridelinException {

        // Names must be unique per virtual server. The check covers only disposition rules, so a
        // retention phase may share the name.
        DispositionRule l_dr=findDispositionRule(p_name,p_vServer,p_context);
        if( l_dr!=null) {
            throw new InvalidDispositionActionException("DispositionManager:239 - There is already a disposition rule named "+p_name,p_context);
        }

        DispositionRule l_rule=new DispositionRuleInternal(p_name,p_description,p_vServer,p_context);

        // The new rule's ID is recorded in the transactional data map with a created marker.
        DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(),p_name,p_vServer,"DISPOSITION_RULE_CREATED",p_context);
        
        //raise the event
        DispositionRuleCreatedEvent l_event=new DispositionRuleCreatedEvent(p_name,p_vServer);
        // The event is raised after the rule has been recorded in the transactional data map.
        l_event.raiseEvent(p_context);
        
        return l_rule;
    }

    /**
     * Creates a new RetentionPhase with the given name and description on the given VirtualServer.
     * If a retention phase with that name already exists, an InvalidDispositionActionException is thrown.
     */    
    public static RetentionPhase createRetentionPhase(String p_name, String p_description, VirtualServer p_vServer, Context p_context) 
        throws BridelinException {

        // Names must be unique per virtual server among retention phases.
        RetentionPhase l_phase=findRetentionPhase(p_name, p_vServer, p_context);
        
        if(l_phase!=null) {
            throw new InvalidDispositionActionException("DispositionManager:254 - There is already a retention phase named "+p_name,p_context);
        }

        l_phase=new RetentionPhaseInternal(p_name, p_description, p_vServer, p_context);
        
        // The new phase is recorded in the transactional data map before the created event is
        // raised.
        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(l_phase.getID(),p_name,p_vServer,"RETENTION_PHASE_CREATED",p_context);

        //raise the event
        RetentionPhaseCreatedEvent l_event=new RetentionPhaseCreatedEvent(p_name,p_vServer);
        l_event.raiseEvent(p_context);

        return l_phase;

        
    }

    /**
     * Deletes a RetentionPhase. This method will throw an InvalidDispositionActionException
     * if the RetentionPhase is in use by a DispositionRule.
     **/
    public static void deleteRetentionPhase(RetentionPhase p_phase,Context p_context) throws BridelinException {
        try {
            // A phase cannot be deleted while any rule on its own virtual server still lists it;
            // the first such rule found ends the deletion with an exception.
            DispositionRule[] l_rules=getAllDispositionRules(p_phase.getVirtualServer(p_context),p_context);
            for(int i=0;i<l_rules.length;i++) {
                RetentionPhase[] l_phases=l_rules[i].getRetentionPhases(p_context);
                for(int j=0;j<l_phases.length;j++) {
                    if(l_phases[j].equals(p_phase)) {
                        throw new InvalidDispositionActionException("DispositionManager:283 - RetentionPhase is in use by a DispositionRule, it cannot be deleted.",p_context);
                    }
                }
            }
            ProcessDefinition l_process=DispositionRuleUtil.findProcessDefinitionByID(p_phase.getID(),"FIND_PROCESS",p_context);
            //remove the process from the transactional data map
            DispositionRuleUtil.removeProcessDefinitionFromTransactionalDataMap(p_phase.getID(),p_context);
            l_process.delete();
        }
        catch(WorkflowException l_we) {
            throw new StorageServerException("DispositionManager:230",l_we,p_context);
        }
    }
    
    /**
     * Deletes a DispositionRule.
     */
    public static void deleteDispositionRule(DispositionRule p_rule, Context p_context) throws BridelinException {
        try {
            // No check is made here for directories or schedules that still use the rule.
            ProcessDefinition l_process=DispositionRuleUtil.findProcessDefinitionByID(p_rule.getID(),"FIND_PROCESS",p_context);
            //remove the process from the transactional data map
            DispositionRuleUtil.removeProcessDefinitionFromTransactionalDataMap(p_rule.getID(),p_context);
            l_process.delete();
        }
        catch(WorkflowException l_we) {
            // Each failure source is wrapped with its own message code, so the cause can be told
            // apart.
            throw new StorageServerException("DispositionManager:333",l_we,p_context);
        }
        catch(InternalException l_ie) {
            throw new StorageServerException("DispositionManager:569",l_ie,p_context);
        }
        
    }

    /*** DISPOSITION SCHEDULE WORKFLOW METHODS ***/

    /**
     * Returns the DispositionRule that initiated the DispositionSchedule
     */    
    public static DispositionRule getDispositionRuleFromDispositionSchedule(DispositionSchedule p_schedule, Context p_context) 
        throws BridelinException {
        //get the process instance of p_schedule
        com.bridelin.workflow.api.engine.Process l_process=((DispositionScheduleImpl)p_schedule).getProcess(p_context);

        //get the process label
        String l_dispositionRuleID=l_process.getLabel();

        //look up and return the disposition rule
        return findDispositionRuleByID(l_dispositionRuleID, p_context);
    }    

    /* Searching methods */

    /**
     * Searches for a list of RetentionPhases
     *
     * @param p_nameSubstring name criterion
     * @param p_descriptionSubstring description criterion
     */
    public static RetentionPhase[] searchForRetentionPhases(String p_nameSubstring,                                                             
                                                            String p_descriptionSubstring,
                                                            VirtualServer p_virtualServer,
                                                            com.bridelin.security.api.Context p_context)
        throws BridelinException {

        // A null substring turns that filter off. An empty string matches every phase, because
        // indexOf("") is 0. Matching is case sensitive.
        RetentionPhase[] l_phases=getAllRetentionPhases(p_virtualServer, p_context);
        ArrayList l_matchingPhases=new ArrayList();
        for(int i=0;i<l_phases.length;i++) {
            if( (p_nameSubstring==null ? true : (l_phases[i].getName(p_context).indexOf(p_nameSubstring)!=-1) ) &&
                (p_descriptionSubstring==null ? true : l_phases[i].getDescription(p_context).indexOf(p_descriptionSubstring)!=-1)) {
                l_matchingPhases.add(l_phases[i]);
            }
        }
        return (RetentionPhase[])l_matchingPhases.toArray(new RetentionPhase[0]);     
    }

    /**
     * Searches for a list of DispositionRules
     *
     * @param p_nameSubstring name criterion
     * @param p_descriptionSubstring description criterion
     * @param p_containedPhase RetentionPhase that must be contained by the DispositionRule 
     */
    public static DispositionRule[] searchForDispositionRules(String p_nameSubstring,
                                                              String p_descriptionSubstring,
                                                              VirtualServer p_virtualServer,
                                                              RetentionPhase p_containedPhase,
                                                              com.bridelin.security.api.Context p_context) 
        throws BridelinException {
        // Name and description filters work as in searchForRetentionPhases. When a contained phase
        // is given, only rules listing it are kept, compared by equals and hashCode.
        DispositionRule[] l_rules=getAllDispositionRules(p_virtualServer, p_context);
        ArrayList l_matchingRules=new ArrayList();
        for(int i=0;i<l_rules.length;i++) {
            if( (p_nameSubstring==null ? true : (l_rules[i].getName(p_context).indexOf(p_nameSubstring)!=-1) ) &&
                (p_descriptionSubstring==null ? true : l_rules[i].getDescription(p_context).indexOf(p_descriptionSubstring)!=-1)) {
                if(p_containedPhase!=null) {
                    RetentionPhase[] l_phases=l_rules[i].getRetentionPhases(p_context);
                    // The phases are copied into a set so that the check uses hashing.
                    HashSet l_phaseSet=new HashSet();
                    l_phaseSet.addAll(Arrays.asList(l_phases));
                    if(!l_phaseSet.contains(p_containedPhase)) {
                        continue;
                    }
                }
                l_matchingRules.add(l_rules[i]);
            }
        }
        return (DispositionRule[])l_matchingRules.toArray(new DispositionRule[0]);
    }

    /**
     * Reverses the cutoff of a file by replacing its DispositionSchedule with a new one
     * created from the parent directory's DispositionRule. If the parent directory has no
     * DispositionRule, an InvalidDispositionActionException is thrown.
     * 
     * @param p_clearStates boolean value, if true, all states of the entry will be cleared.
     */
    public static void reverseCutoff(FileSystemEntry p_entry,boolean p_clearStates,Context p_context) throws BridelinException {
        // The rule comes from the parent directory, found through the parent of the entry's full
        // name.
        FileSystemDirectory l_directory=(FileSystemDirectory)FileSystem.findEntry(p_entry.getVirtualServer(),
                                                                                 FileSystemUtil.getParentFullName(p_entry.getName()),false,p_context);
        DispositionRule l_rule=DispositionManager.getDispositionRule(l_directory,p_context);
        // The rule is checked before the old schedule is destroyed, so an entry whose parent has
        // no rule keeps its current schedule.
        if(l_rule==null) {
            throw new InvalidDispositionActionException("DispositionManager:647 - The parent directory for '"+p_entry.getName()+"' has no DispositionRule applied.",p_context);
        }
        DispositionScheduleImpl l_schedule=(DispositionScheduleImpl)getDispositionSchedule(p_entry,p_context);
        // An entry without a schedule skips the destroy step and just gets a new schedule.
        if(l_schedule!=null) {
            l_schedule.destroy(p_context);
        }
        internalCreateDispositionSchedule(l_rule,p_entry,p_clearStates,p_context);
    }

    /**
     * Marks an entry as destroyed and sets the destruction occurred date.
     **/
    public static void markEntryDestroyed(FileSystemEntry p_entry,Timestamp p_destructionDate,Context p_context)
        throws BridelinException {
        // The state is set before the occurred date is stored. The same order is used in the other
        // mark methods.
        StateInternal.setDestroyed(p_entry,p_context);
        DispositionScheduleUtil.setDestoyedDateOccurred(p_entry,p_destructionDate,p_context);
    }

    /**
     * Marks an entry as having been transferred and sets the transfer occurred date.
     **/
    public static void markEntryTransferred(FileSystemEntry p_entry,Timestamp p_transferredDate,Context p_context)
        throws BridelinException {
        StateInternal.setTransferred(p_entry,p_context);
        DispositionScheduleUtil.setTransferDateOccurred(p_entry,p_transferredDate,p_context);
    }
    
    /**
     * Changes a transferred entry back to untransferred status.  
     **/
    public static void markEntryUnTransferred(FileSystemEntry p_entry,Timestamp p_untransferDate,Context p_context)
        throws BridelinException {
        StateInternal.setUntransferred(p_entry,p_context);
        DispositionScheduleUtil.setUnTransferDateOccurred(p_entry,p_untransferDate,p_context);
    }

    /**
     * Marks an entry as acceded and sets the accede occurred date.
     **/
    public static void markEntryAcceded(FileSystemEntry p_entry,Timestamp p_accededDate,Context p_context)
        throws BridelinException {
        StateInternal.setAcceded(p_entry,p_context);
        DispositionScheduleUtil.setAccedeDateOccurred(p_entry,p_accededDate,p_context);
    }

    /*****************/
    /* PRIVATE UTILS */
    /*****************/
    /** 
     * This method finds a disposition rule by its ID. The way in which the id is used can 
     * be controlled by manipulating the logic used in DispositionRuleUtil.findProcessDefinitionByID().
     * 
     * @param p_id ID of the disposition rule definition
     * @return the DispositionRule for the ID passed in
     * @throws StorageServerException
     */
    protected static DispositionRule findDispositionRuleByID(String p_id, Context p_context) throws StorageServerException {
        DispositionRule l_return=null;
        try {
            ProcessDefinition l_process=DispositionRuleUtil.findProcessDefinitionByID(p_id,"FIND_PROCESS",p_context);
            if(l_process!=null) {
                l_return=DispositionRuleInternal.attemptToCreate(l_process);
            }
        }
        catch(InternalException l_ie) {
            throw new StorageServerException("DispositionManager:351",l_ie,p_context);
        }
        return l_return;
    }

        protected static RetentionPhase findRetentionPhaseByID(String p_id, Context p_context)
        throws BridelinException {
        ProcessDefinition l_process=DispositionRuleUtil.findProcessDefinitionByID(p_id,"FIND_PROCESS",p_context);
        if(l_process!=null) {
            return RetentionPhaseInternal.attemptToCreate(l_process);
        }
        return null;
    }
    

    private static DispositionSchedule internalCreateDispositionSchedule(DispositionRule p_rule, 
                                                                        FileSystemEntry p_fileSystemEntry,
                                                                        boolean p_clearStates,
                                                                        Context p_context) 
        throws BridelinException {
        // Builds a new process instance from the rule's definition to act as the schedule.
        ProcessDefinition l_processDefinition=DispositionRuleUtil.findProcessDefinitionByID(p_rule.getID(),"FIND_PROCESS",p_context);
        com.bridelin.workflow.api.engine.Process l_process=l_processDefinition.getInstance();
        // The new schedule ID, the TYPE value and the entry ID must be set on the operands before
        // start(), so the running process can identify its schedule and entry.
        String l_id=DispositionScheduleImpl.getNewID();
        Operand l_operand=l_process.getOperand("DISPOSITION_SCHEDULE");
        l_operand.setValue(l_id);
        Operand l_typeOperand=l_process.getOperand("TYPE");
        l_typeOperand.setValue("DISPOSITION_SCHEDULE");
        Operand l_fileSystemEntryOperand=l_process.getOperand("FILE_SYSTEM_ENTRY");
        l_fileSystemEntryOperand.setValue(p_fileSystemEntry.getEntryID());

        //start the process
        l_process.start();

        //create the disposition schedule
        DispositionSchedule l_schedule=new DispositionScheduleImpl(l_id);
        
        //set the property on the file system entry
        DispositionManagerUtil.setDispositionSchedulePropValue(p_fileSystemEntry,l_id,p_context);

        //raise the disposition schedule assigned event
        DispositionScheduleAssignedEvent l_event=new DispositionScheduleAssignedEvent(p_fileSystemEntry.getName(),p_fileSystemEntry.getVirtualServer(),l_schedule);
        l_event.raiseEvent(p_context);

        // States are cleared last, after the new schedule and event exist. For example,
        // reverseCutoff with true leaves the entry with a new schedule and no states.
        if(p_clearStates) {
            StateInternal.clearAllStates(p_fileSystemEntry,p_context);
        }
        return l_schedule;

    }
    
}
