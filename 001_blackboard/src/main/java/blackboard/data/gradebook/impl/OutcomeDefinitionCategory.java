package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Calendar;

/**
 * The OutcomeDefinitionCategory represents the Category of a corresponding OutomeDefinition
 */
@Deprecated
public class OutcomeDefinitionCategory extends BbObject
{

  /**
   * The title is a resource-bundle key; getTitle looks it up in RESOURCE_BUNDLE, so a lookup for
   * "Uncategorized" is made on each call.
   */
  private static final long serialVersionUID = -4376344590870515428L;
  /**
   * The dataType constant for the OutcomeDefinitionCategory
   */
  public static final DataType DATA_TYPE = new DataType(
      OutcomeDefinitionCategory.class);

  /**
   * The default, 'uncategorized' category.
   */

  public static final OutcomeDefinitionCategory UNCATEGORIZED = new OutcomeDefinitionCategory(
      "Uncategorized");

  /**
   * The keys below are looked up in RESOURCE_BUNDLE by getTitle; all but SCORM end in ".name", so
   * SCORM is looked up as written.
   */
  public final static String TEST = "Test.name";

  public final static String DISCUSSION = "Discussion.name";

  public final static String BLOG = "Blog.name";

  public final static String ASSIGNMENT = "Assignment.name";

  public final static String ATTENDANCE = "Attendance.name";

  public final static String ESSAY = "Essay.name";

  public final static String EXAM = "Exam.name";

  public final static String EXTRA_CREDIT = "ExtraCredit.name";

  public final static String FINAL_EXAM = "FinalExam.name";

  public final static String GROUP_PROJECT = "GroupProject.name";

  public final static String HOMEWORK = "Homework.name";

  public final static String JOURNAL = "Journal.name";

  public final static String LAB = "Lab.name";

  public final static String MIDTERM_EXAM = "MidtermExam.name";

  public final static String OTHER = "Other.name";

  public final static String PAPER = "Paper.name";

  public final static String PRESENTATION = "Presentation.name";

  public final static String PROBLEM_SET = "ProblemSet.name";

  public final static String QUIZ = "Quiz.name";

  public final static String SURVEY = "Survey.name";

  public final static String SCORM = "SCORM";
  
  public final static String WIKI = "Wiki.name";

  public static final String RESOURCE_BUNDLE = "gradebook_type";

  /**
   * Creates a new OutcomeDefinitionCategory with uninitialized properties.
   */
  public OutcomeDefinitionCategory()
  {
    // The title is left null.
    this(null);
  }

  /**
   * Creates a new OutcomeDefinitionCategory with this custom category title.
   * 
   * @param title
   *          the custom category title
   */
  public OutcomeDefinitionCategory(String title)
  {
    // Creation and modification times are set from the same reading, so a new category starts with
    // equal timestamps.
    Calendar now = Calendar.getInstance();

    _bbAttributes.setId("courseId", Id.UNSET_ID);
    _bbAttributes.setString("title", title);
    _bbAttributes.setString("description", null);
    // The weight starts at 0, and user-defined, calculated and scorable all start false.
    _bbAttributes.setFloat("weight", 0);
    _bbAttributes.setBoolean("isUserDefined", false);
    _bbAttributes.setBoolean("isCalculated", false);
    _bbAttributes.setBoolean("isScorable", false);
    _bbAttributes.setCalendar("dateCreated", now);
    _bbAttributes.setCalendar("dateModified", now);
  }

  /**
   * The implementation of this method should return the static dataType constant that
   * is part of the matching class.
   * 
   * @return the dataType constant
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Get this OutcomeDefinitionCategory's external Id.
   * 
   * @return this OutcomeDefinitionCategory's external Id.
   */
  public String getExternalId()
  {
    return getId().toExternalString();
  }

  /**
   * Gets 'courseId' attribute.
   * 
   * @return The value
   */
  public Id getCourseId()
  {
    return _bbAttributes.getId("courseId");
  }

