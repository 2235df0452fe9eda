package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A report definition: the design of a report that can be run with parameter values, by the report
 * provider (engine) it is written for. Definitions installed with a plug-in keep the plug-in's id.
 */
public class ReportDefinition extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ReportDefinition.class );

  private String _name;
  /**
   * The provider is named by a plain string; nothing here checks it.
   */
  private String _provider;
  /**
   * Set for definitions installed with a plug-in, per the class comment.
   */
  private Id _plugInId;

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  /**
   * @return the name of the report provider that runs the definition
   */
  public String getProvider()
  {
    return _provider;
  }

  public void setProvider( String provider )
  {
    _provider = provider;
  }

  public Id getPlugInId()
  {
    return _plugInId;
  }

  public void setPlugInId( Id plugInId )
  {
    _plugInId = plugInId;
  }
}
