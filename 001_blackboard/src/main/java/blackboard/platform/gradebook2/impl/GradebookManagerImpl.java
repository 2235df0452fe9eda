package blackboard.platform.gradebook2.impl;

import blackboard.base.Metadata;
import blackboard.data.Identifiable;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.CustomViewManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManagerCore;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core Grade Center manager: book data, gradebook types and settings, student info layout, custom
 * views and the grade notifications. GradebookManagerFacade hands the core calls to it.
 */
public class GradebookManagerImpl implements GradebookManagerCore, CustomViewManager
{
  private final boolean _securityCheck;
  private final GCStudentInfoManagerImpl _studentInfoMgr;
  private final SimpleDAO<GradebookCustomView> _customViewDAO =
      new SimpleDAO<GradebookCustomView>( GradebookCustomView.class );

  public GradebookManagerImpl( boolean securityCheck )
  {
    _securityCheck = securityCheck;
    _studentInfoMgr = new GCStudentInfoManagerImpl( securityCheck );
  }

  // ---- student information (delegated to GCStudentInfoManagerImpl) ----

  public CourseUserInformation getCourseUserInfo( Id cuId ) throws KeyNotFoundException, BbSecurityException
  {
    return _studentInfoMgr.getCourseUserInfo( cuId );
  }

  public void showAllStudentsExcluding( Id courseId, Collection<Id> excludedUserIds ) throws BbSecurityException
  {
    _studentInfoMgr.showAllStudentsExcluding( courseId, excludedUserIds );
  }

  public int updateUserVisibility( long studentUserId, boolean studentHiddenInd ) throws BbSecurityException
  {
    return _studentInfoMgr.updateUserVisibility( studentUserId, studentHiddenInd );
  }

  public Map<String, Object> setColumnStudentVisibility( long column_pk1, boolean isHidden ) throws BbSecurityException
  {
    return _studentInfoMgr.setColumnStudentVisibility( column_pk1, isHidden );
  }

  public List<GradebookStudentInfoLayout> getStudentInfoLayouts( Id courseId, boolean onlyHidden, boolean fromGradebookMain )
      throws BbSecurityException
  {
    return _studentInfoMgr.getStudentInfoLayouts( courseId, onlyHidden, fromGradebookMain );
  }

  public void createStudentInfoLayout( GradebookStudentInfoLayout layout ) throws BbSecurityException
  {
    _studentInfoMgr.createStudentInfoLayout( layout );
  }

  public void updateStudentInfoLayoutPosition( Id fieldId, int position, boolean selected ) throws BbSecurityException
  {
    _studentInfoMgr.updateStudentInfoLayoutPosition( fieldId, position, selected );
  }

  // ---- book data ----

  public List<GradableItemForDisplay> getGradableItemsForDisplay( Id courseId )
  {
    List<GradableItemForDisplay> result = new ArrayList<GradableItemForDisplay>();
    for ( GradableItem item : GradableItemDAO.get().loadCourseGradebook( courseId, 0L ) )
    {
      GradableItemForDisplay d = new GradableItemForDisplay();
      d.setId( item.getId().toExternalString() );
      d.setTitle( item.getDisplayTitle() );
      d.setCalculated( item.isCalculated() );
      d.setPointsPossible( item.getPoints() );
      d.setDueDate( item.getDueDate() );
      d.setScoreProviderHandle( item.getScoreProviderHandle() );
      result.add( d );
    }
    return result;
  }

  /**
   * Anonymous grading may be toggled only while the item has no grades yet.
   */
  public CanToggleAnonymousGradingSettingData canChangeAnonymousGradingSetting( GradableItem gradableItem )
  {
    if ( gradableItem.getId() != null && Id.isValid( gradableItem.getId() )
         && GradeDAO.get().hasGrades( gradableItem.getId() ) )
    {
      return new CanToggleAnonymousGradingSettingData( false, "anonymous.grading.has.grades" );
    }
    return new CanToggleAnonymousGradingSettingData( true, null );
  }

