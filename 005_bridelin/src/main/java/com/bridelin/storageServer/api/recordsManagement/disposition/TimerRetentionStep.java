/*
 * Models a retention step that waits a fixed span of years, months and days before moving on.
 * Creating a step appends a TIMER_RETENTION_STEP activity to a phase process, chained after the
 * previous step's main activity or after the process itself for the first step. It then moves any
 * existing retention result so that it starts after the new activity. The span is stored as YEARS,
 * MONTHS and DAYS operands and as one relative timer whose length in seconds uses 365-day years
 * and 30-day months. The loading constructor reads those operands back, so what is written and
 * what is parsed must stay in step.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
* current implementation assumes year = 365 days, and month = 30 days.
*
* @private
*/
public abstract class TimerRetentionStep extends RetentionStep{

	static{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TimerRetentionStep.java#19 $");
	}
	
   private int m_years;
   private int m_months;
   private int m_days;
   
   
   /**
    * Class names of the policies that run on the timer's "TimerExpired" and the process's
    * "ProcessStarted" events.
    */
   private static final String TIMER_EXPIRE_RETENTION_STEP_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.TimerRetentionStepExpirePolicy";
   private static final String TIMER_START_RETENTION_STEP_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.TimerRetentionStepStartPolicy";
   
   
   
	public int getYears(){
		return m_years;
	}
	
	public int getMonths(){
		return m_months;
	}
	
	public int getDays(){
		return m_days;
	}
	
	/**
	 * Two steps are equal when their ids match, whatever their spans, and hashCode hashes the same
	 * id to stay consistent.
	 */
	public boolean equals(Object p_object){
		if(!(p_object instanceof TimerRetentionStep))return false;
		else{
			TimerRetentionStep p_step = (TimerRetentionStep)p_object;
			if(p_step.getID().equals(getID())){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public int hashCode(){
		return getID().hashCode();
	}
   
   protected TimerRetentionStep(RetentionPhase p_phase, RetentionStep p_previousStep, int p_years, int p_months, int p_days, Context p_context)throws BridelinException{
      // m_id is assigned before getID() is used to label the new activity.
      m_id = getNewID();
      m_years = p_years;
      m_months = p_months;
      m_days = p_days;
      // The phase's process is looked up by phase id in "MODIFY_PROCESS" mode.
      ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(p_phase.getID(), "MODIFY_PROCESS", p_context);
      ActivityDefinition l_activity;
      // With no previous step the new activity is chained after the process itself, so it becomes
      // the first step.
      if(p_previousStep==null){
         l_activity = createNewMainActivity(l_process, getID(), p_years, p_months, p_days, l_process);
      }else{
         l_activity = createNewMainActivity(l_process, getID(), p_years, p_months, p_days, p_previousStep.getMainActivity(l_process));
      }
      RetentionResult l_result = p_phase.getRetentionResult(p_context);
      // The result is moved to start after this activity, so it always follows the latest step; a
      // phase with no result is left alone.
      if(l_result!=null){
         l_result.startAfter(l_activity, l_process);
      }
   }
   
   /**
    * Same as the phase-based constructor, but uses a process and result the caller already holds
    * instead of looking them up.
    */
   protected TimerRetentionStep(ProcessDefinition p_phaseProcess, RetentionStep p_previousStep, int p_years, int p_months, int p_days, RetentionResult p_result, Context p_context)throws BridelinException{
      m_id = getNewID();
      m_years = p_years;
      m_months = p_months;
      m_days = p_days;
      ActivityDefinition l_activity;
      if(p_previousStep==null){
         l_activity = createNewMainActivity(p_phaseProcess, getID(), p_years, p_months, p_days, p_phaseProcess);
      }else{
         l_activity = createNewMainActivity(p_phaseProcess, getID(), p_years, p_months, p_days, p_previousStep.getMainActivity(p_phaseProcess));
      }
      if(p_result!=null){
         p_result.startAfter(l_activity, p_phaseProcess);
      }
   }
   
   /**
   * @private
   */
   protected ActivityDefinition createNewMainActivity(ProcessDefinition p_parent, String p_id, int p_years, int p_months, int p_days, ActivityDefinition p_previousActivity)throws InternalException{
      try{   
         ActivityDefinition l_newActivity = super.createNewMainActivity(p_parent, p_id, "TIMER_RETENTION_STEP", p_previousActivity);
         // Values are stored as decimal strings so that getNumberValueFromOperand can parse them
         // back with Integer.parseInt.
         l_newActivity.addOperand("YEARS",p_years+"");
         l_newActivity.addOperand("MONTHS",p_months+"");
         l_newActivity.addOperand("DAYS",p_days+"");
         // The timer is labelled with the step id, and both policies are keyed by that same id.
         l_newActivity.addRelativeTimer(p_id, getNumSeconds(p_years,p_months,p_days));
         l_newActivity.addPolicy(p_id,"TimerExpired",TIMER_EXPIRE_RETENTION_STEP_POLICY);
         l_newActivity.addPolicy(p_id,"ProcessStarted",TIMER_START_RETENTION_STEP_POLICY);
         return l_newActivity;
      }catch(WorkflowException l_we){
         throw new InternalException("TimerRetentionStep:141",l_we);
      }
   }
   
   
   /**
    * Rebuilds a stored step from the operands of its main activity; a non-numeric operand value
    * throws NumberFormatException.
    */
   protected TimerRetentionStep(ProcessDefinition p_parent, String p_id)throws NumberFormatException, BridelinException {
      m_id = p_id;
      m_years = getNumberValueFromOperand(p_parent,"YEARS");
      m_months = getNumberValueFromOperand(p_parent,"MONTHS");
      m_days = getNumberValueFromOperand(p_parent,"DAYS");
   }
   
   private int getNumberValueFromOperand(ProcessDefinition p_parent, String p_operandLabel)throws NumberFormatException, BridelinException{
      ActivityDefinition l_activity = getMainActivity(p_parent);
      return Integer.parseInt(DispositionRuleUtil.getOperandByName(l_activity,p_operandLabel).getValue());
   }
   
   
   
   private static long getNumSeconds(int p_years, int p_months, int p_days){
      // The long literals make the sum long, so large spans do not overflow int. For example, 1
      // year, 2 months and 3 days gives 365 + 60 + 3 = 428 days.
      long l_totalDays = p_days + 30L*p_months + 365L*p_years;
      // 1440 minutes per day times 60 gives 86400 seconds per day, so 428 days is 36,979,200
      // seconds.
      long l_multiplier = 60L*1440L;
      return l_multiplier*l_totalDays;
   }
   
   
   private static String getNewID()throws BridelinException{
      return "RETENTION_STEP_"+SequenceGenerator.getNextval("disposition_other_objects");
   }
   
}
