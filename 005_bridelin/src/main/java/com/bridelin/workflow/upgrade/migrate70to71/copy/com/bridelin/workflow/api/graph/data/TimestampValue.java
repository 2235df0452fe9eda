package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

import java.sql.Timestamp;

/** Represents a date/time variable
 */
public interface TimestampValue extends VariableValue {

  /**
   * Read-only here: this interface has no setter for the timestamp.
   */
  public Timestamp getTimestampVal();
}
