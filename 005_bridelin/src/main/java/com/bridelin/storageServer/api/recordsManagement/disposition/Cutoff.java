package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DateCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.EndOfFiscalPeriodCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.MonthDayTimeIntervalCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.SupersededCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.TaskCutoffCriteriaInternal;
import com.bridelin.storageServer.recordsManagement.disposition.YearsMonthsDaysTimeSpanCutoffCriteriaInternal;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;
import com.bridelin.workflow.api.design.rules.conditions.ConditionDefinition;
import com.bridelin.workflow.api.design.rules.conditions.HasCurrentStatusDefinition;
import com.bridelin.workflow.api.design.rules.conditions.OrDefinition;
import com.bridelin.workflow.api.design.rules.conditions.StateEqualsDefinition;

/**
 * Represents a "satisfying a condition" element in a Version Repository object's disposition schedule.  It represents an application of not just its cutoff criteria, but all others that come before it
 * in its disposition schedule.  Cutoff objects cannot be directly created, but are always DispositionSchedule elements.  DispositionSchedule add methods return Cutoff objects.  Therefore this is the
 * only way to get the Cutoff object representing a given element in the schedule.
 *
 */
public abstract class Cutoff
	{

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/Cutoff.java#28 $");
		}

	/**
	 * Cutoff criteria's mode specifies how each object compares its triggering criteria to other criteria
     * of the same Cutoff, if any.
     *
	 *   Any Mode: 
	 *     - this criteria is triggered only if 1 or more criteria are satisfied
	 *     - it will be violated only if they are all violated
     *
	 *   All Mode:
	 *     - this criteria is triggered only when all other criteria are satisfied
	 *     - it will be violated if any other criteria are violated
     *
	 *   None Mode:
	 *     - this cutoff is triggered without regard to whether any other criteria have been met,
	 *       it is triggered as soon as its rule is added to the object
     *
	 */
	public static final int ANY_CUTOFF_CRITERIA_REQUIRED  = 0;
	/**
	 * ANY, ALL and NONE correspond to an OR connector, an AND connector and no connector in the
	 * cutoff's start rule.
	 */
	public static final int ALL_CUTOFF_CRITERIA_REQUIRED  = 1;
	public static final int NO_CUTOFF_CRITERIA = 2;

	private String m_id;
	private String m_parentID;


    private static final String PARENT_ACTIVITY = "PARENT_ACTIVITY";
    private static final String CUTOFF_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.CutoffPolicy";


	/**
	 * Gets this Cutoff object's criteria
     *
     * @param p_context the Context
	 */
	public CutoffCriteria[] getCutoffCriteria(Context p_context) throws BridelinException
		{
		// A read-only lookup, unlike the MODIFY_PROCESS lookups used by the mutating methods.
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "FIND_PROCESS", p_context);

		ActivityDefinition[] l_activities = l_process.getActivities();

		// Criteria are rebuilt from all activities of the rule's process, not only those linked to
		// this cutoff's start rule.
		return CutoffCriteria.recreateAll(l_activities, p_context);
		}


	/**
	 * Checks this Cutoff object's mode.
     *
     * @param p_context the Context
	 */
	public int getCutoffCriteriaMode(Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "FIND_PROCESS", p_context);
		ActivityDefinition l_cutoffActivity = DispositionRuleUtil.getChildActivityWithLabel(l_process, getID());

		ConditionDefinition l_condition = getModeCondition(l_cutoffActivity);
		
		if (l_condition == null)
			{
			return NO_CUTOFF_CRITERIA;
			}
		else if (l_condition instanceof AndDefinition)
			{
			return ALL_CUTOFF_CRITERIA_REQUIRED;
			}
		else if (l_condition instanceof OrDefinition)
			{
			return ANY_CUTOFF_CRITERIA_REQUIRED;
			}
		else	
			{
			// Only AND and OR connectors are ever created, so any other type means the stored rule
			// was built elsewhere.
			throw new StorageServerException("Cutoff:81 - Unexpected start condition of type " + l_condition.getClass().getName(), p_context);
			}
		}


    /**
     * Add a task to be monitored as cutoff criteria
     *
     * @param p_taskName the name of the task to be monitored
     * @param p_ability verifies caller has this ability for task in p_taskName
     * @param p_context the Context
     */
	public TaskCutoffCriteria addTaskCutoffCriteria(String p_taskName, Ability p_ability, Context p_context) throws BridelinException
		{
		// Every add method follows the same order: open the process for modification, find the
		// owning rule by its NAME and VIRTUAL_SERVER operands, create the criteria activity, wire
		// it into this cutoff's start rule, then record a DISPOSITION_RULE_MODIFIED event.
		// Integer.parseInt throws NumberFormatException if VIRTUAL_SERVER is not numeric.
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
		// The criteria activity must exist before addCriteriaToStartRule, which looks it up by the
		// criteria ID.
		TaskCutoffCriteria l_criteria = new TaskCutoffCriteriaInternal(l_process, p_taskName, p_ability, p_context);
		addCriteriaToStartRule(l_process, l_criteria, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		return l_criteria;
		}


    /**
     * Add a specific date to be evaluated as cutoff criteria
     *
     * @param p_month the month
     * @param p_day the day
     * @param p_year the year
     * @param p_context the Context
     */
	public DateCutoffCriteria addDateCutoffCriteria(int p_month, int p_day, int p_year, Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
		DateCutoffCriteria l_criteria = new DateCutoffCriteriaInternal(l_process, p_month, p_day, p_year, p_context);
		addCriteriaToStartRule(l_process, l_criteria, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		return l_criteria;
		}


    /**
     * Add a yearly datetime range to be evaluated as cutoff criteria
     *
     * @param p_intervalType the type of time interval for computing cutoff date
     * @param p_startMonth the starting month
     * @param p_startDay the starting day
     * @param p_context the Context
     */
	public MonthDayTimeIntervalCutoffCriteria addMonthDayTimeIntervalCutoffCriteria(int p_intervalType, int p_startMonth, int p_startDay, Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
		MonthDayTimeIntervalCutoffCriteria l_criteria = new MonthDayTimeIntervalCutoffCriteriaInternal(l_process, p_intervalType, p_startMonth, p_startDay, p_context);
		addCriteriaToStartRule(l_process, l_criteria, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		return l_criteria;
		}


    /**
     * Add to the date when a record is declared as cutoff criteria
     *
     * @param p_years the number of years to add to declaration date
     * @param p_months the number of months
     * @param p_days the number of days
     * @param p_context the Context
     */
	public YearsMonthsDaysTimeSpanCutoffCriteria addYearsMonthsDaysTimeSpanCutoffCriteria(int p_years, int p_months, int p_days, Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
		YearsMonthsDaysTimeSpanCutoffCriteria l_criteria = new YearsMonthsDaysTimeSpanCutoffCriteriaInternal(l_process, p_years, p_months, p_days, p_context);
		addCriteriaToStartRule(l_process, l_criteria, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		return l_criteria;
		}


    /**
     * Add the end of a fiscal period as cutoff criteria
     *
     * @param p_intervalType the type of fiscal interval for computing cutoff date
     * @param p_context the Context
     */
	public EndOfFiscalPeriodCutoffCriteria addEndOfFiscalPeriodCutoffCriteria(int p_intervalType, Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
        // This constructor takes the interval type before the process, unlike the others.
        EndOfFiscalPeriodCutoffCriteria l_criteria = new EndOfFiscalPeriodCutoffCriteriaInternal(p_intervalType, l_process, p_context);
		addCriteriaToStartRule(l_process, l_criteria, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		return l_criteria;
		}


    /**
     * Add superseded as cutoff criteria
     *
     * @param p_context the Context
     */
	public SupersededCutoffCriteria addSupersededCutoffCriteria(Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
		SupersededCutoffCriteria l_criteria = new SupersededCutoffCriteriaInternal(l_process, p_context);
		addCriteriaToStartRule(l_process, l_criteria, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		return l_criteria;
		}


	/**
	 * Removes this cutoff criteria from this Cutoff.
     *
     * @param p_context the Context
	 */
	public void removeCutoffCriteria(CutoffCriteria p_criteria, Context p_context) throws BridelinException
		{
		try
			{
			ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
			DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
			ActivityDefinition[] l_activities = l_process.getActivities();
			// Every activity whose label equals the criteria ID is removed. The start rule
			// condition that referenced it is not edited here.
			for (int i = 0; i < l_activities.length; i++)
				{
				if (l_activities[i].getLabel().equals(p_criteria.getID()))
					{
					l_process.removeActivity(l_activities[i]);
					}
				}
			// The event is recorded even when no activity matched.
			DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
			}
		catch (WorkflowException l_we)
			{
			throw new StorageServerException("Cutoff:168", l_we, p_context);
			}
		}


	/**
	 * Change the mode of this Cutoff object.
     *
     * @param p_mode desired mode, one of the CUTOFF_CRITERIA_* mode constants
     * @param p_context the Context
	 */
	public void setCutoffCriteriaMode(int p_mode, Context p_context) throws BridelinException
		{
		// After resolving the rule and process, this delegates to internalSetCutoffCriteriaMode,
		// which leaves the structure unchanged when the mode already matches or no criteria exist.
		// The modified event is still recorded in those cases.
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(m_parentID, "MODIFY_PROCESS", p_context);
		DispositionRule l_rule = DispositionManager.findDispositionRule(l_process.getOperand("NAME").getValue(), VirtualServerImpl.find(Integer.parseInt(l_process.getOperand("VIRTUAL_SERVER").getValue())), p_context);
		internalSetCutoffCriteriaMode(p_mode, l_process, p_context);
		DispositionRuleUtil.addDispositionRuleEventToTransactionalDataMap(l_rule.getID(), l_rule.getName(p_context), l_rule.getVirtualServer(p_context), "DISPOSITION_RULE_MODIFIED", p_context);
		}


	/**
	 * Get the ID corresponding to this element in the parent rule.
	 */
	protected String getID()
		{
		return m_id;
		}


    /**
     * Constructor called by DispositionRule to add a new Cutoff to a disposition rule
     *
     * @param p_rule the disposition rule receiving the new cutoff object
     * @param p_context the Context
     */
	protected Cutoff(DispositionRule p_rule, Context p_context) throws BridelinException
		{
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(p_rule.getID(), "MODIFY_PROCESS", p_context);
		// m_parentID is the process label, and it is also stored as the PARENT_ACTIVITY operand so
		// the reinstantiating constructor can recover it.
		m_parentID = l_process.getLabel();

		m_id = getNewID();

		ActivityDefinition l_activity = l_process.addActivity(m_id);
		// The TYPE operand marks this activity as a cutoff among the process's activities.
		l_activity.addOperand("TYPE", "CUTOFF");
		l_activity.addOperand(PARENT_ACTIVITY, l_process.getLabel());

		DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
		// The policy must be attached before the rules, so it exists whenever the activity
		// finishes.
		addCutoffPolicy(l_activity, p_context);

		// The outer AND holds the wait-for-process-start AND first. The mode connector is added
		// later, alongside it, by addCriteriaToStartRule.
		StartRuleDefinition l_startRule = l_activity.addStartRule();
		AndDefinition l_outermostAnd = l_startRule.assignAndCondition();
		AndDefinition l_waitUntilProcessStart = l_outermostAnd.addAndCondition();
		// The cutoff cannot start until the parent disposition process is off hold and in state 2.
		l_waitUntilProcessStart.addHasCurrentStatusCondition(l_process, DispositionRuleUtil.getOffHoldStatus(l_process));
		l_waitUntilProcessStart.addStateEqualsCondition(l_process, 2);

        ChangeRuleDefinition l_changeRule = l_activity.addChangeRule();
        // Once the cutoff activity reaches state 2 it is moved to state 3. Criteria and other
        // cutoffs wait on state 3.
        l_changeRule.assignStateEqualsCondition(l_activity, 2);
        l_changeRule.assignChageStateAction(3);
        }


	/**
	 * Constructor called by DispositionRule to add a new Cutoff and assign a known ID.
     *
     * @param p_ID the ID of the cutoff to add
     * @param p_ruleProcess the rule's process definition
	 * @param p_context the Context
	 */
	protected Cutoff(String p_ID, ProcessDefinition p_ruleProcess, VirtualServer p_vserver, Context p_context) throws BridelinException
		{
		m_parentID = p_ruleProcess.getLabel();
		m_id = p_ID;

		ActivityDefinition l_activity = p_ruleProcess.addActivity(m_id);
		l_activity.addOperand("TYPE", "CUTOFF");
		l_activity.addOperand(PARENT_ACTIVITY, p_ruleProcess.getLabel());

		DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
		addCutoffPolicy(l_activity, p_context);

		StartRuleDefinition l_startRule = l_activity.addStartRule();
		AndDefinition l_outermostAnd = l_startRule.assignAndCondition();
		AndDefinition l_waitUntilProcessStart = l_outermostAnd.addAndCondition();
		l_waitUntilProcessStart.addHasCurrentStatusCondition(p_ruleProcess, DispositionRuleUtil.getOffHoldStatus(p_ruleProcess));
		l_waitUntilProcessStart.addStateEqualsCondition(p_ruleProcess, 2);

        ChangeRuleDefinition l_changeRule = l_activity.addChangeRule();
        l_changeRule.assignStateEqualsCondition(l_activity, 2);
        l_changeRule.assignChageStateAction(3);
        }


    /**
     * Constructor called by DispositionRule to reintantiate Cutoff objects for a disposition rule
     *
     * @param p_activity activity definition of the cutoff
     * @param p_vServer where the cutoff resides
     */
	protected Cutoff(ActivityDefinition p_activity, VirtualServer p_vServer) throws InternalException
		{
		try
			{
			m_id = p_activity.getLabel();
			m_parentID = p_activity.getOperand("PARENT_ACTIVITY").getValue();
			}
		catch (WorkflowException l_we)
			{
			throw new InternalException("Cutoff:282", l_we);
			}
		}

	/**
	 * Internal version for setting mode of this Cutoff
     *
     * @param p_mode desired mode, one of the CUTOFF_CRITERIA_* mode constants
     * @param p_process current process definition
     * @param p_context the Context
     */
	protected void internalSetCutoffCriteriaMode(int p_mode, ProcessDefinition p_process, Context p_context) throws BridelinException
		{
		// The connector is read before the start rule is rebuilt. The old connector object is kept
		// in l_condition and its inner conditions are read from it below.
		ActivityDefinition l_cutoffActivity = DispositionRuleUtil.getChildActivityWithLabel(p_process, getID());

        //make any necessary adjustments
		ConditionDefinition l_condition = getModeCondition(l_cutoffActivity);
		// In NO_CUTOFF_CRITERIA mode there is nothing to convert. The mode only becomes ALL or ANY
		// once a criteria is added.
		if (l_condition  == null)
			{
			//no existing condition to change
			return; 
			}
		else if (l_condition instanceof AndDefinition && p_mode == ALL_CUTOFF_CRITERIA_REQUIRED)
			{
			//already set the way we're being asked to set it
			return;
			}
		else if (l_condition instanceof OrDefinition && p_mode == ANY_CUTOFF_CRITERIA_REQUIRED)
			{
			//already set the way we're being asked to set it
			return;
			}

        //if we need to make adjustments, we have to get the start rule so we can
        // modify the condition connecting the activity's criteria

        StartRuleDefinition l_startRule = l_cutoffActivity.getStartRules()[0];

		//the unchangeable part of the rule for both kinds
		AndDefinition l_newUnchangeableAnd = prepareUnchangeableAnd(l_startRule, p_process);

		//get and save the inner conditions.  we'll need to copy these regardless
		ConditionDefinition[] l_conditions = getInnerConditions(l_condition);

		//add the new desired condition connector
		ConditionDefinition l_newConditionConnector;
		// Any value other than ALL_CUTOFF_CRITERIA_REQUIRED builds an OR connector here.
		if (p_mode == ALL_CUTOFF_CRITERIA_REQUIRED)
			{
			l_newConditionConnector = l_newUnchangeableAnd.addAndCondition();
			}
		else //any mode
			{
			l_newConditionConnector = l_newUnchangeableAnd.addOrCondition();
			}

		//copy the inner conditions into the new condition
		for (int i = 0; i < l_conditions.length; i++)
			{
			// Conditions are copied rather than moved because they belong to the old connector
			// object.
			addCopyOfConditionToConnector(l_newConditionConnector, l_conditions[i]);
			}
		}


	//////////////////////////////////////////////////////////////////////////
	// private methods
	//
	//////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////
	// generate a new ID for a disposition rule object
	///////////////////////////////////////////////////////////

	private static String getNewID() throws BridelinException
		{
		// The IDs share the "disposition_other_objects" sequence, giving labels such as CUTOFF_42.
		// The same label is used to look up the activity later.
		return "CUTOFF_" + SequenceGenerator.getNextval("disposition_other_objects");
		}
		
	////////////////////////////////////////////////////////
	// Adds the given criteria to the start rule of this Cutoff
	///////////////////////////////////////////////////////
	private void addCriteriaToStartRule(ProcessDefinition p_process, CutoffCriteria p_cutoffCriteria, Context p_context) throws StorageServerException
		{
		try
			{
			ProcessDefinition l_process = p_process;

			ActivityDefinition l_cutoffActivity = DispositionRuleUtil.getChildActivityWithLabel(l_process, getID());
			ActivityDefinition l_criteriaActivity = DispositionRuleUtil.getChildActivityWithLabel(l_process, p_cutoffCriteria.getID());

			ConditionDefinition l_condition = getModeCondition(l_cutoffActivity);
			// A Cutoff in NO_CUTOFF_CRITERIA mode has no connector to attach to. Adding the first
			// criteria therefore switches it to ALL mode, so getCutoffCriteriaMode reports ALL
			// afterwards.
			if (l_condition == null)
				{
				//there is no existing condition, because the mode is No Cutoff Criteria. To
				//make it easy to add the new condition, default the mode to All Cutoff Criteria
				l_condition = createNewModeCondition(l_cutoffActivity, ALL_CUTOFF_CRITERIA_REQUIRED);
				}

			//now, the condition connector could be and or or, but in either case the inner and converts it to a valid
			//workflow condition since it now has at least 1 inner condition
			AndDefinition l_newCondition = null;
			// Each criteria gets its own inner AND under the connector. This keeps every child of
			// an AND/OR connector an AND, which is the shape addCopyOfConditionToConnector
			// requires when the mode is later changed.
			if (l_condition instanceof OrDefinition)
				{
				l_newCondition = ((OrDefinition)l_condition).addAndCondition();
				}
			else if (l_condition instanceof AndDefinition)
				{
				l_newCondition = ((AndDefinition)l_condition).addAndCondition();
				}

			if (l_newCondition == null)
				{
				throw new StorageServerException("Cutoff:404 - Bad mode condition.", p_context);
				}

			// The cutoff waits until the criteria activity is off hold and in state 3. State 3 is
			// also the state the cutoff's own change rule moves itself to, so one cutoff can act
			// as criteria for another in the same way.
			l_newCondition.addHasCurrentStatusCondition(l_criteriaActivity, DispositionRuleUtil.getOffHoldStatus(l_criteriaActivity));
			l_newCondition.addStateEqualsCondition(l_criteriaActivity, 3);
			}
		catch (WorkflowException l_we)
			{
			throw new StorageServerException("Cutoff:313", l_we, p_context);
			}
		catch (InternalException l_ie)
			{
			throw new StorageServerException("Cutoff:316", l_ie, p_context);
			}
		}


    //////////////////////////////////////////////////////////////////////////////
    // Adds the workflow policy callback to cutoff objects after they are completed
    //////////////////////////////////////////////////////////////////////////////
    private void addCutoffPolicy(ActivityDefinition l_activity, Context p_context) throws StorageServerException
        {
        try
            {
            // The policy name is the activity label plus "_FINISH", for example CUTOFF_42_FINISH.
            // It runs CutoffPolicy on the ProcessFinished event.
            l_activity.addPolicy(l_activity.getLabel() + "_FINISH", "ProcessFinished", CUTOFF_POLICY);
            }
        catch (WorkflowException l_we)
            {
            throw new StorageServerException("Cutoff:322", l_we, p_context);
            }
        }


    ///////////////////////////////////////////////////////////
    // helper method to get the conditions inside the given condition
    ///////////////////////////////////////////////////////////
    private ConditionDefinition[] getInnerConditions(ConditionDefinition p_condition) throws InternalException
        {
        try
            {
            if (p_condition instanceof AndDefinition)
                {
                return ((AndDefinition)p_condition).getConditions();
                }
            else if (p_condition instanceof OrDefinition)
                {
                return ((OrDefinition)p_condition).getConditions();
                }
            else //has no inner conditions
                {
                return new ConditionDefinition[0];
                }
            }
        catch (WorkflowException l_we)
            {
            throw new InternalException("Cutoff:335", l_we);
            }
        }


	///////////////////////////////////////////////////////////
	// use this method to add a new AndCondition into the given condition connector,
	// only works if the condition only contains StateEqualsDefinition and HasCurrentStatusDefinition
	// inside it.
	///////////////////////////////////////////////////////////
	private void addCopyOfConditionToConnector(ConditionDefinition l_conditionConnector, ConditionDefinition l_condition) throws InternalException  
		{
		try 
			{
			// Every child of a connector must be an AND, as built by addCriteriaToStartRule. Any
			// other shape aborts the mode change with an InternalException.
			if (!(l_condition instanceof AndDefinition))
				{
				 throw new InternalException("Cutoff:153 - Original activity has invalid start rule condition.");
				}
			AndDefinition l_innerAnd = (AndDefinition)l_condition;
			AndDefinition l_newInnerAnd;

			if (l_conditionConnector instanceof AndDefinition)
				{
				l_newInnerAnd = ((AndDefinition)l_conditionConnector).addAndCondition();
				}
			else
				{
				// The connector is assumed to be an OR whenever it is not an AND. The callers only
				// pass connectors created by addAndCondition or addOrCondition.
				l_newInnerAnd = ((OrDefinition)l_conditionConnector).addAndCondition();
				}

			ConditionDefinition[] l_innerConditions = l_innerAnd.getConditions();
			for (int j = 0; j < l_innerConditions.length; j++)
				{
				// Only StateEquals and HasCurrentStatus tests are copied, which are the two kinds
				// addCriteriaToStartRule adds. Anything else is rejected rather than silently
				// dropped.
				if (l_innerConditions[j] instanceof StateEqualsDefinition)
					{
					StateEqualsDefinition l_stateEquals = (StateEqualsDefinition)l_innerConditions[j];
					l_newInnerAnd.addStateEqualsCondition(l_stateEquals.getActivity(), l_stateEquals.getState());
					}
				else if (l_innerConditions[j] instanceof HasCurrentStatusDefinition)
					{
					HasCurrentStatusDefinition l_hasCurrentStatus = (HasCurrentStatusDefinition)l_innerConditions[j];
					l_newInnerAnd.addHasCurrentStatusCondition(l_hasCurrentStatus.getActivity(), l_hasCurrentStatus.getStatus());
					}
				else
					{
					throw new InternalException("Cutoff:152 - Original activity has invalid start rule condition.");
					}
				}
			}
		catch (WorkflowException l_we)
			{
			throw new InternalException("Cutoff:365", l_we);
			}
		}


	///////////////////////////////////////////////////////////
	// Gets the or or and condition that connects a cutoff's criteria's
	// condition to the condition that changes state when the disposition
	// schedule starts.
	///////////////////////////////////////////////////////////
	private ConditionDefinition getModeCondition(ActivityDefinition p_activity) throws InternalException, WorkflowException
		{
		StartRuleDefinition[] l_startRules = p_activity.getStartRules();
		if (l_startRules.length != 1)
			{
			throw new InternalException("Cutoff:492 - There are " + l_startRules.length + " start rules on the cutoff activity, when there should only be 1");
			}

		// The start rule's condition is always an outer AND built by the constructors or
		// prepareUnchangeableAnd, so the cast holds for activities made here. Its children are the
		// wait-for-process-start AND plus, at most, one mode connector.
		AndDefinition l_unchangeableAndCondition = (AndDefinition)l_startRules[0].getCondition();
		ConditionDefinition[] l_conditions = l_unchangeableAndCondition.getConditions();
		// More than two children means the structure was not built by this class.
		if (l_conditions.length > 2)
			{
			throw new InternalException("Cutoff:495 - There are " + l_conditions.length + " conditions on the unchangeable and condition where there should be at most 2");
			}
		else if (l_conditions.length == 1)
			{
			// Only the wait-for-process-start AND is present, which is how NO_CUTOFF_CRITERIA is
			// stored; getCutoffCriteriaMode maps this null back to that mode.
			return null;
			}
		else //two conditions, ignore the one that's the start of the disposition schedule
			{
			// With two children, the order is not relied on. The mode connector is whichever child
			// does not test the parent process's state.
			for (int i = 0; i < l_conditions.length; i++)
				{
				if (!dependsOnDispositionScheduleStart(l_conditions[i]))
					{
					return l_conditions[i];
					}
				}
			}
		// Reached when both children test the parent process's state, so neither can be told apart
		// as the connector.
		throw new InternalException("Cutoff:500 - This activity has no mode condition!");
		}

	///////////////////////////////////////////////////////////////////////
	// helper method to look for the condition in the given condition
	// connector that depends on the disposition schedule starting
	///////////////////////////////////////////////////////////////////////
	private boolean dependsOnDispositionScheduleStart(ConditionDefinition p_condition) throws WorkflowException
		{
		if (p_condition instanceof AndDefinition)
			{
			AndDefinition l_and = (AndDefinition)p_condition;
			ConditionDefinition[] l_conditions = l_and.getConditions();
			for (int i = 0; i < l_conditions.length; i++)
				{
				if (l_conditions[i] instanceof StateEqualsDefinition)
					{
					StateEqualsDefinition l_stateEquals = (StateEqualsDefinition)l_conditions[i];
					// A StateEquals test on the parent process label marks the
					// wait-for-process-start AND. Criteria ANDs test criteria activities instead,
					// so they never match here.
					if (l_stateEquals.getActivity().getLabel().equals(m_parentID))
						{
						return true;
						}
					}
				}
			}

		return false;
		}


	/////////////////////////////////////////////////////
	// Sets up the part of a rule that has to stay the same
	/////////////////////////////////////////////////////
	private AndDefinition prepareUnchangeableAnd(StartRuleDefinition p_startRule, ProcessDefinition p_parent) throws WorkflowException, InternalException
		{
		AndDefinition l_unchangeableAnd = p_startRule.assignAndCondition();
		// The child is the same wait-for-process-start AND that the constructors build.
		// getModeCondition depends on it testing the parent's state to tell it apart from the
		// connector.
		AndDefinition l_waitUntilProcessStart = l_unchangeableAnd.addAndCondition();
		l_waitUntilProcessStart.addHasCurrentStatusCondition(p_parent, DispositionRuleUtil.getOffHoldStatus(p_parent));
		l_waitUntilProcessStart.addStateEqualsCondition(p_parent, 2);
		
		return l_unchangeableAnd;
		}


	///////////////////////////////////////////////////////////////////////////////////////
	// Prepares a start rule condition for a new condition connector in the given mode.
	// Requires that the start rule not already have this condition.
	///////////////////////////////////////////////////////////////////////////////////////
	private ConditionDefinition createNewModeCondition(ActivityDefinition p_activity, int p_mode) throws WorkflowException, InternalException
		{
		StartRuleDefinition[] l_startRules = p_activity.getStartRules();
		if (l_startRules.length != 1)
			{
			throw new InternalException("Cutoff:524 - There are " + l_startRules.length + " start rules on the cutoff activity, when there should only be 1");
			}

		AndDefinition l_unchangeableAndCondition = (AndDefinition)l_startRules[0].getCondition();
		ConditionDefinition[] l_conditions = l_unchangeableAndCondition.getConditions();
		// This requires NO_CUTOFF_CRITERIA mode, meaning only the process-start wait is present.
		// Adding a second connector alongside an existing one would make getModeCondition's count
		// check fail later.
		if (l_conditions.length != 1)
			{
			throw new InternalException("Cutoff:527 - There are " + l_conditions.length + " conditions on the unchangeable and condition where there should be exactly 1");
			}
		else
			{
			if (p_mode == ALL_CUTOFF_CRITERIA_REQUIRED)
				{
				return l_unchangeableAndCondition.addAndCondition();
				}
			else
				{
				return l_unchangeableAndCondition.addOrCondition();
				}
			}
		}
	}
