/*
 * Checks a Base64-encoded password against a stored MD5 digest, decoding it with the charset it is
 * given.
 */
package blackboard.platform.security.authentication.validators;

import blackboard.platform.authentication.password.MD5ValidationAlgorithm;
import blackboard.util.Base64Codec;

/**
 * PasswordValidatorFactory uses this as its fallback, when the stored value has no recognized
 * prefix, contains no '$' and challenge mode is off.
 */
public class MD5DigestValidator extends ModernPasswordValidator
{
    final private String _userPass;
    final private String _dbUserPass;

    /**
     * Constructor
     * @param userPass input password that will be decoded
     * @param dbUserPass password stored in database
     */
    public MD5DigestValidator(String userPass, String dbUserPass)
    {
        _userPass = userPass;
        _dbUserPass = dbUserPass;
    }

    @Override
    protected boolean validateForUserCharset(String userEncoding)
    {
        String decodedUserPass = Base64Codec.decode(_userPass, userEncoding);

        return new MD5ValidationAlgorithm().validatePassword(decodedUserPass, _dbUserPass);
    }
}
