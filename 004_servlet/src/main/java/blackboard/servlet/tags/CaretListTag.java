package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.CaretBean;
import blackboard.servlet.data.CaretGroup;
import blackboard.servlet.renderer.ngui.caretlist.CaretListRenderer;
import blackboard.servlet.util.NavItemControlUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders a caret list: the entries of a navigation item family (when navItem is given) and those
 * handed up by nested tags, grouped by their sub group.
 */
public class CaretListTag extends BodyTagSupport implements CaretBeanContainer
{
  private static final long serialVersionUID = 1L;

  private String _navItem;
  private String _returnUrl;
  private boolean _includeIcons;
  private List<CaretBean> _carets = new ArrayList<CaretBean>();

  public void setNavItem(String navItem)
  {
    _navItem = navItem;
  }

  public void setReturnUrl(String returnUrl)
  {
    _returnUrl = returnUrl;
  }

  public void setIncludeIcons(boolean includeIcons)
  {
    _includeIcons = includeIcons;
  }

  public void addCaretBean(CaretBean bean)
  {
    _carets.add(bean);
  }

  @Override
  public int doStartTag() throws JspTagException
  {
    // Each use starts with an empty list, so carets from an earlier use of a reused tag instance
    // are not rendered again.
    _carets = new ArrayList<CaretBean>();
    if (StringUtil.notEmpty(_navItem))
    {
      try
      {
        // The family's carets come first; carets handed up by nested tags while the body runs are
        // added after them.
        _carets.addAll(NavItemControlUtil.loadCaretsFromFamily(_navItem));
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Could not load carets of " + _navItem, e);
        // A loading failure stops the page with a tag exception; the cause appears only in the
        // log.
        throw new JspTagException("Could not load carets of " + _navItem);
      }
    }
    // The body is evaluated so that nested tags can call addCaretBean before doEndTag groups the
    // list.
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspTagException
  {
    // One group per sub group name; the renderer sorts the groups by name.
    Map<String, CaretGroup> groups = new LinkedHashMap<String, CaretGroup>();
    for (CaretBean caret : _carets)
    {
      // A null sub group is a valid key and forms its own group. Carets keep their list order
      // within a group.
      CaretGroup group = groups.get(caret.getSubGroup());
      if (group == null)
      {
        group = new CaretGroup(caret.getSubGroup());
        groups.put(caret.getSubGroup(), group);
      }
      group.addCaret(caret);
    }
    try
    {
      // The groups are passed in the order each sub group first appeared.
      new CaretListRenderer(new ArrayList<CaretGroup>(groups.values()), _returnUrl, _includeIcons).render(pageContext.getOut());
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Could not render the caret list", e);
      throw new JspTagException("Could not render the caret list");
    }
    return EVAL_PAGE;
  }
}
