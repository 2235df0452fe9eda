/*
 * Copies a course's content area during a course clone, as one stage driven by the shared
 * configuration, source and target courses, session id and database fields inherited from
 * CloneOperator. The database step runs stored procedures that copy content rows and their files,
 * groups and review records, then copies the cartridge id and notifies proxy tools. Later steps
 * work on the copied target data: they rename content folders on disk or in the Content System,
 * and rewrite embedded ids and Content System links in content text, lesson plan data, file
 * entries and syllabus XML. Each public step does nothing unless the CONTENT area is selected.
 */
package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSFileCopyHandlerFactory;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.cxutil.CourseContentCopyUtil;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.helper.LessonPlanVtbeComponentDeepCopier;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.syllabus.CourseSyllabusManager;
import blackboard.platform.syllabus.CourseSyllabusXmlBuilder;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * Copies content entries.  Update db and file system references
 */
public class ContentCloneOperator extends CloneOperator
{

  public ContentCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  /**
   * Copies the content, its files, groups and review records through stored procedures,
   * then updates the cartridge id and notifies proxy tools of the copied content.
   */
  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Start time for the elapsed milliseconds reported to the callback at the end of the stage.
    long start = System.currentTimeMillis();

    // When content is not part of the clone, the stage returns before any callback, so no CONTENT
    // segment is reported.
    if (!_cfg.isAreaIncluded(CloneConfig.Area.CONTENT))
      return;

