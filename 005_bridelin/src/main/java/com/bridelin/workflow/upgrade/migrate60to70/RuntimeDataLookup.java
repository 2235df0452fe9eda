package com.bridelin.workflow.upgrade.migrate60to70;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This object stores and handles access to necessary runtime data for the entire workflow instance
 * 
 */
public class RuntimeDataLookup
{

	/** Map of stored data */
	private Map<Long, DataStore> m_map = new HashMap<Long, DataStore>();

	/** real id of the workflow instance */
	private Long m_realId = null;

	/** id of the workflow instance */
	private String m_workflowId = null;

	/** There is a possible trap in approval steps. Step ID of approval step is needed. By default -1 is set 
	 * only to avoid null values. If it will left as -1 (invalid for real existing step) checking method 
	 * will throw exception. That is the way how indirectly check if approval step was correctly determined.
	 * */
	private int m_approvalStepId = -1;

	/** see description to getDefinition method */
	private ProcessDefinition m_definition = null;

	/** describes where task node is placed from approval node "view" */
	public static enum TaskPlacement
	{
		BEFORE_APPROVAL,
		APPROVAL_BLOCK,
		AFTER_APPROVAL_COMMON,
		AFTER_APPROVAL_POSITIVE,
		AFTER_APPROVAL_NEGATIVE,
		RESTART_OR_ABORT,
		/**
		 * In architecture there it is possible to create situations where it is not possible to reach
		 * node by any possibilities at all. Reactor is not able also to correctly recognize in what
		 * place of model it is... So there has to be some possibility not only mean that node has not
		 * been checked yet but also situation that something which can not be reachable anyway is.
		 */
		NEVER_REACHABLE,
		/** This element means that node has not been checked *yet*. */
		NULL;
	}

	/** describes more detailed type of node */
	public static enum TaskType
	{
		// main task types
		SYSTEM,
		OTHER_TYPE,
		APPROVAL_ACTION,
		SET_BOOLEAN_ACTION,
		// several types of decisions
		APPROVAL_DECISION,
		IF_DECISION,
		RESTART_ABORT,
		/** This element means that node has not been checked *yet*. */
		NULL;
	}

	/**
	 * Returns type (detailed) of activity with proper id.
	 * 
	 * @param p_realId
	 *            id of requested node
	 * @exception DataNotSetException
	 *                is thrown if unknown id has been put as argument.
	 */
	public TaskType getActivityType(long p_realId) throws DataNotSetException
	{
		// Any id that was never written to fails here before the NULL check, so an unknown id and
		// a known id whose type is still unchecked both throw DataNotSetException.
		TaskType l_activityType = getDataStoreForRead(p_realId).m_activityType;
		if (l_activityType == TaskType.NULL)
		{
			throw new DataNotSetException(p_realId);
		}
		return l_activityType;
	}

	/**
	 * Returns real id of activity from approval steps for the same participant
	 * (reviewer/approver) with specified participant index. The same set of participant
	 * have to be in CHOICE or split participant. For other participants for one approval step
	 * there is always one activity with assigned participant index.
	 * <p>
	 * There is not any check to verify choice with correct index it must be true.
	 * 
	 * @param p_participantIndex
	 *            participant index for choice participants for which return real id of approval
	 *            node.
	 * @return real id of "approval" activity which operates on model with given participant index.
	 *         Note what was said above every execution of every participant at one step have to have
	 *         value in approval node. This node is a node where status of participant execution is
	 *         set. All other nodes have <code>null</code> status. Nodes which have not any role in
	 *         approval actions do not care about correct participant index and they left the -1 as
	 *         valid value. The only one approval (decision) activity with given index should be
	 *         find.
	 * @throws DataNotSetException
	 *             if there is not any activity with given participant index and APPROVAL type. This
	 *             is far-reaching consequence of two facts: 1) in reactor there definitely always
	 *             comes to identification of approval node, 2) in each execution of composite
	 *             choice step there have to exists at least one representant for the same execution
	 *             of steps (e.g. split step has to be represented correctly).
	 */
	public long getApprovalActivityRealId(int p_participantIndex) throws DataNotSetException
	{
		// there could be more than one execution of participants from split or choice participant.
		// There has to be found activity with matched index number and APPROVAL type

		Set<Map.Entry<Long, DataStore>> l_set = m_map.entrySet();
		// HashMap iteration order is unspecified, so if two APPROVAL_ACTION entries share an
		// index, which one is returned is not fixed; callers rely on there being exactly one.
		for (Map.Entry l_entry : l_set)
		{
			DataStore l_dataStore = (DataStore) l_entry.getValue();
			// A store given a type through setActivityType but never given a participant index
			// is skipped here, so it does not match any index.
			if (l_dataStore.m_participantIndex != null && l_dataStore.m_participantIndex.intValue() == p_participantIndex && l_dataStore.m_activityType == TaskType.APPROVAL_ACTION)
			{
				return (Long) l_entry.getKey();
			}
		}
		// This is the participant index, not a real id, passed to the same exception type that
		// other methods use for real ids.
		throw new DataNotSetException(p_participantIndex);
	}

