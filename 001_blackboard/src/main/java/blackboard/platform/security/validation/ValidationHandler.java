package blackboard.platform.security.validation;

import java.util.List;

/**
 * This interface is responsible for the validation and sanitization of input 
 * data supplied from various (potentially tainted) sources.
 */

public interface ValidationHandler
{
    /**
     * The extension point for this ValidationHandler
     */
    public static final String EXTENSION_POINT = "blackboard.platform.validationHandler";

    /**
     * Validates the path of a directory.
     * 
     * @param path
     *            (potentially untrusted) path to be validated
     * @return true if <code>path</code> is a properly formatted directory
     *         path; false otherwise
     */
    public abstract boolean isValidDirectoryPath(String path);

    /**
     * Validates a filename.
     * 
     * @param filename
     *            (potentially untrusted) filename to be validated
     * @return true if <code>filename</code> is an appropriately formatted file name; 
     *         false otherwise
     */
    public abstract boolean isValidFilename(String filename);

    /**
     * Validates a guid
     * @param input  -  (potentially untrusted) guid to be validated
     * @return true if the guid contains the characters [a-fA-F0-9] and is at 
     *              max 32 characters long
     *         false otherwise
     */
    public abstract boolean isValidGuid(String input);

    /**
     * Validates a number
     * @param input  -  (potentially untrusted) number to be validated
     * @return true if the number contains the characters [0-9]
     *         false otherwise
     */
    public abstract boolean isValidNumber(String input);

    /**
     * Validates a number
     * @param input  -  (potentially untrusted) number to be validated
     * @param maxLength the maximum length of the string that will pass.
     * @return true if the number contains the characters [0-9] and
     *              is at max "maxLength" characters long
     *         false otherwise
     */
     public abstract boolean isValidNumber(String input, int maxLength);

    /**
     * Validates safe text
     * @param input (potentially untrusted) data to be validated
     * @return true if the input is considered safe
     *         false otherwise
     */
    public abstract boolean isValidSafeText(String input);

    /**
     * Validates safe text
     * @param input (potentially untrusted) data to be validated
     * @param maxLength maximum length of the input.  This is required to 
     *           allow input validation of large safe-text fields like 
     *           description or message body.
     *           The field length must be based on the target db field size,
     *           or application length limitations.
     * @return true if the input is considered safe
     *         false otherwise
     */
    public abstract boolean isValidSafeText(String input, int maxLength);

    /**
     * Validates a safe HTTP request parameter
     * @param input (potentially untrusted) data from an HTTP request parameter
     *              to be validated
     * @return true if the input contains only the characters [a-zA-Z0-9\-_.]
     *         false otherwise
     */
    public abstract boolean isValidSafeParameter(String input);

    /**
     * Validates a safe HTTP request parameter
     * @param input (potentially untrusted) data from an HTTP request parameter
     *              to be validated
     * @param maxLength maximum length of the input.
     * @return true if the input is considered safe
     *         false otherwise
     */
     public abstract boolean isValidSafeParameter(String input, int maxLength);

    /**
     * Validates an http request parameter used to indicate a direction to sort a table by 
     * @param  input  -  (potentially untrusted) parameter to be validated
     * @return true if <code>input</code> is an integer or one of the lowercase
     *         symbols used in sorting tables (asc, dsc, int...)
     *         false otherwise
     */
    public abstract boolean isValidSortBy(String input);

    /**
     * Validates the primary key ID of a database record.
     * 
     * @param pkId
     *            (potentially untrusted) primary key ID to be validated
     * @return true if <code>pkId</code> contains only the characters [0-9];
     *         false otherwise
     */
    public abstract boolean isValidPkId(String pkId);

    /**
     * Validates that an email address is formatted properly.  Will properly handle empty or null email addresses.
     * 
     * @param email
     *            (potentially untrusted) email address to be validated
     * @return true if <code>email</code> is an appropriately formatted email address
     *              or email is empty or null;
     *         false otherwise
     */
    public abstract boolean isValidEmail(String email);

    /**
     * Validates a URL.
     * 
     * @param url
     *            (potentially untrusted) URL to be validated
     * @return true if <code>url</code> is fully qualified, i.e., not relative
     *         to the host server; false otherwise
     */
    public abstract boolean isValidURL(String url);

    /**
     * Validates a bb role identifier.
     * 
     * @param roleId
     *            (untrusted) role ID to be validated
     * @return true if <code>roleId</code> is a valid role ID; false otherwise
     */
    public abstract boolean isValidRoleId(String roleId);

    /**
     * Validates a enumerated type
     * @param input  -  the enumerated type input to validate
     * @param typeName  the name of the enumerated type which the input represents
     * @return true if <code>input</code> is a valid value of the named type;
     *         false otherwise
     */
    public abstract boolean isValidEnumeratedType(Enum<?> input, String typeName);
    
    /**
     * Validate a local URL to prevent an open redirect vulnerability.
     *
     * @param input (potentially untrusted) data to be validated
     * @param skipValidationForExtendedCharacters whether to skip validation for
     *                                            extended UTF-8 characters
     * @return true if the URL is valid; false otherwise
     */
    public abstract boolean isValidLocalURL(String input, String skipValidationForExtendedCharacters);
    
    /**
     * Validates untrusted text
     * Example: User input text entered into a text field, text area, or being updated by a rich text editor
     * @param input (potentially untrusted) data to be validated
     * @return true if the input is likely not an attack
     *         false otherwise
     */
    public abstract boolean isValidUntrustedText(String input);
    /**
     * Validates an item against a list of allowed values.
     * @param item (potentially untrusted) item to be validated
     * @param validList the allowed values
     * @return true if safe, false otherwise
     */
    public abstract boolean isValidListItem(String item, List<String> validList);
    
    /**
     * Validate the given input using a regular expression provided.
     * @param input untrusted string
     * @param key to a regular expression to look up from the regex.properties files
     * @return true if regular expression validation succeeds
     */
    public abstract boolean isValidInput(String input, String key);

    /**
     * Validate the given input using a regular expression provided.
     * @param input untrusted string
     * @param key to a regular expression to look up from the regex.properties files
     * @param name An HTTP parameter name used to track errors.
     * @return true if regular expression validation succeeds
     */
    public abstract boolean isValidInput(String input, String key, String name);

    /**
     * Validate the given input of size less than maxSize using a regular expression provided.
     * @param input untrusted string
     * @param key to a regular expression to look up from the regex.properties files
     * @param name An HTTP parameter name used to track errors.
     * @param maxSize The maximum size of the input string
     * @return true if regular expression validation succeeds
     */
    public abstract boolean isValidInput(String input, String key, String name, int maxSize);
}
