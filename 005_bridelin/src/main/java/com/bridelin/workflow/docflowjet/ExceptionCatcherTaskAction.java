/*
 * Wraps the task action class named in the node's userTaskAction variable and hands prepare,
 * afterFinished and timerTriggered on to an instance of it, guarding the execution context's
 * transaction state around each call. Each delegating method first fails if the context is already
 * aborted, then runs the user action. It then samples the aborted flag into m_isAborted and fails
 * if the user action left the context aborted, and it checks that the user action called its base
 * method. After prepare and afterFinished the task is reloaded if the base instance became
 * invalid, and afterFinished and prepareHook copy runtime data such as outcome, visibility,
 * interactivity and task type into node variables. All helpers share one lazily built task wrapper
 * until a reload clears it.
 */
package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.TaskAlreadyCompletedException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.ServiceNodeAction;
import com.bridelin.workflow.api.docflow.TaskActionBase;
import com.bridelin.workflow.api.docflow.TaskRuntimeData;
import com.bridelin.workflow.api.docflow.WorkflowLogicDefinition;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.exe.TaskAction;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.graph.exe.TaskActionHooks;
import com.bridelin.workflow.graph.exejetimpl.TaskInstanceImpl;
import com.bridelin.workflow.graph.exejetimpl.VariableContextInstanceImpl;

import java.sql.Timestamp;
import java.util.Date;

/**
 * This task action is covering all "real" DO's, transparently for them.
 *
 */
public class ExceptionCatcherTaskAction extends TaskAction implements TaskActionHooks {

    /**
     * Base name of the node variable that holds the class name of the wrapped action; getValue
     * turns it into the node-specific real name before the lookup.
     */
    public static final String VARIABLE_USER_TASK_ACTION = "userTaskAction";

    public String prepare(String argument) throws WorkflowException {

        super.prepare(argument);

        TaskAction l_userTaskAction = null;
        // The user action is looked up and instantiated again on each call rather than held in a
        // field.
        l_userTaskAction = getUserTaskActionInstance();

        // The ID is read before the user action runs because the refresh step needs it to reload
        // the task if the instance becomes invalid.
        String l_taskId = getTaskInstance().getID();        

        // Fails, with the pending exception attached as cause, if the context was already aborted
        // before the user code ran, so an earlier failure is not blamed on this action.
        checkTransactionAbortedBefore(l_userTaskAction.getClass().getName(), Method.PREPARE);

        logCustomEvent(true, "prepare", "n/a",l_userTaskAction.getClass().getSimpleName(),argument);
        String l_trans = l_userTaskAction.prepare(argument);
        logCustomEvent(false, "prepare", l_trans,l_userTaskAction.getClass().getSimpleName(),argument);

        // The user action may invalidate the base task instance; the refresh reloads it so later
        // getTaskInstance calls see current data, and it throws TaskAlreadyCompletedException when
        // the task can no longer be loaded.
        refreshContextDependentInstancesIfNeeded(l_taskId);
        
        TaskRuntimeData l_inst = getTaskInstance().getTaskRuntimeData();

        // An empty transition name from prepare keeps the task in the task list. That is rejected
        // for a non-interactive task with an assignee, but allowed when runtime data is missing or
        // nobody is assigned.
        if (l_inst != null && l_trans.equals("") && ! l_inst.isInteractive() &&
            getTaskInstance().getAssignedTo() != null) {
                throw new WorkflowException("The task runtime data state that the task is not interactive but " +
                    "prepare method returns PUT_INTO_TASKSLIST value and the task is assigned to a non-null user. " + "This is not allowed. " +
                    "See TaskRuntimeData.isInteractive method for explanation.");
        }

        // The aborted flag is sampled after the user code, so an exception the user code caught
        // and registered in the context without rolling back becomes a WorkflowException here.
        saveTransactionAborted();
        if (m_isAborted) {
            throwInvalidTransaction(l_userTaskAction.getClass().getName(), Method.PREPARE);
        }

        // Verifies that the user action invoked the base prepare, as this wrapper does at its own
        // start.
        TaskInstanceImpl.checkTaskActionMethodCalled(TaskAction.ExecMethod.PREPARE, l_userTaskAction);
        return l_trans;
    }

