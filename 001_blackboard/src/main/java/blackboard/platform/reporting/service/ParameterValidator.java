package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.validator.ValidationError;

import java.util.List;

/**
 * Validates the parameter values entered for a report.
 */
public interface ParameterValidator
{
  /**
   * Problems come back as a list rather than as an exception.
   */
  List<ValidationError> validateParameters(ReportParameters parameters);
}
