package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data;

/** Represents a numeric value
 */
public interface IntegerValue extends VariableValue {

  /** Returns an integer */
  public int getIntVal();

  /** Sets an integer */
  public void setIntVal(int intVal);
}
