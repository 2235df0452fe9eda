/*
 * Turns one labelled form field into markup: the constructors capture the label, the control it
 * points at, display flags and the already-rendered field body, and render fills the dataElement
 * template with them plus rendered help text and a fresh unique id. When the page context has
 * selection display switched on, render also adds a selection checkbox keyed by the container id.
 * renderLegacyStart and renderLegacyEnd split the element around a body the caller writes in
 * between, with the label first and the help text last.
 */
package blackboard.servlet.renderer.ngui.datacollection;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.form.NguiTagsHolder;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.ElementHelpRenderer;
import blackboard.servlet.tags.ngui.datacollection.DataElementTag;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.PageContext;

/**
 * Renders out the standard DataElement markup including the field label as well as
 * everything inside the form element.
 */
public class DataElementRenderer extends BaseRenderer
{

  /**
   * Doubles as the selection id when selection display is on; the shorter constructor sets it to
   * an empty string.
   */
  private final String _dataElementContainerId;
  private final String _fieldLabel;
  private final String _fieldLabelFor;
  private final boolean _isRequired;
  /**
   * Not final because a null body passed to the constructor is replaced by an empty string, so the
   * template always receives a string.
   */
  private String _fieldBodyHtml;
  private final String _helpText;
  private final String _contextMenuHtml;
  private final boolean _isSubElement;

  /**
   * Defaults to NESTED_LIST and to line-item mode; the setters at the end change them and are read
   * only by render, not by the legacy methods.
   */
  private DataElementTag.SubElementType _subElementType = DataElementTag.SubElementType.NESTED_LIST;
  private boolean _isLineItem = true;

  private boolean _markUnsavedChanges = false;
  private boolean _isVertical = false;
  private boolean _renderLegendAndFieldset = false;
  private final String _legend;
  private String _listItemClass = null;

  public DataElementRenderer(String dataElementContainerId, String fieldLabel, String fieldLabelFor, boolean isRequired, boolean isVertical, String fieldBodyHtml, String helpText, boolean markUnsavedChanges)
  {
    // Fills the full constructor with: not a sub-element, no context menu, no legend or fieldset,
    // no legend text and no list-item class.
    this(dataElementContainerId, fieldLabel, fieldLabelFor, isRequired, isVertical, fieldBodyHtml, helpText, false, markUnsavedChanges, null, false, null, null);
  }

  public DataElementRenderer(String fieldLabel, String fieldLabelFor, boolean isRequired, boolean isVertical, String fieldBodyHtml, String helpText, boolean markUnsavedChanges)
  {
    // Uses an empty container id, which also makes the selection id empty if selection display is
    // on.
    this("", fieldLabel, fieldLabelFor, isRequired, isVertical, fieldBodyHtml, helpText, markUnsavedChanges);
  }

  public DataElementRenderer(String dataElementContainerId, String fieldLabel, String fieldLabelFor, boolean isRequired, boolean isVertical, String fieldBodyHtml, String helpText, boolean isSubElement, boolean markUnsavedChanges, String contextMenuHtml, boolean renderLegendAndFieldSet, String legend, String listItemClass)
  {
    _dataElementContainerId = dataElementContainerId;
    _fieldLabel = fieldLabel;
    _fieldLabelFor = fieldLabelFor;
    _isRequired = isRequired;
    _fieldBodyHtml = fieldBodyHtml;
    _helpText = helpText;
    _isSubElement = isSubElement;
    _contextMenuHtml = contextMenuHtml;
    _markUnsavedChanges = markUnsavedChanges;
    _isVertical = isVertical;
    _renderLegendAndFieldset = renderLegendAndFieldSet;
    _legend = legend;
    _listItemClass = listItemClass;
    if(_fieldBodyHtml == null)
    {
      _fieldBodyHtml = "";
    }
  }

