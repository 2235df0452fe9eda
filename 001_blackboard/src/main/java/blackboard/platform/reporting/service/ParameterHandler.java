package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportParameters;

import java.util.Map;

/**
 * Fills report parameters from a context.
 */
public interface ParameterHandler
{
  /**
   * Writes into the given parameters object; nothing is returned.
   */
  void setParameters(ReportParameters parameters, Map<String, Object> values);
}
