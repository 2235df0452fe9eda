package blackboard.platform.integration.service;

import blackboard.platform.api.PublicAPI;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Parameter wrapper so that HTTP clients may easily open a connection
 * to a provider's URL and make the request.  In a case where a simple anchor
 * link would be the preferred consumption of this API, one can append the 
 * parameter values to the return URL by making appropriate URL-policy calls.
 * 
 */
@PublicAPI
public class HttpPost
{
  /**
   * Both fields are final, but the map is held by reference, so the caller's later changes to it
   * show through getParameters.
   */
  private final URL _targetUrl;
  private final Map<String, String>_parameters;
  
  /**
   * Constructor
   * 
   * @param targetUrl the URL to submit the POST to.
   * @param parameters parameters of String to String pairs.
   */
  public HttpPost(URL targetUrl, Map<String, String> parameters)
  {
    _targetUrl = targetUrl;
    _parameters = parameters;
  }
    
  /**
   * The target URL the system must re-direct the browser to.
   * @return the target URL
   */
  public URL getTargetUrl()
  {
    return _targetUrl;
  }
  
  /**
   * Get the POST parameters.
   * @return an unmodifiable view of the POST parameters
   */
  public Map<String, String> getParameters()
  {
    // The wrapper blocks changes through this view only; it does not copy the map, and a null
    // parameter map would fail here.
    return Collections.unmodifiableMap(_parameters);
  }

}
