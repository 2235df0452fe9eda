package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.ServiceNodeAction;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.graph.exe.RuntimeFactory;

import java.util.HashMap;

/**
 * Provides tranformation of graph definition so it is suitable for
 * execution (add/remove variables, transformation of graph, etc.).
 */
public class WorkflowLogicDefinitionImpl
{
    ////////////////////////////////////////////////////
    // Constants for writing/reading workflow instance variables.
    ////////////////////////////////////////////////////

    // These variables are local per node

    public static final String VARIABLE_IS_LATE = "isTaskLate"; // + node specific suffix
    /**
     * Node-local names are turned into per-node variable names through
     * WorkflowLogicDefinition.getRealVariableName, so the same base name can exist once for every
     * node without clashing.
     */
    public static final String VARIABLE_DUE_DATE = "dueDate";  // + node specific suffix
    public static final String VARIABLE_RUNTIME_CLASS = "runtimeClass"; // + node specific suffix
    public static final String VARIABLE_TASK_STATUS = "taskStatus"; // + node specific suffix
    public static final String VARIABLE_TASK_TYPE = "taskType";  // + node specific suffix
    public static final String VARIABLE_TASK_OUTCOME = "taskOutcome"; // + node specific suffix
    public static final String VARIABLE_IS_VISIBLE = "isVisible"; // + node specific suffix
    public static final String VARIABLE_IS_INTERACTIVE = "xtsk_isIntrctv"; // + node specific suffix

    public static final String DUE_DATE_TIMER_NAME = "dueDateTimer"; // + node specific suffix

    // globals

    public static final String VARIABLE_FLOW_STATUS = "flowStatus";
    public static final String VARIABLE_FLOW_IS_LATE = "isFlowLate";

    public static final String VARIABLE_DOCUMENT = "document";
    public static final String VARIABLE_INITIATOR = "owner";
    // id of the template (this is the metadata id and not the docflow entity id)
    public static final String VARIABLE_TEMPLATE_ID = "templateId";
    // the id if the template, used for searching. If the workflow instance is detached, this will be empty.
    public static final String VARIABLE_TEMPLATE_ID_SRCH = "templateIdSrch";
    // the cause off abortion
    public static final String VARIABLE_ABORT_REASON = "abortReason";
    // run time comments
    public static final String VARIABLE_COMMENTS = "comments";
    // whether the instance has been detached
    public static final String VARIABLE_DETACHED = "isDetached";
    // XML of the template at the time of cloning
    public static final String VARIABLE_TEMPLATE_XML= "templateXml";
    // Metadata XML of the template
    public static final String VARIABLE_TEMPLATE_METADATA = "templateMetaXml";

    // owner of the template
    public static final String VARIABLE_TEMPLATE_OWNER = "templateOwner";

    // step ID of given node  + node specific suffix
    public static final String VARIABLE_STEP_ID = "stepId";

    // error reason that occurred during task action execution
    public static final String VARIABLE_ERROR_REASON = "taskErrorReason";

    public static final String VARIABLE_STEP_EXECUTION_USER="stepExecutionUser"; // + node specific suffix

    public static final String VARIABLE_WORKFLOW_NAME = "workflowName";
    public static final String VARIABLE_WORKFLOW_OWNER = "workflowOwner";
    /**
     * This shares the reserved-variable naming pattern and is the second reserved slot.
     * addStandardVariables therefore defines reservedVar1, 3 and 4 separately, so the same name is
     * never added twice.
     */
    public static final String VARIABLE_LINKED_TO_WORKFLOW = "reservedVar2";

    //reserved variables
    public static final String VARIABLE_RESERVED = "reservedVar";

    ////////////////////////////////////////////////////
    // End of constants for writing/reading workflow instance variables.
    ////////////////////////////////////////////////////


    ////////////////////////////////////////////////////
    // Constants for some special nodes in PROCESS GRAPH (not from Bridelin template).
    ////////////////////////////////////////////////////

