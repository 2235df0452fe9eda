package blackboard.platform.dataintegration.impl;

import blackboard.persist.Id;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.log.AggregatingLogger;
import blackboard.platform.log.Log;
import blackboard.platform.log.impl.LogSink;

/**
 * Internal data integration extension interface for logger support. 
 *
 */
public interface InternalDataIntegrationLogUtilManager
{
  /**
   * Key used to look up the implementation in the extension registry.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.internalDataIntegrationLogUtilManager";
  
  /**
   * Get the log instance for a given data integration
   * @param dataIntegration
   * @return
   */
  Log getInstanceByDataIntegration(DataIntegration dataIntegration);
  /**
   * Get the log instance that is system-initiated (no data integration)
   * @return
   */
  Log getSystemInstance();
  /**
   * Allows overriding the log messages re-directed to the system-level.  In result, all the LogSink passed in through
   * this method should be closed by the caller by themselves.
   * @param anOverrideLogSink
   */
  void setOverrideLogSink(LogSink anOverrideLogSink);
  /**
   * A more simplified option than setOverrideLogSink(LogSink anOverrideLogSink).  
   * This would allow client to pass in a log override to catch all the log messages.
   * @param aLog a system-level log
   */
  void setOverrideLog(Log aLog);
  
  /**
   * Start aggregation of processor warnings & errors for all non-terminal and terminal log instances for the given data integration 
   * @param dataIntegration
   */
  void startAggregating(DataIntegration dataIntegration);
  
  /**
   * Finish aggregation of processor warnings & errors for all non-terminal and terminal log instances for the given data integration 
   * @param dataIntegration
   */
  String finishAggregating(DataIntegration dataIntegration);
  
  /**
   * Finish aggregation of processor warnings & errors for all non-terminal and terminal log instances for the given data integration 
   * @param dataIntegration
   * @param resetAggregateBuffer when this flag is true, the aggregate buffer will be reset.
   */
  String finishAggregating(DataIntegration dataIntegration, boolean resetAggregateBuffer);
  
  /**
   * Get the aggregating logger (the superset of Log) for the given data integration.
   * @param dataIntegration
   * @return
   */
  AggregatingLogger getAggregatingLogger(DataIntegration dataIntegration);
  
  /**
   * Remove the logger accord to a data integration which is due to be removed
   * @param dataIntegrationId
   */
  void removeLogger(Id dataIntegrationId);
  
  /**
   * This is re-direct the current log output to a particular dataset.
   * It's only valid during the duration the method is invoked.
   * This is useful in the case where a single data integration can result in multiple
   * dataset (ie. "Clone Course" incoming stream data integration will result in multiple dataset).
   * @param log
   * @param dataSetUid
   */
  void setLoggerDataSetUid(Log log, String dataSetUid);
  
}
