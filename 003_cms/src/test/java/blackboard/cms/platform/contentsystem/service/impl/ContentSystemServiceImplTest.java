package blackboard.cms.platform.contentsystem.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinFileSystemUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.DiskUsageTask;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.user.event.UserLifecycleEventListener;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbPersister;
import blackboard.cms.search.AdminSearchTimerTask;
import blackboard.test.PlatformTestSupport;

import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform (with ContentSystemServiceWrapper in its service list) reaches a document server
 * installed and started behind its licence check in the same JVM, through its DocumentManager.
 */
public class ContentSystemServiceImplTest
{
  private static final String GLOBAL = "bridelin_cms";

  @BeforeClass
  public static void start() throws Exception
  {
    startWithDocumentServer(GLOBAL, "bridelin_cms_docs", "bb_test_cms", "cmsadmin");
  }

  /**
   * Installs a document server into the two databases and starts it behind its licence check, then the platform on
   * its database, with the given system administrator as the thread's user. Other tests of the content system start
   * the same way.
   */
  public static void startWithDocumentServer(String global, String docs, String platform, String adminName)
      throws Exception
  {
    InstallAndBootTest.startBehindLicence(global, docs);
    // the content system's folders go to the document store the installer made
    System.setProperty("bbconfig.cs.use.existing.install", "true");
    System.setProperty("bbconfig.cs.existing.docstore.name", "Document Store 1");
    PlatformTestSupport.start(platform);

    User admin = PlatformTestSupport.storeUser(adminName, User.SystemRole.SYSTEM_ADMIN);
    ContextManagerFactory.getInstance().setContext(null, null, admin.getId(), null, null);
  }

  @Test
  public void foldersAndFilesThroughTheDocumentManager() throws Exception
  {
    DocumentManager dm = ContentSystemServiceFactory.getInstance().getDocumentManager();
    byte[] text = "first file\n".getBytes(StandardCharsets.UTF_8);
    byte[] binary = new byte[70000];
    new Random(31).nextBytes(binary);

    ResourceFolder folder = dm.createFolder("/institution", "cms");
    assertEquals("/institution/cms", folder.getLocation());
    dm.createFile(folder.getLocation(), "a.txt", new ByteArrayInputStream(text), DuplicateFileHandling.ThrowError);
    dm.createFile(folder.getLocation(), "b.bin", new ByteArrayInputStream(binary), DuplicateFileHandling.ThrowError);

    assertEquals(List.of("a.txt", "b.bin"), dm.loadFolder("/institution/cms").getDirectoryListing().stream().sorted().toList());

    try (InputStream in = dm.loadFile("/institution/cms/b.bin").getContents())
    {
      assertArrayEquals(binary, in.readAllBytes());
    }

    assertNull(dm.loadResource("/institution/cms/missing.txt"));
    try
    {
      dm.loadFile("/institution/cms/missing.txt");
      fail("a missing file was loaded");
    }
    catch (KeyNotFoundException expected)
    {
    }
  }

  /** Removing a version that a file of two versions does not have is refused and leaves the file. */
  @Test
  public void aVersionTheFileDoesNotHaveIsNotRemoved() throws Exception
  {
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    String path = dm.createFolder("/institution", "versions").getLocation() + "/v.txt";
    dm.createFile("/institution/versions", "v.txt", new ByteArrayInputStream(new byte[] { 1 }), DuplicateFileHandling.ThrowError);
    dm.enableFileVersions(path, true);
    dm.createFile("/institution/versions", "v.txt", new ByteArrayInputStream(new byte[] { 2 }), DuplicateFileHandling.Replace);
    assertEquals(2, dm.loadAllFileVersions(path).size());
    try
    {
      dm.removeFile(path, 2);
      fail("version 2 of a file of two versions was removed");
    }
    catch (KeyNotFoundException expected)
    {
    }
    assertEquals(2, dm.loadAllFileVersions(path).size());
  }

