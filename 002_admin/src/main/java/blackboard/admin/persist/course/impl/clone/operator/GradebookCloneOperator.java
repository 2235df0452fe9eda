/*
 * Copies the gradebook of a source course into a target course during a course clone.
 * doDatabaseTranslation runs a fixed series of named database procedures, chosen by which clone
 * areas are included. doContentDirectoryTranslation renames the gradebook and attempt directories
 * and copies private grading note and feedback files to paths built from target ids.
 * doEmbeddedDatabaseIdTranslation rewrites embedded links in rich text columns. Source-to-target
 * id maps fetched with getDbBasedIdMap drive both the path rewrites and the text rewrites. The
 * _translatingGroupAttempt flag is state shared between doContentDirectoryTranslation and
 * getDirectoryTranslation, and it picks the id map used for each directory.
 */
package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.ReconcilerHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Database operations needed to clone data from the Gradebook subsystem.
 * 
 */

public class GradebookCloneOperator extends CloneOperator
{

  /**
   * Table and column names that are concatenated as text into the SQL built in this class, so they
   * are not bound as parameters.
   */
  private static final String ATTEMPT = "attempt";
  private static final String GRADEBOOK_LOG = "gradebook_log";
  private static final String GROUP_ATTEMPT = "group_attempt";
  private static final String GRADEBOOK_GRADE = "gradebook_grade";
  private static final String INSTRUCTOR_NOTES = "instructor_notes";
  private static final String INSTRUCTOR_COMMENTS = "instructor_comments";
  private static final String COMMENTS = "comments";
  private static final String FOR_STUDENT_COMMENTS = "for_student_comments";
  /**
   * Keys handed to getDbBasedIdMap. Each one selects a map that is looked up by a source record id
   * string and gives the id string of the matching record in the target course. The
   * GRADEBOOK_GRADE map serves both grade detail and grade history files.
   */
  private static final String GRADEBOOK_GRADE_ID_MAP = "GRADEBOOK_GRADE";
  private static final String GROUP_ATTEMPT_ID_MAP = "GROUP_ATTEMPT";
  private static final String GRADEBOOK_MAIN_ID_MAP = "GRADEBOOK_MAIN";
  private static final String ATTEMPT_ID_MAP = "ATTEMPT";
  private static final String STAGED_ATTEMPT_ID_MAP = "ATTEMPT_STAGED_GRADING";
  private static final String STAGED_GROUP_ATTEMPT_ID_MAP = "GROUP_ATTEMPT_STAGED_GRADING";
  private static final String GRADEBOOK_LOG_ID_MAP = "GRADEBOOK_LOG";
  
  /**
   * Set to true only while doContentDirectoryTranslation translates the attempt/grp directory.
   * getDirectoryTranslation(String) reads it to choose the group attempt map over the attempt map.
   * It is reset to false afterwards so that later translations use the attempt map again.
   */
  private boolean _translatingGroupAttempt = false;

