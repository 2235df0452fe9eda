package blackboard.platform.reporting;

import blackboard.platform.reporting.prompt.Prompt;

import java.util.ArrayList;
import java.util.List;

/**
 * A report definition together with its parameters: those already given values and the prompts
 * for the ones the user still has to fill in.
 */
public class ParameterizedReport
{
  private final ReportDefinition _reportDefinition;
  /**
   * Kept by reference, so later changes to the parameters show here.
   */
  private final ReportParameters _parameters;
  /**
   * Starts empty; prompts are added through the live list getPrompts returns.
   */
  private final List<Prompt> _prompts = new ArrayList<Prompt>();

  public ParameterizedReport( ReportDefinition reportDefinition, ReportParameters parameters )
  {
    _reportDefinition = reportDefinition;
    _parameters = parameters;
  }

  public ReportDefinition getReportDefinition()
  {
    return _reportDefinition;
  }

  public ReportParameters getParameters()
  {
    return _parameters;
  }

  public List<Prompt> getPrompts()
  {
    return _prompts;
  }
}
