package blackboard.platform.deployment.service;

import blackboard.platform.deployment.service.impl.ResponseManagerImpl;

/**
 * Factory for the ResponseManager of an instrument type: the platform's manager of the responses to
 * the deployments of that type.
 */
public class ResponseManagerFactory
{
  public static ResponseManager getInstance( String instrumentType )
  {
    // Returns a new manager on each call, bound to the given instrument type; instances are not
    // shared.
    return new ResponseManagerImpl( instrumentType );
  }
}
