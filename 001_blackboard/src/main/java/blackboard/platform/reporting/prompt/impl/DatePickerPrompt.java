package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.jsp.PageContext;

/**
 * Prompt for a date; the value is written as yyyy-MM-dd.
 */
public class DatePickerPrompt extends AbstractPrompt
{
  /** Format of the dates the prompt reads and writes. */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  public DatePickerPrompt( ParameterInfo pInfo, Id reportDefId )
  {
    super( pInfo, reportDefId );
  }

  public void render( PageContext ctx, RenderHelper helper ) throws IOException
  {
    // A missing or empty value is shown as an empty field.
    String value = StringUtil.isEmpty( helper.getDefaultValue() ) ? "" : helper.getDefaultValue();
    // Name, id and value are escaped before going into the attributes.
    ctx.getOut().print( "<input type=\"date\" name=\"" + XSSUtil.escape( helper.getFieldName() ) + "\" id=\""
                        + XSSUtil.escape( getHtmlId() ) + "\" value=\"" + XSSUtil.escape( value ) + "\"/>" );
  }

  /**
   * @return the date written as yyyy-MM-dd, at midnight
   * @throws ParseException if the text is not such a date
   */
  public static Calendar stringToCalendar( String value ) throws ParseException
  {
    // A new formatter on each call, since SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT );
    // Strict parsing: day 30 of February or month 13 throws ParseException instead of rolling
    // over.
    format.setLenient( false );
    // Uses the default time zone and locale; the time is midnight of the parsed day.
    Calendar cal = Calendar.getInstance();
    cal.setTime( format.parse( value ) );
    return cal;
  }

  public static String calendarToString( Calendar cal )
  {
    // Formats in the default time zone, the same one stringToCalendar parses in.
    return new SimpleDateFormat( DATE_FORMAT ).format( cal.getTime() );
  }
}
