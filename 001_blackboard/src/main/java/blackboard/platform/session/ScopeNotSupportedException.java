package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

/**
 * The ScopeNotSupportedException class represents an exception that occurs when the Session Service encounters a Scope
 * type that it does not know how to handle.
 */
@PublicAPI
public class ScopeNotSupportedException extends RuntimeException
{
  /**
   * Fixed so that serialized forms stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = -6689504684526425652L;

  /**
   * Constructors a new ScopeNotSupportedException object with <code>null</code> as its detail message. The cause is not
   * initialized, and may subsequently be initialized by a call to initCause.
   */
  public ScopeNotSupportedException()
  {
    // This is an unchecked exception, so callers of the session service need not declare it. An
    // unsupported Scope surfaces at run time.
    super();
  }

  /**
   * Constructors a new ScopeNotSupportedException with the specified detail message. The cause is not initialized, and
   * may subsequently be initialized by a call to initCause.
   * 
   * @param message
   *          the detail message. The detail message is saved for later retrieval by the getMessage() method.
   */
  public ScopeNotSupportedException(String message)
  {
    super(message);
  }

  /**
   * Constructs a new ScopeNotSupportedException with the specified detail message and cause.
   * <p>
   * Note that the detail message associated with cause is not automatically incorporated into this exception's detail
   * message.
   * 
   * @param message
   *          the detail message (which is saved for later retrieval by the getMessage() method).
   * @param cause
   *          the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and
   *          indicates that the cause is nonexistent or unknown.)
   */
  public ScopeNotSupportedException(String message, Throwable cause)
  {
    // The cause's own message is not merged into this one, so pass a message that stands on its
    // own.
    super(message, cause);
  }

  /**
   * Constructs a new ScopeNotSupportedException with the specified cause and a detail message of (cause==null ?
   * null : cause.toString()) (which typically contains the class and detail message of cause).
   * 
   * @param cause
   *          the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and
   *          indicates that the cause is nonexistent or unknown.)
   */
  public ScopeNotSupportedException(Throwable cause)
  {
    // The message is taken from cause.toString(), or is null when the cause is null.
    super(cause);
  }

}
