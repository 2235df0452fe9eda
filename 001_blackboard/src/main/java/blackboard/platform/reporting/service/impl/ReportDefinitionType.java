package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;

/**
 * The association of a report definition with a report type, by the type's name.
 */
public class ReportDefinitionType
{
  /**
   * Filled through TYPE_MAP by the property names reportDefinitionId and name, so these accessors
   * must keep those names.
   */
  private Id _reportDefinitionId;
  private String _name;

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  public void setReportDefinitionId( Id reportDefinitionId )
  {
    _reportDefinitionId = reportDefinitionId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }
}
