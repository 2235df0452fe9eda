package blackboard.servlet.tags.ajax.facade.nautilus;

/**
 * Thrown when errors are encountered trying to load data.
 */
public class NautilusViewException extends Exception
{
    /**
     * Fixed so serialized forms stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -4390749017339348653L;

    public NautilusViewException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NautilusViewException(String message)
    {
        super(message);
    }
}
