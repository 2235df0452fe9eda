package blackboard.servlet.tags.ngui.list;

import blackboard.base.GenericFieldComparator;

import java.util.Comparator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * List comparator that compares list objects by a generic field, using a GenericFieldComparator.
 *
 */
public class GenericFieldListComparatorTag extends ListComparatorTag
{

  /**
   * Accessor used by the comparator to read the compared value.
   */
  private String _accessorMethod;

  /**
   * Fully qualified name of the class of the compared objects.
   */
  private String _className;

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
   */
  @Override
  public void doTag() throws JspException
  {
    // The comparator is built and handed to the parent during super.doTag(), so reset must follow
    // it.
    super.doTag();

    reset();
  }

  /**
   * Reset all properties.
   */
  private void reset()
  {
    _accessorMethod = null;
    _className = null;
  }

  /**
   * Accessor used by the comparator to read the compared value.
   * @param accessorMethod
   */
  public void setAccessorMethod(String accessorMethod)
  {
    _accessorMethod = accessorMethod;
  }

  /**
   * Fully qualified name of the class of the compared objects.
   * @param className
   */
  public void setClassName(String className)
  {
    _className = className;
  }

 /*
  * (non-Javadoc)
  * @see blackboard.servlet.tags.ngui.list.ListComparatorTag#getComparator()
  */
 @SuppressWarnings("unchecked")
  @Override
  protected Comparator<Object> getComparator() throws JspException
  {
    try
    {
      //The className attribute is optional when the tag is inside an inventory list;
      // the list's class name is used then
      if(_className == null)
      {
        //Attempt locate the parent
        InventoryListTag listTag = (InventoryListTag) SimpleTagSupport.findAncestorWithClass(this,InventoryListTag.class);
        if(listTag != null)
        {
          // This writes the inherited name into the field, so it holds only until reset() runs
          // after this use of the tag.
          _className = listTag.getClassName();
        }
      }

      if(_className == null)
      {
        throw new IllegalArgumentException("Class name must be specified.");
      }
      GenericFieldComparator<Object> result = new GenericFieldComparator(_ascending, _accessorMethod, getObjectClassFromName());

      return result;
    }
    catch (Exception e)
    {
      // Wraps the missing class name, a class that cannot be loaded and constructor failures
      // alike, so callers see only JspException.
      throw new JspException(e);
    }
  }

  /**
   * Calculates the Class object of the List's persistent object class
   * @return
   * @throws ClassNotFoundException
   */
  private Class<?> getObjectClassFromName() throws ClassNotFoundException
  {

    try
    {
      // The context class loader is tried first so classes visible to the web application resolve;
      // Class.forName is the fallback when access to it is denied.
      return Thread.currentThread().getContextClassLoader().loadClass(_className);
    }
    catch (SecurityException e)
    {
      return Class.forName(_className);
    }
  }

}
