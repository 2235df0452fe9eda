package blackboard.cms.search;

import blackboard.cms.platform.contentsystem.data.PagedDirectoryList;
import blackboard.cms.platform.contentsystem.search.SearchDepth;
import blackboard.cms.platform.contentsystem.search.SortOrder;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.List;

/**
 * Set boolean properties for directories that are likely orphaned content.
 * Note - this does not DELETE any directories. It just sets or removes a
 * property on the dir. This supports the search by orphaned property
 * use case.
 *
 */
public class PopulateOrphanedContentManager {


    public static final String ORPHANEDBYLOCATIONPROPERTY = "orphanedbylocation";
    public static final String ORPHANEDBYUSERPROPERTY = "orphanedbyuser";

    public static final int FSEDefaultCount = 1000;


    /**
     * populate boolean properties for orphaned content by location
     */
    protected static void populateOrphanedByLocation()
    {
        // A zero or negative limit falls back to 1000 entries per commit.
        int batchSize = Parameters.getTransactionChangedEntryLimit();
        if (batchSize <= 0) {
            batchSize = FSEDefaultCount;
        }

        // now do courses directory;
        String locFolderPath = BridelinData.Courses.getTLDName();
        // Courses and orgs share the location property; each top-level folder is walked and
        // committed on its own.
        setOrphanedByLocationProperty(locFolderPath, batchSize);
        locFolderPath = BridelinData.Orgs.getTLDName();
        setOrphanedByLocationProperty(locFolderPath, batchSize);

    }


    /**
     * populate boolean properties for orphaned content by user
     */
    protected static void populateOrphanedByUser()
    {

        int batchSize = Parameters.getTransactionChangedEntryLimit();
        if (batchSize <= 0) {
            batchSize = FSEDefaultCount;
        }

        String userFolderPath = BridelinData.Users.getTLDName();
        setOrphanedByUserProperty(userFolderPath, batchSize);
    }


    /**
     * Remove orphaned by user property
     * @param path path of the entry to check
     * @throws PersistenceException if the property could not be removed
     */
    public static void removeOrphanedByUserProperty(String path) throws PersistenceException
    {
        try
        {
            removeOrphanedByProperty(path, ORPHANEDBYUSERPROPERTY);
        }
        catch(Exception e)
        {
            LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager unSetOrphanedByUserProperty failure", e);
            throw new PersistenceException("PopulateOrphanedContentManager unSetOrphanedByUserProperty failure", e);
        }
    }


    /**
     * Remove orphaned by location property
     * @param path path of the entry to check
     * @throws PersistenceException if the property could not be removed
     */
    public static void removeOrphanedByLocationProperty(String path) throws PersistenceException
    {
        try
        {
            removeOrphanedByProperty(path, ORPHANEDBYLOCATIONPROPERTY);
        }
        catch(Exception e)
        {
            LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager unSetOrphanedByLocationProperty failure", e);
            throw new PersistenceException("PopulateOrphanedContentManager unSetOrphanedByLocationProperty failure", e);
        }
    }


    /**
     * This method removes an orphaned content indicator property on this entry
     * if the entry contains only trash folders as readable children
     * @param entryIdentifier path of the entry
     * @param orphanedProperty name of the property to remove
     * @throws Exception whatever goes wrong
     */
    public static void removeOrphanedByProperty(String entryIdentifier, String orphanedProperty) throws Exception
    {
        // Declared outside the try so the catch and finally blocks can roll back and release it
        // even when getContext fails and it stays null.
        Context c = null;
        try
        {
            c = BridelinContextUtil.getContext();
            BridelinContextUtil.overrideSecurityManager(c);

            // now get the folder
            FileSystemEntry fse = FileSystem.findEntry(BridelinData.getVirtualServer(), entryIdentifier, false, c);
            PropertyDefinition lpropDef = getPropertyDef(c, orphanedProperty);

            // Only non-trash directories can carry the flag; files and trash folders are left
            // untouched.
            if (fse instanceof FileSystemDirectory && !StringUtil.isEqual("trash", fse.getFileContentType()))
            {
                BooleanProperty lprop = (BooleanProperty)fse.getProperty(lpropDef, false, c);
                // The property is removed only when it is present and true; an absent or false
                // property means nothing to clear.
                if (lprop != null && Boolean.TRUE.equals(lprop.getBooleanValue()))
                {
                    if (evaluateFolderChildren((FileSystemDirectory)fse))
                    {
                        // remove the property now
                        fse.deleteProperty(lprop, false, c);
                    }
                }
            }

        } catch(Exception e)
        {
            // Only Bridelin failures roll back the context; other exceptions are rethrown without a
            // rollback, and the finally block still releases the context.
            if(e instanceof BridelinException)
                BridelinContextUtil.rollbackContext(c);
            throw e;

        } finally
        {
            // The context is released before the security manager is restored, on both the success
            // and failure paths.
            BridelinContextUtil.releaseContext(c);
             BridelinContextUtil.restoreSecurityManager(c);
        }
    }

