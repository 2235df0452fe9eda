package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.docflow;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.MainCopiedSource;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.docflow.WorkflowLogicDefinitionImpl;

import java.sql.Timestamp;
import java.util.Calendar;

/** Utility functions for common document flow step definitions that need to be added to the JPDL.
 *
 *   Public methods in this class are used by steps that need to be added to the JPDL. They provide the functionality required in 
 *   all steps to set up their data as workflow variables. (tasks, for example, may be created to have timers and variables for 
 *   capturing dueDate, assigned actor, last modified comments).
 *
 */
public class WorkflowLogicDefinition {

    /** Static version id */
    static {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/api/docflow/WorkflowLogicDefinition.java#6 $");
    }
    
    /**
     * Null value for dueDate in case when task is not having due days was set
     */
    public final static int NO_DUE_DAYS = -1;
    
    /**
     * Adds to JPDL variables set that documentflow task needs.
     * <p> If <code>p_dueDays</code> is equal to just constant defined in this class ({@link #NO_DUE_DAYS}), then
     *     no dueDate absolute timer will be added to some step's task node.
     *
     * @param p_definition  Definition where new variables are added
     * @param p_newNodeName Name of node/task, that is represent of documentflow step
     * @param p_runtimeDataClassName Name of class, that shows which task's runtime data should be loaded
     * @param p_defaultAssignedTo Instance of {@link ActorValue} with information about value which is
     *                            default for assigning of <code>p_newNodeName</code> task.
     * @param p_taskActionClassName Name of class, that represents action task of executed <code>p_newNodeName</code> task
     * @param p_dueDays Due date when task should be done or {@link #NO_DUE_DAYS} for no due days
     * @param p_stepID     id of the step in flow, which is represented by <code>p_newNodeName</code> node
     * @throws WorkflowException
     */
    public static void addVariablesToTaskNode(ProcessDefinition p_definition,
                                              String p_newNodeName,
                                              String p_runtimeDataClassName,
                                              int p_dueDays,
                                              ActorValue p_defaultAssignedTo,
                                              String p_taskActionClassName,
                                              int p_stepID) throws WorkflowException {
        
        // Checked before any variable is added, so a bad id leaves the definition unchanged.
        if (!WorkflowLogicDefinitionImpl.checkStepId(p_newNodeName, p_stepID)) {
            throw new WorkflowException("Step ID must be a positive number");
        }
        
        // loading node from definition
        TaskNode p_newNode = (TaskNode)p_definition.getNode(p_newNodeName);
        // adding variables for step functionality
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "comments", VariableValue.STRING_VALUE_TYPE, ValueFactory.createStringValue(MainCopiedSource.getEmptyCommentsXml()));

