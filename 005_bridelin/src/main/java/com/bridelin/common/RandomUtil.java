package com.bridelin.common;

import java.security.SecureRandom;

/**
 * Random values for keys, IDs and names, taken from one shared SecureRandom.
 */
public class RandomUtil
{
    /**
     * Letters and digits only, so an ID needs no escaping in a URL and holds no SQL LIKE
     * wildcard or escape character.
     */
    private static final char[] URL_SAFE_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * SecureRandom is thread safe, so all callers share the one instance.
     */
    private static final SecureRandom m_random = new SecureRandom();

    /**
     * @return a random int over the whole int range (it may be negative)
     */
    public static int getRandomInt()
    {
        return m_random.nextInt();
    }

    /**
     * @return a random ID of p_length letters and digits
     */
    public static String generateURLSafeRandomID(int p_length)
    {
        // A length of 0 gives an empty string; a negative length throws
        // NegativeArraySizeException.
        char[] l_id = new char[p_length];
        for (int i = 0; i < p_length; i++)
        {
            // Each character is drawn uniformly from 62 values, about 5.95 bits each, so 20
            // characters give about 119 bits.
            l_id[i] = URL_SAFE_CHARS[m_random.nextInt(URL_SAFE_CHARS.length)];
        }
        return new String(l_id);
    }
}
