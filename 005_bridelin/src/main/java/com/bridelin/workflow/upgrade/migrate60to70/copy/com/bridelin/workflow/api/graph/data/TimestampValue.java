package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

import java.sql.Timestamp;

/** Represents a Timestamp value
 */
public interface TimestampValue extends VariableValue {

  /** Returns a Timestamp value */
  public Timestamp getTimestampVal();

  /** Sets a Timestamp value */
  public void setTimestampVal(Timestamp timestampVal) throws WorkflowException;
}
