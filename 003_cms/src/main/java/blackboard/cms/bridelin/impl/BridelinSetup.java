package blackboard.cms.bridelin.impl;

import blackboard.cms.apis.DirectoryCreationException;
import blackboard.cms.managecontentarea.ContentAreaUtil;
import blackboard.cms.recyclebin.RecycleBinManager;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.BridelinUtil;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.contentsystem.data.DefaultPermissions;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.log.LogServiceFactory;

import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;

/**
 *
 * Setup methods for Blackboard Bridelin integration.
 *
 */
public class BridelinSetup
{

    /**
     *
     * Perform setup of top level directories, etc.
     *
     * @param virtualServer
     * @throws PlugInException
     */
    public static void globalSetup(VirtualServer virtualServer)
            throws PlugInException
    {
        // Resolved once and reused for every top-level directory below, so all of them land in the
        // same docstore.
        String docstoreName = BridelinData.getDocstoreName();

        try
        {
            // Declared outside the inner try so the finally block can roll back the same context
            // the work ran in. If getContext itself throws, this is still null and there is nothing
            // to roll back.
            Context l_context = null;
            // Set only after commitContext returns. Any exception before that point leaves it
            // false, so the finally block rolls back every directory created so far in this call.
            boolean l_success = false;
            try
            {
                l_context = BridelinContextUtil.getContext();
                BridelinContextUtil.overrideSecurityManager(l_context);

                //Create top-level dirs for users, courses and community, institution, library, and internal.
                createTopDirectory(virtualServer, BridelinData.Users.getTLDName(), docstoreName, true, l_context);
                // Each createTopDirectory call returns early when the directory already exists, so
                // running globalSetup again on a set-up server creates nothing new and leaves
                // existing permissions alone.
                createTopDirectory(virtualServer, BridelinData.Courses.getTLDName(), docstoreName, true, l_context);
                createTopDirectory(virtualServer, BridelinData.Orgs.getTLDName(), docstoreName, true, l_context);

                //Top-Level directories Institution and Library are going to be hidden customization directories:
                createTopDirectory(virtualServer, BridelinData.Inst.getTLDName(), docstoreName, false, l_context);
                // Passing false gives these two directories recursive read for authenticated users
                // and write for the system admin. Passing true withholds both.
                createTopDirectory(virtualServer, BridelinData.Library.getTLDName(), docstoreName, false, l_context);

                // The internal directory gets no access control entries at all, unlike the other
                // top-level directories.
                createTopPrivateDirectory(virtualServer, BridelinData.Internal.getTLDName(), docstoreName, l_context);

                String l_reservesPath;
                String l_libraryPath;

                //Create path strings for eReserves and Library content.

                l_reservesPath = BridelinData.getEReservesDirName();

                l_libraryPath = BridelinData.getLibraryContentDirName();

                // The eReserves path is built with the customization flag true and library content
                // with false, so only library content grants recursive read and admin write.
                createPublicDirectory(virtualServer, l_reservesPath, true, l_context);

                createPublicDirectory(virtualServer, l_libraryPath, false, l_context);

                // One commit covers every directory made above. Until it succeeds, nothing created
                // in this call is kept.
                l_context.commitContext();

                l_success = true;
            }
            finally
            {
                if (! l_success && l_context != null)
                {
                    // Runs only on failure. The exception still propagates after rollback and is
                    // rethrown by the outer catch.
                    l_context.rollbackContext();
                }
                if (l_context != null)
                {
                    BridelinContextUtil.restoreSecurityManager(l_context);
                }
            }
        }
        catch (Exception l_ex)
        {
            // PlugInException is passed through unchanged. Any other exception is wrapped, so
            // callers only ever see PlugInException.
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else
            {
                throw new PlugInException("Blackboard.internalSetup()", l_ex);
            }
        }
    }

