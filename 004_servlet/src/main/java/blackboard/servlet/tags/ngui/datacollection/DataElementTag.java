package blackboard.servlet.tags.ngui.datacollection;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;
import blackboard.servlet.renderer.ngui.ContextMenuRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.DataCollectionComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.DataElementRenderer;
import blackboard.servlet.tags.ngui.FlyoutFormTag;
import blackboard.servlet.util.TagUtil;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * New NGUI data element tag.
 *
 */
public class DataElementTag extends BodyTagSupport implements ContextMenuRendererDelegate
{

  /**
   * Enumeration of types of sub elements.
   */
  public enum SubElementType
  {
    /**
     * Nested list.
     */
    NESTED_LIST,

    /**
     * Indented nested list.
     */
    INDENTED_NESTED_LIST;
  }

  private static final long serialVersionUID = 5988967883516938501L;

  private String _label = StringUtil.EMPTY_STRING;
  private String _labelFor = StringUtil.EMPTY_STRING;
  private boolean _isRequired = false;
  private String _dataElementContainerId = StringUtil.EMPTY_STRING;
  private boolean _isVertical = false;
  private boolean _isSubElement = false;
  private SubElementType _subElementType = SubElementType.NESTED_LIST;
  private boolean _renderLegendAndFieldset = false;
  private String _legend = StringUtil.EMPTY_STRING;
  private transient ContextMenuRenderer _contextMenuRenderer = null;
  private String _listItemClass = null;
  private String _helpText = StringUtil.EMPTY_STRING;

  /**
   * Set the label that will be displayed above the form element.
   *
   * @param label element label.
   */
  public void setLabel(String label)
  {
    _label = label;
  }

  /**
   * Indicates whether this field is required or not.
   *
   * @return returns whether this field is required or not.
   */
  public boolean getIsRequired()
  {
    return _isRequired;
  }

  /**
   * Get the label value of the form element.
   *
   * @return the label value of the form element.
   */
  public String getLabel()
  {
    return _label;
  }

  public String getLabelFor()
  {
    return _labelFor;
  }

  public void setLabelFor(String labelFor)
  {
    _labelFor = labelFor;
  }

  /**
   * Set whether the field is required or not.
   *
   * @param isRequired True if the element is required; False otherwise.
   */
  public void setIsRequired(boolean isRequired)
  {
    _isRequired = isRequired;
  }

  /**
   * Set the help text of this item. Can contain HTML.
   *
   * @param helpText help text for this item.
   */
  public void setHelpText(String helpText)
  {
    _helpText = helpText;
  }

  /**
   * The ID of this data element.
   *
   * @param dataElementContainerId id of this data element.
   */
  public void setId(String dataElementContainerId)
  {
    _dataElementContainerId = dataElementContainerId;
  }

  /**
   * Indicates whether this element is a sub-element of another.
   *
   * @param isSubElement whether this element is a sub-element of another.
   */
  public void setIsSubElement(boolean isSubElement)
  {
    _isSubElement = isSubElement;
  }

