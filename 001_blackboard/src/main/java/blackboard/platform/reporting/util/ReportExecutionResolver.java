/*
 * Exposes values captured from one report run under the "reportExec" key, so resolver expressions
 * can read them by name. The constructor stores six values once, and resolve picks one by a
 * case-insensitive name match.
 */
package blackboard.platform.reporting.util;

import blackboard.platform.reporting.Report;
import blackboard.util.resolver.ResolverComponent;

import java.util.Calendar;

public class ReportExecutionResolver implements ResolverComponent
{
  public ReportExecutionResolver(final String fileName, final String viewUrl, final Report.Format format,
      final String brandId, final Calendar executionDate, final Long executionDuration)
  {
    this._fileName = fileName;
    this._viewUrl = viewUrl;
    this._format = format;
    this._brandId = brandId;
    this._executionDate = executionDate;
    this._executionDuration = executionDuration;
  }

  @Override
  public String[] getKeys()
  {
    // A new array is built on each call, so a caller that changes the returned array does not
    // affect later calls.
    return new String[]
    { "reportExec" };
  }

  @Override
  public String resolve(final String expr, final String[] args)
  {
    if ("fileName".equalsIgnoreCase(expr))
    {
      return this._fileName;
    }
    else if ("viewUrl".equalsIgnoreCase(expr))
    {
      return this._viewUrl;
    }
    else if ("format".equalsIgnoreCase(expr))
    {
      return (this._format == null) ? "" : this._format.name();
    }
    else if ("brandId".equalsIgnoreCase(expr))
    {
      return this._brandId;
    }
    else if ("date".equalsIgnoreCase(expr))
    {
      // The date resolves as epoch milliseconds, so a run one second after the epoch gives "1000".
      // Null format, date and duration resolve to an empty string, not null.
      return (this._executionDate == null) ? "" : String.valueOf(this._executionDate.getTimeInMillis());
    }
    else if ("duration".equalsIgnoreCase(expr))
    {
      return (this._executionDuration == null) ? "" : String.valueOf(this._executionDuration);
    }

    // Unknown names throw instead of returning null; fileName, viewUrl and brandId can still
    // resolve to null when they were stored as null.
    throw new IllegalArgumentException(expr);
  }

  private final String _fileName;
  private final String _viewUrl;
  private final Report.Format _format;
  private final String _brandId;
  private final Calendar _executionDate;
  private final Long _executionDuration;
}
