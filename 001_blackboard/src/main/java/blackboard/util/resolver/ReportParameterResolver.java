package blackboard.util.resolver;

import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * Holds report parameters, keyed by name, that replace tokens of the form
 * {@code @X@reportParam.KEY@X@}. A single instance is kept attached to the context;
 * use {@link #getContextInstance()} to obtain it.
 * <p>Unknown or empty parameters resolve to an empty string.
 */
public class ReportParameterResolver implements ResolverComponent {

	private static final String[] KEYS = {"reportParam"};
	private final Map<String, String> _parameters;

	private ReportParameterResolver ( ) {
		_parameters = new HashMap<String, String>();
	}

	/**
	 * Extracts the report parameter resolver from the context, or creates and attaches it if necessary.
	 *
	 * @return ReportParameterResolver
	 */
	public static final ReportParameterResolver getContextInstance ( ) {
		// Only one instance per context: it reuses any instance already attached and attaches a
		// new one only on the first call. The attached instance stays until the context list is
		// removed.
		ReportParameterResolver rpr = Resolver.findResolverInContext(ReportParameterResolver.class);
		if ( rpr == null ) {
			Resolver.attachResolverToContext(rpr = new ReportParameterResolver());
		}
		return rpr;
	}

	public String[] getKeys ( ) {
		return KEYS;
	}

	public String resolve ( String method, String[] attributes ) {
		final String value = _parameters.get(method);
		return ( StringUtil.notEmpty(value) ) ? value : "";
	}

	/**
	 * Adds a key-value pair to the map of parameters to be inserted into queries.
	 *
	 * @param key
	 *           String
	 * @param value
	 *           String
	 */
	public void addParameter ( String key, String value ) {
		// Overwrites any earlier value for the same key.
		_parameters.put(key, value);
	}

	/**
	 * Copies every request parameter that has exactly one non-empty value into the parameter map.
	 *
	 * @param request
	 *           ServletRequest
	 */
	public void addParameters ( ServletRequest request ) {
		final Map<String, String[]> parameters = request.getParameterMap();
		for ( Map.Entry<String, String[]> entry : parameters.entrySet() ) {
			final String[] values = entry.getValue();
			// Multi-valued and empty parameters are skipped. Any value already stored under that
			// key is then left in place rather than cleared.
			if ( values != null && values.length == 1 && StringUtil.notEmpty(values[0]) ) {
				addParameter(entry.getKey(), values[0]);
			}
		}
	}

}
