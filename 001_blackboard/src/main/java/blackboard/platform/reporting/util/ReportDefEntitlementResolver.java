/*
 * Resolves the "reportDefEntitlement" key. The expression "context", in any letter case, returns
 * the name of the current reporting context's report type, or "system.admin" when no type is set.
 * Any other expression resolves to null.
 */
package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingContext;
import blackboard.util.resolver.ResolverComponent;

public class ReportDefEntitlementResolver implements ResolverComponent
{
  @Override
  public String[] getKeys()
  {
    return KEYS;
  }

  @Override
  public String resolve(final String expr, final String[] attributes)
  {
    if ("context".equalsIgnoreCase(expr))
    {
      final ReportType type = ReportingContext.getInstance().getReportType();
      return (type == null) ? "system.admin" : type.getName();
    }

    return null;
  }

  private static final String[] KEYS =
  { "reportDefEntitlement" };
}
