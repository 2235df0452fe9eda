package blackboard.platform.reporting.service;

import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportDefinition;

/**
 * A report engine that runs the report definitions written for it.
 */
public interface ReportProvider
{
  /**
   * The output formats a provider can produce. Static formats are produced as files of the matching
   * report format; the dynamic one is shown in the page.
   */
  public enum Format
  {
    /**
     * The four static formats map one-to-one to report formats.
     */
    PDF( Report.Format.PDF, true ),
    HTML( Report.Format.HTML, true ),
    XLS( Report.Format.XLS, true ),
    DOC( Report.Format.DOC, true ),
    /**
     * Shares HTML's report format, so a Report.Format does not lead back to a single Format; only
     * the static flag tells HTML and DYNAMIC_HTML apart.
     */
    DYNAMIC_HTML( Report.Format.HTML, false );

    private final Report.Format _reportFormat;
    private final boolean _staticFormat;

    private Format( Report.Format reportFormat, boolean staticFormat )
    {
      _reportFormat = reportFormat;
      _staticFormat = staticFormat;
    }

    public Report.Format getReportFormat()
    {
      return _reportFormat;
    }

    public boolean isStaticFormat()
    {
      return _staticFormat;
    }
  }

  /**
   * @return the provider's name, as given by {@link ReportDefinition#getProvider()}
   */
  String getName();

  /**
   * @return the formats the provider can produce the definition's report in
   */
  Format[] getSupportedFormats( ReportDefinition reportDef );
}
