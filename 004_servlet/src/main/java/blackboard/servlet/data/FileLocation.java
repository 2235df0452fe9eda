package blackboard.servlet.data;

import blackboard.platform.filesystem.Location;

/**
 * The suffixes are appended to a location type to form keys for the file path and for the web
 * path.
 */
public interface FileLocation extends Location
{

    /**
     * @return the url stub for files at this location
     */
    public abstract String getFileUrlStub();

    /**
     * The file location suffix used to retrieve the file location as a
     * concatenated suffix to the location type.
     */
    public static final String FILE_LOC_SUFFIX = "_f";
    /**
     * The web location suffix used to retrieve the web location as a
     * concatenated suffix to the location type.
     */
    public static final String WEB_LOC_SUFFIX = "_w";
}
