/*
 * Routes workflow requests to one process-wide reactor front desk and manages its lifecycle. Each
 * request path starts the front desk lazily, runs the call with the caller's security Context
 * associated to the current thread, and turns failed responses into WorkflowExceptions; the
 * dereference and outputElement helpers use the same associate and undo pattern. Lifecycle state
 * (the front desk, the paused and disabled flags, and the start time) is static and guarded by the
 * class monitor, and disableReactor makes later starts block until enableReactor runs. Stop, pause
 * and resume act through TimerService requests, and notifyQuartzThreads wakes the Quartz scheduler
 * thread by reflection.
 */
package com.bridelin.workflow;

import com.oakgrovesystems.reactor.FailedRequestException;
import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.ReactorObjects;
import com.oakgrovesystems.reactor.ReactorResponse;
import com.oakgrovesystems.reactor.frontDesk.NonEJBFrontDeskWrapper;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.processMediation.xml.CombinedOutputter;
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
import com.oakgrovesystems.reactor.services.ServiceRequestObj;
import com.oakgrovesystems.reactor.services.ServiceResponseObj;
import com.oakgrovesystems.util.ObjectDereferencingException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ThreadContext;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.scheduling.QuartzConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.quartz.SchedulerException;
import org.quartz.core.QuartzScheduler;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Signletontype class for using reactor.
 */
public class Reactor
{
    /**
     * Wait slice in milliseconds for startReactor's disabled loop, so the flag is rechecked at
     * least once a second even without a notifyAll.
     */
    private static final long WAIT_ONCE = 1000L;

    /**
     * Null means not started. Set by startReactor, cleared by a successful stopReactor or a failed
     * start, and read without the lock on the request paths.
     */
    private static NonEJBFrontDeskWrapper m_frontdesk = null;

    /**
     * dereferences an object.
     *
     * @param p_objectId
     */
    public static Object dereference(String p_objectId, Class p_class, Context p_context)
        throws ObjectDereferencingException
    {
        // Wraps the string in a ReactorObjectId and delegates, so context handling matches the
        // ReactorObjectId overload.
        return dereference(new ReactorObjectId(p_objectId), p_class, p_context);
    }

    /**
     * dereferences an object using a population mask.
     *
     * @param p_objectId
     */
    public static Object dereference(String p_objectId, Class p_class, Context p_context, int p_populationMask)
        throws ObjectDereferencingException
    {
        return dereference(new ReactorObjectId(p_objectId), p_class, p_context, p_populationMask);
    }

    /**
     * dereferences an object within the given context.
     *
     * @param p_object
     */
    public static Object dereference(ReactorObjectId p_object, Class p_class, Context p_context)
         throws ObjectDereferencingException
     {
        boolean l_associated = false;
        try
        {
            // The finally block undoes the association only when this call returned true; if
            // associateThreadContext returns false or throws, the thread's context is left as it
            // was.
            l_associated = ThreadContext.associateThreadContext(p_context);
            return p_object.dereference(p_class);
        }
        finally
        {
            if (l_associated)
                ThreadContext.disassociateThreadContext();
        }
    }

    /**
     * dereferences an object within the given context using a population mask.
     *
     * @param p_object
     */
    public static Object dereference(ReactorObjectId p_object, Class p_class, Context p_context, int p_populationMask)
        throws ObjectDereferencingException
    {
        boolean l_associated = false;
        try
        {
            l_associated = ThreadContext.associateThreadContext(p_context);
            // Same pattern as the plain overload, with the population mask passed through to
            // dereference.
            return p_object.dereference(p_class, p_populationMask);
        }
        finally
        {
            if (l_associated)
                ThreadContext.disassociateThreadContext();
        }
    }

