package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO.OperationType;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

/**
 * Attempt operations of the Grade Center: create, grade, remove, delegated grading and
 * reconciliation of the attempts of one student. Everything is read and written through AttemptDAO,
 * GradeDetailDAO and the staged grading DAOs.
 */
public class AttemptManagerImpl implements AttemptManager
{
  /**
   * When false, the modify checks in save, removeAttempt and toAttemptDetail are skipped, and the
   * flag is passed on to the other GradebookSecurityUtil checks.
   */
  private final boolean _securityCheck;

  /** The consumer instance of GradebookManagerFactory: used by submissions and outcome services, no checks. */
  public AttemptManagerImpl()
  {
    this( false );
  }

  public AttemptManagerImpl( boolean securityCheck )
  {
    _securityCheck = securityCheck;
  }

  /**
   * Gives every student with a grade on the item one more, not yet started attempt (the plainest
   * reading of "bonus attempt": an extra attempt the student may use).
   */
  public boolean addBonusAttempt( Id gradableItemId )
  {
    // Returns false when the item has no grade rows. Each grade row gets one attempt dated now.
    boolean added = false;
    for ( GradeDetail grade : GradeDetailDAO.get().getGradeDetails( gradableItemId ) )
    {
      AttemptDetail attempt = new AttemptDetail();
      attempt.setGradeId( grade.getId() );
      attempt.setAttemptDate( Calendar.getInstance() );
      attempt.setStatus( AttemptStatus.NOT_ATTEMPTED );
      AttemptDAO.get().persist( attempt );
      added = true;
    }
    return added;
  }

  /** overrideScoreChanges: the adjusted score replaces a grader's manual change (clears the override flag). */
  public void adjustAttemptGrade( Id attemptId, float score, String feedback, boolean overrideScoreChanges )
  {
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
    // A manual override survives unless overrideScoreChanges is true.
    if ( attempt.isOverride() && !overrideScoreChanges )
    {
      return;
    }
    attempt.setOverride( false );
    attempt.setScore( score );
    // Float.toString(8f) gives "8.0".
    attempt.setGrade( Float.toString( score ) );
    if ( feedback != null )
    {
      attempt.setFeedBackToUser( new FormattedText( feedback, FormattedText.Type.HTML ) );
    }
    // byGrader is false and graderUserId is null, so the change is logged with no modifier.
    AttemptDAO.get().persistAttemptGradeWithHistoryLog( attempt, "", false, false, true, null, null, true, true );
  }

  public AttemptDetail createAttempt( Id courseUserId, Id gradableItemId )
  {
    AttemptDetail attempt = prepareNewAttempt( courseUserId, gradableItemId );
    AttemptDAO.get().persist( attempt );
    return attempt;
  }

  /** A new in-progress attempt on the student's grade (created if missing); not saved. */
  public AttemptDetail prepareNewAttempt( Id courseUserId, Id gradableItemId )
  {
    AttemptDetail attempt = new AttemptDetail();
    // The grade row may be created here even if the attempt is never saved.
    attempt.setGradeId( new GradeManagerImpl( false ).getOrCreateGradeId( courseUserId, gradableItemId ) );
    attempt.setAttemptDate( Calendar.getInstance() );
    attempt.setStatus( AttemptStatus.IN_PROGRESS );
    return attempt;
  }

  /** The attempts of the item having the given status (all when null). */
  public List<AttemptInfo> getAttemptInfos( Id gradableItemId, AttemptStatus titlesAttemptStatus )
  {
    List<AttemptInfo> infos = new ArrayList<AttemptInfo>();
    Map<Id, Id> userByGrade = courseUserByGrade( gradableItemId );
    for ( Map.Entry<Id, List<AttemptDetail>> e : AttemptDAO.get().getAttemptsByGradeForItem( gradableItemId ).entrySet() )
    {
      for ( AttemptDetail a : e.getValue() )
      {
        if ( titlesAttemptStatus == null || titlesAttemptStatus == a.getStatus() )
        {
          infos.add( new AttemptInfo( a.getId(), userByGrade.get( e.getKey() ), a.getStatus() ) );
        }
      }
    }
    return infos;
  }

  private Map<Id, Id> courseUserByGrade( Id gradableItemId )
  {
    Map<Id, Id> map = new HashMap<Id, Id>();
    for ( GradeDetail g : GradeDetailDAO.get().getGradeDetails( gradableItemId ) )
    {
      map.put( g.getId(), g.getCourseUserId() );
    }
    return map;
  }