    public String afterFinished(String argument, String transitionToTake) throws WorkflowException {

        super.afterFinished(argument, transitionToTake);

        TaskAction l_userTaskAction = null;
        l_userTaskAction = getUserTaskActionInstance();

        String l_taskId = getTaskInstance().getID();        

        checkTransactionAbortedBefore(l_userTaskAction.getClass().getName(), Method.AFTER_FINISHED);

        logCustomEvent(true, "afterFinished", "n/a",l_userTaskAction.getClass().getSimpleName(),argument);
        // Start time for the ten-minute warning; the measured span covers the user call and also
        // the refresh and the variable updates that follow it.
        Date l_beforePrepare = new Date();
        
        String l_toRet= l_userTaskAction.afterFinished(argument, transitionToTake);

        refreshContextDependentInstancesIfNeeded(l_taskId);

        // These run after the refresh, so getTaskInstance inside them rebuilds the wrapper if the
        // refresh cleared it.
        setTaskOutcomeVariable();
        setIsVisibleVariable();

        warnIfExecutionTooLong(l_beforePrepare, l_userTaskAction.getClass().getName());
        
        logCustomEvent(false, "afterFinished", l_toRet,l_userTaskAction.getClass().getSimpleName(),argument);

        saveTransactionAborted();
        if (m_isAborted) {
            throwInvalidTransaction(l_userTaskAction.getClass().getName(), Method.AFTER_FINISHED);
        }
        
        TaskInstanceImpl.checkTaskActionMethodCalled(TaskAction.ExecMethod.AFTER_FINISHED, l_userTaskAction);
        return l_toRet;        
    }

    public String timerTriggered(String timerName, String taskNode) throws WorkflowException {

        super.timerTriggered(timerName, taskNode);

        TaskAction l_userTaskAction = null;
        l_userTaskAction = getUserTaskActionInstance();

        checkTransactionAbortedBefore(l_userTaskAction.getClass().getName(), Method.TIMER_TRIGGERED);

        logCustomEvent(true, "timerTriggered", "n/a", l_userTaskAction.getClass().getSimpleName(), timerName);
        // Called just before the user timer code, which prepare and afterFinished do not do; the
        // aborted flag is still checked afterwards.
        TaskInstanceImpl.disableTransactionAbort(l_userTaskAction);

        Date l_beforePrepare = new Date();

        String l_toRet = l_userTaskAction.timerTriggered(timerName, taskNode);

        // Timer handling does no reload, so the aborted check follows the user call directly.
        saveTransactionAborted();

        if (m_isAborted) {
            throwInvalidTransaction(l_userTaskAction.getClass().getName(), Method.TIMER_TRIGGERED);
        }

        TaskInstanceImpl.checkTaskActionMethodCalled(TaskAction.ExecMethod.TIMER_TRIGGERED, l_userTaskAction);

        warnIfExecutionTooLong(l_beforePrepare, l_userTaskAction.getClass().getName());
        
        logCustomEvent(false, "timerTriggered", l_toRet, l_userTaskAction.getClass().getSimpleName(), timerName);

        return l_toRet;
    }

    /**
     * Runs node-type-specific setup instead of calling the user action. Service nodes get their
     * variables published and the task marked running, and TaskActionBase nodes are flagged late
     * when their due date has passed; both branches run if the action is of both types.
     */
    public void prepareHook() throws WorkflowException {

        TaskAction l_userTaskAction = null;
        l_userTaskAction = getUserTaskActionInstance();

        checkTransactionAbortedBefore(l_userTaskAction.getClass().getName(), Method.PREPARE_HOOK);

        logCustomEvent(true, "prepareHook", "n/a",l_userTaskAction.getClass().getSimpleName(),null);

        if (l_userTaskAction instanceof ServiceNodeAction) {
            serviceHook();
        }
        if (l_userTaskAction instanceof TaskActionBase) {
            baseHook();
        }
        
        logCustomEvent(false, "prepareHook", "<no trans>", l_userTaskAction.getClass().getSimpleName(),null);

        saveTransactionAborted();
        if (m_isAborted) {
            throwInvalidTransaction(l_userTaskAction.getClass().getName(), Method.PREPARE_HOOK);
        }
    }
    