    /**
     * outputs an element from a CombinedOutputter
     * @param p_co
     * @param p_object
     * @throws ObjectDereferencingException
     */
    public static Element outputElement(CombinedOutputter p_co,
                                        ProcessMediationObject p_object,
                                        Context p_context)
         throws ObjectDereferencingException
    {

        boolean l_associated = false;
        try
        {
            l_associated = ThreadContext.associateThreadContext(p_context);
            // Output runs with the caller's context on the thread, in the same associate and undo
            // pattern as dereference.
            return p_co.outputElement(p_object);
        }
        finally
        {
            if (l_associated)
                ThreadContext.disassociateThreadContext();
        }
    }

    /**
     * performs a <code>ReactorRequest</code> of type CloneInstance.
     * @param p_req
     * @param p_context
     * @throws WorkflowException
     */
    public static String request(CloneInstance p_req, Context p_context) throws WorkflowException
    {
        // A failed request throws from doRequest before the cast; on success the new instance id
        // is taken from the response.
        return ((CloneInstanceResponse)doRequest(p_req, p_context)).getInstanceId();
    }

    /**
     * performs a <code>ReactorRequest</code> of type Delete.
     *
     * @param p_req
     * @param p_context
     * @throws WorkflowException
     */
    public static void request(Delete p_req, Context p_context) throws WorkflowException
    {
        // The response is discarded; only failure matters, and doRequest reports it as a
        // ReactorWorkflowException.
        doRequest(p_req, p_context);
        return;
    }

    /**
     * performs a <code>ReactorRequest</code> of type Start.
     *
     * @param p_req
     * @param p_context
     * @throws WorkflowException
     */
    public static void request(Start p_req, Context p_context) throws WorkflowException
    {
        doRequest(p_req, p_context);
    }

    /**
     * performs a <code>ReactorRequest</code> of type Stop.
     *
     * @param p_req
     * @param p_context
     * @throws WorkflowException
     */
    public static void request(Stop p_req, Context p_context) throws WorkflowException
    {
        doRequest(p_req, p_context);
        return;
    }

    /**
     * performs a <code>ReactorRequest</code> of type RemoveStatus.
     *
     */
    public static void request(RemoveStatus p_req, Context p_context) throws WorkflowException
    {
        doRequest(p_req, p_context);
        return;
    }

    /**
     * performs a <code>ReactorRequest</code> of type AddSTatus.
     *
     */
    public static void request(AddStatus p_req, Context p_context) throws WorkflowException
    {
        doRequest(p_req, p_context);
        return;
    }

    /**
     * performs a <code>ReactorRequest</code> of type Get.
     *
     */
    public static ProcessMediationObject request(Get p_req, Context p_context) throws WorkflowException
    {
        // Goes through doRequestInternal rather than doRequest so a failed response can be
        // inspected; a not-found failure then yields null instead of an exception.
        if (m_frontdesk == null)
            startReactor();

        try
        {
            GetResponse l_resp = (GetResponse)doRequestInternal(p_req, p_context);

            // if it failed but it's NOT the case that it failed w/
            // "Not Found" (code 420), throw an exception

            if (l_resp.failed())
            {
                // Either the message "Not Found" or code 420 counts as not found; for example, a
                // failure with code 420 and any message returns null.
                if (l_resp.getMessage().equals("Not Found") || l_resp.getCodeNumber() == 420)
                    return null;

                throw new WorkflowException("Request " + p_req.getRequestType() + " failed with [" + l_resp.getMessage() +
                                "]/[" + l_resp.getDebugInfo() + "]");
            }

            return l_resp.getObject();
        }
        catch(RemoteException l_re)
        {
            // Transport failures become a plain WorkflowException here, not a
            // ReactorWorkflowException. This includes the "Reactor is not started" RemoteException
            // raised when the lazy start failed.
            throw new WorkflowException(l_re);
        }
    }

