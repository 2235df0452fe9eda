package blackboard.util.resolver;

import blackboard.platform.forms.Step;

/**
 * 
 * This resolver is used for form messages.
 * 
 * <p>
 * It allows for basic token replacement of the step's attributes.
 */

public class StepResolver implements ResolverComponent {
	private Step _step = null;

	public StepResolver ( Step step ) {
		_step = step;
	}

	public String[] getKeys ( ) {
		return new String[]{"step"};
	}

	/**
	 * Any other method returns null, so the token is kept. The step must not be null.
	 */
	public String resolve ( String method, String[] attributes ) {
		// Makes the assumption that the token, the method, is the attribute of the Step object
		if ( method.equalsIgnoreCase("title") ) {
			return _step.getTitle();
		} else
		if ( method.equalsIgnoreCase("id") || method.equalsIgnoreCase("pk_string") || method.equalsIgnoreCase("step_id") ) {
			// Id, pk_string and step_id all give the external id string.
			return _step.getId().toExternalString();
		} else {
			return null;
		}
	}
}
