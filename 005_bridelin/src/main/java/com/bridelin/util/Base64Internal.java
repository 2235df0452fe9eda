package com.bridelin.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 encoding of binary data into text (standard alphabet, padded, no line breaks).
 */
public class Base64Internal
{
    /**
     * The output is padded with '=': 5 bytes give 8 characters.
     */
    public static String encodeBytes(byte[] p_source)
    {
        return Base64.getEncoder().encodeToString(p_source);
    }

    /**
     * @throws IOException when the text is not valid base64
     */
    public static byte[] decode(String p_encoded) throws IOException
    {
        try
        {
            // The MIME decoder skips line breaks and other characters outside the alphabet, so
            // wrapped text decodes too. Bad padding still throws.
            return Base64.getMimeDecoder().decode(p_encoded);
        }
        catch (IllegalArgumentException l_iae)
        {
            throw new IOException("Base64Internal:27 - invalid base64 data", l_iae);
        }
    }
}