    /**
     * performs a ReactorRequest and collects the objects from its response.
     */
    public static ReactorObjects request(ReactorRequest p_req, Context p_context) throws WorkflowException
    {
        // The request is sent and must succeed before its type is examined, so an unsupported type
        // throws only after the reactor has already handled it.
        ReactorResponse l_resp = doRequest(p_req, p_context);

        Set l_objects;
        if (p_req instanceof Create)
        {
            l_objects = ((CreateResponse)l_resp).getCreatedObjects();
        }
        else if (p_req instanceof QueryGeneral || p_req instanceof QueryProcessTree)
        {
            // List results are copied into a HashSet, so order is lost and entries equal by equals
            // collapse; a query returning A, B, A yields a set of two.
            List l_objectList = ((QueryResponse)l_resp).getObjectList();
            l_objects = new HashSet();
            l_objects.addAll(l_objectList);
        }
        else if (p_req instanceof WorklistQuery)
        {
            List l_processList = ((WorklistQueryResponse)l_resp).getProcessList();
            l_objects = new HashSet();
            l_objects.addAll(l_processList);
        }
        else if (p_req instanceof SetObjects)
        {
            // Create and SetObjects responses already supply sets, which are used as returned.
            l_objects = ((SetObjectsResponse)l_resp).getModifiedObjects();
        }
        else
        {
            throw new WorkflowException("unknown query type");
        }

        // Every supported branch ends in one ReactorObjects holding the collected set.
        ReactorObjects l_ret = new ReactorObjects();
        l_ret.add(l_objects);
        return l_ret;
    }

    /**
     * private method to actual initiate a ReactorRequest once the objects are
     * prepared.<br><br>
     * uses the NonEJB-style fronw desk wrapper <code>NonEJBFrontDeskWrapper</code>
     * to deliver requests.
     * @param p_req
     * @param p_context
     * @throws WorkflowException
     */
    private static ReactorResponse doRequest(
         ReactorRequest p_req,
         Context p_context)
        throws WorkflowException
    {
        try
        {
            // Lazy start. While the reactor is disabled, this call blocks in startReactor until
            // enableReactor runs.
            if (m_frontdesk == null)
                startReactor();

            ReactorResponse l_resp = doRequestInternal(p_req, p_context);
            // A failed response becomes an exception here, so callers only ever receive successful
            // responses.
            if (l_resp.failed())
            {
                throw new WorkflowException("Request " + p_req.getRequestType() + " failed with [" + l_resp.getMessage() +
                           "]/[" + l_resp.getDebugInfo() + "]");
            }
            return l_resp;
        }
        catch(Throwable l_throwable)
        {
            // Every failure is rewrapped, including the WorkflowException just thrown for a failed
            // response and any RemoteException. Because the variable's static type is Throwable,
            // the Throwable constructor is chosen, and only the message is kept.
            throw new ReactorWorkflowException(l_throwable);
        }
    }

    /**
     * internal use
     */
    private static ReactorResponse doRequestInternal(
         ReactorRequest p_req,
         Context p_context)
        throws RemoteException
    {
        // A failed start leaves no front desk, so the request fails instead of dereferencing null.
        if (m_frontdesk == null)
            throw new RemoteException("Reactor is not started");
        // Same associate and undo pattern, here around handleRequest.
        boolean l_associated = false;
        try
        {
            l_associated = ThreadContext.associateThreadContext(p_context);
            return m_frontdesk.handleRequest(p_req);
        }
        finally
        {
            if (l_associated)
                ThreadContext.disassociateThreadContext();
        }
    }

    /**
     * True between a successful pauseReactor and a successful resumeReactor or stopReactor;
     * startReactor resets it when it creates a front desk.
     */
    private static boolean m_paused = false;

    /**
     * Set by disableReactor and cleared by enableReactor; while it is set, startReactor blocks
     * instead of creating a front desk.
     */
    private static boolean m_disabled = false;

    /**
     * Time of the last successful start; getStartedAt hides it while no front desk exists.
     */
    private static Date m_lastStartedAt = null;

    /**
     * The class object is the monitor, so these blocks share a lock with any static synchronized
     * method of Reactor; wait and notifyAll on it coordinate the disabled-state waiting.
     */
    private static Class m_lock = Reactor.class;

