package blackboard.platform.reporting.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.util.resolver.ResolverComponent;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Helper class for resolving localization keys in report definitions.
 * 
 */
public class ReportDefinitionResolver implements ResolverComponent
{
  /**
   * Constructs a ResolverComponent for an initialized report definition.
   * 
   * @param def The ReportDefintion to be resolved.
   */
  public ReportDefinitionResolver(final ReportDefinition def)
  {
    this._def = def;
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
    // here rather than being caught below.
    if ("id".equalsIgnoreCase(expr))
    {
      return this._def.getId().toExternalString();
    }

    try
    {
      // Any other expression is read as a bean property path on the definition. Lookup failures
      // are logged at debug level and resolve to null.
      final Object result = PropertyUtils.getProperty(this._def, expr);
      return (result == null) ? null : String.valueOf(result);
    }
    catch (final Exception ex)
    {
      final LogService log = LogServiceFactory.getInstance();
      log.logDebug(ex.getMessage(), ex);
    }

    return null;
  }

  private final ReportDefinition _def;
  private static final String[] KEYS = { "reportDefinition" };
}
