package blackboard.platform.contentsystem.data;

import blackboard.persist.Id;

/**
 * The parsed parts of a content system location string, as returned by
 * NavigationManager.parseResourceLocation.
 */
public interface ResourceURL
{

  /**
   * The prefix for UID-style locations. The metadata docs give the example path
   * xid-3_1/topic1/info.htm.
   */
  public static final String CONTENT_SYSTEM_UID_KEY = "xid-";

  /**
   * This evaluates to "/xid-", the servlet path form of the key above.
   */
  public static final String CONTENT_SYSTEM_UID_SERVLET_PATH = "/" + CONTENT_SYSTEM_UID_KEY;

  /**
   * This is the version value for a location that carries no version, and it matches
   * ResourceFile.NOT_VERSIONED (-1).
   */
  public static final int NON_VERSIONED = -1;

  /**
   * @return the permanentId
   */
  public String getPermanentId();

  /**
   * @return the docstoreId
   */
  public String getDocstoreId();

  /**
   * @return the version
   */
  public int getVersion();

  /**
   * @return the location
   */
  public String getLocation();

  /**
   * @return the parentId
   */
  public Id getParentId();

  /**
   * @return linkResource path of activated DataLinkResource object
   * @return ""(empty string) if filter cannot recognize linkResource path
   */
  public String getLinkResourceId();

  /**
   * @return linkResource version of activated DataLinkResource object
   */
  public int getLinkResourceVersion();

  /**
   * @return linkResource token of activated DataLinkResource object
   * @return ""(empty string) if filter cannot recognize linkResource token
   */
  public String getLinkResourceToken();
}
