package blackboard.platform.discovery;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.util.Calendar;

/**
 *
 * Represents a system or service that can be accessed.
 *
 */
@Table("peer_service")
public class PeerService extends AbstractIdentifiable
{
  /**
   * Persistence type marker for this mapped entity.
   */
  public static final DataType DATA_TYPE = new DataType(PeerService.class);

  @Column(value = "node_id", def = "nodeId")
  private String _nodeId;
  @Column(value = "service_id", def = "serviceId")
  private String _serviceId;
  @Column(value = "payload", def = "payload")
  private String _payload;
  /**
   * Set to the construction time for new instances. Rows loaded from the table take the value from
   * the last_seen column.
   */
  @Column(value = "last_seen", def = "lastSeen")
  private Calendar _lastSeen;

  /**
   * Constructs a new peer service
   *
   * @param nodeId
   *          Node
   * @param serviceId
   *          Service
   * @param payload
   *          Payload within service ID
   */
  public PeerService(final String nodeId, final String serviceId, final String payload)
  {
    _nodeId = nodeId;
    _serviceId = serviceId;
    _payload = payload;

    // A new service counts as seen at the moment it is created.
    _lastSeen = Calendar.getInstance();
  }

  /**
   *
   * Default constructor, needed since this is a mapped class
   */
  public PeerService()
  {
    // persistence mapping, do not modify
  }

  /**
   * Gets the node
   *
   * @return Node
   */
  @NotNull(bundle = "data_validation", message = "required")
  @Length(max = 255, message = "nodeId too long")
  public String getNodeId()
  {
    return _nodeId;
  }

  /**
   * Sets the node
   *
   * @param nodeId
   *          Node
   */
  public void setNodeId(final String nodeId)
  {
    _nodeId = nodeId;
  }

  /**
   * Gets the service
   *
   * @return Service
   */
  @NotNull(bundle = "data_validation", message = "required")
  @Length(max = 32, message = "serviceId too long")
  public String getServiceId()
  {
    return _serviceId;
  }

  /**
   * Sets the service
   *
   * @param service
   *          Service
   */
  public void setServiceId(final String service)
  {
    _serviceId = service;
  }

  /**
   * @return Payload of the service
   */
  @NotNull(bundle = "data_validation", message = "required")
  @Length(max = 255, message = "payload too long")
  public String getPayload()
  {
    return _payload;
  }

  /**
   * @param payload
   *          Payload of the service
   */
  public void setPayload(final String payload)
  {
    _payload = payload;
  }

  /**
   * Returns the last time the peer was seen
   *
   * @return Date last known ping
   */
  public Calendar getLastSeen()
  {
    return _lastSeen;
  }

  /**
   *
   * Sets the last time the peer was seen
   *
   * @param lastSeen
   *          Last seen ping
   */
  public void setLastSeen(final Calendar lastSeen)
  {
    _lastSeen = lastSeen;
  }

  @Override
  public String toString()
  {
    // Prints "null" when no timestamp is set, so toString never formats a missing date.
    String seen = "null";
    if (null != _lastSeen)
    {
      seen = LocaleManagerFactory.getInstance().getLocale().formatDate(_lastSeen.getTime());
    }

    final StringBuilder builder = new StringBuilder();
    builder.append("PeerService [");
    builder.append("nodeId=").append(_nodeId);
    builder.append(", serviceId=").append(_serviceId);
    builder.append(", payload=").append(_payload);
    builder.append(", lastSeen=").append(seen);
    builder.append("]");

    return builder.toString();
  }

}
