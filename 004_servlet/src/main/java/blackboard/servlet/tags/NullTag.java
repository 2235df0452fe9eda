package blackboard.servlet.tags;

import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A tag that accepts any attributes and renders nothing.
 */
public class NullTag extends TagSupport implements DynamicAttributes
{
  /**
   * Fixed serial version, so serialized instances of this tag stay compatible.
   */
  private static final long serialVersionUID = 7713966784493964201L;

  /**
   * Every attribute is accepted and discarded, so any attribute set on this tag is valid and has
   * no effect.
   */
  @Override
  public void setDynamicAttribute(String uri,String localName,Object value)
  {
    // No-op
  }
}
