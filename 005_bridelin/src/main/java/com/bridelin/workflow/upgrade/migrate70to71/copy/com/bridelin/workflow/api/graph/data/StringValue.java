package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents a small string variable
 */
public interface StringValue extends VariableValue {

  /** Returns the string value */
  public String getStringVal();

  /** Sets the string value */
  public void setStringVal(String p_stringVal) throws WorkflowException;
}
