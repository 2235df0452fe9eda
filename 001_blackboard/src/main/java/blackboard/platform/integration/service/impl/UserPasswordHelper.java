/*
 * Turns a UserPasswordXO into one password string chosen by its type. MD5 values are uppercased,
 * DES and SSHA values get a prefix, and Unset or any other type gives a fixed placeholder that
 * ignores the password.
 */
package blackboard.platform.integration.service.impl;

import blackboard.platform.integration.exchange.UserPasswordXO;

/**
 * Utility class to convert an {@link UserPasswordXO} object to a {@link String}
 */
public class UserPasswordHelper
{
    public static String convertUserPassword(UserPasswordXO userPassword)
    {
        String result;
        switch (userPassword.getType())
        {
            case MD5:
                // Only the case is changed, so "ab12" becomes "AB12".
                result = userPassword.getPassword().toUpperCase();
                break;

            case DES:
                result = "{des}" + userPassword.getPassword();
                break;
                
            case SSHA:
                result = "{SSHA}" + userPassword.getPassword();
                break;
                
            case Unset:                
            default:
                // Unset falls through to default, so both give the same placeholder.
                result = "{empty}";
                
                break;
        }
        return result;
    }
}
