package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.BooleanDeadProperty;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.StringArrayDeadProperty;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampArrayDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionSchedule;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.FrozenState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.ProcessManager;
import com.bridelin.workflow.api.ProcessQueryCriteria;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Operand;
import com.bridelin.workflow.api.engine.Process;
import com.bridelin.workflow.api.engine.RelativeTimer;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.engine.rules.ChangeRule;
import com.bridelin.workflow.api.engine.rules.StartRule;
import com.bridelin.workflow.api.engine.rules.actions.Action;
import com.bridelin.workflow.api.engine.rules.actions.ChangeState;
import com.bridelin.workflow.api.engine.rules.conditions.And;
import com.bridelin.workflow.api.engine.rules.conditions.Condition;
import com.bridelin.workflow.api.engine.rules.conditions.HasCurrentStatus;
import com.bridelin.workflow.api.engine.rules.conditions.Or;
import com.bridelin.workflow.api.engine.rules.conditions.StateEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DispositionScheduleUtil
{
	public static final String UNTRANSFER_DATE_OCCURRED = "UNTRANSFER_DATE_OCCURRED";

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionScheduleUtil.java#36 $");
	}
	/**
	 * Finds the processes that have an operand with the given label and value
	 * and returns the first one found.
	 * @param p_operandLabel - The label of the operand to match
	 * @param p_operandValue - The value we will compare to find the correct process
	 * @param p_context - Who is making this call
	 * @return Process - the process containing the operand with the matching value, or null if none is found
	 */
	public static Process findProcessByOperand(String p_operandLabel, String p_operandValue, Context p_context) throws StorageServerException
	{
		try
		{
			ProcessQueryCriteria l_criteria = new ProcessQueryCriteria();
			l_criteria.setOperandLabel(p_operandLabel);
			l_criteria.setOperandValue(p_operandValue);

			Process l_processes[] = ProcessManager.findProcesses(l_criteria, p_context);

			// Only the first process is returned. Its operand is checked again so that a query
			// result whose value does not match is reported rather than used.
			for (int i=0; i<l_processes.length; i++)
			{
				// Throws a NullPointerException if the returned process has no operand with this
				// label.
				if (!l_processes[i].getOperand(p_operandLabel).getValue().equals(p_operandValue))	{
					throw new InternalException("DispositionScheduleUtil:122 - One of the processes returned"
						+ " from a findProcesses request doesn't have the appropriate operand value.");
				}

				return l_processes[i];
			}

			return null;
		}
		catch(WorkflowException l_we)
		{
			throw new StorageServerException("DispositionScheduleUtil:85", l_we, p_context);
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("DispositionScheduleUtil:87", l_ie, p_context);
		}
	}
	/**
	 * Gets the operand with the specified label on an activity
	 *
	 * @param p_activity The activity to get the operand for
	 * @param p_operandName The label of the operand we want to get
	 * @return Operand - the operand with the label we're looking for.
	 * returns null if that operand doesn't exist.
	 */
	public static Operand getOperandByName(Activity p_activity, String p_operandName) throws InternalException
	{
		try	{
			Operand l_operands[] = p_activity.getOperands();
			for (int i=0; i<l_operands.length; i++)	{
				// Returns the first operand whose label matches. Operands are compared by label
				// only.
				if (l_operands[i].getLabel().equals(p_operandName))	{
					return l_operands[i];
				}
			}
			return null;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:103", l_we);
		}
	}
	/**
	 * Gets the activities who's start state depends on the state of the activity passed in as a
	 * parameter.
	 *
	 * Note: we only consider the following:
	 * 1. An activity (for example on a schedule) needing to be complete to start another activity
	 * 2. A schedule needing to be started to start an activity (for example a disposition activity)
	 * 3. An activity needing to be complete in order for a schedule to complete.
	 * @param p_activity The activity that the others may depend on
	 * @param p_process The Process Instance
	 * @return Activity[] - the list of dependent activities.
	 */
	public static Activity[] getDependentActivities(Activity p_activity, Process p_process) throws InternalException
	{
		try	{
			Activity l_activities[] = p_process.getActivities();

			boolean l_isActivitySchedule = false;

			// A schedule is the process itself; only then does "schedule started" (state 2) count
			// as a dependency.
			if (p_process.equals(p_activity))	{
				l_isActivitySchedule = true;
			}

			ArrayList l_dependentList = new ArrayList();

			// States: 2 = started, 3 = finished
			for (int i=0; i<l_activities.length; i++)
			{
				// An activity depends on p_activity when its start needs p_activity finished, when
				// its start needs the schedule started, or when its finishing needs p_activity
				// finished.
				if (doesActivityStartDependOnOtherActivityStateEquals(l_activities[i], p_activity, 3) ||
				l_isActivitySchedule && doesActivityStartDependOnOtherActivityStateEquals(l_activities[i], p_activity,
				2) ||
				doesActivityFinishingDependOnOtherActivityStateEquals(l_activities[i], p_activity, 3))
				{
					l_dependentList.add(l_activities[i]);
				}
			}

			return (Activity[]) l_dependentList.toArray(new Activity[0]);
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:124", l_we);
		}
	}
	/**
	 * Sets the value of the "DATE_COMPLETED" operand on a given activity to the given
	 * timestamp, or clears it when the timestamp is null.
	 * @param p_timestamp - the completion time
	 * @param p_activity - the activity to set the completion time on.
	 */
	public static void setDateCompleted(Timestamp p_timestamp, Activity p_activity) throws InternalException
	{
		try
		{
			Operand l_dateCompleted = p_activity.getOperand("DATE_COMPLETED");
			if (p_timestamp == null)	{
				// An empty string is stored to clear the date; getTimestampFromOperand reads ""
				// back as null.
				l_dateCompleted.setValue("");
			}
			else	{
				l_dateCompleted.setValue(ServletUtil.formatDateToISO8601(p_timestamp));
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:135", l_we);
		}
	}
	public static Timestamp getCompletionDate(Activity p_activity) throws InternalException	{
		return getTimestampFromOperand(p_activity, "DATE_COMPLETED");
	}
	public static Calendar getCompletionDateAsCalendar(Activity p_activity) throws InternalException	{
		Timestamp l_timestamp = getCompletionDate(p_activity);
		if (l_timestamp == null)	{
			return null;
		}
		Calendar l_calendar = Calendar.getInstance();
		l_calendar.setTime(l_timestamp);
		return l_calendar;
	}
	public static void setExpectedDateCompleted(Timestamp p_timestamp, Activity p_activity) throws InternalException
	{
		try
		{
			Operand l_dateCompleted = p_activity.getOperand("EXPECTED_DATE_COMPLETED");
			if (p_timestamp == null)	{
				l_dateCompleted.setValue("");
			}
			else	{
				l_dateCompleted.setValue(ServletUtil.formatDateToISO8601(p_timestamp));
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:165", l_we);
		}
	}
	/**
	 * Calculates any changes caused by the completion (or realization) of a future completion
	 * of the given activity.  Cascades the change down the tree, updating those activities that
	 * are directly or indirectly dependent upon the given activity.
	 *
	 * This method expects the DATE_COMPLETED or EXPECTED_DATE_COMPLETED attribute to be set by
	 * the caller.  If the passed activity has a completion date, setexptected should be set also.
	 * If the activity is just an expected completion date, then set "expected" and false for completion.
	 */
	public static void cascadeChanges(Activity p_activity, Process p_process, boolean p_isFromExpiredTimerEvent,
	Context p_context) throws BridelinException	{
		// Reloads the process first so the dependents and their operands reflect any changes
		// already persisted, for example by an earlier level of this same cascade.
		p_process.refresh();
		Activity l_activities[] = getDependentActivities(p_activity, p_process);
		for (int i=0; i<l_activities.length; i++)	{
			Calendar l_completionDate = calculateCompletionDate(l_activities[i]);

			boolean l_isCompletingTimer = false;

			if (l_completionDate == null)	{
				Calendar l_futureCompletionDate = calculateFutureCompletionDate(l_activities[i]);
				if (l_futureCompletionDate == null)	{
					// With neither an actual nor an expected date, both operands are cleared so
					// stale dates from an earlier calculation do not remain.
					setDateCompleted(null, l_activities[i]);
					setExpectedDateCompleted(null, l_activities[i]);
					continue;
				}
				else	{
					Timestamp l_timestamp = new Timestamp(l_futureCompletionDate.getTimeInMillis());

					// Only an expected date is known, so DATE_COMPLETED is cleared while
					// EXPECTED_DATE_COMPLETED gets the forecast.
					setDateCompleted(null, l_activities[i]);
					setExpectedDateCompleted(l_timestamp, l_activities[i]);

					if (l_activities[i].getOperand("TYPE").getValue().equals("CUTOFF"))	{
						denormalizeCutoffDate(p_process, l_timestamp, p_context);
					}
					else if (l_activities[i].getOperand("TYPE").getValue().equals("TIMER_RETENTION_STEP") ||
						l_activities[i].getOperand("TYPE").getValue().equals("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))	{
						int l_activityState = l_activities[i].getState();

						// 1 = idle
						if (l_activityState == 1)	{
							// An idle timer must be started before its timer can be repositioned,
							// because setTimerEnd stops and restarts the activity.
							l_activities[i].start();
						}

						// 3 = finished
						if (l_activityState != 3) {
							// A finished timer keeps its state; restarting it would run its
							// completion again.
							setTimerEnd(l_futureCompletionDate, l_activities[i]);
						}
					}				
					else if (l_activities[i].getOperand("TYPE").getValue().equals("RETENTION_ACTION"))	{
						denormalizeRetentionAction(p_process, l_activities[i], l_timestamp, p_context);
					}
				}
			}
			else	{
				Timestamp l_timestamp = new Timestamp(l_completionDate.getTimeInMillis());
				setDateCompleted(l_timestamp, l_activities[i]);
				// An actual completion date also becomes the expected date, so dependents that
				// read only the expected date still see it.
				setExpectedDateCompleted(l_timestamp, l_activities[i]);

				int l_activityState = l_activities[i].getState();

				if (l_activities[i].getOperand("TYPE").getValue().equals("TIMER_RETENTION_STEP") ||
					l_activities[i].getOperand("TYPE").getValue().equals("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))	{
					// A timer type is never marked done directly; instead its timer is moved to
					// the completion date so the workflow engine finishes it and drives the next
					// steps.
					l_isCompletingTimer = true;

					// 1 = idle
					if (l_activityState == 1)	{
						l_activities[i].start();
					}

					// 3 = finished
					if (l_activityState != 3) {
						setTimerEnd(l_completionDate, l_activities[i]);
					}
				}

				// Non-timer activities are marked done as soon as a completion date can be
				// calculated for them.
				if (l_isCompletingTimer == false)	{
					l_activities[i].setDone();
				}

				if (l_activities[i].getOperand("TYPE").getValue().equals("CUTOFF"))	{
					denormalizeCutoffDate(p_process, l_timestamp, p_context);
				}
				else if (l_activities[i].getOperand("TYPE").getValue().equals("RETENTION_ACTION"))	{
					denormalizeRetentionAction(p_process, l_activities[i], l_timestamp, p_context);
				}
			}

			if (!l_isCompletingTimer)	{
				// Recurses so that dependents of dependents are recalculated too. Timers that were
				// just completed stop the cascade here because finishing the timer triggers its
				// own change later, when the timer fires.
				cascadeChanges(l_activities[i], p_process, false, p_context);
			}
		}
	}
	public static Timestamp getExpectedCompletionDate(Activity p_activity) throws InternalException	{
		return getTimestampFromOperand(p_activity, "EXPECTED_DATE_COMPLETED");
	}
	public static Calendar getExpectedCompletionDateAsCalendar(Activity p_activity) throws InternalException	{
		Timestamp l_timestamp = getExpectedCompletionDate(p_activity);
		if (l_timestamp == null)	{
			return null;
		}
		Calendar l_calendar = Calendar.getInstance();
		l_calendar.setTime(l_timestamp);
		return l_calendar;
	}
	public static boolean isActivityDispositionSchedule(Activity p_activity) throws InternalException
	{
		try
		{
			return getOperandByName(p_activity, "TYPE").getValue().equals("DISPOSITION_SCHEDULE");
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:242", l_we);
		}
	}
	public static Calendar calculateFutureEndOfFiscalPeriodCutoffCriteriaCompletionDate(Activity p_activity)
	throws InternalException
	{
		try
		{
			//
			// If it is completed already then use that completed value
			//
			Calendar l_date = getCompletionDateAsCalendar(p_activity);
			if (l_date != null)	{
				return l_date;
			}

			// The VIRTUAL_SERVER operand must hold an integer id; otherwise parseInt throws
			// NumberFormatException.
			VirtualServer l_virtualServer = VirtualServerImpl.find(Integer.parseInt(p_activity.getOperand("VIRTUAL_SERVER").getValue()));

			int l_month = RecordsManager5015.getEndOfFiscalYearMonth(l_virtualServer);
			int l_day = RecordsManager5015.getEndOfFiscalYearDay(l_virtualServer);

			return calculateFutureTimeIntervalCutoffCriteriaCompletionDate(p_activity, l_month, l_day);
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:302", l_we);
		}
	}
	/**
	 * Gets the status whose label is "OFF_HOLD", null if it doesn't exist
	 * @param p_activity the activity the status is associated with
	 * @return the OFF_HOLD status, if it exists
	 * @throws InternalException if the call to getStatuses throws a workflow exception
	 */
	public static Status getOffHoldStatus(Activity p_activity) throws InternalException	{
		try
		{
			Status l_statuses[] = p_activity.getStatuses();
			for (int i=0; i<l_statuses.length; i++)
			{
				if (l_statuses[i].getLabel().equals("OFF_HOLD"))	{
					return l_statuses[i];
				}
			}

			return null;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:315", l_we);
		}
	}
	public static void setOnHold(Activity p_activity) throws InternalException	{
		try
		{
			//
			// Remove OFF_HOLD status
			//
			Status l_statuses[] = p_activity.getCurrentStatuses();
			for (int i=0; i<l_statuses.length; i++)	{
				if (l_statuses[i].getLabel().equals("OFF_HOLD"))	{
					// Removes the status once for each matching entry in the current statuses.
					p_activity.removeCurrentStatus(getOffHoldStatus(p_activity));
				}
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:327", l_we);
		}
	}
	public static void setOffHold(Activity p_activity) throws InternalException	{
		try
		{
			//
			// Add OFF_HOLD status
			//
			p_activity.addCurrentStatus(getOffHoldStatus(p_activity));
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:336", l_we);
		}
	}
	/**
	 * This method should be called to denormalize the information in the Operands of this action activity
	 * @param p_process    - The disposition schedule process
	 * @param p_activity   - The Retention Action Activity
	 * @param p_timestamp  - The date the action is expected to take place
	 * @param p_context    - Context for method calls
	 */
	public static void denormalizeRetentionAction(Process p_process, Activity p_activity,
	Timestamp p_timestamp, Context p_context) throws BridelinException	{
		try
		{
			// No entry means nothing to store the dates and state on, so the work is skipped and
			// the case is only traced.
			FileSystemEntry l_entry = getEntryForProcess(p_process, p_context);
			if (l_entry != null)	{
				boolean l_isFrozen = false;
				State l_states[] = DispositionManager.getStates(l_entry, p_context);
				for (int i=0; i<l_states.length; i++)	{
					if (l_states[i] instanceof FrozenState)	{
						l_isFrozen = true;
						break;
					}
				}

				Timestamp l_now = ServletUtil.getGMT();

				String l_action = p_activity.getOperand("RETENTION_ACTION").getValue();
				if (l_action.equals("ACCEDE"))	{
					String l_accedeLocation = p_activity.getOperand("ACCEDE_LOCATION").getValue();
					setAccedeLocation(l_entry, l_accedeLocation, p_context);
					setAccedeDateExpected(l_entry, p_timestamp, p_context);

					// The action becomes pending only when its date has passed and no FrozenState
					// is on the entry. Otherwise it stays a future action, even when the date has
					// passed, while the entry is frozen.
					if (l_now.after(p_timestamp) && !l_isFrozen)	{
						StateInternal.setPendingAccede(l_entry, p_context);
					}
					else	{
						StateInternal.setFutureAccede(l_entry, p_context);
					}
				}
				else if (l_action.equals("DESTROY"))	{
				setDestroyDateExpected(l_entry, p_timestamp, p_context);

					if (l_now.after(p_timestamp) && !l_isFrozen)	{
						StateInternal.setPendingDestroy(l_entry, p_context);
					}
					else	{
						StateInternal.setFutureDestroy(l_entry, p_context);
					}
				}
				else if (l_action.equals("TRANSFER"))	{
					String l_transferLocation = p_activity.getOperand("TRANSFER_LOCATION").getValue();
					setTransferLocation(l_entry, l_transferLocation, p_context);
					setTransferDateExpected(l_entry, p_timestamp, p_context);

					if (l_now.after(p_timestamp) && !l_isFrozen)	{
						StateInternal.setPendingTransfer(l_entry, p_context);
					}
					else	{
						StateInternal.setFutureTransfer(l_entry, p_context);
					}
				}
			}
			else	{
				if (XSSLog.m_bWorkflowTrace)	{
					XSSLog.log(52, "DispositionScheduleUtil:386",
					"Could not find entry associated with schedule: " + p_process.getLabel());
				}
			}
		}
		catch(WorkflowException l_we)
		{
			throw new StorageServerException("DispositionScheduleUtil:372", l_we, p_context);
		}
	}
	/**
	 * Returns true unless the activity currently has the OFF_HOLD status
	 */
	public static boolean isActivityOnHold(Activity p_activity) throws InternalException	{
		try
		{
			Status l_statuses[] = p_activity.getCurrentStatuses();
			for (int i=0; i<l_statuses.length; i++)	{
				if (l_statuses[i].getLabel().equals("OFF_HOLD"))	{
					return false;
				}
			}
			return true;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:385", l_we);
		}
	}
	public static Timestamp getTimestampFromOperand(Activity p_activity, String p_operandName)	throws InternalException
	{
		try	{
			Operand l_whenCompletedOperand = p_activity.getOperand(p_operandName);

			if (l_whenCompletedOperand == null) {
				return null;
			}

			String l_value = l_whenCompletedOperand.getValue();

			// An empty value is how setDateCompleted and setExpectedDateCompleted store "no date".
			if (l_value.equals("")) {
				return null;
			}

			return getTimestampFromISO8601(l_value);
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:525", l_we);
		}
	}
	/**
	 * Puts the timer on the activity to the correct date.
	 */
	public static void setTimerEnd(Calendar p_calendar, Activity p_activity)	throws InternalException
	{
		try
		{
			//
			// Stop the timer so we can adjust it
			//
			setOnHold(p_activity);
			p_activity.stop();
			p_activity.refresh();

			//
			// Set the Timer
			//
			RelativeTimer l_timer = (RelativeTimer) p_activity.getTimers()[0];
			Calendar l_now = Calendar.getInstance();
			// Seconds from now until the target date; a target already in the past gives a
			// negative value. For example, a target 1.5 days ahead gives 129600.
			long l_timerSeconds = ((p_calendar.getTimeInMillis() - l_now.getTimeInMillis()) / 1000);

			l_timer.setSeconds(l_timerSeconds);

			setOffHold(p_activity);

			p_activity.start();
			p_activity.refresh();
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:540", l_we);
		}
	}
	public static Calendar calculateFutureCompletionDate(Activity p_activity) throws BridelinException
	{
		try
		{
			Operand l_typeOperand = DispositionScheduleUtil.getOperandByName(p_activity, "TYPE");
			String l_type = l_typeOperand.getValue();

			if (l_type.equals("CUTOFF"))	{
				return calculateFutureCutoffCompletionDate(p_activity);
			}
			else if (l_type.equals("TIMER") ||
					 l_type.equals("TIMER_RETENTION_STEP") ||
					 l_type.equals("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))	{
				return calculateFutureTimerCompletionDate(p_activity);
			}
			else if (l_type.equals("TASK_RETENTION_STEP") ||
					 l_type.equals("SUPERSEDED_RETENTION_STEP"))	{
					return calculateFutureTaskRetentionStepCompletionDate(p_activity);
				}
			else if (l_type.equals("RETENTION_ACTION"))	{
				return calculateFutureRetentionActionCompletionDate(p_activity, false);
			}
			else if (l_type.equals("MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA"))	{
				return calculateFutureMonthDayTimeIntervalCutoffCriteriaCompletionDate(p_activity);
			}
			else if (l_type.equals("END_OF_FISCAL_PERIOD_CUTOFF_CRITERIA"))	{
				return calculateFutureEndOfFiscalPeriodCutoffCriteriaCompletionDate(p_activity);
			}
			else if (l_type.equals("DATE_CUTOFF_CRITERIA"))	{
				return calculateFutureDateCutoffCriteriaCompletionDate(p_activity);
			}
			else if (l_type.equals("TASK_CUTOFF_CRITERIA") ||
					 l_type.equals("TASK")||
					 l_type.equals("SUPERSEDED_CUTOFF_CRITERIA") ||
					 l_type.equals("SUPERSEDED"))	{
				// These types have no forecast of their own; they report only an actual completion
				// date.
				return getCompletionDateAsCalendar(p_activity);
			}
			else	{
				// Unknown types fail loudly, so a new activity type must be added here and in
				// calculateCompletionDate.
				throw new InternalException("DispositionSchedule:246 - Unexpected activity type: " + l_type + " on activity " + p_activity.getLabel());
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:570", l_we);
		}
	}
	/**
	 * Sets the value of the operand with the given name on the specified activity.
	 *
	 * Note: Comparison is done by operands name only.  It is assumed that an operand of this name must exist.  If it
	 * doesn't exist this method will throw an InternalException.
	 * @param p_activity - The activity with the operand
	 * @param p_operandName - The name of the operand to be set
	 * @param p_operandValue - The value of the operand to be set
	 */
	public static void setOperandValue(Activity p_activity, String p_operandName, String p_operandValue)	throws InternalException
	{
		try
		{
			Operand l_operand = DispositionScheduleUtil.getOperandByName(p_activity, p_operandName);
			if (l_operand == null)
			{
				// A missing operand is an error here, unlike getOperandByName, which returns null.
				throw new InternalException("DsipositionScheduleUtil:75 - the activity " + p_activity.getLabel() + " didn't have the operand " + p_operandName);
			}
			l_operand.setValue(p_operandValue);
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:927", l_we);
		}
	}
	/**
	 * Checks a start rule of an activity to see if the completion of one activity (or
	 * the start of the schedule itself) affects the start of this activity
	 */
	public static boolean doesActivityStartDependOnOtherActivityStateEquals(Activity p_activity, Activity p_otherActivity, int p_state)
	throws InternalException
	{
		try
		{
			StartRule l_startRules[] = p_activity.getStartRules();
			for (int i=0; i<l_startRules.length; i++)
			{
				Condition l_condition = l_startRules[i].getCondition();
				if (doesConditionDependOnActivityStateEquals(l_condition, p_otherActivity, p_state))	{
					return true;
				}
			}
			return false;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:942", l_we);
		}
	}
	/**
	 * Checks the change rules of an activity that finish it to see if the state of another
	 * activity (or of the schedule itself) affects the finishing of this activity
	 */
	public static boolean doesActivityFinishingDependOnOtherActivityStateEquals(Activity p_activity, Activity p_otherActivity, int p_state)
	throws InternalException
	{
		try
		{
			ChangeRule l_changeRules[] = p_activity.getChangeRules();
			for (int i=0; i<l_changeRules.length; i++)
			{
				Action l_action = l_changeRules[i].getAction();

				if (l_action instanceof ChangeState)
				{
					ChangeState l_changeState = (ChangeState) l_action;
					// 3 = finished
					if (l_changeState.getState() == 3)
					{
						Condition l_condition = l_changeRules[i].getCondition();
						if (doesConditionDependOnActivityStateEquals(l_condition, p_otherActivity, p_state))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:962", l_we);
		}
	}
	/**
	 * Sets the cutoff date occurred property of this entry.
	 *
	 * The cutoff date occurred is set to the date that ANY
	 * cutoff occurred on the entry.
	 *
	 * @param p_entry           - The entry to set the occurred date on
	 * @param p_cutoffDateOccurred - The date that the cutoff event occurred on this entry.
	 * @param p_context         - "Who is calling?"
	 */
	public static void setCutoffDateOccurred(FileSystemEntry p_entry, Timestamp p_cutoffDateOccurred, Context p_context) throws BridelinException
	{
		setTimestampValue(p_entry, "CUTOFF_DATE_OCCURRED", p_cutoffDateOccurred, p_context);
	}

	/**
	 * Sets the destroy date occurred property of this entry.
	 *
	 * The destory date occurred is set to the date that the destroy
	 * action occurred on this entry.
	 *
	 * @param p_entry           - The entry to set the occurred date on
	 * @param p_time            - The date of the event.
	 * @param p_context         - "Who is calling?"
	 */
	public static void setDestoyedDateOccurred(FileSystemEntry p_entry, Timestamp p_time, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "DESTROY_DATE_OCCURRED", p_time, p_context);
	}

	/**
	 * Sets the accede date occurred property of this entry.
	 *
	 * The accede date occurred is set to the date that the accede
	 * action occurred on this entry.
	 *
	 * @param p_entry           - The entry to set the occurred date on
	 * @param p_cutoffDateOccurred - The date that the accede event occurred on this entry.
	 * @param p_context         - "Who is calling?"
	 */
	public static void setAccededDateOccurred(FileSystemEntry p_entry, Timestamp p_cutoffDateOccurred, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "ACCEDE_DATE_OCCURRED", p_cutoffDateOccurred, p_context);
	}

	/**
	 * Sets the transfer date occurred property of this entry.
	 *
	 * The transfer date occurred is set to the date that the transfer
	 * action occurred on this entry.
	 *
	 * @param p_entry           - The entry to set the occurred date on
	 * @param p_cutoffDateOccurred - The date that the transfer event occurred on this entry.
	 * @param p_context         - "Who is calling?"
	 */
	public static void setTransferredDateOccurred(FileSystemEntry p_entry, Timestamp p_cutoffDateOccurred, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "TRANSFER_DATE_OCCURRED", p_cutoffDateOccurred, p_context);
	}

	/**
	 * Sets the untransfer date occurred property of this entry.
	 *
	 * The untransfer date occurred is set to the date that an untransfered action activity completes.
	 * If there are multiple untransfer schedules then the dates are added to the property array.
	 *
	 * @param p_entry           - The entry to set the occurred date on
	 * @param p_untransferDateOccurred - The date that the untransfer event occurred on this entry.
	 * @param p_context         - "Who is calling?"
	 */
	public static void setUnTransferDateOccurred(FileSystemEntry p_entry, Timestamp p_untransferDateOccurred, Context p_context)
		throws BridelinException
	{
		// Untransfer dates accumulate in an array instead of replacing, so each untransfer
		// schedule adds one entry.
		addDateToProperty(p_entry, p_untransferDateOccurred, UNTRANSFER_DATE_OCCURRED, p_context);
	}

	/**
	 * Set the cutoff date expected property of the entry.
	 *
	 * The cutoff date expected is set to the date that the cutoff should occur
	 * according to the expected completion date of a cutoff activity on a disposition
	 * schedule.
	 *
	 * @param p_entry            - The entry to set the occurred date on
	 * @param p_cutoffDateExpected - The date that the file should cutoff
	 * @param p_context          - "Who is calling?"
	 */
	public static void setCutoffDateExpected(FileSystemEntry p_entry, Timestamp p_cutoffDateExpected, Context p_context) throws BridelinException
	{
		setTimestampValue(p_entry, "CUTOFF_DATE_EXPECTED", p_cutoffDateExpected, p_context);
	}

	/**
	 * Set the destroy date occured property of the entry
	 *
	 * This means that the destroy action occurred (the state moves from
	 * pending to destroyed).
	 *
	 * @param p_entry            - The entry to set the occurred date on
	 * @param p_destroyDateOccurred - The date that the destroy action occurred
	 * @param p_context          - "Who is calling?"
	 */
	public static void setDestroyDateOccurred(FileSystemEntry p_entry, Timestamp p_destroyDateOccurred, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "DESTROY_DATE_OCCURRED", p_destroyDateOccurred, p_context);
	}

	/**
	 * Sets the destroy date expected property on the entry.
	 *
	 * @param p_entry         - The entry to set the property on.
	 * @param p_destroyDateExpected - The date that we should expect destroy to occur.
	 * @param p_context       - Context for method calls.
	 */
	public static void setDestroyDateExpected(FileSystemEntry p_entry, Timestamp p_destroyDateExpected, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "DESTROY_DATE_EXPECTED", p_destroyDateExpected, p_context);
	}

	/**
	 * Sets the transfer date occurred property on the entry.
	 *
	 * @param p_entry         - The entry to set the property on.
	 * @param p_time          - The time that the event occurred.
	 * @param p_context       - Context for method calls.
	 */
	public static void setTransferDateOccurred(FileSystemEntry p_entry, Timestamp p_time, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "TRANSFER_DATE_OCCURRED", p_time, p_context);
	}

	/**
	 * Sets the transfer date expected on the entry property as specified
	 * on the transfer activity.
	 *
	 * @param p_entry       - The entry to set the date on.
	 * @param p_transferDateExpected - The date the transfer process is expected
	 *                        to complete
	 * @param p_context     - Context for method calls
	 */
	public static void setTransferDateExpected(FileSystemEntry p_entry, Timestamp p_transferDateExpected, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "TRANSFER_DATE_EXPECTED", p_transferDateExpected, p_context);
	}

	/**
	 * Set the accede date occurred property of the entry.
	 *
	 * The date occurred represents the date that the entry in fact completes
	 * a retention action, Accede.
	 *
	 * @param p_entry            - The entry to set the occurred date on
	 * @param p_accedeDateOccurred - The date that the entry acceded
	 * @param p_context          - "Who is calling?"
	 */
	public static void setAccedeDateOccurred(FileSystemEntry p_entry, Timestamp p_accedeDateOccurred, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "ACCEDE_DATE_OCCURRED", p_accedeDateOccurred, p_context);
	}

	/**
	 * Set the accede date expected property of the entry.
	 *
	 * The date is expected to the date that the accede activity
	 * is expected to complete.
	 *
	 * @param p_entry         - The entry to set the occurred date on
	 * @param p_accedeDateExpected  - The date when the file is expected to accede
	 * @param p_context       - "Who is calling?"
	 */
	public static void setAccedeDateExpected(FileSystemEntry p_entry, Timestamp p_accedeDateExpected, Context p_context)
		throws BridelinException
	{
		setTimestampValue(p_entry, "ACCEDE_DATE_EXPECTED", p_accedeDateExpected, p_context);
	}

	/**
	 * Appends the given string to the string array property with the given name.
	 *
	 * @param p_entry   - The entry to add the comment to it's property
	 * @param p_newValue - The new comment to add
	 * @param p_propName - The name of the property, freeze or unfreeze.
	 * @param p_context - "Who is calling?"
	 */
	public static void addStringToProperty(FileSystemEntry p_entry, String p_newValue, String p_propName, Context p_context)
		throws BridelinException
	{
		StringArrayDeadProperty l_prop = getStringArrayProperty(p_entry, p_propName, p_context);

		String l_values[] = null;

		if (l_prop != null)	{
			l_values = l_prop.getStringValues();
		}

		if (l_values == null)	{
			l_values = new String[]{};
		}

		// Copies into an array one longer and appends. Duplicates are kept, and a missing property
		// starts from an empty list.
		String l_newValues[] = new String[l_values.length + 1];

		for (int i=0; i<l_values.length; i++) {
			l_newValues[i] = l_values[i];
		}

		l_newValues[l_values.length] = p_newValue;

		setStringArrayValues(p_entry, p_propName, l_newValues, p_context);
	}

	/**
	 * Adds the given comment to the property specifying all of the comments when
	 * an item is frozen
	 *
	 * @param p_entry   - The entry to add the comment to it's property
	 * @param p_newComment - The new comment to add
	 * @param p_context - "Who is calling?"
	 */
	public static void addFreezeComment(FileSystemEntry p_entry, String p_newComment, Context p_context)
		throws BridelinException
	{
		addStringToProperty(p_entry, p_newComment, "FREEZE_COMMENTS", p_context);
	}

	/**
	 * Adds the given comment to the property specifying all of the comments when
	 * an item is unfrozen
	 *
	 * @param p_entry   - The entry to add the comment to it's property
	 * @param p_newComment - The new comment to add
	 * @param p_context - "Who is calling?"
	 */
	public static void addUnfreezeComment(FileSystemEntry p_entry, String p_newComment, Context p_context)
		throws BridelinException
	{
		addStringToProperty(p_entry, p_newComment, "UNFREEZE_COMMENTS", p_context);
	}

	/**
	 * Appends the given Timestamp to the timestamp array property with the given name.
	 *
	 * @param p_entry   - The entry to add the comment to it's property
	 * @param p_newDate - The new date to add
	 * @param p_propName- The name of the property to which to add the date
	 * @param p_context - "Who is calling?"
	 */
	public static void addDateToProperty(FileSystemEntry p_entry, Timestamp p_newDate, String p_propName, Context p_context) throws BridelinException	{
		TimestampArrayDeadProperty l_prop = getTimestampArrayProperty(p_entry, p_propName, p_context);

		Timestamp l_values[] = null;

		if (l_prop != null)	{
			l_values = l_prop.getTimestampValues();
		}

		if (l_values == null)	{
			l_values = new Timestamp[]{};
		}

		// Appends a date; the earlier values keep their order, so the index matches the order of
		// the events.
		Timestamp l_newValues[] = new Timestamp[l_values.length + 1];

		for (int i=0; i<l_values.length; i++)	{
			l_newValues[i] = l_values[i];
		}

		l_newValues[l_values.length] = p_newDate;

		setTimestampArrayValues(p_entry, p_propName, l_newValues, p_context);
	}

	/**
	 * Adds the given Timestamp to the property specifying all of the dates an item
	 * was frozen.  For instance if an item was frozen twice, the freeze date array
	 * will contain 2 entries.
	 *
	 * @param p_entry   - The entry to add the date to it's property
	 * @param p_newDate - The new date to add
	 * @param p_context - "Who is calling?"
	 */
	public static void addFreezeDate(FileSystemEntry p_entry, Timestamp p_newDate, Context p_context) throws BridelinException
	{
		addDateToProperty(p_entry, p_newDate, "FREEZE_DATES", p_context);
	}

	/**
	 * Adds the given Timestamp to the property specifying all of the dates an item
	 * was unfrozen.  For instance if an item was unforzen twice, the unfreeze date array
	 * will contain 2 entries.
	 *
	 * @param p_entry   - The entry to add the date to it's property
	 * @param p_newDate - The new date to add
	 * @param p_context - "Who is calling?"
	 */
	public static void addUnfreezeDate(FileSystemEntry p_entry, Timestamp p_newDate, Context p_context) throws BridelinException	{
		addDateToProperty(p_entry, p_newDate, "UNFREEZE_DATES", p_context);
	}

	/**
	 * Sets all of the comments when an item is frozen for an entry
	 *
	 * @param p_entry   - The entry to set all of the frozen comments
	 * @param p_comments- The list of all comments, when an item has
	 *                    multiple freezes
	 * @param p_context - "Who is calling?"
	 */
	public static void setFreezeComments(FileSystemEntry p_entry, String p_comments[], Context p_context)
		throws BridelinException
	{
		setStringArrayValues(p_entry, "FREEZE_COMMENTS", p_comments, p_context);
	}

	/**
	 * Set all of the comments when an item is unfrozen
	 *
	 * @param p_entry   - The entry to set the comments on
	 * @param p_comments- The list of all unfreeze comments
	 * @param p_context - "Who is calling?"
	 */
	public static void setUnfreezeComments(FileSystemEntry p_entry, String p_comments[], Context p_context)
		throws BridelinException	{
		setStringArrayValues(p_entry, "UNFREEZE_COMMENTS", p_comments, p_context);
	}

	/**
	 * Sets all of the dates when an item is frozen
	 *
	 * @param p_entry   - The entry to set the value on
	 * @param p_dates   - The list of all dates when the entry was frozen
	 * @param p_context - "Who is calling?"
	 */
	public static void setFreezeDates(FileSystemEntry p_entry, Timestamp p_dates[], Context p_context)
		throws BridelinException
	{
		setTimestampArrayValues(p_entry, "FREEZE_DATES", p_dates, p_context);
	}

	/**
	 * Sets all of the dates when an item is Unfrozen
	 *
	 * @param p_entry   - The entry to set the value on
	 * @param p_comments- The list of all dates when the entry was unfrozen
	 * @param p_context - "Who is calling?"
	 */
	public static void setUnfreezeDates(FileSystemEntry p_entry, Timestamp p_comments[], Context p_context)
		throws BridelinException
	{
		setTimestampArrayValues(p_entry, "UNFREEZE_DATES", p_comments, p_context);
	}

	/**
	 * @return the property directly, without reflection
	 */
	public static TimestampDeadProperty getTimestampProperty(FileSystemEntry p_entry, String p_propName, Context p_context)
		throws BridelinException
	{
		PropertyDefinition l_propDef = getTimestampPropertyDefinition(p_propName, p_context);
		TimestampDeadProperty l_prop = (TimestampDeadProperty) p_entry.getProperty(l_propDef, false, p_context);
		return l_prop;
	}

	/**
	 * Sets the accede location property on the entry
	 *
	 * @param p_entry   - The entry to set the value on
	 * @param p_location - The new value
	 * @param p_context - "Who is calling?"
	 */
	public static void setAccedeLocation(FileSystemEntry p_entry, String p_location, Context p_context)
		throws BridelinException
	{
		setStringValue(p_entry, "ACCEDE_LOCATION", p_location, p_context);
	}

	/**
	 * Sets the transfer location property to a location to which an item
	 * is transfered
	 *
	 * @param p_entry   - The entry to set the value on
	 * @param p_location - The new value
	 * @param p_context - "Who is calling?"
	 */
	public static void setTransferLocation(FileSystemEntry p_entry, String p_location, Context p_context)
		throws BridelinException
	{
		setStringValue(p_entry, "TRANSFER_LOCATION", p_location, p_context);
	}

	/**
	 * @return the property directly, without reflection
	 */
	public static StringDeadProperty getStringProperty(FileSystemEntry p_entry, String p_propName, Context p_context)
		throws BridelinException
	{
		PropertyDefinition l_propDef = getStringPropertyDefinition(p_propName, p_context);
		StringDeadProperty l_prop = (StringDeadProperty) p_entry.getProperty(l_propDef, false, p_context);
		return l_prop;
	}

	/**
	 * Gets the string array property with the given name from the entry.
	 * @param p_entry - The entry to read the property from
	 * @param p_propName - The name of the property
	 * @param p_context - "Who is calling?"
	 * @return the property, or null if the entry doesn't have it
	 * @throws BridelinException
	 */
	public static StringArrayDeadProperty getStringArrayProperty(FileSystemEntry p_entry, String p_propName, Context p_context)
		throws BridelinException
	{
		PropertyDefinition l_propDef = getStringArrayPropertyDefinition(p_propName, p_context);
		StringArrayDeadProperty l_prop = (StringArrayDeadProperty) p_entry.getProperty(l_propDef, false, p_context);
		return l_prop;
	}

	/**
	 * Gets the timestamp array property with the given name from the entry.
	 * @param p_entry - The entry to read the property from
	 * @param p_propName - The name of the property
	 * @param p_context - "Who is calling?"
	 * @return the property, or null if the entry doesn't have it
	 * @throws BridelinException
	 */
	public static TimestampArrayDeadProperty getTimestampArrayProperty(FileSystemEntry p_entry, String p_propName, Context p_context)
			 throws BridelinException
	{
		PropertyDefinition l_propDef = getTimestampArrayPropertyDefinition(p_propName, p_context);
		TimestampArrayDeadProperty l_prop = (TimestampArrayDeadProperty) p_entry.getProperty(l_propDef, false, p_context);
		return l_prop;
	}

	/**
	 * Sets a string property on the entry, or deletes it when the value is null
	 * @param p_entry - The entry to set the value on
	 * @param p_propertyName - The name of the property for this entry
	 * @param p_value - The value of the property to set
	 * @param p_context - "Who is Calling"?
	 */
	protected static void setStringValue(FileSystemEntry p_entry, String p_propertyName, String p_value, Context p_context) throws BridelinException
	{
		StringDeadProperty l_prop = getStringProperty(p_entry, p_propertyName, p_context);

		// A null value deletes the property, an existing property is updated in place, and
		// otherwise the property is created.
		if (p_value == null) {
			if (l_prop != null)	{
				p_entry.deleteProperty(l_prop, false, p_context);
			}
		}
		else if (l_prop != null) {
			l_prop.setPropertyValue(p_value, false, p_context);
		}
		else {
			p_entry.addStringProperty(getStringPropertyDefinition(p_propertyName, p_context), p_value, false, p_context);
		}
	}

	protected static void setTimestampValue(FileSystemEntry p_entry, String p_propertyName, Timestamp p_timestamp, Context p_context)
		throws BridelinException
	{
		TimestampDeadProperty l_prop = getTimestampProperty(p_entry, p_propertyName, p_context);

		// Same rule as setStringValue: null deletes, existing updates, missing creates.
		if (p_timestamp == null) {
			if (l_prop != null)	{
				p_entry.deleteProperty(l_prop, false, p_context);
			}
		}
		else if (l_prop != null) {
			l_prop.setTimestampValue(p_timestamp, false, p_context);
		}
		else {
			p_entry.addTimestampProperty(getTimestampPropertyDefinition(p_propertyName, p_context), p_timestamp, false, p_context);
		}
	}

	/**
	 * Gets a property of name passed in from the entry specified passed in.
	 */
	protected static BooleanDeadProperty getBooleanProperty(FileSystemEntry p_entry, String p_propName, Context p_context)
		throws BridelinException
	{
		PropertyDefinition l_propDef = getBooleanPropertyDefinition(p_propName, p_context);
		BooleanDeadProperty l_prop = (BooleanDeadProperty) p_entry.getProperty(l_propDef, false, p_context);

		return l_prop;
	}

	/**
	 * @return the dead property definition for an Boolean with the name specified
	 */
	protected static PropertyDefinition getBooleanPropertyDefinition(String p_propertyName, Context p_context)
		throws BridelinException	{
		// Datatype codes passed to the definition: 7 boolean, 5 timestamp, 1 string, 2 string
		// array, 6 timestamp array.
		return getDeadPropertyDefinition(p_propertyName, 7, p_context);
	}

	protected static PropertyDefinition getTimestampPropertyDefinition(String p_propertyName, Context p_context)
		throws BridelinException
	{
		return getDeadPropertyDefinition(p_propertyName, 5, p_context);
	}

	protected static PropertyDefinition getStringPropertyDefinition(String p_propertyName, Context p_context)
		throws BridelinException
	{
		return getDeadPropertyDefinition(p_propertyName, 1, p_context);
	}
	protected static PropertyDefinition getStringArrayPropertyDefinition(String p_propertyName, Context p_context)
		throws BridelinException
	{
		return getDeadPropertyDefinition(p_propertyName, 2, p_context);
	}
	protected static PropertyDefinition getTimestampArrayPropertyDefinition(String p_propertyName, Context p_context)
				throws BridelinException
	{
		return getDeadPropertyDefinition(p_propertyName, 6, p_context);
	}
	/**
	 * Calculates the date on which the activity completed, based on its type.  Returns null
	 * if the activity has not been completed yet.
	 */
	protected static Calendar calculateCompletionDate(Activity p_activity) throws BridelinException
	{
		try
		{
			Operand l_typeOperand = DispositionScheduleUtil.getOperandByName(p_activity, "TYPE");
			String l_type = l_typeOperand.getValue();

			if (l_type.equals("CUTOFF"))	{
				return calculateCutoffCompletionDate(p_activity);
			}
			else if (l_type.equals("TIMER") ||
					 l_type.equals("TIMER_RETENTION_STEP") ||
					 l_type.equals("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))	{
				return calculateTimerCompletionDate(p_activity);
			}
			else if (l_type.equals("TASK_RETENTION_STEP") ||
					 l_type.equals("SUPERSEDED_RETENTION_STEP"))	{
				return calculateTaskRetentionStepCompletionDate(p_activity);
			}
			else if (l_type.equals("DATE_CUTOFF_CRITERIA"))	{
				return calculateDateCutoffCriteriaCompletionDate(p_activity);
			}
			else if (l_type.equals("RETENTION_ACTION"))	{
				return calculateRetentionActionCompletionDate(p_activity);
			}
			else if (l_type.equals("MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA") ||
					 l_type.equals("END_OF_FISCAL_PERIOD_CUTOFF_CRITERIA") ||
					 l_type.equals("TASK_CUTOFF_CRITERIA") || l_type.equals("TASK")
					 || l_type.equals("SUPERSEDED_CUTOFF_CRITERIA") || l_type.equals("SUPERSEDED"))	{
				// These types are completed only by the workflow, so their stored DATE_COMPLETED
				// is the answer.
				return getCompletionDateAsCalendar(p_activity);
			}
			else	{
				throw new InternalException("DispositionSchedule:229 - Unexpected activity type: " + l_type + " on activity " + p_activity.getLabel());
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:491", l_we);
		}
	}
	private static Calendar calculateFutureTimeIntervalCutoffCriteriaCompletionDate(Activity p_activity, int p_month, int p_day )
	throws InternalException
	{
		try
		{
			Calendar l_now = Calendar.getInstance();

			int l_timeInterval = Integer.parseInt(p_activity.getOperand("TIME_INTERVAL").getValue());

			// TIME_INTERVAL 0 means yearly, 1 means quarterly, and any other value means monthly.
			if (l_timeInterval == 0)	{
				Calendar l_calendar = Calendar.getInstance();
				// Only day and month are set, so the time of day stays at now. For example, on 10
				// Dec with month index 5 and day 30, the date 30 Jun has already passed, so the
				// result is 30 Jun of next year.
				l_calendar.set(Calendar.DAY_OF_MONTH, p_day);
				// p_month is a Calendar month index (0 = January), not a month number from 1 to
				// 12.
				l_calendar.set(Calendar.MONTH, p_month);
				if (l_calendar.before(l_now))	{
					l_calendar.add(Calendar.YEAR,1);
				}
				return l_calendar;
			}
			else if (l_timeInterval == 1)	{
				int l_dates[][] = DispositionUtil.getAllQuarterlyDates(p_month, p_day);
				return getNextFromList(l_now, l_dates);
			}
			else	{
				int l_dates[][] = DispositionUtil.getAllMonthlyDates(p_month, p_day);
				return getNextFromList(l_now, l_dates);
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:267", l_we);
		}
	}
	private static Calendar calculateFutureMonthDayTimeIntervalCutoffCriteriaCompletionDate(Activity p_activity)
	throws InternalException
	{
		try
		{
			//
			// If it is completed already then use that completed value
			//
			Calendar l_date = getCompletionDateAsCalendar(p_activity);
			if (l_date != null)	{
				return l_date;
			}

			int l_day = Integer.parseInt(p_activity.getOperand("DAY").getValue());
			int l_month = Integer.parseInt(p_activity.getOperand("MONTH").getValue());

			return calculateFutureTimeIntervalCutoffCriteriaCompletionDate(p_activity, l_month, l_day);
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:283", l_we);
		}
	}
	private static Calendar calculateTaskRetentionStepCompletionDate(Activity p_activity)
		throws InternalException
	{
		try
		{
			ChangeRule l_changeRule = getCorrectChangeRule(p_activity);
			Condition l_condition = l_changeRule.getCondition();

			// Task-style retention steps are expected to have an And of StateEquals conditions;
			// any other shape is an error.
			if (!(l_condition instanceof And)) {
				throw new InternalException("DispositionSchedule:253 - Wrong type of condition");
			}

			And l_and = (And) l_condition;
			Condition l_conditions[] = l_and.getConditions();
			Activity l_activity;

			Calendar l_latestDate = null;
			for (int i=0; i<l_conditions.length; i++)
			{
				if (!(l_conditions[i] instanceof StateEquals)) {
					throw new InternalException("DispositionSchedule:259 - Wrong type of conditional");
				}

				l_activity = ((StateEquals) l_conditions[i]).getActivity();

				//
				// The step completes when the last of the activities it depends on completes
				//
				if (!l_activity.equals(p_activity))	{
					Calendar l_completionDate = getCompletionDateAsCalendar(l_activity);
					if (l_completionDate == null)	{
						// If any activity this step depends on has no completion date yet, the
						// step cannot be complete either.
						return null;
					}

					if (l_latestDate == null || l_latestDate.before(l_completionDate))	{
						l_latestDate = l_completionDate;
					}
				}
			}

			return l_latestDate;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:417", l_we);
		}
	}
	private static Calendar calculateCutoffCompletionDate(Activity p_cutoffActivity) throws BridelinException
	{
		// A cutoff completes when it becomes startable, so its start date is its completion date.
		return calculateDateStarted(p_cutoffActivity);
	}
	private static Calendar calculateFutureDateCutoffCriteriaCompletionDate(Activity p_activity)
	throws InternalException
	{
		try
		{
			Calendar l_calendar = Calendar.getInstance();

			l_calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(p_activity.getOperand("DAY").getValue()));
			l_calendar.set(Calendar.MONTH, Integer.parseInt(p_activity.getOperand("MONTH").getValue()));
			l_calendar.set(Calendar.YEAR, Integer.parseInt(p_activity.getOperand("YEAR").getValue()));

			return l_calendar;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:441", l_we);
		}
	}
	private static Calendar calculateTimerCompletionDate(Activity p_activity) throws BridelinException
	{
		try
		{
			Calendar l_timerStart = calculateDateStarted(p_activity);
			if (l_timerStart == null) {
				return null;
			}

			Calendar l_testing = (Calendar) l_timerStart.clone();

			int l_years = Integer.parseInt(p_activity.getOperand("YEARS").getValue());
			int l_months = Integer.parseInt(p_activity.getOperand("MONTHS").getValue());
			int l_days = Integer.parseInt(p_activity.getOperand("DAYS").getValue());

			// Years, then months, then days are added in that order. For example, a start of 31
			// Jan plus 0 years, 1 month and 1 day gives end of Feb plus 1 day, that is 1 Mar or 29
			// Feb.
			l_testing.add(Calendar.YEAR, l_years);
			l_testing.add(Calendar.MONTH, l_months);
			l_testing.add(Calendar.DAY_OF_MONTH, l_days);

			Calendar l_now = Calendar.getInstance();

			// A timer that has not yet run out counts as not complete, so null is returned.
			if (!l_now.after(l_testing)) {
				return null;
			}

			return l_testing;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:463", l_we);
		}
	}
	/**
	 * Returns the date given on the activity if it has already passed, null otherwise.
	 */
	private static Calendar calculateDateCutoffCriteriaCompletionDate(Activity p_activity)
	throws InternalException
	{
		try
		{
			Calendar l_calendar = Calendar.getInstance();

			l_calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(p_activity.getOperand("DAY").getValue()));
			l_calendar.set(Calendar.MONTH, Integer.parseInt(p_activity.getOperand("MONTH").getValue()));
			l_calendar.set(Calendar.YEAR, Integer.parseInt(p_activity.getOperand("YEAR").getValue()));

			Calendar l_now = Calendar.getInstance();
			// Only a date that is already past counts as complete.
			if (!l_now.after(l_calendar)) {
				return null;
			}

			return l_calendar;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:507", l_we);
		}
	}
	private static Calendar calculateFutureCutoffCompletionDate(Activity p_cutoffActivity)
	throws BridelinException
	{
		return calculateFutureDateStarted(p_cutoffActivity);
	}
	private static Calendar calculateFutureTimerCompletionDate(Activity p_activity)
	throws BridelinException
	{
		try	{
			Calendar l_timerStart = calculateFutureDateStarted(p_activity);
			if (l_timerStart == null)	{
				return null;
			}

			Calendar l_testing = (Calendar) l_timerStart.clone();

			int l_years = Integer.parseInt(p_activity.getOperand("YEARS").getValue());
			int l_months = Integer.parseInt(p_activity.getOperand("MONTHS").getValue());
			int l_days = Integer.parseInt(p_activity.getOperand("DAYS").getValue());

			l_testing.add(Calendar.YEAR, l_years);
			l_testing.add(Calendar.MONTH, l_months);
			l_testing.add(Calendar.DAY_OF_MONTH, l_days);

			return l_testing;
		}
		catch(WorkflowException l_we)	{
			throw new InternalException("DispositionScheduleUtil:599", l_we);
		}
	}
	private static Calendar calculateFutureTaskRetentionStepCompletionDate(Activity p_activity) throws InternalException	{
		try	{
			ChangeRule l_changeRule = getCorrectChangeRule(p_activity);
			Condition l_condition = l_changeRule.getCondition();

			if (!(l_condition instanceof And)) {
				throw new InternalException("DispositionSchedule:318 - Wrong type of condition");
			}

			And l_and = (And) l_condition;
			Condition l_conditions[] = l_and.getConditions();
			Activity l_activity;

			//
			// The step is expected to complete when the last of the activities it depends on is expected to complete
			//
			Calendar l_latestDate = null;
			for (int i=0; i<l_conditions.length; i++)
			{
				if (!(l_conditions[i] instanceof StateEquals)) {
					throw new InternalException("DispositionSchedule:325 - Wrong type of conditional");
				}

				l_activity = ((StateEquals) l_conditions[i]).getActivity();

				if (!l_activity.equals(p_activity))	{
					Calendar l_futureDate = getExpectedCompletionDateAsCalendar(l_activity);
					if (l_futureDate == null)	{
						return null;
					}

					if (l_latestDate == null || l_latestDate.before(l_futureDate))	{
						l_latestDate = l_futureDate;
					}
				}
			}

			return l_latestDate;
		}
		catch(WorkflowException l_we)	{
			throw new InternalException("DispositionScheduleUtil:630", l_we);
		}
	}
	private static Calendar calculateRetentionActionCompletionDate(Activity p_activity)
	throws BridelinException
	{
		Calendar l_return = null;
		Calendar l_currentCalendar = null;
		Calendar l_calendar = null;
		// The process and context come from the activity itself because this method has no caller
		// context.
		Process l_process = p_activity.getRootProcess();
		Context l_context = p_activity.getContext();
		FileSystemEntry l_entry = getEntryForProcess(l_process, l_context);
		boolean l_isFrozen = false;
		if (l_entry != null)	{
			State l_states[] = DispositionManager.getStates(l_entry, l_context);
			for (int i=0; i<l_states.length; i++)	{
				if (l_states[i] instanceof FrozenState)	{
					l_isFrozen = true;
					break;
				}
			}

			// A frozen entry never gets a completion date, so its retention action stays
			// incomplete while frozen.
			if (!l_isFrozen)	{
				//
				// Get completion date as is
				//
				l_currentCalendar = getCompletionDateAsCalendar(p_activity);
				if (l_currentCalendar != null)	{
					l_return = l_currentCalendar;
				}
				else	{
					//
					// It's possible that we've been complete in the past however with workflow it can
					// later be setup incompletely.  If we calculating completion and just have the future
					// date ignore it until the date comes
					//
					l_calendar = calculateFutureRetentionActionCompletionDate(p_activity, true);

					if (l_calendar != null)	{
						Calendar l_now = Calendar.getInstance();

						// The calculated future date counts only once it has passed, so a future
						// forecast is not taken as the completion.
						if (l_now.after(l_calendar))	{
							l_return = l_calendar;
						}
					}
				}
			}
		}
		else	{
			if (XSSLog.m_bInfo)	{
				XSSLog.log(52,"DispositionScheduleUtil:1026", "Could not find entry associated with schedule: " + l_process.getLabel());
			}
		}

		return l_return;
	}
	private static Calendar calculateFutureRetentionActionCompletionDate(Activity p_activity, boolean p_checkOnHold)
	throws BridelinException
	{
		try
		{
			StartRule l_startRule = getCorrectStartRule(p_activity);
			Condition l_condition = l_startRule.getCondition();
			if (!(l_condition instanceof And))	{
				throw new InternalException("DispositionSchedule:233 - Invalid start rule.");
			}

			And l_and = (And) l_condition;
			Condition l_conditions[] = l_and.getConditions();
			Activity l_previousStepActivity;
			Calendar l_calendar = null;

			for (int i=0; i<l_conditions.length; i++)
			{
				if (l_conditions[i] instanceof StateEquals)	{
					StateEquals l_stateEquals = (StateEquals)l_conditions[i];
					l_previousStepActivity = l_stateEquals.getActivity();

					// The last StateEquals condition in the And decides the result; earlier ones
					// are overwritten. The actual completion date takes priority over the expected
					// one.
					l_calendar = getCompletionDateAsCalendar(l_previousStepActivity);
					if (l_calendar == null)	{
						l_calendar = getExpectedCompletionDateAsCalendar(l_previousStepActivity);
					}
				}
				else if (l_conditions[i] instanceof HasCurrentStatus)	{
					// Only the completion calculation respects holds. The future calculation
					// ignores them, so the forecast date stays the same regardless of hold.
					if (p_checkOnHold)	{
						HasCurrentStatus l_currentStatus = (HasCurrentStatus) l_conditions[i];
						if (!l_currentStatus.getStatus().getLabel().equals("OFF_HOLD"))	{
							throw new InternalException("DispositionScheduleUtil:787 - Unexpected has current status condition.");
						}
						// 3 = finished
						if (isActivityOnHold(l_currentStatus.getActivity()) && l_currentStatus.getActivity().getState() != 3)	{
							return null;
						}
					}
				}
				else	{
					throw new InternalException("DispositionScheduleUtil:788 - Unexpected condition.");
				}
			}
			return l_calendar;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:664", l_we);
		}
	}
	private static Calendar calculateDateStarted(Activity p_activity) throws BridelinException
	{
		try
		{
			StartRule l_startRule = getCorrectStartRule(p_activity);
			Condition l_condition = l_startRule.getCondition();

			if (l_condition instanceof And)
			{
				And l_and = (And) l_condition;
				CalendarContainer l_calContainer = calculateDateStartedFromAnd(p_activity, l_and, 0);
				if (l_calContainer != null)	{
					return l_calContainer.getCalendar();
				}
				else	{
					return null;
				}
			}
			else if (l_condition instanceof Or)
			{
				Or l_or = (Or) l_condition;
				CalendarContainer l_calContainer = calculateDateStartedFromOr(p_activity, l_or, 0);
				if (l_calContainer != null)	{
					return l_calContainer.getCalendar();
				}
				else	{
					return null;
				}
			}
			else if (l_condition instanceof StateEquals)
			{
				StateEquals l_stateEquals = (StateEquals) l_condition;
				Activity l_activity;

				// The time span cutoff criterion counts from when the schedule started (state 2),
				// not from another activity finishing.
				if (getOperandByName(p_activity, "TYPE").getValue().equals("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))
				{
					// 2 = started
					if (l_stateEquals.getState() != 2)	{
						throw new InternalException("DispositionScheduleUtil:1078 - Invalid start rule for activity " +
						p_activity.getLabel() + " starting from non started state in Disposition Schedule");
					}

					l_activity = l_stateEquals.getActivity();
					Timestamp l_startTime = l_activity.getStartTimestamp();
					Calendar l_startCalendar = null;

					if (l_startTime != null)	{
						l_startCalendar = Calendar.getInstance();
						l_startCalendar.setTime(l_startTime);
					}

					return l_startCalendar;
				}
				else
				{
					// 3 = finished
					if (l_stateEquals.getState() != 3)	{
						throw new InternalException("DispositionScheduleUtil:507 - Invalid start rule for activity " +
						p_activity.getLabel() + " starting from non finished state in previous activity");
					}

					l_activity = l_stateEquals.getActivity();

					return getCompletionDateAsCalendar(l_activity);
				}
			}
			else {
				throw new InternalException("DispositionScheduleUtil:512 - Invalid start rule for activity "
					+ p_activity.getLabel() + " with start rule " + l_startRule.getClass().getName());
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:692", l_we);
		}
	}
	/**
	 * This method should be called if the top level conditional (or nested condition) is an AND conditional.
	 * If there is an Or above this one then we will not have this called.
	 */
	private static CalendarContainer calculateDateStartedFromAnd(Activity p_currentActivity, And p_and, int p_recursionLevel) throws BridelinException
	{
		Condition l_conditions[] = p_and.getConditions();
		Activity l_testingActivity;
		CalendarContainer l_latestDate = null;

		for (int i=0; i<l_conditions.length; i++) {
			if (l_conditions[i] instanceof StateEquals) {
				StateEquals l_stateEquals = (StateEquals) l_conditions[i];
				l_testingActivity = l_stateEquals.getActivity();

				CalendarContainer l_conditionCompletedDate;

				//
				// This checks to see if the activity we're looking at is disposition schedule activity
				// because we handle those activities differently
				//
				if (isActivityDispositionSchedule(l_testingActivity)) {
					//
					// Only a cutoff takes its start date from the disposition schedule; other activities
					// skip this condition.
					//
					if (isActivityCutoff(p_currentActivity))	{
						Calendar l_cal = getCutoffCompletionFromDispSchedule(l_testingActivity);
						if (l_cal != null)	{
							l_conditionCompletedDate = new CalendarContainer(l_cal, true);
						}
						else	{
							l_conditionCompletedDate = null;
						}
					}
					else	{
						continue;
					}
				}
				else	{
					Calendar l_cal = getCompletionDateAsCalendar(l_testingActivity);
					if (l_cal != null)	{
						l_conditionCompletedDate = new CalendarContainer(l_cal, false);
					}
					else	{
						l_conditionCompletedDate = null;
					}
				}

				// In an And, one branch with no date yet means the start date cannot be known.
				if (l_conditionCompletedDate == null)	{
					return null;
				}

				//
				// Always use date from disposition schedule if it is one
				//
				if (l_latestDate == null ||
					l_latestDate.isFromDisposition() ||
					(l_conditionCompletedDate.getCalendar().after(l_latestDate.getCalendar()) && !l_conditionCompletedDate.isFromDisposition()))	{
					l_latestDate = l_conditionCompletedDate;
				}
			}
			else if (l_conditions[i] instanceof HasCurrentStatus)
			{
				HasCurrentStatus l_currentStatus = (HasCurrentStatus) l_conditions[i];
				if (!l_currentStatus.getStatus().getLabel().equals("OFF_HOLD"))	{
					throw new InternalException("DispositionScheduleUtil:787 - Unexpected has current status condition.");
				}
				// 3 = finished
				if (DispositionScheduleUtil.isActivityOnHold(l_currentStatus.getActivity()) && l_currentStatus.getActivity().getState() != 3)	{
					return null;
				}
			}
			else if (l_conditions[i] instanceof And || l_conditions[i] instanceof Or)	{
				//
				// We have a nested condition, need to handle that recursively.
				//
				if (p_recursionLevel > 2) {
					//
					// This code should be generic, however, initially we don't expect to see more than two levels of
					// nested conditions, so we're asserting that if we have more then we're in trouble.
					//
					throw new InternalException("DispositionSchedule:953 - Illegal start condition; too many nested And and/or Or conditions");
				}

				CalendarContainer l_conditionCompletedDate = null;

				if (l_conditions[i] instanceof And)	{
					l_conditionCompletedDate = calculateDateStartedFromAnd(p_currentActivity, (And) l_conditions[i], p_recursionLevel + 1);
				}
				else	{
					l_conditionCompletedDate = calculateDateStartedFromOr(p_currentActivity, (Or) l_conditions[i], p_recursionLevel + 1);
				}

				if (l_conditionCompletedDate == null)	{
					return null;
				}

				//
				// Always use date from disposition schedule if it is one
				//
				if (l_latestDate == null ||
					l_latestDate.isFromDisposition() ||
					(l_conditionCompletedDate.getCalendar().after(l_latestDate.getCalendar()) && !l_conditionCompletedDate.isFromDisposition()))	{
					l_latestDate = l_conditionCompletedDate;
				}
			}
			else {
				throw new InternalException("DispositionSchedule:456 - Illegal start condition inside and condition: "
				+ l_conditions[i].getClass().getName());
			}
		}
		return l_latestDate;
	}
	/**
	 * This method should be called if the top level conditional (or nested condition) is an OR conditional.
	 * If there is an AND above this one then we will not have this called.
	 * We always take the earliest date here (ie the "Or" of the dates)
	 */
	private static CalendarContainer calculateDateStartedFromOr(Activity p_currentActivity, Or p_or, int p_recursionLevel) throws BridelinException
	{
		Condition l_conditions[] = p_or.getConditions();
		Activity l_testingActivity;
		CalendarContainer l_earliestDate = null;

		//
		// It doesn't have conditions, consider this startable right now.
		//
		if (l_conditions.length == 0)	{
			// An empty Or counts as satisfied now, so the start date is the current time.
			return new CalendarContainer(Calendar.getInstance(), false);
		}

		for (int i=0; i<l_conditions.length; i++) {
			if (l_conditions[i] instanceof StateEquals) {
				StateEquals l_stateEquals = (StateEquals) l_conditions[i];
				l_testingActivity = l_stateEquals.getActivity();

				CalendarContainer l_conditionCompletedDate;

				//
				// This checks to see if the activity we're looking at is disposition schedule activity
				// because we handle those activities differently
				//
				if (isActivityDispositionSchedule(l_testingActivity)) {
					//
					// Only a cutoff takes its start date from the disposition schedule; other activities
					// skip this condition.
					//
					if (isActivityCutoff(p_currentActivity))	{
						Calendar l_cal = getCutoffCompletionFromDispSchedule(l_testingActivity);
						if (l_cal != null)	{
							l_conditionCompletedDate = new CalendarContainer(l_cal, true);
						}
						else	{
							// In an Or, a branch with no date is skipped; the earliest available
							// date wins.
							continue;
						}
					}
					else	{
						continue;
					}
				}
				else	{
					Calendar l_cal = getCompletionDateAsCalendar(l_testingActivity);
					if (l_cal != null)	{
						l_conditionCompletedDate = new CalendarContainer(l_cal, false);
					}
					else	{
						l_conditionCompletedDate = null;
					}
				}

				if (l_conditionCompletedDate != null)	{
					if (l_earliestDate == null || l_conditionCompletedDate.getCalendar().before(l_earliestDate.getCalendar()))	{
						l_earliestDate = l_conditionCompletedDate;
					}
				}
			}
			else if (l_conditions[i] instanceof HasCurrentStatus)
			{
				HasCurrentStatus l_currentStatus = (HasCurrentStatus) l_conditions[i];
				if (!l_currentStatus.getStatus().getLabel().equals("OFF_HOLD"))	{
					throw new InternalException("DispositionScheduleUtil:787 - Unexpected has current status condition.");
				}
				// 3 = finished
				if (DispositionScheduleUtil.isActivityOnHold(l_currentStatus.getActivity()) && l_currentStatus.getActivity().getState() != 3)	{
					// An open hold blocks the whole Or, not only this branch.
					return null;
				}
			}
			else if (l_conditions[i] instanceof And || l_conditions[i] instanceof Or)	{
				//
				// We have a nested condition, need to handle that recursively.
				//

				CalendarContainer l_conditionCompletedDate = null;

				if (p_recursionLevel > 1) {
					//
					// This code should be generic, however, initially we don't expect to see more than two levels of
					// nested conditions, so we're asserting that if we have more then we're in trouble.
					//
					throw new InternalException("DispositionSchedule:1007 - Illegal start condition; too many nested And and/or Or conditions");
				}

				if (l_conditions[i] instanceof And)	{
					l_conditionCompletedDate = calculateDateStartedFromAnd(p_currentActivity, (And) l_conditions[i], p_recursionLevel + 1);
				}
				else	{
					l_conditionCompletedDate = calculateDateStartedFromOr(p_currentActivity, (Or) l_conditions[i], p_recursionLevel + 1);
				}

				if (l_conditionCompletedDate != null)	{
					if (l_earliestDate == null || l_conditionCompletedDate.getCalendar().before(l_earliestDate.getCalendar()))	{
						l_earliestDate = l_conditionCompletedDate;
					}
				}
			}
			else {
				throw new InternalException("DispositionSchedule:456 - Illegal condition inside or condition: "
				+ l_conditions[i].getClass().getName());
			}
		}

		return l_earliestDate;
	}
	private static ChangeRule getCorrectChangeRule(Activity p_activity) throws InternalException
	{
		try
		{
			ChangeRule l_changeRules[] = p_activity.getChangeRules();
			ChangeRule l_mostLikelyCandidate = null;
			// Starts at -1 so the first rule is always taken. On a tie, the earlier rule wins.
			int l_conditionCount = -1;

			// More than one rule is unexpected here, so it is traced as a possible error.
			if (XSSLog.m_bWorkflowTrace && l_changeRules.length > 1) {
				XSSLog.log(51, "DispositionScheduleUtil:1124", "Possible error condition: # of change rules = " + l_changeRules.length);
			}

			for (int i=0; i<l_changeRules.length; i++)
			{
				Condition l_condition = l_changeRules[i].getCondition();
				int l_newCount = -1;

				if (l_condition instanceof Or) {
					l_newCount = ((Or) l_condition).getConditions().length;
				}
				else if (l_condition instanceof And) {
					l_newCount = ((And) l_condition).getConditions().length;
				}
				else {
					l_newCount = 1;
				}

				//
				// We choose the change rule with the greatest number of conditions as our appropriate change rule.
				//
				if (l_newCount > l_conditionCount)
				{
					l_conditionCount = l_newCount;
					l_mostLikelyCandidate = l_changeRules[i];
				}
			}

			return l_mostLikelyCandidate;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:788", l_we);
		}
	}
	private static StartRule getCorrectStartRule(Activity p_activity) throws InternalException
	{
		try
		{
			StartRule l_startRules[] = p_activity.getStartRules();
			StartRule l_mostLikelyCandidate = null;
			int l_conditionCount = -1;

			if (XSSLog.m_bWorkflowTrace && l_startRules.length > 1) {
				XSSLog.log(51, "DispositionScheduleUtil:1155", "Possible error condition: # of start rules = " + l_startRules.length);
			}

			for (int i=0; i<l_startRules.length; i++)
			{
				Condition l_condition = l_startRules[i].getCondition();
				int l_newCount = -1;

				if (l_condition instanceof Or) {
					l_newCount = ((Or) l_condition).getConditions().length;
				}
				else if (l_condition instanceof And) {
					l_newCount = ((And) l_condition).getConditions().length;
				}
				else {
					l_newCount = 1;
				}

				//
				// We choose the start rule with the greatest number of conditions as our appropriate start rule.
				//
				if (l_newCount > l_conditionCount)	{
					l_conditionCount = l_newCount;
					l_mostLikelyCandidate = l_startRules[i];
				}
			}

			return l_mostLikelyCandidate;
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:814", l_we);
		}
	}
	private static Calendar calculateFutureDateStarted(Activity p_activity) throws BridelinException
	{
		try
		{
			StartRule l_startRule = getCorrectStartRule(p_activity);
			Condition l_condition = l_startRule.getCondition();

			if (l_condition instanceof And)
			{
				And l_and = (And) l_condition;
				CalendarContainer l_calContainer = calculateFutureDateStartedFromAnd(p_activity, l_and, 0);
				if (l_calContainer != null)	{
					return l_calContainer.getCalendar();
				}
				else	{
					return null;
				}
			}
			else if (l_condition instanceof Or)	{
				Or l_or = (Or) l_condition;
				CalendarContainer l_calContainer = calculateFutureDateStartedFromOr(p_activity, l_or, 0);
				if (l_calContainer != null)	{
					return l_calContainer.getCalendar();
				}
				else	{
					return null;
				}
			}
			else if (l_condition instanceof StateEquals)
			{
				StateEquals l_stateEquals = (StateEquals) l_condition;

				if (getOperandByName(p_activity, "TYPE").getValue().equals("YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA"))	{
					// 2 = started
					if (l_stateEquals.getState() != 2)	{
						throw new InternalException("DispositionScheduleUtil:1342 - Invalid start rule for activity " +
						p_activity.getLabel() + " starting from non started state in Disposition Schedule");
					}

					// The future version reads the start timestamp of the root process, while
					// calculateDateStarted uses the condition's own activity.
					Activity l_rootActivity = l_stateEquals.getActivity().getRootProcess();
					Timestamp l_startTime = l_rootActivity.getStartTimestamp();
					Calendar l_startCalendar = null;

					if (l_startTime != null)	{
						l_startCalendar = Calendar.getInstance();
						l_startCalendar.setTime(l_startTime);
					}

					return l_startCalendar;
				}
				else
				{
					// 3 = finished
					if (l_stateEquals.getState() != 3)	{
						throw new InternalException("DsipositionScheduleUtil:1358 - Invalid start rule for activity " +
						p_activity.getLabel() + " starting from non finished state in previous activity");
					}

					Activity l_activity = l_stateEquals.getActivity();

					return getCompletionDateAsCalendar(l_activity);
				}
			}
			else {
				throw new InternalException("DsipositionScheduleUtil:512 - Invalid start rule for activity "
					+ p_activity.getLabel() + " with start rule " + l_startRule.getClass().getName());
			}
		}
		catch(WorkflowException l_we)
		{
			throw new InternalException("DispositionScheduleUtil:842", l_we);
		}
	}
	/**
	 * This method should be called if the top level conditional (or nested condition) is an AND conditional.
	 * If there is an Or above this one then we will not have this called.
	 */
	private static CalendarContainer calculateFutureDateStartedFromAnd(Activity p_currentActivity, And p_and, int p_recursionLevel)
	throws BridelinException
	{
		Condition l_conditions[] = p_and.getConditions();
		Activity l_testingActivity;
		CalendarContainer l_latestDate = null;

		boolean l_isCurrentCutoff = isActivityCutoff(p_currentActivity);

		for (int i=0; i<l_conditions.length; i++) {
			if (l_conditions[i] instanceof StateEquals) {
				StateEquals l_stateEquals = (StateEquals) l_conditions[i];
				l_testingActivity = l_stateEquals.getActivity();

				boolean l_isTestingActivityDispSchedule = isActivityDispositionSchedule(l_testingActivity);
				CalendarContainer l_futureCompletedDate = null;

				if (l_isTestingActivityDispSchedule) {
					if (l_isCurrentCutoff)	{
						Calendar l_cal = getCutoffCompletionFromDispSchedule(l_testingActivity);
						if (l_cal != null)	{
							l_futureCompletedDate = new CalendarContainer(l_cal,true);
						}
						else	{
							l_futureCompletedDate = null;
						}
					}
					else	{
						continue;
					}
				}
				else	{
					Calendar l_cal = getExpectedCompletionDateAsCalendar(l_testingActivity);
					if (l_cal != null)	{
						l_futureCompletedDate = new CalendarContainer(l_cal, false);
					}
					else	{
						//
						// This means that we have no expected completion date yet.
						//
						l_futureCompletedDate = null;
					}
				}

				if (l_futureCompletedDate == null)	{
					//
					// Here we need to do some recursion, if the current activity is a cutoff we want to get what we expect the completion
					// date of the previous schedule to be and can do so in this nested fashion.
					//
					if (l_isCurrentCutoff && !l_isTestingActivityDispSchedule)	{
						Calendar l_cal = calculateFutureCompletionDate(l_testingActivity);
						if (l_cal != null)	{
							l_futureCompletedDate = new CalendarContainer(l_cal, false);
						}
						else	{
							l_futureCompletedDate = null;
						}
					}
					if (l_futureCompletedDate == null)	{
						return null;
					}
				}

				//
				// Always use date from disposition schedule if it is one
				//
				if (l_latestDate == null ||
					l_latestDate.isFromDisposition() ||
					(l_futureCompletedDate.getCalendar().after(l_latestDate.getCalendar()) && !l_futureCompletedDate.isFromDisposition()))	{
					l_latestDate = l_futureCompletedDate;
				}
			}
			else if (l_conditions[i] instanceof HasCurrentStatus)
			{
				//
				// We don't care what the current status is in this method beacuse future dates will be the same regardless
				//
			}
			else if (l_conditions[i] instanceof And || l_conditions[i] instanceof Or) {
				//
				// We have a nested condition, need to handle that recursively.
				//
				if (p_recursionLevel > 1) {
					//
					// This code should be generic, however, initially we don't expect to see more than two levels of
					// nested conditions, so we're asserting that if we have more then we're in trouble.
					//
					throw new InternalException("DispositionSchedule:1134 - Illegal start condition; too many nested And and/or Or conditions");
				}

				CalendarContainer l_futureCompletedDate = null;

				if (l_conditions[i] instanceof And)	{
					l_futureCompletedDate = calculateFutureDateStartedFromAnd(p_currentActivity, (And) l_conditions[i], p_recursionLevel + 1);
				}
				else	{
					l_futureCompletedDate = calculateFutureDateStartedFromOr(p_currentActivity, (Or) l_conditions[i], p_recursionLevel + 1);
				}

				if (l_futureCompletedDate == null)	{
					return null;
				}

				//
				// Always use date from disposition schedule if it is one
				//
				if (l_latestDate == null ||
					l_latestDate.isFromDisposition() ||
					(l_futureCompletedDate.getCalendar().after(l_latestDate.getCalendar()) && !l_futureCompletedDate.isFromDisposition()))	{
					l_latestDate = l_futureCompletedDate;
				}
			}
			else {
				throw new InternalException("DispositionSchedule:483 - Illegal start condition inside and condition: "
				+ l_conditions[i].getClass().getName());
			}
		}
		return l_latestDate;
	}
	/**
	 * This method should be called if the top level conditional (or nested condition) is an Or conditional.
	 * If there is an AND above this one then we will not have this called.
	 */
	private static CalendarContainer calculateFutureDateStartedFromOr(Activity p_currentActivity, Or p_or, int p_recursionLevel)
	throws BridelinException
	{
		try	{
			Condition l_conditions[] = p_or.getConditions();
			Activity l_testingActivity;
			CalendarContainer l_earliestDate = null;

			boolean l_isCurrentCutoff = isActivityCutoff(p_currentActivity);

			for (int i=0; i<l_conditions.length; i++) {
				if (l_conditions[i] instanceof StateEquals) {
					StateEquals l_stateEquals = (StateEquals) l_conditions[i];
					l_testingActivity = l_stateEquals.getActivity();

					boolean l_isTestingActivityDispSchedule = isActivityDispositionSchedule(l_testingActivity);
					CalendarContainer l_futureCompletedDate = null;

					if (l_isTestingActivityDispSchedule) {
						if (l_isCurrentCutoff)	{
							Calendar l_cal = getCutoffCompletionFromDispSchedule(l_testingActivity);
							if (l_cal != null)	{
								l_futureCompletedDate = new CalendarContainer(l_cal,true);
							}
							else	{
								continue;
							}
						}
						else	{
							continue;
						}
					}
					else	{
						Calendar l_cal = getExpectedCompletionDateAsCalendar(l_testingActivity);
						if (l_cal != null)	{
							l_futureCompletedDate = new CalendarContainer(l_cal, false);
						}
						else	{
							l_futureCompletedDate = null;
						}
					}

					if (l_futureCompletedDate == null)	{
						//
						// Here we need to do some recursion, if the current activity is a cutoff we want to get what we expect the completion
						// date of the previous schedule to be and can do so in this nested fashion.
						//
						if (l_isCurrentCutoff && !l_isTestingActivityDispSchedule)	{
							Calendar l_cal = calculateFutureCompletionDate(l_testingActivity);
							if (l_cal != null)	{
								l_futureCompletedDate = new CalendarContainer(l_cal, false);
							}
						}
						if (l_futureCompletedDate == null)	{
							continue;
						}
					}

					if (l_earliestDate == null || l_futureCompletedDate.getCalendar().before(l_earliestDate.getCalendar()))	{
						l_earliestDate = l_futureCompletedDate;
					}
				}
				else if (l_conditions[i] instanceof HasCurrentStatus)
				{
					//
					// We don't care what the current status is in this method beacuse future dates will be the same regardless
					//
				}
				else if (l_conditions[i] instanceof And || l_conditions[i] instanceof Or)
				{
					//
					// We have a nested condition, need to handle that recursively.
					//
					if (p_recursionLevel > 1)	{
						//
						// This code should be generic, however, initially we don't expect to see more than two levels of
						// nested conditions, so we're asserting that if we have more then we're in trouble.
						//
						throw new InternalException("DispositionSchedule:1180 - Illegal start condition; too many nested And and/or Or conditions");
					}

					CalendarContainer l_futureCompletedDate = null;

					if (l_conditions[i] instanceof And)	{
						l_futureCompletedDate = calculateFutureDateStartedFromAnd(p_currentActivity, (And) l_conditions[i], p_recursionLevel + 1);
					}
					else	{
						l_futureCompletedDate = calculateFutureDateStartedFromOr(p_currentActivity, (Or) l_conditions[i], p_recursionLevel + 1);
					}

					if (l_futureCompletedDate != null)	{
						if (l_earliestDate == null || l_futureCompletedDate.getCalendar().before(l_earliestDate.getCalendar()))	{
							l_earliestDate = l_futureCompletedDate;
						}
					}
				}
				else {
					throw new InternalException("DispositionSchedule:514 - Illegal condition inside or condition: "
					+ l_conditions[i].getClass().getName());
				}
			}

			return l_earliestDate;
		}
		catch(WorkflowException l_we)	{
			throw new InternalException("DispositionScheduleUtil:913", l_we);
		}
	}
	/**
	 * Looks at the conditions and all sub conditions to see if they
	 * are dependent upon the given activity with a given state.
	 *
	 * @param p_condition - The condition we start looking at.
	 * @param p_activity - The activity we're checking to see if the condition depends on
	 * @param p_state - The state that we're checking
	 * @return true if the conditional depends on the state of the
	 * given activity, false if it does not.
	 */
	private static boolean doesConditionDependOnActivityStateEquals(Condition p_condition, Activity p_activity, int p_state)
	throws InternalException
	{
		try	{
			if (p_condition instanceof StateEquals)	{
				//
				// We can get some info from the stateEquals
				//
				StateEquals l_stateEquals = (StateEquals) p_condition;
				String l_id = l_stateEquals.getActivity().getLabel();
				int l_state = l_stateEquals.getState();
				// Activities are matched by label, not by object identity.
				if (l_state == p_state && l_id.equals(p_activity.getLabel()))	{
					return true;
				}
				else	{
					return false;
				}
			}
			else if (p_condition instanceof And)	{
				And l_and = (And) p_condition;
				Condition l_conditions[] = l_and.getConditions();
				for (int i=0; i<l_conditions.length; i++)	{
					if (doesConditionDependOnActivityStateEquals(l_conditions[i], p_activity, p_state))	{
						return true;
					}
				}
				return false;
			}
			else if (p_condition instanceof Or)	{
				Or l_or = (Or) p_condition;
				Condition l_conditions[] = l_or.getConditions();
				for (int i=0; i<l_conditions.length; i++)	{
					if (doesConditionDependOnActivityStateEquals(l_conditions[i], p_activity, p_state))	{
						return true;
					}
				}
				return false;
			}
			else	{
				return false;
			}
		}
		catch(WorkflowException l_we)	{
			throw new InternalException("DispositionScheduleUtil:1158", l_we);
		}
	}
	/**
	 * p_dates must be in date order within a year, with {month index, day} pairs. The first pair
	 * after now is returned; if none is after now, the first pair of next year is used.
	 */
	private static Calendar getNextFromList(Calendar p_now, int p_dates[][])
	{
		// The same Calendar is reused for each candidate, and the time of day stays at now.
		Calendar l_calendar = Calendar.getInstance();

		for (int i=0; i<p_dates.length; i++)	{
			l_calendar.set(Calendar.MONTH, p_dates[i][0]);
			l_calendar.set(Calendar.DAY_OF_MONTH, p_dates[i][1]);
			if (l_calendar.after(p_now))	{
				return l_calendar;
			}
		}

		l_calendar.set(Calendar.MONTH, p_dates[0][0]);
		l_calendar.set(Calendar.DAY_OF_MONTH, p_dates[0][1]);
		l_calendar.add(Calendar.YEAR,1);

		return l_calendar;
	}
	private static FileSystemEntry getEntryForProcess(Process p_process, Context p_context)
	throws BridelinException	{
		// The process must carry a DISPOSITION_SCHEDULE operand with the schedule id; the schedule
		// must be a DispositionScheduleImpl.
		String l_id = p_process.getOperand("DISPOSITION_SCHEDULE").getValue();
		DispositionSchedule l_ds = DispositionScheduleImpl.findByID(l_id, p_context);
		FileSystemEntry l_entry = ((DispositionScheduleImpl)l_ds).getFileSystemEntry(p_context);
		return l_entry;
	}
	//
	// Stores the expected cutoff date on the entry and marks the entry cut off once that date has passed
	//
	private static void denormalizeCutoffDate(Process p_process, Timestamp p_timestamp, Context p_context) throws BridelinException	{
		String l_id = p_process.getOperand("DISPOSITION_SCHEDULE").getValue();
		DispositionSchedule l_ds = DispositionScheduleImpl.findByID(l_id, p_context);
		FileSystemEntry l_entry = ((DispositionScheduleImpl)l_ds).getFileSystemEntry(p_context);

		setCutoffDateExpected(l_entry, p_timestamp, p_context);

		Timestamp l_now = ServletUtil.getGMT();
		// Once the expected cutoff has passed, the occurred date and the cutoff state are set as
		// well. Before then, only the expected date is stored.
		if (l_now.after(p_timestamp))	{
			setCutoffDateOccurred(l_entry, p_timestamp, p_context);
			StateInternal.setCutoffState(l_entry, p_context);
		}
	}
	private static void setStringArrayValues(FileSystemEntry p_entry, String p_propertyName, String p_values[], Context p_context)
	throws BridelinException	{
		StringArrayDeadProperty l_prop = getStringArrayProperty(p_entry, p_propertyName, p_context);

		// A null array deletes the property. An empty array is stored as an empty value, not
		// deleted.
		if (p_values == null) {
			if (l_prop != null) {
				p_entry.deleteProperty(l_prop, false, p_context);
			}
		}
		else if (l_prop != null) {
			l_prop.setStringValues(p_values, false, p_context);
		}
		else {
			p_entry.addStringArrayProperty(getStringArrayPropertyDefinition(p_propertyName, p_context), p_values, false, p_context);
		}
	}
	private static void setTimestampArrayValues(FileSystemEntry p_entry, String p_propertyName, Timestamp p_values[], Context p_context)
	throws BridelinException	{
		TimestampArrayDeadProperty l_prop = getTimestampArrayProperty(p_entry, p_propertyName, p_context);

		if (p_values == null) {
			if (l_prop != null) {
				p_entry.deleteProperty(l_prop, false, p_context);
			}
		}
		else if (l_prop != null) {
			l_prop.setTimestampValues(p_values, false, p_context);
		}
		else {
			p_entry.addTimestampArrayProperty(getTimestampArrayPropertyDefinition(p_propertyName, p_context), p_values, false, p_context);
		}
	}
	private static PropertyDefinition getDeadPropertyDefinition(String p_propertyName, int p_dataType, Context p_context)
		throws BridelinException
	{
		// The definition is looked up in the StorageServer namespace and created as single-valued
		// with the given type if it is not there, so the first write of a name defines it.
		PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", p_propertyName, p_context);

		if (l_propDef == null) {
			// This should not return a null value, if it does we have a null pointer exception
			//
			l_propDef = DeadPropertyDefinition.createPropertyDefinition(
						"http://www.bridelin.com/namespaces/StorageServer",	//String p_namespace
						p_propertyName,						//String p_propertyName
						p_dataType,							//int p_datatype
						false,								//boolean p_isMultiValued
						true,								//boolean p_userVisible
						false,								//boolean p_isReadOnly
						true,								//boolean p_serverVisible
						true,								//boolean p_copied
						false,								//boolean p_move
						false,								//boolean p_delete
						p_propertyName,						//String p_description
						p_context);							//Context p_context
		}

		return l_propDef;
	}
	/**
	 * Only the type CUTOFF counts as a cutoff; the cutoff criteria types do not.
	 */
	private static boolean isActivityCutoff(Activity p_activity)
	throws InternalException, WorkflowException
	{
		Operand l_typeOperand = DispositionScheduleUtil.getOperandByName(p_activity, "TYPE");
		String l_type = l_typeOperand.getValue();
		boolean l_return = false;
		if (l_type.equals("CUTOFF"))	{
			l_return = true;
		}
		return l_return;
	}
	private static Calendar getCutoffCompletionFromDispSchedule(Activity p_activity)
	throws BridelinException
	{
		Calendar l_return = null;

		//
		// Only use the date once the schedule has started (2) or finished (3)
		//
		if (p_activity.getState() == 2 || p_activity.getState() == 3)	{
			String l_entryID = null;
			Operand l_entryIDOperand = p_activity.getOperand("FILE_SYSTEM_ENTRY");

			if (l_entryIDOperand != null) {
				l_entryID = l_entryIDOperand.getValue();
			}

			// An empty or missing entry id gives no date.
			if (l_entryID != null && !l_entryID.equals("")) {
				FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(l_entryID, p_activity.getContext());

				if (l_entry != null)	{
					Timestamp l_creationDate = l_entry.getCreationTimestamp();

					if (l_creationDate != null)	{
						l_return = Calendar.getInstance();
						l_return.setTime(l_creationDate);
					}
				}
			}
		}

		return l_return;
	}
	/**
	 * Expects the fixed layout yyyy-MM-ddTHH:mm:ss at least 19 characters long, read as GMT. For
	 * example, "2020-03-05T14:07:09Z" gives 5 Mar 2020 14:07:09 GMT. Shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	private static Timestamp getTimestampFromISO8601(String p_iso8601)
	{
		String l_year = p_iso8601.substring(0,4);
		String l_month = p_iso8601.substring(5,7);
		String l_day = p_iso8601.substring(8,10);
		String l_hour = p_iso8601.substring(11,13);
		String l_minute = p_iso8601.substring(14,16);
		String l_second = p_iso8601.substring(17,19);

		Calendar l_cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		l_cal.set(Calendar.YEAR, Integer.parseInt(l_year));
		// The month is stored as number minus one, because Calendar months start at 0.
		l_cal.set(Calendar.MONTH, Integer.parseInt(l_month) - 1);
		l_cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(l_day));
		l_cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(l_hour));
		l_cal.set(Calendar.MINUTE, Integer.parseInt(l_minute));
		l_cal.set(Calendar.SECOND, Integer.parseInt(l_second));

		// Milliseconds are kept from the current time because the calendar is not cleared first.
		return new Timestamp(l_cal.getTime().getTime());
	}
}