    public static final String TASK_NODE_SPECIAL = "specialTaskNode_";
    /**
     * Name of the transition from the added final node to the definition's end node.
     */
    private static final String FINISH_TRANSITION_NAME = "finish";
    /**
     * Fixed name of the final task node that addFinalStandardElements inserts before the end node.
     * checkStepId exempts it from the positive step ID rule.
     */
    private static final String FINAL_NODE = "XYT_FINAL___";
    public static final String SPECIAL_TIMER = "specialTaskNodeTimer_";
    /**
     * checkStepId also exempts this node name from the positive step ID rule.
     */
    public static final String EXEC_ERROR_NODE = "XYT_EXERRNODE___"; // + node specific suffix

    public static final String VARIABLE_ACTOR = "taskActor"; // + node specific suffix

    //used to store different variable in exe node
    public static final String DOCFLOW_VAR_PREFIX = "docflowVar_";

    //used to store different variable in step node
    public static final String DOCFLOW_STEPVAR_PREFIX = "docflowStepVar_";

    ////////////////////////////////////////////////////
    // End of constants for some special nodes in PROCESS GRAPH (not from Bridelin template).
    ////////////////////////////////////////////////////


    ////////////////////////////////////////////////////
    // Constants shared by Workflow visual and Workflow engine parts.
    ////////////////////////////////////////////////////

    public static final int TASK_IS_VISIBLE = 1;
    public static final int TASK_IS_NOT_VISIBLE = 0;

    public static final int TASK_IS_INTERACTIVE = 1;
    public static final int TASK_IS_NOT_INTERACTIVE = 0;

    public static final String VARIABLE_DELEGATOR = "taskDelagator";

    ////////////////////////////////////////////////////
    // End of constants shared by Workflow visual and Workflow engine parts.
    ////////////////////////////////////////////////////

    // Class version cache
    static
    {
        // Registers this class's version string with ClassVersionCache once, when the class is
        // loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/WorkflowLogicDefinitionImpl.java#18 $");
    }

    /**
     * Adds variable to workflow definition. This variable is tied to
     * node so get better varibale name conflict resolution.
     *
     * @param p_definition Definition of workflow to modify.
     * @param p_nodeName Name of the node for which this variable is related.
     * @param p_baseName Base name of the variable.
     * @param p_variableType Type of the variable.
     * @param p_defaultValue Default value of the variable.
     */
    public static void addNodeVariable(ProcessDefinition p_definition,
            String p_nodeName, String p_baseName, String p_variableType,
            VariableValue p_defaultValue) throws WorkflowException
    {
        // The stored variable name combines the node name and the base name. Two nodes can
        // therefore each hold, for example, a "stepId" variable without overwriting each other.
        p_definition.addVariableDefinition(
                WorkflowLogicDefinition.getRealVariableName(p_nodeName, p_baseName),
                p_variableType, p_defaultValue);
    }

    /**
     * Returns instantiated TaskRuntimeData object for given node from workflow
     * definition.
     *
     * @param p_nodeName Name of node for which we want to retrieve TaskRuntimeData.
     * @param p_def Definition from which we want to retrieve node TaskRuntimeData.
     * @return Returns instantiated TaskRuntimeData object for given node from workflow
     *         definition. Null in case that node is not task node or if it has no class
     *         specified.
     */
    public static TaskRuntimeData getRuntimeDataForTaskNode(String p_nodeName,
            ProcessDefinition p_def) throws WorkflowException
    {
        // The runtime class name is stored as the default value of a per-node string variable, not
        // on the node itself.
        String l_varName = WorkflowLogicDefinition.getRealVariableName(p_nodeName,
                        WorkflowLogicDefinitionImpl.VARIABLE_RUNTIME_CLASS);
        VariableDefinition l_varDef = p_def.getVariableDefinition(l_varName);
        // Nodes without this variable, such as start and end nodes, give null rather than an
        // error.
        if (l_varDef != null)
        {
            // The stored default value must be a StringValue, or the cast fails. The instantiated
            // object must be a TaskRuntimeData.
            TaskRuntimeData l_runtimeData = (TaskRuntimeData)RuntimeFactory.instantiate(
                    ((StringValue)l_varDef.getDefaultValue()).getStringVal(),
                            TaskRuntimeData.class);
            if(l_runtimeData != null)
            {
                return l_runtimeData;
            }
        }
        // Null also covers the case where instantiation returns null, so callers treat "no class"
        // and "class not usable" the same way.
        return null;
    }

