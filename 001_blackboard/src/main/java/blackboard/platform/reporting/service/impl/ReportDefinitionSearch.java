package blackboard.platform.reporting.service.impl;

/**
 * Criteria for loading report definitions.
 */
public class ReportDefinitionSearch
{
}
