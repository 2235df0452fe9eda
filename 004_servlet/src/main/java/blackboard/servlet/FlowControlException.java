package blackboard.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Exception raised to interrupt the flow of program execution returning the
 * user to an earlier client state.
 */
public class FlowControlException extends Exception
{
  private static final long serialVersionUID = 3210515488092703984L;

  /** URL to which user is returned on cancelling operation, if defined */
  private final String _cancelUrl = null;

  /** URL to which user is returned on performing operation */
  private String _recallUrl = null;

  /** Constructor */
  public FlowControlException()
  {
    super();
  }

  /** Constructor */
  public FlowControlException(String strMsg)
  {
    super(strMsg);
  }

  /** Constructor */
  public FlowControlException(HttpServletRequest reflectionRequest)
  {
    super();
    initRecallUrl(reflectionRequest);
  }

  /** Constructor */
  public FlowControlException(String strMsg, HttpServletRequest reflectionRequest)
  {
    super(strMsg);
    initRecallUrl(reflectionRequest);
  }

  /**
   * Constructor
   *
   * @param recallUrl URL to which to return user
   */
  public FlowControlException(String strMsg, String recallUrl)
  {
    super(strMsg);
    _recallUrl = recallUrl;
  }

  /** Sets the recall URL from the request passed in */
  private void initRecallUrl(HttpServletRequest reflectionRequest)
  {
    String queryString = reflectionRequest.getQueryString();
    _recallUrl = queryString == null ? reflectionRequest.getRequestURI()
        : reflectionRequest.getRequestURI() + "?" + queryString;
  }


  /**
   * @return the string representing the URL the user was on originally, or null if it is not known.
   */
  public String getRecallUrl()
  {
    return _recallUrl;
  }

  /**
   * @return a String cancel URL if available or null if not.
   */
  public String getCancelUrl()
  {
    return _cancelUrl;
  }

}
