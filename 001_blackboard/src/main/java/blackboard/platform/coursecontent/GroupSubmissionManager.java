/*
 * Declares the operations on group submissions for a gradable item: creating and finding a group's
 * attempts, saving submissions and their files, removing attempts or files, and raising
 * notifications. Each method that creates, saves or removes carries @Transaction, except
 * getOrCreateLatestGroupAttempt; the load and get lookups carry none.
 */
package blackboard.platform.coursecontent;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.util.upload.FileUpload;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface GroupSubmissionManager
{
	@Transaction
	void removeGroupAttemptAndGrades(Id groupAttemptId);
	
	List<GroupAttemptFile> loadGroupAttemptFiles(GroupAttempt groupAttempt);

	/**
	 * Both removal methods take only a gradable item id, not a group id, and both can throw
	 * PersistenceException or FileSystemException.
	 */
	@Transaction
	void removeAllAttempts(Id gradableItemId) throws PersistenceException, FileSystemException;

	@Transaction
	void removeUnsubmittedAttempts(Id gradableItemId) throws PersistenceException, FileSystemException;

	List<GroupAttempt> getGroupAttempts(Id gradableItemId, Id groupId);

	/**
	 * The three createGroupAttempt overloads take only Id parameters in different orders; here the
	 * group id is second, while the overload below puts the user id second, so argument order must
	 * be checked at each call.
	 */
	@Transaction
	GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId, Id courseId, Id userId);

	/**
	 * Saves a group submission, optionally together with an uploaded file.
	 * 
	 * @param attempt
	 * @param courseMembership
	 * @param file
	 * 			may be null
	 * @param userIdDoingSubmission
	 * @param includeFile
	 * 
	 * @throws AssignmentAlreadySubmittedException
	 */
	@Transaction
	void saveSubmission(GroupAttempt attempt, CourseMembership courseMembership, FileUpload file, Id userIdDoingSubmission, boolean includeFile) throws AssignmentAlreadySubmittedException;

	/**
	 * Has the same parameters as addGroupAttemptFile but returns no GroupAttemptFile.
	 */
	@Transaction
	void saveGroupAttemptFile(GroupAttempt attempt, File file, String fileName, String linkName, AttemptFileType type);

	@Transaction
	GroupAttemptFile addGroupAttemptFile(GroupAttempt groupAttempt, File file, String fileName, String linkName, AttemptFileType fileType);
	
	/**
	 * PersistenceRuntimeException is unchecked, so listing it here does not force callers to
	 * handle it.
	 */
	List<GroupAttemptFile> loadGroupAttemptFilesByFileType(Id groupAttemptId, AttemptFileType fileType) throws PersistenceRuntimeException;
	
	List<GroupAttemptFile> loadGroupAttemptFilesByFileTypeAndFileName(Id groupAttemptId, AttemptFileType fileType, String fileName);
	
	File getGroupAttemptFileFileRef(GroupAttempt attempt, GroupAttemptFile groupAttemptFile) throws PersistenceException, FileSystemException;

	@Transaction
	void removeGroupAttemptFile(GroupAttempt attempt, Id groupAttemptFileId);

	@Transaction
	boolean addBonusAttempt(Id gradableItemId);

	GroupAttempt getOrCreateLatestGroupAttempt(Id gradableItemId, Id groupId, Id userThatIsTakingTheAssignment);

	GroupAttempt getLatestGroupAttemptTaken(Id gradableItemId, Id groupId);

	GroupAttempt getLatestGroupAttemptSubmitted(Id gradableItemId, Id groupId);

	@Transaction
	GroupAttempt createGroupAttempt(Id gradableItemId, Id userIdThatIsTakingTheAssignment, Id groupId);
	@Transaction
	GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId);

	/**
	 * Records access information for a group attempt.
	 * @param groupAttemptId
	 * @param userIdStartingAssignment
	 */
	@Transaction
	void saveAccessInformationForGroupAttempt(Id groupAttemptId, Id userIdStartingAssignment);

	@Transaction
	void handleAttemptNotification(GroupAttempt attempt, CourseMembership sendingUser, Content content);

	@Transaction
	void handleClearGroupAttemptNotification(GradableItem gradableItem, GroupAttempt groupAttempt, Collection<AttemptDetail> existingAttempts);

	@Transaction
	void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt);

}
