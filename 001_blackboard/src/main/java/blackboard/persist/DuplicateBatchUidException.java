/*
 * Signals a reused batch_uid as a checked PersistenceException subtype, so code catching
 * PersistenceException also receives it; each constructor passes its message and cause straight to
 * the parent.
 */
package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * An exception indicating that a duplicate batch_uid was used.
 *
 */
@PublicAPI
public class DuplicateBatchUidException extends PersistenceException
{
  private static final long serialVersionUID = 6276491313464880054L;

  public DuplicateBatchUidException(String msg) 
  {
    super(msg);
  }
  
  public DuplicateBatchUidException(Throwable nestedException)
  {
    super(nestedException);
  }
  
  public DuplicateBatchUidException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
