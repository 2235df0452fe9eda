package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading;
import blackboard.platform.gradebook2.cumulative.CyclicDependencyException;
import blackboard.platform.gradebook2.cumulative.Result;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The grade center data of a course (or of some of its students): items, categories, periods,
 * formulas, grades and attempt statuses. Runs the cumulative (calculated) grading over them.
 */
public class BookData implements BookDataForCumulativeGrading
{
  /**
   * _items keeps the given order. _itemsById is its index and is rebuilt together with it.
   */
  private final List<GradableItem> _items = new ArrayList<GradableItem>();
  private final Map<Id, GradableItem> _itemsById = new HashMap<Id, GradableItem>();
  private final Map<Id, CumulativeGradingFormula> _formulasByItemId = new HashMap<Id, CumulativeGradingFormula>();
  private final Map<Id, GradebookType> _typesById = new HashMap<Id, GradebookType>();
  private final Map<Id, GradingPeriod> _periodsById = new HashMap<Id, GradingPeriod>();
  private GradebookSettings _settings;
  private List<CourseUserInformation> _courseUsers = new ArrayList<CourseUserInformation>();
  private List<GradeWithAttemptScore> _grades = new ArrayList<GradeWithAttemptScore>();
  /**
   * Index of _grades by course member id, then by item id. It is rebuilt every time the grades are
   * set.
   */
  private final Map<Id, Map<Id, GradeWithAttemptScore>> _gradesByStudent = new HashMap<Id, Map<Id, GradeWithAttemptScore>>();
  private Map<Id, AttemptStatus> _attemptStatus = new HashMap<Id, AttemptStatus>();
  private Map<Id, Boolean> _needsReconcile = new HashMap<Id, Boolean>();
  private List<Id> _attemptNeedsReconcile = new ArrayList<Id>();
  /**
   * Linked, so getComputedGrades returns results in the order students and items were worked out.
   */
  private final Map<Id, Map<Id, Result>> _results = new LinkedHashMap<Id, Map<Id, Result>>();

  public void setGradableItems( List<GradableItem> items )
  {
    // Both collections are cleared first, so the book holds only the latest items. With a
    // duplicate id the list keeps both entries, but the index points to the last one.
    _items.clear();
    _itemsById.clear();
    for ( GradableItem item : items )
    {
      _items.add( item );
      _itemsById.put( item.getId(), item );
    }
  }

  public List<GradableItem> getGradableItems()
  {
    return _items;
  }

  public GradableItem getItem( Id itemId )
  {
    return _itemsById.get( itemId );
  }

  public void setFormulas( List<CumulativeGradingFormula> formulas )
  {
    _formulasByItemId.clear();
    for ( CumulativeGradingFormula formula : formulas )
    {
      // One formula per item: a later formula for the same item id replaces the earlier one.
      _formulasByItemId.put( formula.getItemId(), formula );
    }
  }

  public CumulativeGradingFormula getFormula( Id itemId )
  {
    return _formulasByItemId.get( itemId );
  }

  public void setGradebookTypes( List<GradebookType> types )
  {
    _typesById.clear();
    for ( GradebookType type : types )
    {
      _typesById.put( type.getId(), type );
    }
  }

  public GradebookType getGradebookType( Id typeId )
  {
    return _typesById.get( typeId );
  }

  public void setGradingPeriods( List<GradingPeriod> periods )
  {
    _periodsById.clear();
    for ( GradingPeriod period : periods )
    {
      _periodsById.put( period.getId(), period );
    }
  }

  public GradingPeriod getGradingPeriod( Id periodId )
  {
    return _periodsById.get( periodId );
  }

  public GradebookSettings getGradebookSettings()
  {
    return _settings;
  }

  public void setGradebookSettings( GradebookSettings settings )
  {
    _settings = settings;
  }

  /**
   * Limits the book to the course members given.
   */
  public void setCourseUserInformation( List<CourseUserInformation> courseUsers )
  {
    // The given list is kept, not copied. A null or empty list makes runCumulativeGrading use
    // every student who has grades.
    _courseUsers = ( courseUsers == null ) ? new ArrayList<CourseUserInformation>() : courseUsers;
  }

  /**
   * Limits the book to one course member.
   */
  public void setCourseUserInformation( Id courseMemberId )
  {
    // Collections.singletonList cannot be added to, so this list cannot grow through
    // getCourseUserInformation().
    setCourseUserInformation( Collections.singletonList( new CourseUserInformation( courseMemberId ) ) );
  }

  public List<CourseUserInformation> getCourseUserInformation()
  {
    return _courseUsers;
  }

  public void setGradeWithAttemptScore( List<GradeWithAttemptScore> grades )
  {
    // null becomes an empty list. When a student has two grades on one item, the index keeps the
    // later one.
    _grades = ( grades == null ) ? new ArrayList<GradeWithAttemptScore>() : grades;
    _gradesByStudent.clear();
    for ( GradeWithAttemptScore grade : _grades )
    {
      Map<Id, GradeWithAttemptScore> byItem = _gradesByStudent.get( grade.getCourseUserId() );
      if ( byItem == null )
      {
        byItem = new HashMap<Id, GradeWithAttemptScore>();
        _gradesByStudent.put( grade.getCourseUserId(), byItem );
      }
      byItem.put( grade.getGradableItemId(), grade );
    }
  }

