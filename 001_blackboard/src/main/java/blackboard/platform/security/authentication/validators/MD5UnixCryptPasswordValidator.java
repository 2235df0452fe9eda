package blackboard.platform.security.authentication.validators;

import blackboard.platform.authentication.password.MD5UnixCryptValidationAlgorithm;
import blackboard.util.Base64Codec;

/**
 * Validates a Base64-encoded user password against an MD5 Unix crypt hash.
 * The user supplied password is decoded from Base64 before validation.
 */
public class MD5UnixCryptPasswordValidator extends LegacyPasswordValidator
{
    private final String _userPass;
    private final String _dbUserPass;


    /**
     * Chosen when the stored password contains "$" anywhere and no recognised brace prefix matched
     * first.
     */
    public MD5UnixCryptPasswordValidator(String userPass, String dbUserPass)
    {
        _userPass = userPass;
        _dbUserPass = dbUserPass;
    }

    @Override
    protected boolean validateForUserCharset(String userEncoding)
    {
        // This is overwritten on each charset attempt. After validate() it holds the decoding that
        // matched, or the UTF-8 one if none did.
        _decodedPassword = Base64Codec.decode(_userPass, userEncoding);

        return new MD5UnixCryptValidationAlgorithm().validatePassword(_decodedPassword, _dbUserPass);
    }
}
