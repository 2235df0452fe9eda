package blackboard.servlet.helper;

import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.servlet.InlineReceiptUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for retrieving messages from various request/session attributes.
 */
public class InlineReceiptHelper
{
  private final HttpServletRequest _request;
  
  /**
   * Initializes a new helper instance based on the specified request.
   * @param request the request to read messages from
   */
  public InlineReceiptHelper(HttpServletRequest request)
  {
    _request = request;
  }
  
  /**
   * Returns a collection of messages that exist on this request/session.
   * @return messages from request attributes, request parameters, the session and the Bb session
   */
  public List<ReceiptMessage> getMessages()
  {
    // Messages are concatenated in this order: request attributes, request parameters, session,
    // then Bb session. Duplicates across sources are kept.
    List<ReceiptMessage> result = new ArrayList<ReceiptMessage>();
    result.addAll(getMessagesFromRequestAttributes().getMessages());
    result.addAll(getMessagesFromRequestParameters().getMessages());
    result.addAll(getMessagesFromSession().getMessages());
    result.addAll(InlineReceiptUtil.getMessagesFromBbSession().getMessages());
    return result;
  }
  
  private ReceiptOptions getMessagesFromRequestAttributes()
  {
    return InlineReceiptUtil.getMessagesFromRequestAttributes(_request);
  }
  
  private ReceiptOptions getMessagesFromSession()
  {
    // getSession(false) does not create a session. When none exists, null is passed.
    return InlineReceiptUtil.getMessagesFromSession(_request.getSession(false));
  }

  private ReceiptOptions getMessagesFromRequestParameters()
  {
    return InlineReceiptUtil.getMessagesFromRequestParameters(_request);
  }
}
