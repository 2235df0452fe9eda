package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.BundledReportDefinition;

import java.util.List;

/**
 * Gives access to the reports of report bundles.
 */
public interface BundledReportDefinitionManager
{
  /**
   * @param loadParameters whether the reports' parameter values are loaded too
   * @return the reports of the bundle
   */
  List<BundledReportDefinition> loadByBundleId( Id bundleId, boolean loadParameters );
}
