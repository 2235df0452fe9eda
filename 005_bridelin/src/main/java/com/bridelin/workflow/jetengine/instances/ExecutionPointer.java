package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.instances.sql.ExecutionPointerSql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents representation of actual state of a workflow execution. Immediately it
 * identifies a node which was or being executed, its state, and ID of its parent.
 */
public class ExecutionPointer extends ContextHolder {
    /* ***************************************************************
     * DB codes of the pointer states.
     */
    private static final int WAITING_FOR_CHILDREN_INT_VAL = 1;
    /**
     * These numbers are stored in the STATUS column, so an existing code must not be renumbered or
     * reused, or stored pointers would load in the wrong state.
     */
    private static final int BEFORE_NODE_INT_VAL = 2;
    private static final int BEFORE_HOOK_INT_VAL = 3;
    private static final int BEFORE_PREPARE_INT_VAL = 4;
    private static final int WAITING_INT_VAL = 5;
    private static final int COMPLETED_INT_VAL = 6;
    private static final int EXECUTE_PREPARE_INT_VAL = 7;
    private static final int EXECUTE_AFTERFINISHED_INT_VAL = 8;

    /**
     * Internal state codes to mark state of execution of particular pointer in the nodes tree.
     */
    public static enum State {
        WAITING_FOR_CHILDREN(WAITING_FOR_CHILDREN_INT_VAL),
        BEFORE_NODE(BEFORE_NODE_INT_VAL),
        BEFORE_HOOK(BEFORE_HOOK_INT_VAL),
        BEFORE_PREPARE(BEFORE_PREPARE_INT_VAL),
        WAITING(WAITING_INT_VAL),
        COMPLETED(COMPLETED_INT_VAL),
        EXECUTE_PREPARE(EXECUTE_PREPARE_INT_VAL),
        EXECUTE_AFTERFINISHED(EXECUTE_AFTERFINISHED_INT_VAL);

        State(int p_dbCode) {
            m_dbCode = p_dbCode;
        }

        /**
         * See the DB codes listed above in ExecutionPointer. Need to keep in sync.
         * @param p_stateDbVal number representing the state from the DB.
         * @return matching state if found in the enum.
         * @throws JetEngineException when the DB value is unknown/not recognized.
         */
        public static State valueOf(int p_stateDbVal) throws JetEngineException {
            State l_state;
            switch (p_stateDbVal) {
                case WAITING_FOR_CHILDREN_INT_VAL: {
                    l_state = WAITING_FOR_CHILDREN;
                    break;
                }
                case BEFORE_NODE_INT_VAL: {
                    l_state = BEFORE_NODE;
                    break;
                }
                case BEFORE_HOOK_INT_VAL: {
                    l_state = BEFORE_HOOK;
                    break;
                }
                case BEFORE_PREPARE_INT_VAL: {
                    l_state = BEFORE_PREPARE;
                    break;
                }
                case WAITING_INT_VAL: {
                    l_state = WAITING;
                    break;
                }
                case COMPLETED_INT_VAL: {
                    l_state = COMPLETED;
                    break;
                }
                case EXECUTE_PREPARE_INT_VAL: {
                    l_state = EXECUTE_PREPARE;
                    break;
                }
                case EXECUTE_AFTERFINISHED_INT_VAL: {
                    l_state = EXECUTE_AFTERFINISHED;
                    break;
                }
                default: {
                    throw new JetEngineException("Illegal DB value of execution pointer status.");
                }
            }
            return l_state;
        }

        public int getDbCode() {
            return m_dbCode;
        }

        private int m_dbCode = 0;
    }

    /**
     * Creates an in-memory pointer with the given values.
     * @param p_id ID of the pointer.
     * @param p_parentId ID of the parent pointer of this pointer.
     * @param p_workflow Workflow of which is this the execution pointer.
     * @param p_state State to be set for this pointer.
     * @param p_nodeName Name of node which this pointer wraps.
     * @throws JetEngineException when any error occurs.
     */
    public ExecutionPointer(String p_id, String p_parentId, Workflow p_workflow, State p_state, String p_nodeName)
    throws JetEngineException {
        // The base class is built from the workflow's context, so p_workflow must not be null. The
        // workflow's lock is carried over so that a pointer made while the workflow is locked
        // counts as locked as well.
        super(p_id, p_workflow.getContext());

        if (p_workflow.isLocked()) {
            setLocked();
        }

        // Every cache flag must hold an entry before any getter reads it. The getters compare the
        // Boolean from the map with false, which unboxes it, so a missing key would throw
        // NullPointerException instead of reporting an unset member. The flags for the values
        // passed in are switched back on just below.
        invalidateCache();

        m_parentPointerId = p_parentId;
        m_cachedFlag.put(CachedMember.M_PARENTPOINTERID, true);
        m_worfklow = p_workflow;
        m_cachedFlag.put(CachedMember.M_WORFKLOW, true);
        m_nodeName = p_nodeName;
        m_cachedFlag.put(CachedMember.M_NODENAME, true);
        m_state = p_state;
        m_cachedFlag.put(CachedMember.M_STATE, true);

        // The execution user is left uncached on purpose, so the first call to getExecutionUser()
        // loads it from the DB.
        m_id = p_id;
    }

