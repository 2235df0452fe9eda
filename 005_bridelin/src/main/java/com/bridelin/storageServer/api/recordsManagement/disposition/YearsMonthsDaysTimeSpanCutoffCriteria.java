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

/**
* A cutoff criteria to be used to cut contents off in a specified time span from the latest date.
*
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/YearsMonthsDaysTimeSpanCutoffCriteria.java#16 $
*/
public abstract class YearsMonthsDaysTimeSpanCutoffCriteria extends CutoffCriteria{
   	
   static{
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/YearsMonthsDaysTimeSpanCutoffCriteria.java#16 $");
   }
   
   
   private int m_years;
   private int m_months;
   private int m_days;
   
	private static final String TIMER_EXPIRE_CUTOFF_CRITERIA_POLICY = "com.bridelin.storageServer.recordsManagement.disposition.TimerCutoffCriteriaExpirePolicy";
      
	
   /**
   * @return the number of years to elapse between the cutoff trigger date and the date the content is cut off.
   */
   public int getYears(){
      return m_years;
   }
   
   /**
   * @return the number of months to elapse between the cutoff trigger date plus the number of years determined by {@link #getYears getYears()} and the date the content is cut off.
   */
   public int getMonths(){
      return m_months;
   }
   
   /**
   * @return number of days to elapse between the cutoff trigger date plus the number of years determined by {@link #getYears getYears()} plus the number of months determined by {@link #getMonths getMonths()} and the date the content is cut off.
   */
   public int getDays(){
      return m_days;
   }
	
   
		
	protected YearsMonthsDaysTimeSpanCutoffCriteria(ProcessDefinition p_process, int p_years, int p_months, int p_days, Context p_context)throws BridelinException{
      m_id = getNewID();
      m_years = p_years;
      m_months = p_months;
      m_days = p_days;
      // The activity is created at construction time, so the fields above must be set first,
      // because the timer and operands are built from them.
      createChildActivity(p_process, p_context);
   }
      
   
   
   /**
   * @private
   */
   protected YearsMonthsDaysTimeSpanCutoffCriteria(int p_years, int p_months, int p_days, String p_id){
      m_id = p_id;
      m_years = p_years;
      m_months = p_months;
      m_days = p_days;
   }
   
   
   /**
   * @private
   */
   protected ActivityDefinition createChildActivity(ProcessDefinition p_process, Context p_context)throws StorageServerException {
      try{
         ActivityDefinition l_activity = p_process.addActivity(m_id);
         addCutoffStartRule(l_activity, p_process);
         addTimers(l_activity);
         DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
         // The expiry policy and the relative timer both use this criteria's ID as their label.
         l_activity.addPolicy(m_id,"TimerExpired",TIMER_EXPIRE_CUTOFF_CRITERIA_POLICY);
         l_activity.addOperand("YEARS",m_years+"");
         l_activity.addOperand("DAYS",m_days+"");
         l_activity.addOperand("MONTHS",m_months+"");
         // The TYPE operand marks the stored activity as this kind of cutoff criteria.
         l_activity.addOperand("TYPE","YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA");
         return l_activity;
      }catch(WorkflowException l_we){
         throw new StorageServerException("YearsMonthsDaysTimeSpanCutoffCriteria:94",l_we,p_context);
      }catch(InternalException l_ie){
         throw new StorageServerException("YearsMonthsDaysTimeSpanCutoffCriteria:96",l_ie,p_context);   
      }
   }
		
   
   private static String getNewID()throws BridelinException {
      return "CUTOFF_BY_TIME_SPAN_"+SequenceGenerator.getNextval("disposition_other_objects");
   }
   
   private void addTimers(ActivityDefinition p_activity)throws InternalException{
      try{
         int l_years = getYears();
         int l_months = getMonths();
         int l_days = getDays();
         // The span is converted to seconds by the same approximation as in TimerRetentionStep,
         // 30-day months and 365-day years, instead of by calendar arithmetic.
         p_activity.addRelativeTimer(m_id, getNumSeconds(l_years,l_months,l_days));
      }catch(WorkflowException l_we){
         throw new InternalException("YearsMonthsDaysTimeSpanCutoffCriteris:146",l_we);
      }
   }
   
   private static long getNumSeconds(int p_years, int p_months, int p_days){
      // For example, 0 years, 1 month and 0 days gives 30 days, which is 2,592,000 seconds.
      long l_totalDays = p_days + 30L*p_months + 365L*p_years;
      long l_multiplier = 60L*1440L;
      return l_multiplier*l_totalDays;
   }
   
    
}
