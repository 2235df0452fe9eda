package blackboard.platform.portfolio;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Access to portfolio data kept by the portfolio tool, registered at {@link #EXTENSION_POINT}.
 */
public interface PortfolioExtractionHelper
{
  /**
   * Implementations register under this id; changing it disconnects every existing registration.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.portfolioExtractionHelper";
  public static final IFactory<PortfolioExtractionHelper> Factory = ExtensionIFactory.getFactory(
      PortfolioExtractionHelper.class, EXTENSION_POINT, false);

  /**
   * The column holding the date a portfolio was submitted, for searches on response details.
   */
  public String getPortfolioSubmittedDateColumnName();

  /**
   * Marks the portfolio review as evaluated or not.
   */
  public void updateReviewStatus(String reviewId, boolean status);
}
