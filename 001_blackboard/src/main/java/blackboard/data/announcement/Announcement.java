package blackboard.data.announcement;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

import java.util.Calendar;

/**
 * An Announcement represents a piece of news posted by an instructor for a particular course.
 *
 */
@PublicAPI
public class Announcement
    extends BbObject
    implements Positionable
{
  private static final long serialVersionUID = -366410163455515961L;
  /**
   * The data type for the Announcement BbObject
   */
  public static final DataType DATA_TYPE = new DataType(Announcement.class);

  /**
   * Creates an empty <code>Announcement</code>&nbsp;.
   */
  public Announcement()
  {
    // Every attribute gets a value here, so the getters below read a defined default (unset Ids,
    // false flags, empty body, -1 position) on a new object rather than a missing key.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setId("CreatorUserId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setFormattedText("Body", new FormattedText());
    _bbAttributes.setCalendar("RestrictionStartDate", null);
    _bbAttributes.setCalendar("RestrictionEndDate", null);
    _bbAttributes.setBoolean("IsPermanent", false);
    // Type starts as Type.DEFAULT, which is defined as COURSE, so validate() demands a set
    // CourseId unless the type is changed.
    _bbAttributes.setBbEnum("Type", Announcement.Type.DEFAULT);
    _bbAttributes.setBoolean("ShowOnLogin", false);
    _bbAttributes.setBoolean("ShowOnCourses", false);
    _bbAttributes.setBoolean("PushNotify", false);
    // -1 is the "no position" marker; getPosition and setPosition map every non-positive value to
    // it.
    _bbAttributes.setInteger("OrderNum", -1);
    _bbAttributes.setString("TitleColor", "#000000");
    _bbAttributes.setCalendar("LastSmsSentDate", null);
    _bbAttributes.setCalendar("LastTextToVoiceMsgSentDate", null);
  }

  /**
   * Returns the color that the title of the Announcement is to be displayed in.
   * <p>
   * If the color has not been set, or there is no title color, then "#000000", which is the value for black, will be returned.
   * </p>
   *
   * @return The title color as an HTML color name, or an explicit color combination in the form "#rrggbb"
   *         where 00 to FF is used to specify a value for red, green and blue. Or an empty string if the title color is not set.
   */
  @Length(max = 20, message = "titlecolor.length")
  public String getTitleColor()
  {
    // Trimmed on read as well as on write, so a value stored untrimmed by another path still comes
    // back trimmed.
    return _bbAttributes.getSafeString("TitleColor").trim();
  }

  /**
   * Set the color that the title of the Announcement is to be displayed in.
   *
   * @param strTitleColor The title color as an HTML color name, or an explicit color combination in the form "#rrggbb"
   *          where 00 to FF is used to specify a value for red, green and blue
   */
  public void setTitleColor(String strTitleColor)
  {
	  // Null resets to "#000000" instead of clearing, so the stored color is never null through
	  // this setter; an empty string is kept as empty.
	  _bbAttributes.setString("TitleColor", (strTitleColor != null) ? strTitleColor.trim() : "#000000");
  }

  /**
   * Returns the Id of the course to which the Announcement is delivered.
   *
   * @return The Id of the course.
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }

  /**
   * Set the Id of the course to which the Announcement is delivered.
   *
   * @param iCourseId The Id of the course.
   */
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId("CourseId", iCourseId);
  }

  /**
   * Returns the Id of the creator of the Announcement.
   *
   * @return The Id of the creator.
   */
  public Id getCreatorUserId()
  {
    return _bbAttributes.getSafeId("CreatorUserId");
  }

  /**
   * Sets the Id of the creator of the Announcement.
   *
   * @param iCreatorUserId The creator's Id
   */
  public void setCreatorUserId(Id iCreatorUserId)
  {
    _bbAttributes.setId("CreatorUserId", iCreatorUserId);
  }

  /**
   * Returns the permanence of the Announcement.
   *
   * @return True if the Announcement is permanent
   */
  public boolean getIsPermanent()
  {
    return _bbAttributes.getSafeBoolean("IsPermanent");
  }

  /**
   * Sets the permanence of the Announcement.
   *
   * @param bIsPermanent The permanence to set.
   */
  public void setIsPermanent(boolean bIsPermanent)
  {
    _bbAttributes.setBoolean("IsPermanent", bIsPermanent);
  }

  /**
   * Returns whether or not the Announcement should be shown on the login screen.
   *
   * @return True if the Announcement should be shown on the login screen.
   */
  public boolean getShowOnLogin()
  {
    return _bbAttributes.getSafeBoolean("ShowOnLogin");
  }

  /**
   * Sets whether or not the Announcement should be shown on the login screen.
   *
   * @param bShowOnLogin Set to true to indicate that the Announcement should be shown on the login screen.
   */
  public void setShowOnLogin(boolean bShowOnLogin)
  {
    _bbAttributes.setBoolean("ShowOnLogin", bShowOnLogin);
  }

  /**
   * Defaults to false from the constructor.
   */
  public boolean getShowOnCourses()
  {
    boolean showOnCourses = _bbAttributes.getSafeBoolean("ShowOnCourses");
    return showOnCourses;
  }

  /**
   * Defaults to false from the constructor.
   */
  public boolean getPushNotify()
  {
    boolean pushNotify = _bbAttributes.getSafeBoolean("PushNotify");
    return pushNotify;
	  }

  public void setShowOnCourses(boolean bShowOnCourses)
  {
    _bbAttributes.setBoolean("ShowOnCourses", bShowOnCourses);
  }

  public void setPushNotify(boolean bPushNotify)
  {
	  _bbAttributes.setBoolean("PushNotify", bPushNotify);
  }
  /**
   * Returns the title of the Announcement.
   *
   * @return The Announcement title.
   */
  @Length(max = 333, message = "announcement.column.title.length")
  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * Sets the title of the Announcement.
   *
   * @param strTitle The title of the Announcement.
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Returns the body text of the <code>Announcement</code>&nbsp;. If the Announcement's body text exists, it will be returned.
   * Otherwise, an empty {@link FormattedText} object will be returned.
   *
   * @return The body text of the <code>Announcement</code>&nbsp;.
   */
  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText("Body");
  }

  /**
   * Sets the body text of the <code>Announcement</code>&nbsp;.
   *
   * @param body Text to set for the body of the <code>Announcement</code>&nbsp;.
   */
  public void setBody(FormattedText body)
  {
    _bbAttributes.setFormattedText("Body", body);
  }

  /**
   * Returns the date and time after which users may see the Announcement after logging into the course or the system.
   *
   * @return The date, or null if the Announcement may be seen from the beginning of time.
   */
  public Calendar getRestrictionStartDate()
  {
    // Unlike most getters this uses getCalendar, not a "safe" variant, so null is a real value
    // meaning no start limit.
    return _bbAttributes.getCalendar("RestrictionStartDate");
  }

  /**
   * Sets the date and time after which users may see the Announcement after logging into the course or the system.
   *
   * @param cRestrictionStartDate Set to null if the Announcement may be seen from the beginning of time.
   */
  public void setRestrictionStartDate(Calendar cRestrictionStartDate)
  {
    _bbAttributes.setCalendar("RestrictionStartDate", cRestrictionStartDate);
  }

  /**
   * Returns the date and time before which users may see the Announcement after logging into the course or system.
   *
   * @return The date, or null if the Announcement may be seen until the end of time.
   */
  public Calendar getRestrictionEndDate()
  {
    // Null here means no end limit.
    return _bbAttributes.getCalendar("RestrictionEndDate");
  }

  /**
   * Sets the date and time before which users may see the Announcement after logging into the course or the system.
   *
   * @param cRestrictionEndDate Set to null if the Announcement may be seen until the end of time.
   */
  public void setRestrictionEndDate(Calendar cRestrictionEndDate)
  {
    _bbAttributes.setCalendar("RestrictionEndDate", cRestrictionEndDate);
  }

  /**
   * Gets the type of the Announcement
   *
   * @return The type of the Announcement, {@link Type#DEFAULT} unless it has been set.
   */
  public Type getType()
  {
    // Cast is needed because the attribute store holds a plain BbEnum; a non-Type value stored
    // under "Type" would fail here.
    return (Type)_bbAttributes.getBbEnum("Type");
  }

  /**
   * Sets the type of the Announcement
   *
   * @param eType The type of the Announcement
   */
  public void setType(Type eType)
  {
    _bbAttributes.setBbEnum("Type", eType);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPosition()
  {
    // Read as an Integer so a missing or null attribute can be told apart and mapped to -1.
    Integer position = _bbAttributes.getInteger("OrderNum");

    // Zero and negatives are treated like unset, so positions are 1-based; for example 0 and -5
    // both return -1.
    if (position == null || position.intValue() <= 0)
    {
      return -1;
    }

    return position.intValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPosition(int nPos)
  {
    // Normalises on write the same way getPosition does on read, so only positive numbers or -1
    // are stored.
    _bbAttributes.setInteger("OrderNum", (nPos > 0) ? nPos : -1);
  }

  public Calendar getLastSmsSentDate() {
      return _bbAttributes.getCalendar("LastSmsSentDate");
  }

  public void setLastSmsSentDate(Calendar lastSmsSentDate) {
      _bbAttributes.setCalendar("LastSmsSentDate", lastSmsSentDate);
  }

  public Calendar getLastTextToVoiceMsgSentDate() {
      return _bbAttributes.getCalendar("LastTextToVoiceMsgSentDate");
  }

  public void setLastTextToVoiceMsgSentDate(Calendar lastTextToVoiceMsgSentDate) {
      _bbAttributes.setCalendar("LastTextToVoiceMsgSentDate", lastTextToVoiceMsgSentDate);
  }

  /**
   * Validates the data for this Announcement ({@code Announcement#getTitle()}, {@code Announcement#getBody()} etc).
   *
   * @throws ValidationException Containing one or more warnings, if anything is invalid.
   */
  @Override
  public void validate()
    throws ValidationException
  {
    // All checks run and collect warnings first; the exception is thrown once at the end with
    // every problem, not just the first.
    ValidationException ve = new ValidationException();
    // Runs the annotation constraints, such as the @Length limits of 20 on title color and 333 on
    // title.
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());
    // The creator is required for every type.
    if (!getCreatorUserId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "CreatorUserId value must be set."));
    }

    // Both branches reject an unset CourseId, so every announcement needs a course Id; only the
    // message differs by type.
    if (getType() == Type.COURSE)
    {
      if (!getCourseId().isSet())
      {
        ve.addWarning(new ValidationWarning("Required field not set.", "CourseId value must be set for announcements."));
      }
    }
    else
    {
      if (!getCourseId().isSet())
      {
        ve.addWarning(new ValidationWarning("Required field not set.",
            "CourseId should only be set to the system course id for announcements."));
      }
    }

    // Read straight from the attributes; either date may be null, and a null bound is never
    // compared.
    Calendar calStartDate = _bbAttributes.getCalendar("RestrictionStartDate");
    Calendar calEndDate = _bbAttributes.getCalendar("RestrictionEndDate");
    // Equal start and end pass, because only a start strictly after the end fails.
    if ((calStartDate != null) && (calEndDate != null) && calStartDate.after(calEndDate))
    {
      ve.addWarning(new ValidationWarning("Invalid date fields provided.",
          "RestrictionStartDate must be prior to RestrictionEndDate."));
    }

    // Thrown only when at least one warning was added.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("announcements");
  }

  /**
   * Creates a new {@link ListFilter} for the course id of the <code>Announcement</code>&nbsp;.
   * <p>
   * Any <code>Announcement</code> object that matches the returned ListFilter will have the same course id as that supplied.
   *
   * @param targetCourseId The course id to match the returned filter against.
   * @return A new ListFilter that matches against the course id of an <code>Announcement</code>&nbsp;.
   */
  public static final ListFilter createCourseIdFilter(Id targetCourseId)
  {
    // Matches by calling getCourseId by name on each object, so renaming that getter breaks the
    // filter.
    return new GenericFieldFilter("getCourseId", Announcement.class, targetCourseId, ListFilter.Comparison.EQUALS);
  }

  /**
   * Enumeration of Announcement types.
   * <p>Type's external string is always uppercase.</p>
   */
  public static final class Type extends BbEnum
  {
    /**
     * Private so the only instances are the constants below.
     */
    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Get values of the enum.
     *
     * @return All values of the enum
     */
    public static Type[] getValues()
    {
      return (Type[])BbEnum.getValues(Type.class);
    }

    /**
     * Get the enum instance that matches the given external string.
     *
     * @param cs The external string to search for
     * @return The enum that matches the external string
     * @throws IllegalArgumentException If the external string does not match any enum
     */
    public static Type fromExternalString(String cs) throws IllegalArgumentException
    {
      return (Type)BbEnum.fromExternalString(cs, Type.class);
    }

    /**
     * The announcement is a course announcement
     */
    public static final Type COURSE = new Type("COURSE");

    /**
     * The announcement is a system announcement
     */
    public static final Type SYSTEM = new Type("SYSTEM");

    /**
     * The default value for this enum
     */
    public static final Type DEFAULT = (Type)defineDefault(COURSE);
  }
}
