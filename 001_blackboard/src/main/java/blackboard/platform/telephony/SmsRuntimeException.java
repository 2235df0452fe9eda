/*
 * Unchecked exception for SMS failures, letting code such as the Connect import builder rethrow
 * checked causes undeclared.
 */
package blackboard.platform.telephony;

public class SmsRuntimeException extends RuntimeException {

    public SmsRuntimeException() {
        super();
    }

    public SmsRuntimeException(Exception e) {
        super(e);
    }

    public SmsRuntimeException(String msg) {
        super(msg);
    }

    public SmsRuntimeException(String msg, Exception e) {
        super(msg, e);
    }

    private static final long serialVersionUID = 1L;

}