        // Written after the comments variable; each variable is stored under its name combined
        // with the node name, as in getRealVariableName.
        addRuntimeClassToNode(p_definition, p_newNodeName, p_runtimeDataClassName);
        // Starts empty and is only filled if the task later fails.
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "taskErrorReason", VariableValue.STRING_VALUE_TYPE, null);
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "isTaskLate", VariableValue.BOOLEAN_VALUE_TYPE, ValueFactory.createBooleanValue(false));
        // NO_DUE_DAYS (-1) skips both the dueDate variable and the timer; any other value, even 0
        // or a negative count, sets a due date relative to now.
        if (p_dueDays != NO_DUE_DAYS) { // add timer and value if due days exists to run absolute timer
            // Fixed when the definition is built, not when the task starts; dueDays 3 at build
            // time gives build time plus three days.
            Timestamp l_dueDate = getDateForAbsoluteTimer(p_dueDays);
            // The timestamp is stored under the date value type name, which differs from the name
            // of the TimestampValue interface.
            WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "dueDate", VariableValue.TIMESTAMP_VALUE_TYPE, (l_dueDate == null ? null : ValueFactory.createTimestampValue(l_dueDate)));
            //Attach the timer on the duedate.
            p_newNode.addAbsoluteTimer("dueDateTimer", l_dueDate);
        }
        // The status starts as aborted, so a task that never finishes normally still reports a
        // definite status.
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "taskStatus", VariableValue.STRING_VALUE_TYPE, ValueFactory.createStringValue("TASK_ABORTED")); 
        // The default actor may be replaced at run time; the node finds its assignee through this
        // variable.
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "taskActor", VariableValue.ACTOR_VALUE_TYPE, p_defaultAssignedTo); 
        
        // Must use the same name the taskActor variable was stored under, built by
        // getRealVariableName.
        p_newNode.setActorVariable(getRealVariableName(p_newNodeName, "taskActor"));
        // Attached only after the variables exist, since the action works on them.
        p_newNode.setTaskAction(p_taskActionClassName,"");
        // saving id of step 
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "stepId", VariableValue.INTEGER_VALUE_TYPE, ValueFactory.createIntegerValue(p_stepID));        
    }

    /**
     * Adds to JPDL variables set that documentflow service needs.
     *
     * @param p_definition  Definition where new variables are added
     * @param p_newNodeName Name of node/service, that is represent of documentflow step
     * @param p_stepID   id of the step in flow, which is represented by <code>p_newNodeName</code> node
     * @throws WorkflowException
     */
    public static void addVariablesToServiceNode(ProcessDefinition p_definition,
                                                  String p_newNodeName,
                                                  int p_stepID) throws WorkflowException {
        
        // Uses the same step id check as task nodes, so both kinds of node follow one rule.
        if (!WorkflowLogicDefinitionImpl.checkStepId(p_newNodeName, p_stepID)) {
            throw new WorkflowException("Step ID must be positive number");
        }
        
        // saving id of step 
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_newNodeName, "stepId", VariableValue.INTEGER_VALUE_TYPE, ValueFactory.createIntegerValue(p_stepID));
    }

    /**
     * Builds the name of a node specific variable.
     *
     * @param p_nodeName           Node name the variable belongs to
     * @param p_baseName           Base name of the variable
     * @return                     Full variable name (unique name)
     */
    public static String getRealVariableName(String p_nodeName, String p_baseName) {
        // Adding the node name keeps names from clashing between nodes; node "n1" and base
        // "taskActor" give "docflowVar_n1_taskActor".
        return "docflowVar_" + p_nodeName + "_" + p_baseName;
    }

    /**
     * Generates a name for an step specific variable.
     *
     * @param p_stepID      Unique (to all steps in a workflow) id of the step.
     * @param p_baseName    The base part of the name of the variable. The return
     *                      value will be unique and will end in <code>baseName</code> but
     *                      be prepended with something else.
     * @return   Name of the step specific variable.
     */
    public static String createStepSpecificVariableName(int p_stepID, String p_baseName) {
        // Keyed by step id, not node name, and with a different prefix, so these never clash with
        // node variables; step 4 and "x" give "docflowStepVar_4_x".
        return "docflowStepVar_" + p_stepID + "_" + p_baseName;
    }

    /**
     * Adds a variable describing the runtime class for a given step.
     *
     * @param p_definition  Definition where variables will be created
     * @param p_nodeName Node that gets the variable
     * @param p_runtimeClassName Name of class being represented here
     * @throws WorkflowException
     */
    private static void addRuntimeClassToNode(ProcessDefinition p_definition,
                                              String p_nodeName,
                                              String p_runtimeClassName) throws WorkflowException {
        // Saves the runtime data class name so the matching runtime data can be loaded for this
        // node later.
        WorkflowLogicDefinitionImpl.addNodeVariable(p_definition, p_nodeName, "runtimeClass", VariableValue.STRING_VALUE_TYPE, ValueFactory.createStringValue(p_runtimeClassName)); 
    }

    /**
     * @param p_dueDays  Days from current to due to absolute timer
     * @return Due date to absolute timer - current date() + parameterized days
     */
    private static Timestamp getDateForAbsoluteTimer(int p_dueDays) {
        // Uses the default time zone and locale, so the result depends on the server's clock
        // settings.
        Calendar l_cal = Calendar.getInstance();
        // Calendar.DATE adds calendar days and carries over month and year ends; a negative count
        // moves the date back.
        l_cal.add(Calendar.DATE,p_dueDays);
        // Converts via milliseconds since the epoch, keeping the current time of day.
        return new Timestamp(l_cal.getTime().getTime());
    }
}
