package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.util.RuntimeProperties;

import java.util.List;
import java.util.Map;

/**
 * Stores various statistics of how a single agent uses resources. Collects detailed data from callbacks, selects
 * what to record in this object as statistics for a single agent.
 */
public class ExtendedAgentDataStore
  {
    /**
     * Becomes true the first time TaskArchives accepts an event for this agent, and is never
     * reset.
     */
    private boolean m_isArchived = false;
    private ExtendedAgentData m_detailedData = new ExtendedAgentData(); 
    private ServerTaskAgent m_agent = null;
    
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ExtendedAgentDataStore.java#2 $");
      }
    
    /**
     * Constructor.
     * @param p_agent agent for this extended data gathering
     */
    public ExtendedAgentDataStore(ServerTaskAgent p_agent)
      {
        m_agent = p_agent;
      }
    
    /**
     * Called when an SQL query is finished, and returns the status of
     * passing the data on to the TaskArchive.
     * @param p_duration duration in milliseconds
     * @param p_updatedRows if the query was an update, the number of affected rows
     * @return true if the query run was stored in the archives.
     */
    public synchronized boolean reportQueryFinished(long p_duration, int p_updatedRows)
      {
        // Without an agent nothing is reported and the result is false.
        if (m_agent==null)
          return false;
        
        // The query duration is sent as a LONGEST_QUERY event. The current archived flag goes
        // along, so TaskArchives knows whether this agent is already stored.
        if (TaskArchives.getInstance().reportEvent(m_agent, TaskArchives.Metrics.LONGEST_QUERY, p_duration, m_isArchived))
          m_isArchived = true;
        
        // MOST_UPDATED_ROWS is reported only for positive row counts.
        if (p_updatedRows>0)
          {
            if (TaskArchives.getInstance().reportEvent(m_agent, TaskArchives.Metrics.MOST_UPDATED_ROWS, p_updatedRows, m_isArchived))
              m_isArchived=true;
          }
        return m_isArchived;
      }
    
    /**
     * Called when the task hit an exception; the exception is kept only if the report was archived.
     * @param p_exception exception thrown by the task
     * @return true if the exception was recorded
     */
    public synchronized boolean reportException(Throwable p_exception)
      {
        // The stack trace is kept only while the agent is archived.
        if (standardReport(TaskArchives.Metrics.EXCEPTION, System.currentTimeMillis()))
          {
            m_detailedData.setException(p_exception);
            return true;
          }
        return false;
      }
    
    /**
     * Called when a multi-transaction task finishes a single internal transaction, kept
     * report of statistics.
     * @param p_longestDuration longest singe transaction duration in milliseconds
     * @param p_number number of transactions that the multi-transaction task executed so far
     * @return true if anything was recorded in storage
     */
    public synchronized boolean reportTransactionEnded(long p_longestDuration, int p_number)
      {
        // Both metrics are always reported, also once the agent is archived.
        return standardReport(TaskArchives.Metrics.LONGEST_TRANS_MULTI, p_longestDuration)
            | standardReport(TaskArchives.Metrics.MOST_TRANS_MULTI, p_number);
      }
    
    
    /**
     * Called when the task finished, and returns info also if any data was kept at all.
     * @param p_duration duration of the task in milliseconds
     * @return true if any data was save in storage
     */
    public synchronized boolean reportFinish(long p_duration)
      {
        return standardReport(TaskArchives.Metrics.LONGEST_TASK, p_duration);
      }
    
    /**
     * Called when the tasks starts.
     * @return true if any data was save in storage
     */
    public synchronized boolean reportStart()
      {
        return standardReport(TaskArchives.Metrics.ALL_TASKS, System.currentTimeMillis());
      }
    
    /**
     * Called when the tasks starts and is identified as long-running task.
     * @return true if any data was save in storage
     */
    public synchronized boolean reportStartLong()
      {
        return standardReport(TaskArchives.Metrics.ALL_LONG_TASKS, System.currentTimeMillis());
      }
    
    /**
     * Stores information from where an agent tried to do cache reads and changes.
     * @param p_readEntries list of all filesystem entries that were read by the agent
     * @param p_changedEntries list of all filesystem entries the the agent really modified
     * @return returns false if no data was logged because an entry already exists with "better" status.
     */
    public synchronized boolean reportCacheStatus(Map<String, ? extends Object> p_readEntries, List<DirectoryEntry> p_changedEntries)
      {
        // With both collections empty nothing is reported and the current archived state is
        // returned. Both collections must be non-null.
        if (p_readEntries.size()==0 && p_changedEntries.size()==0)
          return m_isArchived;
        
        // Cache size is measured by read entries only; changed entries do not count toward
        // BIGGEST_CACHE.
        if (standardReport(TaskArchives.Metrics.BIGGEST_CACHE, p_readEntries.size()))
          {
            // The number of printed roots comes from a runtime property, defaulting to 5.
            CompactFullpathList l_compactRead = new CompactFullpathList(RuntimeProperties.getInstance().getIntegerValue("ExtendedAgentDataStore.NumberOfReadPathsMax", 5));
            for (String l_path : p_readEntries.keySet())
              {
                l_compactRead.addPath(l_path);
              }
            CompactFullpathList l_compactChanged = new CompactFullpathList(RuntimeProperties.getInstance().getIntegerValue("ExtendedAgentDataStore.NumberOfChangedPathsMax", 5));
            for (DirectoryEntry l_entry : p_changedEntries)
              {
                l_compactChanged.addPath(l_entry.getName());
              }
            m_detailedData.setCacheStatuses(l_compactRead.getShortDescription(), l_compactChanged.getShortDescription());
            return true;
          }
        return false;
      }
    
    /**
     * Adds an information about the query, and stores this information as
     * required.
     * @param p_data query information
     */
    public synchronized void addQuery(SqlQueryDetailedData p_data)
      {
        // Queries are only recorded once the agent is archived; earlier queries are dropped.
        if (m_isArchived)
          {
            m_detailedData.setLastQuery(p_data);
            // Strictly longer queries win, so on a tie the earlier query is kept.
            if (m_detailedData.getLongestQuery() == null 
                || m_detailedData.getLongestQuery().getDurationInMs()<p_data.getDurationInMs())
              {
                m_detailedData.setLongestQuery(p_data);
              }
          }
      }
    
    /**
     * Lets owner know that the data was stored by this agent, and maybe the data
     * should be gathered.
     * @return true if the data has been stored in archive
     */
    public synchronized boolean isArchived()
      {
        return m_isArchived;
      }
    
    /**
     * Gets an encoded representation of the detailed data, to be stored in the archives.
     * @return Encoded archived data using Base64Internal
     */
    public synchronized String getDetailedDataEncoded()
      {
        return m_detailedData.encode();
      }
    
    /**
     * Reports recoding some of the statistics that does nothing but pass parameters to
     * TaskArchive.
     * @param p_metrics event metrics (statistical metric of an important event)
     * @param p_metricsValue value for the event (certain metrics interpret this value in some way)
     * @return true if any data was save in storage
     */
    private boolean standardReport(TaskArchives.Metrics p_metrics, long p_metricsValue)
      {
        if (m_agent==null)
          return false;
        // The flag only ever goes from false to true, so later rejections do not undo an earlier
        // archive.
        if (TaskArchives.getInstance().reportEvent(m_agent, p_metrics, p_metricsValue, m_isArchived))
          m_isArchived=true;
        return m_isArchived;
      }
    
    
    
}
