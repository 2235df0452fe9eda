/*
 * Reads gradebook grade records and related attempt data, returning grade objects, id lists,
 * status maps, counts and yes/no checks. It queries in three ways: mapped select queries run
 * through the DAO support, named external queries whose result handlers fill a collection captured
 * from the calling method, and inline SQL run through JdbcQueryHelper. One piece of state is
 * shared across calls: a lazily built static copy of the grade mapping without the four comment
 * and feedback columns, which the lighter listing queries use. Several external queries take the
 * grader user id from the current context, so a context with a user must be in place before they
 * run. A positive version argument turns a full load into a delta load of rows changed after that
 * version.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Course;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access object for grade rows, typed as GradeWithAttemptScore and bound to the "Grade"
 * mapping. Its base mapping, from getDAOSupport(), includes the comment and feedback columns.
 */
public class GradeDAO extends SimpleDAO<GradeWithAttemptScore>
{
  
  /** Used for getGradeBookGradesForItem / getAllGradesForGradeBook etc.
   *  The columns selected from the DB contains large data (instructor comments/feedback) which needs it's own select during unmarshall.
   *  So for the top level gets above, we drop these mappings from a copy of the grade mappings.
   */
  private static DbObjectMap ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS = null ; //A cache for the DB mappings.

  /**
   * Only sets the starting capacity of the result lists. The lists still grow past 100 entries
   * when more rows come back.
   */
  private static final int INITIAL_NEW_LIST_SIZE = 100;

  /**
   * Shared instance handed out by get(). The public constructor still allows separate instances,
   * but all instances share the static cached mapping.
   */
  private static final GradeDAO INSTANCE = new GradeDAO();
  
  public GradeDAO()
  {
    // Binds this DAO to GradeWithAttemptScore and the "Grade" mapping. getDAOSupport() then
    // returns support built on that mapping.
    super(GradeWithAttemptScore.class, "Grade");
  }

  public static GradeDAO get()
  {
    return INSTANCE;
  }
  
  /**
   * Construct the GradeBookDAO with a list of mappings but WITHOUT these columns.
   *   instructorComments
   *   studentFeedbackComment
   *   attemptFeedback
   *   attemptFeedbackPublic
   * Cache the mapping for subsequent requests.
   * 
   * @return reference to a Grade DAOSupport object WITHOUT these columns.
   */
  private DAOSupport<GradeWithAttemptScore> getGradeBookGradesWithOUTComments()
  {
    // The reduced map is built only on the first call and reused after that.
    if (ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS == null)
    {
      // The mappings are removed from a clone, so the map behind getDAOSupport() keeps the comment
      // columns for the queries that need them.
      DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
      map.removeMapping("instructorComments");
      map.removeMapping("studentFeedbackComment");
      map.removeMapping("attemptFeedback");
      map.removeMapping("attemptFeedbackPublic");

      ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS = map;
    }

    // Each call wraps the one cached map in a new DAOSupport. Callers here use it only for
    // getMap().
    return new DAOSupport<GradeWithAttemptScore>(ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS);
  }

  public List<GradeWithAttemptScore> getAllGradesByGrabableItem(Id gradableItemId)
      throws PersistenceRuntimeException
  {
    // Uses the full mapping with comment columns and applies no version filter, so every grade row
    // for the item is loaded.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("gradableItemId", gradableItemId));
    return getDAOSupport().loadList(q);
  }

  public List<GradeWithAttemptScore> getGradeBookGradesForItem(Id gradableItemId, boolean showComments) throws PersistenceRuntimeException
  {
    // A version of 0 means the overload below adds no version filter and returns every grade for
    // the item.
    return getGradeBookGradesForItem(gradableItemId, showComments, 0);
  }

