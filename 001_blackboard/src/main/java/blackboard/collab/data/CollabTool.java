package blackboard.collab.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.platform.intl.LocalizationUtil;

import java.util.List;

/**
 * This BbObject describes a collaboration tool. The values in this class
 * are stored as name/value Attributes.
 */
public class CollabTool extends BbObject
{
  /**
   * SupportedContainers holds a list of CollabToolContainerType objects rather than a scalar
   * attribute.
   */
  private static final long serialVersionUID = -8985088573380923646L;
  // DataType identifies this class as a Blackboard type.
  public static final DataType DATA_TYPE = new DataType(CollabTool.class);
  public static final String RESOURCE_BUNDLE = "collab_tool";

  /**
   * Creates a new CollabTool object.
   */
  public CollabTool()
  {
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("IconUrl", null);
    _bbAttributes.setString("WebappContextPath", null);
    _bbAttributes.setObject("SupportedContainers", null);
  }

  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * The stored title is used as a key into the collab_tool bundle; the persistent getter returns
   * the raw key.
   */
  public String getTitle()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle());
  }

  public void setTitle(final String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * The context path must end with a slash, otherwise the path is joined without a separator.
   */
  public String getIconUrl()
  {
    // The icon is always taken from the tool's webapp; the stored IconUrl is
    // not used.
    return getWebappContextPath() + "images/icon.gif";
  }

  public void setIconUrl(final String iconUrl)
  {
    _bbAttributes.setString("IconUrl", iconUrl);
  }

  public String getWebappContextPath() {
    return _bbAttributes.getSafeString(("WebappContextPath"));
  }

  public void setWebappContextPath(final String webappContextPath) {
    _bbAttributes.setString("WebappContextPath", webappContextPath);
  }

  public List<CollabToolContainerType> getSupportedContainers()
  {
    // Unchecked cast; the value is null until a list is set.
    return (List<CollabToolContainerType>)_bbAttributes.getObject("SupportedContainers");
  }

  public void setSupportedContainers(final List<CollabToolContainerType> supportedContainers)
  {
    _bbAttributes.setObject("SupportedContainers", supportedContainers);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