  public List<GradeWithAttemptScore> getGradeWithAttemptScore()
  {
    return _grades;
  }

  public GradeWithAttemptScore get( Id studentId, Id itemId )
  {
    Map<Id, GradeWithAttemptScore> byItem = _gradesByStudent.get( studentId );
    return ( byItem == null ) ? null : byItem.get( itemId );
  }

  public Map<Id, GradeWithAttemptScore> getByStudent( Id studentId )
  {
    Map<Id, GradeWithAttemptScore> byItem = _gradesByStudent.get( studentId );
    // An unknown student gets a new empty map that is not stored, so adding to it leaves the book
    // unchanged.
    return ( byItem == null ) ? new HashMap<Id, GradeWithAttemptScore>() : byItem;
  }

  /**
   * @return the attempt status of each grade, by grade id
   */
  public Map<Id, AttemptStatus> getAttemptStatus()
  {
    return _attemptStatus;
  }

  public void setAttemptStatus( Map<Id, AttemptStatus> attemptStatus )
  {
    _attemptStatus = ( attemptStatus == null ) ? new HashMap<Id, AttemptStatus>() : attemptStatus;
  }

  /**
   * @return for each grade id, whether the grade has attempts needing reconciliation
   */
  public Map<Id, Boolean> getNeedsReconcile()
  {
    return _needsReconcile;
  }

  public void setNeedsReconcile( Map<Id, Boolean> needsReconcile )
  {
    _needsReconcile = ( needsReconcile == null ) ? new HashMap<Id, Boolean>() : needsReconcile;
  }

  /**
   * @return the ids of the attempts needing reconciliation
   */
  public List<Id> getAttemptNeedsReconcile()
  {
    return _attemptNeedsReconcile;
  }

  public void setAttemptNeedsReconcile( List<Id> attemptIds )
  {
    _attemptNeedsReconcile = ( attemptIds == null ) ? new ArrayList<Id>() : attemptIds;
  }

  /**
   * @return the ids of the scorable items of the category
   */
  public List<Id> getCategoryGradeItems( Id categoryId )
  {
    List<Id> ids = new ArrayList<Id>();
    for ( GradableItem item : _items )
    {
      // A null category id matches no item, not even items without a type.
      if ( categoryId != null && categoryId.equals( item.getGradebookTypeId() ) )
      {
        ids.add( item.getId() );
      }
    }
    return ids;
  }

  public void addResult( Id studentId, Id itemId, Result result )
  {
    Map<Id, Result> byItem = _results.get( studentId );
    if ( byItem == null )
    {
      byItem = new LinkedHashMap<Id, Result>();
      _results.put( studentId, byItem );
    }
    byItem.put( itemId, result );
  }

  /**
   * Works out the calculated items with a formula for each student of the book; the results are
   * then given by {@link #getComputedGrades()}.
   */
  public void runCumulativeGrading()
  {
    // Results of an earlier run are dropped, so each run starts from nothing.
    _results.clear();
    Set<Id> studentIds = new HashSet<Id>();
    for ( CourseUserInformation courseUser : _courseUsers )
    {
      studentIds.add( courseUser.getId() );
    }
    // With no course members set, every student holding at least one grade is worked out.
    if ( studentIds.isEmpty() )
    {
      studentIds.addAll( _gradesByStudent.keySet() );
    }
    for ( Id studentId : studentIds )
    {
      for ( CumulativeGradingFormula formula : _formulasByItemId.values() )
      {
        Id itemId = formula.getItemId();
        // A formula whose item is not in the book is skipped.
        if ( _itemsById.get( itemId ) == null )
        {
          continue;
        }
        // A new path for each student and formula, starting with the item being worked out.
        Set<Id> path = new HashSet<Id>();
        path.add( itemId );
        try
        {
          addResult( studentId, itemId, formula.getFormula().evaluate( studentId, this, path ) );
        }
        catch ( CyclicDependencyException e )
        {
          // On a cycle the error is logged and the item gets no result for this student. The other
          // items and students still run.
          LogServiceFactory.getInstance().logError( "Cyclic formula for gradable item " + itemId, e );
        }
      }
    }
  }

  /**
   * @return the grades worked out by the last {@link #runCumulativeGrading()}
   */
  public Collection<GradeWithAttemptScore> getComputedGrades()
  {
    List<GradeWithAttemptScore> computed = new ArrayList<GradeWithAttemptScore>();
    for ( Map.Entry<Id, Map<Id, Result>> byStudent : _results.entrySet() )
    {
      for ( Map.Entry<Id, Result> byItem : byStudent.getValue().entrySet() )
      {
        Result result = byItem.getValue();
        // Null results are left out instead of becoming empty grades.
        if ( result == null )
        {
          continue;
        }
        GradeWithAttemptScore grade = new GradeWithAttemptScore();
        grade.setCourseUserId( byStudent.getKey() );
        grade.setGradableItemId( byItem.getKey() );
        grade.setExempt( result.isExempt() );
        // A null score stays null rather than becoming 0, while points possible are always set.
        grade.setAttemptScore( result.isNullScore() ? null : Double.valueOf( result.getScore() ) );
        grade.setPointsPossible( Double.valueOf( result.getPointsPossible() ) );
        computed.add( grade );
      }
    }
    return computed;
  }
}
