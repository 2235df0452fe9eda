package blackboard.servlet.data;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * A class which contains information about a content item's file and web locations.
 * 
 */
public class ContentFileLocation extends FileLocationImpl
{

    /**
     * The content directory structure in which the embedded content html objects are saved.
     */
    public static final String EMBED_DIR = "embedded";

    /**
     * Never assigned in this class; the constructor uses its own local service instead.
     */
    protected FileSystemService _fss = null;

    /**
     * Constructor that takes in the content item, the context that provides the course, and the
     * request.
     * 
     * @param content
     *            the content item for which to get file and web locations
     * @param ctx
     *            the context which supplies the course
     * @param req
     *            the original servlet request which contains information about the web
     *            application
     * @throws BbServiceException
     * @throws FileSystemException
     * @throws IOException
     * @throws PersistenceException
     */
    public ContentFileLocation(Content content, Context ctx, HttpServletRequest req)
            throws BbServiceException, FileSystemException, IOException, PersistenceException
    {
        // Throws a NullPointerException if ctx is null; a null course is passed on and handled by
        // the other constructor.
        this(content, ctx.getCourse(), req);
    }

    /**
     * Constructor that takes in the content item, an optional course, and the request.
     * 
     * @param content
     *            the content item for which to get file and web locations
     * @param course
     *            may be null to indicate that there is no known course associated with this
     *            content item, in which case the system course is used in the file paths.
     * @param req
     *            the original servlet request which contains information about the web application
     * @throws BbServiceException
     * @throws FileSystemException
     * @throws IOException
     * @throws PersistenceException
     */
    public ContentFileLocation(Content content, Course course, HttpServletRequest req)
            throws BbServiceException, FileSystemException, IOException, PersistenceException
    {
        // The superclass is set up with the request before any locations are computed, since
        // calculateEscapedUrl and createTempLocation depend on it.
        super(req);

        FileSystemService svc = FileSystemServiceFactory.getInstance();
        CourseContentFileManager cMgr =
                (CourseContentFileManager) svc.getFileManager(Content.DATA_TYPE);

        // use the content data to get its location data
        if (content != null)
        {
            Id id = content.getId();

            // Unsaved content has no folder yet, so it falls through to the temporary location.
            if (id != null && id != Id.UNSET_ID)
            {
                // without a course, fall back to the system course
                if (course == null)
                {
                    // load the system course
                    course = CourseDbLoader.Default.getInstance().loadSystemCourse();
                }

                // Content is the parent of Embedded and is hard-coded to the "embedded" directory
                String relWebLoc =
                    cMgr.getWebRootDirectory(course, id) + ContentFileLocation.EMBED_DIR + "/";

                // The web path is escaped, but the file path is canonicalized, which resolves "."
                // and ".." segments and may throw IOException.
                _webLoc = calculateEscapedUrl(relWebLoc);
                _fileLoc = new File(cMgr.getRootDirectory(course, id), ContentFileLocation.EMBED_DIR).getCanonicalPath();
            }
        }

        // if no locations could be calculated then set temp locations
        if (StringUtil.isEmpty(_webLoc) || StringUtil.isEmpty(_fileLoc)) createTempLocation();
    }

}
