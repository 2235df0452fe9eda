/*
 * Checks a report's date parameters against two bounds: the start date may not be earlier than
 * today minus a retention window, and the end date may not be later than today. The window comes
 * from the "days_to_keep" property of the "bb.stats.purging" task descriptor, or MAX_DAYS_RANGE
 * when that descriptor or its properties are absent. Each failing check adds a localized error
 * tied to the offending parameter name, and a date that cannot be parsed aborts validation with a
 * ReportingException.
 */
package blackboard.platform.reporting.prompt.validator;

import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.service.ParameterValidator;
import blackboard.util.CalendarUtil;
import blackboard.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 *
 * NOTE: This validator assumes a special condition in which the task attribute 'days_to_keep' is set to the appropriate value.
 *
 *
 */
public class AAReportDateRangeValidator implements ParameterValidator
{

  private String _startDateParam = null;
  private String _endDateParam = null;
  /**
   * Fallback window in days, used only when no purge task properties are found.
   */
  private static int MAX_DAYS_RANGE = 1000;

  /**
   * Private Constructor
   *
   * @param startDateParam
   * @param endDateParam
   */
  private AAReportDateRangeValidator(String startDateParam, String endDateParam)
  {
    _startDateParam = startDateParam;
    _endDateParam = endDateParam;
  }

  /**
   * Retrieve an instance of AAReportDateRangeValidator
   *
   * @param startDateParam
   * @param endDateParam
   *
   * @return
   */
  public static final AAReportDateRangeValidator getInstance(String startDateParam, String endDateParam)
  {
    // A new validator is built on every call, holding the two parameter names it reads.
    return new AAReportDateRangeValidator(startDateParam, endDateParam);
  }

  /**
   * @see blackboard.platform.reporting.service.ParameterValidator#validateParameters(blackboard.platform.reporting.ReportParameters)
   *
   * @param parameters
   * @return
   */
  @Override
  public List<ValidationError> validateParameters(ReportParameters parameters)
  {
    final List<ValidationError> list = new ArrayList<ValidationError>();

    final Object startDateVal = parameters.getValue(_startDateParam);
    final Object endDateVal = parameters.getValue(_endDateParam);

    try
    {
      if (startDateVal != null)
      {
        // get the number of days can be selected before today
        //in stats purge task.
        int daysToKeep = MAX_DAYS_RANGE;
        // Looked up on every call that has a start value, so a changed task setting applies at
        // once.
        final TaskDescriptor td = TaskManagerServiceFactory.getInstance().getTaskDescriptor("bb.stats.purging");

        if (td != null && td.getTaskProperties() != null)
        {
          // A missing or non-numeric property makes parseInt throw NumberFormatException, which is
          // not caught here.
          daysToKeep = Integer.parseInt((String) td.getTaskProperties().get("days_to_keep"));
        }

        final String startDateStr = String.valueOf(startDateVal);

        // An empty string means the start date was left blank, so no lower bound is enforced.
        if (StringUtil.notEmpty(startDateStr))
        {
          final Calendar startDate = DatePickerPrompt.stringToCalendar(startDateStr);
          final Calendar date = Calendar.getInstance();
          // With daysToKeep of 30, the cutoff is 30 days before now; a start date 31 days ago
          // compares below it and is rejected.
          date.add(Calendar.DATE, 0 - daysToKeep);

          if (CalendarUtil.compareToDate(startDate, date) < 0)
          {
            final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
            // The message is given daysToKeep so the user sees the allowed window.
            list.add(new BaseValidationError(_startDateParam,
                                             bundle.getString("validator.start_date.invalid", String.valueOf(daysToKeep))));
          }
        }
      }

      if (endDateVal != null)
      {
        final String endDateStr = String.valueOf(endDateVal);

        if (StringUtil.notEmpty(endDateStr))
        {
          final Calendar endDate = DatePickerPrompt.stringToCalendar(endDateStr);

          // A positive result means the end date lies after the current moment.
          if (CalendarUtil.compareToDate(endDate, Calendar.getInstance()) > 0)
          {
            final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
            list.add(new BaseValidationError(_endDateParam,
                                             bundle.getString("validator.end_date.invalid")));

          }
        }
      }

      // An empty list means both dates passed or were not supplied.
      return list;
    }
    catch (final ParseException pe)
    {
      // A parse failure in either date discards any errors already collected.
      throw new ReportingException(pe);
    }
  }
}
