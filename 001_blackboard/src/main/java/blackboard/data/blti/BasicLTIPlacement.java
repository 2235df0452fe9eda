/*
 * Describes one place where a remote LTI tool is offered, either as an application or as a content
 * handler, under an LTI domain configuration. It also holds the launch URL, key, secret and custom
 * parameters sent to the tool. Custom parameters are kept as one URL-encoded string in a
 * large-object column, and the accessors turn that string into a map and back. The handle feeds
 * three derived names for the linked navigation application, navigation item and content handler,
 * which sit in fields the table mapping does not persist. Icons resolve to a public folder named
 * after the placement's Id.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(value = "blti_placement")
public class BasicLTIPlacement extends AbstractIdentifiable
{
  /**
   * Stored in the type column using the one-letter codes listed in the mapping annotation.
   */
  @EnumValueMapping(values = { "A", "C" })
  public enum Type
  {
    Application,ContentHandler
  }

  public static final DataType DATA_TYPE = new DataType(BasicLTIPlacement.class);
  
  /**
   * Public folder for one placement's icons; the %s takes the placement's external Id string, as
   * in getIconUrl.
   */
  public static final String ICON_FOLDER_FORMAT_STRING = "/public/blti_icons/%s";
  private static final String ICON_URL_FORMAT_STRING = ICON_FOLDER_FORMAT_STRING + "/%s";
  
  /**
   * getContentHandlerHandle prepends this to the handle, so handle "quiz" gives
   * "resource/x-bb-bltiplacement-quiz".
   */
  public static final String BLTI_PLACEMENT_CONTENT_HANDLER_PREFIX = "resource/x-bb-bltiplacement-";

  @Column(value = "blti_domain_config_pk1", def = "domainConfigId")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _basicLTIDomainConfigId;

  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  @Column(value = "description", def = "description", multiByte = true)
  private String _description;

  @Column(value = "icon", def = "icon", multiByte = true)
  private String _icon;

  @Column(value = "handle", def = "handle")
  private String _handle;

  @Column(value = "type", def = "type")
  private Type _type;

  @Column(value = "url", def = "url")
  private String _url;

  @Column(value = "auth_key", def = "authKey", multiByte = true)
  private String _key;

  @Column(value = "auth_secret", def = "authSecret", multiByte = true)
  private String _secret;

  /**
   * Holds the parameters as name=value pairs joined by "&", with each name and value URL-encoded;
   * within this class it is read and written only through the map accessors below.
   */
  @Column(value = "custom_parameters", def = "customParameters", lob = true, multiByte = true)
  private String _customParameters;

  @Column(value = "allow_grading_ind")
  private boolean _allowGrading = false;

  /**
   * None of these three fields carries a Column annotation, so the table mapping leaves them out;
   * they are filled only through their setters.
   */
  private NavigationApplication _application;
  private NavigationItem _navItem;

  private ContentHandler _contentHandler;

  public boolean isAllowGrading()
  {
    return _allowGrading;
  }

  public void setAllowGrading(boolean allowGrading)
  {
    this._allowGrading = allowGrading;
  }

  public Id getBasicLTIDomainConfigId()
  {
    return _basicLTIDomainConfigId;
  }

  public void setBasicLTIDomainConfigId(Id basicLTIDomainConfigId)
  {
    this._basicLTIDomainConfigId = basicLTIDomainConfigId;
  }

  @Length(min = 1, max = 50, message = "validation.placement.name.length", bundle = "blti")
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    this._name = name;
  }

  @Length(max = 1000, message = "validation.placement.description.length", bundle = "blti")
  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    this._description = description;
  }

  /**
   * @return The file name of the icon
   */
  public String getIcon()
  {
    return _icon;
  }

  public void setIcon(String icon)
  {
    this._icon = icon;
  }

  /**
   * @return The icon url, pointing to the public file system location
   */
  public String getIconUrl()
  {
    // Needs an Id on the placement, because the folder comes from its external string. For
    // example, icon "logo.png" yields "/public/blti_icons/<external Id>/logo.png". A null or empty
    // icon gives null.
    return (StringUtil.notEmpty(_icon) ? String.format("/public/blti_icons/%s/%s", this.getId().toExternalString(), _icon) : null);
  }

  @Length(min = 1, max = 32, message = "validation.placement.handle.length", bundle = "blti")
  public String getHandle()
  {
    return _handle;
  }

  public void setHandle(String handle)
  {
    this._handle = handle;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    this._type = type;
  }

  @Length(min = 1, max = 1024, message = "validation.placement.url.length", bundle = "blti")
  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    this._url = url;
  }

  @Length(max = 255, message = "validation.key.length", bundle = "blti")
  public String getKey()
  {
    return _key;
  }

  public void setKey(String key)
  {
    this._key = key;
  }

  @Length(max = 255, message = "validation.secret.length", bundle = "blti")
  public String getSecret()
  {
    return _secret;
  }

  public void setSecret(String secret)
  {
    this._secret = secret;
  }

  /**
   * Parses the custom parameter string and returns a map of values
   * @return map of custom parameter name/value pairs
   */
  public Map<String, String> getCustomParameters()
  {
    Map<String, String> result = new HashMap<String, String>();

    if (StringUtil.notEmpty(_customParameters))
    {
      // Each "&"-separated part becomes one map entry. Names and values are decoded only after
      // splitting, so an encoded "&" or "=" inside them does not break the parse.
      String[] parts = _customParameters.split("&");
      for (String part : parts)
      {
        // The limit of 2 keeps everything after the first "=" as the value. If a name repeats, the
        // last value put into the map wins.
        String[] keyValue = part.split("=", 2); // split into key and value
        result.put(URLUTF8Encoder.decode(keyValue[0]), URLUTF8Encoder.decode(keyValue[1]));
      }
    }

    return result;
  }

  /**
   * Converts the given map of custom parameters into a string usable by this data model
   * @param customParameters customParameters to set for this placement
   */
  public void setCustomParameters(Map<String, String> customParameters)
  {
    List<String> parts = new ArrayList<String>();
    for (Map.Entry<String, String> entry : customParameters.entrySet())
    {
      // Because empty values are dropped, a later getCustomParameters does not return those names
      // at all.
      if (StringUtil.notEmpty(entry.getValue()))  // don't create parameters with no value
      {
        parts.add(String.format("%s=%s", URLUTF8Encoder.encode(entry.getKey()), URLUTF8Encoder.encode(entry.getValue())));
      }
    }

    this._customParameters = StringUtil.join(parts, "&");
  }

  public NavigationApplication getApplication()
  {
    return _application;
  }
  
  public String getApplicationHandle()
  {
    // With handle "quiz" this gives "blti-placement-quiz", while getNavItemHandle gives
    // "blti-placement-nav-quiz", so the two names stay distinct for the same handle.
    return String.format("blti-placement-%s", _handle);
  }

  public void setApplication(NavigationApplication application)
  {
    this._application = application;
  }

  public NavigationItem getNavItem()
  {
    return _navItem;
  }

  public String getNavItemHandle()
  {
    return String.format("blti-placement-nav-%s", _handle);
  }

  public void setNavItem(NavigationItem navItem)
  {
    this._navItem = navItem;
  }
  
  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }
  
  public String getContentHandlerHandle()
  {
    return BLTI_PLACEMENT_CONTENT_HANDLER_PREFIX + _handle;
  }

  public void setContentHandler(ContentHandler contentHandler)
  {
    this._contentHandler = contentHandler;
  }
}
