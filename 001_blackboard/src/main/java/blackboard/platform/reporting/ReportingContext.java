package blackboard.platform.reporting;

/**
 * The reporting state of the current thread (request): the type of reports being worked with.
 */
public final class ReportingContext
{
  /**
   * One context per thread, created on the first getInstance.
   */
  private static final ThreadLocal<ReportingContext> CONTEXT = new ThreadLocal<ReportingContext>()
  {
    @Override
    protected ReportingContext initialValue()
    {
      return new ReportingContext();
    }
  };

  private ReportType _reportType;

  private ReportingContext()
  {
  }

  /**
   * @return the reporting context of the current thread
   */
  public static ReportingContext getInstance()
  {
    return CONTEXT.get();
  }

  /**
   * Drops the reporting context of the current thread.
   */
  public static void release()
  {
    // Threads that are reused keep their context until this is called; afterwards the next
    // getInstance creates a fresh one with no report type.
    CONTEXT.remove();
  }

  /**
   * @return the type of reports worked with, null when none is set
   */
  public ReportType getReportType()
  {
    return _reportType;
  }

  public void setReportType( ReportType reportType )
  {
    _reportType = reportType;
  }
}
