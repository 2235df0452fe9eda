/*
 * Singleton that controls three periodic daemons as one unit: NotificationUnorphaner,
 * SubscriptionExpirer and Deliverer. Start and stop are applied to each daemon, and the status
 * queries combine the three answers. Each daemon calls reportSubthreadRan after a run, which
 * records the time in m_subthreadsRuns. After each recorded run, every daemon is checked, and a
 * critical error is raised when a daemon other than the Deliverer has no recorded run within three
 * of its intervals. Listener registration is forwarded to NotificationEventListener only on a
 * server instance.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.FormatString;
import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.fileSystem.subscriptions.SubscriptionExpirer;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public final class NotificationEngine implements CleanlyStoppableThread
{

    public static NotificationEngine getInstance()
    {
        // m_instance is null only while static initialization is still running, for example when a
        // class reached during that initialization calls back here.
        if (m_instance == null)
        {throw new NullPointerException("probable circular dependency");}
        return m_instance;
    }

    public void registerListeners() throws InternalException
    {
        // Instances that are not servers leave the event listeners unregistered.
        if (ParameterMaster.SERVER_INSTANCE)
        {
            NotificationEventListener.getInstance().registerListeners();
        }
    }

    public void unregisterListeners()
    {
        if (ParameterMaster.SERVER_INSTANCE)
        {
            NotificationEventListener.getInstance().unregisterListeners();
        }
    }

    public void startThreads()
    {
        // Every managed thread is stamped with the current time before any thread starts. Without
        // this, getFailingThread would flag threads that have simply not run yet.
        resetStartTimes();

        // Only daemons that are not already running are started, so calling this again is
        // harmless.
        if (!(NotificationUnorphaner.getInstance()).isRunning())
        {
            (NotificationUnorphaner.getInstance()).startRunning();
        }

        if (!(SubscriptionExpirer.getInstance()).isRunning())
        {
            (SubscriptionExpirer.getInstance()).startRunning();
        }

        if (!(Deliverer.getInstance()).isRunning())
        {
            (Deliverer.getInstance()).startRunning();
        }

    }

    public void stopThreads()
    {
        if ((NotificationUnorphaner.getInstance()).isRunning())
        {
            (NotificationUnorphaner.getInstance()).stopRunning();
        }

        if ((SubscriptionExpirer.getInstance()).isRunning())
        {
            (SubscriptionExpirer.getInstance()).stopRunning();
        }

        if ((Deliverer.getInstance()).isRunning())
        {
            (Deliverer.getInstance()).stopRunning();
        }

        // Stamps every managed name with the current time again, just as resetStartTimes does.
        removeStartTimes();
    }

    public boolean isRunning()
    {
        // True if any one of the three daemons is running.
        return ((NotificationUnorphaner.getInstance()).isRunning() ||
                (SubscriptionExpirer.getInstance()).isRunning() ||
                (Deliverer.getInstance()).isRunning());
    }

    public boolean isWorking()
    {
        // True if any one of the three daemons is currently working.
        return ((NotificationUnorphaner.getInstance()).isWorking() ||
                (SubscriptionExpirer.getInstance()).isWorking() ||
                (Deliverer.getInstance()).isWorking());
    }

    public boolean hasFinished()
    {
        // True only when all three daemons have finished.
        return threadsFinished();
    }

    public void stopRunning()
    {
        stopThreads();
    }

    public synchronized void notifyOfWorkPending()
    {
    }

    /**
     * Records this run, then checks all the daemons. The Deliverer is excluded from reporting
     * here. Example: with a 60000 ms interval and a last run 200000 ms ago, 200000 is not below
     * 180000, so that thread is reported.
     */
    void reportSubthreadRan(String p_threadName)
    {
        m_subthreadsRuns.put(p_threadName, ServletUtil.getGMT());

        NotificationPeriodicDaemonThread l_threadNotRunning =
            getFailingThread();

        if (l_threadNotRunning != null &&
            l_threadNotRunning != Deliverer.getInstance())
        {
            // The interval appears in the message as days, hours, minutes and seconds, in the
            // default language.
            String l_interval =
                FormatString.millisToLongDHMS(l_threadNotRunning.getPeriodicRunIntervalMillis(),
                                              Parameters.getDefaultLanguage());
            // Only the deliverer has a translated thread name, and it is excluded above, so the
            // failing thread is named by its program name.
            String l_name = l_threadNotRunning.getProgramName();

            MessageBundle l_msgBundle =
                MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());

            String l_message = l_msgBundle.getFormattedString(
                "XM_NOTIF_SUBTHREAD_NOT_RUNNING_DETAILS",
                new Object[]{l_name, l_interval});

            // The formatted message goes to the critical error reporter with code 0.
            CriticalErrorReporterImpl.getInstance().reportCriticalError(0,
                                                                        l_message);
        }
    }

    private boolean threadsFinished()
    {
        return ( (NotificationUnorphaner.getInstance()).hasFinished() &&
                 (SubscriptionExpirer.getInstance()).hasFinished() &&
                 (Deliverer.getInstance()).hasFinished() );
    }

    private void resetStartTimes()
    {
        for(String l_programName: MANAGED_THREADS_NAMES)
        {
            m_subthreadsRuns.put(l_programName, ServletUtil.getGMT());
        }
    }

    private void removeStartTimes()
    {
        for(String l_programName: MANAGED_THREADS_NAMES)
        {
            m_subthreadsRuns.put(l_programName, ServletUtil.getGMT());
        }
    }

    private NotificationPeriodicDaemonThread getFailingThread()
    {
        NotificationPeriodicDaemonThread[] l_threads =
        {
            SubscriptionExpirer.getInstance(),
            NotificationUnorphaner.getInstance(),
            Deliverer.getInstance()
        };

        // MANAGED_THREADS_NAMES and l_threads are parallel arrays, so their orders must match. The
        // first thread that has no timestamp, or whose elapsed time reaches three intervals, is
        // returned.
        for (int i=0; i < MANAGED_THREADS_NAMES.length; i++)
        {
            boolean l_ranRegularly = true;
            Timestamp l_now = ServletUtil.getGMT();
            Timestamp l_threadTimestamp =
                m_subthreadsRuns.get(MANAGED_THREADS_NAMES[i]);
            if (l_threadTimestamp == null)
            { return l_threads[i]; }

            l_ranRegularly = l_ranRegularly &&
                ((l_now.getTime()-l_threadTimestamp.getTime()) <
                 (l_threads[i].getPeriodicRunIntervalMillis()*3L));
            if (!l_ranRegularly)
            { return l_threads[i]; }
        }

        return null;
    }

    /**
     * Singleton pattern, no creation allowed
     */
    private NotificationEngine()
    {
    }

    /**
     * Created before MANAGED_THREADS_NAMES is initialized. Its constructor does no work, so that
     * order does not matter.
     */
    private static NotificationEngine m_instance = new NotificationEngine();

    /**
     * Program names in the order expirer, unorphaner, deliverer. getFailingThread builds its
     * thread array in the same order.
     */
    private final static String[] MANAGED_THREADS_NAMES =
    {
        SubscriptionExpirer.getInstance().getProgramName(),
        NotificationUnorphaner.getInstance().getProgramName(),
        Deliverer.getInstance().getProgramName()
    };
    
    /**
     * Program name mapped to the GMT time of that thread's last run, or to the time of the last
     * reset.
     */
    private Map<String, Timestamp> m_subthreadsRuns = new HashMap<String, Timestamp>();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationEngine.java#39 $");
    }
}