  public List<GradeWithAttemptScore> getGradeBookGradesForItem(Id gradableItemId, boolean showComments, long version) throws PersistenceRuntimeException
  {
    DbObjectMap map = null;
    
    // When comments are not wanted, the select is built on the reduced map, so the four comment
    // and feedback columns are never fetched.
    if (!showComments)
    {
      DAOSupport<GradeWithAttemptScore> daoSupportWithOUTComments = getGradeBookGradesWithOUTComments();
      map = daoSupportWithOUTComments.getMap();
    } else {
      map = getDAOSupport().getMap();
    }
    
    SimpleSelectQuery q = new SimpleSelectQuery(map);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("gradableItemId", gradableItemId));
    // With version 42, only rows whose version column is greater than 42 are returned. With 0 or a
    // negative value, all rows for the item are returned.
    if(version>0)
    {
      crit.add(activityBuilder.greaterThan("version", version));
    }
    // The query carries the chosen map, so the result matches the map picked above even though it
    // runs through the full DAO support.
    return getDAOSupport().loadList(q);
  }

  public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, long version)
      throws PersistenceRuntimeException
  {
    // A version of 0 falls back to the full load with no grading-period filter. Any other value,
    // including a negative one, runs the modified-grades query.
    if(version == 0)
      return getAllGradesForGradeBook(bookId, null);

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_modified_grades");
    // The book id is bound to the query's course_id parameter.
    query.setValue("course_id", bookId);
    query.setValue("version", version);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    // Unmarshalling uses the reduced map, so grades from this delta load never carry the comment
    // or feedback fields.
    query.addMap(getGradeBookGradesWithOUTComments().getMap());
    
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>(INITIAL_NEW_LIST_SIZE);
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery qry, ResultSet rst) throws SQLException, PersistenceException
      {
        // The unmarshaller reads the current row of rst by the mapped columns. can_grade is not
        // part of the mapping, so it is read from the same row separately.
        DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();
        while(rst.next())
        {
          GradeWithAttemptScore grade = (GradeWithAttemptScore) um.unmarshall();
          grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
          listOfGrades.add(grade);
        }

        // The returned array copy is the query's own result, but this method hands back the
        // captured listOfGrades that the handler filled.
        return Arrays.asList(listOfGrades.toArray());
      }
    });
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // The checked exception is wrapped, so callers only see PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
    return listOfGrades;
  }

  //get all grades for the gradebook - optional - only grades in a certain grading period
  public List<GradeWithAttemptScore> getAllGradesForGradeBook( Id bookId, Id gradingPeriodId ) throws PersistenceRuntimeException
  {
    return getAllGradesForGradeBook( bookId, gradingPeriodId, false );
  }

  public List<GradeWithAttemptScore> getGradesForCalculatedGradesRefresh( Id bookId ) throws PersistenceRuntimeException
  {
    // Passing true sets onlyIfNeedsCalcGradeUpdate, and no grading period is given. The external
    // query decides which rows that flag keeps.
    return getAllGradesForGradeBook( bookId, null, true );
  }

  //get all grades for the gradebook - optional - only grades in a certain grading period
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(final Id bookId, final Id gradingPeriodId, boolean forComputedGradeRefresh) throws PersistenceRuntimeException
  {
    ExternalSelectQuery query =  ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_all_grades");
    query.setValue("course_id", bookId);
    
    // restrict to the grading period when a valid one is given
    if(Id.isValid(gradingPeriodId))
    {
      query.setVariable("with_grading_period", true );
      query.setValue("grading_period_id", gradingPeriodId);
    }
    else
    {
      query.setVariable("with_grading_period", false );
    }
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    query.setVariable("onlyIfNeedsCalcGradeUpdate", forComputedGradeRefresh);
    
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>(INITIAL_NEW_LIST_SIZE);
    query.setResultHandler(new ResultHandler()
    {
      public List<Object> processResults(SelectQuery query, java.sql.ResultSet rst)
      {
        // Columns are read by position, 1 to 21. Their order must match the select list of the
        // external query gradebook.get_all_grades, or fields will be filled from the wrong
        // columns.
        JdbcQueryHelper getAllGrades = new JdbcQueryHelper(rst);

        while( getAllGrades.next() )
        {
          GradeWithAttemptScore grade = new GradeWithAttemptScore();
          // The book id is not read from the row. It is copied from the argument onto each grade.
          grade.setBookPk1(bookId);
          grade.setId(getAllGrades.getId(1, GradeWithAttemptScore.DATA_TYPE));
          grade.setGradableItemId(getAllGrades.getId(2, GradableItem.DATA_TYPE));
          grade.setGradingPeriod(getAllGrades.getId(3, GradingPeriod.DATA_TYPE));
          grade.setCourseUserId(getAllGrades.getId(4, CourseUserInformation.DATA_TYPE));
          grade.setAttemptId(getAllGrades.getId(5, AttemptDetail.DATA_TYPE));
          grade.setStatus(getAllGrades.getString(6));
          grade.setAttemptStatus(getAllGrades.getInt(7));
          grade.setAttemptScore(getAllGrades.getDouble(8));
          grade.setAttemptGrade(getAllGrades.getString(9));
          grade.setLastAttemptDate(getAllGrades.getCalendar(10));
          grade.setAttemptLastGradedDate(getAllGrades.getCalendar(11));
          grade.setManualScore(getAllGrades.getDouble(12));
          grade.setManualGrade(getAllGrades.getString(13));
          grade.setOverrideDate(getAllGrades.getCalendar(14));
          grade.setExempt(getAllGrades.getYesNo(15));
          grade.setExcluded(getAllGrades.getYesNo(16));
          grade.setHasExemptAttempt(getAllGrades.getYesNo(17));
          grade.setAttemptCardinality(getAllGrades.getString(18));
          // The row version is kept on each grade, so a caller can later ask for changes after the
          // highest version it has seen.
          grade.setVersion(getAllGrades.getRowVersion(19));
          grade.setCanGrade( getAllGrades.getYesNo(20) );
          grade.setGradedAnonymously( getAllGrades.getYesNo(21, false ) );

          listOfGrades.add(grade);
        }
        
        // The grades reach the caller through the captured listOfGrades, so the query's own result
        // list is left empty.
        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // Failures here are wrapped in a plain RuntimeException, not PersistenceRuntimeException, so
      // callers catching only the latter will not catch them.
      throw new RuntimeException( e );
    }

    return listOfGrades;
  }

  /**
   * Gets the attempt statuses of the course's grades, keyed by grade id.
   *
   * @param courseId the course key
   * @param version if positive, only grades changed after this version
   *
   * @return the attempt statuses by grade id
   *
   */
  public Map<Id, AttemptStatus> getAttemptStatus(Id courseId, long version) throws PersistenceRuntimeException
  {
    // With no student, item or book data, this returns statuses for the whole course. A positive
    // version turns it into a delta load.
    return getAttemptStatus(courseId, version, null, null, null);
  }

  public AttemptStatus getGradeAttemptStatus( Id itemId, Id studentId ) throws PersistenceRuntimeException
  {
    // A valid item id switches the query to the single-item form, where course_id is not bound,
    // and the student id adds the single-student filter. So the result holds only the matching
    // grades.
    Map<Id, AttemptStatus> statuses = getAttemptStatus( null, 0, studentId, itemId, null );
    if( statuses.isEmpty() )
    {
      return null;
    }
    // When several grades match, which status is returned depends on the HashMap's iteration
    // order.
    return statuses.values().iterator().next();
  }

  public Map<Id, AttemptStatus> getAttemptStatus( Id courseId, Id studentId ) throws PersistenceRuntimeException
  {
    return getAttemptStatus( courseId, 0, studentId, null, null );
  }

  private Map<Id, AttemptStatus> getAttemptStatus( Id courseId, long version, Id studentId, Id itemId, BookData bookData ) throws PersistenceRuntimeException
  {
    // Filled by the result handler while the query runs. It is read only afterwards, when bookData
    // is given.
    final Map<Id, Boolean> needsReconcileMap = new HashMap<Id, Boolean>();
    String queryKey = "gradebook2/gradebook/gradebook.get_attempt_status_by_course";

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);

    // The item filter replaces the course filter. A valid item id means courseId is never bound to
    // this query.
    if( Id.isValid( itemId ) )
    {
      query.setVariable( "forSingleItem", true );
      query.setValue( "item_id", itemId );
    }
    else
    {
      query.setValue("course_id", courseId);
    }

    // The delta branch takes priority. A positive version ignores studentId, so the student filter
    // is applied only when version is 0 or less.
    if(version > 0)
    {
      query.setValue("version", version);
      query.setVariable("delta", true);
    }
    else if( Id.isValid( studentId ) )
    {
      query.setVariable("delta", false);
      query.setVariable( "forSingleStudent", true );
      query.setValue( "student_id", studentId );
    }
    else
    {
      query.setVariable("delta", false);
      query.setVariable( "forSingleStudent", false );
    }
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    
    query.setResultHandler(new ResultHandler()
    {
      // Built once per handler and used only to unmarshall the "status" column of each row.
      DbObjectMap _objectMap = AnnotationMappingFactory.getMap(AttemptDetail.class);

      public List<Object> processResults(SelectQuery innerQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        Map<Id, AttemptStatus> result = new HashMap<Id, AttemptStatus>();
        while( rst.next() )
        {
          AttemptStatus status = (AttemptStatus)_objectMap.getMapping("status").unmarshall(null, rst, ""); 
          Id gradeId = Id.generateId(GradeWithAttemptScore.DATA_TYPE, rst.getLong("pk1"));
          // This is written before the NEEDS_GRADING check, so for a grade with several rows the
          // last row's needs_reconcile flag is the one kept.
          needsReconcileMap.put( gradeId, new Boolean( (DbUtil.getInteger(rst, "needs_reconcile", 0) > 0 ) ) );
          // Rows for one grade combine as follows. With rows COMPLETED, NEEDS_GRADING, COMPLETED,
          // the first is stored, the second replaces it, and the third is skipped. So
          // NEEDS_GRADING sticks once seen, and otherwise the last row wins.
          AttemptStatus prevStatus = result.get( gradeId );
          //If any attempt needs grading, set status to NEEDS GRADING (only)
          if (prevStatus != null && prevStatus.equals(AttemptStatus.NEEDS_GRADING))
          {
            //If prevStatus is needs grading, then ignore rest
            continue;
          } else {
            result.put( gradeId, status );
          }
        }
        List<Object> results = new ArrayList<Object>();
        // The status map is the single element of the handler's result list. It is read back below
        // through QueryLoader.
        results.add(result);
        return results;
      }
    });
    
    
    try
    {
      query.run();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
    
    // Only setBookDataAttemptStatus passes book data, so only that path records reconcile
    // information.
    if( bookData != null )
    {
      // The delegated-attempt lookup runs only for users allowed to reconcile grades. The
      // needs-reconcile map below is set for every caller that gave book data.
      if( GradebookSecurityUtil.userCanReconcileGrades() )
      {
        String queryKey2 = "gradebook2/gradebook/gradebook.get_all_graded_delegated_attempts";

        ExternalSelectQuery query2 = ExternalQueryFactory.getInstance().loadSelect(queryKey2);
        query2.setValue("course_id", courseId);
        List<Id> attemptIds = ExternalQueryPatterns.getIdList(query2, AttemptDetail.DATA_TYPE);
        // When getIdList returns null, the attempt reconcile list on bookData is left as it was.
        if (attemptIds != null)
        {
          bookData.setAttemptNeedsReconcile( attemptIds );
        }

      }    
      // The map must be set after query.run(), because the handler fills it during the run.
      bookData.setNeedsReconcile( needsReconcileMap );
    }
    // Returns the map the handler produced during the run, or null if the query produced no result
    // list.
    List<Map<Id, AttemptStatus>> results = new QueryLoader<Map<Id, AttemptStatus>>().getResults(query);
    if (results != null && !results.isEmpty())
    {
      return results.get(0);
    }
    return null;
  }

  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId)
      throws KeyNotFoundException
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("gradableItemId", gradeableItemId));
    crit.add(activityBuilder.equal("courseUserId", courseUserId));
    // Filters on both the item and the course membership. The declared KeyNotFoundException covers
    // the case where no grade matches.
    return getDAOSupport().load(q);

  }

  public Id getGradeId(Id courseUserId, Id itemId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_grade_id");
    query.setResultHandler(new ResultHandler()
    {
      public List<Object> processResults(SelectQuery innerQuery, ResultSet rst) throws SQLException
      {
        List<Object> results = new ArrayList<Object>();
        if(rst.next())
        {
          // Only the first row's key is kept, so at most one id comes back even if several rows
          // match.
          results.add(rst.getLong(1));
        }
        return results;
      }
    });
    query.setValue("item_id", itemId);
    query.setValue("course_user_id", courseUserId);
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<Long> results = new QueryLoader<Long>().getResults(query);
    // No matching grade gives null rather than an exception.
    if(results.isEmpty())
    {
      return null;
    }
    try
    {
      // The raw key is wrapped as an Id of the GradeDetail data type.
      return Id.generateId(GradeDetail.DATA_TYPE, results.get(0));
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  //get all grades for the student, by CMembership Id
  public List<GradeWithAttemptScore> getStudentGrades(final Id studentId, boolean showComments)
  {
    DbObjectMap map = null;
    
    // Uses the same column choice as getGradeBookGradesForItem. Without comments, the reduced map
    // is used for unmarshalling.
    if (!showComments)
    {
      DAOSupport<GradeWithAttemptScore> daoSupportWithOUTComments = getGradeBookGradesWithOUTComments();
      map = daoSupportWithOUTComments.getMap();
    } else {
      map = getDAOSupport().getMap();
    }
        
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getFullStudentGrades");
    query.setValue("course_user_id", studentId);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    query.addMap(map);
    
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>(INITIAL_NEW_LIST_SIZE);
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery qry, ResultSet rst) throws SQLException, PersistenceException
      {
        DbUnmarshaller um = ((ExternalSelectQuery)qry).getUnmarshaller();
        while (rst.next())
        {
          GradeWithAttemptScore aGrade = (GradeWithAttemptScore)um.unmarshall();
          // can_grade is not in either mapping, so it is read directly from the current row for
          // each grade.
          aGrade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
          listOfGrades.add(aGrade);
        }
        return Arrays.asList(listOfGrades.toArray());
      }      
    });
    
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return listOfGrades;
  }
  

  //get the grades for the student since the last graded date
  public List<GradeWithAttemptScore> getStudentGrades(Id userId, final long lastGradedDate)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getStudentGrades");
    query.setValue("user_id", userId);
    //filter by last Graded time if we are checking to see if grades have been modified
    //since the last graded date.
    final boolean checkAgainstGivenDate = lastGradedDate > 1;
    if(checkAgainstGivenDate)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(lastGradedDate);
      query.setValue("lastGradedDate",cal);
    }
    // The flag is set in both cases, so the external query can include or leave out its date
    // condition.
    query.setVariable("checkLastGradedDate",checkAgainstGivenDate);
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<GradeWithAttemptScore>();
    query.setResultHandler(new ResultHandler()
    {
      public List<Object> processResults(SelectQuery query, java.sql.ResultSet rst)
      {
        JdbcQueryHelper getAllGrades = new JdbcQueryHelper(rst);
        while(getAllGrades.next())
        {
          GradeWithAttemptScore aGrade = new GradeWithAttemptScore();
          aGrade.setId(getAllGrades.getId(1,GradeWithAttemptScore.DATA_TYPE));
          aGrade.setGradableItemId(getAllGrades.getId(2,GradableItem.DATA_TYPE));
          aGrade.setCourseUserId(getAllGrades.getId(3, CourseUserInformation.DATA_TYPE));
          aGrade.setAttemptGrade(getAllGrades.getString(4));
          aGrade.setAttemptLastGradedDate(getAllGrades.getCalendar(5));
          aGrade.setManualGrade(getAllGrades.getString(6));
          
          // Item data from the same row is put on a new GradableItem attached to the grade. It is
          // not loaded through the item mapping.
          GradableItem item = new GradableItem();
          item.setCourseId(getAllGrades.getId(7, Course.DATA_TYPE));
          item.setTitle(getAllGrades.getString(8));
          item.setDisplayTitle(getAllGrades.getString(9));          
          aGrade.setOverrideDate(getAllGrades.getCalendar(10));
          aGrade.setAttemptId(getAllGrades.getId(11,AttemptDetail.DATA_TYPE));
          aGrade.setAttemptGrade(getAllGrades.getString(12));
          aGrade.setAttemptScore(getAllGrades.getDouble(13));
          item.setPoints(getAllGrades.getDouble(14));
          item.setGradingSchemaId(getAllGrades.getId(15, GradingSchema.DATA_TYPE));
          aGrade.setAttemptStatus(getAllGrades.getInt(16));
          // The item is attached only after all of its positional columns have been read from this
          // row.
          aGrade.setGradableItem(item);
          
          listOfGrades.add(aGrade);
        }
        // As in the other handlers, grades reach the caller through the captured list, not through
        // this return value.
        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException( e );
    }
    return listOfGrades;
  }

  //get the last graded date for student in all courses
  public Map<Id, Calendar> getLastGradedDateInCourse(final Id userId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getLastGradedDate");
    query.setValue("user_id", userId);
    final Map<Id, Calendar> lastGradedDates = new HashMap<Id, Calendar>();
    query.setResultHandler(new ResultHandler()
    {
      public List<Object> processResults(SelectQuery query, java.sql.ResultSet rst)
      {
        JdbcQueryHelper getAllDates = new JdbcQueryHelper(rst);
        while(getAllDates.next())
        {
          // Keyed by course id. If a course appears in more than one row, the later row's date
          // replaces the earlier one.
          lastGradedDates.put(getAllDates.getId(1, Course.DATA_TYPE), getAllDates.getCalendar(2));
        }
        return Collections.emptyList();
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException( e );
    }
    return lastGradedDates;
  }

  //get the ids of the user's grades in deleted or hidden columns
  public List< Id > getUnavailableColumnIds(Id userId)
  {
    // A column is unavailable when it is deleted or not visible. The join on crsmain_pk1 keeps
    // only grades whose column belongs to the same course as the user's membership.
    String queryString =
             "SELECT gb.pk1 " +
             "FROM gradebook_grade gb " +
             " INNER JOIN course_users cu ON gb.course_users_pk1=cu.pk1 " + 
             " INNER JOIN gradebook_main gm ON gm.pk1 = gb.gradebook_main_pk1 AND cu.crsmain_pk1 = gm.crsmain_pk1 " +
             " WHERE ( gm.deleted_ind = 'Y' or gm.visible_ind = 'N' ) and cu.users_pk1 = ? ";

    JdbcQueryHelper query = new JdbcQueryHelper(queryString);
    //One and only question mark
    query.setId(1, userId);

    //Multiple are expected to be returned.
    List< Id > list = query.getAllIds( GradeWithAttemptScore.DATA_TYPE );
    return list;
  }

  //get the ids of courses with grade activity for the user
  public List< Id > getGradeActivityCount(Id userId, long lastViewTime)
  {
    // The inner select groups by grade and course, so each grade with activity gives one row. The
    // outer select does not remove duplicates, so a course with two such grades appears twice in
    // the list.
    String queryString =
             " SELECT crsmain_pk1 FROM " +
             "( SELECT gb.pk1, cu.crsmain_pk1 FROM course_users cu " +
             " INNER JOIN gradebook_grade gb ON ( gb.course_users_pk1 = cu.pk1 and gb.status=1 ) " +
             "INNER JOIN gradebook_main gm ON ( gb.gradebook_main_pk1 = gm.pk1 AND gm.visible_ind = 'Y' AND cu.crsmain_pk1 = gm.crsmain_pk1 ) " + 
             " LEFT JOIN attempt a ON a.gradebook_grade_pk1 = gb.pk1 " +
             " WHERE cu.users_pk1 = ? " +
             " AND ( CASE " +
             //first non-null of the attempt's graded, modified and attempt dates
             " WHEN (a.last_graded_date is not null) then a.last_graded_date " + 
             " WHEN (a.first_graded_date is not null) then a.first_graded_date " +
             " WHEN (a.date_modified is not null) then a.date_modified " +
             " ELSE a.attempt_date " +
             " END IS NOT NULL OR gb.last_override_date IS NOT NULL) " +
             " AND cu.row_status = 0 AND cu.available_ind = 'Y' AND cu.role = 'S' AND gb.exempt_ind = 'N' " +
             " AND gm.deleted_ind = 'N' ";

    // Time filter. With lastViewTime above 1, an activity date or override date must be later than
    // that time. With 0 or 1, all activity counts.
    if(lastViewTime > 1)
    {
      queryString += " AND ( " +
                     " CASE" +
                              " WHEN (a.last_graded_date IS NOT NULL) THEN a.last_graded_date " +
                              " WHEN (a.first_graded_date IS NOT NULL) THEN a.first_graded_date " +
                              " WHEN (a.date_modified IS NOT NULL) THEN a.date_modified " +
                              " ELSE a.attempt_date" +
                              " END > ? OR gb.last_override_date > ? ) ";
    }

    // The derived table is closed and aliased here. The string must be completed before the helper
    // is built, because the parameter positions depend on the final SQL.
    queryString +=   " GROUP BY gb.pk1, cu.crsmain_pk1)" +
                     " gb ";



    JdbcQueryHelper query = new JdbcQueryHelper(queryString);
    //First question mark is the user
    query.setId(1, userId);

    if(lastViewTime > 1)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(lastViewTime);
      // Both later placeholders get the same time. Position 2 is the CASE date and position 3 is
      // the override date.
      query.setCalendar(2, cal);
      query.setCalendar(3, cal);
    }

    //Multiple are expected to be returned.
    List< Id > list = query.getAllIds( Course.DATA_TYPE );
    return list;
  }

  public boolean hasAttemptInProgress(Id gradeId)
  {
    // Counts attempts on the grade whose status is neither 6 nor 7. Any such attempt makes the
    // result true.
    final String sql = "select count(1) from attempt where gradebook_grade_pk1=? and " +
            "status<>6" +
            " and status<>7";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);

    Integer count = query.getFirstInt(0);
    return count.intValue() > 0;

  }

  public boolean hasGrades(Id gradableItemId)
  {
    // A grade row counts when it has an attempt, an exempt attempt, a manual grade or an
    // exemption. Any one of these is enough.
    final String sql = "select count( 1 ) " +
                       "from gradebook_grade " +
                       "where gradebook_main_pk1 = ? " +
                       "and ( last_attempt_pk1 is not null " +
                       "or exempt_attempt_ind = 'Y' " +
                       "or manual_grade is not null " +
                       "or exempt_ind = 'Y' )";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);

    Integer count = query.getFirstInt(0);
    return count.intValue() > 0;
  }
  public boolean isExempted( Id gradeId )
  {
    final String sql = "select exempt_ind from gradebook_grade where pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);

    // Reads exempt_ind for the grade. false is passed for the case where no value is read.
    return query.getFirstYesNo(false);
  }

  
  public boolean isValidCombination( Id courseId, Id gradableItemId, Id courseMembershipId )
  {
    // True only when the item exists in that course, is not calculated and not deleted, and the
    // membership belongs to the same course. A mismatch in any one of these gives no row.
    final String sql = " select gm.pk1 "
                       + " from gradebook_main gm"
                       + " where gm.pk1 = ?"
                       + " and calculated_ind = 'N'"
                       + " and deleted_ind= 'N' "
                       + " and gm.crsmain_pk1 = ?"
                       + " and gm.crsmain_pk1 in ( select crsmain_pk1 from course_users cu where cu.pk1=? )";

    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    query.setId(1, gradableItemId);
    query.setId(2, courseId); 
    query.setId(3, courseMembershipId);
       
    try
    {
      query.executeQuery();
      // Reports whether any row matched. The helper is closed in finally whether the query
      // succeeds or throws.
      return query.next();
    }
    finally
    {
      query.close();
    }
  }
  
  /** Gets the count for how many students have received grades, attempt, exemption or override status
   */
  public int getCountOfGradeRecords( Id itemId )
  {
    // This counts a row as exempted only when exempt_ind is 'Y', as hasGrades does.
    final String sql = "select count(1) from gradebook_grade where gradebook_main_pk1=? and " +
                       "(last_attempt_pk1 is not null or manual_grade is not null or exempt_ind = 'Y')";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, itemId);
   
    try
    {
      query.executeQuery();
      // A count query always returns exactly one row, so the result is read without checking
      // next().
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }

  public void setBookDataAttemptStatus(BookData book, Id courseId, long version)
  {
    // The only caller that passes book data. It fills the book's reconcile information along with
    // the whole-course attempt statuses, or the delta when version is positive.
    book.setAttemptStatus(getAttemptStatus(courseId, version, null, null, book));
  }

}