  /**
   * Sets 'courseId' attribute.
   * 
   * @param courseId
   */
  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("courseId", courseId);
  }

  /**
   * Get this category's stored, unlocalized title.
   * 
   * @return this category's stored title.
   */
  public String getPersistentTitle()
  {

    // This is the raw stored key; use getTitle for the text shown to users.
    return _bbAttributes.getSafeString("title");
  }
  

  /**
   * Get this category's title, localized through the resource bundle.
   * 
   * @return this category's title.
   */
  public String getTitle()
  {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE,
        getPersistentTitle());
  }

  /**
   * Set the category's title.
   * 
   * @param title
   *          The category's title.
   */
  public void setTitle(String title)
  {
    _bbAttributes.setString("title", title);
  }

  /**
   * Get this category's description, localized through the resource bundle.
   * 
   * @return this category's description.
   */
  public String getDescription()
  {
    // The stored description is used as a bundle key in the same way as the title.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE,
        getPersistentDescription());
  }

  /**
   * Get this category's stored, unlocalized description.
   *
   * @return this category's stored description.
   */
  public String getPersistentDescription()
  {

    return _bbAttributes.getString("description");
  }

  /**
   * Set the category's description.
   * 
   * @param description
   *          The category's description.
   */
  public void setDescription(String description)
  {
    _bbAttributes.setString("description", description);
  }

  /**
   * Get this category's weight.
   * 
   * @return this category's weight.
   */
  public float getWeight()
  {
    // The stored value is a boxed Float that may be null; returning 0 here keeps the unboxing
    // below from throwing NullPointerException.
    if (null == _bbAttributes.getFloat("weight"))
    {
      return 0.0f;
    }

    return _bbAttributes.getFloat("weight");
  }

  /**
   * Set the category's weight.
   * 
   * @param weight
   *          The category's weight.
   */
  public void setWeight(float weight)
  {
    _bbAttributes.setFloat("weight", weight);
  }

  /**
   * Get this category's date/time of creation.
   * 
   * @return this category's date/time of creation.
   */
  public Calendar getDateCreated()
  {
    return _bbAttributes.getCalendar("dateCreated");
  }

  /**
   * Set the category's date/time of creation.
   * 
   * @param dateCreated
   *          The category's date/time of creation.
   */
  public void setDateCreated(Calendar dateCreated)
  {
    _bbAttributes.setCalendar("dateCreated", dateCreated);
  }

  /**
   * Get this category's date/time of last modification.
   * 
   * @return this category's date/time of last modification.
   */
  public Calendar getDateModified()
  {
    return _bbAttributes.getCalendar("dateModified");
  }


  /**
   * Set the category's date/time of last modification.
   * 
   * @param dateModified
   *          The category's date/time of last modification.
   */
  public void setDateModified(Calendar dateModified)
  {
    _bbAttributes.setCalendar("dateModified", dateModified);
  }

  /**
   * Get whether this category is user-created.
   * 
   * @return Whether this category is user-created.
   */
  public boolean isUserDefined()
  {
    return _bbAttributes.getSafeBoolean("isUserDefined");
  }

  /**
   * Set whether this category is user-created.
   * 
   * @param userDefined
   *          Whether this category is user-created.
   */
  public void setUserDefined(boolean userDefined)
  {
    _bbAttributes.setBoolean("isUserDefined", userDefined);
  }

  /**
   * Get whether this category is scorable.
   * 
   * @return Whether this category is scorable.
   */
  public boolean isScorable()
  {
    return _bbAttributes.getSafeBoolean("isScorable");
  }

  /**
   * Set whether this category is scorable.
   * 
   * @param isScorable
   *          Whether this category is scorable.
   */
  public void setScorable(boolean isScorable)
  {
    _bbAttributes.setBoolean("isScorable", isScorable);
  }

  
  /**
   * Get whether this category is Calculated.
   * 
   * @return Whether this category is Calculated.
   */
  public boolean isCalculated()
  {
    return _bbAttributes.getSafeBoolean("isCalculated");
  }

  /**
   * Set whether this category is Calculated.
   * 
   * @param isCalculated
   *          Whether this category is Calculated.
   */
  public void setCalculated(boolean isCalculated)
  {
    _bbAttributes.setBoolean("isCalculated", isCalculated);
  }
}