  /**
   * Renders out the data element markup.
   *
   * @param w
   * @throws java.io.IOException
   */
  @Override
  public void render(Writer w) throws IOException
  {
    ElementHelpRenderer helpRenderer = new ElementHelpRenderer(_helpText);

    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("data-collection/dataElement.vm");
    tagTemplate.setParameter("dataElementContainerId", _dataElementContainerId);
    tagTemplate.setParameter("tagBundle", BundleManagerFactory.getInstance().getBundle("tags"));
    tagTemplate.setParameter("fieldLabel", _fieldLabel);
    tagTemplate.setParameter("fieldBody", _fieldBodyHtml);
    tagTemplate.setParameter("labelFor", _fieldLabelFor);
    tagTemplate.setParameter("isRequired", _isRequired);
    tagTemplate.setParameter("helpText", helpRenderer.render());
    tagTemplate.setParameter("isLineItem", _isLineItem);
    tagTemplate.setParameter("isSubElement", _isSubElement);
    tagTemplate.setParameter("subElementType", _subElementType);
    tagTemplate.setParameter("labelContextMenu", _contextMenuHtml);
    tagTemplate.setParameter("markUnsavedChanges", _markUnsavedChanges);
    tagTemplate.setParameter("isVertical", _isVertical);
    tagTemplate.setParameter("renderLegendAndFieldset", _renderLegendAndFieldset);
    tagTemplate.setParameter("legend", _legend);
    tagTemplate.setParameter("listItemClass", _listItemClass);
    // A new UUID is drawn on every call, so rendering the same instance twice yields two different
    // ids.
    tagTemplate.setParameter("uniqueId", UuidFactory.createUuid());
    // The thread's tag holder can be absent when rendering happens outside tag processing; the
    // selection checkbox is then skipped.
    if(NguiTagsHolder.getThreadInstance() != null)
    {
      PageContext ctx = NguiTagsHolder.getThreadInstance().getPageContext();
      Object obj = ctx.getAttribute("selection.display");

      // When present, the page attribute must be a Boolean; a missing or false value leaves the
      // checkbox out.
      if(obj != null && (Boolean)obj)
      {
        tagTemplate.setParameter("addSelection", true);
        // The field label is inserted as the argument of the common.label message to form the
        // checkbox title.
        String checkboxTitle = BundleManagerFactory.getInstance().getBundle("common").getString("common.label", _fieldLabel);
        tagTemplate.setParameter("checkboxTitle", checkboxTitle);
        tagTemplate.setParameter("selectionId", _dataElementContainerId);
      }
    }
    tagTemplate.evaluate(w);
  }

  /**
   * Renders out the start of the legacy DataElement markup.
   *
   * @param w
   */
  public void renderLegacyStart(Writer w)
  {
    // Writes only the opening part, with the label and the required marker; the caller then writes
    // the field body and calls renderLegacyEnd.
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("data-collection/dataElementLegacyStart.vm");
    tagTemplate.setParameter("dataElementContainerId", _dataElementContainerId);
    tagTemplate.setParameter("tagBundle", BundleManagerFactory.getInstance().getBundle("tags"));
    tagTemplate.setParameter("fieldLabel", _fieldLabel);
    tagTemplate.setParameter("labelFor", _fieldLabelFor);
    tagTemplate.setParameter("isRequired", _isRequired);
    tagTemplate.evaluate(w);
  }

  /**
   * Renders out the end of the legacy DataElement markup.
   *
   * @param w
   * @throws java.io.IOException
   */
  public void renderLegacyEnd(Writer w) throws IOException
  {
    // Help text is rendered in the closing half, so it appears after the body the caller wrote
    // between the two legacy calls.
    ElementHelpRenderer helpRenderer = new ElementHelpRenderer(_helpText);

    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("data-collection/dataElementLegacyEnd.vm");
    tagTemplate.setParameter("helpText", helpRenderer.render());
    tagTemplate.evaluate(w);
  }

  public void setSubElementType(DataElementTag.SubElementType subElementType)
  {
    _subElementType = subElementType;
  }

  public void setIsLineItem(boolean isLineItem)
  {
    _isLineItem = isLineItem;
  }
}
