/*
 * Resolves "message" placeholders to a discussion message's subject or its external id string.
 * Other method names give null.
 */
package blackboard.util.resolver;

import blackboard.data.discussionboard.Message;

public class MessageResolver implements ResolverComponent
{
  private Message _message = null;

  public MessageResolver(Message Message)
  {
    _message = Message;
  }

  @Override
  public String[] getKeys()
  {
    return new String[] {"message"};
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    String returnValue = null;
    // Names match ignoring case. A null method or a null message throws NullPointerException.
    if(method.equalsIgnoreCase("subject"))
    {
      returnValue = _message.getSubject();
    }
    else if(method.equalsIgnoreCase("pk_string"))
    {
      returnValue = _message.getId().toExternalString();
    }

    return returnValue;
  }

}