    // Runs first and is the only procedure called through the six-parameter cartridge call, which
    // also carries the cartridge flag and the gradebook flag.
    executeCartridgeCloneProcedure("course_contents_cp");
    // Each of these procedures is given the configured maximum transaction count, which the
    // cartridge call's parameters describe as the commit frequency.
    executeCloneProcedure("files_ccf_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("course_contents_files_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("files_registries_ccf_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("course_content_group_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("course_contents_reviewed_cp", _cfg.getMaximumTransactionCount());
    // Only copies the cartridge id when the source has one, the target has none and the course
    // cartridge area is selected.
    updateCourseCartridgeId();
    // notify proxy tools of their copied content
    boolean hadWarnings = handleProxyToolCopies(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT));
    // The flag is only ever raised here, never cleared, so a warning recorded by an earlier stage
    // survives a proxy-tool pass without failures.
    if (hadWarnings)
    {
      _cfg.setHadWarnings(hadWarnings);
    }
    
    // Reports the CONTENT stage with a localized message and the time spent since the start.
    doCallbackSegment(CloneCallback.Stage.CONTENT, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.content"), System.currentTimeMillis() - start);
  }

  /**
   * @param dir the original directory
   * @return the same directory
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    // Returns the name unchanged, so any caller that translates a directory through this method
    // gets the source name back.
    return dir;
  }

  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    if (!_cfg.isAreaIncluded(CloneConfig.Area.CONTENT))
      return;
    // The cast expects the file manager registered for the course data type to be a
    // CourseFileManager; its root directory is the target course's own folder.
    File tgtPath = ((CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE)).getRootDirectory(_tgtSite.getCourseId());
    tgtPath = new File(tgtPath, "content");
    // The inherited translation is given the absolute path of the target course's content folder.
    doDirectoryPathTranslation(tgtPath.getAbsolutePath());
  }

  @Override
  protected void doLocalDirectoryPathTranslation(String strDirectory) throws Exception
  {
    // Map of content ids for this clone; folder paths that contain a mapped id are rewritten to
    // the id it maps to.
    Map<String, String> contentsMap = getDbBasedIdMap("COURSE_CONTENTS");

    File sourceDir = new File(strDirectory);
    String[] fileListing = FileUtil.getDirectoryListing(sourceDir);
    // A missing or empty listing means there are no content folders to rename.
    if (fileListing == null || fileListing.length == 0)
      return;
    for (int i = 0; i < fileListing.length; i++)
    {
      // Entries are filtered through the inherited existsInTarget check before anything is moved.
      if (existsInTarget(fileListing[i]))
      {
        File dir = new File(fileListing[i]);
        // Only directories are renamed; plain files in the content folder keep their names.
        if (dir.isDirectory())
        {
          // Rewrites the ids found in the path text using the content map, giving the folder path
          // named after the mapped id.
          String strDestinationDir = CourseContentCopyUtil.resolveTextBasedMapping(contentsMap, dir.getPath());
          FileUtil.moveDirectory(dir, new File(strDestinationDir));
        }
      }
    }
  }
  
  @Override
  protected void doPrivateDirectoryPathTranslation(String strDirectory)
  {
    // Same renaming as the local version, but for folders kept in the Content System and addressed
    // by links relative to the target course.
    Map<String, String> contentsMap = getDbBasedIdMap("COURSE_CONTENTS");
    String link;
    File sourceDir = new File(strDirectory);
    // The folder link is built from the target course id, so the listing comes from the target
    // course's private documents.
    link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), sourceDir);
    PrivateDocumentManager pMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    ResourceFolder folder = null;
    List<String> strAllFiles = null;
    try
    {
      // Loads the folder and its listing; both calls are inside the try so a missing folder ends
      // the method.
      folder = pMgr.loadFolder(_tgtSite, link);
      strAllFiles = folder.getDirectoryListing();
    }
    catch (KeyNotFoundException knf)
    {
      // A folder that does not exist has nothing to rename, so the method returns quietly.
      return;
    }
    catch(PersistenceException pe)
    {
      // Other load errors are only logged at debug level; the listing stays null and the check
      // below returns.
      LogServiceFactory.getInstance().logDebug("Failed loading resource listing.", pe);
    }
    if(strAllFiles==null || strAllFiles.isEmpty())
      return;
    for(String strResource : strAllFiles)
    {
      // The link is recomputed for every entry so the warning below names the resource that
      // failed.
      link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strResource));
      try
      {
        Resource resource = pMgr.loadResource(_tgtSite, link);
        // Files are left in place; only folders are renamed.
        if(resource.getType() == Resource.Type.FILE)
          continue;
        String strDestinationDir = CourseContentCopyUtil.resolveTextBasedMapping(contentsMap, strResource);
        // An unchanged path means no mapped id was found in it, so there is nothing to move.
        if(StringUtil.isEqual( strDestinationDir, strResource))
          continue;        
        // Moves the folder from its current relative link to the link built from the rewritten
        // path.
        pMgr.moveResources(_tgtSite
           , LocationUtil.getRelativeLink(_tgtSite.getCourseId(),new File(strResource))
           , LocationUtil.getRelativeLink(_tgtSite.getCourseId(),new File(strDestinationDir))
           );
      }
      catch(Exception exc)
      {
        // A failure on one resource is logged and the loop goes on with the rest.
        LogServiceFactory.getInstance().logWarning("Could not move resource:"+link, exc);
        continue;
      }
    }
  }  
  
  /**
   * Recalculates embedded links in content, files and syllabuses.
   */
  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    // Order of the rewrites: content main data, lesson plan data, file entries, syllabus XML, then
    // the Content System links of content through the handler below.
    if(!_cfg.isAreaIncluded(CloneConfig.Area.CONTENT))
      return;
    updateEmbeddedDatabaseIdForMainData();
    updateEmbeddedDatabaseIdForExtendedData();
    updateEmbeddedDatabaseIdForFiles();
    updateEmbeddedDatabaseIdForSyllabuses();

    CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();    
    // The CS links of content are updated using both the content id mapping and the Bridelin data
    // value mapping after the database text has been rewritten.
    csFileHandler.updateCSLinks(_srcSite.getId(), _tgtSite.getId(), Content.DATA_TYPE, getDbBasedIdMap("COURSE_CONTENTS"), getDbBasedIdMap("BRIDELIN_DATAVALUES"));
  }


