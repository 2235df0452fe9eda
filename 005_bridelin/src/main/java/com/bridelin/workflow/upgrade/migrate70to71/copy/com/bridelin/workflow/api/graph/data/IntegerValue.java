package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

/** Represents an integer variable
 */
public interface IntegerValue extends VariableValue {

  /**
   * Mutable through setIntVal, so call copy() before sharing an instance.
   */
  public int getIntVal();

  public void setIntVal(int p_intVal);
}
