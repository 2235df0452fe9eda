/*
 * Passes a review's evaluation status from a remote call to every evidence extraction helper
 * registered under one extension point, using one shared instance with no state. Failures of any
 * kind are logged and then rethrown inside a RuntimeException.
 */
package blackboard.servlet.tags.ajax.facade.caliper;

import blackboard.platform.evidencearea.EvidenceExtractionHelper;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

public final class EvidenceAreaDwrFacade
{
  private static final EvidenceAreaDwrFacade INSTANCE = new EvidenceAreaDwrFacade();

  public static final EvidenceAreaDwrFacade getInstance()
  {
    return INSTANCE;
  }

  private EvidenceAreaDwrFacade()
  {
  }

  public void updateEvaluationStatus(String reviewId, boolean status)
  {
    try
    {
      Collection<EvidenceExtractionHelper> evidenceExtractionHelpers = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.evidenceExtractionHelper", true);
      // Helpers are updated one after another; a throw from one leaves the remaining helpers
      // unchanged.
      for (EvidenceExtractionHelper helper : evidenceExtractionHelpers)
      {
        helper.updateReviewStatus(reviewId, status);
      }
    }
    catch (Throwable t)
    {
      // The throwable is logged here because the caller receives only the wrapping
      // RuntimeException.
      LogServiceFactory.getInstance().logError("EvidenceAreaDwrFacade.updateEvaluationStatus", t);
      ExceptionUtil.checkForThreadDeath(t);
      throw new RuntimeException(t);
    }
  }
}
