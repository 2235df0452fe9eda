/*
 * Cutoff criterion tied to the record being superseded, stored as a workflow activity labelled
 * CUTOFF_BY_SUPERSEDED_ plus a sequence number. One constructor creates that activity in a
 * process; the other only wraps an existing ID.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

public abstract class SupersededCutoffCriteria extends CutoffCriteria
	{
	public String getTaskName() { return ("SUPERSEDED"); }
	
	protected SupersededCutoffCriteria(ProcessDefinition pi_process, Context pi_ctx)
		throws BridelinException
		{
		// m_id must be assigned before createChildActivity, which labels the new activity with it.
		m_id = getNewID();
		createChildActivity(pi_process, pi_ctx);
		}
	
	/**
	 * Adds the activity, the cutoff start rule from CutoffCriteria, a TYPE operand and the
	 * timestamp policy operands; workflow and internal failures are rethrown as
	 * StorageServerException carrying pi_ctx.
	 */
	protected ActivityDefinition createChildActivity(ProcessDefinition pi_process, Context pi_ctx)
		throws StorageServerException
		{
		try
			{
			ActivityDefinition l_activity = pi_process.addActivity(m_id);
			addCutoffStartRule(l_activity, pi_process);
			l_activity.addOperand("TYPE", "SUPERSEDED_CUTOFF_CRITERIA");
			DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
			return (l_activity);
			}
		catch (WorkflowException l_we)
			{ throw new StorageServerException("SupersededCutoffCriteria:94", l_we, pi_ctx); }
		catch (InternalException l_ie)
			{ throw new StorageServerException("SupersededCutoffCriteria:96", l_ie, pi_ctx); }
		}
	
	/**
	 * Rebuilds the object for an existing activity; no process is touched.
	 */
	protected SupersededCutoffCriteria(String pi_id, Context pi_ctx)
		throws BridelinException
		{
		m_id = pi_id;
		}
	
	private static String getNewID() throws BridelinException
		{ return ("CUTOFF_BY_SUPERSEDED_" + SequenceGenerator.getNextval("disposition_other_objects")); }
	
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/SupersededCutoffCriteria.java#15 $");
		}
	}
