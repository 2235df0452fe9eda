/*
 * Clones the selected course menu (table of contents) entries and their content into a target
 * course. Every stage runs only when the COURSE_TOC area is included and the CONTENT area is not.
 * doDatabaseTranslation pairs each selected source entry with a matching target entry or a newly
 * persisted copy. It then runs a stored procedure per entry, copies group associations, updates
 * cartridge ids and proxy tools, and starts one background thread that copies each copied content
 * item's folder. doContentDirectoryTranslation later joins that thread and rethrows any recorded
 * failure. doEmbeddedDatabaseIdTranslation rewrites ids embedded in the copied text, using the
 * key-map rows saved under the clone session id.
 */
package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSFileCopyHandlerFactory;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.cxutil.CourseContentCopyUtil;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.helper.LessonPlanVtbeComponentDeepCopier;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseTocCloneOperator extends ContentCloneOperator {
  /**
   * Filled by handleDirectoryIdMapping and joined by doContentDirectoryTranslation, so the
   * database stage must run before the directory stage or there is nothing to wait for.
   */
  private final ArrayList<AsynchronousDirectoryClone> _threadList = new ArrayList<AsynchronousDirectoryClone>();

  public CourseTocCloneOperator(AdminCourseCloneOperator parentOperator) {
    super(parentOperator);
  }

  /**
   * {@inheritDoc}
   */
  public void doDatabaseTranslation() throws Exception {
    // The start time is used to report the elapsed milliseconds of this stage to the callback at
    // the end.
    long lStart = System.currentTimeMillis();

    if ((_cfg.isAreaIncluded(CloneConfig.Area.CONTENT)) ||
      (!_cfg.isAreaIncluded(CloneConfig.Area.COURSE_TOC))) {
      return;
    }
    // Resolves every selected entry before any stored procedure runs, so an unresolvable id aborts
    // the stage before content is copied.
    Map<CourseToc, CourseToc> tocMap = reconcileCourseToc();

    for (Map.Entry<CourseToc, CourseToc> entry : tocMap.entrySet()) {
      CourseToc srcToc = entry.getKey();
      CourseToc tgtToc = entry.getValue();

      // Content-item entries have a null target in tocMap, so only the source entry is passed.
      // Other entries copy content only when they point at a set content id.
      if (srcToc.getTargetType() == CourseToc.Target.CONTENT_ITEM) {
        executeContentItemCourseTocCloneProcedure(srcToc);
      }
      else if ((srcToc.getContentId() != null) && (srcToc.getContentId() != Id.UNSET_ID)) {
        executeCourseTocCloneProcedure(srcToc, tgtToc);
      }
    }

    copyCourseGroupAssociations();

    updateCourseCartridgeId();

    // Must follow the stored procedures, because it reads the COURSE_CONTENTS key pairs those
    // procedures record for this session.
    handleDirectoryIdMapping();

    // The exact-membership flag is passed through to the proxy tool copy. The warnings flag is
    // only ever raised here, never cleared, so warnings from earlier stages are kept.
    boolean hadWarnings = handleProxyToolCopies(_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT));

    if (hadWarnings) {
      _cfg.setHadWarnings(hadWarnings);
    }

    doCallbackSegment(CloneCallback.Stage.COURSE_TOC, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.coursetoc"), System.currentTimeMillis() - lStart);
  }

  /**
   * This method invokes the stored procedure to copy the course group 
   * associations for the source course and targets the result at the target course. 
   */
  private void copyCourseGroupAssociations()
  {
      // Groups are copied only for the group area and never for an exact course copy.
      if (_cfg.isAreaIncluded(CloneConfig.Area.GROUP) && (_cfg.getCopyType() != CloneConfig.CopyType.COPY_EXACT_COURSE))
      {
        try{
            executeCloneProcedure("course_content_group_cp", _cfg.getMaximumTransactionCount());
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Failed to copy course groups.  Group attendance will not be copied", e);
        }
      }

  }
  

  /**
   * {@inheritDoc}
   */
  public void doContentDirectoryTranslation() throws Exception {
    if ((_cfg.isAreaIncluded(CloneConfig.Area.CONTENT)) ||
      (!_cfg.isAreaIncluded(CloneConfig.Area.COURSE_TOC))) {
      return;
    }
    // Every thread is joined even after a failure is seen, so no copy is still running when this
    // returns. Only the first recorded exception is rethrown.
    Exception exc = null;

    for (AsynchronousDirectoryClone thread : _threadList) {
      thread.join();
      if (exc == null) {
        exc = thread.getException();
      }
    }
    if (exc != null)
      throw exc;
  }

  /**
   * Cloning the Course ToC entry whose datasource type is 'Course Item'.
   * 
   * @param srcToc
   * @throws Exception
   */
  private void executeContentItemCourseTocCloneProcedure(final CourseToc srcToc) throws Exception {
    ConnectionManager cm = _bbDatabase.getConnectionManager();
    cm.performTransaction(new DatabaseTransaction("executeContentItemCourseTocCloneProcedure") {
        public void run(Connection con) throws PersistenceException, ValidationException {
            CallableStatement stmt = null;
            try {
                // Arguments: source course, the entry's content id, target course, a null fourth
                // id, the integer 1, the session id, and the cartridge area flag as Y or N. The
                // eighth argument is a VARCHAR output that is registered but never read.
                stmt = con.prepareCall("{ call course_contents_copyx ( ?, ?, ?, ?, ?, ?, ?, ? ) }");
                Bb5Util.setId(stmt, 1, _srcSite.getId());
                Bb5Util.setId(stmt, 2, srcToc.getContentId());
                Bb5Util.setId(stmt, 3, _tgtSite.getId());
                Bb5Util.setId(stmt, 4, null);
                DbUtil.setInteger(stmt, 5, Integer.valueOf(1));
                DbUtil.setString(stmt, 6, _sessionId);
                DbUtil.setString(stmt, 7, DbUtil.booleanToYN(_cfg.isAreaIncluded(CloneConfig.Area.COURSE_CARTRIDGE)));
                stmt.registerOutParameter(8, Types.VARCHAR);
                stmt.execute();
            }
            catch (SQLException e) {
                // SQL errors are wrapped so the transaction reports them as a
                // PersistenceException.
                throw new PersistenceException(e);
            }
            finally {
              DbUtil.close(stmt);
            }
        }
    });
  }

  /**
   * This method makes a call to the pl/sql stored prodecures which does the actual clone operation.
   * 
   * @param srcToc
   * @param tgtToc
   * @throws Exception
   */
  private void executeCourseTocCloneProcedure(final CourseToc srcToc, final CourseToc tgtToc) throws Exception {
    ConnectionManager cm = _bbDatabase.getConnectionManager();
    cm.performTransaction(new DatabaseTransaction("executeCourseTocCloneProcedure") {
      public void run(Connection con) throws PersistenceException, ValidationException {
        CallableStatement stmt = null;
        try
        {
          StringBuilder sqlStmt = new StringBuilder();
          // Arguments: source course, source content id, target course, the target entry's content
          // id, the session id, the negated gradebook flag, and the cartridge flag.
          sqlStmt.append("{ call one_course_content_cp");
          sqlStmt.append(" ( ?, ?, ?, ?, ?, ?, ? ) } ");

          stmt = con.prepareCall(sqlStmt.toString());
          Bb5Util.setId(stmt, 1, _srcSite.getId());
          Bb5Util.setId(stmt, 2, srcToc.getContentId());
          Bb5Util.setId(stmt, 3, _tgtSite.getId());
          Bb5Util.setId(stmt, 4, tgtToc.getContentId());
          stmt.setString(5, _sessionId);
          // Gradebook flag is passed negated: 'Y' when the gradebook area is not included
          DbUtil.setString(stmt, 6, DbUtil.booleanToYN(!_cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK)));
          DbUtil.setString(stmt, 7, DbUtil.booleanToYN(_cfg.isAreaIncluded(CloneConfig.Area.COURSE_CARTRIDGE)));
          stmt.execute();
        } catch (SQLException e) {
          throw new PersistenceException(e);
        } finally {
          DbUtil.close(stmt);
        }
      }
    });
  }

  /**
   * Returns mapping of source object against the target object
   * 
   * @return mapping of source object against the target object
   * @throws Exception
   */
  private Map<CourseToc, CourseToc> reconcileCourseToc() throws Exception {
    Map<CourseToc, CourseToc> tocMap = new HashMap<CourseToc, CourseToc>();
    CourseTocDbLoader cLoader = CourseTocDbLoader.Default.getInstance();
    CourseTocDbPersister cPersister = CourseTocDbPersister.Default.getInstance();
    ContentDbLoader cntLoader = ContentDbLoader.Default.getInstance();
    ContentDbPersister cntPersister = ContentDbPersister.Default.getInstance();
    List<CourseToc> srcTocList = cLoader.loadByCourseId(_srcSite.getId());
    List<CourseToc> tgtTocList = cLoader.loadByCourseId(_tgtSite.getId());

    // Each selected id string is looked up first among entries registered in the config, then in
    // the source course's loaded entries. An id that matches neither stops the whole stage with a
    // PersistenceException.
    List<String> list = _cfg.getCourseTocIdList();

    for (String idStr : list) {
      Id id = Id.generateId(CourseToc.DATA_TYPE, idStr);
      CourseToc srcToc = _cfg.getRegisteredCourseToc(id);

      if (srcToc == null) {
        srcToc = matchTocById(id, srcTocList);
      }
      if (srcToc == null) {
        throw new PersistenceException(ConfigurationManager.getGlobalLocaleExceptionMessage("clone.coursetoc.noresolve"));
      }
      // Content-item entries are not matched or created here; their target is left null and they
      // are handled from the source entry alone.
      if (srcToc.getTargetType() == CourseToc.Target.CONTENT_ITEM) {
        tocMap.put(srcToc, null);
        continue;
      }

      // An existing target entry with matching attributes is reused. Otherwise new content is
      // persisted (only when the source has a set content id), followed by a new entry linked to
      // it.
      CourseToc tgtToc = matchTocByAttributes(srcToc, tgtTocList);
      if (tgtToc == null)
      {
        Content tgtCnt = null;
        if ((srcToc.getContentId() != null) && (srcToc.getContentId() != Id.UNSET_ID)) {
          Content srcCnt = cntLoader.loadById(srcToc.getContentId());
          tgtCnt = cloneContent(cntPersister, srcCnt);
        }
        tgtToc = cloneCourseToc(cPersister, srcToc, tgtCnt);
        // Added to the target list so that a later selected id with the same attributes reuses
        // this copy instead of creating a second one.
        tgtTocList.add(tgtToc);
      }
      tocMap.put(srcToc, tgtToc);
    }

    return tocMap;
  }

  /**
   * Clones the Content of source course to the target course
   * 
   * @param cntPersister
   * @param srcCnt
   * @return the cloned Content which is persisted in the database
   * @throws ValidationException
   * @throws PersistenceException
   */
  private Content cloneContent(ContentDbPersister cntPersister, Content srcCnt) throws ValidationException, PersistenceException {
    // Only the listed display, availability and handler fields are copied. The course is switched
    // to the target.
    Content tgtCnt = new Content();
    tgtCnt.setAllowGuests(srcCnt.getAllowGuests());
    tgtCnt.setAllowObservers(srcCnt.getAllowObservers());
    tgtCnt.setBody(srcCnt.getBody());
    tgtCnt.setContentHandler(srcCnt.getContentHandler());
    tgtCnt.setStartDate(srcCnt.getStartDate());
    tgtCnt.setEndDate(srcCnt.getEndDate());
    tgtCnt.setIsAvailable(srcCnt.getIsAvailable());
    tgtCnt.setIsDescribed(srcCnt.getIsDescribed());
    tgtCnt.setIsFolder(srcCnt.getIsFolder());
    tgtCnt.setIsFromCartridge(srcCnt.getIsFromCartridge());
    tgtCnt.setIsLesson(srcCnt.getIsLesson());
    tgtCnt.setIsSequential(srcCnt.getIsSequential());
    tgtCnt.setIsTracked(srcCnt.getIsTracked());
    tgtCnt.setLaunchInNewWindow(srcCnt.getLaunchInNewWindow());
    tgtCnt.setOfflineName(srcCnt.getOfflineName());
    tgtCnt.setOfflinePath(srcCnt.getOfflinePath());
    tgtCnt.setRenderType(srcCnt.getRenderType());
    tgtCnt.setTitle(srcCnt.getPersistentTitle());
    tgtCnt.setTitleColor(srcCnt.getTitleColor());
    tgtCnt.setUrl(srcCnt.getUrl());
    tgtCnt.setCourseId(_tgtSite.getId());
    // The id is set to UNSET_ID so the copy does not carry the source row's id into the persist
    // call.
    tgtCnt.setId(Id.UNSET_ID);
    tgtCnt.setViewMode(srcCnt.getViewMode());
    tgtCnt.setExtendedData(srcCnt.getExtendedData());
    cntPersister.persist(tgtCnt);
    return tgtCnt;
  }

  /**
   * Clones the Course Toc Mapping of source course to the target course
   * 
   * @param cPersister
   * @param srcToc
   * @param tgtCnt
   *          the cloned Content which is persisted in the database
   * @return the cloned Course ToC which has been persisted in the database
   * @throws Exception
   */
  private CourseToc cloneCourseToc(CourseTocDbPersister cPersister, CourseToc srcToc, Content tgtCnt) throws Exception {
    CourseToc tgtToc = new CourseToc();
    tgtToc.setAllowGuests(srcToc.getAllowGuests());
    tgtToc.setAllowObservers(srcToc.getAllowObservers());
    String internalHandle = srcToc.getInternalHandle();

    // An empty handle is stored as null rather than as an empty string.
    if ((StringUtil.isEmpty(internalHandle))) {
      internalHandle = null;
    }

    tgtToc.setInternalHandle(internalHandle);

    tgtToc.setIsEnabled(srcToc.getIsEnabled());
    tgtToc.setIsEntryPoint(srcToc.getIsEntryPoint());
    tgtToc.setLabel(srcToc.getPersistentLabel());
    tgtToc.setLaunchInNewWindow(srcToc.getLaunchInNewWindow());
    tgtToc.setTargetType(srcToc.getTargetType());
    tgtToc.setUrl(srcToc.getUrl());
    tgtToc.setCourseId(_tgtSite.getId());
    // Without cloned content, the new entry is saved with no content id.
    if (tgtCnt != null) {
      tgtToc.setContentId(tgtCnt.getId());
    }
    cPersister.persist(tgtToc);
    // Records the source-to-target id pair under COURSE_TOC for this session, so later id
    // translation can map references to this entry.
    saveNewKey("COURSE_TOC", srcToc.getId(), tgtToc.getId());

    return tgtToc;
  }

  /**
   * Copies the files stored in the source directory to the target directory
   * 
   * @throws Exception
   */
  private void handleDirectoryIdMapping() throws Exception {
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rst = null;
    // Source and target root folders on disk; each content folder below is built under one of
    // these.
    File srcPath = ((CourseFileManager) (Object)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE)).getRootDirectory(_srcSite.getCourseId());

    File tgtPath = ((CourseFileManager) (Object)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE)).getRootDirectory(_tgtSite.getCourseId());

    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      // Reads the content id pairs saved for this session. These rows exist only after the stored
      // procedures above have run.
      stmt = con.prepareStatement("select * from tmp_key_maps where session_id = ? and table_name = ? order by table_name desc");

      stmt.setString(1, _sessionId);
      stmt.setString(2, "COURSE_CONTENTS");

      rst = stmt.executeQuery();

      // A single thread collects every pair. Each row maps srcRoot/content/<old external id> to
      // tgtRoot/content/<new external id>.
      AsynchronousDirectoryClone thread = new AsynchronousDirectoryClone();
      while (rst.next()) {
        Id oldId = Bb5Util.unmarshallId(rst, "old_pk1", Course.DATA_TYPE, _pm.getContainer());
        Id newId = Bb5Util.unmarshallId(rst, "new_pk1", Course.DATA_TYPE, _pm.getContainer());

        // Rows whose old or new id does not unmarshal are skipped.
        if ((oldId != null) && (newId != null)) {
          thread.addPaths(new File(srcPath, "content" + File.separator + oldId.toExternalString()), new File(tgtPath, "content" + File.separator + newId.toExternalString()));

          // The same thread object is added once per mapped row, so the list can hold it several
          // times; joining it again after it finishes returns at once.
          _threadList.add(thread);
        }
      }
      // Started only after all pairs are added, so its map is complete before run reads it. The
      // connection is released while the copy continues in the background.
      thread.start();
    }
    finally
    {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void doEmbeddedDatabaseIdTranslation() throws Exception {
    if (_cfg.isAreaIncluded(CloneConfig.Area.CONTENT))
      return;
    if (!_cfg.isAreaIncluded(CloneConfig.Area.COURSE_TOC))
    {
      return;
    }
    // Order: main text, then extended data, files and syllabuses. Course-files links are updated
    // last, using both the content and BRIDELIN_DATAVALUES id maps.
    updateEmbeddedDatabaseIdForMainData();
    updateEmbeddedDatabaseIdForExtendedData();
    updateEmbeddedDatabaseIdForFiles();
    updateEmbeddedDatabaseIdForSyllabuses();

    CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();
    csFileHandler.updateCSLinks(_srcSite.getId(), _tgtSite.getId(), Content.DATA_TYPE,
      getDbBasedIdMap("COURSE_CONTENTS"), getDbBasedIdMap("BRIDELIN_DATAVALUES"));
  }

  private void updateEmbeddedDatabaseIdForMainData() throws Exception
  {
    PreparedStatement select = null;
    PreparedStatement update = null;
    Connection con = null;
    // Selects only target-course content rows created in this session's key map, so untouched
    // content is never rewritten.
    String qrySelect = "select pk1, main_data, title from COURSE_CONTENTS where crsmain_pk1 = ? and pk1 in ( select new_pk1 from tmp_key_maps where session_id = ? and table_name='COURSE_CONTENTS' )";
    String qryUpdate = "update COURSE_CONTENTS set main_data = ? where pk1 = ?";
    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();
      select = con.prepareStatement(qrySelect);
      update = con.prepareStatement(qryUpdate);

      Bb5Util.setId(select, 1, _tgtSite.getId());
      select.setString(2, _sessionId);
      ResultSet rst = select.executeQuery();

      // FILES ids are resolved in every non-empty body. Course-files links are parsed only for
      // rows whose id appears as a target value in the content map.
      Map<String, String> filesIdMap = getDbBasedIdMap("FILES");
      Map<String, String> contentIdMap = getDbBasedIdMap("COURSE_CONTENTS");

      while (rst.next()) {
        Id contentId = Bb5Util.unmarshallId(rst, 1, Content.DATA_TYPE, _pm.getContainer());

        String text = DbUtil.getClob(_bbDatabase, rst, "main_data", null);
        String title = DbUtil.getString(rst, "title", null);

        // Null or empty bodies are skipped and never written back.
        if ((text != null) && (text.length() != 0)) {
          String replace = text;
          replace = CourseContentCopyUtil.resolveTextBasedMapping(filesIdMap, replace);

          if ((contentIdMap != null) && (contentIdMap.containsValue(contentId.toExternalString())))
          {
            CSResultSet resultSet = new CSResultSet(_tgtSite.getId(), contentId, title, "cx.import.copy.link.component.name.content.item");

            // A parse failure is logged and the text resolved so far is kept. The link status is
            // still recorded for that row.
            try {
              replace = parseVTBEText(replace, resultSet);
            }
            catch (Exception e) {
              LogServiceFactory.getInstance().logError("Failed to update Course Files link in the Course Content with title: " + title, e);
            }

            addCsLinkStatus(resultSet);
          }
          // Rows whose text did not change are not updated.
          if (text.equals(replace)) {
            continue;
          }
          DbUtil.setNClob(_bbDatabase, update, 1, replace);
          Bb5Util.setId(update, 2, contentId);
          update.execute();
        }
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

  private void updateEmbeddedDatabaseIdForExtendedData() throws Exception
  {
    // Extended-data rewriting is delegated, with this operator and the target course as context.
    LessonPlanVtbeComponentDeepCopier deepCopier = new LessonPlanVtbeComponentDeepCopier(this, _tgtSite);
    deepCopier.updateEmbeddedDatabaseIdForExtendedData();
  }

  /**
   * The Class AsynchronousDirectoryClone, used to copy the source directory to the target directory
   */
  private class AsynchronousDirectoryClone extends Thread {
    /**
     * Maps each source folder to its target folder. It is filled before start and read only by
     * run; Thread.start makes those earlier writes visible to the new thread.
     */
    private final Map<File, File> _map = new HashMap<File, File>();
    /**
     * Holds the localized message of each failed pair, each followed by a space; getException
     * turns it into the stage's failure.
     */
    StringBuffer _sb = new StringBuffer();

    /**
     * Instantiates a new asynchronous directory clone.
     */
    public AsynchronousDirectoryClone() {
      super("CloneOperator$AsynchronousDirectoryClone");
    }

    public void addPaths(File srcPath, File tgtPath) {
      _map.put(srcPath, tgtPath);
    }

    public void run() {
      for (Map.Entry<File, File> entry : _map.entrySet()) {
        File srcPath = entry.getKey();
        File tgtPath = entry.getValue();

        try {
          // A missing source folder skips the disk copy, but private document resources are still
          // copied for that pair.
          if (srcPath.exists()) {
            FileUtil.copyDirectory(srcPath, tgtPath);
          }

          // Links are made relative to each course so the document manager can copy resources
          // between the two courses.
          String srcLink = LocationUtil.getRelativeLink(_srcSite.getCourseId(), srcPath);
          String tgtLink = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), tgtPath);

          ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().copyResources(_srcSite, _tgtSite, srcLink, tgtLink);
        }
        catch (Exception exc)
        {
          // A failure on one pair is logged and recorded, and the loop moves on to the remaining
          // pairs.
          LogServiceFactory.getInstance().logError("Failed to copy local folder/private document folder", exc);
          _sb.append(exc.getLocalizedMessage());
          _sb.append(" ");
        }
      }
    }

    public Exception getException() {
      // An empty buffer means every pair succeeded. Otherwise all collected messages are joined
      // into one Exception.
      if (_sb.length() > 0) {
        return new Exception(_sb.toString());
      }

      return null;
    }
  }
}
