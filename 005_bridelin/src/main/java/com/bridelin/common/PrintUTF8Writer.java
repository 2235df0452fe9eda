package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Always wraps the stream in a UTF-8 writer, whatever the platform default charset is.
 */
public class PrintUTF8Writer extends PrintWriter {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PrintUTF8Writer.java#3 $");
    }

    /**
     * Constructs a new PrintWriter.
     *
     * @param p_out  The output stream to feed to
     */
    public PrintUTF8Writer(OutputStream p_out) {
        super(new OutputStreamWriter(p_out, StandardCharsets.UTF_8));
    }

    /**
     * Constructs a new PrintWriter.
     *
     * @param  p_out        The output stream to feed
     *
     * @param  p_autoFlush  A boolean, if true, the PrintWriter flushes the output
     *                      buffer whenever a byte array is written, one of the println
     *                      methods is invoked, or a newline character or byte is written
     */
    public PrintUTF8Writer(OutputStream p_out, boolean p_autoFlush) {
        // Autoflush covers println, printf and format only.
        super(new OutputStreamWriter(p_out, StandardCharsets.UTF_8), p_autoFlush);
    }
}