    /**
     * This method can be used from your custom action to set the specified tasks isTaskLate flag
     * and isFlowLate flag to the specified value from within the task action code.
     * 
     * @param p_task        The task having its isTaskLate and isFlowLate variables set.
     * @param l_taskLate    true if the task to be set isTaskLate flag to true.
     * @param l_flowLate    true if the task to be set isFlowLate flag to true.
     * @throws WorkflowException 
     * 
     */
    public static void setLateVariables(WorkflowTaskInstance p_task, boolean l_flowLate, boolean l_taskLate) throws WorkflowException {
        // The task flag uses the node-specific real name while isFlowLate is looked up by its
        // plain name; each is written only if the variable already exists, and a missing one is
        // skipped without error.
        String l_varName = WorkflowLogicDefinition.getRealVariableName(p_task.getNodeName(), "isTaskLate");
        WorkflowTaskInstance l_task = p_task; 
        if (l_task.getVariableContext().hasVariable(l_varName)) {
            l_task.getVariableContext().setVariable(l_varName, ValueFactory.createBooleanValue(l_taskLate));
        }
        if (l_task.getVariableContext().hasVariable("isFlowLate")) {
            l_task.getVariableContext().setVariable("isFlowLate", ValueFactory.createBooleanValue(l_flowLate));
        }
    }
    
    /**
     * This method can be used from your custom action to set the specified tasks isTaskLate flag
     * and isFlowLate flag to true from within the task action code.
     * 
     * This is just a shortcut for setLateVariables() method with both values set to true.
     * 
     * @param p_task        The task having its isTaskLate and isFlowLate variables set.
     * @throws WorkflowException 
     * 
     */
    public static void setTaskLate(WorkflowTaskInstance p_task) throws WorkflowException {
        setLateVariables(p_task, true, true);
    }
    
    private void serviceHook() throws WorkflowException {
        // These write taskType, isVisible and the interactive flag from runtime data; nothing is
        // written when runtime data is null.
        setIsVisibleVariable();
        setIsInteractiveVariable();
        setTaskTypeVariable();
        
        { // setting aliases for custom STN function name searching
            // Each base name is passed as both name and alias, so a variable's searching alias
            // equals its base name. For example, the real name built from this node's name and
            // taskStatus gets the alias taskStatus.
            String l_namesForAliases[] = new String[] {
              "taskStatus",
              "isTaskLate", 
              "dueDate", 
              "taskOutcome", 
              "taskType",
              "isVisible",
              "xtsk_isIntrctv",
            };
            setAliasesFor(l_namesForAliases, l_namesForAliases);
            interconnectWithTask(l_namesForAliases);
        }
        ((WorkflowTaskInstanceImpl)getTaskInstance()).setGeneralTaskStatus(WorkflowTaskInstance.TaskStatus.TASK_RUNNING);
    }
    
    /**
     * Set alias for exact variable names. The arrays has to be the same length
     */
    private void setAliasesFor(String p_varNames[], String p_aliases[]) throws WorkflowException {
        // Entries are paired by index, so a length mismatch is reported as an internal error.
        if (p_varNames.length != p_aliases.length) {
            throw new WorkflowException("Internal error " + p_varNames.length + " " + p_aliases.length);
        }
        VariableContextInstanceImpl l_vars = (VariableContextInstanceImpl)getTaskInstance().getVariableContext();
        for (int i = 0; i < p_varNames.length; i++) {
            String l_varName = WorkflowLogicDefinition.getRealVariableName(getTaskInstance().getNodeName(), p_varNames[i]);
            if (l_vars.hasVariable(l_varName)) {
                String l_searchingAlias = l_vars.getSearchingAlias(l_varName);
                // An existing non-empty alias is kept, so a repeated call does not overwrite
                // aliases set elsewhere.
                if (l_searchingAlias == null || "".equals(l_searchingAlias)) {
                    l_vars.setSearchingAlias(l_varName, p_aliases[i]);
                }
            }
        }
    }

