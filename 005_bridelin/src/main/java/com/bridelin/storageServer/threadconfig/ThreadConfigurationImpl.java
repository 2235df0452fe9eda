package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ThreadConfigurationImpl is a class that serves to provide a default
 * configuration for each managed thread, and to control how threads
 * configurations are retrieved, verified and set. The configuration is bounded
 * by constraints that are set as configuration limits in the
 * {@link SystemThreadDefinitionImpl}.
 */
public class ThreadConfigurationImpl {

    /**
     * If a managed thread has no default running period, its value will be -1
     */
    public static long NO_RUN_INTERVAL = -1;

    /**
     * Get the singleton instance of this class
     * 
     * @return The ThreadConfiguration singleton
     */
    public static ThreadConfigurationImpl getInstance() {
        // This is null only while static initialisation of this class is still running, before the
        // singleton field below is assigned, so a class reached from that initialisation which
        // calls back here gets this exception rather than a null.
        if (m_singleton == null)
            throw new NullPointerException("probable circular dependency");
        return m_singleton;
    }

    /**
     * Create a new {@link ThreadConfigurationBatchImpl} for the logical thread
     * identifier.
     * 
     * @param p_logicalThreadId
     *            unique identifier for the thread
     * @see ThreadConfigurationBatchImpl
     * @return new instance of batch
     */
    public ThreadConfigurationBatchImpl createNewConfigurationBatch(String p_logicalThreadId) {
        return new ThreadConfigurationBatchImpl(p_logicalThreadId);
    }

    /**
     * Get the desired running threads in a server for a server group. If the
     * desired count is greater than the maximum number of running threads per
     * server, the maximum is returned; if it is less than the minimum, the
     * minimum is returned. Threads that are not configurable return their
     * default count per server.
     * 
     * @param p_logicalThreadId
     *            unique identifier for thread
     * @param p_serverGroupName
     *            unique identifier for server group.
     * @param p_context
     *            context object
     * 
     * @return count
     * 
     * @throws com.bridelin.common.api.BridelinException
     *             InvalidThreadException - if p_logicalThreadId is not a
     *             managed thread. MissingServerGroupException - if
     *             p_serverGroupName is not found among the server groups.
     * 
     */
    public int getConfiguredThreadCount(String p_logicalThreadId, String p_serverGroupName, Context p_context) throws com.bridelin.common.api.BridelinException {
        if (isThreadIdSupported(p_logicalThreadId)) {
            if (isServerGroupValid(p_serverGroupName, p_context)) {
                SystemThreadDefinitionImpl l_definition = SystemThreadDefinitionImpl.getInstance();
                if (l_definition.isThreadConfigurable(p_logicalThreadId)) {
                    // The stored value is clamped into the definition's range: a stored 10 with
                    // maximum 4 returns 4, and a stored 0 with minimum 1 returns 1. The minimum
                    // test runs last, so if the maximum were below the minimum the minimum would
                    // win.
                    int l_result = getParameter(p_logicalThreadId, p_serverGroupName).getIntValue();
                    if (l_result > l_definition.getMaximumRunningThreadsPerServer(p_logicalThreadId)) {
                        l_result = l_definition.getMaximumRunningThreadsPerServer(p_logicalThreadId);
                    }
                    if (l_result < l_definition.getMinimumRunningThreadsPerServer(p_logicalThreadId)) {
                        l_result = l_definition.getMinimumRunningThreadsPerServer(p_logicalThreadId);
                    }
                    return l_result;
                } else {
                    // Non-configurable threads ignore the stored parameter entirely.
                    return l_definition.getDefaultCountPerServer(p_logicalThreadId);
                }
            } else {
                // Thread validity is checked before the server group, so an unknown thread is
                // reported even when the group is also unknown.
                throw new MissingServerGroupException("Server group " + p_serverGroupName + " not found.");
            }
        } else {
            throw new InvalidThreadException("Thread " + p_logicalThreadId + " not found.");
        }
    }

