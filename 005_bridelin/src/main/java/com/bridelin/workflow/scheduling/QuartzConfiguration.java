package com.bridelin.workflow.scheduling;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Properties;

/**
 * Quartz configuration of the workflow timer scheduler. A StdSchedulerFactory built from it
 * returns the scheduler already registered under SCHEDULER_NAME, if there is one, so the
 * workflow code can reach the scheduler that fires the workflow timers.
 */
public class QuartzConfiguration extends Properties
{
    static
    {
        // Loading the class records this $Id string in ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/scheduling/QuartzConfiguration.java#1 $");
    }

    /** Instance name of the workflow scheduler */
    public static final String SCHEDULER_NAME = "WorkflowScheduler";

    /** Number of threads firing workflow timers */
    private static final int THREAD_COUNT = 3;

    public QuartzConfiguration()
    {
        setProperty("org.quartz.scheduler.instanceName", SCHEDULER_NAME);
        // AUTO makes Quartz generate the instance ID.
        setProperty("org.quartz.scheduler.instanceId", "AUTO");
        // Stops Quartz from checking for updates over the network at startup.
        setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        // At most three timer jobs run at the same time; the property value must be a string.
        setProperty("org.quartz.threadPool.threadCount", String.valueOf(THREAD_COUNT));
        // RAMJobStore keeps jobs and triggers in memory only, so scheduled timers do not outlive
        // the scheduler.
        setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
    }
}
