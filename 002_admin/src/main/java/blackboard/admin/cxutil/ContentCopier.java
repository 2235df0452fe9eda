package blackboard.admin.cxutil;

import blackboard.admin.manager.impl.TemporarySnapshotSessionManagerFactory;
import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.CourseLinkController;
import blackboard.data.content.LessonPlan;
import blackboard.data.content.LessonPlanComponent;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.JsResource;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.proxytool.ContentBodyTextHelper;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility class used to copy Content.
 */
@SuppressWarnings("nls")
public class ContentCopier {
    /**
     * The id of the Content object that was/will be copied
     */
    private final Id _originalContentId;

    /**
     * The id of the ContentFolder that the copy goes into
     */
    private final Id _destinationId;

    /**
     * Flag specifying whether to perform a Move instead of a Copy.
     */
    private final boolean _deleteAfterCopy;

    /**
     * Flag specifying whether or not the alignments associated with the
     * originalContentId should be copied over to the destination course.  
     */
    private final boolean _copyAlignments;

    /**
     * Flag specifying whether or not to also create course links (course
     * menu items) for the content items which we were unable to copy. 
     */
    private final boolean _createLink;

    /**
     * Flag indicating how files and content system resources are to be handled
     * during the copy operation
     */
    private final CourseCloneConfig.CloneOptions _cloneOptions;

    /**
     * A string identifying the snapshot context created for this copy operation
     */
    private final String _sessionUuid;

    /**
     * A persistence manager
     */
    private final BbPersistenceManager _bbPM;

    /**
     * Map containing the mapping of old Bridelin ids to the new ones
     */
    private final Map<String, String> _oldToNewBridelinIdMapping;

    private final CSResourceStatusMap _csLinkStatusMap;

    /**
     * Flag indicating whether the list of left items has been loaded
     */
    private boolean _hasLeftItemsLoaded = false;

    /**
     * Contains a whitespace separated list of ids of the items that were not copied.
     */
    private String _notCopiedItems;

    /**
     * Used interally to store mapping of old Id to new Id.
     */
    private Map<Id, Id> _idContentMapping;

    /**
     * Contains the list of Content objects which could not be copied during
     * the copy operation.
     */
    private List<Content> _notCopiedContents;

    /**
     * Contains the list of Content objects for which a course link (course 
     * menu) item was created.
     */
    private List<Content> _linkCreatedContents;

    /**
     * The Content object associated with originalContentId
     */
    private Content _originalContent;

    /**
     * The ContentFolder associated with destinationId
     */
    private ContentFolder _destination;

    /**
     * The Course containing the Content associated with originalContentId
     */
    private Course _originalCourse;

    /**
     * The Course containing the ContentFolder associated with destinationId
     */
    private Course _destinationCourse;

    /**
     * Constructs a new ContentCopier instance
     * 
     * @param originalContentId
     *            The id of the Content item to be copied
     * @param destinationId
     *            The id of the ContentFolder to place the copy in
     * @param deleteAfterCopy
     *            Specifies whether we should delete the original content
     *            after copying
     * @param copyAlignments
     *            Specifies whether we should copy any alignments associated
     *            with the Content item being copied
     * @param createLink
     *            Specifies whether we should create a Link item in the
     *            destination course for each Content item that could not be copied
     * @param cloneOptions
     *            Specifies how files and content system resources should be
     *            handled on the target system
     * @param bbPM 
     * 			  A persistence manager that can be reused from a previous invocation
     */
    public ContentCopier(Id originalContentId, Id destinationId, boolean deleteAfterCopy, boolean copyAlignments, boolean createLink, CourseCloneConfig.CloneOptions cloneOptions, BbPersistenceManager bbPM) {
        _originalContentId = originalContentId;
        _destinationId = destinationId;
        _deleteAfterCopy = deleteAfterCopy;
        _copyAlignments = copyAlignments;
        _createLink = createLink;
        _cloneOptions = cloneOptions;
        // A fresh snapshot session is created per instance. The stored procedure keys its
        // temporary old-to-new id rows by this value.
        _sessionUuid = TemporarySnapshotSessionManagerFactory.getInstance().createSnapshotSession();
        _bbPM = bbPM;

        // track old->new bridelin ids mappings
        _oldToNewBridelinIdMapping = new HashMap<String, String>();
        
        // track status of files / items files are embedded in
        _csLinkStatusMap = new CSResourceStatusMap();
    }

    /**
     * Executes the content copy operation
     * 
     * @throws Exception
     * 		If the copy operation fails for any reason
     */
    public void execute() throws Exception {
        // get the connection manager
        ConnectionManager cm = ConnectionManager.getDefaultInstance();

        // perform a transaction
        cm.performTransaction(new DatabaseTransaction("ContentCopier.execute") {

            @SuppressWarnings("synthetic-access")
            public void run(final Connection con) throws PersistenceException, ValidationException {
                try {
                    // verify all of the Ids passed in
                    verifyIds(con);

                    // check if we can do a straight move
                    if (_deleteAfterCopy && _originalCourse.getId().equals(_destinationCourse.getId())) {
                        int position = getTargetPosition(con);
                        _originalContent.setParentId(_destinationId);
                        _originalContent.setPosition(position);
                        ContentDbPersister.Default.getInstance().persist(_originalContent, con);
                    } else {
                        // These steps must run in order. retrieveIdMappings fills
                        // _idContentMapping, which every later step iterates. Cleanup deletes
                        // originals only after files have been copied and links built from the
                        // source rows.
                        doDatabaseCopy(con);
                        retrieveIdMappings(con);
                        copyAssociatedCSAndLocalFiles(con);
                        createCourseLinksToNotCopiedItems(con);
                        doPostCopyProxyServerNotification(false, con);
                        doPostCopyCleanup(con);
                        createNotificationItems(con);
                    }
                    // This runs for both the move and copy paths, so the destination course map
                    // never shows stale structure.
                    CourseMapManagerFactory.getInstance().invalidateCache(_destination.getCourseId());
                    // The snapshot session is deleted only on success. An exception skips this and
                    // is rewrapped as a PersistenceException so the transaction rolls back.
                    TemporarySnapshotSessionManagerFactory.getInstance().deleteBySessionId(_sessionUuid);
                } catch (Exception e) {
                    // Every failure is wrapped, so callers see a PersistenceException whatever the
                    // cause.
                    throw new PersistenceException(e);
                }
            }
        });
    }

