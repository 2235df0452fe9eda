package com.bridelin.util;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Stores binary data as base64 text split into chunks of a maximum length (e.g. for
 * string-typed database columns). Every chunk but the last holds whole 4-character groups,
 * as Base64StringInputStream expects.
 */
public class Base64StringUtil
{
    /**
     * A character's index in this string is its 6-bit value.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * @return the 6-bit value of a base64 character; the padding '=' counts as 0
     */
    public static int getCatValue(char p_char)
    {
        // '=' only pads the last group, so its bits count as 0.
        if (p_char == '=')
        {
            return 0;
        }
        int l_value = ALPHABET.indexOf(p_char);
        if (l_value < 0)
        {
            // Any other character throws, whitespace included.
            throw new IllegalArgumentException("Base64StringUtil:32 - not a base64 character: '" + p_char + "'");
        }
        return l_value;
    }

    /**
     * Reads the stream to its end and returns its base64 form in chunks of at most
     * p_maxChunkLength characters (rounded down to whole 4-character groups).
     */
    public static String[] encodeAndChunk(InputStream p_in, int p_maxChunkLength, Context p_context)
        throws StorageServerException
    {
        // The whole stream is held in memory before encoding.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
        byte[] l_buf = new byte[8192];
        try
        {
            for (int l_len; (l_len = p_in.read(l_buf)) != -1;)
            {
                l_bytes.write(l_buf, 0, l_len);
            }
        }
        catch (IOException l_ioe)
        {
            throw new StorageServerException("Base64StringUtil:56", l_ioe, p_context);
        }
        String l_encoded = Base64.getEncoder().encodeToString(l_bytes.toByteArray());
        // The limit is rounded down to a multiple of 4, but is at least 4. A max of 10 gives 8; a
        // max of 2, 0 or below gives 4.
        int l_chunkLength = Math.max(4, p_maxChunkLength - p_maxChunkLength % 4);
        // Ceiling division. 8 encoded characters with length 4 give 2 chunks; empty input gives no
        // chunks.
        int l_count = (l_encoded.length() + l_chunkLength - 1) / l_chunkLength;
        String[] l_chunks = new String[l_count];
        for (int i = 0; i < l_count; i++)
        {
            // Only the last chunk may be shorter. The others all have l_chunkLength, a multiple of
            // 4.
            l_chunks[i] = l_encoded.substring(i * l_chunkLength, Math.min(l_encoded.length(), (i + 1) * l_chunkLength));
        }
        return l_chunks;
    }

    /**
     * Reverses encodeAndChunk.
     */
    public static byte[] decode(String[] p_chunks, int p_maxChunkLength)
    {
        // Null gives null; an empty array gives an empty result.
        if (p_chunks == null)
        {
            return null;
        }
        // p_maxChunkLength only sizes the buffer. Chunks are joined whatever their length.
        StringBuilder l_encoded = new StringBuilder(p_chunks.length * p_maxChunkLength);
        for (String l_chunk : p_chunks)
        {
            l_encoded.append(l_chunk);
        }
        // The basic decoder rejects line breaks and characters outside the alphabet with
        // IllegalArgumentException, unlike Base64Internal.decode.
        return Base64.getDecoder().decode(l_encoded.toString());
    }
}
