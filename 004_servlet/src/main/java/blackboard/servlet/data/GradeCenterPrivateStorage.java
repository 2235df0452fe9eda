/*
 * Chooses and wraps the Grade Center private file location for an attempt, group attempt, staged
 * grading, overridden grade or grade history entry. The static factories fill in the id
 * combination the location's constructor requires, and getPrivateStorage picks a factory from a
 * grade's state. Formatted text is converted for display or for storage through WysiwygText, using
 * the wrapped location and the same request.
 */
package blackboard.servlet.data;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;

import javax.servlet.http.HttpServletRequest;

public class GradeCenterPrivateStorage
{

  private GradeCenterPrivateFileLocation _fileLocation;
  private HttpServletRequest _request;

  /**
   * Any failure, including the location's id check, surfaces as a RuntimeException wrapping the
   * cause.
   */
  private GradeCenterPrivateStorage(final HttpServletRequest request, final Id gradeId, final Id attemptId,
      final boolean groupAttemptId, final long historyTime, final boolean notesFlag, final Id stagedAttemptId)
  {
    try {
      _fileLocation = new GradeCenterPrivateFileLocation(request, gradeId, attemptId, groupAttemptId, historyTime, notesFlag, stagedAttemptId);
      _request = request;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static GradeCenterPrivateStorage forAttemptGrader(final HttpServletRequest request, final Id attemptId,
      final boolean notesFlag, final Id graderId)
  {
    // With an invalid grader id, or no staged grading row for this attempt and grader, the staged
    // id stays null and the result equals forAttempt.
    Id stagedAttemptId = null;
    if (Id.isValid(graderId)) {
      final AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attemptId, graderId);
      if (stagedRow != null) {
        stagedAttemptId = stagedRow.getId();
      }
    }

    return forStagedAttempt(request, attemptId, stagedAttemptId, notesFlag);
  }

  public static GradeCenterPrivateStorage forStagedAttempt(final HttpServletRequest request, final Id attemptId,
      final Id stagedAttemptId, final boolean notesFlag)
  {
    // No grade id and historyTime -1 are passed, so the location's check passes only when
    // attemptId is valid.
    return new GradeCenterPrivateStorage(request, null, attemptId, false, -1, notesFlag, stagedAttemptId);
  }

  public static GradeCenterPrivateStorage forAttempt(final HttpServletRequest request, final Id attemptId,
      final boolean notesFlag)
  {
    return forStagedAttempt(request, attemptId, null, notesFlag);
  }

  public static GradeCenterPrivateStorage forGroupStagedAttempt(final HttpServletRequest request, final Id attemptId,
      final Id stagedAttemptId, final boolean notesFlag)
  {
    // Same as forStagedAttempt but with the group flag set, which selects the group attempt paths.
    return new GradeCenterPrivateStorage(request, null, attemptId, true, -1, notesFlag, stagedAttemptId);
  }

  public static GradeCenterPrivateStorage forGroupAttempt(final HttpServletRequest request, final Id attemptId,
      final boolean notesFlag)
  {
    return forGroupStagedAttempt(request, attemptId, null, notesFlag);
  }

  public static GradeCenterPrivateStorage forGroupAttemptGrader(final HttpServletRequest request, final Id attemptId,
      final boolean notesFlag, final Id graderId)
  {
    // Same lookup as forAttemptGrader, but against the group staged grading rows.
    Id stagedAttemptId = null;
    if (Id.isValid(graderId)) {
      final GroupAttemptStagedGrading stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(attemptId, graderId);
      if (stagedRow != null) {
        stagedAttemptId = stagedRow.getId();
      }
    }

    return forGroupStagedAttempt(request, attemptId, stagedAttemptId, notesFlag);
  }

  public static GradeCenterPrivateStorage forOverriddenGrade(final HttpServletRequest request, final Id gradeId, final boolean notesFlag)
  {
    return new GradeCenterPrivateStorage(request, gradeId, null, false, -1, notesFlag, null);
  }

  public static GradeCenterPrivateStorage forHistory(final HttpServletRequest request, final long dateLogged, final Id gradeId, final boolean notesFlag)
  {
    // Integer division truncates: a dateLogged of 5500 gives a historyTime of 5.
    final long historyTime = dateLogged / 1000; // Convert to seconds from milli-seconds

    return new GradeCenterPrivateStorage(request, gradeId, null, false, historyTime, notesFlag, null);
  }

  public String getCSLocationForEmbeddedLocalFiles()
  {
    return _fileLocation.getCSLocationForEmbeddedLocalFiles();
  }

  public static GradeCenterPrivateStorage getPrivateStorage(final HttpServletRequest request, final GradeDetail grade,
      final GradableItem item, final boolean notesFlag, final boolean forEdit)
          throws KeyNotFoundException
  {
    GradeCenterPrivateStorage privateStorage = null;

    // Looked up before the grade state is checked, and used only when the grade is neither
    // overridden nor exempt.
    final Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(item, grade);

    // An overridden or exempt grade always uses the grade's own storage. Otherwise storage exists
    // only for a completed attempt. No attempt, or an attempt in another status, yields null,
    // which callers must handle.
    if (null != grade && (grade.isOverridden() || grade.isExempt())) {
      privateStorage = GradeCenterPrivateStorage.forOverriddenGrade(request, grade.getId(), notesFlag);
    } else if (null != attemptId) {
      final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
      if (AttemptStatus.COMPLETED.equals(attempt.getStatus())) {
        // A group attempt that is not overridden is read from the group attempt's storage. Editing
        // instead uses the individual attempt's storage after the group files are copied into it.
        // An overridden or individual attempt always uses its own storage.
        if (attempt.isGroupAttempt() && !attempt.isOverride()) {
          if (forEdit) {
            privateStorage = GradeCenterPrivateStorage.forAttempt(request, attemptId, notesFlag);
            // When editing, copy the group attempt's files to this attempt
            GradebookPrivateDocumentStoreUtil.copyGroupAttemptFilesToAttempt(attempt.getGroupAttemptId(), null, attemptId, null);
          } else {
            privateStorage = GradeCenterPrivateStorage.forGroupAttempt(request, attempt.getGroupAttemptId(), notesFlag);
          }
        } else {
          privateStorage = GradeCenterPrivateStorage.forAttempt(request, attemptId, notesFlag);
        }
      }
    }

    return privateStorage;
  }

  /**
   * @return the file location backing this storage
   */
  public FileLocation getFileLocation()
  {
    return _fileLocation;
  }

  public String getDisplayText(final FormattedText formattedText)
  {
    String displayText = "";
    // A null text yields the empty string without building a WysiwygText.
    if (formattedText != null) {
      final WysiwygText wysiwg = new WysiwygText(formattedText, _fileLocation, _request);
      displayText = wysiwg.getDisplayText();
    }
    return displayText;
  }

  public FormattedText getFormattedTextForStorage(final String textBoxPrefix)
  {
    // Must run before WysiwygText is built, so the location already holds the picker's temporary
    // folder and web stub from the request. removeOrphans then runs before the encoded text is
    // taken.
    _fileLocation.setUploadedFileConfig(textBoxPrefix);
    final WysiwygText wysiwg = new WysiwygText(textBoxPrefix, _fileLocation, _request);
    wysiwg.removeOrphans();
    return wysiwg.getEncodedFormattedText();
  }
}
