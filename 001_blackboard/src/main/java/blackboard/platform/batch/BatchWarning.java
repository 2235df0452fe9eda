package blackboard.platform.batch;

/**
 * Encapsulates information about a warning encountered during 
 * batch processing.
 * 
 */
public class BatchWarning extends BatchSuccess
{

  /**
   * Constructor taking a message.
   *
   * @param pMsg The message to display to the user
   */
  public BatchWarning(String pMsg)
  {
    super(pMsg);
  }

}
