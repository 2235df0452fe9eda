package blackboard.platform.proxytool.dao;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An external tool registered with the system (a proxy tool): where it runs, the guid it is known
 * by here, its web service client and the resource bundle it supplies.
 */
@Table("proxy_tools")
public class ProxyTool extends AbstractIdentifiable
{
  /**
   * Type key for this class in the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(ProxyTool.class);

  @Column("base_url")
  private String _baseurl;

  /**
   * ProxyToolDAO.loadByGuid filters on the property "ourGuid".
   */
  @Column("our_guid")
  private String _ourGuid;

  @Column("bundle")
  private String _bundle;

  @Column("tool_secret")
  private String _toolSecret;

  /**
   * ProxyToolDAO.loadByWsClientId filters on the property "wsClientId".
   */
  @Column("ws_client_pk1")
  private Id _wsClientId;

  /**
   * Neither flag is read by ProxyToolManagerImpl, so its loads return inactive and unavailable
   * tools too.
   */
  @Column("active_ind")
  private boolean _isActive;

  @Column("available_ind")
  private boolean _isAvailable;

  /**
   * The URL the tool is served from.
   */
  public String getBaseurl() { return _baseurl; }
  public void setBaseurl(String baseurl) { _baseurl = baseurl; }

  /**
   * The guid this system gave the tool; also the name of its bundle.
   */
  public String getOurGuid() { return _ourGuid; }
  /**
   * A null guid is stored as is; loadByGuid(null) then matches it through IS NULL.
   */
  public void setOurGuid(String ourGuid) { _ourGuid = ourGuid; }

  /**
   * The tool's resource bundle in properties format; null when it has none.
   */
  public String getBundle() { return _bundle; }
  public void setBundle(String bundle) { _bundle = bundle; }

  /**
   * The web service client the tool logs in as.
   */
  public Id getWsClientId() { return _wsClientId; }
  /**
   * Looked up by loadByWsClientId, so each client should belong to at most one tool.
   */
  public void setWsClientId(Id wsClientId) { _wsClientId = wsClientId; }

  /**
   * The secret the tool logs in to web services with.
   */
  public String getToolSecret() { return _toolSecret; }
  public void setToolSecret(String toolSecret) { _toolSecret = toolSecret; }

  public boolean getIsActive() { return _isActive; }
  public void setIsActive(boolean isActive) { _isActive = isActive; }

  public boolean getIsAvailable() { return _isAvailable; }
  public void setIsAvailable(boolean isAvailable) { _isAvailable = isAvailable; }
}
