package blackboard.servlet.tags;

import blackboard.platform.LicenseComponent;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class returns TagSupport.EVAL_BODY_INCLUDE(run the TagBody) or  TagSupport.SKIP_BODY 
 * (continue processing the page)
 * based on the attributes passed in.
 * 
 */
public class IfLicensedTag extends TagSupport
{
  /** The component */
  private LicenseComponent _component;
  
  /**
   * Sets the license component to check
   * @param component
   */
  public void setComponent(LicenseComponent component)
  {
    _component = component;
  }
  
  /**
   * Includes the body if the component is available
   */
  public int doStartTag()
  {
    // Throws if no component was set, since _component is dereferenced unchecked.
    return _component.isAvailable() ? EVAL_BODY_INCLUDE : SKIP_BODY;
  }
}
