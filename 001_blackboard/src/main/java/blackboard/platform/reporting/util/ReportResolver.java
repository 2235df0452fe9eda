/*
 * Resolves expressions under the "report" key against a single Report. "id" maps to the report's
 * external id string, and any other name is read as a bean property and turned into text. Errors
 * during lookup are logged at debug level, and the expression then resolves to null.
 */
package blackboard.platform.reporting.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.Report;
import blackboard.util.resolver.ResolverComponent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Helper class for resolving localization keys in reports.
 * 
 */
public class ReportResolver implements ResolverComponent
{
  private static final String[] KEYS =
  { "report" };

  /** Constructs a ResolverComponent for a report. */
  public ReportResolver(final Report report)
  {
    this._report = report;
  }

  /** {@inheritDoc} */
  @Override
  public String[] getKeys()
  {
    return KEYS;
  }

  /** {@inheritDoc} */
  @Override
  public String resolve(final String expr, final String[] args)
  {
    if ("id".equalsIgnoreCase(expr))
    {
      // Handled before the property lookup so that the id comes out in its external string form.
      return this._report.getId().toExternalString();
    }

    try
    {
      final Object result = PropertyUtils.getProperty(this._report, expr);
      return (result == null) ? null : String.valueOf(result);
    }
    catch (final Exception ex)
    {
      final LogService log = LogServiceFactory.getInstance();
      log.logDebug(ex.getMessage(), ex);
    }

    return null;
  }

  private final Report _report;
}
