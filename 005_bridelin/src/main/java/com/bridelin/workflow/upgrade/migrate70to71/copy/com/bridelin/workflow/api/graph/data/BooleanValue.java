package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

/** Represents a boolean variable
 */
public interface BooleanValue extends VariableValue {
}
