package blackboard.servlet.form;

import blackboard.servlet.form.element.CheckboxElement;
import blackboard.servlet.form.element.HiddenElement;
import blackboard.servlet.form.element.PasswordElement;
import blackboard.servlet.form.element.TextElement;
import blackboard.servlet.form.enumeration.RadioElement;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.jsp.PageContext;

public abstract class ContainerFormElement extends FormElement
{
  //
  // PROTECTED
  //
  
  protected ArrayList<FormElement> _collection = new ArrayList<FormElement>();

  /**
   * Add an element to this element's collection of elements.
   * 
   * @param element
   *          the element to add
   */
  public void add(FormElement element)
  {
    // The child inherits this container's form. An unwritable container also forces the child to
    // be unwritable, though a writable container never re-enables a child.
    element._theForm = _theForm;
    if (!_isWritable)
    {
      element.setIsWritable(false);
    }
    _collection.add(element);
  }

  /**
   * Add a collection of elements to this element's collection.
   * 
   * @param collection
   *          the collection of elements to add
   */
  public void add(Collection<FormElement> collection)
  {
    // Each element goes through add so it gets the same form and writability handling.
    for (FormElement element : collection)
      add(element);
  }

  /**
   * Creates a DataElement of the specified type and with the specified name.
   * 
   * @param type
   *          the type of DataElement to create
   * @param name
   *          the name of the DataElement
   * @return the DataElement instance added to this element's collection
   */
  public DataElement addDataElement(DataElement.Type type, String name)
  {
    DataElement element = null;

    switch (type)
    {
      case CHECKBOX:
        element = new CheckboxElement();
        break;
      case HIDDEN:
        element = new HiddenElement();
        break;
      case PASSWORD:
        element = new PasswordElement();
        break;
      case RADIO:
        element = new RadioElement();
        break;
      case TEXT:
        element = new TextElement();
        break;

      // any other type is rejected
      default:
        throw new IllegalArgumentException("Unexpected type " + type);
    }

    // The name is set before add, so the element is fully named when it joins the collection.
    element.setName(name);

    add(element);

    return element;
  }

  /**
   * Render the start of this element.
   * 
   * @param pageContext
   *          The page context to render into.
   */
  protected abstract void renderStart(PageContext pageContext) throws Exception;

  /**
   * Render the end of this element.
   * 
   * @param pageContext
   *          The page context to render into.
   */
  protected abstract void renderEnd(PageContext pageContext) throws Exception;

  //
  // OVERRIDES
  //
  
  /**
   * Render the element contents to the output stream.
   * 
   * @param pageContext
   *          The page context to render into.
   */
  @Override
  public void render(PageContext pageContext) throws Exception
  {
    // Children render in insertion order, between the start and end markup.
    renderStart(pageContext);

    for (FormElement element : _collection)
    {
      element.render(pageContext);
    }

    renderEnd(pageContext);
  }
}
