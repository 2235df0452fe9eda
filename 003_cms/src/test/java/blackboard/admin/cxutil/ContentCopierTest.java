package blackboard.admin.cxutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.base.FormattedText;
import blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImplTest;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager.DuplicateFileHandling;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the started platform (with the content system on a document server), content is copied and moved with
 * ContentCopier (course_contents_copy of 65_content_copy.sql) and read back through the platform's loaders.
 */
public class ContentCopierTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    // Started once for every test of the class. The tests share it, so each test uses its own
    // course ids.
    ContentSystemServiceImplTest.startWithDocumentServer("bridelin_content_copier", "bridelin_content_copier_docs", "bb_content_copier", "copieradmin");
  }

  private static void copy(Content item, Content destination, boolean move) throws Exception
  {
    // move false copies the item and true moves it. LINKS_AND_COURSE_FILES also carries linked
    // content system files and the course files.
    new ContentCopier(item.getId(), destination.getId(), move, false, false,
                      CourseCloneConfig.CloneOptions.LINKS_AND_COURSE_FILES,
                      PersistenceServiceFactory.getInstance().getDbPersistenceManager()).execute();
  }

  @Test
  public void folderWithTwoItemsCopiedIntoFolderOfAnotherCourse() throws Exception
  {
    Course src = PlatformTestSupport.storeCourse("CCOPY-SRC", "Source");
    Course tgt = PlatformTestSupport.storeCourse("CCOPY-TGT", "Target");
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // The file that the text of "Reading" links by its permanent id.
    ResourceFile notes = dm.createFile(dm.findOrCreateCourseHomeDirectory(src).getLocation(), "notes.txt",
                                       new ByteArrayInputStream(new byte[] { 4, 2 }), DuplicateFileHandling.ThrowError);
    // The %s takes a permanent id; after the copy the same text must hold the copied file's id.
    String text = "Read <a href=\"/bbcswebdav/xid-%s\">the notes</a>.";
    Content unit = PlatformTestSupport.storeContent(src, null, "Unit 1", true);
    Content reading = PlatformTestSupport.storeContent(src, unit, "Reading", false);
    reading.setBody(new FormattedText(String.format(text, notes.getPermanentId()), FormattedText.Type.HTML));
    ContentDbPersister.Default.getInstance().persist(reading);
    Content slides = PlatformTestSupport.storeContent(src, unit, "Slides", false);
    ContentFile file = new ContentFile(slides.getId());
    // The stored name has a leading slash, the link name none.
    file.setName("/slides.pdf");
    file.setLinkName("slides.pdf");
    ContentFileDbPersister.Default.getInstance().persist(file);
    CourseContentFileManager files = (CourseContentFileManager) FileSystemServiceFactory.getInstance()
        .getFileManager(Content.DATA_TYPE);
    File slidesDir = files.getRootDirectory(src, slides.getId());
    // The file is put on disk under the item's root directory, so the copy has a real file to
    // carry.
    slidesDir.mkdirs();
    Files.write(new File(slidesDir, "slides.pdf").toPath(), new byte[] { 9 });
    Content inbox = PlatformTestSupport.storeContent(tgt, null, "Inbox", true);

    // A copy, not a move, so the source must stay as it was.
    copy(unit, inbox, false);

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    List<Content> copies = loader.loadChildren(inbox.getId());
    assertEquals(1, copies.size());
    assertEquals("Unit 1", copies.get(0).getTitle());
    assertEquals(tgt.getId(), copies.get(0).getCourseId());
    List<Content> items = loader.loadChildren(copies.get(0).getId());
    // Sorted by title so index 0 is "Reading" and index 1 is "Slides".
    items.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));
    assertEquals(2, items.size());
    // the text links the copy of the file in the target course's folder
    ResourceFile copiedNotes = dm.loadFile("/courses/CCOPY-TGT/notes.txt");
    // The copy is a new file with its own permanent id.
    assertNotEquals(notes.getPermanentId(), copiedNotes.getPermanentId());
    assertEquals(String.format(text, copiedNotes.getPermanentId()), items.get(0).getBody().getText());
    List<ContentFile> copiedFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(items.get(1).getId());
    assertEquals(1, copiedFiles.size());
    // A new ContentFile row with the same link name.
    assertNotEquals(file.getId(), copiedFiles.get(0).getId());
    assertEquals("slides.pdf", copiedFiles.get(0).getLinkName());
    // The file on disk is copied under the copied item's root directory.
    assertTrue(new File(files.getRootDirectory(tgt, items.get(1).getId()), "slides.pdf").isFile());
    // the source is unchanged
    assertEquals(2, loader.loadChildren(unit.getId()).size());
    // The source text still links the original file.
    assertEquals(String.format(text, notes.getPermanentId()), loader.loadById(reading.getId()).getBody().getText());
  }

  @Test
  public void linkToAPageInsideACopiedFileKeepsThePagesPath() throws Exception
  {
    Course src = PlatformTestSupport.storeCourse("CSUB-SRC", "Source");
    Course tgt = PlatformTestSupport.storeCourse("CSUB-TGT", "Target");
    DocumentManagerEx dm = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    ResourceFile site = dm.createFile(dm.findOrCreateCourseHomeDirectory(src).getLocation(), "site.zip",
                                      new ByteArrayInputStream(new byte[] { 7 }), DuplicateFileHandling.ThrowError);
    // The link points into the file with ":/index.html" after the id; the copy must change the id
    // and keep that path.
    String text = "Open <a href=\"/bbcswebdav/xid-%s:/index.html\">the site</a>.";
    Content page = PlatformTestSupport.storeContent(src, null, "Site", false);
    page.setBody(new FormattedText(String.format(text, site.getPermanentId()), FormattedText.Type.HTML));
    ContentDbPersister.Default.getInstance().persist(page);
    Content inbox = PlatformTestSupport.storeContent(tgt, null, "Inbox", true);

    copy(page, inbox, false);

    // The copied file lies in the target course's home folder.
    String copiedId = dm.loadFile("/courses/CSUB-TGT/site.zip").getPermanentId();
    assertEquals(String.format(text, copiedId),
                 ContentDbLoader.Default.getInstance().loadChildren(inbox.getId()).get(0).getBody().getText());
  }

  @Test
  public void itemMovedIntoAnotherFolderOfItsCourseAndNoneIntoAnItem() throws Exception
  {
    Course course = PlatformTestSupport.storeCourse("CMOVE", "Move");
    Content from = PlatformTestSupport.storeContent(course, null, "From", true);
    Content to = PlatformTestSupport.storeContent(course, null, "To", true);
    Content first = PlatformTestSupport.storeContent(course, to, "First", false);
    Content item = PlatformTestSupport.storeContent(course, from, "Item", false);

    // A move within one course.
    copy(item, to, true);

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    // The moved item keeps its Id; only its parent changes.
    assertEquals(to.getId(), loader.loadById(item.getId()).getParentId());
    // "To" now holds both "First" and the moved "Item".
    assertEquals(2, loader.loadChildren(to.getId()).size());
    assertTrue(loader.loadChildren(from.getId()).isEmpty());

    try
    {
      // "Item" was stored as a non-folder, so nothing can be copied into it. The refusal arrives
      // as a PersistenceException caused by a ValidationException.
      copy(first, item, false);
      fail("an item was copied into an item that is not a folder");
    }
    catch (PersistenceException e)
    {
      assertTrue(e.getCause() instanceof ValidationException);
    }
  }
}
