package blackboard.platform.reporting;

import blackboard.persist.Id;

/**
 * A parameter value meant for one report definition.
 */
public class ReportDefinitionParameterValue extends ParameterValue
{
  private final Id _reportDefinitionId;

  public ReportDefinitionParameterValue( Id reportDefinitionId, String name, Object value )
  {
    super( name, value );
    // The definition id is fixed at construction, while the inherited value stays settable.
    _reportDefinitionId = reportDefinitionId;
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }
}
