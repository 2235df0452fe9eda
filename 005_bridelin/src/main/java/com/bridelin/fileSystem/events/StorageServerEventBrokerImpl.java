package com.bridelin.fileSystem.events;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.ThreadPool;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.api.EndTransactionEvent;
import com.bridelin.storageServer.api.EndTransactionEventListener;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.events.UniqueEvent;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.eventDump.EventDumpData;

import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handles events, which are exceptional things that listeners may be interested in.
 */

public class StorageServerEventBrokerImpl extends PeriodicDaemonThread {

  /**
   * Return the internal List of listeners by event class name, for an asynchronous event.
   *
   * @return A Map (keyed by event class name) of Lists of StorageServerEventListener objects.
   */
  public static Map<String, List<StorageServerEventListener>> getAsynchEventClasses() {
    return m_asyncEventClasses;
  }


  /**
   * Returns the asynch event queue.
   *
   * @return a vector of AsynchStorageServerEvent objects
   */
  public static List<AsyncStorageServerEvent> getAsynchEventsQueue() {
    return m_asyncEventQueue;
  }


  /**
   * Get a singleton instance of this class.
   *
   * @return StorageServerEventBrokerImpl
   */
  public static StorageServerEventBrokerImpl getInstance() {
    if (m_singleton == null)
      throw new NullPointerException("probable circular dependency");
    return m_singleton;
  }


  /**
   * Add a listener to the broadcast list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listener - The listener to add.
   * @throws InternalException
   */
  public static void addAsyncListener(final StorageServerEventListener p_listener) throws InternalException {
    checkAddingEndTransactionListener(p_listener);
    addListener(m_asyncEventClasses, p_listener);
    if (p_listener.getEventSubQueue() != null) {
      m_eventSubQueues.add(p_listener.getEventSubQueue());
    }
  }


  /**
   * Add a listener to the broadcast list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listener - The listener to add.
   * @throws InternalException
   */
  public static void addSyncListener(final StorageServerEventListener p_listener) throws InternalException {
    if (p_listener.getEventSubQueue() != null) {
      throw new InternalException("Tried to add listener with event subqueue to the sync listeners!");
    }
    addListener(m_syncEventClasses, p_listener);
  }


  /**
   * Add a listener to the broadcast list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listener - The listener to add.
   * @throws InternalException
   */
  public static void addImmedListener(final StorageServerEventListener p_listener) throws InternalException {
    if (p_listener.getEventSubQueue() != null) {
      throw new InternalException("Tried to add listener with event subqueue to the immed listeners!");
    }
    addListener(m_immedEventClasses, p_listener);
  }


  /**
   * Add a listener to the broadcast list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listen - The listener to add.
   * @throws InternalException
   */
  public static void addAsyncListener(final EventListener p_listen) throws InternalException {
    checkAddingEndTransactionListener(p_listen);

    if (p_listen instanceof StorageServerEventListener) {
      StorageServerEventListener l_listener = (StorageServerEventListener)p_listen;
      addAsyncListener(l_listener);

      if (((StorageServerEventListener)p_listen).getEventSubQueue() != null) {
        m_eventSubQueues.add(((StorageServerEventListener)p_listen).getEventSubQueue());
      }
    }
    else {
      Class<?>[] l_listensFor = ListenerShim.getListensFor(p_listen);
      for (int i = 0; i < l_listensFor.length; ++i) {
        StorageServerEventListener l_listener = ListenerShim.findListenerShim(p_listen, l_listensFor[i]);
        if (l_listener == null) {
          l_listener = new ListenerShim(p_listen, l_listensFor[i]);
          ListenerShim.addListenerShim(l_listener);
        }

        addAsyncListener(l_listener);
      }
    }
  }


  /**
   * Add a listener to the broadcast list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listen - The listener to add.
   * @throws InternalException
   */
  public static void addSyncListener(final EventListener p_listen) throws InternalException {
    if (p_listen instanceof StorageServerEventListener) {
      StorageServerEventListener l_listener = (StorageServerEventListener)p_listen;
      addSyncListener(l_listener);
    }
    else {
      Class<?>[] l_listensFor = ListenerShim.getListensFor(p_listen);
      for (int i = 0; i < l_listensFor.length; ++i) {
        StorageServerEventListener l_listener = ListenerShim.findListenerShim(p_listen, l_listensFor[i]);
        if (l_listener == null) {
          l_listener = new ListenerShim(p_listen, l_listensFor[i]);
          ListenerShim.addListenerShim(l_listener);
        }

        addSyncListener(l_listener);
      }
    }
  }


  /**
   * Add a listener to the broadcast list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listen - The listener to add.
   * @throws InternalException
   */
  public static void addImmedListener(final EventListener p_listen) throws InternalException {
    if (p_listen instanceof StorageServerEventListener) {
      StorageServerEventListener l_listener = (StorageServerEventListener)p_listen;
      addImmedListener(l_listener);
    }
    else {
      Class<?>[] l_listensFor = ListenerShim.getListensFor(p_listen);
      for (int i = 0; i < l_listensFor.length; ++i) {
        StorageServerEventListener l_listener = ListenerShim.findListenerShim(p_listen, l_listensFor[i]);
        if (l_listener == null) {
          l_listener = new ListenerShim(p_listen, l_listensFor[i]);
          ListenerShim.addListenerShim(l_listener);
        }

        addImmedListener(l_listener);
      }
    }
  }


