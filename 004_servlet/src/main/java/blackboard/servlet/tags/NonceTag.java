/*
 * Writes a nonce HTML fragment for the current request when the tag ends, built by NonceUtil from
 * the nonceId attribute. The id is cleared in finally, so a reused instance never keeps it.
 */
package blackboard.servlet.tags;

import blackboard.platform.security.NonceUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NonceTag extends TagSupport
{
  public void setNonceId(String nonceId)
  {
    _nonceId = nonceId;
  }

  @Override
  public int doEndTag()
  throws JspException
  {
    try
    {
      pageContext.getOut().println(NonceUtil.getNonceHtmlString((HttpServletRequest)pageContext.getRequest(), _nonceId));
    }
    catch(IOException e)
    {
      throw new JspException(e);
    }
    finally
    {
      reset();
    }
    return super.doEndTag();
  }

  private void reset()
  {
    _nonceId = null;
  }

  private String _nonceId;
}
