package blackboard.servlet.tags.ngui.list;

import java.util.Comparator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * SimpleTag implementation to assist other tag implementations in building generic object comparators.
 * 
 */
public abstract class ListComparatorTag extends SimpleTagSupport
{

  /**
   * Whether the comparator compares against the object or property in ascending order.
   */
  protected boolean _ascending = true;

  @Override
  public void doTag() throws JspException
  {
    // Any enclosing ListElementTag is found, not only the direct parent.
    ListElementTag parent = (ListElementTag) findAncestorWithClass(this, ListElementTag.class);

    if (null == parent)
    {
      throw new IllegalArgumentException("Comparator tag must directly reside in a ListElementTag.");
    }

    // The comparator is built from attributes set on this use of the tag, before reset clears
    // them.
    parent.setComparator(getComparator());

    reset();
  }

  /**
   * Reset all properties.
   */
  private void reset()
  {
    _ascending = true;
  }

  /**
   * Sets the ascending flag on the comparator.
   * 
   * @param ascending
   */
  public void setAscending(String ascending)
  {
    // Only "true", ignoring case, gives ascending; any other text, including null, gives
    // descending.
    _ascending = Boolean.valueOf(ascending);
  }

  /**
   * Instantiates and initializes the comparator
   * 
   * @return the concrete Comparator object
   * @throws JspException
   */
  protected abstract Comparator<Object> getComparator() throws JspException;
}
