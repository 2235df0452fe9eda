/*
 * Checks a Base64-encoded password against a stored {SSHA} value, decoding it with the charset it
 * is given.
 */
package blackboard.platform.security.authentication.validators;

import blackboard.platform.authentication.password.LegacySSHAValidationAlgorithm;
import blackboard.platform.security.algorithm.SaltedSHAAlgorithm;
import blackboard.util.Base64Codec;

/**
 * PasswordValidatorFactory chooses this validator for an {SSHA} prefix in any letter case.
 */
public class SSHAPasswordValidator extends LegacyPasswordValidator
{
    final private String _userPass;
    final private String _dbUserPass;

    /**
     * Constructor
     * @param userPass input password that will be decoded
     * @param dbUserPass password stored in database
     */
    public SSHAPasswordValidator(String userPass, String dbUserPass)
    {
        _userPass = userPass;
        _dbUserPass = dbUserPass;
    }

    @Override
    protected boolean validateForUserCharset(String userEncoding)
    {
        _decodedPassword = Base64Codec.decode(_userPass, userEncoding);

        // The legacy SSHA check runs first, and the salted SHA check runs only if the legacy check
        // fails, so a value in either stored form passes.
        return new LegacySSHAValidationAlgorithm().validatePassword(_decodedPassword, _dbUserPass) ||
               new SaltedSHAAlgorithm().validatePassword(_decodedPassword, _dbUserPass);
    }
}
