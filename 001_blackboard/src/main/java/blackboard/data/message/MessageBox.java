package blackboard.data.message;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class manages the messagebox, which contain a set of {@link MessageFolder}. The MessageBox is under the
 * "courseDir/messaging/users/userId/" location.
 */
public final class MessageBox {
	/**
	 * FolderType enum is used for keeping track of the 'type' of folder that we are dealing with
	 */
	public enum FolderType {
		/**
		 * Each system folder type maps to a fixed directory name under the message box; Custom
		 * stands for any other name.
		 */
		Inbox("inbox"),
		Sent("sent"),
		Delete("delete"),
		Custom("");

		/**
		 * Holds the directory that the folder uses
		 */
		private String _directoryName;

		/**
		 * Constructor
		 * 
		 * @param directoryName
		 *            The name of the directory
		 */
		FolderType(String directoryName) {
			_directoryName = directoryName;
		}

		/**
		 * Returns the direcotry name
		 * 
		 * @return The name of the directory
		 */
		public String getDirectoryName() {
			return _directoryName;
		}

		/**
		 * Return the FolderType that cooresponds to the given directory name
		 * 
		 * @param dirName
		 *            The directory name
		 * @return The FolderType
		 */
		public static FolderType getByDirectoryName(String dirName) {
			for (FolderType ft : values()) {
				if (StringUtil.isEqual(dirName, ft.getDirectoryName())) {
					return ft;
				}
			}

			// Any unmatched name, including a personal folder's UUID, is treated as Custom.
			return Custom;
		}
	}

	/**
	 * the corrosponding course
	 */
	private final Course _course;
	/**
	 * The owner of the MessageBox.
	 */
	private final User _user;

	/**
	 * The directory location where the messagebox is maintained.
	 */
	private File _messageBoxDir;

	/**
	 * The {@link MessageFolder} InboxFolder.
	 */
	private MessageFolder _inboxFolder;
	/**
	 * The {@link MessageFolder} SentFolder.
	 */
	private MessageFolder _sentFolder;

	/**
	 * The File that stores all the personal folders and their name
	 */
	private File _pfPropFile;

	/**
	 * The List of all the {@link MessageFolder} in the Messagebox.
	 */
	private Map<String, MessageFolder> _folders;
	/**
	 * The List of all the {@link MessageFolder} in the Messagebox that are
	 * personal folders.
	 */
	private Map<String, MessageFolder> _personalFolders;

	/**
	 * Initialization of the resource.
	 */
	private final BbResourceBundle _bundle;

	/**
	 * Creates an instance of the MessageBox.
	 * 
	 * @param user
	 * @param course
	 */
	private MessageBox(User user, Course course) {
		_user = user;
		_course = course;
		_bundle = BundleManagerFactory.getInstance().getBundle("messaging");
	}

