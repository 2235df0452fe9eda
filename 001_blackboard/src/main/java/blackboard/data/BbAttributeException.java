package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * BbAttributeExceptions are thrown by the BbAttributes class on get and set methods.
 */
@PublicAPI
public class BbAttributeException extends RuntimeException
{
	/**
	 * An unchecked exception, so callers of the typed getters and setters need not catch it.
	 */
	public BbAttributeException()
	{
	}
	
	public BbAttributeException( String str )
	{
		super( str );
	}
}
