package blackboard.platform.reporting.service;

/**
 * A interface for the plugin extension for calculating rater statistics 
 * on score data.
 * 
 * Implementing classes must be annnotated with the package 
 * defining the class as the plugin and the extension.xml element 
 * attribute name="<statistic-key>"
 *
 */
public interface RaterStatisticCalculator 
{

  /**
   * The unique key associating problems with this calculation.
   * 
   * @return
   */
  public String getStatisticKey();
  
  /**
   * Performs calculation against given data.
   * @param ratings
   * @return
   */
  public float calculate(float[][] ratings);

}
