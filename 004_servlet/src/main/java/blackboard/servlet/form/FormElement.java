package blackboard.servlet.form;

import javax.servlet.jsp.PageContext;

/**
 * An element of a rendered form: a data element, or a container of other elements.
 */
public abstract class FormElement
{
  /** The container (form) this element was added to. */
  protected ContainerFormElement _theForm;
  /**
   * Writable by default, so elements render in edit mode unless turned off.
   */
  protected boolean _isWritable = true;
  /**
   * Not required by default.
   */
  protected boolean _isRequired;
  protected String _label;
  /**
   * The form and the help flag have no setters here and are set directly by subclasses or classes
   * in this package.
   */
  protected String _helpText;
  /** Whether the help text is rendered with the element. */
  protected boolean _renderHelp = true;

  public void setIsWritable(boolean isWritable)
  {
    _isWritable = isWritable;
  }

  public boolean getIsWritable()
  {
    return _isWritable;
  }

  public void setIsRequired(boolean isRequired)
  {
    _isRequired = isRequired;
  }

  public boolean getIsRequired()
  {
    return _isRequired;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setHelpText(String helpText)
  {
    _helpText = helpText;
  }

  public String getHelpText()
  {
    return _helpText;
  }

  /**
   * Render the element to the output stream.
   *
   * @param pageContext The page context to render into.
   */
  public abstract void render(PageContext pageContext) throws Exception;
}
