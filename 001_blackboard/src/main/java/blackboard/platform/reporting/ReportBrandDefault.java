package blackboard.platform.reporting;

import blackboard.persist.Id;

/**
 * The report brand used by default within a work context.
 */
public class ReportBrandDefault
{
  /**
   * Immutable pair tying one brand to one work context; neither id is checked for null here.
   */
  private final Id _workCtxId;
  private final Id _reportBrandId;

  public ReportBrandDefault( Id workCtxId, Id reportBrandId )
  {
    _workCtxId = workCtxId;
    _reportBrandId = reportBrandId;
  }

  public Id getWorkCtxId()
  {
    return _workCtxId;
  }

  public Id getReportBrandId()
  {
    return _reportBrandId;
  }
}
