package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.util.Calendar;
import java.util.List;

public final class GradeDetailDAO extends SimpleDAO<GradeDetail>
{
  /**
   * Lazily built, shared maps for the filtered persist paths. Each is a clone of the full map with
   * comment mappings removed, so it is built once and reused by every instance.
   */
  private static DbObjectMap ONLY_GRADE;
  private static DbObjectMap GRADE_WITH_FOR_STUDENT_COMMENTS;
  private static DbObjectMap GRADE_WITH_INSTRUCTOR_COMMENTS;

  private static final String GRADEBOOK_GRADE_ALIAS = "g";
  private static final String COURSE_USERS_ALIAS = "c";
  private static final String GRADEBOOK_SETTIINGS_ALIAS = "s";

  /**
   * Private constructor; instances come only from get(), which builds a new DAO on every call.
   */
  private GradeDetailDAO()
  {
    super(GradeDetail.class, "GradeDetail");
  }

  static public GradeDetailDAO get()
  {
    return new GradeDetailDAO();
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  public DbObjectMap getGradeDetailMap()
  {
      return getDAOSupport().getMap();
  }

  /**
   * Runs the update_gradebook_grade procedure for the grade.
   * 
   * @param gradeId
   */
  public void updateGrade(Id gradeId)
  {
    SimpleProcedureQuery q = new SimpleProcedureQuery("update_gradebook_grade");

    q.addInputParameter(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false), gradeId);

    getDAOSupport().execute(q);
  }

