package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Factory for getting the correct RaterStatisticCalculator plug-in.
 *  
 *
 */
public class RaterStatisticCalculatorFactory 
{
  private static final String RS_EXT_POINT_ID = "blackboard.platform.raterStatisticCalculator";
  
  /**
   * Returns the RaterStatisticCalculator with a key that matches the given parameter.
   * @param statisticKey - case INSENSITIVE
   * @return a RaterStatisticCalculator with the given key of null if no match
   */
  public static RaterStatisticCalculator getInstance(String statisticKey) 
  {
    RaterStatisticCalculator calculator = null;
    Collection<RaterStatisticCalculator> extensions =  ExtensionRegistryFactory
                        .getInstance().getExtensions(RS_EXT_POINT_ID);
    
    // The first registered extension whose key matches wins; later ones with the same key are
    // ignored.
    for (RaterStatisticCalculator extension : extensions) 
    {
      // The comparison is case-insensitive; a null statisticKey matches nothing, while an
      // extension returning a null key throws NullPointerException.
      if (extension.getStatisticKey().equalsIgnoreCase(statisticKey)) 
      {
        calculator = extension;
        break;
      }
    }
    
    // Null is returned when no extension matches, so callers must check for it.
    return calculator;
  }

}
