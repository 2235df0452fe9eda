package com.bridelin.workflow.api.graph.data;

import com.bridelin.workflow.api.WorkflowException;

/** Represents the result of a variable after it is calculated
 */
public interface VariableValue {

  /** String for specifying the string type */
  public static final String STRING_VALUE_TYPE = "com.bridelin.workflow.api.graph.data.StringValue";

  /** String for specifying the long string type */
  public static final String LONG_STRING_VALUE_TYPE = "com.bridelin.workflow.api.graph.data.LongStringValue";

  /** String for specifying the int type */
  public static final String INTEGER_VALUE_TYPE = "com.bridelin.workflow.api.graph.data.IntegerValue";

  /** String for specifying the actor type */
  public static final String ACTOR_VALUE_TYPE = "com.bridelin.workflow.api.graph.data.ActorValue";

  /** String for specifying the timestamp type */
  public static final String TIMESTAMP_VALUE_TYPE = "com.bridelin.workflow.api.graph.data.DateValue";

  /** String for specifying the boolean type */
  public static final String BOOLEAN_VALUE_TYPE = "com.bridelin.workflow.api.graph.data.BooleanValue";

  /**
   * Returns true if p_value equals this value.
   */
  public boolean equals(VariableValue p_value);

  /**
   * Makes a copy of a variable value
   * @return Variable value instance that mirrors this variable value.
   */
  public VariableValue copy() throws WorkflowException;

  /**
   * Returns the type name of the value, one of the *_VALUE_TYPE constants.
   */
  public String getType();
}
