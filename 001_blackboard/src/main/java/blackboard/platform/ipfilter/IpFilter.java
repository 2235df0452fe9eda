package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One rule of an IP filter list: an address and netmask; rules are checked in priority order.
 */
@Table( "ip_filter" )
public class IpFilter extends AbstractIdentifiable
{
  /**
   * The owner's reference column is not mapped here; IpFilterDAO sets it with a separate update
   * after persist.
   */
  public static final DataType DATA_TYPE = new DataType( IpFilter.class );

  @Column( "ip_address" )
  private String _ipAddress;

  @Column( "netmask" )
  private String _netmask;

  /**
   * Filters are loaded in ascending order of this value, so lower numbers are checked first.
   */
  @Column( "priority_order" )
  private int _priorityOrder;

  public String getIpAddress()
  {
    return _ipAddress;
  }

  public void setIpAddress( String ipAddress )
  {
    _ipAddress = ipAddress;
  }

  public String getNetmask()
  {
    return _netmask;
  }

  public void setNetmask( String netmask )
  {
    _netmask = netmask;
  }

  public int getPriorityOrder()
  {
    return _priorityOrder;
  }

  public void setPriorityOrder( int priorityOrder )
  {
    _priorityOrder = priorityOrder;
  }
}