    /**
     * Verifies if desired thread is configured as enabled/disabled via system
     * parameters or server configuration.
     * 
     * @param p_logicalThreadId
     *            unique identifier for thread
     * 
     * @return if the thread can run
     * 
     * @throws com.bridelin.common.api.BridelinException
     *             InvalidThreadException - if p_logicalThreadId is not a
     *             managed thread.
     */
    public boolean isThreadSubsystemEnabled(String p_logicalThreadId) throws com.bridelin.common.api.BridelinException {
        // Managed threads other than the two named below are always reported as enabled.
        boolean l_subsystemEnabled = true;
        if (isThreadIdSupported(p_logicalThreadId)) {
            if (p_logicalThreadId.equals("T_NOTIFICATION_DELIVERER")) {
                // Runs only when subscriptions are enabled and this process is a server instance.
                l_subsystemEnabled = Parameters.isSubscriptionsEnabled() && ParameterMaster.SERVER_INSTANCE;
            } else if (p_logicalThreadId.equals("T_TRASH_PRUNER")) {
                // A pruning day count of -1 disables the pruner. Any other value enables it on a
                // server instance.
                l_subsystemEnabled = Parameters.getTrashPruningNumDays() != -1 && ParameterMaster.SERVER_INSTANCE;
            }
        } else {
            throw new InvalidThreadException("Thread " + p_logicalThreadId + " not found.");
        }
        return l_subsystemEnabled;

    }

    /**
     * Sets the number of running threads per server for a specific server
     * group.
     * 
     * @param p_logicalThreadId
     *            unique identifier for thread
     * @param p_serverGroupName
     *            unique identifier for server group
     * @param p_newCount
     *            count
     * @param p_context
     *            context object
     * 
     * @throws com.bridelin.common.api.BridelinException
     *             InvalidThreadException - if p_logicalThreadId is not a
     *             managed thread. ThreadConfigConstraintViolatedException - if
     *             p_newCount count is lower or higher then the values defined
     *             in the {@link SystemThreadDefinitionImpl}
     * 
     */
    public void setThreadCountForServerGroup(String p_logicalThreadId, String p_serverGroupName, int p_newCount, Context p_context) throws com.bridelin.common.api.BridelinException {
        if (isThreadIdSupported(p_logicalThreadId)) {
            // The count is validated before the parameter is fetched or written, so an
            // out-of-range value never reaches storage.
            checkPerServerConstraintViolation(p_logicalThreadId, p_serverGroupName, p_newCount);
            IntegerParameter l_param = getParameter(p_logicalThreadId, p_serverGroupName);
            // The context is handed to the parameter write.
            l_param.setIntValue(p_newCount, p_context);
        } else {
            throw new InvalidThreadException("Thread " + p_logicalThreadId + " not found.");
        }
    }

    /**
     * Sets the number of running threads per server for each server group of
     * the installation. If the desired total installation count is 0 and the
     * thread must run in the installation at least once then an exception is
     * thrown.
     * 
     * @param p_batch
     *            a {@link ThreadConfigurationBatchImpl} with the desired count
     *            for every server group.
     * @param p_context
     *            context object
     * 
     * @throws com.bridelin.common.api.BridelinException
     *             MissingServerGroupException - if the provided server group
     *             names in the {@link ThreadConfigurationBatchImpl} provided
     *             by p_batch do not match the existing server groups in the
     *             installation. The batch must contain values for all the
     *             server groups in the installation. InvalidThreadException -
     *             if the id for the thread in the provided batch is not a
     *             managed thread. ThreadConfigConstraintViolatedException - if
     *             the per-server group counts do not respect the values defined
     *             in the {@link SystemThreadDefinitionImpl}
     */
    public void setThreadCountForAllServerGroups(ThreadConfigurationBatchImpl p_batch, Context p_context) throws com.bridelin.common.api.BridelinException {
        // The batch must name exactly the installation's current server groups, no more and no
        // fewer.
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups(p_context);
        String[] l_batchServerGroups = p_batch.getBatchServerGroups();
        String[] l_allServerGroupsNames = getServerGroupNames(l_serverGroups);
        // Sorts both arrays in place, so the loop below walks the batch's groups in sorted order.
        // Duplicate names must appear equally often on both sides to compare equal.
        if (serverGroupNamesEquals(l_batchServerGroups, l_allServerGroupsNames)) {
            if (isThreadIdSupported(p_batch.getThreadId())) {
                // The installation-wide check runs before anything is written, so a zero total
                // writes nothing. The per-server check still runs group by group inside the loop,
                // so a group that fails it stops the loop after earlier groups have already been
                // written.
                checkPerInstallationConstraintViolation(p_batch);
                for (String l_serverGroup : l_batchServerGroups) {
                    setThreadCountForServerGroup(p_batch.getThreadId(), l_serverGroup, p_batch.getCountForServerGroup(l_serverGroup), p_context);
                }
            } else {
                throw new InvalidThreadException("Thread " + p_batch.getThreadId() + " not found.");
            }
        } else {
            throw new MissingServerGroupException("Wrong server groups list provided in the batch.");
        }

    }

