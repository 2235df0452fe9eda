/*
 * Reader that always decodes bytes as UTF-8, whatever the platform's default charset, from a file
 * it opens itself or from a stream the caller supplies.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class InputStreamUTF8Reader extends InputStreamReader
{
    static {ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/InputStreamUTF8Reader.java#2 $" );}

    /**
     * The stream opened here belongs to this reader, and closing the reader closes it.
     */
    public InputStreamUTF8Reader(File p_file) throws FileNotFoundException
    {
        super(new FileInputStream(p_file), StandardCharsets.UTF_8);
    }

    public InputStreamUTF8Reader(InputStream p_stream)
    {
        super(p_stream, StandardCharsets.UTF_8);
    }
}