	/**
	 * Returns participant index to which participant node is placed in. For non-participant
	 * activities returns -1 as participant index.
	 * 
	 * @param p_realId
	 *            real id of activity id in model.
	 * @return task index to which activity is placed in.
	 * @throws DataNotSetException
	 *             thrown if participant index for given real id was not set.
	 */
	public int getTaskParticipantIndex(long p_realId) throws DataNotSetException
	{
		// Returns -1 unchanged when it was stored as the marker for non-participant activities;
		// only a never-set index is treated as missing.
		Integer l_index = getDataStoreForRead(p_realId).m_participantIndex;
		if (l_index == null)
		{
			throw new DataNotSetException(p_realId);
		}
		return l_index;
	}

	/**
	 * Returns task placement for node given as 'which' argument
	 * 
	 * @param p_realId
	 *            real id of an action for which it is asked
	 * @return task placement for given argument
	 * @exception DataNotSetException
	 *                thrown if unknown id has been given as argument
	 */
	public TaskPlacement getTaskPlacement(long p_realId) throws DataNotSetException
	{
		TaskPlacement l_placement = getDataStoreForRead(p_realId).m_taskPlacement;
		if (l_placement == TaskPlacement.NULL)
		{
			throw new DataNotSetException(p_realId);
		}
		return l_placement;
	}

	/**
	 * Returns stored task id for given real id of node.
	 * 
	 * @param p_realId
	 *            real id for which task id is requested
	 * @return stored task id, if found
	 * @exception DataNotSetException
	 *                thrown if id is not valid/known
	 */
	public String getTaskIdFromRealId(long p_realId) throws DataNotSetException
	{
		String l_reactorId = getDataStoreForRead(p_realId).m_reactorId;
		if (l_reactorId == null)
		{
			throw new DataNotSetException(p_realId);
		}
		return l_reactorId;
	}

	/** Get all activities' real ids in a collection. */
	public Set<Long> getAllActivityRealIds()
	{
		// This is the live key set of the backing map, not a copy: removing from it removes
		// entries, and adding through a setter during iteration fails fast.
		return m_map.keySet();
	}

	/**
	 * Returns realid of workflow for which is this object filled
	 * 
	 * @throws DataNotSetException
	 *             if is called before real id has been set.
	 */
	public long getWorkflowRealId() throws DataNotSetException
	{
		if (m_realId == null)
		{
			throw new DataNotSetException(
					"RealId for this workflow instance was not set. It is neccessary to fill data through setRealId method at first");
		}
		return m_realId;
	}

	/**
	 * Returns id of workflow
	 * 
	 * @throws DataNotSetException
	 *             if it is called before id has been set.
	 */
	public String getWorkflowId() throws DataNotSetException
	{
		if (m_workflowId == null)
		{
			throw new DataNotSetException(
					"WorkflowId for this workflow instance was not set. It is neccessary to fill data through setWorkflowId method first");
		}
		return m_workflowId;
	}

	/**
	 * Returns object state activity (node) assigned by a workflow object
	 */
	public String getNodeNameForActivity(long p_realId) throws DataNotSetException
	{
		// An empty name is rejected the same way as an unset one, so "" cannot be stored as a
		// valid node name.
		String l_name = getDataStoreForRead(p_realId).m_activityNodeName;
		if (l_name == null || l_name.length() == 0)
		{
			throw new DataNotSetException("The id " + p_realId + " has no valid node name set");
		}
		return l_name;
	}

	/** 
	 * Method returns globally determined step ID of approval step. There is also a possibility to save 
	 * some value as "bad" one.
	 */
	public int getApprovalStepId() throws DataNotSetException
	{
		// Any negative value, not only the default -1, counts as undetermined, so a caller can
		// store a negative id to mark the step as bad and make later reads fail.
		if (m_approvalStepId < 0)
		{
			throw new DataNotSetException("Step ID for the approval step was not determined");
		}
		return m_approvalStepId;
	}

	public void setDefinition(ProcessDefinition p_definition)
	{
		m_definition = p_definition;
	}

	public ProcessDefinition getDefinition() throws DataNotSetException
	{
		if (m_definition == null)
		{
			throw new DataNotSetException("The workflow definition is not available");
		}
		return m_definition;
	}

	/**
	 * There is no range check here; the check is deferred to getApprovalStepId, so storing -1
	 * succeeds and the failure only shows up on read.
	 */
	public void setApprovalStepId(int p_stepId)
	{
		m_approvalStepId = p_stepId;
	}

	public void setWorkflowId(String p_id)
	{
		m_workflowId = p_id;
	}

