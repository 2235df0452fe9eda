/*
 * Keeps files embedded in Grade Center text in a temporary session folder and names the private
 * content system folder they belong to. That folder is for one attempt, an overridden grade or a
 * grade history entry. The constructor checks the id combination and then creates the temporary
 * location. setUploadedFileConfig later reads the picker's locations back from the request, and
 * the folder path is computed once from the ids and cached.
 */
package blackboard.servlet.data;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

import javax.servlet.http.HttpServletRequest;

/**
 * File location that keeps embedded files in Grade Center private storage.
 */
public class GradeCenterPrivateFileLocation extends FileLocationImpl
{

  /**
   * The constructor enforces that exactly one of the grade and attempt ids is valid; the staged
   * attempt id may be null.
   */
  private final Id _gradeId;
  private final Id _attemptId;
  private final Id _stagedAttemptId;
  private final long _historyTime;
  private final boolean _groupAttempt;

  private final boolean _notesFlag;

  private String _privateGradebookFolderPath;

  protected GradeCenterPrivateFileLocation(HttpServletRequest request, Id gradeId, Id attemptId, boolean groupAttempt, long historyTime, boolean notesFlag, Id stagedAttemptId)
      throws IOException, BbServiceException
  {
    super(request);
    _gradeId = gradeId;
    _attemptId = attemptId;
    _groupAttempt = groupAttempt;
    _stagedAttemptId = stagedAttemptId;
    _historyTime = historyTime;
    _notesFlag = notesFlag;

    final boolean gValid = Id.isValid(_gradeId);
    final boolean aValid = Id.isValid(_attemptId);
    final boolean bothValid = gValid && aValid;
    final boolean noneValid = !gValid && !aValid;
    // Rejects both ids valid, neither valid, or a history time without a valid grade id. A grade
    // id alone with historyTime -1 passes; an attempt id alone with historyTime 5 throws.
    if (bothValid || noneValid || (_historyTime != -1 && !gValid)) {
      final String msg = "Exactly one of attemptId or gradeId must be set, or ( historyTime != -1 && gradeId ) needs to be true: %b, %b, %d";
      throw new InvalidParameterException(String.format(msg, gValid, aValid, historyTime));
    }

    // Runs last, so an invalid combination never gets a temporary location.
    createTempLocation();
  }

  @Override
  public String getCSLocationForEmbeddedLocalFiles()
  {
    // The picker's choice is ignored here. The current course and this entry's cached folder path
    // go to createPrivateFolder, whose result is returned.
    final Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    return GradebookPrivateDocumentStoreUtil.createPrivateFolder(course, getPrivateGradebookFolderPath());
  }


  /**
   * Reads the file and web locations of the given file picker
   * from the request.
   * @param textBoxPrefix
   */
  public void setUploadedFileConfig(final String textBoxPrefix)
  {
    setTextboxName(textBoxPrefix);

    final String fileLoc = _request.getParameter(textBoxPrefix + "text" + "_f");
    // The file location is kept only if it lies directly inside the session directory, and is null
    // otherwise. The web location is copied from the request as is.
    _fileLoc = isSessionTempLocation(fileLoc) ? fileLoc : null;
    _webLoc = _request.getParameter(textBoxPrefix + "text" + "_w");
  }

  /**
   * @return true if the given location is empty or a folder directly inside the session directory
   */
  private boolean isSessionTempLocation(final String fileLoc)
  {
    // An empty or missing value is accepted and stored unchanged.
    if (StringUtil.isEmpty(fileLoc)) {
      return true;
    }
    try {
      final BbSession sessionObj = BbSessionManagerServiceFactory.getInstance().getSession(_request);
      // Canonical forms resolve "..": with session directory /s, "/s/u1" matches /s/u1.
      // "/s/u1/../../x" becomes /x and is compared with /s/x, so it fails, as do resolution
      // errors.
      final File candidate = new File(fileLoc).getCanonicalFile();
      final File expected = new File(sessionObj.getSessionDirectory(), candidate.getName()).getCanonicalFile();
      return candidate.equals(expected);
    }
    catch (IOException e) {
      return false;
    }
    catch (BbServiceException e) {
      return false;
    }
  }

  /**
   * @return true - Grade Center entries use private storage.
   */
  @Override
  public boolean getUsesPrivateDocumentsForEmbeddedFiles()
  {
    return true;
  }

  /**
   * @return the private storage folder root to use for the current context
   */
  private String getPrivateGradebookFolderPath()
  {
    // An empty or null cached value is recomputed on every call.
    if (StringUtil.isEmpty(_privateGradebookFolderPath)) {
      _privateGradebookFolderPath = loadPrivateGradebookFolderPath();
    }

    return _privateGradebookFolderPath;
  }

  /**
   * @return the path to the grade file
   */
  private String loadPrivateGradebookFolderPath()
  {
    final String path;

    // The constructor guarantees exactly one valid id, so a valid attempt id selects the attempt
    // paths and otherwise the grade paths. For grades, historyTime -1 means an overridden grade.
    if (isForAttempt()) {
      if (_groupAttempt) {
        path = GradebookPrivateDocumentStoreUtil.getGroupAttemptFilePath(_attemptId, _stagedAttemptId, _notesFlag);
      } else {
        path = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(_attemptId, _stagedAttemptId, _notesFlag);
      }
    } else {
      if (_historyTime == -1) {
        path = GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(_gradeId, _notesFlag);
      } else {
        path = GradebookPrivateDocumentStoreUtil.getGradeHistoryFilePath(_gradeId, _historyTime, _notesFlag);
      }
    }

    return path;
  }

  private boolean isForAttempt()
  {
    return Id.isValid(_attemptId);
  }

}
