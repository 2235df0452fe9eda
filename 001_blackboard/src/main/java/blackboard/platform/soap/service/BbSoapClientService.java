package blackboard.platform.soap.service;

import blackboard.platform.soap.ServerResponse;

/**
 * Sends a request built by a client utility to its server utility.
 */
public interface BbSoapClientService
{
  /**
   * Runs the request. The request names its method (getMethodName()) and its String arguments
   * (getArguments()); the server utility is the named class, or when serverUtilityClass is null the
   * class "ServerUtility" in the package of the request.
   *
   * @return the response holding what the server method returned
   * @throws Exception what the server method threw
   */
  public ServerResponse processRequest(String serverUtilityClass, Object request) throws Exception;
}
