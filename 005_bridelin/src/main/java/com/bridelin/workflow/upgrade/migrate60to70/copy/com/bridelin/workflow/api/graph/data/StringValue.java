package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents a small string variable
 */
public interface StringValue extends VariableValue {

  /** Returns a string value */
  public String getStringVal();

  /** Sets a string value */
  public void setStringVal(String stringVal) throws WorkflowException;
}