  public List<AttemptDetail> getAttempts( Id gradableItemId, Id userId )
  {
    GradeDetail grade = GradeDetailDAO.get().getGradeDetailByItemAndUserId( gradableItemId, userId );
    // No grade row gives an empty list, not null.
    return grade == null ? new ArrayList<AttemptDetail>() : AttemptDAO.get().getAttemptsOrderedByDate( grade.getId() );
  }

  public Integer getAttemptCountWithGroupAttemptId( Id groupAttemptId )
  {
    // Counts by loading every matching attempt.
    return AttemptDAO.get().loadAttemptsByGroupAttempt( groupAttemptId ).size();
  }

  public AttemptDetail getAttempt( Id attemptId )
  {
    return GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
  }

  public List<Id> getAttemptIds( Id gradableItemId, AttemptSelectionOption option, Calendar fromDate, Calendar toDate )
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    List<Id> ids = new ArrayList<Id>();
    for ( List<AttemptDetail> attempts : AttemptDAO.get().getAttemptsByGradeForItem( gradableItemId ).values() )
    {
      ids.addAll( select( attempts, option, fromDate, toDate ) );
    }
    return ids;
  }

  public List<Id> getStudentAttemptIds( Id itemId, AttemptSelectionOption option, Id userId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewUsersGrades( _securityCheck );
    return select( getAttempts( itemId, userId ), option, null, null );
  }

  /** Picks from one grade's attempts (oldest first); BYDATE keeps those within the dates given. */
  private static List<Id> select( List<AttemptDetail> attempts, AttemptSelectionOption option, Calendar from, Calendar to )
  {
    List<Id> ids = new ArrayList<Id>();
    AttemptDetail pick = null;
    for ( AttemptDetail a : attempts )
    {
      // NOT_ATTEMPTED attempts are skipped for every option. If all are skipped, the result is
      // empty.
      if ( a.getStatus() == AttemptStatus.NOT_ATTEMPTED )
      {
        continue;
      }
      switch ( option )
      {
        case FIRSTATTEMPT:
          // Only the first eligible attempt is kept. Because the input is oldest first, this is
          // the earliest.
          pick = ( pick == null ) ? a : pick;
          break;
        case LASTATTEMPT:
          pick = a;
          break;
        case HIGHESTATTEMPT:
          // Strict comparison, so a tie keeps the earlier attempt. Example: scores 5, 9, 9 pick
          // the first 9. LOWESTATTEMPT works the same way.
          pick = ( pick == null || a.getScore() > pick.getScore() ) ? a : pick;
          break;
        case LOWESTATTEMPT:
          pick = ( pick == null || a.getScore() < pick.getScore() ) ? a : pick;
          break;
        case BYDATE:
          Calendar d = a.getAttemptDate();
          // Both bounds are inclusive and a null bound is open. An attempt with no date is always
          // included.
          if ( d == null || ( ( from == null || !d.before( from ) ) && ( to == null || !d.after( to ) ) ) )
          {
            ids.add( a.getId() );
          }
          break;
        default:
          // Any other option returns every eligible attempt.
          ids.add( a.getId() );
      }
    }
    // The four pick options add at most one id, and only after the loop.
    if ( pick != null )
    {
      ids.add( pick.getId() );
    }
    return ids;
  }

  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId( AttemptStatus status, Id itemId, Id userId, Id groupId )
  {
    List<AttemptDTO> dtos = new ArrayList<AttemptDTO>();
    for ( AttemptDetail a : getAttempts( itemId, userId ) )
    {
      if ( status == null || status == a.getStatus() )
      {
        AttemptDTO dto = new AttemptDTO( userId, a.getId() );
        if ( groupId != null )
        {
          dto.setGroupId( groupId );
        }
        if ( a.getGroupAttemptId() != null )
        {
          dto.setGroupAttemptId( a.getGroupAttemptId() );
        }
        dtos.add( dto );
      }
    }
    return dtos;
  }

  public Id getGradeAttemptId( GradableItem gradableItem, GradeDetail gradeDetail )
  {
    return gradeDetail.getGradeAttemptId( gradableItem.getAggregationModel() );
  }

  public void removeAttempt( Id attemptId ) throws BbSecurityException
  {
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
    GradeDetail grade = GradebookManagerImpl.load( GradeDetailDAO.get(), attempt.getGradeId() );
    if ( _securityCheck )
    {
      // The loads run before the check, so an unknown attempt fails before any permission check.
      GradebookSecurityUtil.checkCanModifyGrade( grade.getGradableItemId(), grade.getCourseUserId() );
    }
    // The attempt is deleted before the grade is refreshed, so the refreshed grade no longer
    // includes it. The notification comes last.
    AttemptDAO.get().deleteById( attemptId );
    GradeDetailDAO.get().updateGrade( grade.getId() );
    new GradebookManagerImpl( false ).handleClearAttemptNotification( grade.getGradableItemId(), grade.getCourseUserId(),
                                                                      attemptId );
  }

  /**
   * Removes the attempts of course users who are not students of the item's course (instructor
   * previews and the like). Attempts are removed outright: the attempt table keeps no deleted flag.
   */
  public void removeNonStudentAttempts( Id gradableItemId ) throws IllegalArgumentException
  {
    if ( gradableItemId == null || !Id.isValid( gradableItemId ) )
    {
      throw new IllegalArgumentException( "gradableItemId" );
    }
    GradableItem item = GradebookManagerImpl.load( GradableItemDAO.get(), gradableItemId );
    Set<Id> students = new HashSet<Id>();
    for ( CourseUserInformation s : CourseUserInformationDAO.get().getStudentList( item.getCourseId() ) )
    {
      students.add( s.getId() );
    }
    for ( GradeDetail grade : GradeDetailDAO.get().getGradeDetails( gradableItemId ) )
    {
      // Students are matched by course user id.
      if ( !students.contains( grade.getCourseUserId() ) )
      {
        for ( AttemptDetail a : AttemptDAO.get().getAttemptsOrderedByDate( grade.getId() ) )
        {
          // Each attempt is deleted one by one. The grade row itself is kept and only refreshed.
          AttemptDAO.get().deleteById( a.getId() );
        }
        GradeDetailDAO.get().updateGrade( grade.getId() );
      }
    }
  }

  /** newGradeId: external id of the grade the attempt moves to (null keeps its grade). */
  public void setAttemptToNeedsGrading( Id attemptId, String newGradeId, boolean newValue )
  {
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
    if ( newGradeId != null )
    {
      try
      {
        // newGradeId is an external id string. A conversion failure is rethrown unchecked.
        attempt.setGradeId( Id.generateId( GradeDetail.DATA_TYPE, newGradeId ) );
      }
      catch ( PersistenceException e )
      {
        throw new PersistenceRuntimeException( e );
      }
    }
    // false sets COMPLETED, not the attempt's earlier status.
    attempt.setStatus( newValue ? AttemptStatus.NEEDS_GRADING : AttemptStatus.COMPLETED );
    AttemptDAO.get().persist( attempt );
    GradeDetailDAO.get().updateGrade( attempt.getGradeId() );
  }

  public void setAttemptGrade( Id attemptId, double score, String feedback, boolean isOverride )
  {
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
    attempt.setScore( score );
    attempt.setGrade( Double.toString( score ) );
    if ( feedback != null )
    {
      attempt.setFeedBackToUser( new FormattedText( feedback, FormattedText.Type.HTML ) );
    }
    attempt.setOverride( isOverride );
    attempt.setStatus( AttemptStatus.COMPLETED );
    AttemptDAO.get().persistAttemptGradeWithHistoryLog( attempt, "", false, true, true, null, null, true, true );
  }

  /** An attempt ignored in statistics is kept as exempt; the grade is then refreshed. */
  public void setAttemptIgnored( Id attemptId, Id gradeId, boolean ignoreInStats )
  {
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
    attempt.setExempt( ignoreInStats );
    AttemptDAO.get().persist( attempt );
    // A given gradeId decides which grade is refreshed, instead of the attempt's own.
    GradeDetailDAO.get().updateGrade( gradeId != null ? gradeId : attempt.getGradeId() );
  }

  /** Callers pass the course user id before the item id (see GradeManagerImpl, the LTI outcome handler). */
  public long updateAttemptGrade( AttemptDetail attempt, Id courseUserId, Id gradableItemId,
                                  CoreGradedRubricRequest rubricRequest ) throws BbSecurityException
  {
    return save( attempt, courseUserId, gradableItemId, rubricRequest, true );
  }

  /** As called by GradeManagerImpl: (course user, item, attempt or null for a new one, score, grade text). */
  public long updateAttemptGrade( Id courseUserId, Id gradableItemId, Id attemptId, double newScore, String grade )
      throws BbSecurityException
  {
    // A null or invalid attemptId starts a new attempt on the student's grade row.
    AttemptDetail attempt = ( attemptId != null && Id.isValid( attemptId ) ) ? GradebookManagerImpl.load( AttemptDAO.get(), attemptId )
        : prepareNewAttempt( courseUserId, gradableItemId );
    attempt.setScore( newScore );
    attempt.setGrade( grade );
    attempt.setStatus( AttemptStatus.COMPLETED );
    return save( attempt, courseUserId, gradableItemId, null, true );
  }

  public long updateAttemptGrade( AttemptDetail attempt, Id courseUserId, Id gradableItemId,
                                  CoreGradedRubricRequest rubricRequest, boolean notify, boolean isPreviousRubricScores,
                                  boolean isNewGroupAttempt ) throws BbSecurityException
  {
    return save( attempt, courseUserId, gradableItemId, rubricRequest, notify );
  }

  public long updateAttemptGrade( Id attemptId, Id gradableItemId, Id gradeId, double newScore, String feedbackToUser,
                                  FormattedText formattedFeedback, boolean notify ) throws BbSecurityException
  {
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), attemptId );
    GradeDetail grade = GradebookManagerImpl.load( GradeDetailDAO.get(), gradeId != null ? gradeId : attempt.getGradeId() );
    attempt.setScore( newScore );
    attempt.setGrade( Double.toString( newScore ) );
    attempt.setFeedBackToUser( feedback( feedbackToUser, formattedFeedback ) );
    attempt.setStatus( AttemptStatus.COMPLETED );
    return save( attempt, grade.getCourseUserId(), gradableItemId, null, notify );
  }

  public long updateAttemptGrade( Id attemptId, Id gradableItemId, Id courseUserId, double score, String grade,
                                  FormattedText feedbackToUser, FormattedText notes ) throws BbSecurityException
  {
    // The Double.toString text set there is replaced by grade when grade is given.
    AttemptDetail attempt = toAttemptDetail( courseUserId, gradableItemId, attemptId, score, null, feedbackToUser, notes );
    if ( grade != null )
    {
      attempt.setGrade( grade );
    }
    return save( attempt, courseUserId, gradableItemId, null, true );
  }

  public long updateAttemptGrade( AttemptDetail attempt, Id gradableItemId, Id courseUserId ) throws BbSecurityException
  {
    return save( attempt, courseUserId, gradableItemId, null, true );
  }

  public long updateAttemptGrade( AttemptDetail attempt, Id gradableItemId, Id courseUserId, HttpServletRequest request,
                                  boolean notify, boolean isPreviousRubricScores, boolean isNewGroupAttempt )
      throws BbSecurityException
  {
    // The rubric is read only when there is a request and the attempt already has an id. The field
    // prefix is the attempt's external id.
    CoreGradedRubricRequest rubric = ( request == null || attempt.getId() == null ) ? null
        : RubricExtractionHelper.Factory.getInstance()
            .createGradedRubricRequestWithPrefix( request, attempt.getId().toExternalString() );
    return save( attempt, courseUserId, gradableItemId, rubric, notify );
  }

  /**
   * Saves the attempt's grade (creating the student's grade row when missing), logs it in the grade
   * history, refreshes the grade and the calculated grades, and optionally sends the notification.
   *
   * @return the key of the saved attempt
   */
  private long save( AttemptDetail attempt, Id courseUserId, Id gradableItemId, CoreGradedRubricRequest rubric,
                     boolean notify ) throws BbSecurityException
  {
    if ( _securityCheck )
    {
      GradebookSecurityUtil.checkCanModifyGrade( gradableItemId, courseUserId );
    }
    // A missing or invalid grade id is replaced by the student's grade row, created if needed.
    if ( attempt.getGradeId() == null || !Id.isValid( attempt.getGradeId() ) )
    {
      attempt.setGradeId( new GradeManagerImpl( false ).getOrCreateGradeId( courseUserId, gradableItemId ) );
    }
    // A status already set, such as NEEDS_GRADING, is kept. Only null becomes COMPLETED.
    if ( attempt.getStatus() == null )
    {
      attempt.setStatus( AttemptStatus.COMPLETED );
    }
    // Always logged as a grader's grade change, so the modifier is the context user.
    AttemptDAO.get().persistAttemptGradeWithHistoryLog( attempt, "", false, true, true, null, rubric, true, true );
    if ( notify )
    {
      new GradebookManagerImpl( false ).handleGradeAttemptNotification( gradableItemId, attempt, courseUserId, false );
    }
    // The attempt id is assumed to be a PkId once saved.
    return ( (PkId) attempt.getId() ).getKey();
  }

  private static FormattedText feedback( String text, FormattedText formatted )
  {
    // Formatted text wins over plain text. Plain text is wrapped as HTML. Both null gives null,
    // which clears the feedback where it is set.
    return formatted != null ? formatted : ( text == null ? null : new FormattedText( text, FormattedText.Type.HTML ) );
  }

  /** Logs each operation for the attempt; returns the key of the last history entry, 0 when none. */
  public long logAttemptChange( AttemptDetail attempt, GradeDetail grade, OperationType... operations )
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id modifierId = ctx == null ? null : ctx.getUserId();
    String ip = ctx == null ? null : ctx.getIPAddress();
    // Returns 0 when no operations are given or no log call returns an id. Otherwise it returns
    // the key of the last id returned.
    long last = 0L;
    for ( OperationType op : operations )
    {
      Id id = GradeHistoryDAO.get().logAttemptChange( attempt, grade, ip, modifierId, null, "", op );
      if ( id != null )
      {
        last = ( (PkId) id ).getKey();
      }
    }
    return last;
  }

  /** Adds a needs-grading staged row for every delegated grader configured for each attempt's student. */
  public void createDelegatedAttempts( GradableItem gradableItem )
  {
    if ( !gradableItem.isDelegatedGrading() )
    {
      return;
    }
    Map<Id, Id> userByGrade = courseUserByGrade( gradableItem.getId() );
    for ( Map.Entry<Id, List<AttemptDetail>> e : AttemptDAO.get().getAttemptsByGradeForItem( gradableItem.getId() ).entrySet() )
    {
      for ( AttemptDetail a : e.getValue() )
      {
        // Only attempts that still need grading and are not reconciled get staged rows.
        if ( a.getStatus() != AttemptStatus.NEEDS_GRADING || a.getReconciliationMode() != null )
        {
          continue;
        }
        for ( DelegatedGrader grader : gradableItem.getDelegatedGraders() )
        {
          if ( DelegatedGraderDAO.get().isGraderConfiguredForUser( grader.getUserId(), userByGrade.get( e.getKey() ),
                                                                  gradableItem.getId(), null )
               && AttemptStagedGradingDAO.get().loadByAttemptAndGrader( a.getId(), grader.getUserId() ) == null )
          {
            AttemptStagedGrading row = new AttemptStagedGrading();
            row.setAttemptId( a.getId() );
            row.setGraderUserId( grader.getUserId() );
            row.setStatus( AttemptStatus.NEEDS_GRADING );
            AttemptStagedGradingDAO.get().persist( row );
          }
        }
      }
    }
  }

  public void persistAttemptInProgress( AttemptDetail attempt )
  {
    if ( attempt.getStatus() == null )
    {
      // Only a null status becomes IN_PROGRESS.
      attempt.setStatus( AttemptStatus.IN_PROGRESS );
    }
    AttemptDAO.get().persist( attempt );
  }

  /**
   * graders: the graders the item keeps. The others lose their grader row and their pending staged
   * rows; the kept ones lose the pending rows of students no longer assigned to them.
   */
  public void deleteExtraneousDelegatedAttemptsAndUsers( GradableItem gradableItem, Set<DelegatedGrader> graders )
  {
    Id itemId = gradableItem.getId();
    Set<Id> kept = new HashSet<Id>();
    for ( DelegatedGrader g : graders )
    {
      kept.add( g.getUserId() );
    }
    DelegatedGraderDAO dao = DelegatedGraderDAO.get();
    for ( DelegatedGrader old : gradableItem.getDelegatedGraders() )
    {
      // Graders are matched by user id. Only needs-grading staged rows are deleted, so completed
      // staged grades stay.
      if ( !kept.contains( old.getUserId() ) )
      {
        AttemptStagedGradingDAO.get().deleteNeedsGradingByGradableItemAndGrader( itemId, old.getUserId() );
        // A grader without a valid id has no row to delete. Its staged rows are still removed
        // above.
        if ( old.getId() != null && Id.isValid( old.getId() ) )
        {
          dao.deleteById( old.getId() );
        }
      }
    }
    // Every kept grader is checked against every student with a grade on the item.
    for ( Id courseUserId : courseUserByGrade( itemId ).values() )
    {
      for ( Id graderUserId : kept )
      {
        if ( !dao.isGraderConfiguredForUser( graderUserId, courseUserId, itemId, null ) )
        {
          AttemptStagedGradingDAO.get().deleteNeedsGradingByGradableItemAndGraderAndStudent( itemId, graderUserId,
                                                                                             courseUserId );
        }
      }
    }
  }

  /** The item's attempts whose delegated grading is complete and which are not reconciled yet. */
  public ReconcileGradesView loadReconcileGradesView( Id gradableItemId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkReconcileGradesAccess( _securityCheck );
    ReconcileGradesView view = new ReconcileGradesView( GradebookManagerImpl.load( GradableItemDAO.get(), gradableItemId ) );
    for ( List<AttemptDetail> attempts : AttemptDAO.get().getAttemptsByGradeForItem( gradableItemId ).values() )
    {
      for ( AttemptDetail a : attempts )
      {
        // The emptiness check keeps attempts without any staged row out, whatever
        // isAllCompletedForAttempt returns for them.
        if ( a.getReconciliationMode() == null && !AttemptStagedGradingDAO.get().loadByAttemptId( a.getId() ).isEmpty()
             && AttemptStagedGradingDAO.get().isAllCompletedForAttempt( a.getId() ) )
        {
          view.getAttempts().add( a );
        }
      }
    }
    return view;
  }

  /**
   * Sets the attempt's grade from its graders' staged grades: the average, highest or lowest; for
   * CUSTOM the reconciler's own (anonymous) row, else the attempt's current score.
   */
  public void reconcileGrade( Id stagedAttemptId, GradableItem gradableItem, String feedbackToUser, ReconciliationMode mode,
                              CoreGradedRubricRequest rubricRequest, FormattedText notes, Boolean showScoreAndFeedback )
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkReconcileGradesAccess( _securityCheck );
    AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), stagedAttemptId );
    double score = attempt.getScore();
    if ( mode == ReconciliationMode.CUSTOM )
    {
      // CUSTOM uses the anonymous row's score. If that row is missing or unscored, the attempt
      // keeps its current score.
      AttemptStagedGrading own = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId( stagedAttemptId );
      if ( own != null && own.getScore() != null )
      {
        score = own.getScore();
      }
    }
    else
    {
      // Each row with a null score is skipped. If no row has a score, the attempt keeps its
      // current score. Any mode other than HIGHEST or LOWEST averages. Example: rows 6, 8 and null
      // give n = 2, so the average is 7.0 (grade text "7.0"), HIGHEST gives 8.0 and LOWEST gives
      // 6.0.
      double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
      int n = 0;
      for ( AttemptStagedGrading row : AttemptStagedGradingDAO.get().loadAllButAnonymousRowByAttemptId( stagedAttemptId ) )
      {
        if ( row.getScore() != null )
        {
          sum += row.getScore();
          min = Math.min( min, row.getScore() );
          max = Math.max( max, row.getScore() );
          n++;
        }
      }
      if ( n > 0 )
      {
        score = ( mode == ReconciliationMode.HIGHEST ) ? max : ( mode == ReconciliationMode.LOWEST ) ? min : sum / n;
      }
    }
    attempt.setScore( score );
    attempt.setGrade( Double.toString( score ) );
    attempt.setReconciliationMode( mode );
    attempt.setStatus( AttemptStatus.COMPLETED );
    // A null feedbackToUser sets the attempt's feedback to null.
    attempt.setFeedBackToUser( feedback( feedbackToUser, null ) );
    attempt.setInstructorNotes( notes );
    if ( showScoreAndFeedback != null )
    {
      attempt.setShowStagedFeedbackMode( showScoreAndFeedback ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE );
    }
    // The attempt is saved and logged before the needs-reconciliation notification is removed and
    // the item is deanonymized.
    AttemptDAO.get().persistAttemptGradeWithHistoryLog( attempt, "", false, true, true, null, rubricRequest, true, true );
    GradebookManagerImpl core = new GradebookManagerImpl( false );
    core.deleteNeedsReconciliationNotification( gradableItem );
    core.deanonymizeItemIfReleasable( gradableItem, true );
  }

  public void updateShowStagedFeedbackToStudent( Id stagedAttemptId, Boolean showStagedFeedbackModeIsActive )
      throws BbSecurityException
  {
    // A null value changes nothing and performs no check.
    if ( showStagedFeedbackModeIsActive != null )
    {
      AttemptDetail attempt = GradebookManagerImpl.load( AttemptDAO.get(), stagedAttemptId );
      GradeDetail grade = GradebookManagerImpl.load( GradeDetailDAO.get(), attempt.getGradeId() );
      // The course is checked against the context even when _securityCheck is false.
      GradebookSecurityUtil.confirmThatCourseMatchesContext( GradebookManagerImpl.load( GradableItemDAO.get(), grade.getGradableItemId() ) );
      attempt.setShowStagedFeedbackMode( showStagedFeedbackModeIsActive ? ShowStagedFeedbackMode.SHOW_ALL
                                                                         : ShowStagedFeedbackMode.NONE );
      AttemptDAO.get().persist( attempt );
    }
  }

  /** Score of a grade text under the item's grading schema; "-" or blank is 0, a plain number is itself. */
  public double translateTextToScore( GradableItem gradableItem, String gradeTxt )
  {
    // Only an exact "-" is matched here. A padded " -" goes on to the schema and then the number
    // parse.
    if ( gradeTxt == null || gradeTxt.trim().length() == 0 || "-".equals( gradeTxt ) )
    {
      return 0;
    }
    GradingSchema schema = gradableItem.getGradingSchema();
    if ( schema == null && gradableItem.getGradingSchemaId() != null )
    {
      schema = GradebookManagerImpl.load( GradingSchemaDAO.get(), gradableItem.getGradingSchemaId() );
    }
    // A null point value is passed to the schema as 0.
    double points = gradableItem.getPoints() == null ? 0 : gradableItem.getPoints();
    // The schema is tried first, then a plain number. With no schema, "85" gives 85.0. Text that
    // is neither gives 0, the same as a blank grade.
    Double score = ( schema == null ) ? null : schema.getScore( gradeTxt.trim(), points );
    if ( score != null )
    {
      return score;
    }
    try
    {
      return Double.parseDouble( gradeTxt.trim() );
    }
    catch ( NumberFormatException e )
    {
      return 0;
    }
  }

  public Id getCourseUserIdFromAttemptId( Id attemptId )
  {
    GradeDetail grade = GradeDetailDAO.get().getSuperLightGradeDetailByAttempt( attemptId );
    return grade == null ? null : grade.getCourseUserId();
  }

  public boolean deleteStagedAttempt( Id stagedAttemptId )
  {
    try
    {
      // Checks existence first, so a missing row returns false instead of attempting a delete.
      AttemptStagedGradingDAO.get().loadById( stagedAttemptId );
    }
    catch ( KeyNotFoundException e )
    {
      return false;
    }
    AttemptStagedGradingDAO.get().deleteById( stagedAttemptId );
    return true;
  }

  public AttemptStagedGrading loadAnonymousRowByAttemptId( Id atmptId )
  {
    return AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId( atmptId );
  }

  /** The attempt (loaded, or new when attemptId is not valid) carrying the given grade; not saved. */
  public AttemptDetail toAttemptDetail( Id courseUserId, Id gradableItemId, Id attemptId, double newScore,
                                        String feedbackToUser, FormattedText formattedFeedback, FormattedText formattedNotes )
      throws BbSecurityException
  {
    // The check runs before prepareNewAttempt can create a grade row.
    if ( _securityCheck )
    {
      GradebookSecurityUtil.checkCanModifyGrade( gradableItemId, courseUserId );
    }
    AttemptDetail attempt = ( attemptId != null && Id.isValid( attemptId ) ) ? GradebookManagerImpl.load( AttemptDAO.get(), attemptId )
        : prepareNewAttempt( courseUserId, gradableItemId );
    attempt.setScore( newScore );
    attempt.setGrade( Double.toString( newScore ) );
    attempt.setFeedBackToUser( feedback( feedbackToUser, formattedFeedback ) );
    // Null notes keep the existing notes, but null feedback clears the feedback.
    if ( formattedNotes != null )
    {
      attempt.setInstructorNotes( formattedNotes );
    }
    attempt.setStatus( AttemptStatus.COMPLETED );
    return attempt;
  }
}
