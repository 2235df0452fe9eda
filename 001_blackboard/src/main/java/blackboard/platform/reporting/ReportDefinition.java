package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.tagging.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A report definition: the design of a report that can be run with parameter values, by the report
 * provider (engine) it is written for. Definitions installed with a plug-in keep the plug-in's id.
 */
public class ReportDefinition extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ReportDefinition.class );

  private String _name;
  private String _provider;
  private Id _plugInId;
  private List<Tag> _tags = new ArrayList<Tag>();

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

  /**
   * @return the definition's tags, as loaded by the report definition manager
   */
  public List<Tag> getTags()
  {
    return _tags;
  }

  public void setTags( List<Tag> tags )
  {
    _tags = tags;
  }
}
