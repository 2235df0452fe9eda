package blackboard.data.message;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;

/**
 * This class manages all the attachments for a particular {@link Message}
 */
public final class MessageAttachment implements Comparable<MessageAttachment> {

	/**
	 * Constants that represents the comparison.
	 */
	public static final int LESSER = -1;
	public static final int EQUAL = 0;
	public static final int GREATER = 1;

	/**
	 * bundle resource.
	 */
	BbResourceBundle _bundle;
	/**
	 * Reference to the Message
	 */
	private final Message _message;
	/**
	 * Attachment ID.
	 */
	private String _id;
	/**
	 * Directory where the attachment is stored.
	 */
	private File _dir;
	/**
	 * Attachment access URL.
	 */
	private String _attachmentUrl;
	/**
	 * Attachment file.
	 */
	private File _file;
	/**
	 * temp File used to create the attachment.
	 */
	private File _tempFile;

	/**
	 * The File's Label.
	 */
	private String _fileLabel;
	/**
	 * Attachment filename.
	 */
	private String _fileName;

	/**
	 * Attachment File Name.
	 */
	private String _attachmentFileName;

	/**
	 * The message is required; every path, URL and lookup of an attachment goes through it, so a
	 * null is refused before any field is set.
	 */
	private MessageAttachment(Message message) {
		if (null == message)
			throw new RuntimeException(
					"Can't associate an attachment with a null message");
		_message = message;
		_bundle = BundleManagerFactory.getInstance().getBundle("messaging");
	}

	/**
	 * Retrieves the Attachment associated to the provide {@link Message}.
	 *
	 * @param message
	 *            The Associated Message.
	 * @return MessageAttachment
	 * @throws MessageLoadingException
	 */
	public static MessageAttachment loadAttachment(Message message)
			throws MessageLoadingException {
		try {
			MessageAttachment attachment = new MessageAttachment(message);
			attachment._id = message.getAttachmentId();

			// A message with no attachment id yields an attachment with no directory or file; it
			// is still returned but is not set on the message.
			if (StringUtil.notEmpty(attachment._id)) {
				File attDir = new File(message.getFolder().getMessageBox()
						.getDirectory(), "attachments");
				attachment._dir = new File(attDir, attachment._id);
				// The stored file becomes the source for later copies, so a loaded attachment
				// copies from its directory rather than from an upload.
				attachment._tempFile = attachment.getFile();
				attachment._attachmentFileName = message.getAttachmentName();
				// The name is taken from the file already on disk, which is the encoded form
				// written by createAttachment.
				attachment._fileName = attachment._tempFile.getName();
				message.setAttachment(attachment);
			}
			return attachment;
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance()
					.getBundle("messaging");
			throw new MessageLoadingException(bundle
					.getString("message.error.attachment.load"), e);
		}

	}

	/**
	 * Creates an Attachment Object and add it to the provided Message.
	 *
	 * @param message
	 * @param tempFile
	 * @param fileName
	 * @return MessageAttachment
	 * @throws MessageLoadingException
	 */
	public static MessageAttachment createAttachment(Message message,
			File tempFile, String fileName) throws MessageLoadingException {
		try {
			MessageAttachment attachment = new MessageAttachment(message);
			// A fresh UUID names the attachment directory, so two attachments with the same file
			// name never share a folder.
			attachment._id = UuidFactory.createUuid();
			attachment._tempFile = tempFile;
			attachment._attachmentFileName = fileName;

			// The stored file name is kept in encoded form
			attachment._fileName = FileUtil.encodeFileName(fileName);
			message.setAttachment(attachment);

			return attachment;
		} catch (Exception e) {
			BbResourceBundle bundle = BundleManagerFactory.getInstance()
					.getBundle("messaging");
			throw new MessageLoadingException(bundle
					.getString("message.error.attachment.create"), e);
		}

	}

	/**
	 * Get Attachment Url.
	 *
	 * @return String
	 * @throws MessageLoadingException
	 */
	public String getAttachmentUrl() throws MessageLoadingException {
		// The URL is built once and cached; a later change to the file or box does not refresh it.
		if (_attachmentUrl == null) {
			try {
				MessageBox box = getMessage().getFolder().getMessageBox();

				String baseUrl = MessageBox.getMessageBoxWebPath(box.getOwner(),
						box.getCourse())
						+ "/attachments/";

				// The URL mirrors the disk layout: box web path, then "/attachments/", the id, and
				// the file name.
				_attachmentUrl = baseUrl + _id + "/" + getFile().getName();
			} catch (Exception e) {
				throw new MessageLoadingException(_bundle
						.getString("message.error.attachment.url.create"), e);
			}
		}
		return _attachmentUrl;
	}

