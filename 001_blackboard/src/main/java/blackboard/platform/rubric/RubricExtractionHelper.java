package blackboard.platform.rubric;

import blackboard.base.IFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.util.ExtensionIFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper interface to facilitate data extraction from rubric request and renders rubric view html
 *
 */
public interface RubricExtractionHelper
{
  /**
   * Extension point id the factory looks up implementations under; renaming it detaches any
   * registered helper.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.rubricExtractionHelper";
  /**
   * Built once when the interface is first loaded and shared by every caller through this
   * constant.
   */
  public static final IFactory<RubricExtractionHelper> Factory = ExtensionIFactory.getFactory(RubricExtractionHelper.class, EXTENSION_POINT,
      false);


  /**
   * Renders html for view mode
   *
   * @param contextPath
   * @param entityObjectId
   * @param showPreviousAttempt
   * @param attemptId
   * @param maxScore
   * @return Returns html markup for the newly created html node.
   */
  public String viewStudentOnlyRubricHtml(String contextPath, Id entityObjectId, boolean showPreviousAttempt, Id attemptId, Double maxScore);

  /**
   * Renders html for edit mode
   *
   * @param contextPath
   * @param entityObjectId
   * @param showPreviousAttempt
   * @param attemptId
   * @param maxScore
   * @return Returns html markup for the newly created html node.
   */
  public String viewEditModeRubricHtml(String contextPath, Id entityObjectId, boolean showPreviousAttempt, Id attemptId, Double maxScore);

  /**
   * Renders html for read only mode
   *
   * @param contextPath
   * @param entityObjectId
   * @param showPreviousAttempt
   * @param attemptId
   * @param maxScore
   * @return Returns html markup for the newly created html node.
   */
  public String viewReadOnlyRubricHtml(String contextPath, Id entityObjectId, boolean showPreviousAttempt, Id attemptId, Double maxScore);


  /**
   * Persists association, note that old associations will be removed.
   *
   * @param request
   * @param rubricId
   * @param entityObjectId
   * @return Returns whether new association has been created
   */
  public boolean persistRubricAssociations(HttpServletRequest request, String rubricId, Id entityObjectId);

  /**
   * Persist rubric evaluation based on GradedRubricRequestManager and percentage, create relationships between persisted data and attemptId.
   *
   * @param requestManager
   * @param percent
   * @param attemptId
   * @return Returns persisted single rubric primary key
   */
  public Id persistRubricEvaluation(CoreGradedRubricRequest requestManager, Float percent, Id attemptId);

  /**
   * Creates new Graded Rubric manager with prefix.
   *
   * @param request
   * @param prefix
   * @return Returns new GradedRubricRequestManager based on given request and prefix
   */
  public CoreGradedRubricRequest createGradedRubricRequestWithPrefix(HttpServletRequest request, String prefix);

  /**
   * Creates new Graded Rubric manager based on group_mem and attempt ids. Use this method when there's no http request available.
   *
   * @param groupId
   * @param attemptId
   * @return Returns new GradedRubricRequestManager for given group member
   */
  public CoreGradedRubricRequest createGradedRubricRequestForGroupAttemptId(Id groupId, Id attemptId);

  /**
   * Returns last persisted rubric json and clears underlying thread local. Will return RUBRIC_NOT_ATTEMPTED_CONSTANT if there
   * is no rubric association, yet or empty String ("") if report excludes rubric parameter.
   *
   * @return Returns last persisted rubric json or EMPTY String ("") if report excludes rubric parameter.
   */
  public String getLastPersistedRubricJsonConstant();

  /**
   * Returns true if rubric is associated with SubmissionRubricAssociation
   *
   * @param attemptId
   * @return
   * @throws PersistenceException
   */
  public boolean hasAssociatedRubric(Id attemptId) throws PersistenceException;

  /**
   * Removes all association leading to RubricEvaluation
   *
   * @param attemptId
   * @throws PersistenceException
   */
  public void deleteBaseAssociationEntityByEntityObjectId(Id attemptId) throws PersistenceException;


  /**
   * Checks if user can view html rubric assessment.
   *
   * @return
   */
  public boolean canViewRubric();

  /**
   * Service for single rubric json
   *
   * @param contextId
   * @param attemptId
   * @return
   */
  public String getRubricEvaluationSetAsJson(Id contextId, Id attemptId);

  /**
   * Reassociates single rubric association from old entity to new entity
   *
   * @param oldAttemptId
   * @param newAttemptId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Id reassociateEntityObject(Id oldAttemptId, Id newAttemptId) throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the base rubric association of the given entity object.
   *
   * @param attemptId
   * @throws PersistenceException
   */
  public void deleteBaseRubricAssociationByEntityObjectId(Id attemptId) throws PersistenceException;
}
