package blackboard.platform.log.impl;

import blackboard.base.InitializationException;

import java.io.File;

/**
 * Destination that a queued log writes its entries to.
 */
public interface LogSink
{
  /**
   * Set before initialize.
   */
  void setLogFile(File logFile);

  File getLogFile();

  void setCopyToConsole(boolean copyToConsole);

  /** Prepares the sink; called once before entries are added. */
  void initialize() throws InitializationException;

  /**
   * Entries may stay pending until flush or close.
   */
  void addEntry(LogEntry entry);

  /** Writes all pending entries. */
  void flush();

  /** Writes all pending entries and releases the destination. */
  void close();
}