	/**
	 * Get the Attachment Directory.
	 *
	 * @return File
	 */
	private File getDirectory() {
		return _dir;
	}

	/**
	 * Retrieves the Id of the Attachment.
	 *
	 * @return String
	 */
	String getId() {
		return _id;
	}

	/**
	 * Retrieves File name of the Attachment.
	 *
	 * @return String
	 */
	public String getAttachmentFileName() {
		return _attachmentFileName;
	}

	/**
	 * Retrieves the Message associated with this Attachment.
	 *
	 * @return Message
	 */
	private Message getMessage() {
		return _message;
	}

	/**
	 * Get the File in the Attachment folder. There should only be one object in
	 * that folder.
	 *
	 * @return File
	 */
	public File getFile() {
		// The first entry of the directory listing is taken as the attachment, relying on one file
		// per attachment directory.
		if (_file == null && _dir != null && _dir.exists()) {
			File[] atts = _dir.listFiles();
			// listFiles returns null when the path is not a readable directory.
			if (atts.length > 0) {
				_file = atts[0];
			}
		}
		return _file;
	}

	/**
	 * Returns the Label of the File.
	 *
	 * @return String
	 */
	public String getFileLabel() {
		if (_fileLabel == null) {
			File f = getFile();
			String fLabel = _bundle.getString("message.attachment.deleted");
			if (f != null && f.exists()) {

				// Sizes use 1000 bytes per kb and truncate: 2999 bytes shows as "2 kb", and
				// anything under 1000 bytes shows as "0 kb".
				long length = storageByteSize() / 1000;
				fLabel = f.getName() + " (" + String.valueOf(length) + " kb)";
			}
			// The label is cached, so a file deleted after the first call still shows its old name
			// and size.
			_fileLabel = fLabel;
		}
		return _fileLabel;
	}

	/**
	 * @return long - length of file in storage or zero if no file
	 */
	public long storageByteSize() {
		return null == getFile() ? 0 : getFile().length();
	}

	/**
	 * Copy the current attachment to the targetMessage.
	 *
	 * @param targetMessage
	 * @throws MessagePersistingException
	 */
	public void copyTo(Message targetMessage) throws MessagePersistingException {
		try {
			File attDir = new File(targetMessage.getFolder().getMessageBox()
					.getDirectory(), "attachments");
			// createAttachment gives the copy a new id and sets it on the target message before
			// any file is written; if the copy then fails, the target still refers to it.
			MessageAttachment copied = createAttachment(targetMessage,
					_tempFile, _attachmentFileName);
			File dir = new File(attDir, copied.getId());
			File file = new File(dir, FileUtil.decodeFileName(copied._fileName));
			FileUtil.copyFile(_tempFile, file);
		} catch (Exception e) {
			throw new MessagePersistingException(_bundle
					.getString("message.error.attachment.copy"), e);
		}
	}

	/**
	 * Delete an Attachment.
	 *
	 * @throws MessagePersistingException
	 */
	public void delete() throws MessagePersistingException {
		try {
			File f = getDirectory();
			if (f.exists()) {
				FileUtil.recycle(f);
			}
		} catch (Exception e) {
			throw new MessagePersistingException(_bundle
					.getString("message.error.attachment.head.delete"), e);
		}
	}

	@Override
	public int compareTo(MessageAttachment matt) {
		if (null == matt)
			return GREATER;

		File myFile = getFile();
		File targetFile = matt.getFile();

		if (targetFile != null && targetFile.exists()) {
			long myLength = myFile != null ? myFile.length() : 0L;
			return Long.valueOf(myLength).compareTo(
					Long.valueOf(targetFile.length()));

		} else if (myFile != null && myFile.exists())
			return GREATER;

		return EQUAL;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		File myFile = getFile();

		// The hash uses only the file length, matching equals, which treats attachments of the
		// same size as equal.
		result = prime
				* result
				+ ((myFile != null && myFile.exists()) ? Long.valueOf(
						myFile.length()).hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Equality follows compareTo, so two different files of equal length are equal.
		if (null != obj && obj instanceof MessageAttachment)
			result = (this.compareTo((MessageAttachment) obj) == EQUAL) ? true
					: false;
		return result;
	}

}
