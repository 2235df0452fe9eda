/*
 * Cutoff criterion tied to a named task and an Ability, stored as a workflow activity labelled
 * CUTOFF_BY_TASK_ plus a sequence number. The creating constructor adds that activity to a
 * process; the other rebuilds the object from a stored ID, task name and ability key.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public abstract class TaskCutoffCriteria extends CutoffCriteria
	{
	private String m_taskName;
	private Ability m_ability;
		
	public String getTaskName() { return (m_taskName); }
	
	public Ability getAbility()
		throws BridelinException
		{ return (m_ability); }
	
	protected TaskCutoffCriteria(ProcessDefinition pi_process, String pi_taskName, Ability pi_ability, Context pi_ctx)
		throws BridelinException
		{
		m_taskName = pi_taskName;
		m_ability = pi_ability;
		// Task name and ability are set before the activity is created, since createChildActivity
		// writes both into it.
		m_id = getNewID();
		createChildActivity(pi_process, pi_ctx);
		}
	
	/**
	 * Besides the start rule from CutoffCriteria, stores TASK and ABILITY operands and assigns the
	 * ability as actor in TASK_ROLE; workflow and internal failures become StorageServerException
	 * with pi_ctx.
	 */
	protected ActivityDefinition createChildActivity(ProcessDefinition pi_process, Context pi_ctx)
		throws StorageServerException
		{
		try
			{
			ActivityDefinition l_activity = pi_process.addActivity(m_id);
			addCutoffStartRule(l_activity, pi_process);
			l_activity.addOperand("TYPE", "TASK_CUTOFF_CRITERIA");
			l_activity.addOperand("TASK", m_taskName);
			l_activity.addOperand("ABILITY", m_ability.getKey());
			l_activity.addAbilityActor(m_ability.getKey(), "TASK_ROLE");
			DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
			return (l_activity);
			}
		catch (WorkflowException l_we)
			{ throw new StorageServerException("TaskCutoffCriteria:94", l_we, pi_ctx); }
		catch (InternalException l_ie)
			{ throw new StorageServerException("TaskCutoffCriteria:96", l_ie, pi_ctx); }
		}
	
	/**
	 * Rebuild path: resolves the ability from its key through RolesManager and creates no
	 * activity.
	 */
	protected TaskCutoffCriteria(String pi_id, String pi_taskName, String pi_abilityKey, Context pi_ctx)
		throws BridelinException
		{
		m_id = pi_id;
		m_taskName = pi_taskName;		
		m_ability = RolesManager.findAbilityByKey(pi_abilityKey, pi_ctx);
		}
	
	/**
	 * For example, sequence value 7 gives CUTOFF_BY_TASK_7.
	 */
	private static String getNewID() throws BridelinException
		{ return ("CUTOFF_BY_TASK_" + SequenceGenerator.getNextval("disposition_other_objects")); }
	
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TaskCutoffCriteria.java#18 $");
		}
	}
