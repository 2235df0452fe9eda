package blackboard.platform.install;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import java.util.Calendar;

/**
 * One install or upgrade step recorded in the system history.
 */
@Table( "system_history" )
public class SystemHistoryEntry extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( SystemHistoryEntry.class );

  /**
   * Each annotated field is read from and written to the named column of system_history.
   */
  @Column( "action" )
  private String _action;

  @Column( "product_name" )
  private String _productName;

  @Column( "version" )
  private String _version;

  @Column( "description" )
  private String _description;

  /**
   * SystemHistoryEntryDAO sorts on the name "installDate", so that name must keep matching this
   * mapped field.
   */
  @Column( "install_date" )
  private Calendar _installDate;

  public String getAction()
  {
    return _action;
  }

  public void setAction( String action )
  {
    _action = action;
  }

  public String getProductName()
  {
    return _productName;
  }

  public void setProductName( String productName )
  {
    _productName = productName;
  }

  public String getVersion()
  {
    return _version;
  }

  public void setVersion( String version )
  {
    _version = version;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public Calendar getInstallDate()
  {
    return _installDate;
  }

  public void setInstallDate( Calendar installDate )
  {
    _installDate = installDate;
  }
}
