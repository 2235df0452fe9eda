package blackboard.platform.reporting.prompt.validator;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.service.ParameterValidator;
import blackboard.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Simple Date Range validator.  The Prompts which require this validator should be configured to validate to check if a date is valid.
 *
 *
 */
public final class DateRangeValidator implements ParameterValidator
{

  private String _startDateParam = null;
  private String _endDateParam = null;

  /**
   * Private Constructor
   *
   * @param startDateParam
   * @param endDateParam
   */
  private DateRangeValidator(String startDateParam, String endDateParam)
  {
    _startDateParam = startDateParam;
    _endDateParam = endDateParam;
  }

  /**
   * Retrieve an instance of DateRangeValidator
   *
   * @param startDateParam
   * @param endDateParam
   *
   * @return
   */
  public static final DateRangeValidator getInstance(String startDateParam, String endDateParam)
  {
    return new DateRangeValidator(startDateParam, endDateParam);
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

    // Ordering is only checked when both dates are present and non-empty; a single date passes
    // unchecked.
    if (startDateVal != null && endDateVal != null)
    {
      String startDateStr = String.valueOf(parameters.getValue(_startDateParam));
      String endDateStr = String.valueOf(parameters.getValue(_endDateParam));

      //No need to perform these checks if either start or end date are empty strings - as this indicates it will not be required in the prompt.
      if (StringUtil.notEmpty(startDateStr) && StringUtil.notEmpty(endDateStr))
      {
        try
        {
          Calendar startDate = DatePickerPrompt.stringToCalendar(startDateStr);
          Calendar endDate = DatePickerPrompt.stringToCalendar(endDateStr);

          // Equal dates are allowed; only a start strictly after the end is an error, reported
          // against the end date field.
          if (startDate.after(endDate))
          {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
            list.add(new BaseValidationError(_endDateParam,
                                             bundle.getString("validator.date.range.invalid")));
          }
        }
        catch (ParseException pe)
        {
          throw new ReportingException(pe);
        }
      }
    }

    return list;
  }
}