  /**
   * Selects every syllabus item of the target course and rewrites the links in its XML file one
   * item at a time.
   */
  protected void updateEmbeddedDatabaseIdForSyllabuses() throws Exception
  {
    PreparedStatement select = null;
    Connection con = null;
    try {
        con = _bbDatabase.getConnectionManager().getConnection();
        String qrySelect ="select pk1, title from COURSE_CONTENTS where crsmain_pk1 = ? and cnthndlr_handle = 'resource/x-bb-syllabus'";
        select = con.prepareStatement(qrySelect);
        Bb5Util.setId(select, 1, _tgtSite.getId());
        ResultSet rst = select.executeQuery();
        while (rst.next())
        {

          Id contentId = Bb5Util.unmarshallId(rst, 1, Course.DATA_TYPE, _pm.getContainer());
          String title = DbUtil.getString(rst, "title", null);
          // Errors for a single syllabus are caught inside the call, so one bad file does not stop
          // the loop.
          updatedEmbeddedDatabaseIdForSyllabus(contentId, title);
        }
        DbUtil.close(rst);
    }
    finally
    {
      DbUtil.close(select);
      // The connection is released in the finally block, even when the query fails.
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * Loads the syllabus XML of one content item, rewrites its description, learning objectives and
   * required materials, and writes the file back; any exception is logged with the title and
   * swallowed.
   */
  private void updatedEmbeddedDatabaseIdForSyllabus(Id contentId, String title)
  {
      try
      {
        // The content id map is fetched again for each syllabus item.
        Map<String, String> contentIdMap = getDbBasedIdMap("COURSE_CONTENTS");

        CourseSyllabusXmlBuilder builder = new CourseSyllabusXmlBuilder();
        File syllabusFile = new CourseSyllabusManager().getSyllabusFile(_tgtSite, contentId);
        CourseSyllabus syllabus = builder.loadCourseSyllabus(syllabusFile);

        FormattedText description = updateCsLinks(contentIdMap, contentId, title, syllabus.getDescription());
        syllabus.setDescription(description);

        FormattedText learningObjectives = updateCsLinks(contentIdMap, contentId, title, syllabus.getLearningObjectives());
        syllabus.setLearningObjectives(learningObjectives);

        FormattedText requiredMaterials = updateCsLinks(contentIdMap, contentId, title, syllabus.getRequiredMaterials());
        syllabus.setRequiredMaterials(requiredMaterials);

        // Overwrites the same file the syllabus was loaded from.
        builder.createXmlFile(syllabus, syllabusFile);
        
    }
    catch (Exception e) {
        LogServiceFactory.getInstance().logError("Failed to update embedded links in Syllabus with title: " + title, e);
    }
  }

  

  /**
   * Rewrites Content System links in one rich text field and returns a new FormattedText of the
   * same type, or the original object when the text is empty.
   */
  private FormattedText updateCsLinks(
                                      Map<String, String> contentIdMap, 
                                      Id contentId, 
                                      String title, 
                                      FormattedText originalTextAsFormattedText)
  {
    if (StringUtil.isEmpty(originalTextAsFormattedText)) {
      return originalTextAsFormattedText;
    }
    String originalText = originalTextAsFormattedText.getText();
    String updatedText = originalText;

    // Links are parsed only when this content id is among the map's values; otherwise the text is
    // returned unchanged in a new object.
    if (contentIdMap != null && contentIdMap.containsValue(contentId.toExternalString()))
    {
      // Collects the outcome of each link found, labeled with the content item's title and
      // component key.
      CSResultSet resultSet = new CSResultSet(_tgtSite.getId(), contentId, title, "cx.import.copy.link.component.name.content.item");
      try
      {
          updatedText = parseVTBEText(originalText, resultSet);
      }
      catch (Exception e)
      {
          // A parse failure is logged and the original text is kept.
          LogServiceFactory.getInstance().logError("Failed to update Course Files link in the Course Content with title: " + title, e);
      }
      // The link status is recorded even when parsing failed, so the result set is always
      // reported.
      addCsLinkStatus(resultSet);
    }
    
    return new FormattedText(updatedText, originalTextAsFormattedText.getType());
    

  }

  
  /**
   * Rewrites the main text of every content row in the target course: file ids are replaced in all
   * rows, Content System links only in rows whose id appears in the content map, and a row is
   * written back only if its text changed.
   */
  private void updateEmbeddedDatabaseIdForMainData() throws Exception
  {
    PreparedStatement select = null;
    PreparedStatement update = null;
    Connection con = null;
    String qrySelect = "select pk1, main_data, title from COURSE_CONTENTS where crsmain_pk1 = ?";
    String qryUpdate = "update COURSE_CONTENTS set main_data = ? where pk1 = ?";
    try {
        con = _bbDatabase.getConnectionManager().getConnection();
        select = con.prepareStatement(qrySelect);
        update = con.prepareStatement(qryUpdate);
        Bb5Util.setId(select, 1, _tgtSite.getId());
        ResultSet rst = select.executeQuery();
        // We need to update fileIds and contentlinks in course 
        Map<String, String> filesIdMap = getDbBasedIdMap("FILES");
        // Both maps are loaded once, before the loop, and reused for every row.
        Map<String, String> contentIdMap = getDbBasedIdMap("COURSE_CONTENTS");
        while (rst.next())
        {

          Id contentId = Bb5Util.unmarshallId(rst, 1, Content.DATA_TYPE, _pm.getContainer());

          String text = DbUtil.getClob(_bbDatabase, rst, "main_data", null);
          String title = DbUtil.getString(rst, "title", null);

          // Rows with no main text are skipped and never updated.
          if (text == null || text.length() == 0)
            continue;
          
          String replace = text;
          // File ids are replaced first, so the link parser below sees text that already carries
          // the mapped file ids.
          replace =  CourseContentCopyUtil.resolveTextBasedMapping(filesIdMap, replace);
          if (contentIdMap != null && contentIdMap.containsValue(contentId.toExternalString()))
          {
            CSResultSet resultSet = new CSResultSet(_tgtSite.getId(), contentId, title, "cx.import.copy.link.component.name.content.item");
            try
            {
                // A parse failure leaves the file-id rewrite in place and only logs the error.
                replace = parseVTBEText(replace, resultSet);
            }
            catch (Exception e)
            {
                LogServiceFactory.getInstance().logError("Failed to update Course Files link in the Course Content with title: " + title, e);
            }
            addCsLinkStatus(resultSet);
          }
          
          // Skips the update when neither rewrite changed anything.
          if (text.equals(replace))
            continue;
          // Main data is written as an NClob to match how it is read with getClob above.
          DbUtil.setNClob(_bbDatabase, update, 1, replace);
          Bb5Util.setId(update, 2, contentId);
          update.execute();
        }
        // The result set is closed here, after the loop; the statements and connection are closed
        // in the finally block.
        DbUtil.close(rst);
    }
    finally
    {

      DbUtil.close(select);
      DbUtil.close(update);

      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * Lesson plan data is handled by a separate deep copier that is given this operator and the
   * target course.
   */
  private void updateEmbeddedDatabaseIdForExtendedData() throws Exception
  {
      (new LessonPlanVtbeComponentDeepCopier(this, _tgtSite)).updateEmbeddedDatabaseIdForExtendedData();
  }  
    
  /* Copies the Content System files referenced by the copied content files and
   * stores the new file names on the target course's file entries.
   */
  protected void updateEmbeddedDatabaseIdForFiles() throws Exception 
  { 
    // Passed on to the file handler to choose how Content System items are copied.
    boolean copyCSItemsByArea = _cfg.shouldCopyCSItemByArea();
    
    Map<String, String> filesIdMap = getDbBasedIdMap("FILES");
    // With no file ids mapped there is nothing to copy, so no connection is opened.
    if(filesIdMap.isEmpty())
      return;
    PreparedStatement select = null;
    PreparedStatement update = null;
    Connection con = null;
    // Joins files to content through the link table, limited to the target course and to files
    // stored in the Content System.
    String qrySelect = "select f.pk1, f.file_name, f.link_name, c.pk1, c.title, c.cnthndlr_handle from FILES f, COURSE_CONTENTS c, COURSE_CONTENTS_FILES t "
                     + "where c.pk1 = t.course_contents_pk1 "
                     + "and t.files_pk1 = f.pk1 "
                     + "and c.crsmain_pk1 = ? "
                     /* Let us skip non-CS files */
                     + "and f.storage_type = 'CS'";  
                      
    String qryUpdate = "update FILES set file_name = ? where pk1 = ?";
    try {
        con = _bbDatabase.getConnectionManager().getConnection();
        select = con.prepareStatement(qrySelect);
        update = con.prepareStatement(qryUpdate);
        Bb5Util.setId(select, 1, _tgtSite.getId());
        ResultSet rst = select.executeQuery();
        Map<String, String> bridelinIdMap = getDbBasedIdMap("BRIDELIN_DATAVALUES");
        CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();
        while (rst.next()) 
        { 
          Id cId = Bb5Util.unmarshallId(rst, 1, ContentFile.DATA_TYPE, _pm.getContainer());
          String fileName = DbUtil.getString(rst, "file_name", null);
          String linkName = DbUtil.getString(rst, "link_name", null);
          String contentTitle = DbUtil.getString(rst, "title", null);
          
          // Skips rows with no file name and file rows whose id is not among the map's values.
          if (StringUtil.isEmpty(fileName) || !filesIdMap.containsValue(cId.toExternalString()))
            continue;

            // there are Course Files associated with this course files entry 
            CSResultSet resultSet = new CSResultSet(_tgtSite.getId(), cId, contentTitle, "cx.import.copy.link.component.name.content.item");
            try
            {
                    // Copies the Content System file named by the stored file name for the target
                    // course and returns the name to store; it also receives the source home and
                    // Content System directories, both courses, the copy-by-area flag, the data
                    // value map, the link name, the result set and the folder exclusions.
                    String newFileName = csFileHandler.copyCSFileByBridelinIdUrl(
                          fileName,
                          _cfg.getSrcHomeDir(),
                          _cfg.getCsDir(),
                          _tgtSite,
                          _srcSite,
                          copyCSItemsByArea,
                          bridelinIdMap,
                          linkName,
                          resultSet,
                          true,
                          _cfg.isFromAdminPanel(),
                          _cfg.getExcludedCsFolderIds());
                    // The row is updated only when a non-empty name came back and it differs from
                    // the stored one.
                    if (StringUtil.notEmpty(newFileName) && !StringUtil.isEqual(fileName, newFileName))
                    {
                      DbUtil.setString(update, 1, newFileName);
                      Bb5Util.setId(update, 2, cId);
                      update.execute();
                    }
              }
            catch (Exception e)
            {
                    // A failure for one file is logged by link name and the loop continues.
                    LogServiceFactory.getInstance().logError("Failed to update Course Files link for the File with link name: " + linkName, e);
            }
            // Link status is recorded for every file processed, whether or not the copy succeeded.
            addCsLinkStatus(resultSet);
        }
        DbUtil.close(rst);
    }
    finally
    {
      DbUtil.close(select);
      DbUtil.close(update);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * Returns the first target TOC with the same target type and internal handle whose persistent
   * label either equals the source label or matches it through a COURSE_DEFAULT label; returns
   * null if none matches.
   */
  protected CourseToc matchTocByAttributes(CourseToc srcToc, List<CourseToc> tgtTocList)
  {
    for (CourseToc toc : tgtTocList)
    {
      String srcLabel = srcToc.getPersistentLabel();
      String destLabel = toc.getPersistentLabel();
      String srcHandle = srcToc.getInternalHandle();
      String destHandle = toc.getInternalHandle();
      
      if (ObjectUtils.equals(srcLabel, destLabel) && srcToc.getTargetType() == toc.getTargetType()
          && ObjectUtils.equals(srcHandle, destHandle))
        return toc;
      else if (!ObjectUtils.equals(srcLabel, destLabel) && srcToc.getTargetType() == toc.getTargetType()
          && ObjectUtils.equals(srcHandle, destHandle))
      {
        // Only one label may start with COURSE_DEFAULT; when both or neither do and the labels
        // differ, the entry does not match.
        if (srcLabel.startsWith("COURSE_DEFAULT") == false
            && destLabel.startsWith("COURSE_DEFAULT") == true)
        {
          // Takes the text between the first and second dots; for "COURSE_DEFAULT.A.label" that is
          // "A", so a source label of "A" or one ending in "A.label" matches. The label is
          // expected to contain at least two dots.
          int tocPos = destLabel.indexOf(".");
          String tocSec = destLabel.substring(tocPos + 1);
          int tocPosSec = tocSec.indexOf(".");
          String tocFin = tocSec.substring(0, tocPosSec);
          
          String tocFinLabel = tocFin + ".label";           
          
          
          if (srcLabel.compareTo(tocFin) == 0 || srcLabel.endsWith(tocFinLabel))
            return toc;
        }
        else if (srcLabel.startsWith("COURSE_DEFAULT") == true
            && destLabel.startsWith("COURSE_DEFAULT") == false)
        {
          // Mirror of the case above, with the COURSE_DEFAULT label on the source side and the
          // derived name matched against the target label.
          String tmp = srcLabel;

          int srcTocPos = tmp.indexOf(".");
          String srcTocSec = tmp.substring(srcTocPos + 1);
          int srcTocPostSec = srcTocSec.indexOf(".");
          String srcTocFin = srcTocSec.substring(0, srcTocPostSec);
          
          String srcTocFinLabel = srcTocFin + ".label";           
          
          if (destLabel.compareTo(srcTocFin) == 0 || destLabel.endsWith(srcTocFinLabel))
            return toc;
        }
      }
    }
    return null;
  }

  
  /**
   * Linear scan returning the first TOC whose id equals the given id, or null when the list has
   * none; each TOC in the list is expected to have an id.
   */
  protected CourseToc matchTocById(Id id, List<CourseToc> srcTocList)
  {
    for (CourseToc toc : srcTocList)
    {
      if (toc.getId().equals(id))
      {
        return toc;
      }
    }
    return null;
  }
  
  
  /**
   * Notifies proxy tools of content copied in this clone session and returns true if any
   * notification reported failure; database errors propagate to the caller.
   */
  protected boolean handleProxyToolCopies(boolean exact) throws Exception {
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rst = null;
    boolean hadWarnings = false;
    
    try {
      con = _bbDatabase.getConnectionManager().getConnection();
      // Finds this session's content id mappings whose source content uses a handler of an active,
      // available proxy tool that has a content-copied link for that handler.
      stmt = con.prepareStatement("select tk.old_pk1, tk.new_pk1, pt.pk1, pl.url, ch.handle from tmp_key_maps tk, course_contents cc, content_handlers ch, proxy_tools pt, proxy_links pl where session_id = ? and table_name = ? "
            + " and tk.old_pk1 = cc.pk1 and cc.cnthndlr_handle = ch.handle and ch.proxy_tools_pk1 = pt.pk1 and pt.active_ind = 'Y' and pt.available_ind = 'Y' "
            + " and pt.pk1 = pl.proxy_tools_pk1 and pl.link_type = 'content-copied' and pl.content_handlers_pk1 = ch.pk1");
      stmt.setString(1, _sessionId);
      stmt.setString(2, "COURSE_CONTENTS");
      rst = stmt.executeQuery();
      
      while(rst.next()) {
        Id oldId = Bb5Util.unmarshallId(rst, "old_pk1", Content.DATA_TYPE, _pm.getContainer());
        Id newId = Bb5Util.unmarshallId(rst, "new_pk1", Content.DATA_TYPE, _pm.getContainer());
        Id ptId = Bb5Util.unmarshallId(rst, "pk1", ProxyTool.DATA_TYPE, _pm.getContainer());
        String url = rst.getString("url");
        String handle = rst.getString("handle");
        
        // Rows with a missing id or a blank link URL are skipped without a warning.
        if (oldId != null && newId != null && ptId != null && url != null && !url.trim().isEmpty()) {
          ProxyTool proxyTool = ProxyToolManagerFactory.getInstance().loadToolById(ptId);
          // Sends the old and new content ids, both course ids, the link URL and the exact flag,
          // which the caller takes from the exact membership area.
          boolean res = ProxyToolUtil.getInstance().sendContentCopiedEx(proxyTool, handle, oldId, _srcSite.getId(), newId, _tgtSite.getId(), url, null, exact);
          if (!res) {
            LogServiceFactory.getInstance().logError("Failed to copy proxy tool content for Tool:" + ptId.toExternalString() + " at " + proxyTool.getBaseurl() + " for " + proxyTool.getOurGuid() + ", Original Content Id: " + oldId.toExternalString());
            // A failed notification is logged with the tool and original content id and marks the
            // stage as having warnings, but the loop continues.
            hadWarnings = true;
          }
        }
      }
    } finally {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
    
    return hadWarnings;
  }

  /*
   * Copies the cartridge ID from the source to the target site.
   */
  protected void updateCourseCartridgeId() throws Exception {
    // Copies the source course's cartridge id to the target course row, found by its batch uid,
    // and keeps the in-memory target course in step.
    Connection con = null;
    PreparedStatement stmt = null;
    String qryUpdate = "update course_main set cartridge_pk1 = ? where batch_uid = ?";
    // Do not continue if the source site does not have a cartridge ID
    if (_srcSite.getCartridgeId() == null || !_srcSite.getCartridgeId().isSet()) {
      return;
    }
    // Do not continue if the target site already has a cartridge ID
    if (_tgtSite.getCartridgeId() != null && _tgtSite.getCartridgeId().isSet()) {
      return;
    }
    // If the course cartridge area is not in the list, then don't change the cartridge ID
    if(!_cfg.isAreaIncluded(CloneConfig.Area.COURSE_CARTRIDGE))
    {
    	return;
    }
    try {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareStatement(qryUpdate);
      Bb5Util.setId(stmt, 1, _srcSite.getCartridgeId());
      DbUtil.setNString(_bbDatabase, stmt, 2, _tgtSite.getBatchUid());
      stmt.execute();
      
      // The target object is updated to match the row, so later code reading the target course
      // sees the new cartridge id.
      _tgtSite.setCartridgeId(_srcSite.getCartridgeId());
    } finally {
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }
  
  /**
   * Runs a content copy procedure through the six-parameter cartridge call, passing the commit
   * frequency and whether the gradebook area is included.
   */
  private void executeCartridgeCloneProcedure(String procedureName) throws SQLException, ConnectionNotAvailableException {
	    CallableStatement stmt = null;
	    Connection con = null;
	    try
	    {
	      con = _bbDatabase.getConnectionManager().getConnection();
	      stmt = CartridgeCloneQuery.getCloneQuery(procedureName, con);
	      CartridgeCloneQuery.marshallParams(_srcSite, _tgtSite, _sessionId, _cfg.getMaximumTransactionCount(), 
	          _cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK),stmt);
	      stmt.execute();
	    }
	    finally
	    {
	      DbUtil.close(stmt);
	      _bbDatabase.getConnectionManager().releaseConnection(con);  
	    }
	  }
  
  /**
   * Builds and binds the six-parameter stored procedure call used for cartridge-aware copies.
   */
  static class CartridgeCloneQuery {
	  /**
	     * Builds the call of the given stored procedure with six parameters.
	     * 
	     * @param procedureName The name of the stored procedure to call
	     * @param con The connection to be used when exeuting the statement
	     * @return A callable statement for the procedure
	     */
	    public static CallableStatement getCloneQuery(
	        String procedureName, Connection con) 
	      throws SQLException {
	      StringBuilder sqlStmt = new StringBuilder();
	      
	      // The procedure name is placed directly into the call text; the only caller in this
	      // class passes a fixed name.
	      sqlStmt.append("{ call " + procedureName);
	      sqlStmt.append(" ( ?, ?, ?, ?, ?, ? ) } ");
	      return con.prepareCall(sqlStmt.toString());
	    }

	    /**
	     * Marshalls the parameters appropriately. 
	     * 
	     * @param srcCourse The source course data object for cloning
	     * @param tgtCourse The target course data object
	     * @param sessionId The session ID to write entries to
	     * @param commitFrequency How often to commit to database
	     * @param bGradebook True if the gradebook area is included
	     * @param stmt The statement to marshall params onto.
	     * @throws SQLException 
	     */
	    public static void marshallParams(Course srcCourse, Course tgtCourse, 
	      String sessionId, int commitFrequency, boolean bGradebook,
	      CallableStatement stmt) throws SQLException {
	      // The flag is "Y" when the target has no set cartridge id or has the same one as the
	      // source; a target with a different set id gives "N". The source cartridge id is
	      // expected to be non-null when the target's is set.
	      String cartridgeInd = "N";
	      
	      if (tgtCourse.getCartridgeId() == null || (!tgtCourse.getCartridgeId().isSet()) ||
	          srcCourse.getCartridgeId().equals(tgtCourse.getCartridgeId()))
	        cartridgeInd = "Y"; // copy cartridge info
	      
	      Bb5Util.setId(stmt, 1, srcCourse.getId());
	      Bb5Util.setId(stmt, 2, tgtCourse.getId());
	      stmt.setString(3, cartridgeInd);
	      // Commit frequency comes from the configured maximum transaction count.
	      stmt.setInt(4, commitFrequency);
	      stmt.setString(5, sessionId);
	      // The sixth parameter is inverted: an included gradebook area sends "N", an excluded one
	      // sends "Y".
	      DbUtil.setString(stmt, 6, DbUtil.booleanToYN(!bGradebook));
	    }

	  }
  
}
