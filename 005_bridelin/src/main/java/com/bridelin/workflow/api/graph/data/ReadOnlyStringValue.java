package com.bridelin.workflow.api.graph.data;

/** Represents a string variable whose value can be read
 */
public interface ReadOnlyStringValue extends VariableValue {

  /** Returns the string value */
  public String getStringVal();
}
