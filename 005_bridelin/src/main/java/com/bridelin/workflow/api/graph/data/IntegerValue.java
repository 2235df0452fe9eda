package com.bridelin.workflow.api.graph.data;

/** Represents an integer variable
 */
public interface IntegerValue extends VariableValue {

  /**
   * Returns the integer held.
   */
  public int getIntVal();

  /**
   * Replaces the integer held.
   */
  public void setIntVal(int p_intVal);
}
