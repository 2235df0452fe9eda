/*
 * Keeps a notification message as named string attributes in one map; subject, body and an
 * optional anonymous body sit under fixed keys, and the anonymous body falls back to the regular
 * body when it is not set.
 */
package blackboard.platform.nautilus;

import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Basic message container class that should encapsulate the concepts of an actual simple message such as
 * having a subject and a body.
 *
 */
public class SimpleMessage implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final String BODY_KEY = "body";
  private static final String SUBJECT_KEY = "subject";
  private static final String ANONYMOUS_BODY_KEY = "anonBody";
  private final HashMap<String, String> _messageAttributes = new HashMap<String, String>();

  public SimpleMessage()
  {

  }

  /**
   * An empty or null subject or body is not stored, so the matching getter returns null.
   */
  public SimpleMessage(String subject, String body)
  {
    if (StringUtil.notEmpty(subject))
    {
      setAttribute(SUBJECT_KEY, subject);
    }
    if (StringUtil.notEmpty(body))
    {
      setAttribute(BODY_KEY, body);
    }
  }

  public String getSubject()
  {
    return getAttribute(SUBJECT_KEY);
  }

  public String getBody()
  {
    return getAttribute(BODY_KEY);
  }

  public void setAnonymousBody(String body)
  {
    setAttribute(ANONYMOUS_BODY_KEY, body);
  }

  public String getAnonymousBody()
  {
    String res =  getAttribute(ANONYMOUS_BODY_KEY);
    // Only a missing or null anonymous body falls back to the body; an empty string set earlier is
    // returned as is.
    if (null == res)
    {
      res = getBody();
    }
    return res;
  }

  /**
   * Keys are shared with the fixed ones, so setting "body" here replaces the body.
   */
  public void setAttribute(String key, String value)
  {
    _messageAttributes.put(key, value);
  }

  public String getAttribute(String key)
  {
    return _messageAttributes.get(key);
  }
}