    public static void startReactor()
    {
        synchronized(m_lock)
        {
            try
            {
                // The wait applies only when no front desk exists; if one already exists, the call
                // returns without waiting even while disabled.
                if (m_frontdesk == null && m_disabled)
                {
                    //
                    // the reactor is disabled, so we wait on
                    // the disabled flag until enableReactor
                    // is called and re-enables it
                    //

                    while(m_disabled)
                    {
                        try
                        {
                            // wait releases the monitor fully, even when the caller (pauseReactor
                            // or enableReactor) already holds it, so enableReactor can get in,
                            // clear the flag and notifyAll. An interruption is swallowed and the
                            // loop rechecks the flag.
                            m_lock.wait(WAIT_ONCE);
                        }
                        catch(InterruptedException hell)
                        {
                        }
                    }
                }

                // Checked again after the wait so that only one front desk is created: waiters
                // woken by enableReactor find the one it just created and skip creation.
                if (m_frontdesk == null && !m_disabled)
                {
                    m_paused = false;
                    // If startReactor() fails, m_frontdesk is cleared again so a later call retries.
                    // The failure is only logged.
                    m_frontdesk = new NonEJBFrontDeskWrapper();
                    m_frontdesk.startReactor();
                    // Recorded only after the front desk's startReactor returned without throwing.
                    m_lastStartedAt = new Date();

                    if (XSSLog.m_bWorkflowTrace)
                        XSSLog.log(51, "Reactor:130", "Starting workflow");
                }


            }
            catch (FailedRequestException l_fre)
            {
                m_frontdesk = null;
                XSSLog.log(53, "Reactor:130", "Unable to start reactor: " + l_fre.getMessage() + " / " + l_fre.getDebugInfo());
            }
        }
    }

    public static Date getStartedAt()
    {
        synchronized(m_lock)
        {
            // Returns null while stopped, even when an earlier start time is stored.
            if (m_frontdesk != null)
            {
                return m_lastStartedAt;
            }

            return null;
        }
    }

    public static void stopReactor()
    {
        synchronized(m_lock)
        {
            if (m_frontdesk != null)
            {
                // Stopping is driven by a timer_dispose request to TimerService; the front desk
                // reference is dropped only if that request succeeds.
                ServiceRequestObj request = new ServiceRequestObj("timer_dispose", "Shutdown");
                ServiceResponseObj response = request.send("TimerService");
                // On failure the problem is only logged: the front desk and the paused flag stay,
                // so the reactor still counts as running.
                if (response.failed())
                {
                    String failure = "TimerService failed to stop: " + response.getCodeNumber() + " " + response.getMessage() + ":" + response.getDebugInfo();
                    XSSLog.log(53, "Reactor:152", "Unable to stop reactor", failure);
                }
                else
                {
                    if (XSSLog.m_bWorkflowTrace)
                        XSSLog.log(51, "Reactor:130", "Stopping workflow");
                    m_frontdesk = null;
                    m_paused = false;
                }
            }
        }
    }

    public static void pauseReactor() throws WorkflowException
    {
        synchronized(m_lock)
        {
            // Pausing a stopped reactor first starts it, blocking while disabled; if the start
            // fails, the next check throws.
            if (m_frontdesk == null)
                startReactor();

            if (m_frontdesk == null)
            {
                throw new WorkflowException("Reactor could not be started for pausing");
            }
            else
            {
                ServiceRequestObj request = new ServiceRequestObj("timer_pause", "Pause");
                ServiceResponseObj response = request.send("TimerService");
                // A failed pause throws and leaves m_paused unchanged.
                if (response.failed())
                {
                    String failure = "TimerService failed to pause: " + response.getCodeNumber() + " " + response.getMessage() + ":" + response.getDebugInfo();
                    throw new WorkflowException("Unable to pause reactor: " + failure);
                }
                else
                {
                    if (XSSLog.m_bWorkflowTrace)
                        XSSLog.log(51, "Reactor:130", "Pausing reactor");

                    m_paused = true;
                }
            }
        }
    }

