package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.DataIntegrationLogFactory;

/**
 * Clone callback of a copy run for a data integration: each completed stage is reported in the
 * integration's log.
 */
public class DataIntegrationCloneCallback implements CloneCallback
{
  private final DataIntegration _dataIntegration;

  public DataIntegrationCloneCallback(DataIntegration dataIntegration)
  {
    _dataIntegration = dataIntegration;
  }

  /**
   * The integration log is looked up on each call. interval is in milliseconds and goes into the
   * message as written.
   */
  public void callback(Stage current, String uninterpreted, long interval)
  {
    DataIntegrationLogFactory.getInstanceByDataIntegration(_dataIntegration)
        .logInfo("Copy stage " + current + " completed in " + interval + " ms: " + uninterpreted);
  }
}
