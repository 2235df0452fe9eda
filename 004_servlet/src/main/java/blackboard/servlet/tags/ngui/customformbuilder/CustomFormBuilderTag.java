/*
 * Drives the client-side form builder on a JSP page: the start tag registers the builder script,
 * editor settings, an init snippet bound to the container id, localized messages and a set of
 * hidden HTML templates, then lets the body run. Child input tags append ComponentItemRenderers to
 * this tag while the body runs. The end tag requires a container id, adds the drag-and-drop
 * scripts, emits one client registration per component type taken from CustomFormBuilderConfig,
 * and renders the collected lines with a reorder map. Per-use state is cleared in a finally block
 * whether or not rendering succeeds.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.servlet.JspResourceHelper;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ContentFileLocation;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.ngui.SelectOptionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentInputRenderer;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentItemRenderer;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentListRenderer;
import blackboard.servlet.renderer.ngui.datacollection.fields.BaseTextboxTinyMceRenderer;
import blackboard.servlet.tags.ngui.customformbuilder.CustomFormBuilderConfig.ComponentTypeHtmlWidgetMapping;
import blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CustomFormBuilderTag extends BodyTagSupport
{
  private static final long serialVersionUID = 4094187719805528868L;

  private String _containerId;

  private String _reorderType;

  /**
   * Filled by child tags in the order they run, which is the order the lines are rendered and
   * listed in the reorder map.
   */
  private List<ComponentItemRenderer> _builderItemRenderers = new ArrayList<ComponentItemRenderer>();

  /**
   * Read lazily from the request unless one of the setters supplied it; cleared by reset, so each
   * use looks it up again.
   */
  private transient CustomFormBuilderConfig _configMappings;

  /**
   * {0} receives the container id inside quotes and {1} the editor options JSON unquoted, filled
   * from the array passed when the snippet is registered. It assigns BuildaPage, the object the
   * per-type snippets added in doEndTag call.
   */
  private static final String CUSTOM_FORM_BUILDER_INIT_JS_TEMPLATE = "BuildaPage = new customFormBuilder.CustomFormBuilder( '{0}', {1})";

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      // Runs first so a missing container id throws before any output is written; the exception is
      // wrapped in a JspException and reset still runs.
      handleDragDrop();
      initTypeToWidgetMappings();
      Map<String, String> accessibleDragAndDropReorderMap = createReorderMapForAccessibleDragAndDrop();

      ComponentListRenderer listRenderer = new ComponentListRenderer(_builderItemRenderers, _containerId, accessibleDragAndDropReorderMap, _reorderType);
      listRenderer.render(pageContext.getOut());
    }
    catch (Exception e)
    {
      throw new JspException(e);
    }
    finally
    {
      // In finally so a pooled handler starts its next use with an empty renderer list and no
      // cached configuration, even after a failure.
      reset();
    }
    return BodyTagSupport.EVAL_PAGE;
  }

  private Map<String, String> createReorderMapForAccessibleDragAndDrop()
  {
    // A LinkedHashMap keeps the rendering order; if two lines share an id, the later name replaces
    // the earlier one but keeps the first position.
    Map<String, String> listItemsMap = new LinkedHashMap<String, String>();
    for (ComponentItemRenderer lineItem : _builderItemRenderers)
    {
      listItemsMap.put(lineItem.getId(), lineItem.getComponentName());
    }
    return listItemsMap;
  }

  private void initTypeToWidgetMappings()
  {
    // Both reads go through the cached configuration, so the bundle name and the mappings come
    // from the same instance.
    final String resourceBundleName = getCustomFormBuilderConfig().getResourceBundleName();
    final Map<String, ComponentTypeHtmlWidgetMapping> mappings = getCustomFormBuilderConfig().getCustomFormComponentMappings();
    for (Map.Entry<String, ComponentTypeHtmlWidgetMapping> entry : mappings.entrySet())
    {
      addJavascriptComponentMappings(entry.getKey(), entry.getValue(), resourceBundleName);
    }
  }

  private void addJavascriptComponentMappings(String componentType, ComponentTypeHtmlWidgetMapping mapping, String resourceBundleName)
  {
    // The label is looked up in the configured bundle by the mapping's resource key and encoded
    // with JsResource before being placed inside a quoted script string.
    String localizedLabel = JsResource.encode(LocalizationUtil.getBundleString(resourceBundleName, mapping._resourceKey));
    JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet(
        "BuildaPage.addComponentTypeToHtmlWidgetTypeMapping('" + componentType + "', '" + mapping._htmlWidgetType + "', '" + localizedLabel + " ');");
    // Only a select widget whose options list is non-null gets a second snippet carrying its
    // options as encoded JSON.
    if (mapping.hasSelectDropDownOptions())
    {
      JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet(
          "BuildaPage.addSelectOptionsToComponentTypeMapping('" + componentType + "', '" + JsResource.encode(jsonSelectOptions(mapping._selectOptions)) + " ');");
    }
  }

  private CustomFormBuilderConfig getCustomFormBuilderConfig()
  {
    // The lookup runs once per use; later calls return the cached instance until reset clears it.
    if (_configMappings == null)
    {
      final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      _configMappings = CustomFormBuilderConfig.get(request);
      if (_configMappings == null)
      {
        throw new IllegalStateException("CustomFormBuilderConfig not set");
      }
    }
    return _configMappings;
  }

  @SuppressWarnings("unchecked")
  private String jsonSelectOptions(List<SelectOptionItem> selectOptionsList)
  {
    // Each option becomes an object with "label" and "value"; an option labelled Red with value r
    // yields [{"label":"Red","value":"r"}].
    JSONArray selectOptionsArray = new JSONArray();
    for (SelectOptionItem selectOptionItem : selectOptionsList)
    {
      JSONObject selectOptionJsObject = new JSONObject();
      selectOptionJsObject.put("label", selectOptionItem.getOptionLabel());
      selectOptionJsObject.put("value", selectOptionItem.getValue());
      selectOptionsArray.add(selectOptionJsObject);
    }
    return selectOptionsArray.toString();
  }

  @Override
  public int doStartTag() throws JspException
  {
    try
    {
      // Scripts are registered before the templates; returning EVAL_BODY_INCLUDE runs the body so
      // child tags can add their renderers before doEndTag.
      addJsSnippets();
      addHtmlSnippets();
      return BodyTagSupport.EVAL_BODY_INCLUDE;
    }
    catch (Exception e1)
    {
      throw new JspException(e1);
    }
  }

  public void setCustomFormBuilderConfig(CustomFormBuilderConfig customFormBuilderConfig)
  {
    _configMappings = customFormBuilderConfig;
  }

  /**
   * Each template is registered under its own key and rendered with fixed ids inside a hidden div.
   */
  private void addHtmlSnippets() throws Exception
  {
    JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("customformbuilder.lineItem.template", htmlLineItemTemplate(), false);
    JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("customformbuilder.lineItem.inputtext.template", htmlInputTextTemplate(), false);
    JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("customformbuilder.lineItem.sectionheading.template", htmlSectionHeadingTemplate(), false);
    JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("customformbuilder.lineItem.inputtextandselect.template", htmlInputTextAndSelectTemplate(), false);
    JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("customformbuilder.lineItem.VTBE.template", htmlVTBETemplate(), false);
  }

  private void addJsSnippets() throws Exception
  {
    JspResourceIncludeUtil jspResourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    jspResourceIncludeUtil.addJsFile("/javascript/ngui/customformbuilder.js");

    // This TextboxTag is used only to work out editor settings for the page and is never rendered.
    TextboxTag textboxTag = new TextboxTag();
    textboxTag.setPageContext(pageContext);
    textboxTag.setSupportUpload("CL");

    final Context ctx = ContextManagerFactory.getInstance().getContext();
    final FileLocation fileLocation = new ContentFileLocation(null, ctx, (HttpServletRequest) pageContext.getRequest());
    textboxTag.setFileLocation(fileLocation);

    textboxTag.init();
    // The two flags from the initialized TextboxTag are written into the script as literal
    // booleans.
    jspResourceIncludeUtil.addJsBlock("<SCRIPT type='text/javascript'>" + "customFormBuilder.isVtbeEnabled = " + textboxTag.getIsActiveX() + "; "
        + "customFormBuilder.isSpellCheckOnly = " + textboxTag.getIsSpellcheckOnly() + ";" + "</SCRIPT> ");

    jspResourceIncludeUtil.addOnLoadJsSnippet(CUSTOM_FORM_BUILDER_INIT_JS_TEMPLATE, new String[]
    { _containerId, VtbeJsonOptions.getVtbePropertiesAsJson(textboxTag) });

    BbResourceBundle tagBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    jspResourceIncludeUtil.addJsBundleMessage(tagBundle, "customformbuilder.edit.label.remove.customsection");
    jspResourceIncludeUtil.addJsBundleMessage(tagBundle, "customformbuilder.edit.label.hidden.accessible.desc");
  }

  private String htmlLineItemTemplate() throws IOException
  {
    // Uses fixed token strings for id, label, type and widget; the last argument false makes it a
    // normal line rather than a section heading.
    ComponentItemRenderer lineItemRenderer = new ComponentItemRenderer("buildpage_componentId_buildpage", "buildpage_label_buildpage", "buildpage_type_buildpage",
        "buildpage_htmlWidget_buildpage", false, false, false);
    return encloseInHiddenHtmlDiv("buildpage_lineitem_template", lineItemRenderer.render());
  }

  private String htmlInputTextTemplate() throws IOException
  {
    // The first argument false yields the plain text box variant, with an empty value and no
    // options.
    ComponentInputRenderer inputTextRenderer = new ComponentInputRenderer(false, "buildpage_componentId_buildpage", "", null);
    return encloseInHiddenHtmlDiv("buildapage_inputtext_template", inputTextRenderer.render());
  }

  private String htmlInputTextAndSelectTemplate() throws IOException
  {
    // Same as the plain text template except the first argument true, which selects the
    // text-plus-select variant.
    ComponentInputRenderer inputTextRenderer = new ComponentInputRenderer(true, "buildpage_componentId_buildpage", "", null);
    return encloseInHiddenHtmlDiv("buildapage_inputtextandselect_template", inputTextRenderer.render());
  }

  private String htmlSectionHeadingTemplate() throws IOException
  {
    // Identical to the line item template except that the last flag true renders it as a section
    // heading.
    ComponentItemRenderer lineItemRenderer = new ComponentItemRenderer("buildpage_componentId_buildpage", "buildpage_label_buildpage", "buildpage_type_buildpage",
        "buildpage_htmlWidget_buildpage", false, false, true);
    return encloseInHiddenHtmlDiv("buildpage_sectionheading_template", lineItemRenderer.render());
  }

  private String htmlVTBETemplate() throws Exception
  {
    // Configured as a 15 by 65 editor named with the component id token and with
    // auto-initialization turned off.
    TextboxTag textboxParam = new TextboxTag();
    textboxParam.setPageContext(pageContext);
    textboxParam.setSupportUpload("CL");
    textboxParam.setRows("15");
    textboxParam.setCols("65");
    textboxParam.setName("buildpage_componentId_buildpage");
    textboxParam.setIsAutoInitialize(false);
    textboxParam.setHttpServletRequest((HttpServletRequest) pageContext.getRequest());

    final Context ctx = ContextManagerFactory.getInstance().getContext();
    final FileLocation fileLocation = new ContentFileLocation(null, ctx, (HttpServletRequest) pageContext.getRequest());
    textboxParam.setFileLocation(fileLocation);

    textboxParam.init();

    BaseRenderer textboxRenderer = null;
    // The last argument is the negation of getIsActiveX, computed after init has run.
    textboxRenderer = new BaseTextboxTinyMceRenderer(textboxParam, (HttpServletRequest) pageContext.getRequest(), (HttpServletResponse) pageContext.getResponse(),
        pageContext.getServletContext(), "", false, !textboxParam.getIsActiveX());

    return encloseInHiddenHtmlDiv("buildpage_vtbe_template", textboxRenderer.render());
  }

  private String encloseInHiddenHtmlDiv(String htmlTemplateId, String htmlTemplate)
  {
    // The id is placed in single quotes and the block is hidden with an inline display:none style.
    return "<div id='" + htmlTemplateId + "' style='display: none;'>" + htmlTemplate + "</div>";
  }

  protected void reset()
  {
    // A new list replaces the old one instead of clearing it, so any list already handed to a
    // renderer is left untouched.
    _builderItemRenderers = new ArrayList<ComponentItemRenderer>();
    _containerId = null;
    _configMappings = null;
    _reorderType = null;
  }

  private void handleDragDrop()
  {
    final JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // A reorderable list cannot be built without a container id, so an empty one throws before any
    // drag-and-drop scripts are added.
    if (StringUtil.isEmpty(_containerId))
    {
      throw new IllegalArgumentException("containerId must be specified for a reorderable list");
    }

    resourceIncludeUtil.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js");
    resourceIncludeUtil.addJsFile("/javascript/ngui/dragdrop.js");
    resourceIncludeUtil.addJsFile("/javascript/cookie.js");

    final BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    JspResourceHelper.addDragDropMessages(resourceIncludeUtil, ngTagsBundle);
  }

  /**
   * Called by nested input tags while the body runs; renderers are appended in call order.
   */
  public void addCustomFormBuilderWidgetRenderer(ComponentItemRenderer renderer)
  {
    _builderItemRenderers.add(renderer);
  }

  public void setContainerId(String containerId)
  {
    _containerId = containerId;
  }

  /**
   * Sets the same field as setCustomFormBuilderConfig; either one overrides the request-level
   * configuration until reset clears it.
   */
  public void setConfigMappings(CustomFormBuilderConfig configMappings)
  {
    _configMappings = configMappings;
  }

  public void setReorderType(String reorderType)
  {
    _reorderType = reorderType;
  }



}