    /**
     * Checks if given definition is compatible with previous Docflow versions.
     *
     * @param p_definition Definition to check upon.
     * @return True if the definition is compatible, false otherwise.
     * @throws WorkflowException If something goes wrong.
     */
    public static boolean checkTaskCompatibility(ProcessDefinition p_definition) throws WorkflowException
    {
        // if we have more than one predecessor to end node, definitely we created end node
        if(p_definition.getEndNode().getPredecessorNodes().length != 1)
        {
            // A definition prepared by addFinalStandardElements has exactly one arrival at the end
            // node: the finish transition from the final node. Zero or several predecessors mean
            // it was not prepared that way.
            return false;
        }

        // if predecessor is not task node, something is strange - we certainly did not develop such definitions
        if(!(p_definition.getEndNode().getPredecessorNodes()[0] instanceof TaskNode))
        {
            // The single predecessor has to be the task node added as the final node.
            return false;
        }

        // we found some task node before end, lets check if this is final task node
        TaskNode l_task = (TaskNode)p_definition.getEndNode().getPredecessorNodes()[0];
        // Reads the action stored by replaceTaskActions, not the node's current action, because
        // every task node's action has been replaced by ExceptionCatcherTaskAction.
        if(p_definition.getVariableDefinition(WorkflowLogicDefinition.getRealVariableName(
                l_task.getName(), "userTaskAction")) == null ||
                !getUserBaseActionClassName(p_definition, l_task).equals(FinishingNodeAction.class.getName()))
        {
            return false;
        }

        // for all nodes which are task nodes, check if stepId and userBaseActionClassName variable is present
        Node[] l_nodes = p_definition.getNodes();
        // Every task node, including special and final nodes, must have a step ID and a resolvable
        // user action class. The first one that does not makes the whole definition incompatible.
        for(Node l_node : l_nodes)
        {
            if(l_node instanceof TaskNode)
            {
                // lets take steID that should be somewhere there
                VariableDefinition l_var = p_definition.getVariableDefinition(
                        WorkflowLogicDefinition.getRealVariableName(l_node.getName(), VARIABLE_STEP_ID));

                if(l_var == null)
                {
                    return false;
                }
                // A step ID of any other value type is treated as incompatible, not converted.
                if(!(l_var.getDefaultValue() instanceof IntegerValue))
                {
                    return false;
                }
                if(!checkStepId(l_node.getName(), ((IntegerValue)l_var.getDefaultValue()).getIntVal()))
                {
                    return false;
                }

                // check that user base action is a service node action
                try
                {
                    // The stored user action class has to load and has to implement
                    // ServiceNodeAction.
                    if(!ServiceNodeAction.class.isAssignableFrom(Class.forName(
                            getUserBaseActionClassName(p_definition, (TaskNode)l_node))))
                    {
                        return false;
                    }
                }
                catch(ClassNotFoundException p_ex)
                {
                    // A class name that cannot be loaded is reported as incompatibility, not as an
                    // exception.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds final standard elements to process graph. The following elements
     * are added:
     * 1) Special task nodes between each interactive-noninteractive step transition
     * 2) Final service node after provided end node.
     *
     * @param p_definition Definition of process definition to modify (normally generated from DOM).
     * @param p_defaultExecutionUser Default non-interactive execution user for each step instance.
     * @param p_executionUsersMap Non interactive users for specific steps. The key is stepID and
     *                            the value is un-impersonated non-interactive execution user.
     * @param p_execUserRuntimeDataClass The class to use.
     * @param p_context The context.
     * @throws WorkflowException If something goes wrong.
     */
    public static void addFinalStandardElements(ProcessDefinition p_definition,
            String p_defaultExecutionUser, HashMap<Integer, String> p_executionUsersMap,
            String p_execUserRuntimeDataClass, Context p_context) throws WorkflowException
    {
        // add special tasks nodes between steps
        addSpecialTaskNodes(p_definition, p_defaultExecutionUser, p_executionUsersMap,
                p_execUserRuntimeDataClass, p_context);

        // add final node at the end
        TaskNode l_finishNode = p_definition.addTaskNode(FINAL_NODE);
        // by default we have single transition out of the final node to finish
        l_finishNode.setTaskAction(FinishingNodeAction.class.getName(), "");

        // add runtime variables for node finishing the workflow
        WorkflowLogicDefinition.addVariablesToServiceNode(p_definition,
                l_finishNode.getName(), -1);

        // redirect all transitions going to end node and make them going to final node
        p_definition.getEndNode().redirectArrivingTransitionsToNode(l_finishNode);

        // now make transition from final node to end node
        l_finishNode.makeTransitionToNode(p_definition.getEndNode(), FINISH_TRANSITION_NAME);
    }

    /**
     * Replaces task actions on all userdefined task nodes with ExceptionCatcherTaskAction action. This action catches
     * all exceptions thrown by task actions during execution.
     *
     * @param p_definition Definition to modify.
     * @throws WorkflowException If something goes wrong.
     */
    public static void replaceTaskActions(ProcessDefinition p_definition) throws WorkflowException
    {
        // iterate on all nodes node looking for task nodes
        for(Node l_node : p_definition.getNodes())
        {
            // Only task nodes carry task actions. Start, end and other node kinds are left
            // untouched.
            if(l_node instanceof TaskNode)
            {
                // The original action and argument must be read before setTaskAction overwrites
                // them. The argument is passed through unchanged to the catching action.
                String l_taskAction = ((TaskNode)l_node).getTaskAction();
                String l_taskActionArgument = ((TaskNode)l_node).getTaskActionArgument();
                ((TaskNode)l_node).setTaskAction(ExceptionCatcherTaskAction.class.getName(), l_taskActionArgument);

                // keep the original task action in a node variable
                addNodeVariable(p_definition, l_node.getName(),
                        "userTaskAction", VariableValue.STRING_VALUE_TYPE,
                        ValueFactory.createStringValue(l_taskAction));

            }
        }
    }

    /**
     * Adds default workflow variables to running instance of workflow.
     */
    public static void addStandardVariables(String p_workflowName, ProcessDefinition p_definition,
            WorkflowTemplate p_metadata, boolean p_detachedFromTemplate, String p_owner,
            Context p_context) throws WorkflowException
    {
        // lets get metadata XML (this is only extensions and not the template itself)
        String l_templateXml = p_metadata.getTemplateExtension();
        // A template without extensions stores an empty long string, so VARIABLE_TEMPLATE_XML
        // always has a non-null default.
        if(l_templateXml == null)
        {
            l_templateXml = "";
        }

        // name of the workflow
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_WORKFLOW_NAME,
                VariableValue.STRING_VALUE_TYPE,
                ValueFactory.createStringValue(p_workflowName));

        // is instance detached?
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_DETACHED,
                VariableValue.BOOLEAN_VALUE_TYPE,
                ValueFactory.createBooleanValue(p_detachedFromTemplate));

        // linked document
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_DOCUMENT,
                VariableValue.STRING_VALUE_TYPE,
                null);

