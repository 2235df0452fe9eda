/*
 * Renders a page header of up to three parts, in a fixed order: a breadcrumb bar, an inline
 * receipt and a title bar. Each part is drawn by creating and driving the matching child tag by
 * hand. doStartTag copies the attribute values into the pass* fields, then fills gaps from the
 * navigation item control found in the page context. Working on the copies leaves the attribute
 * fields unchanged, so values taken from context never carry over into a reused instance. A part
 * whose required value is still null is switched off.
 */
package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.servlet.tags.data.ContextTag;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The PageHeader tag with inline receipt.  
 */
public class PageHeaderTag extends TagSupport
{
  private String navItem = null;
  private String pageTitle = null;
  private String iconUrl = null;
  private boolean showBreadcrumbBar = true;
  private boolean showTitleBar = true;
  private boolean showInlineReceipt = true;
  private boolean isSequenceMapStyle = false;

  // Values passed to the child tags.
  private String passNavItem = null;
  private String passPageTitle = null;
  private String passIconUrl = null;
  private boolean passShowBreadcrumbBar = true;
  private boolean passShowTitleBar = true;
  private boolean passShowInlineReceipt = true;
  private boolean passIsSequenceMapStyle = false;

  private static final long serialVersionUID = 4L;
  private static final String TAG_NAME = "PageHeaderTag";

  /**
   * Renders the breadcrumb bar, the inline receipt and the title bar.
   * 
   * @return always returns SKIP_BODY
   * @throws JspTagException
   */
  public int doStartTag() throws JspTagException
  {
    try
    {
      // Null when no navigation item is in context; then only the attributes decide what is shown.
      NavigationItemControl nic = ContextTag.getNavigationItemControl(pageContext);

      //Save the original values
      passNavItem = navItem;
      passPageTitle = pageTitle;
      passIconUrl = iconUrl;
      passShowBreadcrumbBar = showBreadcrumbBar;
      passIsSequenceMapStyle = isSequenceMapStyle;
      passShowTitleBar = showTitleBar;
      passShowInlineReceipt = showInlineReceipt;

      if (null != nic)
      {  
        if (null == passPageTitle)
        {
          passPageTitle = nic.getLabel();
        }
        // The control's handle always replaces the navItem attribute, unlike title and icon, which
        // are only filled in when their attribute is null.
        passNavItem = nic.getHandle();
        if (null == passIconUrl)
        {
          passIconUrl = nic.getLargeIcon();
        }
      }
      
      // Example: with no navItem attribute and no control in context the handle stays null, so the
      // breadcrumb bar is suppressed even when showBreadcrumbBar is true.
      if (null == passNavItem)
      {
        passShowBreadcrumbBar = false;
      }
      
      // Likewise a null title, from both the attribute and the context, hides the title bar.
      if (null == passPageTitle)
      {
        passShowTitleBar = false;
      }
        
      if (passShowBreadcrumbBar)
      {
        BreadcrumbBarTag tag = new BreadcrumbBarTag();
        tag.setPageContext(pageContext);
        tag.setHandle(passNavItem);
        tag.doStartTag();
        tag.doEndTag();
      }
      if (passShowInlineReceipt)
      {
        InlineReceiptTag receiptTag = new InlineReceiptTag();
        receiptTag.setPageContext(pageContext);
    	receiptTag.doStartTag();
    	receiptTag.doEndTag();
      }
      if (passShowTitleBar)
      {
        TitlebarTag tag = new TitlebarTag();
        tag.setPageContext(pageContext);
        tag.setIconUrl(passIconUrl);
        tag.setIsSequenceMapStyle(passIsSequenceMapStyle);
        tag.doStartTag();
        // The title reaches the title bar as body content: a fresh body is pushed, filled with the
        // title, handed to the tag and popped before doEndTag, so the enclosing writer is current
        // again when the title bar finishes.
        BodyContent body = pageContext.pushBody();
        body.append(passPageTitle);
        tag.setBodyContent(body);
        tag.doInitBody();
        pageContext.popBody();
        tag.doEndTag();
      }
      return SKIP_BODY;
    }
    catch (Exception e)
    {
      throw new JspTagException("Exception in PageHeaderTag: ", e);
    }
  }

  public String getNavItem()
  {
    return navItem;
  }

  public void setNavItem(String navItem)
  {
    this.navItem = navItem;
  }

  public String getPageTitle()
  {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle)
  {
    this.pageTitle = pageTitle;
  }
  
  public void setIsSequenceMapStyle(boolean isSequenceMapStyle)
  {
    this.isSequenceMapStyle = isSequenceMapStyle;
  }

  public String getIconUrl()
  {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl)
  {
    this.iconUrl = iconUrl;
  }

  public boolean isShowBreadcrumbBar()
  {
    return showBreadcrumbBar;
  }

  public void setShowBreadcrumbBar(boolean showBreadcrumbBar)
  {
    this.showBreadcrumbBar = showBreadcrumbBar;
  }

  public boolean isShowTitleBar()
  {
    return showTitleBar;
  }

  public void setShowTitleBar(boolean showTitleBar)
  {
    this.showTitleBar = showTitleBar;
  }

  public boolean isShowInlineReceipt()
  {
    return showInlineReceipt;
  }

  public void setShowInlineReceipt(boolean showInlineReceipt)
  {
  	this.showInlineReceipt = showInlineReceipt;
  }
  
}
