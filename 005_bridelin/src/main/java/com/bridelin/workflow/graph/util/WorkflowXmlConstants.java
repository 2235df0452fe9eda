/*
 * Names the tags, attributes and fixed attribute values of the process-definition XML, plus a date
 * pattern and per-level indentation strings for writing it. Attribute names are scoped to their
 * element, so one string such as "name" or "type" serves several elements. The due-date pattern
 * uses SimpleDateFormat letters and has the same layout that java.util.Date.toString() produces.
 */
package com.bridelin.workflow.graph.util;

/**
 *  <p>Constants used in XML import and export of process definitions.</p>
 */
public interface WorkflowXmlConstants {

	public static final String TAG_DEFINITION = "process_definition";
	public static final String TAG_NODES = "nodes";
	public static final String TAG_NODE = "node";
	/**
	 * This is an attribute name even though it sits among the tags; the ATTR_ prefix, not the
	 * position, tells tags and attributes apart.
	 */
	public static final String ATTR_VERSION = "version";
	public static final String TAG_TRANSITIONS = "transitions";
	/**
	 * Optional transitions get their own container tag, so a reader has to look for both
	 * transitions and optional_transitions.
	 */
	public static final String TAG_TRANSITIONS_OPTIONAL = "optional_transitions";
	public static final String TAG_TRANSITION = "transition";
	public static final String TAG_TIMERS = "timers";
	public static final String TAG_TIMER = "timer";
	public static final String TAG_VARIABLES = "variables";
	public static final String TAG_VARIABLE_DEFINITION = "variable_definition";

	/**
	 * Node, transition and definition names all use the attribute "name"; the constants differ
	 * only in which element they apply to, so each value can change independently.
	 */
	public static final String ATTR_NODE_NAME = "name";
	public static final String ATTR_NODE_TYPE = "type";
	public static final String ATTR_TRANSITION_NAME = "name";
	public static final String ATTR_TRANSITION_TO_NODE = "to_node";
	public static final String ATTR_TRANSITION_FROM_NODE = "from_node";
	public static final String ATTR_DEFINITION_NAME = "name";
	public static final String ATTR_DEFINITION_LABEL = "label";

	// Attributes associated with timers
	public static final String ATTR_TIMER_NAME = "name";
	public static final String ATTR_TIMER_TYPE = "type";
	public static final String ATTR_TIMER_INTERVAL = "interval";
	public static final String ATTR_TIMER_DUEDATE = "due_date";
	public static final String ATTR_TIMER_MONTH = "month";
	public static final String ATTR_TIMER_DAY = "day";
	public static final String ATTR_TIMER_TRANS = "transition";
	public static final String ATTR_TIMER_EXEC_USER = "exec_user";

	// Attributes associated with variable definitions
	public static final String ATTR_VARIABLE_NAME = "name";
	public static final String ATTR_VARIABLE_TYPE = "type";
	public static final String ATTR_VARIABLE_SEARCHABLE = "searchable";
	public static final String ATTR_VARIABLE_DEFAULT_VALUE = "default_value";

	public static final String ATTR_ACTION = "action";
	public static final String ATTR_ACTION_ARGUMENT = "action_argument";
	public static final String ATTR_ACTOR_VARIABLE = "actor_variable";

	// Possible values for the ATTR_NODE_TYPE attribute
	public static final String VALUE_TASK_NODE_TYPE = "TASK_N";
	public static final String VALUE_FORK_NODE_TYPE = "FORK_N";
	public static final String VALUE_JOIN_NODE_TYPE = "JOIN_N";
	public static final String VALUE_START_NODE_TYPE = "START_N";
	public static final String VALUE_END_NODE_TYPE = "END_N";

	// Possible values for the ATTR_TIMER_TYPE attribute
	public static final String VALUE_ABSOLUTE_TIMER_TYPE = "ABSOLUTE_TIMER";
	public static final String VALUE_RELATIVE_TIMER_TYPE = "RELATIVE_TIMER";
	public static final String VALUE_YEARLY_TIMER_TYPE = "YEARLY_TIMER";

	// Booleans
	public static final String VALUE_TRUE = "true";
	/**
	 * Boolean attribute values are the lowercase words that Boolean.toString produces.
	 */
	public static final String VALUE_FALSE = "false";

	// Format for marshalling due dates
	public static final String DUEDATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

	// Indentation for all tag types
	public static final String VARIABLES_INDENTATION = "  ";
	/**
	 * Indentation grows by two spaces per nesting level, with containers at two spaces and their
	 * entries at four.
	 */
	public static final String VARIABLE_DEFINITION_INDENTATION = "    ";
	public static final String NODES_INDENTATION = "  ";
	public static final String NODE_INDENTATION = "    ";
	public static final String TRANSITIONS_INDENTATION = "  ";
	public static final String TRANSITIONS_OPTIONAL_INDENTATION = "  ";
	public static final String TRANSITION_INDENTATION = "    ";
	/**
	 * Timers sit one level below the four-space entries, at six spaces, and each timer is at
	 * eight.
	 */
	public static final String TIMERS_INDENTATION = "      ";
	public static final String TIMER_INDENTATION = "        ";
}
