package blackboard.platform.batch;

import java.util.List;

/**
 * Encapsulates the results of the batch execution.
 * 
 */
public interface BatchResults
{

  /**
   * List<BatchError>
   * 
   * @return a List<BatchError> containing all accumulated errors
   */
  List<BatchError> getErrors();

  /**
   * @return the number of errors
   */
  int getErrorCount();

  /**
   * List<BatchWarning>
   * 
   * @return a List<BatchWarning> containing all accumulated warnings
   */
  List<BatchWarning> getWarnings();

  /**
   * @return the number of warnings
   */
  int getWarningCount();

  /**
   * @return a List<BatchSuccess> containing all accumulated successes
   */
  List<BatchSuccess> getSuccesses();

  /**
   * @return the number of successes
   */
  int getSuccessCount();

}