    /**
     * Gets the number of configured default running milliseconds to wait
     * between a managed threads execution.
     * <ul>
     * <li>T_NOTIFICATION_DELIVERER - value of the notification interval in
     * milliseconds</li>
     * <li>T_TRASH_PRUNER - 23 hours</li>
     * <li>T_WORKFLOW_DELETER - 23 hours</li>
     * <li>T_CONTENT_PARSER - always NO_RUN_INTERVAL</li>
     * <li>other threads - the default run interval from
     * {@link SystemThreadDefinitionImpl}</li>
     * </ul>
     * 
     * @param p_logicalThreadId
     *            unique identifier for thread
     * 
     * @see SystemThreadDefinitionImpl
     * @see ThreadConfigurationImpl
     * 
     * @return -1 if the thread is not run periodically, otherwise the run
     *         interval.
     */
    public long getConfiguredThreadRunInterval(String p_logicalThreadId) {
        // The id is compared with equals on the argument, so a null id throws NullPointerException
        // here.
        if (p_logicalThreadId.equals("T_NOTIFICATION_DELIVERER")) {
            // The interval parameter is in minutes. The long factors keep the product in long
            // arithmetic, so 5 minutes gives 300,000 ms.
            return (Parameters.getNotificationInterval() * 60L * 1000L);
        } else if (p_logicalThreadId.equals("T_TRASH_PRUNER")) {
            // 23 hours is 82,800,000 ms, which still fits in an int before widening to long.
            return 23 * 60 * 60 * 1000;
        } else if (p_logicalThreadId.equals("T_WORKFLOW_DELETER")) {
            return 23 * 60 * 60 * 1000;
        } else if (p_logicalThreadId.equals("T_CONTENT_PARSER")) {
            // not run periodically
            return NO_RUN_INTERVAL;
        } else {
            return SystemThreadDefinitionImpl.getInstance().getDefaultThreadRunInterval(p_logicalThreadId);
        }
    }

    /**
     * Returns the number of milliseconds a manageable thread is allowed not to
     * run, derived from its configured run interval:
     * <ul>
     * <li>run interval of 1 hour or less - 2 hours</li>
     * <li>run interval of 2 hours or less - 6 hours</li>
     * <li>longer run intervals - the run interval plus 36 hours</li>
     * <li>NO_RUN_INTERVAL - NO_RUN_INTERVAL</li>
     * </ul>
     * 
     * @param p_logicalThreadId
     *            unique identifier for thread
     * 
     * @see ThreadConfigurationImpl
     * @see SystemThreadDefinitionImpl
     * 
     * @return -1 if the thread is not run periodically, otherwise the no-run
     *         limit.
     */
    public long getConfiguredThreadNoRunLimit(String p_logicalThreadId) {
        // Any value other than NO_RUN_INTERVAL, including zero, is treated as a real period.
        long l_periodicity = getConfiguredThreadRunInterval(p_logicalThreadId);
        if (l_periodicity == NO_RUN_INTERVAL) {
            return NO_RUN_INTERVAL;
        } else {
            // An interval of up to 3,600,000 ms gives a limit of 7,200,000 ms. For example, a
            // 15-minute interval is allowed 2 hours without a run.
            if (l_periodicity <= (60 * 60 * 1000)) { // 1 hour or less
                return (2 * 60 * 60 * 1000); // 2 hours
            }
            // An interval over 1 hour and up to 7,200,000 ms gives a limit of 21,600,000 ms (6
            // hours).
            if (l_periodicity <= (2 * 60 * 60 * 1000)) { // 2 hours
                return (6 * 60 * 60 * 1000); // 6 hours
            }
            // for the rest the run interval + 36 hours
            return l_periodicity + (36 * 60 * 60 * 1000);
        }
    }

