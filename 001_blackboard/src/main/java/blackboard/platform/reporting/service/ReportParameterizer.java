package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Works out the parameters of report definitions.
 */
public interface ReportParameterizer
{
  /**
   * @return the report with the given parameter values applied (null values map to no stored values) and
   *         the prompts for the parameters the user gives, whose given values the callers show
   */
  ParameterizedReport parameterize( ReportDefinition reportDef, Map<String, Object> paramValues );

  /**
   * @return the request's parameters by name; a parameter sent more than once maps to all its values
   */
  Map<String, Object> buildParameterMap( HttpServletRequest request );
}
