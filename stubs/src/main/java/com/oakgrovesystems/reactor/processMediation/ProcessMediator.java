/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.PolicyAction;
import com.oakgrovesystems.reactor.ReactorEvent;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.ReactorResponse;
import com.oakgrovesystems.reactor.LabelPath;
import com.oakgrovesystems.reactor.client.NavigatorProxy;
import com.oakgrovesystems.reactor.requests.AddStatus;
import com.oakgrovesystems.reactor.requests.CloneInstance;
import com.oakgrovesystems.reactor.requests.CloneInstanceResponse;
import com.oakgrovesystems.reactor.requests.Create;
import com.oakgrovesystems.reactor.requests.CreateResponse;
import com.oakgrovesystems.reactor.requests.Delete;
import com.oakgrovesystems.reactor.requests.Get;
import com.oakgrovesystems.reactor.requests.GetResponse;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.oakgrovesystems.reactor.requests.QueryProcessTree;
import com.oakgrovesystems.reactor.requests.QueryResponse;
import com.oakgrovesystems.reactor.requests.ReactorRequest;
import com.oakgrovesystems.reactor.requests.RemoveStatus;
import com.oakgrovesystems.reactor.requests.SetObjects;
import com.oakgrovesystems.reactor.requests.SetObjectsResponse;
import com.oakgrovesystems.reactor.requests.Start;
import com.oakgrovesystems.reactor.requests.Stop;
import com.oakgrovesystems.reactor.requests.WorklistQuery;
import com.oakgrovesystems.reactor.requests.WorklistQueryResponse;
import com.oakgrovesystems.util.ObjectDereferencingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reactor: keeps every reactor object in memory and hands out copies, carries out requests,
 * applies start and change rules of process instances until they settle, raises events, runs the
 * policies of the process an event concerns, and fires the timers of running processes.
 * Requests reach it through the front desk; policies run in the requesting thread once the
 * request is done, and in the timer thread for expired timers.
 */
public final class ProcessMediator
{
    static final int UNSTARTED = 1;
    static final int RUNNING = 2;
    static final int FINISHED = 3;
    private static final int BAD_REQUEST = 400;
    private static final int NOT_FOUND = 420;
    private static final int ERROR = 500;
    private static final int MAX_RULE_ROUNDS = 1000;
    private static final String SOURCE = "ProcessMediation";
    private static final Logger LOG = Logger.getLogger(ProcessMediator.class.getName());

    private static final Object LOCK = new Object();
    private static final Map<String, ProcessMediationObject> STORE = new LinkedHashMap<>();
    /** One-shot timers that have fired, as "processId#index"; forgotten when the process starts again. */
    private static final Set<String> FIRED = new HashSet<>();

    private static final Object TIMER_LOCK = new Object();
    private static final PriorityQueue<Due> DUE = new PriorityQueue<>();
    private static Thread s_timerThread;
    private static boolean s_paused;

    private ProcessMediator()
    {
    }

    /** A request the reactor turns down. */
    private static final class Refusal extends Exception
    {
        private final int m_code;

        Refusal(int p_code, String p_message)
        {
            super(p_message);
            m_code = p_code;
        }
    }

    /** A timer coming due. */
    private static final class Due implements Comparable<Due>
    {
        private final long m_at;
        private final String m_process;
        private final int m_index;

        Due(long p_at, String p_process, int p_index)
        {
            m_at = p_at;
            m_process = p_process;
            m_index = p_index;
        }

        public int compareTo(Due p_other)
        {
            return Long.compare(m_at, p_other.m_at);
        }
    }

    // ------------------------------------------------------------------ entry points

    /**
     * Carries out a request. A refused request gets a failed response of the request's own
     * response type and changes nothing after the point of refusal.
     */
    public static ReactorResponse handle(ReactorRequest p_request)
    {
        List<ReactorEvent> l_events = new ArrayList<>();
        ReactorResponse l_response;
        synchronized (LOCK)
        {
            try
            {
                l_response = perform(p_request, l_events);
                applyRules(l_events);
            }
            catch (Refusal | RuntimeException l_e)
            {
                l_response = emptyResponse(p_request);
                l_response.setFailure(l_e instanceof Refusal ? ((Refusal)l_e).m_code : ERROR,
                    l_e instanceof Refusal ? l_e.getMessage() : String.valueOf(l_e), p_request.getRequestType());
                return l_response;
            }
        }
        runPolicies(l_events);
        return l_response;
    }

    /**
     * @return a copy of the object, which must be of type p_class
     */
    public static Object dereference(ReactorObjectId p_id, Class p_class) throws ObjectDereferencingException
    {
        synchronized (LOCK)
        {
            ProcessMediationObject l_obj = STORE.get(p_id.getId());
            if (l_obj == null)
                throw new ObjectDereferencingException("No reactor object " + p_id);
            if (p_class != null && !p_class.isInstance(l_obj))
                throw new ObjectDereferencingException(l_obj + " is not a " + p_class.getName());
            return out(l_obj);
        }
    }

