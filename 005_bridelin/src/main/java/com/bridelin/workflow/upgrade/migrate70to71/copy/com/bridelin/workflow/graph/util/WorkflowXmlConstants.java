/*
 * Collects the tag names, attribute names, literal values and indentation strings for process
 * definition XML. Fields of an interface are implicitly public static final, so every implementing
 * class shares these constants. The variable definition code writes and reads its element with
 * these names.
 */
package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util;

public interface WorkflowXmlConstants
{
    public String TAG_DEFINITION = "process_definition";
    public String TAG_NODES = "nodes";
    public String TAG_NODE = "node";
    public String ATTR_VERSION = "version";
    public String TAG_TRANSITIONS = "transitions";
    public String TAG_TRANSITIONS_OPTIONAL = "optional_transitions";
    public String TAG_TRANSITION = "transition";
    public String TAG_TIMERS = "timers";
    public String TAG_TIMER = "timer";
    public String TAG_VARIABLES = "variables";
    public String TAG_VARIABLE_DEFINITION = "variable_definition";

    /**
     * Several attributes reuse "name" and "type"; only the element they sit on tells them apart.
     */
    public String ATTR_NODE_NAME = "name";
    public String ATTR_NODE_TYPE = "type";

    public String ATTR_TRANSITION_NAME = "name";
    public String ATTR_TRANSITION_TO_NODE = "to_node";
    public String ATTR_TRANSITION_FROM_NODE = "from_node";

    public String ATTR_DEFINITION_NAME = "name";
    public String ATTR_DEFINITION_LABEL = "label";

    public String ATTR_TIMER_NAME = "name";
    public String ATTR_TIMER_TYPE = "type";
    public String ATTR_TIMER_INTERVAL = "interval";
    public String ATTR_TIMER_DUEDATE = "due_date";
    /**
     * The yearly timer writes month and day as plain decimal integers.
     */
    public String ATTR_TIMER_MONTH = "month";
    public String ATTR_TIMER_DAY = "day";
    public String ATTR_TIMER_TRANS = "transition";
    public String ATTR_TIMER_EXEC_USER = "exec_user";

    public String ATTR_VARIABLE_NAME = "name";
    public String ATTR_VARIABLE_TYPE = "type";
    /**
     * Written as VALUE_TRUE or VALUE_FALSE; on read, only the exact string "true" marks a variable
     * searchable.
     */
    public String ATTR_VARIABLE_SEARCHABLE = "searchable";
    /**
     * An empty string is written when there is no default, and reading treats an empty string as
     * no default.
     */
    public String ATTR_VARIABLE_DEFAULT_VALUE = "default_value";

    public String ATTR_ACTION = "action";
    public String ATTR_ACTION_ARGUMENT = "action_argument";

    public String ATTR_ACTOR_VARIABLE = "actor_variable";

    public String VALUE_TASK_NODE_TYPE = "TASK_N";
    public String VALUE_FORK_NODE_TYPE = "FORK_N";
    public String VALUE_JOIN_NODE_TYPE = "JOIN_N";
    public String VALUE_START_NODE_TYPE = "START_N";
    public String VALUE_END_NODE_TYPE = "END_N";
    public String VALUE_ABSOLUTE_TIMER_TYPE = "ABSOLUTE_TIMER";
    public String VALUE_RELATIVE_TIMER_TYPE = "RELATIVE_TIMER";
    public String VALUE_YEARLY_TIMER_TYPE = "YEARLY_TIMER";
    /**
     * Compared case-sensitively, so "TRUE" does not count as true.
     */
    public String VALUE_TRUE = "true";
    public String VALUE_FALSE = "false";
    public String DUEDATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    /**
     * Each nesting level adds two spaces: a variable definition line starts with four spaces, and
     * a timer line with eight.
     */
    public String VARIABLES_INDENTATION = "  ";
    public String VARIABLE_DEFINITION_INDENTATION = "    ";
    public String NODES_INDENTATION = "  ";
    public String NODE_INDENTATION = "    ";
    public String TRANSITIONS_INDENTATION = "  ";
    public String TRANSITIONS_OPTIONAL_INDENTATION = "  ";
    public String TRANSITION_INDENTATION = "    ";
    public String TIMERS_INDENTATION = "      ";
    public String TIMER_INDENTATION = "        ";
}