    /**
     * Community courses take their quota from the Organization docstore and all other courses from
     * the Course docstore. That quota is used only if the directory has to be created.
     */
    public static FileSystemDirectory createCourseRootDirectory(VirtualServer l_virtualServer, Course crs, Context l_context)
            throws PlugInException
    {
        ContentSystemSettings.Docstore docstore = ContentSystemSettings.Docstore.Course;

        // if the course is Community.
        if (crs.getServiceLevelType()==Course.ServiceLevel.COMMUNITY)
            docstore = ContentSystemSettings.Docstore.Organization;

        long quota = docstore.getDefaultQuotaBytes();

        return createCourseRootDirectory(l_virtualServer, crs, l_context, quota);
    }

    /**
     * Returns null when the course has no home directory name or its content area is disabled.
     * Otherwise it returns the existing directory, or creates it with the given quota and per-role
     * permissions. An existing directory is returned untouched, so its quota and ACLs are not
     * refreshed.
     */
    public static FileSystemDirectory createCourseRootDirectory(VirtualServer l_virtualServer, Course crs, Context l_context, long quota)
            throws PlugInException
    {
        try
        {
            FileSystemDirectory l_courseHomeDir = null;

            String courseDirName = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getHomeDirectory(crs);
            if (courseDirName==null)
                return null;

            //set individual recycle bin only when it's enabled to convert into individual
            boolean isIndividualRBEnabled = false;
            // The recycle bin check always reads the Course docstore settings, even for community
            // courses.
            ContentSystemSettings.Docstore docstore = ContentSystemSettings.Docstore.Course;

            // An individual recycle bin is made only when the feature is available and has already
            // been converted. Both conditions must hold.
            isIndividualRBEnabled = docstore.getRecycleBin().isAvailable() && docstore.getRecycleBin().getIsConverted();

            //Return null if content area disabled.
            if (! ContentAreaUtil.isContentAreaEnabled(courseDirName))
            {
                return null;
            }

            l_courseHomeDir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer,
                    courseDirName,
                    false,
                    l_context);

            // Quota, role ACLs and the recycle bin are applied only on this creation path.
            if (l_courseHomeDir == null)
            {
                //Create course dir with the given quota.

                String crsRootDir = FileSystemUtil.getParentFullName(courseDirName);

                //Get last element as name for course dir.
                String[] l_pathElements = FileSystemUtil.parseName(courseDirName);
                // Takes the last path element as the new directory's name. For example, a home
                // directory like "/courses/ABC101" yields "ABC101" under the parent "/courses".
                String l_child = l_pathElements[l_pathElements.length - 1];

                CreateDirectoryData l_dirData =
                        new CreateDirectoryData(l_virtualServer,
                                crsRootDir,
                                l_child,
                                "NO_USER@PUBLIC");

                l_dirData.setQuota(quota);
                // The quota protected flag is set so that the quota fixed here is protected.
                l_dirData.setQuotaProtectedFlag(true);

                l_courseHomeDir = FileSystem.createDirectory(l_dirData, l_context);

                //Grant each course role its default permissions.
                CourseMembership.Role[] roles = CourseMembership.Role.getValues();

                for(CourseMembership.Role role : roles)
                {
                    DefaultPermissions defPerms;

                    // The role defaults come from the same community-versus-course split used to
                    // pick the quota.
                    if (crs.getServiceLevelType()==Course.ServiceLevel.COMMUNITY)
                    {
                        defPerms =
                                ContentSystemSettings.RolePermissions.Organization.getDefaultPermissions(role);
                    }
                    else
                    {
                        defPerms =
                                ContentSystemSettings.RolePermissions.Course.getDefaultPermissions(role);
                    }
                    // A permission that is off becomes null rather than FALSE, so it leaves that
                    // right unset instead of denying it. The same four values are passed twice, as
                    // the direct and the inherited settings.
                    Boolean bRead = defPerms.getRead() ? Boolean.TRUE : null;
                    Boolean bWrite = defPerms.getWrite() ? Boolean.TRUE : null;
                    Boolean bDelete = defPerms.getDelete() ? Boolean.TRUE : null;
                    Boolean bManage = defPerms.getManage() ? Boolean.TRUE : null;

                    String rolePID =
                            BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(crs, role).getPrincipalID();

                    DirectoryAccessControlEntry roleAcl =
                    (DirectoryAccessControlEntry)l_courseHomeDir.getAccessControlEntry(rolePID);

                    roleAcl.setAccessControlEntry(false, bRead, bWrite, bDelete,
                            bManage,
                            bRead, bWrite, bDelete, bManage);
                }

                // Runs after the ACLs are in place and uses the new directory's name. If this call
                // throws, the directory and its ACLs already exist, and the exception is wrapped
                // and rethrown.
                if(isIndividualRBEnabled)
                {
                    RecycleBinManager manager = RecycleBinManager.Default.getInstance();
                    manager.createIndividualRecycleBin(l_courseHomeDir.getName());
                }
            }
            return l_courseHomeDir;

        }
        catch (Exception l_ex)
        {
            // Every failure is logged here before it is rethrown, so a caller that also logs will
            // record it twice.
            LogServiceFactory.getInstance().logError("Exception occurred in BridelinSetup.createCourseRootDirectory:", l_ex);
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else
            {
                throw new PlugInException("BlackboardSessionMgr.createCourseRootDirectory:252 ", l_ex);
            }
        }
    }

    /**
     * Returns null when eReserves is unavailable or the course is a community course. In the
     * community case the shared eReserves parent is still created first.
     */
    public static FileSystemDirectory createCourseLibraryDirectory(VirtualServer l_virtualServer, Course crs, Context l_context)
            throws PlugInException
    {
        try
        {
            FileSystemDirectory l_crsLibraryDir = null;

            //Return null if ereserve disabled.
            if (! ContentSystemSettings.Area.EReserve.isAvailable())
            {
                return l_crsLibraryDir;
            }

            // The eReserves root is created or confirmed on every call, even when no course
            // directory is made under it.
            String crsRootDir = BridelinData.getEReservesDirName();

            //create parent dir if non-existent.
            createPublicDirectory(l_virtualServer, crsRootDir, true, l_context);


            //Only create course eReserves dir if not course community.
            if (crs.getServiceLevelType()!=Course.ServiceLevel.COMMUNITY)
            {
                // Joins the path with a literal "/" and the raw course id. Any extra slashes in
                // the result are not normalized here, unlike in createPublicDirectory.
                String courseDirName = crsRootDir + "/" + crs.getCourseId();

                l_crsLibraryDir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer,
                        courseDirName,
                        false,
                        l_context);

                if (l_crsLibraryDir == null)
                {

                    CreateDirectoryData l_dirData =
                            new CreateDirectoryData(l_virtualServer,
                                    crsRootDir,
                                    crs.getCourseId(),
                                    "NO_USER@PUBLIC");                 FileSystemDirectory l_newDir = FileSystem.createDirectory(l_dirData, l_context);                 l_crsLibraryDir = l_newDir;//return the newly created dir

                    //course group - users in this group can read.
                    String pid = BlackboardCourseGroup.buildBlackboardCourseGroup(crs).getPrincipalID();
                    DirectoryAccessControlEntry acl = (DirectoryAccessControlEntry)l_newDir.getAccessControlEntry (pid);
                    // The course group gets read only, with write, delete and manage explicitly
                    // FALSE. The role entries in the loop below may add write for roles whose
                    // defaults allow it.
                    acl.setAccessControlEntry(false, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);

                    //Grant each course role read/write as per its default permissions.
                    CourseMembership.Role[] roles = CourseMembership.Role.getValues();

                    // This loop always uses the Course role defaults. Community courses never
                    // reach this point.
                    for(CourseMembership.Role role : roles)
                    {
                        DefaultPermissions defPerms =
                                ContentSystemSettings.RolePermissions.Course.getDefaultPermissions(role);

                        //Set RO or RW as per perms read,write
                        Boolean bRead = defPerms.getRead() ? Boolean.TRUE : null;
                        Boolean bWrite = defPerms.getWrite() ? Boolean.TRUE : null;
                        // Delete and manage are left null for every role here, whatever the role
                        // defaults say.
                        Boolean bDelete = null; //not applicable
                        Boolean bManage = null; //not applicable
                        String rolePID =
                                BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(crs, role).getPrincipalID();
                        acl = (DirectoryAccessControlEntry)l_newDir.getAccessControlEntry(rolePID);
                        acl.setAccessControlEntry(false, bRead, bWrite, bDelete, bManage,
                                bRead, bWrite, bDelete, bManage);
                    }
                }

            }
            return l_crsLibraryDir;

        }
        catch (Exception l_ex)
        {
            LogServiceFactory.getInstance().logError("Exception occurred in BridelinSetup.createCourseLibraryDirectory:", l_ex);
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else
            {
                throw new PlugInException("BlackboardSessionMgr.createCourseLibraryDirectory:707 ", l_ex);
            }
        }
    }

    /**
     * create the passed in directory, as well any parent dirs which don't already exist
     * @param l_virtualServer
     * @param dirPath  The name of the directory to create
     * @param l_context
     * @throws PlugInException
     */
    public static void createPublicDirectory(VirtualServer l_virtualServer,
                                             String dirPath,boolean fromCustomizationContent,
                                             Context l_context)
            throws PlugInException
    {
        try
        {
            // A customization directory withholds recursive read from authenticated users and
            // write from the system admin. Any other directory grants both.
            Boolean recurseRead = fromCustomizationContent ? false : true;
            Boolean adminCanWrite = fromCustomizationContent ? false : true;

            //First remove any double "/" chars
            dirPath = BridelinUtil.removeExtraSlashes(dirPath);

            // Expects an absolute path. For "/a/b" the parent is "/a" and the name is "b". With no
            // slash, lastIndexOf returns -1 and substring(0, -1) throws, which surfaces as a
            // wrapped PlugInException.
            int lastSlash = dirPath.lastIndexOf("/");
            String parentDirName = dirPath.substring(0, lastSlash); // returns part before separator
            String thisDirName = dirPath.substring(lastSlash + 1, dirPath.length()); // returns part after separator
            FileSystemDirectory l_dir;

            // An empty parent means the path is top level, such as "/a". The recursion stops here
            // and creates nothing, so top-level directories must come from createTopDirectory.
            if (!parentDirName.equals("")) //Done!
            {

                // Only a missing directory gets ACLs. An existing one, and any existing ancestor,
                // keeps its current permissions.
                l_dir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer, dirPath, false, l_context);

                if (l_dir == null) //Dir doesn't exist yet
                {
                    //Recurse through parents, create dir if they don't exist
                    createPublicDirectory(l_virtualServer, parentDirName, fromCustomizationContent, l_context);

                    CreateDirectoryData l_dirData =
                            new CreateDirectoryData(l_virtualServer,
                                    parentDirName,
                                    thisDirName,
                                    "NO_USER@PUBLIC");

                    FileSystemDirectory l_newDir = FileSystem.createDirectory(l_dirData, l_context);
                    //system admin role can manage the directory
                    DirectoryAccessControlEntry l_acl = (DirectoryAccessControlEntry)l_newDir.getAccessControlEntry (BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(User.SystemRole.SYSTEM_ADMIN).getPrincipalID());
                    // The system admin gets read, manage and all inherited rights on every created
                    // directory. Only direct write depends on the customization flag, and direct
                    // delete is always FALSE.
                    l_acl.setAccessControlEntry(false, Boolean.TRUE, adminCanWrite, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
                    // Authenticated users can only read
                    DirectoryAccessControlEntry authenticatedAcl = (DirectoryAccessControlEntry)l_newDir.getAccessControlEntry ("AUTHENTICATED@PUBLIC");
                    authenticatedAcl.setAccessControlEntry(false, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, recurseRead, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
                }

            }

        }
        catch (Exception l_ex)
        {
            LogServiceFactory.getInstance().logError("Exception occurred in BridelinSetup.createPublicDirectory:", l_ex);
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else
            {
                throw new PlugInException("BlackboardSessionMgr.createPublicDirectory:707 ", l_ex);
            }
        }


    }

    /**
     * Create the passed in directory. This directory MUST lie UNDER and top-level dir in the hierarchy.
     * But, the parent folder for this dir must already exist for successful operation.
     * @param l_virtualServer
     * @param dirPath  The name of the directory to create
     * @param l_context
     * @throws PlugInException
     * @throws DirectoryCreationException
     */
    public static void createSubDirectory(VirtualServer l_virtualServer,
                                          String dirPath, Context l_context)
            throws PlugInException, DirectoryCreationException
    {
        try
        {
            //First remove any double "/" chars
            dirPath = BridelinUtil.removeExtraSlashes(dirPath);

            int lastSlash = dirPath.lastIndexOf("/");
            String parentDirName = dirPath.substring(0, lastSlash); // returns part before separator
            String thisDirName = dirPath.substring(lastSlash + 1, dirPath.length()); // returns part after separator
            FileSystemDirectory l_dir;

            // As in createPublicDirectory, a path directly under the root is silently ignored
            // rather than created.
            if (!parentDirName.equals("")) //Done!
            {

                l_dir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer, dirPath, false, l_context);

                if (l_dir == null) //Dir doesn't exist yet
                {
                    // Unlike createPublicDirectory, this method never creates missing parents. It
                    // fails with a DirectoryCreationException instead.
                    FileSystemDirectory l_parent_dir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer, parentDirName, false, l_context);
                    if (l_parent_dir == null) //parent doesn't exist yet
                    {
                        throw new DirectoryCreationException(1, "The parent directory " + parentDirName + " does not exist.");

                    }
                    else //create the child dir under the parent
                    {
                        CreateDirectoryData l_dirData =
                                new CreateDirectoryData(l_virtualServer,
                                        parentDirName,
                                        thisDirName,
                                        l_parent_dir.getEntryOwnerPrincipalID());
                        FileSystem.createDirectory(l_dirData, l_context);
                    }
                }

            }

        }
        catch (Exception l_ex)
        {
            LogServiceFactory.getInstance().logError("Exception occurred in BridelinSetup.createSubDirectory:", l_ex);
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else if (l_ex instanceof DirectoryCreationException)
            {
                throw (DirectoryCreationException)l_ex;
            }
            else
            {
                // Only unexpected exceptions are printed to standard error, in addition to the log
                // entry above.
                l_ex.printStackTrace();
                throw new PlugInException("BlackboardSessionMgr.createSubDirectory:707 ", l_ex);
            }
        }


    }

    /**
     * create a toplevel directory, with public rights for admin to manage its permissions;
     * this should be used only for the toplevel directory of a public directory structure under
     * a DocStore
     *
     * @param l_virtualServer
     * @param dirName  The name of the top-level directory
     * @param l_context
     * @throws PlugInException
     */
    public static void createTopDirectory(VirtualServer l_virtualServer,
                                          String dirName, Context l_context)
            throws PlugInException
    {
         // Convenience form that always uses the configured docstore and treats the directory as
         // customization content, so authenticated users get no recursive read.
         createTopDirectory(l_virtualServer, dirName, BridelinData.getDocstoreName(), true, l_context);
    }

    /**
     * create the passed in top-level directory (DocRoot)
     * dirName here would be something like "users" or "courses", not path
     * The docstoreName identifies under what docstore is this tld created
     *
     * @param l_virtualServer
     * @param dirName  The name of the top-level directory
     * @param docStoreName  the name of the docstore which is the place for the tld to be created under
     * @return the existing or newly created directory
     * @throws PlugInException
     */
    public static FileSystemDirectory createTopDirectory(VirtualServer l_virtualServer,
                                                     String dirName,
                                                     String docStoreName,
                                                     boolean fromCustomizationContent,
                                                     Context l_context)
            throws PlugInException
    {

        try
        {
            // Same flag meaning as in createPublicDirectory: true withholds recursive read and
            // admin write.
            Boolean recurseRead = fromCustomizationContent ? false : true;
            Boolean adminCanCreate = fromCustomizationContent ? false : true;

            FileSystemDirectory l_userHomeDir;
             l_userHomeDir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer, dirName, false, l_context);
            // An existing top-level directory is returned as is. Its docstore and ACLs are not
            // checked against the arguments.
            if (l_userHomeDir != null)
                return l_userHomeDir;

            // The docstore is found by its display name, and the internal name from ds.getName()
            // is what the directory is created with.
            DocumentStore ds = DocumentStore.findDocumentStoreByDisplayName(docStoreName);

            CreateTopLevelDirectoryData l_dirData =
                   new CreateTopLevelDirectoryData(l_virtualServer,
                                                                                        dirName,
                                                                                        ds.getName(),
                                                                                        "NO_USER@PUBLIC");
            FileSystemTopLevelDirectory l_newTopLevelDir = FileSystem.createTopLevelDirectory(l_dirData, l_context);

            //Grant the system admin role rights so that admin can manage the perms
            FileSystemDirectory l_newDir = l_newTopLevelDir.getFileSystemDirectory(true, l_context);

            DirectoryAccessControlEntry adminAcl = (DirectoryAccessControlEntry) l_newDir.getAccessControlEntry(BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(User.SystemRole.SYSTEM_ADMIN).getPrincipalID());
            adminAcl.setAccessControlEntry(false, Boolean.TRUE, adminCanCreate, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);

            // Authenticated users can only read
            DirectoryAccessControlEntry authenticatedAcl = (DirectoryAccessControlEntry)l_newDir.getAccessControlEntry ("AUTHENTICATED@PUBLIC");
            authenticatedAcl.setAccessControlEntry(false, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, recurseRead, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            return l_newDir;

        }
        catch (Exception l_ex)
        {
            LogServiceFactory.getInstance().logError("Exception occurred in BridelinSetup.createTopDirectory:", l_ex);
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else
            {
                throw new PlugInException("Exception occurred in BridelinSetup.createTopDirectory: ", l_ex);
            }
        }
    }

    /**
     * create a top-level directory under the given docstore without setting any access control entries
     */
    public static FileSystemDirectory createTopPrivateDirectory(VirtualServer l_virtualServer,
                                                         String dirName,
                                                         String docStoreName,
                                                         Context l_context)
            throws PlugInException
    {

        try
        {
            FileSystemDirectory l_userHomeDir;
            l_userHomeDir = (FileSystemDirectory) FileSystem.findEntry(l_virtualServer, dirName, false, l_context);
            // Like createTopDirectory, an existing directory is returned without changes.
            if (l_userHomeDir != null)
                return l_userHomeDir;

            DocumentStore ds = DocumentStore.findDocumentStoreByDisplayName(docStoreName);

            CreateTopLevelDirectoryData l_dirData =
                   new CreateTopLevelDirectoryData(l_virtualServer,
                                                                                        dirName,
                                                                                        ds.getName(),
                                                                                        "NO_USER@PUBLIC");
            FileSystemTopLevelDirectory l_newTopLevelDir = FileSystem.createTopLevelDirectory(l_dirData, l_context);

            FileSystemDirectory l_newDir = l_newTopLevelDir.getFileSystemDirectory(true, l_context);
            
            return l_newDir;

        }
        catch (Exception l_ex)
        {
            LogServiceFactory.getInstance().logError("Exception occurred in BridelinSetup.createTopDirectory:", l_ex);
            if (l_ex instanceof PlugInException)
            {
                throw (PlugInException)l_ex;
            }
            else
            {
                throw new PlugInException("Exception occurred in BridelinSetup.createTopDirectory: ", l_ex);
            }
        }
    }


}
