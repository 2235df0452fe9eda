package com.bridelin.storageServer.api;

import java.sql.Timestamp;

/**
 * A comment attached to a file system entry.
 */
public interface Comment
{
	/**
	 * Deletes this comment from its entry.
	 */
	void delete() throws StorageServerException, EntryDeleteException;

	String getID();

	/**
	 * The author is given by principal ID, not as a Principal object.
	 */
	String getAuthorPrincipalID();

	String getCommentText();

	Timestamp getCreationDate();
}
