/*
 * Gives a result without reading any password: the charset is ignored and the algorithm receives
 * two nulls.
 */
package blackboard.platform.security.authentication.validators;

import blackboard.platform.authentication.password.NullValidationAlgorithm;

public class NullPasswordValidator extends ModernPasswordValidator
{
    /**
     * The factory matches this prefix case-sensitively.
     */
    public static final String DB_PREFIX = "{empty}";

    @Override
    protected boolean validateForUserCharset(String userEncoding)
    {
        return new NullValidationAlgorithm().validatePassword(null,null);
    }
}
