package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Parameters representing a path in xss. Note that this must be a full path
 * name starting with "/".
 */
public class PathParameter extends ParameterImpl
{
    /**
     * Constructs a PathParameter.
     */
    public PathParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
    {
        super(p_index, p_name, p_defaultValue, p_isGlobal);
    }

    /**
     * Given a string, this method should return null if the string is a good
     * value of this parameter and return a non-localized reason for why the
     * string is not good if it is not a good value
     */
    protected String checkValid(String value)
    {
        String probMessage = null;

        // A null value would throw a NullPointerException here. The empty string and "/" are
        // accepted before the leading-slash rule is applied.
        if (value.equals("") || value.equals("/"))
        { // empty and root paths are always accepted
            probMessage = null;
        }
        else if (!value.startsWith("/"))
        {
            probMessage = "PARAM_MUST_BE_PATH";
        }
        else
        {
            // first make sure there are no problem characters in the path
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (!isSafeUrlChar(c))
                {
                    probMessage = "ILLEGAL_CHARACTERS_IN_PATH";
                    break;
                }
            }
        }
        return probMessage;
    }

    /**
     * Return whether a particular char has no special meaning in URLs and
     * additionaly is not a space character. This method therefore returns true
     * if the char could be safely incorperated in a URL path
     * 
     * @param c
     *            The characters to check
     * @return Whether the char can be used in a URL path unchanged
     */
    private boolean isSafeUrlChar(char c)
    {
        // Only the characters listed below are rejected; anything else, including '%' and
        // non-ASCII characters, is accepted unchanged.
        switch (c)
        {
        case ' ':
        case '<':
        case '>':
        case '#':
        case '"':
        case '{':
        case '}':
        case '|':
        case '^':
        case '&':
        case '[':
        case ']':
        case '\'':
        case ':':
        case ';':
        case '@':
        case '=':
        case '?':
            return false;
        }
        return true;
    }

    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/PathParameter.java#23 $"
        );
    }

}
