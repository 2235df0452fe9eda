/*
 * Adds transfer details to a retention result's workflow activity. The superclass constructor
 * creates or identifies the result; then its activity, found by the result's id, gets the
 * destination as a TRANSFER_LOCATION operand and the action as RETENTION_ACTION "TRANSFER". The
 * loading constructor reads only the location back from the result's main activity. Equality and
 * hashing depend only on the result id.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

/**
 * Represents a transfer to another location.
 *
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TransferRetentionResult.java#17 $
 */
public abstract class TransferRetentionResult extends RetentionResult {

	static{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/TransferRetentionResult.java#17 $");
	}
        
  /**
   * Package-visible, so classes in this package can read or set it directly.
   */
  String m_location;
  
  public String getTransferLocation()throws BridelinException {
  	return m_location;
  }
  
  /**
   * Equality is decided by id alone, and hashCode uses the same id.
   */
  public boolean equals(Object p_object){
  	if(!(p_object instanceof TransferRetentionResult))return false;
  	TransferRetentionResult p_step = (TransferRetentionResult)p_object;
  	if(p_step.getID().equals(getID())){
  		return true;
  	}else{
  		return false;
  	}
  }
  
  public int hashCode(){
  	return getID().hashCode();
  }
  
  protected TransferRetentionResult(RetentionPhase p_phase, RetentionStep p_previousStep, String p_location, Context p_context)throws BridelinException {
    super(p_phase, p_previousStep, p_context);
    ProcessDefinition l_process = DispositionRuleUtil.findProcessDefinitionByID(p_phase.getID(),"MODIFY_PROCESS",p_context);
    // The result's activity must already exist under this id, which means the superclass
    // constructor has to run first.
    ActivityDefinition l_activity = DispositionRuleUtil.getChildActivityWithLabel(l_process, getID());
    l_activity.addOperand("TRANSFER_LOCATION", p_location);
    m_location = p_location;
    l_activity.addOperand("RETENTION_ACTION","TRANSFER");
  }

  protected TransferRetentionResult(ProcessDefinition p_phaseProcess, RetentionStep p_previousStep, String p_location, Context p_context)throws BridelinException {
    // Same steps as the phase-based constructor, but uses a process the caller already holds
    // instead of looking it up.
    super(p_phaseProcess, p_previousStep, p_context);
    ActivityDefinition l_activity = DispositionRuleUtil.getChildActivityWithLabel(p_phaseProcess, getID());
    l_activity.addOperand("TRANSFER_LOCATION", p_location);
    m_location = p_location;
    l_activity.addOperand("RETENTION_ACTION","TRANSFER");
  }
  
  protected TransferRetentionResult(ProcessDefinition p_process, String p_id) throws WorkflowException, InternalException{
    super(p_id);
    ActivityDefinition l_activity = getMainActivity(p_process);
    // Only the location is restored here; the RETENTION_ACTION operand is not read back.
    m_location = DispositionRuleUtil.getOperandByName(l_activity,"TRANSFER_LOCATION").getValue();
  }
}