  /**
   * Remove a listener from the broadcast list.
   *
   * @param p_listener The listener to remove.
   */
  public static void removeAsyncListener(final StorageServerEventListener p_listener) {
    removeListener(m_asyncEventClasses, p_listener);
  }


  /**
   * Remove a listener from the broadcast list.
   *
   * @param p_listener The listener to remove.
   */
  public static void removeSyncListener(final StorageServerEventListener p_listener) {
    removeListener(m_syncEventClasses, p_listener);
  }


  /**
   * Remove a listener from the broadcast list.
   *
   * @param p_listener The listener to remove.
   */
  public static void removeImmedListener(final StorageServerEventListener p_listener) {
    removeListener(m_immedEventClasses, p_listener);
  }


  /**
   * Should be called to wait for the broker to tell all listeners.
   *
   * @throws InternalException
   */
  public void waitForCleanQueues() throws InternalException {
    if (!ParameterMaster.SERVER_INSTANCE) {
      return;
    }

    if (m_processingPaused.get()) {
      throw new InternalException("Cannot call WaitForCleanQueues during the broker being paused");
    }

    String l_queuesLogFilePath = LogFileManager.getInstance().getQueuesLogFilePath();
    String l_logMessage = "";
    if (l_queuesLogFilePath != null) {
      l_logMessage = "\nYou can observe the queue status in " + l_queuesLogFilePath;
    }

    XSSLog.log(5, "StorageServerEventBrokerImpl:188", "Waiting for clearing all event queues (" + getNumberOfAsyncEvents() + " main events)." + l_logMessage);

    // clear the stored stack trace so that only later insertions are reported:
    getLastUnusedEventStacktrace();

    // Snapshot of the insertion counter: the first loop only waits until the events queued before
    // this point have been taken (m_firstAbsoluteNumber catches up), so events added later by
    // listeners do not extend this phase. Example: first=5, last=12 means seven events are still
    // ahead of this mark.
    long l_lastEventNumber = m_lastAbsoluteNumber;

    // We are giving time to the broker to handle the events before forcing its queue to be processed:
    while ((m_firstAbsoluteNumber < l_lastEventNumber) &&
           (getNumberOfAsyncEvents() > 0 || !allTellListenersDead())) {
      try {
        sleep(SLEEP_TIME);
      }
      catch (InterruptedException l_ie) {
        // Ignored, nothing to do here
      }
    }

    // Second phase waits at most 30 seconds (30000 ms) for the queue to empty and all
    // tell-listener runnables to finish, but keeps waiting past that limit until SystemStarter
    // reports all servlets destroyed.
    long l_targetTime = System.currentTimeMillis() + 30000L;
    while ((getNumberOfAsyncEvents() > 0 || !allTellListenersDead()) &&
           (System.currentTimeMillis() < l_targetTime || !SystemStarter.allServletsDestroyed())) {
      try {
        sleep(SLEEP_TIME);
      }
      catch (InterruptedException l_ie) {
        // Ignored, nothing to do here
      }
    }

    // Sub-queues are driven by hand only once no tell-listener runnable is active, so no
    // asynchronous listener can still be feeding them while they are processed here.
    if (allTellListenersDead()) {
      for (EventSubQueue l_subQueue : m_eventSubQueues) {
        // mark the stack trace:
        l_subQueue.getLastUnusedEventStacktrace();
      }

      for (EventSubQueue l_subQueue : m_eventSubQueues) {
        // A false return from processCurrentEvents is treated as the sub-queue not finishing in
        // normal time; the message appends the insertion stack trace when one was recorded.
        if (!l_subQueue.processCurrentEvents()) {
          String l_stack = l_subQueue.getLastUnusedEventStacktrace();
          String l_msg = l_subQueue.getClass().getSimpleName()
                       + " event queue not processed in normal time. ";
          if (l_stack != null) {
            l_msg += "Events added.";
          }

          if (l_stack != null) {
            l_msg += l_stack;
          }

          XSSLog.log(38, "StorageServerEventBrokerImpl:235", l_msg);
        }
      }
    }

    // Reached only when some tell-listener runnable is still registered after the timed waits; the
    // stored stack trace shows where the first event after the last clearance was inserted.
    if (!allTellListenersDead()) {
      String l_stack = getLastUnusedEventStacktrace();
      String l_msg = "Main event queue not processed in normal time (" + getNumberOfAsyncEvents() + " events). ";
      if (l_stack != null) {
        l_msg += "Events added.";
      }

      if (l_stack != null) {
        l_msg += l_stack;
      }

      XSSLog.log(38, "StorageServerEventBrokerImpl:235", l_msg);
    }

    //
    // Block new events from non-event threads while the remaining queues are drained.
    //
    boolean l_previousShutdownState = setSystemEventsBlocked(true);

    // l_runMe is always null here, so a dedicated non-daemon drain thread is always started. It is
    // registered before start() so allTellListenersDead() cannot report true before the thread has
    // run.
    Thread l_runMe = null;
    if (l_runMe == null) {
      TellListenersRunnable l_runnable = new TellListenersRunnable();
      l_runMe = new Thread(l_runnable, "TellListenersRunnableForShutdown");
      registerTellListenerThreadRunning(l_runnable);
      l_runMe.setDaemon(false);
      l_runMe.start();
    }

    // Events raised on event threads are still accepted while blocked (raiseAsyncEvent only waits
    // for non-asynchronous contexts), so the queue can grow while this loop runs; it ends only
    // when the queue is empty.
    boolean l_queueHasItems = getNumberOfAsyncEvents() > 0;
    while (l_queueHasItems) {
      try {
        sleep(SLEEP_TIME);
      }
      catch (InterruptedException l_ie) {
      }

      l_queueHasItems = getNumberOfAsyncEvents() > 0;
    }

    // An interrupt ends this wait early; the sub-queue flush below then runs regardless.
    try {
      while (!allTellListenersDead()) {
        sleep(SLEEP_TIME);
      }
    }
    catch (InterruptedException e) {}

    // Sub-queues are flushed last, after the main queue is empty and no runnable is active,
    // because main-queue listeners may feed events into them. A failure in one sub-queue is logged
    // and the remaining sub-queues are still processed.
    for (EventSubQueue l_subQueue : m_eventSubQueues) {
      try {
        l_subQueue.processAllEvents();
      }
      catch (Exception l_e) {
        XSSLog.logException(0, "StorageServerEventBrokerImpl:205", "Failed to process events during cleanup process. Processor: " + l_subQueue, l_e);
      }
    }

    //
    // If the pending flag was false before, be nice and unset the shutdown flag.
    //
    if (l_previousShutdownState == false) {
      setSystemEventsBlocked(false);
    }
  }


