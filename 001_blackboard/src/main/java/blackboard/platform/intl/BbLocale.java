package blackboard.platform.intl;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.Version;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Locale;

/**
 * A language pack installed in the system: its locale code, name, availability flags and the
 * locale-specific formatting of dates, times, numbers and person names.
 */
@PublicAPI
public class BbLocale extends BbObject implements BbLocaleDef
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(BbLocale.class);

  /** Date styles, mapped onto java.text.DateFormat styles. */
  public static final class Date extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Date SHORT = new Date("SHORT", DateFormat.SHORT);
    public static final Date MEDIUM = new Date("MEDIUM", DateFormat.MEDIUM);
    public static final Date LONG = new Date("LONG", DateFormat.LONG);
    public static final Date FULL = new Date("FULL", DateFormat.FULL);
    /**
     * DateFormat.DEFAULT equals DateFormat.MEDIUM, so DEFAULT and MEDIUM format alike.
     */
    public static final Date DEFAULT = (Date) defineDefault(new Date("DEFAULT", DateFormat.DEFAULT));

    private final int _style;

    private Date(String name, int style)
    {
      super(name);
      _style = style;
    }

    public int getStyle()
    {
      return _style;
    }
  }

  /** Time styles, mapped onto java.text.DateFormat styles. */
  public static final class Time extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Time SHORT = new Time("SHORT", DateFormat.SHORT);
    public static final Time MEDIUM = new Time("MEDIUM", DateFormat.MEDIUM);
    public static final Time LONG = new Time("LONG", DateFormat.LONG);
    public static final Time FULL = new Time("FULL", DateFormat.FULL);
    /**
     * DateFormat.DEFAULT equals DateFormat.MEDIUM, so DEFAULT and MEDIUM format alike.
     */
    public static final Time DEFAULT = (Time) defineDefault(new Time("DEFAULT", DateFormat.DEFAULT));

    private final int _style;

    private Time(String name, int style)
    {
      super(name);
      _style = style;
    }

    public int getStyle()
    {
      return _style;
    }
  }

  /**
   * Person name styles. The pattern placeholders are {first}, {middle}, {last}, {title}, {other}
   * and {suffix}; a locale may override a pattern with its short or long name format.
   */
  public static final class Name extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    /**
     * DEFAULT and SHORT share a pattern, and formatName overrides both with the locale's short
     * name format.
     */
    public static final Name DEFAULT = (Name) defineDefault(new Name("DEFAULT", "{first} {last}"));
    public static final Name SHORT = new Name("SHORT", "{first} {last}");
    public static final Name SHORT_SURNAME = new Name("SHORT_SURNAME", "{last}, {first}");
    /**
     * Has no {other} placeholder, so the other name shows only if a locale's long name format
     * includes it.
     */
    public static final Name LONG = new Name("LONG", "{title} {first} {middle} {last} {suffix}");

    private final String _pattern;

    private Name(String name, String pattern)
    {
      super(name);
      _pattern = pattern;
    }

    /**
     * As {@link BbEnum#fromFieldName(String, Class)}, typed as a name style.
     */
    public static Name fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
    {
      // The cast throws ClassCastException if enumClass yields an enum other than Name.
      return (Name) BbEnum.fromFieldName(fieldName, enumClass);
    }

    public String getPattern()
    {
      return _pattern;
    }
  }

  public BbLocale()
  {
    _bbAttributes.setString(LOCALE, null);
    _bbAttributes.setString(NAME, null);
    _bbAttributes.setString(ALIAS, null);
    // A new locale starts enabled for courses, organizations and users, and available, but neither
    // default nor editable.
    _bbAttributes.setBoolean(IS_COURSE_ENABLED, true);
    _bbAttributes.setBoolean(IS_ORGANIZATION_ENABLED, true);
    _bbAttributes.setBoolean(IS_USER_ENABLED, true);
    _bbAttributes.setBoolean(IS_AVAILABLE, true);
    _bbAttributes.setBoolean(IS_DEFAULT, false);
    _bbAttributes.setBoolean(IS_EDITABLE, false);
    _bbAttributes.setBoolean(IS_LEFT_TO_RIGHT, true);
    _bbAttributes.setString(BB_VERSION, null);
    _bbAttributes.setString(VENDOR_ID, null);
    _bbAttributes.setString(VENDOR_NAME, null);
    _bbAttributes.setString(VENDOR_URL, null);
    _bbAttributes.setString(VENDOR_DESCRIPTION, null);
    _bbAttributes.setObject(VERSION);
    _bbAttributes.setString(BASED_ON_LOCALE, null);
    _bbAttributes.setString(SHORT_NAME_FORMAT, null);
    _bbAttributes.setString(LONG_NAME_FORMAT, null);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /** @return the locale code, e.g. "en_US" */
  public String getLocale()
  {
    return _bbAttributes.getSafeString(LOCALE);
  }

  public void setLocale(String locale)
  {
    _bbAttributes.setString(LOCALE, locale);
  }

  /** @return the name the locale is stored and its bundles are filed under (the locale code) */
  public String getPersistentName()
  {
    return getLocale();
  }

  public Locale getLocaleObject()
  {
    String code = getLocale();
    // A missing code falls back to the JVM default locale, so formatting then follows the server.
    if (code == null || code.length() == 0)
    {
      return Locale.getDefault();
    }
    // The limit of 3 keeps any further underscores in the variant. For example, "en_US" gives
    // ("en", "US"), and "a_B_c_d" gives variant "c_d".
    String[] parts = code.split("_", 3);
    return (parts.length == 1) ? new Locale(parts[0]) : (parts.length == 2) ? new Locale(parts[0], parts[1])
                                                                           : new Locale(parts[0], parts[1], parts[2]);
  }

  public String getName()
  {
    return _bbAttributes.getSafeString(NAME);
  }

  public void setName(String name)
  {
    _bbAttributes.setString(NAME, name);
  }

  public String getAlias()
  {
    return _bbAttributes.getSafeString(ALIAS);
  }

  public void setAlias(String alias)
  {
    _bbAttributes.setString(ALIAS, alias);
  }

  private boolean flag(String name)
  {
    Boolean b = _bbAttributes.getSafeBoolean(name);
    // An unset or null flag reads as false.
    return b != null && b.booleanValue();
  }

  public boolean getIsCourseEnabled()
  {
    return flag(IS_COURSE_ENABLED);
  }

  public void setIsCourseEnabled(boolean value)
  {
    _bbAttributes.setBoolean(IS_COURSE_ENABLED, value);
  }

  public boolean getIsOrganizationEnabled()
  {
    return flag(IS_ORGANIZATION_ENABLED);
  }

  public void setIsOrganizationEnabled(boolean value)
  {
    _bbAttributes.setBoolean(IS_ORGANIZATION_ENABLED, value);
  }

  public boolean getIsUserEnabled()
  {
    return flag(IS_USER_ENABLED);
  }

  public void setIsUserEnabled(boolean value)
  {
    _bbAttributes.setBoolean(IS_USER_ENABLED, value);
  }

  public boolean getIsAvailable()
  {
    return flag(IS_AVAILABLE);
  }

  public void setIsAvailable(boolean value)
  {
    _bbAttributes.setBoolean(IS_AVAILABLE, value);
  }

  public boolean getIsDefault()
  {
    return flag(IS_DEFAULT);
  }

  public void setIsDefault(boolean value)
  {
    _bbAttributes.setBoolean(IS_DEFAULT, value);
  }

  public boolean getIsEditable()
  {
    return flag(IS_EDITABLE);
  }

  public void setIsEditable(boolean value)
  {
    _bbAttributes.setBoolean(IS_EDITABLE, value);
  }

  public boolean getIsLeftToRight()
  {
    return flag(IS_LEFT_TO_RIGHT);
  }

  public void setIsLeftToRight(boolean value)
  {
    _bbAttributes.setBoolean(IS_LEFT_TO_RIGHT, value);
  }

  public Version getVersion()
  {
    return (Version) _bbAttributes.getObject(VERSION);
  }

  public void setVersion(Version version)
  {
    _bbAttributes.setObject(VERSION, version);
  }

  public String getBasedOnLocale()
  {
    return _bbAttributes.getSafeString(BASED_ON_LOCALE);
  }

  public void setBasedOnLocale(String locale)
  {
    _bbAttributes.setString(BASED_ON_LOCALE, locale);
  }

  public NumberFormat getNumberFormat()
  {
    // A new instance each call, so a caller may change its settings without affecting others.
    return NumberFormat.getNumberInstance(getLocaleObject());
  }

  public NumberFormat getPercentFormat()
  {
    return NumberFormat.getPercentInstance(getLocaleObject());
  }

  public String formatNumber(double value)
  {
    return getNumberFormat().format(value);
  }

  private Number parse(String value)
  {
    if (value == null)
    {
      throw new NumberFormatException("null");
    }
    String s = value.trim();
    ParsePosition pos = new ParsePosition(0);
    // The whole trimmed string must be consumed. In en_US, "1,234" gives 1234, but "12abc" fails
    // because parsing stops at index 2 of 5. An empty string fails too.
    Number n = getNumberFormat().parse(s, pos);
    if (n == null || pos.getIndex() != s.length())
    {
      throw new NumberFormatException("Not a number in locale " + getLocale() + ": " + value);
    }
    return n;
  }

  /**
   * Parses a number written in this locale's format and returns it in plain Java notation.
   *
   * @throws ParseException if the whole string is not a number
   */
  public String parseNumericString(String value) throws ParseException
  {
    try
    {
      return String.valueOf(parse(value));
    }
    catch (NumberFormatException e)
    {
      // The error offset is always 0; for null input the message is "null".
      throw new ParseException(String.valueOf(value), 0);
    }
  }

  public double parseNumber(String value)
  {
    return parse(value).doubleValue();
  }

  public float parseNumberAsFloat(String value)
  {
    // Narrowed to float, so precision beyond about 7 significant digits is lost.
    return parse(value).floatValue();
  }

  public long parseNumberAsLong(String value)
  {
    // Truncates any fraction, so "2.9" gives 2.
    return parse(value).longValue();
  }

  public String formatDate(java.util.Date date)
  {
    return formatDate(date, Date.DEFAULT);
  }

  public String formatDate(java.util.Date date, Date style)
  {
    return DateFormat.getDateInstance(style.getStyle(), getLocaleObject()).format(date);
  }

  public String formatTime(java.util.Date date)
  {
    return formatTime(date, Time.DEFAULT);
  }

  public String formatTime(java.util.Date date, Time style)
  {
    return DateFormat.getTimeInstance(style.getStyle(), getLocaleObject()).format(date);
  }

  public String formatDateTime(java.util.Date date)
  {
    return formatDateTime(date, Date.DEFAULT, Time.DEFAULT);
  }

  public String formatDateTime(java.util.Date date, Date dateStyle, Time timeStyle)
  {
    return DateFormat.getDateTimeInstance(dateStyle.getStyle(), timeStyle.getStyle(), getLocaleObject())
        .format(date);
  }

  /**
   * Like formatDateTime, but a date today or yesterday is written with the localized word
   * ("today", "yesterday" from the common bundle) instead of the date.
   */
  public String formatDateTimeWithSpecialNearDates(java.util.Date date, Date dateStyle, Time timeStyle)
  {
    // Both calendars use the JVM default time zone, so day boundaries follow the server, not this
    // locale.
    Calendar day = Calendar.getInstance();
    day.setTime(date);
    Calendar today = Calendar.getInstance();
    String key = null;
    if (sameDay(day, today))
    {
      key = "date.today";
    }
    else
    {
      // add() carries into the year, so January 1 steps back to December 31 of the previous year,
      // and sameDay still matches.
      today.add(Calendar.DAY_OF_YEAR, -1);
      if (sameDay(day, today))
      {
        key = "date.yesterday";
      }
    }
    // Dates that are neither today nor yesterday, including future dates, are formatted in full.
    if (key == null)
    {
      return formatDateTime(date, dateStyle, timeStyle);
    }
    String word = BundleManagerFactory.getInstance().getBundle("common", getLocale()).getString(key);
    // Here the word replaces the date and dateStyle is not used; the time is still shown.
    return word + " " + formatTime(date, timeStyle);
  }

  private static boolean sameDay(Calendar a, Calendar b)
  {
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }

  public String formatName(User user, Name style)
  {
    return formatName(user.getGivenName(), user.getMiddleName(), user.getFamilyName(), user.getTitle(),
                      user.getOtherName(), user.getSuffix(), style);
  }

  /**
   * Formats a person name by the style's pattern (or the locale's own short/long name format);
   * missing parts are left out along with the extra spaces they leave.
   */
  public String formatName(String first, String middle, String last, String title, String other, String suffix,
                           Name style)
  {
    String pattern = style.getPattern();
    // Only LONG, SHORT and DEFAULT can be overridden by the locale; SHORT_SURNAME always uses its
    // own pattern.
    String localePattern = (style == Name.LONG) ? _bbAttributes.getSafeString(LONG_NAME_FORMAT)
                                                : (style == Name.SHORT || style == Name.DEFAULT)
                                                    ? _bbAttributes.getSafeString(SHORT_NAME_FORMAT) : null;
    if (localePattern != null && localePattern.length() > 0)
    {
      pattern = localePattern;
    }
    String s = pattern.replace("{first}", nz(first)).replace("{middle}", nz(middle)).replace("{last}", nz(last))
        .replace("{title}", nz(title)).replace("{other}", nz(other)).replace("{suffix}", nz(suffix));
    // Collapses the gaps left by empty parts. LONG with only "Ann" and "Lee" gives "  Ann  Lee "
    // before this step and "Ann Lee" after.
    s = s.replaceAll("\\s+", " ").trim();
    // Handles a missing part next to the comma in SHORT_SURNAME: no last name gives ", Ann" and
    // then "Ann". Only one comma is removed at each end.
    if (s.startsWith(","))
    {
      s = s.substring(1).trim();
    }
    if (s.endsWith(","))
    {
      s = s.substring(0, s.length() - 1).trim();
    }
    return s;
  }

  private static String nz(String s)
  {
    // Null parts become empty, and the others are trimmed before substitution.
    return (s == null) ? "" : s.trim();
  }

  @Override
  public String toString()
  {
    return getLocale();
  }
}
