/*
 * Builds the workflow activity for a cutoff that repeats on a calendar schedule, annually,
 * quarterly or monthly, anchored at a start month and day supplied by subclasses.
 * createChildActivity adds one activity labelled with this criteria's id to a process, records the
 * interval code as an operand, then lets addTimers attach repeating timers. The interval code is
 * fixed at construction and chooses which timer set is built. Workflow and internal failures come
 * back to the caller as StorageServerException carrying the security context.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
*  A cutoff criteria to be used to cut contents off at regular time intervals (annually, quarterly or monthly),
*  starting from a given month and day.
* 
* @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TimeIntervalCutoffCriteria.java#16 $
* @see com.bridelin.storageServer.api.recordsManagement.disposition.TransferRetentionResult
*/
public abstract class TimeIntervalCutoffCriteria extends CutoffCriteria{
   	
      static{
         ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TimeIntervalCutoffCriteria.java#16 $");
      }
      
      /**
       * Interval codes stored in m_intervalType and written to the activity's TIME_INTERVAL
       * operand as decimal text, so ANNUALLY is stored as "0".
       */
      public static final int ANNUALLY=0;
      public static final int QUARTERLY=1;
      public static final int MONTHLY=2;
      
      /**
      * @return <code>ANNUALLY</code>, <code>QUARTERLY</code>, or <code>MONTHLY</code>
      */
      public int getTimeInterval(){
         return m_intervalType;
      }
      
     
      /**
      * @private
      */
      protected ActivityDefinition createChildActivity(ProcessDefinition p_process, Context p_context) throws StorageServerException{
         // The activity label is m_id, so m_id must be set by a constructor before this runs.
         try{
            ActivityDefinition l_activity = p_process.addActivity(m_id);
            addCutoffStartRule(l_activity, p_process);
            l_activity.addOperand("TIME_INTERVAL", m_intervalType+"");
            addTimers(l_activity);
            DispositionRuleUtil.addTimestampPolicyOperandsAndOffHoldStatus(l_activity);
            return l_activity;
         }catch(WorkflowException l_we){
            // Both failure types are wrapped with the caller's context, so callers only need to
            // handle StorageServerException.
            throw new StorageServerException("TimeIntervalCutoffCriteria:94",l_we,p_context);
         }catch(InternalException l_ie){
            throw new StorageServerException("TimeIntervalCutoffCriteria:96",l_ie,p_context);   
         }
      
      }
      
		
      /**
       * Fixed at construction; addTimers tests it against ANNUALLY and QUARTERLY, and every other
       * value, including codes outside 0 to 2, gets monthly timers.
       */
      private int m_intervalType;
  
		/**
		 * Takes a fresh id from the shared "disposition_other_objects" sequence, which may throw
		 * BridelinException.
		 */
		protected TimeIntervalCutoffCriteria(int p_intervalType)throws BridelinException{
         m_id = getNewID();
         m_intervalType = p_intervalType;
      }
      
      /**
       * Rebuilds a criteria whose id already exists, without drawing a new sequence number.
       */
      protected TimeIntervalCutoffCriteria(String p_id, int p_intervalType){
         m_id = p_id;
         m_intervalType = p_intervalType;
      }
      
      protected abstract int getStartMonth();
      
      protected abstract int getStartDay();
      
      
      /**
       * Each timer id is m_id plus "_" plus an index, so the timers of one activity do not
       * collide.
       */
      private void addTimers(ActivityDefinition p_activity)throws InternalException{
         try{
            int l_month = getStartMonth();
            int l_day = getStartDay();
            if(m_intervalType==ANNUALLY){
               // The timer receives the start month plus one, so a start month of 0 with day 15
               // gives a yearly timer at month 1, day 15.
               p_activity.addRepeatingTimer(m_id+"_0", l_month+1,l_day);
            }else if(m_intervalType==QUARTERLY){
               int[][] l_dates = DispositionUtil.getAllQuarterlyDates(l_month, l_day);
               // Each row of l_dates holds a month at index 0 and a day at index 1, and each row
               // gets its own timer "_0", "_1" and so on.
               for(int i=0;i<l_dates.length;i++){
                  p_activity.addRepeatingTimer(m_id+"_"+i, l_dates[i][0]+1, l_dates[i][1]);
               }
            }else{
               int[][] l_dates = DispositionUtil.getAllMonthlyDates(l_month, l_day);
               for(int i=0;i<l_dates.length;i++){
                  p_activity.addRepeatingTimer(m_id+"_"+i, l_dates[i][0]+1, l_dates[i][1]);
               }
            }
         }catch(WorkflowException l_we){
            throw new InternalException("TaskRetentionStep:133", l_we);
         }
      }
      
      private static String getNewID()throws BridelinException {
         return "CUTOFF_BY_TIME_INTERVAL_"+SequenceGenerator.getNextval("disposition_other_objects");
      }
    
}