  /**
   * Loads the grades available for a specific course
   * 
   * @param courseId
   * @return List of GradeDetail objects
   */
  public List<GradeDetail> getGradeDetailByCourse(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }
    return getGradeDetailByCourseQuery(getDAOSupport().getMap(), courseId);
  }

  public List<GradeDetail> getGradeDetailForArchivingByCourse(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    // The field list limits what archiving reads, so the grade and comment columns are loaded but
    // status, attempt ids and averages are not. Both instructor and student comments are listed.
    String[] fields = { "id", "gradableItemId", "courseUserId", "exempt", "excluded", "manualGrade", "manualScore",
        "instructorComments", "studentComments", "overrideDate" };
    DbObjectMap map = new FilteredDbObjectMap(getDAOSupport().getMap(), fields);
    return getGradeDetailByCourseQuery(map, courseId);
  }

  /**
   * Shared by the full and archive loaders. Only the passed map decides which columns are filled
   * in.
   */
  private List<GradeDetail> getGradeDetailByCourseQuery(DbObjectMap map, Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(map, "g");
    q.setSingleObject(true);

    // The inner join against gradable items keeps only grades whose item is in the course and not
    // deleted. Grades of deleted items are left out.
    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false).getCriteria();

    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    c.add(m.equal("deleted", false));

    // This reference is the join condition that ties each item row to the grade's gradableItemId.
    // Without it, every grade would pair with every item of the course.
    c.add(m.equal("id", new Reference("g", "gradableItemId")));

    return getDAOSupport().loadList(q);
  }

  /**
   * Returns the grade detail object associated to the passed in attempt
   * 
   * @param attemptId
   * @return GradeDetail
   */
  public GradeDetail getGradeDetailByAttempt(Id attemptId)
  {
    // An attempt points at its grade through gradeId, so the join runs from the attempt back to
    // the grade. A missing attempt gives null, not an exception.
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "g");
    q.setSingleObject(true);

    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, AttemptDAO.get().getMap(), "a", false).getCriteria();

    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("id", attemptId));
    c.add(a.equal("gradeId", new Reference("g", "id")));

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Loads only gradableItemId and courseUserId. Other fields, including id, are left unset, so the
   * result must not be persisted as is.
   */
  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId)
  {
    DbObjectMap map = getDAOSupport().getMap();
    map = new FilteredDbObjectMap(map, new String[] { "gradableItemId", "courseUserId" });
    SimpleJoinQuery q = new SimpleJoinQuery(map, "g");
    q.setSingleObject(true);

    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, AttemptDAO.get().getMap(), "a", false).getCriteria();

    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("id", attemptId));
    c.add(a.equal("gradeId", new Reference("g", "id")));

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Get the grade detail object associated to a pair of Ids
   * 
   * @param gradableItemId
   * @param courseUserId
   * @return A GradeDetail instance holding the detail or null of none exists
   */
  public GradeDetail getGradeDetail(Id gradableItemId, Id courseUserId)
  {
    // This expects at most one grade per item and course user. No match gives null.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(GradeDetailDef.GRADABLE_ITEM_ID, gradableItemId);
    q.addWhere(GradeDetailDef.COURSE_USER_ID, courseUserId);

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Get the grade detail object for a gradable item and user
   * 
   * @param gradableItemId
   * @param userId
   * @return A GradeDetail instance holding the detail or null if none exists
   */
  public GradeDetail getGradeDetailByItemAndUserId(Id gradableItemId, Id userId)
  {
    // Matches by user id, not course membership id, by joining course user information on
    // courseUserId.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseUserInformation.class),
        COURSE_USERS_ALIAS, "id", GradeDetailDef.COURSE_USER_ID, false);
    Criteria joinCriteria = j.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    Criteria mainCriteria = query.getCriteria();
    CriterionBuilder g = mainCriteria.createBuilder(GRADEBOOK_GRADE_ALIAS);
    mainCriteria.add(g.equal(GradeDetailDef.GRADABLE_ITEM_ID, gradableItemId));

    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }

  }

  /**
   * Get all the grade detail objects associated to the passed in user id. This includes across all courses.
   * 
   * @param userId
   * @return A List of GradeDetail instances holding the details
   */
  public List<GradeDetail> getGradeDetailByUserId(Id userId)
  {
    // The join has no course filter, so grades from every course the user belongs to are returned.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseUserInformation.class),
        COURSE_USERS_ALIAS, "id", GradeDetailDef.COURSE_USER_ID, false);
    Criteria joinCriteria = j.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    return getDAOSupport().loadList(query);
  }

  /**
   * Get all the grade detail objects of a course whose gradable item is the public item of the course's
   * gradebook settings.
   * 
   * @param courseId
   * @return A List of GradeDetail instances holding the details
   */
  public List<GradeDetail> getGradeDetailForExternalGradeByCourseId(Id courseId)
  {
    // Joins on publicItemId, so only grades of the column set as the course's public item are
    // returned.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    SimpleJoinQuery.Join joinToSettings = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(GradebookSettings.class), GRADEBOOK_SETTIINGS_ALIAS, "publicItemId",
        GradeDetailDef.GRADABLE_ITEM_ID, false);
    Criteria joinCriteria = joinToSettings.getCriteria();

    CriterionBuilder m = joinCriteria.createBuilder(GRADEBOOK_SETTIINGS_ALIAS);
    joinCriteria.add(m.equal("courseId", courseId));

    return getDAOSupport().loadList(query);
  }

  /**
   * Get all the grade detail objects of the passed in user id whose gradable item is the public item of a
   * gradebook settings record
   * 
   * @param userId
   * @return A List of GradeDetail instances holding the details
   */
  public List<GradeDetail> getGradeDetailForExternalGradeByUserId(Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    // The settings join has no extra criteria; it only limits grades to items that are some
    // course's public item.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradebookSettings.class),
        GRADEBOOK_SETTIINGS_ALIAS, "publicItemId", GradeDetailDef.GRADABLE_ITEM_ID, false);

    SimpleJoinQuery.Join joinToCourseUsers = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(CourseUserInformation.class), COURSE_USERS_ALIAS, "id", GradeDetailDef.COURSE_USER_ID, false);
    Criteria joinCriteria = joinToCourseUsers.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    return getDAOSupport().loadList(query);
  }

  /**
   * @param gradableItemId
   * @param courseUserIds
   * @return List of GradeDetail objects
   * @throws PersistenceRuntimeException
   */
  public List<GradeDetail> getGradeDetailByItemIdAndCourseUserIds(Id gradableItemId, Id[] courseUserIds)
      throws PersistenceRuntimeException
  {
    // An empty courseUserIds array gives an empty IN list. How that is rendered depends on the
    // query builder.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "g");
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("g");
    criteria.add(builder.in(GradeDetailDef.COURSE_USER_ID, (Object[]) courseUserIds));
    criteria.add(builder.equal(GradeDetailDef.GRADABLE_ITEM_ID, gradableItemId));
    return getDAOSupport().loadList(query);
  }

  /**
   * Get the grade detail objects for a user
   * 
   * @param courseUserId
   * @return A list of GradeDetail objects
   */
  public List<GradeDetail> getGradeDetailByCourseUser(Id courseUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(GradeDetailDef.COURSE_USER_ID, courseUserId);

    return getDAOSupport().loadList(q);
  }

  /**
   * Get grade detail objects associated with a gradeable item
   * 
   * @param gradeableItemId
   * @return List of GradeDetail objects
   */
  public List<GradeDetail> getGradeDetails(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(GradeDetailDef.GRADABLE_ITEM_ID, gradeableItemId);

    return getDAOSupport().loadList(q);
  }

  /**
   * Get grade detail objects associated with a gradeable item and a course
   * 
   * @param gradeableItemId
   * @param courseId
   * @param getChildMemIds
   *          - whether to populate the child course membership ids (instead of the parent)
   * @return List of GradeDetail objects
   */
  public List<GradeDetail> getGradeDetails(Id gradeableItemId, Id courseId, boolean getChildMemIds)
      throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    // Membership may be stored against either the child or the parent course. Matching courseId on
    // either column picks up grades in merged courses.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseUserInformation.class), COURSE_USERS_ALIAS, "id",
        GradeDetailDef.COURSE_USER_ID, false);

    Criteria c = query.getCriteria();
    c.add(c.createBuilder(GRADEBOOK_GRADE_ALIAS).equal(GradeDetailDef.GRADABLE_ITEM_ID, gradeableItemId));
    c.add(c.or(c.createBuilder(COURSE_USERS_ALIAS).equal("childCourseId", courseId), c
        .createBuilder(COURSE_USERS_ALIAS).equal("courseId", courseId)));

    List<GradeDetail> results = getDAOSupport().loadList(query);
    // Swapping ids only changes the loaded objects, not stored rows.
    return getChildMemIds ? getChildCourseMembershipIds(results, courseId) : results;
  }

  /**
   * Replaces the parent course membership ids of the grades with the child course membership ids when the
   * course is a child course.
   * 
   * @param results
   * @param courseId
   * @return the passed in list
   * @throws PersistenceException
   */
  private List<GradeDetail> getChildCourseMembershipIds(List<GradeDetail> results, Id courseId) throws PersistenceException
  {
    // Only when courseId has a parent are ids swapped to the child's memberships. If any lookup
    // finds no key, it stops there. Grades already changed keep their new ids and the rest keep
    // the parent ids.
    try
    {
      if (null != CourseCourseDbLoader.Default.getInstance().loadParent(courseId))
      {
        CourseMembershipDbLoader cml = CourseMembershipDbLoader.Default.getInstance();
        for (GradeDetail grade : results)
        {
          Id parentCourseMemId = grade.getCourseUserId();
          CourseMembership mem = cml.loadByChildCourseIdAndParentCourseMembershipId(courseId, parentCourseMemId);
          grade.setCourseUserId(mem.getId());
        }
      }
    }
    catch (KeyNotFoundException ex)
    {
      // keep the ids as loaded
    }
    return results;
  }

  /**
   * Get the manual grade objects associated with a gradeable item
   * 
   * @param gradeableItemId
   * @return List of GradeDetail objects
   */
  public List<GradeDetail> getOverriddenGradeDetails(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(GradeDetailDef.GRADABLE_ITEM_ID, gradeableItemId);
    // A row counts as overridden only when manualGrade is not null; a manual score alone does not
    // qualify.
    q.addNotNullWhere(GradeDetailDef.MANUAL_GRADE);

    return getDAOSupport().loadList(q);
  }

  /**
   * Create and persist a grade that has no attempts
   * 
   * @param courseUserId
   * @param itemId
   * @return The Id of the new grade
   */
  public Id createNullGrade(Id courseUserId, Id itemId)
  {
    GradeDetail grade = new GradeDetail();
    grade.setCourseUserId(courseUserId);
    grade.setGradableItemId(itemId);

    // The new grade has only its membership and item set. Its id is available only after persist.
    persist(grade);
    return grade.getId();
  }

  /**
   * Provides a DAOSupport unique to this class. We don't want the comment field marked as dirty if it has not
   * been modified. I guess we could check before hand but this will get the same result. Order of
   * operations is not that important here either, so we can make use of the static area.
   */
  private DAOSupport<GradeDetail> getOnlyGradeDAOSupport()
  {
    // The lazy start is not synchronized, so two threads may both build the map. Both copies are
    // the same, so either can win.
    if (ONLY_GRADE == null)
    {
      // Clone first, because removing from the shared map would strip comments from every other
      // user of this DAO.
      DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
      map.removeMapping(GradeDetailDef.INSTRUCTOR_COMMENTS);
      map.removeMapping("studentComments");

      ONLY_GRADE = map;
    }

    return new DAOSupport<GradeDetail>(ONLY_GRADE);
  }

  private DAOSupport<GradeDetail> getGradeWithStudentCommentsDAOSupport()
  {
    if (GRADE_WITH_FOR_STUDENT_COMMENTS == null)
    {
      DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
      map.removeMapping(GradeDetailDef.INSTRUCTOR_COMMENTS);

      GRADE_WITH_FOR_STUDENT_COMMENTS = map;
    }

    return new DAOSupport<GradeDetail>(GRADE_WITH_FOR_STUDENT_COMMENTS);
  }

  private DAOSupport<GradeDetail> getGradeWithInstructorCommentsDAOSupport()
  {
    if (GRADE_WITH_INSTRUCTOR_COMMENTS == null)
    {
      DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
      map.removeMapping("studentComments");
      GRADE_WITH_INSTRUCTOR_COMMENTS = map;
    }

    return new DAOSupport<GradeDetail>(GRADE_WITH_INSTRUCTOR_COMMENTS);
  }

  /**
   * persistGrade Generic method to save a grade stuff
   * 
   * @param gd
   *          The GradeDetail instance
   * @param exemptChanged
   *          Is the exempt ui-control dirty
   * @param notesChanged
   *          Is the grade column notes box dirty
   * @param commentsChanged
   *          Is the comments link dirty
   */
  public void persistGrade(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
  {
    // Clone per call, since the removals below depend on this call's flags and must not leak into
    // the shared map.
    DbObjectMap map = (DbObjectMap) getMap().clone();

    // If the exempt the was not marked as dirty zap this column from
    // being subject to change
    if (!exemptChanged)
    {
      map.removeMapping(GradeDetailDef.EXEMPT);
    }

    String textInput = gd.getManualGrade();
    // "-" or an empty string means clear the grade. Both comment fields are then nulled, and their
    // mappings stay in the map so the nulls get written even when the comment flags are false.
    if ("-".equals(textInput) || "".equals(textInput))
    {
      gd.setManualScore(null);
      gd.setManualGrade(null);
      gd.setInstructorComments(null);
      gd.setStudentComments(null);
    }
    else
    {
      // If the comment box was not marked as dirty, don't let the DAO
      // modify this value
      if (!notesChanged)
      {
        map.removeMapping(GradeDetailDef.INSTRUCTOR_COMMENTS);
      }

      if (!commentsChanged)
      {
        map.removeMapping("studentComments");
      }
    }

    // Every save, including a clear, stamps a new override date.
    gd.setOverrideDate(Calendar.getInstance());

    DAOSupport<GradeDetail> dao = new DAOSupport<GradeDetail>(map);
    dao.persist(gd);

    // The cached item statistics go stale after any grade change, so they are dropped for the
    // whole item.
    CachedItemStatDAO.get().deleteByItemId(gd.getGradableItemId());
  }

  /**
   * persistGradeComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged) Specialized method to
   * save a grade's comment fields only
   * 
   * @param gd
   *          The GradeDetail instance
   * @param notesChanged
   *          Is the grade column notes box dirty
   * @param commentsChanged
   *          Is the comments link dirty
   */
  public void persistGradeComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged)
  {
    // comments or instructor comments changed?
    if (notesChanged || commentsChanged)
    {
      DbObjectMap map = (DbObjectMap) getMap().clone();

      // clear all columns that shouldn't be modified and leave only comments
      // columns since
      // they are dirty
      map.removeMapping("manual_grade");
      map.removeMapping("manual_score");
      map.removeMapping("average_score");
      map.removeMapping("exempt_ind");
      map.removeMapping("excluded_ind");

      // If the comment box was not marked as dirty, don't let the DAO
      // modify this value
      if (!notesChanged)
      {
        map.removeMapping(GradeDetailDef.INSTRUCTOR_COMMENTS);
      }

      if (!commentsChanged)
      {
        map.removeMapping("studentComments");
      }

      DAOSupport<GradeDetail> dao = new DAOSupport<GradeDetail>(map);
      dao.persist(gd);
      CachedItemStatDAO.get().deleteByItemId(gd.getGradableItemId());
    }
  }

  /**
   * Method persistGrade. Persist a grade object. The parameters are normally what the user has entered into
   * the instructor UI. The grade is persister directly with a new override date.
   * 
   * @param gradeId
   *          The Id
   * @param score
   *          The manual score; NaN clears it
   * @param textInput
   *          The user manual text input for the grade; "-" or "" clears the manual grade and comments
   * @param comments
   *          The formattedtext for the comments. Can be null
   * @param forStudentComments
   *          The formattedtext for the student comments. Can be null
   * @return GradeDetail
   */
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText comments,
      FormattedText forStudentComments)
  {
    return persistGrade(getDAOSupport(), gradeId, score, textInput, comments, forStudentComments);
  }

  /**
   * Persist the grade without touching its comment fields
   * 
   * @param gradeId
   * @param score
   * @param textInput
   * @return GradeDetail
   */
  public GradeDetail persistGrade(Id gradeId, double score, String textInput)
  {
    // The only-grade map leaves out both comment mappings, so the nulls passed below never reach
    // the database.
    DAOSupport<GradeDetail> daoSupport = getOnlyGradeDAOSupport();
    return persistGrade(daoSupport, gradeId, score, textInput, null, null);
  }

  /**
   * Persist a grade. If isForStudentComments is true then only the student comments are persisted, otherwise
   * only the instructor comments are persisted.
   * 
   * @param gradeId
   * @param score
   * @param textInput
   * @param comments
   * @param isForStudentComments
   * @return GradeDetail
   */
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText comments,
      boolean isForStudentComments)
  {
    if (isForStudentComments)
    {
      // The student comment text goes in the forStudentComments slot. The map leaves out
      // instructor comments, so those stay as stored.
      return persistGrade(getGradeWithStudentCommentsDAOSupport(), gradeId, score, textInput, null, comments);
    }
    else
    {
      return persistGrade(getGradeWithInstructorCommentsDAOSupport(), gradeId, score, textInput, comments, null);
    }
  }

  /**
   * Method persistGrade. persist a grade object. The parameters are normally what the user has entered into
   * the instructor UI. The grade is persister directly
   * 
   * @param daoSupport
   *          - Prefiltered dao support to limit which fields on the table are updated
   * @param gradeId
   *          The Id
   * @param score
   *          The manual score; NaN clears it
   * @param textInput
   *          The user manual text input for the grade; "-" or "" clears the manual grade and comments
   * @param comments
   *          The FormattedText for the comments. Can be null
   * @param forStudentComments
   *          The FormattedText for the student comments. Can be null
   * @return GradeDetail
   */
  private GradeDetail persistGrade(DAOSupport<GradeDetail> daoSupport, Id gradeId, double score, String textInput,
      FormattedText comments, FormattedText forStudentComments)
  {
    GradeDetail grade = null;

    try
    {
      // Loading through the comment-free map leaves comments unread. Whatever is persisted for
      // them comes only from the arguments.
      grade = getOnlyGradeDAOSupport().loadById(gradeId);
    }
    catch (KeyNotFoundException knfe)
    {
      // An unknown gradeId turns into an unchecked exception, not null.
      throw new PersistenceRuntimeException(knfe);
    }

    // textInput must not be null, or this throws NullPointerException.
    if (textInput.equals("-") || textInput.equals(""))
    {
      grade.setManualScore(null);
      grade.setManualGrade(null);
      grade.setStudentComments(null);
      grade.setInstructorComments(null);
    }
    else
    {
      // NaN stands for "no numeric score"; for example score=NaN with text "A" stores the grade
      // "A" with a null manual score.
      grade.setManualScore(Double.isNaN(score) ? null : Double.valueOf(score));
      grade.setManualGrade(textInput);
      grade.setStudentComments(forStudentComments);
      grade.setInstructorComments(comments);
    }

    grade.setOverrideDate(Calendar.getInstance());

    // Which columns are written is decided by daoSupport's map, not by what was set above.
    daoSupport.persist(grade);

    // Unlike the other persist path, this drops cached stats by grade id, not item id.
    CachedItemStatDAO.get().deleteByGradeId(gradeId);

    return grade;
  }

  /**
   * Simply increase version of this grade.
   * 
   * @param gradeId
   */
  public void increaseVersion(Id gradeId)
  {
    // Setting status to itself changes no data but still counts as a write to the row, which is
    // what bumps the version.
    JdbcQueryHelper noopUpdate = new JdbcQueryHelper(
        "UPDATE gradebook_grade SET status = status WHERE pk1 = ?");

    noopUpdate.setId(1, gradeId);
    noopUpdate.executeUpdate();
  }

  /**
   * @param batchUid
   * @return the grade with the given batch uid
   * @throws PersistenceRuntimeException
   */
  public GradeDetail loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    // The explicit not-null check keeps rows with a null batchUid from matching, whatever the
    // value passed in.
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));
    return getDAOSupport().load(query);
  }

}
