package blackboard.servlet.tags.ngui.list;

import blackboard.base.BaseComparator;
import blackboard.servlet.data.LocalizedBeanComparator;

import java.util.Comparator;

import javax.servlet.jsp.JspException;

/**
 * Comparator tag that builds and delegates a LocalizedBeanComparator to the parent list tag to sort list.  
 *
 */
public class BeanListComparatorTag extends ListComparatorTag
{

  /**
   * The property this comparator should perform comparison.  Must be a readable simple property
   */
  private String _property;

  /**
   * Secondary property on which to sort.
   */
  private String _secondProperty = null;


  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
   */
  @Override
  public void doTag() throws JspException
  {
    // The parent's doTag builds the comparator from the current fields, so clearing them must come
    // after it; the tag instance may be reused with new attributes.
    super.doTag();
    reset();
  }

  /**
   * Reset all properties.
   */
  private void reset()
  {
    _property = null;
    _secondProperty = null;
  }

  /**
   * A readable simple property to compare against
   * @param property
   */
  public void setProperty(String property)
  {
    _property = property;
  }

  /**
   * Sets the property used as the secondary sort, applied after the primary property.
   * @param secondProperty
   */
  public void setSecondProperty(String secondProperty)
  {
    _secondProperty = secondProperty;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.servlet.tags.ngui.list.ListComparatorTag#getComparator()
   */
  @Override
  protected Comparator<Object> getComparator()
  {
    // The secondary comparator only breaks ties left by the primary property, and the ascending
    // flag is set on the combined comparator.
    BaseComparator<Object> result = BaseComparator.convertToBaseComparator(new LocalizedBeanComparator(_property));

    if (null != _secondProperty)
    {
      result.appendSecondaryComparator(new LocalizedBeanComparator(_secondProperty));
    }

    // Applied after the secondary comparator is appended, so one direction covers both properties.
    result.setAscending(_ascending);

    return result;
  }
}
