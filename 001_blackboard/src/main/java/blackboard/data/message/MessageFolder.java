package blackboard.data.message;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class handles the set of Messages within a particular Folder inside the {@link MessageBox}.
 *
 */
public final class MessageFolder {
	/**
	 * name
	 */
	private final String _name;
	/**
	 * label associated with name displayed on the UI.
	 */
	private String _label;
	/**
	 * Location of the Directory.
	 */
	private final File _dir;
	/**
	 * Message Box associated with the Folder.
	 */
	private final MessageBox _box;

	/**
	 * Map of Messages.
	 */
	private Map<String, Message> _messages;

	/**
	 * Creates a new MessageFolder.
	 *
	 * @param box
	 * @param name
	 * @param label
	 */
	private MessageFolder(MessageBox box, String name, String label) {
		_box = box;
		_name = name;
		_label = label;
		// The folder directory sits directly under the message box directory, named by the folder
		// name.
		_dir = new File(box.getDirectory(), _name);
		// Building a folder creates its directory, so lookups also create directories on disk.
		FileUtilEx.mkdirs(_dir);
	}

	/**
	 * Loads the provided {@link MessageFolder}.
	 *
	 * @param box
	 * @param name
	 * @param label
	 */
	public static MessageFolder initMessageFolder(MessageBox box, String name, String label) {
		return new MessageFolder(box, name, label);
	}

	/**
	 * Retrieves the {@link MessageBox} that holds this Folder.
	 *
	 * @return MessageBox
	 */
	public MessageBox getMessageBox() {
		return _box;
	}

	/**
	 * Retrieves the Folder Name.
	 *
	 * @return String
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Retrieves the Folder Label.
	 *
	 * @return String
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * Update the Folder Label.
	 *
	 * @param label
	 */
	public void setLabel(String label) {
		_label = label;
	}

	/**
	 * Retrieves the File Path Location for the Folder.
	 *
	 * @return File
	 */
	protected File getDirectory() {
		return _dir;
	}

	/**
	 * Save the folder.
	 *
	 * @throws MessagePersistingException
	 */
	public void save() throws MessagePersistingException {
		_box.updatePersonalFolders(this);
	}

	/**
	 * Delete a Message Folder.
	 *
	 * @throws MessagePersistingException
	 */
	protected void delete() throws MessagePersistingException {
		// Messages are deleted one by one before the directory is recycled.
		List<Message> messages = getMessageList();

		for (Message msg : messages) {
			msg.delete();
		}

		try {
			FileUtil.recycle(getDirectory());
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
			throw new MessagePersistingException(bundle.getString("message.error.attachment.head.delete"), e);
		}
	}

	/**
	 * Retrieves the Message corresponding to the Message Id.
	 *
	 * @param messageId
	 * @return Message
	 * @throws MessageLoadingException
	 */
	public Message getMessage(String messageId) throws MessageLoadingException {
		if (StringUtil.notEmpty(messageId))
			return Message.loadMessage(this, messageId);

		return null;
	}

	public boolean getIsPersonalFolder() {
		// Anything not named like a system folder counts as personal, including names not in the
		// folder list.
		return !(getIsSystemFolder());
	}

	public boolean getIsSystemFolder() {
		return MessageBox.FolderType.getByDirectoryName(getName()) != MessageBox.FolderType.Custom;
	}

	/**
	 * Retrieves List of Messages from the folder
	 *
	 * @return List<Message>
	 */
	public List<Message> getMessageList() {
		Map<String, Message> m = getMessages();

		// Always returns a new list, so callers may change it without touching the cache.
		if (m != null)
			return new ArrayList<Message>(m.values());

		return new ArrayList<Message>();
	}

	/**
	 * Retrieves the Map of Messages from the Folder.
	 *
	 * @return Map<String, Message>
	 */
	Map<String, Message> getMessages() {
		if (_messages == null) {

			// Messages are loaded once and cached; files added later are not seen by this
			// instance.
			_messages = Message.loadMessages(this);
		}
		return _messages;
	}

	/**
	 * Retrieves Unread Message Count.
	 *
	 * @return int
	 */
	public int getUnreadMessageCount() {
		// Builds the full unread list just to count it.
		return getUnreadMessageList().size();
	}

	/**
	 * Retrieves Unread Message List.
	 *
	 * @return List<Message>
	 */
	public List<Message> getUnreadMessageList() {
		List<Message> msgs = getMessageList();
		List<Message> unread = new ArrayList<Message>();

		for (Message msg : msgs) {
			if (!msg.getHasBeenRead()) {
				unread.add(msg);
			}
		}

		return unread;
	}

	/**
	 * Get the unread messages as MessageLight objects holding only short info.
	 * @return List<MessageLight>
	 */
	public List<MessageLight>  getUnreadMessageListLight() {
		List<Message> msgs = getMessageList();
		List<MessageLight> unread = new ArrayList<MessageLight>();

		for (Message msg : msgs) {
			if (!msg.getHasBeenRead()) {
				unread.add(toMessageLight(msg));
			}
		}

		return unread;
	}

	/**
	 * Converts a Message to a MessageLight.
	 *
	 * @param m
	 * @return MessageLight
	 */
	public static MessageLight toMessageLight(Message m) {

		MessageLight ml = new MessageLight();
		// The folder is reported by its lower-cased display label, not its directory name.
		ml.setFolder(m.getFolder().getLabel().toLowerCase());
		ml.setId(m.getId().toExternalString());
		ml.setSubject(m.getSubject());
		// The file-name field carries the message id.
		ml.setFileName(m.getMessageId());

		return ml;
	}

	@Override
	public String toString() {

		return this.getName();
	}
}
