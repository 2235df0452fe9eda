package blackboard.util.resolver;

import javax.servlet.ServletRequest;

/**
 * This simple resolver takes a servlet request and returns the parameter with the name
 * given by the token's method. With {@code nullAsBlank} set, the key is
 * {@code requestParamAllowNull} and missing parameters resolve to an empty string;
 * otherwise the key is {@code requestParam}.
 */
public class RequestParamterResolver implements ResolverComponent
{
  private static final String[]       KEYS       = { "requestParam" };
  private static final String[]       KEYS_ALLOW_NULL = { "requestParamAllowNull" };
  private final ServletRequest _request;
  private boolean _nullAsBlank = false;

  public RequestParamterResolver ( ServletRequest p_request, boolean p_nullAsBlank )
  {
    _request = p_request;
    _nullAsBlank = p_nullAsBlank;
  }

  public String[] getKeys ( )
  {
    // The key decides the behaviour: only requestParamAllowNull turns a missing parameter into "".
    return _nullAsBlank ? KEYS_ALLOW_NULL : KEYS;
  }

  public String resolve ( String method, String[] attributes )
  {
    // Makes the assumption that the token, the method, is the name of the parameter inside the servlet request.
    String value = _request.getParameter ( method );
    // Without nullAsBlank, a missing parameter returns null, which keeps the original token in the
    // text.
    return ( null == value && _nullAsBlank ) ? "" : value;
  }
}