  /**
   * Sets whether the form element should render vertically or horizontally
   *
   * @param isVertical If true, the form element small will be rendered beneath the form element
   */
  public void setIsVertical(boolean isVertical)
  {
    _isVertical = isVertical;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int doStartTag() throws JspException
  {
    // Fails the whole tag when it sits outside both a step and a flyout form, so a misplaced
    // element never renders.
    checkParentTag(this);
    // With a fieldset, the legend falls back to the label. If both are empty, only an error is
    // logged and rendering still goes ahead.
    if (_renderLegendAndFieldset)
    {
      if (StringUtil.isEmpty(_legend))
      {
        _legend = _label;
      }
      if (StringUtil.isEmpty(_legend))
      {
        String msg =
            "One of 'label' or 'legend' must be specified if 'renderLegendAndFieldset' is true: %s";
        LogServiceFactory.getInstance().logError(String.format(msg, getRequestUri()));
      }
    }
    // A labelFor without a label only logs an error. It does not stop rendering.
    if (StringUtil.isEmpty(_label) && StringUtil.notEmpty(_labelFor))
    {
      String msg = "'label' attribute is mandatory when 'labelFor' is specified (%s, %s)";
      LogServiceFactory.getInstance().logError(String.format(msg, getRequestUri(), _labelFor));
    }
    // The body is buffered so that doEndTag can pass its HTML to the renderer instead of writing
    // it straight to the page.
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Retrieves the servlet request URI of the http servlet request bound to the pageContext.
   *
   * @return the servlet request URI of the http servlet request bound to the pageContext.
   */
  private String getRequestUri()
  {
    // Assumes the page runs under HTTP. Any other request type fails the cast.
    return ((HttpServletRequest) pageContext.getRequest()).getRequestURI();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int doEndTag() throws JspException
  {
    // The body content is null when the tag has no body. A null bodyHtml is then passed on to the
    // renderer.
    String bodyHtml;
    BodyContent body = getBodyContent();
    if (body != null)
    {
      bodyHtml = body.getString();
    }
    else
    {
      bodyHtml = null;
    }

    try
    {
      // generate the context menu HTML
      String contextMenuHtml;
      if (_contextMenuRenderer != null)
      {
        contextMenuHtml = _contextMenuRenderer.render();
      }
      else
      {
        contextMenuHtml = null;
      }

      // Unsaved-change marking is turned on only when an enclosing data collection tag asks for
      // it. Without one it stays off.
      DataCollectionTag dct = (DataCollectionTag) findAncestorWithClass(this,
      DataCollectionTag.class);
      boolean markUnsavedChanges = (dct != null && dct.showUnsavedChanges());

      DataElementRenderer der =
          new DataElementRenderer(_dataElementContainerId, _label, _labelFor, _isRequired, _isVertical, bodyHtml,
          _helpText, _isSubElement, markUnsavedChanges, contextMenuHtml, _renderLegendAndFieldset, _legend,
          _listItemClass);
      der.setSubElementType(_subElementType);
      // Must be called while the tag is still attached to its parents, because the line-item flag
      // comes from the enclosing flyout form.
      der.setIsLineItem(this.isLineItem());
      der.render(pageContext.getOut());

      // Set if the data element is required in its parent step tag if exists
      if (_isRequired)
      {
        DataCollectionComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this,
            DataCollectionComponentRendererDelegate.class, false);
        if (delegate != null)
        {
          delegate.setIsRequired();
        }
      }
    }
    catch (IOException io)
    {
      // The original IOException is not attached to this exception, so only the message reaches
      // the caller.
      throw new JspException("DataElementTag cannot be rendered");
    }

    // Containers may pool and reuse tag instances, so every attribute goes back to its default
    // after rendering. Otherwise values would carry over to the next use.
    reset();
    return EVAL_PAGE;
  }

  /**
   * Looks first through the tag's own ancestors. If that fails, it tries the effective parent from
   * TagUtil, which gives tags in included fragments a second chance. It throws only when neither
   * path leads to a step or flyout form.
   */
  public static void checkParentTag(JspTag child) throws JspException
  {
    boolean throwException = false;
    if (!hasValidDataElementParent(child))
    {
      JspTag effectiveParentTag = TagUtil.getEffectiveParentTag();
      if (effectiveParentTag != null)
      {
        throwException = !hasValidDataElementParent(effectiveParentTag);
      }
      else
      {
        throwException = true;
      }
    }
    if (throwException)
    {
      throw new JspException(child.getClass().getName()
          + " tags must be used within a step tag or flyout form");
    }
  }

  /**
   * An element counts as validly placed under either kind of ancestor.
   */
  private static boolean hasValidDataElementParent(JspTag child)
  {
    return isInStepTag(child) || isInFlyoutFormTag(child);
  }

  public static boolean isInStepTag(JspTag child)
  {
    return (SimpleTagSupport.findAncestorWithClass(child,
        StepTag.class) != null);
  }

  public static boolean isInFlyoutFormTag(JspTag child)
  {
    return (SimpleTagSupport.findAncestorWithClass(child,
        FlyoutFormTag.class) != null);
  }
  
  /**
   * Outside a flyout form, the element is always a line item. Inside one, it is a line item unless
   * the form's type is "inline".
   */
  private boolean isLineItem()
  {
    FlyoutFormTag parentFlyoutFormTag = (FlyoutFormTag)SimpleTagSupport.findAncestorWithClass(this, FlyoutFormTag.class);
    if(parentFlyoutFormTag != null)
    {
      return !parentFlyoutFormTag.getType().equals(FlyoutFormTag.Type.inline.name());
    }

    return true;
  }

  /**
   * Keep this list in step with the fields. Any field left out here would leak from one use of the
   * tag into the next.
   */
  protected void reset()
  {
    _label = StringUtil.EMPTY_STRING;
    _labelFor = StringUtil.EMPTY_STRING;
    _isRequired = false;
    _isVertical = false;
    _isSubElement = false;
    _subElementType = SubElementType.NESTED_LIST;
    _helpText = StringUtil.EMPTY_STRING;
    _dataElementContainerId = StringUtil.EMPTY_STRING;
    _contextMenuRenderer = null;
    _renderLegendAndFieldset = false;
    _legend = StringUtil.EMPTY_STRING;
    _listItemClass = null;
  }

  @Override
  public void setContextMenuRenderer(ContextMenuRenderer contextMenuRenderer)
  {
    _contextMenuRenderer = contextMenuRenderer;
  }

  public String getSubElementType()
  {
    return _subElementType.name();
  }

  /**
   * Expects an exact enum constant name, such as "INDENTED_NESTED_LIST". Any other value, wrong
   * case included, makes valueOf throw IllegalArgumentException.
   */
  public void setSubElementType(String subElementType)
  {
    _subElementType = SubElementType.valueOf(subElementType);
  }
  
  public boolean isRenderLegendAndFieldset()
  {
    return _renderLegendAndFieldset;
  }

  public void setRenderLegendAndFieldset(boolean renderLegendAndFieldset)
  {
    _renderLegendAndFieldset = renderLegendAndFieldset;
  }

  public void setLegend(String legend)
  {
    _legend = legend;
  }

  public void setListItemClass(String listItemClass)
  {
    _listItemClass = listItemClass;
  }

}
