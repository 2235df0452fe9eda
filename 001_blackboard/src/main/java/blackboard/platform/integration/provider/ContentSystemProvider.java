package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.service.HttpPost;

/**
 * Interface for a content system connector. Since content systems can be quite
 * complex, customers often need to specify a file or folder for use with this
 * connector. Because of that various APIs on a content system will be called
 * with either an <tt>integrationId</tt> (see IntegrationUtils.getIntegrationId
 * for an external LMS integration or use the value 0 for a Blackboard Learn-
 * provisioned integration) or an <tt>Id</tt> (only for Integrations installed
 * and configured via Behavioral Content Integration).
 */
@PublicAPI
public interface ContentSystemProvider extends IntegrationProvider {

    /**
     * Provides a user manually or a scheduled job a way to verify availability
     * to the target content system.
     * 
     * @param includeTest whether or not to test a file on the content system
     */
    public void updateContentSystemAvailability(boolean includeTest);

    /**
     * Provides a local Blackboard/LMS module with the information needed to
     * interact with a content system.
     * 
     * @param item item to return
     * @param callbackUrl callback URL to which the callback should post
     * @return URL that can be used to talk to the connector
     */
    public HttpPost getContentSystemCallbackUrl(ContentSystemItem item,
	    String callbackUrl) throws IntegrationException;

    /**
     * Immutable value holder: every field is final and set once in the constructor, so an instance
     * can be shared freely once built.
     */
    public static class ContentSystemItem {
	private final String _id;
	private final String _name;
	/**
	 * Decides whether the item is a file or a folder; for folders the size is expected to be null.
	 */
	private final boolean _isFile;
	/**
	 * The size is a String, not a number, so callers must parse it and handle null for folders.
	 */
	private final String _size;

	/**
	 * Construct a ContentSystemItem for specifying what is being operated
	 * on.
	 * 
	 * @param id external id to uniquely identify the item to return
	 * @param name name of file/folder that is used for displaying to user
	 * @param isFile indicates whether or not this ContentSystemItem
	 * represents an external file or folder
	 * @param size byte size of the file, null for folders
	 */
	public ContentSystemItem(String id, String name, boolean isFile,
		String size) {
	    _id = id;
	    _name = name;
	    _isFile = isFile;
	    // Values are stored as given with no null checks or validation, so a file item may still
	    // carry a null size.
	    _size = size;
	}

	/**
	 * @return the external id for the content system item
	 */
	public String getId() {
	    return _id;
	}

	/**
	 * @return the file/folder name that should be used for displaying to
	 * users
	 */
	public String getName() {
	    return _name;
	}

	/**
	 * @return true if the ContentSystemItem refers to a file, false if it
	 * refers to a folder
	 */
	public boolean isFile() {
	    return _isFile;
	}

	/**
	 * @return the byte size of the external file that this
	 * ContentSystemItem represents. If it refers to a folder, returns
	 * null.
	 */
	public String getSize() {
	    // Returns the raw size string, which is null for folders and is not checked to be numeric.
	    return _size;
	}
    }
}