    public static void resumeReactor() throws WorkflowException
    {
        synchronized(m_lock)
        {
            // Resuming a reactor that is not paused does nothing, so repeated calls have no
            // further effect.
            if (!m_paused)
            {
                return;
            }

            if (m_frontdesk == null)
                throw new WorkflowException("Reactor paused and does not exist, that's internal error");
            else
            {
                ServiceRequestObj request = new ServiceRequestObj("timer_resume", "Resume");
                ServiceResponseObj response = request.send("TimerService");
                // As with pause, a failure throws and leaves the flag unchanged.
                if (response.failed())
                {
                    String failure = "TimerService failed to resume: " + response.getCodeNumber() + " " + response.getMessage() + ":" + response.getDebugInfo();
                    throw new WorkflowException("Unable to resume reactor: " + failure);
                }
                else
                {
                    if (XSSLog.m_bWorkflowTrace)
                        XSSLog.log(51, "Reactor:130", "Resuming reactor");
                    m_paused = false;
                }
            }

            return;
        }
    }

    //
    // notifies reactor that it should not start up,
    // and vice-versa
    //

    public static void disableReactor()
    {
        synchronized(m_lock)
        {
            // stopReactor re-enters the same monitor. The flag is set even if the stop failed and
            // the front desk remains.
            stopReactor();
            m_disabled = true;
            // Wakes any waiting startReactor callers so they recheck; with the flag now set, they
            // keep waiting.
            m_lock.notifyAll();
        }
    }

    public static void enableReactor()
    {
        synchronized(m_lock)
        {
            // The flag is cleared before startReactor so that this call creates the front desk
            // instead of waiting; notifyAll then releases other waiters, which find it already
            // created.
            m_disabled = false;
            startReactor();
            m_lock.notifyAll();
        }
    }

    /**
     * wakes up the Quartz scheduler thread through reflection, so that it
     * checks the states of instances or processes to see if they're waiting
     * on either the end of a timer or for data to change.
     */
    public static void notifyQuartzThreads()
    {
        synchronized (m_lock)
        {
            // Skipped while stopped or paused, so a paused reactor's scheduler thread is not
            // prompted.
            if ( (m_frontdesk != null) && !m_paused )
            {
                // REACTOR is running (not null) and we know not to wake it up if
                // it is paused

                try
                {
                    // binding against impl classes and reaching their
                    // non-public members via reflection

                    StdSchedulerFactory l_factory = new StdSchedulerFactory(new QuartzConfiguration());
                    // A factory is built from QuartzConfiguration on each call, and its scheduler
                    // is cast to StdScheduler so its internal field can be reached.
                    StdScheduler l_sched = (StdScheduler)l_factory.getScheduler();

                    try
                    {
                        Class l_cls = StdScheduler.class;
                        // Reads StdScheduler's non-public field "sched" to get the
                        // QuartzScheduler, then calls its non-public notifySchedulerThread;
                        // setAccessible is needed for both.
                        Field l_fld = l_cls.getDeclaredField("sched");
                        l_fld.setAccessible(true);
                        Object l_quartzScheduler = l_fld.get(l_sched);
                        Class l_qcls = QuartzScheduler.class;
                        Method l_method = l_qcls.getDeclaredMethod("notifySchedulerThread");
                        
                        l_method.setAccessible(true);
                        l_method.invoke(l_quartzScheduler);
                    }
                    catch (Throwable l_e)
                    {
                        // Reflection failures, such as a missing field or method, are logged and
                        // swallowed, as is anything thrown by the invoked method.
                        XSSLog.logException(53, "Reactor:378", "Error while notifying Quartz Scheduler thread", l_e);
                    }
                }
                catch (SchedulerException ex)
                {
                    // Only failures in getting the scheduler reach here; neither failure path
                    // throws to the caller.
                    XSSLog.logException(53, "Reactor:381", "Unable to notify Quartz Scheduler thread", ex);
                }
            }
        }
    }

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/Reactor.java#31 $"); }
}
