package com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents a small string variable
 */
public interface StringValue extends ReadOnlyStringValue {

  /** Sets the string value */
  public void setStringVal(String p_stringVal) throws WorkflowException;
}
