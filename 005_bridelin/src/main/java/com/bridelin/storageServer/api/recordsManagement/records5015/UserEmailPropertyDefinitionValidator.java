package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyOwner;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Records search criteria property magic field
 */
public class UserEmailPropertyDefinitionValidator
    extends PropertyDefinitionValidatorBase
{

	/**
	 * Constructor
	 */
	public UserEmailPropertyDefinitionValidator(PropertyDefinition p_propertyDefinition, Context p_context)
		throws BridelinException
	{
		super(p_propertyDefinition, p_context);
	}


    /**
     * determines if a value is valid for the property with this validator
     * @param p_value - the value, a String or String[] of e-mail addresses
     * @param p_propertyOwner - the object owning the property
     * @param p_context - execution context via Context object
     * @return true - if the value is valid, else false
     * @exception BridelinException if something goes wrong communicating w/database or underlying services
    */
    public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context)
        throws BridelinException
    {
        boolean l_isValid = true;

        // The cast assumes the base class stores choices as a String[]; any other array type fails
        // here with a ClassCastException.
        String[] l_choices = (String[]) getValueChoices();
        // An empty choice list is ignored, so the value then needs only to look
        // like an address.
        if (l_choices != null && (l_choices.length > 0)) {   //if property has choices set for it
            if (p_value instanceof String) {
                l_isValid = isEmail(p_value) && Arrays.asList(l_choices).contains(p_value);
            } else if (p_value instanceof String[]) {
                String[] l_strValue = (String[]) p_value;
                // Every element is checked and a single bad one makes the whole array invalid; an
                // empty array passes.
                for (int l_iCurValue = 0; l_iCurValue < l_strValue.length; l_iCurValue++) {
                    if (!isEmail(l_strValue[l_iCurValue])) {
                        l_isValid = false;
                    }
                    // Choices are matched by exact, case-sensitive string equality, so differently
                    // cased addresses are rejected.
                    if (!Arrays.asList(l_choices).contains(l_strValue[l_iCurValue])) {
                        l_isValid = false;
                    }
                }
            } else {
                // Anything other than a String or String[] is rejected, including null.
                l_isValid = false;
            }
        } else {
            if (p_value instanceof String) {
                l_isValid = isEmail(p_value);
            } else if (p_value instanceof String[]) {
                String[] l_strValue = (String[]) p_value;
                for (int l_iCurValue = 0; l_iCurValue < l_strValue.length; l_iCurValue++) {
                    if (!isEmail(l_strValue[l_iCurValue])) {
                        l_isValid = false;
                    }
                }
            } else {
                l_isValid = false;
            }
        }

        return l_isValid;
    }


    private boolean isEmail(Object p_value)
    {
        // Null array elements land here and count as invalid rather than throwing.
        if (p_value != null && p_value instanceof String) {
            return m_patAddrSpec.matcher((String)p_value).matches();
        } else {
            return false;
        }
    }

    /**
     * One atom character: any visible ASCII character except quote, parentheses, comma, dot,
     * colon, semicolon, angle brackets, at sign, square brackets and backslash.
     */
    private static final String REGEX_ATEXT = "[\\p{Graph}&&[^\"\\(\\),\\.:;<>@\\[\\\\\\]]]";
    /**
     * Dots may only separate runs of atom characters, so "a.b" matches but ".a", "a." and "a..b"
     * do not.
     */
    private static final String REGEX_DOT_ATOM = REGEX_ATEXT + "+(?:\\." + REGEX_ATEXT + "+)*";
    private static final String REGEX_DOMAIN = REGEX_DOT_ATOM;
    private static final String REGEX_LOCAL = REGEX_DOT_ATOM;
    /**
     * Exactly one at sign with a dot-atom on each side; quoted local parts and bracketed domain
     * literals are not accepted.
     */
    private static final String REGEX_ADDR_SPEC = REGEX_LOCAL + "@" + REGEX_DOMAIN;

    /**
     * Compiled once and shared, since matches() is called for every value checked.
     */
    private static final Pattern m_patAddrSpec = Pattern.compile(REGEX_ADDR_SPEC);

    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/UserEmailPropertyDefinitionValidator.java#15 $");
    }

}
