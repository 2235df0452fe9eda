package blackboard.servlet.tags;

import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders a legacy data element around its body content using a DataElementRenderer:
 * the label, the required indicator and the help for the element.
 */
public class DataElementTag extends BodyTagSupport
{

private static final long serialVersionUID = -5037466637031257627L;

  /**
   * the label used for the data element
   */
  protected String _label;

  /**
   * The help used for the data element
   */
  protected String _help;

  /**
   * determines if the data element is marked as required
   */
  protected boolean _isRequired = false;

  /**
   * the "for" prop of the label.
   * Used to associate the label to the data element
   */
  protected String _labelFor = "";

  protected String _elementId;

  protected transient DataElementRenderer _dataElementRenderer;

  /** tag attributes **/
  public static final String LABEL_ATTRIBUTE = "label";
  public static final String REQUIRED_ATTRIBUTE = "required";
  public static final String RENDERER_ATTRIBUTE = "renderer";

  public DataElementTag()
  {
    super();
    _label = null;
    _help = null;
    _isRequired = false;
  }

  /**
   * sets the label to be used for the data element.
   */
  public void setLabel(String label) {
    this._label = label;
  }

  /** get the label for the data element
   */
  public String getLabel() {
    return this._label;
  }

  /** sets the help used for the data element.
   */
  public void setHelp(String help) {
    this._help = help;
  }

  /** set if the data element is a required field.
   *
   * @param required "true" to mark the element as required
   */
  public void setRequired(String required) {
    // Only the string "true", ignoring case, marks the element as required; null or any other
    // value clears it.
    this._isRequired = Boolean.valueOf(required).booleanValue();
  }

  /**
   * returns a string representation of the boolean value currently set
   */
  public String getRequired() {
    return String.valueOf(this._isRequired);
  }

  /** This setter is not applicable anymore
   * @deprecated
   *
   */
  @Deprecated
  public void setIsVertical(boolean isVertical){}

  /** This setter is not applicable anymore
   * @deprecated
   *
   */
  @Deprecated
  public void setWrap(boolean val){}

  /** This setter is not applicable anymore
   * @deprecated
   *
   */
  @Deprecated
  public void setLabelWidth(String width){}

  public String getId() {
    return _elementId;
  }

  public void setId(String elementId) {
    this._elementId = elementId;
  }

  /**
   * Start tag of the data element rendering.
   * Flags the request when the element is required and
   * renders the beginning html representation associated with the dataElement
   */
  public int doStartTag() throws JspTagException
  {
    if(_isRequired){
      // Sets a request-wide flag once any required element has been rendered; it is never cleared
      // here, so later elements cannot unset it.
      pageContext.setAttribute("hasRequired", "true", PageContext.REQUEST_SCOPE);
    }

    // The renderer is created per start tag and kept in a field because doEndTag needs the same
    // instance to close the element.
    _dataElementRenderer = new DataElementRenderer(_elementId, _label, _labelFor,
                                                   _isRequired, false, null, _help, false);

    //ignore isVertical and helpOnTop
    _dataElementRenderer.renderLegacyStart(pageContext.getOut());
    return EVAL_BODY_INCLUDE;
  }

  /**
   * End tag of the data element. Writes html end tags.
   * Calls reset to reset all class fields
   */
  public int doEndTag() throws JspTagException
  {
    try
    {
      // Assumes doStartTag ran on this instance; after reset() the renderer is null until the next
      // start tag.
      _dataElementRenderer.renderLegacyEnd(pageContext.getOut());

    }
    catch (IOException e)
    {
      throw new JspTagException("IOException in " + getClass().getName() + ": ",
                                  e);
    }

    // Clears per-use state because the container may reuse this handler for another tag, which
    // would otherwise inherit label, help and the required flag.
    reset();
    return EVAL_PAGE;
  }

  /**
   * Clears the label, help, required flag, label target and renderer
   */
  protected void reset()
  {
    _help = null;
    _isRequired = false;
    _label = null;
    // The label target is reset to null rather than to its initial empty string.
    _labelFor = null;
    _dataElementRenderer =null;
  }

  public String getLabelFor()
  {
    return _labelFor;
  }

  public void setLabelFor(String labelFor)
  {
    this._labelFor = labelFor;
  }

  /**
   * This setter is not applicable anymore.
   * @deprecated
   */
  @Deprecated
  public void setCanFormatLabel(boolean canFormatLabel) {}

  /**
   * This setter is not applicable anymore.
   * @deprecated
   */
  @Deprecated
  public void setHelpOnTop(boolean helpOnTop){}
}
