package blackboard.servlet.util;

import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * ExternalTagAdaptor is the abstract class for external tag adaptor.
 * It stores the attribute map and page context for the child class.
 */
public abstract class ExternalTagAdaptor implements IExternalTagAdaptor {

  /**
   * Filled by the caller through setAttributeMap before subclasses read it.
   */
  protected Map<String, Object> _attributeMap;

  protected PageContext _pagecontext;

  /**
   * Sets the attributeMap CustomTag adaptor attribute.
   */
  @Override
  public void setAttributeMap(Map<String, Object> attributeMap) {
    _attributeMap = attributeMap;
  }

  /**
   * Set the PageContext associated with the tag.
   */
  @Override
  public void setPageContext(PageContext pc) {
    _pagecontext = pc;
  }
}
