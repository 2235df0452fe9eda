/*
 * A disposition schedule handle that holds only its ID and finds its state each time in the
 * workflow engine. Every method looks up the process whose DISPOSITION_SCHEDULE operand equals
 * that ID, then reads or changes that process's activities. Marking a task selects activities by
 * their TYPE and TASK operands and by the caller's abilities. It then sets or clears the
 * completion dates, sets the activity done or restarts it, and cascades each change through the
 * process. The two task-marking methods also set a flag in the context's transactional data for
 * the current transaction.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRule;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionSchedule;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Actor;
import com.bridelin.workflow.api.engine.Operand;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
* The implementation class of the <code>DispositionSchedule</code> interface.
* @see DispositionSchedule
*/
public class DispositionScheduleImpl implements DispositionSchedule {

	/**
	 * The only state, set by the constructor; no process is cached, so each call sees the process
	 * as it is at that moment.
	 */
	private String m_id = null;

/*------------------------------------------------------------
 *
 * Public methods
 *
 *------------------------------------------------------------*/
	
	public String	getID()
	{
		return m_id;
	}
	
	public void destroy(Context p_context) throws BridelinException {
		
		com.bridelin.workflow.api.engine.Process l_process = 
			DispositionScheduleUtil.findProcessByOperand("DISPOSITION_SCHEDULE", m_id, p_context);

		// A schedule with no matching process is left as is and no error is raised.
		if ( l_process != null ) l_process.delete();
	}
	
	/**
	 * Returns the disposition rule associated with the disposition 
	 * schedule.
	 */
	public DispositionRule getDispositionRule(Context p_context) throws BridelinException {
		 return DispositionManager.getDispositionRuleFromDispositionSchedule( this, p_context );
	}
	
	public static DispositionSchedule findByID(String l_scheduleID, Context p_context) throws StorageServerException {
		
		com.bridelin.workflow.api.engine.Process l_process = null;
		l_process = DispositionScheduleUtil.findProcessByOperand( "DISPOSITION_SCHEDULE", l_scheduleID, p_context );
		// Unlike the public constructor, this factory checks that a process exists for the ID and
		// returns null when none does.
		if(l_process != null) {
			return new DispositionScheduleImpl(l_scheduleID);
		} 
			
		return null;
	}
	
	public FileSystemEntry getFileSystemEntry(Context p_context) throws BridelinException {
		com.bridelin.workflow.api.engine.Process l_process = this.getProcess(p_context);
		Operand l_operand = l_process.getOperand("FILE_SYSTEM_ENTRY");
		String l_id = l_operand.getValue();
		// A FILE_SYSTEM_ENTRY operand with no value yields null without a file system lookup.
		if ( l_id == null ) return null;
		return FileSystem.findEntryFromEntryID(l_id, p_context);
	}
	
	public void markTaskComplete(String p_task, Timestamp p_timestamp, Context p_context) throws BridelinException {
		
		com.bridelin.workflow.api.engine.Process l_process = getProcess(p_context);
		Activity[] l_activities = getAllActivitiesForTaskAndUser(p_task, p_context);
		
		// An empty selection throws instead of passing quietly. This includes a task name that
		// exists but whose role the caller lacks.
		if(l_activities.length == 0)
			throw new StorageServerException("DispositionScheduleImpl:49", p_context);
		
		for(int i = 0; i < l_activities.length; i++) {
				
			// Both dates are set before setDone and the cascade, so the cascade sees the completed
			// dates.
			DispositionScheduleUtil.setDateCompleted(p_timestamp, l_activities[i]);
			DispositionScheduleUtil.setExpectedDateCompleted(p_timestamp, l_activities[i]);
			l_activities[i].setDone();
			DispositionScheduleUtil.cascadeChanges(l_activities[i], l_process, false, p_context);
			
		}
		
		// Marks the transaction as having run a task-marking method, so other code sharing this
		// context's transactional data can read it under this key.
		p_context.getTransactionalData().put("Disposition.ExecutedMarkTaskMethod", "true");
	}

	public void markSuperseded(Timestamp p_timestamp, Context p_context) throws BridelinException {
		
		Activity[] l_activities = getAllSupersededActivities(p_context);
		
		// Superseded activities are not filtered by the caller's abilities. Finding none makes
		// this a no-op, not an error.
		if(l_activities != null && l_activities.length > 0) {	
			
			com.bridelin.workflow.api.engine.Process l_process = this.getProcess( p_context );				

			for(int i = 0; i < l_activities.length; i++)
			{
				DispositionScheduleUtil.setDateCompleted(p_timestamp, l_activities[i]);
				DispositionScheduleUtil.setExpectedDateCompleted(p_timestamp, l_activities[i]);
				l_activities[i].setDone();
				DispositionScheduleUtil.cascadeChanges(l_activities[i], l_process, false, p_context);
			}	
		}
	}
	
