package com.bridelin.util;

// basic required services for stopping a thread of any kind
public interface CleanlyStoppableThread {
  public boolean isRunning();

  /**
   * Expected to report whether the thread is currently processing work, as opposed to merely
   * running.
   */
  public boolean isWorking();

  public boolean hasFinished();

  public void stopRunning();

  /**
   * Wakes the thread so it checks for new work.
   */
  public void notifyOfWorkPending();
}
