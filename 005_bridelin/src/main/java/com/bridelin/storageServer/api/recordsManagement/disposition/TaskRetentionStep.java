/*
 * Retention step that completes once a named task, assigned to holders of an Ability, is done.
 * Each step adds a companion activity TASK_ plus the step ID, with TASK, TYPE and ABILITY operands
 * and the ability as TASK_ROLE actor, which starts when the phase process is in state 2. It also
 * adds the main step activity from RetentionStep, which a change rule moves to state 3 once the
 * companion is in state 3 and the main activity is in state 2. A third constructor reads the task
 * name and ability back from the stored companion.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;

public abstract class TaskRetentionStep extends RetentionStep
	{
	private Ability m_ability;
	private String m_taskName;
	
	public Ability getAbility() throws BridelinException
		{ return (m_ability); }
	
	public String getTaskName() throws BridelinException
		{ return (m_taskName); }
	
	/**
	 * Steps are equal when their IDs match, whatever their task or ability; hashCode agrees by
	 * hashing the ID.
	 */
	public boolean equals(Object pi_object)
		{
		if(!(pi_object instanceof TaskRetentionStep))
			return (false);
		TaskRetentionStep p_step = (TaskRetentionStep)pi_object;
		if( p_step.getID().equals(getID()))
			return (true);
		return (false);
		}

	public int hashCode()
		{ return (getID().hashCode()); }
	
	/**
	 * Resolves the phase's MODIFY_PROCESS definition and creates the companion and main
	 * activities. If the phase has a RetentionResult, that result then starts after this main
	 * activity. Without a previous step the process itself is the predecessor.
	 */
	protected TaskRetentionStep(RetentionPhase pi_phase, RetentionStep pi_previousRetentionStep, String pi_taskName, Ability pi_ability, Context pi_ctx)
		throws BridelinException
		{
		// Set before createNewTaskActivity, which reads m_id through getTaskID.
		m_id = getNewID();
		m_ability = pi_ability;
		m_taskName = pi_taskName;
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(pi_phase.getID(), "MODIFY_PROCESS", pi_ctx);
		ActivityDefinition l_taskActivity = createNewTaskActivity(pi_taskName, pi_ability, l_process);
		l_taskActivity.addOperand(RetentionPhaseUtil.PHASE_ID, l_process.getLabel());

		ActivityDefinition l_activity;
		if(pi_previousRetentionStep == null)
			l_activity = createNewMainActivity(l_process, getID(), l_taskActivity, l_process);
		else
			l_activity = createNewMainActivity(l_process, getID(), l_taskActivity, pi_previousRetentionStep.getMainActivity(l_process));
		
		RetentionResult l_result = pi_phase.getRetentionResult(pi_ctx);
		if(l_result != null)
			l_result.startAfter(l_activity, l_process);
		}
	
	/**
	 * Variant for callers that already hold the phase process and result; behaves like the
	 * constructor above without the lookup.
	 */
	protected TaskRetentionStep(ProcessDefinition pi_phaseProcess, RetentionStep pi_previousRetentionStep, String pi_taskName, Ability pi_ability, RetentionResult pi_result, Context pi_ctx)
		throws BridelinException
		{
		m_id = getNewID();
		m_ability = pi_ability;
		m_taskName = pi_taskName;
		ActivityDefinition l_taskActivity = createNewTaskActivity(pi_taskName, pi_ability, pi_phaseProcess);
		l_taskActivity.addOperand(RetentionPhaseUtil.PHASE_ID, pi_phaseProcess.getLabel());
		
		ActivityDefinition l_activity;
		if(pi_previousRetentionStep == null)
			l_activity = createNewMainActivity(pi_phaseProcess, getID(), l_taskActivity, pi_phaseProcess);
		else
			l_activity = createNewMainActivity(pi_phaseProcess, getID(), l_taskActivity, pi_previousRetentionStep.getMainActivity(pi_phaseProcess));

		if(pi_result != null)
			pi_result.startAfter(l_activity, pi_phaseProcess);		
		}
	
	protected ActivityDefinition getTaskActivity(ProcessDefinition pi_parent)
		throws BridelinException
		{ return (DispositionRuleUtil.getChildActivityWithLabel(pi_parent, getTaskID())); }
	
	/**
	 * Reads back the ABILITY and TASK operands written by createNewTaskActivity, so pi_parent must
	 * hold a companion labelled TASK_ plus pi_id; lookup failures are rethrown as
	 * StorageServerException with pi_ctx.
	 */
	protected TaskRetentionStep(ProcessDefinition pi_parent, String pi_id, Context pi_ctx)
		throws BridelinException
		{
		try
			{
			// Assigned first because getTaskActivity builds its label from m_id.
			m_id = pi_id;
			ActivityDefinition l_activity = getTaskActivity(pi_parent);
			m_ability = RolesManager.findAbilityByKey(DispositionRuleUtil.getOperandByName(l_activity, "ABILITY").getValue(), pi_ctx);
			m_taskName= DispositionRuleUtil.getOperandByName(l_activity, "TASK").getValue();
			}
		catch (WorkflowException l_we)
			{ throw new StorageServerException("TaskRetentionStep:206", l_we, pi_ctx); }
		catch (InternalException l_ie)
			{ throw new StorageServerException("TaskRetentionStep:210", l_ie, pi_ctx); }
		}
	
	/**
	 * Labels the activity through getTaskID, so m_id must already be set; for step ID
	 * RETENTION_STEP_42 the label is TASK_RETENTION_STEP_42.
	 */
	protected ActivityDefinition createNewTaskActivity(String pi_taskName, Ability pi_ability, ProcessDefinition pi_process)
		throws InternalException
		{
		try
			{
			ActivityDefinition l_activity = pi_process.addActivity(getTaskID());
			StartRuleDefinition l_startRule = l_activity.addStartRule();
			l_startRule.assignStateEqualsCondition(pi_process, 2);
			l_activity.addOperand("TASK", pi_taskName);
			l_activity.addOperand("TYPE", "TASK");
			l_activity.addOperand("ABILITY", pi_ability.getKey());
			l_activity.addAbilityActor(pi_ability.getKey(), "TASK_ROLE");
			
			DispositionRuleUtil.addOffHoldStatus(l_activity);
			l_activity.addOperand("DATE_COMPLETED", "");
			l_activity.addOperand("EXPECTED_DATE_COMPLETED", "");
			
			DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
			return (l_activity);
			}
		catch (WorkflowException l_we)
			{ throw new InternalException("TaskRetentionStep:166", l_we); }
		}
	
	/**
	 * Overloads the base method with TYPE TASK_RETENTION_STEP. Because the change rule is an
	 * and-condition, finishing the task has no effect on the main activity until that activity is
	 * itself in state 2.
	 */
	protected ActivityDefinition createNewMainActivity(ProcessDefinition pi_parent, String pi_id, ActivityDefinition pi_taskActivity, ActivityDefinition pi_previousActivity)
		throws InternalException
		{
		try
			{
			ActivityDefinition l_newActivity = super.createNewMainActivity(pi_parent, pi_id, "TASK_RETENTION_STEP", pi_previousActivity);
			ChangeRuleDefinition l_changeRule = l_newActivity.addChangeRule();
			l_changeRule.assignChageStateAction(3);
			AndDefinition l_andCondition = l_changeRule.assignAndCondition();
			l_andCondition.addStateEqualsCondition(pi_taskActivity, 3);
			l_andCondition.addStateEqualsCondition(l_newActivity, 2);
			return (l_newActivity);
			}
		catch (WorkflowException l_we)
			{ throw new InternalException("TaskRetentionStep:185", l_we); }
		}
	
	private String getTaskID()
		{ return ("TASK_" + m_id); }
	
	/**
	 * Uses the same RETENTION_STEP_ prefix and sequence as SupersededRetentionStep, so both kinds
	 * of step draw their numbers from one series.
	 */
	private static String getNewID() throws BridelinException
		{ return ("RETENTION_STEP_" + SequenceGenerator.getNextval("disposition_other_objects")); }
		
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TaskRetentionStep.java#21 $");
		}
	}
