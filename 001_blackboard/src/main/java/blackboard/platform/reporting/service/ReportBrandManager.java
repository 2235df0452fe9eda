package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ReportBrand;

import java.util.List;

/**
 * Manages report brands (the look of generated reports).
 */
public interface ReportBrandManager
{
  /**
   * The name is matched exactly as given.
   */
  boolean isReportBrandNameUnique(String oReportBrandName);

  ReportBrand retrieveReportBrandFor(Id oBrandId);

  List<ReportBrand> retrieveAllReportBrands();

  List<ReportBrand> retrieveReportBrandsFor(Id oUnitId);

  void save(ReportBrand oReportBrand);

  /**
   * System brands are those bound to no work context.
   */
  List<ReportBrand> retrieveReportBrandsForSystem();

  void remove(Id oBrandId);
}
