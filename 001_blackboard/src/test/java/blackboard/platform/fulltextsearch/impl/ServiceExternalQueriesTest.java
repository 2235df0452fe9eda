package blackboard.platform.fulltextsearch.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.DiskUsageTask;
import blackboard.platform.course.FullDiskUsageTask;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.impl.DataIntegrationDAO;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.discovery.impl.PeerServiceDAO;
import blackboard.platform.fulltextsearch.DocTypeHandler;
import blackboard.platform.fulltextsearch.FullTextSearchServiceFactory;
import blackboard.platform.fulltextsearch.IndexUpdater;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeAttendanceDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;
import blackboard.platform.institutionalhierarchy.service.impl.NodeAffiliateContextDAO;
import blackboard.platform.institutionalhierarchy.service.impl.NodeDAO;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.LmsIntegrationDbLoader;
import blackboard.platform.integration.service.LmsIntegrationDbPersister;
import blackboard.platform.integration.service.UserLmsIntegrationDbLoader;
import blackboard.platform.integration.service.impl.CourseLmsIntegrationDAO;
import blackboard.platform.integration.service.impl.UserLmsIntegrationDbMap;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.persist.SystemRoleEntitlementDbPersister;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The callers of the external SQL templates of data integration, peer discovery, disk usage, the gradebook, the
 * institutional hierarchy, the LMS integrations' courses and users and full-text indexing, on the started platform.
 */
public class ServiceExternalQueriesTest
{
  private static final String DOC_TYPE = "sqDoc";

  /** A document type whose inserts and deletes the indexing task hands over are recorded. */
  public static class Documents implements DocTypeHandler
  {
    static final List<String> inserted = new ArrayList<String>();
    static final List<String> deleted = new ArrayList<String>();

    public String getDocType()
    {
      return DOC_TYPE;
    }

    public String getIndexName()
    {
      return DOC_TYPE;
    }

    public String getIdString(Id documentId)
    {
      return documentId.toExternalString();
    }

    public void doInsert(String documentId, IndexUpdater updater)
    {
      inserted.add(documentId);
    }

    public void doUpdate(String documentId, IndexUpdater updater)
    {
    }

