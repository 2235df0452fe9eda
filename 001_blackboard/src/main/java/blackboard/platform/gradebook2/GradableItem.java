package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradebookTypeDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A column of the grade center (gradebook_main): a gradable item of a course, with its points,
 * grading schema, category, period and grading options.
 */
@Table("gradebook_main")
public class GradableItem extends AbstractIdentifiable implements ScoreProviderTool.GradableItemInfo
{
  /**
   * Identifies this class to the persistence layer; the fields below map to the gradebook_main
   * columns named in their annotations.
   */
  public static final DataType DATA_TYPE = new DataType( GradableItem.class );

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column(value = "title", multiByte = true)
  private String _title;
  @Column(value = "display_title", multiByte = true)
  private String _displayTitle;
  @Column(value = "possible")
  private Double _points;
  @Column(value = "due_date")
  private Calendar _dueDate;
  @Column(value = "date_added")
  private Calendar _dateAdded;
  @Column(value = "date_modified")
  private Calendar _dateModified;
  @Column(value = "gradebook_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _gradingSchemaId;
  @Column(value = "gradebook_grading_term_pk1")
  @RefersTo(GradingPeriod.class)
  private Id _gradingPeriodId;
  @Column(value = "gradebook_type_pk1")
  @RefersTo(GradebookType.class)
  private Id _gradebookTypeId;
  @Column(value = "course_contents_pk1")
  @RefersTo(Content.class)
  private Id _courseContentId;
  @Column(value = "score_provider_handle")
  private String _scoreProviderHandle;
  @Column(value = "linkrefid")
  private String _linkId;
  @Column(value = "position")
  private int _position;
  @Column(value = "visible_ind")
  private boolean _visibleToStudents;
  @Column(value = "visible_in_book_ind")
  private boolean _visibleInBook;
  @Column(value = "scorable_ind")
  private boolean _scorable;
  @Column(value = "calculated_ind")
  private boolean _calculated;
  @Column(value = "user_created_ind")
  private boolean _userCreatedColumn;
  @Column(value = "anonymous_grading_ind")
  private boolean _anonymousGrading;
  @Column(value = "delegated_grading_ind")
  private boolean _delegatedGrading;
  @Column(value = "limited_attendance_ind")
  private boolean _limitedAttendance;
  @Column(value = "hide_attempt_ind")
  private boolean _hideAttempt;
  @Column(value = "aggregation_model")
  private AttemptAggregationModel _aggregationModel = AttemptAggregationModel.LAST;
  @Column(value = "deleted_ind")
  private boolean _deleted;
  @Column(value = "version")
  private long _version;
  @Column(value = "auto_reconcile_mode")
  private ReconciliationMode _automaticReconciliationMode;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getDisplayTitle()
  {
    return _displayTitle;
  }

  public void setDisplayTitle( String displayTitle )
  {
    _displayTitle = displayTitle;
  }

  public Double getPoints()
  {
    return _points;
  }

  public void setPoints( Double points )
  {
    _points = points;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate( Calendar dueDate )
  {
    _dueDate = dueDate;
  }

  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  public void setDateAdded( Calendar dateAdded )
  {
    _dateAdded = dateAdded;
  }

  public Calendar getDateModified()
  {
    return _dateModified;
  }

  public void setDateModified( Calendar dateModified )
  {
    _dateModified = dateModified;
  }

  public Id getGradingSchemaId()
  {
    return _gradingSchemaId;
  }

  public void setGradingSchemaId( Id gradingSchemaId )
  {
    _gradingSchemaId = gradingSchemaId;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public void setGradingPeriodId( Id gradingPeriodId )
  {
    _gradingPeriodId = gradingPeriodId;
  }

  public Id getGradebookTypeId()
  {
    return _gradebookTypeId;
  }

  public void setGradebookTypeId( Id gradebookTypeId )
  {
    _gradebookTypeId = gradebookTypeId;
  }

  /**
   * Sets the item's category, which is its gradebook type.
   */
  public void setCategoryId( Id categoryId )
  {
    _gradebookTypeId = categoryId;
  }

  public Id getCourseContentId()
  {
    return _courseContentId;
  }

  public void setCourseContentId( Id courseContentId )
  {
    _courseContentId = courseContentId;
  }

  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }

  public void setScoreProviderHandle( String scoreProviderHandle )
  {
    _scoreProviderHandle = scoreProviderHandle;
  }

  public String getLinkId()
  {
    return _linkId;
  }

  public void setLinkId( String linkId )
  {
    _linkId = linkId;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition( int position )
  {
    _position = position;
  }

  public boolean isVisibleToStudents()
  {
    return _visibleToStudents;
  }

  public void setVisibleToStudents( boolean visibleToStudents )
  {
    _visibleToStudents = visibleToStudents;
  }

  public boolean isVisibleInBook()
  {
    return _visibleInBook;
  }

  public void setVisibleInBook( boolean visibleInBook )
  {
    _visibleInBook = visibleInBook;
  }

  public boolean isScorable()
  {
    return _scorable;
  }

  public void setScorable( boolean scorable )
  {
    _scorable = scorable;
  }

  public boolean isCalculated()
  {
    return _calculated;
  }

  public void setCalculated( boolean calculated )
  {
    _calculated = calculated;
  }

  public boolean isUserCreatedColumn()
  {
    return _userCreatedColumn;
  }

  public void setUserCreatedColumn( boolean userCreatedColumn )
  {
    _userCreatedColumn = userCreatedColumn;
  }

  public boolean isAnonymousGrading()
  {
    return _anonymousGrading;
  }

  public void setAnonymousGrading( boolean anonymousGrading )
  {
    _anonymousGrading = anonymousGrading;
  }

  public boolean isDelegatedGrading()
  {
    return _delegatedGrading;
  }

  public void setDelegatedGrading( boolean delegatedGrading )
  {
    _delegatedGrading = delegatedGrading;
  }

  public boolean isLimitedAttendance()
  {
    return _limitedAttendance;
  }

  public void setLimitedAttendance( boolean limitedAttendance )
  {
    _limitedAttendance = limitedAttendance;
  }

  public boolean isHideAttempt()
  {
    return _hideAttempt;
  }

  public void setHideAttempt( boolean hideAttempt )
  {
    _hideAttempt = hideAttempt;
  }

  public AttemptAggregationModel getAggregationModel()
  {
    return _aggregationModel;
  }

  public void setAggregationModel( AttemptAggregationModel aggregationModel )
  {
    _aggregationModel = aggregationModel;
  }

  public boolean isDeleted()
  {
    return _deleted;
  }

  public void setDeleted( boolean deleted )
  {
    _deleted = deleted;
  }

  public long getVersion()
  {
    return _version;
  }

  public void setVersion( long version )
  {
    _version = version;
  }

  public ReconciliationMode getAutomaticReconciliationMode()
  {
    return _automaticReconciliationMode;
  }

  public void setAutomaticReconciliationMode( ReconciliationMode automaticReconciliationMode )
  {
    _automaticReconciliationMode = automaticReconciliationMode;
  }

  /**
   * Which attempt (or combination of attempts) supplies the grade of an item that allows several
   * attempts.
   */
  @EnumValueMapping(values = { "1", "2", "3", "4", "5" })
  public static enum AttemptAggregationModel
  {
    // The numbers here and the values listed in @EnumValueMapping above are kept in step; adding
    // or reordering a model means changing both.
    LAST( 1 ), HIGHEST( 2 ), LOWEST( 3 ), FIRST( 4 ), AVERAGE( 5 );

    private final int _dbValue;

    private AttemptAggregationModel( int dbValue )
    {
      _dbValue = dbValue;
    }

    public int getDbValue()
    {
      return _dbValue;
    }

    /**
     * @return the model stored as <code>dbValue</code> (the aggregation_model column), LAST for an
     *         unknown value
     */
    public static AttemptAggregationModel fromDbValue( int dbValue )
    {
      // Any number outside 1 to 5, for example 0 or 6, yields LAST, so this never returns null.
      for ( AttemptAggregationModel model : values() )
      {
        if ( model._dbValue == dbValue )
        {
          return model;
        }
      }
      return LAST;
    }
  }

  private GradingSchema _gradingSchema;
  private final Set<DelegatedGrader> _delegatedGraders = new HashSet<DelegatedGrader>();

  /**
   * Overloads for primitive points; each is boxed into the Double field.
   */
  public void setPoints( double points )
  {
    _points = Double.valueOf( points );
  }

  /**
   * A float is widened to double and keeps its binary error, so 0.1f is stored as
   * 0.10000000149011612.
   */
  public void setPoints( float points )
  {
    _points = Double.valueOf( points );
  }

  /**
   * @return true when the item takes part in a cumulative (sum, average, min/max) grade: it is
   *         scorable and, unless <code>allowZeroPoints</code>, worth more than zero points.
   */
  public boolean isGradeItem( boolean allowZeroPoints )
  {
    if ( !_scorable )
    {
      return false;
    }
    // Null points count as not above zero. With allowZeroPoints, any scorable item counts, even
    // with null or negative points; without it, a scorable 0-point item does not.
    return allowZeroPoints || ( _points != null && _points.doubleValue() > 0 );
  }

  /**
   * Loads (and keeps) the grading schema this item is displayed with.
   */
  public GradingSchema loadGradingSchema()
  {
    // Loaded at most once per instance while the load succeeds. An invalid id gives null without a
    // lookup. setGradingSchemaId alone leaves an already loaded schema in place.
    if ( _gradingSchema == null && Id.isValid( _gradingSchemaId ) )
    {
      try
      {
        _gradingSchema = GradingSchemaDAO.get().loadById( _gradingSchemaId );
      }
      catch ( KeyNotFoundException e )
      {
        // The result stays null, so the next call looks the schema up again.
        _gradingSchema = null;
      }
    }
    return _gradingSchema;
  }

  public GradingSchema getGradingSchema()
  {
    return loadGradingSchema();
  }

  public void setGradingSchema( GradingSchema gradingSchema )
  {
    _gradingSchema = gradingSchema;
    // Keeps the id in step with the object; null clears both.
    _gradingSchemaId = ( gradingSchema == null ) ? null : gradingSchema.getId();
  }

  /**
   * @return the score provider registered under this item's handle, or null for a manual column.
   */
  public ScoreProvider getScoreProvider()
  {
    // A null or empty handle returns null without a lookup.
    if ( StringUtil.isEmpty( _scoreProviderHandle ) )
    {
      return null;
    }
    return ScoreProviderDAO.get().getByHandle( _scoreProviderHandle );
  }

  /**
   * @return the course content item this column grades, or null if it has none.
   */
  public Content getCourseContent()
  {
    // An invalid id or any persistence failure gives null, so callers cannot tell a missing item
    // from a failed load.
    if ( !Id.isValid( _courseContentId ) )
    {
      return null;
    }
    try
    {
      return ContentDbLoader.Default.getInstance().loadById( _courseContentId );
    }
    catch ( PersistenceException e )
    {
      return null;
    }
  }

  public Set<DelegatedGrader> getDelegatedGraders()
  {
    // Returns the live set, so changes made by the caller change this item's graders.
    return _delegatedGraders;
  }

  /**
   * Adds a delegated grader; <code>replace</code> drops a grader already held for the same user.
   */
  public void addDelegatedGrader( DelegatedGrader grader, boolean replace )
  {
    // Matches by user id only. A held grader with a null user id is never removed. A new grader
    // with a null user id removes nothing.
    if ( replace )
    {
      for ( Iterator<DelegatedGrader> it = _delegatedGraders.iterator(); it.hasNext(); )
      {
        DelegatedGrader existing = it.next();
        if ( existing.getUserId() != null && existing.getUserId().equals( grader.getUserId() ) )
        {
          it.remove();
        }
      }
    }
    _delegatedGraders.add( grader );
  }

  /**
   * Title for display in grade center views: the title followed by the category title, which is
   * looked up once per category and kept in <code>typeTitles</code>.
   */
  public String getExtendedTitle( GradeFormat gf, BbResourceBundle bundle, HashMap<Id, String> typeTitles )
  {
    // The display title wins when it is non-empty; otherwise the plain title is used.
    String title = StringUtil.isEmpty( _displayTitle ) ? _title : _displayTitle;
    if ( !Id.isValid( _gradebookTypeId ) )
    {
      return title;
    }
    // typeTitles is filled by this call and meant to be shared across items. A missing type is
    // kept as "", so it is looked up only once and its items show the bare title.
    String typeTitle = typeTitles.get( _gradebookTypeId );
    if ( typeTitle == null )
    {
      try
      {
        typeTitle = GradebookTypeDAO.get().loadById( _gradebookTypeId ).getTitle();
      }
      catch ( KeyNotFoundException e )
      {
        typeTitle = "";
      }
      typeTitles.put( _gradebookTypeId, typeTitle );
    }
    if ( StringUtil.isEmpty( typeTitle ) )
    {
      return title;
    }
    // For example, "Quiz 1" in category "Tests" gives "Quiz 1 [Tests]".
    return title + " [" + typeTitle + "]";
  }

  /**
   * Converts what a grader typed into a score using the item's grading schema; a plain number is
   * taken as is. Returns null when the input gives no score.
   */
  public Double getScoreFromUserInput( String input, boolean allowSchemaValue )
  {
    if ( StringUtil.isEmpty( input ) )
    {
      return null;
    }
    // " 7.5 " gives 7.5. Double.valueOf also accepts forms such as "1e3" and "NaN". A number is
    // never checked against the points, so 120 stays 120 on a 100-point item.
    String value = input.trim();
    try
    {
      return Double.valueOf( value );
    }
    catch ( NumberFormatException e )
    {
      // not a number, try the schema symbols below
    }
    // Without allowSchemaValue, any non-numeric input gives null.
    GradingSchema schema = allowSchemaValue ? getGradingSchema() : null;
    if ( schema == null )
    {
      return null;
    }
    // Null points are passed to the schema as 0.
    return schema.getScore( value, _points == null ? 0 : _points.doubleValue() );
  }
}
