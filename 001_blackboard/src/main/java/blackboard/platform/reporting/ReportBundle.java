package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A bundle of reports of one report type, run together for a work context.
 */
public class ReportBundle extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ReportBundle.class );

  /**
   * ReportType equality goes by name only, so two bundles compare types by their names.
   */
  private ReportType _type;
  private Id _workCtxId;

  public ReportType getType()
  {
    return _type;
  }

  public void setType( ReportType type )
  {
    _type = type;
  }

  public Id getWorkCtxId()
  {
    return _workCtxId;
  }

  public void setWorkCtxId( Id workCtxId )
  {
    _workCtxId = workCtxId;
  }
}
