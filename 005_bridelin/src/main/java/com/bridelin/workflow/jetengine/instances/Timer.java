package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

/**
 * Data holder for the attributes of a timer.
 */
public class Timer
{
	/**
	 * Creates an instance of {@code Timer}.
	 * @param p_timerId the id of the timer.
	 * @param p_flowId the id of the Flow that manages the target timer.
	 * @param p_taskId the id of the task.
	 * @param p_timerName the name of the timer.
	 * @param p_triggerTime the time at which the timer fires.
	 */
	public Timer(String p_timerId, String p_flowId, String p_taskId, String p_timerName, Timestamp p_triggerTime)
	{
		// Arguments are stored as given; no null checks are made and the Timestamp is not copied.
		m_flowId = p_flowId;
		m_id = p_timerId;
		m_name = p_timerName;
		m_taskId = p_taskId;
		m_triggerTime = p_triggerTime;
	}

	public String getFlowId()
	{
		return m_flowId;
	}

	public String getTaskId()
	{
		return m_taskId;
	}

	public String getName()
	{
		return m_name;
	}

	public String getId()
	{
		return m_id;
	}

	public Timestamp getTriggerTime()
	{
		return m_triggerTime;
	}

	private String m_name;
	private String m_id;
	/**
	 * The same mutable Timestamp object is returned by getTriggerTime, so changes made by a caller
	 * are seen by this timer.
	 */
	private Timestamp m_triggerTime;
	private String m_flowId;
	private String m_taskId;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/Timer.java#5 $");
	}
}
