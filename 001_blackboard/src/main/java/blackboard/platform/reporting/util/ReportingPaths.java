package blackboard.platform.reporting.util;

import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;

public final class ReportingPaths
{

  private ReportingPaths()
  { /* none */}

  /**
   * Finds the root reporting directory for all reporting data (report definition packages top
   * level).
   * 
   * @return A path of the form "{sharedContent}/reporting".
   */
  public static final File getReportingRoot()
  {
    final ConfigurationService config = ConfigurationServiceFactory.getInstance();
    // The configuration is read on every call, so each path below follows the current shared
    // content directory.
    return new File(config.getSharedContentDir(), "reporting");
  }

  /**
   * @return A path of the form "{reportingRoot}/reportdefs".
   */
  public static final File getReportDefRoot()
  {
    return new File(getReportingRoot(), "reportdefs");
  }

  /**
   * @return A path of the form "{reportingRoot}/reports".
   */
  public static final File getStoredReportRoot()
  {
    return new File(getReportingRoot(), "reports");
  }

  /**
   * @return A path to the directory with the report brand data.
   */
  public static final File getReportBrandsRoot()
  {
    return new File(getReportingRoot(), "brands");
  }

  /**
   * @param brandId Id of the report brand.
   * @return A path to the report brand, which may not exist.
   */
  public static final File getReportBrandPath(final Id brandId)
  {
    // The brand id's external string becomes a single path segment under the brands root.
    return new File(getReportBrandsRoot(), brandId.toExternalString());
  }

}