  /**
   * Clear all listeners and event classes.
   */
  public static void clearListeners() {
    // Blocking comes first so user threads stop adding events. Pausing next makes
    // getNextAsyncEvent return null, so the running runnables exit after their current event; the
    // tables are replaced only once none remain.
    boolean l_previousShutdownState = setSystemEventsBlocked(true);

    pauseEventProcessing();

    // Waits with no time limit; a listener that never returns keeps this loop spinning forever.
    while (!getInstance().allTellListenersDead()) {
      try {
        sleep(SLEEP_TIME);
      }
      catch (InterruptedException e) {
      }
    }

    for (EventSubQueue l_subQueue : m_eventSubQueues) {
      l_subQueue.pauseProcessing();
    }

    try {
      if (XSSLog.m_bMiscTrace) {
        XSSLog.log(38, "StorageServerEventBrokerImpl:130", "Clearing all listeners");
      }
      // The maps are replaced rather than cleared, so a thread already holding the old map (or the
      // map returned by getAsynchEventClasses) keeps seeing the old listeners. m_eventSubQueues is
      // not cleared.
      m_asyncEventClasses = new Hashtable<String, List<StorageServerEventListener>>(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
      m_syncEventClasses = new Hashtable<String, List<StorageServerEventListener>>(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
      m_immedEventClasses = new Hashtable<String, List<StorageServerEventListener>>(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
    }
    finally {
      //
      // If the pending flag was false before, be nice and unset the shutdown flag.
      //
      if (l_previousShutdownState == false) {
        // The unblock call also resumes main and sub-queue processing, so processing stays paused
        // when blocking was already on before this call.
        setSystemEventsBlocked(false);
      }
    }
  }


  /**
   * Blocks or unblocks event processing.
   *
   * @param p_blockEvents when true - events are blocked immediately and remain blocked
   *                      when false - events are unblocked immediately
   * @return returns the previous system events blocked setting.
   */
  public static synchronized boolean setSystemEventsBlocked(boolean p_blockEvents) {
    // Processing is resumed before the flag drops, so a user thread released from the wait loop in
    // raiseAsyncEvent finds a queue that is being drained. Blocking (true) does not pause
    // processing.
    if (p_blockEvents == false) {
      // if processing should be unblocked then do so before unblocking events.
      resumeEventProcessing();
      for (EventSubQueue l_subQueue : m_eventSubQueues) {
        l_subQueue.resumeProcessing();
      }
    }

    boolean l_previous = m_blockEvents;
    m_blockEvents = p_blockEvents;

    return l_previous;
  }


  /**
   * Does some general necessary changes to insert a given set of events into their respective queues.
   * @param p_events The events to insert into the queues
   * @param p_context The context to use for putting the events in the queues.
   */
  public static void raiseSetOfAsyncEvents(List<FileSystemEvent> p_events, Context p_context) {
    // Holds the list's monitor while iterating so that code also synchronizing on the list cannot
    // change it mid-loop. Note that raiseAsyncEvent can sleep here while events are blocked, and
    // the lock is kept during that wait.
    synchronized (p_events) {
      for (int i = 0; i < p_events.size(); ++i) {
        raiseAsyncEvent(p_events.get(i), p_context);
      }
    }
  }


  /**
   * Raises an event to work asynchronously.
   *
   * @param p_event The event to process
   * @param p_context If the context is already marked as running in an asynch event, an end transaction event is ignored.
   */
  public static void raiseAsyncEvent(FileSystemEvent p_event, Context p_context) {
    // A context marked by makeContextCommittableDuringShutdown is treated as an event thread: it
    // is never held back by blocking, so listeners can raise follow-up events during a drain.
    boolean l_isAsynchEvent = isProcessingAsyncEvent(p_context);


    // allow all async events to run during shutdown so that we clear our queue
    // this allows listeners to raise new events during shutdown.

    // if this is not an asynchronous event (ie created by the user)
    // and we have to wait for events to be unblocked, do so
    // otherwise free the event thread.
    if (!l_isAsynchEvent) {
      // Busy-waits in 100 ms steps with no time limit, and interrupts are swallowed, so the caller
      // stays here until blocking is lifted.
      while (m_blockEvents) {
        try {
          sleep(SLEEP_TIME);
        }
        catch (InterruptedException l_ie) {
          // Ignored, nothing to do here
        }
      }
    }

    // end transaction events raised while processing an async event are skipped
    if (!l_isAsynchEvent || !(p_event instanceof EndTransactionEvent)) {
      AsyncStorageServerEvent l_sse = new AsyncStorageServerEvent(p_event, p_context);
      addAsyncEvent(l_sse);
    }
  }


  /**
   * Does some general necessary changes to insert a given set of events into their respective queues.
   * @param p_events The events to insert into the queues
   * @param p_context The context to use for putting the events in the queues.
   * @throws Exception
   * @throws VetoEventException
   */
  public static void raiseSetOfSyncEvents(List<FileSystemEvent> p_events, Context p_context) throws Exception, VetoEventException {
    synchronized (p_events) {
      for (int i = 0; i < p_events.size(); ++i) {
        raiseSyncEvent(p_events.get(i), p_context);
      }
    }
  }


  /**
   * Raises an event to work synchronously.
   *
   * @param p_event The event to process
   * @throws Exception
   * @throws VetoEventException Thrown in the veto process
   */
  public static void raiseSyncEvent(FileSystemEvent p_event, Context p_context) throws Exception, VetoEventException {
    StorageServerEvent l_sse = new StorageServerEvent(p_event, p_context);
    processSyncEvent(l_sse);
  }


  /**
   * Raises an event to work synchronously.
   *
   * @param p_event The event to process
   * @throws Exception
   * @throws VetoEventException Thrown in the veto process
   */
  public static void raiseImmedEvent(FileSystemEvent p_event, Context p_context) throws Exception, VetoEventException {
    StorageServerEvent l_sse = new StorageServerEvent(p_event, p_context);
    processImmedEvent(l_sse);
  }


  /**
   * Tell every listener listening for an end of transaction event that the transaction is ending.
   *
   * @param p_context the context of the transaction
   * @throws Exception
   * @throws VetoEventException
   */
  public static void raiseTransactionEndingEvent(Context p_context) throws Exception, VetoEventException {
    // One event instance goes to immediate listeners, then synchronous ones, then possibly the
    // async queue. A VetoEventException from the immediate stage stops the later stages.
    EndTransactionEventImpl l_event = new EndTransactionEventImpl(p_context);
    raiseImmedEvent(l_event, p_context);
    raiseSyncEvent(l_event, p_context);

    // The asynchronous end transaction event is only raised outside of asynchronous
    // event processing and only when asynchronous end transaction events are enabled.
    if (!isProcessingAsyncEvent(p_context) && UseAsyncEndTransactionEvents.useAsyncEndTransactionEvents()) {
      raiseAsyncEvent(l_event, p_context);
    }
  }


  /**
   * Return the size of the async event queue.
   * @return The size of the async event queue, or 0 while processing is paused.
   */
  public static int getNumberOfAsyncEvents() {
    // Reporting 0 while paused makes the drain and thread-start loops see an empty queue even when
    // events are pending, so waitForCleanQueues refuses to run while paused.
    if (m_processingPaused.get()) {
      return 0;
    }

    return m_asyncEventQueue.size();
  }


  /**
   * Checks to see if a given context is marked as a context for a committable transaction during shutdown
   * @param p_context Context to check
   * @return boolean Indicator as to whether or not the passed in context is marked as a committable context during shutdown
   */
  public static boolean isProcessingAsyncEvent(Context p_context) {
    // Only the exact string "true" under this key counts; a missing entry or any other value means
    // not asynchronous. p_context must not be null.
    String l_isAsynchEventString = (String)p_context.getTransactionalData().get(ASYNCHRONOUS);
    if (l_isAsynchEventString != null) {
      return l_isAsynchEventString.equals(TRUE);
    }

    return false;
  }


  /**
   * Marks the system as shutting down; set by the thread that drains the event queues at shutdown.
   */
  public static void setSystemInShutdown() {
    m_systemInShutdown = true;
  }


  public static boolean isSystemInShutdown() {
    return m_systemInShutdown;
  }


  /**
   * Marks a given context as something which should be completed because it is allowed to run during shutdown
   * @param p_context Context to mark
   */
  public static void makeContextCommittableDuringShutdown(Context p_context) {
    p_context.getTransactionalData().put(ASYNCHRONOUS, TRUE);
  }


  /**
   * Provides the given event dump data with information about the current event queue.
   * @param p_eventDumpData Data to give event information too.
   */
  public static void provideEventDumpData(EventDumpData p_eventDumpData) {
    // lock the Queue for the duration of the processing - no changes
    // can occur in the meantime.
    synchronized (m_asyncEventQueue) {
      // Holding the queue's monitor excludes addAsyncEvent and getNextAsyncEvent, which lock the
      // same object, for the whole classification.
      p_eventDumpData.startAddingEventData();
      if (CollectionUtils.isNotEmpty(m_asyncEventQueue)) {
        for (Iterator i = m_asyncEventQueue.iterator(); i.hasNext();) {
          AsyncStorageServerEvent l_event = (AsyncStorageServerEvent)i.next();

          p_eventDumpData.classifyEvent(l_event);
        }
      }
    }
  }


  public static void forceAcceptAsyncEvents() {
    // Once set, the flag is never cleared in this class.
    m_forceAcceptEvents = true;
  }


  @Override
  protected void performAction() {
    // send up a periodic message on an event thread if there is work to do.
    // note that we are choosing to start up thread RIGHT NOW.
    XSSLog.registerThreadForLogging("xyEvtBroker");
    // Runs once a second (see the interval below) and starts a runnable only when events are
    // waiting.
    startTellListenerThreads();
  }


  @Override
  protected long getInitialPeriodicRunIntervalMillis() {
    // Wake thread up once a second to ensure events are being processed
    return 1000;
  }


  @Override
  protected void logError(String p_strLoc, String p_strMsg) {
    XSSLog.log(0, p_strLoc, p_strMsg);
  }


  @Override
  protected void logError(String p_strLoc, String p_strMsg, Throwable p_e) {
    XSSLog.logException(0, p_strLoc, p_strMsg, p_e);
  }


  @Override
  protected void logInfo(String p_strLoc, String p_strMsg) {
    if (XSSLog.m_bInfo) {
      XSSLog.log(1, p_strLoc, p_strMsg);
    }
  }


  @Override
  protected void logTrace(String p_strLoc, String p_strMsg) {
    if (XSSLog.m_bMiscTrace) {
      XSSLog.log(38, p_strLoc, p_strMsg);
    }
  }


  /**
   * Constructor.
   */
  private StorageServerEventBrokerImpl() {
    super("StorageServerEventBrokerImpl");
  }


  /**
   * Returns the stack trace of the first event insertion since the last call, and clears it.
   * @return the stored stack trace, or null if no event was inserted since the last call
   */
  private static String getLastUnusedEventStacktrace() {
    // Shares the queue monitor with addAsyncEvent, so a trace cannot be set between the read and
    // the clear.
    String l_lastStacktrace;
    // clear the stored stack trace and return the one that was set before this clearance.
    synchronized (m_asyncEventQueue) {
      l_lastStacktrace = m_stacktrace;
      m_stacktrace = null;
    }
    return l_lastStacktrace;
  }


  /**
   * Adds a listener to the passed in containter.
   * @param p_eventClasses Container to add listener.
   * @param p_listener Listener to add.
   */
  private static void addListener(Map<String, List<StorageServerEventListener>> p_eventClasses, StorageServerEventListener p_listener) {
    // Throws exception if listensFor returns illegal classes.
    Class<?>[] l_eventClass = p_listener.listensFor();
    for (int i = 0; i < l_eventClass.length; ++i) {
      if (!FileSystemEvent.class.isAssignableFrom(l_eventClass[i])) {
        throw new IllegalArgumentException("StorageServerEventBrokerImpl:62 - " + l_eventClass[i].getName());
      }
    }

    for (int i = 0; i < l_eventClass.length; ++i) {
      addListener(p_eventClasses, l_eventClass[i], p_listener);
    }
  }


  /**
   * Add one and only one listener class to the event listener list. Note that the listener will only get one copy of events that it is 'fired' from.
   *
   * @param p_listener - The listener to add.
   * @param p_eventClass The event class to add the listener to
   */
  private static synchronized void addListener(Map<String, List<StorageServerEventListener>> p_eventClasses, Class<?> p_eventClass, StorageServerEventListener p_listener) {
    if (!FileSystemEvent.class.isAssignableFrom(p_eventClass)) {
      throw new IllegalArgumentException("StorageServerEventBrokerImpl:62");
    }

    // Disallow multiple copies of the same listener
    removeListener(p_eventClasses, p_eventClass, p_listener);

    // Keyed by exact class name; getListeners looks up the event's runtime class only, so a
    // listener for a supertype or interface never receives subclass events.
    List<StorageServerEventListener> l_listeners = p_eventClasses.get(p_eventClass.getName());
    if (l_listeners == null) {
      l_listeners = new Vector<StorageServerEventListener>(APPROXIMATE_NUMBER_OF_LISTENERS_PER_EVENT_CLASS);
      p_eventClasses.put(p_eventClass.getName(), l_listeners);
    }

    l_listeners.add(p_listener);

    if (XSSLog.m_bMiscTrace) {
      XSSLog.log(38, "StorageServerEventBrokerImpl:179", "Added listener " + p_listener + " to event " + p_eventClass.getName());
    }
  }


  /**
   * Remove a listener from the broadcast list of every event class it listens for.
   *
   * @param p_listener The listener to remove.
   */
  private static void removeListener(Map<String, List<StorageServerEventListener>> p_eventClasses, StorageServerEventListener p_listener) {
    Class<?>[] l_eventClass = p_listener.listensFor();
    for (int i = 0; i < l_eventClass.length; ++i) {
      removeListener(p_eventClasses, l_eventClass[i], p_listener);
    }
  }


  /**
   * The cast assumes every list in the map is a Vector, which holds as long as lists are only
   * created in addListener.
   */
  private static synchronized void removeListener(Map<String, List<StorageServerEventListener>> p_eventClasses, Class p_eventClass, StorageServerEventListener p_listener) {
    Vector<StorageServerEventListener> l_listeners = (Vector<StorageServerEventListener>)p_eventClasses.get(p_eventClass.getName());
    if (l_listeners != null) {
      l_listeners.removeElement(p_listener);

      if (XSSLog.m_bMiscTrace) {
        XSSLog.log(38, "StorageServerEventBrokerImpl:266", "Clearing listener " + p_listener + " of class " + p_eventClass.getName());
      }
    }
  }


  /**
   * Add an event to the end of the ASYNCH queue.
   *
   * @param p_see - An StorageServerEvent that has an event to process.
   */
  private static void addAsyncEvent(AsyncStorageServerEvent p_see) {
    // Events are only accepted on a server instance, while the broker is running,
    // or when accepting them has been forced.

    if (ParameterMaster.SERVER_INSTANCE || getInstance().isRunning() || m_forceAcceptEvents) {
      synchronized (m_asyncEventQueue) {
        // The weak set mirrors unique events still queued. A duplicate found by isDuplicateOf is
        // dropped and its stack trace is never recorded.
        if (p_see.getEvent() instanceof UniqueEvent) {
          Iterator it = m_uniqueAsyncEventQueue.iterator();
          while (it.hasNext()) {
            UniqueEvent l_asyncEvent = (UniqueEvent)it.next();
            if (l_asyncEvent.isDuplicateOf(p_see.getEvent())) {
              // Found the existing event, so don't add it.
              if (XSSLog.m_bMiscTrace) {
                XSSLog.log(38, "StorageServerEventBrokerImpl:723", "Found already existing unique event: " + p_see.getEvent());
              }
              return;
            }
          }

          m_uniqueAsyncEventQueue.add((UniqueEvent)p_see.getEvent());
        }

        if (XSSLog.m_bMiscTrace) {
          XSSLog.log(38, "StorageServerEventBrokerImpl:318", "Adding event to async queue: " + p_see);
        }

        m_asyncEventQueue.add(p_see);
        // Increment happens inside the queue lock with the add, so last minus first always equals
        // the queue length (both start at 1).
        m_lastAbsoluteNumber++;
        // Marks the stack trace of the first insertion since it was last cleared:
        if (m_stacktrace == null) {
          // The exception is thrown only to capture the current call stack as text; it is recorded
          // only when no trace is stored, so it marks the first insertion since the last read.
          try {
            throw new InternalException("Stacktrace of the event insertion");
          }
          catch (InternalException e) {
            m_stacktrace = StringUtil.getExceptionStackTrace(e);
          }
        }
      }
    }
  }


  /**
   * Return the next asynch event from the queue, and delete it from the queue.
   *
   * @return An StorageServerEvent that has the event and context, from the first event in the queue.
   */
  private AsyncStorageServerEvent getNextAsyncEvent() {
    // Return nothing if the processing is paused
    if (m_processingPaused.get()) {
      return null;
    }

    synchronized (m_asyncEventQueue) {
      if (m_asyncEventQueue.size() < 1) {
        return null;
      }
      // Incremented under the same lock as the removal, keeping the absolute counters consistent
      // for waitForCleanQueues.
      ++m_firstAbsoluteNumber;
      AsyncStorageServerEvent l_nextEvent = m_asyncEventQueue.remove(0);

      if (l_nextEvent.getEvent() instanceof UniqueEvent) {
        // Remove matching Unique event as well.
        m_uniqueAsyncEventQueue.remove(l_nextEvent.getEvent());
      }

      return l_nextEvent;
    }
  }


  /**
   * Should return a fixed array that is used to notify event listeners.
   *
   * @param p_event The event to find a listeners for
   */
  private StorageServerEventListener[] getListeners(Map<String, List<StorageServerEventListener>> p_eventClasses, FileSystemEvent p_event) {
    StorageServerEventListener[] l_return = null;
    String l_listenerClass = p_event.getClass().getName();

    List<StorageServerEventListener> l_listeners = p_eventClasses.get(l_listenerClass);

    if (l_listeners != null) {
      // The copy lets listeners run without holding the Vector, so concurrent add or remove does
      // not disturb the iteration. Returns null when no list exists.
      l_return = l_listeners.toArray(new StorageServerEventListener[]{});
    }

    if (XSSLog.m_bMiscTrace) {
      logListeners(p_event, l_return);
    }

    return l_return;
  }


  /**
   * Logs the listeners found for the given events if logging is enabled.
   *
   * @param p_event     The event being processed.
   * @param p_listeners the list of listeners.
   */
  private void logListeners(FileSystemEvent p_event, StorageServerEventListener[] p_listeners) {
    if (XSSLog.m_bMiscTrace) {
      int l_numListeners = p_listeners == null ? 0 : p_listeners.length;

      XSSLog.log(38, "StorageServerEventBrokerImpl:63", "Found " + l_numListeners + " listeners for event " + p_event);

      for (int i = 0; i < l_numListeners; ++i)
        XSSLog.log(38, "StorageServerEventBrokerImpl:64", "Listener " + i + " is " + p_listeners[i]);
    }
  }


  /**
   * Start a new thread to tell listeners.
   */
  private void startTellListenerThreads() {
    try {
      if (XSSLog.m_bMiscTrace) {
        XSSLog.log(38, "StorageServerEventBrokerImpl:366", "Number of events: " + getNumberOfAsyncEvents());
      }

      if (getNumberOfAsyncEvents() < 1) {
        return;
      }

      synchronized (m_threadPool) {
        if (XSSLog.m_bMiscTrace) {
          XSSLog.log(38, "StorageServerEventBrokerImpl:380", "Thread pool: " + m_threadPool);
        }

        // A new runnable starts when none is in use, or when a pool thread is free and more than
        // 10 events are waiting (the per-class listener constant reused as a threshold). Example:
        // 3 in use, 12 queued, one free thread starts a fourth.
        if (m_threadPool.getInUse() < 1 ||
            (m_threadPool.isThreadAvailable() && getNumberOfAsyncEvents() > APPROXIMATE_NUMBER_OF_LISTENERS_PER_EVENT_CLASS)) {
          TellListenersRunnable l_tellListeners = new TellListenersRunnable();
          // Registered before it is handed to the pool so allTellListenersDead() cannot see an
          // empty set in between.
          registerTellListenerThreadRunning(l_tellListeners);
          m_threadPool.runPooledThread(l_tellListeners);
        }
      }
    }
    catch (Exception l_e) {
      XSSLog.logException(0, "StorageServerEventBrokerImpl:219", "Failed to start listeners ", l_e);
    }
  }


  private synchronized void registerTellListenerThreadRunning(TellListenersRunnable p_runnable) {
    m_tellListenerRunnables.add(p_runnable);
  }


  private synchronized void registerTellListenerThreadDied(TellListenersRunnable p_runnable) {
    m_tellListenerRunnables.remove(p_runnable);
  }


  private synchronized boolean allTellListenersDead() {
    return m_tellListenerRunnables.isEmpty();
  }


  /**
   * Process a synchronous event.
   *
   * @param p_sse An StorageServerEvent that has an event to process.
   * @throws Exception
   * @throws VetoEventException
   */
  private static void processSyncEvent(StorageServerEvent p_sse) throws Exception, VetoEventException {
    StorageServerEventBrokerImpl l_eventBroker = StorageServerEventBrokerImpl.getInstance();
    l_eventBroker.processEvent(p_sse, m_syncEventClasses);
  }


  private static void processImmedEvent(StorageServerEvent p_sse) throws Exception, VetoEventException {
    StorageServerEventBrokerImpl l_eventBroker = StorageServerEventBrokerImpl.getInstance();
    l_eventBroker.processEvent(p_sse, m_immedEventClasses);
  }


  private void processEvent(StorageServerEvent p_sse, Map<String, List<StorageServerEventListener>> m_eventClasses) throws Exception, VetoEventException {
    // Send this event to any listeners that are listening.

    FileSystemEvent l_event = p_sse.getEvent();
    Context l_eventContext = p_sse.getContext();

    // get an array of listeners for this events class
    StorageServerEventListener[] l_listeners = getListeners(m_eventClasses, l_event);

    // tell the listeners
    if (l_listeners != null && l_listeners.length > 0) {
      // A listener exception (including a veto) stops the loop, so later listeners are not told
      // and the exception reaches the raiser.
      for (int i = 0; i < l_listeners.length; ++i)
        l_listeners[i].processEvent(l_eventContext, l_event);
    }
  }


  /**
   * Helps pause the process of async event handling
   */
  private static synchronized void pauseEventProcessing() {
    m_processingPaused.set(true);
  }


  /**
   * Helps resume the process of async event handling
   */
  private static synchronized void resumeEventProcessing() {
    m_processingPaused.set(false);
  }


  /**
   * Thread that notifies listeners.
   */
  protected static class TellListenersRunnable implements Runnable {
    /**
     * Creates a runnable that processes the asynchronous event queue.
     */
    public TellListenersRunnable() {
    }


    /**
     * Notify all listeners interested in the event of this thread's events.
     */
    public void run() {
      try {
        XSSLog.registerThreadForLogging("Event_" + Thread.currentThread().getId());
        processAsyncEvents();
      }
      catch (Exception l_e) {
        XSSLog.logException(0, "StorageServerEventBrokerImpl:283", "Failed to process events due to ", l_e);
      }
      finally {
        // Unregistering in finally ensures allTellListenersDead() can become true even when
        // processing throws.
        StorageServerEventBrokerImpl.getInstance().registerTellListenerThreadDied(this);
      }
    }


    protected void processAsyncEvents() {
      StorageServerEventBrokerImpl l_eventBroker = StorageServerEventBrokerImpl.getInstance();

      int l_simpleCounter = 0;

      AsyncStorageServerEvent l_sse = l_eventBroker.getNextAsyncEvent();
      while (l_sse != null) {
        StorageServerEventListener[] l_listeners = l_eventBroker.getListeners(m_asyncEventClasses, l_sse.getEvent());
        if (l_listeners != null && l_listeners.length > 0) {
          tellListeners(l_listeners, l_sse);
        }

        l_simpleCounter++;

        // After every CHECK_FOR_FINALIZATION_AFTER+1 events (5 by default), the thread gives
        // finalization a chance to catch up, pausing at most MAX_TIME_TO_PAUSE ms.
        if (l_simpleCounter > CHECK_FOR_FINALIZATION_AFTER) {
          l_simpleCounter = 0;
          ThreadManager.getInstance().waitToFinalizeObjects(MIN_TIME_DIFF_TO_WAIT, MAX_TIME_TO_PAUSE, null);
        }

        l_sse = l_eventBroker.getNextAsyncEvent();
      }
    }


    private void tellListeners(StorageServerEventListener[] p_listeners, AsyncStorageServerEvent p_sse) {
      // Context to process the events in.
      // Marked as EventProcessingContext in order to prevent various side effects related
      // to modification of read only data.
      Context l_context = null;
      try {
        try {
          // One context is shared by all listeners of the event. Each listener's work is committed
          // on its own, so one listener's failure does not undo another's committed work.
          l_context = ContextFactory.create(p_sse.getContextUser(), p_sse.getContextProperties());

          ((ContextImpl)l_context).setOperationTypeIfNotSet(14);

          for (int i = 0; i < p_listeners.length; ++i) {
            try {
              ContextImpl.markAsEventProcessingThread();
              p_listeners[i].processEvent(l_context, p_sse.getEvent());

              // commit each listener's work separately.
              l_context.commitContext();
            }
            catch (Exception l_e) {
              XSSLog.logException(0, Thread.currentThread().getName() + "@StorageServerEventBrokerImpl:280", "Listener failed to process event due to ", l_e);
              // discard the failed listener's uncommitted work before the next listener runs.
              try {
                l_context.rollbackContext();
              }
              catch (Exception l_re) {
                XSSLog.logException(0, Thread.currentThread().getName() + "@StorageServerEventBrokerImpl:281", "Failed to roll back listener work due to ", l_re);
              }
            }
          }
        }
        finally {
          // Clean the context
          if (l_context != null) {
            // Rolls back anything left uncommitted, for example by the listener that failed last.
            l_context.rollbackContext();
          }
        }
      }
      catch (BridelinException l_xe) {
        XSSLog.logException(0, "StorageServerEventBrokerImpl:306", "Failed to process events due to ", l_xe);
      }
    }
  }


  /**
   * Check whether the addition of this event might break the system. See the exception text for detailed traces.
   * @param p_listener
   * @throws InternalException
   */
  private static void checkAddingEndTransactionListener(EventListener p_listener) throws InternalException {
    // Refused only while asynchronous end-transaction events are enabled; otherwise such a
    // listener may register asynchronously.
    if (UseAsyncEndTransactionEvents.useAsyncEndTransactionEvents() && p_listener instanceof EndTransactionEventListener)
      throw new InternalException("Using an EndTransactionListener in asynchronous mode is currently disabled in the system so an attempt to register such a listener leads to an exception.");
  }


  private static final int APPROXIMATE_NUMBER_OF_EVENT_CLASSES = 10;
  private static Map<String, List<StorageServerEventListener>> m_immedEventClasses = new Hashtable<String, List<StorageServerEventListener>>(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
  private static Map<String, List<StorageServerEventListener>> m_syncEventClasses = new Hashtable<String, List<StorageServerEventListener>>(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
  private static Map<String, List<StorageServerEventListener>> m_asyncEventClasses = new Hashtable<String, List<StorageServerEventListener>>(APPROXIMATE_NUMBER_OF_EVENT_CLASSES);
  private static List<AsyncStorageServerEvent> m_asyncEventQueue = new Vector<AsyncStorageServerEvent>(0);
  /**
   * Weak keys: an entry disappears once its event is no longer referenced elsewhere, for example
   * after it leaves the main queue.
   */
  private static Set<UniqueEvent> m_uniqueAsyncEventQueue = Collections.newSetFromMap(new WeakHashMap<UniqueEvent, Boolean>());

  // Please note that when m_firstAbsoluteNumber==m_lastAbsoluteNumber then the queue
  // is empty. This of course requires that we don't get to overflow of a signed 64 bit integer.
  private static long m_firstAbsoluteNumber = 1;
  private static long m_lastAbsoluteNumber = 1;

  private static ThreadPool m_threadPool =
    new ThreadPool("TellListeners", ParameterMaster.EVENT_THREAD_MAXIMUM_COUNT.getIntValue());

  private static Set<EventSubQueue> m_eventSubQueues = new HashSet<EventSubQueue>();

  private static AtomicBoolean m_processingPaused = new AtomicBoolean(false);

  private static final int SLEEP_TIME = 100;
  private static String m_stacktrace = null;

  private static final int CHECK_FOR_FINALIZATION_AFTER =
    RuntimeProperties.getInstance().getIntegerValue("StorageServerEventBrokerImpl.checkForFinalizationAfter", 4);
  private static final int MAX_TIME_TO_PAUSE =
    RuntimeProperties.getInstance().getIntegerValue("StorageServerEventBrokerImpl.maxTimeToPause", 20000);
  private static final int MIN_TIME_DIFF_TO_WAIT =
    RuntimeProperties.getInstance().getIntegerValue("StorageServerEventBrokerImpl.minTimeDiffToWait", 2000);

  private static Set<TellListenersRunnable> m_tellListenerRunnables = new HashSet<TellListenersRunnable>();

  public static String ASYNCHRONOUS = "asynchronous";
  public static String TRUE = "true";
  private static final int APPROXIMATE_NUMBER_OF_LISTENERS_PER_EVENT_CLASS = 10;
  private static StorageServerEventBrokerImpl m_singleton;

  /**
   * Read without synchronization in raiseAsyncEvent's wait loop, so other threads may not see an
   * update right away.
   */
  private static boolean m_blockEvents = false;

  private static boolean m_forceAcceptEvents = false;

  private static volatile boolean m_systemInShutdown = false;

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/StorageServerEventBrokerImpl.java#89 $");
    // Created in the static initializer; code reached while this class is still initializing sees
    // null, which getInstance reports as a probable circular dependency.
    m_singleton = new StorageServerEventBrokerImpl();
  }
}
