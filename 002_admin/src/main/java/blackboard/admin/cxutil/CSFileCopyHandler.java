package blackboard.admin.cxutil;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.filesystem.FileSystemException;

import java.util.Map;
import java.util.Set;

/**
 * Interface required for Content System Specific File Copy Handlers
 */
public interface CSFileCopyHandler {

    /**
     * Kind of course-copy operation passed to getCSDir; the handler decides per value how the
     * course files folder is prepared.
     */
    public enum Operation {
        Restore, Import, CopyExact, Copy, MoveToCS
    }

    /**
     * Scope of files taken in on import; Local and All are the only two choices a handler has to
     * cover.
     */
    public enum ImportFileType {
        Local, All
    }

    //Main call to get the copy operation executed. Is handed the necessary info from CX
    //Parameters :
    //   sourceCourseId - id of the old course where files will get copied from
    //   destCourseId - id of the new course where files will get copied to
    //   fileIDMap - Map of all extension ids that track the "old" ID of the extension and what the corresponding "new" ID is of that extension
    //   fromCourse - the course the files are copied from
    //   toCourse - the course the files are copied to
    //   cloneConfig - provides access to various cloning configurations for the procedure.
    public void copyCourseFiles( String sourceCourseId,
                                 String destCourseId,
                                 Map<String, String> fileIDMap,
                                 Course fromCourse,
                                 Course toCourse,
                                 CloneConfig cloneConfig);

    //Creates a folder (or table or container) to hold all the course files (files that are found outside of any other CX Extension)
    //returns the folder ID reference (folder name) of the newly created folder. Or null if one couldnt be created or already exists
    public String getCSDir(String courseFileDestDir,
                           Course toCourse,
                           Operation operation,
                           Map<String, String> fileIdMap,
                           boolean isRestore) throws FileSystemException;

    //updates the access control list of the file/folder passed in the parameter "fileID". If the user id is passed in, it will be used to set the CS acl of the resource
    //if null, then there is no user setting for this file set in the ACL
    //if isReadOnly is true, a user in the "userId" parameter should receive the READ permission (and no others). If "userID" is null then the READ permission
    //should be granted for everyone/anyone in the system (hence allowing access to file without a user login)
    //If isReadOnly is false, then all permission (read, write, execute) should be given to the "userId".
    public void updateACL(String fileID,
                          String userId,
                          boolean isReadOnly);

    //1) parses the string passed in looking for other references where the old ID was replaced by a new ID. Performs the string replace
    //2) Parses the string passed in looking for other BRIDELIN identifiers) and performs the copy on anything that matches
    //3) returns the modified string. One that works when CX is completed
    public String parseVTBEText(String vtbeStr,
                                String sourceCourseId,
                                String destCourseId,
                                Course fromCourse,
                                Course toCourse,
                                boolean userHasEditPermission,
                                Map<String, String> ctxCopyOptions,
                                CSResultSet rs,
                                boolean isRestore,
                                boolean isSamePortalServer,
                                Set<String> overriddenFiles) throws Exception;

    //This method takes the ID of a file in the target course and the ID of that file in the source course and copies any links, embedded or attached, to the corresponding file in the target course.
    public void copyReferencedLinks(CourseCloneConfig.CloneOptions cloneOptions,
                                    Id parentId,
                                    String sourceCourseId,
                                    String destCourseId,
                                    Course fromCourse,
                                    Course toCourse,
                                    Map<String, String> ctxCopyOptions,
                                    CSResultSet resultSet) throws Exception;

    /**
     * This method parses the Link parameters and if the link parameters are containing ExportedItemsPath then copies files
     * from source drive to destination drive.
     *
     * @param linkURL          LinkURL
     * @param fromCourse       FromCourse
     * @param toCourse         ToCourse
     * @param isCopy           IsCopy
     * @param ctxCopyOptions   CtxCopyOptions
     * @param courseFilesDir   destination Course Files Dir
     * @param isRestore        IsRestore
     * @param isSamePortalPack IsLocalImport
     * @return String
     */
    public String copyCSFileByBridelinIdUrl(String linkURL,
                                          String sourceCourseId,
                                          String destCourseId,
                                          Course fromCourse,
                                          Course toCourse,
                                          boolean isCopy,
                                          Map<String, String> ctxCopyOptions,
                                          String courseFilesDir,
                                          CSResultSet resultSet,
                                          boolean isRestore,
                                          boolean isSamePortalPack,
                                          Set<String> overriddenFiles) throws Exception;

    /**
     * This method takes the ID of the file in target course, which it is tracked on the general settings
     * of the extension (on the side of the existing object), and process all the links causing it to
     * get updated with the new id.
     *
     * @param sourceId  the Source ID
     * @param targetId  the Target ID
     * @param type      the Data Type
     * @param fileIdMap Map of all extension ids that track the "old" ID of the extension and what the corresponding "new" ID is of that extension
     * @param bridelinMap the bridelinID map for copying existing resource
     * @throws PersistenceException
     */
    public void updateCSLinks(Id sourceId, Id targetId, DataType type, Map<String, String> fileIdMap, Map<String, String> bridelinMap) throws PersistenceException;

}
