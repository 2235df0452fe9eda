package com.bridelin.workflow.api.graph.data;

/** Represents a boolean variable
 */
public interface BooleanValue extends VariableValue {

  /**
   * Returns the boolean held.
   */
  public boolean getBooleanVal();

  /**
   * Replaces the boolean held.
   */
  public void setBooleanVal(boolean p_booleanVal);
}
