package blackboard.platform.dataintegration;

import blackboard.platform.dataintegration.impl.InternalDataIntegrationLogUtilManagerFactory;
import blackboard.platform.log.Log;

/**
 * Gives the logs of data integrations.
 */
public class DataIntegrationLogFactory
{
  /**
   * Only static access is offered; no instance is ever made.
   */
  private DataIntegrationLogFactory()
  {
  }

  /**
   * @return the log of the data integration
   */
  public static Log getInstanceByDataIntegration( DataIntegration dataIntegration )
  {
    // Each method looks up the internal manager on every call instead of keeping a reference.
    return InternalDataIntegrationLogUtilManagerFactory.getInstance().getInstanceByDataIntegration( dataIntegration );
  }

  /**
   * @return the log of data integration work not tied to one integration
   */
  public static Log getSystemInstance()
  {
    return InternalDataIntegrationLogUtilManagerFactory.getInstance().getSystemInstance();
  }

  /**
   * Starts collecting what is logged for the data integration, to be returned by
   * {@link #finishAggregating(DataIntegration, boolean)}.
   */
  public static void startAggregating( DataIntegration dataIntegration )
  {
    // Pairs with finishAggregating for the same integration. Both calls go through the same
    // internal manager, which holds what is collected between them.
    InternalDataIntegrationLogUtilManagerFactory.getInstance().startAggregating( dataIntegration );
  }

  /**
   * @return what was logged for the data integration since aggregating started
   */
  public static String finishAggregating( DataIntegration dataIntegration, boolean resetAggregateBuffer )
  {
    // Returns the text collected since startAggregating for this integration.
    return InternalDataIntegrationLogUtilManagerFactory.getInstance().finishAggregating( dataIntegration, resetAggregateBuffer );
  }
}