    /**
     * Generates notifications for content items copied to the destination course
     * @throws Exception
     */
    private void createNotificationItems(Connection con) throws Exception {
        // This runs after cleanup, so the destination items exist and can be loaded. A failure for
        // one item is logged and does not stop the others or the transaction.
        Collection<Id> destIdContentColl = _idContentMapping.values();
        for (Id destIdContent : destIdContentColl) {
            try {
                Content destinationContentObj = ContentDbLoader.Default.getInstance().loadById(destIdContent, con);
                ContentDbPersister.Default.getInstance().handleContentNotification(destinationContentObj);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logError("Error generating notifications for content item after content copy operation. Id: " + destIdContent.toString(), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Handles copy of associated CS and embedded files to the given destination
     * course folder.
     */
    private void copyAssociatedCSAndLocalFiles(Connection con) throws Exception {
        // check for copy in different course
        boolean isCopyBetweenDifferentCourse = isCopyBetweenDifferentCourses();

        // The destination home directory is created if it is absent, so files can be copied into
        // it.
        DocumentManagerEx docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        String sourceCourseHomeDir = docMgrEx.getHomeDirectory(_originalCourse);
        String destCourseHomeDir = docMgrEx.findOrCreateCourseHomeDirectory(_destinationCourse).getLocation();
        Iterator<Id> sourceIdContentIter = _idContentMapping.keySet().iterator();
        while (sourceIdContentIter.hasNext()) {
            Id sourceIdContent = sourceIdContentIter.next();
            Id destIdContent = _idContentMapping.get(sourceIdContent);
            Content destinationContentObj = ContentDbLoader.Default.getInstance().loadById(destIdContent, con);
            // set cs links and process embedded links in associated item
            if (isCopyBetweenDifferentCourse) {
            	processReferencedFilesForCopyBetweenDifferentCourse(sourceIdContent, sourceCourseHomeDir, destCourseHomeDir, destinationContentObj);
            	processEmbeddedFilesForCopyBetweenDifferentCourse(sourceCourseHomeDir, destCourseHomeDir, destinationContentObj, con);
                processAttachmentsForCopyBetweenDifferentCourse(sourceCourseHomeDir, destCourseHomeDir, destinationContentObj, con);
                if (StringUtil.isEqual(ContentHandlerInfo.LessonPlan.getHandle(), destinationContentObj.getContentHandler())) {
                    LessonPlan destinationLessonPlan = (LessonPlan) destinationContentObj;
                    processEmbeddedFilesInLessonPlanComponent(sourceCourseHomeDir, destCourseHomeDir, destinationLessonPlan, con);
                }
            }
            // copy files
            copyFilesOnLocalDisk(sourceIdContent, destIdContent);

			// Syllabus items get their embedded links copied separately. File copying is enabled
			// unless the clone option is LINKS.
			if (StringUtil.isEqual(ContentHandlerInfo.Syllabus.getHandle(), destinationContentObj.getContentHandler())) {
				SyllabusContentCopier syllabusCopier = new SyllabusContentCopier(
						_originalCourse, _destinationCourse, _destination,
						_oldToNewBridelinIdMapping, _csLinkStatusMap,
						CourseCloneConfig.CloneOptions.LINKS != _cloneOptions);
				syllabusCopier.copyEmbeddedLinks(sourceCourseHomeDir,
						destCourseHomeDir, destinationContentObj);
			}
        }
        // check for copy between different courses
        // if yes, then
        // update content system links in destination course
        // since content system itp functionality is hooked to saving new links,
        // we have done that only for destination content items
        if (isCopyBetweenDifferentCourse) {
            // Across courses, only links that succeeded or failed for lack of permission are
            // registered. Both sets come from the status results collected in the loop above.
            registerCSLinksForCopyBetweenDifferentCourse();
        } else {
            // Within one course, links are registered again for each new item. The copy keeps the
            // same content system paths, so its attachments and body references must be linked to
            // the new ids.
            sourceIdContentIter = _idContentMapping.keySet().iterator();
            while (sourceIdContentIter.hasNext()) {
                Id sourceIdContent = sourceIdContentIter.next();
                Id destIdContent = _idContentMapping.get(sourceIdContent);
                registerCSLinksForCopyInSameCourse(destIdContent, con);
            }
        }
    }

    /**
     * Checks whether the copy goes between different courses.
     */
    private boolean isCopyBetweenDifferentCourses() {
        return !_originalCourse.getId().equals(_destinationCourse.getId());
    }

    /**
     * Will register links for copy within same course.
     */
    private void registerCSLinksForCopyInSameCourse(Id destIdContent,
            Connection con) throws KeyNotFoundException, PersistenceException {
        DocumentManagerEx docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        Content destinationContentObj = ContentDbLoader.Default.getInstance().loadById(destIdContent, con);
        // register attachments as cs links
        List<ContentFile> cFileList = ContentFileDbLoader.Default.getInstance().loadByContentId(destIdContent, con);
        for (ContentFile cfile : cFileList) {
            // Only attachments stored in the content system are registered. Local file attachments
            // are handled by the disk copy.
            if (cfile.getStorageType().getFieldName().equals(AbstractContentFile.StorageType.CS.getFieldName())) {
                docMgrEx.registerResourceLink(_destinationCourse.getId(), cfile.getId(), cfile.getName());
            }
        }
        // register embedded resources as cs links
        docMgrEx.registerEmbeddedResourceLinks(_destinationCourse.getId(), destIdContent, destinationContentObj.getBody());
    }

    /**
     * Will register links for copy between different courses.
     */
    private void registerCSLinksForCopyBetweenDifferentCourse() {
        // register links
        CSResourceStatusMap.registerLinks(_csLinkStatusMap.getCsLinkStatusList(CSResource.CSStatus.Succeeded));
        CSResourceStatusMap.registerLinks(_csLinkStatusMap.getCsLinkStatusList(CSResource.CSStatus.InsufficientPermission));
    }

    /*
     * Will go through all components and determine if embedded files should be
     * copied.
     */
    private void processEmbeddedFilesInLessonPlanComponent(String sourceCourseHomeDir, String destCourseHomeDir, LessonPlan destinationLessonPlan, Connection con)
            throws Exception, ValidationException, PersistenceException {
        boolean lessonPlanNeedsUpdate = false;
        List<LessonPlanComponent> lessonPlanComponents = destinationLessonPlan.getComponents();
        for (LessonPlanComponent lessonPlanComponent: lessonPlanComponents) {
            boolean replacedEmbeddedLinks = copyEmbeddedFilesInLessonPlanComponent(lessonPlanComponent, destinationLessonPlan, sourceCourseHomeDir, destCourseHomeDir, CourseCloneConfig.CloneOptions.LINKS != _cloneOptions);
            // Once set, the flag stays true, so the lesson plan is persisted at most once even if
            // several components change.
            if (replacedEmbeddedLinks && !lessonPlanNeedsUpdate) {
                lessonPlanNeedsUpdate = true;
            }
        }
        
        // udpate lesson plan if we changed any embedded links
        if (lessonPlanNeedsUpdate) {
            destinationLessonPlan.setComponents(lessonPlanComponents);
            ContentDbPersister.Default.getInstance().persist(destinationLessonPlan, con);
        }
    }

    private void processAttachmentsForCopyBetweenDifferentCourse(String sourceCourseHomeDir, String destCourseHomeDir, Content destinationContentObj, Connection con) throws KeyNotFoundException, PersistenceException, Exception, ValidationException {
        List<ContentFile> cFileList = ContentFileDbLoader.Default.getInstance().loadByContentId(destinationContentObj.getId(), con);
        for (ContentFile cfile : cFileList) {
            if (cfile.getStorageType().getFieldName().equals(AbstractContentFile.StorageType.CS.getFieldName())) {
                String bridelinIdPrefixedName = cfile.getName();
                String linkName = cfile.getLinkName();
                CSResultSet resultSet = new CSResultSet(_destinationCourse.getId(), cfile.getId(), destinationContentObj.getTitle(), "cx.import.copy.link.component.name.content.item");

                String newBridelinIdPrefixedName = null;
                // With LINKS, the attachment keeps its original bridelin-id name and points at the
                // source resource instead of a copy.
                if (CourseCloneConfig.CloneOptions.LINKS != _cloneOptions) {
                    // copy the file
                    newBridelinIdPrefixedName = CSFileCopyHandlerFactory.getInstance().copyCSFileByBridelinIdUrl(bridelinIdPrefixedName, sourceCourseHomeDir, destCourseHomeDir, _destinationCourse, _originalCourse, true, _oldToNewBridelinIdMapping, linkName, resultSet, true, false, null);
                } else {
                    newBridelinIdPrefixedName = bridelinIdPrefixedName;
                }
                // create update entry
                if (StringUtil.notEmpty(newBridelinIdPrefixedName)) {
                    cfile.setName(newBridelinIdPrefixedName);
                    ContentFileDbPersister.Default.getInstance().persist(cfile, con);
                }
                _csLinkStatusMap.addCsLinkStatus(resultSet);
            }
        }
    }

    private void processEmbeddedFilesForCopyBetweenDifferentCourse(String sourceCourseHomeDir, String destCourseHomeDir, Content destinationContentObj, Connection con) throws Exception, ValidationException, PersistenceException {
        // get embedded links
        FormattedText formattedVtbeText = destinationContentObj.getBody();
        String originalVtbeText = formattedVtbeText.getText();
        String newVtbeText = null;
        // A null or empty body is skipped and records no status entry.
        if (StringUtil.notEmpty(originalVtbeText)) {
            newVtbeText = originalVtbeText;
            // copy resources
            CSResultSet resultSet = new CSResultSet(_destinationCourse.getId(), destinationContentObj.getId(), destinationContentObj.getTitle(), "cx.import.copy.link.component.name.content.item");
            newVtbeText = CSFileCopyHandlerFactory.getInstance().parseVTBEText(newVtbeText, sourceCourseHomeDir, destCourseHomeDir, _destinationCourse, _originalCourse, CourseCloneConfig.CloneOptions.LINKS != _cloneOptions, _oldToNewBridelinIdMapping, resultSet, true, false, null);
            // register status
            _csLinkStatusMap.addCsLinkStatus(resultSet);
            // set modified text and update DB
            if (!StringUtil.isEqual(originalVtbeText, newVtbeText)) {
                destinationContentObj.setBody(new FormattedText(newVtbeText, destinationContentObj.getBody().getType()));
                ContentDbPersister.Default.getInstance().persist(destinationContentObj, con);
            }
        }
    }

    private void processReferencedFilesForCopyBetweenDifferentCourse(Id contentId, String sourceCourseHomeDir, String destCourseHomeDir, Content destinationContentObj) throws KeyNotFoundException, PersistenceException, Exception, ValidationException {
        // skip copying references if Links Only option for files was turned on
        if (CourseCloneConfig.CloneOptions.LINKS == _cloneOptions) {
            return;
        }
        
        // initialize status
        CSResultSet resultSet = new CSResultSet(_destinationCourse.getId(), destinationContentObj.getId(), destinationContentObj.getTitle(), "cx.import.copy.link.component.name.content.item");
        
        CSFileCopyHandlerFactory.getInstance().copyReferencedLinks(_cloneOptions, contentId, sourceCourseHomeDir, destCourseHomeDir, _destinationCourse, _originalCourse, _oldToNewBridelinIdMapping, resultSet);

        // register status
        _csLinkStatusMap.addCsLinkStatus(resultSet);
    }
    
    /*
     * Will check for associated CS files and copy them if necessary.
     */
    private boolean copyEmbeddedFilesInLessonPlanComponent(LessonPlanComponent lessonPlanComponent, LessonPlan lessonPlan, String sourceCourseHomeDir, String destCourseHomeDir, boolean copyFiles) throws Exception {
        boolean replacedEmbeddedLinks = false;
        // Components without embedded links are never parsed. Changes are made only in memory
        // here; the caller persists the lesson plan.
        if (lessonPlanComponent.hasEmbeddedLinks()) {
            String originalVtbeText = lessonPlanComponent.getValue();
            String newVtbeText = null;
            if (StringUtil.notEmpty(originalVtbeText)) {
                newVtbeText = originalVtbeText;
                // copy resources
                CSResultSet resultSet = new CSResultSet(_destinationCourse.getId(), lessonPlan.getId(), lessonPlan.getTitle(), "cx.import.copy.link.component.name.content.item");
                newVtbeText = CSFileCopyHandlerFactory.getInstance().parseVTBEText(newVtbeText, sourceCourseHomeDir, destCourseHomeDir, _destinationCourse, _originalCourse, copyFiles, _oldToNewBridelinIdMapping, resultSet, true, false, null);
                // register status
                _csLinkStatusMap.addCsLinkStatus(resultSet);
                // set modified text and update DB
                if (!StringUtil.isEqual(originalVtbeText, newVtbeText)) {
                    lessonPlanComponent.setValue(newVtbeText);
                    replacedEmbeddedLinks = true;
                }
            }
        }
        return replacedEmbeddedLinks;
    }

    /*
     * Returns the position that the item should occupy in the destination
     * folder.  This method will be called only if deleteAfterCopy is enabled
     * and the copy destination is within the same course.
     */
    private int getTargetPosition(Connection con) throws PersistenceException {
        int targetPosition = 0;
        try {
            LoadMaxPositionQuery loadMaxPositionQuery = new LoadMaxPositionQuery(_destination.getId());
            // LoadMaxPositionQuery always adds one result, and -1 for an empty folder gives
            // position 0. The KeyNotFoundException branch also falls back to position 0.
            _bbPM.runDbQuery(loadMaxPositionQuery, con);
            List<Integer> maxList = new QueryLoader().getResults(loadMaxPositionQuery);
            Integer maxPosition = maxList.get(0);
            return maxPosition.intValue() + 1;
        } catch (KeyNotFoundException knfe) {
            targetPosition = 0;
        }
        return targetPosition;
    }

    /**
     * Returns the new content id
     * 
     * @return the new content id
     */
    public Id getNewContentId() {
        // This is valid only after a cross-course copy has run. After a same-course move, or
        // before execute, the mapping is null and this throws.
        return _idContentMapping.get(_originalContentId);
    }

    /**
     * Returns true if all items copied correctly, false otherwise.
     * 
     * @return true if all items copied correctly, false otherwise.
     */
    public boolean didAllItemsCopy() {
        // The not-copied list is null after a same-course move, which counts as everything copied.
        return StringUtil.isEmpty(_notCopiedItems);
    }

    /**
     * Retrieve a list of all items for which we created course links
     * 
     * @return a list of Content items for which we created course links
     */
    public List<Content> getLinkCreatedItems() {
        return _linkCreatedContents;
    }

    /**
     * Returns the Content objects which were not copied, loading them on the first call.
     * 
     * @return list of Content objects which were not copied
     */
    public List<Content> getNotCopiedItems() throws PersistenceException {
        // The list is built once. Later calls return the same instance, which
        // createCourseLinksToNotCopiedItems then prunes.
        if (!_hasLeftItemsLoaded) {
            _notCopiedContents = new ArrayList<Content>();
            if (StringUtil.notEmpty(_notCopiedItems)) {
                Content content = null;
                StringTokenizer st = new StringTokenizer(_notCopiedItems);

                while (st.hasMoreElements()) {
                    String idString = st.nextToken();
                    Id id = Id.generateId(Content.DATA_TYPE, idString);
                    // This loads without the transaction connection.
                    content = ContentDbLoader.Default.getInstance().loadById(id);
                    _notCopiedContents.add(content);
                }
            }
            _hasLeftItemsLoaded = true;
        }
        return _notCopiedContents;
    }

    /**
     * Verifies that the Id's that were passed in are valid.
     * 
     * @param con
     * 		The connection to use
     * @throws KeyNotFoundException
     * 		If an object was not found
     * @throws PersistenceException
     * 		If an error occurs while loading objects
     * @throws ValidationException
     * 		If validation fails
     */
    private void verifyIds(Connection con) throws KeyNotFoundException, PersistenceException, ValidationException {
        // Already loaded objects are reused, so a second verification makes no reload.
        if (_destination == null) {
            Content tempDest = ContentDbLoader.Default.getInstance().loadById(_destinationId,con);
            // Only folder types are accepted as destinations, and the message names folders and
            // lessons.
            if (!(tempDest instanceof ContentFolder)) {
                throw new ValidationException("Destination Id does not correspond to a Folder or Lesson."); //$NON-NLS-1$
            }
            _destination = (ContentFolder) tempDest;
        }

        if (_originalContent == null) {
            _originalContent = ContentDbLoader.Default.getInstance().loadById(_originalContentId,con);
        }

        // The destination's accepted handlers restrict what may be placed in it.
        if (!_destination.acceptsType(_originalContent.getContentHandler())) {
            throw new ValidationException("Destination can not accept content of type " + _originalContent.getContentHandler() + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        _destinationCourse = CourseDbLoader.Default.getInstance().loadById(_destination.getCourseId(), con);
        _originalCourse = CourseDbLoader.Default.getInstance().loadById(_originalContent.getCourseId(), con);
    }

    /**
     * performs the database copy of course_contents entries
     * 
     * @param con
     * 		The connection to use
     */
    private void doDatabaseCopy(final Connection con) throws PersistenceException {
        
        // load the descendants whose data version is outdated
        LoadDescendantsNeedingUpdateQuery updateContentVersionsQuery = new LoadDescendantsNeedingUpdateQuery(_originalContentId);
        // This only loads the descendants whose data version is below 3; the rows it returns are
        // not used here.
        _bbPM.runDbQuery(updateContentVersionsQuery, con);

        CopyContentQuery ccQuery = new CopyContentQuery(this);
        _bbPM.runDbQuery(ccQuery, con);
        // The value is a whitespace-separated id list. It is null or empty when everything copied.
        _notCopiedItems = ccQuery.getNotCopiedList();
    }

    /**
     * retrieves the new ids for all the items just copied
     */
    private void retrieveIdMappings(final Connection con) throws PersistenceException {
        _idContentMapping = new HashMap<Id, Id>();
        LoadIdMappingQuery idMappingQuery = new LoadIdMappingQuery(_sessionUuid);
        _bbPM.runDbQuery(idMappingQuery, con);
        // The mapping replaces the empty map created above. The file id map is requested but its
        // result is discarded.
        _idContentMapping = idMappingQuery.getOldToNewIdContentMap();
        idMappingQuery.getOldToNewIdFileMap();

        // remove temp mappings using current session id
        RemoveMappingsQuery removeQuery = new RemoveMappingsQuery(_sessionUuid);
        // The temporary mapping rows for this session are removed at once, so a later execute
        // cannot reuse them.
        _bbPM.runDbQuery(removeQuery, con);
    }

    /**
     * Create Link items in the destination course for any content items that we were unable to copy
     * 
     * @param con
     * 		The connection to use
     * @throws PersistenceException
     * 		If an error occurs while creating the links
     */
    private void createCourseLinksToNotCopiedItems(Connection con) throws PersistenceException {
        if (!_createLink) {
            return;
        }
        // Create a link among the not copied items.
        try {
            _linkCreatedContents = new ArrayList<Content>();
            for (Content content : getNotCopiedItems()) {
                CourseLinkController linkUtil = new CourseLinkController();
                linkUtil.setIsContent(true);
                linkUtil.setIsAdd(true);
                // The link is placed under the copy of the item's original parent. This is null
                // when that parent was not itself copied.
                linkUtil.setParentId(_idContentMapping.get(content.getParentId()));
                linkUtil.setCourseId(content.getCourseId());
                linkUtil.setCourseLinkTitle(content.getTitle());
                linkUtil.setReferredToId(content.getId());
                linkUtil.setReferredToType(Link.ReferredToType.CONTENT);
                linkUtil.setIsAvailable(true);
                // get the content path for link title
                Id parentId = content.getParentId();
                String location = "/" + JsResource.encodeHTML(content.getTitle());
                try {
                    // The title path is built by walking up to the root, for example "/Unit 1/Week
                    // 2/Quiz". Each title is HTML encoded.
                    while (null != parentId && Id.UNSET_ID != parentId) {
                        Content parent = ContentDbLoader.Default.getInstance().loadById(parentId);
                        location = "/" + JsResource.encodeHTML(parent.getTitle()) + location;
                        parentId = parent.getParentId();
                    }
                    linkUtil.setLinkTitle(location);
                    linkUtil.setPosition(content.getPosition());
                    linkUtil.persistCourseLink(con);
                    _linkCreatedContents.add(content);
                } catch (Exception e) {
                    LogServiceFactory.getInstance().logError("Cannot create link for " + content.getTitle() + " under " + _destination.getTitle(), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } catch (PersistenceException e) {
            LogServiceFactory.getInstance().logError("Not able to get content Ids to create links", e); //$NON-NLS-1$
            // A failure to load the not-copied items is logged and rethrown, which aborts the
            // transaction.
            throw e;
        }

        // remove the items for which we created links from the "not copied" list
        for (Content content : _linkCreatedContents) {
            _notCopiedContents.remove(content);
        }
    }

    /**
     * Copies any files associated with the source content item to the destination folder
     * 
     * @param originalIdContent
     *            The original content Id
     * @param destinationIdContent
     *            The new Id
     * @throws FileSystemException
     * 		If an error occurs in the file system
     * @throws IOException
     * 		If an error occurs while copying
     */
    private void copyFilesOnLocalDisk(final Id originalIdContent, final Id destinationIdContent) throws FileSystemException, IOException {
        CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
        File origDir = cMgr.getRootDirectory(_originalCourse, originalIdContent);
        File newDir = cMgr.getRootDirectory(_destinationCourse, destinationIdContent);

        FileUtil.copyDirectory(origDir, newDir);
    }

    /**
     * Notifies the proxy tools of the content handlers of the copied items.
     * 
     * @param sendDelete
     *            If true, send a delete notification, else a copy notification.
     * @throws PersistenceException
     * 		If an error occurs while loading the content items or proxy tools
     */
    private void doPostCopyProxyServerNotification(boolean sendDelete, Connection con) throws PersistenceException {
        boolean res = true;
        StringBuilder failedServers = new StringBuilder();
        for (Iterator<Id> originalIdsItr = _idContentMapping.keySet().iterator(); originalIdsItr.hasNext();) {
            Id id = originalIdsItr.next();
            Content c = ContentDbLoader.Default.getInstance().loadById(id, con);
            ContentHandler ch = PlugInManagerFactory.getInstance().getContentHandler(c.getContentHandler());
            if (ch == null) {
                continue;
            }
            Id ptId = ch.getProxyToolId();
            // Items whose handler has no proxy tool are skipped. Failed notifications are
            // collected and logged once, and they never fail the copy.
            if (ptId.equals(Id.UNSET_ID)) {
                continue;
            }
            ProxyTool proxyTool = ProxyToolManagerFactory.getInstance().loadToolById(ptId);
            boolean result = true;
            FormattedText body = c.getBody();
            // A missing body is treated as empty text when the external id is extracted.
            ContentBodyTextHelper cbth = new ContentBodyTextHelper(body == null ? "" : body.getText());
            if (sendDelete) {
                result = ProxyToolUtil.getInstance().sendContentDeleted(proxyTool, ch.getHandle(), ch.getId(), id, _originalCourse.getId(), cbth.getExtId());
            } else {
                result = ProxyToolUtil.getInstance().sendContentCopied(proxyTool, ch.getHandle(), ch.getId(), id, _originalCourse.getId(), _idContentMapping.get(id), _destinationCourse.getId(), cbth.getExtId());
            }
            if (!result) {
                failedServers.append(" " + proxyTool.getBaseurl());
                res = false;
            }
        } // for each original id
        if (!res) {
            LogServiceFactory.getInstance().logError("Failed to notify proxy tool server (" + failedServers + " ) of content " + (sendDelete ? "deletion" : "copy"));
        }
    }

    /**
     * If it is a move, disregard any items that could not be copied. Cleanup the original content.
     * 
     * @param con
     * 		The connection to use
     * @throws PersistenceException
     * 		If an error occurs while cleaning up
     * @throws FileSystemException
     * 		If an error occurs while cleaning up
     */
    private void doPostCopyCleanup(Connection con) throws PersistenceException, FileSystemException {
        // Remove the original content.
        if (_deleteAfterCopy) {
            // Proxy tools are told about deletion before the rows are removed, while the originals
            // can still be loaded.
            doPostCopyProxyServerNotification(true, con);

            LoadDescendantIdsQuery descendantsIdsQuery = new LoadDescendantIdsQuery(_originalContentId);
            _bbPM.runDbQuery(descendantsIdsQuery, con);
            List<Id> descendantsIdsIds = new QueryLoader().getResults(descendantsIdsQuery);

            List<Id> notCopiedListIds = new ArrayList<Id>();
            if (StringUtil.notEmpty(_notCopiedItems)) {
                Id id = null;
                StringTokenizer st = new StringTokenizer(_notCopiedItems);
                while (st.hasMoreElements()) {
                    String idString = st.nextToken();
                    id = Id.generateId(Content.DATA_TYPE, idString);
                    // Only not-copied ids inside the moved subtree are kept, and those items
                    // survive the move.
                    if (descendantsIdsIds.contains(id)) {
                        notCopiedListIds.add(id);
                    }
                }
                deleteCopiedContent(descendantsIdsIds, notCopiedListIds, con);
            } else {
                // With nothing left uncopied, deleting the root is enough for the database rows.
                // notCopiedListIds is empty here, so the loop below deletes nothing.
                ContentDbPersister.Default.getInstance().deleteById(_originalContentId, con);
                for (Id idToDelete : notCopiedListIds) {
                    if (!notCopiedListIds.contains(idToDelete)) {
                        ContentDbPersister.Default.getInstance().deleteById(idToDelete, con);
                    }
                }
            }
            // Now clear out the files of the items that were copied.
            CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
            for (Iterator<Id> oldIdsItr = descendantsIdsIds.iterator(); oldIdsItr.hasNext();) {
                Id idToDelete = oldIdsItr.next();
                // Only directories of items that were moved are deleted. Items left uncopied keep
                // their files.
                if (!notCopiedListIds.contains(idToDelete)) {
                    File dirToDelete = cMgr.getRootDirectory(_originalCourse, idToDelete);
                    if (dirToDelete.exists()) {
                        FileUtil.delete(dirToDelete);
                    }
                }
            }

        } // if
    }

    /**
     * Clears out content items that were copied.
     */
    private void deleteCopiedContent(final List<Id> allDescendantIds, final List<Id> notCopiedListIds, final Connection con) throws PersistenceException {
        List<Id> folderContentFolderIds = new ArrayList<Id>();
        List<Id> folderContentIds = new ArrayList<Id>();

        // Folders are tracked in both lists. Leaf items appear only in folderContentIds.
        for (Id id : allDescendantIds) {

            Content contentItem = ContentDbLoader.Default.getInstance().loadById(id, con);
            if (contentItem.getIsFolder()) {
                folderContentFolderIds.add(contentItem.getId());
                folderContentIds.add(contentItem.getId());
            } else {
                folderContentIds.add(contentItem.getId());
            }
        }

        // First pass: non-folder items that were copied are deleted.
        for (Id descendantId : allDescendantIds) {
            if (!notCopiedListIds.contains(descendantId) && !folderContentFolderIds.contains(descendantId)) {
                ContentDbPersister.Default.getInstance().deleteById(descendantId, con);
                folderContentIds.remove(descendantId);
            }
        }

        // Second pass: any folder still containing a surviving item is kept, so the uncopied item
        // keeps its parent. Folders left in the list are then deleted.
        for (Id fId : folderContentIds) {
            Content contentItem = ContentDbLoader.Default.getInstance().loadById(fId, con);
            if (folderContentFolderIds.contains(contentItem.getParentId())) {
                folderContentFolderIds.remove(contentItem.getParentId());
            }
        }
        for(Id id : folderContentFolderIds){
            ContentDbPersister.Default.getInstance().deleteById(id, con);
        }
    }

    /**
     * Query that calls the <i>course_contents_copy</i> stored procedure.
     */
    @SuppressWarnings("nls")
    private static class CopyContentQuery extends StoredProcedureQuery {
        /**
         * The <i>ContentCopier</i> instance which defines the details of the
         * copy operation
         */
        private final ContentCopier _contentCopier;

        /**
         * Holds the list of content items which could not be copied
         */
        private String _outputList;

        /**
         * Constructs a new <i>CopyContentQuery</i> instance
         * 
         * @param contentCopier
         *            A <i>ContentCopier</i> instance which defines the details
         *            of the copy operation
         */
        public CopyContentQuery(ContentCopier contentCopier) {
            super("course_contents_copy");
            _contentCopier = contentCopier;

            addInputParameter("src_crsmain_pk1");
            addInputParameter("src_cc_pk1");
            addInputParameter("dst_crsmain_pk1");
            addInputParameter("dst_cc_pk1");
            addInputParameter("update_flag");
            addInputParameter("copy_alignments_flag");
            addInputParameter("v_session_guid");
            addOutputParameter("output_list");
        }

        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException {
            Bb5Util.setId(stmt, getColumnPosition("src_crsmain_pk1"), _contentCopier._originalContent.getCourseId());
            Bb5Util.setId(stmt, getColumnPosition("src_cc_pk1"), _contentCopier._originalContent.getId());
            Bb5Util.setId(stmt, getColumnPosition("dst_crsmain_pk1"), _contentCopier._destination.getCourseId());
            Bb5Util.setId(stmt, getColumnPosition("dst_cc_pk1"), _contentCopier._destination.getId());
            // The stored procedure takes booleans as 1 or 0 integers.
            DbUtil.setInteger(stmt, getColumnPosition("update_flag"), _contentCopier._deleteAfterCopy ? 1 : 0);
            DbUtil.setInteger(stmt, getColumnPosition("copy_alignments_flag"), _contentCopier._copyAlignments ? 1 : 0);
            DbUtil.setString(stmt, getColumnPosition("v_session_guid"), _contentCopier._sessionUuid);

            // The output parameter is registered only when the procedure reports through an OUT
            // parameter. In result set mode, processResults(ResultSet) reads the "outlist" column
            // instead.
            if (!getUseResultSet()) {
                stmt.registerOutParameter(getColumnPosition("output_list"), Types.VARCHAR);
            }
        }

        @Override
        public void processResults(CallableStatement stmt) throws SQLException {

            _outputList = stmt.getString(getColumnPosition("output_list"));
        }

        /**
         * Gets the list of content items which could not be copied
         * 
         * @param rst
         * 			The result set to use for processing
         */
        @Override
        public void processResults(ResultSet rst) throws SQLException {
            _outputList = rst.getString("outlist");
        }

        /**
         * Gets the list of content items which could not be copied
         * 
         * @return A list of the content ids which could not be copied
         */
        public String getNotCopiedList() {
            String list = _outputList != null ? _outputList.trim() : null;
            if (list != null) {
                // The output list may carry a prefix ending in a colon. Only the text after the
                // first colon is kept, for example " 5: _12_1 _13_1" becomes "_12_1 _13_1". If
                // there is no colon, indexOf returns -1 and the whole trimmed string is kept.
                list = list.substring(list.indexOf(':') + 1).trim();
            }
            return list;
        }
    }

    /**
     * Loads the destination content and file Ids into a map
     */
    private static class LoadIdMappingQuery extends SelectQuery {
        String _sessionGuid;
        Map<String, Map<Id, Id>> _newToOldMapOfMaps = new HashMap<String, Map<Id, Id>>();
        Map<String, Map<Id, Id>> _oldToNewMapOfMaps = new HashMap<String, Map<Id, Id>>();

        /**
         * Constructs a new <i>LoadIdMappingQuery</i> instance
         * 
         * @param sessionGuid
         *            A session identifier
         */
        public LoadIdMappingQuery(String sessionGuid) {
            _sessionGuid = sessionGuid;
        }

        /**
         * Returns a map of the old to new content Ids
         */
        public Map<Id, Id> getOldToNewIdContentMap() {
            return getOldToNewMap("course_contents");
        }

        /**
         * Returns a map of the old to new file Ids
         */
        public Map<Id, Id> getOldToNewIdFileMap() {
            return getOldToNewMap("files");
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT old_pk1,new_pk1,tabname ");
            sql.append("FROM   tmp_ccc_key_mappings ");
            sql.append("WHERE  session_guid = ? ");

            PreparedStatement stmt = con.prepareStatement(sql.toString());

            DbUtil.setString(stmt, 1, _sessionGuid);

            return stmt;
        }

        @Override
        protected void processRow(final ResultSet rst) throws SQLException {
            // get the table name
            String tableName = DbUtil.getString(rst, "tabname").toLowerCase();
            // determine object data type based on table name
            DataType dataType = DataType.NULL_DATA_TYPE;
            // Unknown table names fall back to the null data type but are still mapped under their
            // own name.
            if (tableName.equalsIgnoreCase("course_contents")) {
                dataType = Content.DATA_TYPE;
            } else if (tableName.equalsIgnoreCase("course_toc")) {
                dataType = CourseToc.DATA_TYPE;
            } else if (tableName.equalsIgnoreCase("link")) {
                dataType = Link.DATA_TYPE;
            } else if (tableName.equalsIgnoreCase("files")) {
                dataType = ContentFile.DATA_TYPE;
            }

            // unmarshall to Id objects using generated data type
            Id oldId = Bb5Util.unmarshallId(rst, "old_pk1", dataType, getContainer());
            Id newId = Bb5Util.unmarshallId(rst, "new_pk1", dataType, getContainer());

            // add mappings to old to new and new to old maps
            Map<Id, Id> oldToNew = getOldToNewMap(tableName);
            Map<Id, Id> newToOld = getNewToOldMap(tableName);
            oldToNew.put(oldId, newId);
            newToOld.put(newId, oldId);
        }

        private Map<Id, Id> getOldToNewMap(final String tableName) {
            Map<Id, Id> tmp = _oldToNewMapOfMaps.get(tableName);
            if (tmp == null) {
                tmp = new HashMap<Id, Id>();
                _oldToNewMapOfMaps.put(tableName, tmp);
            }
            return tmp;
        }

        private Map<Id, Id> getNewToOldMap(final String tableName) {
            Map<Id, Id> tmp = _newToOldMapOfMaps.get(tableName);
            if (tmp == null) {
                tmp = new HashMap<Id, Id>();
                _newToOldMapOfMaps.put(tableName, tmp);
            }
            return tmp;
        }
    } // LoadIdMappingQuery

    /**
     * Removes items from the temp mappings table related to a specific execution guid
     */
    private static class RemoveMappingsQuery extends ModificationQuery {
        String _sessionGuid;

        /**
         * Constructs a new <i>RemoveMappingsQuery</i> instance
         * 
         * @param sessionGuid
         *            A string identifying the current session
         */
        public RemoveMappingsQuery(String sessionGuid) {
            _sessionGuid = sessionGuid;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            PreparedStatement stmt = con.prepareStatement("delete from tmp_ccc_key_mappings where session_guid=?");
            DbUtil.setString(stmt, 1, _sessionGuid);
            return stmt;
        }
    }

    private static class LoadDescendantIdsQuery extends SelectQuery {
        Id _id = Id.UNSET_ID;

        public LoadDescendantIdsQuery(Id id) {
            _id = id;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT cc.pk1 pk1 ");
            sql.append(" FROM course_contents cc,");
            sql.append("      course_contents cc2,");
            sql.append("      x_course_contents xcc ");
            sql.append(" WHERE cc2.pk1 = ?");
            sql.append("       AND xcc.ancestor_pk1 = cc2.pk1");
            sql.append("       AND xcc.descendant_pk1 = cc.pk1");
            // Rows come back ordered by depth, then by position within each level.
            sql.append(" ORDER BY xcc.distance, cc.position");
            _id.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _id);

            return stmt;
        }

        @Override
        protected void processRow(ResultSet rst) throws SQLException {
            // Ids come back in the query's order of depth, then position.
            addResult(Bb5Util.unmarshallId(rst, "pk1", Content.DATA_TYPE, getContainer()));
        }
    }

    private static class LoadDescendantsNeedingUpdateQuery extends UnmarshallSelectQuery {
        Id _id = Id.UNSET_ID;

        public LoadDescendantsNeedingUpdateQuery(Id id) {
            _id = id;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", xcc.distance, cc.position position_1");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
            sql.append("      " + ContentDbMap.MAP.getTableName() + " cc2,");
            sql.append("      x_course_contents xcc ");
            sql.append(" WHERE cc2.pk1 = ?  AND cc.DATA_VERSION < ?");
            sql.append("       AND xcc.ancestor_pk1 = cc2.pk1");
            sql.append("       AND xcc.descendant_pk1 = cc.pk1");
            sql.append(" ");
            sql.append("UNION ALL");
            sql.append(" ");
            // The second branch adds the root item itself with distance 0, because the closure
            // join in the first branch returns only rows linked through x_course_contents. The
            // ORDER BY then sorts the root first and descendants by depth, then position.
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0, cc.position");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc");
            sql.append(" WHERE cc.pk1 = ? and cc.DATA_VERSION < ?");
            sql.append(" ORDER BY distance, position_1");

            _id.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _id);
            // Parameters 2 and 4 both bind the same data version threshold, 3, once for each half
            // of the UNION.
            DbUtil.setInteger(stmt, 2 , 3);
            Bb5Util.setId(stmt, 3, _id);
            DbUtil.setInteger(stmt, 4 , 3);

            return stmt;
        }
    }

    /**
     * Finds the maximum position among the direct children of a folder,
     * correcting the positions if they are not contiguous. Returns -1 if no
     * direct children exist; positions are 0 indexed.
     */
    private static class LoadMaxPositionQuery extends SelectQuery {
        Id _destinationParentId = Id.UNSET_ID;

        public LoadMaxPositionQuery(Id destinationParentId) {
            _destinationParentId = destinationParentId;

        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT count(pk1) childrenCount, max(position) maxPosition");
            sql.append(" FROM course_contents");
            sql.append(" WHERE parent_pk1 = ? ");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _destinationParentId);

            return stmt;

        }

        @Override
        protected void processRow(ResultSet rst) throws SQLException {
            int position = rst.getInt("maxPosition");

            int count = rst.getInt("childrenCount");

            if (count == 0) {
                // An empty folder reports -1 so the caller's max+1 places the moved item at
                // position 0.
                position = -1;
            } else if (count != 0 && count != position + 1) {
                try {
                    // The corrected maximum replaces the raw value. If correction fails, the
                    // exception is swallowed and the uncorrected maximum is returned.
                    position = CourseContentManagerFactory.getInstance().correctChildrenPositions(_destinationParentId);
                } catch (PersistenceException pe) {

                } // try-catch
            }

            addResult(position);
        }

    }
}
