/*
 * Passes a review's evaluation status from a remote call to every portfolio extraction helper
 * registered under one extension point, through a single shared instance that keeps no state. Any
 * failure, errors included, is logged and then rethrown wrapped in a RuntimeException.
 */
package blackboard.servlet.tags.ajax.facade.caliper;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.portfolio.PortfolioExtractionHelper;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

public final class EPortfolioDwrFacade
{
  private static final EPortfolioDwrFacade INSTANCE = new EPortfolioDwrFacade();

  public static final EPortfolioDwrFacade getInstance()
  {
    return INSTANCE;
  }

  private EPortfolioDwrFacade()
  {
  }

  public void updateEvaluationStatus(String reviewId, boolean status)
  {
    try
    {
      Collection<PortfolioExtractionHelper> portfolioExtractionHelpers = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.portfolioExtractionHelper", true);
      // Helpers run in the order the registry returns them; if one throws, the rest are skipped.
      for (PortfolioExtractionHelper helper : portfolioExtractionHelpers)
      {
        helper.updateReviewStatus(reviewId, status);
      }
    }
    catch (Throwable t)
    {
      // Logging comes first so the original throwable is recorded before the caller gets only the
      // wrapper.
      LogServiceFactory.getInstance().logError("EPortfolioDwrFacade.updateEvaluationStatus", t);
      ExceptionUtil.checkForThreadDeath(t);
      throw new RuntimeException(t);
    }
  }
}
