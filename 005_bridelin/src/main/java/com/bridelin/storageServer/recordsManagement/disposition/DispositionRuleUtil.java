package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.AccedeRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.Cutoff;
import com.bridelin.storageServer.api.recordsManagement.disposition.CutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DateCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.DestroyRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.EndOfFiscalPeriodCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.MonthDayTimeIntervalCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhase;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.SupersededRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskCutoffCriteria;
import com.bridelin.storageServer.api.recordsManagement.disposition.TaskRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TimerRetentionStep;
import com.bridelin.storageServer.api.recordsManagement.disposition.TransferRetentionResult;
import com.bridelin.storageServer.api.recordsManagement.disposition.YearsMonthsDaysTimeSpanCutoffCriteria;
import com.bridelin.workflow.api.ActivityDefinitionQueryCriteria;
import com.bridelin.workflow.api.ProcessDefinitionQueryCriteria;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Some utility functions for dispositionRule
 *
 **/

public class DispositionRuleUtil
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionRuleUtil.java#25 $");
  }

	protected static final String DISPOSITION_RULE_EVENTS = "XY_DISPOSITION_RULE_EVENTS";

  public static final String DISPOSITION_RULE = "DISPOSITION_RULE";
  public static final String DESCRIPTION = "DESCRIPTION";
  public static final String NAME = "NAME";
  public static final String AND = "AND";
  public static final String OR = "OR";
  public static final String RETENTION_PHASE = "RETENTION_PHASE";
  public static final String RETENTION_STEP = "RETENTION_STEP";
  public static final String FILE_SYSTEM_ENTRY = "FILE_SYSTEM_ENTRY";
  public static final String TIMESTAMPING_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.TimestampingPolicy";
  public static final String OTHER_OBJECTS_SEQUENCE = "disposition_other_objects";
  public static final String DISPOSITION_RULES_SEQUENCE = "disposition_rules";
  public static final String DISPOSITION_SCHEDULES_SEQUENCE = "disposition_schedules";
  public static final String DISPOSITION_RULE_CREATED = "DISPOSITION_RULE_CREATED";
  public static final String DISPOSITION_RULE_MODIFIED = "DISPOSITION_RULE_MODIFIED";
  public static final String CREATE_PROCESS = "CREATE_PROCESS";
  public static final String FIND_PROCESS = "FIND_PROCESS";
  public static final String MODIFY_PROCESS = "MODIFY_PROCESS";
  public static final String DELETE_PROCESS = "DELETE_PROCESS";
  public static final String PROCESS_DEF_UPDATE_TYPE = "PROCESS_DEF_UPDATE_TYPE";

  private static final String DISPOSITION_SCHEDULE_START_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.DispositionScheduleStartPolicy";
  private static final String PROCESS_DEFINITIONS = "XY_PROCESS_DEFINITIONS";


  /**
	 * Adds ProcessDefinition to transactionalDataMap stored in the Context. The object is stored under the PROCESS_DEFINITIONS
   * key in the Context, in a sub-map keyed with the definition ID (i.e., p_id parameter).
   * Each ProcessDefinition represents one of the 4 types of updates than can happen - the ProcessDefinition can be added with a CREATE_PROCESS mode, a
   * MODIFY_PROCESS mode, a DELETE_PROCESS mode, or a FIND_PROCESS mode. The sub-map holds the ProcessDefinitions for the different update modes,
   * using the mode as a key.
	 *
   * @param p_id                - the definition ID of the ProcessDefinition
   * @param p_process           - the ProcessDefinition to add
   * @param p_processUpdateMode - the update mode of the ProcessDefinition
	 * @param p_context           - the current Context object
   *
   * @throws InternalException
   * @throws StorageServerException
	 */

	public static void addProcessDefinitionToTransactionalDataMap(String p_id, ProcessDefinition p_process, String p_processUpdateMode, Context p_context) throws InternalException, StorageServerException
	{
    // PROCESS_DEFINITIONS maps a process definition ID to a map from update mode to
    // ProcessDefinition.
    HashMap l_processMap = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS);
		if(l_processMap == null)
			l_processMap = new HashMap();

    HashMap l_processUpdateTypeMap = (HashMap)l_processMap.get(p_id);
    if(l_processUpdateTypeMap == null)
      l_processUpdateTypeMap = new HashMap();

    // p_processUpdateMode must not be null; any value other than the four mode constants is
    // rejected below.
    if(p_processUpdateMode.equals(CREATE_PROCESS))
    {
      // Per process ID the allowed combinations are: CREATE alone, FIND alone, DELETE alone, or
      // DELETE with MODIFY. CREATE is only accepted on an empty entry.
      if(l_processUpdateTypeMap.containsKey(FIND_PROCESS) || l_processUpdateTypeMap.containsKey(MODIFY_PROCESS) || l_processUpdateTypeMap.containsKey(DELETE_PROCESS))
         throw new StorageServerException("DispositionRuleUtil:82 - Can't add a process " +
          "definition with " + CREATE_PROCESS + " mode to the transactional data map, if a Find/Modify/Delete mode process already exists.", p_context);

      else if(l_processUpdateTypeMap.containsKey(CREATE_PROCESS))
        throw new StorageServerException("DispositionRuleUtil:88 - Can't add a process definition" +
          " with " + CREATE_PROCESS + " mode if a Create mode process already exists.", p_context);

      else
        l_processUpdateTypeMap.put(p_processUpdateMode, p_process);
    }
      
    else if(p_processUpdateMode.equals(FIND_PROCESS))
    {
      // FIND may be stored again: a second find replaces the first, but it cannot sit beside any
      // update mode.
      if(l_processUpdateTypeMap.containsKey(CREATE_PROCESS) || l_processUpdateTypeMap.containsKey(MODIFY_PROCESS) || l_processUpdateTypeMap.containsKey(DELETE_PROCESS))
        throw new StorageServerException("DispositionRuleUtil:92 - Can't add a process " +
          "definition with " + FIND_PROCESS + " mode to the transactional data map, if a Create/Modify/Delete mode process already exists.", p_context);

      // either will be added if it doesn't exist, or will just replace an existing process that was found
      else
        l_processUpdateTypeMap.put(p_processUpdateMode, p_process);
    }
    else if(p_processUpdateMode.equals(DELETE_PROCESS))
    {
      // DELETE is refused after MODIFY because MODIFY has already put the original under
      // DELETE_PROCESS.
      if(l_processUpdateTypeMap.containsKey(CREATE_PROCESS) || l_processUpdateTypeMap.containsKey(MODIFY_PROCESS))
        throw new StorageServerException("DispositionRuleUtil:106 - Can't add a process " +
          "definition with " + DELETE_PROCESS + " mode to the transactional data map, if a Create/Modify mode process already exists.", p_context);

      else if(l_processUpdateTypeMap.containsKey(DELETE_PROCESS))
        throw new StorageServerException("DispositionRuleUtil:111 - Can't add a process definition with "
         + DELETE_PROCESS + " mode if a Delete mode process already exists.", p_context);
      else
      {
        // the delete-mode process replaces a find-mode process
        if(l_processUpdateTypeMap.containsKey(FIND_PROCESS))
          l_processUpdateTypeMap.remove(FIND_PROCESS);

        l_processUpdateTypeMap.put(p_processUpdateMode, p_process);
      }
    }

    else if(p_processUpdateMode.equals(MODIFY_PROCESS))
    {
      if(l_processUpdateTypeMap.containsKey(CREATE_PROCESS) || l_processUpdateTypeMap.containsKey(DELETE_PROCESS))
        throw new StorageServerException("DispositionRuleUtil:123 - Can't add a process " +
          "definition with " + MODIFY_PROCESS + " mode to the transactional data map, if a Create/Delete mode process already exists.", p_context);

      else if(l_processUpdateTypeMap.containsKey(MODIFY_PROCESS))
        throw new StorageServerException("DispositionRuleUtil:128 - Can't add a process definition " +
          "with " + MODIFY_PROCESS + " mode if a Modify mode process already exists.", p_context);
      else
      {
        // the modify-mode process replaces a find-mode process
        if(l_processUpdateTypeMap.containsKey(FIND_PROCESS))
          l_processUpdateTypeMap.remove(FIND_PROCESS);

        // The clone gets a fresh ProcessDefinition under the same ID, so the entry for p_id ends
        // up holding both the original, to be deleted, and the clone, to be saved. Later lookups
        // for update return this clone, never the original.
        ProcessDefinition l_newProcessClone = cloneDispositionProcessDef(p_id, p_process, p_context);

        // the original process is deleted and the clone is saved in its place
        l_processUpdateTypeMap.put(DELETE_PROCESS, p_process);
        l_processUpdateTypeMap.put(p_processUpdateMode, l_newProcessClone);
      }
    }
    else // invalid update mode passed
    {
      throw new StorageServerException("DispositionRuleUtil:142 - Invalid update mode specified: " + p_processUpdateMode, p_context);
    }

    // The sub-map and outer map are put back even when they already existed. This also stores them
    // on the first call, when they were newly created above. If an exception is thrown above,
    // nothing new is stored; a sub-map that already existed is left unchanged.
    l_processMap.put(p_id, l_processUpdateTypeMap);
		p_context.getTransactionalData().put(PROCESS_DEFINITIONS, l_processMap);
	}

  /**
	 * Removes a ProcessDefinition from the current Context object.
   *
   * @param p_id - the definition ID of the ProcessDefinition to remove
	 * @param p_context - the current Context
	 */

	public static void removeProcessDefinitionFromTransactionalDataMap(String p_id, Context p_context)
	{
    HashMap l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS);
		if(l_map == null)
			return;

		l_map.remove(p_id);
		p_context.getTransactionalData().put(PROCESS_DEFINITIONS, l_map);
	}


  /**
	 * Saves the create-mode and modify-mode ProcessDefinitions and deletes the delete-mode ProcessDefinitions stored in the transactional data map
   *
   * @param p_context  - the current Context
   * @throws StorageServerException
	 */

	public static void saveAllModifiedProcessDefinitions(Context p_context) throws StorageServerException
	{
    // Each entry is saved or deleted in map iteration order, which HashMap does not fix. A
    // WorkflowException part way through leaves earlier saves and deletes done.
    try
    {
      HashMap l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS);
      if(l_map == null)
        return;

      Iterator l_iter = l_map.keySet().iterator();
      while(l_iter.hasNext())
      {
        String l_nextID = (String)l_iter.next();

        // each process id key is associated with a map of different update type modes for that process, using the update type as the key
         HashMap l_processUpdateModeMaps = (HashMap)l_map.get(l_nextID);
        if(l_processUpdateModeMaps == null)
        {
          // do nothing
        }
        else
        {
          Iterator l_updateModeIter = l_processUpdateModeMaps.keySet().iterator();
          while(l_updateModeIter.hasNext())
          {
            String l_nextMode = (String)l_updateModeIter.next();
            // MODIFY and DELETE entries for one ID are handled in key iteration order, so the
            // clone may be saved before or after the original is deleted.
            if(l_nextMode.equals(CREATE_PROCESS) || l_nextMode.equals(MODIFY_PROCESS))
            {
              ProcessDefinition l_process = (ProcessDefinition)l_processUpdateModeMaps.get(l_nextMode);
              if(l_process != null)
              {
                // Nothing is removed from the map after saving, so a second call saves and deletes
                // the same objects again.
                l_process.save();
              }
            }

            else if(l_nextMode.equals(DELETE_PROCESS))
            {
              ProcessDefinition l_process = (ProcessDefinition)l_processUpdateModeMaps.get(l_nextMode);
              if(l_process != null)
                l_process.delete();
            }
            else
            {
              // FIND_PROCESS process defs need no saving
            }
          }
        }
      }
    }
    catch(WorkflowException l_we)
    {
      throw new StorageServerException("DispositionRuleUtil:66", l_we, p_context);
    }
	}


  /**
   * Returns all the ProcessDefinitions that have been created, modified or found in the current Context.
   * NOTE: for each process ID, the create-mode process is preferred, then the modify-mode, then the find-mode process
   *
   * @param p_context  - the current Context
   * @return an array of ProcessDefinitions added to the transactional data map
   * @throws StorageServerException
   */

  public static ProcessDefinition[] getAllProcessDefinitionsFromTransactionalDataMap(Context p_context) throws StorageServerException
  {
    HashMap l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS);

    // if the map of process definitions to find/update is null, return an empty array
    if(l_map == null)
      return new ProcessDefinition[0];

    Iterator l_iter = l_map.keySet().iterator();
    ArrayList l_processList = new ArrayList();

    while(l_iter.hasNext())
    {
      // key will be process def ID
      String l_nextID = (String)l_iter.next();

      // each process id key is associated with a map of different update type modes for that process, using the update type as the key
      HashMap l_processUpdateModeMaps = (HashMap)l_map.get(l_nextID);

      if(l_processUpdateModeMaps == null)
      {
        // do nothing
      }

      else
      {
        // the delete-mode process def is never returned
        ProcessDefinition l_process = null;
        // Same preference as getProcessDefinitionFromTransactionalDataMap, but a FIND entry is
        // returned as is and never promoted to MODIFY here.
        l_process = (ProcessDefinition)l_processUpdateModeMaps.get(CREATE_PROCESS);
        if(l_process == null)
        {
          l_process = (ProcessDefinition)l_processUpdateModeMaps.get(MODIFY_PROCESS);
          if(l_process == null)
            l_process = (ProcessDefinition)l_processUpdateModeMaps.get(FIND_PROCESS);
        }
        if(l_process != null)
          l_processList.add(l_process);
      }
    }

    // Returns an empty array, never null, when nothing is stored; order follows HashMap iteration.
    return (ProcessDefinition[])l_processList.toArray(new ProcessDefinition[0]);
  }


  /**
  * Retrieves a ProcessDefinition from the transactional data map, if present, or else queries it from ProcessManager
  * and adds it to the transactional data map.
  * @param p_id - the definition ID of the ProcessDefinition, by which to find a process
  * @param p_processUpdateMode - the update mode: create, modify, find, or delete
  * @param p_context - the current Context object
  *
  * @return the ProcessDefinition, if one can be found
  *
  * @throws InternalException
  * @throws StorageServerException
  */
	public static ProcessDefinition findProcessDefinitionByID(String p_id, String p_processUpdateMode, Context p_context) throws InternalException, StorageServerException
	{
    try
    {
      // updateMode determines if can return the find or modify process from previous calls
      boolean l_forUpdate = false;
      // CREATE and MODIFY callers need an editable process; FIND and DELETE callers accept a found
      // one.
      if(p_processUpdateMode.equals(CREATE_PROCESS) || p_processUpdateMode.equals(MODIFY_PROCESS))
        l_forUpdate = true;

      // A DELETE-only entry yields null here, so the process is queried again. It is then re-added
      // in the requested mode, which can fail against the existing DELETE entry.
      ProcessDefinition l_process = getProcessDefinitionFromTransactionalDataMap(p_id, l_forUpdate, p_context);
      if(l_process != null)
      {
        return l_process;
      }

      // doesn't exist in transactional data map, so needs to be queried from ProcessManager
		  ProcessDefinition[] l_processes;

      ProcessDefinitionQueryCriteria l_criteria = new ProcessDefinitionQueryCriteria();
      // The definition label is the ID, so more than one result means the labels are not unique.
      l_criteria.setDefinitionLabel(p_id);
      l_processes = ProcessManager.findProcessDefinitions(l_criteria, p_context);

      if(l_processes == null)
      {
        return null;
      }

      if(l_processes.length == 0)
      {
        return null;
      }

      else if(l_processes.length > 1)
      {
        // Unchecked, so it is not wrapped into a StorageServerException like the WorkflowException
        // below.
        throw new RuntimeException("There are more than 1 processes with ID " + p_id);
			}
      
      l_process = l_processes[0];
      // The found process is recorded under the requested mode. A CREATE or MODIFY request
      // therefore goes through the same checks and cloning as a direct add.
      addProcessDefinitionToTransactionalDataMap(p_id, l_process, p_processUpdateMode, p_context);
      return l_process;
    }
    catch(WorkflowException l_we)
    {
      throw new StorageServerException("DispositionRuleUtil:91", l_we, p_context);
    }
	}


  /**
  * Retrieves a ProcessDefinition with the given name, type and virtual server from the transactional data map, if present,
  * or else queries it from ProcessManager and adds it to the transactional data map.
  */
  public static ProcessDefinition findProcessDefinitionByNameAndType(String p_name, String p_type, VirtualServer p_vServer, String p_processUpdateMode, Context p_context) throws BridelinException
  {
    try
    {
      // updateMode determines if can return the find or modify process from previous calls
      boolean l_forUpdate = false;
      if(p_processUpdateMode.equals(CREATE_PROCESS) || p_processUpdateMode.equals(MODIFY_PROCESS))
        l_forUpdate = true;

      ProcessDefinition l_process = findProcessDefinitionFromTransactionalDataMapByNameAndType(p_name, p_vServer, p_type, l_forUpdate, p_context);
      if(l_process != null)
      {
        return l_process;
      }

      else
      {
        ProcessDefinitionQueryCriteria l_criteria = new ProcessDefinitionQueryCriteria();
        // Queries by the NAME operand only; TYPE and virtual server are filtered below.
        l_criteria.setOperandLabel(NAME);
        l_criteria.setOperandValue(p_name);
        ProcessDefinition[] l_processes = ProcessManager.findProcessDefinitions(l_criteria, p_context);

        if(l_processes == null)
        {
          return null;
        }

        if(l_processes.length == 0)
        {
          return null;
        }

        else
        {
          // find the process def with the specific TYPE, NAME and VSERVER ID
          for(int i = 0; i < l_processes.length; i++)
          {
            // The query only matched on NAME. TYPE and the virtual server ID are checked here, and
            // the first process matching all three wins. If there is no match, null is returned
            // and nothing is added to the map.
            if(l_processes[i].getOperand("TYPE").getValue().equals(p_type) && l_processes[i].getOperand(NAME).getValue().equals(p_name) && (Integer.parseInt(l_processes[i].getOperand("VIRTUAL_SERVER").getValue()) == ((VirtualServerImpl)p_vServer).getID()))
            {
              l_process = l_processes[i];
              break;
            }
          }
          if(l_process != null)
          {
            // Stored under the process label, not under p_name, so later lookups by ID find the
            // same entry.
            addProcessDefinitionToTransactionalDataMap(l_process.getLabel(), l_process, p_processUpdateMode, p_context);
          }
        }
        return l_process;
      }
    }
    catch(WorkflowException l_we)
    {
      throw new StorageServerException("DispositionRuleUtil:129", l_we, p_context);
    }
  }
  
	public static ActivityDefinition findActivityDefinitionByID(String p_id, Context p_context) throws StorageServerException
	{
    try
    {
      ActivityDefinitionQueryCriteria l_criteria = new ActivityDefinitionQueryCriteria();
      l_criteria.setActivityLabel(p_id);

      // The query criteria already filter by label, but the label is checked again, and the first
      // exact match is returned.
      ActivityDefinition[] l_activities = ProcessManager.findActivityDefinitions(l_criteria, p_context);

      // only one activity should have this ID, and it should be unique
      for(int i = 0; i < l_activities.length; i++)
      {
        // If the query returns null instead of an empty array, the loop fails with a
        // NullPointerException.
        if(l_activities[i].getLabel().equals(p_id))
          return l_activities[i];
      }

      // didn't find ID if reach this point
      return null;
    }
    catch(WorkflowException l_we)
    {
      throw new StorageServerException("DispositionRuleUtil:145", l_we, p_context);
    }
  }

	public static OperandDefinition getOperandByName(ActivityDefinition p_activity, String p_operandName) throws InternalException
  {
    try
    {
      OperandDefinition[] l_operands = p_activity.getOperands();
      for(int i = 0; i < l_operands.length; i ++)
      {
        if(l_operands[i].getLabel().equals(p_operandName))
          return l_operands[i];
      }
      return null;
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:160", l_we);
    }
  }

  

  /**
   * Sets the value of the operand named p_operandName or inserts p_operandValue as the value of the newly created operand named p_operandName
   * 
   * @param p_activity - the activity to set the operand value for
   * @param p_operandName - the name of the operand to set or insert value for
   * @param p_operandValue - the value of the operand named p_operandName to set or insert
   * @throws com.bridelin.common.InternalException
   */

	public static void setOperandValue(ActivityDefinition p_activity, String p_operandName, String p_operandValue) throws InternalException
	{
    try
    {
      OperandDefinition l_operand = getOperandByName(p_activity, p_operandName);
      // Adds the operand when it is missing, so a call never leaves an activity without it.
      if(l_operand == null)
        p_activity.addOperand(p_operandName, p_operandValue);
      else
        l_operand.setValue(p_operandValue);
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:174", l_we);
    }
	}

  /**
   * Checks to see if the start of p_activity depends on a StateEqualsCondition with an activity state of p_state for the dependent-on activity p_otherActivity.
   *
   * @param p_activity      - the activity whose start is being checked to see if it has a StateEqualsCondition
   * @param p_otherActivity - the dependent-on activity of the StateEqualsCondition, if any
   * @param p_state         - the state id of p_otherActivity that activity p_activity depends on, if any
   * @return true if activity's start rule depends on a StateEqualsCondition with an activity state of p_state for activity p_otherActivity
   * @throws com.bridelin.common.InternalException
   */

  public static boolean doesActivityStartDependOnOtherActivityStateEquals(ActivityDefinition p_activity, ActivityDefinition p_otherActivity, int p_state) throws InternalException
  {
    try
    {
      StartRuleDefinition[] l_startRules = p_activity.getStartRules();
      for(int i = 0; i < l_startRules.length; i ++)
      {
        ConditionDefinition l_condition = l_startRules[i].getCondition();
        if(doesConditionDependOnActivityStateEquals(l_condition, p_otherActivity, p_state))
          return true;
      }
      return false;
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:185", l_we);
    }
  }

  /**
   * Checks to see if p_condition or one of it's AndConditions contains a StateEqualsCondition that depends on the state of the dependent-on activity p_activity being equal to a p_state
   *
   * @param p_condition - the condition to check for a StateEqualsCondition
   * @param p_activity  - the dependent-on activity of the StateEqualsCondition, if any
   * @param p_state     - the state id of p_activity that the condition depends on, if any
   * @return true if the condition or one of it's AndConditions contains a StateEqualsCondition for the dependent-on activity p_activity having a state of p_state
   * @throws com.bridelin.common.InternalException
   */

  private static boolean doesConditionDependOnActivityStateEquals(ConditionDefinition p_condition, ActivityDefinition p_activity, int p_state) throws InternalException
  {
    try
    {
      // Only StateEquals conditions, and those nested in And conditions to any depth, are
      // searched; Or and other conditions never match.
      if(p_condition instanceof StateEqualsDefinition)
      {
        StateEqualsDefinition l_stateEquals = (StateEqualsDefinition)p_condition;
        String l_id = l_stateEquals.getActivity().getLabel();
        int l_state = l_stateEquals.getState();
        // The activity is compared by label, not by object identity, so a clone with the same
        // label matches.
        if(l_state == p_state && l_id.equals(p_activity.getLabel()))
          return true;
        return false;
      }
      else if(p_condition instanceof AndDefinition)
      {
        AndDefinition l_and = (AndDefinition)p_condition;
        ConditionDefinition[] l_conditions = l_and.getConditions();
        for(int i = 0; i < l_conditions.length; i ++)
        {
          if(doesConditionDependOnActivityStateEquals(l_conditions[i], p_activity, p_state))
            return true;
        }
        return false;
      }
      else // all other conditions return false
      {
        return false;
      }
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:374", l_we);
    }
  }

  // returns the child activity of p_process with the label p_id, or null if none
  public static ActivityDefinition getChildActivityWithLabel(ProcessDefinition p_process, String p_id) throws InternalException
  {
    try
    {
      ActivityDefinition[] l_activities = p_process.getActivities();

      for(int i = 0; i < l_activities.length; i ++)
      {
        if(l_activities[i].getLabel().equals(p_id))
        {
          return l_activities[i];
        }
      }
      return null;
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:224", l_we);
    }
  }

  /**
   * Adds a TimestampingPolicy, DateCompleted and ExpectedDateCompleted Operands and an OFF_HOLD status to p_activity
   *
   * @param p_activity - the activity to add a TimestampingPolicy, DateCompleted Operand,
   *                     ExpectedDateCompleted Operand and OFF_HOLD status to
   * @throws com.bridelin.common.InternalException
   */

  public static void addTimestampPolicyOperandsAndOffHoldStatus(ActivityDefinition p_activity) throws InternalException
  {
    try
    {
      p_activity.addOperand("DATE_COMPLETED", "");
      p_activity.addOperand("EXPECTED_DATE_COMPLETED", "");
      // The policy is registered under its class name, apparently for the "ProcessFinished" event.
      p_activity.addPolicy(TIMESTAMPING_POLICY, "ProcessFinished", TIMESTAMPING_POLICY);
      addOffHoldStatus(p_activity);
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:236", l_we);
    }
  }


  /**
   * Adds an OFF_HOLD status to p_activity, if it contains none
   *
   * @param p_activity - the activity to add the OFF_HOLD status to
   * @throws com.bridelin.common.InternalException
   */

  public static void addOffHoldStatus(ActivityDefinition p_activity) throws InternalException
  {
    try
    {
      StatusDefinition[] l_statuses = p_activity.getStatuses();
      boolean l_containsOffHold = false;
      for(int i = 0; i < l_statuses.length; i ++)
      {
        if(l_statuses[i].getLabel().equals("OFF_HOLD"))
          l_containsOffHold = true;
      }
      // Keeps OFF_HOLD unique on the activity; getOffHoldStatus returns the first one with that
      // label.
      if(!l_containsOffHold) // only add status if it doesn't already exist
        p_activity.addStatus("OFF_HOLD");
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:336", l_we);
    }
  }

  /**
   * Adds DateCompleted and ExpectedDateCompleted operands, an OFF_HOLD status and a DispositionScheduleStartPolicy to a Process representing a DispositionSchedule
   *
   * @param p_process - the main process to add a DispositionScheduleStartPolicy to
   * @throws com.bridelin.common.InternalException
   */

  public static void addDispositionScheduleStartPolicy(ProcessDefinition p_process) throws InternalException
  {
    try
    {
      p_process.addOperand("DATE_COMPLETED", "");
      p_process.addOperand("EXPECTED_DATE_COMPLETED", "");
      addOffHoldStatus(p_process);
      // Operands and the OFF_HOLD status are added before the start policy, which attaches to
      // "ProcessStarted".
      p_process.addPolicy(DISPOSITION_SCHEDULE_START_POLICY, "ProcessStarted", DISPOSITION_SCHEDULE_START_POLICY);
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:238", l_we);
    }
  }

  /**
   * Checks to see if a p_day is valid for a p_month.
   *
   * @param p_month - the month to validate the day for
   * @param p_day - the day of the month to validate
   * @return true if p_day is a valid day for month p_month
   */

  public static boolean isValid(int p_month, int p_day)
  {
    // Month numbers here start at 0, as the case labels show: 1 is February and 3 is April.
    switch(p_month)
    {
      case 1: // feb
        if(p_day < 28)
          return true;
        else
          return false;
      case 3: // april
      case 5: // june
      case 8: // sept
      case 10: // nov
        if(p_day < 30)
          return true;
        else
          return false;
      default:
        if(p_day < 31)
          return true;
        else
          return false;
    }
  }

  /**
   * Returns the status named 'OFF_HOLD' of an activity
   *
   * @param p_activity - the activity whose status named 'OFF_HOLD' is to be retrieved
   * @return the StatusDefinition of p_activity named 'OFF_HOLD', if any exists; null if none
   * @throws com.bridelin.common.InternalException
   */

  public static StatusDefinition getOffHoldStatus(ActivityDefinition p_activity) throws InternalException
  {
    try
    {
      StatusDefinition[] l_statuses = p_activity.getStatuses();
      for(int i = 0; i < l_statuses.length; i ++)
      {
        if(l_statuses[i].getLabel().equals("OFF_HOLD"))
          return l_statuses[i];
      }
      return null;
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:278", l_we);
    }
  }

  /**
   * Creates a AndCondition for the StartRuleDefinition of p_dependent that consists of a HasCurrentStatusCondition that requires the activity p_dependingOn
   * to be OFF_HOLD and a StateEqualsCondition which requires the activity p_dependingOn to be a state of p_state.
   *
   * @param p_dependent - the dependent activity whos StartRuleDefinition will be updated to include the conditions
   * @param p_dependingOn - the activity p_dependent depends on through a StateEqualsCondition and a HasCurrentStatusCondition
   * @param p_state - the state of p_dependingOn which must be equal to the current state for p_dependent to start
   * @throws com.bridelin.common.InternalException
   */

  public static void assignStateEqualsConditionWithOffHold(ActivityDefinition p_dependent, ActivityDefinition p_dependingOn, int p_state) throws InternalException
  {
    try
    {
      // Uses only the first start rule and assigns an And condition on it, so the activity must
      // have at least one start rule. p_dependingOn should have an OFF_HOLD status, or null is
      // passed as the status.
      AndDefinition l_and = p_dependent.getStartRules()[0].assignAndCondition();
      l_and.addHasCurrentStatusCondition(p_dependingOn, getOffHoldStatus(p_dependingOn));
      l_and.addStateEqualsCondition(p_dependingOn, p_state);
    }
    catch(WorkflowException l_we)
    {
      throw new InternalException("DispositionRuleUtil:289", l_we);
    }
  }


  /**
   * Adds a DispositionRule event to the transactional data map stored in the Context passed. This map is used to keep track of either created or modified DispositionRules.
   * The key in the map will be the ID of the DispositionRule; the value will be a map containing as the key, either DispositionRuleUtil.DISPOSITION_RULE_CREATED or
   * DispositionRuleUtil.DISPOSITION_RULE_MODIFIED, and as the value a DispositionRuleEventTransactionalData object holding the rule name and VirtualServer.
   *
   * @param p_ruleID - the ID of the DispositionRule to create a DispositionRuleEventTransactionalData object for
   * @param p_ruleName - the name of the DispositionRule
   * @param p_vServer - the virtual server associated with the DispositionRule
   * @param p_eventType - either the DispositionRuleUtil.DISPOSITION_RULE_CREATED or DispositionRuleUtil.DISPOSITION_RULE_MODIFIED constants
   * @param p_context - the Context to add the DispositionRuleEventTransactionalData object to
   * @throws com.bridelin.common.api.BridelinException
   */

  public static void addDispositionRuleEventToTransactionalDataMap(String p_ruleID, String p_ruleName, VirtualServer p_vServer, String p_eventType, Context p_context) throws BridelinException
  {
    // Only the two event constants are accepted. A repeated event of the same type for a rule
    // replaces the stored name and virtual server.
    if(!(p_eventType.equals(DISPOSITION_RULE_CREATED)) && !(p_eventType.equals(DISPOSITION_RULE_MODIFIED)))
        throw new StorageServerException("DispositionRuleUtil:392 - Invalid value '" + p_eventType + "' " +
                                           "for p_eventType", p_context);


    HashMap l_ruleMap = (HashMap)p_context.getTransactionalData().get(DISPOSITION_RULE_EVENTS);
		if(l_ruleMap == null)
			l_ruleMap = new HashMap(); // construct the map that will hold the per-rule event maps

    // One sub-map per rule ID, so a rule can carry both a created and a modified event at once.
    HashMap l_ruleEventsMap = (HashMap)l_ruleMap.get(p_ruleID);
    if(l_ruleEventsMap == null)
      l_ruleEventsMap = new HashMap(); // construct the map that will hold the DispositionRuleEventTransactionalData

    l_ruleEventsMap.put(p_eventType, new DispositionRuleEventTransactionalData(p_ruleName, p_vServer));
    l_ruleMap.put(p_ruleID, l_ruleEventsMap);
		p_context.getTransactionalData().put(DISPOSITION_RULE_EVENTS, l_ruleMap);
  }

  /**
   * Returns all DispositionRuleEventTransactionalData objects for all the events of type DISPOSITION_RULE_MODIFIED found in the
   * transactional data map within the current Context, skipping rules that were also created in it
   *
   * @param p_context - the Context to get the transactional data from
   * @return an array of the DispositionRuleEventTransactionalData objects for the events of type DISPOSITION_RULE_MODIFIED found in the
   *         transactional data map within the current Context; null if there is no map
   */

  public static DispositionRuleEventTransactionalData[] getDispositionRuleModifiedEventsTransactionalData(Context p_context)
  {
    HashMap l_map = (HashMap)p_context.getTransactionalData().get(DISPOSITION_RULE_EVENTS);
    // Unlike getAllProcessDefinitionsFromTransactionalDataMap, this returns null, not an empty
    // array, when no event was ever added.
    DispositionRuleEventTransactionalData[] l_return = null;
    if(l_map != null)
    {
      Iterator l_iter = l_map.keySet().iterator();
      ArrayList l_ruleModifiedTransactionalEvents = new ArrayList();
      while(l_iter.hasNext())
      {
        String l_nextRuleID = (String)l_iter.next();
        HashMap l_ruleEventMap = (HashMap)l_map.get(l_nextRuleID);
        if(l_ruleEventMap != null)
        {
          // rules created in this transaction are not reported as modified
          if(!l_ruleEventMap.containsKey(DISPOSITION_RULE_CREATED))
          {
            DispositionRuleEventTransactionalData l_ruleModifiedEventData = (DispositionRuleEventTransactionalData)l_ruleEventMap.get(DISPOSITION_RULE_MODIFIED);
            if(l_ruleModifiedEventData != null)
              l_ruleModifiedTransactionalEvents.add(l_ruleModifiedEventData);
          }
        }
      }
      l_return = (DispositionRuleEventTransactionalData[])l_ruleModifiedTransactionalEvents.toArray(new DispositionRuleEventTransactionalData[0]);
    }
    return l_return;
  }
  
  /**
	 * Retrieves the ProcessDefinition from the transactionalData map, if it was added in this transaction. Returns null if there is no map or none
   * found corresponding to the p_id passed.
   * @param p_id        - the id of the ProcessDefinition to lookup
   * @param p_forUpdate - if true, a find-mode ProcessDefinition is re-added in modify mode and the modify-mode ProcessDefinition is returned
   * @param p_context   - the current Context object
	 * @return ProcessDefinition, if any found, corresponding to the id passed, or null if none found
   * @throws com.bridelin.common.InternalException
   * @throws com.bridelin.storageServer.api.StorageServerException
	 */

	private static ProcessDefinition getProcessDefinitionFromTransactionalDataMap(String p_id, boolean p_forUpdate, Context p_context) throws InternalException, StorageServerException
	{
    HashMap l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS);
		if(l_map == null)
			return null;

    ProcessDefinition l_return = null;

    HashMap l_processUpdateModeMaps = (HashMap)l_map.get(p_id);
    if(l_processUpdateModeMaps == null)
    {
      // do nothing
    }
    else
    {
      // the create-mode process is preferred, then the modify-mode, then the find-mode process;
      // the delete-mode process def is never returned

      l_return = (ProcessDefinition)l_processUpdateModeMaps.get(CREATE_PROCESS);
      // Preference order is CREATE, then MODIFY, then FIND; a DELETE entry is never returned.
      if(l_return == null) // the process has only been modified, not created
      {
        l_return = (ProcessDefinition)l_processUpdateModeMaps.get(MODIFY_PROCESS);
        if(l_return == null) // the process has been found, but not modified or created -> we'll assign the process def as the MODIFY_PROCESS
        {
          l_return = (ProcessDefinition)l_processUpdateModeMaps.get(FIND_PROCESS);
          if((l_return != null) && p_forUpdate == true)
          {
            // A found process that is now wanted for update is promoted through the MODIFY path.
            // That path removes the FIND entry, stores the original under DELETE_PROCESS and a
            // clone under MODIFY_PROCESS, so the object looked up above must not be returned. The
            // map is read again to pick up the clone.
            addProcessDefinitionToTransactionalDataMap(p_id, l_return, MODIFY_PROCESS, p_context); // reassign the process to the modify mode map
            l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS); // get the new map
            if(l_map == null)
              throw new StorageServerException("DispositionRuleUtil:656 - PROCESS_DEFINITIONS should not " +
                "be null after call to addProcessDefinitionToTransactionalDataMap().", p_context);

            l_processUpdateModeMaps = (HashMap)l_map.get(p_id);
            if(l_processUpdateModeMaps == null)
              throw new StorageServerException("DispositionRuleUtil:662 - Process map should not " +
                "be null after call to addProcessDefinitionToTransactionalDataMap(), for process: " + p_id, p_context);

            // This is the clone made by cloneDispositionProcessDef, not l_return as it was before
            // the promotion. Callers that change it change what saveAllModifiedProcessDefinitions
            // will save.
            l_return = (ProcessDefinition)l_processUpdateModeMaps.get(MODIFY_PROCESS);
            if(l_return == null)
              throw new StorageServerException("DispositionRuleUtil:667 - MODIFY_PROCESS should not " +
                "be null after call to addProcessDefinitionToTransactionalDataMap().", p_context);
          }

        }
      }
    }
		return l_return;
	}

  /**
	 * Retrieves the ProcessDefinition from the transactionalData map by name, type and virtual server. Returns null if there is no map or none
   * found corresponding to the p_name and p_type passed.
	 * @param p_name  - the name of the ProcessDefinition to retrieve from the transactional data map
   * @param p_vServer - the virtual server associated with the ProcessDefinition
   * @param p_type  - the type of the ProcessDefinition to retrieve from the transactional data map
   * @param p_forUpdate   - if true, a find-mode ProcessDefinition is re-added in modify mode and the modify-mode ProcessDefinition is returned
   * @param p_context - the current Context
	 * @return the ProcessDefinition stored in this transactional data map, if any. returns null if none exist or if there is no map
	 */

	private static ProcessDefinition findProcessDefinitionFromTransactionalDataMapByNameAndType(String p_name, VirtualServer p_vServer, String p_type, boolean p_forUpdate, Context p_context) throws InternalException, StorageServerException
	{
    try
    {
      HashMap l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS);
      if(l_map == null)
        return null;

      Iterator l_iter = l_map.keySet().iterator();
      while(l_iter.hasNext())
      {
        String l_nextKey = (String)l_iter.next();

        ProcessDefinition l_return = null;

        HashMap l_processUpdateModeMaps = (HashMap)l_map.get(l_nextKey);
        if(l_processUpdateModeMaps == null)
        {
          // do nothing
        }
        else
        {
          // the create-mode process is preferred, then the modify-mode, then the find-mode process;
          // the delete-mode process def is never returned
          // set to true if the process was taken from the find-mode entry
          boolean l_isFromFind = false;

          l_return = (ProcessDefinition)l_processUpdateModeMaps.get(CREATE_PROCESS);
          if(l_return == null) // the process has only been modified, not created
          {
            l_return = (ProcessDefinition)l_processUpdateModeMaps.get(MODIFY_PROCESS);
            if(l_return == null) // the process has been found, but not modified or created
            {
              l_return = (ProcessDefinition)l_processUpdateModeMaps.get(FIND_PROCESS);
              l_isFromFind = true;
            }
          }
          // The TYPE, NAME and VIRTUAL_SERVER operands must all exist on every stored process, or
          // getOperand(...).getValue() fails here. VIRTUAL_SERVER must hold a decimal integer for
          // parseInt, otherwise a NumberFormatException escapes. p_vServer must be a
          // VirtualServerImpl for the cast.
          if(l_return != null && l_return.getOperand("TYPE").getValue().equals(p_type)
          && l_return.getOperand(NAME).getValue().equals(p_name)
          && (Integer.parseInt(l_return.getOperand("VIRTUAL_SERVER").getValue()) == ((VirtualServerImpl)p_vServer).getID()))
          {
            // Only a process taken from the FIND entry is promoted. A CREATE or MODIFY entry is
            // already editable and is returned as is.
            if(p_forUpdate && l_isFromFind)
            {
              // Same promotion as in getProcessDefinitionFromTransactionalDataMap. The key used is
              // the map key, which findProcessDefinitionByNameAndType stores as the process label,
              // so the clone keeps the same ID.
              addProcessDefinitionToTransactionalDataMap(l_nextKey, l_return, MODIFY_PROCESS, p_context); // reassign the process to the modify mode map
              l_map = (HashMap)p_context.getTransactionalData().get(PROCESS_DEFINITIONS); // get the new map
              if(l_map == null)
                throw new StorageServerException("DispositionRuleUtil:720 - PROCESS_DEFINITIONS should not " +
                  "be null after call to addProcessDefinitionToTransactionalDataMap().", p_context);

              l_processUpdateModeMaps = (HashMap)l_map.get(l_nextKey);
              if(l_processUpdateModeMaps == null)
                throw new StorageServerException("DispositionRuleUtil:725 - Process map should not " +
                  "be null after call to addProcessDefinitionToTransactionalDataMap(), for process: " + l_nextKey, p_context);

              l_return = (ProcessDefinition)l_processUpdateModeMaps.get(MODIFY_PROCESS);
              if(l_return == null)
                throw new StorageServerException("DispositionRuleUtil:729 - MODIFY_PROCESS should not " +
                  "be null after call to addProcessDefinitionToTransactionalDataMap().", p_context);
            }
            return l_return;
          }
        }
      }
      return null;
    }
    catch(WorkflowException l_we)
    {
      throw new StorageServerException("DispositionRuleUtil:346", l_we, p_context);
    }
	}




  /**
   * Creates a new ProcessDefinition with the definition ID p_id that copies the operands of the retention-phase or disposition-rule
   * ProcessDefinition p_process, together with its retention steps and result, or its cutoff criteria and retention phases.
   *
   * @param p_id - the definition ID of the cloned ProcessDefinition
   * @param p_process - the retention-phase or disposition-rule ProcessDefinition to clone
   * @param p_context - the current Context obj
   * @return the cloned process def
   * @throws com.bridelin.common.InternalException
   * @throws StorageServerException if an StorageServerException occurs
   */
	private static ProcessDefinition cloneDispositionProcessDef(String p_id, ProcessDefinition p_process, Context p_context) throws InternalException, StorageServerException
	{
    ProcessDefinition l_return = null;
    try
    {
      String l_processType = p_process.getOperand("TYPE").getValue();
      String l_name = p_process.getOperand(NAME).getValue();
      String l_desc = p_process.getOperand(DESCRIPTION).getValue();
      String l_vServerID = p_process.getOperand("VIRTUAL_SERVER").getValue();
			// VIRTUAL_SERVER is parsed before the emptiness check below, so an empty value fails
			// here with a NumberFormatException rather than the message below.
			VirtualServer l_vServer = VirtualServerImpl.find(Integer.parseInt(l_vServerID));

      // Only retention-phase and disposition-rule processes can be cloned. Any other TYPE makes a
      // MODIFY request fail.
      if(!l_processType.equals(RETENTION_PHASE) && !l_processType.equals(DISPOSITION_RULE))
        throw new StorageServerException("DispositionRuleUtil:701 - Incorrect type for disposition process def: " + l_processType, p_context);

      if(l_name == null || l_name.equals("") || l_vServerID == null || l_vServerID.equals(""))
        throw new StorageServerException("DispositionRuleUtil:685 - ProcessDef name and vserver cannot be null", p_context);

      RetentionPhase l_phase = null;
      DispositionRule l_rule = null;
      boolean l_isPhase = true;

      if(l_processType.equals(DispositionRuleUtil.RETENTION_PHASE))
      {
        // The phase or rule is built from the original before the clone exists. Its steps, results
        // and criteria are read from the original and rebuilt on the clone.
        l_phase = RetentionPhaseInternal.attemptToCreate(p_process);
      }
      else
      {
        l_rule = DispositionRuleInternal.attemptToCreate(p_process);
        l_isPhase = false;
      }

			// create the new process def with the same id
      l_return = ProcessManager.createProcessDefinition(p_id, p_context);

      l_return.addOperand("TYPE", l_processType);
      l_return.addOperand(NAME, l_name);
      l_return.addOperand(DESCRIPTION, l_desc);
      l_return.addOperand("VIRTUAL_SERVER", l_vServerID);
      addOffHoldStatus(l_return);


      if(l_isPhase)
      {
        if(l_phase == null || l_return == null)
          throw new StorageServerException("DispositionRuleUtil:775 - The RetentionPhase to be cloned, and the " +
            "target Process being cloned cannot be null", p_context);

        // clone the retention phase process def
        RetentionStep[] l_steps = l_phase.getSteps(p_context);
        RetentionResult l_result = l_phase.getRetentionResult(p_context);

        // each new step is linked to the previously created step
        RetentionStep l_previousToStep = null;
        // Each new step is chained after the step created before it, so the clone keeps the
        // original order. The result is attached after the last step, or after null when there are
        // no steps.
        RetentionStep l_currentFromStep = null;

        if(l_steps != null)
        {
          for(int i = 0; i < l_steps.length; i ++)
          {
            l_currentFromStep = l_steps[i];
            // Step kinds other than these three are skipped, and the chain continues from the last
            // copied step.
            if(l_currentFromStep instanceof TaskRetentionStep)
            {
              // The retention result is read from the clone while its steps are still being built,
              // before any result has been added to it.
              l_previousToStep = new TaskRetentionStepInternal(l_return, l_previousToStep, ((TaskRetentionStep)l_currentFromStep).getTaskName(),
                ((TaskRetentionStep)l_currentFromStep).getAbility(), RetentionPhaseUtil.getRetentionResult(l_return, p_context), p_context);
            }
            else if(l_currentFromStep instanceof TimerRetentionStep)
            {
              l_previousToStep = new TimerRetentionStepInternal(l_return, l_previousToStep, ((TimerRetentionStep)l_currentFromStep).getYears(),
                ((TimerRetentionStep)l_currentFromStep).getMonths(), ((TimerRetentionStep)l_currentFromStep).getDays(),
                RetentionPhaseUtil.getRetentionResult(l_return, p_context), p_context);
            }
            else if(l_currentFromStep instanceof SupersededRetentionStep)
            {
              l_previousToStep = new SupersededRetentionStepInternal(l_return, l_previousToStep, RetentionPhaseUtil.getRetentionResult(l_return, p_context), p_context);
            }
          }
        }

        if(l_result != null)
        {
          // A result of another kind is not copied.
          if(l_result instanceof AccedeRetentionResult)
            new AccedeRetentionResultInternal(l_return, l_previousToStep, ((AccedeRetentionResult)l_result).getAccedeLocation(), p_context);
          else if(l_result instanceof DestroyRetentionResult)
            new DestroyRetentionResultInternal(l_return, l_previousToStep, p_context);
          else if(l_result instanceof TransferRetentionResult)
            new TransferRetentionResultInternal(l_return, l_previousToStep, ((TransferRetentionResult)l_result).getTransferLocation(), p_context);
        }
      }
      else // DispositionRule
      {
        if(l_rule == null || l_return == null)
          throw new StorageServerException("DispositionRuleUtil:794 - The DispositionRule to be cloned,"
           + " and the target Process being cloned cannot be null", p_context);

        // clone the disposition rule process def
        l_return.addOperand("DISPOSITION_SCHEDULE", "");
        l_return.addOperand(FILE_SYSTEM_ENTRY, "default");
        addDispositionScheduleStartPolicy(l_return);

        Cutoff l_cutoff = l_rule.getCutoff(p_context);
        CutoffCriteria[] l_criteria = l_cutoff.getCutoffCriteria(p_context);
        int l_mode = l_cutoff.getCutoffCriteriaMode(p_context);
        RetentionPhase[] l_phases = l_rule.getRetentionPhases(p_context);

        DispositionRule l_clonedRule = DispositionRuleInternal.attemptToCreate(l_return);

        // The cloned cutoff reuses the original cutoff's ID on the new process.
        Cutoff l_clonedCutoff = new CutoffInternal(((CutoffInternal)l_cutoff).getID(), l_return, l_vServer, p_context);
        // copy each cutoff criterion onto the cloned process
        if(l_criteria != null)
        {
          for(int i = 0; i < l_criteria.length; i ++)
          {
            CutoffCriteria l_currentFromCriteria = l_criteria[i];
            if(l_currentFromCriteria instanceof DateCutoffCriteria)
            {
              new DateCutoffCriteriaInternal(l_return, ((DateCutoffCriteria)l_currentFromCriteria).getMonth(), ((DateCutoffCriteria)l_currentFromCriteria).getDay(),
                ((DateCutoffCriteria)l_currentFromCriteria).getYear(), p_context);
            }
            else if(l_currentFromCriteria instanceof EndOfFiscalPeriodCutoffCriteria)
            {
              new EndOfFiscalPeriodCutoffCriteriaInternal(((EndOfFiscalPeriodCutoffCriteria)l_currentFromCriteria).getTimeInterval(), l_return, p_context);
            }
            else if(l_currentFromCriteria instanceof MonthDayTimeIntervalCutoffCriteria)
            {
              new MonthDayTimeIntervalCutoffCriteriaInternal(l_return, ((MonthDayTimeIntervalCutoffCriteria)l_currentFromCriteria).getTimeInterval(),
               ((MonthDayTimeIntervalCutoffCriteria)l_currentFromCriteria).getMonth(), ((MonthDayTimeIntervalCutoffCriteria)l_currentFromCriteria).getDay(), p_context);
            }
            else if(l_currentFromCriteria instanceof SupersededCutoffCriteria)
            {
              new SupersededCutoffCriteriaInternal(l_return, p_context);
            }
            else if(l_currentFromCriteria instanceof TaskCutoffCriteria)
            {
              new TaskCutoffCriteriaInternal(l_return, ((TaskCutoffCriteria)l_currentFromCriteria).getTaskName(), ((TaskCutoffCriteria)l_currentFromCriteria).getAbility(), p_context);
            }
            else if(l_currentFromCriteria instanceof YearsMonthsDaysTimeSpanCutoffCriteria)
            {
              new YearsMonthsDaysTimeSpanCutoffCriteriaInternal(l_return, ((YearsMonthsDaysTimeSpanCutoffCriteria)l_currentFromCriteria).getYears(),
                ((YearsMonthsDaysTimeSpanCutoffCriteria)l_currentFromCriteria).getMonths(), ((YearsMonthsDaysTimeSpanCutoffCriteria)l_currentFromCriteria).getDays(), p_context);
            }
          }
        }
        ((CutoffInternal)l_clonedCutoff).internalSetCutoffCriteriaMode(l_mode, l_return, p_context);

        // add retention phases
        if(l_phases != null)
        {
          for(int i = 0; i < l_phases.length; i ++)
          {
            RetentionPhase l_phaseToCopy = l_phases[i];
            ((DispositionRuleInternal)l_clonedRule).internalAddRetentionPhase(l_phaseToCopy, l_return, p_context);
          }
        }
      }

      if(l_return == null)
        throw new StorageServerException("DispositionRuleUtil:705 - Unexpected error occurred; the cloned ProcessDefinition should not be null.", p_context);

      return l_return;
    }
    catch(WorkflowException l_we)
    {
      throw new StorageServerException("DispositionRuleUtil:883", l_we, p_context);
    }
    catch(BridelinException l_xe)
    {
      // StorageServerException and InternalException pass through unchanged. Other Bridelin
      // exceptions are wrapped so the method keeps its declared exceptions.
      if(l_xe instanceof StorageServerException)
        throw(StorageServerException)l_xe;
      else if(l_xe instanceof InternalException)
        throw(InternalException)l_xe;
      else
        throw new StorageServerException("DispositionRuleUtil:883 - An unexcepted exception occurred", l_xe, p_context);
    }
	}
}