    public void doDelete(String documentId, IndexUpdater updater)
    {
      deleted.add(documentId);
    }
  }

  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_service_queries");
    PlatformTestSupport.registerExtensions("<definition namespace=\"test\"><extension id=\"documents\" point=\""
                                           + FullTextSearchServiceImpl.DOC_TYPE_HANDLER_EXTENSION_POINT + "\" class=\""
                                           + Documents.class.getName() + "\"/></definition>");
  }

  @Test
  public void dataIntegrationsAreUnslavedFromTheirDataSource() throws Exception
  {
    DataIntegrationDAO dao = new DataIntegrationDAO();
    dataIntegration(dao, "sqByUid", "SQ_FEED");
    dataIntegration(dao, "sqById", "SYSTEM");
    dao.unslaveIntegrationsByBatchUid("SQ_FEED");
    assertNull(dao.loadByGuid("sqByUid").getDataSourceBatchUid());
    assertEquals("SYSTEM", dao.loadByGuid("sqById").getDataSourceBatchUid());

    dao.unslaveIntegrationsById(JdbcQueryHelper.get("SELECT pk1 FROM data_source WHERE batch_uid = 'SYSTEM'")
        .getFirstId(blackboard.data.datasource.BbDataSource.DATA_TYPE));
    assertNull(dao.loadByGuid("sqById").getDataSourceBatchUid());
  }

  @Test
  public void peerServicesAreActiveInactiveAndStale() throws Exception
  {
    PeerServiceDAO dao = PeerServiceDAO.get();
    peer(dao, "sqNodeA", 0);
    peer(dao, "sqNodeB", 60 * 60);
    peer(dao, "sqNodeC", 3 * 60 * 60);
    assertEquals(List.of("sqNodeA"), nodes(dao.loadActiveByService("sqSvc")));
    assertEquals(List.of("sqNodeA"), nodes(dao.loadActive()));
    assertTrue(dao.hasInactive("sqNodeB"));

    dao.updateLastSeen("sqNodeB");
    assertFalse(dao.hasInactive("sqNodeB"));
    assertEquals(List.of("sqNodeA", "sqNodeB"), nodes(dao.loadActiveByService("sqSvc")));
    assertTrue(dao.hasInactive("sqNodeC"));
    dao.deleteStale();
    assertFalse(dao.hasInactive("sqNodeC"));
  }

  @Test
  public void diskUsageTasksTakeTheActiveOrTheInactiveCourses() throws Exception
  {
    Course active = PlatformTestSupport.storeCourse("sqActive", "Active");
    Course idle = PlatformTestSupport.storeCourse("sqIdle", "Idle");
    courseAccess(active, 0);
    courseAccess(idle, 40);
    var activeTask = new DiskUsageTask()
    {
      List<String> courses() throws Exception
      {
        return getCourses();
      }
    };
    var inactiveTask = new FullDiskUsageTask()
    {
      List<String> courses() throws Exception
      {
        return getCourses();
      }
    };
    assertTrue(activeTask.courses().contains("sqActive"));
    assertFalse(activeTask.courses().contains("sqIdle"));
    assertTrue(inactiveTask.courses().contains("sqIdle"));
    assertFalse(inactiveTask.courses().contains("sqActive"));
  }

  @Test
  public void gradebookGradesSchemasStagedGradingAndAttendance() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("sqBook", "Book");
    Id ann = member(course, "sqAnn");
    Id bob = member(course, "sqBob");
    Id cy = member(course, "sqCy");
    Id dee = member(course, "sqDee");
    User grader = PlatformTestSupport.storeUser("sqGus", User.SystemRole.COURSE_CREATOR);
    SystemRoleEntitlementDbPersister.Default.getInstance()
        .persist(new RoleEntitlement("COURSE_CREATOR", GradebookSecurityUtil.RECONCILE_ENTITLEMENT));

    GradingSchema schema = new GradingSchema();
    schema.setCourseId(course.getId());
    schema.setTitle("sq Letter");
    schema.setScaleType(BaseGradingSchema.Type.PERCENT);
    GradingSchemaDAO.get().createGradingSchema(schema);
    GradableItem item = new GradableItem();
    item.setCourseId(course.getId());
    item.setTitle("Essay");
    item.setPoints(10.0);
    item.setGradingSchemaId(schema.getId());
    item.setVisibleToStudents(true);
    item.setAggregationModel(GradableItem.AttemptAggregationModel.LAST);
    item.setVersion(5);
    item.setDelegatedGrading(true);
    GradableItemDAO.get().persist(item);
    assertEquals(1, GradableItemDAO.get().loadCourseGradebook(course.getId(), 4L).size());
    assertTrue(GradableItemDAO.get().loadCourseGradebook(course.getId(), 5L).isEmpty());

    Id annGrade = GradeDetailDAO.get().createNullGrade(ann, item.getId());
    AttemptDetail attempt = new AttemptDetail();
    attempt.setGradeId(annGrade);
    attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    attempt.setAttemptDate(Calendar.getInstance());
    AttemptDAO.get().persist(attempt);
    GradeDetailDAO.get().updateGrade(annGrade);
    Id bobGrade = GradeDetailDAO.get().createNullGrade(bob, item.getId());
    GradeDetailDAO.get().persistGrade(bobGrade, 7.0, "7");
    GradeDetailDAO.get().createNullGrade(cy, item.getId());
    GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().updateGrade(0d, "-", dee, item.getId());
    assertNull(GradeDetailDAO.get().getGradeDetail(item.getId(), dee));

    GradeDAO grades = GradeDAO.get();
    assertEquals(annGrade, grades.getGradeId(ann, item.getId()));
    assertEquals(2, grades.getCountOfGradeRecords(item.getId()));
    List<GradeWithAttemptScore> all = grades.getAllGradesForGradeBook(course.getId(), (Id) null);
    assertEquals(3, all.size());
    assertEquals(attempt.getId(), all.get(0).getAttemptId());
    assertEquals(3, grades.getAllGradesForGradeBook(course.getId(), 4L).size());
    assertTrue(grades.getAllGradesForGradeBook(course.getId(), 5L).isEmpty());
    assertEquals(AttemptStatus.NEEDS_GRADING, grades.getGradeAttemptStatus(item.getId(), ann));
    assertEquals(1, grades.getAttemptStatus(course.getId(), ann).size());
    assertEquals(attempt.getId(), grades.getStudentGrades(ann, true).get(0).getAttemptId());
    assertEquals("7", grades.getStudentGrades(userOf(bob), 0).get(0).getManualGrade());
    assertTrue(grades.getLastGradedDateInCourse(userOf(bob)).containsKey(course.getId()));
    assertTrue(grades.getLastGradedDateInCourse(userOf(ann)).isEmpty());

    List<GradingSchema> schemas = GradingSchemaDAO.get().getGradingSchemeForCourse(course.getId(), 0);
    assertEquals(1, schemas.size());
    assertTrue(schemas.get(0).isInuse());
    assertEquals(List.of("sq Letter"), GradingSchemaDAO.get().getGradingSchemeForCourseByName(course.getId(), "sq"));

    AttemptStagedGradingDAO staged = AttemptStagedGradingDAO.get();
    AttemptStagedGrading stagedGrade = new AttemptStagedGrading();
    stagedGrade.setAttemptId(attempt.getId());
    stagedGrade.setGraderUserId(grader.getId());
    stagedGrade.setStatus(AttemptStatus.NEEDS_GRADING);
    staged.persist(stagedGrade);
    assertEquals(1, staged.loadByGradableItemId(item.getId(), false).size());
    assertEquals(List.of(stagedGrade.getId()), staged.loadNeedsGradingByItemIdAndGrader(item.getId(), grader.getId()));
    assertFalse(staged.isAllCompletedForAttempt(attempt.getId()));
    staged.deleteNeedsGradingByGradableItemAndGrader(item.getId(), grader.getId());
    assertTrue(staged.loadByAttemptId(attempt.getId()).isEmpty());
    assertTrue(staged.isAllCompletedForAttempt(attempt.getId()));

    // the grader, a delegated grader of no student, finished grading the attempt, which awaits reconciling
    stagedGrade.setId(Id.UNSET_ID);
    stagedGrade.setStatus(AttemptStatus.COMPLETED);
    staged.persist(stagedGrade);
    DelegatedGrader delegated = new DelegatedGrader();
    delegated.setGradableItemId(item.getId());
    delegated.setUserId(grader.getId());
    DelegatedGraderDAO.get().persist(delegated);
    ContextManagerFactory.getInstance().setContext(null, course.getId(), grader.getId(), Id.UNSET_ID, Id.UNSET_ID);
    try
    {
      assertFalse(grades.getStudentGrades(ann, false).get(0).isCanGrade());
      BookData book = new BookData();
      grades.setBookDataAttemptStatus(book, course.getId(), 0);
      assertEquals(List.of(attempt.getId()), book.getAttemptNeedsReconcile());
    }
    finally
    {
      ContextManagerFactory.getInstance().releaseContext();
    }

    // attendance follows a group of ann and dee: cy's empty grade is excluded, dee gets one
    Group group = new Group();
    group.setCourseId(course.getId());
    group.setTitle("sq Group");
    GroupDAO.get().persist(group);
    for (Id member : List.of(ann, dee))
    {
      GroupMembership membership = new GroupMembership();
      membership.setGroupId(group.getId());
      membership.setCourseMembershipId(member);
      new SimpleDAO<GroupMembership>(GroupMembership.class).persist(membership);
    }
    GradeAttendanceDAO.get().syncAttendanceWithGroup(item.getId(), group.getId());
    assertTrue(GradeDetailDAO.get().getGradeDetail(item.getId(), cy).isExcluded());
    assertFalse(GradeDetailDAO.get().getGradeDetail(item.getId(), dee).isExcluded());
    assertFalse(GradeDetailDAO.get().getGradeDetail(item.getId(), bob).isExcluded());
  }

  @Test
  public void gradingSchemasByBatchUid() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("sqUid", "Uid");
    GradingSchema first = schema(course, "sqUid1");
    GradingSchema second = schema(course, "sqUid2");
    schema(course, null);
    assertEquals(first.getId(), GradingSchemaDAO.get().loadByBatchUid("sqUid1").getId());
    assertEquals(second.getId(), GradingSchemaDAO.get().loadByBatchUid("sqUid2").getId());
  }

  @Test
  public void gradeDetailsOfAChildCourseAreItsMembersGrades() throws Exception
  {
    Course parent = PlatformTestSupport.storeCourse("sqMaster", "Master");
    Course child = PlatformTestSupport.storeCourse("sqSection", "Section");
    PlatformTestSupport.sql("INSERT INTO course_course (pk1, crsmain_parent_pk1, crsmain_pk1)"
                            + " VALUES (nextval('course_course_seq'), ?, ?)", parent.getId(), child.getId());
    List<Id> masterMembers = new ArrayList<Id>();
    List<String> childMembers = new ArrayList<String>();
    for (String userName : List.of("sqEve", "sqFay"))
    {
      Id childMember = member(child, userName);
      childMembers.add(childMember.toExternalString());
      masterMembers.add(blackboard.persist.course.CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseAndUserId(parent.getId(), userOf(childMember)).getId());
    }
    GradableItem item = new GradableItem();
    item.setCourseId(parent.getId());
    item.setTitle("Quiz");
    item.setPoints(10.0);
    GradableItemDAO.get().persist(item);
    for (Id member : masterMembers)
    {
      GradeDetailDAO.get().createNullGrade(member, item.getId());
    }
    GradeDetailDAO.get().createNullGrade(member(parent, "sqGil"), item.getId());

    List<GradeDetail> grades = GradeDetailDAO.get().getGradeDetails(item.getId(), child.getId(), false);
    assertEquals(masterMembers.stream().map(Id::toExternalString).toList(),
                 grades.stream().map(GradeDetail::getCourseUserId).sorted().map(Id::toExternalString).toList());
    assertEquals(childMembers, GradeDetailDAO.get().getGradeDetails(item.getId(), child.getId(), true).stream()
        .map(GradeDetail::getCourseUserId).sorted().map(Id::toExternalString).toList());
  }

  @Test
  public void affiliateContextsOfNodesAndTheirChildren() throws Exception
  {
    NodeDAO nodes = new NodeDAO();
    NodeInternal parent = node(nodes, "sqParent", nodes.loadByBatchUid("Top").getId());
    NodeInternal child = node(nodes, "sqChild", parent.getId());
    NodeAffiliateContextDAO dao = new NodeAffiliateContextDAO();
    NodeAffiliateContext atParent = context(dao, parent, "a");
    NodeAffiliateContext other = context(dao, parent, "b");
    NodeAffiliateContext atChild = context(dao, child, "a");

    assertEquals(atChild.getId(), dao.loadOverrideSensitiveAffiliateContextByNode("a", "g", child.getId(),
                                                                                   AssociatedObjectType.COURSE).getId());
    dao.setChildContextOverrides(atParent, atParent.getId());
    assertEquals(atParent.getId(), dao.loadOverrideSensitiveAffiliateContextByNode("a", "g", child.getId(), null).getId());
    assertEquals(List.of(atParent.getId(), other.getId()), ids(dao.loadAffiliateContextListByNode("g", parent.getId(), null)));
    assertEquals("sqParent", dao.loadAffiliateContextListByNodeHeavy("g", parent.getId(), AssociatedObjectType.COURSE)
        .get(0).getNode().getName());

    dao.setChildNodeLockOverrides(atParent, atParent.getId());
    assertEquals(atParent.getId(), dao.loadById(atChild.getId()).getNodeLockOverrideId());
    assertEquals(List.of(atChild.getId()), ids(dao.loadChildAffiliateContextsByLockProfile(atParent,
                                                                                    new NodeAffiliateContext.LockProfile(false))));
    dao.setChildNodeLockOverrides(atParent, null);
    dao.setChildContextOverrides(atParent, null);
    assertNull(dao.loadById(atChild.getId()).getNodeLockOverrideId());
    assertNull(dao.loadById(atChild.getId()).getContextOverrideId());
  }

  @Test
  public void lmsIntegrationsOfCoursesAndUsers() throws Exception
  {
    LmsIntegration first = lms("sqFirst", 1);
    LmsIntegration second = lms("sqSecond", 2);
    Course course = PlatformTestSupport.storeCourse("sqLinked", "Linked");
    CourseLmsIntegration link = new CourseLmsIntegration();
    link.setCourseId(course.getId());
    link.setLmsIntegrationId(first.getId());
    link.setSourcedidSource("sqSource");
    link.setSourcedidId("sqCourse");
    CourseLmsIntegrationDAO.get().persist(link);
    assertEquals(course.getId(), CourseLmsIntegrationDAO.get().loadBySourcedIdSourcedName("sqCourse", "sqSource")
        .getCourseId());
    assertEquals(1, CourseLmsIntegrationDAO.get().loadByIntegrationId(first.getId()).size());

    User both = PlatformTestSupport.storeUser("sqBoth", User.SystemRole.NONE);
    User only = PlatformTestSupport.storeUser("sqOnly", User.SystemRole.NONE);
    Id bothInFirst = account(both, first, "both1");
    account(both, second, "both2");
    account(only, second, "only2");
    UserLmsIntegrationDbLoader loader = UserLmsIntegrationDbLoader.Default.getInstance();
    assertEquals(2, loader.getAllIntegrationsByUserId(both.getId(), true).size());
    assertEquals(only.getId(), loader.getUserByLmsUsername(second.getId(), "only2").getId());
    assertEquals(2, loader.getNumberOfIntegratedUsers(second.getId()));
    assertEquals(2, loader.getAllIntegratedUsersByIntegration(second.getId()).size());
    assertEquals(List.of(only.getId()), loader.getAllUsersOwnedByIntegration(second.getId()));
    assertTrue(loader.areUsersOwnedByIntegration(second.getId()));
    assertEquals(Map.of(both.getId(), 2, only.getId(), 1), loader.getUserIntegrationCount(second.getId()));
    assertEquals(bothInFirst, LmsIntegrationDbLoader.Default.getInstance().getMigrationUserVOByUserId(both.getId()).getId());
  }

  @Test
  public void indexingTaskAppliesTheQueuedEventsOfItsDocuments() throws Exception
  {
    Id one = Id.generateId(Course.DATA_TYPE, 2901);
    Id two = Id.generateId(Course.DATA_TYPE, 2902);
    FullTextSearchServiceFactory.getInstance().registerInsertEvent(DOC_TYPE, one);
    FullTextSearchServiceFactory.getInstance().registerInsertEvent(DOC_TYPE, one);
    FullTextSearchServiceFactory.getInstance().registerInsertEvent(DOC_TYPE, two);
    FullTextSearchServiceFactory.getInstance().registerInsertEvent(DOC_TYPE, Id.generateId(Course.DATA_TYPE, 2903));

    int applied = new TargetedIndexingTask(FullTextSearchServiceImpl.FullTextEventType.Insert, DOC_TYPE, false, one, two)
        .call();
    assertEquals(2, applied);
    assertEquals(List.of(one.toExternalString(), two.toExternalString()), Documents.inserted);
  }

  @Test
  public void indexingTaskAppliesADeleteRowAsADelete() throws Exception
  {
    Id gone = Id.generateId(Course.DATA_TYPE, 2911);
    FullTextSearchServiceFactory.getInstance().registerDeleteEvent(DOC_TYPE, gone);

    new TargetedIndexingTask(FullTextSearchServiceImpl.FullTextEventType.Insert, DOC_TYPE, false, gone).call();
    assertEquals(List.of(gone.toExternalString()), Documents.deleted);
    assertFalse(Documents.inserted.contains(gone.toExternalString()));
  }

  private static void dataIntegration(DataIntegrationDAO dao, String guid, String batchUid)
  {
    DataIntegration integration = new DataIntegration();
    integration.setGuid(guid);
    integration.setTypeHandle("sq");
    integration.setName(guid);
    integration.setDataSourceBatchUid(batchUid);
    dao.persist(integration);
  }

  private static void peer(PeerServiceDAO dao, String node, int secondsAgo)
  {
    PeerService service = new PeerService(node, "sqSvc", "payload");
    Calendar seen = Calendar.getInstance();
    seen.add(Calendar.SECOND, -secondsAgo);
    service.setLastSeen(seen);
    dao.addOrUpdate(service);
  }

  private static List<String> nodes(List<PeerService> services)
  {
    return services.stream().map(PeerService::getNodeId).filter(node -> node.startsWith("sq")).toList();
  }

  private static void courseAccess(Course course, int daysAgo) throws Exception
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.COURSE_ACCESS);
    event.setCourseId(course.getId());
    Calendar when = Calendar.getInstance();
    when.add(Calendar.DAY_OF_MONTH, -daysAgo);
    event.setTimestamp(when);
    TrackingEventDbPersister.Default.getInstance().persist(event);
  }

  private static Id member(Course course, String userName) throws Exception
  {
    return PlatformTestSupport.enrol(course, PlatformTestSupport.storeUser(userName, User.SystemRole.NONE).getId(),
                                     CourseMembership.Role.STUDENT).getId();
  }

  private static Id userOf(Id membershipId) throws Exception
  {
    return blackboard.persist.course.CourseMembershipDbLoader.Default.getInstance().loadById(membershipId).getUserId();
  }

  private static GradingSchema schema(Course course, String batchUid)
  {
    GradingSchema schema = new GradingSchema();
    schema.setCourseId(course.getId());
    schema.setTitle("sq " + batchUid);
    schema.setScaleType(BaseGradingSchema.Type.PERCENT);
    GradingSchemaDAO.get().createGradingSchema(schema);
    PlatformTestSupport.sql("UPDATE gradebook_translator SET batch_uid = ? WHERE pk1 = ?", batchUid, schema.getId());
    return schema;
  }

  private static NodeInternal node(NodeDAO dao, String name, Id parentId)
  {
    NodeInternal node = new NodeInternal();
    node.setName(name);
    node.setBatchUid(name);
    node.setParentId(parentId);
    dao.persist(node);
    return node;
  }

  private static NodeAffiliateContext context(NodeAffiliateContextDAO dao, NodeInternal node, String affiliate)
  {
    NodeAffiliateContext context = new NodeAffiliateContext();
    context.setNodeId(node.getId());
    context.setAffiliateGroupId("g");
    context.setAffiliateIdentifier(affiliate);
    context.setAssociatedObjectType(AssociatedObjectType.COURSE);
    dao.persist(context);
    return context;
  }

  private static List<Id> ids(List<NodeAffiliateContext> contexts)
  {
    return contexts.stream().map(NodeAffiliateContext::getId).toList();
  }

  private static LmsIntegration lms(String name, int priority) throws Exception
  {
    LmsIntegration integration = new LmsIntegration();
    integration.setShortName(name);
    integration.setLongName(name);
    integration.setConnectorType("SQ");
    integration.setDelegationPriority(priority);
    LmsIntegrationDbPersister.Default.getInstance().persist(integration);
    return integration;
  }

  private static Id account(User user, LmsIntegration integration, String lmsUserName)
  {
    UserLmsIntegration account = new UserLmsIntegration();
    account.setUserId(user.getId());
    account.setLmsIntegrationId(integration.getId());
    account.setLmsUsername(lmsUserName);
    new SimpleDAO<UserLmsIntegration>(UserLmsIntegrationDbMap.MAP).persist(account);
    return account.getId();
  }
}
