/*
 * Implements the individual-assignment side of AssignmentAttemptManager. It reads grade details
 * and submitted attempts, and saves either a student's submission or an instructor's grade with
 * its rubric evaluation. Attempt files are kept in two places: a database AttemptFile record and a
 * file in the course's private document store. File locations come from the gradebook file
 * manager's attempt directory, which getAttemptRoot turns into a course-relative path for the
 * document manager. Removal deletes the database record first, then the stored file. The class
 * holds no mutable state, and submission notifications go to the AssignmentEventManager singleton.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.upload.FilePickerResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class AssignmentAttemptManagerImpl implements AssignmentAttemptManager
{
	public static final String ASSIGNMENT_NOTIFICATION_SOURCE_TYPE = "AS";

	/**
	 * Retrieves the grade detail associated with an attempt.
	 * @param attempt
	 * @return
	 */
	@Override
	public GradeDetail getGradeDetail(AttemptDetail attempt) throws KeyNotFoundException, PersistenceException
	{
		// The security-check-free grade manager is used, and its BbSecurityException is rewrapped
		// so callers only see the declared persistence exceptions.
		try
		{
			return GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getGradeDetailForAttempt(attempt.getId());
		}
		catch (BbSecurityException bse)
		{
			throw new PersistenceException(bse);
		}
	}

	/**
	 * For a group attempt, returns the grade detail of the given user if that user is one of the submitters.
	 */
	@Override
	public GradeDetail getGradeDetail(SubmissionAttempt submissionAttempt, Id userId) throws KeyNotFoundException, PersistenceException
	{
		GradeDetail gradeDetail = null;

		// Dispatches on the runtime type; a SubmissionAttempt that is neither an AttemptDetail nor
		// a GroupAttempt yields null.
		if (submissionAttempt instanceof AttemptDetail)
		{
			AttemptDetail attempt = (AttemptDetail)submissionAttempt;
			gradeDetail = getGradeDetail(attempt);
		}
		else if (submissionAttempt instanceof GroupAttempt)
		{
			GroupAttempt groupAttempt = (GroupAttempt) submissionAttempt;

			// When userId is not among the submitters, the result stays null; the loop keeps
			// scanning after a match, but each match performs the same lookup.
			for (GroupAttempt.Submitter submitter : GroupAttemptDAO.get().getSubmitters(groupAttempt.getId()))
			{
				if (submitter.getUserId().equals(userId))
				{
					// The lookup is by gradable item and user, so it returns the user's grade
					// detail for the whole item rather than one tied to this group attempt.
					gradeDetail = GradeDetailDAO.get().getGradeDetailByItemAndUserId(groupAttempt.getGradableItemId(),userId);
				}
			}

		}
		return gradeDetail;
	}

	
	/**
	 * Returns the most recently submitted attempt, or null if there is none.
	 * @param gd
	 * @return
	 */
	@Override
	public AttemptDetail getLatestSubmittedAttemptByGradeDetail(GradeDetail gd)
	{
		// Relies on getAllSubmittedAttemptsByGradeDetail putting the newest attempt at index 0; an
		// empty list gives null.
		List<AttemptDetail> allAttemptsList = getAllSubmittedAttemptsByGradeDetail(gd);
		
		if (allAttemptsList.size() > 0)
		{
			return allAttemptsList.get(0);
		}
		
		return null;
	}
	
	/**
	 * Returns all submitted attempts, newest first.
	 * @param gradeDetail
	 * @return
	 */
	@Override
	public List<AttemptDetail> getAllSubmittedAttemptsByGradeDetail(GradeDetail gradeDetail)
	{
		List<AttemptDetail> attemptListToReturn = new ArrayList<AttemptDetail>();
		
		List<AttemptDetail> attemptList = gradeDetail.getAttempts();
		AttemptDetail attempt;
		// Walks getAttempts backwards so the result reverses that list's order, keeping only
		// COMPLETED and NEEDS_GRADING attempts; for example [A1 completed, A2 in progress, A3
		// needs grading] becomes [A3, A1].
		for (int i = attemptList.size()-1; i >=0 ; i--)
		{
			attempt = attemptList.get(i);
			AttemptStatus status = attempt.getStatus();

			if (status ==  AttemptStatus.COMPLETED || status == AttemptStatus.NEEDS_GRADING)
			{
				attemptListToReturn.add(attempt);
			
			}
			
		}
		return attemptListToReturn;
	}
	
	
	/**
	 * Builds the path the private document manager expects by removing the course root's absolute
	 * path from the attempt directory's and turning backslashes into slashes; for example root
	 * C:\data\c1 and directory C:\data\c1\att\5 give /att/5.
	 */
	private String getAttemptRoot(File atmptDir,Course c) throws Exception
	{
		File crsRoot = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE).getRootDirectory(c.getId());
		String crsRootStr = crsRoot.getAbsolutePath();
		String atmptRootStr = atmptDir.getAbsolutePath();
		return StringUtil.replace(StringUtil.replace(atmptRootStr, crsRootStr, ""), "\\", "/");
	}

	
	@Override
	public AttemptDetail getAttemptDetailByUserId(Id userId, Id gradableItemId, Content content) {
		
		Id courseId = content.getCourseId();
		CourseMembership cm = null;
		try {
			// Any PersistenceException while loading the membership is logged with its cause and
			// rethrown as an unchecked RuntimeException whose message names the user and course
			// but does not carry the cause.
			cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
		} catch (PersistenceException k) {
			String msg = "User " + userId.toExternalString() +" is not enrolled in " + courseId.toExternalString();
			LogServiceFactory.getInstance().logError(msg, k);
			throw new RuntimeException(msg);
		}
		
		Id courseUserId = cm.getId();
		
		List<AttemptDetail> attemptList = GradebookManagerFactory.getAttemptManager().getAttempts(gradableItemId, courseUserId);
		// We need to get the last attempt by this student
		if (attemptList.size() >=1 ) {
			return attemptList.get(attemptList.size()-1);
		} else {
			// need to create a new "attempt" but not put in course gradelist
			Id gradeId = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getOrCreateGradeId(courseUserId, gradableItemId);
			// The new AttemptDetail is not saved by this method; only its grade id is filled in,
			// from getOrCreateGradeId for this membership and item.
			AttemptDetail attempt = new AttemptDetail();
			attempt.setGradeId(gradeId);
			return attempt;
		}
		
	}
	
	@Override
	public void saveSubmission(AttemptDetail attempt, String studentComments, FormattedText encSubmissionText, boolean assignmentSubmitted) throws Exception
	{
		// Comments and submission text are stored in both branches; only a real submission resets
		// the grade to an empty string, marks it NEEDS_GRADING, stamps the current time and writes
		// through the history-logging path with action "submit", while a draft becomes IN_PROGRESS
		// and keeps its previous attempt date.
		attempt.setStudentComments(studentComments);
		attempt.setStudentSubmission(encSubmissionText);
		if (assignmentSubmitted)
		{
			attempt.setGrade("");
			attempt.setStatus(AttemptStatus.NEEDS_GRADING);
			attempt.setAttemptDate(Calendar.getInstance());
			AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "submit", false, false, false, null, null, false, false);
		}
		else 
		{
			attempt.setStatus(AttemptStatus.IN_PROGRESS);
			GradebookManagerFactory.getAttemptManager().persistAttemptInProgress(attempt);
		}
	}
	
	/**
	 * Saves the grade, feedback and rubric evaluation of an attempt.
	 * 
	 * @param gradableItem
	 * @param attempt
	 * @param strGrade
	 * @param instrComments
	 * @param instrNotes
	 * @param files
	 * @param removeId
	 * @param gradeSubmission
	 * @param courseUserId
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@Override
	public long saveGrade(GradableItem gradableItem, AttemptDetail attempt, 
			String strGrade, 
			FormattedText instrComments,
			FormattedText instrNotes,
			FilePickerResults files,
			Id removeId, 
			boolean gradeSubmission, 
			Id courseUserId,			
			HttpServletRequest request) throws Exception
	{
		// A null result from getScoreFromUserInput leaves the attempt's grade and score unchanged,
		// yet feedback and notes below are still written; strGrade must not be null, since it is
		// trimmed further down.
		Double fs =  gradableItem.getScoreFromUserInput(strGrade, true);
		if (fs != null)
		{
			attempt.setGrade(strGrade);
			float score = fs.floatValue();
			attempt.setScore(score);
		}

		attempt.setFeedBackToUser(instrComments);
		// Feedback is always public
		attempt.setPublicFeedbackToUser(true);
		attempt.setInstructorNotes(instrNotes);

		boolean attemptCleared = false;
		
		// A blank or "!" grade, or gradeSubmission false, gives NEEDS_GRADING, anything else
		// COMPLETED; only an exactly empty string counts as cleared, so "" clears while "  " and
		// "!" only set NEEDS_GRADING.
		if (strGrade.trim().equals("") || strGrade.trim().equals("!")  || (!gradeSubmission) )
		{
			if (strGrade.equals("")) {
				attemptCleared = true;
			}
			attempt.setStatus(AttemptStatus.NEEDS_GRADING);
		}
		else
		{
			attempt.setStatus(AttemptStatus.COMPLETED);
		}
		
		CoreGradedRubricRequest coreGradedRubricRequest = null;
		if(attemptCleared)
		{
			// A cleared attempt loses its rubric evaluation; a failure here is only logged so the
			// grade update still runs, with a null rubric request.
			try
			{
				RubricExtractionHelper.Factory.getInstance().deleteBaseAssociationEntityByEntityObjectId(attempt.getId());
			}
			catch(PersistenceException pe)
			{
				LogServiceFactory.getInstance().logError("Failed to delete rubric evaluation", pe);
			}
		}
		else
		{
			RubricExtractionHelper rubricExtractionHelper = RubricExtractionHelper.Factory.getInstance();
			// Otherwise the rubric request is read from the HTTP request, using the attempt's
			// external id as the prefix.
			coreGradedRubricRequest = rubricExtractionHelper.createGradedRubricRequestWithPrefix(request, attempt.getId().toExternalString()); 
		}
		
		// Returns whatever long updateAttemptGrade gives for this attempt, membership and item.
		return GradebookManagerFactory.getAttemptManager().updateAttemptGrade(attempt, courseUserId, gradableItem.getId(), coreGradedRubricRequest);
	}

	@Override
	public void updateAttemptFile(Id courseId, File file, String fileName, String linkName, AttemptFile.FileType fileType, AttemptFile af) throws Exception
	{
		// The directory comes from af's own attempt id and file type; the file is written to the
		// private store, replacing one with the same name, before af's name is updated and
		// persisted, so a failed write leaves the record untouched.
		Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);
		File dir = getAttemptDir(courseId, af);
		FileInputStream is = new FileInputStream(file);
		try {
			ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(
					crs, getAttemptRoot(dir, crs),
					fileName, is, IDocumentManager.DuplicateFileHandling.Replace,
					af.getAttemptId());
		}
		finally
		{
			// The stream is closed even when createFile throws.
			IOUtil.silentClose(is);
		}
		af.setName(fileName);
		AttemptFileDbPersister.Default.getInstance().persist(af);
	}

	@Override
	public AttemptFile addAttemptFile(Id courseId, Id attemptId, File file, String fileName, String linkName, AttemptFile.FileType fileType) throws PersistenceException, FileSystemException, IOException, ValidationException
	{
		AttemptFile af = new AttemptFile();
		af.setAttemptId(attemptId);
		af.setFileType(fileType);
		af.setLinkName(linkName);
		af.setName(fileName);
		
		// File.length gives 0 for a missing file; the FileInputStream below then fails and the
		// error is wrapped.
		af.setSize(file.length());
		
		// The record is persisted before the file is written, so a failure below surfaces as
		// PersistenceException with the record already saved.
		AttemptFileDbPersister.Default.getInstance().persist(af); 

		try
		{
			Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);
			File dir = getAttemptDir(courseId, af);
			FileInputStream is = new FileInputStream(file);
			try {
				ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().createFile(
						crs, getAttemptRoot(dir, crs),
						fileName, is, IDocumentManager.DuplicateFileHandling.Replace,
						attemptId);
			}
			finally
			{
				IOUtil.silentClose(is);
			}
			return af;
		}
		catch (Exception exc)
		{
			// Every exception from the course load, the directory lookup or the write, including
			// IOException, is rethrown as PersistenceException.
			throw new PersistenceException("Could not write to private store", exc);
		}
	}
	
	@Override
	public List<AttemptFile> loadAttemptFilesByFileType(Id attemptId, AttemptFile.FileType fileType) throws PersistenceException
	{
		List<AttemptFile> attemptFiles;
		// Only a PkId reaches the database; any other Id implementation returns a new empty list.
		if(attemptId instanceof PkId)
		{
			attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptIdAndFileType(attemptId, fileType);
		} else 
		{
			// Handles the case of "no id", i.e., no attempt. 
			attemptFiles = new ArrayList<AttemptFile>();
		}
		
		return attemptFiles;
	}
	
	@Override
	public String getAttemptFileUrl(Course course, AttemptFile af) throws FileSystemException
	{
		GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
		// The URL appends the raw file name to the web attempt directory, whereas
		// getAttemptFileFileRef encodes the name with FileUtil.encodeFileName.
		return gMgr.getWebAttemptDirectory(course.getId(), af.getAttemptId(), af.getFileType()) + af.getName();
	}
	
	@Override
	public File getAttemptFileFileRef(Id courseId, AttemptFile af) throws PersistenceException, FileSystemException
	{
		File dir = getAttemptDir(courseId, af);
		String name = af.getName();
		// The returned File may not exist; removeAttemptFile calls exists() on it to choose
		// between local and private-store deletion.
		File file = new File(dir, FileUtil.encodeFileName(name));
		return file;
	}
	
	private File getAttemptDir(Id courseId, AttemptFile af) throws FileSystemException
	{
		// The directory depends on the course, the attempt id and the file type, not on the file
		// name.
		GradebookFileManager gMgr = (GradebookFileManager)FileSystemServiceFactory.getInstance().getFileManager(GradableItem.DATA_TYPE);
		File dir = gMgr.getAttemptDirectory(courseId, af.getAttemptId(), af.getFileType());
		return dir;
	}
	
	@Override
	public List<AttemptFile> loadAttemptFiles(Id attemptId) throws PersistenceException
	{
		List<AttemptFile> attemptFiles;
		// Same PkId check as loadAttemptFilesByFileType, but returns files of every type.
		if(attemptId instanceof PkId)
		{
			attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);
		} else 
		{
			// Handles the case of "no id", i.e., no attempt. 
			attemptFiles = new ArrayList<AttemptFile>();
		}
		
		return attemptFiles;
	}
	
	/**
	 * The database row is deleted before any file step, and any exception from the file step
	 * propagates after that deletion.
	 */
	private void removeAttemptFile(AttemptFile af, Id courseId) throws Exception
	{
		// Delete database record
		AttemptFileDbPersister.Default.getInstance().deleteById(af.getId());
		
		//Removing from the local filesystem if the Content is a local file
		File fileToDelete = getAttemptFileFileRef(courseId, af);
		
		//If the file exists in the local file system, we delete it
		if(fileToDelete.exists()) {
			removeLocalAttemptFile(fileToDelete);				
		}
		else 	
		//Deleting file(s) from the private store otherwise
		{
			removePrivateStorageAttemptFile(af, courseId);
		}			
	}	
	
	private void removeLocalAttemptFile(File fileToDelete) {
		FileUtilEx.deleteFile(fileToDelete);
	}
	
	private void removePrivateStorageAttemptFile(AttemptFile af, Id courseId) throws Exception {
			
		// The plain name is tried first, and a KeyNotFoundException triggers one retry under the
		// encoded name; a second KeyNotFoundException propagates. Locations are made relative
		// using the course's courseId string.
		File dir = getAttemptDir(courseId, af);                    		
		File file = new File(dir, af.getName());
		Course crs = CourseDbLoader.Default.getInstance().loadById(courseId);
		String location = LocationUtil.getRelativeLink(crs.getCourseId(), file);
		
		try
		{
			ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(crs, location);
		} 
		catch(KeyNotFoundException knfe)
		{
			//Not found under the plain name, retry with the encoded file name
			file = getAttemptFileFileRef(courseId,af);
			location = LocationUtil.getRelativeLink(crs.getCourseId(), file);				
			ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(crs, location);
		}
	}
	
	@Override
	public void removeAttemptFile(Id removeId, Id courseId) throws Exception
	{
		// Passes a null Connection to the loader's loadById.
		removeAttemptFile(removeId, courseId, null);
	}
	
	private void removeAttemptFile(Id removeId, Id courseId, Connection con) throws Exception
	{
		AttemptFile af = AttemptFileDbLoader.Default.getInstance().loadById(removeId, con);
		removeAttemptFile(af, courseId);
	}
	
	@Override
	public void removeAttemptFiles(Id attemptId, Id courseId) throws Exception
	{
		// Only STUDENT files are removed, whereas deleteAttempt removes files of every type.
		List<AttemptFile> attemptFiles = loadAttemptFilesByFileType(attemptId,AttemptFile.FileType.STUDENT);
		for(AttemptFile attemptFile : attemptFiles)
		{			
			removeAttemptFile(attemptFile, courseId);			
		}
	}
	
	@Override
	public void deleteAttempt(Id courseId, Id attemptId) throws Exception
	{
		// Ids that are not valid PkIds are ignored; files go before the attempt row, and an
		// exception from any file removal stops before the row is deleted.
		if (Id.isValidPkId(attemptId))
		{
			// Remove any existing files
			List<AttemptFile> files = loadAttemptFiles(attemptId);
			for (AttemptFile af : files) {
				removeAttemptFile(af, courseId);
			}
			// And any existing attempt
			AttemptDbPersister.Default.getInstance().deleteById(attemptId);
		}
	}

	@Override
	public void handleAttemptNotification(Content content, GradableItem gradableItem, AttemptDetail attempt)
	{
		// Forwards to the AssignmentEventManager singleton, which calls each registered handler in
		// turn.
		AssignmentEventManager.Factory.getInstance().handleAssignmentAttemptSubmission(content, gradableItem, attempt);
	}
	
	/**
	 * Returns the id of the user's own attempt; for a group attempt, the user's attempt linked to it.
	 */
	@Override
	public Id getEffectiveUsersAttemptIdFromSubmissionAttempt(Id userId, Id courseId, Id gradableItemId, SubmissionAttempt submissionAttempt) throws PersistenceException
	{
		Id attemptId = null;
		// For a group attempt, the user's own attempts for the item are scanned for the one whose
		// group attempt id matches; the last match wins, and null is returned if none matches.
		if (submissionAttempt.isTheActualGroupAttempt()) //submitted as a group
		{
			CourseMembership courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
			List<AttemptDetail> attempts = GradebookManagerFactory.getInstance().getAttempts(gradableItemId, courseMembership.getId());

			for (AttemptDetail attemptDetail : attempts)
			{
				if (attemptDetail.getGroupAttemptId().equals(submissionAttempt.getId()))
				{
					attemptId = attemptDetail.getId();
				}
			}
		}
		else
		{
			// An individual attempt is already the user's own, so its id is returned as is.
			attemptId = submissionAttempt.getId();
		}
		return attemptId;
	}
}