	/**
	 * Load the MessageBox. If the file location do not exist, the folder structure is created.
	 * 
	 * @param user
	 * @param course
	 * @return MessageBox
	 * @throws MessageLoadingException
	 *             if user not enrolled in course
	 */
	public static MessageBox initMessageBox(User user, Course course) throws MessageLoadingException {

		try {
			// The membership lookup only checks enrollment; the result is discarded, and a missing
			// membership becomes an enrollment error rather than a load error.
			CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), user.getId(), null);
		} catch (KeyNotFoundException e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
			throw new MessageLoadingException(bundle.getString("message.error.user.enrollment"));
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
			throw new MessageLoadingException(bundle.getString("message.error.messagebox.load"), e);
		}

		// The legacy box is moved before the box is opened, so later reads see the messages under
		// the id-based path.
		return initMessageBox(user, course, getOrFixMessageBoxLocation(user, course));
	}

	/**
	 * Retrieve location of the MessageBox, moving a legacy MessageBox to it if one exists.
	 * 
	 * @param user
	 * @param course
	 * @return File for the MessageBox.
	 * @throws MessageLoadingException
	 */
	protected static File getOrFixMessageBoxLocation(User user, Course course) throws MessageLoadingException {
		try {
			// Paths
			CourseFileManager cMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
					Course.DATA_TYPE);
			File messageBoxDir = getMessageBoxDir(user, course, cMgr);
			File legacyBoxDir = getLegacyMessageBoxDir(user, course, cMgr);

			// move legacy to new
			if (legacyBoxDir.exists()) {
				// The legacy directory is keyed by user name and the current one by user id;
				// moving on every load keeps one copy per user.
				FileUtil.moveDirectory(legacyBoxDir, messageBoxDir);
			}

			// Return preferred location for messageBox
			return messageBoxDir;
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
			throw new MessageLoadingException(bundle.getString("message.error.messagebox.load"), e);
		}
	}

	/**
	 * Retrieve legacy location of the MessageBox.
	 * 
	 * @param user
	 * @param course
	 * @param cMgr
	 * @return File for the MessageBox.
	 * @throws FileSystemException
	 */
	private static File getLegacyMessageBoxDir(User user, Course course, CourseFileManager cMgr)
			throws FileSystemException {
		return new File(cMgr.getMessagingDirectory(course.getId()), "users/" + user.getUserName());
	}

	/**
	 * Retrieve location of the MessageBox.
	 * 
	 * @param user
	 * @param course
	 * @param cMgr
	 * @return File for the MessageBox.
	 * @throws FileSystemException
	 */
	private static File getMessageBoxDir(User user, Course course, CourseFileManager cMgr) throws FileSystemException {
		return new File(cMgr.getMessagingDirectory(course.getId()), getMessageBoxDirPathInCourse(user));
	}

	/**
	 * Get the full path to the message box directory.
	 * 
	 * @param user
	 * @param course
	 * @return String path containing user id
	 * @throws FileSystemException
	 */
	public static String getMessageBoxDirPath(User user, Course course) throws FileSystemException {
		CourseFileManager cMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
				Course.DATA_TYPE);
		// Plain string concatenation, so the messaging directory string must end in a separator
		// for this to form a valid path.
		return cMgr.getMessagingDirectory(course.getId()) + getMessageBoxDirPathInCourse(user);
	}

	/**
	 * Get the full path to the message box web directory.
	 * 
	 * @param user
	 * @param course
	 * @return String path containing user id
	 * @throws FileSystemException
	 */
	public static String getMessageBoxWebPath(User user, Course course) throws FileSystemException {
		CourseFileManager cMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
				Course.DATA_TYPE);
		// The web path uses the same relative part as the disk path, so URLs built from it line up
		// with the files on disk.
		return cMgr.getWebMessagingDirectory(course.getId()) + getMessageBoxDirPathInCourse(user);
	}

	/**
	 * Get the relative path to a message box directory.
	 * 
	 * @param user
	 * @return relative path
	 */
	public static String getMessageBoxDirPathInCourse(User user) {
		return getMessageBoxDirPathInCourse(user.getId());
	}

	/**
	 * Get the relative path to a message box directory.
	 * 
	 * @param userId
	 * @return relative path
	 */
	public static String getMessageBoxDirPathInCourse(Id userId) {
		// The external form of the user id names the directory, unlike the legacy layout which
		// used the user name.
		return "users/" + userId.toExternalString();
	}

	/**
	 * Loads The MessageBox.
	 * 
	 * @param user
	 * @param course
	 * @param messageBoxDir
	 * @return MessageBox
	 * @throws MessageLoadingException
	 */
	public static MessageBox initMessageBox(User user, Course course, File messageBoxDir)
			throws MessageLoadingException {
		try {
			MessageBox box = new MessageBox(user, course);
			box._messageBoxDir = messageBoxDir;
			// The directory and an empty folder list file are created up front so later reads of
			// personal folders find a file.
			FileUtilEx.mkdirs(box._messageBoxDir);

			File pf = new File(box._messageBoxDir, "folderList.properties");
			FileUtil.createNewFile(pf, true);
			box._pfPropFile = pf;

			return box;
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
			throw new MessageLoadingException(bundle.getString("message.error.messagebox.load"), e);
		}
	}

	/**
	 * Get the Course associated with the MessageBox.
	 * 
	 * @return Course
	 */
	public Course getCourse() {
		return _course;
	}

	/**
	 * Get the User associated with the MessageBox.
	 * 
	 * @return User
	 */
	public User getOwner() {
		return _user;
	}

	/**
	 * Get the directory of the MessageBox.
	 * 
	 * @return File
	 */
	protected File getDirectory() {
		return _messageBoxDir;
	}

	/**
	 * Get a Map of all the {@link MessageFolder} in the MessageBox: the Inbox, the Sent folder and the personal
	 * folders.
	 * 
	 * @return Map<String, MessageFolder> The Map of Folders
	 * @throws MessageLoadingException
	 */
	public Map<String, MessageFolder> getFolders() throws MessageLoadingException {
		if (null == _folders) {
			try {
				_folders = new HashMap<String, MessageFolder>();
				// Inbox and Sent are keyed by their directory name; personal folders are added
				// after them, so one with the same name would replace a system folder in this map.
				_folders.put(getInboxFolder().getName(), getInboxFolder());
				_folders.put(getSentFolder().getName(), getSentFolder());
				_folders.putAll(getPersonalFolders());
			} catch (Exception e) {
				throw new MessageLoadingException(_bundle.getString("message.error.folder.load") + ".", e);
			}
		}
		return _folders;
	}

	/**
	 * Retrieves the Folder from the MessageBox for the provided Name.
	 * 
	 * @param folderName
	 * @return The Message Folder.
	 * @throws MessageLoadingException
	 */
	public MessageFolder getFolder(String folderName) throws MessageLoadingException {
		try {
			MessageFolder folder = null;
			// An empty or null name returns null without loading the folders.
			if (StringUtil.notEmpty(folderName)) {
				Map<String, MessageFolder> folders = getFolders();
				folder = folders.get(folderName);
			}
			return folder;
		} catch (Exception e) {
			throw new MessageLoadingException(_bundle.getString("message.error.folder.load") + ": " + folderName, e);
		}
	}

	/**
	 * Retrieve the InBoxFolder.
	 * 
	 * @return MessageFolder
	 */
	public MessageFolder getInboxFolder() {
		if (null == _inboxFolder) {
			_inboxFolder = MessageFolder.initMessageFolder(this, FolderType.Inbox.getDirectoryName(),
					_bundle.getString("message.inbox"));
		}
		return _inboxFolder;
	}

	/**
	 * Retrieve the SentBoxFolder.
	 * 
	 * @return MessageFolder
	 */
	public MessageFolder getSentFolder() {
		if (null == _sentFolder) {
			_sentFolder = MessageFolder.initMessageFolder(this, FolderType.Sent.getDirectoryName(),
					_bundle.getString("message.sent"));
		}
		return _sentFolder;
	}

	/**
	 * Retrieved the Personal folder associated with the provide key.
	 * 
	 * @param folderName
	 * @return Message Folder.
	 * @throws MessageLoadingException
	 */
	public MessageFolder getPersonalFolder(String folderName) throws MessageLoadingException {
		return getPersonalFolders().get(folderName);
	}

	/**
	 * Retrieve a Map of Personal Folders.
	 * 
	 * @return A Map containing the Personal Folders for the message box.
	 * @throws MessageLoadingException
	 */
	Map<String, MessageFolder> getPersonalFolders() throws MessageLoadingException {
		try {
			// Personal folders are read once from the properties file; they stay null if the file
			// is missing, so callers using the result may get a null map.
			if (null == _personalFolders && null != _pfPropFile && _pfPropFile.exists()) {
				Properties folderListProperties = FileUtil.loadPropertiesFromFile(_pfPropFile);
				Enumeration<?> e = folderListProperties.propertyNames();
				_personalFolders = new HashMap<String, MessageFolder>();

				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					// Each property maps a folder's directory name to its display label.
					String label = (String) folderListProperties.get(name);
					MessageFolder pFolder = MessageFolder.initMessageFolder(this, name, label);
					_personalFolders.put(name, pFolder);
				}
			}
			return _personalFolders;
		} catch (Exception e) {
			throw new MessageLoadingException(_bundle.getString("message.error.personal.folder.load"), e);
		}
	}

	/**
	 * Retrieve the List of Personal Folders.
	 * 
	 * @return List of Folders
	 * @throws MessageLoadingException
	 */
	public List<MessageFolder> getPersonalFolderList() throws MessageLoadingException {
		try {
			List<MessageFolder> f = new ArrayList<MessageFolder>();
			if (getPersonalFolders().size() > 0) {
				f.addAll(getPersonalFolders().values());
			}
			return f;
		} catch (Exception e) {
			throw new MessageLoadingException(_bundle.getString("message.error.personal.folder.load"), e);
		}
	}

	/**
	 * Retrieve the List of System Folders.
	 *
	 * @return List of Folders
	 * @throws {@link MessageLoadingException}.
	 */
	public List<MessageFolder> getSystemFolderList() throws MessageLoadingException {
		try {
			List<MessageFolder> f = new ArrayList<MessageFolder>();
			f.add(getInboxFolder());
			f.add(getSentFolder());
			return f;
		} catch (Exception e) {
			throw new MessageLoadingException(_bundle.getString("message.error.system.folder.load"), e);
		}
	}

	/**
	 * Creates a Personal message Folder with the provided label.
	 *
	 * @param label
	 * @throws MessagePersistingException
	 */
	public MessageFolder createPersonalFolder(String label) throws MessagePersistingException {
		try {
			// A UUID names the directory, so labels may repeat without colliding on disk.
			String name = UuidFactory.createUuid();
			MessageFolder pFolder = MessageFolder.initMessageFolder(this, name, label);
			updatePersonalFolders(pFolder);

			return pFolder;
		} catch (Exception e) {
			throw new MessagePersistingException(_bundle.getString("message.error.system.folder.create"), e);
		}
	}

	/**
	 * Update the Property File for the folder List.
	 * 
	 * @param folder
	 * @throws MessagePersistingException
	 */
	void updatePersonalFolders(MessageFolder folder) throws MessagePersistingException {
		try {
			if (null != folder) {
				Map<String, MessageFolder> f = getFolders();
				// Both cached maps are updated before the file is rewritten, so a failed write
				// leaves memory ahead of disk.
				f.put(folder.getName(), folder);

				Map<String, MessageFolder> pf = getPersonalFolders();
				pf.put(folder.getName(), folder);
				// The whole property file is rewritten from the personal folder map on each
				// update.
				FileUtil.writePropertyFile(_pfPropFile, getFolderListProperties(pf));
			}
		} catch (Exception e) {
			throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.update"), e);
		}
	}

	/**
	 * Exports a Map of MessageFolder to a Properties list.
	 * 
	 * @param folders
	 *            The Map of Folders
	 * @return The Properties
	 * @throws MessageLoadingException
	 */
	private static Properties getFolderListProperties(Map<String, MessageFolder> folders) throws MessageLoadingException {
		try {
			Properties flp = new Properties();

			for (MessageFolder mf : folders.values()) {
				flp.put(mf.getName(), mf.getLabel());
			}
			return flp;
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
			throw new MessageLoadingException(bundle.getString("message.error.personal.folder.list"), e);
		}
	}

	/**
	 * Delete a Personal Folder.
	 * 
	 * @param name
	 * @throws MessagePersistingException
	 */
	private void deleteAndUpdatePersonalFolder(String name) throws MessagePersistingException {

		try {
			Map<String, MessageFolder> pf = getPersonalFolders();
			MessageFolder f = pf.get(name);

			if (null != f) {
				// Messages and the directory are removed before the maps, so a failure in delete
				// leaves the folder listed.
				f.delete();
			}

			// Only the maps change here; callers rewrite the properties file afterwards.
			Map<String, MessageFolder> folders = getFolders();
			folders.remove(name);
			pf.remove(name);

		} catch (Exception e) {
			throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
		}

	}

	/**
	 * Delete a Personal Folder.
	 *
	 * @param name
	 * @throws MessagePersistingException
	 */
	public void deletePersonalFolder(String name) throws MessagePersistingException {

		try {
			deleteAndUpdatePersonalFolder(name);
			FileUtil.writePropertyFile(_pfPropFile, getFolderListProperties(getPersonalFolders()));

		} catch (Exception e) {
			throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
		}

	}

	/**
	 * Delete the Personal Folders.
	 * 
	 * @param names
	 * @throws MessagePersistingException
	 */
	public void deletePersonalFolders(Collection<String> names) throws MessagePersistingException {

		try {
			for (String folderName : names) {
				deleteAndUpdatePersonalFolder(folderName);
			}

			// The file is written once after all deletions; if one fails, the earlier removals
			// stay in memory but are not saved.
			FileUtil.writePropertyFile(_pfPropFile, getFolderListProperties(getPersonalFolders()));
		} catch (Exception e) {
			throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
		}

	}

}
