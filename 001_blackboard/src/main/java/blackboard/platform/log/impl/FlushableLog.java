package blackboard.platform.log.impl;

import blackboard.platform.log.Log;

/**
 * A log backed by a resource that is opened, flushed and closed.
 */
public interface FlushableLog extends Log
{
  /**
   * True from a successful open until close; a failed open leaves it false.
   */
  boolean isOpen();

  /**
   * Callers check isOpen afterwards, since a failed open does not throw.
   */
  void open();

  void flush();

  void close();
}
