package blackboard.platform.security;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.security.validation.BaseValidationHandler;
import blackboard.platform.security.validation.ValidationHandler;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * This class uses a ValidationHandler to determine if a supplied input is valid in a variety of ways. The scheme
 * used is the result returned by the <em>first</em> registered ValidationHandler (filtering on the extension point
 * definition). The ValidationHandler can be changed by simply creating a class that implements that interface.
 * </p>
 * <p>
 * If no ValidationHandler is registered, a {@link BaseValidationHandler} is used and the administrator is notified
 * via {@link EscapeUtility#emailAdministrator}.
 * </p>
 * <p>
 * Every failed validation fires an InvalidInputDetected security event.
 * </p>
 */
@PublicAPI
public class ValidationUtility {

	/**
	 * Shared fallback used whenever no handler is registered under the validation extension point.
	 */
	private static final ValidationHandler BASE_HANDLER = new BaseValidationHandler();

	/**
	 * Loaded once at class init; supplies the name and description text for the administrator
	 * notification.
	 */
	private static final BbResourceBundle BUNDLE = BundleManagerFactory.getInstance().getBundle("security");

	/**
	 * First slot is the validation type label, second the input or a comparison message built from
	 * it.
	 */
	private static final String ERROR_FORMAT = "Input Validation failure of type [%s] when validating [%s]";

	private static final String COMPARE_FORMAT = "input {%s} compared to %s {%s}";

	/**
	 * The length is passed in as a string, so all four slots are %s.
	 */
	private static final String COMPARE_AND_LEN_FORMAT = "input {%s} compared to %s {%s} and length {%s}";

	private ValidationUtility()
	{
		// Note: should never instantiate this class.
	}

	/**
	 * This implementation looks for the first ValidationHandler registered with the system, and uses it. Otherwise, if none is found
	 * the BaseValidationHandler is used and the administrator is notified.
	 * 
	 * @return the validation handler to use
	 */
	private static ValidationHandler getHandler() {
		// The second argument to getExtensions is passed as true; only the first returned handler
		// is ever used.
		Collection<ValidationHandler> handlers = 
				ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.validationHandler", true);
		
		ValidationHandler handler = null;
		// Takes just the first element and stops, so any later handlers are ignored.
		for (ValidationHandler h : handlers) {
			handler=h;
			break;
		}
		// An empty registry lands here on every call, so the administrator is notified on each
		// validation made while no handler is registered.
		if (null == handler) {
			handler = BASE_HANDLER;
			EscapeUtility.emailAdministrator(BUNDLE.getString("utility.validation.name"), "ESAPI Security Module",
					BUNDLE.getString("utility.validation.description"));			
		}
		return handler;
	}
	

	/**
	 * Overload for plain failures that carry no exception.
	 */
	private static boolean handleEvent(boolean isValid, String type, String input) {
		return handleEvent(isValid, type, input, null);
	}

	/**
	 * Passes isValid straight through; only a false result fires an InvalidInputDetected event,
	 * with the exception attached when one was caught.
	 */
	private static boolean handleEvent(boolean isValid, String type, String input, Exception e) {
		if (isValid) {
			return true;
		}

		// Example: type "Guid" and input "abc" give "Input Validation failure of type [Guid] when
		// validating [abc]".
		String msg = String.format(ERROR_FORMAT, type, input);
		if (e == null) {
			SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidInputDetected, msg, "log");
		} else {
			SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidInputDetected, msg, "log", e);
		}
		return false;
	}

	private static String getComparisonMessage(String input, String descriptor, String comparator) {

		return String.format(COMPARE_FORMAT, new Object[] { input, descriptor, comparator });
	}

	/**
	 * Example: input "x1", descriptor "whitelist", comparator "[a-z]" and length 5 give "input
	 * {x1} compared to whitelist {[a-z]} and length {5}".
	 */
	private static String getComparisonMessage(String input, String descriptor, String comparator, int length) {
		return String.format(COMPARE_AND_LEN_FORMAT, new Object[] { input, descriptor, comparator, length + "" });
	}

	/**
	 * Returns true if input is a valid directory path.
	 * 
	 * @param input
	 *            the directory path to validate.
	 */
	public static boolean isValidDirectoryPath(String input) {
		// Any exception from lookup or the handler counts as invalid and is logged with the event
		// instead of reaching the caller; every public check below follows the same pattern.
		try {
			return handleEvent(getHandler().isValidDirectoryPath(input), "Directory Path", input);
		} catch (Exception e) {
			return handleEvent(false, "Directory Path", input, e);
		}
	}

	/**
	 * Returns true if input is a valid filename.
	 * 
	 * @param input
	 *            the filename to validate.
	 */
	public static boolean isValidFilename(String input) {
		try {
			return handleEvent(getHandler().isValidFilename(input), "Filename", input);
		} catch (Exception e) {
			return handleEvent(false, "Filename", input, e);
		}
	}

	/**
	 * Returns true if input is a valid GUID.
	 * 
	 * @param input
	 *            the input to validate.
	 */
	public static boolean isValidGuid(String input) {
		try {
			return handleEvent(getHandler().isValidGuid(input), "Guid", input);
		} catch (Exception e) {
			return handleEvent(false, "Guid", input, e);
		}
	}

	/**
	 * Returns true if input is a valid Number.
	 * 
	 * @param input
	 *            the input to validate.
	 */
	public static boolean isValidNumber(String input) {
		try {
			return handleEvent(getHandler().isValidNumber(input), "Number", input);
		} catch (Exception e) {
			return handleEvent(false, "Number", input, e);
		}
	}

	/**
	 * Checks if input is valid Number and throws {@link BbSecurityException} otherwise
	 * 
	 * @param input
	 *            the input validate.
	 * @throws BbSecurityException
	 *             input not a valid Number
	 */
	public static void checkValidNumber(String input) throws BbSecurityException {
		// The failure has already fired a security event through isValidNumber before this
		// exception is thrown.
		if (!isValidNumber(input))
			throw new BbSecurityException("Validation Check for Number failed : " + input);
	}

	/**
	 * Returns true if input is a valid Number.
	 * 
	 * @param input
	 *            the input validate.
	 * @param len
	 *            the length to compare.
	 */
	public static boolean isValidNumber(String input, int len) {
		// The message is built before the try, so it is available to both the success and the
		// failure path.
		String msg = getComparisonMessage(input, "length", len + "");
		try {
			return handleEvent(getHandler().isValidNumber(input, len), "Number", msg);
		} catch (Exception e) {
			return handleEvent(false, "Number", msg, e);
		}
	}

	/**
	 * Returns true if input is free of any content that might lead to an attack.
	 * 
	 * @param input
	 *            the input to validate.
	 */
	public static boolean isValidSafeText(String input) {
		try {
			return handleEvent(getHandler().isValidSafeText(input), "Safe Text", input);
		} catch (Exception e) {
			return handleEvent(false, "Safe Text", input, e);
		}
	}

	/**
	 * Returns true if input is free of any content that might lead to an attack.
	 * 
	 * @param input
	 *            the input to validate.
	 * @param len
	 *            the length to compare.
	 */
	public static boolean isValidSafeText(String input, int len) {
		String msg = getComparisonMessage(input, "length", len + "");
		try {
			return handleEvent(getHandler().isValidSafeText(input, len), "Safe Text", msg);
		} catch (Exception e) {
			return handleEvent(false, "Safe Text", msg, e);
		}
	}
	
	/**
	 * Returns true if input is free of any content that might lead to an attack(single line).
	 * 
	 * @param input
	 *            the input to validate.
	 */
	public static boolean isValidSafeParameter(String input) {
		try {
			return handleEvent(getHandler().isValidSafeParameter(input), "Safe Parameter", input);
		} catch (Exception e) {
			return handleEvent(false, "Safe Parameter", input, e);
		}
	}

	/**
	 * Returns true if input is free of any content that might lead to an attack(single line).
	 * 
	 * @param input
	 *            the input to validate.
	 * @param len
	 *            the length to compare.
	 */
	public static boolean isValidSafeParameter(String input, int len) {
		String msg = getComparisonMessage(input, "length", len + "");
		try {
			return handleEvent(getHandler().isValidSafeParameter(input, len), "Safe Parameter", msg);
		} catch (Exception e) {
			return handleEvent(false, "Safe Parameter", msg, e);
		}
	}

	/**
	 * Returns true if input is a valid sortBy string.
	 * 
	 * @param input
	 *            the sortBy string to validate.
	 * @return true if input is a valid sortBy string, false otherwise.
	 */
	public static boolean isValidSortBy(String input) {
		try {
			return handleEvent(getHandler().isValidSortBy(input), "Sort By", input);
		} catch (Exception e) {
			return handleEvent(false, "Sort By", input, e);
		}
	}

	/**
	 * Returns true if input is a valid pk id.
	 * 
	 * @param input
	 *            the pk id to validate.
	 * @return true if input is a valid pk id, false otherwise.
	 */
	public static boolean isValidPkId(String input) {
		try {
			// The event label here is "Learn Id", not "Pk Id".
			return handleEvent(getHandler().isValidPkId(input), "Learn Id", input);
		} catch (Exception e) {
			return handleEvent(false, "Learn Id", input, e);
		}
	}

	/**
	 * Returns true if input is a valid email string.
	 * 
	 * @param input
	 *            the email string to validate.
	 * @return true if input is a valid email string, false otherwise.
	 */
	public static boolean isValidEmail(String input) {
		try {
			return handleEvent(getHandler().isValidEmail(input), "Email", input);
		} catch (Exception e) {
			return handleEvent(false, "Email", input, e);
		}
	}

	/**
	 * Returns true if input is a valid URL string.
	 * 
	 * @param input
	 *            the URL string to validate.
	 * @return true if input is a valid URL string, false otherwise.
	 */
	public static boolean isValidURL(String input) {
		try {
			return handleEvent(getHandler().isValidURL(input), "URL", input);
		} catch (Exception e) {
			return handleEvent(false, "URL", input, e);
		}
	}

	/**
	 * Returns true if input is a valid role id.
	 * 
	 * @param input
	 *            the role id input to validate.
	 * @return true if input is a valid role id, false otherwise.
	 */
	public static boolean isValidRoleId(String input) {
		try {
			return handleEvent(getHandler().isValidRoleId(input), "Learn Role Id", input);
		} catch (Exception e) {
			return handleEvent(false, "Learn Role Id", input, e);
		}
	}

	/**
	 * Returns true if input is a valid enumerated type.
	 * 
	 * @param en
	 *            enumerated type whose possible values will be used to check the input against.
	 * @param input
	 *            the input to validate.
	 * @return true if the input is one of the possible values of the supplied enumerated type, false otherwise.
	 */
	public static boolean isValidEnumeratedType(Enum<?> en, String input) {
		StringBuilder enumElements = new StringBuilder();
		// Constant names are appended with no separator, so A, B and C appear as "ABC" in the log
		// message.
		for (Enum<?> e : en.getDeclaringClass().getEnumConstants()) {
			enumElements.append(e.name());
		}
		
		// Built outside the try, so a null en throws from the loop above rather than being
		// reported as a validation failure.
		String msg = getComparisonMessage(input, "possible values", enumElements.toString());
		try {
			return handleEvent(getHandler().isValidEnumeratedType(en, input), "Enumerated Type", msg);
		} catch (Exception e) {
			return handleEvent(false, "Enumerated Type", msg, e);
		}
	}

	/**
	 * Returns true if input is a valid local URL for the given host.
	 * 
	 * @param host
	 *            server host name.
	 * @param url
	 *            the url to validate.
	 * @return true if input is a valid local URL, false otherwise.
	 */

	public static boolean isValidLocalURL(String host, String url) {
		// Both host and url are recorded, since validity depends on the pair.
		String msg = String.format("host {%s} and url {%s}", host, url);
		try {
			return handleEvent(getHandler().isValidLocalURL(host, url), "Local URL", msg);
		} catch (Exception e) {
			return handleEvent(false, "Local URL", msg, e);
		}
	}

	/**
	 * Returns true if input is free of any malicious content.
	 * 
	 * @param input
	 *            the input to validate.
	 */
	public static boolean isValidUntrustedText(String input) {
		try {
			return handleEvent(getHandler().isValidUntrustedText(input), "Untrusted Text", input);
		} catch (Exception e) {
			return handleEvent(false, "Untrusted Text", input, e);
		}
	}

	/**
	 * Returns true if input is a value in the list.
	 * 
	 * @param input
	 *            the input to validate.
	 * @param possibleValues
	 *            list of possible values.
	 * @return true if input is a value in the list, false otherwise.
	 */
	public static boolean isValidListItem(String input, List<String> possibleValues) {
		// Values are joined with no separator, and a null list throws here before the try rather
		// than being logged as invalid.
		StringBuilder elements = new StringBuilder();
		for (String s : possibleValues) {
			elements.append(s);
		}

		String msg = getComparisonMessage(input, "possible values", elements.toString());
		try {
			return handleEvent(getHandler().isValidListItem(input, possibleValues), "List Item", msg);
		} catch (Exception e) {
			return handleEvent(false, "List Item", msg, e);
		}
	}

	/**
	 * Returns true if the given input is valid for the given validation type.
	 * 
	 * @param input
	 *            raw input data.
	 * @param type
	 *            validation type.
	 * @return true if input is valid, false otherwise.
	 */
	public static boolean isValidInput(String input, String type) {
		String msg = getComparisonMessage(input, "validation type", type);
		try {
			return handleEvent(getHandler().isValidInput(input, type), "Input", msg);
		} catch (Exception e) {
			return handleEvent(false, "Input", msg, e);
		}
	}

	/**
	 * Returns true if the given input matches the given whitelist.
	 * 
	 * @param input
	 *            raw possibly-malicious input data
	 * @param type
	 *            input type.
	 * @param whitelist
	 *            a whitelist of allowed characters.
	 * @return true if input is valid, false otherwise.
	 */
	public static boolean isValidInput(String input, String type, String whitelist) {
		// The type is not part of this message; only input and whitelist are logged.
		String msg = getComparisonMessage(input, "whitelist", whitelist);
		try {
			return handleEvent(getHandler().isValidInput(input, type, whitelist), "Input", msg);
		} catch (Exception e) {
			return handleEvent(false, "Input", msg, e);
		}
	}

	/**
	 * Returns true if the given input matches the given whitelist and length constraint.
	 * 
	 * @param input
	 *            raw possibly-malicious input.
	 * @param type
	 *            input type.
	 * @param whitelist
	 *            a whitelist of allowed characters.
	 * @param len
	 *            length to constrain input to.
	 * @return true if input matches the given whitelist and length, false otherwise.
	 */
	public static boolean isValidInput(String input, String type, String whitelist, int len) {
		String msg = getComparisonMessage(input, "whitelist", whitelist, len);
		try {
			return handleEvent(getHandler().isValidInput(input, type, whitelist, len), "Input", msg);
		} catch (Exception e) {
			return handleEvent(false, "Input", msg, e);
		}
	}

}