        // Is flow late
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_FLOW_IS_LATE,
                VariableValue.BOOLEAN_VALUE_TYPE,
                ValueFactory.createBooleanValue(false));

        // User initiator
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_INITIATOR,
                VariableValue.ACTOR_VALUE_TYPE,
                null);

        // ID of the metadata
        // This ID should be always empty if flow is detached
        String l_idToStore = "";
        // Detached instances keep an empty search ID, so searching by template ID does not find
        // them. Attached instances store the template metadata ID.
        if(!p_detachedFromTemplate)
        {
            l_idToStore = p_metadata.getID();
        }
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_TEMPLATE_ID_SRCH,
                VariableValue.STRING_VALUE_TYPE,
                ValueFactory.createStringValue(l_idToStore));

        // Workflow status
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_FLOW_STATUS,
                VariableValue.STRING_VALUE_TYPE,
                ValueFactory.createStringValue(WorkflowInstance.FlowStatus.DF_RUNNING.toString()));

        // abort reason
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_ABORT_REASON,
                VariableValue.STRING_VALUE_TYPE,
                null);

        // metadata XML of the template
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_TEMPLATE_METADATA,
                VariableValue.LONG_STRING_VALUE_TYPE,
                ValueFactory.createLongStringValue(((WorkflowTemplateImpl)p_metadata).saveToXml()));

        // template XML of the metadata
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_TEMPLATE_XML,
                VariableValue.LONG_STRING_VALUE_TYPE,
                ValueFactory.createLongStringValue(l_templateXml));

        // template OWNER of the metadata
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_TEMPLATE_OWNER,
                VariableValue.STRING_VALUE_TYPE,
                ValueFactory.createStringValue(p_metadata.getOwner()));

        // workflow owner
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_WORKFLOW_OWNER,
                VariableValue.ACTOR_VALUE_TYPE,
                ValueFactory.createActorValue(p_owner, "USER"));

        // Uses the second reserved slot, so it must not also be added as "reservedVar2" below.
        p_definition.addVariableDefinition(
                WorkflowLogicDefinitionImpl.VARIABLE_LINKED_TO_WORKFLOW,
                VariableValue.STRING_VALUE_TYPE,
                null);

        // reserved variables
        p_definition.addVariableDefinition("reservedVar1",
                VariableValue.STRING_VALUE_TYPE,
                null);
        // Reserved slots are defined with a null default so later code can use them without
        // changing the definition. Slot 2 is skipped because VARIABLE_LINKED_TO_WORKFLOW already
        // occupies it.
        p_definition.addVariableDefinition("reservedVar3",
                VariableValue.STRING_VALUE_TYPE,
                null);
        p_definition.addVariableDefinition("reservedVar4",
                VariableValue.STRING_VALUE_TYPE,
                null);
    }

    /**
     * Returns true if given step ID is OK or false otheriwse.
     *
     */
    public static boolean checkStepId(String p_nodeName, int p_stepId) throws WorkflowException
    {
        // Ordinary nodes need a step ID of at least 1. The error node and the final node may carry
        // any value, including the -1 used for the final node.
        if(!p_nodeName.equals(EXEC_ERROR_NODE) && !p_nodeName.equals(FINAL_NODE) &&
                p_stepId <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns name of class which implements behavior of given task assigned to given node.
     */
    private static String getUserBaseActionClassName(ProcessDefinition p_definition,
            TaskNode p_task) throws WorkflowException
    {
        // Needs the "userTaskAction" node variable, which replaceTaskActions adds. If a node lacks
        // it, the variable lookup has nothing to unwrap.
        return ((StringValue)p_definition.getVariableDefinition(
                WorkflowLogicDefinition.getRealVariableName(p_task.getName(),
                "userTaskAction")).getDefaultValue()).getStringVal();
    }

    ////////////////////////////////////////////////////
    // Methods for adding standard nodes to definition graph
    ////////////////////////////////////////////////////

    /**
     * Adds execution user to to process definition.
     *
     * @param p_stepID Step ID of step for which we adding execution user.
     * @param p_timer Timer definition (not used).
     * @param p_def Definition to modify.
     * @param p_principalID Execution user principal id. This is unimpersonated user name.
     * @throws WorkflowException If something goes wrong.
     */
    private static void addExecutionUser(int p_stepID, TimerDefinition p_timer,
            ProcessDefinition p_def, String p_principalID) throws WorkflowException
    {
        // check user
        UserBase l_user = null;
        // A lookup failure is rethrown as a WorkflowException, so callers deal with a single
        // exception type.
        try
        {
            l_user = InternalUsersUtil.findUserCached(p_principalID);
        }
        catch(BridelinException l_xe)
        {
            throw new WorkflowException(l_xe);
        }
        // A principal that resolves to nothing stops the graph transformation instead of leaving a
        // step without an execution user.
        if(l_user == null)
        {
            throw new WorkflowException("The execution user " + p_principalID + " is not a USER or does not exist.");
        }

        // The variable is keyed by step ID, not by node name, so all special nodes leading into
        // the same step share one execution user variable.
        String l_varName = WorkflowLogicDefinition.createStepSpecificVariableName(
                p_stepID, WorkflowLogicDefinitionImpl.VARIABLE_STEP_EXECUTION_USER);
        // The first registration for a step wins. Later special nodes leading into the same step
        // do not replace the user, even if they would resolve to the same one.
        if(p_def.getVariableDefinition(l_varName) == null)
        {
            p_def.addVariableDefinition(l_varName,
                    VariableValue.STRING_VALUE_TYPE,
                    ValueFactory.createStringValue(p_principalID));
        }
    }

    /**
     * Adds special task nodes to each non-interactive - interactive step transition. These nodes
     * handles update of task variables regarding next task which will be executed by given single step.
     */
    private static void addSpecialTaskNodes(ProcessDefinition p_def,
            String p_defaultExecutionUser, HashMap<Integer, String> p_executionUsersMap,
            String p_execUserRuntimeDataClass, Context p_context) throws WorkflowException
    {
        // lets check we have a correct runtime class when converting it to object
        if(RuntimeFactory.instantiate(p_execUserRuntimeDataClass, TaskRuntimeData.class) == null)
        {
            // The runtime class is checked once, before any node is added, so a bad class name
            // fails before the definition is changed.
            throw new WorkflowException("Class " + p_execUserRuntimeDataClass +
                    " cannot be instantiated or is not descendant of " + TaskRuntimeData.class.getName());
        }

        // A running suffix keeps special node names unique, for example specialTaskNode_0, then
        // specialTaskNode_1.
        int uniqueIndex = 0;
        // iterate on all task nodes finding all leaving transition with non-interactive to interactive transitions
        for(Node l_node : p_def.getNodes())
        {
            Transition[] l_transitions = l_node.getLeavingTransitions();
            for (Transition l_trans : l_transitions)
            {
                Node l_nodeTo = l_trans.getTo();
                // -1 means the node has no step ID variable, which is the case for start and end
                // nodes.
                int l_stepIDFrom = getNodeStepID(p_def, l_node.getName());
                int l_stepIDTo = getNodeStepID(p_def, l_nodeTo.getName());

                // if any of nodes are start node or end...
                if(l_stepIDFrom == -1 && l_stepIDTo == -1)
                {
                    // Transitions between two step-less nodes, such as start to end, need no
                    // special node.
                    continue; // we dont do anything for start end end node
                }
                else
                if(l_stepIDFrom != -1 && l_stepIDTo == -1)
                {
                    // Transitions from a step into a step-less node need no special node either. A
                    // transition from a step-less node into a step does get one.
                    continue; // we dont do anything if to is end node
                }

                // if step ids are equal then we have interactive task
                // behind noninteractive task of same step
                if (l_stepIDTo == l_stepIDFrom && !isNodeInteractive(l_node.getName(), p_def))
                {
                    // Inside one step, a non-interactive node leading into the same step needs no
                    // special node. An interactive node leading into its own step still gets one.
                    continue;
                }

                // if from node is interactive and to node has no step we must not add the special node
                if (isNodeInteractive(l_node.getName(), p_def) && l_stepIDTo == -1)
                {
                    // After the checks above, this only catches a transition that starts from a
                    // step-less interactive node and ends at a step-less node.
                    continue;
                }

                // if the step ids are different then we have interactive - noninteractiv transition
                // and we must add additional node here

                // remove this transition because we create new node
                l_node.removeTransition(l_trans);
                // The name is taken from the counter before it increments, so the first special
                // node is suffixed 0.
                TaskNode l_specNode = p_def.addTaskNode(TASK_NODE_SPECIAL + uniqueIndex++);

                l_specNode.setTaskAction(
                        SpecialTaskAction.class.getName(),
                        "");

                // The incoming transition keeps its original name, so whatever outcome selected it
                // before still selects it. It now arrives at the special node instead of the
                // target.
                l_node.makeTransitionToNode(l_specNode, l_trans.getName());
                // each special node has two transitions: execute (to noninteractive) and re-execute

                l_specNode.makeTransitionToNode(l_nodeTo, "exec_trans");             // to step

                // The self transition lets the special node run again, while "exec_trans"
                // continues to the original target node.
                l_specNode.makeTransitionToNode(l_specNode, "retry_trans");      // self

                // add standard variables to service node
                WorkflowLogicDefinition.addVariablesToTaskNode(p_def, l_specNode.getName(),
                        p_execUserRuntimeDataClass,
                        // this is special node so it is neither visible nor interactive
                        -1, // runtime class is given
                        WorkflowLogicDefinitionImpl.TASK_IS_NOT_VISIBLE, WorkflowLogicDefinitionImpl.TASK_IS_NOT_INTERACTIVE,
                        // we will never share this task for other userBaseClassActions
                        null,
                        SpecialTaskAction.class.getName(),
                        l_stepIDTo);

                // A step-specific execution user from the map takes precedence. Every other step
                // uses the default user, and both are checked by addExecutionUser.
                if (p_executionUsersMap.containsKey(l_stepIDTo))
                {
                    // execution user is set here as the principal id of the target non-interactive
                    // step execution user
                    addExecutionUser(l_stepIDTo, null, p_def, p_executionUsersMap.get(l_stepIDTo));
                }
                else
                {
                    addExecutionUser(l_stepIDTo, null, p_def, p_defaultExecutionUser);
                }
            }
        }
    }

    /**
     * Returns step ID of given node or -1 if step ID is not set.
     */
    private static int getNodeStepID(ProcessDefinition p_def, String p_nodeName) throws WorkflowException
    {
        String l_varName = WorkflowLogicDefinition.getRealVariableName(
                p_nodeName, WorkflowLogicDefinitionImpl.VARIABLE_STEP_ID);
        VariableDefinition l_varDef = p_def.getVariableDefinition(l_varName);
        if(l_varDef != null)
        {
            // Assumes the step ID default value is an IntegerValue. checkTaskCompatibility checks
            // this type, but this method does not.
            return ((IntegerValue)l_varDef.getDefaultValue()).getIntVal();
        }
        return -1;
    }

    /**
     * Returns true if given node is interactive or false otherwise. This is false also when node
     * has null task runtime data.
     */
    private static boolean isNodeInteractive(String p_nodeName,
            ProcessDefinition p_def) throws WorkflowException
    {
        // Nodes without runtime data count as non-interactive, so start and end nodes never block
        // a special node from being added.
        TaskRuntimeData l_taskRuntimeData= getRuntimeDataForTaskNode(p_nodeName, p_def);
        if(l_taskRuntimeData != null)
        {
            return l_taskRuntimeData.isInteractive();
        }
        return false;
    }
}