	/**
	 * Sets participant index to which task is placed
	 * 
	 * @param p_realId
	 *            realid to which is given participant index assigned
	 * @param p_participantIndex
	 *            participant index for given real id
	 */
	public void setTaskParticipantIndex(long p_realId, int p_participantIndex)
	{
		// Every setter creates the store on first write, so a partially filled entry (for example
		// placement only) is valid, and the getters must check each field separately.
		getDataStoreForWrite(p_realId).m_participantIndex = p_participantIndex;
	}

	public void setTaskPlacement(long p_realId, TaskPlacement p_placement)
	{
		getDataStoreForWrite(p_realId).m_taskPlacement = p_placement;
	}

	public void setActivityType(long p_realId, TaskType p_type)
	{
		getDataStoreForWrite(p_realId).m_activityType = p_type;
	}

	/**
	 * Assigns task id from process model to real id from wfs core
	 * 
	 * @param p_realId
	 *            id used in wfs model
	 * @param p_reactorId
	 *            id stored in process model
	 */
	public void setTaskIdForRealId(long p_realId, String p_reactorId)
	{
		getDataStoreForWrite(p_realId).m_reactorId = p_reactorId;
	}

	/** Sets node name of object state for real id */
	public void setActivityNodeName(long p_realId, String p_nodeName)
	{
		getDataStoreForWrite(p_realId).m_activityNodeName = p_nodeName;
	}

	/** 
	 * Sets the real id of the workflow instance.
	 */
	public void setWorkflowRealId(long p_realId)
	{
		m_realId = p_realId;
	}

	// write to output methods . . .

	/**
	 * Exports object data to simple XML output.
	 * 
	 * @return returns XML representation of stored data.
	 */
	public String exportLookupXml() throws DataNotSetException
	{
		StringBuilder l_output = new StringBuilder();

		// If the workflow real id was never set, this prints the text null instead of throwing,
		// unlike getWorkflowRealId.
		l_output.append("<runtimeDataLookup id=\"" + m_realId + "\">\n");
		for (Long l_realId : this.getAllActivityRealIds())
		{
			// This cannot throw for these keys, because every key comes from the map that the read
			// looks up in.
			DataStore l_store = this.getDataStoreForRead(l_realId);
			l_output.append("<task>\n");
			l_output.append("<id>" + l_realId + "</id>\n");
			// Values are appended without XML escaping, and unset fields are written as null or
			// NULL, so the output is only as well-formed as the stored strings allow.
			l_output.append("<name>" + l_store.m_activityNodeName + "</name>\n");
			l_output.append("<reactorId>" + l_store.m_reactorId + "</reactorId>\n");
			l_output.append("<type>" + l_store.m_activityType + "</type>\n");
			l_output.append("<placement>" + l_store.m_taskPlacement + "</placement>\n");
			// The type element is written twice per task.
			l_output.append("<type>" + l_store.m_activityType + "</type>\n");
			l_output.append("<participantIndex>" + l_store.m_participantIndex + "</participantIndex>\n");
			l_output.append("</task>\n");
		}
		l_output.append("</runtimeDataLookup>\n");

		return l_output.toString();
	}

	/** Simple structure whole object data are stored in */
	private static class DataStore
	{
		/** type (detailed) of activity. By default it is set to NULL (means not checked) */
		TaskType m_activityType = TaskType.NULL;
		/** type (detailed) of activity to which node is placed in by default it is NULL (means not checked) */
		TaskPlacement m_taskPlacement = TaskPlacement.NULL;
		/** participant index to which node is assigned */
		Integer m_participantIndex = null;
		/** id from process model stored for given activity */
		String m_reactorId = null;
		/** node name assigned by object state implementation */
		String m_activityNodeName = null;
	}

	/**
	 * Returns DataStore entry for writing data.
	 * 
	 * @param p_realId
	 *            real id for which data store is assigned
	 * @return available data store or newly created one
	 */
	private DataStore getDataStoreForWrite(long p_realId)
	{
		DataStore l_store = m_map.get(p_realId);
		if (l_store == null)
		{
			l_store = new DataStore();
			// The Long key is auto-boxed; reads box the same primitive, so lookups match by value.
			m_map.put(p_realId, l_store);
		}
		return l_store;
	}

	/**
	 * Returns DataStore for read operations. If DataStore has not been initialized
	 * exception is thrown.
	 * 
	 * @param p_realId
	 *            real id for which data store is requested
	 * @return data store for given real id argument
	 * @exception DataNotSetException
	 *                thrown in case of invalid data store requested.
	 */
	private DataStore getDataStoreForRead(long p_realId) throws DataNotSetException
	{
		DataStore l_store = m_map.get(p_realId);
		if (l_store == null)
		{
			throw new DataNotSetException(p_realId);
		}
		return l_store;
	}

	/**
	 * Registers this class's version tag when the class is first loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/RuntimeDataLookup.java#8 $");
	}

} // RuntimeDataLookup
