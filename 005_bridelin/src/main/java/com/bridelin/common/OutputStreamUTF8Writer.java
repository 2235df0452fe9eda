package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStreamWriter that always encodes as UTF-8, whatever the platform default charset is.
 */
public class OutputStreamUTF8Writer extends OutputStreamWriter {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/OutputStreamUTF8Writer.java#2 $");
    }

    /**
     * Constructs a new instance with the given file and a UTF-8 encoder.
     *
     * @param p_file the file.
     * @throws FileNotFoundException if the file specified cannot be created/opened.
     */
    public OutputStreamUTF8Writer(File p_file) throws FileNotFoundException {
        // The file stream is opened here; if opening fails, no writer exists to close.
        super(new FileOutputStream(p_file), StandardCharsets.UTF_8);
    }

    /**
     * Constructs a new instance with the given file and a UTF-8 encoder.
     *
     * @param p_file the file.
     * @param p_append true to append bytes to the end of the file; false to overwrite the file.
     * @throws FileNotFoundException if the file specified cannot be created/opened.
     */
    public OutputStreamUTF8Writer(File p_file, boolean p_append) throws FileNotFoundException {
        // With p_append false this behaves like the one-argument constructor and truncates the
        // file.
        super(new FileOutputStream(p_file, p_append), StandardCharsets.UTF_8);
    }

    /**
     * Constructs a new instance with the named file and a UTF-8 encoder.
     *
     * @param p_filePath the name of the file.
     * @throws FileNotFoundException if the file specified cannot be created/opened.
     */
    public OutputStreamUTF8Writer(String p_filePath) throws FileNotFoundException {
        super(new FileOutputStream(p_filePath), StandardCharsets.UTF_8);
    }

    /**
     * Constructs a new instance with the named file and a UTF-8 encoder.
     *
     * @param p_filePath the name of the file.
     * @param p_append true to append bytes to the end of the file; false to overwrite the file.
     * @throws FileNotFoundException if the file specified cannot be created/opened.
     */
    public OutputStreamUTF8Writer(String p_filePath, boolean p_append) throws FileNotFoundException {
        super(new FileOutputStream(p_filePath, p_append), StandardCharsets.UTF_8);
    }

    /**
     * Constructs an instance with the specified output stream and a UTF-8 encoder.
     *
     * @param p_stream an OutputStream
     */
    public OutputStreamUTF8Writer(OutputStream p_stream) {
        // Closing this writer closes p_stream too.
        super(p_stream, StandardCharsets.UTF_8);
    }
}
