package com.bridelin.fileSystem.events;

/**
 * A queue of its own that listeners feed with events; the event broker drives, pauses and resumes
 * it together with the main event queue.
 */
public interface EventSubQueue
{
    /**
     * Returns the stack trace recorded at the oldest insertion not yet reported, and clears it.
     *
     * @return null when no event was added since the last call
     */
    String getLastUnusedEventStacktrace();

    /**
     * Processes the events present on entry.
     *
     * @return true if the queue is empty afterwards
     */
    boolean processCurrentEvents();

    /** Processes events until the queue is empty. */
    void processAllEvents();

    /**
     * Paired with resumeProcessing; the broker calls both together with those of the main queue.
     */
    void pauseProcessing();

    void resumeProcessing();
}
