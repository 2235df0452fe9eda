/*
 * Checks a Base64-encoded password against a stored DES-format value, decoding it with the charset
 * it is given.
 */
package blackboard.platform.security.authentication.validators;

import blackboard.platform.authentication.password.DESValidationAlgorithm;
import blackboard.util.Base64Codec;

public class DESPasswordValidator extends LegacyPasswordValidator
{
    /**
     * PasswordValidatorFactory returns this validator only when the stored prefix exactly matches
     * this value, letter case included.
     */
    public static final String DB_PREFIX = "{des}";

    final private String _userPass;
    final private String _dbUserPass;

    /**
     * Constructor
     * @param userPass input password that will be decoded
     * @param dbUserPass password stored in database
     */
    public DESPasswordValidator(String userPass, String dbUserPass)
    {
        _userPass = userPass;
        _dbUserPass = dbUserPass;
    }

    @Override
    protected boolean validateForUserCharset(String userEncoding)
    {
        // The decoded text goes into an inherited field, and each call replaces it with the text
        // decoded using the latest charset.
        _decodedPassword = Base64Codec.decode(_userPass, userEncoding);

        return new DESValidationAlgorithm().validatePassword(_decodedPassword, _dbUserPass);
    }
}
