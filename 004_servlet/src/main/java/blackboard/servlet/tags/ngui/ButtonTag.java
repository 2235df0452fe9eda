/*
 * Writes a navigation button by handing its URL, click script, image, label, target, id and type
 * to ButtonRenderer. Before rendering, init fills in the button's destination when neither a URL
 * nor an onClick was given. It uses the parent navigation item's URL for the current course, user
 * and group, or a browser history step back when there is no parent. A page-level button also adds
 * the "ok" class to the enclosing page tag. After rendering, reset restores every attribute to its
 * default so no value carries over to a later doTag on the same instance.
 */
package blackboard.servlet.tags.ngui;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.renderer.ngui.ButtonRenderer;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.util.StringUtil;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Outputs the HTML for a submit button used for navigation.
 */
public class ButtonTag extends SimpleTagSupport
{
  /**
   * Class added to the enclosing page for page-level buttons.
   */
  public static final String OK_CONTAINER_CLASS = "ok";

  public enum Type
  {
    ComponentLevel,
    PageLevel;

    public static Type getDefault()
    {
      // Buttons are component-level unless a type is set.
      return ComponentLevel;
    }
  }

  protected String _url;
  protected String _onClick;
  protected String _label;
  private String _imgUrl;
  private String _target;
  private String _id;

  protected Type _buttonType = Type.getDefault();

  @Override
  public void doTag()
  {
    init();
    ButtonRenderer renderer = new ButtonRenderer(_url, _onClick, _imgUrl, _label, _target, _id, _buttonType);
    renderer.render(getJspContext().getOut());
    reset();
  }

  protected void init()
  {
    // A default is chosen only when both are empty, so an explicit URL or script always wins.
    if (StringUtil.isEmpty(_url) && StringUtil.isEmpty(_onClick))
    {
      final NavigationItemControl nic = ContextTag.getNavigationItemControl((PageContext)getJspContext());
      if (null != nic && null != nic.loadParent())
      {
        Context ctx = ContextManagerFactory.getInstance().getContext();
        // The parent item's URL is resolved against the course, user and group of the current
        // context.
        _url = nic.loadParent().getUrl(ctx.getCourse(),ctx.getUser(),ctx.getGroup());
      }
      else
      {
        // Used when there is no control or the control has no parent. The script steps back one
        // page in history and cancels the default submit.
        _onClick = "history.go(-1);return false;";
      }
    }


    // If this is a page level button mark up the page with the correct classname.
    if (_buttonType == Type.PageLevel)
    {
      final BasePageTag pageTag = BasePageTag.getParentPageTag(this);
      // Page-level markup relies on an enclosing page tag, looked up through the tag hierarchy.
      pageTag.addPageClass(OK_CONTAINER_CLASS);
    }
  }

  protected void reset()
  {
    _url = null;
    _onClick = null;
    _label = null;
    _imgUrl = null;
    _target = null;
    _id = null;
    _buttonType = Type.getDefault();
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public void setOnClick(String onClickStr)
  {
    _onClick = onClickStr;
  }

  public void setImgUrl(String imgUrl)
  {
    _imgUrl = imgUrl;
  }

  /**
   * Label text which may or may not be used in the markup depending upon the presentation 
   * used by the theme.
   */
  public void setLabel(String label)
  {
    _label = label;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getType()
  {
    return _buttonType.name();
  }

  public void setType(Type buttonType)
  {
    _buttonType = buttonType;
  }
  
  /**
   * allows the setting of button type from its String name
   */
  public void setType(String buttonType)
  {
    // The match is against the exact constant names, such as "PageLevel" or "ComponentLevel". An
    // unknown name makes valueOf throw IllegalArgumentException.
    _buttonType = ButtonTag.Type.valueOf(buttonType);
    if (_buttonType == null)
    {
      throw new IllegalArgumentException("Invalid value for button type.");
    }
  }
}
