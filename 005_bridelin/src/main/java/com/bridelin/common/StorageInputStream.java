package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * StorageInputStream can be used to to read the data from a BinaryObjectStorage stream, such as a byte stream or a file stream on
 * the filesystem.
 */
public class StorageInputStream extends InputStream {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/StorageInputStream.java#18 $");
    }

    // constructor
    public StorageInputStream(BinaryObjectStorage p_binaryObjectStorage) {
        m_binaryObjectStorage = p_binaryObjectStorage;
        try {
            // Size is read once, so the stream does not see data added to the storage later.
            m_size = m_binaryObjectStorage.getSize();
        } catch (InternalException l_ie) {
            // size stays 0, so the stream reads as empty
        }
    }

    public int available() throws IOException {
        return internalAvailable();
    }

    public int read() throws IOException {
        try {
            if (internalAvailable() <= 0)
                return -1;

            byte l_return[] = new byte[1];
            m_binaryObjectStorage.getBytes(m_index, l_return, 0, 1);
            m_index++;

            // Java doesn't support uint8, so we have to convert the java byte correctly
            int l_intReturn = l_return[0];
            // Adds 256 to negative bytes to get 0 to 255, so -1 is returned only at end of stream.
            if (l_intReturn < 0)
                l_intReturn += BYTE_256;
            return l_intReturn;
        } catch (InternalException l_ie) {
            throw new IOException("StorageInputStream:40 " + l_ie.getMessage());
        }
    }


    public int read(byte[] p_bytes, int p_offset, int p_length) throws IOException {
        try {
            int l_available = internalAvailable();
            // Returns -1 at end of stream even when p_length is 0.
            if (l_available <= 0) {
                return -1;
            }
            int l_length = p_length;
            if (l_available < p_length) {
                l_length = l_available;
            }
            int l_bytesRead = m_binaryObjectStorage.getBytes(m_index, p_bytes, p_offset, l_length);
            // Moves forward by the count getBytes reports, which may be less than requested.
            m_index += l_bytesRead;

            return l_bytesRead;
        } catch (InternalException l_ie) {
            throw new IOException("StorageInputStream:40 " + l_ie.getMessage());
        }
    }

    private int internalAvailable() {
        // Capped at Integer.MAX_VALUE because available() returns an int while the size is a long.
        return (m_size - m_index) > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) (m_size - m_index);
    }

    ///////////////////////////////////////////////////

    private BinaryObjectStorage m_binaryObjectStorage;

    private long m_index = 0;
    private long m_size = 0;

    private static int BYTE_256 = 256;
}
