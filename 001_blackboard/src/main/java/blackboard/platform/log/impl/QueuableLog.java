package blackboard.platform.log.impl;

/**
 * A log that accepts ready-made entries, which it queues for its sink.
 */
public interface QueuableLog extends FlushableLog
{
  /**
   * Takes an entry already built, with its own creation time and verbosity.
   */
  void addEntry(LogEntry entry);
}