    // utility method to check folder's children
    // returns true if all readable children are trash folders
    private static boolean evaluateFolderChildren(FileSystemDirectory fsd) throws Exception
    {
      FileSystemEntry[] fse = fsd.getReadableDirectoryContents(false, false);
      for (FileSystemEntry fsEntry : fse)
      {
          // Any readable file, or any child folder that is not trash, means the folder is still in
          // use.
          if (fsEntry instanceof FileSystemFile)
          {
              return false;
          }
          if (!StringUtil.isEqual("trash", fsEntry.getFileContentType()))
          {
              return false;
          }
      }
      return true;
    }


    /**
     * Set the orphaned by user property on the immediate child folders of the
     * given folder, if necessary, committing in batches.
     * @param folderPath folder whose children are checked
     * @param batchSize Batch size for commits
     */
    private static void setOrphanedByUserProperty(String folderPath, int batchSize)
    {
        setOrphanedByProperty(folderPath, batchSize, ORPHANEDBYUSERPROPERTY);
    }



    /**
     * Set the orphaned by location property on the immediate child folders of the
     * given folder, if necessary, committing in batches.
     * @param folderPath folder whose children are checked
     * @param batchSize Batch size for commits
     */
    private static void setOrphanedByLocationProperty(String folderPath, int batchSize)
    {
        setOrphanedByProperty(folderPath, batchSize, ORPHANEDBYLOCATIONPROPERTY);
    }


