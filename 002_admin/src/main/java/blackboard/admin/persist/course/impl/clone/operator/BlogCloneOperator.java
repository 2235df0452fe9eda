package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSFileCopyHandlerFactory;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.cxutil.CourseContentCopyUtil;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.persist.course.impl.clone.operator.helper.GradebookColumnCopier;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.course.Course;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public class BlogCloneOperator extends CloneOperator {


    public BlogCloneOperator(AdminCourseCloneOperator parentOperator) {
        super(parentOperator);
    }

    /**
     * Clones the Blog database tables BLOGS and BLOG_ENTRY.
     */
    @Override
    public void doDatabaseTranslation() throws Exception {
        long lStart = System.currentTimeMillis();

        // Cloning stops here when the configuration leaves out this area; getArea() decides which
        // area that is, so a subclass can use its own.
        if (!_cfg.isAreaIncluded(getArea())) {
            return;
        }

        // The blog rows have to be copied first, because createGradeCenterColumns() rewrites grade
        // handles on the target BLOGS rows.
        executeCloneProcedureForGb("blog_journal_cp", _cfg.getMaximumTransactionCount(), isJournal());

        // create grade center columns first so that we have linkId ready for BLOGS entry
        createGradeCenterColumns();

        // Delegate to the stored procedure for playing with the database.
        if (_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP_EXACT)) {
            // Entries and per-user entry status are copied only with exact membership. Without it,
            // the users who wrote the entries are not carried over to the target course.
            executeCloneProcedureForGb("blog_journal_entry_cp", _cfg.getMaximumTransactionCount(), isJournal());
            executeCloneProcedureForGb("blog_entry_user_status_cp", _cfg.getMaximumTransactionCount(), isJournal());
        }

        // create group attempt if no groups included in the cloned content.
        createGroupAttempt();

        // The elapsed time is reported under the journal or blog message key, chosen by
        // isJournal().
        doCallbackSegment(CloneCallback.Stage.BLOG, ConfigurationManager
                .getGlobalLocaleExceptionMessage(isJournal() ? "clone.journal" : "clone.blog"), (System
                .currentTimeMillis() - lStart));
    }

    /**
     * Creates group attempt entries for the cloned group blogs that have a grade handle but no group attempt yet,
     * unless both grades and membership are cloned.
     */
    private void createGroupAttempt() {
        // This runs when grades or membership are left out of the clone. In that case no group
        // attempts come from the source, so each graded group blog needs a new one.
        if (!_cfg.isAreaIncluded(CloneConfig.Area.GRADES) || !_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP)) {
            List<Blog> blogs = BlogDAO.get().loadByCourseId(_tgtSite.getId(), false, isJournal(), false);
            for (Blog blog : blogs) {
                // Only group blogs that have no attempt yet are handled, so running this again
                // does not create a second attempt.
                if (blog.isGroupBlog() && null == blog.getGroupAttemptId()) {
                    String gradeHandle = blog.getGradeHandle();
                    if (StringUtil.notEmpty(gradeHandle)) {
                        // The grade handle is looked up as a link ref id in the target course. If
                        // no column matches, the blog is left without an attempt.
                        GradableItem gradableItem = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(
                                _tgtSite.getId(), gradeHandle);
                        if (null != gradableItem) {
                            GroupAttempt groupAttempt = GroupAttemptManagerFactory.getInstanceNoTransaction()
                                    .createGroupAttempt(blog.getGroupId(), gradableItem.getId());
                            blog.setGroupAttemptId(groupAttempt.getId());
                            BlogDAO.get().persist(blog);
                        }
                    }

                }
            }
        }
    }

    /**
     * Create entries in the Grade Center for the cloned blogs.
     */
    private void createGradeCenterColumns() {
        // These link ids are read from the source course. The target rows still hold the same
        // values at this point.
        List<String> linkRefIds = BlogDAO.get().getLinkRefIds(_srcSite.getId(), isJournal(), false);

        // When the gradebook is cloned, its columns already exist in the target with the source
        // link ids. Only the ids need replacing, so the target no longer shares them with the
        // source.
        if (_cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK)) {
            updateGradeHandlerAndLinkRefIds(linkRefIds);
            return;
        }

        // Without the gradebook, the blog columns are copied here. Each copy's new link id is then
        // written into the matching target blog's grade handle.
        GradebookColumnCopier.OnCopyHandler handler = new GradebookColumnCopier.BaseOnCopyHandler() {

            @Override
            public void afterCopy(GradableItem originalItem, GradableItem copiedItem) {
                // now that we have the new linkIds for the blogs we can update internal grade handlers
                BlogDAO.get().updateGradeHandler(originalItem.getLinkId(), copiedItem.getLinkId(), _tgtSite.getId());
            }

        };

        GradebookColumnCopier copier = new GradebookColumnCopier(_srcSite.getId(), _tgtSite.getId(), linkRefIds);
        copier.copy(handler, true);
    }

    /**
     * Gives the cloned blogs and their gradebook items new link ids, used when the gradebook is cloned.
     *
     * @param linkRefIds link ids of the source course blogs
     */
    private void updateGradeHandlerAndLinkRefIds(List<String> linkRefIds) {
        for (String linkRefId : linkRefIds) {
            // One fresh id per link is written to both the blog and its gradable item. This keeps
            // the pair matched while breaking the link to the source course.
            String newlinkId = UuidFactory.createFormattedUuid();
            BlogDAO.get().updateGradeHandler(linkRefId, newlinkId, _tgtSite.getId());
            GradableItemDAO.get().updateLinkIdByCourseIdAndLinkId(_tgtSite.getId(), linkRefId, newlinkId);
        }
    }

    /**
     * @see blackboard.admin.persist.course.impl.clone.CloneOperator#getDirectoryTranslation(java.lang.String)
     */
    @Override
    public String getDirectoryTranslation(String dir) {
        // Folder names are translated through the id map for the BLOGS table.
        return getDirectoryTranslation(dir, "BLOGS");

    }

    /**
     * Translates the FileSystem for the Blog. Moves each location that is in
     * the CloneConfig, and updates the path in the database.
     */
    @Override
    public void doContentDirectoryTranslation() throws Exception {
        if (!_cfg.isAreaIncluded(getArea())) {
            return;
        }

        File tgtPath = ((CourseFileManager) FileSystemServiceFactory.getInstance()
                .getFileManager(Course.DATA_TYPE)).getRootDirectory(_tgtSite.getCourseId());
        // Blog files live under a "blog" folder inside the target course root.
        tgtPath = new File(tgtPath, "blog");

        doDirectoryPathTranslation(tgtPath.getAbsolutePath());

    }

    /**
     * Called to move private documents from one path location to another.
     *
     * @param strDirectory Directory to be moved.
     */
    @Override
    protected void doPrivateDirectoryPathTranslation(String strDirectory) {
        File sourceDir = new File(strDirectory);
        String link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), sourceDir);

        // Let's check if this resource exist or not ?
        PrivateDocumentManager pMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        ResourceFolder folder = null;
        List<String> strAllFiles = null;

        // A missing folder means nothing to move. A PersistenceException is only logged, which
        // leaves strAllFiles null, so the method then returns at the next check.
        try {
            // Let's get the right folder
            folder = pMgr.loadFolder(_tgtSite, link);
            strAllFiles = folder.getDirectoryListing();
        }
        catch (KeyNotFoundException knf) {
            // Folder doesn't exist ignore it
            return;
        }
        catch (PersistenceException pe) {
            LogServiceFactory.getInstance().logDebug("Failed loading resource listing.", pe);
        }

        if (null == strAllFiles || strAllFiles.isEmpty()) {
            return;
        }

        // Lets iterate over all files to move it to appropriate location
        for (String strResource : strAllFiles) {
            // Each entry is reloaded by its relative link to tell folders from files. Only folders
            // stand for blogs and get renamed.
            link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strResource));
            try {
                // Check whether this is child folder or not
                Resource resource = pMgr.loadResource(_tgtSite, link);
                if (resource.getType() == Resource.Type.FILE) {
                    continue;
                }

                String strDestinationDir = getDirectoryTranslation(strResource);
                // If translation returns the same path, no mapped id exists, so the folder stays
                // where it is.
                if (StringUtil.isEqual(strDestinationDir, strResource)) {
                    continue;
                }

                // Move folder to the right path
                pMgr.moveResources(_tgtSite, LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(
                        strResource)), LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strDestinationDir)));

                // Ok let's check for the child folder, we want to move that also now
                StringBuilder postLink = new StringBuilder(LocationUtil.getRelativeLink(_tgtSite.getCourseId(),
                        new File(strDestinationDir)));
                // Each blog folder holds entry folders under "post". Those are renamed after the
                // parent move, so their paths are built from the new destination.
                postLink.append("/");
                postLink.append("post");

                try {
                    folder = pMgr.loadFolder(_tgtSite, postLink.toString());
                }
                catch (KeyNotFoundException knf) {
                    // Folder doesn't exist ignore it
                    continue;
                }

                List<String> strChildFiles = folder.getDirectoryListing();
                if (null == strChildFiles || strChildFiles.isEmpty()) {
                    continue;
                }

                for (String strChildResource : strChildFiles) {
                    link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strChildResource));

                    try {
                        // Check whether this is child folder or not
                        resource = pMgr.loadResource(_tgtSite, link);
                        if (resource.getType() == Resource.Type.FILE) {
                            continue;
                        }

                        // Entry folders are translated with the BLOG_ENTRY id map, not the BLOGS
                        // map.
                        String strChildDestinationDir = getDirectoryTranslation(strChildResource, "BLOG_ENTRY");
                        if (StringUtil.isEqual(strChildDestinationDir, strChildResource)) {
                            continue;
                        }

                        // Move child folder to right path
                        pMgr.moveResources(_tgtSite, LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(
                                strChildResource)), LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(
                                strChildDestinationDir)));
                    }
                    catch (Exception exc) {
                        // unable to load private document for target course id
                        LogServiceFactory.getInstance().logWarning("Could not move resource:" + link, exc);
                        // A failing entry folder is logged and skipped, so the other entries are
                        // still moved.
                        continue;
                    }
                }
            }
            catch (Exception exc) {
                // unable to load private document for target course id
                LogServiceFactory.getInstance().logWarning("Could not move resource:" + link, exc);
                // A failure on one blog folder is logged, and the loop goes on with the next
                // folder.
                continue;
            }
        }
    }

    /**
     * Called to move local files from one path location to another.
     *
     * @param strDirectory Directory to be moved.
     */
    @Override
    protected void doLocalDirectoryPathTranslation(String strDirectory) throws Exception {
        File sourceDir = new File(strDirectory);
        String[] straAllFiles = FileUtil.getDirectoryListing(sourceDir);

        if (null == straAllFiles || straAllFiles.length == 0) {
            return;
        }

        for (int i = 0; i < straAllFiles.length; i++) {
            // Listed paths that existsInTarget() rejects are skipped.
            if (!existsInTarget(straAllFiles[i])) {
                continue;
            }

            File dir = new File(straAllFiles[i]);
            if (dir.isDirectory()) {
                // Each blog directory is moved to its translated path. Its "post" entry folders
                // are then read from the new location.
                String strDestinationFile = getDirectoryTranslation(dir.getPath());
                File destinationDir = new File(strDestinationFile);

                // Move folder to the right path
                FileUtil.moveDirectory(dir, destinationDir);

                // Ok let's check for the child folder, we want to move that also now
                File sourceBlogEntryDir = new File(destinationDir, "post");
                String[] strAllBlogEntryFiles = FileUtil.getDirectoryListing(sourceBlogEntryDir);
                if (null == strAllBlogEntryFiles || strAllBlogEntryFiles.length == 0) {
                    continue;
                }

                // Only subdirectories of "post" are moved; plain files inside it stay as they are.
                for (int j = 0; j < strAllBlogEntryFiles.length; j++) {
                    File sourceEntryDir = new File(strAllBlogEntryFiles[j]);

                    if (sourceEntryDir.isDirectory()) {
                        String strEntryDestinationFile = getDirectoryTranslation(sourceEntryDir.getPath(), "BLOG_ENTRY");
                        File entryDestinationDir = new File(strEntryDestinationFile);

                        // Move child folder to right path
                        FileUtil.moveDirectory(sourceEntryDir, entryDestinationDir);
                    }
                }
            }
        }
    }


    /**
     * Updates the embedded links in the blog and blog entries
     */
    @Override
    public void doEmbeddedDatabaseIdTranslation() throws Exception {
        if (!_cfg.isAreaIncluded(getArea())) {
            return;
        }

        // Blog descriptions are updated first, then entry descriptions. After both, the content
        // system links are remapped with the BLOGS and BRIDELIN_DATAVALUES id maps.
        updateEmbeddedDatabaseIdForBlogs();
        updateEmbeddedDatabaseIdForBlogEntries();

        CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();
        csFileHandler.updateCSLinks(_srcSite.getId(), _tgtSite.getId(), Blog.DATA_TYPE, getDbBasedIdMap("BLOGS"),
                getDbBasedIdMap("BRIDELIN_DATAVALUES"));
    }

    /**
     * Returns false for blogs. An override returning true makes the same flow work on journals:
     * procedures, DAO filters and the callback message all follow it.
     */
    protected boolean isJournal() {
        return false;
    }

    protected CloneConfig.Area getArea() {
        return CloneConfig.Area.BLOG;
    }

    /**
     * Updated the instruction of blog with the embedded resources links.
     */
    private void updateEmbeddedDatabaseIdForBlogs() throws Exception {
        // Build the select statement
        PreparedStatement select = null;
        PreparedStatement update = null;
        Connection con = null;
        String qrySelect = "select pk1, description, title from BLOGS where crsmain_pk1 = ?";
        String qryUpdate = "update BLOGS set description = ? where pk1 = ?";

        try {
            con = _bbDatabase.getConnectionManager().getConnection();
            select = con.prepareStatement(qrySelect);
            update = con.prepareStatement(qryUpdate);
            // Every blog of the target course is selected, including blogs that were not cloned in
            // this run.
            Bb5Util.setId(select, 1, _tgtSite.getId());
            // Run the query
            ResultSet rst = select.executeQuery();
            // Iterate each record and parse, if necessary
            Map<String, String> blogIdMap = getDbBasedIdMap("BLOGS");
            // The FILES mapping is applied to every selected blog. The VTBE parsing below is
            // limited to blogs created by this clone.
            Map<String, String> filesMap = getDbBasedIdMap("FILES");

            while (rst.next()) {
                Id cId = Bb5Util.unmarshallId(rst, 1, Blog.DATA_TYPE, _pm.getContainer());
                String text = DbUtil.getClob(_bbDatabase, rst, "description", null);
                String title = DbUtil.getString(rst, "title", null);
                // Empty descriptions are skipped, so they never reach the update.
                if (text == null || text.length() == 0) // the text is null
                {
                    continue;
                }

                // Any Cx Files are now under the control of the Tbed clone process
                // parse any cxCreate links so the cloned block references the new content
                String replace = CourseContentCopyUtil.resolveTextBasedMapping(filesMap, text);
                // only if we have cloned new BLOGS, we should process the blog instruction with new
                // cloned references
                if (blogIdMap.containsValue(cId.toExternalString())) {
                    CSResultSet resultSet = new CSResultSet(_tgtSite.getId(), cId, title,
                            "cx.import.copy.link.component.name.blog");

                    try {
                        // If parsing fails, the error is logged and the text from the FILES
                        // mapping is still kept. Link status is recorded either way.
                        replace = parseVTBEText(replace, resultSet);
                    }
                    catch (Exception e) {
                        LogServiceFactory.getInstance().logError("Failed to update embedded Course Files link in the " +
                                "instruction of Blog with name: " + title + ", instruction:" + text, e);
                    }

                    addCsLinkStatus(resultSet);
                }

                // Only if we have changed the text should we do the extra work...
                if (!text.equals(replace)) {
                    DbUtil.setNClob(_bbDatabase, update, 1, replace);
                    Bb5Util.setId(update, 2, cId);
                    update.execute();
                }
            }
            // The result set is closed only on normal completion. The finally block closes the
            // statements and releases the connection in every case.
            DbUtil.close(rst);
        }
        finally {
            DbUtil.close(select);
            DbUtil.close(update);
            _bbDatabase.getConnectionManager().releaseConnection(con);
        }
    }

    /**
     * Updates the description of all blog entries with newly cloned content reference.
     *
     * @throws Exception if an error occurred.
     */
    private void updateEmbeddedDatabaseIdForBlogEntries() throws Exception {
        Map<String, String> blogEntryIdMap = getDbBasedIdMap("BLOG_ENTRY");
        // With no cloned entries there is nothing to rewrite, so no connection is opened.
        if (blogEntryIdMap.isEmpty()) {
            return;
        }

        List<PreparedStatement> selectStmtList = null;
        PreparedStatement update = null;
        Connection con = null;
        String qrySelect = "select pk1, description, title from BLOG_ENTRY ";
        String qryUpdate = "update BLOG_ENTRY set description = ? where pk1 = ?";

        try {
            con = _bbDatabase.getConnectionManager().getConnection();
            update = con.prepareStatement(qryUpdate);

            // The select is built over the cloned entry ids for the target, possibly as several
            // statements. Each statement is run and closed on its own.
            selectStmtList = prepareStatement(qrySelect, blogEntryIdMap.values(), BlogEntry.DATA_TYPE, con, _cfg);
            for (PreparedStatement select : selectStmtList) {
                try {
                    ResultSet rst = select.executeQuery();

                    while (rst.next()) {
                        CSResultSet resultSet = null;
                        String text = null;
                        String title = null;
                        try {
                            Id cId = Bb5Util.unmarshallId(rst, 1, BlogEntry.DATA_TYPE, _pm.getContainer());

                            // Any Cx Files are now under the control of the Tbed clone process
                            // parse any cxCreate links so that the cloned entry references the new cloned contents
                            text = DbUtil.getClob(_bbDatabase, rst, "description", null);
                            title = DbUtil.getString(rst, "title", null);

                            // Empty descriptions are skipped. The finally block still runs, but
                            // resultSet is still null then, so no link status is added.
                            if (StringUtil.isEmpty(text)) {
                                continue;
                            }

                            resultSet = new CSResultSet(_tgtSite.getId(), cId, title,
                                    "cx.import.copy.link.component.name.blog.entry");
                            String replace;
                            replace = parseVTBEText(text, resultSet);
                            // Only if we have changed the text should we do the extra work...
                            if (!StringUtil.isEqual(text, replace)) {
                                DbUtil.setNClob(_bbDatabase, update, 1, replace);
                                Bb5Util.setId(update, 2, cId);
                                update.execute();
                            }
                        }
                        catch (Exception e) {
                            // A failure on one entry is logged, and the next row is still
                            // processed.
                            LogServiceFactory.getInstance().logError("Failed to update embedded Course Files link in " +
                                    "the Blog Entry with title: " + title + ", description:" + text, e);
                        }
                        finally {
                            // Link status is recorded even when parsing or the update failed, so
                            // failed entries still show up in the status report.
                            if (null != resultSet) {
                                addCsLinkStatus(resultSet);
                            }
                        }
                    }
                    DbUtil.close(rst);

                }
                catch (Exception e) {
                    // A failing statement is logged, and the remaining statements still run.
                    LogServiceFactory.getInstance().logError("Failed to load Blog Entries for updating embedded " +
                            "links in VTBE.", e);
                }
                finally {
                    DbUtil.close(select);
                }
            }
        }
        finally {
            DbUtil.close(update);
            _bbDatabase.getConnectionManager().releaseConnection(con);
        }
    }
}
