package blackboard.servlet.tags;

import blackboard.servlet.data.CaretBean;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Acts as a sub group for CaretBeanContainer subclasses. This tag must be nested within
 * a CaretListTag; beans added to it are tagged with this group's name and passed on to
 * the enclosing CaretListTag.
 *
 */
public class CaretGroupTag extends BodyTagSupport implements CaretBeanContainer
{
  public void setName(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public int doStartTag()
  {
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag()
  {
    return EVAL_PAGE;
  }

  public void addCaretBean(CaretBean bean)
  {
    // There is no null check, so using this tag outside a CaretListTag fails with a
    // NullPointerException.
    CaretListTag parentTag = (CaretListTag)BodyTagSupport.findAncestorWithClass(this, CaretListTag.class);
    // The group name is set before forwarding, so the list records which group the bean belongs
    // to.
    bean.setSubGroup(getName());
    parentTag.addCaretBean(bean);
  }

  private String _name = null;
  private static final long serialVersionUID = 1L;
}
