/*
 * Retention step that completes once a companion activity tied to supersession finishes. Each step
 * adds two activities to its phase process: SUPERSEDED_ plus the step ID, which starts when the
 * process reaches state 2, and the main step activity from RetentionStep. A change rule moves the
 * main activity to state 3 once the companion is in state 3 and the main activity is in state 2.
 * Steps compare equal by ID alone.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;

public abstract class SupersededRetentionStep extends RetentionStep
	{
	public boolean equals(Object pi_object)
		{
		if(!(pi_object instanceof SupersededRetentionStep))
			return (false);
		SupersededRetentionStep p_step = (SupersededRetentionStep)pi_object;
		if( p_step.getID().equals(getID()))
			return (true);
		return (false);
		}

	public int hashCode()
		{ return (getID().hashCode()); }
	
	/**
	 * Looks up the phase's MODIFY_PROCESS definition, builds both activities, then lets the
	 * phase's RetentionResult, if any, start after this step's main activity. With no previous
	 * step the process itself is the predecessor, so the main activity starts when the process
	 * reaches state 3.
	 */
	protected SupersededRetentionStep(RetentionPhase pi_phase, RetentionStep pi_previousRetentionStep, Context pi_ctx)
		throws BridelinException
		{
		// Must come first: getSupersededID builds the companion label from m_id.
		m_id = getNewID();
		ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(pi_phase.getID(), "MODIFY_PROCESS", pi_ctx);
		ActivityDefinition l_supersededActivity = createNewSupersededActivity(l_process);
		l_supersededActivity.addOperand(RetentionPhaseUtil.PHASE_ID, l_process.getLabel());
	
		ActivityDefinition l_activity;
		if(pi_previousRetentionStep == null)
			l_activity = createNewMainActivity(l_process, getID(), l_supersededActivity, l_process);
		else
			l_activity = createNewMainActivity(l_process, getID(), l_supersededActivity, pi_previousRetentionStep.getMainActivity(l_process));

		RetentionResult l_result = pi_phase.getRetentionResult(pi_ctx);
		if(l_result != null)
			l_result.startAfter(l_activity, l_process);
		}	
	
	/**
	 * Same as the phase-based constructor, but the process and result are passed in, so no lookup
	 * is made.
	 */
	protected SupersededRetentionStep(ProcessDefinition pi_phaseProcess, RetentionStep pi_previousRetentionStep, RetentionResult pi_result, Context pi_ctx)
		throws BridelinException
		{
		m_id = getNewID();
		ActivityDefinition l_supersededActivity = createNewSupersededActivity(pi_phaseProcess);
		l_supersededActivity.addOperand(RetentionPhaseUtil.PHASE_ID, pi_phaseProcess.getLabel());
		
		ActivityDefinition l_activity;
		if(pi_previousRetentionStep == null)
			l_activity = createNewMainActivity(pi_phaseProcess, getID(), l_supersededActivity, pi_phaseProcess);
		else
			l_activity = createNewMainActivity(pi_phaseProcess, getID(), l_supersededActivity, pi_previousRetentionStep.getMainActivity(pi_phaseProcess));

		if(pi_result != null)
			pi_result.startAfter(l_activity, pi_phaseProcess);		
		}
	
	protected ActivityDefinition getSupersededActivity(ProcessDefinition pi_parent)
		throws BridelinException
		{ return (DispositionRuleUtil.getChildActivityWithLabel(pi_parent, getSupersededID())); }
	
	/**
	 * Wraps an existing step by ID without changing any process.
	 */
	protected SupersededRetentionStep(String pi_id)
		throws BridelinException
		{
		m_id = pi_id;		
		}
	
	/**
	 * For example, sequence value 42 gives RETENTION_STEP_42 and the companion
	 * SUPERSEDED_RETENTION_STEP_42; the sequence is shared with the other disposition objects in
	 * this package.
	 */
	private static String getNewID() throws BridelinException
		{ return ("RETENTION_STEP_" + SequenceGenerator.getNextval("disposition_other_objects")); }
	
	protected ActivityDefinition createNewSupersededActivity(ProcessDefinition pi_process)
		throws InternalException
		{
		try
			{
			ActivityDefinition l_activity = pi_process.addActivity(getSupersededID());
			StartRuleDefinition l_startRule = l_activity.addStartRule();
			l_startRule.assignStateEqualsCondition(pi_process, 2);
			l_activity.addOperand("TYPE", "SUPERSEDED");
			l_activity.addOperand("DATE_COMPLETED", "");
			l_activity.addOperand("EXPECTED_DATE_COMPLETED", "");
			
			DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
			return (l_activity);
			}
		catch (WorkflowException l_we)
			{ throw new InternalException("SupersededRetentionStep:151", l_we); }
		}
	
	/**
	 * Overloads the base method, passing TYPE SUPERSEDED_RETENTION_STEP. Because the change rule
	 * is an and-condition, the companion reaching state 3 has no effect until the main activity is
	 * itself in state 2.
	 */
	protected ActivityDefinition createNewMainActivity(ProcessDefinition pi_parent, String pi_id, ActivityDefinition pi_taskActivity, ActivityDefinition pi_previousActivity)
		throws InternalException
		{
		try
			{
			ActivityDefinition l_newActivity = super.createNewMainActivity(pi_parent, pi_id, "SUPERSEDED_RETENTION_STEP", pi_previousActivity);
			
			ChangeRuleDefinition l_changeRule = l_newActivity.addChangeRule();
			l_changeRule.assignChageStateAction(3);
			AndDefinition l_andCondition = l_changeRule.assignAndCondition();
			l_andCondition.addStateEqualsCondition(pi_taskActivity, 3);
			l_andCondition.addStateEqualsCondition(l_newActivity, 2);
			
			return (l_newActivity);
			}
		catch (WorkflowException l_we)
			{ throw new InternalException("SupersededRetentionStep:170", l_we); }
		}
	
	private String getSupersededID()
		{ return ("SUPERSEDED_" + m_id); }
	
	
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/SupersededRetentionStep.java#16 $");
		}
	}