    /**
     * The method searches in the map of thread identifiers and their count
     * parameters for an instance of p_serverGroupName. It returns an array of
     * all parameters, from which if any of their values change a thread
     * configuration event occurs.
     * 
     * @param p_serverGroupName
     *            the server group to get configuration parameters for
     * @return the parameters that can affect threads configuration
     * @throws InternalException
     *             if instance of a parameter is not found.
     */
    public Parameter[] getThreadInfluencingParameters(String p_serverGroupName) throws InternalException {
        Set<Parameter> l_parameters = new HashSet<Parameter>();
        // Only threads with an entry in the parameter-name map contribute a per-group count
        // parameter.
        for (String l_threadId : m_parameterNames.keySet()) {
            l_parameters.add(getParameter(l_threadId, p_serverGroupName));
        }
        // These two global parameters are included because they decide whether the notification
        // deliverer and the trash pruner are enabled, as checked in isThreadSubsystemEnabled.
        l_parameters.add(ParameterMaster.SUBSCRIPTIONS_ENABLED);
        l_parameters.add(ParameterMaster.TRASH_PRUNING_NUM_DAYS);
        // The HashSet removes duplicate parameters, and the order of the returned array is
        // unspecified.
        return l_parameters.toArray(new Parameter[0]);
    }

    /**
     * Returns the parameter instance that hold the count for the number of
     * server instances running particular logical thread for a particular
     * server group.
     * 
     * @param p_logicalThreadId
     *            the id of the thread to get the parameter instance for
     * @param p_serverGroupName
     *            the server group to get the parameter for
     * @return the count parameter instance
     * @throws InternalException
     *             if the parameter instance to search for is not found.
     */
    private IntegerParameter getParameter(String p_logicalThreadId, String p_serverGroupName) throws InternalException {
        String l_paramName = m_parameterNames.get(p_logicalThreadId);
        int l_paramIndex = ParameterData.getParameterIndex(l_paramName);
        return (IntegerParameter) ParameterData.getParameterInstance(l_paramIndex, p_serverGroupName);
    }

    /**
     * Checks if a thread defined in the {@link SystemThreadDefinitionImpl},
     * will not violate running server instances rule per server group. If this
     * rule is violated the method will throw a new
     * {@link ThreadConfigConstraintViolatedException} with the appropriate
     * constraint violation.
     * 
     * @param p_logicalThreadId
     *            the logical thread identifier as defined in
     *            {@link SystemThreadDefinitionImpl}
     * @param p_serverGroup
     *            the server group name
     * @param p_newCount
     *            the new count planned to be applied for the particular server
     *            group
     * @throws ThreadConfigConstraintViolatedException
     *             if running server instances for a specific server group is
     *             violated
     */
    private void checkPerServerConstraintViolation(String p_logicalThreadId, String p_serverGroup, int p_newCount) throws BridelinException {
        int l_result = 0;
        SystemThreadDefinitionImpl l_definition = SystemThreadDefinitionImpl.getInstance();
        // 1 = maximum per server group violated, 2 = minimum per server group violated
        if (p_newCount > l_definition.getMaximumRunningThreadsPerServer(p_logicalThreadId)) {
            l_result = 1;
        } else if (p_newCount < l_definition.getMinimumRunningThreadsPerServer(p_logicalThreadId)) {
            l_result = 2;
        }
        if (l_result != 0) {
            throw new ThreadConfigConstraintViolatedException(new String[] { p_logicalThreadId }, new String[] { p_serverGroup },
                    new Integer[] { l_result });
        }
    }