    /**
     * Starts the timer thread, unless it runs, and arms the timers of all running processes.
     */
    public static void startTimers()
    {
        synchronized (LOCK)
        {
            synchronized (TIMER_LOCK)
            {
                if (s_timerThread != null)
                    return;
                DUE.clear();
                s_paused = false;
                s_timerThread = new Thread(ProcessMediator::timerLoop, "ProcessMediation timers");
                s_timerThread.setDaemon(true);
                s_timerThread.start();
            }
            for (ProcessMediationObject l_obj : STORE.values())
                if (l_obj instanceof Process && !((Process)l_obj).isDefinition() && ((Process)l_obj).m_state == RUNNING)
                    arm((Process)l_obj);
        }
    }

    /**
     * Timer service requests: "timer_dispose" stops the timer thread, "timer_pause" holds back
     * firing and "timer_resume" fires what came due meanwhile.
     *
     * @return false for an unknown request
     */
    public static boolean timerService(String p_request)
    {
        synchronized (TIMER_LOCK)
        {
            if ("timer_dispose".equals(p_request))
            {
                s_timerThread = null;
                DUE.clear();
                s_paused = false;
            }
            else if ("timer_pause".equals(p_request))
                s_paused = true;
            else if ("timer_resume".equals(p_request))
                s_paused = false;
            else
                return false;
            TIMER_LOCK.notifyAll();
            return true;
        }
    }

    // ------------------------------------------------------------------ requests

    private static ReactorResponse perform(ReactorRequest p_req, List<ReactorEvent> p_events) throws Refusal
    {
        if (p_req instanceof Get)
            return new GetResponse(out(find(((Get)p_req).getId(), ProcessMediationObject.class)));
        if (p_req instanceof Create)
            return new CreateResponse(outAll(insert(((Create)p_req).getObjects())));
        if (p_req instanceof SetObjects)
            return new SetObjectsResponse(outAll(update(((SetObjects)p_req).getObjectsToUpdate(), p_events)));
        if (p_req instanceof Delete)
        {
            ProcessMediationObject l_obj = find(((Delete)p_req).getId(), ProcessMediationObject.class);
            Class l_type = ((Delete)p_req).getType();
            if (l_type != null && ProcessMediationObject.class.isAssignableFrom(l_type) && !l_type.isInstance(l_obj))
                throw new Refusal(BAD_REQUEST, l_obj + " is not a " + l_type.getName());
            delete(l_obj);
        }
        else if (p_req instanceof Start)
        {
            Process l_process = find(((Start)p_req).getProcessId(), Process.class);
            if (l_process.isDefinition())
                throw new Refusal(BAD_REQUEST, "A process definition cannot be started: " + l_process);
            setState(l_process, RUNNING, p_events);
        }
        else if (p_req instanceof Stop)
            finish(find(((Stop)p_req).getProcessId(), Process.class), p_events);
        else if (p_req instanceof AddStatus)
        {
            Process l_process = find(((AddStatus)p_req).getProcessId(), Process.class);
            find(((AddStatus)p_req).getStatusId(), Status.class);
            changeStatus(l_process, ((AddStatus)p_req).getStatusId(), true, p_events);
        }
        else if (p_req instanceof RemoveStatus)
        {
            Process l_process = find(((RemoveStatus)p_req).getProcessId(), Process.class);
            if (!changeStatus(l_process, ((RemoveStatus)p_req).getStatusId(), false, p_events))
                throw new Refusal(BAD_REQUEST, ((RemoveStatus)p_req).getStatusId() + " is not a current status of " + l_process);
        }
        else if (p_req instanceof CloneInstance)
            return new CloneInstanceResponse(cloneInstance(find(((CloneInstance)p_req).getProcessId(), Process.class)));
        else if (p_req instanceof QueryProcessTree)
            return new QueryResponse(queryTree((QueryProcessTree)p_req));
        else if (p_req instanceof QueryGeneral)
            return new QueryResponse(query((QueryGeneral)p_req));
        else if (p_req instanceof WorklistQuery)
            return new WorklistQueryResponse(worklist((WorklistQuery)p_req));
        else
            throw new Refusal(BAD_REQUEST, "Unknown request " + p_req.getRequestType());
        return new ReactorResponse();
    }

