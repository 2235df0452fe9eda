/*
 * A JSP body tag that buffers its body, turns its attributes into a CollapsibleListItem and adds
 * it to the enclosing CollapsibleListTag, producing no output itself. doStartTag checks that the
 * ancestor exists, so doEndTag can look it up again and use it directly. After the item is handed
 * over, doEndTag calls reset to return the attributes to defaults.
 */
package blackboard.servlet.tags.ngui.collapsiblelist;

import blackboard.servlet.data.ngui.CollapsibleListItem;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A JSP tag for working with Collapsible List Items on the next generation ui. 
 * This tag builds a collapsible item list item that doesn't render alone but should be contained in a CollapsibleListTag.
 */
public class CollapsibleListItemTag extends BodyTagSupport
{

  /**
   * Start the tag
   * 
   * @throws JspTagException
   *           if it isn't inside a CollapsibleListTag
   * @return javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED
   */
  public int doStartTag() 
    throws JspException
  {
    // Fails at the start tag when no CollapsibleListTag encloses this one, so the body of an
    // orphan item is never evaluated.
    CollapsibleListTag list = (CollapsibleListTag)BodyTagSupport.findAncestorWithClass(this, CollapsibleListTag.class);
    if(list == null)
    {
      throw new JspTagException("CollapsibleListItemTag must be inside a CollapsibleListTag");
    }
    else
    {
      // Buffers the body so doEndTag can read it as a string instead of letting it stream to the
      // page.
      return EVAL_BODY_BUFFERED;
    }
  }

  /**
   * End the tag
   * 
   * @return javax.servlet.jsp.tagext.Tag.EVAL_PAGE
   */
  public int doEndTag() 
  {
    // The lookup succeeded in doStartTag for this same tag position, so there is no null check
    // here.
    CollapsibleListTag parent = (CollapsibleListTag)BodyTagSupport.findAncestorWithClass(this, CollapsibleListTag.class);
    BodyContent body = getBodyContent();
    String bodyHtml = null;
    if(body != null)
      bodyHtml = body.getString();

    // Only a null id is rejected; any string, including an empty one, passes this check.
    if(_id == null)
      throw new IllegalArgumentException("Collapsible Item List id  must be specified" );

    // An explicit body attribute wins. The buffered HTML is used only when the attribute is null
    // or empty, e.g. body="" with inner markup gives the markup.
    if(StringUtil.isEmpty(_body))
      _body = bodyHtml;

    boolean isDisabled = false;
    // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" leaves the item
    // enabled, as does a missing attribute.
    if (StringUtil.notEmpty(_isDisabled))
      isDisabled = Boolean.valueOf(_isDisabled);

    boolean expandOnPageLoad = false;
    if(StringUtil.notEmpty(_expandOnPageLoad))
      expandOnPageLoad = Boolean.valueOf(_expandOnPageLoad);
    
    CollapsibleListItem listItem = new CollapsibleListItem(_id, _title, null, _body, isDisabled, expandOnPageLoad);

    parent.addListItem(listItem);
    // Clears the attributes after the item is added, so a reused handler instance does not carry
    // this item's values into the next one.
    reset();
    return EVAL_PAGE;
  }

  /**
   * Default settings
   */
  protected void reset()
  {
    // All fields go back to empty strings rather than null.
    _isDisabled = "";
    _expandOnPageLoad = "";
    _body = "";
    _title = "";
    _id = "";
  } 

  public String getId()
  {
    return _id; 
  }
  
  public void setId(String id)
  {
    _id = id;
  }
  
  public String getTitle()
  {
    return _title; 
  }
  
  public void setTitle(String title)
  {
    _title = title;
  }
  
  public String getIsDisabled()
  {
    return _isDisabled; 
  }
  
  public void setIsDisabled(String disabled)
  {
    _isDisabled = disabled;
  }
  
  public String getExpandOnPageLoad()
  {
    return _expandOnPageLoad; 
  }
  
  public void setExpandOnPageLoad(String expandOnPageLoad)
  {
    _expandOnPageLoad = expandOnPageLoad;
  }
  
  public String getBody()
  {
    return _body; 
  }
  
  public void setBody(String body)
  {
    _body = body;
  }
  
  private String _id;
  private String _title;
  private String _body;
  private String _isDisabled;
  private String _expandOnPageLoad;

}