    /**
     * Checks if a thread defined in the {@link SystemThreadDefinitionImpl},
     * will not violate running server instances rule for an installation. If
     * this rule is violated the method will throw a new
     * {@link ThreadConfigConstraintViolatedException} with the appropriate
     * constraint violation.
     * 
     * @param p_batch
     *            the batch containing the server group counts planned to be
     *            applied to the installation
     * @throws ThreadConfigConstraintViolatedException
     *             if running server instances for an Edm installation is
     *             violated
     */
    private void checkPerInstallationConstraintViolation(ThreadConfigurationBatchImpl p_batch) throws BridelinException {
        int l_result = 0;
        int l_perInstallationCount = 0;
        for (String l_serverGroupName : p_batch.getBatchServerGroups()) {
            // The total is the plain sum of every group's count in the batch.
            l_perInstallationCount += p_batch.getCountForServerGroup(l_serverGroupName);
        }
        SystemThreadDefinitionImpl l_definition = SystemThreadDefinitionImpl.getInstance();
        if (l_definition.mustRunInInstallationAtLeastOnce(p_batch.getThreadId()) && l_perInstallationCount == 0) {
            // per installation violation
            l_result = 4;
        }
        if (l_result != 0) {
            Integer[] l_serverGroupsViolations = new Integer[p_batch.getBatchServerGroups().length];
            for (int i = 0; i < l_serverGroupsViolations.length; i++) {
                l_serverGroupsViolations[i] = l_result;
            }
            throw new ThreadConfigConstraintViolatedException(new String[] { p_batch.getThreadId() }, p_batch.getBatchServerGroups(), l_serverGroupsViolations);
        }
    }

    /**
     * Delegates to the thread definitions. All public entry points except the interval methods
     * reject ids that are not managed.
     */
    private boolean isThreadIdSupported(String p_threadId) throws BridelinException {
        return SystemThreadDefinitionImpl.getInstance().isThreadManaged(p_threadId);
    }

    private boolean isServerGroupValid(String p_serverGroupName, Context p_context) throws BridelinException {
        ServerGroup[] l_serverGroups = ServerGroup.getAllServerGroups(p_context);
        String[] l_allServerGroupsNames = getServerGroupNames(l_serverGroups);
        // The names must be sorted first, because the binary search result is undefined on
        // unsorted input.
        Arrays.sort(l_allServerGroupsNames);
        return Arrays.binarySearch(l_allServerGroupsNames, p_serverGroupName) >= 0;
    }

    private boolean serverGroupNamesEquals(String[] firstArray, String[] secondArray) {
        // Both arguments are reordered in place, and callers see the sorted arrays afterwards.
        Arrays.sort(firstArray);
        Arrays.sort(secondArray);
        return Arrays.equals(firstArray, secondArray);
    }

    private String[] getServerGroupNames(ServerGroup[] p_serverGroups) {
        String[] l_names = new String[p_serverGroups.length];

        for (int i = 0; i < p_serverGroups.length; i++)
            l_names[i] = p_serverGroups[i].getName();
        return l_names;
    }

    /**
     * Maps each logical thread id to the parameter that stores its per-server count. Thread ids
     * missing from this map have no count parameter.
     */
    private ThreadConfigurationImpl() {
        m_parameterNames.put("T_NOTIFICATION_DELIVERER", "Bridelin.ThreadCount.NotificationDeliverer");
        m_parameterNames.put("T_WORKFLOW_DELETER", "Bridelin.ThreadCount.WorkflowDeleter");
        m_parameterNames.put("T_WORKFLOW_EXECUTOR", "Bridelin.ThreadCount.WorkflowExecutor");
        m_parameterNames.put("T_CONTENT_PARSER", "Bridelin.ThreadCount.ContentParser");
    }

    /**
     * This is the mapping between logical thread identifier and the name of
     * the parameter holding its count.
     */
    private Map<String, String> m_parameterNames = new HashMap<String, String>();

    /**
     * Built during static initialisation. Instance field initialisers run before the constructor
     * body, so the map already exists when the constructor fills it.
     */
    private static ThreadConfigurationImpl m_singleton = new ThreadConfigurationImpl();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/ThreadConfigurationImpl.java#10 $"); //$NON-NLS-1$
    }
}