     /**
     * Set the given orphaned property on the immediate child folders of the
     * given folder, if necessary, committing in batches.
     * @param folderPath folder whose children are checked
     * @param batchSize Batch size for commits
     * @param orphanedProperty name of the property to set
     */
    private static void setOrphanedByProperty(String folderPath, int batchSize, String orphanedProperty)
    {


        Context c = null;

        try
        {
            c = BridelinContextUtil.getContext();
            BridelinContextUtil.overrideSecurityManager(c);

            VirtualServer vServer = BridelinData.getVirtualServer();

            // if the data doesn't exist, then we should not go ahead
            FileSystemEntry fse = FileSystem.findEntry(vServer, folderPath, false, c);
            if (fse instanceof FileSystemDirectory)
            {

                PropertyDefinition orphanedPropDef = getPropertyDef(c, orphanedProperty);

                // Paging uses inclusive indexes: with batchSize 1000 the first page is 0..999, the
                // next 1000..1999.
                int startIndex = 0;

                // Only immediate child collections are listed, sorted by full path, so each page
                // continues where the last one ended.
                PagedDirectoryList pdlist = new PagedDirectoryList((FileSystemDirectory) fse, PagedDirectoryList.SortColumn.FullPath.toString(), SortOrder.ASCENDING, SearchDepth.IMMEDIATE_CHILDREN,  PagedDirectoryList.ResourceType.Collection);
                PagedDirectoryList.PagedResults pagedResults = pdlist.getPagedChildren(startIndex, startIndex + batchSize - 1, null, c);
                List<FileSystemEntry> list = pagedResults.getResultEntries();

                boolean hasMoreResultsToProcess = true;
                // continue to process while paged result exists
                while(CollectionUtils.notEmpty(list) && hasMoreResultsToProcess)
                {
                    for(FileSystemEntry entry : list)
                        setOrphanedByProperty(c, entry, orphanedPropDef, orphanedProperty);

                    // Each page is committed before the next is fetched, so at most one batch of
                    // changes is pending; earlier pages stay committed if a later page fails.
                    c.commitContext();

                    // The loop stops only when a page is short and no more results exist; a full
                    // page always triggers another fetch, which returns empty when the children
                    // divide evenly into batches.
                    if(list.size() < batchSize && ! pagedResults.doMoreResultsExist())
                        hasMoreResultsToProcess = false;
                    else
                    {
                        // Process more
                        startIndex += batchSize;
                        pagedResults = pdlist.getPagedChildren(startIndex, startIndex + batchSize - 1, null, c);
                        list = pagedResults.getResultEntries();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged, not rethrown, so one failed top-level folder does not stop the
            // next one from being scanned.
            if(e instanceof BridelinException)
                BridelinContextUtil.rollbackContext(c);
            LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager failure", e);
        }
        finally
        {
            BridelinContextUtil.releaseContext(c);
            BridelinContextUtil.restoreSecurityManager(c);
   }

    }


    /**
     * Method to set the property on this entry if the entry name does not
     * match a valid entry within the identified property
     * @param c active context
     * @param entry entry to test
     * @param orphanedPropDef property to set
     * @param orphanedProperty name of the property to set
     * @throws Exception whatever goes wrong
     */
    private static void setOrphanedByProperty(Context c, FileSystemEntry entry, PropertyDefinition orphanedPropDef, String orphanedProperty) throws Exception
    {
        // The folder's base name is taken as a course id under the location property, or as a user
        // batch uid under the user property.
        if (entry instanceof FileSystemDirectory && !StringUtil.isEqual("trash", entry.getFileContentType()))
        {
            String basename = FileSystemUtil.getBaseName(entry.getName());

            BooleanProperty lprop = (BooleanProperty)entry.getProperty(orphanedPropDef, false, c);

            Object theObject = null;

            // A missing course or user raises KeyNotFoundException, which is ignored so theObject
            // stays null and the folder counts as orphaned. Row status is ignored, so a record in
            // any row status still counts as a match.
            if (orphanedProperty.equals(ORPHANEDBYLOCATIONPROPERTY))
            {
                try {
                         theObject = CourseDbLoaderEx.Default.getInstance().loadByCourseIdIgnoreRowStatus(basename);
                    }
                    catch (KeyNotFoundException knfe)
                    {
                        // do nothing
                    }
            }
            else if (orphanedProperty.equals(ORPHANEDBYUSERPROPERTY))
            {
                try{
                        theObject = UserDbLoaderEx.Default.getInstance().loadByBatchUidIgnoreRowStatus(basename);
                    }
                    catch (KeyNotFoundException knfe) {
                        // do nothing
                    }
            }

            // The flag is only ever set here, never cleared: a folder already flagged true is
            // skipped, and one whose owner now exists keeps an existing flag.
            if ((lprop == null || Boolean.FALSE.equals(lprop.getBooleanValue())) && theObject == null)
            {
                // An existing false property is updated in place; otherwise a new boolean property
                // is added.
                if (lprop != null) {
                    lprop.setBooleanValue(true, false, c);
                } else {
                    entry.addBooleanProperty(orphanedPropDef, Boolean.TRUE, false, c);
                }
            }
        }
    }

    /**
     * attempt to set a boolean property on user profile directory if
     * user name doesnt match anything in users table
     * only will do it for the one user indicated
     */
    public static void setOrphanedByUserProperty(String uid)
    {
        String folderPath = null;
        String orphanedProperty = null;

        // The path is the users top-level folder plus the uid; a folder that is missing or is not
        // a directory is skipped without error.
        folderPath = BridelinData.Users.getTLDName() +'/' + uid;
        orphanedProperty = ORPHANEDBYUSERPROPERTY;

        setOrphanedByProperty(folderPath, orphanedProperty);
    }

    /**
     * attempt to set a boolean property on course directory if
     * courseid doesnt match anything in course table
     * only will do it for the one course indicated
     */
    public static void setOrphanedCourseByLocationProperty(String courseid)
    {
        String folderPath = null;
        String orphanedProperty = null;

        folderPath = BridelinData.Courses.getTLDName() +'/' + courseid;
        orphanedProperty = ORPHANEDBYLOCATIONPROPERTY;

        setOrphanedByProperty(folderPath, orphanedProperty);
    }

    /**
     * attempt to set a boolean property on organization directory if
     * courseid doesnt match anything in course table
     * only will do it for the one organization indicated
     */
    public static void setOrphanedOrgByLocationProperty(String courseid)
    {
        String folderPath = null;
        String orphanedProperty = null;

        // Organizations live under their own top-level folder but use the same location property
        // and course lookup as courses.
        folderPath = BridelinData.Orgs.getTLDName() +'/' + courseid;
        orphanedProperty = ORPHANEDBYLOCATIONPROPERTY;

        setOrphanedByProperty(folderPath, orphanedProperty);
    }



    /**
     * Checks and flags a single folder and commits once, logging instead of throwing on failure.
     */
    private static void setOrphanedByProperty(String folderPath, String orphanedProperty)
    {
        Context c = null;

        try
        {
            c = BridelinContextUtil.getContext();
            BridelinContextUtil.overrideSecurityManager(c);
            VirtualServer vServer = BridelinData.getVirtualServer();

            // if the data doesn't exist, then we should not go ahead
            FileSystemEntry fse = FileSystem.findEntry(vServer, folderPath, false, c);
            if (fse instanceof FileSystemDirectory)
            {

                PropertyDefinition orphanedPropDef = getPropertyDef(c, orphanedProperty);


                setOrphanedByProperty(c, fse, orphanedPropDef, orphanedProperty);

                c.commitContext();
            }
        }
        catch (Exception e)
        {
            if(e instanceof BridelinException)
                BridelinContextUtil.rollbackContext(c);
            LogServiceFactory.getInstance().logError("PopulateOrphanedContentManager failure", e);
        }
        finally
        {
            BridelinContextUtil.releaseContext(c);
            BridelinContextUtil.restoreSecurityManager(c);
        }

    }



    /**
     * utility method to get property, creating its definition if it doesn't exist yet
     * @param c active context
     * @param property name of the property
     * @return the property definition
     * @throws BridelinException
     */
    private static PropertyDefinition getPropertyDef(Context c, String property) throws BridelinException
    {
        // The definition is looked up with the caller's context, but a missing one is created with
        // a separate admin context so its commit is independent of the caller's pending changes.
        PropertyDefinition pd = PropertyDefinitionManager.findPropertyDefinition(
                                "blackboard.com", property, c);

        if (pd == null)
        {
            Context ctx = null;
            try
            {
                // create propertydef. this is new. make absolutely sure we
                // dont have it yet.
                ctx = AdminUtil.getContextForAdmin("getPropertyDef()");
                try
                {
                    pd = PropertyDefinitionManager.createPropertyDefinition("blackboard.com",
                                          property,
                                          7,
                                          false,  // CacheAccess
                                          true,     // OverwriteOK
                                          true,    // IncludeInCopy
                                          false,  // IncludeInRoleAssignment
                                          true,    // IncludeInExportImport
                                          false,  // IncludeInSearch
                                          property,
                                          ctx);
                    // ctx is cleared only after a successful commit, so the finally block rolls
                    // back exactly when creation or commit failed.
                    ctx.commitContext();
                    ctx = null;
                }
                finally
                {
                    if (ctx!= null)
                        ctx.rollbackContext();
                }
            }
            catch (DuplicatePropertyDefinitionException dfe)
            {
                // someone got here before us
                pd = PropertyDefinitionManager.findPropertyDefinition(
                                "blackboard.com", property, c);
            }

        }


        return pd;
    }

}
