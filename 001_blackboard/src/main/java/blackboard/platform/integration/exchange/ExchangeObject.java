package blackboard.platform.integration.exchange;

import blackboard.persist.Id;
import blackboard.platform.integration.IntegrationException;

/**
 * An object exchanged with an integrated learning system, which can be launched there.
 */
public interface ExchangeObject
{
  /**
   * @return the id of the local object
   */
  Id getId();

  /**
   * @return the url that opens the object in the integrated system
   */
  String getLaunchUrl() throws IntegrationException;
}
