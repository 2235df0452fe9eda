/*
 * Error type carrying a message, a nested cause, or both, with all construction delegated to the
 * NestedException base.
 */
package blackboard.servlet;

import blackboard.base.NestedException;

/**
 * ContentUnavailableException
 */
public class ContentUnavailableException extends NestedException
{
    private static final long serialVersionUID = -4367900703626576940L;

    /**
     * Constructor
     * @param msg
     */
    public ContentUnavailableException(String msg)
    {
        super(msg);
    }

    /**
     * Constructor
     * @param nestedException
     */
    public ContentUnavailableException(Throwable nestedException)
    {
        super(nestedException);
    }

    /**
     * Constructor
     * @param msg
     * @param nestedException
     */
    public ContentUnavailableException(String msg, Exception nestedException)
    {
        // This two-argument form accepts only an Exception as its cause, while the single-argument
        // form takes any Throwable.
        super(msg, nestedException);
    }

}
