/*
 * Checks a Base64-encoded password against a stored PBKDF2 value, decoding it with the charset it
 * is given.
 */
package blackboard.platform.security.authentication.validators;

import blackboard.platform.security.algorithm.PBKDF2Algorithm;
import blackboard.util.Base64Codec;

/**
 * PasswordValidatorFactory chooses this validator for a stored value starting with {PBKDF2}, in
 * any letter case.
 */
public class PBKDF2PasswordValidator extends LegacyPasswordValidator
{
    final private String _userPass;
    final private String _dbUserPass;

    /**
     * Constructor
     * @param userPass input password that will be decoded
     * @param dbUserPass password stored in database
     */
    public PBKDF2PasswordValidator(String userPass, String dbUserPass)
    {
        _userPass = userPass;
        _dbUserPass = dbUserPass;
    }

    @Override
    protected boolean validateForUserCharset(String userEncoding)
    {
        // Each call replaces the inherited decoded-password field with text decoded using this
        // charset.
        _decodedPassword = Base64Codec.decode(_userPass, userEncoding);

        return new PBKDF2Algorithm().validatePassword(_decodedPassword, _dbUserPass);
    }
}
