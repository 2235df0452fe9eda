package blackboard.platform.telephony;

import blackboard.base.NestedException;

/**
 * This exception is intended for use by implementers to wrap SMS transport layer exceptions when throwing exceptions
 * from methods of the SmsManager interface.
 */
public class SmsTransportLayerException extends NestedException {

    /**
     * Keeps the provider's transport error as the nested cause so callers see the root failure.
     */
    public SmsTransportLayerException(String msg, Throwable nestedException) {
        super(msg, nestedException);
    }

    public SmsTransportLayerException(Throwable nestedException) {
        super(nestedException);
    }

    public SmsTransportLayerException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = -4729535999167838915L;

}
