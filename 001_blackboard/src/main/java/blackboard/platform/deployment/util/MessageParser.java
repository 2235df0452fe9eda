package blackboard.platform.deployment.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MessageParser class is used to find broken variables in a message and to convert old variable delimiters.
 *
 */
public class MessageParser {

	/**
	 * Returns the list of variable names in the message that are not in the given variable list, or null if there
	 * are none.
	 *
	 * @param message
	 * @param variableList
	 * @return
	 */
	public static List<String> parseMessage(final String message,
	                                        final Set<? extends MessageVariable> variableList) {
		// Stays null until the first unknown variable is found, so callers get null rather than an
		// empty list when every variable matches.
		List<String> brokenVariableList = null;

		final List<String> vNames = new ArrayList<String>();

		for (final MessageVariable messageVariable : variableList) {
			// Names are lowercased here and each found name is lowercased before lookup, so the
			// check ignores case.
			vNames.add(messageVariable.vName().toLowerCase());
		}

		final String VARIABLE_PREFIX = "@X@";
		final String VARIABLE_SUFFIX = "@X@";

		final Pattern p = Pattern.compile(
		                                  "(<!-- COMMENT BLOCK FOR EMBEDDED FILE:[^@]*"
		                                          + VARIABLE_PREFIX + "([^@]*)"
		                                          + VARIABLE_SUFFIX + "[^@]*"
		                                          + "END OF BLOCK ON NEXT LINE\\s*-->)|" +
		                                          "(\\[__([^\\[]*)__\\])|" +
		                                          "(" + VARIABLE_PREFIX + "([^@]*)" + VARIABLE_SUFFIX
		                                          + ")");

		final Matcher m = p.matcher(message);

		while (m.find()) {
			final String strOrigGroup = m.group();
			// A comment block uses its captured name. Otherwise strips three characters from each
			// end, which fits the "@X@" and "[__" / "__]" delimiters. For "@X@name@X@" this gives
			// "name", and for "[__NAME__]" it gives "NAME".
			final String insidePart = m.group(1) != null ? m.group(2)
			        : strOrigGroup.substring(3, strOrigGroup.length() - 3);

			// A name found twice that is not in the list is added twice, since the list is not
			// deduplicated.
			if (!vNames.contains(insidePart.toLowerCase())) {
				if (brokenVariableList == null) {
					brokenVariableList = new ArrayList<String>();
					brokenVariableList.add(insidePart);
				} else {
					brokenVariableList.add(insidePart);
				}
			}
		}

		return brokenVariableList;
	}

	/**
	 * Return new message by replacing @X@x@X@ with [__X__]. Existing [__x__] variables are converted to upper case.
	 *
	 * @param message
	 * @return
	 */
	public static String replaceOldDelimiter(String message) {
		final VariableContext.VariableName[] variableNames = VariableContext.VariableName.values();

		for (final MessageVariable variable : variableNames) {
			final String oldVariable = "@X@" + variable.vName() + "@X@";
			final String newVariable = "[__" + variable.vName().toUpperCase() + "__]";

			// The old form is built without quoting, so any regex characters in vName() are read
			// as regex syntax.
			Pattern pattern = Pattern.compile(oldVariable, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(message);
			message = matcher.replaceAll(newVariable);

			// Matches the new form case-insensitively and rewrites it in upper case, so
			// "[__name__]" becomes "[__NAME__]". The quote is needed because "[" would otherwise
			// open a regex character class.
			pattern = Pattern.compile(Pattern.quote(newVariable), Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(message);
			message = matcher.replaceAll(newVariable);
		}

		return message;
	}
}
