package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents the result of a variable after it is calculated
 */
public interface VariableValue {

  /**
   * Returns true if p_value equals this value.
   */
  public boolean equals(VariableValue p_value);

  /**
   * Makes a copy of a variable value
   * @return Variable value instance that mirrors this variable value.
   */
  public VariableValue copy() throws WorkflowException;
}
