package blackboard.platform.security.authentication.validators;

import blackboard.platform.security.authentication.BbAuthenticationFailedException;

/**
 * An abstract implementation of the PasswordValidator. This abstract class provides the
 * implementation for calling validateForUserCharset by trying multiple charsets.
 */
public abstract class AbstractPasswordValidator implements PasswordValidator
{
   /* Charsets are tried in this order; the first match wins */
    private static final String[] CHARSETS = {"UTF-16LE", "ISO-8859-1", "US-ASCII", "UTF-8"};

    /**
     * @return true if validation passed
     */
    public boolean validate() throws BbAuthenticationFailedException
    {
        // validateForUserCharset can run up to four times in one call. Subclasses must give the
        // same result for the same charset on a repeated call.
        for (String charset : CHARSETS)
        {
            if(validateForUserCharset(charset))
                return true;
        }
        // No charset matched. This also covers a subclass that ignores the charset and returns
        // false.
        return false;
    }

    /**
     * Implement this method for the validator expecting the decoded user input password
     * to be in the specified Encoding
     * @param userEncoding the Encoding for the user input password
     * @return true if validation passed
     */
    protected abstract boolean validateForUserCharset(String userEncoding);
}