    private static ReactorResponse emptyResponse(ReactorRequest p_req)
    {
        if (p_req instanceof Get)
            return new GetResponse(null);
        if (p_req instanceof Create)
            return new CreateResponse(Collections.emptySet());
        if (p_req instanceof SetObjects)
            return new SetObjectsResponse(Collections.emptySet());
        if (p_req instanceof CloneInstance)
            return new CloneInstanceResponse(null);
        if (p_req instanceof QueryGeneral)
            return new QueryResponse(Collections.emptyList());
        if (p_req instanceof WorklistQuery)
            return new WorklistQueryResponse(Collections.emptyList());
        return new ReactorResponse();
    }

    private static <T> T find(ReactorObjectId p_id, Class<T> p_class) throws Refusal
    {
        if (p_id == null)
            throw new Refusal(BAD_REQUEST, "No object id given");
        ProcessMediationObject l_obj = STORE.get(p_id.getId());
        if (l_obj == null)
            throw new Refusal(NOT_FOUND, "Not Found");
        if (!p_class.isInstance(l_obj))
            throw new Refusal(BAD_REQUEST, l_obj + " is not a " + p_class.getSimpleName());
        return p_class.cast(l_obj);
    }

    private static Process process(Object p_id)
    {
        ProcessMediationObject l_obj = p_id instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)p_id).getId()) : null;
        return l_obj instanceof Process ? (Process)l_obj : null;
    }

    /** Stores copies of new objects; ids already in use are replaced throughout the batch. */
    private static List<ProcessMediationObject> insert(Collection p_objects) throws Refusal
    {
        List<ProcessMediationObject> l_copies = new ArrayList<>();
        Map<String, String> l_ids = new HashMap<>();
        for (Object l_obj : p_objects)
        {
            if (!(l_obj instanceof ProcessMediationObject))
                throw new Refusal(BAD_REQUEST, "Not a reactor object: " + l_obj);
            ProcessMediationObject l_copy = ((ProcessMediationObject)l_obj).clone();
            if (STORE.containsKey(l_copy.getId()))
                l_ids.put(l_copy.getId(), ProcessMediationObject.newId());
            l_copies.add(l_copy);
        }
        for (ProcessMediationObject l_copy : l_copies)
        {
            if (!l_ids.isEmpty())
            {
                l_copy.remap(l_ids);
                l_copy.setId(ProcessMediationObject.map(l_copy.getId(), l_ids));
            }
            l_copy.m_rootProcess = null;
            STORE.put(l_copy.getId(), l_copy);
        }
        for (ProcessMediationObject l_copy : l_copies)
            link(l_copy);
        return l_copies;
    }

    /** Replaces stored objects by copies of the given ones; unknown objects are created. */
    private static List<ProcessMediationObject> update(Collection p_objects, List<ReactorEvent> p_events) throws Refusal
    {
        List<ProcessMediationObject> l_result = new ArrayList<>();
        for (Object l_obj : p_objects)
        {
            if (!(l_obj instanceof ProcessMediationObject))
                throw new Refusal(BAD_REQUEST, "Not a reactor object: " + l_obj);
            ProcessMediationObject l_new = ((ProcessMediationObject)l_obj).clone();
            ProcessMediationObject l_old = STORE.get(l_new.getId());
            if (l_old == null)
            {
                l_result.addAll(insert(Collections.singleton(l_new)));
                continue;
            }
            if (l_old.getClass() != l_new.getClass())
                throw new Refusal(BAD_REQUEST, l_new + " would replace " + l_old);
            l_new.m_rootProcess = null;
            STORE.put(l_new.getId(), l_new);
            if (l_new instanceof Process)
            {
                Process l_np = (Process)l_new, l_op = (Process)l_old;
                // state and start are the reactor's to change; an end date is only ever replaced
                l_np.m_state = l_op.m_state;
                l_np.m_startDate = l_op.m_startDate;
                if (l_np.getEndDateObj() == null)
                    l_np.setEndDateObj(l_op.getEndDateObj());
                if (!l_np.isDefinition())
                {
                    for (Object l_status : l_op.getCurrentStatuses())
                        if (!l_np.getCurrentStatuses().contains(l_status))
                            p_events.add(event("StatusRemoval", l_np, l_status));
                    for (Object l_status : l_np.getCurrentStatuses())
                        if (!l_op.getCurrentStatuses().contains(l_status))
                            p_events.add(event("StatusAddition", l_np, l_status));
                    if (!l_op.getACL().equals(l_np.getACL()))
                        p_events.add(event("ActorUpdated", l_np, null));
                    if (l_np.m_state == RUNNING && !sameTimers(l_op.getTimers(), l_np.getTimers()))
                    {
                        cancel(l_np.getId());
                        arm(l_np);
                    }
                }
            }
            else if (l_new instanceof Operand)
            {
                Process l_owner = process(l_new.owner());
                if (l_owner != null && !l_owner.isDefinition()
                    && (!Objects.equals(((Operand)l_old).getIndexValue(), ((Operand)l_new).getIndexValue())
                        || !Objects.equals(((Operand)l_old).getLargeValue(), ((Operand)l_new).getLargeValue())))
                    p_events.add(event("OperandUpdated", l_owner, null));
            }
            link(l_new);
            l_result.add(l_new);
        }
        return l_result;
    }

    private static boolean sameTimers(List p_a, List p_b)
    {
        if (p_a.size() != p_b.size())
            return false;
        for (int i = 0; i < p_a.size(); i++)
            if (!((TimerSpec)p_a.get(i)).sameAs((TimerSpec)p_b.get(i)))
                return false;
        return true;
    }

    /** Enters the object in its owning process's list. */
    private static void link(ProcessMediationObject p_obj)
    {
        Process l_owner = process(p_obj.owner());
        if (l_owner == null)
            return;
        Set l_list = p_obj instanceof Process ? l_owner.getSubprocesses() : p_obj instanceof Operand ? l_owner.getOperands()
            : p_obj instanceof Status ? l_owner.getStatuses() : l_owner.getPolicies();
        l_list.add(new ReactorObjectId(p_obj.getId()));
    }

    /** Removes the object, and for a process everything it holds, and unlinks it from its owner. */
    private static void delete(ProcessMediationObject p_obj)
    {
        ReactorObjectId l_id = new ReactorObjectId(p_obj.getId());
        Process l_owner = process(p_obj.owner());
        if (l_owner != null)
            for (Set l_list : lists(l_owner))
                l_list.remove(l_id);
        removeTree(p_obj);
    }

    private static void removeTree(ProcessMediationObject p_obj)
    {
        STORE.remove(p_obj.getId());
        if (p_obj instanceof Process)
        {
            cancel(p_obj.getId());
            FIRED.removeIf(l_key -> l_key.startsWith(p_obj.getId() + "#"));
            for (Set l_list : lists((Process)p_obj))
                if (l_list != ((Process)p_obj).getCurrentStatuses())
                    for (Object l_part : l_list)
                    {
                        ProcessMediationObject l_obj = l_part instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)l_part).getId()) : null;
                        if (l_obj != null)
                            removeTree(l_obj);
                    }
        }
    }

    private static List<Set> lists(Process p_process)
    {
        return List.of(p_process.getSubprocesses(), p_process.getOperands(), p_process.getStatuses(),
            p_process.getPolicies(), p_process.getCurrentStatuses());
    }

    /** Copies a definition tree as a new, unstarted instance and returns the new root's id. */
    private static String cloneInstance(Process p_definition) throws Refusal
    {
        if (!p_definition.isDefinition())
            throw new Refusal(BAD_REQUEST, p_definition + " is not a process definition");
        List<ProcessMediationObject> l_tree = new ArrayList<>();
        collect(p_definition, l_tree);
        Map<String, String> l_ids = new HashMap<>();
        for (ProcessMediationObject l_obj : l_tree)
            l_ids.put(l_obj.getId(), ProcessMediationObject.newId());
        for (ProcessMediationObject l_obj : l_tree)
        {
            ProcessMediationObject l_copy = l_obj.clone();
            l_copy.remap(l_ids);
            l_copy.setId(l_ids.get(l_obj.getId()));
            l_copy.m_rootProcess = null;
            if (l_copy instanceof Process)
            {
                Process l_process = (Process)l_copy;
                l_process.setIsDefinition(false);
                l_process.m_state = UNSTARTED;
                l_process.m_startDate = null;
                l_process.setEndDateObj(null);
                l_process.setProcessDefinition(new ReactorObjectId(l_obj.getId()));
                if (l_obj == p_definition)
                    l_process.setParent(null);
            }
            STORE.put(l_copy.getId(), l_copy);
        }
        return l_ids.get(p_definition.getId());
    }

    private static void collect(Process p_process, List<ProcessMediationObject> p_into)
    {
        p_into.add(p_process);
        for (Set l_list : lists(p_process))
            if (l_list != p_process.getCurrentStatuses())
                for (Object l_part : l_list)
                {
                    ProcessMediationObject l_obj = l_part instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)l_part).getId()) : null;
                    if (l_obj instanceof Process)
                        collect((Process)l_obj, p_into);
                    else if (l_obj != null)
                        p_into.add(l_obj);
                }
    }

    // ------------------------------------------------------------------ states, statuses, rules

    private static boolean setState(Process p_process, int p_state, List<ReactorEvent> p_events)
    {
        if (p_process.m_state == p_state)
            return false;
        p_process.m_state = p_state;
        cancel(p_process.getId());
        if (p_state == RUNNING)
        {
            p_process.m_startDate = new Date();
            FIRED.removeIf(l_key -> l_key.startsWith(p_process.getId() + "#"));
            arm(p_process);
            p_events.add(event("ProcessStarted", p_process, null));
        }
        else if (p_state >= FINISHED)
        {
            p_process.setEndDateObj(new Date());
            p_events.add(event("ProcessFinished", p_process, null));
        }
        return true;
    }

    /** Finishes the process after its running subprocesses. */
    private static void finish(Process p_process, List<ReactorEvent> p_events)
    {
        for (Object l_child : p_process.getSubprocesses())
        {
            Process l_sub = process(l_child);
            if (l_sub != null && l_sub.m_state == RUNNING)
                finish(l_sub, p_events);
        }
        setState(p_process, FINISHED, p_events);
    }

    private static boolean changeStatus(Process p_process, ReactorObjectId p_status, boolean p_add, List<ReactorEvent> p_events)
    {
        boolean l_changed = p_add ? p_process.getCurrentStatuses().add(p_status) : p_process.getCurrentStatuses().remove(p_status);
        if (l_changed && !p_process.isDefinition())
            p_events.add(event(p_add ? "StatusAddition" : "StatusRemoval", p_process, p_status));
        return l_changed;
    }

    /**
     * Starts unstarted instances whose preconditions all hold and makes the changes of change
     * rules that hold, until nothing changes any more.
     */
    private static void applyRules(List<ReactorEvent> p_events)
    {
        for (int l_round = 0; l_round < MAX_RULE_ROUNDS; l_round++)
        {
            boolean l_changed = false;
            for (ProcessMediationObject l_obj : new ArrayList<>(STORE.values()))
            {
                if (!(l_obj instanceof Process) || ((Process)l_obj).isDefinition() || !STORE.containsKey(l_obj.getId()))
                    continue;
                Process l_process = (Process)l_obj;
                if (l_process.m_state == UNSTARTED && !l_process.getPreconditions().isEmpty())
                {
                    boolean l_all = true;
                    for (Object l_pre : l_process.getPreconditions())
                        l_all &= holds(((ProcessPrecondition)l_pre).getCondition());
                    if (l_all)
                        l_changed |= setState(l_process, RUNNING, p_events);
                }
                for (Object l_rule : new ArrayList<>(l_process.getChangeConditions()))
                    if (holds(((ProcessChangeCondition)l_rule).getCondition()))
                        l_changed |= apply(l_process, ((ProcessChangeCondition)l_rule).getResultingChange(), p_events);
            }
            if (!l_changed)
                return;
        }
        LOG.warning("Start and change rules still change processes after " + MAX_RULE_ROUNDS + " rounds");
    }

    private static boolean holds(ProcessCondition p_condition)
    {
        if (p_condition instanceof ProcessConditionInversion)
            return !holds(((ProcessConditionInversion)p_condition).getProcessCondition());
        if (p_condition instanceof ProcessConditionConjunction)
        {
            for (Object l_part : ((ProcessConditionConjunction)p_condition).getConditions())
                if (!holds((ProcessCondition)l_part))
                    return false;
            return true;
        }
        if (p_condition instanceof ProcessConditionDisjunction)
        {
            for (Object l_part : ((ProcessConditionDisjunction)p_condition).getConditions())
                if (holds((ProcessCondition)l_part))
                    return true;
            return false;
        }
        if (p_condition instanceof ProcessHasStatusCondition)
        {
            Process l_process = process(((ProcessHasStatusCondition)p_condition).getProcessId());
            return l_process != null && l_process.getCurrentStatuses().contains(((ProcessHasStatusCondition)p_condition).getStatusId());
        }
        if (p_condition instanceof ProcessStateEqualsCondition)
        {
            Process l_process = process(((ProcessStateEqualsCondition)p_condition).getProcessId());
            return l_process != null && l_process.m_state == ((ProcessStateEqualsCondition)p_condition).getState();
        }
        return false;
    }

    private static boolean apply(Process p_process, ProcessChange p_change, List<ReactorEvent> p_events)
    {
        if (p_change instanceof ProcessStatusAddition)
            return changeStatus(p_process, ((ProcessStatusAddition)p_change).getNewStatusId(), true, p_events);
        if (p_change instanceof ProcessStatusRemoval)
            return changeStatus(p_process, ((ProcessStatusRemoval)p_change).getOldStatusId(), false, p_events);
        if (p_change instanceof ProcessStateChange)
            return setState(p_process, ((ProcessStateChange)p_change).getNewState(), p_events);
        return false;
    }

    private static ReactorEvent event(String p_name, Process p_process, Object p_status)
    {
        Map<String, String> l_attributes = new HashMap<>();
        l_attributes.put("ProcessID", p_process.getId());
        if (p_status != null)
            l_attributes.put("StatusID", p_status instanceof ReactorObjectId ? ((ReactorObjectId)p_status).getId()
                : ((ProcessMediationObject)p_status).getId());
        return new ReactorEvent(p_name, SOURCE, l_attributes, new ReactorObjectId(p_process.getId()));
    }

    // ------------------------------------------------------------------ policies

    /** Runs, outside the lock, the policies that the event's process has for the event. */
    private static void runPolicies(List<ReactorEvent> p_events)
    {
        for (ReactorEvent l_event : p_events)
        {
            List<Policy> l_policies = new ArrayList<>();
            synchronized (LOCK)
            {
                Process l_process = process(l_event.getScopeNodeId());
                if (l_process == null || l_process.isDefinition())
                    continue;
                for (Object l_id : l_process.getPolicies())
                {
                    ProcessMediationObject l_policy = l_id instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)l_id).getId()) : null;
                    if (l_policy instanceof Policy && l_event.getEventName().equals(((Policy)l_policy).getEventName()))
                        l_policies.add((Policy)out(l_policy));
                }
            }
            for (Policy l_policy : l_policies)
                runPolicy(l_policy, l_event);
        }
    }

    private static void runPolicy(Policy p_policy, ReactorEvent p_event)
    {
        if (p_policy.getSourceCodeType() != Policy.SOURCE_JAVA_CLASS)
        {
            LOG.warning("Policy " + p_policy + " has source code type " + p_policy.getSourceCodeType() + "; only Java classes run");
            return;
        }
        try
        {
            ClassLoader l_loader = Thread.currentThread().getContextClassLoader();
            Class<?> l_class = Class.forName(p_policy.getSourceCode(), true,
                l_loader != null ? l_loader : ProcessMediator.class.getClassLoader());
            PolicyAction l_action = (PolicyAction)l_class.getDeclaredConstructor().newInstance();
            l_action.setNavigator(new NavigatorProxy());
            l_action.setPolicy(p_policy);
            l_action.setTriggeringEvent(p_event);
            l_action.run();
        }
        catch (Exception | LinkageError l_e)
        {
            LOG.log(Level.WARNING, "Policy " + p_policy + " (" + p_policy.getSourceCode() + ") failed on " + p_event, l_e);
        }
    }

    // ------------------------------------------------------------------ queries

    private static List<Object> query(QueryGeneral p_query) throws Refusal
    {
        List<Process> l_candidates = new ArrayList<>();
        if (p_query.getProcessId() != null)
            l_candidates.add(find(p_query.getProcessId(), Process.class));
        else if (p_query.getProcessLabelPath() != null)
            l_candidates.addAll(resolve(p_query.getProcessLabelPath()));
        else
            for (ProcessMediationObject l_obj : STORE.values())
                if (l_obj instanceof Process && (!p_query.getMustBeRoot() || ((Process)l_obj).getParent() == null))
                    l_candidates.add((Process)l_obj);
        Map<String, Object> l_result = new LinkedHashMap<>();
        int l_count = 0;
        for (Process l_process : l_candidates)
        {
            if (l_count >= p_query.getMaxItems())
                break;
            List<Process> l_tree = subtree(l_process, p_query.getDepth());
            if (!matches(p_query, l_process, l_tree))
                continue;
            l_count++;
            Process l_parent = process(l_process.getParent());
            if (p_query.getIncludeParent() && l_parent != null)
                l_result.putIfAbsent(l_parent.getId(), out(l_parent));
            for (Process l_each : l_tree)
                addWithParts(l_result, l_each, p_query);
        }
        return new ArrayList<>(l_result.values());
    }

    /**
     * The candidate itself must pass the kind, state, path and parent tests; the tests on actors,
     * statuses, operands, policies and subprocesses pass when any process in the returned
     * subtree passes them.
     */
    private static boolean matches(QueryGeneral p_query, Process p_process, List<Process> p_tree)
    {
        if ((p_query.getMustBeInstance() && p_process.isDefinition()) || (p_query.getMustBeDefinition() && !p_process.isDefinition()))
            return false;
        if (p_query.getStateEquals() != null && p_process.m_state != p_query.getStateEquals())
            return false;
        if (p_query.getHasParentLabel() != null)
        {
            boolean l_found = false;
            for (Process l_at = process(p_process.getParent()); l_at != null && !l_found; l_at = process(l_at.getParent()))
                l_found = p_query.getHasParentLabel().equals(l_at.getLabel());
            if (!l_found)
                return false;
        }
        ACE l_ace = p_query.getACE();
        String l_operandLabel = p_query.getHasAssociatedOperandLabel(), l_operandValue = p_query.getHasAssociatedOperandValue();
        return (l_ace == null || any(p_tree, p -> p.getACL().hasACE(l_ace)))
            && (p_query.getHasStatusLabel() == null || any(p_tree, p -> labelled(p.getCurrentStatuses(), p_query.getHasStatusLabel())))
            && (p_query.getHasAssociatedStatusLabel() == null || any(p_tree, p -> labelled(p.getStatuses(), p_query.getHasAssociatedStatusLabel())))
            && (p_query.getHasAssociatedPolicyLabel() == null || any(p_tree, p -> labelled(p.getPolicies(), p_query.getHasAssociatedPolicyLabel())))
            && (p_query.getHasAssociatedSubprocessLabel() == null || any(p_tree, p -> labelled(p.getSubprocesses(), p_query.getHasAssociatedSubprocessLabel())))
            && ((l_operandLabel == null && l_operandValue == null) || any(p_tree, p -> {
                for (Object l_id : p.getOperands())
                {
                    ProcessMediationObject l_op = l_id instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)l_id).getId()) : null;
                    if (l_op instanceof Operand && (l_operandLabel == null || l_operandLabel.equals(l_op.getLabel()))
                        && (l_operandValue == null || l_operandValue.equals(((Operand)l_op).getIndexValue())))
                        return true;
                }
                return false;
            }));
    }

    private static boolean any(List<Process> p_processes, Predicate<Process> p_test)
    {
        for (Process l_process : p_processes)
            if (p_test.test(l_process))
                return true;
        return false;
    }

    private static boolean labelled(Set p_ids, String p_label)
    {
        for (Object l_id : p_ids)
        {
            ProcessMediationObject l_obj = l_id instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)l_id).getId()) : null;
            if (l_obj != null && p_label.equals(l_obj.getLabel()))
                return true;
        }
        return false;
    }

    /** @return the process and its descendants down to p_depth levels (all for a negative depth) */
    private static List<Process> subtree(Process p_process, int p_depth)
    {
        List<Process> l_tree = new ArrayList<>(List.of(p_process));
        List<Process> l_level = l_tree;
        for (int l_depth = 0; (p_depth < 0 || l_depth < p_depth) && !l_level.isEmpty(); l_depth++)
        {
            List<Process> l_next = new ArrayList<>();
            for (Process l_each : l_level)
                for (Object l_child : l_each.getSubprocesses())
                    if (process(l_child) != null)
                        l_next.add(process(l_child));
            l_tree.addAll(l_next);
            l_level = l_next;
        }
        return l_tree;
    }

    private static void addWithParts(Map<String, Object> p_result, Process p_process, QueryGeneral p_query)
    {
        p_result.putIfAbsent(p_process.getId(), out(p_process));
        List<Set> l_parts = new ArrayList<>();
        if (p_query.getIncludeOperands())
            l_parts.add(p_process.getOperands());
        if (p_query.getIncludeStatuses())
            l_parts.add(p_process.getStatuses());
        if (p_query.getIncludePolicies())
            l_parts.add(p_process.getPolicies());
        for (Set l_ids : l_parts)
            for (Object l_id : l_ids)
            {
                ProcessMediationObject l_obj = l_id instanceof ReactorObjectId ? STORE.get(((ReactorObjectId)l_id).getId()) : null;
                if (l_obj != null)
                    p_result.putIfAbsent(l_obj.getId(), out(l_obj));
            }
    }

    /** @return the processes a "def:/..." or "process:/..." label path names */
    private static List<Process> resolve(LabelPath p_path) throws Refusal
    {
        boolean l_definition = "def".equals(p_path.getType());
        if (!l_definition && !"process".equals(p_path.getType()))
            throw new Refusal(BAD_REQUEST, "A process label path starts with def:/ or process:/, not " + p_path);
        List<Process> l_at = new ArrayList<>();
        for (ProcessMediationObject l_obj : STORE.values())
            if (l_obj instanceof Process && ((Process)l_obj).getParent() == null && ((Process)l_obj).isDefinition() == l_definition)
                l_at.add((Process)l_obj);
        for (int i = 0; i < p_path.getLabels().size(); i++)
        {
            String l_label = p_path.getLabels().get(i);
            List<Process> l_next = new ArrayList<>();
            for (Process l_each : l_at)
                if (i == 0 && l_label.equals(l_each.getLabel()))
                    l_next.add(l_each);
                else if (i > 0)
                    for (Object l_child : l_each.getSubprocesses())
                        if (process(l_child) != null && l_label.equals(process(l_child).getLabel()))
                            l_next.add(process(l_child));
            l_at = l_next;
        }
        return l_at;
    }

    private static List<Object> queryTree(QueryProcessTree p_query) throws Refusal
    {
        Process l_process = find(p_query.getProcessId(), Process.class);
        Map<String, Object> l_result = new LinkedHashMap<>();
        if (p_query.getIncludeSuperprocess())
            for (Process l_at = process(l_process.getParent()); l_at != null; l_at = process(l_at.getParent()))
                l_result.putIfAbsent(l_at.getId(), out(l_at));
        for (Process l_each : subtree(l_process, p_query.getDepth()))
            addWithParts(l_result, l_each, p_query);
        return new ArrayList<>(l_result.values());
    }

    /**
     * Running process instances assigned to any of the entries. There is no directory of group
     * or ability membership here, so an expanded user still matches only entries naming it.
     */
    private static List<Object> worklist(WorklistQuery p_query)
    {
        List<Object> l_result = new ArrayList<>();
        for (ProcessMediationObject l_obj : STORE.values())
        {
            if (l_result.size() >= p_query.getMaxItems())
                break;
            if (l_obj instanceof Process && !((Process)l_obj).isDefinition() && ((Process)l_obj).m_state == RUNNING)
                for (ACE l_ace : p_query.getACEs())
                    if (((Process)l_obj).getACL().hasACE(l_ace))
                    {
                        l_result.add(out(l_obj));
                        break;
                    }
        }
        return l_result;
    }

    // ------------------------------------------------------------------ copies

    private static ProcessMediationObject out(ProcessMediationObject p_obj)
    {
        ProcessMediationObject l_copy = p_obj.clone();
        ReactorObjectId l_root = p_obj instanceof Process ? new ReactorObjectId(p_obj.getId()) : p_obj.owner();
        for (Process l_at = process(l_root); l_at != null && l_at.getParent() != null; l_at = process(l_root))
            l_root = l_at.getParent();
        l_copy.m_rootProcess = l_root;
        return l_copy;
    }

    private static Set<Object> outAll(List<ProcessMediationObject> p_objects)
    {
        Set<Object> l_result = new LinkedHashSet<>();
        for (ProcessMediationObject l_obj : p_objects)
            l_result.add(out(l_obj));
        return l_result;
    }

    // ------------------------------------------------------------------ timers

    /** Queues the timers of a process that has started. */
    private static void arm(Process p_process)
    {
        long l_now = System.currentTimeMillis();
        List l_timers = p_process.getTimers();
        for (int i = 0; i < l_timers.size(); i++)
        {
            TimerSpec l_timer = (TimerSpec)l_timers.get(i);
            if (FIRED.contains(p_process.getId() + "#" + i))
                continue;
            long l_at = l_timer.firstDue(p_process.m_startDate, l_now);
            if (l_at < 0)
                LOG.warning("Timer " + l_timer + " of " + p_process + " names no time it could fire at");
            else
                schedule(new Due(l_at, p_process.getId(), i));
        }
    }

    private static void schedule(Due p_due)
    {
        synchronized (TIMER_LOCK)
        {
            DUE.add(p_due);
            TIMER_LOCK.notifyAll();
        }
    }

    private static void cancel(String p_processId)
    {
        synchronized (TIMER_LOCK)
        {
            DUE.removeIf(l_due -> l_due.m_process.equals(p_processId));
        }
    }

    private static void timerLoop()
    {
        while (true)
        {
            Due l_due;
            synchronized (TIMER_LOCK)
            {
                if (s_timerThread != Thread.currentThread())
                    return;
                long l_wait = s_paused || DUE.isEmpty() ? 0 : DUE.peek().m_at - System.currentTimeMillis();
                if (s_paused || DUE.isEmpty() || l_wait > 0)
                {
                    try
                    {
                        TIMER_LOCK.wait(l_wait);
                    }
                    catch (InterruptedException l_ie)
                    {
                        return;
                    }
                    continue;
                }
                l_due = DUE.poll();
            }
            fire(l_due);
        }
    }

    /** Raises the timer's event on its process, if that still runs, and queues a repeat. */
    private static void fire(Due p_due)
    {
        ReactorEvent l_event;
        synchronized (LOCK)
        {
            Process l_process = process(new ReactorObjectId(p_due.m_process));
            if (l_process == null || l_process.m_state != RUNNING || p_due.m_index >= l_process.getTimers().size())
                return;
            TimerSpec l_timer = (TimerSpec)l_process.getTimers().get(p_due.m_index);
            if (l_timer.isRepeating())
            {
                long l_next = l_timer.nextDue(Math.max(p_due.m_at, System.currentTimeMillis()));
                if (l_next >= 0)
                    schedule(new Due(l_next, p_due.m_process, p_due.m_index));
            }
            else
                FIRED.add(p_due.m_process + "#" + p_due.m_index);
            ReactorEvent l_spec = l_timer.getEvent();
            Map l_attributes = l_spec == null ? new HashMap() : new HashMap(l_spec.getEventAttributes());
            l_attributes.put("ProcessID", l_process.getId());
            l_event = new ReactorEvent(l_timer.eventName(), l_spec == null ? "TimerService" : l_spec.getEventSource(),
                l_attributes, new ReactorObjectId(l_process.getId()));
        }
        runPolicies(List.of(l_event));
    }
}
