package blackboard.util.resolver;

/**
 * A simple resolver class that makes string replacement easy. 
 * <code>
 * 
 * String valueToBind = "something to bind into another string";
 * 
 * String stringWithReplaceableValue = "my string contains the @X@simple.value@X@ token";
 * 
 * Resolver resolver = Resolver.getBaseResolver();
 * 
 * resolver.registerResolverComponent(new SimpleResolver(valueToBind));
 * 
 * return resolver.resolve(stringWithReplaceableValue);
 * </code>
 * 
 * The result will be the string containing the valueToBind instead of the replaceable token.
 */

public class SimpleResolver implements ResolverComponent {
	private final String _value;

	public SimpleResolver ( String value ) {
		_value = value;
	}

	public String[] getKeys ( ) {
		return new String[]{"simple"};
	}

	public String resolve ( String method, String[] attributes ) {
		// A null method throws NullPointerException here.
		if ( method.equalsIgnoreCase("value") ) {
			return _value;
		}
		return null;
	}
}
