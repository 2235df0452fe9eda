package blackboard.platform.dataintegration;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A data integration: an external system feeding users, courses and enrollments into the platform
 * through a data integration handler (its type handle), into a data source.
 */
@Table("data_intgr")
public class DataIntegration extends AbstractIdentifiable
{
  /**
   * Shared data type of all data integrations, used where persisted objects are told apart by
   * type.
   */
  public static final DataType DATA_TYPE = new DataType( DataIntegration.class );

  @Column(value = "guid")
  private String _guid;
  @Column(value = "type_handle")
  private String _typeHandle;
  /**
   * Name and description are multi-byte columns, so they can hold non-ASCII text; the other string
   * columns are not marked that way.
   */
  @Column(value = "name", multiByte = true)
  private String _name;
  @Column(value = "description", multiByte = true)
  private String _description;
  /**
   * Links the integration to its data source by the source's batch uid, not by a primary key.
   */
  @Column(value = "data_src_batch_uid")
  private String _dataSourceBatchUid;
  @Column(value = "enabled_ind")
  private boolean _enabled;
  @Column(value = "log_level")
  private String _logLevel;
  /**
   * Null until the integration has recorded activity, since nothing here sets it.
   */
  @Column(value = "last_activity_date")
  private Calendar _lastActivity;

  public String getGuid()
  {
    return _guid;
  }

  public void setGuid( String guid )
  {
    _guid = guid;
  }

  public String getTypeHandle()
  {
    return _typeHandle;
  }

  public void setTypeHandle( String typeHandle )
  {
    _typeHandle = typeHandle;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public String getDataSourceBatchUid()
  {
    return _dataSourceBatchUid;
  }

  public void setDataSourceBatchUid( String dataSourceBatchUid )
  {
    _dataSourceBatchUid = dataSourceBatchUid;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled( boolean enabled )
  {
    _enabled = enabled;
  }

  public String getLogLevel()
  {
    return _logLevel;
  }

  public void setLogLevel( String logLevel )
  {
    _logLevel = logLevel;
  }

  public Calendar getLastActivity()
  {
    return _lastActivity;
  }

  public void setLastActivity( Calendar lastActivity )
  {
    _lastActivity = lastActivity;
  }

  /**
   * Where an integration stands: whether it may run.
   */
  @EnumValueMapping(values = { "A", "I", "P" })
  public static enum IntegrationState
  {
    /** Enabled, with its handler available. */
    ACTIVE,
    /** Disabled by an administrator. */
    INACTIVE,
    /** Its handler's plug-in is not available. */
    PLUGIN_INACTIVE
  }
}
