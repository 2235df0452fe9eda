package blackboard.platform.term;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Calendar;

/**
 * A term is used to define the span of time that a course, and potentially other items, will be available. It can be of a number of different
 * types (see {@link TermDuration}).
 */
@Table("term")
public class Term
extends AbstractIdentifiable
implements Validatable
{
  /** data type of terms */
  public static final DataType DATA_TYPE = new DataType(Term.class);
  public static final String VIEW_TERM_ENTITLEMENT = "system.term.VIEW";
  public static final String MODIFY_TERM_ENTITLEMENT = "system.term.MODIFY";

  /**
   * Term types.
   */
  @EnumValueMapping(values = {"C", "R", "D"})
  public enum TermDuration
  {
    /** term is always active */
    CONTINUOUS("C"),

    /** term has a date range where it is active */
    DATE_RANGE("R"),

    /** term has a fixed number of days after its starting date that it is active */
    FIXED_NUM_DAYS("D");

    // Single-letter code stored in the duration column: C, R or D.
    private final String value;

    /**
     * Constructor
     * @param value
     */
    TermDuration(final String value)
    {
      this.value = value;
    }

    /**
     *
     * @return the value of the term type enum
     */
    public String getValue()
    {
      return value;
    }

    /**
     *
     * @param value
     * @return the term type with the given value
     */
    public static TermDuration fromValue(String value)
    {
      // Linear scan over the three constants. A null or unknown value matches nothing.
      for (TermDuration p : TermDuration.values())
      {
        if (p.value.equals(value))
          return p;
      }

      // Callers get null rather than an exception, so they must handle it.
      return null;
    }

    }

  @Column(value = { "name" }, multiByte=true)
  private String _name;

  /**
   * One field spans two columns, the text and its format type.
   */
  @Column(value = { "description", "description_format_type" }, multiByte=true, lob = true)
  private FormattedText _description = new FormattedText();

  @Column(value = { "sourcedid_source" }, multiByte=true)
  private String _sourcedidSource;

  @Column(value = { "sourcedid_id" }, multiByte=true)
  private String _sourcedidId;

  @Column("data_src_pk1")
  @RefersTo(BbDataSource.class)
  private Id _dataSourceId;

  /**
   * New terms default to CONTINUOUS, so a duration does not need to be set explicitly.
   */
  @Column("duration")
  private TermDuration _duration = TermDuration.CONTINUOUS;

  @Column("start_date")
  private Calendar _startDate;

  @Column("end_date")
  private Calendar _endDate;

  /**
   * Boxed so that the column can be null. getDaysOfUse() reports null as 0.
   */
  @Column("days_of_use")
  private Integer _daysOfUse;

  @Column("row_status")
  private int _rowStatus;

  @Column("available_ind")
  private boolean _isAvailable;

  @Column("dtmodified")
  private Calendar _dtmodified;

  /**
   * Not mapped to a column. It is only filled by callers and is 0 until then.
   */
  private int _coursesPerTerm;

  /**
   * Not mapped to a column. It holds display text set by callers.
   */
  private String _displayDataSource;

  public FormattedText getDescription()
  {
    return _description;
  }

  /**
   *
   * @param description
   */
  public void setDescription(FormattedText description)
  {
    this._description = description;
  }

  /**
   *
   * @return the source of this terms identifier
   */
  public String getSourcedidSource()
  {
    return _sourcedidSource;
  }

  /**
   *
   * @param sourcedidSource
   */
  public void setSourcedidSource(String sourcedidSource)
  {
    this._sourcedidSource = sourcedidSource;
  }

  /**
   *
   * @return this terms external identifier
   */
  public String getSourcedidId()
  {
    return _sourcedidId;
  }

  /**
   *
   * @param sourcedidId
   */
  public void setSourcedidId(String sourcedidId)
  {
    this._sourcedidId = sourcedidId;
  }

  /**
   *
   * @return the data source for this term
   */
  public Id getDataSrcId()
  {
    return _dataSourceId;
  }

  /**
   *
   * @param dataSrcId
   */
  public void setDataSrcId(Id dataSrcId)
  {
    this._dataSourceId = dataSrcId;
  }

  /**
   *
   * @return the duration type of this term
   */
  public TermDuration getDuration()
  {
    return _duration;
  }

  /**
   *
   * @param duration
   */
  public void setDuration(TermDuration duration)
  {
    this._duration = duration;
  }

  /**
   *
   * @return the start date of this term
   */
  public Calendar getStartDate()
  {
    return _startDate;
  }

  /**
   *
   * @param startDate
   */
  public void setStartDate(Calendar startDate)
  {
    this._startDate = startDate;
  }

  /**
   *
   * @return the start date
   */
  public String getDisplayStartDate()
  {
    // An empty string lets getDurationDisplayString() still build when a date is unset.
    if(_startDate == null)
    {
      return "";
    }
    else
    {
      final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      // Formats with the current locale in LONG date style.
      return locale.formatDate(_startDate.getTime(), BbLocale.Date.LONG);
    }
  }

  /**
   *
   * @return the end date
   */
  public String getDisplayEndDate()
  {
    if(_endDate == null)
      return "";
    else
    {
      final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return locale.formatDate(_endDate.getTime(), BbLocale.Date.LONG);
    }
  }

  /**
   *
   * @return the end date of this term
   */
  public Calendar getEndDate()
  {
    return _endDate;
  }

  /**
   *
   * @param endDate
   */
  public void setEndDate(Calendar endDate)
  {
    this._endDate = endDate;
  }

  /**
   *
   * @return the number of days of use
   */
  public int getDaysOfUse()
  {
    // Null and 0 read the same, so an unset value cannot be told apart from zero days.
    return _daysOfUse == null ? 0 : _daysOfUse.intValue();
  }

  /**
   *
   * @param daysOfUse
   */
  public void setDaysOfUse(int daysOfUse)
  {
    // After any call the stored value is never null.
    this._daysOfUse = Integer.valueOf(daysOfUse);
  }

  /**
   *
   * @return this terms row status, i.e. deleted, locked, available, etc..
   */
  public int getRowStatus()
  {
    return _rowStatus;
  }

  /**
   *
   * @param rowStatus
   */
  public void setRowStatus(int rowStatus)
  {
    this._rowStatus = rowStatus;
  }

  /**
   *
   * @return true if the term is usable
   */
  public boolean isAvailable()
  {
    return _isAvailable;
  }

  /**
   *
   * @return true if the term is usable
   */
  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  /**
   *
   * @param isAvailable
   */
  public void setIsAvailable(boolean isAvailable)
  {
    this._isAvailable = isAvailable;
  }

  /**
   *
   * @param coursePerTerm
   */
  public void setCoursesPerTerm(int coursePerTerm)
  {
    _coursesPerTerm = coursePerTerm;
  }

  /**
   *
   * @return the number of courses in this term
   */
  public int getCoursesPerTerm()
  {
    return _coursesPerTerm;
  }

  /**
   * @see blackboard.data.Validatable#validate()
   */
  @Override
  public void validate() throws ValidationException
  {

    // Created lazily and shared, so every failed check is reported together in a single exception.
    ValidationException ve = null;

    if ( this.getSourcedidId() == null)
    {
      ve = new ValidationException();
      ve.addWarning(new ValidationWarning("Required field not set", "identifier must be set."));
    }

    if ( this.getName() == null)
    {
      if(ve == null)
      {
        ve = new ValidationException();
      }
      ve.addWarning(new ValidationWarning("Required field not set", "title must be set."));
    }
    TermDuration duration = this.getDuration();

    if ( TermDuration.DATE_RANGE.equals(duration))
    {
      Calendar startDate = this.getStartDate();
      Calendar endDate = this.getEndDate();
      // The end date must be strictly after the start date, so equal dates fail. Dates are only
      // checked for DATE_RANGE.
      if ( startDate == null || endDate == null || !endDate.after(startDate))
      {
        if(ve == null)
        {
          ve = new ValidationException();
        }
        ve.addWarning(new ValidationWarning("Required field not set", "start and end dates must be set and start date must occur before end date."));
      }
    }

    Id    dsId = this.getDataSrcId();

    // fall back to the default data source when none is set
    if(!Id.isValid(dsId))
    {
      // This runs before the throw below, so a term that fails validation still has its data
      // source id replaced.
      this.setDataSrcId(Id.toId(BbDataSource.DATA_TYPE, 2L));
    }

    // Warnings are only added when ve is created, so the size test is a guard.
    if(ve != null && ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  /**
   * The term name is also referred to as
   * the term title. Both methods conduct the same task. They set the value
   * of the name variable on the term object. The variable is stored in the
   * term database as 'name', although it is also referred to as the term
   * 'title' when the value is displayed within application pages.
   * @param name
   */
  public void setName(String name) {
      this._name = name;
  }

  /**
   * The term name is also referred to as
   * the term title. Both methods conduct the same task. They return the value
   * of the name variable on the term object. The variable is stored in the
   * term database as 'name', although it is also referred to as the term
   * 'title' when the value is displayed within application pages.
   * @return The name of the current course term object
   */
  public String getName() {
      return this._name;
  }


  /**
   * The title method is an alias for the
   * setName() method. It sets the value of the course term's name attribute,
   * which represents the title of the term in the term database.
   * @param title
   */
  public void setTitle(String title) {
      this.setName(title);
  }

  /**
   * The title method is an alias for the
   * getName() method. It returns the value of the course term's name attribute.
   * This attribute represents the title of the term in the term database.
   * @return The name of this course term
   */
  public String getTitle() {
      return this.getName();
  }

  /**
   * Format duration as a display string
   * @return A String representing the duration of this term
   */
  public String getDurationDisplayString()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("term");

    TermDuration td = this.getDuration();

    if (td.equals(TermDuration.CONTINUOUS))
      return bundle.getString("display.term.continuous");
    else if (td.equals(TermDuration.FIXED_NUM_DAYS))
    {
      // The day count is passed as text, e.g. 30 becomes "30".
      return bundle.getString("display.term.number.days", "" + this.getDaysOfUse());
    }
    else
      return bundle.getString(
          "display.term.date.range",
          this.getDisplayStartDate(),
          this.getDisplayEndDate());
  }

  /**
   *
   * @param displayDataSource
   */
  public void setDisplayDataSource(String displayDataSource)
  {
    this._displayDataSource = displayDataSource;
  }

  /**
   *
   * @return a formatted string of the data source name for display
   */
  public String getDisplayDataSource()
  {
    return _displayDataSource;
  }

  /**
   *
   * @param cModifiedDate
   */
  public void setModifiedDate(Calendar cModifiedDate)
  {
    this._dtmodified = cModifiedDate;
  }

  /**
   *
   * @return the date that this term was last modified
   */
  public Calendar getModifiedDate()
  {
    return _dtmodified;
  }
}