  public BookData getBookData( BookDataRequest req ) throws GradebookException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    return loadBookData( req );
  }

  /**
   * Book data for one student's view (req.getStudentId() set). The student may read their own book
   * data of the context course; other users need full grade center access.
   */
  public BookData getBookDataForStudent( BookDataRequest req ) throws GradebookException, BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership own = ( ctx == null ) ? null : ctx.getCourseMembership();
    if ( own != null && own.getId().equals( req.getStudentId() ) && own.getCourseId().equals( req.getCourseId() ) )
    {
      return loadBookData( req );
    }
    return getBookData( req );
  }

  /** Items, formulas, types, periods and settings of a course, without grades or users. */
  public BookData getBookDataForCalculation( Id courseId )
  {
    BookDataRequest req = new BookDataRequest( courseId );
    req.setIncludeGrades( false );
    return loadBookData( req );
  }

  private BookData loadBookData( BookDataRequest req )
  {
    Id courseId = req.getCourseId();
    long version = req.getBookVersionNumber();
    BookData book = new BookData();
    List<GradableItem> items = GradableItemDAO.get().loadCourseGradebook( courseId, version );
    book.setGradableItems( items );
    List<CumulativeGradingFormula> formulas = new ArrayList<CumulativeGradingFormula>();
    for ( GradableItem item : items )
    {
      if ( item.isCalculated() )
      {
        CumulativeGradingFormula f = CumulativeGradingFormulaDAO.get().loadByItemId( item.getId() );
        if ( f != null )
        {
          formulas.add( f );
        }
      }
    }
    book.setFormulas( formulas );
    book.setGradebookTypes( GradebookTypeDAO.get().getGradebookTypeByCourse( courseId ) );
    book.setGradingPeriods( new GradingPeriodDAO().getGradingPeriodsByCourse( courseId ) );
    book.setGradebookSettings( new GradebookSettingsDAO().getSettingsForCourse( courseId ) );
    if ( req.isForColumnsOnly() )
    {
      return book;
    }
    if ( req.getStudentId() != null )
    {
      book.setCourseUserInformation( req.getStudentId() );
      book.setGradeWithAttemptScore( GradeDAO.get().getStudentGrades( req.getStudentId(), req.isShowComments() ) );
      book.setAttemptStatus( GradeDAO.get().getAttemptStatus( courseId, req.getStudentId() ) );
      book.runCumulativeGrading();
    }
    else if ( req.isIncludeGrades() || req.isForGradesOnly() )
    {
      book.setCourseUserInformation( CourseUserInformationDAO.get().getStudentList( courseId ) );
      book.setGradeWithAttemptScore( req.getGradingPeriodId() != null
          ? GradeDAO.get().getAllGradesForGradeBook( courseId, req.getGradingPeriodId() )
          : GradeDAO.get().getAllGradesForGradeBook( courseId, version ) );
      GradeDAO.get().setBookDataAttemptStatus( book, courseId, version );
      book.runCumulativeGrading();
    }
    return book;
  }

  /**
   * Building-block navigation items are not part of the Grade Center data: there are none to set,
   * so this returns an empty list.
   */
  public List<Metadata> setAllB2navItems()
  {
    return new ArrayList<Metadata>();
  }

  /** loadById for callers that treat a missing row as a persistence failure. */
  static <T extends Identifiable> T load( SimpleDAO<T> dao, Id id )
  {
    try
    {
      return dao.loadById( id );
    }
    catch ( KeyNotFoundException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  // ---- gradebook types ----

  public List<GradebookType> getGradebookTypeForCourse( Id courseId )
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    return GradebookTypeDAO.get().getGradebookTypeForCourse( courseId );
  }

  public GradebookType getGradebookType( Id gradebookTypeId )
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    return load( GradebookTypeDAO.get(), gradebookTypeId );
  }

  public void removeUserDefinedGradebookType( Id courseId, Id gradebookTypeId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    GradebookTypeDAO.get().deleteUserDefinedCategory( gradebookTypeId, courseId );
  }

  public void persist( GradebookType gradebookType ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    GradebookTypeDAO.get().persist( gradebookType );
  }

  // ---- notifications ----

  public void handlesNotification( GradableItem oldItem, boolean modified, GradableItem newItem )
  {
    if ( modified )
    {
      GradeEventManager.Factory.getInstance().registerGradeableItemSaved( newItem, oldItem == null, oldItem );
    }
  }

  public void createOrUpdateNeedsReconciliationNotification( GradableItem gradableItem )
  {
    GradeEventManager.Factory.getInstance().createOrUpdateNeedsReconciliationNotification( gradableItem );
  }

  public void deleteNeedsReconciliationNotification( GradableItem gradableItem )
  {
    GradeEventManager.Factory.getInstance().deleteNeedsReconciliationNotification( gradableItem );
  }

  public void handleGradeAttemptNotification( Id gradableItemId, Id courseUserId, Id attemptId, boolean isStart )
  {
    handleGradeAttemptNotification( gradableItemId, load( AttemptDAO.get(), attemptId ), courseUserId, isStart );
  }

  /** isStart: the attempt was just started (auto-graded submission) rather than graded. */
  public void handleGradeAttemptNotification( Id gradableItemId, AttemptDetail attempt, Id courseUserId, boolean isStart )
  {
    GradableItem item = load( GradableItemDAO.get(), gradableItemId );
    GradeDetail grade = GradeDetailDAO.get().getGradeDetail( gradableItemId, courseUserId );
    GradeEventManager.Factory.getInstance().registerGradeAttemptChanged( item, attempt, loadMembership( courseUserId ),
                                                                         grade, isStart );
  }

  public void handleGradeDetailNotification( Id gradableItemId, Id courseUserId, Id gradeDetailId )
  {
    handleGradeDetailNotification( gradableItemId, load( GradeDetailDAO.get(), gradeDetailId ), courseUserId );
  }

  public void handleGradeDetailNotification( Id gradableItemId, GradeDetail gradeDetail, Id courseUserId )
  {
    GradeEventManager.Factory.getInstance().registerGradeDetailChanged( load( GradableItemDAO.get(), gradableItemId ),
                                                                        gradeDetail, loadMembership( courseUserId ) );
  }

  public void handleGradeItemDeleteNotification( GradableItem gradableItem )
  {
    GradeEventManager.Factory.getInstance().registerGradeColumnRemoved( gradableItem );
  }

  public void handleClearAttemptNotification( Id gradableItemId, Id courseUserId, Id attemptId )
  {
    GradableItem item = load( GradableItemDAO.get(), gradableItemId );
    GradeDetail grade = GradeDetailDAO.get().getGradeDetail( gradableItemId, courseUserId );
    boolean remaining = grade != null && !AttemptDAO.get().getAttemptsOrderedByDate( grade.getId() ).isEmpty();
    GradeEventManager.Factory.getInstance().registerAttemptCleared( item, attemptId, loadMembership( courseUserId ),
                                                                    remaining );
  }

  public void handleClearAttemptGradeNotification( Id gradableItemId, Id courseUserId, Id attemptId )
  {
    GradeDetail grade = GradeDetailDAO.get().getGradeDetail( gradableItemId, courseUserId );
    GradeEventManager.Factory.getInstance().registerGradeAttemptCleared( load( GradableItemDAO.get(), gradableItemId ),
                                                                         attemptId, grade == null ? null : grade.getId(),
                                                                         loadMembership( courseUserId ) );
  }

  private CourseMembership loadMembership( Id courseUserId )
  {
    try
    {
      return CourseMembershipDbLoader.Default.getInstance().loadById( courseUserId );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  // ---- layout, import, settings ----

  public void updateGradebookItemLayout( Id courseId, Id gradableItemId, int position, Id parentId, boolean frozen,
                                         boolean hidden ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    // parentId and frozen have no column on the item: the position and the visibility are stored
    GradableItem item = load( GradableItemDAO.get(), gradableItemId );
    item.setPosition( position );
    GradableItemDAO.get().persist( item );
    GradableItemDAO.get().updateVisibleInBook( gradableItemId, !hidden );
  }

  /**
   * Saves the uploaded grades (already validated into the grade set) through the grade manager and
   * returns the item list and the count of saved grades under "items" and "count".
   */
  public Map<String, Object> importGradebook( CsvGradebookData csvGradebookData, List<CsvGradableItem> itemList,
                                              Id courseId, Set<SimpleGradeInfo> grades ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    GradeManagerImpl gradeMgr = new GradeManagerImpl( _securityCheck );
    AttemptManagerImpl attemptMgr = new AttemptManagerImpl( _securityCheck );
    int count = 0;
    for ( SimpleGradeInfo g : grades )
    {
      GradableItem item = load( GradableItemDAO.get(), g.getGradableItemId() );
      gradeMgr.updateGrade( attemptMgr.translateTextToScore( item, g.getGrade() ), g.getGrade(), g.getCourseUserId(),
                            g.getGradableItemId() );
      count++;
    }
    Map<String, Object> result = new HashMap<String, Object>();
    result.put( "items", itemList );
    result.put( "count", count );
    return result;
  }

  public GradebookSettings getGradebookSettings( Id courseId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    return new GradebookSettingsDAO().getSettingsForCourse( courseId );
  }

  public void updateNumFrozenColumnsSetting( Id courseId, int numFrozenColumns ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    new GradebookSettingsDAO().updateNumFrozenColumnsSetting( courseId, numFrozenColumns );
  }

  public List<GroupView> getGroups( Id courseId, boolean isAnonymous ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    // isAnonymous: the member ids are returned either way; hiding names is the caller's display concern
    List<GroupView> views = new ArrayList<GroupView>();
    try
    {
      for ( Group g : new SimpleDAO<Group>( Group.class ).loadAll() )
      {
        if ( courseId.equals( g.getCourseId() ) )
        {
          GroupView v = new GroupView( g.getId(), g.getTitle() );
          for ( GroupMembership m : GroupMembershipDbLoader.Default.getInstance().loadByGroupId( g.getId() ) )
          {
            v.getStudentIds().add( m.getCourseMembershipId() );
          }
          views.add( v );
        }
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    return views;
  }

  /** Students (sorted by last or first name) and items of the course, under "students" and "items". */
  public Map<String, Object> getInfoForReport( Id courseId, final boolean sortByLastName ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    List<CourseUserInformation> students = new ArrayList<CourseUserInformation>(
        CourseUserInformationDAO.get().getStudentList( courseId ) );
    Collections.sort( students, new Comparator<CourseUserInformation>()
    {
      public int compare( CourseUserInformation a, CourseUserInformation b )
      {
        String x = sortByLastName ? a.getLastName() + a.getFirstName() : a.getFirstName() + a.getLastName();
        String y = sortByLastName ? b.getLastName() + b.getFirstName() : b.getFirstName() + b.getLastName();
        return String.valueOf( x ).compareToIgnoreCase( String.valueOf( y ) );
      }
    } );
    Map<String, Object> info = new HashMap<String, Object>();
    info.put( "students", students );
    info.put( "items", GradableItemDAO.get().loadCourseGradebook( courseId, 0L ) );
    return info;
  }

  // ---- anonymous grading ----

  public void deanonymizeItemIfReleasable( Id gradableItemId, boolean sendNotification )
  {
    try
    {
      deanonymizeItemIfReleasable( load( GradableItemDAO.get(), gradableItemId ), sendNotification );
    }
    catch ( BbSecurityException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * An anonymously graded item is releasable once none of its grades needs grading any more.
   */
  public void deanonymizeItemIfReleasable( GradableItem gradableItem, boolean sendNotification )
      throws BbSecurityException
  {
    if ( !gradableItem.isAnonymousGrading() )
    {
      return;
    }
    for ( Map.Entry<Id, List<AttemptDetail>> e : AttemptDAO.get().getAttemptsByGradeForItem( gradableItem.getId() ).entrySet() )
    {
      for ( AttemptDetail a : e.getValue() )
      {
        if ( a.getStatus() == AttemptStatus.NEEDS_GRADING || a.getStatus() == AttemptStatus.IN_PROGRESS )
        {
          return;
        }
      }
    }
    deanonymizeItemAttemptsUnconditionally( gradableItem.getId() );
    if ( sendNotification )
    {
      GradeEventManager.Factory.getInstance().registerGradeableItemSaved( gradableItem, false, gradableItem );
    }
  }

  public void deanonymizeItemAttemptsUnconditionally( Id gradableItemId ) throws BbSecurityException
  {
    GradableItem item = load( GradableItemDAO.get(), gradableItemId );
    GradebookSecurityUtil.checkCanModifyItem( item );
    item.setAnonymousGrading( false );
    GradableItemDAO.get().persist( item );
  }

  public void deanonymizeAllReleasableItems()
  {
    for ( GradableItem item : GradableItemDAO.get().loadAll() )
    {
      if ( item.isAnonymousGrading() && !item.isDeleted() )
      {
        deanonymizeItemIfReleasable( item.getId(), true );
      }
    }
  }

  /**
   * A grader may see the other graders' work when he can reconcile, or when the item is not graded
   * by delegated graders.
   */
  public boolean canGraderViewOtherGrading( GradableItem gradableItem, Id grader )
  {
    return !gradableItem.isDelegatedGrading() || GradebookSecurityUtil.userCanReconcileGrades()
           || !DelegatedGraderDAO.get().userCanGradeDelegatedItem( grader, gradableItem.getId() );
  }

  // ---- custom views ----

  public List<GradebookCustomView> getCustomViews( Id courseId, long userId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    List<GradebookCustomView> views = new ArrayList<GradebookCustomView>();
    for ( GradebookCustomView v : _customViewDAO.loadAll() )
    {
      if ( courseId.equals( v.getCourseId() ) )
      {
        views.add( v );
      }
    }
    return views;
  }

  public GradebookCustomView getCustomView( Id customViewId )
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    return _customViewDAO.loadById( customViewId );
  }

  public void createCustomView( GradebookCustomView customView ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    _customViewDAO.persist( customView );
  }

  public void removeCustomView( Id customViewId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    _customViewDAO.deleteById( customViewId );
  }

  public void setFavoriteCustomView( Id customViewId, boolean favorite ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    GradebookCustomView v = load( _customViewDAO, customViewId );
    v.setFavorite( favorite );
    _customViewDAO.persist( v );
  }

  public List<GradebookCustomView> getFavoriteCustomViews( Id courseId ) throws BbSecurityException
  {
    List<GradebookCustomView> favorites = new ArrayList<GradebookCustomView>();
    for ( GradebookCustomView v : getCustomViews( courseId, 0L ) )
    {
      if ( v.isFavorite() )
      {
        favorites.add( v );
      }
    }
    return favorites;
  }

  /** The default view is a course setting; userId names who made the change. */
  public void updateDefaultView( Id courseId, Id userId, Id customViewId ) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess( _securityCheck );
    GradebookSettingsDAO dao = new GradebookSettingsDAO();
    dao.updateDefaultView( courseId, dao.getSettingsForCourse( courseId ).getDefaultGradingPeriodId(), customViewId );
  }
}
