/*
 * A JSP body tag that turns its attributes and buffered body into a ContentListItem and registers
 * it with the nearest enclosing ContentListTag. The start tag requires a title before the body is
 * buffered. The end tag copies the attributes onto the item, including the title, id, context menu
 * and option HTML held by BaseListContainerItemTag, then resets state for the next use.
 */
package blackboard.servlet.tags.ngui.contentlist;

import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.tags.ngui.container.BaseListContainerItemTag;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

public class ContentListItemTag extends BaseListContainerItemTag
{
  public ContentListItemTag()
  {
    super();
  }

  /**
   * Runs the base start logic first and ignores its return value, then demands a non-empty title.
   * The IllegalArgumentException thrown here is not wrapped, unlike failures in doEndTag.
   */
  public int doStartTag()
    throws JspException
  {
    super.doStartTag(); 
    if(StringUtil.isEmpty(_title))
      throw new IllegalArgumentException("Not all required attributes are filled");
    else
      return EVAL_BODY_BUFFERED;
  }

  public int doEndTag()
    throws JspException
  {
    try
    {
      // The empty default keeps setBodyContents from getting null when the tag has no body.
      String body = "";
      BodyContent bc = getBodyContent();
      if(bc != null)
        body = bc.getString();
  
      // The base end-tag logic runs after the body string is captured and before the item is
      // built; its return value is ignored.
      super.doEndTag();
      
      ContentListItem item = new ContentListItem();
      item.setTitle(_title);
      // Only a supplied colour replaces the title colour the new item starts with.
      if(_titleColor != null)
        item.setTitleColor(_titleColor);
      item.setUrl(_url);
      item.setId(_id);
      item.setBodyContents(body);
      item.setIconUrl(_iconUrl);
      item.setContextMenuHtml(_contextMenuHtml);
      item.setOppositeSideHtml(_oppositeSideHtml); 
      item.setHtmlAfterTitle(_htmlAfterTitle);
      item.setOptionElementHtml(_optionElementHtml);
      item.setTitleSpanClass(_titleSpanClass);
      item.setDetailsExtraStyle(_detailsExtraStyle);
      item.setIsSampleContent(_isSampleContent);
      item.setIsNewWindow(_isNewWindow);
            
      // The enclosing list is checked only here, after the item is built, so an item outside a
      // ContentListTag fails at its end tag.
      ContentListTag parent = (ContentListTag)findAncestorWithClass(this, ContentListTag.class);
      if(parent == null)
        throw new IllegalArgumentException("Content List Item tag must be in a content list tag");
      parent.addContentListItem(item);
      reset();
      return EVAL_PAGE;
    }
    catch(Exception e)
    {
      // Every failure in the block, including a missing parent and base-class errors, reaches the
      // page as a JspException wrapping the original exception.
      throw new JspException(e);
    }
    
  }
  
  protected void reset()
  {
    // The base class clears its own fields first, then this class clears the ones it declares.
    super.reset();
    _titleColor = null;
    _url = null;
    _iconUrl = null;
    _oppositeSideHtml = null;
    _htmlAfterTitle = null;
    _titleSpanClass = null;
    _detailsExtraStyle = null;
    _isSampleContent = false;
  }
    
  public void setIconUrl(String iconUrl)
  {
    _iconUrl = iconUrl;
  }
  
  public void setTitleColor(String titleColor)
  {
    _titleColor = titleColor;
  }
  
  public void setUrl(String url)
  {
    _url = url;
  }
  
  public String getOppositeSideHtml()
  {
    return _oppositeSideHtml;
  }

  public void setOppositeSideHtml(String sideHtml)
  {
    _oppositeSideHtml = sideHtml;
  }
  
  public void setHtmlAfterTitle(String htmlAfterTitle) {
    _htmlAfterTitle = htmlAfterTitle;
  }
  
  public String getHtmlAfterTitle() {
    return _htmlAfterTitle;
  }
  
  public String getTitleSpanClass()
  {
    return _titleSpanClass;
  }
  
  public void setTitleSpanClass(String titleSpanClass)
  {
    _titleSpanClass = titleSpanClass;
  }

  public void setDetailsExtraStyle(String detailsExtraStyle)
  {
    _detailsExtraStyle = detailsExtraStyle;
  }

  /**
   * The setter name makes the bean property sampleContent, not isSampleContent.
   */
  public void setSampleContent(boolean isSampleContent)
  {
    _isSampleContent = isSampleContent;
  }

  public boolean getNewWindow()
  {
    return _isNewWindow;
  }
  
  /**
   * Together with getNewWindow this forms the read-write bean property newWindow.
   */
  public void setNewWindow(boolean isNewWindow)
  {
    _isNewWindow = isNewWindow;
  }

  private static final long serialVersionUID = -8051748882305986036L;
  private String _url;
  private String _iconUrl;
  private String _oppositeSideHtml;
  private String _htmlAfterTitle;
  private String _titleColor;
  private String _titleSpanClass;
  private String _detailsExtraStyle = null;
  private boolean _isSampleContent = false;
  private boolean _isNewWindow = false;

}