  /**
   * A quota below what a course folder already holds is refused with the text of the bundle.
   */
  @Test
  public void aQuotaBelowTheUseIsRefusedWithItsText() throws Exception
  {
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    Course course = PlatformTestSupport.storeCourse("CMS-102", "CMS-102");
    dm.createFile(dm.findOrCreateCourseHomeDirectory(course).getLocation(), "big.bin",
                  new ByteArrayInputStream(new byte[5000]), DuplicateFileHandling.ThrowError);
    try
    {
      dm.setDirectoryQuota(course, 1000, true);
      fail("a quota below the use was set");
    }
    catch (IllegalStateException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().contains("CMS-102"));
    }
  }

  /**
   * The disk usage task records the size of the files an active course holds in its content system folder.
   */
  @Test
  public void diskUsageTaskRecordsTheCourseFilesOfAnActiveCourse() throws Exception
  {
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    Course course = PlatformTestSupport.storeCourse("CMS-105", "CMS-105");
    dm.createFile(dm.findOrCreateCourseHomeDirectory(course).getLocation(), "notes.bin",
                  new ByteArrayInputStream(new byte[3000]), DuplicateFileHandling.ThrowError);
    TrackingEvent access = new TrackingEvent();
    access.setType(TrackingEvent.Type.COURSE_ACCESS);
    access.setCourseId(course.getId());
    access.setTimestamp(Calendar.getInstance());
    TrackingEventDbPersister.Default.getInstance().persist(access);

    TaskDescriptor td = new TaskDescriptor();
    td.setPeriod(3600000L);
    DiskUsageTask task = new DiskUsageTask();
    task.init(td);
    task.execute();
    assertEquals(Long.valueOf(3000), CourseSizeManager.getInstance().loadByCourseId(course.getId()).getSizeCourseFiles());
  }

  /**
   * A new platform user gets a home folder at the first use of the content system, writes and reads
   * a file there; a rename of the user moves the folder and the recorded home folder follows.
   */
  @Test
  public void aPlatformUsersHomeFolderFollowsARename() throws Exception
  {
    User user = PlatformTestSupport.storeUser("cmsuser", User.SystemRole.DEFAULT);
    Id admin = ContextManagerFactory.getInstance().getContext().getUserId();
    DocumentManager dm = ContentSystemServiceFactory.getInstance().getDocumentManager();
    try
    {
      ContextManagerFactory.getInstance().setContext(null, null, user.getId(), null, null);
      dm.createFile("/users/cmsuser", "notes.txt", new ByteArrayInputStream(new byte[] { 1, 2, 3 }),
                    DuplicateFileHandling.ThrowError);
      try (InputStream in = dm.loadFile("/users/cmsuser/notes.txt").getContents())
      {
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
      }
    }
    finally
    {
      ContextManagerFactory.getInstance().setContext(null, null, admin, null, null);
    }

    user.setUserName("cmsrenamed");
    UserDbPersister.Default.getInstance().persist(user);
    assertNull(dm.loadResource("/users/cmsuser"));
    try (InputStream in = dm.loadFile("/users/cmsrenamed/notes.txt").getContents())
    {
      assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
    }
    assertEquals("/users/cmsrenamed", BlackboardUser.buildBlackboardUser(user).getHomeDirectoryName());
    assertFalse(PlatformTestSupport.servicesLog().contains("method not supported by custom user model"));
  }

  /** A file in a user's home folder is found by its permanent link for its owner, not for another user. */
  @Test
  public void aFileTheUserMayNotReadIsNotFoundByItsLink() throws Exception
  {
    User owner = PlatformTestSupport.storeUser("cmsowner", User.SystemRole.DEFAULT);
    User other = PlatformTestSupport.storeUser("cmsother", User.SystemRole.DEFAULT);
    Id admin = ContextManagerFactory.getInstance().getContext().getUserId();
    DocumentManager dm = ContentSystemServiceFactory.getInstance().getDocumentManager();
    try
    {
      ContextManagerFactory.getInstance().setContext(null, null, owner.getId(), null, null);
      String link = dm.createFile("/users/cmsowner", "private.txt", new ByteArrayInputStream(new byte[] { 1 }),
                                  DuplicateFileHandling.ThrowError).getPermanentURL();
      assertNotNull(dm.loadResource(link));
      ContextManagerFactory.getInstance().setContext(null, null, other.getId(), null, null);
      assertNull(dm.loadResource(link));
    }
    finally
    {
      ContextManagerFactory.getInstance().setContext(null, null, admin, null, null);
    }
  }

  /** A file made readable for another user, on an admin context given to the thread, is found by him. */
  @Test
  public void aFileMadeReadableForAUserIsFoundByHim() throws Exception
  {
    User owner = PlatformTestSupport.storeUser("cmsgranter", User.SystemRole.DEFAULT);
    User other = PlatformTestSupport.storeUser("cmsgrantee", User.SystemRole.DEFAULT);
    Id admin = ContextManagerFactory.getInstance().getContext().getUserId();
    DocumentManager dm = ContentSystemServiceFactory.getInstance().getDocumentManager();
    try
    {
      ContextManagerFactory.getInstance().setContext(null, null, owner.getId(), null, null);
      String path = dm.createFile("/users/cmsgranter", "shared.txt", new ByteArrayInputStream(new byte[] { 1 }),
                                  DuplicateFileHandling.ThrowError).getLocation();
      Context system = AdminUtil.getContextForAdmin("ContentSystemServiceImplTest");
      BridelinContextUtil.cacheContext(system, owner);
      BridelinFileSystemUtil.makeFileSystemEntryReadable(FileSystem.findEntry(BridelinData.getVirtualServer(), path, false, system),
                                                         BlackboardUser.bbUserIdToBridelinPrincipalID(other.getId()));
      ContextManagerFactory.getInstance().setContext(null, null, other.getId(), null, null);
      assertNotNull(dm.loadResource(path));
    }
    finally
    {
      ContextManagerFactory.getInstance().setContext(null, null, admin, null, null);
    }
  }

  /**
   * A file's link to a course object is registered and removed; its metadata is stored and shown.
   */
  @Test
  public void linksAndMetadataOfAFile() throws Exception
  {
    ContentSystemServiceEx cs = ContentSystemServiceExFactory.getInstance();
    DocumentManagerEx dm = cs.getDocumentManagerEx();
    ResourceFile file = dm.createFile("/institution", "linked.txt", new ByteArrayInputStream(new byte[] { 1 }),
                                      DuplicateFileHandling.Rename);
    Id courseId = Id.generateId(Course.DATA_TYPE, "_7_1");
    Id contentId = Id.generateId(Content.DATA_TYPE, "_8_1");

    dm.registerResourceLink(contentId, courseId, file.getLocation());
    assertTrue(dm.isResourceLinked(file.getLocation()));
    dm.registerResourceLink(contentId, courseId, file.getLocation());
    assertEquals(1, dm.getResourceLinks(file.getPermanentURL()).size());
    assertEquals("_8_1", dm.getResourceLinks(file.getPermanentURL()).get(0).getResourceLink().getParentId().toExternalString());
    dm.unregisterResourceLinks(courseId, contentId);
    assertFalse(dm.isResourceLinked(file.getLocation()));

    Properties attributes = new Properties();
    attributes.setProperty("author", "A. <Writer>");
    cs.getMetadataManager().saveMetadata(attributes, file.getLocation());
    assertEquals("<div class='metadata'><p><span>author:</span>A. &lt;Writer&gt;</p></div>",
                 cs.getMetadataManager().getMetadataAttributesContent(file.getLocation()));
  }

  /** The service's start registers the content system's extension points, user lifecycle listeners and timer task. */
  @Test
  public void startRegistersTheContentSystemsExtensions() throws Exception
  {
    ExtensionRegistry registry = ExtensionRegistryFactory.getInstance();
    for (String point : new String[] { "blackboard.bridelin.sessionManager", "blackboard.bridelin.groupManager",
                                       "blackboard.cmsadmin.postCreateCourseEventListener",
                                       "blackboard.cmsadmin.coreCloneOperatorFactory" })
    {
      assertNotNull(point, registry.getExtensionPoint(point));
    }
    List<String> listeners = registry.getExtensions(UserLifecycleEventListener.EXTENSION_POINT).stream()
        .map(listener -> listener.getClass().getSimpleName()).toList();
    assertTrue(listeners.toString(), listeners.containsAll(List.of("BridelinUserDeleteEventListenerImpl",
                                                                   "UserRenameEventListener")));
    assertEquals(AdminSearchTimerTask.class.getName(),
                 TaskManagerServiceFactory.getInstance().getTaskDescriptor("cms-admin-search").getClassName());
  }
}
