/*
 * Builds a new ZIP archive at a given path, one entry at a time. addNewTextFile closes any open
 * entry and starts the next one. writeLineToFile, copyFileToZip and writeFileStreamToZip all write
 * into whichever entry is open. closeZipFile must be the last write call: it closes the entry,
 * finishes the archive and drops the streams, after which deleteClosedZipFile may remove the file.
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class OutputZipFile
{

    public OutputZipFile(String p_fullPath) throws IOException
    {
        File l_zipFile = new File(p_fullPath);
        // createNewFile returns false when the file exists, so the constructor never overwrites an
        // archive; entry names are encoded as UTF-8.
        if (!l_zipFile.createNewFile())
        {
            throw new IOException("File " + p_fullPath + " already exists");
        }

        m_outStream = new BufferedOutputStream(new FileOutputStream(l_zipFile));
        m_zip = new ZipOutputStream(m_outStream, StandardCharsets.UTF_8.name());
        m_fullPath = p_fullPath;
    }


    public void addNewTextFile(String p_filename) throws IOException
    {
        // Only one entry may be open, so the previous one is closed before putNextEntry starts the
        // next.
        if (m_currentEntry != null)
        {
            m_zip.closeEntry();
        }
        m_currentEntry = p_filename;
        ZipEntry l_zipEntry = new ZipEntry(p_filename);
        m_zip.putNextEntry(l_zipEntry);
    }

    public void copyFileToZip(File p_file) throws IOException {
        addNewTextFile(p_file.getName());

        try (RandomAccessFile l_storedRandomAccessFile = new RandomAccessFile(p_file, "r"))
        {
            long l_totalRead = 0;
            l_storedRandomAccessFile.seek(0);
            byte[] l_buf = new byte[BUF_SIZE];
            // Each chunk is capped at 32 KiB and at the bytes left; a 70000-byte file is read as
            // 32768, 32768 and 4464, and an empty file skips the loop, leaving an empty entry.
            int l_readNumber = BUF_SIZE;
            long l_length = l_storedRandomAccessFile.length();
            if (l_length < l_readNumber)
                l_readNumber = (int) l_length;

            while (l_totalRead < l_length && l_readNumber > 0)
            {
                l_storedRandomAccessFile.readFully(l_buf, 0, l_readNumber);
                m_zip.write(l_buf, 0, l_readNumber);

                l_totalRead += l_readNumber;
                long l_left = l_length - l_totalRead;
                if (l_left > BUF_SIZE)
                    l_readNumber = BUF_SIZE;
                else
                    l_readNumber = (int) (l_left);
            }
        }
    }

    public void writeFileStreamToZip(String p_fileName, InputStream p_input) throws IOException
    {
        addNewTextFile(p_fileName);

        byte[] buffer = new byte[BUF_SIZE];
        int length;
        // Stops when read returns 0 or -1; p_input is not closed here.
        while ((length = p_input.read(buffer)) > 0) {
            m_zip.write(buffer, 0, length);
        }
    }

    public void closeZipFile() throws IOException
    {
        if (m_currentEntry != null)
        {
            m_zip.closeEntry();
            m_currentEntry = null;
        }
        // Closes the entry, then finishes and closes the streams; the fields are then null, so any
        // later write throws NullPointerException.
        m_outStream.flush();
        m_zip.finish();
        m_zip.close();
        m_outStream.close();

        m_outStream = null;
        m_zip = null;
        m_closed = true;
    }

    public void deleteClosedZipFile() throws InternalException
    {
        // Refuses while the archive is open; the result of delete is not checked.
        if (!m_closed)
        {
            throw new InternalException("ZIP file not yet closed.");
        }
        File l_zipFile = new File(m_fullPath);
        if (l_zipFile.exists())
        {
            l_zipFile.delete();
        }
    }

    public void writeLineToFile(String p_line) throws IOException
    {
        // Writes the line as UTF-8 plus a newline into the entry opened last.
        m_zip.write(p_line.getBytes(StandardCharsets.UTF_8));
        m_zip.write('\n');
    }


    private boolean m_closed = false;

    private String m_fullPath;
    private ZipOutputStream m_zip;
    private BufferedOutputStream m_outStream;

    private static final int BUF_SIZE = 32 * 1024;
    private String m_currentEntry = null;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/OutputZipFile.java#8 $");
    }
}
