/*
 * Holds the string constants for the XML tags, attribute names, attribute values, due-date pattern
 * and indentation prefixes used to write graph elements to XML and read them back. A writer such
 * as saveToXmlString and a reader such as parseFromXml must use the same constant, so that a saved
 * document parses again. For example, a variable definition is written with the name, type,
 * searchable and default_value attributes and read back by looking up those same names.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.util;

public interface WorkflowXmlConstants
{
   public static final String TAG_DEFINITION = "process_definition";
   public static final String TAG_NODES = "nodes";
   public static final String TAG_NODE = "node";
   public static final String ATTR_VERSION = "version";
   public static final String TAG_TRANSITIONS = "transitions";
      
   public static final String TAG_TRANSITIONS_OPTIONAL = "optional_transitions";
   public static final String TAG_TRANSITION = "transition";
      
   public static final String TAG_TIMERS = "timers";
   public static final String TAG_TIMER = "timer";
   public static final String TAG_VARIABLES = "variables";
   public static final String TAG_VARIABLE_DEFINITION = "variable_definition";
   /**
    * Several of these constants share the value "name" or "type" and differ only in the element
    * they are used on, so changing one renames the attribute on that element alone.
    */
   public static final String ATTR_NODE_NAME = "name";
   public static final String ATTR_NODE_TYPE = "type";
   public static final String ATTR_TRANSITION_NAME = "name";
   public static final String ATTR_TRANSITION_TO_NODE = "to_node";
   public static final String ATTR_TRANSITION_FROM_NODE = "from_node";
   public static final String ATTR_DEFINITION_NAME = "name";
   public static final String ATTR_DEFINITION_LABEL = "label";
   public static final String ATTR_TIMER_NAME = "name";
   public static final String ATTR_TIMER_TYPE = "type";
   public static final String ATTR_TIMER_INTERVAL = "interval";
   public static final String ATTR_TIMER_DUEDATE = "due_date";
   public static final String ATTR_TIMER_MONTH = "month";
   public static final String ATTR_TIMER_DAY = "day";
   public static final String ATTR_TIMER_TRANS = "transition";
   public static final String ATTR_TIMER_EXEC_USER = "exec_user";
   /**
    * VariableDefinitionImpl writes the type in short form and converts it back to the long form
    * when parsing; it always writes default_value, empty when there is no default, and parsing
    * treats "" as no default.
    */
   public static final String ATTR_VARIABLE_NAME = "name";
   public static final String ATTR_VARIABLE_TYPE = "type";
   public static final String ATTR_VARIABLE_SEARCHABLE = "searchable";
   public static final String ATTR_VARIABLE_DEFAULT_VALUE = "default_value";
   public static final String ATTR_ACTION = "action";
   public static final String ATTR_ACTION_ARGUMENT = "action_argument";
   public static final String ATTR_ACTOR_VARIABLE = "actor_variable";
   public static final String VALUE_TASK_NODE_TYPE = "TASK_N";
   public static final String VALUE_FORK_NODE_TYPE = "FORK_N";
   public static final String VALUE_JOIN_NODE_TYPE = "JOIN_N";
   public static final String VALUE_START_NODE_TYPE = "START_N";
   public static final String VALUE_END_NODE_TYPE = "END_N";
   public static final String VALUE_ABSOLUTE_TIMER_TYPE = "ABSOLUTE_TIMER";
   public static final String VALUE_RELATIVE_TIMER_TYPE = "RELATIVE_TIMER";
   /**
    * YearlyTimerDefinitionImpl passes this to the inherited saveToXmlString, then appends the
    * month and day attributes as decimal strings.
    */
   public static final String VALUE_YEARLY_TIMER_TYPE = "YEARLY_TIMER";
   /**
    * parseFromXml checks searchable with equals against VALUE_TRUE, so "TRUE" leaves a variable
    * not searchable.
    */
   public static final String VALUE_TRUE = "true";
   public static final String VALUE_FALSE = "false";
   /**
    * SimpleDateFormat pattern for due dates. It uses HH, the 24 hour clock, so a morning time and
    * an afternoon time print apart.
    */
   public static final String DUEDATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
      
   public static final String VARIABLES_INDENTATION = "  ";
   /**
    * Prefixed before each variable_definition tag; it is two spaces deeper than
    * VARIABLES_INDENTATION.
    */
   public static final String VARIABLE_DEFINITION_INDENTATION = "    ";
   public static final String NODES_INDENTATION = "  ";
   public static final String NODE_INDENTATION = "    ";
   public static final String TRANSITIONS_INDENTATION = "  ";
   public static final String TRANSITIONS_OPTIONAL_INDENTATION = "  ";
   public static final String TRANSITION_INDENTATION = "    ";
   public static final String TIMERS_INDENTATION = "      ";
   public static final String TIMER_INDENTATION = "        ";
}
