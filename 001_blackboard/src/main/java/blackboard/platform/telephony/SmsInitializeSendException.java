/*
 * Checked exception that SMS senders throw when a send cannot be started, carrying an ErrorKey
 * that tells the cause apart from the message text. Constructors that take no key fall back to
 * Other, and the key can still be replaced afterwards through setErrorKey.
 */
package blackboard.platform.telephony;

public class SmsInitializeSendException extends Exception {
    private static final long serialVersionUID = 2170266938885565937L;

    public SmsInitializeSendException(final ErrorKey errorKey) {
        _errorKey = errorKey;
    }

    public enum ErrorKey {
        NoSmsProviderIntegrated, SmsProviderNotAvailable, System, Other
    }

    public SmsInitializeSendException(String msg, Throwable rootCause) {
        super(msg, rootCause);
        _errorKey = ErrorKey.Other;
    }

    public SmsInitializeSendException(String msg, Throwable rootCause, ErrorKey errorKey) {
        super(msg, rootCause);
        _errorKey = errorKey;
    }

    public SmsInitializeSendException(String msg) {
        super(msg);
        _errorKey = ErrorKey.Other;
    }

    public SmsInitializeSendException(String msg, ErrorKey errorKey) {
        super(msg);
        _errorKey = errorKey;
    }

    /**
     * @return _errorKey
     */
    public ErrorKey getErrorKey() {
        return _errorKey;
    }

    /**
     * @param errorKey New _errorKey
     */
    public void setErrorKey(ErrorKey errorKey) {
        _errorKey = errorKey;
    }

    /**
     * Starts as Other, but the initializer runs before each constructor body, so a key passed to a
     * constructor, even null, replaces it.
     */
    private ErrorKey _errorKey = ErrorKey.Other;


}
