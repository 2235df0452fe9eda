package blackboard.servlet.tags;

import blackboard.servlet.data.TitlebarButtonBean;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The button tag is a simple way to create buttons to be
 * placed on a titlebar.
 * 
 */
public class TitlebarButtonTag extends BodyTagSupport
{
  public TitlebarButtonTag()
  {
    _href = null;
    _title = null;
    _imgUrl = null;
    _target = null;
    _folder = null;
  }

  public String getHref()
  {
    return _href;
  }

  /**
   * Sets the destination of the button.
   */
  public void setHref(String href)
  {
    _href = href;
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  /**
   * Sets the location of the image on the button.
   */
  public void setImgUrl(String imgUrl)
  {
    _imgUrl = imgUrl;
  }

  public String getTarget()
  {
    return _target;
  }

  /**
   * Sets the target frame of the button.
   */
  public void setTarget(String target)
  {
    _target = target;
  }

  public String getTitle()
  {
    return _title;
  }

  /**
   * Sets the title of the button. It also happens to be
   * the label on the button.
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  public void setFolder(String folder)
  {
    _folder = folder;
  }

  public String getFolder()
  {
    return _folder;
  }

  public int doStartTag() throws JspTagException
  {
    // The button must sit inside a TitlebarTag; the check runs at both start and end of the tag.
    TitlebarTag tagsSupport = (TitlebarTag) TagSupport.findAncestorWithClass(this, TitlebarTag.class);

    if (tagsSupport == null)
      throw new JspTagException("TitlebarButtonTag must have enclosing TitlebarTag.");

    // The body is buffered but never read; only the attributes define the button.
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspTagException
  {
    TitlebarTag tagsSupport = (TitlebarTag) TagSupport.findAncestorWithClass(this, TitlebarTag.class);
    if (tagsSupport == null)
    {
      throw new JspTagException("TitlebarButtonTag must have enclosing TitlebarTag.");
    }
    // Each button is handed to the enclosing titlebar when the tag ends, so the order of buttons
    // follows their order on the page.
    tagsSupport.setTitlebarButton(getTitlebarButton());

    return EVAL_PAGE;
  }

  /**
   * Subclasses override this to hand a different bean to the titlebar.
   */
  public TitlebarButtonBean getTitlebarButton()
  {
    return new TitlebarButtonBean(getTitle(), getHref(), getImgUrl(), getTarget(), getFolder());
  }

  private String _href;
  private String _title;
  private String _imgUrl;
  private String _target;
  private String _folder;
}
