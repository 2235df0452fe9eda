package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

/**
 * Utility checks for blackboard.data.content types
 * 
 */
@PublicAPI
public class ContentManager
{
  /**
   * Indicates whether the object is available
   * Takes into consideration:<ul>
   * <li> _isAvailable </li>
   * <li> _startDate and _endDate, if set </li>
   * <li> current date and time</li>
   * </ul>
   * @param cnt The Content object
   * @return true if available
   */
  public static boolean checkAvailability(Content cnt)
    {
        // Available only when the flag is set, the start date is strictly before now and the end
        // date strictly after now; a null date is ignored, and a date equal to now counts as
        // unavailable.
        boolean avl = true;
        
        // first of all content availability takes precedence
        avl = avl && cnt.getIsAvailable();
        
        // get start and end date settings
        Calendar startDate = cnt.getStartDate();
        Calendar endDate = cnt.getEndDate();
        
        // get the current date
        Calendar now = Calendar.getInstance();
        
        // if there is no start or end date then the availability is determined by the content availability
        if (startDate != null) {
            avl = avl && startDate.before(now);
        }
        
         if (endDate != null) {
            avl = avl && endDate.after(now);
        }
        
        return avl;
    }

}
