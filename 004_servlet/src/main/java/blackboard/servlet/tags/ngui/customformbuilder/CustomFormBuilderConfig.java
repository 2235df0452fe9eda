/*
 * Keeps a per-request registry that maps each component type string to the HTML widget kind, label
 * resource key and optional select options used by the form builder, plus the name of the resource
 * bundle the labels come from. The instance lives as a request attribute, and get creates and
 * stores one on first use, so every later lookup in the same request shares it. The add methods
 * fill two maps keyed by component type, and CustomFormBuilderTag later walks the widget map and
 * the bundle name to emit client-side registrations.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import blackboard.servlet.data.ngui.SelectOptionItem;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CustomFormBuilderConfig
{

  /**
   * Keyed by the component type exactly as passed in, so adding the same type twice replaces the
   * earlier entry; as a HashMap its iteration order, which sets the order of the emitted
   * registrations, is unspecified.
   */
  private final Map<String, ComponentTypeHtmlWidgetMapping> _componentTypeToHtmlWidgetMap = new HashMap<String, ComponentTypeHtmlWidgetMapping>();
  /**
   * Holds the same resource key as each mapping's _resourceKey, under the same untrimmed component
   * type key.
   */
  private final Map<String, String> _componentTypeToResourceKeyMap = new HashMap<String, String>();
  private String _resourceBundleName;
  private static final String CUSTOM_FORM_BUILDER_CONFIG_KEY = "customFormBuilderConfigKey";

  /**
   * Sets the current CustomFormBuilderConfig in the HttpServletRequest
   */
  public static void set(HttpServletRequest request, CustomFormBuilderConfig mapping)
  {
    request.setAttribute(CUSTOM_FORM_BUILDER_CONFIG_KEY, mapping);
  }

  /**
   * Gets the configured CustomFormBuilderConfig for the specified request, creating and storing a new one if none is set
   */
  public static CustomFormBuilderConfig get(HttpServletRequest request)
  {
    // The cast throws ClassCastException if another object was stored under this attribute name;
    // storing the new instance below makes a second call in the same request return that same
    // object.
    CustomFormBuilderConfig mapping = (CustomFormBuilderConfig) request.getAttribute(CUSTOM_FORM_BUILDER_CONFIG_KEY);
    if (mapping == null)
    {
      mapping = new CustomFormBuilderConfig();
      set(request, mapping);
    }
    return mapping;
  }

  public void addTextBoxComponent(String componentType, String resourceKey)
  {
    // The mapping constructor validates its arguments before either put runs, so an empty type or
    // key throws and leaves both maps unchanged.
    _componentTypeToHtmlWidgetMap.put(componentType, new ComponentTypeHtmlWidgetMapping(componentType, HtmlWidget.HTML_INPUT_TEXT.getValue(), resourceKey));
    _componentTypeToResourceKeyMap.put(componentType, resourceKey);
  }

  public void addTextBoxAndSelectComponent(String componentType, String resourceKey, List<SelectOptionItem> selectOptions)
  {
    // selectOptions may be null; the mapping is then still a select widget, but
    // hasSelectDropDownOptions reports false and no options are sent to the client.
    _componentTypeToHtmlWidgetMap.put(componentType, new ComponentTypeHtmlWidgetMapping(componentType, HtmlWidget.HTML_INPUT_SELECT.getValue(), resourceKey, selectOptions));
    _componentTypeToResourceKeyMap.put(componentType, resourceKey);
  }

  public void addSectionHeading(String componentType, String resourceKey)
  {
    _componentTypeToHtmlWidgetMap.put(componentType, new ComponentTypeHtmlWidgetMapping(componentType, HtmlWidget.HTML_SECTION_HEADING.getValue(), resourceKey));
    _componentTypeToResourceKeyMap.put(componentType, resourceKey);
  }

  public void addVtbeComponent(String componentType, String resourceKey)
  {
    _componentTypeToHtmlWidgetMap.put(componentType, new ComponentTypeHtmlWidgetMapping(componentType, HtmlWidget.HTML_VTBE.getValue(), resourceKey));
    _componentTypeToResourceKeyMap.put(componentType, resourceKey);
  }

  public Map<String, ComponentTypeHtmlWidgetMapping> getCustomFormComponentMappings()
  {
    // Returns the live map, not a copy, so changes made by a caller alter this configuration.
    return _componentTypeToHtmlWidgetMap;
  }

  public Map<String, String> getComponentTypeToResourceKeyMappings()
  {
    return _componentTypeToResourceKeyMap;
  }
  
  public void setResourceBundleName(String resourceBundleName)
  {
    _resourceBundleName = resourceBundleName;
  }
  
  public String getResourceBundleName()
  {
    return _resourceBundleName;
  }

  /**
   * Its fields are public and are read directly by CustomFormBuilderTag when it builds the
   * client-side script.
   */
  public static class ComponentTypeHtmlWidgetMapping
  {
    public String _componentType;
    public String _htmlWidgetType;
    public String _resourceKey;
    public List<SelectOptionItem> _selectOptions;

    public ComponentTypeHtmlWidgetMapping(String componentType, String htmlWidgetType, String resourceKey)
    {
      this(componentType, htmlWidgetType, resourceKey, null);
    }

    public ComponentTypeHtmlWidgetMapping(String componentType, String htmlWidgetType, String resourceKey, List<SelectOptionItem> selectOptions)
    {
      // Each of the three required values is checked with StringUtil.isEmpty, and the exception
      // message names the missing one.
      if (StringUtil.isEmpty(componentType))
      {
        throw new IllegalArgumentException("ComponentType must be specified");
      }
      if (StringUtil.isEmpty(htmlWidgetType))
      {
        throw new IllegalArgumentException("HtmlWidgetType must be specified");
      }
      if (StringUtil.isEmpty(resourceKey))
      {
        throw new IllegalArgumentException("Label must be specified");
      }
      // Type and widget strings are trimmed, while the resource key is kept as given and the
      // options list is stored by reference.
      _componentType = componentType.trim();
      _htmlWidgetType = htmlWidgetType.trim();
      _resourceKey = resourceKey;
      _selectOptions = selectOptions;
    }

    public boolean hasSelectDropDownOptions()
    {
      return isTextAndSelectHtmlType() && hasSelectOptions();
    }

    public List<SelectOptionItem> getSelectOptions()
    {
      return _selectOptions;
    }

    public String getHtmlWidgetType()
    {
      return _htmlWidgetType;
    }

    private boolean hasSelectOptions()
    {
      return _selectOptions != null;
    }

    private boolean isTextAndSelectHtmlType()
    {
      // Parses the stored widget string back to the enum, so only a mapping created with
      // HTML_INPUT_SELECT's value matches.
      return HtmlWidget.HTML_INPUT_SELECT == HtmlWidget.fromString(_htmlWidgetType);
    }
  }
}
