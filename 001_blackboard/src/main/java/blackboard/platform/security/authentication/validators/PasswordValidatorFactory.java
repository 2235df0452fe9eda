package blackboard.platform.security.authentication.validators;

import blackboard.platform.security.authentication.SessionStub;

public class PasswordValidatorFactory
{
    /**
     * The PasswordValidator factory. This class returns a specialized class
     * to validate a password based on the contents of userpass
     * @param userPassToValidate
     * @param userPassFromDb
     * @param useChallenge
     * @param sessionStub
     * @return the validator matching the stored password format
     */
    public static PasswordValidator getValidator(String userPassToValidate, String userPassFromDb, boolean useChallenge,
                                                 SessionStub sessionStub)
    {
        // A null stored password throws NullPointerException here.
        if(userPassFromDb.startsWith("{")) // stored password may carry a {prefix} naming its algorithm
        {
        	// The prefix runs up to and including the first "}". For example, "{SSHA}abc" gives
        	// "{SSHA}". With no closing brace, the prefix checks are skipped.
        	int metadataIndex = userPassFromDb.indexOf("}");
        	if(metadataIndex != -1)
        	{
	            String metadata = userPassFromDb.substring(0, metadataIndex+1);
	
	            // "{des}" and "{empty}" must match exactly. "{SSHA}" and "{PBKDF2}" match in any
	            // letter case.
	            if(NullPasswordValidator.DB_PREFIX.equals(metadata))
	                return new NullPasswordValidator();
	            else if(DESPasswordValidator.DB_PREFIX.equals(metadata))
	                return new DESPasswordValidator(userPassToValidate, userPassFromDb);
	            else if("{SSHA}".equalsIgnoreCase(metadata))
	                return new SSHAPasswordValidator(userPassToValidate, userPassFromDb);
	            else if("{PBKDF2}".equalsIgnoreCase(metadata))
	                return new PBKDF2PasswordValidator(userPassToValidate, userPassFromDb);
        	}
        }

        // An unknown prefix such as "{foo}x" also ends up here. Because "$" is checked before
        // useChallenge, a crypt-style hash is never validated by challenge-response.
        if(userPassFromDb.indexOf("$") != -1)
            return new MD5UnixCryptPasswordValidator(userPassToValidate, userPassFromDb);
        else if(useChallenge)
            return new ChallengeResponsePasswordValidator(sessionStub, userPassToValidate, userPassFromDb);
        else
            return new MD5DigestValidator(userPassToValidate, userPassFromDb);
    }
}
