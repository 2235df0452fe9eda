package blackboard.servlet.renderer.ngui.picker;

import blackboard.base.NameValue;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * BaseDatePickerRenderer defines the common features shared by date picker renderers.
 */
public abstract class BaseDatePickerRenderer extends BaseRenderer
{
  /**
   * Defaults apply unless a subclass constructor overrides them. The interval is 30 minutes.
   */
  protected boolean _showDate = true;
  protected boolean _showTime = true;
  protected boolean _isLegacy = false;
  protected boolean _filterFutureYears = false;
  protected boolean _suppressInstructions = false;
  protected boolean _viewOnly = false;
  protected int _timeInterval = 30;
  protected String _helpText = "";
  
  
  /**
   * Generate a list of time strings for one day, based on the interval passed in.
   * @param interval minutes between two entries
   * @return label/value pairs for the time drop-down
   */
  protected List<NameValue> generateTimeIntervalList(int interval)
  {
    List<NameValue> msgList = new ArrayList<NameValue>();
    Calendar startCal = Calendar.getInstance();
    Calendar endCal = (Calendar) startCal.clone();
    
    //set hours and mins to zero
    startCal.set(Calendar.HOUR_OF_DAY, 0);
    startCal.set(Calendar.MINUTE, 0);
    endCal.set(Calendar.HOUR_OF_DAY, 0);
    endCal.set(Calendar.MINUTE, 0);
    //set day to the next day
    endCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH) + 1);
    
    //grab resource bundles
    BbResourceBundle localeSettingsBundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings");
    BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    
    //grab 24-hr setting
    String is24HrStr = localeSettingsBundle.getString("LOCALE_SETTINGS.24HR_SUPPORT.03208");
    boolean is24Hr = StringUtil.isEqual("1", is24HrStr);
    
    //grab the localized strings for noon, midnight, and end of day
    String localizedNoonLabel = ngTagsBundle.getString("datePicker.noon");
    String localizedMidnightLabel = ngTagsBundle.getString("datePicker.midnight");
    String localizedEndOfDayLabel = ngTagsBundle.getString("datePicker.endofday");
    
    //populate dropdown list
    while (startCal.getTimeInMillis() <= endCal.getTimeInMillis())
    {
      String timeLabelString = getLocalizedTimeString(is24Hr, startCal, localeSettingsBundle);
      // The value is always 24-hour so it parses the same regardless of locale. Only the label
      // follows the 12/24-hour setting.
      String timeValueString = getLocalizedTimeString(true, startCal, localeSettingsBundle);
      
      if(startCal.get(Calendar.HOUR) == 0 && startCal.get(Calendar.MINUTE) == 0)
      {
        //its either midnight or noon
        if(startCal.get(Calendar.AM_PM) == Calendar.AM)
        {
          //its either midnight or end of day
          if(startCal.equals(endCal))
          {
            // end of day
            timeLabelString = localizedEndOfDayLabel;
            
            // the end of day value is 23:59 of the same day
            Calendar lastMinute = (Calendar) startCal.clone();
            lastMinute.add(Calendar.MINUTE, -1);
            timeValueString = getLocalizedTimeString(true, lastMinute, localeSettingsBundle);
          }
          else
          {
            // midnight
            timeLabelString = localizedMidnightLabel;
          }
        }
        else
        {
          // noon
          timeLabelString = localizedNoonLabel;
        }
      }
      
      msgList.add(new NameValue(timeLabelString, timeValueString));
      startCal.add(Calendar.MINUTE, interval);
    }
    
    return msgList;
  }
  
  private String getLocalizedTimeString(boolean is24Hr, Calendar datetime, BbResourceBundle localeSettingsBundle) 
  {
    //grab needed strings
    String timeOrder = localeSettingsBundle.getString("LOCALE_SETTINGS.TIME_ORDER.00519");
    // The AM/PM setting is assumed to hold two space-separated tokens. Fewer than two throws
    // ArrayIndexOutOfBoundsException.
    String[] localizedAMPMStrArr = localeSettingsBundle.getString("LOCALE_SETTINGS.AM_PM.00522").split(" ");
    String localizedAMStr = localizedAMPMStrArr[0];
    String localizedPMStr = localizedAMPMStrArr[1];
    
    //pad out the timeOrder string for easier replacing
    if(timeOrder.startsWith("P"))
    {
      timeOrder = timeOrder.substring(0,1) + " " + timeOrder.substring(1,2) + ":" + timeOrder.substring(2,3);
    }  
    else
    {
      timeOrder = timeOrder.substring(0,1) + ":" + timeOrder.substring(1,2) + " " + timeOrder.substring(2,3);
    }
    int hour = 0;
    if(is24Hr) 
    {
      //format: "HH:MM"
      timeOrder = timeOrder.replace("P", "");
      timeOrder = timeOrder.trim();
      hour = datetime.get(Calendar.HOUR_OF_DAY);
    }
    else
    {
      // 12-hr format
      hour = datetime.get(Calendar.HOUR) == 0 ? 12 : datetime.get(Calendar.HOUR);
    }
    //replace hours, minutes, and AM/PM
    timeOrder = timeOrder.replace("H", padTime(hour));
    timeOrder = timeOrder.replace("M", padTime(datetime.get(Calendar.MINUTE)));          
    // AM_PM 0 is Calendar.AM.
    timeOrder = timeOrder.replace("P", datetime.get(Calendar.AM_PM) == 0 ? localizedAMStr : localizedPMStr);
    
    return timeOrder;
  }
  
  private String padTime(int time) 
  {
    // Pads to two digits. For example, 5 becomes "05" and 30 stays "30".
    if(time < 10)
      return "0" + Integer.toString(time);
    else
      return Integer.toString(time);
  }
  
  /**
   * Retrieve the help text for the input box
   * @param dateShown : is the date portion shown
   * @param timeShown : is the time portion shown
   * @return input help text
   */
  protected String getInputHelpTextString(boolean dateShown, boolean timeShown)
  {
    String inputHelpText = "";
    
    // If neither date nor time is shown, the help text is an empty string.
    if(dateShown && timeShown)
    {
      inputHelpText = LocalizationUtil.getBundleString("ng_tags", "datePicker.input_help_msg.date_time");
    }
    else if(dateShown)
    {
      inputHelpText = LocalizationUtil.getBundleString("ng_tags", "datePicker.input_help_msg.date");
    }
    else if(timeShown)
    {
      inputHelpText = LocalizationUtil.getBundleString("ng_tags", "datePicker.input_help_msg.time");
    }
    return inputHelpText;
  }
  
}
