package com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

import java.sql.Timestamp;

/** Represents a date/time variable
 */
public interface TimestampValue extends VariableValue {

  /**
   * Returns the date and time held.
   */
  public Timestamp getTimestampVal();

  /**
   * Replaces the date and time held.
   */
  public void setTimestampVal(Timestamp p_timestampVal) throws WorkflowException;
}
