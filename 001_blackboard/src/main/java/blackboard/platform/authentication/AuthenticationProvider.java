package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;

/**
 * A configured authentication provider: a named, ordered instance of an authentication provider
 * handler extension.
 */
@PublicAPI
@Table("auth_provider")
public class AuthenticationProvider extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AuthenticationProvider.class);

  @Column(value = "name", multiByte = true)
  private String _name;
  @Column("handler_ext_id")
  private String _handlerExtensionId;
  @Column(value = "enabled_ind", def = "enabled")
  private boolean _enabled;
  /**
   * The manager sorts on this ascending, so lower positions are tried first at login.
   */
  @Column("position")
  private int _position;
  @Column("allowed_hosts")
  private String _allowedHosts;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /** @return the extension id of the {@link AuthenticationProviderHandler} that does the work */
  public String getHandlerExtensionId()
  {
    return _handlerExtensionId;
  }

  public void setHandlerExtensionId(String handlerExtensionId)
  {
    _handlerExtensionId = handlerExtensionId;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  /** @return the order in which providers are tried, lowest first */
  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int position)
  {
    _position = position;
  }

  /** @return the hosts (comma-separated) whose login pages offer this provider; empty for all */
  public String getAllowedHosts()
  {
    return _allowedHosts;
  }

  public void setAllowedHosts(String allowedHosts)
  {
    _allowedHosts = allowedHosts;
  }

  /** @return true if the provider is offered on the host (case-insensitive) */
  public boolean isHostAllowed(String host)
  {
    // A null, empty or blank list allows every host.
    if (_allowedHosts == null || _allowedHosts.trim().length() == 0)
    {
      return true;
    }
    // Entries are trimmed before the comparison, so "a.edu, b.edu" matches "b.edu". When a list is
    // set, a null host matches no entry and is refused.
    for (String allowed : _allowedHosts.split(","))
    {
      if (allowed.trim().equalsIgnoreCase(host))
      {
        return true;
      }
    }
    return false;
  }
}