	public void markTaskIncomplete(String p_task, Context p_context) throws BridelinException {
		
		com.bridelin.workflow.api.engine.Process l_process = getProcess( p_context );				
		Activity[] l_activities = getAllActivitiesForTaskAndUser(p_task, p_context);
	
		for(int i = 0; i < l_activities.length; i++) {	
				
			DispositionScheduleUtil.setDateCompleted(null, l_activities[i]);
			DispositionScheduleUtil.setExpectedDateCompleted(null, l_activities[i]);
			// Reverses markTaskComplete: the dates are cleared, the activity is put on hold and
			// restarted, then the change is cascaded. No match does nothing, but the transaction
			// flag is still set.
			DispositionScheduleUtil.setOnHold(l_activities[i]);
			l_activities[i].start();
			
			DispositionScheduleUtil.cascadeChanges(l_activities[i], l_process, false, p_context);			
		}
		p_context.getTransactionalData().put("Disposition.ExecutedMarkTaskMethod", "true");
	}
	
/*------------------------------------------------------------
 *
 * Public non-interface methods
 *
 *------------------------------------------------------------*/

	public com.bridelin.workflow.api.engine.Process getProcess(Context p_context) throws StorageServerException
	{
		return DispositionScheduleUtil.findProcessByOperand("DISPOSITION_SCHEDULE", this.getID(), p_context);
	}

	public static String getNewID() throws BridelinException
	{
		// The prefix is joined to the next value of the disposition_schedules sequence. For
		// example, a next value of 42 gives DISPOSITION_SCHEDULE_42.
		return "DISPOSITION_SCHEDULE_" + SequenceGenerator.getNextval("disposition_schedules");
	}

	public DispositionScheduleImpl(String p_id)
	{
		// The ID is not checked here; use findByID when the process must exist.
		m_id = p_id;
	}

/*------------------------------------------------------------
 *
 * Private Methods
 *
 *------------------------------------------------------------*/
	
	private Activity[] getAllActivitiesForTaskAndUser(String p_task, Context p_context) throws BridelinException { 
		
		com.bridelin.workflow.api.engine.Process l_process = getProcess( p_context );				
		Activity[] l_activities = l_process.getActivities();		
		ArrayList l_returnList = new ArrayList();
		
		for(int i = 0; i < l_activities.length; i++) {	
			
			Operand l_operand = DispositionScheduleUtil.getOperandByName( l_activities[i], "TYPE" );
			// Activities without a TYPE operand are skipped, so only typed retention activities
			// are considered.
			if ( l_operand == null ) continue;
			String l_type = l_operand.getValue();
				
			// Both plain tasks and task-based cutoff criteria carry a TASK operand naming the
			// task.
			if ( l_type.equals( "TASK" ) || l_type.equals( "TASK_CUTOFF_CRITERIA" ) ) {
					
				Operand l_operandTask = DispositionScheduleUtil.getOperandByName(l_activities[i], "TASK");	
				String l_task = l_operandTask.getValue();

				if ( l_task.equals(p_task) ) {
						
					Actor[] l_actors = l_activities[i].getActors();
					for(int j = 0; j < l_actors.length; j++) {

						// Only actors in TASK_ROLE are checked, and each actor ID is used as the
						// key of the ability the caller must hold. The activity is added once for
						// each passing actor. With two qualifying actors it is added twice and is
						// then marked twice by the callers.
						if(l_actors[j].getRole().equals("TASK_ROLE")) {

							Ability l_ability = RolesManager.findAbilityByKey(l_actors[j].getID(), p_context);

							if(p_context.hasAbility(l_ability, p_context)){
								l_returnList.add(l_activities[i]);
							}
						}	
					}	
				}
			}
		}
		
		Activity[] l_returnedActivities = (Activity[])l_returnList.toArray(new Activity[0]);
		return l_returnedActivities;
	
	}
	
	/**
	 * Finds all activities with Type "SUPERSEDED"
	 * or with Type "SUPERSEDED_CUTOFF_CRITERIA" with a single call.
	 * @param p_context The Bridelin Context object.
	 * @return The superseded activities of this schedule's process.
	 * @throws BridelinException
	 */
	private Activity[] getAllSupersededActivities( Context p_context ) throws BridelinException {
		
		com.bridelin.workflow.api.engine.Process l_process = getProcess( p_context );				
		Activity[] l_activities = l_process.getActivities();		
		ArrayList l_returnList = new ArrayList();
		
		for ( int i = 0; i < l_activities.length; i++ ) {
			Operand l_operand = DispositionScheduleUtil.getOperandByName( l_activities[i], "TYPE" );
			if ( l_operand == null ) continue;
			
			String l_type = l_operand.getValue();
			// Plain superseded steps and superseded cutoff criteria are both collected together.
			if ( l_type.equals("SUPERSEDED") || 
				 l_type.equals("SUPERSEDED_CUTOFF_CRITERIA")) {
				l_returnList.add( l_activities[i] );
			}
		}
		
		Activity[] l_returnedActivities = (Activity[]) l_returnList.toArray(new Activity[0]);
		return l_returnedActivities;
	}	
	  static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/DispositionScheduleImpl.java#18 $");
	  }

}
