/*
 * Manages a course's gradebook columns (gradable items). It creates, saves, loads, hides and
 * deletes them, stores calculated-column formulas, and hands columns back to the grade center when
 * their linked content is no longer valid. Saving funnels through the single-argument
 * persistGradebookItem, which fills in a missing course, position and grading schema, clears the
 * course's cached item statistics and then writes the item. The other save overloads call it and
 * then rescore stored text grades when the primary schema leaves TEXT, or deanonymize attempts
 * when anonymous grading is turned off. Delegated grading support counts attempts awaiting
 * reconciliation per column, attaches chosen graders to a student or group attempt, and decides
 * whether a grader may edit or override a grade.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BaseGradingSchema.Type;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGrader.GraderType;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.StageableAttempt;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GradableItemManagerImpl implements GradableItemManager
{
  private GradableItemDAO _gradableItemDAO;
  private GradebookStudentInfoLayoutDAO _gradebookStudentInfoLayoutDAO;
  private GradebookSettingsDAO _gradebookSettingsDAO;
  private CumulativeGradingFormulaDAO _cumulativeGradingFormulaDAO;
  private GradeDetailDAO _gradeDetailDAO;
  private AttemptDAO _attemptDAO;
  private LogService _logger;
  /**
   * Handed to every GradebookSecurityUtil check made below; it is fixed once by the constructor
   * argument and never changed afterwards.
   */
  protected boolean _securityCheck;

  private AttemptStagedGradingDAO _attemptStagedGradingDAO;

  /**
   * Only a prefix: the course's external id is appended to it, so each course gets its own cached
   * display list within one context.
   */
  private static final String CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY = "CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY";

  /**
   * Package-private, so instances are created from inside this package. The DAOs are fetched or
   * created once here and then reused by every call on this instance.
   */
  GradableItemManagerImpl(boolean securityCheck)
  {
    _gradableItemDAO = GradableItemDAO.get();
    _gradebookStudentInfoLayoutDAO = new GradebookStudentInfoLayoutDAO();
    _gradebookSettingsDAO = new GradebookSettingsDAO();
    _cumulativeGradingFormulaDAO = CumulativeGradingFormulaDAO.get();
    _gradeDetailDAO = GradeDetailDAO.get();
    _attemptDAO = AttemptDAO.get();
    _logger = LogServiceFactory.getInstance();
    _securityCheck = securityCheck;

    _attemptStagedGradingDAO = AttemptStagedGradingDAO.get();
  }

  /**
   * Saves the item and then reacts to differences from its previous state. When the caller passes
   * no old item but the item already has a primary key, the stored copy is loaded first. A failure
   * to load it is only logged, so the save still happens, just without the schema and anonymity
   * follow-up below.
   */
  @Override
  public void persistGradebookItem(GradableItem g, GradableItem oldItem) throws BbSecurityException
  {
    if (Id.isValidPkId(g.getId()) && oldItem == null)
    {
      try
      {
        // This load must happen before the save on the next step; loading afterwards would read
        // back the new values and no change could ever be detected.
        oldItem = getGradebookItem(g.getId());
      }
      catch (KeyNotFoundException | PersistenceRuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load old item", e);
      }
    }

    // The access check happens inside this call, so it is not repeated here.
    persistGradebookItem(g);

    // if we already know the old item, check for grading schema changes and guess whether we need to update grades
    if (oldItem != null)
    {
      // By this point the save has filled in the course's default schema id if the item had none,
      // so the comparison always has a new id to work with.
      if (!g.getGradingSchemaId().equals(oldItem.getGradingSchemaId()))
      {
        GradingSchema gs = g.loadGradingSchema();
        BaseGradingSchema.Type scaleType = gs.getScaleType();
        BaseGradingSchema.Type oldScaleType = oldItem.loadGradingSchema().getScaleType();

        // A rescore starts only when the schema changes from a TEXT schema to a non-TEXT one.
        if (Type.TEXT.equals(oldScaleType) && !scaleType.equals(Type.TEXT))
        {
          upgradeAllGradesFromTextToNewGradingSchema(g);
        }
      }

      // Only turning anonymous grading off reveals the identities on existing attempts; turning it
      // on changes nothing here.
      if (oldItem.isAnonymousGrading() && !g.isAnonymousGrading())
      {
        GradebookManagerFactory.getInstance().deanonymizeItemAttemptsUnconditionally(g.getId());
      }
    }
  }

  /**
   * Variant for callers that already know whether the primary schema left TEXT. It checks access
   * itself, and the inner save checks again. Rescoring runs only when the flag is true.
   */
  @Override
  public void persistGradebookItem(GradableItem g, boolean primarySchemaChangedFromText) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    persistGradebookItem(g);

    if (primarySchemaChangedFromText)
    {
      upgradeAllGradesFromTextToNewGradingSchema(g);
    }
  }

  /**
   * Recomputes stored scores from their text grades under the item's current schema, using the
   * item's points as the maximum. For each grade detail of the column it rescores the manual
   * grade, then each attempt belonging to that detail, plus the staged grades of anonymous or
   * delegated items. Failures are logged per grade or attempt and the loop continues, so one
   * untranslatable value does not stop the rest.
   */
  private void upgradeAllGradesFromTextToNewGradingSchema(GradableItem g)
  {
    double maxPossible = g.getPoints();
    GradingSchema gs = g.loadGradingSchema();

    // a tabular schema without loaded symbols gets the symbols of this schema
    if (gs.isTabular() && gs.getSymbols().size() == 0)
    {
      gs.setSymbols(GradingSchemeSymbolDAO.get().getSymbolsForSchema(gs.getId()));
    }

    Id gId = g.getId();
    // Attempts are grouped by grade detail id once, so each detail in the loop can find its own
    // attempts without another query.
    Map<Id,List<AttemptDetail>> attemptsByGrade = _attemptDAO.getAttemptsByGradeForItem(gId);

    // load all GradeDetails so they can be decoded if attempt is null
    List<GradeDetail> gradeDetails = _gradeDetailDAO.getGradeDetails(gId);
    for(GradeDetail gd : gradeDetails)
    {
      String grade = gd.getManualGrade();
      // Null, empty and "-" manual grades are skipped, but the attempts of that detail are still
      // processed further down.
      if (grade != null && !"".equals(grade) && !"-".equals(grade))
      {
        try
        {
          Double d = gs.getScore(gd.getManualGrade(), maxPossible);
          // A null score means the schema produced no value for this text, so the stored manual
          // score is left as it was.
          if (d != null)
          {
            gd.setManualScore(d);
            _gradeDetailDAO.persist(gd);
          }
        }
        catch(Throwable t)
        {
          StringBuilder sb = new StringBuilder();
          sb.append("Error translating grade when primary schema changed from TEXT: item='");
          sb.append(g.getId().getExternalString());
          sb.append(" (");
          sb.append(g.getTitle());
          sb.append(")', schema='");
          sb.append(gs.getId().getExternalString());
          sb.append(" (");
          sb.append(gs.getTitle());
          sb.append(")', grade='");
          sb.append(gd.getId().getExternalString());
          sb.append("' (");
          sb.append(gd.getManualGrade());
          sb.append(")'");

          _logger.logError(sb.toString(), t);
          ExceptionUtil.checkForThreadDeath(t);
        }
      }

      List<AttemptDetail> attempts = attemptsByGrade.get(gd.getId());
      if (attempts != null && attempts.size() > 0)
      {
        for (AttemptDetail ad : attempts)
        {
          try
          {
            Double d = gs.getScore(ad.getGrade(), maxPossible);
            if (d != null)
            {
              // Only scores that actually change are written back. For example, an attempt already
              // scored 8.0 whose grade maps to 8.0 is not updated.
              if (ad.getScore() != d.doubleValue())
              {
                ad.setScore(d);
                _attemptDAO.updateScoreForColumnSchemaChange(ad);
              }
            }

            // Staged grades are looked up only for anonymous or delegated items, and each one is
            // rescored by the same rule as its attempt.
            if(g.isAnonymousGrading() || g.isDelegatedGrading())
            {
              List<AttemptStagedGrading> stagedGrades = _attemptStagedGradingDAO.
                  loadByAttemptId(ad.getId());

              for(AttemptStagedGrading staged : stagedGrades)
              {
                // Reuses d. A null result or an unchanged score leaves the staged grade as stored.
                d = gs.getScore(staged.getGrade(), maxPossible);
                if (d != null && staged.getScore() != d.doubleValue())
                {
                  staged.setScore(d);
                  _attemptStagedGradingDAO.updateScoreForColumnSchemaChange(staged);
                }
              }
            }
          }
          catch(Throwable t)
          {
            StringBuilder sb = new StringBuilder();
            sb.append("Error translating grade when primary schema changed from TEXT: item='");
            sb.append(g.getId().getExternalString());
            sb.append(" (");
            sb.append(g.getTitle());
            sb.append(")', schema='");
            sb.append(gs.getId().getExternalString());
            sb.append(" (");
            sb.append(gs.getTitle());
            sb.append(")', attempt='");
            sb.append(ad.getId().getExternalString());
            sb.append("' (");
            sb.append(ad.getGrade());
            sb.append(")'");

            _logger.logError(sb.toString(), t);
            ExceptionUtil.checkForThreadDeath(t);
          }
        }
      }
    }
  }

  /**
   * Core save used by the other overloads. It runs in this order: the access check; taking the
   * course from the current context when the item has none; placing a new item after the last
   * column, or dropping formula aliases of an existing item that is no longer scorable; defaulting
   * the schema; clearing cached statistics; letting the DAO update the grade version for
   * aggregation model changes; and finally the write.
   */
  @Override
  public void persistGradebookItem(GradableItem g) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    if (!Id.isValid(g.getCourseId()))
    {
      // An item with no course can be saved only from within a course context. Otherwise it is
      // refused with IllegalArgumentException before anything is written.
      if (!ContextManagerFactory.getInstance().getContext().hasCourseContext())
      {
        throw new IllegalArgumentException("Course is not set on Gradable Item, nor is the operation is executed in a course context");
      }

      g.setCourseId(ContextManagerFactory.getInstance().getContext().getCourseId());
    }

    if (!Id.isValidPkId(g.getId()))
    {
      // A new item is placed at the end. For example, if the course's highest position is 5, the
      // new item gets 6.
      g.setPosition(_gradableItemDAO.getMaxPosition(g.getCourseId()) + 1);
    }
    else
    {
      if(!g.isScorable())
      {
        // Deletes the cumulative formula aliases stored for this item, so calculated columns stop
        // listing a column that has no score.
        CumulativeGradingFormulaDAO.get().deleteAliasesForItem(g.getId());
      }
    }

    if (!Id.isValid(g.getGradingSchemaId()))
    {
      // The default is the course's schema whose title is that of Type.SCORE; the first match
      // returned is used.
      g.setGradingSchemaId(GradingSchemaDAO.get().loadByCourseIdAndTitle(
          g.getCourseId(), Type.SCORE.getTitle(), true).get(0).getId());
    }

    // clear the cached item statistics for this item's course
    CachedItemStatDAO.get().deleteByCourseId(g.getCourseId());

    // Called before persist, so it sees the item in the state about to be written.
    _gradableItemDAO.updateGradeVersionOnAggregationModelChange(g);

    _gradableItemDAO.persist(g);
  }

  /**
   * Removes the column after first trying to remove the files of every attempt under it. File
   * cleanup failures are logged and never stop the deletion. The current user and IP address, when
   * a context exists, are passed to the DAO delete.
   */
  @Override
  public void deleteGradebookItem(Id id) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // delete the attempt files
    try
    {
      // The column id is used as the outcome definition id to find the outcomes whose attempts
      // belong to this column.
      List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByOutcomeDefinitionId(id);
      AssignmentAttemptManager attemptMgr = AssignmentAttemptManagerFactory.getInstance();
      for(Outcome outcome : outcomes)
      {
        for(Attempt attempt : outcome.getAttempts())
        {
          // The catch is per attempt, so the remaining attempts' files are still removed when one
          // removal fails.
          try
          {
            attemptMgr.removeAttemptFiles(attempt.getId(), outcome.getOutcomeDefinition().getCourseId());
          }
          catch(Exception e)
          {
            LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
          }
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      // outcome does not exist
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Encounter exception when try to find the attempt files to be removed.", e);
    }

    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a context the delete is passed a null modifier and a null IP address.
    if(ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    _gradableItemDAO.deleteById(id, modifierId, ip);
  }

  @Override
  public boolean isEmptyItem(Id gradableItemId) throws PersistenceRuntimeException
  {
    // Counts the grade records of the column; a count of zero means the column is empty. No access
    // check is made here.
    return GradeDAO.get().getCountOfGradeRecords(gradableItemId) == 0;
  }

  /**
   * Each loader from here on checks full gradebook access and then delegates straight to the DAO.
   */
  @Override
  public GradableItem getGradebookItem(Id gradeableItemId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.loadById(gradeableItemId);
  }

  @Override
  public GradableItem getGradebookItemByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.loadByContentId(contentId);
  }

  @Override
  public GradableItem getGradebookItemByAssessmentId(Id assessmentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.getGradableItemByAssessmentId(assessmentId);
  }

  @Override
  public List<GradableItem> getGradebookItems(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.loadCourseGradebook(courseId, 0);
  }

  @Override
  public List<GradableItem> getGradebookItemsByGradingPeriod(Id gradingPeriodId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.getGrdableItemByGradingPeriod(gradingPeriodId, bookVersionNumber);
  }

  @Override
  public void updatePublicItemId(Id courseId, Id publicItemId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookSettingsDAO.updatePublicItemId(courseId, publicItemId);
  }

  @Override
  public CumulativeGradingFormula getCumulativeFormulaForItem(Id itemId) throws PersistenceRuntimeException,
      KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _cumulativeGradingFormulaDAO.loadByItemId(itemId);
  }

  /**
   * Saves the item first and then stores its formula. An existing formula row for the item is
   * updated in place; otherwise a new row is created.
   */
  @Override
  public void createCumulativeFormulaItem(GradableItem item, String formula, Map<String, Id> aliasMap)
      throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // create or update the grading item
    persistGradebookItem(item);
    // Store the formula.
    try{
      //if an existing cummulative formula for the item exists then just update it
      CumulativeGradingFormula existingFormula = _cumulativeGradingFormulaDAO.loadByItemId(item.getId());
      // A null lookup result is turned into KeyNotFoundException, so both "not found" cases reach
      // the single creation path in the catch below.
      if(existingFormula == null)
      {
        throw new KeyNotFoundException(item.getId()+"");
      }
      existingFormula.setJsonFormula(formula);
      existingFormula.setAliases(aliasMap);
      _cumulativeGradingFormulaDAO.persist(existingFormula);
    }
    catch (KeyNotFoundException ke)
    {
      // no existing items were found for the specified gradable item id
      // now create an entry in Cumulative Grading Formula
      CumulativeGradingFormula cFormula = new CumulativeGradingFormula();
      // Uses the id the item carries after the save above, which links the new formula to the
      // stored item.
      cFormula.setItemId(item.getId());
      cFormula.setJsonFormula(formula);
      cFormula.setAliases(aliasMap);
      _cumulativeGradingFormulaDAO.persist(cFormula);
    }
  }

  /**
   * Builds and saves a column that is visible to students, without any access check. The schema is
   * looked up by title. The category is looked up by title and created when missing, so an unknown
   * category title adds a new category to the course.
   */
  @Override
  public GradableItem createGradableItem(String title, Id courseId, double points, String linkId,
                                         String scoreProviderHandle, String categoryTitle, String schemaTitle,
                                         boolean isLimitedAttendance)
  {
    GradableItem gradableItem = new GradableItem();
    gradableItem.setLinkId(linkId);
    gradableItem.setCourseId(courseId);
    gradableItem.setVisibleToStudents(true);
    gradableItem.setScoreProviderHandle(scoreProviderHandle);
    gradableItem.setTitle(title);
    gradableItem.setPoints(points);
    gradableItem.setLimitedAttendance(isLimitedAttendance);
    // Placed after the course's current last column, the same rule persistGradebookItem applies to
    // new items.
    gradableItem.setPosition(_gradableItemDAO.getMaxPosition(courseId) + 1);

    // grading schema id
    List<GradingSchema> schemas = GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, schemaTitle, true);
    // When no schema has this title, this method sets no schema id. It writes through the DAO
    // directly, so persistGradebookItem's SCORE default does not run here.
    if (schemas != null && schemas.size() > 0)
    {
      gradableItem.setGradingSchemaId(schemas.get(0).getId());
    }

    // category id
    GradebookType category = null;
    List<GradebookType> types = GradebookTypeDAO.get().getGradebookTypeByCourseAndTitle(courseId, categoryTitle);
    if ((types != null) && (types.size() > 0))
    {
      // If several categories share this title, the first one returned is used.
      category = types.get(0);
    }

    if (null == category)
    {
      category = new GradebookType();
      category.setTitle(categoryTitle);
      category.setCourseId(courseId);
      GradebookTypeDAO.get().persist(category);
    }

    gradableItem.setCategoryId(category.getId());

    // add date
    gradableItem.setDateAdded(Calendar.getInstance());

    _gradableItemDAO.persist(gradableItem);
    return gradableItem;
  }

  /**
   * The DAO reports whether the flag actually changed, and exclusions are synced only then and
   * only when syncExclusion is true. Turning limited attendance on excludes null grades; turning
   * it off clears every exclusion for the column.
   */
  @Override
  public void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean syncExclusion)
  {
    boolean valueChanged = GradableItemDAO.get().setLimitedAttendance(gradableItemId, limitedAttendance);
    if(valueChanged && syncExclusion)
    {
      if(limitedAttendance)
      {
        GradeAttendanceDAO.get().excludeNullGrades(gradableItemId);
      }
      else
      {
        GradeAttendanceDAO.get().clearAllExclusion(gradableItemId);
      }
    }
  }

  @Override
  public void transferOwnershipToGradeCenter(Id gradableItemId)
  {
    //clear the external reference id's of the item
    GradableItemDAO.get().clearExternalReferences(gradableItemId);
  }

  /**
   * Same as the overload above, but it finds the item by course and link reference id instead of
   * by item id.
   */
  @Override
  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid)
  {
    //clear ownership for the gradable item that matches the linkrefid
    GradableItemDAO.get().clearExternalReferences(courseId, linkrefid);
  }

  /**
   * Returns the columns whose score provider reports their content as invalid, after trying to
   * hand each one to the grade center. Columns without a score provider get a null result and,
   * like columns with valid content, are removed from the list. A failed transfer is logged and
   * that column still stays in the result.
   */
  @Override
  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId)
  {
    List<GradableItem> items = GradableItemDAO.get().getGradableItemsWithScoreProvider(courseId);

    for(Iterator<GradableItem> it = items.iterator(); it.hasNext();)
    {
      GradableItem item = it.next();

      ScoreProvider scoreProvider = item.getScoreProvider();
      Boolean isValid = null == scoreProvider ? null : scoreProvider.isValidContent(item);
      if(Boolean.FALSE.equals(isValid))
      {
        try
        {
          transferOwnershipToGradeCenter(item.getId());
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Could not transfer ownership for " + item.getId().toExternalString(), e);
        }
      }
      else
      {
        // Iterator.remove removes the item from the list while it is being iterated, without
        // causing a ConcurrentModificationException.
        it.remove();
      }
    }

    return items;
  }

  /**
   * Builds the course's columns for display, sorted by title, and caches the list as a context
   * attribute under a per-course key. Later calls in the same context return the cached list as it
   * is. If the gradebook fails to load, the error is logged and an empty list is cached and
   * returned.
   */
  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // include course id in context key so this works across courses
    String contextKey = CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY + courseId.toExternalString();
    @SuppressWarnings("unchecked")
    List<GradableItemForDisplay> odList = (List<GradableItemForDisplay>)ctx.getAttribute(contextKey);
    if (odList != null)
    {
      return odList;
    }

    BookData bookData = null;
    try
    {
      BookDataRequest bdr = new BookDataRequest(courseId);
      // Only column data is requested, so no grades are loaded just to build this list.
      bdr.setForColumnsOnly(true);
      bookData = GradebookManagerFactory.getInstance().getBookData(bdr);
    }
    catch (GradebookException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load gradebook", e);
    }
    catch (BbSecurityException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load gradebook", e);
    }

    // Display format for points objects
    GradeFormat gf = GradeFormat.getInstance();

    odList = new ArrayList<GradableItemForDisplay>();
    if (bookData != null)
    {
      List<GradableItem> columns = bookData.getGradableItems();
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook");
      // The same map is passed to every getExtendedTitle call, so all the columns share it.
      HashMap<Id, String> typeTitles = new HashMap<Id, String>();

      for (GradableItem column : columns)
      {
        GradableItemForDisplay view = new GradableItemForDisplay();
        view.setId(column.getId().toExternalString());
        view.setTitle(column.getExtendedTitle(gf, bundle, typeTitles));
        view.setCalculated(column.isCalculated());
        view.setPointsPossible(column.getPoints());
        view.setDueDate(column.getDueDate());
        view.setScoreProviderHandle(column.getScoreProviderHandle());
        odList.add(view);
      }

      // Orders the views by the value each one returns from getTitle.
      GenericFieldComparator<GradableItemForDisplay> compName = new GenericFieldComparator<GradableItemForDisplay>(
          true, "getTitle", GradableItemForDisplay.class);

      Collections.sort(odList, compName);
    }

    // An empty list is cached too, so a failed load is not retried within the same context.
    ctx.setAttribute(contextKey, odList);
    return odList;
  }

  /**
   * Hides a column. An id that maps to a student info attribute hides that layout entry for the
   * course; any other id is treated as a gradable item primary key. Checked persistence errors are
   * rethrown unchecked.
   */
  @Override
  public void hideItem(long coursePk1, String itemId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try
    {
      if (null != GradebookStudentInfoLayout.columnIdToAttributeName(itemId))
      {
        // The numeric course key is turned into a course Id through its decimal string.
        _gradebookStudentInfoLayoutDAO.updateVisible(
            Id.generateId(Course.DATA_TYPE, "" + coursePk1), false, itemId);
      }
      else
      {
        _gradableItemDAO.updateVisibleInBook(Id.generateId(GradableItem.DATA_TYPE, itemId), false);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId)
  {
    return loadNeedsReconciliationColumns(courseId, false);
  }

  /**
   * Load the delegated grading columns in the course that have attempts needing reconciliation, with the
   * number of such attempts. The gradable item is only loaded for columns found to use delegated grading,
   * and the search can stop with the first column found to need reconciliation.
   */
  private Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(final Id courseId, final boolean stopAfterOne)
  {
    // Maps each delegated grading column of the course to its anonymous flag. Only the key and the
    // flag are read here, so full items are loaded later and only for these candidates.
    final Map<Id, Boolean> potentials = new HashMap<Id, Boolean>();
    JdbcQueryHelper query = JdbcQueryHelper.get(
        "select pk1, anonymous_grading_ind " +
            "from gradebook_main " +
            "where crsmain_pk1=? and delegated_grading_ind='Y'");
    JdbcQueryHelper.PerRow perRow = new JdbcQueryHelper.PerRow()
    {
      @Override
      public void row(JdbcQueryHelper theQuery)
      {
        Id id = theQuery.getId(1, GradableItem.DATA_TYPE);
        Boolean isAnon = theQuery.getYesNo(2, false);
        potentials.put(id, isAnon);
      }
    };
    query.setId(1, courseId);
    query.forEach(perRow);

    Collection<NeedsReconciliationColumn> columns = new ArrayList<NeedsReconciliationColumn>();
    // HashMap order is unspecified, so the order of the result varies. With stopAfterOne, the
    // single column returned is whichever column needing reconciliation is reached first.
    for (Map.Entry<Id, Boolean> entry : potentials.entrySet())
    {
      Id id = entry.getKey();
      try
      {
        GradableItem item = getGradebookItem(id);
        long numToReconcile;
        // Group content counts group attempts and all other columns count individual attempts; the
        // anonymous flag from the query is passed to both counts.
        if (item.getCourseContent() != null && item.getCourseContent().getIsGroupContent())
        {
          numToReconcile = GroupAttemptDAO.get().countOutstandingGroupAttemptsNeedingReconciliation(id, entry.getValue());
        }
        else
        {
          numToReconcile = AttemptDAO.get().countOutstandingAttemptsNeedingReconciliation(id, entry.getValue());
        }

        // Columns with nothing to reconcile are left out, so an empty result means nothing in the
        // course is waiting.
        if (numToReconcile > 0)
        {
          columns.add(new NeedsReconciliationColumn(id, item.getTitle(), item.getDueDate(), numToReconcile));
          if (stopAfterOne)
          {
            return columns;
          }
        }
      }
      catch (KeyNotFoundException | PersistenceRuntimeException | BbSecurityException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
    }
    return columns;
  }

  /**
   * Stops at the first column found, so the remaining columns are not loaded or counted just to
   * answer yes or no.
   */
  @Override
  public boolean anyColumnsNeedReconciliation(Id courseId)
  {
    Collection<NeedsReconciliationColumn> columns = loadNeedsReconciliationColumns(courseId, true);
    return columns.size() > 0;
  }

  /**
   * Attaches the chosen graders to one attempt's owner, a student for an individual attempt or a
   * group for a group attempt, and then saves the item. It returns false when neither id is valid,
   * or when a chosen grader is set to ALL. The caller's chosenGraderIds list is changed: ids
   * matched to existing graders are removed from it.
   */
  @Override
  public boolean addGradersToAttemptOwner(Id attemptId, Id groupAttemptId, Id gradableItemId,
      List<Id> chosenGraderIds) throws KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanConfigureDelegatedGrading(_securityCheck);

    // The manager is taken without its own security check; getGradebookItem on the next line still
    // checks full gradebook access.
    GradebookManager gbm = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    GradableItem gradableItem = getGradebookItem(gradableItemId);
    boolean success;
    if(Id.isValid(attemptId))
    {
      GradeDetail grade = gbm.getGradeDetailForAttempt(attemptId);
      Id courseUserId = grade.getCourseUserId();
      // The grade's course user id is given the course membership data type before graders store
      // it.
      courseUserId.setDataType(CourseMembership.DATA_TYPE);

      Set<DelegatedGrader> graders = gradableItem.getDelegatedGraders();
      if (graders != null)
      {
        for (DelegatedGrader grader : graders)
        {
          // Removing the matched index leaves in chosenGraderIds only the ids not yet matched. The
          // loop walks the graders set, so changing this list does not disturb it.
          int index = chosenGraderIds.indexOf(grader.getUserId());
          if (index > -1)
          {
            GraderType type = grader.getType();
            // A grader with no assignment becomes a random grader with count 1 before the student
            // is added. For example, a NONE grader chosen here ends up as RANDOM with randomCount
            // 1 plus this student.
            if (GraderType.NONE.equals(type))
            {
              grader.setType(GraderType.RANDOM);
              grader.setRandomCount(1);
            }
            else if (GraderType.ALL.equals(type))
            {
              // we can't append only to an item that all graders can configure
              return false;
            }

            // Reached only for graders that were NONE or already had another non-ALL type. The
            // early return above skips the save below, so changes already made to earlier graders
            // in this loop are not persisted by this call.
            grader.addCourseUser(courseUserId, true, true);
            chosenGraderIds.remove(index);
          }
        }
      }

      // add any leftover graders to the item and put the user in them with "append only"
      if (chosenGraderIds.size() > 0)
      {
        // Each chosen id with no existing grader becomes a new random grader that cannot view
        // others' grading and holds only this student.
        for (Id id : chosenGraderIds)
        {
          DelegatedGrader grader = new DelegatedGrader();
          grader.setUserId(id);
          grader.setCanViewOthers(false);
          grader.setType(GraderType.RANDOM);
          grader.setRandomCount(1);
          grader.addCourseUser(courseUserId, true, true);
          gradableItem.addDelegatedGrader(grader, true);
        }
      }

      gbm.persistGradebookItem(gradableItem);
      success = true;
    }
    else if(Id.isValid(groupAttemptId))
    {
      // The group branch mirrors the student branch, but it attaches the attempt's group rather
      // than a single course user.
      GroupAttempt groupAttempt = GroupAttemptManagerFactory.getInstance().getGroupAttempt(groupAttemptId);
      Id groupId = groupAttempt.getGroupId();
      Set<DelegatedGrader> graders = gradableItem.getDelegatedGraders();
      if (graders != null)
      {
        for (DelegatedGrader grader : graders)
        {
          int index = chosenGraderIds.indexOf(grader.getUserId());
          if (index > -1)
          {
            // Unlike the student branch, a grader of another type is skipped with continue instead
            // of returning false, so its id stays in chosenGraderIds and goes on to the leftover
            // loop below.
            if (GraderType.NONE.equals(grader.getType()))
            {
              grader.setType(DelegatedGrader.GraderType.GROUPS);
              grader.setRandomCount(1);
            }
            else if(!GraderType.GROUPS.equals(grader.getType()))
            {
              // groups can only be appended to graders configured for groups
              continue;
            }

            grader.addGroup(groupId, true);
            chosenGraderIds.remove(index);
          }
        }
      }

      // add any leftover graders to the item and put the group in them with "append only"
      if (chosenGraderIds.size() > 0)
      {
        // Each leftover id becomes a new group grader holding only this attempt's group.
        for (Id id : chosenGraderIds)
        {
          DelegatedGrader grader = new DelegatedGrader();
          grader.setUserId(id);
          grader.setCanViewOthers(false);
          grader.setType(GraderType.GROUPS);
          grader.setRandomCount(1);
          grader.addGroup(groupId, true);
          gradableItem.addDelegatedGrader(grader, true);
        }
      }

      gbm.persistGradebookItem(gradableItem);
      success = true;
    }
    else
    {
      // An attempt must be identified by one of the two ids. With neither valid, nothing is loaded
      // for an owner and nothing is saved.
      success = false;
    }
    return success;
  }

  /**
   * Items without delegated grading are never view-only. For an attempt in reconciliation, only
   * users who can reconcile grades may edit. Otherwise the grader must be configured for this
   * student, or for the group when the attempt is a group attempt.
   */
  @Override
  public boolean isViewOnly(Id graderUserId, StageableAttempt attempt, GradableItem gradableItem, Id studentCourseUserId)
  {
    boolean viewOnly = false;

    if(gradableItem.isDelegatedGrading())
    {
      // viewOnly means - not able to run the grading page and set score or feedback

      if(attempt.getReconciliationMode() != null)
      {
        viewOnly = !GradebookSecurityUtil.userCanReconcileGrades();
      }
      else
      {
        Id groupId = (attempt instanceof GroupAttempt) ? ((GroupAttempt)attempt).getGroupId(): null;
        viewOnly = !DelegatedGraderDAO.get().isGraderConfiguredForUser(graderUserId, studentCourseUserId, gradableItem.getId(), groupId);
      }
    }

    return viewOnly;
  }

  @Override
  public boolean isCanOverrideGrade(StageableAttempt attempt, GradableItem item)
  {
    // Override is allowed on any item without delegated grading. On a delegated item it is allowed
    // only while the attempt is in reconciliation, and only to a user who can reconcile grades.
    return !item.isDelegatedGrading() ||
        (attempt.getReconciliationMode() != null && GradebookSecurityUtil.userCanReconcileGrades());
  }

  @Override
  public boolean isCanOverrideGroupMembers(StageableAttempt attempt, GradableItem item)
  {
    // On delegated items, group members can be changed only while the attempt is not in
    // reconciliation.
    return !item.isDelegatedGrading() || attempt.getReconciliationMode() == null;
  }


  @Override
  public boolean userCanGradeItem(Id graderUserId, Id gradableItemId)
  {
    // The select returns 1 only for an item with delegated grading turned on. getFirstInt is given
    // 0 as its argument, and a 0 result returns true without consulting any grader settings.
    JdbcQueryHelper query = new JdbcQueryHelper("select 1 from gradebook_main where pk1 = ? and delegated_grading_ind = 'Y'");
    query.setId(1, gradableItemId);

    // items without delegated grading can be graded by anyone
    return query.getFirstInt(0) == 0 ? true : DelegatedGraderDAO.get().userCanGradeDelegatedItem(graderUserId, gradableItemId);
  }

}
