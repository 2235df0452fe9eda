package blackboard.platform.integration.launch;

import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.ExchangeObject;

/**
 * Builds the internal launch URL of an exchange object: the launcher page, which hands the object
 * to a {@link LaunchHandler} of the object's type.
 */
public class InternalLaunchHelper
{
  private static final String LAUNCHER_URL = "/webapps/blackboard/execute/launcher";

  private static final InternalLaunchHelper INSTANCE = new InternalLaunchHelper();

  public static InternalLaunchHelper getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return the launch URL of the object
   * @throws IntegrationException when the object's type cannot be launched
   */
  public String getUrl( ExchangeObject xo ) throws IntegrationException
  {
    return LAUNCHER_URL + "?type=" + LaunchHandler.Type.fromXO( xo ).toExternalString() + "&id="
           + xo.getId().toExternalString();
  }
}
