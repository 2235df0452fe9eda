package blackboard.platform.reporting;

/**
 * An imported package of report definitions, known by its package id.
 */
public class ReportPackage
{
  /**
   * A string, not an Id, and fixed after construction.
   */
  private final String _packageId;

  public ReportPackage( String packageId )
  {
    _packageId = packageId;
  }

  public String getPackageId()
  {
    return _packageId;
  }
}