    private void interconnectWithTask(String p_varNames[]) throws WorkflowException {
        VariableContextInstanceImpl l_vars = (VariableContextInstanceImpl)getTaskInstance().getVariableContext();
        for (int i = 0; i < p_varNames.length; i++) {
            String l_varName = WorkflowLogicDefinition.getRealVariableName(getTaskInstance().getNodeName(), p_varNames[i]);
            if (l_vars.hasVariable(l_varName)) {
                // Links each existing variable to this task's ID; variables absent from the
                // context are skipped.
                l_vars.interconnectVariableWithTask(l_varName, getTaskInstance().getID());
            }
        }
    }
    
    private void baseHook() throws WorkflowException {
        // Only a due date strictly in the past marks the task late; a null due date never does.
        if (isTaskToBeSetLate()) {
            setTaskLate(getTaskInstance());
        }
    }

    private void setTaskTypeVariable() throws WorkflowException {
        VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl)getTaskInstance().getVariableContext();
        TaskRuntimeData l_runtimeData = getTaskInstance().getTaskRuntimeData();
        if (l_runtimeData != null) {
            String l_taskTypeRealName = WorkflowLogicDefinition.getRealVariableName(getNodeName(), "taskType");
            String l_taskType = l_runtimeData.getTaskTypeName();
            l_varContext.setVariable(l_taskTypeRealName, ValueFactory.createStringValue(l_taskType));
        }
    }

    private void setTaskOutcomeVariable() throws WorkflowException {
        VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl)getTaskInstance().getVariableContext();
        TaskRuntimeData l_runtimeData = getTaskInstance().getTaskRuntimeData();
        if (l_runtimeData != null) {
            String l_taskStatus = l_runtimeData.getSpecificStatus();
            String l_taskOutcomeRealName = WorkflowLogicDefinition.getRealVariableName(getTaskInstance().getNodeName(), "taskOutcome");
            l_varContext.setVariable(l_taskOutcomeRealName, ValueFactory.createStringValue(l_taskStatus));
        }
    }

    private void setIsVisibleVariable() throws WorkflowException {
        VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl)getTaskInstance().getVariableContext();
        TaskRuntimeData l_runtimeData = getTaskInstance().getTaskRuntimeData();
        if (l_runtimeData != null) {
            boolean l_isVisible = l_runtimeData.isVisibleTask();
            String l_isVisibleRealName = WorkflowLogicDefinition.getRealVariableName(getTaskInstance().getNodeName(), "isVisible");
            // Visibility is stored as an integer, 1 for visible and 0 otherwise, not as a boolean
            // value.
            l_varContext.setVariable(l_isVisibleRealName,
              ValueFactory.createIntegerValue(l_isVisible?1:0));
        }
    }


    private void setIsInteractiveVariable() throws WorkflowException {
        VariableContextInstanceImpl l_varContext = (VariableContextInstanceImpl)getTaskInstance().getVariableContext();
        TaskRuntimeData l_runtimeData = getTaskInstance().getTaskRuntimeData();
        if (l_runtimeData != null) {
            boolean l_isInteractive = l_runtimeData.isInteractive();
            String l_isInteractiveRealName = WorkflowLogicDefinition.getRealVariableName(getTaskInstance().getNodeName(), "xtsk_isIntrctv");
            // Stored as 1 or 0 under xtsk_isIntrctv, the same base name that serviceHook aliases
            // and links to the task.
            l_varContext.setVariable(l_isInteractiveRealName,
              ValueFactory.createIntegerValue(l_isInteractive?1:0));
        }
    }

    private boolean isTaskToBeSetLate() throws WorkflowException {
        WorkflowTaskInstance l_task = getTaskInstance();
        Timestamp l_dueDate = l_task.getDueDate();
        if (l_dueDate == null) {
            return false;
        }
        // Compares with the current time; a due date equal to now is not before it, so the task is
        // not late.
        return l_dueDate.before(new Date());
    }

    /**
     * Lazily built wrapper around the base instance; refreshContextDependentInstancesIfNeeded
     * clears it so the next access wraps the reloaded base instance.
     */
    private WorkflowTaskInstanceImpl m_wfInstance;
    /**
     * Node name cached on first use by getNodeName; a refresh does not reset it.
     */
    private String m_nodeName;

    private WorkflowTaskInstance getTaskInstance() throws WorkflowException {
        if (m_wfInstance == null) {
            m_wfInstance = new WorkflowTaskInstanceImpl(getBaseInstance());
        }
        return m_wfInstance;
    }

    /**
     * Returns the {@link TaskAction} instance according to what's
     * stored in the "userTaskAction" special variable
     *
     * @return The instance of the action class provided
     * @throws WorkflowException
     */
    private TaskAction getUserTaskActionInstance() throws WorkflowException {
        // The variable must hold a StringValue, and an empty class name is rejected with a
        // WorkflowException.
        String l_actionClassName = ((StringValue)(getValue(VARIABLE_USER_TASK_ACTION))).getStringVal();
        if ("".equals(l_actionClassName))
            throw new WorkflowException("User task action is not defined!");

        // Instantiation receives the base instance, and a null result becomes a WorkflowException
        // naming the class.
        TaskAction l_taskAction = TaskInstanceImpl.instantiateTaskAction(l_actionClassName, getBaseInstance());
        if (l_taskAction == null) {
            throw new WorkflowException("Error instantiating the user task action class " + l_actionClassName);
        }

        return l_taskAction;
    }

    private String getNodeName() throws WorkflowException {
        if (m_nodeName == null) {
            m_nodeName = getTaskInstance().getNodeName();
        }
        return m_nodeName;
    }

    private VariableValue getValue(String p_baseName) throws WorkflowException {
        String l_name = WorkflowLogicDefinition.getRealVariableName(getNodeName(), p_baseName);

        // Returns null rather than failing when the node has no such variable.
        if (! getTaskInstance().getVariableContext().hasVariable(l_name)) {
            return null;
        }

        return getTaskInstance().getVariableContext().getVariable(l_name);
    }

    /**
     * 10 * 60 * 1000 = 600,000 milliseconds, the threshold for the long-execution warning.
     */
    private static final int WARN_EXEC_MILISEC = 10 * 60 *1000;

    private void warnIfExecutionTooLong(Date p_start, String p_className) {
        Date l_end = new Date();
        // The minutes are computed by integer division: a run of 750,000 ms exceeds the threshold
        // and is logged as 12 minutes.
        if ((l_end.getTime() - p_start.getTime() > WARN_EXEC_MILISEC)) { // ten minutes
            XSSLog.log(53, "Execution engine",
              "Custom workflow execution defined in the class "+p_className+" took cca. " + ((l_end.getTime() - p_start.getTime()) / 60000) + " minutes. The class is not designed for a long-lasting " +
                "execution. You put the workflow engine in danger of locking and performance issues by using this class. The custom execution should normally take a few seconds. " +
                "See also TaskActionBase class description.");
        }
    }

    private void logCustomEvent(boolean p_start, String p_method, String p_return,
      String p_actionClassName, String p_argument) throws WorkflowException {

        // The special task action's simple name is shortened to STN in trace messages.
        if (p_actionClassName.equals(SpecialTaskAction.class.getSimpleName())) {
            p_actionClassName = "STN";
        }

        // Only the closing call of each start/end pair writes an entry, and only when workflow
        // tracing is on. The entry holds the argument or (null), the returned value, the node name
        // and the flow ID.
        if (! p_start && XSSLog.m_bWorkflowTrace) {
            String l_location = "ETCatcher:226@" + Thread.currentThread().getName();
            String l_logMessage =
              (p_start? "Starting '" : "'") + p_method + "' " +
                "action = " + p_actionClassName + " " +
                "param = '" + (p_argument == null ? "(null)" : p_argument) + "' " +
              (p_start ? "" : ("returned '" + p_return + "'" + " ")) +
                "node = " + getTaskInstance().getNodeName() + " "+
                "flowID = " + getTaskInstance().getWorkflowInstance().getWorkflowInstanceID();

            XSSLog.log(51, l_location, l_logMessage);
        }
    }


    private static enum Method {
        PREPARE, AFTER_FINISHED, TIMER_TRIGGERED, PREPARE_HOOK }

    /**
     * Holds the aborted state sampled by saveTransactionAborted after user code; each delegating
     * method reads it right after sampling.
     */
    private boolean m_isAborted = false;

    private void throwInvalidTransaction(String p_className, Method p_method) throws WorkflowException {

        String l_classPrint = getClassToPrint(p_className, p_method);

        String l_taskId = getTaskInstance().getID();
        // The message names the class, method and task ID and states that the context was left
        // aborted without a rollback.
        throw new WorkflowException("Activity '" + l_classPrint +"' in task ID " +l_taskId+
          " caught exception but did not use TaskAction.rollbackExecContext " +
          "to abort the invalid transaction. Hence the workflow engine " +
          "is aborting the workflow. Correct your custom action logic to " +
          "prevent this. Refer to the workflow API documentation, " + "chapter about the transaction handling.");
    }

    /**
     * Example: class name pkg.MyAction with PREPARE yields pkg.MyAction.prepare().
     */
    private static String getClassToPrint(String p_className, Method p_method) {
        String l_classPrint = p_className + ".";
        if (p_method == Method.PREPARE) {
            l_classPrint += "prepare()";
        } else if (p_method == Method.AFTER_FINISHED) {
            l_classPrint += "afterFinished()";
        } else if (p_method == Method.TIMER_TRIGGERED) {
            l_classPrint += "timerTriggered()";
        } else if (p_method == Method.PREPARE_HOOK) {
                l_classPrint += "prepareHook()";
        } else {
            l_classPrint += "unknown()";
          }
        return l_classPrint;
    }

    private void saveTransactionAborted() {
        m_isAborted = getExecutionContext().isTransactionAborted();
    }

    private void checkTransactionAbortedBefore(String p_className, Method p_method) throws WorkflowException {

        ContextImpl l_context = (ContextImpl)getExecutionContext();
        // Reads the context directly because m_isAborted is only sampled after user code has run.
        if (getExecutionContext().isTransactionAborted()) {
            WorkflowException l_exc = new WorkflowException("Activity '" + getClassToPrint(p_className, p_method) + "' " +
              "BEFORE it was called had its context aborted (contains exception). " +
              "That should never happen in a normal case. Look at the cause of this exception. " +
              "There are currently " + (l_context.getNumberOfAbortingExceptions()) + " exceptions in the Context. Storing the first one into cause. ");
            // One exception is popped from the context, which removes it there, and becomes the
            // cause; the count in the message is taken before the pop.
            Exception l_cause = l_context.popException();
            l_exc.initCause(l_cause);
            throw l_exc;
        }
    }

    private void refreshContextDependentInstancesIfNeeded(String p_taskId) throws WorkflowException {

        // Nothing happens while the base instance is still valid; otherwise the task is reloaded
        // in a new runtime session on the same execution context.
        if (! ((TaskInstanceImpl)getBaseInstance()).isInstanceValid()) {

            RuntimeSessionJet l_sess = RuntimeFactory.createNewRuntimeSession(getExecutionContext());
            TaskInstanceImpl l_task = (TaskInstanceImpl)l_sess.loadTaskInstance(p_taskId);

            if (l_task == null){
                // the task can no longer be loaded, so it has already been completed
                throw new TaskAlreadyCompletedException();
            }

            // Rebinds this action's hidden fields to the reloaded task, then clears the wrapper so
            // getTaskInstance rebuilds it from the new base instance.
            TaskInstanceImpl.setHiddenFieldsInTaskAction(this, getExecutionContext(), l_task);

            m_wfInstance = null;
        }
    }    

    static {
        ClassVersionCache.addClass
                ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/ExceptionCatcherTaskAction.java#12 $");
    }
}
