/*
 * Resolves expressions under the "report_pub" key against one ReportPublication. The expression
 * "id" returns the publication's external id string. Any other expression is read as a bean
 * property through Commons BeanUtils and converted with String.valueOf. Lookup failures are logged
 * at debug level and resolve to null.
 */
package blackboard.platform.reporting.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportPublication;
import blackboard.util.resolver.ResolverComponent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Helper class for resolving localization keys in report publications.
 * 
 */
public class ReportPublicationResolver implements ResolverComponent
{
  /**
   * Constructs a ResolverComponent for an initialized report publication.
   * 
   * @param publication The ReportPublication to be resolved.
   */
  public ReportPublicationResolver(final ReportPublication publication)
  {
    this._publication = publication;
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
      return this._publication.getId().toExternalString();
    }

    try
    {
      // expr may be a nested path such as "a.b"; an unknown property throws here and ends in the
      // null return below.
      final Object result = PropertyUtils.getProperty(this._publication, expr);
      return (result == null) ? null : String.valueOf(result);
    }
    catch (final Exception ex)
    {
      final LogService log = LogServiceFactory.getInstance();
      log.logDebug(ex.getMessage(), ex);
    }

    return null;
  }

  private final ReportPublication _publication;
  private static final String[] KEYS = { "report_pub" };
}
