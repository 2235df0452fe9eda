package blackboard.platform.coursecontent;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.util.upload.FilePickerResults;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface AssignmentAttemptManager
{

  /**
   * Get the GradeDetail object associated with the specified attemptDetail.
   * 
   * @param attemptDetail
   * @return GradeDetail
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  GradeDetail getGradeDetail(AttemptDetail attemptDetail) throws KeyNotFoundException, PersistenceException;

  /**
   * Get the GradeDetail object associated with the submission and userId.
   * 
   * @param submission
   * @param userId
   * @return GradeDetail
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  GradeDetail getGradeDetail(SubmissionAttempt submission, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Get the latest submitted AttemptDetail associated with the specified GradeDetail.
   * 
   * @param gd
   * @return AttemptDetail
   */
  AttemptDetail getLatestSubmittedAttemptByGradeDetail(GradeDetail gd);

  /**
   * Get all submitted AttemptDetail(s) associated with the specified GradeDetail.
   * 
   * @param gd
   * @return List<AttemptDetail>
   */
  List<AttemptDetail> getAllSubmittedAttemptsByGradeDetail(GradeDetail gd);


  /**
   * Create a submission attempt for a gradableItem.
   * 
   * @param attemptDetail
   * @param textToSave
   * @param triggerSource -- Optional
   * @param shouldDeleteAttemptFiles
   * @throws Exception
   */
  @Transaction
  void saveSubmission(AttemptDetail attemptDetail, String textToSave, FormattedText triggerSource,
      boolean shouldDeleteAttemptFiles) throws Exception;


  /**
   * Creates a new {@link AttemptDetail} record and saves a grade for the specified attempt.
   * 
   * @param gradableItem -- The gradableItem targeted 
   * @param attemptDetail -- The attemptDetail 
   * @param gradeValue -- The grade
   * @param feedback -- Optional
   * @param privateNotes -- Optional
   * @param filePickerResults
   * @param gradedById -- The id of the user grading the grade. In general this is the session user.
   * @param shouldDeleteAttemptFiles
   * @param instructorCourseId -- The instructor's course id
   * @param request -- HttpServletRequest 
   * @throws Exception
   */
  @Transaction
  long saveGrade(GradableItem gradableItem, AttemptDetail attemptDetail, String gradeValue,
      FormattedText feedback, FormattedText privateNotes, FilePickerResults filePickerResults, Id gradedById,
      boolean shouldDeleteAttemptFiles, Id instructorCourseId, HttpServletRequest request) throws Exception;
      
  /**
   * Deletes the attempt identified by the grade detail id within the given course.
   */
  @Transaction
  void deleteAttempt(Id courseId, Id gradeDetailId) throws Exception;

  /**
   * Updates an {@link AttemptFile} record for the specified {@link AttemptDetail}.
   * 
   * @param courseId
   * @param file
   * @param name
   * @param mimeType
   * @param fileType
   * @param attemptFile
   * @throws Exception
   */
  void updateAttemptFile(Id courseId, File file, String name, String mimeType,
      AttemptFile.FileType fileType, AttemptFile attemptFile) throws Exception;

  /**
   * Creates a new {@link AttemptFile} record for the specified {@link AttemptDetail}.
   * 
   * @param courseId
   * @param attemptDetailId
   * @param fileRef
   * @param name
   * @param mimeType
   * @param fileType
   * @return AttemptFile
   * @throws Exception
   */
  AttemptFile addAttemptFile(Id courseId, Id attemptDetailId, File fileRef, String name, String mimeType,
      AttemptFile.FileType fileType) throws Exception;

  /**
   * Removes a {@link AttemptFile} record for the specified {@link AttemptDetail}.
   * 
   * @param courseId
   * @param attemptDetailId
   * @throws Exception
   */
  void removeAttemptFile(Id courseId, Id attemptDetailId) throws Exception;

  /**
   * Removes all {@link AttemptFile} record(s) for the specified {@link AttemptDetail}.
   * 
   * @param courseId
   * @param attemptDetailId
   * @throws Exception
   */
  void removeAttemptFiles(Id courseId, Id attemptDetailId) throws Exception;

  /**
   * Gets all of the {@link AttemptFile} record(s) for the specified {@link AttemptDetail}.
   * 
   * @param attemptId
   * @return List<AttemptFile>
   * @throws PersistenceException
   */
  List<AttemptFile> loadAttemptFiles(Id attemptId) throws PersistenceException;

  /**
   * Gets all an {@link AttemptFile} record(s).
   * 
   * @param attemptId
   * @param fileType
   * @return List<AttemptFile>
   * @throws PersistenceException
   */
  List<AttemptFile> loadAttemptFilesByFileType(Id attemptId, AttemptFile.FileType fileType)
      throws PersistenceException;

  /**
   * Gets the URL for the specified AttemptFile record.
   * 
   * @param course
   * @param attemptFile
   * @return String
   * @throws PersistenceException
   * @throws FileSystemException
   */
  String getAttemptFileUrl(Course course, AttemptFile attemptFile) throws PersistenceException,
      FileSystemException;

  /**
   * Get the {@link AttemptDetail} associated with the specified userId/content.
   * 
   * @param userId
   * @param courseId
   * @param content
   * @return AttemptDetail
   */
  @Transaction
  AttemptDetail getAttemptDetailByUserId(Id userId, Id courseId, Content content);

  /**
   * Get the attempted file associated with the specified attemptDetailId.
   * 
   * @param attemptDetailId
   * @param attemptFile
   * @return
   * @throws PersistenceException
   * @throws FileSystemException
   */
  File getAttemptFileFileRef(Id attemptDetailId, AttemptFile attemptFile) throws PersistenceException,
      FileSystemException;

  /**
   * Handles the notification for a submitted attempt.
   */
  @Transaction
  void handleAttemptNotification(Content content, GradableItem gradableItem, AttemptDetail attemptDetail);
  
  
  /**
   * Get the attemptId from the passed in submissionAttempt object. If no attemptId is foud, create a new
   * attempt detail and return the generated Id.
   * @param participantId
   * @param courseId
   * @param contentId
   * @param submissionAttempt
   * @return
   * @throws PersistenceException
   */
  Id getEffectiveUsersAttemptIdFromSubmissionAttempt(Id participantId, Id courseId, Id contentId, SubmissionAttempt submissionAttempt)
    throws PersistenceException;

}
