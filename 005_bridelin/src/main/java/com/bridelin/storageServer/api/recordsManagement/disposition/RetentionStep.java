/*
 * Models one step of a retention phase as a labelled child activity in a workflow
 * ProcessDefinition, and rebuilds the ordered chain of steps from such a process. Subclasses set
 * m_id and call createNewMainActivity, which adds an activity whose start rule waits for the
 * previous activity to reach state 3. recreateAllAndPutInOrder later follows those start-rule
 * links to recover the order.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.api.design.rules.conditions.AndDefinition;

import java.util.ArrayList;

public abstract class RetentionStep
	{
	/**
	 * Label of this step's main activity in its phase process; each subclass constructor sets it,
	 * and getMainActivity, getPhase and the subclasses' equals and hashCode rely on it.
	 */
	protected String m_id;
	
	protected abstract ActivityDefinition copyAsChildWithStartRule(ProcessDefinition pi_parentToBeAddedTo, ActivityDefinition pi_sourceActivityToCopy, VirtualServer pi_vs, ProcessDefinition pi_sourceParent, Context pi_ctx)
		throws BridelinException;

	protected String getID() { return m_id; }
	
	protected ActivityDefinition getMainActivity(ProcessDefinition pi_process) throws InternalException
		{
		return (DispositionRuleUtil.getChildActivityWithLabel(pi_process, getID()));
		}
	
	/**
	 * Looks the step's activity up by ID through DispositionRuleUtil rather than in a given
	 * process, reads its PHASE_ID operand and resolves the phase from that value.
	 */
	protected RetentionPhase getPhase(Context pi_ctx)
		throws BridelinException
		{
		ActivityDefinition l_activity = DispositionRuleUtil.findActivityDefinitionByID(getID(), pi_ctx);
		OperandDefinition l_operand = l_activity.getOperand(RetentionPhaseUtil.PHASE_ID);
		return (DispositionManager.findRetentionPhaseByID(l_operand.getValue(), pi_ctx));
		}
	
	/**
	 * Each activity whose start depends on pi_process reaching state 3 replaces the earlier
	 * candidate, so the last match picks the start. The chain is then followed through
	 * findNextStep until it returns null. Returns null when no start step is found, otherwise the
	 * steps in chain order.
	 */
	protected static RetentionStep[] recreateAllAndPutInOrder(ProcessDefinition pi_process, ActivityDefinition[] pi_activities, Context pi_ctx)
		throws BridelinException
		{
		RetentionStep l_firstStep = null;
		for(int i = 0; i < pi_activities.length; i++)
			{
			if(DispositionRuleUtil.doesActivityStartDependOnOtherActivityStateEquals(pi_activities[i], pi_process, 3))
				l_firstStep = RetentionPhaseUtil.attemptToCreateStepSubclass(pi_process, pi_activities[i], pi_ctx);
			}
		if(l_firstStep == null)
			return (null);
		ArrayList l_steps = new ArrayList();
		RetentionStep l_nextStep = l_firstStep;
		while(l_nextStep != null)
			{
			l_steps.add(l_nextStep);
			l_nextStep = findNextStep(l_nextStep, pi_activities, pi_process, pi_ctx);
			}
		return ((RetentionStep[])l_steps.toArray(new RetentionStep[0]));
		}
	
	protected ActivityDefinition createNewMainActivity(ProcessDefinition pi_parent, String pi_id, String pi_type, ActivityDefinition pi_previousActivity)
		throws InternalException
		{
		try
			{
			ActivityDefinition l_newActivity = pi_parent.addActivity(pi_id);
			l_newActivity.addOperand("TYPE", pi_type);
			l_newActivity.addOperand(RetentionPhaseUtil.PHASE_ID, pi_parent.getLabel());
			
			StartRuleDefinition l_startRule = l_newActivity.addStartRule();
			// The step starts only when pi_previousActivity is in state 3 and also has the
			// off-hold status DispositionRuleUtil gives for it; subclasses pass the phase process
			// itself when there is no earlier step.
			AndDefinition l_and = l_startRule.assignAndCondition();
			l_and.addStateEqualsCondition(pi_previousActivity, 3);
			l_and.addHasCurrentStatusCondition(pi_previousActivity, DispositionRuleUtil.getOffHoldStatus(pi_previousActivity));
			
			DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_newActivity);
			return (l_newActivity);
			}
		catch (WorkflowException l_we)
			{ throw new InternalException("RetentionStep:152", l_we); }
		}
	
	/**
	 * Scans in array order and returns the first activity that both starts on pi_lastStep's main
	 * activity reaching state 3 and yields a step from RetentionPhaseUtil; null ends the chain.
	 * WorkflowException is rethrown as InternalException.
	 */
	private static RetentionStep findNextStep(RetentionStep pi_lastStep, ActivityDefinition[] pi_allPossibleActivities, ProcessDefinition pi_process, Context pi_ctx)
		throws BridelinException
		{
		try
			{
			ActivityDefinition l_startFromActivity = pi_lastStep.getMainActivity(pi_process);
			for(int i = 0; i < pi_allPossibleActivities.length; i++)
				{
				if(DispositionRuleUtil.doesActivityStartDependOnOtherActivityStateEquals(pi_allPossibleActivities[i], l_startFromActivity, 3))
					{
					RetentionStep l_step = RetentionPhaseUtil.attemptToCreateStepSubclass(pi_process, pi_allPossibleActivities[i], pi_ctx);
					if(l_step != null)
						return (l_step);
					}
				}
			return (null);
			}
		catch (WorkflowException l_we)
			{ throw new InternalException("RetentionStep:118", l_we); }
		}
	
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/RetentionStep.java#19 $");
		}
	}
