package blackboard.platform.reporting;

/**
 * A kind of report (e.g. course reports, system reports). Its name is also the entitlement needed
 * to run reports of the kind.
 */
public class ReportType
{
  private final String _name;
  private final String _titleKey;
  private final boolean _outcomesReport;

  /**
   * @param name the type's name, which is the entitlement needed to run its reports
   * @param titleKey resource bundle key of the type's title
   * @param outcomesReport true for reports about outcomes (goals) rather than about activity
   */
  public ReportType( String name, String titleKey, boolean outcomesReport )
  {
    // A null name makes equals and hashCode throw NullPointerException.
    _name = name;
    _titleKey = titleKey;
    _outcomesReport = outcomesReport;
  }

  public String getName()
  {
    return _name;
  }

  public String getTitleKey()
  {
    return _titleKey;
  }

  public boolean isOutcomesReport()
  {
    return _outcomesReport;
  }

  @Override
  public boolean equals( Object obj )
  {
    // Only the name counts: types with the same name but a different title key or outcomes flag
    // are equal.
    return ( obj instanceof ReportType ) && _name.equals( ( (ReportType) obj )._name );
  }

  @Override
  public int hashCode()
  {
    return _name.hashCode();
  }
}
