package blackboard.platform.rubric;

/**
 * Interface for Grading Rubric Request manager.
 */
public interface CoreGradedRubricRequest
{

  /**
   * The JSON formatted RubricEvaluation for this GradedRubricRequest
   * 
   * @return
   */
  String getEvaluation();

  /**
   * Record the last evaluation in json format.
   * 
   * @param evaluation
   */
  void recordLastEvaluation(String evaluation);
}
