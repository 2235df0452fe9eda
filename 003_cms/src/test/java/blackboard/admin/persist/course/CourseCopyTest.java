package blackboard.admin.persist.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.course.impl.mapping.AdminCourseInsertDbMap;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.calendar.CalendarEntry;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.calendar.CalendarEntryDbLoader;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Query;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;
import blackboard.platform.blog.impl.BlogEntryDAO;
import blackboard.platform.blog.impl.BlogEntryUserStatusDAO;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImplTest;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the started platform (with the content system on a document server), a course is copied into a second course through the course persister's clone (the copy
 * procedures of 60_clone.sql) and each copied area is read back in the target through the platform's loaders.
 */
public class CourseCopyTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    // a copy works on the course's folders in the content system, so the platform reaches a document server, and
    // runs as a system administrator, who may work on every course's folders
    ContentSystemServiceImplTest.startWithDocumentServer("bridelin_course_copy", "bridelin_course_copy_docs", "bb_course_copy", "copyadmin");
  }

  /** The course persister's insert, behind its licence check (no licence ships): its next steps, as AdminPersistenceTest. */
  private static Course course(String batchUid, String courseId) throws Exception
  {
    CourseSite site = new CourseSite();
    site.setBatchUid(batchUid);
    site.setCourseId(courseId);
    site.setTitle(courseId);
    site.setDataSourceBatchUid("SYSTEM");
    site.validate();
    Method runQuery = Class.forName("blackboard.persist.impl.NewBaseDbPersister")
        .getDeclaredMethod("runQuery", Query.class, Connection.class);
    runQuery.setAccessible(true);
    runQuery.invoke(CourseSitePersister.Default.getInstance(), new AdminInsertProcedureQuery(AdminCourseInsertDbMap.MAP, site), null);
    return CourseDbLoader.Default.getInstance().loadByBatchUid(batchUid);
  }

  private static void member(String personBatchUid, String courseBatchUid, CourseMembership.Role role) throws Exception
  {
    Person p = new Person();
    p.setBatchUid(personBatchUid);
    p.setUserName(personBatchUid);
    p.setGivenName("Copy");
    p.setFamilyName(personBatchUid);
    p.setDataSourceBatchUid("SYSTEM");
    PersonPersister.Default.getInstance().insert(p);
    Enrollment e = new Enrollment();
    e.setCourseSiteBatchUid(courseBatchUid);
    e.setPersonBatchUid(personBatchUid);
    e.setRole(role);
    e.setDataSourceBatchUid("SYSTEM");
    EnrollmentPersister.Default.getInstance().insert(e);
  }

  private static List<Id> announcementIds(Course course)
  {
    return JdbcQueryHelper.get("SELECT pk1 FROM announcements WHERE crsmain_pk1 = ? ORDER BY pk1").setId(1, course.getId())
        .getAllIds(Announcement.DATA_TYPE);
  }

  @Test
  public void courseCopiedIntoSecondCourse() throws Exception
  {
    Course src = course("copy-src", "COPY-SRC");
    Course tgt = course("copy-tgt", "COPY-TGT");
    member("copy-p1", "copy-src", CourseMembership.Role.INSTRUCTOR);
    member("copy-p2", "copy-src", CourseMembership.Role.STUDENT);

    Content folder = PlatformTestSupport.storeContent(src, null, "Week 1", true);
    // a file of the source course's content system folder, linked from the item's text
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    ResourceFile notes = dm.createFile(dm.findOrCreateCourseHomeDirectory(src).getLocation(), "notes.txt",
                                       new ByteArrayInputStream(new byte[] { 4, 2 }), DuplicateFileHandling.ThrowError);
    String text = "Read <a href=\"/bbcswebdav/xid-%s\">chapter one</a>.";
    Content item = new Content();
    item.setCourseId(src.getId());
    item.setParentId(folder.getId());
    item.setTitle("Reading");
    item.setBody(new FormattedText(String.format(text, notes.getPermanentId()), FormattedText.Type.HTML));
    item.setContentHandler("resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(item);
    ContentFile file = new ContentFile(item.getId());
    file.setName("/chapter1.pdf");
    file.setLinkName("chapter1.pdf");
    file.setSize(1234);
    ContentFileDbPersister.Default.getInstance().persist(file);
    ContentFile csFile = new ContentFile(item.getId());
    csFile.setName(notes.getLocation());
    csFile.setLinkName("notes.txt");
    csFile.setStorageType(ContentFile.StorageType.CS);
    ContentFileDbPersister.Default.getInstance().persist(csFile);

    Announcement announcement = new Announcement();
    announcement.setCourseId(src.getId());
    announcement.setCreatorUserId(UserDbLoader.Default.getInstance().loadByBatchUid("copy-p1").getId());
    announcement.setType(Announcement.Type.COURSE);
    announcement.setTitle("Welcome");
    AnnouncementDbPersister.Default.getInstance().persistSimple(announcement, null);

    // the code has no persister of calendar entries (only CalendarEntryDbLoader): the source's entry as a row
    PlatformTestSupport.sql("INSERT INTO calendar (pk1, crsmain_pk1, title, start_date, end_date, event_type) "
                            + "VALUES (nextval('calendar_seq'), ?, 'Exam', now(), now() + interval '1 hour', ?)",
                            src.getId(), CalendarEntry.Type.COURSE.toFieldName());

    StaffInfo staff = new StaffInfo();
    staff.setCourseId(src.getId());
    staff.setTitle("Lecturer");
    staff.setFamilyName("Lovelace");
    staff.setContentHandler("resource/x-bb-document"); // Content's own check asks for one; staff_information keeps none
    StaffInfoDbPersister.Default.getInstance().persist(staff);

    CloneConfig cfg = new CloneConfig();
    cfg.includeArea(CloneConfig.Area.MEMBERSHIP);
    cfg.includeArea(CloneConfig.Area.CONTENT);
    cfg.includeArea(CloneConfig.Area.ANNOUNCEMENT);
    cfg.includeArea(CloneConfig.Area.CALENDAR);
    cfg.includeArea(CloneConfig.Area.STAFF_INFORMATION);
    CourseSitePersister.Default.getInstance().clone("copy-src", "copy-tgt", cfg);

    assertEquals(CourseMembership.Role.STUDENT, EnrollmentLoader.Default.getInstance().load("copy-tgt", "copy-p2").getRole());

    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    List<Content> folders = contentLoader.loadByCourseIdAndTitle(tgt.getId(), "Week 1");
    assertEquals(1, folders.size());
    List<Content> children = contentLoader.loadChildren(folders.get(0).getId());
    assertEquals(1, children.size());
    Content tgtItem = children.get(0);
    assertEquals("Reading", tgtItem.getTitle());
    // the target course's folder has the file, and the copied text links to it
    ResourceFile tgtNotes = dm.loadFile("/courses/COPY-TGT/notes.txt");
    assertNotEquals(notes.getPermanentId(), tgtNotes.getPermanentId());
    try (InputStream in = tgtNotes.getContents())
    {
      assertArrayEquals(new byte[] { 4, 2 }, in.readAllBytes());
    }
    assertEquals(String.format(text, tgtNotes.getPermanentId()), tgtItem.getBody().getText());
    List<ContentFile> files = ContentFileDbLoader.Default.getInstance().loadByContentId(tgtItem.getId());
    files.sort((a, b) -> a.getLinkName().compareTo(b.getLinkName()));
    assertEquals(2, files.size());
    assertEquals(1234, files.get(0).getSize());
    assertEquals("/courses/COPY-TGT/notes.txt", files.get(1).getName()); // the content system file entry

    // the announcement loader loads by id only: the target's announcement ids from its rows
    List<Id> announcementIds = announcementIds(tgt);
    assertEquals(1, announcementIds.size());
    assertEquals("Welcome", AnnouncementDbLoader.Default.getInstance().loadById(announcementIds.get(0)).getTitle());

    List<CalendarEntry> entries = CalendarEntryDbLoader.Default.getInstance().loadByCourseId(tgt.getId());
    assertEquals(1, entries.size());
    assertEquals("Exam", entries.get(0).getTitle());

    List<StaffInfo> staffs = StaffInfoDbLoader.Default.getInstance().loadByCourseId(tgt.getId());
    assertEquals(1, staffs.size());
    assertEquals("Lovelace", staffs.get(0).getFamilyName());

    // the source keeps its own rows
    assertEquals(List.of(announcement.getId()), announcementIds(src));

    try
    {
      CourseSitePersister.Default.getInstance().clone("copy-no-such-course", "copy-tgt", cfg);
      fail("a missing source course was copied");
    }
    catch (KeyNotFoundException expected)
    {
      // the course loader's own not-found answer
    }
  }

  @Test
  public void gradebookCopiedWithGrades() throws Exception
  {
    Course src = course("gbcopy-src", "GBCOPY-SRC");
    Course tgt = course("gbcopy-tgt", "GBCOPY-TGT");
    member("gbcopy-p1", "gbcopy-src", CourseMembership.Role.STUDENT);
    GradableItem column = new GradableItem();
    column.setCourseId(src.getId());
    column.setTitle("Essay");
    column.setPoints(50d);
    column.setPosition(1);
    column.setVisibleToStudents(true);
    GradableItemDAO.get().persist(column);
    GradeDetail grade = new GradeDetail();
    grade.setGradableItemId(column.getId());
    grade.setCourseUserId(EnrollmentLoader.Default.getInstance().load("gbcopy-src", "gbcopy-p1").getId());
    grade.setManualScore(42d);
    grade.setManualGrade("42");
    GradeDetailDAO.get().persist(grade);
    // the attempt's feedback links a file of the source course's folder
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    ResourceFile rubric = dm.createFile(dm.findOrCreateCourseHomeDirectory(src).getLocation(), "rubric.txt",
                                        new ByteArrayInputStream(new byte[] { 7 }), DuplicateFileHandling.ThrowError);
    String feedback = "See <a href=\"/bbcswebdav/xid-%s\">the rubric</a>.";
    AttemptDetail attempt = new AttemptDetail();
    attempt.setGradeId(grade.getId());
    attempt.setScore(40);
    attempt.setFeedBackToUser(new FormattedText(String.format(feedback, rubric.getPermanentId()), FormattedText.Type.HTML));
    attempt.setStatus(AttemptStatus.COMPLETED);
    attempt.setAttemptDate(java.util.Calendar.getInstance());
    AttemptDAO.get().persist(attempt);
    // the grade's attempt references, as the grade center keeps them after an attempt is saved
    GradeDetailDAO.get().updateGrade(grade.getId());

    CloneConfig cfg = new CloneConfig();
    cfg.includeArea(CloneConfig.Area.GRADEBOOK);
    cfg.includeArea(CloneConfig.Area.GRADES); // with the memberships
    CourseSitePersister.Default.getInstance().clone("gbcopy-src", "gbcopy-tgt", cfg);

    List<GradableItem> columns = GradableItemDAO.get().getGradableItemByCourse(tgt.getId());
    assertEquals(1, columns.size());
    GradeDetail copiedGrade = GradeDetailDAO.get().getGradeDetail(columns.get(0).getId(),
        EnrollmentLoader.Default.getInstance().load("gbcopy-tgt", "gbcopy-p1").getId());
    assertEquals(42d, copiedGrade.getManualScore(), 0d);
    List<AttemptDetail> attempts = AttemptDAO.get().getAttemptsOrderedByDate(copiedGrade.getId());
    assertEquals(1, attempts.size());
    assertEquals(40d, attempts.get(0).getScore(), 0d);
    assertEquals(attempts.get(0).getId(), copiedGrade.getLastAttemptId());
    assertEquals(String.format(feedback, dm.loadFile("/courses/GBCOPY-TGT/rubric.txt").getPermanentId()),
                 attempts.get(0).getFeedBackToUser().getText());

    // copied again with the clearing: the target's gradebook is replaced, not added to
    cfg.includeArea(CloneConfig.Area.GRADEBOOK_CLEAR);
    CourseSitePersister.Default.getInstance().clone("gbcopy-src", "gbcopy-tgt", cfg);
    columns = GradableItemDAO.get().getGradableItemByCourse(tgt.getId());
    assertEquals(1, columns.size());
    assertEquals("Essay", columns.get(0).getTitle());
    assertEquals(1, GradableItemDAO.get().getGradableItemByCourse(src.getId()).size());
  }

  @Test
  public void everyAreaCopied() throws Exception
  {
    Course src = course("all-src", "ALL-SRC");
    Course tgt = course("all-tgt", "ALL-TGT");
    member("all-p1", "all-src", CourseMembership.Role.STUDENT);
    Id author = EnrollmentLoader.Default.getInstance().load("all-src", "all-p1").getId();
    Content folder = PlatformTestSupport.storeContent(src, null, "Unit 1", true);
    Content item = PlatformTestSupport.storeContent(src, folder, "Intro", false);
    // the item's attachment: its files row, the file in the item's folder of the course's content
    ContentFile attachment = new ContentFile(item.getId());
    attachment.setName("/outline.txt");
    attachment.setLinkName("outline.txt");
    ContentFileDbPersister.Default.getInstance().persist(attachment);
    CourseContentFileManager contentFiles =
        (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
    File srcAttachment = new File(contentFiles.getRootDirectory(src, item.getId()), "outline.txt");
    srcAttachment.getParentFile().mkdirs();
    Files.write(srcAttachment.toPath(), new byte[] { 5, 6 });
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    dm.createFile(dm.findOrCreateCourseHomeDirectory(src).getLocation(), "syllabus.txt",
                  new ByteArrayInputStream(new byte[] { 1, 2, 3 }), DuplicateFileHandling.ThrowError);
    Blog blog = new Blog();
    blog.setCourseId(src.getId());
    blog.setTitle("Diary");
    BlogDAO.get().persist(blog);
    BlogEntry entry = new BlogEntry();
    entry.setBlogId(blog.getId());
    entry.setTitle("Day 1");
    entry.setCreatorCourseUserId(author);
    entry.setStatus(BlogEntry.BlogEntryStatus.POSTED);
    BlogEntryDAO.get().persistAndUpdateTimeStamp(entry);
    BlogEntryComment comment = new BlogEntryComment();
    comment.setBlogEntryId(entry.getId());
    comment.setCreatorCourseUserId(author);
    comment.setDescription("Well done");
    BlogEntryCommentDAO.get().persistAndUpdateTimeStamp(comment);
    BlogEntryUserStatusDAO.get().updateLastEntrySeenDate(author, entry.getId(), java.util.Calendar.getInstance());

    CloneConfig cfg = new CloneConfig();
    cfg.includeArea(CloneConfig.Area.ALL);
    cfg.setReconcileFlag(true); // a new copy, as the persister's buildCloneConfig sets it
    CourseSitePersister.Default.getInstance().clone("all-src", "all-tgt", cfg);

    String log = Files.readString(new File(FileSystemServiceFactory.getInstance().getLogsDirectory(),
                                           "course-copy-ALL-TGT.log").toPath());
    assertFalse(log, log.contains("failed execution"));
    List<Content> folders = ContentDbLoader.Default.getInstance().loadByCourseIdAndTitle(tgt.getId(), "Unit 1");
    assertEquals(1, folders.size());
    Content tgtItem = ContentDbLoader.Default.getInstance().loadChildren(folders.get(0).getId()).get(0);
    assertEquals("Intro", tgtItem.getTitle());
    // the copied item's attachment, by its copied files row, in the copied item's folder; the source's stays
    String tgtName = ContentFileDbLoader.Default.getInstance().loadByContentId(tgtItem.getId()).get(0).getName();
    assertArrayEquals(new byte[] { 5, 6 },
                      Files.readAllBytes(new File(contentFiles.getRootDirectory(tgt, tgtItem.getId()), tgtName).toPath()));
    assertArrayEquals(new byte[] { 5, 6 }, Files.readAllBytes(srcAttachment.toPath()));
    try (InputStream in = dm.loadFile("/courses/ALL-TGT/syllabus.txt").getContents())
    {
      assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
    }
    List<Blog> blogs = BlogDAO.get().loadByCourseId(tgt.getId(), false, false, false);
    assertEquals(1, blogs.size());
    assertEquals("Diary", blogs.get(0).getTitle());
    List<BlogEntry> entries = BlogEntryDAO.get().loadAllByBlogId(blogs.get(0).getId());
    assertEquals(1, entries.size());
    assertEquals("Day 1", entries.get(0).getTitle());
    Id tgtAuthor = EnrollmentLoader.Default.getInstance().load("all-tgt", "all-p1").getId();
    assertEquals(tgtAuthor, entries.get(0).getCreatorCourseUserId());
    // the comment's writer, by the entry's contributors (keys of the copied membership)
    assertEquals(List.of(tgtAuthor.toExternalString()),
                 BlogEntryDAO.get().getAllContributersToBlogEntryWithActivityCountByEntryId(entries.get(0).getId())
                     .keySet().stream().map(Id::toExternalString).toList());
    // the author's read status of the copied blog, as the blog's pages load it
    assertEquals(List.of(entries.get(0).getId().toExternalString()),
                 BlogEntryUserStatusDAO.get().loadByUserAndBlogId(tgtAuthor, blogs.get(0).getId()).stream()
                     .map(status -> status.getBlogEntryId().toExternalString()).toList());
  }
}
