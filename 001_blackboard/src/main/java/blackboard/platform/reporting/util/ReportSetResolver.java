package blackboard.platform.reporting.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportSet;
import blackboard.util.resolver.ResolverComponent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Helper class for resolving localization keys in report sets.
 * 
 */
public class ReportSetResolver implements ResolverComponent
{
  /**
   * Constructs a ResolverComponent for an initialized report set.
   * 
   * @param set The ReportSet to be resolved.
   */
  public ReportSetResolver(final ReportSet set)
  {
    this._set = set;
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
    // The id is matched case-insensitively and rendered as its external string; a null id throws
    // here, not inside the try block.
    if ("id".equalsIgnoreCase(expr))
    {
      return this._set.getId().toExternalString();
    }

    try
    {
      // Other expressions are read as bean property paths on the set. Missing or failing
      // properties are logged at debug level and resolve to null.
      final Object result = PropertyUtils.getProperty(this._set, expr);
      return (result == null) ? null : String.valueOf(result);
    }
    catch (final Exception ex)
    {
      final LogService log = LogServiceFactory.getInstance();
      log.logDebug(ex.getMessage(), ex);
    }

    return null;
  }

  private final ReportSet _set;
  private static final String[] KEYS = { "reportSet" };
}
