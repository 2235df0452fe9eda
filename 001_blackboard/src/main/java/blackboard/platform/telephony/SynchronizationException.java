/*
 * Checked exception for Connect contact synchronization failures, tagged with an ErrorKey so
 * callers can tell rejected Connect credentials (InvalidCredentials) from every other failure. The
 * message and cause constructors default the key to Other, and the key-only constructor carries no
 * message.
 */
package blackboard.platform.telephony;

public class SynchronizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum ErrorKey {
        InvalidCredentials, Other
    }

    public SynchronizationException(ErrorKey errorKey) {
        _errorKey = errorKey;
    }

    public SynchronizationException(String msg, Throwable rootCause) {
        super(msg, rootCause);
        _errorKey = ErrorKey.Other;
    }

    public SynchronizationException(String msg, Throwable rootCause, ErrorKey errorKey) {
        super(msg, rootCause);
        _errorKey = errorKey;
    }

    public SynchronizationException(String msg) {
        super(msg);
        _errorKey = ErrorKey.Other;
    }

    public SynchronizationException(String msg, ErrorKey errorKey) {
        super(msg);
        _errorKey = errorKey;
    }

    /**
     * @return _errorKey (InvalidCredentials, Other)
     */
    public ErrorKey getErrorKey() {
        return _errorKey;
    }

    ErrorKey _errorKey;

}