  /** Constructor. */
  public GradebookCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    // The fields _cfg, _srcSite, _tgtSite, _bbDatabase and _pm used below are not declared in this
    // class, so they come from CloneOperator.
    super(parentOperator);
  }

  /**
   * Perform database content cloning tasks for the Gradebook.
   */
  @Override
  public void doDatabaseTranslation() throws Exception
  {
    //Start timer...
    long lStart = System.currentTimeMillis();

    // MUST BE ALL OR NOTHING
    if ( !_cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK) )
      return;

    // GRADEBOOK_CLEAR controls two things. It decides whether the target gradebook is emptied
    // first, and it is also the flag passed to the settings and color scheme procedures below.
    boolean deleteExisting = _cfg
        .isAreaIncluded(CloneConfig.Area.GRADEBOOK_CLEAR);
    // The cleanup procedure runs before any copy procedure, so rows copied in this pass are not
    // removed by it. It takes only the target course id.
    if (deleteExisting)
       executeGradebookProcedure("cleanup_dst_gradebook");
    
    // The type, grading period, layout, translator and symbol procedures run before
    // gradebook_main_cp. Every procedure here gets the same configured maximum transaction count.
    executeCloneProcedure( "gradebook_type_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure( "gradebook_grading_period_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure( "gb_student_info_layout_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure( "gradebook_translator_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure( "gradebook_symbol_cp", _cfg.getMaximumTransactionCount());
    
    // includeGrades is passed through as the extra flag to the column, formula and custom view
    // procedures. The settings and color scheme steps get deleteExisting instead.
    boolean includeGrades = _cfg.isAreaIncluded(CloneConfig.Area.GRADES);
    executeCloneProcedureForGb( "gradebook_main_cp", _cfg.getMaximumTransactionCount(), includeGrades);
    executeCloneProcedureForGb( "gradebook_formula_cp", _cfg.getMaximumTransactionCount(), includeGrades);
    executeCloneProcedureForGb( "gradebook_custom_view_cp", _cfg.getMaximumTransactionCount(), includeGrades);
    executeCloneProcedureForGb( "gradebook_settings_cp", _cfg.getMaximumTransactionCount(), deleteExisting);

    executeCloneProcedureForGb( "gradebook_color_scheme_cp", _cfg.getMaximumTransactionCount(), deleteExisting);
    executeCloneProcedure( "interactive_count_col_def_cp", _cfg.getMaximumTransactionCount());  
    // Per-user rows (group attempts, grades, logs, attempts, files, counts and staged grading) are
    // copied only when both GRADES and MEMBERSHIP are included. In this sequence group_attempt_cp
    // and gradebook_grade_cp come before attempt_cp, and update_gradebook_grade_cp comes after it.
    // Example: GRADES on with MEMBERSHIP off skips both this branch and the next one, and lands in
    // the reconciler branch.
    if (includeGrades && _cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP)) {
      executeCloneProcedure( "group_attempt_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "gradebook_grade_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "gradebook_log_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "gradebook_courseusers_ext_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "qti_result_data_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "attempt_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "update_gradebook_grade_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "files_af_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "attempt_files_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "group_attempt_files_cp", _cfg.getMaximumTransactionCount());
      executeCloneProcedure( "interactive_count_cp", _cfg.getMaximumTransactionCount());     
      executeDelegatedGradersClone();
      executeStagedGradingClone();
    } else if (_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP)){
      executeDelegatedGradersClone();
    } else {
    	// Reached when MEMBERSHIP is not included, whatever GRADES says. Every reconciler user of
    	// the target course is added as an ALL-type grader on each delegated-grading column of the
    	// target. Example: 2 delegated columns and 3 reconcilers add 6 graders and persist twice,
    	// while 0 reconcilers add and persist nothing.
    	GradableItemDAO gradableItemDAO = GradableItemDAO.get();
        List<GradableItem> gradableItems = gradableItemDAO.getGradableItemByCourse(_tgtSite.getId());
        Set<Id> reconcilerUserIdsWithinCourse = new ReconcilerHelper(_tgtSite.getId()).getReconcilerUserIdsWithinCourse();
        for (GradableItem gradableItem : gradableItems) {
        	if (gradableItem.isDelegatedGrading()) {
                for (Id reconcilerUserIdWithinCourse : reconcilerUserIdsWithinCourse) {
        			DelegatedGrader grader = new DelegatedGrader();
        		      grader.setUserId(reconcilerUserIdWithinCourse);
        		      grader.setType(DelegatedGrader.GraderType.ALL);
        		      gradableItem.addDelegatedGrader(grader, false);
                }
                // Only update the DB if we actually have grading users in the list
                if(CollectionUtils.notEmpty(reconcilerUserIdsWithinCourse)){
                	gradableItemDAO.persist(gradableItem);
                }
        	}
        }        
    }    
    // Rubric associations are copied whenever RUBRIC is included. Rubric evaluations are copied
    // only when grades and membership are also included, which matches the condition for copying
    // attempts.
    if ( _cfg.isAreaIncluded(CloneConfig.Area.RUBRIC) ) {
      executeCloneProcedure( "rubric_assoc_gb_cp", _cfg.getMaximumTransactionCount());
      if (includeGrades && _cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP)) {
        executeCloneProcedure( "rubric_eval_cp", _cfg.getMaximumTransactionCount());
      }
    }

    // The elapsed time reported to the callback is measured from the start of this method, so it
    // includes the optional cleanup.
    doCallbackSegment(CloneCallback.Stage.GRADEBOOK, 
                      ConfigurationManager.getGlobalLocaleExceptionMessage("clone.gradebook"), 
                      System.currentTimeMillis() - lStart);
  }

  /**
   * Staged grading for attempts is copied before staged grading for group attempts. It is called
   * only from the grades-and-membership branch, after attempt_cp and group_attempt_cp have run.
   */
  private void executeStagedGradingClone() throws Exception
  {
    executeCloneProcedure("attempt_staged_grading_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("grp_attempt_staged_grading_cp", _cfg.getMaximumTransactionCount());
  }
  
  /**
   * Runs the three delegated grader procedures in order. Both the grades-and-membership branch and
   * the membership-only branch call it.
   */
  private void executeDelegatedGradersClone() throws Exception
  {
    executeCloneProcedure("delegated_grader_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("delegated_grader_user_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("delegated_grader_group_cp", _cfg.getMaximumTransactionCount());
  }
  
  /**
   * Calls a stored procedure by name with the target course id as its only parameter. The name is
   * concatenated into the call escape, so callers pass fixed literals. The statement is closed and
   * the connection released in finally, even when execute throws.
   */
  private void executeGradebookProcedure(String procedureName) throws SQLException, ConnectionNotAvailableException
  {
    CallableStatement stmt = null;
    Connection con = null;
    try {
      con = _bbDatabase.getConnectionManager().getConnection();
      stmt = con.prepareCall("{ call " + procedureName + " ( ? ) } ");
      Bb5Util.setId(stmt, 1, _tgtSite.getId());
      stmt.execute();
    } finally {
      DbUtil.close(stmt);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    } 
  }

  /*
   override the parents method to handle legacy directory and attempt directory translation
   see getDirectoryTranslation(dir, type) and doContentDirectoryTranslation for more detail
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    // This override only chooses the id map key. The two-argument getDirectoryTranslation from the
    // parent does the translation itself.
    if (_translatingGroupAttempt)
    {
      return getDirectoryTranslation(dir, GROUP_ATTEMPT_ID_MAP);
    }
    return getDirectoryTranslation(dir, ATTEMPT_ID_MAP);
  }
  
  
  /**
   * Clone the legacy Gradebook content directory and the attempt directories to
   * reflect the new IDs of the target course.
   * 
   * The cache directory below the target course's gradebook directory is removed,
   * then the gradebook directory is translated. If membership and grades are
   * included, the attempt directory and the group attempt directory (attempt/grp)
   * are translated as well.
   * 
   * Finally the embedded grading notes and feedback files of the source course
   * are copied into the private document store of the target course.
   */
  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    // MUST BE ALL OR NOTHING
    if ( !_cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK) )
      return;
    
    // tgtPath is the root file directory of the target course. The gradebook and attempt
    // directories below are resolved against it.
    CourseFileManager cfm = (CourseFileManager)
      FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    File tgtPath = cfm.getRootDirectory(_tgtSite.getCourseId());
    
    // remove old gradebook cache directory
    File gbPath = new File( tgtPath, "gradebook" );
    // Any cache directory under the target gradebook directory is deleted before the gradebook
    // directory is translated.
    File cachePath = new File( gbPath, "cache" );
    if(cachePath.exists() ){
      FileUtil.delete(cachePath);
    } 
    
    // change the directories to include the new ids of the target course
    doDirectoryPathTranslation( gbPath.getAbsolutePath() );
    
    // Attempt directories are translated only when both MEMBERSHIP and GRADES are included, the
    // same condition under which attempts are copied in the database. The flag is false for the
    // attempt directory and true for attempt/grp, so each directory gets its own id map.
    if (_cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP) 
        && _cfg.isAreaIncluded(CloneConfig.Area.GRADES) ){
      _translatingGroupAttempt = false;
      File attemptDir = new File(tgtPath, "attempt");
      doDirectoryPathTranslation( attemptDir.getAbsolutePath() );
      
      File groupAttemptDir = new File(attemptDir, "grp");
      _translatingGroupAttempt = true;
      doDirectoryPathTranslation(groupAttemptDir.getAbsolutePath());
      _translatingGroupAttempt = false;
    }
    
    
    // This step runs for every gradebook clone, not only for clones that include grades. Each
    // file's target path depends on the id maps, so a file whose attempt or grade was not copied
    // fails its lookup, is logged, and is skipped.
    if ( GradebookPrivateDocumentStoreUtil.hasEmbeddedGradingNotesAndFeedbackFiles(_srcSite) ) {
      List<String> notesAndFeedabackFiles = GradebookPrivateDocumentStoreUtil
          .getAllEmbeddedGradingNotesAndFeedbackFiles(_srcSite);
      for (String notesAndFeedabackFile : notesAndFeedabackFiles) {
        copyPrivateFileToTargetCourse(notesAndFeedabackFile);
      }
    }
  }

  /**
   * Copy a private file (safe not to check if it exists) from the source course to the target course
   * 
   * @param fullPathOfSrcFile the full url of the private file (including the <b>:svc:</b> and filename)
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   */
  private void copyPrivateFileToTargetCourse(String fullPathOfSrcFile) throws PersistenceException, KeyNotFoundException
  {
    // Paths that the URL pattern does not match are skipped with no log. For a match, group 1 is
    // the type, group 2 the source id, and group 3 the history time and path.
    Matcher matcher = GradebookPrivateDocumentStoreUtil.GRADE_COMMENTS_URL_PATTERN.matcher(fullPathOfSrcFile);
    if ( matcher.find() )
    {
      // An empty relative target path means an id lookup failed or the type was unknown, and
      // nothing is copied in that case.
      String relativePathToTargetFile = relativePathToTargetCourse(fullPathOfSrcFile, matcher);
      if ( StringUtil.notEmpty(relativePathToTargetFile) )
      {
        String relativePathToSourceFile = GradebookPrivateDocumentStoreUtil
            .extractGradebookNotesAndFeedbackRelativePath(fullPathOfSrcFile);

        String fileName = FileUtil.getFileName(relativePathToSourceFile);

        // The source file is loaded from the source course's private document store by the
        // relative path taken from its full URL.
        ResourceFile sourceFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
            .loadFile(_srcSite, relativePathToSourceFile);

        // The stream is closed in finally whether or not createFile succeeds. With
        // DuplicateFileHandling.Replace, an existing file of the same name at the target path is
        // replaced, so a repeated run overwrites it.
        InputStream sourceInputStream = sourceFile.getContents();
        try
        {

          // Create it on the destination course
          ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
              .createFile(_tgtSite, relativePathToTargetFile, fileName, sourceInputStream,
                          IDocumentManager.DuplicateFileHandling.Replace, null);
        }
        finally
        {
          IOUtil.silentClose(sourceInputStream);
        }
      }
    }
  }

  /** Calculate the target course relative path to the actual file
   * 
   * @param gradebookCommentPrivateLinkMatcher the matcher should be matched against the link url
   * @return String
   * @throws PersistenceException 
   */
  private String relativePathToTargetCourse(String fullpathOfSrcFile, Matcher gradebookCommentPrivateLinkMatcher) throws PersistenceException
  {
    // Group 1 picks one of eight recognized types, and the "Notes" variants set notesFlag to true.
    // Example: the type "attemptNotes" with a staging id in the URL resolves through
    // getTargetAttemptPath(srcId, stagingId, true).
    String srcTypeId = gradebookCommentPrivateLinkMatcher.group(1);
    
    String srcIdString = gradebookCommentPrivateLinkMatcher.group(2);
    
    String fullPathOfTargetFile = "";
    if ( "attempt".equals(srcTypeId))
    {
      GradebookPrivateDocumentStoreUtil.StagingMatcherResult result = GradebookPrivateDocumentStoreUtil.matchForStagingId(fullpathOfSrcFile);
      if(result.hasStagingId()){
        fullPathOfTargetFile = getTargetAttemptPath(srcIdString, result.getStagingIdStr(), false);
      } else {
        fullPathOfTargetFile = getTargetAttemptPath(srcIdString, false);
      }  
    }
    else if ( "attemptNotes".equals(srcTypeId))
    {
      GradebookPrivateDocumentStoreUtil.StagingMatcherResult result = GradebookPrivateDocumentStoreUtil.matchForStagingId(fullpathOfSrcFile);
      if(result.hasStagingId()){
        fullPathOfTargetFile = getTargetAttemptPath(srcIdString, result.getStagingIdStr(), true);
      } else {
        fullPathOfTargetFile = getTargetAttemptPath(srcIdString, true);
      }
    }
    else if ( "groupattempt".equals(srcTypeId))
    {
      GradebookPrivateDocumentStoreUtil.StagingMatcherResult result = GradebookPrivateDocumentStoreUtil.matchForStagingId(fullpathOfSrcFile);
      if(result.hasStagingId()){
        fullPathOfTargetFile = getTargetGroupAttemptPath(srcIdString, result.getStagingIdStr(), false);  
      } else {
        fullPathOfTargetFile = getTargetGroupAttemptPath(srcIdString,  false);
      }
    } 
    else if ( "groupattemptNotes".equals(srcTypeId))
    {
      GradebookPrivateDocumentStoreUtil.StagingMatcherResult result = GradebookPrivateDocumentStoreUtil.matchForStagingId(fullpathOfSrcFile);
      if(result.hasStagingId()){
        fullPathOfTargetFile = getTargetGroupAttemptPath(srcIdString, result.getStagingIdStr(), true);  
      } else {
        fullPathOfTargetFile = getTargetGroupAttemptPath(srcIdString, true);
      }
    } 
    else if ( "gradeHistory".equals(srcTypeId))
    {
      fullPathOfTargetFile = getTargetGradeHistoryPath(gradebookCommentPrivateLinkMatcher, srcIdString, false);
    }
    else if ( "gradeHistoryNotes".equals(srcTypeId))
    {
      fullPathOfTargetFile = getTargetGradeHistoryPath(gradebookCommentPrivateLinkMatcher, srcIdString, true);
    }
    else if ( "gradeDetail".equals(srcTypeId))
    {
      fullPathOfTargetFile = getTargetGradeDetailPath(srcIdString, false);
    }
    else if ( "gradeDetailNotes".equals(srcTypeId))
    {
      fullPathOfTargetFile = getTargetGradeDetailPath(srcIdString, true);
    }
    else
    {
      // An unknown type leaves the full target path empty before the extraction below.
      LogServiceFactory.getInstance().logError("Unknown path element: " + srcTypeId);
    }
    
    // The full target path is turned into a path relative to the target private store, using the
    // same helper that produced the source relative path.
    return GradebookPrivateDocumentStoreUtil.extractGradebookNotesAndFeedbackRelativePath(fullPathOfTargetFile);
  }

  /**
   * The source grade id is looked up in the GRADEBOOK_GRADE map. A missing entry is logged and
   * gives "", which makes the caller skip the copy.
   */
  private String getTargetGradeDetailPath(String srcIdString, boolean notesFlag) throws PersistenceException
  {
    Map<String, String> gradabookGradeIdMap = getDbBasedIdMap(GRADEBOOK_GRADE_ID_MAP);

    String targetGradeIdString = gradabookGradeIdMap.get(srcIdString);
    
    if ( StringUtil.isEmpty(targetGradeIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetGradeDetailPath: Failed to find matching grade for id " + srcIdString);
      return "";
    }

    Id targetGradeId = Id.generateId(GradeDetail.DATA_TYPE, targetGradeIdString);
    String fullPathOfTargetFile = GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(targetGradeId, notesFlag);

    return fullPathOfTargetFile;
  }

  private String getTargetGradeHistoryPath(Matcher gradebookCommentPrivateLinkMatcher,
                                           String srcIdString,
                                           boolean notesFlag) throws PersistenceException
  {

    // History files are addressed by the target grade id plus the history time, so the same grade
    // map is used as for grade detail files.
    Map<String, String> gradebookGradeIdMap = getDbBasedIdMap(GRADEBOOK_GRADE_ID_MAP);

    String targetGradeIdString = gradebookGradeIdMap.get(srcIdString);
    if ( StringUtil.isEmpty(targetGradeIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetGradeHistoryPath: Failed to find matching grade for id " + srcIdString);
      return "";
    }

    Id targetGradeId = Id.generateId(GradeDetail.DATA_TYPE, targetGradeIdString);

    // The history time is read from group 3 and reused unchanged in the target path. When
    // extractHistoryTime returns null, "" is returned without a log entry.
    String historyTimeAndFilePath = gradebookCommentPrivateLinkMatcher.group(3);

    Long historyTime = GradebookPrivateDocumentStoreUtil.extractHistoryTime(historyTimeAndFilePath);
    if ( null == historyTime )
    {
      return "";
    }

    return GradebookPrivateDocumentStoreUtil.getGradeHistoryFilePath(targetGradeId, historyTime, notesFlag);
  }

  /**
   * Non-staged group attempt: only the GROUP_ATTEMPT map is consulted, and a missing entry is
   * logged and gives "".
   */
  private String getTargetGroupAttemptPath(String srcIdString, boolean notesFlag) throws PersistenceException
  {
    Map<String, String> groupAttemptIdMap = getDbBasedIdMap(GROUP_ATTEMPT_ID_MAP);

    String targetGroupAttemptIdString = groupAttemptIdMap.get(srcIdString);
    
    if ( StringUtil.isEmpty(targetGroupAttemptIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetGroupAttemptPath: Failed to find matching group attempt for id " + srcIdString);
      return "";
    }

    Id targetGroupAttemptId = Id.generateId(GroupAttempt.DATA_TYPE, targetGroupAttemptIdString);
    String fullPathOfTargetFile = GradebookPrivateDocumentStoreUtil.getGroupAttemptFilePath(targetGroupAttemptId, notesFlag);

    return fullPathOfTargetFile;
  }
  
  // variant for staged grading
  private String getTargetGroupAttemptPath(String srcIdString, String srcStagedId, boolean notesFlag) throws PersistenceException
  {
    // Staged variant: both the group attempt id and the staged grading id must be mapped. Example:
    // if the group attempt maps but the staged id does not, the result is "" and the copy is
    // skipped.
    Map<String, String> groupAttemptIdMap = getDbBasedIdMap(GROUP_ATTEMPT_ID_MAP);
    String targetGroupAttemptIdString = groupAttemptIdMap.get(srcIdString);
    
    if ( StringUtil.isEmpty(targetGroupAttemptIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetGroupAttemptPath: Failed to find matching group attempt for id " + srcIdString);
      return "";
    }

    Id targetGroupAttemptId = Id.generateId(GroupAttempt.DATA_TYPE, targetGroupAttemptIdString);
    
    // The staged grading map is fetched only after the group attempt lookup succeeds.
    Map<String, String> stagedIdMap = getDbBasedIdMap(STAGED_GROUP_ATTEMPT_ID_MAP);
    String targetStagedGroupAttemptIdString = stagedIdMap.get(srcStagedId);
    
    if ( StringUtil.isEmpty(targetStagedGroupAttemptIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetGroupAttemptPath: Failed to find matching group attempt for id " + srcStagedId);
      return "";
    }
    
    Id targetStagedGroupAttemptId = Id.generateId(GroupAttemptStagedGrading.DATA_TYPE, targetStagedGroupAttemptIdString);
    String fullPathOfTargetFile = GradebookPrivateDocumentStoreUtil.getGroupAttemptFilePath(targetGroupAttemptId, targetStagedGroupAttemptId,  notesFlag);
    
    return fullPathOfTargetFile;
  }
  
  /**
   * Non-staged attempt: only the ATTEMPT map is consulted, and a missing entry is logged and gives
   * "".
   */
  private String getTargetAttemptPath(String srcIdString, boolean notesFlag) throws PersistenceException
  {
    Map<String, String> attemptIdMap = getDbBasedIdMap(ATTEMPT_ID_MAP);
    
    String targetAttemptIdString = attemptIdMap.get(srcIdString);

    if ( StringUtil.isEmpty(targetAttemptIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetAttemptPath: Failed to find matching attempt for id " + srcIdString);
      return "";
    }
    
    Id targetAttemptId = Id.generateId(Attempt.DATA_TYPE, targetAttemptIdString);
    String fullPathOfTargetFile = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(targetAttemptId, notesFlag);
    
    return fullPathOfTargetFile;
  }

  // variant for staged grading
  private String getTargetAttemptPath(String srcIdString, String srcStagedId, boolean notesFlag) throws PersistenceException
  {
    Map<String, String> attemptIdMap = getDbBasedIdMap(ATTEMPT_ID_MAP);
    
    String targetAttemptIdString = attemptIdMap.get(srcIdString);

    if ( StringUtil.isEmpty(targetAttemptIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetAttemptPath: Failed to find matching attempt for id " + srcIdString);
      return "";
    }
    
    Id targetAttemptId = Id.generateId(Attempt.DATA_TYPE, targetAttemptIdString);
    
    Map<String, String> stagedIdMap = getDbBasedIdMap(STAGED_ATTEMPT_ID_MAP);
    String targetStagedAttemptIdString = stagedIdMap.get(srcStagedId);
    
    if ( StringUtil.isEmpty(targetStagedAttemptIdString) )
    {
      LogServiceFactory.getInstance().logError("getTargetAttemptPath: Failed to find matching staged attempt for id " + srcStagedId);
      return "";
    }
    
    Id targetStagedAttemptId = Id.generateId(AttemptStagedGrading.DATA_TYPE, targetStagedAttemptIdString);
    String fullPathOfTargetFile = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(targetAttemptId, targetStagedAttemptId, notesFlag);  
    
    return fullPathOfTargetFile;
  }

  /**
   * Clone the legacy Gradebook that include wysiwyg text like column description, 
   * feedback, notes, etc.
   */
  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    // Column descriptions are rewritten first. Then four tables get their feedback and notes
    // rewritten, each with its own column pair and keyed by the rows' pk1. Finally the grade
    // history pass rewrites gradebook_log rows, keyed by column and log date.
    updateEmbeddedDatabaseIdForVTBE();
    
    updateXidsInFeedbackAndNotes(GradeDetail.DATA_TYPE, GRADEBOOK_GRADE_ID_MAP, GRADEBOOK_GRADE, FOR_STUDENT_COMMENTS,  COMMENTS);
    
    updateXidsInFeedbackAndNotes(Attempt.DATA_TYPE, ATTEMPT_ID_MAP, ATTEMPT, INSTRUCTOR_COMMENTS, INSTRUCTOR_NOTES);
    
    updateXidsInFeedbackAndNotes(GroupAttempt.DATA_TYPE, GROUP_ATTEMPT_ID_MAP, GROUP_ATTEMPT, INSTRUCTOR_COMMENTS, INSTRUCTOR_NOTES);
    
    updateXidsInFeedbackAndNotes(GradeHistoryEntry.DATA_TYPE, GRADEBOOK_LOG_ID_MAP, GRADEBOOK_LOG, FOR_STUDENT_COMMENTS,  INSTRUCTOR_COMMENTS);
    
    updateXidsInHistoryFeedbackAndNotes();

  }

  private void updateEmbeddedDatabaseIdForVTBE() throws Exception 
  {
    // An empty column map means no gradebook columns were copied, so there is nothing to rewrite
    // and no connection is taken.
    Map<String, String> gradableItemIdMap = getDbBasedIdMap(GRADEBOOK_MAIN_ID_MAP);
    
    if ( gradableItemIdMap.isEmpty() )
      return;
    
    List<PreparedStatement> selectStmtList = null;
    PreparedStatement update = null;
    Connection con = null;
    
    String selectClause = "select pk1, description, title from GRADEBOOK_MAIN ";
    String qryUpdate = "update GRADEBOOK_MAIN set description = ? where pk1 = ?";
    
    try {
      con = _bbDatabase.getConnectionManager().getConnection();
      update = con.prepareStatement(qryUpdate);
          
      // create select statement that specifies which items we want to operate upon
      // we specify a where clause of pk1 IN (item1id,item2id,...itemnid)
      // depending upon the number of IDs in the list, it may be necessary to break up the 
      // select clause into multiple select statements.
      selectStmtList = prepareStatement(selectClause, gradableItemIdMap.values(), 
                                        GradableItem.DATA_TYPE, con, _cfg); 
      
      for (PreparedStatement select : selectStmtList) 
        {
          try {
            // Errors in a single row are caught inside the loop, and errors loading a batch are
            // caught here. A failure therefore skips at most the rest of one batch.
            ResultSet rst = select.executeQuery();
            while (rst.next()) 
            {
              CSResultSet resultSet = null; 
              String text = null;
              String title = null;
              
              // If anything goes wrong at this level, we log the info and continue to the next item -
              // we don't want one bad item (i.e. bad or recursive embedded link) to ruin the clone for everything.
              try {
                 Id cId = Bb5Util.unmarshallId(rst, 1, GradableItem.DATA_TYPE, _pm.getContainer());
                // We assume that the text is encoded as it would be in the database         
                 text = DbUtil.getString(rst, "description", null);
                 title = DbUtil.getString(rst, "title", null);
      
                  // Only non-empty descriptions are parsed, and the row is written back only when
                  // parsing changed the text. The title is used only to label the link status.
                  if (StringUtil.notEmpty(text)) 
                  { 
                    resultSet =
                        new CSResultSet(_tgtSite.getId(), cId, title,
                                        "cx.import.copy.link.component.name.grade.column");
                    String replace = parseVTBEText(text, resultSet);
                    if (!StringUtil.isEqual(text, replace)) 
                    { 
                      DbUtil.setNClob(_bbDatabase, update, 1, replace); 
                      Bb5Util.setId(update, 2, cId);
                      update.execute();
                    }                
                }  
              } catch (Exception e) {
                LogServiceFactory.getInstance().logError("Failed to update embedded Course Files link in the Gradebook Column with title: " + title + ", description:" + text, e);
              } finally {
                // The link status is recorded whenever a CSResultSet was created, even if the
                // update then failed.
                if ( resultSet != null ) {
                  this.addCsLinkStatus(resultSet);
                }
              }
            }   
            DbUtil.close(rst);
          } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Failed to load Gradebook Columns for updating embedded links in VTBE.", e); 
          } finally {
            DbUtil.close(select);
          }
        }
    } finally {
      DbUtil.close(update);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * Rewrites links in the gradebook_log rows of copied columns. The update does not identify a row
   * by its own pk1. It uses the column id plus date_logged.
   */
  private void updateXidsInHistoryFeedbackAndNotes() throws Exception
  {
    Map<String, String> gradableItemIdMap = getDbBasedIdMap(GRADEBOOK_MAIN_ID_MAP);
    if ( gradableItemIdMap.isEmpty() )
      return;

    List<PreparedStatement> selectStmtList = null;
    PreparedStatement updateFeedbackAndNotes = null;
    PreparedStatement updateFeedback = null;
    PreparedStatement updateNotes = null;
    Connection con = null;

    // The select is joined to gradebook_main so that the batching helper can use m.crsmain_pk1,
    // which is passed to it below.
    StringBuilder selectSQL = new StringBuilder();
    selectSQL.append("SELECT l.gradebook_main_pk1, l.date_logged, l.instructor_comments, l.for_student_comments ");
    selectSQL.append("FROM ");
    selectSQL.append(GRADEBOOK_LOG);
    selectSQL.append( " l INNER JOIN ");
    selectSQL.append("gradebook_main");
    selectSQL.append(" m ON m.pk1 = l.");
    selectSQL.append("gradebook_main");
    selectSQL.append("_pk1 ");
    // Three update statements are prepared once and reused for every row. The one used depends on
    // which of the two texts changed.
    String qryUpdateFeedbackAndNotes = getUpdateGradebookLogFeedBackAndNotesSQL(true, true);
    String qryUpdateFeedback = getUpdateGradebookLogFeedBackAndNotesSQL(true, false);
    String qryUpdateNotes = getUpdateGradebookLogFeedBackAndNotesSQL(false, true);

    try
    {
      con = _bbDatabase.getConnectionManager().getConnection();

      // create select statement that specifies which items we want to operate
      // upon
      // we specify a where clause of pk1 IN (item1id,item2id,...itemnid)
      // depending upon the number of IDs in the list, it may be necessary to
      // break up the
      // select clause into multiple select statements.
      selectStmtList = prepareStatement(selectSQL.toString(), gradableItemIdMap.values(), GradableItem.DATA_TYPE, con, _cfg, null, "m.crsmain_pk1");
      updateFeedbackAndNotes = con.prepareStatement(qryUpdateFeedbackAndNotes);
      updateFeedback = con.prepareStatement(qryUpdateFeedback);
      updateNotes = con.prepareStatement(qryUpdateNotes);

      String defaultGradingCommentsTitle = GradebookPrivateDocumentStoreUtil.getDefaultGradingCommentsTitle();
      for (PreparedStatement select : selectStmtList)
      {
        try
        {
          ResultSet rst = select.executeQuery();
          while (rst.next())
          {
            CSResultSet resultSet = null;
            String feedback = null;
            String notes = null;

            // If anything goes wrong at this level, we log the info and
            // continue to the next item -
            // we don't want one bad item (i.e. bad or recursive embedded link)
            // to ruin the clone for everything.
            try
            {
              Id gradableItemId = Bb5Util.unmarshallId(rst, 1, GradableItem.DATA_TYPE, _pm.getContainer());
              // We assume that the text is encoded as it would be in the
              // database
              feedback = DbUtil.getString(rst, FOR_STUDENT_COMMENTS, null);
              notes = DbUtil.getString(rst, INSTRUCTOR_COMMENTS, null);
              Calendar dateAttempted = DbUtil.getCalendar(rst, "date_logged");

              // Unlike the other passes, this CSResultSet has no content id and uses the default
              // grading comments title.
              resultSet = new CSResultSet(_tgtSite.getId(), null, defaultGradingCommentsTitle, "cx.import.copy.link.component.name.grade.column");

              String replaceFeedback = null;
              boolean feedbackChanged = false;
              if (StringUtil.notEmpty(feedback))
              {
                replaceFeedback = parseVTBEText(feedback, resultSet);
                if (!StringUtil.isEqual(feedback, replaceFeedback))
                  feedbackChanged = true;
              }
              String replaceNotes = null;
              boolean notesChanged = false;
              if (StringUtil.notEmpty(notes))
              {
                replaceNotes = parseVTBEText(notes, resultSet);
                if (!StringUtil.isEqual(notes, replaceNotes))
                  notesChanged = true;
              }

              // Example: changed feedback with unchanged notes uses updateFeedback, with the text
              // at 1, the column id at 2 and the log date at 3. When both change,
              // updateFeedbackAndNotes takes four parameters.
              if (notesChanged && feedbackChanged)
              {
                DbUtil.setNClob(_bbDatabase, updateFeedbackAndNotes, 1, replaceFeedback);
                DbUtil.setNClob(_bbDatabase, updateFeedbackAndNotes, 2, replaceNotes);
                Bb5Util.setId(updateFeedbackAndNotes, 3, gradableItemId);
                DbUtil.setCalendar(updateFeedbackAndNotes, 4, dateAttempted);
                updateFeedbackAndNotes.execute();
              }
              else if (notesChanged)
              {
                DbUtil.setNClob(_bbDatabase, updateNotes, 1, replaceNotes);
                Bb5Util.setId(updateNotes, 2, gradableItemId);
                DbUtil.setCalendar(updateNotes, 3, dateAttempted);
                updateNotes.execute();
              }
              else if (feedbackChanged)
              {
                DbUtil.setNClob(_bbDatabase, updateFeedback, 1, replaceFeedback);
                Bb5Util.setId(updateFeedback, 2, gradableItemId);
                DbUtil.setCalendar(updateFeedback, 3, dateAttempted);
                updateFeedback.execute();
              }
            }
            catch (Exception e)
            {
              LogServiceFactory.getInstance().logError(
                  "Failed to update embedded Course Files link in the Gradebook Column with title: " + defaultGradingCommentsTitle, e);
            }
            finally
            {
              if (resultSet != null)
              {
                this.addCsLinkStatus(resultSet);
              }
            }
          }
          DbUtil.close(rst);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Failed to load Announcements for updating embedded links in VTBE.", e);
        }
        finally
        {
          DbUtil.close(select);
        }
      }
    }
    finally
    {
      DbUtil.close(updateFeedbackAndNotes);
      DbUtil.close(updateFeedback);
      DbUtil.close(updateNotes);
      _bbDatabase.getConnectionManager().releaseConnection(con);
    }
  }

  /**
   * Builds the gradebook_log update, and callers pass at least one true. Example: (true, true)
   * gives "update gradebook_log set for_student_comments = ? , instructor_comments= ? where
   * gradebook_main_pk1 = ? and date_logged=? ", which takes four parameters. A single flag gives
   * three.
   */
  private String getUpdateGradebookLogFeedBackAndNotesSQL(boolean includeFeedback, boolean includeNotes)
  {
    StringBuilder sql = new StringBuilder("update ");

    sql.append(GRADEBOOK_LOG).append(" set ");

    if (includeFeedback)
      sql.append(FOR_STUDENT_COMMENTS).append(" = ? ");

    if (includeFeedback && includeNotes)
      sql.append(", ");

    if (includeNotes)
      sql.append(INSTRUCTOR_COMMENTS).append("= ? ");

    sql.append("where ").append("gradebook_main").append("_pk1 = ? and date_logged=? ");
    return sql.toString();
  }

  /**
   * Generic pass for one table. Every row is read into memory first and then rewritten one by one.
   * A failed rewrite is logged and the loop moves on to the next row.
   */
  private void updateXidsInFeedbackAndNotes(DataType dataType, String mapId, String tableName, 
                                            String feedbackColumnName, String notesColumnName) throws Exception 
  {
    Map<String, String> idMap = getDbBasedIdMap(mapId);
    
    // An empty id map returns before the helper, and so before a connection is taken.
    if ( idMap.isEmpty() )
      return;
    
    FeedBackAndNotesJdbcHelper  jdbcHelper = null;
    try 
    {
      jdbcHelper =
          new FeedBackAndNotesJdbcHelper(idMap, dataType, tableName, feedbackColumnName, notesColumnName, _cfg);
      List<FeedBackAndNotesJdbcHelper.Result> results = jdbcHelper.loadFeedbackAndNotes();
      String defaultGradingCommentsTitle = GradebookPrivateDocumentStoreUtil.getDefaultGradingCommentsTitle();
      for (FeedBackAndNotesJdbcHelper.Result result : results)
      {
        String feedback = result.feedback;
        String notes = result.notes;
        Id id = result.id;

        CSResultSet resultSet =
            new CSResultSet(_tgtSite.getId(), id, defaultGradingCommentsTitle, "cx.import.copy.link.component.name.grade.column");

        try
        {
          String replaceFeedback = null;
          boolean feedbackChanged = false;
          if (StringUtil.notEmpty(feedback))
          {
            replaceFeedback = parseVTBEText(feedback, resultSet);
            if (!StringUtil.isEqual(feedback, replaceFeedback))
              feedbackChanged = true;
          }
          
          String replaceNotes = null;
          boolean notesChanged = false;
          if (StringUtil.notEmpty(notes))
          {
            replaceNotes = parseVTBEText(notes, resultSet);
            if (!StringUtil.isEqual(notes, replaceNotes))
              notesChanged = true;
          }
          
          // At most one update runs per row, chosen by which texts changed, and a row where
          // neither changed is not written.
          if (notesChanged && feedbackChanged)
            jdbcHelper.updateFeedbackAndNotes(id, replaceFeedback, replaceNotes);
          else if (notesChanged)
            jdbcHelper.updateNotes(id, replaceNotes);
          else if (feedbackChanged)
            jdbcHelper.updateFeedback(id, replaceFeedback);
        } catch (Exception e) 
        {
          LogServiceFactory.getInstance().logError("Failed to update embedded Course Files link in the Gradebook Column with title: " + defaultGradingCommentsTitle, e);
        } 
    
        // The link status is added for every row, including rows whose update threw.
        addCsLinkStatus(resultSet);
        // loadFeedbackAndNotes has already read every row into the list, so closing the result set
        // here does not affect the entries still to be processed.
        jdbcHelper.closeResultSet();
      }
    } finally 
    {
      if (jdbcHelper != null)
      {
        jdbcHelper.close();
      }
    }
  }

  /**
   * Owns one connection and the prepared statements for a single table. The constructor takes the
   * connection and prepares the statements. Callers then load, update and finally call close() to
   * release the connection.
   */
  private class FeedBackAndNotesJdbcHelper
  {

    private String _tableName;
    private String _feedbackColumnName;
    private String _notesColumnName;
    private DataType _dataType;
    private Map<String, String> _idMap;
    /**
     * One select per batch of ids, as built by prepareStatement from the id map values.
     */
    private List<PreparedStatement> _selectStmtList = null;
    private PreparedStatement _updateFeedbackAndNotes;
    private PreparedStatement _updateFeedback;
    private PreparedStatement _updateNotes;
    private Connection _con;
    /**
     * The result set of the batch currently being read, which is replaced for each batch.
     */
    private ResultSet _resultSet;
    private CloneConfig _config;

    public FeedBackAndNotesJdbcHelper(Map<String, String> idMap, DataType dataType, String tableName,
                                      String feedbackColumnName, String notesColumnName, CloneConfig config) throws Exception
    {

      _tableName = tableName;
      _feedbackColumnName = feedbackColumnName;
      _notesColumnName = notesColumnName;
      _idMap = idMap;
      _dataType = dataType;
      _config = config;
      // The connection is taken before the statements are prepared because both prepare methods
      // need it.
      _con = _bbDatabase.getConnectionManager().getConnection();
      prepareSelectSQL(_con);
      prepareUpdateSQL(_con);
    }

    /**
     * Runs each batch in turn. A failing batch is logged and skipped, and rows already read are
     * kept. Each select is closed after use, so this method can run only once per helper.
     */
    public List<Result> loadFeedbackAndNotes() throws Exception
    {
      List<Result> results = new ArrayList<Result>();
      for (PreparedStatement select : _selectStmtList)
      {
        try
        {
          _resultSet = select.executeQuery();
          while (_resultSet.next())
          {
            // Column 1 is pk1, following the column order of getSelectSQL.
            Id id = Bb5Util.unmarshallId(_resultSet, 1, _dataType, _pm.getContainer());
            String feedback = DbUtil.getString(_resultSet, _feedbackColumnName, null);
            String notes = DbUtil.getString(_resultSet, _notesColumnName, null);

            Result result = new Result(id, feedback, notes);
            results.add(result);
          }
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Failed to load Feedback adn Notes for updating embedded links in VTBE.", e);
        }
        finally
        {
          DbUtil.close(select);
        }
      }

      return results;
    }
    
    /**
     * The parameter positions follow prepareUpdateSQL: feedback at 1, notes at 2 and pk1 at 3.
     */
    public void updateFeedbackAndNotes(Id id, String feedback, String notes) throws Exception
    {
      DbUtil.setNClob(_bbDatabase, _updateFeedbackAndNotes, 1, feedback);
      DbUtil.setNClob(_bbDatabase, _updateFeedbackAndNotes, 2, notes);
      Bb5Util.setId(_updateFeedbackAndNotes, 3, id);
      _updateFeedbackAndNotes.execute();
    }

    public void updateFeedback(Id id, String feedback) throws Exception
    {
      DbUtil.setNClob(_bbDatabase, _updateFeedback, 1, feedback);
      Bb5Util.setId(_updateFeedback, 2, id);
      _updateFeedback.execute();
    }

    public void updateNotes(Id id, String notes) throws Exception
    {
      DbUtil.setNClob(_bbDatabase, _updateNotes, 1, notes);
      Bb5Util.setId(_updateNotes, 2, id);
      _updateNotes.execute();
    }

    public void prepareSelectSQL(Connection con) throws Exception
    {
      _selectStmtList = prepareStatement(getSelectSQL(), _idMap.values(), _dataType, con, _config);
    }

    /**
     * Example for the attempt table: "update attempt set instructor_comments = ?, instructor_notes
     * =? where pk1 = ?". The single-column statements have two parameters each.
     */
    public void prepareUpdateSQL(Connection con) throws SQLException
    {
      _updateFeedbackAndNotes =
          con.prepareStatement("update " + _tableName + " set " + _feedbackColumnName + " = ?, " + _notesColumnName + " =? where pk1 = ?");
      _updateFeedback = con.prepareStatement("update " + _tableName + " set " + _feedbackColumnName + "= ? where pk1 = ?");
      _updateNotes = con.prepareStatement("update " + _tableName + " set " + _notesColumnName + "= ? where pk1 = ?");
    }

    /**
     * The select statements are not closed here because loadFeedbackAndNotes closes each one after
     * use.
     */
    public void close()
    {
      DbUtil.close(_updateFeedbackAndNotes);
      DbUtil.close(_updateFeedback);
      DbUtil.close(_updateNotes);
      _bbDatabase.getConnectionManager().releaseConnection(_con);
    }

    public void closeResultSet()
    {
      DbUtil.close(_resultSet);
    }

    /**
     * The select has no where clause of its own. Example for grades: "select pk1,
     * for_student_comments, comments from gradebook_grade".
     */
    private String getSelectSQL()
    {
      return "select pk1, " + _feedbackColumnName + ", " + _notesColumnName + " from " + _tableName;
    }

    /**
     * Holds one row's id, feedback and notes, so the rows can be rewritten after every select has
     * been read.
     */
    private class Result
    {
      public Id id;
      public String feedback;
      public String notes;

      public Result(Id id, String feedback, String notes)
      {
        this.id = id;
        this.feedback = feedback;
        this.notes = notes;
      }
    }
  }

}
