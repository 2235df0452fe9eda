package blackboard.platform.batch;

/**
 * A line of a batch file that could not be processed.
 */
public class BatchError extends BatchSuccess
{
  public BatchError( String pMsg )
  {
    super( pMsg );
    // Built like a success, but flagged so that callers treat it as an error.
    setActuallyAnError( true );
  }
}