    /**
     * Gets workflow to which is this pointer connected.
     * @return workflow to which is this pointer connected.
     */
    public Workflow getWorkflow() {
        return m_worfklow;
    }

    /**
     * Gets transition which is going to be taken from the node which this pointer refers to.
     * @return transition to take, or null in case the transition to take wasn't set yet.
     * @throws JetEngineException when any error occurs.
     */
    public String getTransitionToTake() throws JetEngineException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        String l_transition = null;

        try {
            try {
                l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                l_rset = l_ExecutionPointerSql.getTransitionToTake(getId(), l_dbcon);

                // A missing row is an error here, unlike getNumberOfChildren(), which returns 0 in
                // that case.
                if (l_rset.next() == false) {
                    throw new JetEngineException("Execution pointer with Id " + getId() + "wasn't found.", getWorkflow().getInstanceId());
                }

                l_transition = l_rset.getString("TRANSITION");

                // An empty TRANSITION column is treated like NULL, so callers only need to test
                // for null.
                if (l_transition == null || l_transition.length() == 0) {
                    l_transition = null;
                }
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie, getWorkflow().getInstanceId());
        }

        return l_transition;
    }

    /**
     * Sets transition which is going to be taken from the node.
     * @param p_name transition which is going to be taken from the node.
     * @throws JetEngineException when any error occurs.
     */
    public void changeTransitionToTake(String p_name) throws JetEngineException {
        // Writes require the workflow lock and fresh data. The same holds for every other method
        // that changes the pointer.
        ensureLockedAndRefreshed();

        JDBCConnection      l_dbcon = null;

        try {
            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            l_execPointerSql.updateTransition(getId(), p_name, l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }
    }

    /**
     * Sets to NULL transition to take in DB.
     * @throws JetEngineException when any error occurs.
     */
    public void resetTransitionToTake() throws JetEngineException {
        ensureLockedAndRefreshed();

        JDBCConnection      l_dbcon = null;

        try {
            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            l_execPointerSql.updateTransition(getId(), null, l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }
    }

    /**
     * Changes node name of the pointer.
     * @param p_newNode New node name.
     * @throws JetEngineException In case of any error.
     */
    public void changeNodeName(String p_newNode) throws JetEngineException {
        ensureLockedAndRefreshed();

        JDBCConnection      l_dbcon = null;
        try {
            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            l_execPointerSql.updateNodeName(getId(), p_newNode, l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }

        // The cached name changes only after the DB update succeeded.
        m_nodeName = p_newNode;
        m_cachedFlag.put(CachedMember.M_NODENAME, true);
    }

    /**
     * Gets ID of pointer.
     * @return ID of pointer.
     * @throws JetEngineException Whenever the ID is null (for example the pointer was deleted).
     */
    public String getId() throws JetEngineException {
        if (m_id == null) {
            throw new JetEngineException("Execution pointer Id couldn't be null.");
        }

        return m_id;
    }

    /**
     * Gets node name which this execution pointer refers to.
     * @return Name of the node.
     * @throws JetEngineException Whenever the name isn't set properly, or any other error occurs.
     */
    public String getNodeName() throws JetEngineException {
        if (m_cachedFlag.get(CachedMember.M_NODENAME) == false) {
            throw new JetEngineException("Node name is not set in Execution pointer with id " + getId(), getWorkflow().getInstanceId());
        }

        return m_nodeName;
    }

    /**
     * Returns number of children that this pointer has.
     * @return number of children, or 0 when the DB returns no row.
     * @throws JetEngineException when any error occurs.
     */
    public int getNumberOfChildren() throws JetEngineException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;

        // -1 is only a starting value. Either a row's count or 0 is returned.
        int l_numberOfChildren = -1;

        try {
            try {
                l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());
                l_rset = l_ExecutionPointerSql.getNumberOfChildren(getId(), l_dbcon);

                // With no row, 0 is returned from inside the try. The finally block still closes
                // the result set.
                if (l_rset.next()) {
                    l_numberOfChildren = l_rset.getInt("NUMBER_OF_CHILDREN");
                } else {
                    return 0;
                }
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie, getWorkflow().getInstanceId());
        }

        return l_numberOfChildren;
    }

    /**
     * Sets new execution pointer state. When the new state is BEFORE_NODE, also sets transition to take to NULL.
     * @param p_newState New state for the pointer.
     * @throws JetEngineException when any error occurs.
     */
    public void changeState(State p_newState) throws JetEngineException {
        ensureLockedAndRefreshed();

        // Entering BEFORE_NODE starts the node again, so any transition chosen on an earlier pass
        // is cleared first. Without this, the old transition would be taken again.
        if (p_newState == State.BEFORE_NODE) {
            resetTransitionToTake();
        }

        JDBCConnection      l_dbcon = null;
        try {
            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            // The DB write comes before the in-memory update. If it fails, the cached state still
            // matches the DB.
            l_execPointerSql.updateStatus(getId(), p_newState.getDbCode(), l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }

        m_state = p_newState;
        m_cachedFlag.put(CachedMember.M_STATE, true);
    }

    /**
     * Gets status of pointer.
     * @return Status of pointer.
     * @throws JetEngineException whenever the status wasn't properly set.
     */
    public State getState() throws JetEngineException {
        if (m_cachedFlag.get(CachedMember.M_STATE) == false) {
            throw new JetEngineException("Node state is not set in Execution pointer with id " + getId(), getWorkflow().getInstanceId());
        }

        return m_state;
    }

    /**
     * Gets parent pointer of current pointer. If this pointer doesn't have any parent pointer, then null is returned.
     * @return Parent pointer or null.
     * @throws JetEngineException On any error.
     */
    public ExecutionPointer getParent() throws JetEngineException {
        // The parent ID must have been cached, through the constructor or a refresh, before the
        // parent can be resolved. A null parent ID after that means this is the root pointer.
        if (m_cachedFlag.get(CachedMember.M_PARENTPOINTERID) == false) {
            throw new JetEngineException("Parent Id  is not set in Execution pointer with id " + getId(), getWorkflow().getInstanceId());
        }

        if (m_parentPointerId == null) {
            return null;
        }

        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        String              l_parentId = null;
        int                 l_status = 0;
        String              l_nodeName = null;

        // A pointer already held in memory for this context is returned, so one pointer ID does
        // not end up with two objects holding different cached state.
        ExecutionPointer l_memPointer = (ExecutionPointer)ContextHolderManager.getInstance().findInstance(m_parentPointerId, ExecutionPointer.class, getContext());

        if (l_memPointer != null) {
            return l_memPointer;
        }

        try {
            try {
                l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                l_rset = l_ExecutionPointerSql.getExecutionPointerById(m_parentPointerId, l_dbcon);

                if (l_rset.next() == false) {
                    throw new JetEngineException("Execution pointer with Id " + getId() + " was not found.", getWorkflow().getInstanceId());
                }

                l_parentId = l_rset.getString("PARENT_ID");

                // As elsewhere, an empty PARENT_ID counts as no parent.
                if (l_parentId == null || l_parentId.length() == 0) {
                    l_parentId = null;
                }

                l_status = l_rset.getInt("STATUS");
                l_nodeName = l_rset.getString("NODE_NAME");
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie, getWorkflow().getInstanceId());
        }

        // Building the parent needs the parent's own parent ID, status and node name from its row.
        // State.valueOf() throws if the status code is unknown.
        return new ExecutionPointer(m_parentPointerId, l_parentId, getWorkflow(), State.valueOf(l_status), l_nodeName);
    }

    /**
     * Creates a new child pointer at the specified node in the BEFORE_NODE state and stores it in the DB.
     * @param p_nodeName Node in which the child should be created.
     * @throws JetEngineException When any error occurs.
     * @return the created pointer, or the one already held in memory for its ID.
     */
    public ExecutionPointer createChild(String p_nodeName) throws JetEngineException {
        ensureLockedAndRefreshed();

        JDBCConnection      l_dbcon = null;

        // The new ID is generated from this workflow's instance ID before the insert. The child
        // always belongs to the same workflow and starts in BEFORE_NODE with this pointer as its
        // parent.
        String l_id = IdGenerator.getUniqueId(IdGenerator.IdType.EXEC_POINTER_ID, getWorkflow().getInstanceId());
        String l_processId = getWorkflow().getInstanceId();
        int l_status = State.BEFORE_NODE.getDbCode();
        String l_parentId = getId();
        try {

            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            l_execPointerSql.createExecutionPointer(l_id, l_processId, p_nodeName, l_status, l_parentId, getWorkflow().getDefinitionId(), l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }

        // The registry is checked after the insert, so an object already registered under the new
        // ID is reused rather than duplicated.
        ExecutionPointer l_pointer = (ExecutionPointer)ContextHolderManager.getInstance().findInstance(l_id, ExecutionPointer.class, getContext());

        if (l_pointer == null) {
            l_pointer = new ExecutionPointer(l_id, l_parentId, getWorkflow(), State.valueOf(l_status), p_nodeName);
        }

        return l_pointer;
    }

    /**
     * Deletes this pointer from the DB. After this operation, the pointer doesn't exist in DB and is invalid.
     * @throws JetEngineException When any error occurs, or when the pointer is invalid.
     */
    public void delete() throws JetEngineException {
        ensureLockedAndRefreshed();

        JDBCConnection      l_dbcon = null;

        try {
            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            l_execPointerSql.deleteExecutionPointer(getId(), l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }

        // Once m_id is null, getId() throws, and the cleared flags make getNodeName(), getState()
        // and getParent() throw as well. Any later use of a deleted pointer therefore fails
        // instead of acting on a removed row.
        m_id = null;
        m_nodeName = null;
        m_parentPointerId = null;
        m_state = null;
        m_worfklow = null;

        invalidateCache();
    }

    /**
     * Tells if the pointer is valid or not. An invalid pointer comes from calling the delete() method. Once this is done, the object is
     * invalidated.
     * @return true when the pointer is valid.
     */
    public boolean isValid() throws JetEngineException {
        return m_id != null;
    }

    /**
     * Returns true if the pointer is in a state in which execution can be performed on it.
     * @param p_checkCustomExecution when false, the pointer is ready unless it is WAITING, WAITING_FOR_CHILDREN,
     *          EXECUTE_PREPARE or EXECUTE_AFTERFINISHED; when true, it is ready only in EXECUTE_PREPARE or
     *          EXECUTE_AFTERFINISHED.
     * @return true when the pointer is valid and ready for execution in the given mode.
     */
    public boolean isReadyForExecution(boolean p_checkCustomExecution) throws JetEngineException {
        // getState() throws if the state is not cached, so this check can only be made on a
        // pointer whose state is known.
        State l_state = getState();

        // In normal mode, pointers waiting on something and pointers in the custom phases are
        // skipped. In custom mode, only EXECUTE_PREPARE and EXECUTE_AFTERFINISHED count. Every
        // state is therefore ready in at most one of the two modes.
        if (p_checkCustomExecution == false) {
            return isValid() && l_state != ExecutionPointer.State.WAITING && l_state != ExecutionPointer.State.WAITING_FOR_CHILDREN
                    && l_state != ExecutionPointer.State.EXECUTE_PREPARE && l_state != ExecutionPointer.State.EXECUTE_AFTERFINISHED;
        } else {
            return isValid() && (l_state == ExecutionPointer.State.EXECUTE_PREPARE || l_state == ExecutionPointer.State.EXECUTE_AFTERFINISHED);
        }
    }

    /**
     * Creates the first-in-the-tree pointer pointing to the start node.
     * @param p_workflow Workflow for which should be created
     *  the pointer.
     * @throws JetEngineException When any error occurs.
     */
    public static ExecutionPointer createStartingPointer(Workflow p_workflow) throws JetEngineException {
        JDBCConnection      l_dbcon = null;

        String l_id = IdGenerator.getUniqueId(IdGenerator.IdType.EXEC_POINTER_ID, p_workflow.getInstanceId());
        String l_processId = p_workflow.getInstanceId();
        int l_status = State.BEFORE_NODE.getDbCode();
        String l_nodeName = null;

        try {
            // The start node is resolved inside the try, so an error from the process definition
            // is wrapped like a DB error.
            l_nodeName = p_workflow.getProcessDefinition().getStartNode().getName();

            l_dbcon = ((ContextImpl)p_workflow.getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            // the starting pointer has no parent
            l_execPointerSql.createExecutionPointer(l_id, l_processId, l_nodeName, l_status, null, p_workflow.getDefinitionId(), l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, p_workflow.getInstanceId());
        }

        // The registry is not checked here, because the ID has just been generated.
        ExecutionPointer l_pointer = new ExecutionPointer(l_id, null, p_workflow, State.valueOf(l_status), l_nodeName);

        return l_pointer;
    }

    /**
     * Gets user on whose behalf is this pointer executed, loading it from the DB when not cached.
     * @return User on whose behalf is this pointer executed, or null when no execution user is set.
     * @throws JetEngineException when the stored user can't be found, or any other error occurs.
     */
    public UserBase getExecutionUser() throws JetEngineException {
        // The user is loaded lazily: one DB read for the internal ID, then a principal lookup.
        // After that the result stays cached until the cache is invalidated.
        if (m_cachedFlag.get(CachedMember.M_EXECUSER) == false) {
            setExecutionUserFromInternalId(getExecutionUserInternal());
        }

        return m_execUser;
    }

    /**
     * Returns true if an execution user is stored for this pointer but that user can no longer be found.
     * @return true if this pointer has invalid execution user.
     * @throws JetEngineException when any error occurs.
     */
    public boolean hasInvalidExecutionUser() throws JetEngineException {
        // This check does not throw for a deleted user. It only reports one, which lets callers
        // find such pointers before getExecutionUser() would fail on them.
        int l_execUserIntId = getExecutionUserInternal();
        if (l_execUserIntId != 0) {
            try {
                // The internal ID is mapped to a principal ID within the "BRIDELIN_POOL" pool, the
                // same pool setExecutionUser() uses to store it.
                String l_principalId = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_execUserIntId, getContext()).getPrincipalID();
                UserBase l_user = InternalUsersUtil.findUserCached(l_principalId);

                return (l_user == null);
            } catch (BridelinException e) {
                throw new JetEngineException(e, this.getWorkflow().getInstanceId());
            }
        }

        return false;
    }

    /**
     * Sets execution user (user who executed this pointer).
     * @param p_user Execution user.
     * @throws JetEngineException when any error occurs.
     */
    public void setExecutionUser(UserBase p_user) throws JetEngineException {
        ensureLockedAndRefreshed();

        JDBCConnection      l_dbcon = null;

        try {
            // The user is stored by its internal principal ID, not by the object, and it is read
            // back through setExecutionUserFromInternalId(). The cached user is therefore exactly
            // what a later load would produce.
            int l_execUserIntId = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_user, getContext());

            l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());
            l_execPointerSql.setExecutionUser(getId(), l_execUserIntId, l_dbcon);

            // The cache is updated only after the DB write succeeded.
            setExecutionUserFromInternalId(l_execUserIntId);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
        }
    }

    /**
     * Discards all execution pointers of a workflow instance.
     * @param p_workflowId ID of the workflow instance.
     * @param p_context Context for loading the pointers.
     * @throws JetEngineException When any error occurs.
     */
    public static void discardAllPointersOfWorkflow(String p_workflowId, Context p_context) throws JetEngineException {
        JDBCConnection      l_dbcon = null;

        try {
            l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
            ExecutionPointerSql l_execPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

            l_execPointerSql.discardAllPointersOfWorkflow(p_workflowId, l_dbcon);
        } catch (BridelinException l_ex) {
            throw new JetEngineException(l_ex, p_workflowId);
        }
    }

    /**
     * Loads the pointer with the specified ID if exists in the DB.
     * @param p_pointerId ID of the pointer.
     * @param p_workflow Workflow of the pointer if already known; when null, the workflow is loaded by its ID.
     * @param p_context Context for loading the pointer.
     * @return The pointer if exists or null otherwise.
     * @throws JetEngineException When any error occurs.
     */
    public static ExecutionPointer loadPointerById(String p_pointerId, Workflow p_workflow, Context p_context) throws JetEngineException {
        // An object already in memory for this context wins over the DB row. Its cached state is
        // returned unchanged.
        ContextHolder l_holder = ContextHolderManager.getInstance().findInstance(p_pointerId, ExecutionPointer.class, p_context);

        if (l_holder != null) {
            return (ExecutionPointer)l_holder;
        }


        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        String              l_parentId = null;
        int                 l_status = 0;
        String              l_nodeName = null;
        Workflow            l_workflow = null;
        String              l_processId = null;

        try {
            try {
                l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                l_rset = l_ExecutionPointerSql.getExecutionPointerById(p_pointerId, l_dbcon);

                // A missing row gives null, not an exception, so callers can test whether the
                // pointer still exists.
                if (l_rset.next() == false) {
                    return null;
                }

                l_parentId = l_rset.getString("PARENT_ID");

                if (l_parentId == null || l_parentId.length() == 0) {
                    l_parentId = null;
                }

                l_status = l_rset.getInt("STATUS");
                l_nodeName = l_rset.getString("NODE_NAME");

                l_processId = l_rset.getString("PROCESS_ID");

            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex);
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie);
        }

        // A workflow passed in is used as it is. Otherwise it is loaded from the row's PROCESS_ID,
        // and a workflow that cannot be loaded makes the whole result null.
        if (p_workflow != null) {
            l_workflow = p_workflow;
        } else {
            l_workflow = Workflow.loadWorkflowById(l_processId, false, p_context);
        }

        if (l_workflow == null) {
            return null;
        }

        return new ExecutionPointer(p_pointerId, l_parentId, l_workflow, State.valueOf(l_status), l_nodeName);
    }

    /**
     * Loads a list of pointers for a list definititon ids.
     * @param p_definitionIds List of workflow definition ids for which to load the pointers.
     * @param p_context Context for loading the pointer.
     * @return The list of loaded pointers.
     * @throws JetEngineException When any error occurs.
     */
    public static List<ExecutionPointer> loadPointersForExecutionByDefinitionId(List<String> p_definitionIds, Context p_context) throws JetEngineException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        List<ExecutionPointer> l_execPointers = new ArrayList<ExecutionPointer>();
        List<String> l_ids = new ArrayList<String>();

        try {
            try {
                l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                l_rset = l_ExecutionPointerSql.loadPointersByDefininitionIds(p_definitionIds, l_dbcon);

                // Only the IDs are collected while the result set is open. Each pointer is loaded
                // after it is closed, because loadPointerById() runs its own queries.
                while ( l_rset.next() )
                {
                    String l_id = l_rset.getString("IDX");

                    if ( l_id != null ) {
                        l_ids.add(l_id);
                    }
                }

            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex);
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie);
        }

        // load each pointer separately, skipping those that no longer exist
        for (String l_id : l_ids)
        {
            // Passing null for the workflow makes each pointer load its own workflow, since the
            // IDs may belong to different workflow instances.
            ExecutionPointer l_ptr = ExecutionPointer.loadPointerById(l_id, null, p_context);

            if (l_ptr != null) {
                l_execPointers.add(l_ptr);
            }
        }

        return l_execPointers;
    }

    /**
     * Tries to load the execution pointer that matches the given task name. Null is returned if one wasn't found.
     * @param p_workflow Workflow for which should be loaded the pointer.
     * @param p_taskNodeName Node name of the task node for witch will be loaded the pointer.
     * @return The pointer or null if no associated pointer found.
     * @throws JetEngineException When more than one pointer has the node name, or any other error occurs.
     */
    public static ExecutionPointer loadPointerByTaskNode(Workflow p_workflow, String p_taskNodeName) throws JetEngineException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        String l_id = null;
        String l_parentId = null;
        int    l_status = 0;
        String l_nodeName = null;

        try {
            try {
                l_dbcon = ((ContextImpl)p_workflow.getContext()).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                // A node name is expected to be unique within one workflow instance. A second
                // matching row is treated as an error, not ignored.
                l_rset = l_ExecutionPointerSql.getExecutionPointerByNodeName(p_taskNodeName, p_workflow.getInstanceId(), l_dbcon);

                if (l_rset.next() == false) {
                    // no pointer found; no exception is thrown here
                    return null;
                }

                l_id = l_rset.getString("ID");
                l_parentId = l_rset.getString("PARENT_ID");

                if (l_parentId == null || l_parentId.length() == 0) {
                    l_parentId = null;
                }

                l_status = l_rset.getInt("STATUS");
                l_nodeName = l_rset.getString("NODE_NAME");

                if (l_rset.next()) {
                    throw new JetEngineException("One workflow(Id = " + p_workflow.getInstanceId()
                        + ") should not have two execution pointers "
                        + "with same node name (" + p_taskNodeName + ").", p_workflow.getInstanceId());
                }
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex, p_workflow.getInstanceId());
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie, p_workflow.getInstanceId());
        }

        // The registry is checked only after the query, because the pointer ID is not known until
        // then.
        ContextHolder l_holder = ContextHolderManager.getInstance().findInstance(l_id, ExecutionPointer.class, p_workflow.getContext());
        if (l_holder != null) {
            return (ExecutionPointer) l_holder;
        }

        return new ExecutionPointer(l_id, l_parentId, p_workflow, State.valueOf(l_status), l_nodeName);
    }

    /**
     * Loads the IDs of the oldest execution pointers for the system job to execute them.
     * @param p_maxNumber Maximal number of pointers to be loaded. Fewer may be returned.
     * @param p_uglyIds List of IDs of pointers from which we don't want to see any in the result.
     * @param p_context Context for loading the pointers.
     * @return A list of entries in the form "pointerId#workflowId".
     * @throws JetEngineException When any error occurs.
     */
    public static List<String> loadOldestPointersForExecution(int p_maxNumber, List<String> p_uglyIds, Context p_context) throws JetEngineException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        ArrayList<String> l_ids = new ArrayList<String>();

        try {
            try {
                l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                // The exclusion list is passed to the query and the rows are checked against it
                // again below, so an excluded ID never reaches the result. p_uglyIds must not be
                // null.
                l_rset = l_ExecutionPointerSql.loadOldestPointers(p_uglyIds, p_maxNumber, l_dbcon);
                String l_id = null;

                while (l_rset.next()) {
                    l_id = l_rset.getString("IDX");
                    String l_flowId = l_rset.getString("PROCESS_ID");

                    if (p_uglyIds.contains(l_id) == false) {
                        // Each entry joins the pointer ID and workflow ID with '#'; for example,
                        // pointer "p1" of workflow "w7" gives "p1#w7".
                        l_ids.add(l_id + "#" + l_flowId);
                    }
                }

            } catch (JetEngineException l_ex) {
                throw l_ex;
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex);
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie);
        }

        return l_ids;
    }

    /**
     * Refreshes the workflow of this pointer and then reloads the pointer data from the DB.
     * @param p_withLock whether the workflow is refreshed under a lock.
     * @throws JetEngineException when any error occurs.
     */
    @Override
    protected void refreshInstance(boolean p_withLock) throws JetEngineException
    {
        // a deleted pointer has no workflow and can't be refreshed
        if (m_worfklow == null) {
            // After delete() the workflow reference is null, so there is nothing to refresh
            // against. The pointer is reported as out of sync.
            throw new InstanceOutOfSyncException(m_id, getContext());
        }

        // The workflow is refreshed first, so the pointer data reloaded below is read against
        // current workflow data. With p_withLock the workflow is locked too.
        if (p_withLock) {
            m_worfklow.ensureLockedAndRefreshed();
        } else {
            m_worfklow.refreshData();
        }
        // All flags are cleared before the query. If it fails partway, no member is still marked
        // as cached with stale data.
        invalidateCache();

        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        String  l_parentId = null;
        int     l_status = 0;
        String  l_nodeName = null;
        String  l_processId = null;
        int     l_execUserIntId = -1;
        String  l_principalId = null;
        UserBase l_user = null;

        try {
            // getting all member values in one single query
            try {
                l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());
                l_rset = l_ExecutionPointerSql.getExecutionPointerById(getId(), l_dbcon);

                // A missing row means the pointer was removed from the DB by someone else since
                // this object was loaded.
                if (l_rset.next() == false) {
                    throw new InstanceOutOfSyncException(m_id, getContext());
                }

                l_parentId = l_rset.getString("PARENT_ID");
                if (l_parentId == null || l_parentId.length() == 0) {
                    l_parentId = null;
                }

                l_status = l_rset.getInt("STATUS");
                l_nodeName = l_rset.getString("NODE_NAME");
                l_processId = l_rset.getString("PROCESS_ID");

                l_execUserIntId = l_rset.getInt("EXEC_USER");

                // close the result set before further lookups
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }

                // A pointer row must stay with the workflow this object was built for. If the
                // stored process ID has changed, the refresh fails rather than mixing data from
                // two workflows.
                if (l_processId.equals(m_worfklow.getInstanceId()) == false) {
                    throw new JetEngineException("Execution pointer " + getId() + " has now different workflow ID.");
                }

                // handling exec user
                if (l_execUserIntId != 0) {
                    l_principalId = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_execUserIntId, getContext()).getPrincipalID();
                    l_user = InternalUsersUtil.findUserCached(l_principalId);
                    if (l_user == null) {
                        throw new JetEngineException("Execution user not found, probably has been deleted", m_worfklow.getInstanceId());
                    }
                } else {
                    l_user = null;
                }

            } catch (JetEngineException l_ex) {
                throw l_ex;
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex);
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie, m_worfklow.getInstanceId());
        }

        // the query was successful, set all members and mark them as cached
        m_nodeName = l_nodeName;
        m_cachedFlag.put(CachedMember.M_NODENAME, true);
        m_cachedFlag.put(CachedMember.M_WORFKLOW, true);
        m_parentPointerId = l_parentId;
        m_cachedFlag.put(CachedMember.M_PARENTPOINTERID, true);
        m_state = State.valueOf(l_status);
        m_cachedFlag.put(CachedMember.M_STATE, true);
        m_execUser = l_user;
        m_cachedFlag.put(CachedMember.M_EXECUSER, true);
    }

    /**
     * A helper method to automate handling of possible NULL value for the execution user.
     * @param p_execUserInternalId This is the value queried from the DB for this pointer
     * @throws JetEngineException when any error occurs.
     */
    private void setExecutionUserFromInternalId(int p_execUserInternalId) throws JetEngineException
    {
        int l_execUserIntId = p_execUserInternalId;
        UserBase l_user = null;

        // Only a positive internal ID is looked up. Zero or below is taken as no user and caches
        // null. A stored ID whose user has been deleted throws instead of returning null.
        if (l_execUserIntId > 0) {
            try {
                String l_principalId = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_execUserIntId, getContext()).getPrincipalID();
                l_user = InternalUsersUtil.findUserCached(l_principalId);
            } catch (BridelinException e) {
                throw new JetEngineException(e, getWorkflow().getInstanceId());
            }
            if (l_user == null) {
                throw new JetEngineException("Execution user for execution pointer ID " + getId() + " was not found. This may happen in case "
                    + "when the template owner (=the workflow execution user) gets deleted "
                    + "during the workflow execution from the system. ", getWorkflow().getInstanceId());
            }
        } else {
            l_user = null;
        }

        // The null result is cached too, so a pointer without a user does not query the DB again
        // on every call.
        m_execUser = l_user;
        m_cachedFlag.put(CachedMember.M_EXECUSER, true);
    }

    /**
     * Tells the execution user ID for current execution pointer.
     * @return internal ID of the current execution user.
     * @throws JetEngineException when any error occurs.
     */
    private int getExecutionUserInternal() throws JetEngineException {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection      l_dbcon = null;
        // -1 is never returned. Either the row's value is returned, or the method throws.
        int                 l_execUserIntId = -1;

        try {
            try {
                l_dbcon = ((ContextImpl)getContext()).getBaseDBConnection();
                ExecutionPointerSql l_ExecutionPointerSql = (ExecutionPointerSql)l_dbcon.sqlClassLookup(ExecutionPointer.class.getName());

                l_rset = l_ExecutionPointerSql.getExecutionUser(getId(), l_dbcon);

                // A missing row is an error here. A row with no user is not an error and comes
                // back as the value the DB gives for EXEC_USER.
                if (l_rset.next() == false) {
                    throw new JetEngineException("Execution pointer with Id " + getId() + "wasn't found.", getWorkflow().getInstanceId());
                }

                l_execUserIntId = l_rset.getInt("EXEC_USER");
                return l_execUserIntId;
            } catch (BridelinException l_ex) {
                throw new JetEngineException(l_ex, getWorkflow().getInstanceId());
            } finally {
                if (l_rset != null) {
                    l_rset.close();
                }
            }
        } catch (InternalException l_ie) {
            throw new JetEngineException(l_ie, getWorkflow().getInstanceId());
        }
    }

    /** Invalidates cache. **/
    private void invalidateCache() {
        // Every CachedMember gets an explicit false, which the unboxing reads in the getters
        // depend on. A new enum value is covered here automatically.
        for (CachedMember l_cacheMember : CachedMember.values()) {
            m_cachedFlag.put(l_cacheMember, false);
        }
    }

    /** ID of the pointer. */
    private String        m_id = null;
    /** Name of the node to which this pointer refers. */
    private String        m_nodeName = null;
    /** Workflow. */
    private Workflow      m_worfklow = null;
    /** ID of the parent pointer. */
    private String        m_parentPointerId = null;

    /** Status of the pointer. */
    private State         m_state = null;
    /** Execution user for the execution pointer (user executing the pointer). */
    private UserBase      m_execUser = null;

    /** Enum for cache control */
    private static enum CachedMember {
        M_NODENAME,
        M_WORFKLOW,
        M_PARENTPOINTERID,
        M_STATE,
        M_EXECUSER,
        /**
         * M_STATUS_CHANGED is listed here, so invalidateCache() sets it false like every other
         * member.
         */
        M_STATUS_CHANGED,
    }

    /** Hash map with flag telling which of the execution pointer members are already loaded from
     * the DB. */
    private HashMap<CachedMember, Boolean> m_cachedFlag = new HashMap<CachedMember, Boolean>();

    static {
        // Registers this class's version string in ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/ExecutionPointer.java#11 $");
    }
}
