package blackboard.platform.integration.launch;

import blackboard.persist.Id;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.ExchangeObject;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

/**
 * Builds the internal launch URL of an exchange object: the launcher page, which hands the object
 * to a {@link LaunchHandler} of the object's type.
 */
public class InternalLaunchHelper
{
  /**
   * A path without host or web context, so callers get a relative URL.
   */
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
    // The type is taken from the object, and no url parameter is added.
    return getUrl( LaunchHandler.Type.fromXO( xo ), xo.getId(), null );
  }

  /**
   * @param url the address the handler opens (for the Url type); none when null or empty
   * @return the launch URL of the object of the type and id
   */
  public String getUrl( LaunchHandler.Type type, Id id, String url )
  {
    // For example: /webapps/blackboard/execute/launcher?type=<type>&id=<id>. The type and id
    // strings are not encoded here, and a null id throws NullPointerException.
    String launchUrl = LAUNCHER_URL + "?type=" + type.toExternalString() + "&id=" + id.toExternalString();
    // The url is encoded so that its own ? and & characters do not split the launcher's query
    // string.
    return StringUtil.isEmpty( url ) ? launchUrl : launchUrl + "&url=" + UrlUtil.encodeUrl( url );
  }
}
